/*
 * Compares two strings with equals, treating two nulls as equal and one null as unequal.
 */
package com.dravetia;

class Equality {

    static boolean nullSafeEquals(String str1, String str2) {
        if(str1 == null) {
            return str2 == null;
        }
        else {
            return str1.equals(str2);
        }
    }

}
