/*
 * Test support built on Robolectric's shadows. installApp and seedApps register packages with
 * icons and launcher activities in the shadow package manager. seedContacts and contactsProvider
 * register a ContactsProviderStub under the contacts authority. packageBroadcast,
 * startSearchWindow and type drive the app, and each ends with settle, so the results of
 * background work are in place before a test looks. reset clears the app's static state by
 * reflection, and titles reads what the list adapter holds.
 */
package com.braritro.searchbox;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.android.providers.contacts.ContactsProviderStub;
import com.braritro.searchbox.adapter.AppListAdapter;
import com.braritro.searchbox.receiver.AppListReceiver;
import com.braritro.searchbox.search.SearchFilter;
import com.braritro.searchbox.service.FloatingService;
import com.braritro.searchbox.service.WidgetService;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDBHelper;
import com.braritro.searchbox.sqlite.AppInfoDao;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.ContactDBHelper;
import com.braritro.searchbox.sqlite.ContactDao;
import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.util.PicassoManager;
import com.braritro.searchbox.util.ThemeColors;
import com.braritro.searchbox.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the tests and StartApp: installed apps, the contacts provider, the
 * launcher's start of the search window, and waiting for its background work.
 */
public class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs a package with a launcher activity, so getLaunchIntentForPackage answers for it.
     */
    public static PackageInfo installApp(String label, String packageName, long installTime) {
        GradientDrawable icon = new GradientDrawable();
        // OR-ing in 0xFF000000 makes the colour fully opaque, while its low three bytes come from
        // the package name's hash.
        icon.setColor(0xFF000000 | packageName.hashCode());
        icon.setSize(96, 96);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        // Both times are equal, so the package looks as if it was never updated after install.
        info.firstInstallTime = installTime;
        info.lastUpdateTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(packageName, icon);
        // The launcher activity is named packageName plus ".Main" and gets a MAIN/LAUNCHER filter.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        return info;
    }

    /**
     * 微信, 支付宝, Google Chrome and Calculator, installed in that order.
     */
    public static void seedApps() {
        // Install times are 4, 3, 2 and 1 seconds before now, so Calculator is the newest and 微信
        // the oldest.
        long now = System.currentTimeMillis();
        installApp("微信", "com.tencent.mm", now - 4000);
        installApp("支付宝", "com.eg.android.AlipayGphone", now - 3000);
        installApp("Google Chrome", "com.android.chrome", now - 2000);
        installApp("Calculator", "com.android.calculator2", now - 1000);
    }

    /**
     * The contacts provider with 张伟 (id 1) and Wang Xin (id 2).
     */
    public static ContactsProviderStub seedContacts() {
        ContactsProviderStub contacts = contactsProvider();
        contacts.addContact(1, "张伟", "1", "138 0013 8000");
        contacts.addContact(2, "Wang Xin", "1", "139-0000-1111");
        return contacts;
    }

    /**
     * What the system sends the manifest's AppListReceiver when a package changes.
     */
    public static void packageBroadcast(String action, String packageName) {
        // setClass makes the broadcast explicit, so it reaches AppListReceiver directly; settle
        // waits for the work it sets going.
        app().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)).setClass(app(), AppListReceiver.class));
        settle();
    }

    public static ContactsProviderStub contactsProvider() {
        // Registers a new stub under ContactsContract.AUTHORITY, so contact queries reach it.
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    public static void grantContacts() {
        shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS");
    }

    /**
     * Starts the search window from the launcher intent and lets its loading finish.
     */
    public static ActivityController<MainActivity> startSearchWindow() {
        // The class name makes the intent explicit, while MAIN and LAUNCHER match a tap on the
        // launcher icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * The app keeps state in statics (singletons, shared lists, flags), as one process would;
     * each test starts from a new process's state.
     */
    public static void reset() throws Exception {
        // Runs on the calling thread before anything else here.
        warmUpGraphics();
        // Each class must declare a static field named instance, or getDeclaredField throws and
        // reset fails. set(null, null) works because a static field needs no object.
        for (Class<?> type : new Class<?>[]{AppInfoDBHelper.class, ContactDBHelper.class, AppInfoDao.class, ContactDao.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Clears PicassoManager's static picasso field, so no test sees one left over from an
        // earlier test.
        Field picasso = PicassoManager.class.getDeclaredField("picasso");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // Empties both shared sources, so no items carry over.
        SearchFilter.setItems(new ArrayList<AppInfo>(), new ArrayList<Contact>());
        AppInfo.sortOrder = AppInfo.ORDER_BY_SMART_ORDER;
        AppInfo.defaultLayout = AppInfo.LAYOUT_GRID_NO_PACKAGE_NAME;
        AppInfo.maxRank = 0;
        MainActivity.notificationPosted = false;
        MainActivity.notificationHasStatusBarIcon = true;
        MainActivity.zeroContactEnabled = false;
        MainActivity.shouldFinish = false;
        WidgetService.isRunning = false;
        FloatingService.isRunning = false;
        ThemeColors.appliedTheme = null;
    }

    /**
     * Native graphics must first be used on the main thread; the app's icon threads draw after.
     */
    public static void warmUpGraphics() {
        // An 8 by 8 bitmap is enough to go once through drawing, PNG encoding and decoding, and a
        // pixel copy.
        GradientDrawable shape = new GradientDrawable();
        shape.setSize(8, 8);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shape.setBounds(0, 0, 8, 8);
        shape.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, png);
        BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.getByteCount()));
    }

    /**
     * Runs the main looper while background tasks (loads, filters, icons) post their results,
     * until the looper and the AsyncTask pool have stayed quiet for a while.
     */
    public static void settle() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so the cast holds and its active
        // count can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // At most 300 rounds run, each moving the looper clock 40 ms and sleeping 20 ms, about 6 s
        // of real sleep in all. Ten quiet rounds in a row, at least 200 ms, end the loop sooner.
        for (int i = 0; i < 300 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                // The real sleep gives background threads time to finish and post to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops the wait at once.
                return;
            }
            // A running pool thread or pending main-looper work counts as busy and starts the
            // quiet count over.
            boolean busy = pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Sets the search field's text as if it were typed, then settles so that whatever the change
     * sets going can finish.
     */
    public static void type(Activity window, String text) {
        ((EditText) window.findViewById(R.id.edit_view)).setText(text);
        settle();
    }

    public static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        // Reads the adapter's current list, not the views, so items off screen count too.
        for (SearchItem item : ((AppListAdapter) list.getAdapter()).getItems()) {
            titles.add(item.getName());
        }
        return titles;
    }
}
