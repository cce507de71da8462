/*
 * Writes a message to the verbose Android log under the tag DLog.
 */
package com.brisaro.client.Utils;

import android.util.Log;

public class DLog {
    public static void makeLog(String message) {
        Log.v("DLog", message);
    }
}
