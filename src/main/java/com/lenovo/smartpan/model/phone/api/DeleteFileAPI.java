package com.lenovo.smartpan.model.phone.api;

import android.util.Log;

import java.io.File;

/**
 * Deletes a file of the phone, or a folder with everything in it.
 */
public class DeleteFileAPI {
    private static final String TAG = DeleteFileAPI.class.getSimpleName();

    /**
     * @return true when the file (and, for a folder, all it held) is gone; a missing file counts
     * as deleted
     */
    public boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= delete(child);
                }
            }
        }
        ok &= file.delete();
        if (!ok) {
            Log.w(TAG, "delete failed: " + file.getAbsolutePath());
        }
        return ok;
    }
}
