/*
 * start packs a package name into an intent that opens this activity, and onCreate passes that
 * name to AppLauncher.launchApp before finishing.
 */
package com.braritro.searchbox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.braritro.searchbox.util.AppLauncher;

/**
 * Launches the app that a widget result names, then finishes.
 */
public class AppLinkActivity extends Activity {
    private static final String EXTRA_PACKAGE_NAME = "packageName";

    public static void start(Context context, String packageName) {
        Intent intent = new Intent(context, AppLinkActivity.class);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        // Needed because start may be called with a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        if (packageName != null) {
            AppLauncher.launchApp(this, packageName);
        }
        // Finishes whether or not the extra came.
        finish();
    }
}
