/*
 * Drives the location flow end to end under Robolectric. The page's startLocationService call
 * makes the app start LocationService, and the test replays that start on a service it built and
 * bound itself. It then feeds a simulated GPS fix and checks what reaches the page or the local
 * backend. Robolectric records started services rather than running them, so each start is
 * replayed by hand.
 */
package com.brisaro.client;

import static com.dravetia.BackendTestBase.await;
import static com.dravetia.BackendTestBase.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.brisaro.client.Services.LocationService;
import com.dravetia.AuthWithPasswordListener;
import com.dravetia.Credential;
import com.dravetia.DraveTia;
import com.dravetia.backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

public class LocationTest extends AppTestBase {

    private ServiceController<LocationService> service;

    /**
     * Location mode and both location permissions must be in place before the page asks for the
     * service; binding is wired to the built service, so the app's bindService reaches the same
     * instance that receives the fixes.
     */
    private void allowLocation() {
        Application app = (Application) context;
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService.mLocationManager = null; // kept in a static that outlives a test's app
        service = Robolectric.buildService(LocationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.get().onBind(null));
    }

    /** Starts the service that the page asked for, as Android would, and gives it a fix. */
    private void runServiceWithFix(double lng, double lat) {
        // The intent replayed is the last one the app sent, so a later stop request is picked up
        // the same way.
        service.withIntent(startedService(LocationService.class)).startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        fix.setAccuracy(5);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void locationServiceSendsFixesToThePage() {
        startLoaded();
        allowLocation();
        page.startLocationService(1000, 0, "title", "message", "tracker", null, null);
        assertEquals("javascript:app.i.location.onStart && app.i.location.onStart(null, 'highAccuracy')", lastScript());
        runServiceWithFix(2.5, 1.25);
        // Longitude comes before latitude, followed by 0.0 and the accuracy of 5 written as 5.0.
        assertEquals("javascript:app.i.location.set && app.i.location.set(2.5, 1.25, 0.0,5.0)", lastScript());
        // started again, the service still listens once
        service.withIntent(startedService(LocationService.class)).startCommand(0, 2);

        page.stopLocationService();
        // Stopping goes through the same service as an intent with action stop; once it is
        // handled, no listener remains and the stored state reads stopped.
        assertEquals("stop", startedService(LocationService.class).getAction());
        service.withIntent(startedService(LocationService.class)).startCommand(0, 3);
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertEquals("stopped", PreferenceManager.getDefaultSharedPreferences(context).getString("LocationServiceState", null));
    }

    @Test
    public void persistentLocationServicePromptsAndSendsEachFixToTheBackendFunction() throws Exception {
        Backend backend = new Backend(freePort(), freePort(), 5000, 3, "alice:secret");
        backend.start();
        // Gives the backend a moment to start listening before the app connects to it.
        Thread.sleep(200);
        DraveTia.socketUrl = "ws://127.0.0.1:" + backend.getPort() + "/";
        startLoaded();
        allowLocation();
        AtomicReference<String> token = new AtomicReference<>();
        new DraveTia("https://tracker.dravetia.com/").authWithPassword("alice", "secret", false, new AuthWithPasswordListener() {
            public void onSuccess(Credential credential) {
                token.set(credential.getToken());
            }

            public void onError(String errorMessage) {
            }
        });
        // Waits until the sign-in listener holds a token; the token is then handed to
        // startLocationService along with the backend function name.
        await(() -> token.get() != null);

        page.startLocationService(1000, 0, "Battery", "Let the app run", "tracker", token.get(), "saveLocation");
        // With a token and a function name given, starting also shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        runServiceWithFix(2.5, 1.25);
        // The backend keeps the saved fixes as an object whose first entry holds this fix, so its
        // lat must be 1.25.
        await(() -> backend.get("tracker", "saveLocation").isJsonObject());
        assertEquals(1.25, backend.get("tracker", "saveLocation").getAsJsonObject().entrySet().iterator().next()
                .getValue().getAsJsonObject().get("lat").getAsDouble(), 0);

        // while it runs, the next start asks again
        controller.pause().stop().destroy();
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Stopping the backend frees its ports for later tests.
        backend.stop();
    }
}
