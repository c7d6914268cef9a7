package com.braritro.searchbox.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Icons as bitmaps, and the PNG files of the icon cache (the cache directory, <name>.png).
 */
public abstract class IconUtils {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        return drawableToBitmap(context.getResources().getDrawable(resId));
    }

    /**
     * The app's icon; throws when the package is not installed.
     */
    public static Bitmap loadIcon(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return drawableToBitmap(context.getPackageManager().getApplicationIcon(packageName));
    }

    /**
     * Writes the bitmap as <name>.png into the cache directory. Without overwrite an existing file
     * is kept.
     */
    public static void saveIcon(Context context, String name, Bitmap bitmap, boolean overwrite) throws IOException {
        File file = new File(context.getCacheDir(), name + ".png");
        if (file.exists() && !overwrite) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
    }

    /**
     * The floating icon's bitmap.
     */
    public static Bitmap processIcon(Drawable drawable) {
        return drawableToBitmap(drawable);
    }
}
