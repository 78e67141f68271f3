/*
 * Lists copy and move tasks on the device under section headers: convertHead draws each header and
 * its clear button, and convert draws each task's status text, progress bar, source and target
 * labels and file name. setFinishedTaskList collects the pids of finished tasks into pidList.
 * Pressing the header button opens a confirm dialog and, on confirm, sends one delete for all
 * collected pids with the session captured in the constructor. After a clear the adapter only
 * shows a success or failure toast; its own data is not changed.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskManageAPI;
import com.lenovo.smartpan.model.oneos.bean.OtherTransferSection;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.model.transfer.TaskFailed;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class OtherTransferAdapter extends BaseSectionQuickAdapter<OtherTransferSection, BaseViewHolder> {

    private static final String TAG = "OtherTransferAdapter";

    private Context context;
    private LoginSession mLoginSession;

    public OtherTransferAdapter(Context ctx, List<OtherTransferSection> data) {
        super(R.layout.item_recyclerview_other_transfer, R.layout.layout_transfer_header, data);
        this.context = ctx;
        // The session is read once here; later clears use this same session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
    }

    // 所有已完成任务集合
    private ArrayList<String> pidList = new ArrayList<>();

    /**
     * 设置完成列表
     */
    public void setFinishedTaskList(List<OtherTransferSection> completeList) {
        // Only task ids are kept; each call appends to pidList, so ids from earlier calls remain.
        List<String> pids = new ArrayList<>();
        if (!EmptyUtils.isEmpty(completeList)) {
            for (int i = 0; i < completeList.size(); i++) {
                pids.add(completeList.get(i).t.getPid());
            }
            pidList.addAll(pids);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, OtherTransferSection item) {

        OtherTransferElement data = item.t;
        int state = data.getState();// 状态

        long size = data.getSize();// 文件总大小
        long length = data.getLength();// 文件当前大小

        // Integer percent for the status text, left at 0 when size is zero or less; e.g. 512 of
        // 2048 bytes gives 51200 / 2048 = 25.
        long percent = 0;
        if (size > 0) {
            percent = length * 100 / size;
        }

        ProgressBar progressBar = helper.getView(R.id.progress_speed);
        progressBar.setVisibility(View.VISIBLE);
        TextView tvPercent = helper.getView(R.id.tv_percent);
        tvPercent.setVisibility(View.VISIBLE);
        // The bar uses the float ratio from getLoadRatio, capped at 100, while the text uses the
        // integer percent above.
        progressBar.setProgress(getLoadRatio(data));
        Utils.formatSize(data.getSize());
        // Text colour is reset to the main colour on every bind, so a recycled failed row does not
        // stay red.
        helper.setTextColor(R.id.tv_percent, context.getResources().getColor(R.color.main_color));
        // -1 失败
        if (state == -1) {
            // Failure text: a non-zero errCode maps through HttpErrorNo with the generic failed
            // string as fallback; otherwise the per-file failures are used; otherwise the generic
            // string is shown.
            if (data.getErrCode() != 0) {
                tvPercent.setText(HttpErrorNo.getDeviceMsg(data.getErrCode(), context.getString(R.string.txt_failed)));
            } else if (data.getErrCode() == 0 && !EmptyUtils.isEmpty(data.getTaskFailed())) {
                try {
                    // Each failure overwrites the text, so the last entry's message is the one
                    // that stays shown; any exception while reading them falls back to the generic
                    // failed text.
                    for (int j = 0; j < data.getTaskFailed().size(); j++) {
                        tvPercent.setText(HttpErrorNo.getDeviceMsg(((TaskFailed) data.getTaskFailed().get(j)).getErrno(), ((TaskFailed) data.getTaskFailed().get(j)).getErrMsg()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tvPercent.setText(context.getString(R.string.txt_failed));
                }
            } else {
                tvPercent.setText(context.getString(R.string.txt_failed));
            }
            helper.setTextColor(R.id.tv_percent, context.getResources().getColor(R.color.red));
        } else if (state == 0 || state == 1) {
            // 0、1 进行中
            String typeStr;
            // Type "mv" in any letter case labels the task as a move, and every other type labels
            // it as a copy; the label is then prefixed to the percent, e.g. the move label
            // followed by 40%.
            if (data.getType().equalsIgnoreCase("mv")) {
                typeStr = this.mContext.getString(R.string.file_manage_move);
            } else {
                typeStr = this.mContext.getString(R.string.file_manage_copy);
            }
            // At 100 or more, the fixed 100-percent string is used rather than the computed
            // number.
            if (percent >= 100) {
                tvPercent.setText(typeStr + context.getString(R.string.txt_100_percent));
            } else {
                tvPercent.setText(typeStr + percent + "%");
            }
        } else if (state == 3) {
            // 3 已取消
            tvPercent.setText(context.getString(R.string.txt_cancel));
        } else if (state == 4) {
            // 4 已完成
            tvPercent.setText(context.getString(R.string.completed));
            // Completed tasks force a full bar, whatever the sizes report.
            progressBar.setProgress(100);
        }
        // Only the first source path is shown, so getSrcPath() must hold at least one entry.
        String path = data.getSrcPath().get(0);
        String toPath = data.getToPath();
        helper.setText(R.id.tv_path, getPath(path) + " -> " + getPath(toPath));
        // The name is the text after the last slash: "/public/photos/a.jpg" gives "a.jpg", and
        // "/public/photos/" gives "photos" because split drops trailing empty parts.
        String[] files = path.split("/");
        String name = files[files.length - 1];
        // Multi-file tasks quote the first name and append the more-files string.
        if (data.getTotal() > 1) {
            helper.setText(R.id.tv_filename, "“" + name + "”" + this.mContext.getString(R.string.tv_more_file_name));
        } else {
            helper.setText(R.id.tv_filename, name);
        }
    }


    @Override
    protected void convertHead(BaseViewHolder helper, OtherTransferSection item) {
        helper.setText(R.id.tv_header_left, item.header);
        // Headers with controls show the right-hand button only when isRecordHeader is true; its
        // text is set to ctrlTitle either way.
        if (item.isEnableHeaderControl) {
            if (item.isRecordHeader) {
                helper.setGone(R.id.tv_header_right, true);
            } else {
                helper.setGone(R.id.tv_header_right, false);
            }
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            // 全部清理按钮
            helper.setOnClickListener(R.id.tv_header_right, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing collected by setFinishedTaskList there is nothing to delete, so
                    // a toast is shown instead of the dialog.
                    if (pidList.size() == 0) {
                        ToastHelper.showToast(R.string.tips_record_empty);
                        return;
                    }
                    showClearAllRecordDialog();
                }
            });
        } else {
            // Headers without controls only blank the right-hand text; its visibility and any
            // click listener from an earlier bind are left as they were.
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * 百分比
     */
    private int getLoadRatio(OtherTransferElement data) {
        // Bytes done over total as a float percent; e.g. 300 of 200 gives 150, which is capped to
        // 100 below.
        float ratio = ((float) data.getLength() / data.getSize()) * 100;
        //最大为100%
        if (ratio > 100) {
            ratio = 100;
        }
        return (int) ratio;
    }

    /**
     * 清空全部record
     */
    private void showClearAllRecordDialog() {
        new LenovoDialog.Builder(context)
                .title(R.string.tip_clear_transfer_other_record)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        // The dialog closes before the delete request starts.
                        dialog.dismiss();
                        clearAllRecord();
                    }
                })
                .negative(R.string.cancel)
                .show();
    }

    /**
     * 清空全部record
     */
    private void clearAllRecord() {
        OneOSTaskManageAPI mTaskManageAPI = new OneOSTaskManageAPI(mLoginSession);
        mTaskManageAPI.setOnDeleteTaskLisListener(new OneOSTaskManageAPI.OnDeleteTaskLisListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String s) {
                ToastHelper.showToast(R.string.tip_clear_success);
            }

            @Override
            public void onFailure(String taskId, int errno, String errMsg) {
                ToastHelper.showToast(R.string.tip_clear_falied);
            }
        });
        // One request carries every collected pid; pidList is not emptied here, whatever the
        // result.
        mTaskManageAPI.delete(pidList, "delete");
    }

    private String getPath(String path) {
        // Maps a path prefix to a storage label: the safe box, the USB disk, or the public/private
        // label, which is also used for any other path.
        if (path.startsWith("/.SafeBox/")) {
            return context.getResources().getString(R.string.item_type_safe);
        } else if (path.startsWith("public")) {
            return context.getResources().getString(R.string.item_type_public_private);
        } else if (path.startsWith("/sata/usbdisk")) {
            return context.getResources().getString(R.string.file_type_usb);
        } else {
            return context.getResources().getString(R.string.item_type_public_private);
        }
    }
}
