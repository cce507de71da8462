/*
 * Exercises the media, sign-up, video-player, review and analytics calls that the page makes
 * through the JavaScript interface. Each test starts a loaded MainActivity and calls the interface
 * as the page would. It lets the main thread run through lastScript, then checks the player's
 * static state or the last javascript: URL the WebView got.
 */
package com.brisaro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MediaTest extends AppTestBase {

    @Test
    public void theAudioRecorderStartsAndStopsAndThePageIsTold() {
        startLoaded();
        page.startAudioRecorder("voice.m4a");
        page.stopAudioRecorder();
        assertEquals("javascript:app.i.media.audio.onRecorderStop && app.i.media.audio.onRecorderStop()", lastScript());
        // The back press replaces the last script, so the repeated stop, with nothing recording,
        // must send nothing new for onBack to stay last.
        activity.onBackPressed();
        page.stopAudioRecorder();
        assertEquals("javascript:app.control.onBack && app.control.onBack()", lastScript());
    }

    @Test
    public void googleSignUpAnswersThePageCallbackWithTheError() {
        startLoaded();
        // With activity checking on, the sign-in intent has to resolve to a declared activity, or
        // starting it would fail.
        shadowOf((Application) context).checkActivities(true);
        page.thirdPartySignUp("google", "onSignUp");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // Only the start is fixed: the page callback gets a quoted error string.
        assertTrue(lastScript(), lastScript().startsWith("javascript:onSignUp('"));
    }

    @Test
    public void facebookSignUpAnswersThePageCallbackWhenCanceled() {
        startLoaded();
        page.thirdPartySignUp("facebook", "onSignUp");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onSignUp('canceled')", lastScript());
    }

    @Test
    public void videoPlayerOpensMovesMutesHidesPausesInTheBackgroundAndCloses() {
        startLoaded();
        page.openVideoPlayerV2("{\"url\": \"http://127.0.0.1:9/v.mp4\", \"top\": 10, \"otcb\": \"onClose\", \"onTapVideo\": \"onTap\", \"borderRadius\": 4, \"muted\": true}");
        // Player changes are posted to the main thread; lastScript runs them before the volume is
        // read.
        lastScript();
        assertEquals(0f, MainActivity.simpleExoPlayer.getVolume(), 0);
        page.unmuteVideoPlayerV2();
        lastScript();
        assertEquals(1f, MainActivity.simpleExoPlayer.getVolume(), 0);
        View player = MainActivity.videoPlayerV2View;
        // The player view sits in the activity's shared layout, and playback starts as soon as it
        // is ready.
        assertSame(MainActivity.relativeLayout, player.getParent());
        assertTrue(MainActivity.simpleExoPlayer.getPlayWhenReady());
        player.performClick();
        assertEquals("javascript:onTap()", lastScript());
        ((ViewGroup) player).getChildAt(1).performClick();
        // Child 1 of the player works as its close button; clicking it calls the function named by
        // otcb.
        assertEquals("javascript:onClose()", lastScript());

        page.moveVideoPlayerV2("{\"top\": 0, \"left\": 20, \"duration\": 0}");
        page.muteVideoPlayerV2();
        lastScript();
        assertEquals(0f, MainActivity.simpleExoPlayer.getVolume(), 0);
        page.unmuteVideoPlayerV2();
        page.hideVideoPlayerV2();
        lastScript();
        // Hiding fades the view to alpha 0 but keeps the volume set by the unmute just before it.
        assertEquals(1f, MainActivity.simpleExoPlayer.getVolume(), 0);
        assertEquals(0f, player.getAlpha(), 0);
        page.showVideoPlayerV2();
        lastScript();
        assertEquals(1f, player.getAlpha(), 0);

        controller.pause();
        // Pausing the activity pauses playback, and resuming restarts it.
        assertFalse(MainActivity.simpleExoPlayer.getPlayWhenReady());
        controller.resume();
        assertTrue(MainActivity.simpleExoPlayer.getPlayWhenReady());

        page.closeVideoPlayerV2();
        lastScript();
        // Closing detaches the view and clears the static reference.
        assertNull(MainActivity.videoPlayerV2View);
        assertNull(player.getParent());

        // the shared player: a muted video, then one with sound
        page.openVideoPlayerV2("{\"url\": \"http://127.0.0.1:9/v.mp4\", \"muted\": true}");
        page.openVideoPlayerV2("{\"url\": \"http://127.0.0.1:9/v.mp4\"}");
        lastScript();
        // The second open carries no muted flag and brings the volume back to 1, so mute does not
        // outlast a video in the one shared player.
        assertEquals(1f, MainActivity.simpleExoPlayer.getVolume(), 0);
    }

    @Test
    public void reviewAndEventsGoToTheirServicesWithoutDisturbingThePage() {
        startLoaded();
        shadowOf((Application) context).checkActivities(true);
        // the review flow shows itself in this activity, and events go through this service
        assertNotNull(new Intent(context, PlayCoreDialogWrapperActivity.class).resolveActivityInfo(context.getPackageManager(), 0));
        assertFalse(context.getPackageManager().queryIntentServices(new Intent(context, AppMeasurementService.class), 0).isEmpty());
        page.requestReview();
        page.logEvent("custom", "shared", "{\"item\": \"x\"}");
        page.logEvent("custom", "opened", null);
        activity.onBackPressed();
        // Neither call leaves a script for the page: the back press's onBack is still the last
        // one.
        assertEquals("javascript:app.control.onBack && app.control.onBack()", lastScript());
    }
}
