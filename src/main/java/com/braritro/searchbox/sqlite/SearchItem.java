/*
 * Base type for search results: subclasses supply the name, numbers and URI, and their match adds
 * to the shared matchScore using the LEVEL weights.
 */
package com.braritro.searchbox.sqlite;

public abstract class SearchItem {
    public static final int LEVEL_LOW = 4;        //part
    public static final int LEVEL_MIDDLE = 16;   //head start
    public static final int LEVEL_HIGH = 32;

    public int matchScore = 0;

    public abstract String getName();

    public abstract boolean match(String input, boolean isT9Input);

    public abstract String getNumbers();

    public abstract String getUri();

}
