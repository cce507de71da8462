/*
 * Drives the push service and the page's settings calls under Robolectric, then reads the
 * notification manager's shadow and the last script run on the page to see where each push ended
 * up. Alerts become notifications, with a limit on how many show. Data goes to the page while the
 * activity runs and to a notification otherwise. Settings can turn either kind off. The install
 * referrer and a refreshed token each reach the page, and the token is also saved in preferences.
 */
package com.brisaro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.dravetia.BackendTestBase.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brisaro.client.Services.MyFcmListenerService;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class PushTest extends AppTestBase {

    /** A push message, delivered to the registered push service as Firebase would. */
    private void push(String type, String body, String data) {
        // Type and body are inserted without escaping, so they must hold no quotes; data is raw
        // JSON and is left out when null.
        String message = "{\"type\": \"" + type + "\", \"body\": \"" + body + "\"" + (data == null ? "" : ", \"data\": " + data) + "}";
        // A fresh service instance takes each push, with the JSON carried under the data key
        // "message".
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server@fcm").addData("message", message).build());
        // Runs what the service posted to the main looper, so the notification or page script
        // exists before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0; a later post with the same id replaces it, and
        // null means none was posted.
        return shadowOf(manager).getNotification(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void anAlertBecomesANotificationAtMostFiveAnHour() {
        startLoaded();
        // a push without a "message" is no alert
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server@fcm").addData("other", "x").build());
        assertNull(shown());
        // Six alerts at once: the sixth is over the limit, so the notification still shown carries
        // the fifth.
        for (int i = 1; i <= 6; i++) {
            push("alert", "alert " + i, null);
        }
        assertEquals("alert 5", text(shown()));
    }

    @Test
    public void dataGoesToTheOpenPageElseToANotificationThatOpensTheAppWithIt() {
        startLoaded();
        push("data", "news", "{\"id\": 7}");
        // While the activity runs, the data goes to the page script, compacted to {"id":7} without
        // the space in the pushed text, and no notification appears.
        assertEquals("javascript:app.notification.enable && app.notification.onReceived && app.notification.onReceived({\"id\":7})", lastScript());
        assertNull(shown());

        // Once paused and stopped, the same kind of push becomes a notification whose content
        // intent carries the data under "notificationData".
        controller.pause().stop();
        push("data", "news", "{\"id\": 8}");
        assertEquals("news", text(shown()));
        assertEquals("{\"id\":8}", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("notificationData"));
    }

    @Test
    public void settingsThatDisableAlertsAndDataKeepTheirNotificationsAway() {
        startLoaded();
        // Both kinds are switched off before the activity stops, so neither push below may post a
        // notification.
        page.setSettings("{\"type\": \"alert\", \"settings\": {\"enable\": false, \"sound\": true, \"vibrate\": true}}");
        page.setSettings("{\"type\": \"data\", \"settings\": {\"enable\": false, \"sound\": true, \"vibrate\": true}}");
        controller.pause().stop();
        push("alert", "hidden", null);
        push("data", "hidden", "{\"id\": 9}");
        assertNull(shown());
        // Re-enabling alerts alone is enough for the next alert to show.
        page.setSettings("{\"type\": \"alert\", \"settings\": {\"enable\": true, \"sound\": true, \"vibrate\": true}}");
        push("alert", "shown", null);
        assertEquals("shown", text(shown()));
    }

    @Test
    public void theInstallReferrerIsAskedAtTheFirstStartOnlyAndGivenToThePage() throws Exception {
        // Registers a store package with a referrer service and an intent filter for it, so that
        // binding reaches the stub below.
        context = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf((Application) context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            // The overridden c answers every request with the same install_referrer entry.
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=test");
                return details;
            }
        });
        // usually the referrer comes before the page has loaded
        start();
        // The referrer arrives asynchronously, so wait for the static field before finishing the
        // page load, which is when the setReferrer script must run.
        await(() -> MainActivity.installReferrer != null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(lastScript().contains("app.i.install.setReferrer('utm_source=test')"));

        // the next start, in a new process, asks no more
        controller.pause().stop().destroy();
        // Clearing the static field lets the check below tell whether this second start fetched
        // the referrer again; fifty rounds of idling and 10 ms sleeps give it about half a second
        // to do so.
        MainActivity.installReferrer = null;
        start();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(MainActivity.installReferrer);
    }

    @Test
    public void aRefreshedTokenIsStoredAndGivenToThePage() {
        startLoaded();
        // Play services hands new tokens and pushes to the app through this receiver
        assertFalse(context.getPackageManager().queryBroadcastReceivers(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()), 0).isEmpty());
        // The new token must both reach the page through setToken and be saved under "token" in
        // the default preferences.
        newToken("t2");
        assertEquals("javascript:app.notification.enable && app.i.notification.setToken && app.i.notification.setToken('t2')", lastScript());
        assertEquals("t2", PreferenceManager.getDefaultSharedPreferences(context).getString("token", null));
    }
}
