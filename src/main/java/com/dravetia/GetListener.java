package com.dravetia;

/**
 * A callback for {@link DraveTia#get}
 */
public interface GetListener extends Listener {
    /**
     * Gets the retrieved data; onError gets the failure text instead.
     */
    public void onSuccess(Snapshot data);
    public void onError(String errorMessage);
}
