/*
 * Holds two strings exposed only through getters; nothing in this class assigns either field.
 */
package com.sytatec.videocompress.b;

public class StringPair {
    private String first;

    private String second;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
