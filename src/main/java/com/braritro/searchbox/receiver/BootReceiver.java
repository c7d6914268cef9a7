/*
 * At boot, reapplies the fast launch mode when the autoStart preference is on (default true), and
 * restarts WidgetService when hasWidget is set.
 */
package com.braritro.searchbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braritro.searchbox.service.WidgetService;
import com.braritro.searchbox.util.AppUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         *  Apply the launch mode and restart the widget service at boot.
         */
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoStart = sharedPreferences.getBoolean("autoStart", true);
        if (autoStart) {
            AppUtils.applyFastLaunchMode(context, sharedPreferences);
        }

        // NumWidgetProvider sets this flag to true in onEnabled and to false in onDisabled; it
        // defaults to false when it was never written.
        boolean hasWidget = sharedPreferences.getBoolean("hasWidget", false);
        if (hasWidget) {
            Intent startWidget = new Intent(context, WidgetService.class);
            context.startService(startWidget);
        }
    }

}
