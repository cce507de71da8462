/*
 * Tests JsonFlattener and Snapshot on their own, with no backend. Expected trees are built with
 * Gson's JsonParser and compared by JsonElement equality.
 */
package com.dravetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class JsonTest {

    @Test
    public void flattenerGivesEachLeafItsWholeDottedPathAndKeepsArraysAndNullsWhole() {
        // {"a":{"b":{"c":1},"d":2}} yields the leaves a.b.c = 1 and a.d = 2, in input order. The
        // array [1,2] and the null are not descended into and stay single leaves under "e" and
        // "f". Each leaf comes out as an object {p, v} in one array.
        assertEquals(JsonParser.parseString("[{\"p\": \"a.b.c\", \"v\": 1}, {\"p\": \"a.d\", \"v\": 2}, {\"p\": \"e\", \"v\": [1, 2]}, {\"p\": \"f\", \"v\": null}]"),
                new JsonFlattener().flatten(JsonParser.parseString("{\"a\": {\"b\": {\"c\": 1}, \"d\": 2}, \"e\": [1, 2], \"f\": null}").getAsJsonObject()));
    }

    @Test
    public void snapshotValuesArePlainJavaValuesWithArraysAndNullsAsNull() {
        assertEquals("s", new Snapshot(JsonParser.parseString("\"s\"")).getValue());
        // A number comes back as some Number type, so only its intValue is compared.
        assertEquals(2, ((Number) new Snapshot(JsonParser.parseString("2")).getValue()).intValue());
        assertEquals(true, new Snapshot(JsonParser.parseString("true")).getValue());
        assertNull(new Snapshot(JsonParser.parseString("null")).getValue());
        assertNull(new Snapshot(JsonParser.parseString("[1]")).getValue());
        Map<String, Object> inner = new HashMap<>();
        inner.put("b", false);
        inner.put("c", null);
        Map<String, Object> expected = new HashMap<>();
        expected.put("a", inner);
        expected.put("d", null);
        // Arrays become null even when nested ("c":[1] gives c = null), and their keys are kept.
        assertEquals(expected, new Snapshot(JsonParser.parseString("{\"a\": {\"b\": false, \"c\": [1]}, \"d\": null}")).getValue());
    }
}
