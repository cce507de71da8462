/*
 * Bundles three public, mutable notification flags: enabled, sound and vibrate, all set by the
 * constructor.
 */
package com.brisaro.client.Utils;

public class NotificationOptions {
    public boolean enable;
    public boolean sound;
    public boolean vibrate;

    public NotificationOptions(boolean enable, boolean sound, boolean vibrate) {
        this.enable = enable;
        this.sound = sound;
        this.vibrate = vibrate;
    }
}
