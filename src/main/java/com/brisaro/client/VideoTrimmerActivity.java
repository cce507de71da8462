/*
 * Cuts a video by copying its encoded samples straight from a MediaExtractor into a MediaMuxer,
 * with no decoding. Every track is selected and added to the muxer first. Samples are then copied
 * in the extractor's order until the data ends or a sample passes the time limit, and the result
 * intent reports what was written.
 */
package com.brisaro.client;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Writes the video at srcPath cut to at most maxDuration seconds to dstPath and answers RESULT_OK
 * with the new file's Uri and its duration (seconds), width and height.
 */
public class VideoTrimmerActivity extends Activity {

    private static final String TAG = "VideoTrimmerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String dstPath = intent.getStringExtra("dstPath");
        // Seconds become microseconds, multiplied as a long: the default 60 gives 60,000,000.
        long maxDurationUs = intent.getIntExtra("maxDuration", 60) * 1000000L;
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(intent.getStringExtra("srcPath"));
            MediaMuxer muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int width = 0, height = 0;
            // Starts at the cap and drops to the shortest known track duration, so a 45 s video
            // reports 45 while a 90 s one reports the 60 s cap.
            long durationUs = maxDurationUs;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                // tracks maps each extractor track index to its muxer index, which is looked up
                // again for every sample below.
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.min(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
            // start must follow every addTrack call.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            // Samples of all selected tracks interleave by time, so the first sample past the cap
            // ends copying for every track; a sample exactly at the cap is kept.
            while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= maxDurationUs) {
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
            muxer.release();
            extractor.release();
            // The duration is cut by integer division, so 45,900,000 µs reports 45.
            setResult(RESULT_OK, new Intent()
                    .setData(Uri.fromFile(new File(dstPath)))
                    .putExtra("duration", (int) (durationUs / 1000000))
                    .putExtra("width", width)
                    .putExtra("height", height));
        } catch (Exception e) {
            Log.e(TAG, "cannot trim the video", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
