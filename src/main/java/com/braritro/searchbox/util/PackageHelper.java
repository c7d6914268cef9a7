/*
 * Checks whether a package is disabled and re-enables it by running pm enable through the Shell
 * helper with a five-minute timeout.
 */
package com.braritro.searchbox.util;

import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

public class PackageHelper {
    public static boolean isDisabled(PackageManager packageManager, String packageName) {
        int state = packageManager.getApplicationEnabledSetting(packageName);
        // Any state other than ENABLED or DEFAULT, such as DISABLED_USER, counts as disabled.
        return state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    public static void enablePackage(PackageManager packageManager, String packageName) {
        String command = "pm enable " + packageName;
        final StringBuilder output = new StringBuilder();
        try {
            Shell.exec(command, true, TimeUnit.MINUTES.toMillis(5), new Shell.OutputListener() {
                @Override
                public void onOutput(String s) {
                    output.append(s.trim()).append("\n");
                }
            });

        } catch (Throwable e) {
            // Failures are printed and swallowed, so callers cannot tell whether the package was
            // enabled.
            e.printStackTrace();
        }
    }
}
