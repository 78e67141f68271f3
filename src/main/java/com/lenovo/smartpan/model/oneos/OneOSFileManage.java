/*
 * Runs one user-chosen action on device files and reports its outcome to the caller. manage stores
 * the list type and the selection, then either sends a request through OneOSFileManageAPI, opens a
 * confirm or input dialog that sends it later, or starts another screen through the activity's
 * result registry. Every API reply comes back through mApiListener, which dismisses the loading
 * view, shows a toast or the attributes dialog and calls notifyComplete. mNewName and
 * isShowMkdirTip are set just before a RENAME or MKDIR request and read when its reply arrives, so
 * one instance should run one of these at a time.
 */
package com.lenovo.smartpan.model.oneos;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.UserSelectActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries out a file action the user picked on device files: asks what the action needs (a
 * confirmation, a new name, a password, a target folder), sends it through OneOSFileManageAPI or
 * hands it to the screen or service that does it, shows the outcome and then reports to the
 * callback. Dialogs belong to the host activity; rootView (the view of the screen the action was
 * started from) is accepted for the callers' sake, every prompt here being a dialog.
 * <p>
 * The callback hears every action that reached the device or the next screen, with success and a
 * message (the new name for RENAME and MKDIR, the target folder for COPY and MOVE). A dialog the user
 * cancels reports nothing; a failed MKDIR reports nothing either (the error is shown), because the
 * folder pickers open the folder named in the message.
 */
public class OneOSFileManage {
    /**
     * Also the prefix of each result-registry key built in launchForResult.
     */
    private static final String TAG = OneOSFileManage.class.getSimpleName();
    /**
     * Static, so keys stay unique across every instance in the process, e.g. "OneOSFileManage#3"
     * for the third launch.
     */
    private static final AtomicInteger sRequestKey = new AtomicInteger();

    private final BaseActivity mActivity;
    private final LoginSession mLoginSession;
    private final OnManageCallback mCallback;
    private final OneOSFileManageAPI mFileManageAPI;
    /**
     * Set by manage and read by showAttributes when the ATTR reply arrives; the MKDIR overload
     * leaves it unchanged.
     */
    private ArrayList<OneOSFile> mFileList;
    private OneOSFileType mFileType;
    /**
     * Written just before the RENAME or MKDIR request, so onSuccess can report the name the user
     * typed rather than the raw response.
     */
    private String mNewName;

    public OneOSFileManage(BaseActivity activity, LoginSession loginSession, View rootView, OnManageCallback callback) {
        this.mActivity = activity;
        this.mLoginSession = loginSession;
        this.mCallback = callback;
        // Each instance owns its own API object; every request it sends reports back to
        // mApiListener.
        this.mFileManageAPI = new OneOSFileManageAPI(loginSession);
        // Field initializers run before the constructor body, so mApiListener is already set here
        // even though it is declared below.
        this.mFileManageAPI.setOnFileManageListener(mApiListener);
    }

    private final OneOSFileManageAPI.OnFileManageListener mApiListener = new OneOSFileManageAPI.OnFileManageListener() {
        @Override
        public void onStart(String url, FileManageAction action) {
            // Only STAR, CANCEL_STAR and MKDIR get their own loading text; every other action
            // shows the generic one.
            if (action == FileManageAction.STAR) {
                mActivity.showLoading(R.string.staring);
            } else if (action == FileManageAction.CANCEL_STAR) {
                mActivity.showLoading(R.string.cancel_staring);
            } else if (action == FileManageAction.MKDIR) {
                mActivity.showLoading(R.string.making_folder);
            } else {
                mActivity.showLoading(R.string.loading);
            }
        }

        @Override
        public void onSuccess(String url, FileManageAction action, String response) {
            mActivity.dismissLoading();
            // Actions without a case below pass the raw response on as the message.
            String message = response;
            switch (action) {
                case ATTR:
                    // Shows its own dialog instead of a toast; the callback still hears success
                    // right after.
                    showAttributes(response);
                    break;
                case DELETE:
                case DELETE_SHIFT:
                    ToastHelper.showToast(R.string.delete_file_success);
                    break;
                case RENAME:
                    ToastHelper.showToast(R.string.rename_file_success);
                    message = mNewName;
                    break;
                case MKDIR:
                    // False only when the MKDIR overload was last called with showTip false.
                    if (isShowMkdirTip) {
                        ToastHelper.showToast(R.string.new_folder_success);
                    }
                    message = mNewName;
                    break;
                case RECOVER:
                    ToastHelper.showToast(R.string.recover_success);
                    break;
                case STAR:
                    ToastHelper.showToast(R.string.tip_star_success);
                    break;
                case CANCEL_STAR:
                    ToastHelper.showToast(R.string.tip_cancel_star_success);
                    break;
                case CLEAN_RECYCLE:
                    ToastHelper.showToast(R.string.tip_clear_success);
                    break;
                case ENCRYPT:
                    ToastHelper.showToast(R.string.encrypt_file_success);
                    break;
                case DECRYPT:
                    ToastHelper.showToast(R.string.decrypt_file_success);
                    break;
                case EXTRACT:
                    ToastHelper.showToast(R.string.extract_file_success);
                    break;
                default:
                    break;
            }
            // Reached for every action whose request succeeded, ATTR included.
            notifyComplete(true, message);
        }

        @Override
        public void onFailure(String url, FileManageAction action, int errorNo, String errorMsg) {
            mActivity.dismissLoading();
            // Starts from the device error text. The three cases below replace it: a wrong DECRYPT
            // password always gets its own text, while RENAME and RECOVER get a fallback only when
            // that text is empty.
            String msg = HttpErrorNo.getDeviceMsg(errorNo, errorMsg);
            if (action == FileManageAction.DECRYPT && errorNo == HttpErrorNo.ERR_ONE_ENCRYPT_PASSWORD) {
                msg = mActivity.getString(R.string.tip_decrypt_pass_error);
            } else if (action == FileManageAction.RENAME && EmptyUtils.isEmpty(msg)) {
                msg = mActivity.getString(R.string.tip_rename_file_failed);
            } else if (action == FileManageAction.RECOVER && EmptyUtils.isEmpty(msg)) {
                msg = mActivity.getString(R.string.recover_failed);
            }
            ToastHelper.showToast(msg);
            // A failed MKDIR shows the toast but does not call back, so the folder pickers never
            // open a folder that was not made.
            if (action != FileManageAction.MKDIR) {
                notifyComplete(false, msg);
            }
        }
    };

    /**
     * Defaults to true, so MKDIR toasts until the three-argument manage sets it; it keeps the last
     * value passed.
     */
    private boolean isShowMkdirTip = true;

    /**
     * Runs an action on the given files.
     *
     * @param type   the kind of list the files come from (e.g. RECYCLE makes DELETE final)
     * @param action what to do
     * @param files  the selected files
     */
    public void manage(OneOSFileType type, FileManageAction action, ArrayList<OneOSFile> files) {
        // Stored before the empty check, so a rejected call still replaces the previous type and
        // list.
        this.mFileType = type;
        this.mFileList = files;
        // Only CLEAN_RECYCLE may run with no selection. ATTR, RENAME, ENCRYPT, DECRYPT and EXTRACT
        // act on the first file alone.
        if (EmptyUtils.isEmpty(files) && action != FileManageAction.CLEAN_RECYCLE) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }
        switch (action) {
            case ATTR:
                mFileManageAPI.attr(files.get(0), isShowHiddenFiles());
                break;
            case DELETE:
                confirmDelete(files, isInRecycle(type, files));
                break;
            case DELETE_SHIFT:
                confirmDelete(files, true);
                break;
            case RENAME:
                showRenameDialog(files.get(0));
                break;
            case COPY:
            case MOVE:
                selectTargetDir(action, files);
                break;
            case ENCRYPT:
            case DECRYPT:
                showPasswordDialog(files.get(0), action == FileManageAction.ENCRYPT);
                break;
            case EXTRACT:
                // Unpacks next to the archive: "/a/b/c.zip" is extracted into "/a/b/".
                mFileManageAPI.extract(files.get(0), getParentPath(files.get(0).getPath()));
                break;
            case CLEAN_RECYCLE:
                confirmCleanRecycle();
                break;
            case RECOVER:
                mFileManageAPI.recover(files);
                break;
            case STAR:
            case CANCEL_STAR:
                mFileManageAPI.star(action, files, null);
                break;
            case SHARE:
                shareToUsers(files);
                break;
            case DOWNLOAD:
                download(files);
                break;
            default:
                // MORE/BACK and the smart album actions are handled by the screens themselves.
                break;
        }
    }

    /**
     * Asks the name of a new folder and makes it in dirPath.
     *
     * @param action  FileManageAction.MKDIR
     * @param dirPath the folder the new one goes into
     * @param showTip whether success is also told with a toast (the folder pickers, which open the
     *                new folder right away, pass false)
     */
    public void manage(FileManageAction action, final String dirPath, boolean showTip) {
        // Any action other than MKDIR is ignored without a message.
        if (action != FileManageAction.MKDIR) {
            return;
        }
        this.isShowMkdirTip = showTip;
        new LenovoDialog.Builder(mActivity)
                .title(R.string.tip_new_folder)
                .input(mActivity.getString(R.string.hint_new_folder), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // Trimmed before checking. An invalid name returns before dismiss, so the
                        // dialog stays open for another try.
                        String name = input.toString().trim();
                        if (!isValidName(name)) {
                            return;
                        }
                        dialog.dismiss();
                        mNewName = name;
                        // An empty dirPath makes the folder at the root "/".
                        mFileManageAPI.mkdir(EmptyUtils.isEmpty(dirPath) ? "/" : dirPath, name);
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    private boolean isShowHiddenFiles() {
        // With no session or no settings, hidden files are left out; a null setting also counts as
        // false.
        if (mLoginSession == null || mLoginSession.getUserSettings() == null) {
            return false;
        }
        Boolean show = mLoginSession.getUserSettings().getShowHiddenFiles();
        return show != null && show;
    }

    /**
     * Files already in a recycle bin are deleted for good; others go to the recycle bin.
     */
    private static boolean isInRecycle(OneOSFileType type, ArrayList<OneOSFile> files) {
        // In a RECYCLE list every delete is final. Otherwise only the first file's path is
        // checked, e.g. "public/.recycle/a.txt" gives true and "public/a.txt" false.
        if (type == OneOSFileType.RECYCLE) {
            return true;
        }
        String path = files.get(0).getPath();
        return path != null && (path.startsWith("/.recycle/") || path.startsWith("public/.recycle/")
                || path.startsWith("/sata/download/.recycle/"));
    }

    private void confirmDelete(final ArrayList<OneOSFile> files, final boolean isShift) {
        new LenovoDialog.Builder(mActivity)
                .title(isShift ? R.string.title_shift_delete : R.string.delete)
                .content(isShift ? R.string.tip_shift_delete : R.string.tip_delete_file)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // isShift true deletes for good; false sends the files to the recycle bin.
                        mFileManageAPI.delete(files, isShift);
                    }
                })
                .show();
    }

    private void confirmCleanRecycle() {
        new LenovoDialog.Builder(mActivity)
                .title(R.string.item_tool_recycle)
                .content(R.string.tip_clean_recycle)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        mFileManageAPI.cleanRecycle();
                    }
                })
                .show();
    }

    private void showRenameDialog(final OneOSFile file) {
        new LenovoDialog.Builder(mActivity)
                .title(R.string.file_manage_rename)
                .input(mActivity.getString(R.string.hint_rename), file.getName(), false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // A name equal to the current one shows a toast and keeps the dialog open
                        // instead of sending a no-op rename.
                        String name = input.toString().trim();
                        if (!isValidName(name)) {
                            return;
                        }
                        if (name.equals(file.getName())) {
                            ToastHelper.showToast(R.string.tips_name_no_change);
                            return;
                        }
                        dialog.dismiss();
                        mNewName = name;
                        mFileManageAPI.rename(file, name);
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    private void showPasswordDialog(final OneOSFile file, final boolean encrypt) {
        new LenovoDialog.Builder(mActivity)
                .title(encrypt ? R.string.file_manage_encrypt : R.string.file_manage_decrypt)
                .inputType(DialogInputType.PASSWORD)
                .input(mActivity.getString(R.string.hint_please_input_password), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // Unlike names, the password is not trimmed; only an empty input is
                        // refused, keeping the dialog open.
                        String password = input.toString();
                        if (EmptyUtils.isEmpty(password)) {
                            ToastHelper.showToast(R.string.tip_pwd_not_null);
                            return;
                        }
                        dialog.dismiss();
                        mFileManageAPI.crypt(file, password, encrypt);
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    /**
     * A file name may not be empty, "." or "..", nor hold a slash.
     */
    private boolean isValidName(String name) {
        // Only these cases are refused: "a/b" and ".." are rejected, while "..." or a name with
        // spaces inside passes.
        if (EmptyUtils.isEmpty(name)) {
            ToastHelper.showToast(R.string.tips_empty_name);
            return false;
        }
        if (name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            ToastHelper.showToast(R.string.tip_input_not_right);
            return false;
        }
        return true;
    }

    /**
     * The target folder is picked (and the copy or move done) by SelectDirActivity, which reads the
     * files from the sticky EventFileMsg and returns the target path when the device is done.
     */
    private void selectTargetDir(FileManageAction action, ArrayList<OneOSFile> files) {
        // Posted sticky so SelectDirActivity can still read it after it starts and subscribes. The
        // list is copied, so later changes to the caller's selection do not reach it.
        EventBus.getDefault().postSticky(new EventFileMsg(0, new ArrayList<>(files), mFileType));
        Intent intent = new Intent(mActivity, SelectDirActivity.class);
        intent.putExtra("action", action);
        // The picker's "path" result extra becomes the callback message, i.e. the target folder.
        launchForResult(intent, "path");
    }

    /**
     * UserSelectActivity lets the user pick the device users and sends the share.
     */
    private void shareToUsers(ArrayList<OneOSFile> files) {
        Intent intent = new Intent(mActivity, UserSelectActivity.class);
        intent.putExtra("files", new ArrayList<>(files));
        // A null key means the callback gets only RESULT_OK as success and a null message.
        launchForResult(intent, null);
    }

    /**
     * Starts a screen and reports to the callback when it closes (success = RESULT_OK, message =
     * the result extra named resultKey).
     */
    private void launchForResult(Intent intent, final String resultKey) {
        // A fresh key per launch, so two launches never share a registry entry.
        final String key = TAG + "#" + sRequestKey.incrementAndGet();
        // A one-element array lets the callback reach the launcher that register returns only
        // after the callback object is built.
        final ActivityResultLauncher<Intent>[] holder = new ActivityResultLauncher[1];
        holder[0] = mActivity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (holder[0] != null) {
                            // Unregistered on the first result, so each launch leaves no entry
                            // behind in the registry.
                            holder[0].unregister();
                        }
                        // Any other result code, such as the user backing out, reports failure.
                        boolean ok = result.getResultCode() == Activity.RESULT_OK;
                        String message = null;
                        if (resultKey != null && result.getData() != null) {
                            message = result.getData().getStringExtra(resultKey);
                        }
                        notifyComplete(ok, message);
                    }
                });
        holder[0].launch(intent);
    }

    /**
     * Queues the files (folders are skipped) for download into the user's download folder and
     * writes their history rows, safe box files into the safe box queue and table.
     */
    private void download(ArrayList<OneOSFile> files) {
        // Without the transfer service or a session nothing is queued and the callback hears
        // failure with no message.
        final OneSpaceService service = MyApplication.getService();
        if (service == null || mLoginSession == null) {
            notifyComplete(false, null);
            return;
        }
        final String savePath = mLoginSession.getDownloadPath();
        final ArrayList<OneOSFile> queued = new ArrayList<>();
        for (OneOSFile file : files) {
            // Folders are skipped without a message while files are still queued; the toast below
            // appears only when nothing was left.
            if (file.isDirectory()) {
                continue;
            }
            // The "/.SafeBox/" prefix picks both the service queue here and the table the history
            // row goes into below.
            if (file.getPath().startsWith("/.SafeBox/")) {
                service.addBoxDownloadTask(file, savePath);
            } else {
                service.addDownloadTask(file, savePath);
            }
            queued.add(file);
        }
        // A selection made only of folders queues nothing and reports failure.
        if (queued.isEmpty()) {
            ToastHelper.showToast(R.string.tip_download_folder_unsupported);
            notifyComplete(false, null);
            return;
        }
        ToastHelper.showToast(R.string.tip_start_download);
        // Read on the calling thread and captured, so the background thread needs no session
        // access.
        final long uid = mLoginSession.getUserInfo().getUid().longValue();
        final String sn = mLoginSession.getDeviceInfo().getSn();
        // History rows are written off the main thread; the callback below can fire before they
        // are stored.
        new Thread() {
            @Override
            public void run() {
                for (OneOSFile file : queued) {
                    DownloadElement element = new DownloadElement(file, savePath);
                    if (file.getPath().startsWith("/.SafeBox/")) {
                        SafeBoxTransferDao.insert(new SafeBoxTrans(null, uid, sn,
                                SafeBoxTransferDao.getTransferType(true), element.getSrcName(), element.getSrcPath(),
                                element.getToPath(), element.getSize(), 0L, 0L, System.currentTimeMillis(), false));
                    } else {
                        TransferHistoryDao.insert(new TransferHistory(null, uid, sn,
                                TransferHistoryDao.getTransferType(true), element.getSrcName(), element.getSrcPath(),
                                element.getToPath(), element.getSize(), 0L, 0L, System.currentTimeMillis(), false, false));
                    }
                }
            }
        }.start();
        // Success carries the download folder as the message.
        notifyComplete(true, savePath);
    }

    /**
     * Shows the attributes the device returned ("attributes" reply: size, and for folders the
     * number of folders and files), next to what the listing already knows.
     */
    private void showAttributes(String response) {
        // The attributes are for the first selected file, which manage stored before sending ATTR.
        OneOSFile file = mFileList.get(0);
        long size = file.getSize();
        // -1 marks a count the reply did not give; the "contains" line is then left out.
        int dirs = -1;
        int files = -1;
        try {
            JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data != null) {
                // Falls back to the size the listing already had when the reply has no "size".
                size = data.optLong("size", size);
                dirs = data.optInt("dirs", -1);
                files = data.optInt("files", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String content = String.format(mActivity.getString(R.string.fmt_file_attr), file.getName(),
                getParentPath(file.getPath()), FileUtils.fmtFileSize(size), FileUtils.fmtTimeByZone(file.getTime()));
        // Counts are shown only for folders, and only when both were present in the reply.
        if (file.isDirectory() && dirs >= 0 && files >= 0) {
            content += "\n" + String.format(mActivity.getString(R.string.fmt_attr_contains), dirs, files);
        }
        new LenovoDialog.Builder(mActivity)
                .title(R.string.file_manage_attr)
                .content(content)
                .neutral(R.string.confirm)
                .show();
    }

    /**
     * "/a/b/c.zip" gives "/a/b/", "/a/b/" gives "/a/", "public/x" gives "public/".
     */
    private static String getParentPath(String path) {
        // A null path is treated as the root.
        if (path == null) {
            return "/";
        }
        // The trailing slash is dropped first so a folder yields its parent: "/a/b/" becomes
        // "/a/b", the last slash is at 2, and the result is "/a/". A path with no slash, or "/"
        // itself, gives "/".
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int index = trimmed.lastIndexOf('/');
        return index < 0 ? "/" : trimmed.substring(0, index + 1);
    }

    /**
     * A null callback is allowed; results are then only shown to the user.
     */
    private void notifyComplete(boolean success, String message) {
        if (mCallback != null) {
            mCallback.onComplete(success, message);
        }
    }

    /**
     * Receives the outcome of each finished action. message is the new name for RENAME or MKDIR,
     * the target folder for COPY or MOVE, the save folder for DOWNLOAD, and otherwise the response
     * or error text, or null.
     */
    public interface OnManageCallback {
        void onComplete(boolean isSuccess, String message);
    }
}
