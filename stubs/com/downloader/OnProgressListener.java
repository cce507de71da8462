/*
 * Stand-in for the PRDownloader library's OnProgressListener.
 */
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
