/*
 * Stand-in for the PRDownloader library (com.mindorks.android:prdownloader), which the registry
 * doesn't serve: only the members that the app calls, written from its callers.
 */
package com.downloader;

import android.content.Context;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PRDownloader {

    public static final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();

    public static void initialize(Context context, PRDownloaderConfig config) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** Stops the download and keeps its partial file, so that starting it again resumes. */
    public static void pause(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request != null) {
            request.stop(false);
        }
    }

    /** Stops the download and removes its partial file. */
    public static void cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        if (request != null) {
            request.stop(true);
        }
    }

    public static void cancelAll() {
        for (Integer id : requests.keySet()) {
            cancel(id);
        }
    }

    /** Removes the partial files of known downloads that were not touched for the given days. */
    public static void cleanUp(int days) {
        long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (DownloadRequest request : requests.values()) {
            File partial = request.getPartialFile();
            if (partial.lastModified() < before) {
                partial.delete();
            }
        }
    }
}
