/*
 * Runs as a foreground service that asks the network and GPS providers for location updates and
 * rebroadcasts each fix inside the app under the action "LocationService", with lng, lat, alt and
 * acc extras. Its settings are public static fields that must be set before the service is
 * started. interval and minDistance feed requestLocationUpdates, and when funcName is set each fix
 * is also sent through a DraveTia client built from appName and authenticated with token. Starting
 * it with the action "stop" removes the listener and stops the service. The manager and listener
 * are static, so a later start can remove the listener left by an earlier one.
 */
package com.brisaro.client.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravetia.AuthWithTokenListener;
import com.dravetia.DraveTia;
import com.dravetia.Credential;
import com.dravetia.RunListener;
import com.dravetia.Snapshot;
import com.google.gson.JsonObject;
import com.brisaro.client.R;

public class LocationService extends Service {
    /**
     * Name of the remote function that is called with each fix. When it is null, both the client
     * setup and remote saving are skipped.
     */
    public static String funcName;
    public static String appName;
    public static String token;
    /**
     * Minimum time between updates in milliseconds, as requestLocationUpdates expects. minDistance
     * is the minimum movement in metres.
     */
    public static int interval;
    public static int minDistance;
    private final String TAG = "LocationService";
    private final LocationServiceBinder binder = new LocationServiceBinder();
    public static LocationManager mLocationManager;
    public static LocationListener mLocationListener;
    /**
     * A new client is built on every start while funcName is set, and the listener uses the
     * current one for each fix.
     */
    private static DraveTia ref;

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sends a fix to receivers in the same process that are registered for "LocationService". It
     * is used for cached last-known fixes as well as live updates.
     */
    private void broadcastLocation(double longitude, double latitude, double altitude, float accuracy) {
        Intent intent = new Intent("LocationService");
        intent.putExtra("lng", longitude);
        intent.putExtra("lat", latitude);
        intent.putExtra("alt", altitude);
        intent.putExtra("acc", accuracy);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The stop action calls onDestroy directly to remove the location listener, then leaves
        // the foreground and stops the service.
        if (intent.getAction() != null && intent.getAction().equals("stop")) {
            this.onDestroy();
            this.stopForeground(true);
            this.stopSelf();
        } else {
            // From API 26 a foreground service's notification must belong to a channel, so the
            // channel is created before startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "channel_01";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "This app share your location on background.",
                        NotificationManager.IMPORTANCE_DEFAULT);

                getSystemService(NotificationManager.class).createNotificationChannel(channel);

                Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID).build();
                startForeground(1, notification);
            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText("This app share your location on background.")
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(true);
                Notification notification = mBuilder.build();
                startForeground(1, notification);
            }

            // The manager is looked up once and kept in the static field across starts.
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) getApplicationContext()
                        .getSystemService(LOCATION_SERVICE);
            }
            // A new start replaces the listener of the one before, so onDestroy removes the only one.
            if (mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
            mLocationListener = new LocationListener();
            try {
                Location lastLocation = null;
                // The network provider has its own try block. If that provider is missing, the
                // IllegalArgumentException is caught here and the GPS provider is still set up
                // below.
                try {
                    lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastLocation != null) {
                        // The cached fix is broadcast at once, so receivers get a position before
                        // the first live update arrives.
                        broadcastLocation(lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(), lastLocation.getAccuracy());
                    }
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, minDistance, mLocationListener);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "network provider does not exist" + ex.getMessage());
                }
                // GPS is requested after the network provider, and both feed the same listener, so
                // receivers may get fixes from either provider.
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    broadcastLocation(lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(), lastLocation.getAccuracy());
                }
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, minDistance, mLocationListener);
            } catch (SecurityException ex) {
                Log.i(TAG, "failed to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "gps provider does not exist" + ex.getMessage());
            }
            // Token authentication runs asynchronously and its outcome is only logged. Fixes can
            // reach the client before it finishes.
            if (funcName != null) {
                ref = new DraveTia("cios://" + appName + ".dravetia.com");
                if (token != null) {
                    ref.authWithToken(token, true, new AuthWithTokenListener() {
                        @Override
                        public void onError(String reason) {
                            Log.i(TAG, "authenticating to dravetia failed, " + reason);
                        }

                        @Override
                        public void onSuccess(Credential authData) {
                            Log.i(TAG, "authenticated to dravetia");
                        }
                    });
                }
            }
        }
        // With START_NOT_STICKY the system does not restart the service if the process is killed,
        // so the static settings must be set again before any new start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "location service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run twice, once from the stop action and again when the system destroys
        // the stopped service. Removing the same listener again is harmless, and any error is
        // logged and ignored.
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception ex) {
                Log.i(TAG, "failed to remove location listeners, ignore", ex);
            }
        }
    }

    /**
     * Lets a component that binds to the service reach its instance directly through getService.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Sends each fix to the remote function when funcName is set, and broadcasts it locally in
     * every case.
     */
    private class LocationListener implements android.location.LocationListener {
        private final String TAG = "LocationListener";

        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "location changed: " + location);
            if (funcName != null) {
                JsonObject data = new JsonObject();
                data.addProperty("lng", location.getLongitude());
                data.addProperty("lat", location.getLatitude());
                data.addProperty("alt", location.getAltitude());
                data.addProperty("acc", location.getAccuracy());
                // The result is only logged. A failed save is not retried, and the fix is still
                // broadcast below.
                ref.run(funcName, data, new RunListener() {
                    @Override
                    public void onError(Snapshot snapshot) {
                        Log.i(TAG, "saving location on dravetia failed, " + snapshot.getValue());
                    }

                    @Override
                    public void onSuccess(Snapshot snapshot) {
                        Log.i(TAG, "location saved on dravetia");
                    }
                });
            }
            broadcastLocation(location.getLongitude(), location.getLatitude(), location.getAltitude(),
                    location.getAccuracy());
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + status);
        }
    }
}
