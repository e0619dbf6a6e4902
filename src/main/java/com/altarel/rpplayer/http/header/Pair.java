/*
 * Immutable name/value holder for one header. create is a shorthand for the constructor, and both
 * keep the strings exactly as given, including null.
 */
package com.altarel.rpplayer.http.header;

/**
 * One HTTP header: name and value.
 */
public class Pair {

    private final String mKey;
    private final String mValue;

    public Pair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public static Pair create(String key, String value) {
        return new Pair(key, value);
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
