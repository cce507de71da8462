/*
 * Produces a still image from a video with no screen of its own: the paths arrive as intent
 * extras, MediaMetadataRetriever supplies the frame at time zero, and the caller learns the
 * outcome only from the result code.
 */
package com.brisaro.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Writes a thumbnail of the video at srcPath, its first frame as a JPEG, to dstPath and answers
 * RESULT_OK.
 */
public class ThumbnailActivity extends Activity {

    private static final String TAG = "ThumbnailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The output file opens before the video is read; any exception, a null frame from
        // getFrameAtTime included, answers RESULT_CANCELED.
        try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("dstPath"))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getIntent().getStringExtra("srcPath"));
            retriever.getFrameAtTime(0).compress(Bitmap.CompressFormat.JPEG, 90, out);
            retriever.release();
            setResult(RESULT_OK);
        } catch (Exception e) {
            Log.e(TAG, "cannot write the thumbnail", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
