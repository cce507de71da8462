/*
 * Callback receiving a Credential on success or an error message on failure.
 */
package com.dravetia;

public interface AuthWithPasswordListener extends Listener {
    public void onSuccess(Credential credential);
    public void onError(String errorMessage);
}
