/*
 * Callback receiving a URL string on success or an error message.
 */
package com.dravetia;

public interface PushListener extends Listener {
    public void onSuccess(String url);
    public void onError(String errorMessage);
}
