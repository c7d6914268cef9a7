/*
 * Backs a widget that searches apps and contacts by typed digits, keeping the current digit string
 * in filterText. App data comes from memory first, then from AppInfoDao, and as a last resort from
 * a PackageManager scan in an AsyncTask whose result is stored and handed to ItemFilter.
 * CommandReceiver turns widget broadcasts into actions: digits extend or clear the filter, -2
 * opens MainActivity, and package or contact entries launch the chosen item and record the search.
 * After a launch, the filter resets 2 seconds later. An AppUpdateEvent from EventBus also clears
 * the filter.
 */
package com.braritro.searchbox.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.braritro.searchbox.search.ItemFilter;
import com.braritro.searchbox.search.SearchFilter;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDao;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.ContactDao;
import com.braritro.searchbox.ui.AppLinkActivity;
import com.braritro.searchbox.ui.MainActivity;
import com.braritro.searchbox.util.AppLauncher;
import com.braritro.searchbox.util.AppUtils;
import com.braritro.searchbox.util.Events.AppUpdateEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class WidgetService extends Service {
    public static boolean isRunning = false;
    private Context appContext;
    /**
     * Holds the digits typed so far. The empty string means no filter.
     */
    private String filterText = "";
    private ItemFilter appFilter;
    private CommandReceiver commandReceiver;
    private SharedPreferences prefs;
    private Handler handler;
    /**
     * doInBackground runs off the main thread. onPostExecute then runs on the main thread and
     * installs the list.
     */
    private class AppLoadTask extends AsyncTask<Void, Void, List<AppInfo>> {

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            AppUtils.logDebug("doInBackground is loading apps");
            List<AppInfo> array = new ArrayList<>();
            PackageManager pm = getPackageManager();
            List<PackageInfo> installed = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : installed) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                if (appInfo == null) continue;
                // Only packages with a launch intent are kept, and this app's own package is
                // skipped. Every added AppInfo therefore has hasMain true.
                boolean hasMain = pm.getLaunchIntentForPackage(appInfo.packageName) != null;
                if (!hasMain) continue;
                if (appInfo.packageName.equals("com.braritro.searchbox")) continue;
                array.add(new AppInfo(packageInfo, appInfo.loadLabel(pm).toString(), hasMain));
            }
            try {
                // The scan is saved and read back. The stored list replaces the scan when it is
                // non-empty, and if any DAO step throws, the freshly scanned list is used.
                AppInfoDao.getInstance(appContext).markAllUnavailable();
                AppInfoDao.getInstance(appContext).saveAll(array);//直接保存
                List<AppInfo> stored = AppInfoDao.getInstance(appContext).loadAvailable();
                if (stored.size() != 0) array = stored;
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppUtils.clearSearchRecords(array);
            return array;
        }


        @Override
        protected void onPostExecute(List<AppInfo> items) {
            ItemFilter.setAppItems(items);
            appFilter.filterSorted(filterText);
        }
    }


    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "names" extra is the tag and "messages" the payload. A missing extra makes the
            // broadcast a no-op.
            if (action.equals("com.braritro.searchbox.action.widget.COMMAND")) {
                String tag = intent.getStringExtra("names");
                String details = intent.getStringExtra("messages");
                if (tag == null || details == null) return;
                if (tag.equals("inputNum")) {
                    // Digit codes: 0 to 9 append, so 4 then 2 gives "42"; -1 clears; -2 opens
                    // MainActivity with the current text as "filterText". Other values change
                    // nothing but are still logged.
                    int num = Integer.parseInt(details);
                    if (num == -1) {
                        filterText = "";
                        appFilter.filter(filterText);
                    } else if (num <= 9 && num >= 0) {
                        filterText += num;
                        appFilter.filter(filterText);
                    } else if (num == -2) {
                        Intent callIntent = new Intent(WidgetService.this, MainActivity.class);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        callIntent.putExtra("filterText", filterText);
                        startActivity(callIntent);
                    }
                    AppUtils.logDebug("nameFilter is " + filterText);
                } else if (tag.equals("package")) {
                    // Items are looked up by the key tag + ":" + payload, for example "package:"
                    // followed by a package name.
                    AppInfo item = (AppInfo) appFilter.findItem(tag + ":" + details);
                    AppUtils.saveSearchRecord(context, item, filterText);
                    AppLinkActivity.start(WidgetService.this, item.packageName);
                    // Two seconds after the launch, the filter is cleared and the full sorted list
                    // shown again. This runs on the handler's thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            filterText = "";
                            appFilter.filterSorted(filterText);
                        }
                    }, 2000);
                } else if (tag.equals("contact")) {
                    Contact contact = (Contact) appFilter.findItem(tag + ":" + details);
                    AppUtils.saveContactRecord(context, contact, filterText);
                    AppLauncher.launchContactById(context, contact.contactId);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            filterText = "";
                            appFilter.filterSorted(filterText);
                        }
                    }, 2000);
                } else if (tag.equals("command")) {
                    // loadApps reloads only when the shared app list is empty. With a list already
                    // present, "refresh" just re-filters it.
                    if (details.equals("refresh")) {
                        loadApps();
                    }
                }
            }
        }
    }


    private void loadApps() {
        // Contacts are loaded here only when apps come from the database, and only if
        // "shouldLoadContacts" is on (default true).
        if (SearchFilter.getAppItems() == null || SearchFilter.getAppItems().size() == 0) {
            List<AppInfo> stored = AppInfoDao.getInstance(appContext).loadAvailable();//先尝试从本地读取数据。
            if (stored.size() == 0) {
                new AppLoadTask().execute();//如果读取不到，则启动异步后台刷新
            } else {
                SearchFilter.setAppItems(stored);
                if (prefs.getBoolean("shouldLoadContacts", true))
                    SearchFilter.setContactItems(ContactDao.getInstance(appContext).getAllContacts());
            }
        }
        // Filters right away even when a scan is pending. AppLoadTask.onPostExecute filters again
        // once the scan completes.
        appFilter.filterSorted("");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppUtils.logDebug("WidgetService onCreate");
        super.onCreate();

        appContext = getApplicationContext();
        // The guard stops the service from registering with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction("com.braritro.searchbox.action.widget.COMMAND");
        commandReceiver = new CommandReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, cmdFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, cmdFilter);
        }

        appFilter = new ItemFilter(appContext);
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Bound to the looper of the thread running onCreate, which is the main thread for a
        // service. It is used for the delayed filter resets.
        handler = new Handler(Looper.myLooper());

        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        EventBus.getDefault().unregister(this);
        AppInfoDao.getInstance(appContext).closeDatabase();
        unregisterReceiver(commandReceiver);
    }

    /**
     * EventBus delivers AppUpdateEvent here by the onEvent method name.
     */
    public void onEvent(AppUpdateEvent event) {
        AppUtils.logDebug("onEvent AppUpdateEvent: WidgetService ");
        filterText = "";
        appFilter.filter(filterText);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command runs loadApps, which re-filters even when no reload is needed.
        loadApps();
        return super.onStartCommand(intent, flags, startId);
    }
}
