/*
 * Stand-in for the video compressor library (com.vincent.videocompressor), which the registry
 * doesn't serve. Transcoding is a renderer's work, so this plain stand-in writes the source as it
 * is to the destination on a background thread, reports progress, and calls onFail when it can't.
 * Callbacks after onStart run on the main thread.
 */
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(() -> {
            File src = new File(srcPath);
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    float percent = 100f * done / src.length();
                    mainHandler.post(() -> listener.onProgress(percent));
                }
                mainHandler.post(listener::onSuccess);
            } catch (IOException e) {
                mainHandler.post(listener::onFail);
            }
        }).start();
    }
}
