package com.lenovo.smartpan.constant;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Fixed texts and paths of the app: device folders that backups upload into, phone folders the
 * app reads or writes.
 */
public class Constants {

    /**
     * Label of a photo group whose date is unknown (dated at the 1970 epoch).
     */
    public static final String PHOTO_DATE_UNKNOWN = "未知日期";

    private static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    /* Device folders of the automatic backup; each backed-up phone folder gets a sub folder of
     * its own name under the by-folder roots. OneOSUploadFileAPI recognises backups by the
     * "/来自" + Build.MODEL prefix. */
    public static final String PRE_BANCKUP_PHONE = "/来自" + Build.MODEL + "/";
    public static final String PRE_BANCKUP_PICTURE_BY_FOLDER = PRE_BANCKUP_PHONE + "图片/";
    public static final String PRE_BANCKUP_VIDEO_BY_FOLDER = PRE_BANCKUP_PHONE + "视频/";
    public static final String PRE_BANCKUP_MUSIC_BY_FOLDER = PRE_BANCKUP_PHONE + "音乐/";
    public static final String PRE_BANCKUP_DOC_BY_FOLDER = PRE_BANCKUP_PHONE + "文档/";

    /* WeChat folders on the phone (old layout and the one under Android/data). */
    public static final String WECHATPATH_WEIXIN = SDCARD + "/tencent/MicroMsg/WeiXin/";
    public static final String WECHATPATH_DOWNLOAD = SDCARD + "/tencent/MicroMsg/Download/";
    public static final String WECHATPATH_WEIXIN_NEW = SDCARD + "/Android/data/com.tencent.mm/MicroMsg/WeiXin/";
    public static final String WECHATPATH_DOWNLOAD_NEW = SDCARD + "/Android/data/com.tencent.mm/MicroMsg/Download/";

    /**
     * Folder of the file logger (the same one MyApplication gives FileLogger).
     */
    public static final String LOG_DIR = SDCARD + File.separator + "ExampleVendor" + File.separator + "log";

    /**
     * Where share QR pictures are saved.
     */
    public static final String DOWNLOAD_SHARE_PATH = SDCARD + File.separator + "ExampleVendor" + File.separator + "share";
}
