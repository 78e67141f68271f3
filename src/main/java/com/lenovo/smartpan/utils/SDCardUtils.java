package com.lenovo.smartpan.utils;

import android.content.Context;
import android.os.Environment;

import com.lenovo.smartpan.MyApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Phone storage roots and the default download folder.
 */
public class SDCardUtils {
    /**
     * App folder on the primary storage, the same one the file log goes to.
     */
    private static final String APP_DIR = "ExampleVendor";
    private static final String DOWNLOAD_DIR = "Download";

    private SDCardUtils() {
    }

    /**
     * Roots of every mounted storage: the primary external storage first, then removable cards.
     * A card root is found by walking an app-specific external files dir ("<root>/Android/data/
     * <pkg>/files") up to the folder above "Android". Empty when nothing is mounted.
     */
    public static ArrayList<File> getSDCardList() {
        ArrayList<File> list = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File primary = Environment.getExternalStorageDirectory();
            if (primary != null && primary.exists()) {
                list.add(primary);
            }
        }
        Context context = MyApplication.getAppContext();
        if (context != null) {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File dir : dirs) {
                    File root = getStorageRoot(dir);
                    if (root != null && root.exists() && !containsPath(list, root)) {
                        list.add(root);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Creates (if needed) and returns "<primary storage>/ExampleVendor/Download/<uid>".
     */
    public static String createDefaultDownloadPath(String uid) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + APP_DIR + File.separator + DOWNLOAD_DIR;
        if (!EmptyUtils.isEmpty(uid)) {
            path = path + File.separator + uid;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    private static File getStorageRoot(File appDir) {
        if (appDir == null) {
            return null;
        }
        String path = appDir.getAbsolutePath();
        int index = path.indexOf(File.separator + "Android" + File.separator);
        if (index <= 0) {
            return null;
        }
        return new File(path.substring(0, index));
    }

    private static boolean containsPath(ArrayList<File> list, File file) {
        for (File f : list) {
            if (f.getAbsolutePath().equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }
}
