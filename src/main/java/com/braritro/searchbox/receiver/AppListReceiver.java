/*
 * Keeps the in-memory app list from SearchFilter and the AppInfoDao table in step with package
 * broadcasts. An install builds an AppInfo for a launchable package, puts it at the front of the
 * list and upserts it. A replace moves the matching entry to the front. A removal drops the entry
 * from the list and marks the package unavailable in the database. Every broadcast, handled or
 * not, ends by posting an AppUpdateEvent on the default EventBus.
 */
package com.braritro.searchbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.braritro.searchbox.search.SearchFilter;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDao;
import com.braritro.searchbox.util.AppUtils;
import com.braritro.searchbox.util.Events;

import de.greenrobot.event.EventBus;

import java.util.List;

public class AppListReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         *  Broadcast to receive the app insert, remove and update action.
         */

        AppUtils.logDebug("AppUpdateReceiver: " + intent.getAction());

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // package name used for the lookups.
            String packageName = intent.getData().getSchemeSpecificPart();
            PackageInfo packageInfo = AppUtils.getPackageInfo(context, packageName);
            // Packages with no launcher activity, or whose info can't be read, are skipped
            // entirely, with no list entry and no database row.
            if (packageInfo != null && context.getPackageManager().
                    getLaunchIntentForPackage(packageName) != null) {
                AppInfo appInfo = new AppInfo(packageInfo, packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString(),
                        context.getPackageManager().getLaunchIntentForPackage(packageName) != null);
                appInfo.isTop = true; //this is a new install app
                List<AppInfo> list = SearchFilter.getAppItems();
                // A null or empty list is left as it is, but the database upsert below still runs.
                if (list != null && list.size() != 0) {
                    list.add(0, appInfo);
                }
                try {
                    AppInfoDao.getInstance(context).upsert(appInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // Matching uses the whole data URI string, e.g. package:com.example.app, compared with
            // each entry's getUri().
            String uri = intent.getData().toString();
            List<AppInfo> list = SearchFilter.getAppItems();
            if (list != null && list.size() != 0)
            for (int k = 0; k < list.size(); ++k) {
                if (list.get(k).getUri().equals(uri)) {
                    AppInfo temp = list.get(k);
                    list.remove(k);
                    temp.isTop = true;
                    list.add(0, temp);
                    break;
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String uri = intent.getData().toString();
            List<AppInfo> list = SearchFilter.getAppItems();
            if (list != null && list.size() != 0)
            for (int k = 0; k < list.size(); ++k) {
                if (list.get(k).getUri().equals(uri)) {
                    list.remove(k);
                    break;
                }
            }

            try {
                // The row is marked unavailable by package name, not deleted. A failure is only
                // printed, so the event below is still posted.
                AppInfoDao.getInstance(context).markUnavailableByPackage(intent.getData().getSchemeSpecificPart());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new Events.AppUpdateEvent());
    }

}
