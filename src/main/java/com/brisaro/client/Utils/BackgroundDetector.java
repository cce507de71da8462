/*
 * Tracks whether any activity of the app is visible by counting activity start and stop callbacks
 * after registering itself with the Application. When the count rises from zero to one it tells
 * each listener the app came to the foreground, and when it falls back to zero it tells them it
 * went to the background. The shared instance is built by createInstance, which must run before
 * getInstance returns anything but null.
 */
package com.brisaro.client.Utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class BackgroundDetector implements Application.ActivityLifecycleCallbacks {

    private String TAG = "BackgroundDetector";
    private static BackgroundDetector instance;
    /**
     * Started minus stopped activities; switching between activities keeps it above zero, e.g. A
     * started (1), B started (2), A stopped (1), so no event fires.
     */
    private int refs = 0;
    /**
     * Copy-on-write list, so a listener may add or remove listeners while being notified without
     * disturbing the loop.
     */
    private CopyOnWriteArrayList<BackgroundDetector.Listener> listeners = new CopyOnWriteArrayList<BackgroundDetector.Listener>();

    public interface Listener {
        public void onBecameForeground();

        public void onBecameBackground();
    }

    private BackgroundDetector(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(BackgroundDetector.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(BackgroundDetector.Listener listener) {
        listeners.remove(listener);
    }

    public static void createInstance(Application app) {
        BackgroundDetector.instance = new BackgroundDetector(app);
    }

    public static BackgroundDetector getInstance() {
        return BackgroundDetector.instance;
    }

    public boolean isInForeground() {
        return refs > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        refs++;
        if (refs == 1) {
            Log.e(TAG, "Foreground");
            for (BackgroundDetector.Listener l : listeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        refs--;
        if (refs == 0) {
            Log.e(TAG, "Background");
            for (BackgroundDetector.Listener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.e(TAG, "onActivityDestroyed");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle b) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
