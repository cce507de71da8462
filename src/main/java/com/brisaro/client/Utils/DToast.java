/*
 * Shows a toast with the application context only when MainActivity.showLogs is set, posting it
 * through MyApplication.runOnUIThread so callers on any thread can use it.
 */
package com.brisaro.client.Utils;

import android.widget.Toast;

import com.brisaro.client.MainActivity;
import com.brisaro.client.MyApplication;

public class DToast {

    public static void makeText(String message, int duration) {
        if (MainActivity.showLogs) {
            MyApplication.runOnUIThread(new Runnable() {
                public void run() {
                    Toast.makeText(MyApplication.applicationContext, message, duration).show();
                }
            });
        }
    }
}
