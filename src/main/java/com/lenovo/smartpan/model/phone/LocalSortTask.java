/*
 * Runs one file listing off the main thread. onPreExecute tells the listener the type has started.
 * doInBackground gathers candidate files for the type, drops names that do not contain the filter
 * (ignoring case) and repeated paths, sorts newest first except for PRIVATE, and builds the day
 * sections. onPostExecute hands the list and sections to the listener. The sections are computed
 * in the background and kept in a field that only onPostExecute reads. The static helpers keep no
 * state, and PhotoDirectory also uses them to sort and section its own files.
 */
package com.lenovo.smartpan.model.phone;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;
import com.lenovo.smartpan.utils.SDCardUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the phone files of one type in the background (pictures, videos and audio from the media
 * store, or from the storage when the store answers nothing; documents, torrents and other files by
 * walking the storage; the download folder; the storage roots), keeps those whose name contains the
 * filter, sorts them newest first and hands them over with their date sections
 * (one "yyyy-MM-dd" title per distinct day, in list order).
 */
public class LocalSortTask extends AsyncTask<Integer, Integer, List<LocalFile>> {
    private static final String TAG = LocalSortTask.class.getSimpleName();
    /** Date format of the section titles. */
    public static final String SECTION_FORMAT = "yyyy-MM-dd";
    /** How deep the storage walk goes. */
    private static final int MAX_SCAN_DEPTH = 10;

    /**
     * Held weakly so a pending task does not keep a closed screen alive; it may read null by the
     * time the media query or onPostExecute runs.
     */
    private final WeakReference<Activity> mActivity;
    private final LocalFileType mType;
    /**
     * Null turns off name filtering; an empty string keeps every file, since every name contains
     * it.
     */
    private final String mFilter;
    private final onLocalSortListener mListener;
    /**
     * Filled in doInBackground and read in onPostExecute; it stays empty until the background work
     * has finished.
     */
    private List<String> mSections = new ArrayList<>();

    public LocalSortTask(Activity activity, LocalFileType type, String filter, onLocalSortListener listener) {
        this.mActivity = new WeakReference<>(activity);
        this.mType = type;
        this.mFilter = filter;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStart(mType);
        }
    }

    @Override
    protected List<LocalFile> doInBackground(Integer... params) {
        List<File> files = collect();
        List<LocalFile> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The filter is lowered once here and each name is lowered per file, so "IMG" matches
        // "img_01.jpg".
        String filter = mFilter == null ? null : mFilter.toLowerCase();
        for (File file : files) {
            if (filter != null && !file.getName().toLowerCase().contains(filter)) {
                continue;
            }
            // Set.add returns false for a path already taken, so a file reached twice is kept
            // once, at its first position.
            if (seen.add(file.getAbsolutePath())) {
                result.add(new LocalFile(file));
            }
        }
        // PRIVATE keeps the order the storage listing gave; every other type is reordered newest
        // first, so its section titles come out newest day first.
        if (mType != LocalFileType.PRIVATE) {
            sortByDate(result);
        }
        // Sections follow the final list order, so they must be built after sorting.
        mSections = genSections(result);
        return result;
    }

    @Override
    protected void onPostExecute(List<LocalFile> files) {
        Activity activity = mActivity.get();
        // Delivery is skipped only while the activity is finishing; if it has already been
        // collected (null), the listener is still called.
        if (activity != null && activity.isFinishing()) {
            return;
        }
        if (mListener != null) {
            mListener.onComplete(mType, files, mSections);
        }
    }

    private List<File> collect() {
        List<File> files = new ArrayList<>();
        // A null type is handled as OTHER, which walks the storage for files outside the picture,
        // video, audio and document checks.
        LocalFileType type = mType == null ? LocalFileType.OTHER : mType;
        switch (type) {
            case PICTURE:
            case VIDEO:
            case AUDIO:
                Activity activity = mActivity.get();
                // Only a null answer (activity gone, no cursor, or a failed query) falls back to
                // walking the storage; an answered but empty store gives an empty list and no
                // walk.
                List<File> media = activity == null ? null : queryMediaStore(activity, type);
                if (media != null) {
                    files.addAll(media);
                } else {
                    scanStorage(typeFilter(type), files);
                }
                break;
            case DOWNLOAD:
                LoginSession session = LoginManage.getInstance().getLoginSession();
                String path = session == null ? null : session.getDownloadPath();
                if (!TextUtils.isEmpty(path)) {
                    // typeFilter(DOWNLOAD) takes the default branch and accepts every file, so all
                    // non-hidden files under the download folder are listed; an empty or missing
                    // path lists nothing.
                    scan(new File(path), typeFilter(type), files, 0);
                }
                break;
            case PRIVATE:
                // Only the direct, non-hidden children of each root are taken, folders included,
                // with no recursion and no type filtering.
                for (File root : SDCardUtils.getSDCardList()) {
                    File[] children = root.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (!child.isHidden()) {
                                files.add(child);
                            }
                        }
                    }
                }
                break;
            default:
                scanStorage(typeFilter(type), files);
                break;
        }
        return files;
    }

    /**
     * Files of a type, by name.
     */
    public static FileFilter typeFilter(final LocalFileType type) {
        // The filter looks only at the file name, never at the content.
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                switch (type) {
                    case PICTURE:
                        return FileUtils.isPictureFile(name);
                    case VIDEO:
                        return FileUtils.isVideoFile(name);
                    case AUDIO:
                        return FileUtils.isAudioFile(name);
                    case DOC:
                        return FileUtils.isDocFile(name);
                    case TORRENT:
                        return name.toLowerCase().endsWith(".torrent");
                    case OTHER:
                        // OTHER accepts whatever none of the picture, video, audio and document
                        // checks claims.
                        return !FileUtils.isPictureFile(name) && !FileUtils.isVideoFile(name)
                                && !FileUtils.isAudioFile(name) && !FileUtils.isDocFile(name);
                    default:
                        // DOWNLOAD, PRIVATE and any other type accept every file.
                        return true;
                }
            }
        };
    }

    /**
     * Walks every storage root for files the filter accepts.
     */
    public static void scanStorage(FileFilter filter, List<File> out) {
        for (File root : SDCardUtils.getSDCardList()) {
            scan(root, filter, out, 0);
        }
    }

    /**
     * Adds the files under dir (hidden files and folders skipped) that filter accepts.
     */
    public static void scan(File dir, FileFilter filter, List<File> out, int depth) {
        // For example, a root at depth 0 lists its children, root/a at depth 1 lists its own, and
        // a folder reached at depth 11 returns at once.
        if (dir == null || depth > MAX_SCAN_DEPTH) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles gives null for an unreadable folder or a non-folder, and that entry is then
        // skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Hidden folders are never entered, so nothing below them is found.
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                scan(child, filter, out, depth + 1);
            } else if (filter == null || filter.accept(child)) {
                out.add(child);
            }
        }
    }

    /**
     * Existing files of the media store of a type; null when the store can't be asked.
     */
    public static List<File> queryMediaStore(Activity activity, LocalFileType type) {
        // PICTURE, and any type other than VIDEO or AUDIO, queries the images table.
        Uri uri;
        if (type == LocalFileType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == LocalFileType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = null;
        try {
            // Only the path column is read; the store's descending modification order is replaced
            // later by sortByDate in doInBackground.
            cursor = activity.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                return null;
            }
            List<File> files = new ArrayList<>();
            // When the column is missing, index is -1 and the loop ends at once, giving an empty
            // list rather than null, so no storage walk follows.
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            while (index >= 0 && cursor.moveToNext()) {
                String path = cursor.getString(index);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    // Rows whose path no longer points to an existing regular file are dropped.
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
            return files;
        } catch (RuntimeException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Query media store failed: " + e);
            return null;
        } finally {
            // The cursor is closed on every way out of the try, including the early return and the
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sorts newest first (by modification time).
     */
    public static void sortByDate(List<LocalFile> files) {
        Collections.sort(files, new Comparator<LocalFile>() {
            @Override
            public int compare(LocalFile a, LocalFile b) {
                // The arguments are swapped for descending order, and Long.compare avoids the
                // overflow a subtraction of long times could cause. For example, times 200 and 100
                // put 200 first; equal times keep their order, since Collections.sort is stable.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    /**
     * Section title (date) of a file.
     */
    public static String getSectionTitle(LocalFile file) {
        // The day title comes from the file's modification time, formatted with the SECTION_FORMAT
        // pattern.
        return FileUtils.formatTime(file.lastModified(), SECTION_FORMAT);
    }

    /**
     * One date title per distinct day of the files, in the order the files come.
     */
    public static List<String> genSections(List<LocalFile> files) {
        List<String> sections = new ArrayList<>();
        for (LocalFile file : files) {
            String title = getSectionTitle(file);
            // contains is a linear search, so the cost grows with files times titles. On a list
            // sorted newest first, files of one day are adjacent and titles come out newest first;
            // three files on two days give two titles, the first from the newest file.
            if (!sections.contains(title)) {
                sections.add(title);
            }
        }
        return sections;
    }

    /**
     * onStart runs on the main thread before collecting begins; onComplete runs on the main thread
     * with the final list and the titles built from it.
     */
    public interface onLocalSortListener {
        void onStart(LocalFileType type);

        void onComplete(LocalFileType type, List<LocalFile> fileList, List<String> sections);
    }
}
