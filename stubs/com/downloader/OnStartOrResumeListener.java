/*
 * Stand-in for the PRDownloader library's OnStartOrResumeListener.
 */
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
