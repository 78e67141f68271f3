/*
 * Builds one ACTION_SEND intent that carries the file as a stream with read permission. It first
 * tries a copy aimed at a fixed share component and falls back to the system chooser when that
 * component is not installed. The URI comes from the app's FileProvider when possible, and the
 * MIME type from the file extension.
 */
package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Sends local files to other apps.
 */
public class ShareUtils {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_SHARE_UI = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * Opens WeChat's "send to friend" screen with the file. Without WeChat the system chooser is
     * shown instead.
     */
    public static void shareWechatFriend(Context context, File file) {
        // A missing context or file ends silently, with nothing shown.
        if (context == null || file == null || !file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, getUri(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The copy keeps the base intent free of a component, so the chooser fallback can still
        // offer every app.
        Intent wechat = new Intent(intent);
        wechat.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_SHARE_UI));
        if (wechat.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(wechat);
        } else {
            // createChooser builds a new wrapper intent, so the new-task flag must be set on it
            // again.
            Intent chooser = Intent.createChooser(intent, null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }

    /**
     * content:// URI through the app's FileProvider ("<package>.fileprovider"); a file:// URI
     * when none is declared.
     */
    private static Uri getUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            return Uri.fromFile(file);
        }
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "*/*" : mime;
    }
}
