/*
 * Callback receiving a path string on success or an error message.
 */
package com.dravetia;

public interface DelListener extends Listener {
    public void onSuccess(String path);
    public void onError(String errorMessage);
}
