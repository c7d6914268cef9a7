/*
 * Holds a process-wide debug switch, off until code sets it.
 */
package com.braritro.searchbox.util;

public abstract class Config {
    public static boolean debug = false;
}
