package com.dravetia;

import java.util.HashMap;

/**
 * Holds what is needed to handle a later reply: id, action, tag, path, listener, whether it is
 * removed on its first reply, and parameters.
 */
class PendingRequest {
    String tag;
    int id;
    String action;
    String path;
    Listener listener;
    boolean removeOnReply;
    HashMap<String, Object> params;

    PendingRequest(int id, String action, String tag, String path, Listener listener, boolean removeOnReply, HashMap<String, Object> params) {
        this.id = id;
        this.action = action;
        this.tag = tag;
        this.path = path;
        this.listener = listener;
        this.removeOnReply = removeOnReply;
        this.params = params;
    }

}
