package com.brisaro.client;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as Android would and prints what the WebView loaded. Not a
 * test: run it with mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Loaded URL: " + Shadows.shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript interface: Android -> "
                + Shadows.shadowOf(webView).getJavascriptInterface("Android").getClass().getName());
    }
}
