package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.ui.MediaPlayerActivity;
import com.lenovo.smartpan.ui.VideoPlayerActivity;
import com.lenovo.smartpan.ui.smartkit.SmartPictureViewActivity;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * File names, sizes and times, and opening device or phone files in the right screen.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private static final Set<String> PICTURE = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "bmp", "gif", "webp", "heic", "heif", "tif", "tiff", "ico"));
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "mkv", "avi", "mov", "wmv", "flv", "f4v", "3gp", "3g2", "rm", "rmvb", "m4v",
            "mpg", "mpeg", "ts", "m2ts", "mts", "webm", "vob", "asf"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "wav", "flac", "aac", "m4a", "ogg", "oga", "wma", "ape", "amr", "mid", "midi", "opus"));
    private static final Set<String> WORD = new HashSet<>(Arrays.asList("doc", "docx", "wps", "rtf", "odt"));
    private static final Set<String> EXCEL = new HashSet<>(Arrays.asList("xls", "xlsx", "et", "csv", "ods"));
    private static final Set<String> PPT = new HashSet<>(Arrays.asList("ppt", "pptx", "dps", "odp"));
    private static final Set<String> ARCHIVE = new HashSet<>(Arrays.asList(
            "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz"));

    private FileUtils() {
    }

    // ---------------------------------------------------------------- names and types

    /**
     * Lower-case extension without the dot, "" when there is none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < slash || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Last path segment, e.g. "/a/b/c.txt" gives "c.txt" and "/a/b/" gives "b".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int index = p.lastIndexOf('/');
        return index >= 0 ? p.substring(index + 1) : p;
    }

    public static boolean isPictureFile(String name) {
        return PICTURE.contains(getExtension(name));
    }

    public static boolean isGifFile(String name) {
        return "gif".equals(getExtension(name));
    }

    public static boolean isVideoFile(String name) {
        return VIDEO.contains(getExtension(name));
    }

    public static boolean isAudioFile(String name) {
        return AUDIO.contains(getExtension(name));
    }

    public static boolean isPictureOrVideo(String name) {
        return isPictureFile(name) || isVideoFile(name);
    }

    /**
     * Documents: word, spreadsheet, presentation, pdf and plain text.
     */
    public static boolean isDocFile(String name) {
        String ext = getExtension(name);
        return WORD.contains(ext) || EXCEL.contains(ext) || PPT.contains(ext)
                || "pdf".equals(ext) || "txt".equals(ext);
    }

    /**
     * Same set as isDocFile.
     */
    public static boolean isDoc(String name) {
        return isDocFile(name);
    }

    public static boolean isArchiveFile(String name) {
        return ARCHIVE.contains(getExtension(name));
    }

    /**
     * List icon for a file name (folders use R.drawable.file_icon_folder at the callers).
     */
    public static int fmtFileIcon(String name) {
        String ext = getExtension(name);
        if (PICTURE.contains(ext)) {
            return R.drawable.file_icon_pic;
        } else if (VIDEO.contains(ext)) {
            return R.drawable.file_icon_video;
        } else if (AUDIO.contains(ext)) {
            return R.drawable.file_icon_audio;
        } else if (WORD.contains(ext)) {
            return R.drawable.file_icon_word;
        } else if (EXCEL.contains(ext)) {
            return R.drawable.file_icon_xls;
        } else if (PPT.contains(ext)) {
            return R.drawable.file_icon_ppt;
        } else if ("pdf".equals(ext)) {
            return R.drawable.file_icon_pdf;
        } else if ("txt".equals(ext) || "log".equals(ext)) {
            return R.drawable.file_icon_txt;
        } else if (ARCHIVE.contains(ext)) {
            return R.drawable.file_icon_zip;
        } else if ("apk".equals(ext)) {
            return R.drawable.file_icon_apk;
        } else if ("torrent".equals(ext)) {
            return R.drawable.file_icon_bt;
        }
        return R.drawable.file_icon_unknown;
    }

    /**
     * Device path as shown to the user: the space name plus the rest of the path, e.g. "/" gives
     * the private space name, "/photo/2020/" gives "<private>/photo/2020" and "public/doc" gives
     * "<public>/doc".
     */
    public static String formatPath(String path) {
        Context context = MyApplication.getAppContext();
        String privateName = context == null ? "" : context.getString(R.string.item_type_private);
        String publicName = context == null ? "public" : context.getString(R.string.item_type_public);
        String safeName = context == null ? "SafeBox" : context.getString(R.string.item_type_safe);
        if (EmptyUtils.isEmpty(path) || "/".equals(path)) {
            return privateName;
        }
        String root;
        String rest;
        if (path.startsWith(OneOSAPIs.ONE_OS_PUBLIC_ROOT_DIR)) {
            root = publicName;
            rest = path.substring(OneOSAPIs.ONE_OS_PUBLIC_ROOT_DIR.length());
        } else if (path.startsWith(OneOSAPIs.ONE_OS_SAFEBOX_ROOT_DIR)) {
            root = safeName;
            rest = path.substring(OneOSAPIs.ONE_OS_SAFEBOX_ROOT_DIR.length());
        } else {
            root = privateName;
            rest = path;
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return rest.isEmpty() ? root : root + "/" + rest;
    }

    // ---------------------------------------------------------------- sizes and times

    /**
     * Byte count with two decimals in the largest fitting unit, e.g. 1536 gives "1.50 KB".
     */
    public static String fmtFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        int group = 0;
        double value = size;
        while (value >= 1024 && group < units.length - 1) {
            value /= 1024;
            group++;
        }
        if (group == 0) {
            return size + " B";
        }
        return new DecimalFormat("0.00").format(value) + " " + units[group];
    }

    /**
     * Milliseconds since the epoch as "yyyy-MM-dd HH:mm" in the phone's time zone.
     */
    public static String formatTime(long timeMs) {
        return formatTime(timeMs, DEFAULT_TIME_FORMAT);
    }

    public static String formatTime(long timeMs, String format) {
        if (EmptyUtils.isEmpty(format)) {
            format = DEFAULT_TIME_FORMAT;
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * How far apart two times of day are on a 24-hour clock, in ms: 23:59 and 00:01 are two
     * minutes apart, whichever day each was taken on.
     */
    public static long clockDistance(long timeMs1, long timeMs2) {
        long distance = Math.abs(timeMs1 - timeMs2) % (24L * 60 * 60 * 1000);
        return Math.min(distance, 24L * 60 * 60 * 1000 - distance);
    }

    /**
     * Seconds since the epoch (device times) as "yyyy-MM-dd HH:mm" in the phone's time zone.
     */
    public static String fmtTimeByZone(long timeSec) {
        return formatTime(timeSec * 1000L, DEFAULT_TIME_FORMAT);
    }

    public static String fmtTimeByZone(long timeSec, String format) {
        return formatTime(timeSec * 1000L, format);
    }

    /**
     * When a photo was taken, in seconds since the epoch: the EXIF date if there is one, else the
     * file's modification time.
     */
    public static long getPhotoDate(File file) {
        if (file == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (EmptyUtils.isEmpty(date)) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (!EmptyUtils.isEmpty(date)) {
                Date d = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(date);
                if (d != null) {
                    return d.getTime() / 1000;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getPhotoDate: no exif date for " + file.getName());
        }
        return file.lastModified() / 1000;
    }

    /**
     * Folder name for a video backup, "yyyy-MM" of the recording date (or modification time).
     */
    public static String getVideoDate(File file) {
        long time = file == null ? System.currentTimeMillis() : file.lastModified();
        if (file != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (!EmptyUtils.isEmpty(date)) {
                    // e.g. "20200512T101500.000Z"
                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT);
                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = utcFormat.parse(date);
                    if (d != null && d.getTime() > 0) {
                        time = d.getTime();
                    }
                }
            } catch (ParseException | RuntimeException e) {
                Log.d(TAG, "getVideoDate: no metadata date for " + file.getName());
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return formatTime(time, "yyyy-MM");
    }

    /**
     * Video length in seconds, 0 when it cannot be read.
     */
    public static long getVideoDuration(String path) {
        if (EmptyUtils.isEmpty(path)) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!EmptyUtils.isEmpty(duration)) {
                return Long.parseLong(duration) / 1000;
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getVideoDuration: cannot read " + path);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- opening device files

    /**
     * Opens the file at position of a device list. Pictures go to the picture viewer with every
     * picture of the list (sticky EventFileMsg, start index = the tapped one), videos to
     * VideoPlayerActivity ("file"), audio to MediaPlayerActivity with every audio file of the list
     * as the app's media list ("position"); anything else is handed to another app by its open URL.
     * Folders are left to the caller.
     */
    public static void openOneOSFile(LoginSession loginSession, Activity activity, int position,
                                     ArrayList<OneOSFile> fileList, OneOSFileType fileType) {
        if (activity == null || loginSession == null || fileList == null
                || position < 0 || position >= fileList.size()) {
            return;
        }
        OneOSFile file = fileList.get(position);
        if (file == null || file.isDirectory()) {
            return;
        }
        String name = file.getName();
        if (isPicture(file)) {
            ArrayList<OneOSFile> pictures = new ArrayList<>();
            int index = 0;
            for (OneOSFile f : fileList) {
                if (f != null && !f.isDirectory() && isPicture(f)) {
                    if (f == file) {
                        index = pictures.size();
                    }
                    pictures.add(f);
                }
            }
            EventBus.getDefault().postSticky(new EventFileMsg(index, pictures, fileType));
            activity.startActivity(new Intent(activity, SmartPictureViewActivity.class));
        } else if (file.isVideo() || isVideoFile(name)) {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("file", file);
            activity.startActivity(intent);
        } else if (isAudioFile(name)) {
            ArrayList<OneOSFile> audios = new ArrayList<>();
            int index = 0;
            for (OneOSFile f : fileList) {
                if (f != null && !f.isDirectory() && isAudioFile(f.getName())) {
                    if (f == file) {
                        index = audios.size();
                    }
                    audios.add(f);
                }
            }
            MyApplication.setMeidaList(audios);
            Intent intent = new Intent(activity, MediaPlayerActivity.class);
            intent.putExtra("position", index);
            activity.startActivity(intent);
        } else {
            String url = OneOSAPIs.genOpenUrl(loginSession, file);
            viewUri(activity, Uri.parse(url), name);
        }
    }

    private static boolean isPicture(OneOSFile file) {
        return file.isPicture() || isPictureFile(file.getName());
    }

    // ---------------------------------------------------------------- opening phone files

    /**
     * Opens the local file at position; a picture opens together with the other pictures of the
     * list.
     */
    public static void openLocalFile(Activity activity, int position, ArrayList<LocalFile> fileList) {
        if (activity == null || fileList == null || position < 0 || position >= fileList.size()) {
            return;
        }
        LocalFile localFile = fileList.get(position);
        if (localFile == null || localFile.isDirectory()) {
            return;
        }
        if (isPictureFile(localFile.getName())) {
            ArrayList<File> pictures = new ArrayList<>();
            int index = 0;
            for (LocalFile f : fileList) {
                if (f != null && !f.isDirectory() && isPictureFile(f.getName())) {
                    if (f == localFile) {
                        index = pictures.size();
                    }
                    pictures.add(f.getFile());
                }
            }
            openLocalPicture(activity, index, pictures);
        } else {
            openLocalFile(activity, localFile.getFile());
        }
    }

    /**
     * Hands a phone file to the app registered for its type.
     */
    public static void openLocalFile(Activity activity, File file) {
        if (activity == null || file == null) {
            return;
        }
        if (!file.exists()) {
            ToastHelper.showToast(R.string.file_not_found);
            return;
        }
        viewUri(activity, getLocalUri(activity, file), file.getName());
    }

    /**
     * The app has no viewer of its own for phone pictures, so the picture at index is handed to
     * the system's image viewer.
     */
    public static void openLocalPicture(Activity activity, int index, ArrayList<File> pictures) {
        if (activity == null || pictures == null || pictures.isEmpty()) {
            return;
        }
        if (index < 0 || index >= pictures.size()) {
            index = 0;
        }
        openLocalFile(activity, pictures.get(index));
    }

    /**
     * content:// URI through the app's FileProvider (authority "<package>.fileprovider"); a plain
     * file:// URI when no provider is declared.
     */
    private static Uri getLocalUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            return Uri.fromFile(file);
        }
    }

    private static String getMimeType(String name) {
        String ext = getExtension(name);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            if (PICTURE.contains(ext)) {
                mime = "image/*";
            } else if (VIDEO.contains(ext)) {
                mime = "video/*";
            } else if (AUDIO.contains(ext)) {
                mime = "audio/*";
            } else if ("txt".equals(ext) || "log".equals(ext)) {
                mime = "text/plain";
            } else {
                mime = "*/*";
            }
        }
        return mime;
    }

    private static void viewUri(Activity activity, Uri uri, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToast(R.string.tip_no_app_open_file);
        } catch (RuntimeException e) {
            // e.g. a file:// URI refused by the platform
            Log.e(TAG, "viewUri: " + e.getMessage());
            ToastHelper.showToast(R.string.tip_no_app_open_file);
        }
    }
}
