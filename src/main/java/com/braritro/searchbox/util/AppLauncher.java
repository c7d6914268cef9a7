package com.braritro.searchbox.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.Toast;

import com.braritro.searchbox.R;

public abstract class AppLauncher {
    public static String TAG = "LaunchHelper";

    public static boolean enabled = true;

    /**
     * Resolves a numeric contact id to a lookup URI. getLookupUri yields null when no such contact
     * exists, and then a "not found" toast is shown instead of starting anything.
     */
    public static void launchContact(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), contactUri);
        AppUtils.logDebug("try to launchContactInfo, lookupUri: " + lookupUri);

        if (lookupUri == null) {
            Toast.makeText(context, context.getString(R.string.toast_contact_no_found), Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, lookupUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Requests the small quick-contact presentation; FLAG_ACTIVITY_NEW_TASK lets this start
        // from a non-Activity context.
        intent.putExtra(ContactsContract.QuickContact.EXTRA_MODE,
                ContactsContract.QuickContact.MODE_SMALL);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id such as "" or "abc", and
     * nothing here catches it.
     */
    public static void launchContactById(Context context, String contactIdStr) {
        launchContact(context, Long.parseLong(contactIdStr));
    }

    public static void shareApk(Context context, String packageName, String title) {
        Uri uri = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            uri = Uri.parse("file://" + applicationInfo.publicSourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(Intent.createChooser(intent, title));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands packageName to the store app's discovery screen. If the store is not installed,
     * getPackageInfo throws and the catch shows the fixed toast. A store with no launch intent
     * gets a toast and its own web page. A versionCode at or below 1508010 gets a toast and the
     * app view page instead.
     */
    public static void shareToCoolApk(Context context, String packageName) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.braritro.market", 0);
            if (pInfo != null) {
                if (context.getPackageManager().getLaunchIntentForPackage("com.braritro.market") == null) {
                    Toast.makeText(context, context.getString(R.string.toast_cool_market_no_find), Toast.LENGTH_SHORT).show();
                    openCoolApkWeb(context, "com.braritro.market");
                } else {
                    if (pInfo.versionCode <= 1508010) {
                        Toast.makeText(context, context.getString(R.string.toast_cool_market_old_version), Toast.LENGTH_SHORT).show();
                        openCoolApkAppView(context, "com.braritro.market");
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setType("text/plain");

                        ComponentName cName;
                        // Picks the activity by version: 1600000 is above 1512300, so
                        // DiscoveryActivity is used, while 1510000 goes to
                        // SubmitDiscoveryActivity.
                        if (pInfo.versionCode > 1512300) {
                            cName = new ComponentName("com.braritro.market", "com.braritro.market.activity.DiscoveryActivity");
                        } else {
                            cName = new ComponentName("com.braritro.market", "com.braritro.market.SubmitDiscoveryActivity");
                        }
                        intent.setComponent(cName);
                        intent.putExtra("ApkPackageName", packageName);
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "貌似失败了", Toast.LENGTH_SHORT).show();
        }
    }


    public static void searchCoolApk(Context context, String keyword) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.braritro.market", 0);
            if (pInfo != null) {
                if (context.getPackageManager().getLaunchIntentForPackage("com.braritro.market") == null) {
                    Toast.makeText(context, context.getString(R.string.toast_cool_market_no_find), Toast.LENGTH_SHORT).show();
                } else {
                    if (pInfo.versionCode <= 1508010) {
                        Toast.makeText(context, context.getString(R.string.toast_cool_market_old_version), Toast.LENGTH_SHORT).show();
                        openCoolApkAppView(context, "com.braritro.market");
                        return;
                    } else {
                        Intent intent = new Intent();
                        String searchKey;

                        // Newer builds take an explicit component and the "extra_keyword" extra;
                        // older ones are reached by a custom action with "searchName".
                        if (pInfo.versionCode > 1512300) {
                            intent.setComponent(new ComponentName("com.braritro.market", "com.braritro.market.activity.SearchActivity"));
                            searchKey = "extra_keyword";
                        } else {
                            intent.setAction("com.braritro.market.SearchActivity");
                            searchKey = "searchName";
                        }
                        intent.putExtra(searchKey, keyword);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(intent);
                        return;
                    }
                }
            } else {
                Toast.makeText(context, context.getString(R.string.toast_cool_market_no_find), Toast.LENGTH_SHORT).show();
            }
            openCoolApkWeb(context, "com.braritro.market");
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(keyword)));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * ACTION_DELETE with a package: URI asks the system uninstaller to remove the package once the
     * user confirms.
     */
    public static void uninstallPackage(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openMarketDetails(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system App info screen for the package.
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openCoolApkAppView(Context context, String packageName) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo("com.braritro.market", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (pInfo != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.braritro.market");
            if (intent != null) {
                ComponentName cName;
                if (pInfo.versionCode > 1711150) {
                    cName = new ComponentName("com.braritro.market", "com.braritro.market.view.app.AppViewV8Activity");
                } else if (pInfo.versionCode > 1611150) {
                    cName = new ComponentName("com.braritro.market", "com.braritro.market.view.app.AppViewActivity");
                } else if (pInfo.versionCode > 1512300) {
                    cName = new ComponentName("com.braritro.market", "com.braritro.market.activity.AppViewActivity");
                } else {
                    cName = new ComponentName("com.braritro.market", "com.braritro.market.AppViewActivity");
                }
                intent.setComponent(cName);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        Toast.makeText(context, context.getString(R.string.toast_cool_market_no_find), Toast.LENGTH_SHORT).show();
        openCoolApkWeb(context, "com.braritro.market");
    }

    /**
     * Views a web URL made by appending packageName to a fixed path; each call in this class
     * passes the store's own package name.
     */
    public static void openCoolApkWeb(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("http://www.braritro.com/apk/" + packageName));
        intent.setAction("android.intent.action.VIEW");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }




    /**
     * Re-enables a disabled package through PackageHelper before asking for its launch intent. A
     * package with no launcher activity yields null, and nothing starts.
     */
    public static void launchApp(Context context, String packageName) {
        if (PackageHelper.isDisabled(context.getPackageManager(), packageName)) {
            PackageHelper.enablePackage(context.getPackageManager(), packageName);
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

}
