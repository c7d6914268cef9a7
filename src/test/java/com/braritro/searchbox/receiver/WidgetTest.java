/*
 * Drives the T9 home-screen widget end to end. place() creates a widget instance, sends the
 * enabled broadcast to NumWidgetProvider, checks that the provider started WidgetService, and then
 * runs that service so the widget's views get drawn. press() and title() always read the widget
 * through its current id, and each step is followed by Device.settle() so queued work finishes
 * before anything is asserted. The WidgetHost shadow passes provider-wide updates on to the widget
 * ids, which is how the test sees the results. Each test calls place(), which sets the service
 * that tearDown destroys.
 */
package com.braritro.searchbox.receiver;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.braritro.searchbox.Device;
import com.braritro.searchbox.R;
import com.braritro.searchbox.service.WidgetService;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDao;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.ContactDao;
import com.braritro.searchbox.ui.AppLinkActivity;
import com.braritro.searchbox.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

    /**
     * The launcher's part that Robolectric leaves out: an update for the provider reaches each of
     * its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Looks up every widget id bound to the provider and hands the views to the id-based
         * overload, so getViewFor(widgetId) reflects updates that the app sends by component name.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Shadow of the app's AppWidgetManager; the WidgetHost shadow above replaces its provider-wide
     * update.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Set by place(); every later press and title lookup goes through this id.
     */
    private int widgetId;
    /**
     * Set by place() from the intent the provider really sent, so tearDown needs place() to have
     * run.
     */
    private ServiceController<WidgetService> service;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.seedApps();
        widgets = shadowOf(AppWidgetManager.getInstance(Device.app()));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Places the widget as a launcher does, and runs the service that it starts.
     */
    private View place() {
        // Creates one instance of NumWidgetProvider using the widget_t9_layout layout, as a
        // launcher would when the user drops the widget.
        widgetId = widgets.createWidget(NumWidgetProvider.class, R.layout.widget_t9_layout);
        Device.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(Device.app(), NumWidgetProvider.class));
        Device.settle();
        // The enabled broadcast is expected to start WidgetService; the same intent is reused so
        // the service gets whatever extras the provider put on it.
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        Device.settle();
        return widgets.getViewFor(widgetId);
    }

    private void press(int id) {
        // Fetches the view again on each press instead of reusing the view returned by place(), so
        // the click lands on whatever view the latest update produced.
        widgets.getViewFor(widgetId).findViewById(id).performClick();
        Device.settle();
    }

    private String title(int slot) {
        // textTitleIds maps a result slot to its title TextView; slot 0 is the first result, and
        // an unused slot reads as "".
        return ((TextView) widgets.getViewFor(widgetId).findViewById(NumWidgetProvider.textTitleIds[slot])).getText().toString();
    }

    @Test
    public void keysFilterTheResultsWhichLaunchAndOpenTheWindow() {
        View widget = place();
        // Enabling the widget must record "hasWidget"; the boot receiver reads that flag to
        // restart WidgetService.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("hasWidget", false));
        // Default look: a black keyboard background at alpha 76 of 255, with white digits.
        assertEquals(Color.argb(76, 0, 0, 0), ((ColorDrawable) widget.findViewById(R.id.keyboard).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.nine)).getCurrentTextColor());

        // On T9 both w and x sit on 9, so "99" matches the initials of 微信 (wei xin) and nothing
        // else among the seeded apps. Unused slots stay empty and their icons are hidden.
        press(R.id.nine);
        press(R.id.nine);
        assertEquals("微信", title(0));
        assertEquals("", title(1));
        assertEquals(View.INVISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.image_icon2).getVisibility());
        // With no digits, all four seeded apps fill the four slots.
        press(R.id.clear);
        assertEquals(Arrays.asList("Calculator", "Google Chrome", "微信", "支付宝"), Arrays.asList(title(0), title(1), title(2), title(3)));

        press(R.id.two);
        // The open key hands the typed digits to the search window as the "filterText" extra, here
        // "2".
        press(R.id.open);
        Intent open = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("filterText"));

        press(R.id.clear);
        press(R.id.nine);
        press(R.id.nine);
        // Tapping a result goes through AppLinkActivity. That activity launches the package and
        // finishes at once, and the launch is counted on the app's row, whose id is the package
        // name's hashCode.
        widgets.getViewFor(widgetId).findViewById(R.id.image_icon1).performClick();
        Device.settle();
        Intent link = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(AppLinkActivity.class.getName(), link.getComponent().getClassName());
        ActivityController<AppLinkActivity> linkActivity = Robolectric.buildActivity(AppLinkActivity.class, link).create();
        assertEquals("com.tencent.mm", shadowOf(Device.app()).getNextStartedActivity().getPackage());
        assertTrue(linkActivity.get().isFinishing());
        assertEquals(1, (int) AppInfoDao.getInstance(Device.app()).findById((long) "com.tencent.mm".hashCode()).totalLaunchTimes);

        // Moves the main looper two seconds ahead so that work posted with a delay after the
        // launch runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.settle();
        // the digits are cleared: all apps, the one just launched first
        assertEquals("微信", title(0));
        assertFalse(title(3).isEmpty());

        press(R.id.one);
        assertEquals("", title(0));
        // "1" matched nothing, yet after ACTION_PACKAGE_ADDED the first slot shows the new app.
        // The widget's list is therefore rebuilt on that broadcast.
        Device.installApp("网易云音乐", "com.netease.cloudmusic", System.currentTimeMillis());
        Device.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.netease.cloudmusic");
        assertEquals("网易云音乐", title(0));

        // Removing the last widget clears "hasWidget", so a later boot no longer restarts
        // WidgetService.
        Device.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(Device.app(), NumWidgetProvider.class));
        Device.settle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("hasWidget", true));
    }

    @Test
    public void storedContactsAreFoundAndOpened() throws Exception {
        Device.seedContacts();
        // Stores 微信 and a contact straight into the database with no contacts permission granted,
        // so both results come from stored rows.
        AppInfoDao.getInstance(Device.app()).saveAll(Collections.singletonList(new AppInfo(
                Device.app().getPackageManager().getPackageInfo("com.tencent.mm", 0), "微信", true)));
        ContactDao.getInstance(Device.app()).insertAll(Collections.singletonList(new Contact("2", "Wang Xin", "13900001111,", "1")));
        place();
        press(R.id.nine);
        press(R.id.nine);
        // "99" matches 微信 and Wang Xin (w, x); the app is listed ahead of the contact.
        assertEquals(Arrays.asList("微信", "Wang Xin"), Arrays.asList(title(0), title(1)));
        widgets.getViewFor(widgetId).findViewById(R.id.image_icon2).performClick();
        Device.settle();
        Intent view = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view URI is built from the contact's lookup key and id (lookup2, 2), and opening the
        // contact counts one launch on its stored row.
        assertEquals("content://com.android.contacts/contacts/lookup/lookup2/2", view.getDataString());
        assertEquals(1, (int) ContactDao.getInstance(Device.app()).getAllContacts().get(0).totalLaunchTimes);
    }
}
