package net.valnerel.cmapi.permission;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Checks the storage access that the login needs from Android 10 on: the device id is kept in a
 * hidden file in the public Downloads folder (SystemInformation.loadUUID). Instead of asking for a
 * permission name, which means different things on different Android versions, it checks whether a
 * file can really be created and removed there.
 */
public class PermissionChecker2 {
    private static final String PROBE_NAME = ".sdvn_probe";

    public PermissionChecker2() {
    }

    /**
     * True when the public Downloads folder exists (or can be created) and a file can be written
     * into it.
     */
    public boolean hasPermission() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File probe = new File(dir, PROBE_NAME);
        try {
            if (probe.exists()) {
                return probe.canWrite();
            }
            boolean created = probe.createNewFile();
            if (created) {
                probe.delete();
            }
            return created;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * Same check as {@link #hasPermission()}: the stored id file can only be used when the folder
     * is writable.
     */
    public boolean isGranted() {
        return hasPermission();
    }
}
