/*
 * Performs one file operation on a snapshot of the selected phone files in an AsyncTask.
 * onPreExecute calls onStart, doInBackground dispatches on the action to one helper, and
 * onPostExecute passes the boolean result and mMessage to onComplete. COPY and MOVE share
 * copyOrMove, which moves by rename when it can and otherwise copies then deletes; delete and move
 * share deleteRecursively. mMessage is written only by the background step and read after it
 * finishes.
 */
package com.lenovo.smartpan.model.phone;

import android.app.Activity;
import android.os.AsyncTask;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Runs a file operation on phone files in the background: DELETE (recursively), RENAME (param is
 * the new name, first file only), COPY and MOVE (param is the target folder), MKDIR (param is the
 * path of the new folder). onComplete says whether every file was handled, with a message when not.
 */
public class LocalFileManageTask extends AsyncTask<Integer, Integer, Boolean> {
    private static final String TAG = LocalFileManageTask.class.getSimpleName();

    private final WeakReference<Activity> mActivity;
    private final ArrayList<LocalFile> mFileList;
    private final FileManageAction mAction;
    private final String mParam;
    private final OnLocalFileManageListener mListener;
    /**
     * Set by a failing step, with later failures overwriting earlier ones; it stays null when no
     * step set it.
     */
    private String mMessage = null;

    public LocalFileManageTask(Activity activity, ArrayList<LocalFile> fileList, FileManageAction action,
                               String param, OnLocalFileManageListener listener) {
        this.mActivity = new WeakReference<>(activity);
        // A copy, so the screen may change its selection while this runs.
        this.mFileList = fileList == null ? new ArrayList<LocalFile>() : new ArrayList<>(fileList);
        this.mAction = action;
        this.mParam = param;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStart(mAction);
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // A null action fails with no message.
        if (mAction == null) {
            return false;
        }
        switch (mAction) {
            case DELETE:
                return delete();
            case RENAME:
                return rename();
            case COPY:
                return copyOrMove(false);
            case MOVE:
                return copyOrMove(true);
            case MKDIR:
                return mkdir();
            default:
                // Actions other than the five handled ones fail with this message.
                mMessage = "Unsupported action: " + mAction;
                return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            // A null result counts as failure.
            mListener.onComplete(result != null && result, mAction, mMessage);
        }
    }

    private boolean delete() {
        boolean ok = true;
        for (LocalFile file : mFileList) {
            // Every file is tried even after a failure; the message is null if the activity has
            // been collected.
            if (!deleteRecursively(file.getFile())) {
                ok = false;
                mMessage = getString(R.string.tip_delete_local_failed);
            }
        }
        return ok;
    }

    private boolean rename() {
        // Without a file or a new name, rename fails with no message.
        if (mFileList.isEmpty() || EmptyUtils.isEmpty(mParam)) {
            return false;
        }
        File src = mFileList.get(0).getFile();
        // mParam is taken as the new name inside the source's own folder.
        File dst = new File(src.getParentFile(), mParam);
        if (dst.exists()) {
            // On a clash the message is the conflicting name: renaming to "a.txt" where one
            // already exists gives "a.txt".
            mMessage = dst.getName();
            return false;
        }
        // A failed renameTo leaves mMessage unset.
        return src.renameTo(dst);
    }

    private boolean mkdir() {
        if (EmptyUtils.isEmpty(mParam)) {
            return false;
        }
        File dir = new File(mParam);
        // A folder that already exists counts as success; mkdirs also makes missing parent
        // folders.
        return dir.isDirectory() || dir.mkdirs();
    }

    private boolean copyOrMove(boolean move) {
        if (EmptyUtils.isEmpty(mParam)) {
            return false;
        }
        File toDir = new File(mParam);
        // A missing target folder is created first; if that fails, nothing is copied or moved.
        if (!toDir.isDirectory() && !toDir.mkdirs()) {
            return false;
        }
        boolean ok = true;
        for (LocalFile file : mFileList) {
            File src = file.getFile();
            File dst = new File(toDir, src.getName());
            // A file copied or moved onto itself is skipped and counted as success.
            if (dst.getAbsolutePath().equals(src.getAbsolutePath())) {
                continue;
            }
            // Refuses to put a folder inside itself or its subfolders; appending the separator
            // keeps siblings apart. Source "/sdcard/A" into "/sdcard/A/x" gives "/sdcard/A/x/"
            // starting with "/sdcard/A/" and is refused, while "/sdcard/AB" gives "/sdcard/AB/"
            // and is allowed.
            if (src.isDirectory() && (toDir.getAbsolutePath() + File.separator)
                    .startsWith(src.getAbsolutePath() + File.separator)) {
                mMessage = src.getName();
                ok = false;
                continue;
            }
            try {
                // A move first tries a plain rename; when that fails, for example across storage
                // volumes, it falls back to copy then delete.
                if (move && src.renameTo(dst)) {
                    continue;
                }
                // An existing target file is overwritten and an existing target folder is merged
                // into.
                copy(src, dst);
                // The source is deleted only after the copy finished without an exception, so a
                // failed copy keeps the original.
                if (move && !deleteRecursively(src)) {
                    ok = false;
                }
            } catch (IOException e) {
                LogUtils.p(LogLevel.ERROR, TAG, "Copy " + src + " failed: " + e.getMessage());
                mMessage = e.getMessage();
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Copies a tree: folders are made, then filled child by child; an unreadable folder is copied
     * empty.
     */
    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Can't create " + dst);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dst, child.getName()));
                }
            }
            return;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8 * 1024];
                int len;
                // read returns -1 at end of file, and only the len bytes actually read are
                // written.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed even if reading or writing throws, the output first.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static boolean deleteRecursively(File file) {
        // A null or missing path counts as deleted.
        if (file == null || !file.exists()) {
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
        // The file itself is deleted after its children, and false is returned if either step
        // failed.
        return file.delete() && ok;
    }

    private String getString(int resId) {
        Activity activity = mActivity.get();
        // Returns null once the activity has been collected.
        return activity == null ? null : activity.getString(resId);
    }

    public interface OnLocalFileManageListener {
        void onStart(FileManageAction action);

        void onComplete(boolean isSuccess, FileManageAction action, String msg);
    }
}
