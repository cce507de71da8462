package com.dravetia;

/**
 * The field names are used as JSON keys.
 */
class PendingWrite {
    /**
     * Renaming any field changes the JSON key it is serialized under.
     */
    int i;
    String an;
    String a;
    String t;
    String p;
    String q;
    Object v;

    PendingWrite(int i, String an, String a, String t, String p, String q, Object v) {
        this.i = i;
        this.an = an;
        this.a = a;
        this.t = t;
        this.p = p;
        this.q = q;
        this.v = v;
    }
}
