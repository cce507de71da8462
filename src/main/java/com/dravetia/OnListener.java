/*
 * Callback whose success and error methods both receive a Snapshot.
 */
package com.dravetia;

public interface OnListener extends Listener {
    public void onSuccess(Snapshot data);
    public void onError(Snapshot data);
}
