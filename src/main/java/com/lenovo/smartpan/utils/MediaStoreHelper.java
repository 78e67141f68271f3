/*
 * Loads media folders on a new background thread and delivers the list to the callback on the UI
 * thread. The worker asks LocalSortTask for media store files of the chosen type; when that yields
 * null or throws, it scans storage with the type's filter instead. Files are grouped by parent
 * folder path into PhotoDirectory items in first-seen order. Each folder's items are then sorted,
 * and the folders are ordered by descending date added.
 */
package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.os.Bundle;

import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.model.phone.PhotoDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's media folders from the media store (or, when the store answers nothing, from
 * the storage itself) off the main thread, and returns them on the main thread as PhotoDirectory
 * items, one per folder, newest first. Bundle keys: "backupType" 1 pictures (default), 2 videos,
 * 3 audio; "SHOW_GIF" whether gif pictures count.
 */
public class MediaStoreHelper {
    public static final String EXTRA_BACKUP_TYPE = "backupType";
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";

    private MediaStoreHelper() {
    }

    public static void getPhotoDirs(final Activity activity, Bundle args, final PhotosResultCallback resultCallback) {
        // A null bundle means pictures. queryDirs also reads any backupType other than 2 or 3 as
        // pictures, though the raw number is still stored on each PhotoDirectory.
        final int mediaType = args == null ? 1 : args.getInt(EXTRA_BACKUP_TYPE, 1);
        final boolean showGif = args != null && args.getBoolean(EXTRA_SHOW_GIF, false);
        new Thread("MediaStoreHelper") {
            @Override
            public void run() {
                // The query runs off the UI thread; only the finished list crosses back through
                // runOnUiThread.
                final List<PhotoDirectory> dirs = queryDirs(activity, mediaType, showGif);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback still costs the full query; the result is simply
                        // dropped.
                        if (resultCallback != null) {
                            resultCallback.onResultCallback(dirs);
                        }
                    }
                });
            }
        }.start();
    }

    private static List<PhotoDirectory> queryDirs(Activity activity, int mediaType, boolean showGif) {
        LocalFileType type = mediaType == 2 ? LocalFileType.VIDEO
                : (mediaType == 3 ? LocalFileType.AUDIO : LocalFileType.PICTURE);
        List<File> files = null;
        try {
            // A runtime failure is logged and treated like a null answer, so the storage scan
            // below runs instead.
            files = LocalSortTask.queryMediaStore(activity, type);
        } catch (RuntimeException e) {
            LogUtils.p(LogLevel.ERROR, "MediaStoreHelper", "Media query failed: " + e);
        }
        // Only null triggers the scan; an empty list from the media store is kept as it is.
        if (files == null) {
            files = new ArrayList<>();
            LocalSortTask.scanStorage(LocalSortTask.typeFilter(type), files);
        }
        Map<String, PhotoDirectory> dirs = new LinkedHashMap<>();
        for (File file : files) {
            // Gif skipping applies to pictures only; for video or audio the flag has no effect.
            if (!showGif && type == LocalFileType.PICTURE && FileUtils.isGifFile(file.getName())) {
                continue;
            }
            File parent = file.getParentFile();
            // A file with no parent path, such as a bare name, belongs to no folder and is
            // skipped.
            if (parent == null) {
                continue;
            }
            // The absolute parent path is the grouping key, so two folders with the same name in
            // different places stay separate.
            String key = parent.getAbsolutePath();
            PhotoDirectory dir = dirs.get(key);
            if (dir == null) {
                dir = new PhotoDirectory(key, parent.getName(), mediaType);
                dirs.put(key, dir);
            }
            dir.addPhoto(new LocalFile(file));
        }
        List<PhotoDirectory> result = new ArrayList<>(dirs.values());
        for (PhotoDirectory dir : result) {
            dir.sortPhotos();
        }
        Collections.sort(result, new Comparator<PhotoDirectory>() {
            @Override
            public int compare(PhotoDirectory a, PhotoDirectory b) {
                // The arguments are swapped for descending order, so a folder with dateAdded 200
                // sorts before one with 100.
                return Long.compare(b.getDateAdded(), a.getDateAdded());
            }
        });
        return result;
    }

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> dirs);
    }
}
