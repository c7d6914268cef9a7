/*
 * Plugs into Picasso to load icons from package: and contact: URIs, caching each bitmap as a PNG
 * file in the app cache directory. For a package, the scheme-specific part is a package name and
 * the image is its application icon. For a contact, it is a numeric contact id and the image is
 * the contact photo. A cached file is decoded when present; otherwise the image is fetched and
 * then written to the cache.
 */
package com.braritro.searchbox.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IconRequestHandler extends RequestHandler {

    private ContentResolver contentResolver;
    private PackageManager packageManager;
    private final File cacheDir;

    public IconRequestHandler(Context context) {
        this.contentResolver = context.getContentResolver();
        this.packageManager = context.getPackageManager();
        this.cacheDir = context.getCacheDir();
    }


    @Override
    public boolean canHandleRequest(Request data) {
        // Claims only these two schemes; other URIs are left to Picasso's other handlers.
        return "package".equals(data.uri.getScheme()) || "contact".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        String scheme = data.uri.getScheme();
        String uriData = data.uri.getSchemeSpecificPart();

        boolean isPackage = "package".equals(scheme);

        Bitmap bitmap = null;

        if (isPackage) {
            // For package:com.example.app the cache file is com.example.app.png.
            File cacheFile  = new File(cacheDir, uriData + ".png");
            if (cacheFile.exists()) {
                bitmap = BitmapFactory.decodeFile(cacheFile.toString());
            } else {
                Drawable icon = null;
                try {
                    icon = packageManager.getApplicationIcon(uriData);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // An unknown package leaves icon null, so bitmap stays null and nothing is cached.
                if (icon != null) {
                    bitmap = IconUtils.drawableToBitmap(icon);
                    // A failed write leaves no partial file behind to be read as the cache.
                    try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                        // Quality 90 has no effect for PNG, which is lossless, so the bitmap is
                        // stored unchanged.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                    } catch (IOException e) {
                        cacheFile.delete();
                        e.printStackTrace();
                    }
                }
            }
         } else if ("contact".equals(scheme)) {
            File cacheFile = new File(cacheDir, uriData + ".png");
            if (cacheFile.exists()) {
                bitmap = BitmapFactory.decodeFile(cacheFile.toString());
            } else {
                // parseLong throws NumberFormatException for a non-numeric id, and that exception
                // escapes load.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(uriData));
                try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
                // Only a decoded photo is cached; when bitmap is null, the next request queries
                // the provider again.
                if (bitmap != null) {
                    try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                    } catch (IOException e) {
                        cacheFile.delete();
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reported as loaded from disk in every branch, with bitmap null when nothing was found.
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }

}
