package com.brisaro.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brisaro.client.Utils.BackgroundDetector;
import com.dravetia.App;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

/**
 * The app's Application. It extends App, so the one Application that Android creates also keeps
 * the context for DraveTia.
 */
public class MyApplication extends App {

    public static Context applicationContext;
    /**
     * The default SharedPreferences, the same that PreferenceManager gives MainActivity.
     */
    public static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        BackgroundDetector.createInstance(this);
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
