/*
 * Hosts a floating search window that filters installed apps and phone contacts as the user types,
 * on either the system keyboard or an on-screen T9 number pad, and launches the chosen item. On
 * startup, onCreate reads preferences, sizes the window and builds the views. It then shows the
 * apps and contacts stored in the database, and a chain of background tasks rescans packages,
 * caches icons and syncs contacts. Each task starts the next from its onPostExecute. Swipe
 * gestures fade the window and send the task to the back instead of finishing it. Settings changes
 * come back through onActivityResult and are re-applied in place.
 */
package com.braritro.searchbox.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.braritro.searchbox.R;
import com.braritro.searchbox.adapter.AppListAdapter;
import com.braritro.searchbox.service.WidgetService;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDao;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.ContactDao;
import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.touch.TouchTranslationHelper;
import com.braritro.searchbox.util.AppLauncher;
import com.braritro.searchbox.util.AppUtils;
import com.braritro.searchbox.util.Config;
import com.braritro.searchbox.util.Events;
import com.braritro.searchbox.util.IconUtils;
import com.braritro.searchbox.util.PackageHelper;
import com.braritro.searchbox.util.PicassoManager;
import com.braritro.searchbox.util.ScreenInfo;
import com.braritro.searchbox.util.ThemeColors;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends Activity implements AppListAdapter.OnItemActionListener {

    /**
     * Only public static flags shared with other classes; shouldFinish is consumed once by
     * onResume, and zeroContactEnabled mirrors the "zeroContact" preference each time preferences
     * are read.
     */
    public static boolean notificationHasStatusBarIcon = true;
    public static boolean shouldFinish = false;
    public static boolean zeroContactEnabled = false;
    public static boolean notificationPosted;
    /**
     * Set by LocaleReceiver and cleared after a package rescan, so the next onResume reloads app
     * labels in the new language.
     */
    private boolean localeChanged = false;
    /**
     * True when the on-screen number pad replaces the system keyboard; it decides input type,
     * soft-input mode, window gravity and which touch gestures apply.
     */
    private boolean useT9Keyboard = false;
    /**
     * Enables the large-contact fade-and-hide gesture in setupRecyclerTouch.
     */
    private boolean useThumb = false;
    private boolean loadContacts = true;
    /**
     * True when the stored versionCode is lower than the installed one, which makes loadDatabase
     * skip the cached list and run a full scan with a progress dialog.
     */
    private boolean needsAppScan = false;
    private boolean vibrateOnKey;
    /**
     * One-shot marker that text came from a "filterText" intent extra, so the next onResume keeps
     * it instead of clearing the field.
     */
    private boolean hasFilterText = false;

    /**
     * Content size in dp, not pixels; computed by updateLayoutSize and read by updateLayoutManager
     * to pick the grid column count.
     */
    private int contentHeight;
    private int contentWidth;

    private AppListAdapter adapter;
    private Button searchButton;
    private Context context;
    private EditText searchInput;
    private LinearLayout keyboardLayout;
    private LinearLayout mainLayout;
    private LinearLayout searchLayout;
    private LocaleReceiver localeReceiver;
    private RecyclerView recyclerView;
    private ScreenInfo screenMetrics;
    private SharedPreferences preferences;
    private String query;
    private TouchTranslationHelper touchDispatcher;
    private WindowManager.LayoutParams windowParams;

    /**
     * Opens the adapter item at position: an app through its launch intent, a contact through its
     * id. It then records the query against the item so later searches can rank it. Apps with no
     * launch intent open nothing and record nothing, but the window still moves to the back in
     * every case.
     */
    @Override
    public void launchItem(int position) {
        SearchItem item = adapter.getItems().get(position);

        if (item instanceof AppInfo) {
            AppInfo app = (AppInfo) item;

            String packageName = app.packageName;
            // A disabled package has to be re-enabled before the package manager can return a
            // launch intent for it.
            if (PackageHelper.isDisabled(getPackageManager(), packageName)) {
                PackageHelper.enablePackage(getPackageManager(), packageName);
            }

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            AppUtils.logDebug("MainActivity: try to launch App, AppInfo：" + app.toString() + " , position : " + position);
            if (launchIntent != null) {
                AppUtils.hideSoftInput(context, searchInput);

                // A failed start only shows a toast; the search record below is still saved
                // because it sits outside the try.
                try {
                    startActivity(launchIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_fail_to_launch), Toast.LENGTH_SHORT).show();
                }
                AppUtils.saveSearchRecord(context, app, query);
            }
        } else if (item instanceof Contact) {
            Contact contact = (Contact) item;
            AppLauncher.launchContactById(this, contact.contactId);
            AppUtils.saveContactRecord(context, contact, query);
        }
        // Moving the task back keeps the activity alive, so the next open skips onCreate and only
        // runs onResume.
        moveTaskToBack(true);
    }

    @Override
    public void showItemMenu(final int position, final String packageName, final String appName, Drawable icon) {
        SearchItem item = adapter.getItems().get(position);

        if (item instanceof Contact) {
            AppLauncher.launchContactById(this, ((Contact) item).contactId);
            moveTaskToBack(true);
        } else if (item instanceof AppInfo) {
            final AppInfo app = (AppInfo) item;
            AlertDialog.Builder dialogBuilder = AppUtils.createThemedDialogBuilder(this, preferences);
            dialogBuilder.setIcon(icon);
            dialogBuilder.setTitle(appName);

            final String targetPackage = app.packageName;
            // If the package lookup fails, pkgInfo stays null and the full option list is shown.
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = getPackageManager().getPackageInfo(targetPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String[] options = context.getResources().getStringArray(R.array.dialog_message);

            // System apps can't be uninstalled, so the last option is dropped
            if (pkgInfo != null && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                // Copies all but the last entry, e.g. a 7-entry array becomes 6 entries, so the
                // last action can no longer be picked.
                String[] copy = new String[options.length - 1];
                for (int i = 0; i < copy.length; i++) {
                    copy[i] = options[i];
                }
                options = copy;
            }

            // A non-zero weight means the app is already pinned, so the first option becomes the
            // unpin action.
            if (app.weight != 0) {
                options[0] = getString(R.string.dialog_message_cancel_top);
            }

            dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Pinning gives the app a weight one above the highest rank so far,
                            // e.g. maxRank 5 gives the app 6 and raises maxRank to 6. The new
                            // value is stored through upsertLaunch.
                            if (app.weight == 0) {
                                AppInfo.maxRank++;
                                app.weight = AppInfo.maxRank;
                                AppInfoDao.getInstance(context).upsertLaunch(app);
                                Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_top) + " " + getString(R.string.succeed), Toast.LENGTH_SHORT).show();
                            } else {
                                // Unpinning sets the weight back to 0 and stores it;
                                // notifyDataChanged below lets the adapter re-sort in both cases.
                                app.weight = 0;
                                AppInfoDao.getInstance(context).upsertLaunch(app);
                                Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_cancel_top) + " " + getString(R.string.succeed), Toast.LENGTH_SHORT).show();
                            }
                            adapter.notifyDataChanged();
                            break;
                        case 1:
                            AppLauncher.openAppSettings(MainActivity.this, targetPackage);
                            break;
                        case 2:
                            AppLauncher.openMarketDetails(MainActivity.this, targetPackage);
                            break;
                        case 3:
                            AppLauncher.uninstallPackage(MainActivity.this, targetPackage);
                            break;
                        case 4:
                            AppLauncher.openCoolApkAppView(MainActivity.this, targetPackage);
                            break;
                        case 5:
                            AppLauncher.shareApk(MainActivity.this, targetPackage, appName);
                            break;
                        case 6:
                            AppLauncher.shareToCoolApk(MainActivity.this, targetPackage);
                            break;
                    }
                }
            });

            AlertDialog menu = dialogBuilder.create();
            menu.show();
            // The dialog width is set on the shown window to three quarters of the screen width,
            // e.g. 1080 px gives 810 px.
            WindowManager.LayoutParams lp = menu.getWindow().getAttributes();
            lp.width = new ScreenInfo(this).widthPixels * 3 / 4;
            menu.getWindow().setAttributes(lp);
            menu.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Colors the main views for the "theme" preference. "auto" picks the dark palette when the
     * current hour is below 7 or above 19, e.g. 6 or 20, and the light one otherwise. It does
     * nothing when ThemeColors.appliedTheme already equals the stored theme. The chosen colors are
     * also stored in ThemeColors for other code to read.
     */
    public void applyTheme(Activity activity, SharedPreferences prefs) {
        String theme = prefs.getString("theme", "auto");
        if (TextUtils.equals(ThemeColors.appliedTheme, theme)) {
            return;
        }

        int backgroundColor = activity.getResources().getColor(R.color.background_light);
        int colorLine = activity.getResources().getColor(R.color.line_light);
        if (theme.equals("darkTheme") || (theme.equals("auto") && (AppUtils.getCurrentHour() < 7 || AppUtils.getCurrentHour() > 19))) {
            backgroundColor = activity.getResources().getColor(R.color.background_dark);
            colorLine = activity.getResources().getColor(R.color.line_dark);
        }
        mainLayout.setBackgroundColor(backgroundColor);
        keyboardLayout.setBackgroundColor(backgroundColor);
        // The view with id "view" takes the line color, unlike the other views, which take the
        // background color.
        activity.findViewById(R.id.view).setBackgroundColor(colorLine);
        activity.findViewById(R.id.searchLayout).setBackgroundColor(backgroundColor);
        recyclerView.setBackgroundColor(backgroundColor);
        ThemeColors.lineColor = colorLine;
        ThemeColors.backgroundColor = backgroundColor;
    }

    @Override
    public void onListScrolled(int firstVisiblePosition) {
        if (firstVisiblePosition == 0) {
            if (!useT9Keyboard && !TextUtils.isEmpty(query)) {
                searchLayout.setVisibility(View.VISIBLE);
                searchButton.setText(getString(R.string.button_search) + " '" + query + "'");
            }
        } else if (firstVisiblePosition > 0) {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                searchLayout.setVisibility(View.INVISIBLE);
            }
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through the helper first, so it can drag keyboardLayout before the
        // normal view dispatch sees the event.
        touchDispatcher.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Re-applies settings after SettingActivity returns; nothing happens for other request
        // codes or results.
        super.onActivityResult(requestCode, resultCode, intent);
        // 456 is the request code of the settings launch in initViews.
        if (requestCode == 456 && resultCode == SettingActivity.RESULT_SETTINGS) {
            useT9Keyboard = preferences.getBoolean("keyboard", false);
            if (useT9Keyboard) {
                // TYPE_NULL stops the system keyboard from opening for the field, so only the
                // number pad types into it.
                searchInput.setInputType(InputType.TYPE_NULL);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // Size first, then layout manager, because the grid column count reads the
            // contentWidth that updateLayoutSize computes.
            updateLayoutSize();
            updateLayoutManager();
            useThumb = preferences.getBoolean("shouldUseThumb", false);
            vibrateOnKey = preferences.getBoolean("T9Vibrate", true);
            zeroContactEnabled = preferences.getBoolean("zeroContact", false);
            // The current sortOrder is the default, so a missing or non-numeric value leaves the
            // order unchanged.
            String sort = preferences.getString("order", AppInfo.sortOrder + "");
            try {
                AppInfo.sortOrder = Integer.parseInt(sort);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            adapter.notifyDataChanged();
            if (intent.getBooleanExtra("layoutMode", false)) {
                // A layout-mode change gets a fresh adapter bound to the RecyclerView; it is
                // created the same way initViews creates the first one.
                adapter = new AppListAdapter(context, new ArrayList<SearchItem>());
                adapter.setOnItemActionListener(this);
                recyclerView.setAdapter(adapter);
                adapter.filter("");
            }
            if (intent.getBooleanExtra("shouldLoadContacts", false)) {
                loadContacts = preferences.getBoolean("shouldLoadContacts", true);
                if (loadContacts) {
                    // Stored contacts are shown right away, then ContactsLoadTask re-reads the
                    // system contacts and replaces them.
                    try {
                        List<Contact> contacts = ContactDao.getInstance(context).getAllContacts();
                        adapter.setContacts(contacts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new ContactsLoadTask().execute();
                } else {
                    // Turning the preference off empties the contact list in the adapter but
                    // leaves the stored contacts in place.
                    adapter.setContacts(new ArrayList<Contact>());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug("MainActivity.onCreate");
        setContentView(R.layout.activity_app_list);
        initPreferences();
        updateLayoutSize();
        initViews();
        updateLayoutManager();
        applyTheme(this, preferences);
        AppUtils.applyFastLaunchMode(this, preferences);
        loadDatabase();
        registerLocaleReceiver();
        EventBus.getDefault().register(this);
        // Created after initViews because the helper needs keyboardLayout.
        touchDispatcher = new TouchTranslationHelper(keyboardLayout);
        touchDispatcher.setInterceptor(new TouchTranslationHelper.TouchInterceptor() {
            @Override
            public boolean shouldIntercept(MotionEvent event) {
                // Returns false only when T9 is on and the touch lies vertically between the
                // search field and the keyboard; every other touch is intercepted.
                return !useT9Keyboard || !(event.getY() > searchInput.getY()) || !(event.getY() < keyboardLayout.getY());
            }
        });
        touchDispatcher.setTranslationBounds(new TouchTranslationHelper.TranslationBounds() {
            @Override
            public float getMinTranslation(View view) {
                // The keyboard can be dragged from its resting place down by at most its own
                // height, which slides it out of view.
                return 0f;
            }

            @Override
            public float getMaxTranslation(View view) {
                return keyboardLayout.getHeight();
            }
        });
        // Text passed in the launch intent pre-fills the search and moves the cursor past it, e.g.
        // "ab" with selection start 0 gives position 2.
        String message = getIntent().getStringExtra("filterText");
        if (message != null) {
            hasFilterText = true;
            searchInput.setText(message);
            int selectionStart = Selection.getSelectionStart(searchInput.getText());
            Selection.setSelection(searchInput.getEditableText(), selectionStart + message.length());
        }

        // READ_CONTACTS is requested at runtime; a denial clears loadContacts, so the later task
        // chain never starts ContactsLoadTask.
        AndPermission.with(this).runtime().permission("android.permission.READ_CONTACTS").onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                loadContacts = false;
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: the locale receiver, the EventBus registration, the
        // shared Picasso instance and both DAO databases.
        AppUtils.logDebug("MainActivity.onDestroy");
        super.onDestroy();
        unregisterLocaleReceiver();
        EventBus.getDefault().unregister(this);
        if (PicassoManager.getPicasso() != null) {
            PicassoManager.release();
        }
        AppInfoDao.getInstance(context).closeDatabase();
        ContactDao.getInstance(context).close();
    }


    /**
     * Called by EventBus for AppUpdateEvent because of its onEvent name and parameter type.
     * Clearing the text already refilters through the watcher; the explicit filter call uses the
     * query the watcher just set.
     */
    public void onEvent(Events.AppUpdateEvent event) {
        AppUtils.logDebug("MainActivity.onEvent AppUpdateEvent: " + WidgetService.isRunning);
        searchInput.setText("");
        adapter.filter(query);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back moves the task behind others instead of destroying the activity, so the window can
        // reopen quickly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String message = intent.getStringExtra("filterText");
        if (message != null) {
            hasFilterText = true;
            searchInput.setText(message);
            int selectionStart = Selection.getSelectionStart(searchInput.getText());
            Selection.setSelection(searchInput.getEditableText(), selectionStart + message.length());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logDebug("MainActivity.onPause");
        StatService.onPause(this);
        // Hides the keyboard whenever the window leaves the screen, so it does not stay open over
        // other apps.
        AppUtils.hideSoftInput(context, searchInput);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logDebug("MainActivity.onResume");
        // Another component can set the static flag; the next resume then finishes the activity
        // and skips the rest of the setup.
        if (shouldFinish) {
            shouldFinish = false;
            finish();
            return;
        }
        StatService.onResume(this);
        applyTheme(this, preferences);
        // Runs on every return to the screen because the window is reused after moveTaskToBack
        // instead of being recreated.
        adapter.notifyDataChanged();
        if (!hasFilterText) {
            searchInput.setText("");
        } else {
            hasFilterText = false;
        }
        // Restores full opacity in case a swipe gesture faded the window before it was sent back.
        mainLayout.setAlpha(1f);
        windowParams.alpha = 1f;
        getWindow().setAttributes(windowParams);
        if (preferences.getBoolean("showHints", true)) {
            String[] hints = getResources().getStringArray(R.array.hints);
            // Picks a random hint from the array each time, e.g. index 0 to 4 for a 5-entry array.
            int pos = (new Random()).nextInt(hints.length);
            searchInput.setHint(hints[pos]);
        } else {
            searchInput.setHint("");
        }
        if (useT9Keyboard) {
            keyboardLayout.setVisibility(View.VISIBLE);
            searchInput.setInputType(InputType.TYPE_NULL);
            // Resets any drag offset left by the touch helper, so the pad reappears in its resting
            // place.
            keyboardLayout.setTranslationY(0);
        } else {
            searchInput.requestFocus();
            keyboardLayout.setVisibility(View.INVISIBLE);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
            AppUtils.toggleSoftInput(context);
        }

        if (localeChanged) {
            // A locale change happened while the window was away, so installed apps are rescanned
            // to reload their labels.
            startAppLoad(false);
        }
    }

    /**
     * Reads every preference the activity needs into fields and statics, and sets the window's
     * soft-input mode for the chosen keyboard. It must run first in onCreate because the other
     * setup methods read preferences and screenMetrics.
     */
    private void initPreferences() {
        context = getApplicationContext();
        windowParams = getWindow().getAttributes();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored versionCode lower than the installed one, including the default 0 on first run,
        // forces a full package scan.
        if (preferences.getInt("versionCode", 0) < AppUtils.getPackageInfo(context, getPackageName()).versionCode) {
            needsAppScan = true;
        }
        loadContacts = preferences.getBoolean("shouldLoadContacts", true);
        useT9Keyboard = preferences.getBoolean("keyboard", false);
        useThumb = preferences.getBoolean("shouldUseThumb", false);
        vibrateOnKey = preferences.getBoolean("T9Vibrate", true);
        zeroContactEnabled = preferences.getBoolean("zeroContact", false);
        try {
            AppInfo.sortOrder = Integer.parseInt(preferences.getString("order", AppInfo.sortOrder + ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Config.debug is a global switch that other code reads for debug output.
        Config.debug = preferences.getBoolean("exampleUser", false);
        screenMetrics = new ScreenInfo(this.context);
        PicassoManager.init(context);
        if (!useT9Keyboard) {
            // Reports which keyboard type is in use to StatService as a counted event.
            StatService.onEvent(context, "keyboard type", "全键盘", 1);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            StatService.onEvent(context, "keyboard type", "T9 键盘", 1);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Deletes the whole cache directory when the last stored time is at least a day away,
     * 86,400,000 ms, in either direction. The stored time is replaced on every call. The default
     * of one day ago makes the first run clean. Example: stored 09:00 and now 10:00 the next day
     * is 25 hours, so the cache is cleared.
     */
    private void cleanIconCacheIfStale() {
        long lastCacheTime = preferences.getLong("iconCachedTime", System.currentTimeMillis() - 24L*60*60*1000);
        Calendar lastCacheCalendar = Calendar.getInstance();
        lastCacheCalendar.setTimeInMillis(lastCacheTime);
        long currentTimeMillis = System.currentTimeMillis();
        if (Math.abs(lastCacheTime - currentTimeMillis) >= 24L*60*60*1000) {
            AppUtils.deleteAllFiles(getCacheDir());
            String lastCacheTimeString = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(lastCacheCalendar.getTime());
            AppUtils.logDebug("MainActivity: cleaning icon cache " + lastCacheTimeString);
        }
        preferences.edit().putLong("iconCachedTime", currentTimeMillis).apply();
    }

    /**
     * When no rescan is forced, apps and contacts are read from the database on a worker thread
     * and shown at once. A rescan without a progress dialog still follows to catch package
     * changes. Otherwise a rescan with a progress dialog is the only load.
     */
    private void loadDatabase() {
        if (!needsAppScan) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<AppInfo> apps = new ArrayList<>();
                    try {
                        apps = AppInfoDao.getInstance(context).loadAvailable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppUtils.clearSearchRecords(apps);
                    List<Contact> contacts = new ArrayList<>();
                    if (loadContacts) {
                        try {
                            contacts = ContactDao.getInstance(context).getAllContacts();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    final List<AppInfo> finalApps = apps;
                    final List<Contact> finalContacts = contacts;
                    // Adapter and view changes must run on the UI thread; startAppLoad runs here
                    // as well because AsyncTask has to be started from that thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.updateItems(finalApps, finalContacts);
                            searchInput.setFocusable(true);
                            searchInput.requestFocus();
                            startAppLoad(false);
                        }
                    });
                }
            }).start();
            AppUtils.logDebug("MainActivity: DataBase loaded");
        } else {
            startAppLoad(true);
        }
    }

    private void initViews() {
        findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(MainActivity.this, SettingActivity.class);
               // The request code 456 is matched in onActivityResult to re-apply settings.
               startActivityForResult(intent, 456);
            }
        });
        ImageButton button = (ImageButton) findViewById(R.id.button_keyboard);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the full keyboard and the T9 pad, changing the input type, the
                // soft-input mode and the window placement to match.
                if (useT9Keyboard) {
                    useT9Keyboard = false;
                    searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    keyboardLayout.setVisibility(View.INVISIBLE);
                    updateLayoutSize();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    AppUtils.toggleSoftInput(context);
                } else {
                    useT9Keyboard = true;
                    searchInput.setInputType(InputType.TYPE_NULL);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    updateLayoutSize();
                    keyboardLayout.setVisibility(View.VISIBLE);
                    AppUtils.hideSoftInput(context, searchInput);
                }
            }
        });
        searchInput = (EditText) findViewById(R.id.edit_view);
        // Swiping down on the search field fades the window and sends the task to the back
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            // A swipe threshold of one eighth of the screen height, e.g. 1920 px gives 240 px.
            int swipeThreshold = screenMetrics.heightPixels / 8;
            float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float alpha = 1.0f;
                switch (event.getAction()) {
                    // Records where the finger went down; returning false lets the EditText keep
                    // its normal touch handling.
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getRawY();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Fades the window in proportion to the downward drag, e.g. 120 px of a
                        // 240 px threshold gives alpha 0.5.
                        alpha = 1.0f - AppUtils.clampFloat((event.getRawY() - startY) / swipeThreshold, alpha, 0.0f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing past the threshold sends the window back without restoring
                        // opacity; a shorter release falls through with alpha 1.0 and restores it.
                        if (event.getRawY() - startY > swipeThreshold) {
                            moveTaskToBack(true);
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                mainLayout.setAlpha(alpha);
                windowParams.alpha = alpha;
                getWindow().setAttributes(windowParams);
                return false;
            }
        });

        // Only sets a random hint at startup; onResume picks a new one each time the window
        // returns.
        if (preferences.getBoolean("showHints", true)) {
            String[] hints = getResources().getStringArray(R.array.hints);
            int pos = (new Random()).nextInt(hints.length);
            searchInput.setHint(hints[pos]);
        }
        TextWatcher searchFilter = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change, including programmatic setText calls from the number pad and the
                // clear paths, refilters the adapter and updates query.
                query = searchInput.getText().toString();
                adapter.filter(query);
            }
        };
        searchInput.addTextChangedListener(searchFilter);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new AppListAdapter(context, new ArrayList<SearchItem>());
        adapter.setOnItemActionListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        keyboardLayout = (LinearLayout) findViewById(R.id.keyboard);
        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        searchButton = (Button) findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button sends the current query to an external app search.
                AppLauncher.searchCoolApk(MainActivity.this, query);
            }
        });
        setupNumberPad();
        setupRecyclerTouch();
    }

    private void registerLocaleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        localeReceiver = new LocaleReceiver();
        registerReceiver(localeReceiver, intentFilter);
    }

    private void setupNumberPad() {
        // One listener handles both clicks and swipe gestures for every pad key.
        final NumberPadListener numberPadListener = new NumberPadListener();
        for (int id : new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.back, R.id.zero, R.id.del}) {
            findViewById(id).setOnClickListener(numberPadListener);
            findViewById(id).setOnTouchListener(numberPadListener);
        }
        findViewById(R.id.del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on delete clears the whole query.
                searchInput.setText("");
                return false;
            }
        });
    }

    private void setupRecyclerTouch() {
        // Vertical drags on the list show or hide the search bar; a thumb-sized drag fades and hides the window
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            boolean active;
            float startY;
            float lastY;
            float currentY;
            float deltaY;
            boolean moved = false;
            int swipeThreshold = screenMetrics.heightPixels / 8;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // lastY is set only on down and reset to 0 on up, so deltaY below measures
                        // distance from the touch start and not between moves.
                        lastY = event.getRawY();
                        startY = lastY;
                        moved = false;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentY = event.getRawY();
                        deltaY = currentY - lastY;
                        // A zero lastY means no down event was seen for this gesture, so the first
                        // move becomes the start point.
                        if (lastY == 0) {
                            lastY = currentY;
                            startY = currentY;
                            moved = false;
                            break;
                        }
                        // A touch with a large contact area counts as a thumb. It fades the window
                        // by distance over one eighth of the screen height and sends the task back
                        // once the drag passes that threshold. moved makes that happen only once
                        // per gesture.
                        if (useThumb && event.getSize() > 0.3) {
                            float alpha = 1.0f - AppUtils.clampFloat((event.getRawY() - lastY) / swipeThreshold, 1.0f, 0.0f);
                            mainLayout.setAlpha(alpha);
                            windowParams.alpha = alpha;
                            getWindow().setAttributes(windowParams);
                            if ((currentY - startY) > swipeThreshold && !moved) {
                                moveTaskToBack(true);
                                moved = true;
                                return true;
                            }
                        }
                        ObjectAnimator animator;
                        // Dragging up by more than 50 px slides a visible search bar up out of
                        // view and hides it when the animation ends.
                        if (deltaY < -50) {
                            if (searchLayout.getVisibility() == View.VISIBLE) {
                                animator = ObjectAnimator.ofFloat(searchLayout, "translationY", 0, -searchLayout.getMeasuredHeight());
                                animator.addListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        searchLayout.setVisibility(View.INVISIBLE);
                                    }
                                });
                            } else {
                                break;
                            }
                        } else if (deltaY > 50 && !recyclerView.canScrollVertically(-1) && !TextUtils.isEmpty(query) && !useT9Keyboard && searchLayout.getVisibility() == View.INVISIBLE) {
                            searchLayout.setVisibility(View.VISIBLE);
                            searchButton.setText(getString(R.string.button_search) + " '" + query + "'");
                            animator = ObjectAnimator.ofFloat(searchLayout, "translationY", -searchLayout.getMeasuredHeight(), 0);
                        } else {
                            break;
                        }
                        animator.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger always restores full opacity and clears the gesture
                        // state; returning false lets the RecyclerView still scroll.
                        windowParams.alpha = 1;
                        getWindow().setAttributes(windowParams);
                        mainLayout.setAlpha(1);
                        moved = false;
                        active = false;
                        lastY = 0;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The flag decides whether AppLoadTask shows a blocking progress dialog during the scan.
     */
    private void startAppLoad(Boolean shouldShowProgressBar) {
        new AppLoadTask(shouldShowProgressBar).execute();
    }

    private void unregisterLocaleReceiver() {
        try {
            // Wrapped because unregistering a receiver that is not registered throws.
            unregisterReceiver(localeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLayoutManager() {
        // A missing or non-numeric value falls back to the grid layout.
        String layoutModeString = preferences.getString("layoutMode", "3");
        int layoutMode = AppInfo.LAYOUT_GRID_NO_PACKAGE_NAME;
        try {
            layoutMode = Integer.parseInt(layoutModeString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        AppInfo.defaultLayout = layoutMode;
        switch (AppInfo.defaultLayout) {
            case AppInfo.LAYOUT_VERTICAL_WITH_PACKAGE_NAME:
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
                break;
            default:
                // Any mode other than the two vertical ones uses a grid with one column per 80 dp
                // of content width, e.g. 309 dp gives 3. Widths under 72 dp get 1 column.
                recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), (contentWidth / 72) != 0 ? (contentWidth / 80) : 1));
                break;
            case AppInfo.LAYOUT_VERTICAL_NO_PACKAGE_NAME:
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
                break;
        }
    }

    /**
     * Sizes and places the window from the width and height percentage preferences and stores the
     * content size in dp. With the T9 pad the window sits at the bottom, offset by the unused
     * percentage. For example, with a 1920 px screen and a height of 60 percent, y is 40 * 1920 /
     * 100 = 768 px. The full keyboard centers the window with no offset.
     */
    private void updateLayoutSize() {
        int screenWidth = screenMetrics.widthPixels;
        int screenHeight = screenMetrics.heightPixels;
        float density = screenMetrics.density;
        int screenWidthDp = (int) (screenWidth / density);
        int screenHeightDp = (int) (screenHeight / density);

        int widthPercentage = preferences.getInt("widthPercentage", 86);
        int highPercentage = preferences.getInt("highPercentage", 50);

        // The width percentage is clamped with bounds 90 and 70 and saved back, so the stored
        // value stays within the accepted range.
        widthPercentage = AppUtils.clampInt(widthPercentage, 90, 70);
        preferences.edit().putInt("widthPercentage", widthPercentage).apply();
        preferences.edit().putInt("highPercentage", highPercentage).apply();

        if (useT9Keyboard) {
            highPercentage = AppUtils.clampInt(highPercentage, 90, 57);
            getWindow().setGravity(Gravity.BOTTOM);
            windowParams.y = (100 - highPercentage) * screenHeight / 100;
        } else {
            highPercentage = AppUtils.clampInt(highPercentage, 90, 40);
            getWindow().setGravity(Gravity.CENTER);
            windowParams.y = 0;
        }
        getWindow().setAttributes(windowParams);

        // Example: a 1080 x 1920 px screen at density 3 is 360 x 640 dp, and 86 and 50 percent
        // give 309 x 320 dp. That is set as 927 x 960 px below.
        contentWidth = screenWidthDp * widthPercentage / 100;
        contentHeight = screenHeightDp * highPercentage / 100;

        // mainLayout is first assigned here, which is why onCreate calls this before applyTheme
        // and initViews.
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (contentWidth * density), (int) (contentHeight * density)));
    }

    /**
     * Rescans installed packages in the background and syncs them into the app table. It then
     * refreshes the adapter and starts icon caching, which in turn starts the contact sync.
     */
    private class AppLoadTask extends AsyncTask<Void, String, List<AppInfo>> {
        private ProgressDialog progressDialog;
        private Boolean showProgress;

        public AppLoadTask(Boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            AppUtils.logDebug("MainActivity: doInBackground is loading apps");
            List<AppInfo> appInfoList = new ArrayList<>();
            PackageManager pm = getPackageManager();
            // Flag 0 returns basic package info including applicationInfo for each installed
            // package.
            List<PackageInfo> appInfoPkgs = pm.getInstalledPackages(0);
            if (progressDialog != null) {
                progressDialog.setMax(appInfoPkgs.size());
            }

            // The progress counter counts every package, e.g. 150 packages move it from 1 to 150
            // whether or not each is listed.
            int num = 1;
            for (PackageInfo packageInfo : appInfoPkgs) {
                if (progressDialog != null) {
                    progressDialog.setProgress(num);
                    num++;
                }
                ApplicationInfo info = packageInfo.applicationInfo;
                if (info == null) {
                    continue;
                }
                // Lists launchable apps and disabled ones, which launchItem re-enables before
                // starting them, and leaves out this app's own package.
                if ((pm.getLaunchIntentForPackage(info.packageName) != null || PackageHelper.isDisabled(pm, info.packageName)) && !info.packageName.equals("com.braritro.searchbox")) {
                    if (progressDialog != null) {
                        String progress = getString(R.string.dialog_loading) + "\n" + info.loadLabel(pm).toString();
                        publishProgress(progress);
                    }
                    // The last constructor argument records whether the package has a launch
                    // intent right now.
                    appInfoList.add(new AppInfo(packageInfo, info.loadLabel(pm).toString(), pm.getLaunchIntentForPackage(info.packageName) != null));
                }
            }
            try {
                // Marks every stored app unavailable, then saves the scan, which presumably marks
                // the found ones available. The result is reloaded from the table so stored
                // weights are kept. An empty result or an exception keeps the freshly scanned
                // list.
                AppInfoDao.getInstance(context).markAllUnavailable();
                AppInfoDao.getInstance(context).saveAll(appInfoList);
                List<AppInfo> latest = AppInfoDao.getInstance(context).loadAvailable();
                if (latest.size() != 0) {
                    appInfoList = latest;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppUtils.clearSearchRecords(appInfoList);
            return appInfoList;
        }

        @Override
        protected void onPostExecute(List<AppInfo> apps) {
            if (adapter != null) {
                adapter.setApps(apps);
                adapter.filter(query);
            }
            // Saving the installed versionCode stops the next start from forcing a progress-dialog
            // scan.
            MainActivity.this.needsAppScan = false;
            PackageInfo packageInfo = AppUtils.getPackageInfo(context, getPackageName());
            preferences.edit().putInt("versionCode", packageInfo.versionCode).apply();
            localeChanged = false;
            cleanIconCacheIfStale();
            // The icon task starts only after the app list is final, and it starts the contact
            // sync when it ends.
            new IconCacheTask(apps).execute();
            AppUtils.logDebug("MainActivity：onPostExecute done");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Only the forced rescan shows a dialog; the dialog cannot be cancelled, so it blocks
            // the window until the scan ends.
            if (showProgress) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage(getString(R.string.dialog_loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (progressDialog != null) {
                // Shows the label of the app being loaded, published from doInBackground.
                progressDialog.setMessage(progress[0]);
            }
        }
    }

    /**
     * Saves each app icon as a PNG named after the package in the cache directory, skipping files
     * already there. After a stale-cache clean that means every icon is written again. It then
     * starts the contact sync if contacts are enabled.
     */
    private class IconCacheTask extends AsyncTask<Void, Void, Void> {
        List<AppInfo> apps;

        public IconCacheTask(List<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (AppInfo app : apps) {
                File file = new File(context.getCacheDir(), app.packageName + ".png");
                if (!file.exists()) {
                    try {
                        Bitmap bitmap = IconUtils.loadIcon(getApplicationContext(), app.packageName);
                        IconUtils.saveIcon(context, app.packageName, bitmap, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (loadContacts) {
                new ContactsLoadTask().execute();
            }
        }
    }

    private class ContactsLoadTask extends AsyncTask<Void, Void, List<Contact>> {

        @Override
        protected List<Contact> doInBackground(Void... params) {
            List<Contact> contacts = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                if (cursor == null) {
                    return contacts;
                }
                while (cursor.moveToNext()) {

                    String contactHasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is "1" for contacts with at least one number; the others
                    // are skipped.
                    if (!contactHasPhoneNumber.equals("1")) {
                        continue;
                    }

                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    Cursor rawContactsCursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                            null, ContactsContract.RawContacts.CONTACT_ID + " =  ?", new String[]{id}, null);

                    String version = "0";
                    if (rawContactsCursor == null) {
                        continue;
                    }
                    // With several raw contacts, the version of the last row read is kept; it
                    // starts at "0".
                    while (rawContactsCursor.moveToNext()) {
                        version = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    }
                    rawContactsCursor.close();

                    String number = "";
                    Cursor nums = getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                                    null,
                                    null);
                    if (nums == null) {
                        continue;
                    }
                    // All numbers are joined with a trailing comma, e.g. two numbers give
                    // "123,456,".
                    while (nums.moveToNext()) {
                        number += nums.getString(nums.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)) + ",";
                    }

                    nums.close();

                    contacts.add(new Contact(id, name, number, version));
                }

                cursor.close();
            } catch (Exception e) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                e.printStackTrace();
                // A read that failed part-way syncs nothing, so no stored contact is deleted.
                return ContactDao.getInstance(context).getAllContacts();
            }

            try {
                // Syncs in three steps: clear the availability marks, insert the current read,
                // then delete every stored contact that stayed unmarked. Reloading afterwards
                // returns stored rows; an empty table or failure keeps the fresh list.
                ContactDao.getInstance(context).resetAvailability();
                ContactDao.getInstance(context).insertAll(contacts);
                ContactDao.getInstance(context).deleteUnavailable();
                List<Contact> latest = ContactDao.getInstance(context).getAllContacts();
                if (latest.size() != 0) {
                    contacts = latest;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return contacts;
        }

        @Override
        protected void onPostExecute(List<Contact> contacts) {
            if (adapter != null) {
                adapter.setContacts(contacts);
            }
        }
    }

    /**
     * Listens for system locale changes while the activity exists; onResume acts on the flag.
     */
    private class LocaleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    }

    /**
     * Handles the T9 pad: taps append a digit, delete or hide the pad, and vertical swipes on a
     * key act as shortcuts.
     */
    private class NumberPadListener implements View.OnClickListener, View.OnTouchListener {
        float touchStartY = 0;
        /**
         * One tenth of the screen height, computed in ints before widening, e.g. 1920 px gives
         * 192.
         */
        float swipeThreshold = screenMetrics.heightPixels / 10;

        @Override
        public void onClick(View v) {
            // Digits are always appended to the end of the query, and the cursor moves one past
            // its previous position.
            String q = query;
            int position = Selection.getSelectionStart(searchInput.getText());
            switch (v.getId()) {
                case R.id.one:
                    searchInput.setText(q + "1");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);
                    break;
                case R.id.two:
                    searchInput.setText(q + "2");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);
                    break;
                case R.id.three:
                    searchInput.setText(q + "3");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);
                    break;
                case R.id.four:
                    searchInput.setText(q + "4");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);
                    break;
                case R.id.five:
                    searchInput.setText(q + "5");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);
                    break;
                case R.id.six:
                    searchInput.setText(q + "6");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);

                    break;
                case R.id.seven:
                    searchInput.setText(q + "7");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);

                    break;
                case R.id.eight:
                    searchInput.setText(q + "8");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);

                    break;
                case R.id.nine:
                    searchInput.setText(q + "9");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);

                    break;
                case R.id.zero:
                    searchInput.setText(q + "0");
                    Selection.setSelection(searchInput.getEditableText(), position + 1);

                    break;
                case R.id.del:
                    // Deletes the character before the cursor when the query has more than one
                    // character. A query of 0 or 1 characters is cleared, e.g. "ab" with the
                    // cursor at 2 becomes "a".
                    if (q.length() > 1) {
                        if (position > 0) {
                            searchInput.setText(q.substring(0, position - 1) + q.substring(position));
                            Selection.setSelection(searchInput.getEditableText(), position - 1);
                        }
                    } else {
                        searchInput.setText("");
                    }
                    break;
                case R.id.back:
                    // Slides the pad down by its measured height and then hides it; the search
                    // field keeps TYPE_NULL.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(keyboardLayout, "translationY", 0, keyboardLayout.getMeasuredHeight());
                    animator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            keyboardLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                    animator.start();
                    break;
            }
            // Each pad tap gives a 25 ms vibration when the preference is on and the device has a
            // vibrator.
            if (vibrateOnKey) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(25);
                }
            }
        }

        // A vertical swipe on a digit key launches the item at that position; on delete it clears the input
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // A move with no recorded start falls through into the down case and records
                    // one.
                    if (touchStartY != 0) {
                        break;
                    }
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A vertical swipe longer than the threshold on digit key n launches list item
                    // n - 1 if the list holds at least n items. For example, a swipe on 3 with 5
                    // items launches index 2. Zero and back keep -1 and do nothing.
                    if (Math.abs(event.getRawY() - touchStartY) > swipeThreshold) {
                        int position = -1;
                        switch (view.getId()) {
                            case R.id.one:
                                position = 1;
                                break;
                            case R.id.two:
                                position = 2;
                                break;
                            case R.id.three:
                                position = 3;
                                break;
                            case R.id.four:
                                position = 4;
                                break;
                            case R.id.five:
                                position = 5;
                                break;
                            case R.id.six:
                                position = 6;
                                break;
                            case R.id.seven:
                                position = 7;
                                break;
                            case R.id.eight:
                                position = 8;
                                break;
                            case R.id.nine:
                                position = 9;
                                break;
                            case R.id.del:
                                position = -2;
                                break;
                            case R.id.back:
                                break;
                        }
                        if (position == -2) {
                            searchInput.setText("");
                        } else if (adapter.getItems().size() >= position && position > 0) {
                            launchItem(position - 1);
                        }
                    }
                    break;
                default:
                    return false;
            }
            // Returning false keeps the key's click handling active.
            return false;
        }
    }

}
