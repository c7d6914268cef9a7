package com.braritro.searchbox.util;

/**
 * Empty holder type; neither it nor Marker has state or behaviour.
 */
public class Placeholder {
    public static class Marker {}
}
