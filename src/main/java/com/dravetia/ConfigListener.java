/*
 * Callback receiving an untyped Object on success or an error message.
 */
package com.dravetia;

public interface ConfigListener extends Listener {
    public void onSuccess(Object configData);
    public void onError(String errorMessage);
}
