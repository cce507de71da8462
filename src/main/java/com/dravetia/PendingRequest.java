package com.dravetia;

import java.util.HashMap;

/**
 * Holds what is needed to handle a later reply: type, path, token, key, listener, persistence flag
 * and parameters.
 */
class PendingRequest {
    String token;
    int type;
    String path;
    String key;
    Listener listener;
    boolean persistent;
    HashMap<String, Object> params;

    PendingRequest(int type, String path, String token, String key, Listener listener, boolean persistent, HashMap<String, Object> params) {
        this.type = type;
        this.path = path;
        this.token = token;
        this.key = key;
        this.listener = listener;
        this.persistent = persistent;
        this.params = params;
    }

}
