package com.lenovo.smartpan.model.glide;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.lenovo.smartpan.MyApplication;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of Glide's image caches (the disk cache in the app's cache folder and the
 * memory cache).
 */
public class GlideCatchUtil {
    private static GlideCatchUtil instance;

    public static synchronized GlideCatchUtil getInstance() {
        if (instance == null) {
            instance = new GlideCatchUtil();
        }
        return instance;
    }

    private GlideCatchUtil() {
    }

    /**
     * Size of the disk cache as text, e.g. "0.0 Byte", "512.00 KB" or "3.25 MB".
     */
    public String getCacheSize() {
        File cacheDir = Glide.getPhotoCacheDir(context());
        long size = cacheDir == null ? 0 : getFolderSize(cacheDir);
        return getFormatSize(size);
    }

    /**
     * Clears the disk cache. Glide wants this off the main thread, so from the main thread it runs
     * on a new thread.
     */
    public boolean clearCacheDiskSelf() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context()).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(context()).clearDiskCache();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the memory cache; Glide only allows this on the main thread.
     */
    public boolean clearCacheMemory() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(context()).clearMemory();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Context context() {
        return MyApplication.getAppContext();
    }

    private static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        for (File child : files) {
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + " Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " MB";
        }
        double teraByte = gigaByte / 1024;
        if (teraByte < 1) {
            return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " GB";
        }
        return new BigDecimal(teraByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " TB";
    }
}
