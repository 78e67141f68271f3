/*
 * Renders the transfer list, with one header type and one item type for each section of
 * TransferSection data. Live tasks (not records) get status text, colour, speed, progress and an
 * action icon chosen from their TransferState. Finished records get a date and a readable
 * destination. Taps on a header either pause or resume every queue through OneSpaceService, or
 * delete stored history through a DAO. The caller-set flags isUpload and isSafeBox decide which
 * service queues or which DAO and record type those header actions use. Media files get
 * thumbnails: from a server thumbnail URL for downloads, and from the local source file for
 * uploads.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.TransferSection;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.transfer.TransferElement;
import com.lenovo.smartpan.model.transfer.TransferException;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.List;

public class TransferAdapter extends BaseSectionQuickAdapter<TransferSection, BaseViewHolder> {
    private static final String TAG = TransferAdapter.class.getSimpleName();
    /**
     * Taken once in the constructor and used only to build download thumbnail URLs; clearAllRecord
     * reads the session again from LoginManage instead.
     */
    private LoginSession mLoginSession;
    private Context context;
    private OneSpaceService mService;
    /**
     * Picks the record type cleared by clearAllRecord: true gives type 2 (upload records) and
     * false gives type 1 (download records); set it before the header control can be tapped.
     */
    private boolean isUpload = true;
    /**
     * When true, bulk pause/resume goes to the service's box queues and record clearing goes to
     * SafeBoxTransferDao instead of TransferHistoryDao.
     */
    private boolean isSafeBox = false;

    public TransferAdapter(Context context, OneSpaceService service, List<TransferSection> data) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
        this.mService = service;
        this.mLoginSession = LoginManage.getInstance().getLoginSession();
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    public void setSafeBox(boolean safeBox) {
        isSafeBox = safeBox;
    }

    /**
     * Binds one item row; the path splits on isRecord, where false means a task still in the queue
     * and true means a finished history entry.
     */
    @Override
    protected void convert(BaseViewHolder helper, TransferSection item) {
        ProgressBar barFileLoad = helper.getView(R.id.progress_speed);
        TransferElement element = item.t;
        String name = element.getSrcName();
        String size = Utils.formatSize(element.getSize());
        ImageView fileIco = helper.itemView.findViewById(R.id.iv_icon);

        if (!element.isRecord()) {
            helper.setText(R.id.tv_status_action, element.isDownload() ? R.string.downloading : R.string.uploading);
            // Speed/error text stays empty unless the state is START (speed) or FAILED (error
            // message); the icon stays "pause" for any state not handled below.
            String sizeTotal = "";
            int iconRes = R.drawable.icon_task_pause;
            TransferState state = element.getState();
            if (state == TransferState.PAUSE) {
                barFileLoad.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed_pause));
                helper.setText(R.id.tv_status_action, R.string.paused);
                helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.main_color));
                iconRes = R.drawable.icon_task_start;
            } else if (state == TransferState.START) {
                barFileLoad.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.bg_progressbar_speed));
                int res = element.isDownload() ? R.string.downloading : R.string.uploading;
                helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.text_main_color_40));
                helper.setText(R.id.tv_status_action, res);
                // Shows bytes per second, for example a speed value formatted as "1.2 MB" becomes
                // "1.2 MB/s".
                sizeTotal = FileUtils.fmtFileSize(element.getSpeed()) + "/s";
                iconRes = R.drawable.icon_task_pause;
            } else if (state == TransferState.WAIT) {
                helper.setText(R.id.tv_status_action, R.string.waiting);
                helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.text_main_color_40));
                iconRes = R.drawable.icon_task_pause;
            }else if (state == TransferState.CHECKING) {
                helper.setText(R.id.tv_status_action, R.string.checking);
                helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.text_main_color_40));
                iconRes = R.drawable.icon_task_pause;
            }else if (state == TransferState.FAILED) {
                int res = element.isDownload() ? R.string.download_failed : R.string.upload_failed;
                helper.setTextColor(R.id.tv_status_action, ContextCompat.getColor(context, R.color.text_main_color_40));
                helper.setText(R.id.tv_status_action, res);
                // May also overwrite the element's exception with WIFI_UNAVAILABLE as a side
                // effect, so this row can show the Wi-Fi message even when a different error was
                // recorded.
                sizeTotal = getFailedInfo(element);
                iconRes = R.drawable.icon_task_try;
            }
            helper.setText(R.id.tv_filename, name);
            helper.setText(R.id.tv_item_space, size);
            helper.setGone(R.id.tv_speed, true);
            helper.setText(R.id.tv_speed, sizeTotal);
            helper.setImageResource(R.id.icon_status, iconRes);
            // Progress is a 0–100 percentage; see getLoadRatio for how it is clamped.
            helper.setProgress(R.id.progress_speed, getLoadRatio(element));
            helper.setGone(R.id.progress_speed, true);
            helper.setGone(R.id.icon_status, true);
            if(state == TransferState.WAIT){
                helper.setGone(R.id.tv_status_action, true);
            }else {
                helper.setGone(R.id.tv_status_action, true);
            }
            // Routes taps on the action icon to the adapter's child-click listener, so pause,
            // resume or retry for a single task is handled by whoever registers that listener.
            helper.addOnClickListener(R.id.icon_status);
        } else {
            // Records show only month and day of the transfer time, in place of the size shown for
            // live tasks.
            String time = FileUtils.formatTime(element.getTime(), "MM-dd");
            helper.setText(R.id.tv_filename, name);
            helper.setText(R.id.tv_item_space, time);
            String targetPath = "";
            // Upload destinations are NAS paths mapped to a labelled location: "/.SafeBox/a/b"
            // becomes the safe label plus "/a/b", "public/x" becomes the public label plus "/x",
            // "/sata/usbdisk/x" becomes the USB label plus "/x", and any other path is prefixed
            // with the private label.
            if (!element.isDownload()) {
                if (element.getToPath().startsWith("/.SafeBox/")) {
                    targetPath = context.getResources().getString(R.string.item_type_safe)
                            + element.getToPath().replaceFirst("/.SafeBox/", "/");
                } else if (element.getToPath().startsWith("public")) {
                    targetPath = context.getResources().getString(R.string.item_type_public)
                            + element.getToPath().replaceFirst("public", "");
                } else if (element.getToPath().startsWith("/sata/usbdisk")) {
                    targetPath = element.getToPath().replaceFirst("/sata/usbdisk", context.getResources().getString(R.string.file_type_usb));
                } else {
                    targetPath = context.getResources().getString(R.string.item_type_private) + element.getToPath();
                }
            } else {
                // Download destinations are local phone paths and are shown unchanged.
                targetPath = element.getToPath();
            }
            int res = element.isDownload() ? R.string.download_to : R.string.upload_to;
            helper.setText(R.id.tv_status_action, context.getString(res) + targetPath);
            // Finished records hide the progress bar, speed text and action icon that live tasks
            // show.
            helper.setGone(R.id.progress_speed, false);
            helper.setGone(R.id.tv_speed, false);
            helper.setGone(R.id.icon_status, false);
        }

        // Only picture and video names get a loaded thumbnail; every other file gets a static icon
        // chosen from its name.
        if (FileUtils.isPictureOrVideo(element.getSrcName())) {
            if (element.isDownload()) {
                // For a download the source sits on the device, so the thumbnail is fetched from a
                // server URL built from the login session and the remote path.
                String requestPath = OneOSAPIs.genThumbnailUrl(mLoginSession, element.getSrcPath());
                if (FileUtils.isPictureFile(element.getSrcName())) {
                    Glide.with(context).load(requestPath).apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop()).into(fileIco);
                } else if (FileUtils.isVideoFile(element.getSrcName())) {
                    Glide.with(context).load(requestPath).apply(new RequestOptions()
                            .placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video).centerCrop()).into(fileIco);
                }
            } else {
                // For an upload the source is a local file, so the thumbnail is loaded straight
                // from disk.
                showFileIcon(fileIco, element.getSrcPath());
            }
        } else {
            helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(name));
        }

    }

    /**
     * Binds a section header; when header control is enabled, the right-hand text acts as a button
     * whose action depends on isRecordHeader.
     */
    @Override
    protected void convertHead(BaseViewHolder helper, final TransferSection item) {
        TextView headControlView = helper.getView(R.id.tv_header_right);
        helper.setText(R.id.tv_header_left, item.header);
        if (item.isEnableHeaderControl) {
            if (item.isRecordHeader) {
                helper.setGone(R.id.tv_header_right, true);
            } else {
                helper.setGone(R.id.tv_header_right, true);
            }
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            headControlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Task headers pause or resume everything, while record headers clear the
                    // stored history.
                    if (!item.isRecordHeader) {
                        pauseOrResumeAllTask(item);
                    } else {
                        clearAllRecord();
                    }
                }
            });
        } else {
            // Headers without control show no right-hand text.
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * Asks for confirmation, then applies the action to both download and upload queues of the
     * chosen space (box or regular); nothing happens if the dialog is cancelled.
     */
    private void pauseOrResumeAllTask(final TransferSection item) {
        // Direction is inferred from the header label: only a ctrlTitle exactly equal to the
        // localized "pause" string means pause all, and any other title means resume all.
        final boolean isPauseAll = item.ctrlTitle.equals(context.getString(R.string.pause));
        int resId = isPauseAll ? R.string.tip_pause_all_transfer_task : R.string.tip_resume_all_transfer_task;
        new LenovoDialog.Builder(context).title(resId).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                if (isPauseAll) {
                    if (isSafeBox) {
                        mService.pauseBoxDownload();
                        mService.pauseBoxUpload();
                    } else {
                        mService.pauseDownload();
                        mService.pauseUpload();
                    }
                } else {
                    if (isSafeBox) {
                        mService.continueBoxDownload();
                        mService.continueBoxUpload();
                    } else {
                        mService.continueDownload();
                        mService.continueUpload();
                    }
                }
            }
        }).negative(R.string.cancel).show();
    }

    /**
     * Asks for confirmation, then deletes this user's records on the current device for one
     * direction and reports the result in a toast.
     */
    private void clearAllRecord() {
        int resId = R.string.tip_clear_transfer_download_record;
        // Type 1 (download) is the default; the isUpload flag switches to type 2 (upload) and its
        // matching prompt text.
        int finalType = 1;
        if (isUpload) {
            resId = R.string.tip_clear_transfer_upload_record;
            finalType = 2;
        }

        // Copied to a final local so the anonymous dialog callback can capture it.
        final int type = finalType;
        new LenovoDialog.Builder(context).title(resId).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                // Current user id and device serial scope the deletion, so only records of this
                // user on this device are cleared.
                long uid = LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue();
                String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
                boolean clear = false;
                if (isSafeBox) {
                    clear = SafeBoxTransferDao.clear(uid, sn, type, true);
                } else {
                    clear = TransferHistoryDao.clear(uid, sn, type, true);
                }

                if (clear) {
                    ToastHelper.showToast(R.string.tip_clear_success);
                } else {
                    ToastHelper.showToast(R.string.tip_clear_falied);
                }
            }
        }).negative(R.string.cancel).show();
    }

    /**
     * Maps the element's TransferException to a localized message; it returns null when the
     * exception is NONE, and also when it matches none of the listed cases.
     */
    private String getFailedInfo(TransferElement elem) {
        // Lost Wi-Fi takes priority: the element's exception is replaced before the lookup, so the
        // Wi-Fi message wins over any earlier cause.
        if (!Utils.isWifiAvailable(context)) {
            elem.setException(TransferException.WIFI_UNAVAILABLE);
        }
        String info = null;
        if (elem.getException() == TransferException.NONE) {
            return info;
        }
        TransferException exception = elem.getException();
        if (exception == TransferException.LOCAL_SPACE_INSUFFICIENT) {
            info = context.getResources().getString(R.string.trans_local_space_insufficient);
        } else if (exception == TransferException.SERVER_SPACE_INSUFFICIENT) {
            info = context.getResources().getString(R.string.trans_server_space_insufficient);
        } else if (exception == TransferException.FAILED_REQUEST_SERVER) {
            info = context.getResources().getString(R.string.trans_request_server_exception);
        } else if (exception == TransferException.ENCODING_EXCEPTION) {
            info = context.getResources().getString(R.string.trans_decoding_exception);
        } else if (exception == TransferException.IO_EXCEPTION) {
            info = context.getResources().getString(R.string.trans_io_exception);
        } else if (exception == TransferException.FILE_NOT_FOUND) {
            // A missing file means the local target could not be created for downloads, and the
            // local source is absent for uploads.
            info = elem.isDownload() ?
                    context.getResources().getString(R.string.trans_touch_file_failed) : context.getResources().getString(R.string.file_not_found);
        } else if (exception == TransferException.SERVER_FILE_NOT_FOUND) {
            info = context.getResources().getString(R.string.file_not_found);
        } else if (exception == TransferException.UNKNOWN_EXCEPTION) {
            info = context.getResources().getString(R.string.trans_unknown_exception);
        } else if (exception == TransferException.SOCKET_TIMEOUT) {
            info = context.getResources().getString(R.string.trans_socket_timeout);
        } else if (exception == TransferException.WIFI_UNAVAILABLE) {
            info = context.getResources().getString(R.string.trans_wifi_connect_break);
        }
        return info;
    }


    /**
     * Percent transferred as length/size scaled to 100; for example 512 of 2048 bytes gives 25.
     */
    private int getLoadRatio(TransferElement element) {
        // Float division keeps a zero size from throwing: 5/0 gives Infinity, which casts to
        // Integer.MAX_VALUE and is clamped to 100, while 0/0 gives NaN, which casts to 0.
        int ratio = (int) (100.0f * ((float) element.getLength() / element.getSize()));
        if (ratio > 100) {
            ratio = 100;
        }
        return ratio;
    }

    /**
     * Sets an icon for a local path: GIF, picture and video files are loaded through Glide with a
     * matching placeholder, and anything else gets a static drawable.
     */
    private void showFileIcon(ImageView icon, String path) {
        LocalFile file = new LocalFile(new File(path));
        if (FileUtils.isGifFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile())).apply(new RequestOptions()
                    .placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop()).into(icon);
        } else if (FileUtils.isPictureFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile())).apply(new RequestOptions()
                    .placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic).centerCrop()).into(icon);
        } else if (FileUtils.isVideoFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile())).apply(new RequestOptions()
                    .placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video).centerCrop()).into(icon);
        } else {
            // Folder icon is the starting value; only regular files replace it with an icon chosen
            // by extension.
            int res = R.drawable.file_icon_folder;
            if (file.isDirectory()) {
                // every directory keeps the folder icon
                if (file.isDownloadDir()) {
                } else if (file.isBackupDir()) {
                }
            } else {
                res = FileUtils.fmtFileIcon(file.getName());
            }
            icon.setImageResource(res);
        }
    }
}
