package com.dravetia;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The serialized names are used as JSON keys.
 */
class ServerMessage {
    /**
     * Gson fills fields by their serialized names, so changing one leaves its field unset.
     */
    @SerializedName("a")
    String action;
    @SerializedName("e")
    JsonElement payload;
    @SerializedName("i")
    int id;
    @SerializedName("p")
    String path;
    @SerializedName("t")
    String tag;
    @SerializedName("v")
    JsonElement value;
}
