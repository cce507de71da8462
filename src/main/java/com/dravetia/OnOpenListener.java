/*
 * Callback with one no-argument method, after, carrying no data.
 */
package com.dravetia;

public interface OnOpenListener extends Listener {

    public void after();

}
