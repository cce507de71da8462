package com.dravetia;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

/**
 * A Snapshot is the object holding the data retrieved from the server
 */
public class Snapshot {

    /**
     * Gson tree for this snapshot; getValue converts it to plain Java values.
     */
    private JsonElement element;

    public Snapshot(JsonElement element) {
        this.element = element;
    }

    /**
     * Gets the value for this snapshot as an Object.
     * @return The value for this snapshot as a HashMap is it is an object, otherwise a single value
     */
    public Object getValue() {
        // Strings come back as String, numbers as Number, and any other primitive as Boolean.
        if(element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();

            if(primitive.isString()) {
                return primitive.getAsString();
            }
            else if(primitive.isNumber()) {
                return primitive.getAsNumber();
            }
            else {
                return primitive.getAsBoolean();
            }
        }
        else if(element.isJsonObject()) {
            return fillMap(element.getAsJsonObject(), new HashMap<String, Object>());
        }

        // JSON null and arrays fall through to here and return null.
        return null;

    }

    /**
     * Copies the object recursively into data. Nested objects become nested HashMaps, while arrays
     * and JSON nulls become null entries.
     */
    private Object fillMap(JsonObject object, Map<String, Object> data) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if(entry.getValue().isJsonPrimitive()) {
                JsonPrimitive primitive = entry.getValue().getAsJsonPrimitive();

                if(primitive.isString()) {
                    data.put(entry.getKey(), primitive.getAsString());
                }
                else if(primitive.isNumber()) {
                    data.put(entry.getKey(), primitive.getAsNumber());
                }
                else {
                    data.put(entry.getKey(), primitive.getAsBoolean());
                }
            }
            else if(entry.getValue().isJsonObject()) {
                data.put(entry.getKey(), fillMap(entry.getValue().getAsJsonObject(), new HashMap<String, Object>()));
            }
            else {
                data.put(entry.getKey(), null);
            }


        }
        return data;
    }

    /**
     * Automatically convert the JSON retrieved from the server to a given class
     *
     * @return An instance of the given object filled with the data retrieved from the server
     */
    public <T> T getValue(Class<T> classOfT) {
        // Builds a new Gson for each call; the element is mapped onto classOfT's fields by name.
        return new Gson().fromJson(element, classOfT);
    }
}
