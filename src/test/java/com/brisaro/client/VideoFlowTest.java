/*
 * Walks a video pick through MainActivity: the chooser result, then the trimming and thumbnail
 * activities run in turn by runStartedActivity, then the done callback on the page. Robolectric's
 * media shadows supply a track for the copied video and a frame for the trimmed file, so each step
 * finds the data it reads.
 */
package com.brisaro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class VideoFlowTest extends AppTestBase {

    /** Runs the activity that MainActivity started for a result and hands its result back. */
    private Intent runStartedActivity(Class<? extends Activity> type) {
        // Takes the next activity started for a result, checks its class, runs it and feeds its
        // result code and intent back, which lets MainActivity go on to the next step.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        Activity child = Robolectric.buildActivity(type, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return started.intent;
    }

    @Test
    public void aPickedVideoIsTrimmedGivenAThumbnailCompressedAndReportedWithItsDetails() throws Exception {
        startLoaded();
        File picked = new File(context.getCacheDir(), "picked.mp4");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        File copied = new File(MainActivity.cacheDirectory, "video.mp4");
        // The extractor shadow is told that cache video.mp4 is a 640x360 AVC track lasting 90 s,
        // that is 90,000,000 microseconds.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        format.setLong(MediaFormat.KEY_DURATION, 90_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copied.getAbsolutePath()), format, new byte[]{9, 8, 7, 6, 5});
        File trimmed = new File(MainActivity.frameworkDirectory, "original.v.mp4");
        // A frame at time 0 for the trimmed file gives the thumbnail step an image.
        ShadowMediaMetadataRetriever.addFrame(trimmed.getAbsolutePath(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        // The 30 comes back as the trimmer's maxDuration; onProgress and onDone name the page
        // functions to call.
        page.pfd("gallery", "thumb.jpg", "v.mp4", 30, "onProgress", "onDone", null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent trim = runStartedActivity(VideoTrimmerActivity.class);
        assertEquals(30, trim.getIntExtra("maxDuration", 0));
        assertTrue(trimmed.length() > 0);
        runStartedActivity(ThumbnailActivity.class);
        assertTrue(new File(MainActivity.frameworkDirectory, "thumb.jpg").length() > 0);

        // The last step finishes asynchronously, so this polls up to 100 times at 20 ms, about 2
        // s, for the done callback.
        for (int i = 0; i < 100 && !lastScript().startsWith("javascript:onDone"); i++) {
            Thread.sleep(20);
        }
        // The reported duration is the 30 s limit, not the track's 90 s, and the size comes from
        // the registered format.
        assertEquals("javascript:onDone && onDone(null, {duration: 30, width: 640, height: 360})", lastScript());
        assertTrue(Files.readAllBytes(new File(MainActivity.frameworkDirectory, "v.mp4").toPath()).length > 0);
    }
}
