/*
 * Runs one file action on phone files chosen in a local list. manage() dispatches on the action:
 * uploads and deletes walk the file trees on a plain background thread and post their outcome back
 * with runOnUiThread, while rename, attributes and the download folder are handled through dialogs
 * on the calling thread. mUploadPath is the only state kept between calls, so setUploadPath must
 * come before manage() for uploads. The callback fires when an operation ends, not when the user
 * cancels a dialog or an input is rejected.
 */
package com.lenovo.smartpan.model.phone;

import android.view.View;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Carries out a file action on phone files, the counterpart of OneOSFileManage: UPLOAD and
 * DIRECTUPLOAD queue the files (folders with everything in them) for upload to the device folder
 * set with setUploadPath ("/" by default), DELETE, RENAME and ATTR work on the phone storage, and
 * setDownloadPath() changes the folder downloads are saved into. The callback (may be null) hears
 * the outcome: success and a message (the new name, the new download folder, or an error).
 */
public class LocalFileManage {

    private final BaseActivity mActivity;
    private final OnManageCallback mCallback;
    private String mUploadPath = "/";

    public LocalFileManage(BaseActivity activity, View rootView, OnManageCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    /**
     * Device folder uploads go into, e.g. "/" or "public/photos/".
     */
    public void setUploadPath(String uploadPath) {
        // Null or empty input keeps the previous value, so mUploadPath is never empty when
        // upload() checks its trailing slash.
        if (!EmptyUtils.isEmpty(uploadPath)) {
            this.mUploadPath = uploadPath;
        }
    }

    public void manage(LocalFileType type, FileManageAction action, ArrayList<LocalFile> files) {
        // An empty selection only toasts; the callback is not called.
        if (EmptyUtils.isEmpty(files)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }
        switch (action) {
            case UPLOAD:
                upload(files, false);
                break;
            case DIRECTUPLOAD:
                upload(files, true);
                break;
            case DELETE:
                confirmDelete(files);
                break;
            case RENAME:
                // RENAME and ATTR act on the first selected file only.
                showRenameDialog(files.get(0));
                break;
            case ATTR:
                showAttributes(files.get(0));
                break;
            default:
                // MORE/BACK switch the panel and are handled by the screens.
                break;
        }
    }

    /**
     * Queues every selected file, and every file inside the selected folders (keeping their
     * folder structure under the upload folder), with the transfer service.
     */
    private void upload(final ArrayList<LocalFile> files, final boolean tellUser) {
        final LoginSession session = LoginManage.getInstance().getLoginSession();
        final OneSpaceService service = MyApplication.getService();
        // Uploading needs a logged-in session and a running service; otherwise the callback
        // reports failure with no message.
        if (!LoginManage.getInstance().isLogin() || session == null || service == null) {
            ToastHelper.showToast(R.string.tip_upload_need_login);
            notifyComplete(false, null);
            return;
        }
        // Guarantees a trailing slash so names can be appended: "public/photos" becomes
        // "public/photos/".
        final String toDir = mUploadPath.endsWith("/") ? mUploadPath : mUploadPath + "/";
        // The File objects are taken now, on the calling thread, so later changes to the caller's
        // list don't reach the worker.
        final ArrayList<File> sources = new ArrayList<>();
        for (LocalFile file : files) {
            sources.add(file.getFile());
        }
        // Walking folders and queueing tasks can take long, so it runs off the UI thread.
        new Thread() {
            @Override
            public void run() {
                int count = 0;
                for (File src : sources) {
                    count += enqueue(service, src, toDir);
                }
                final int queued = count;
                // Toasts and the callback run back on the UI thread; on success the message is the
                // device folder, with its trailing slash.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero means nothing was queued: every source was missing or unreadable,
                        // or held only empty folders.
                        if (queued == 0) {
                            ToastHelper.showToast(R.string.failed_get_upload_file);
                            notifyComplete(false, null);
                            return;
                        }
                        // Only DIRECTUPLOAD shows a success toast; UPLOAD stays silent.
                        if (tellUser) {
                            ToastHelper.showToast(R.string.tip_add_upload_task_success);
                        }
                        notifyComplete(true, toDir);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns how many files it queued. For folder "/sdcard/A" holding b.txt and C/d.txt with
     * toDir "/", b.txt goes to "/A/" and d.txt to "/A/C/", returning 2; no task is queued for a
     * folder itself, so empty folders add 0.
     */
    private static int enqueue(OneSpaceService service, File src, String toDir) {
        if (src == null || !src.exists()) {
            return 0;
        }
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            // listFiles returns null for a folder that can't be read; it counts as nothing queued.
            if (children == null) {
                return 0;
            }
            int count = 0;
            String subDir = toDir + src.getName() + "/";
            for (File child : children) {
                count += enqueue(service, child, subDir);
            }
            return count;
        }
        service.addUploadTask(src, toDir, false);
        return 1;
    }

    private void confirmDelete(final ArrayList<LocalFile> files) {
        new LenovoDialog.Builder(mActivity)
                .title(R.string.delete)
                .content(R.string.tip_delete_local_file)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        // Deletion starts only on confirmation; cancelling closes the dialog
                        // without a callback.
                        dialog.dismiss();
                        delete(files);
                    }
                })
                .show();
    }

    private void delete(final ArrayList<LocalFile> files) {
        // The loading indicator stays up until the worker posts back and dismisses it.
        mActivity.showLoading(R.string.loading);
        final ArrayList<File> targets = new ArrayList<>();
        for (LocalFile file : files) {
            targets.add(file.getFile());
        }
        new Thread() {
            @Override
            public void run() {
                boolean allDeleted = true;
                for (File file : targets) {
                    // &= keeps going after a failure so the other files are still tried, but one
                    // failure makes the whole result false.
                    allDeleted &= deleteRecursively(file);
                }
                final boolean success = allDeleted;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.dismissLoading();
                        ToastHelper.showToast(success ? R.string.delete_file_success : R.string.tip_delete_local_failed);
                        notifyComplete(success, null);
                    }
                });
            }
        }.start();
    }

    /**
     * Children go first because File.delete fails on a folder that isn't empty. A path that no
     * longer exists counts as deleted; the folder's own delete is attempted even if a child
     * failed.
     */
    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= deleteRecursively(child);
                }
            }
        }
        return file.delete() && ok;
    }

    private void showRenameDialog(final LocalFile localFile) {
        final File file = localFile.getFile();
        new LenovoDialog.Builder(mActivity)
                .title(R.string.file_manage_rename)
                .input(mActivity.getString(R.string.hint_rename), file.getName(), false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // Input is trimmed, then checked in order; each rejected input toasts and
                        // returns with the dialog still open so the user can correct it, and no
                        // callback fires.
                        String name = input.toString().trim();
                        if (EmptyUtils.isEmpty(name)) {
                            ToastHelper.showToast(R.string.tips_empty_name);
                            return;
                        }
                        // "/" would point into another folder, and "." or ".." name folders rather
                        // than a new name.
                        if (name.equals(".") || name.equals("..") || name.contains("/")) {
                            ToastHelper.showToast(R.string.tip_input_not_right);
                            return;
                        }
                        if (name.equals(file.getName())) {
                            ToastHelper.showToast(R.string.tips_name_no_change);
                            return;
                        }
                        // The new name stays in the same parent folder.
                        File target = new File(file.getParentFile(), name);
                        if (target.exists()) {
                            ToastHelper.showToast(R.string.tip_file_exists);
                            return;
                        }
                        // The dialog closes before the rename is tried; on success the callback's
                        // message is the new name.
                        dialog.dismiss();
                        if (file.renameTo(target)) {
                            ToastHelper.showToast(R.string.rename_file_success);
                            notifyComplete(true, name);
                        } else {
                            ToastHelper.showToast(R.string.tip_rename_file_failed);
                            notifyComplete(false, null);
                        }
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    private void showAttributes(LocalFile localFile) {
        File file = localFile.getFile();
        // getParent is null for a path with no parent, shown as "/".
        String parent = file.getParent() == null ? "/" : file.getParent();
        // For a folder the size is summed by walking its whole tree here, before the dialog opens.
        String content = String.format(mActivity.getString(R.string.fmt_file_attr), file.getName(), parent,
                FileUtils.fmtFileSize(file.isDirectory() ? folderSize(file) : file.length()),
                FileUtils.formatTime(file.lastModified()));
        new LenovoDialog.Builder(mActivity)
                .title(R.string.file_manage_attr)
                .content(content)
                .neutral(R.string.confirm)
                .show();
        // Success is reported as soon as the dialog is shown, not when it is closed.
        notifyComplete(true, null);
    }

    /**
     * Adds up file lengths through all subfolders; an unreadable folder adds 0, and folder
     * entries' own lengths aren't counted.
     */
    private static long folderSize(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? folderSize(child) : child.length();
            }
        }
        return size;
    }

    /**
     * Asks for the phone folder downloads are saved into (prefilled with the current one), makes
     * it if needed and stores it in the user settings.
     */
    public void setDownloadPath() {
        final LoginSession session = LoginManage.getInstance().getLoginSession();
        // The download folder lives in the session's user settings, so without them nothing can be
        // stored.
        if (session == null || session.getUserSettings() == null) {
            ToastHelper.showToast(R.string.tip_upload_need_login);
            notifyComplete(false, null);
            return;
        }
        final UserSettings settings = session.getUserSettings();
        // A null stored path is shown as an empty field.
        String current = settings.getDownloadPath() == null ? "" : settings.getDownloadPath();
        new LenovoDialog.Builder(mActivity)
                .title(R.string.title_download_path)
                .input(mActivity.getString(R.string.hint_download_path), current, false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        String path = input.toString().trim();
                        // Strips trailing slashes but keeps a lone "/": "/sdcard/Download//"
                        // becomes "/sdcard/Download".
                        while (path.length() > 1 && path.endsWith("/")) {
                            path = path.substring(0, path.length() - 1);
                        }
                        File dir = new File(path);
                        // Rejects relative paths, folders that neither exist nor can be made, and
                        // folders the app can't write to; the dialog stays open for another try.
                        if (!path.startsWith("/") || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
                            ToastHelper.showToast(R.string.tip_save_failed);
                            return;
                        }
                        dialog.dismiss();
                        // The absolute path is saved and persisted, then passed to the callback as
                        // its message.
                        settings.setDownloadPath(dir.getAbsolutePath());
                        UserSettingDao.update(settings);
                        ToastHelper.showToast(R.string.tip_save_success);
                        notifyComplete(true, dir.getAbsolutePath());
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    /**
     * A null callback is allowed; outcomes then go only to toasts.
     */
    private void notifyComplete(boolean success, String message) {
        if (mCallback != null) {
            mCallback.onComplete(success, message);
        }
    }

    public interface OnManageCallback {
        void onComplete(boolean isSuccess, String message);
    }
}
