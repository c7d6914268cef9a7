package com.braritro.searchbox;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.android.providers.contacts.ContactsProviderStub;
import com.braritro.searchbox.adapter.AppListAdapter;
import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        icon.setColor(0xFF000000 | packageName.hashCode());
        icon.setSize(96, 96);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.firstInstallTime = installTime;
        info.lastUpdateTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(packageName, icon);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        return info;
    }

    public static ContactsProviderStub contactsProvider() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    public static void grantContacts() {
        shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS");
    }

    /**
     * Starts the search window from the launcher intent and lets its loading finish.
     */
    public static ActivityController<MainActivity> startSearchWindow() {
        warmUpGraphics();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Native graphics must first be used on the main thread; the app's icon threads draw after.
     */
    public static void warmUpGraphics() {
        GradientDrawable shape = new GradientDrawable();
        shape.setSize(8, 8);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shape.setBounds(0, 0, 8, 8);
        shape.draw(new Canvas(bitmap));
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, new ByteArrayOutputStream());
    }

    /**
     * Runs the main looper while background tasks (loads, filters, icons) post their results.
     */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (SearchItem item : ((AppListAdapter) list.getAdapter()).getItems()) {
            titles.add(item.getName());
        }
        return titles;
    }
}
