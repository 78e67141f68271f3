/*
 * Builds relative endpoint paths for the device's HTTP API and directory roots on its storage, and
 * assembles full request URLs from a LoginSession. Each URL builder joins loginSession.getUrl(),
 * an endpoint path, the session token as the session query parameter and the Uri-encoded file
 * path. Some then append action and client parameters. All members are static and there is no
 * shared mutable state. No call order is required beyond passing a session whose getUrl() and
 * getSession() hold the values to embed.
 */
package com.lenovo.smartpan.constant;

import android.net.Uri;

import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

public class OneOSAPIs {
    private static final String TAG = "OneOSAPIs";

    /* Params */
    public static final String PREFIX_HTTP = "http://";
    /**
     * The default port is kept as a String, so it can be joined into URL text directly rather than
     * converted from an int.
     */
    public static final String ONE_API_DEFAULT_PORT = "80";

    /* Root Dirs */
    public static final String ONE_OS_PRIVATE_ROOT_DIR = "/";
    /**
     * Root paths mix forms. The private, USB, recycle and safe-box roots start with a slash while
     * the two public roots are relative. All of them end with a slash except
     * ONE_OS_USBDISK_ROOT_DIR, so code joining a name onto a root has to match that root's form.
     */
    public static final String ONE_OS_PUBLIC_ROOT_DIR = "public/";
    public static final String ONE_OS_USB_ROOT_DIR = "/sata/usbdisk/";
    public static final String ONE_OS_USBDISK_ROOT_DIR = "public/USBDISK";
    public static final String ONE_OS_RECYCLE_ROOT_DIR = "/.recycle/";
    public static final String ONE_OS_PUBLIC_RECYCLE_ROOT_DIR = "public/.recycle/";
    public static final String ONE_OS_SAFEBOX_ROOT_DIR = "/.SafeBox/";

    /* Socket Port */
    public static final int OneOS_UPLOAD_SOCKET_PORT = 7777;

    /* OneOS */
    public static final String ONE_OS_BAIDU_ROOT_DIR = "/百度离线下载/";
    public static final String ONE_OS_ARIADOWNLOAD_ROOT_DIR = "/sata/download/complete/";
    public static final String ONE_OS_ARIADOWNLOAD_RECYCLE_ROOT_DIR = "/sata/download/.recycle/";
    public static final String ONE_OS_WANWU_ROOT_DIR = "/sata/OWDownload/completed/";

    /* API */
    public static final String ONE_API = "/oneapi";
    /**
     * ONE_API_V1 is its own literal, not ONE_API plus "/v1". FILE_THUMBNAIL derives from it, while
     * ONE_API_V1_APP, SYSTEM_NEW_SYS and the other v1 paths rebuild the prefix from ONE_API, so a
     * changed prefix must be edited in both places.
     */
    public static final String ONE_API_V1 = "/oneapi/v1";
    public static final String USER = ONE_API + "/user";
    public static final String FILE_API = ONE_API + "/file";
    /**
     * Same text as ONE_API_V1 + "/file" but written out, so it does not follow edits to either
     * prefix constant.
     */
    public static final String FILE_NEW_API = "/oneapi/v1/file";
    public static final String APP_API = ONE_API + "/app";
    public static final String ONE_API_V1_APP = ONE_API + "/v1/app";
    public static final String DLNA_API = ONE_API_V1_APP + "/dlna";
    public static final String SAMBA_API = ONE_API_V1_APP + "/samba";
    public static final String CLOCK_API = ONE_API_V1_APP + "/clock";
    public static final String SYSTEM_SYS = ONE_API + "/sys";
    public static final String SYSTEM_NEW_SYS = ONE_API + "/v1/sys";
    public static final String SYSTEM_STANDBY = ONE_API + "/standby";
    public static final String FILE_UPLOAD = ONE_API+ "/file/upload";
    public static final String FILE_UPLOAD_NEW = ONE_API+ "/v1/file/upload";
    public static final String FILE_THUMBNAIL = ONE_API_V1 + "/file/thumbnail";
    public static final String GET_VERSION = "/ver.json";
    public static final String BACKUP_API = ONE_API + "/backup";
    public static final String CAMERA_API = ONE_API + "/camera";
    public static final String USER_EXPERIENCE_API = ONE_API + "/log";
    public static final String DEVICE_STAT_API = ONE_API + "/stat";
    /**
     * DEVICE_REGISTER_BAIDU has the same value as GET_BD_TASK_API, and DEVICE_REGISTER_TIANYI the
     * same as GET_TY_TASK_API, so each pair is one path under two names.
     */
    public static final String DEVICE_REGISTER_BAIDU = ONE_API + "/app/netdisk/baidu";
    public static final String DEVICE_REGISTER_TIANYI = ONE_API + "/app/netdisk/tianyi";
    /**
     * A bare segment with no /oneapi prefix, unlike the endpoints around it.
     */
    public static final String BAIDU_REGISTER = "/register";
    public static final String GET_TY_TASK_API = ONE_API + "/app/netdisk/tianyi";
    public static final String GET_BD_TASK_API = ONE_API + "/app/netdisk/baidu";
    /**
     * Resolves to /oneapi/v1/sys, the same value as SYSTEM_NEW_SYS.
     */
    public static final String NET_GET_HD_SMART = ONE_API + "/v1/sys";
    public static final String NET_GET_MAC =ONE_API + "/net";
    /**
     * Resolves to /oneapi/v1/app/download, which is a different route from the FILE_API +
     * "/download" path used by the URL builders below.
     */
    public static final String DOWNLOAD_AUTH_API = ONE_API_V1_APP + "/download";

    public static final String USER_VI = ONE_API+"/v1/user";
    public static final String FILE_SMART_ALBUMS = "/oneapi/v1/smartkit";
    public static final String FILE_TASK_API = ONE_API+"/v1/file/task" ;
    public static final String BD_SUB = ONE_API+"/event/sub" ;
    public static final String BD_SUB_V1 = ONE_API+"/v1/event/ws/sub" ;

    /* qbittorrent API */
    public static final String ONE_QBT_BASE = "/qbt/api/v2/torrents/";
    /**
     * The base ends with a slash, so each action is appended without one, and it has no /oneapi
     * prefix. ONE_QBT_DOWNLOAD and ONE_QBT_UPLOAD both resolve to the same add path.
     */
    public static final String ONE_QBT_TORRENT_LIST = ONE_QBT_BASE + "info";
    public static final String ONE_QBT_DOWNLOAD = ONE_QBT_BASE + "add";
    public static final String ONE_QBT_UPLOAD = ONE_QBT_BASE + "add";
    public static final String ONE_QBT_FILE_PRIO = ONE_QBT_BASE + "filePrio";
    public static final String ONE_QBT_FILES_LIST = ONE_QBT_BASE + "files";
    public static final String ONE_QBT_PAUSE = ONE_QBT_BASE + "pause";
    public static final String ONE_QBT_RESUME = ONE_QBT_BASE + "resume";
    public static final String ONE_QBT_DELETE = ONE_QBT_BASE + "delete";
    /**
     * For getUrl() U, session S and file path "/a b.txt", the result is
     * U/oneapi/file/download?session=S&path=%2Fa%20b.txt. The suffix &action=open&client=android
     * is added only when showName is true. Uri.encode escapes the slashes too, so the whole path
     * travels as one query value.
     */
    public static String genOpenUrl(LoginSession loginSession, OneOSFile file, boolean showName) {
        String path = Uri.encode(file.getPath());
        String url = loginSession.getUrl() + FILE_API + "/download"
                + "?session=" + loginSession.getSession()
                + "&path=" + path;
        /* Format */
        if (showName) {
            url += ("&action=open&client=android");
        }
        return url;
    }

    /**
     * Gives the same output as the three-argument overload with showName set to true.
     */
    public static String genOpenUrl(LoginSession session, OneOSFile file){
        String path = Uri.encode(file.getPath());
        String url = session.getUrl()+FILE_API+"/download"
                + "?session=" + session.getSession()
                + "&path=" + path;
        url += ("&action=open&client=android");
        return url;
    }

    /**
     * Takes the path as a plain String instead of an OneOSFile and encodes it the same way, so
     * equal paths give equal URLs.
     */
    public static String genOpenUrl(LoginSession session, String path){
        String path1 = Uri.encode(path);
        String url = session.getUrl()+FILE_API+"/download"
                + "?session=" + session.getSession()
                + "&path=" + path1;
        url += ("&action=open&client=android");
        return url;
    }

    /**
     * Builds the same download URL as genOpenUrl(session, path) but stops before the action and
     * client parameters.
     */
    public static String getFileUrl(LoginSession session, String path){
        String path1 = Uri.encode(path);
        String url = session.getUrl()+FILE_API+"/download"
                + "?session=" + session.getSession()
                + "&path=" + path1;
        return url;
    }


    /**
     * Differs from the open variants only in action=download. The endpoint and the path encoding
     * are unchanged.
     */
    public static String genDownloadUrl(LoginSession loginSession,
                                                    OneOSFile file) {
        String path = Uri.encode(file.getPath());
        String url = loginSession.getUrl()
                + FILE_API
                + "/download"
                + "?session=" + loginSession.getSession()
                + "&path=" + path;
        /* Format */
        url += ("&action=download&client=android");
        return url;
    }

    /**
     * Uses the v1 thumbnail endpoint instead of FILE_API/download and adds only the session and
     * path parameters. For example, path "/p/x.jpg" gives
     * U/oneapi/v1/file/thumbnail?session=S&path=%2Fp%2Fx.jpg.
     */
    public static String genThumbnailUrl(LoginSession loginSession, OneOSFile file) {
        String path = Uri.encode(file.getPath());
        String url = loginSession.getUrl()
                + FILE_THUMBNAIL
                + "?session=" + loginSession.getSession()
                + "&path=" + path;
        return url;
    }

    /**
     * String-path counterpart of the OneOSFile overload, with identical output for the same path.
     */
    public static String genThumbnailUrl(LoginSession session, String path) {
        String path1 = Uri.encode(path);
        String url = session.getUrl()
                + FILE_THUMBNAIL
                + "?session=" + session.getSession()
                + "&path=" + path1;
        return url;
    }

}
