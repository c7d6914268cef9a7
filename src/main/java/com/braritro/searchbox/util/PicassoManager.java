/*
 * Holds one Picasso instance built with IconRequestHandler and an LRU memory cache. init must run
 * before getPicasso, which otherwise returns null. init does nothing while an instance exists, and
 * release shuts that instance down so a later init builds a new one.
 */
package com.braritro.searchbox.util;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class PicassoManager {
    private static Picasso picasso;
    private static LruCache memoryCache;

    public synchronized static Picasso getPicasso() {
        return picasso;
    }

    public static void init(Context context) {
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.addRequestHandler(new IconRequestHandler(context));
            memoryCache = new LruCache(context);
            builder.memoryCache(memoryCache);
            picasso = builder.build();
        }
    }

    public static void release() {
        picasso.shutdown();
        picasso = null;
        memoryCache.clear();
        memoryCache = null;
    }

}
