package com.dravetia;

/**
 * Common supertype of all callback listeners.
 */
public interface Listener {
}
