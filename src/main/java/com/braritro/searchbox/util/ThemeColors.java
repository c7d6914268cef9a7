package com.braritro.searchbox.util;

/**
 * The colours of the theme that MainActivity.applyTheme applied last.
 */
public class ThemeColors {
    public static String appliedTheme;
    public static int lineColor;
    public static int backgroundColor;
}
