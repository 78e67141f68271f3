/*
 * Collects phone files of one type off the main thread and groups them by parent folder into
 * PhotoDirectory entries for the list screens. onPreExecute calls the listener's onStart;
 * doInBackground scans storage with the type's filter, buckets files by their parent's absolute
 * path, sorts each bucket, then orders the folders by getDateAdded, newest first. onPostExecute
 * hands the list to onComplete unless the activity is finishing.
 */
package com.lenovo.smartpan.model.phone;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the phone's files of a type (documents for the document backup) in the background and
 * groups them by folder: one PhotoDirectory per folder (media type 4 for documents), its cover
 * being the newest file, folders with the newest files first.
 */
public class LocalDocSortTask extends AsyncTask<Integer, Integer, List<PhotoDirectory>> {

    private final WeakReference<Activity> mActivity;
    private final LocalFileType mType;
    private final onLocalSortListener mListener;

    public LocalDocSortTask(Activity activity, LocalFileType type, onLocalSortListener listener) {
        this.mActivity = new WeakReference<>(activity);
        // A null type falls back to DOC, so mType is never null when getMediaType switches on it.
        this.mType = type == null ? LocalFileType.DOC : type;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStart(mType);
        }
    }

    @Override
    protected List<PhotoDirectory> doInBackground(Integer... params) {
        List<File> files = new ArrayList<>();
        LocalSortTask.scanStorage(LocalSortTask.typeFilter(mType), files);
        int mediaType = getMediaType(mType);
        // Keyed by the parent's absolute path, so every file of one folder lands in the same
        // entry; the map keeps first-seen order.
        Map<String, PhotoDirectory> dirs = new LinkedHashMap<>();
        for (File file : files) {
            File parent = file.getParentFile();
            // A file with no parent folder can't be grouped and is skipped.
            if (parent == null) {
                continue;
            }
            String key = parent.getAbsolutePath();
            PhotoDirectory dir = dirs.get(key);
            if (dir == null) {
                dir = new PhotoDirectory(key, parent.getName(), mediaType);
                dirs.put(key, dir);
            }
            dir.addPhoto(new LocalFile(file));
        }
        List<PhotoDirectory> result = new ArrayList<>(dirs.values());
        // Each folder's own list is sorted before the folders themselves are ordered.
        for (PhotoDirectory dir : result) {
            dir.sortPhotos();
        }
        Collections.sort(result, new Comparator<PhotoDirectory>() {
            @Override
            public int compare(PhotoDirectory a, PhotoDirectory b) {
                // b before a gives descending order: dates 200 and 100 put the 200 folder first.
                // Collections.sort is stable, so folders with equal dates keep scan order.
                return Long.compare(b.getDateAdded(), a.getDateAdded());
            }
        });
        return result;
    }

    @Override
    protected void onPostExecute(List<PhotoDirectory> dirs) {
        Activity activity = mActivity.get();
        // Only a finishing activity stops delivery; if the activity has already been collected,
        // the listener is still called.
        if (activity != null && activity.isFinishing()) {
            return;
        }
        if (mListener != null) {
            mListener.onComplete(mType, dirs);
        }
    }

    /**
     * PICTURE, VIDEO and AUDIO map to 1, 2 and 3; every other type, DOC included, maps to 4.
     */
    private static int getMediaType(LocalFileType type) {
        switch (type) {
            case PICTURE:
                return 1;
            case VIDEO:
                return 2;
            case AUDIO:
                return 3;
            default:
                return 4;
        }
    }

    public interface onLocalSortListener {
        void onStart(LocalFileType type);

        void onComplete(LocalFileType type, List<PhotoDirectory> dirList);
    }
}
