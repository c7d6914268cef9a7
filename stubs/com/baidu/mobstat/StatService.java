/*
 * Stand-in for the Baidu statistics SDK's StatService, which no registry serves: an analytics
 * service that is not rebuilt here. It only logs the calls that the app makes.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.d(TAG, "onEvent " + eventId + ": " + label + " x" + count);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
