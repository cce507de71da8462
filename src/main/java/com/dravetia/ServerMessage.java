package com.dravetia;

import com.google.gson.JsonElement;

/**
 * The field names are used as JSON keys.
 */
class ServerMessage {
    /**
     * Gson fills fields by matching name, so renaming one leaves it unset.
     */
    String a;
    JsonElement e;
    int i;
    String p;
    String t;
    JsonElement v;
}
