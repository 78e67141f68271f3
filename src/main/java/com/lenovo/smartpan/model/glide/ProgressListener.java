package com.lenovo.smartpan.model.glide;

/**
 * Told how far the download of an image has come; called on the download thread.
 */
public interface ProgressListener {

    /**
     * @param imageUrl   the URL being downloaded
     * @param percentage 0 to 100
     */
    void onProgress(String imageUrl, int percentage);
}
