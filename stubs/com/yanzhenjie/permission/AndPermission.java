/*
 * Replacement for AndPermission (not served by any registry): the runtime-permission request
 * chain that MainActivity calls. start() checks each permission for real: onGranted when all are
 * held, otherwise it asks the activity for the missing ones and calls onDenied with them.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {
    private static final int REQUEST_CODE = 0x5045;

    private final Activity activity;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    public Request runtime() {
        return new Request(activity);
    }

    public static class Request {
        private final Activity activity;
        private List<String> permissions = new ArrayList<>();
        private Action<List<String>> granted;
        private Action<List<String>> denied;

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request permission(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }

        public Request onGranted(Action<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        public Request onDenied(Action<List<String>> denied) {
            this.denied = denied;
            return this;
        }

        public void start() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (granted != null) {
                    granted.onAction(permissions);
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
            }
            // In this stub onDenied runs at once with the missing permissions, before the user
            // answers the dialog just shown, and a later grant never reaches onGranted;
            // AndPermission itself reports the outcome only after the user responds.
            if (denied != null) {
                denied.onAction(missing);
            }
        }
    }
}
