/*
 * Turns a nested JSON object into a flat array of {p, v} entries, one per non-object value, where
 * p is the dot-joined key path.
 */
package com.dravetia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class JsonFlattener {

    private String currentPath = "";

    JsonArray flatten(JsonObject obj) {
        JsonArray flattenList = new JsonArray();
        for (Map.Entry<String, JsonElement> entry: obj.entrySet())
        {
            // currentPath is shared through the recursion, and each branch trims its key back off
            // so siblings start from the parent prefix: {a:{b:1},c:2} gives p values a.b then c.
            currentPath += entry.getKey();
            if(entry.getValue().isJsonObject()) {
                currentPath += ".";
                flattenList.addAll(flatten(entry.getValue().getAsJsonObject()));
                currentPath = currentPath.substring(0, currentPath.length() - entry.getKey().length() -1);
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("p", currentPath);
                data.add("v", entry.getValue());

                flattenList.add(data);
                currentPath = currentPath.substring(0, currentPath.length() - entry.getKey().length());
            }
        }
        return flattenList;
    }

}
