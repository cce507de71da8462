/*
 * Stand-in for the PRDownloader library's DownloadRequest: downloads over HTTP on a background
 * thread into fileName.temp, resuming a partial file with a Range request, and renames it when it
 * is complete. Callbacks run on the main thread.
 */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Map<String, String> headers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;
    private volatile boolean stopped;
    private volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName, Map<String, String> headers) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.headers = headers;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Starts the download; the same url, folder and file name give the same id. */
    public int start(OnDownloadListener listener) {
        // The id is String.hashCode of the url, folder and file name joined by File.separator. The
        // library first hashes that same joined text with MD5, so ids here differ from the
        // library's.
        int id = (url + File.separator + dirPath + File.separator + fileName).hashCode();
        PRDownloader.requests.put(id, this);
        new Thread(() -> download(id, listener)).start();
        return id;
    }

    public File getPartialFile() {
        return new File(dirPath, fileName + ".temp");
    }

    public void stop(boolean removePartial) {
        cancelled = removePartial;
        stopped = true;
        if (removePartial) {
            getPartialFile().delete();
        }
    }

    private void download(int id, OnDownloadListener listener) {
        File partial = getPartialFile();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            long done = partial.length();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // A status of 400 or more reaches onError only as the text of an IOException, whereas
            // the library's Error also marks it as a server error and carries the response code.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            long total = done + connection.getContentLengthLong();
            if (onStartOrResumeListener != null) {
                mainHandler.post(onStartOrResumeListener::onStartOrResume);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial, done > 0)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (onProgressListener != null) {
                        Progress progress = new Progress(done, total);
                        mainHandler.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            if (stopped) {
                if (cancelled) {
                    partial.delete();
                }
                return;
            }
            File file = new File(dirPath, fileName);
            file.delete();
            if (!partial.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            PRDownloader.requests.remove(id);
            mainHandler.post(listener::onDownloadComplete);
        } catch (IOException e) {
            mainHandler.post(() -> listener.onError(new Error(e.toString())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
