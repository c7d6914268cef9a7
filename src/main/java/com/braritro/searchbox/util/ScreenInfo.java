/*
 * Snapshots the current display metrics and derives width and height in dp; refresh rereads them
 * into the same public fields.
 */
package com.braritro.searchbox.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenInfo {

    public int heightDp;
    public int widthDp;

    public int heightPixels;
    public int widthPixels;
    public float density;
    public int densityDpi;

    private Context context;

    public ScreenInfo(Context context) {
        this.context = context;
        refresh();
    }

    public void refresh() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        heightPixels = metrics.heightPixels;
        widthPixels = metrics.widthPixels;
        density  = metrics.density;
        densityDpi = metrics.densityDpi;
        // Dp values are truncated: 1080 px at density 2.625 gives 411.43, which is stored as 411.
        heightDp = (int) (heightPixels / density);
        widthDp = (int) (widthPixels / density);
    }
}
