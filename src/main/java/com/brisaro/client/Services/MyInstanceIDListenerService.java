/*
 * Receives each new Firebase messaging token and stores it in the default shared preferences under
 * "token". It then announces the token in a local "registrationComplete" broadcast and subscribes
 * the device to the "all" topic. The "sentTokenToServer" flag records whether that broadcast step
 * finished without an exception.
 */
package com.brisaro.client.Services;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyInstanceIDLS";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOKEN = "token";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(TOKEN, refreshedToken)
                .apply();
        sendRegistrationToServer(refreshedToken);
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    /**
     * Makes no network call: it only broadcasts the token locally and sets the flag.
     */
    private void sendRegistrationToServer(String token) {
        try {
            Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
            registrationComplete.putExtra(TOKEN, token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(SENT_TOKEN_TO_SERVER, true)
                    .apply();
        } catch (Exception e) {
            // Any exception marks the token as not sent, overwriting a true value left by an
            // earlier token.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }
}
