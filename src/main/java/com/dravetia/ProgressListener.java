/*
 * Callback with one method that receives an integer progress value.
 */
package com.dravetia;

public interface ProgressListener extends Listener {
    public void onProgress(int percentage);
}
