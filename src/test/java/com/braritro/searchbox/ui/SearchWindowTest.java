/*
 * Robolectric tests of MainActivity, the app search window. Each test opens it through the Device
 * helpers and drives it with typed text, keypad keys, touch events, item menus and package
 * broadcasts. It then checks the listed titles, the intents started, the stored preferences and
 * the AppInfo rows the DAO returns. The controller field holds the running activity so tearDown
 * can close it, and tests that restart destroy it themselves and call Device.reset() before
 * opening again. open() discards every activity start queued while opening, so nextStarted() sees
 * only starts the test itself caused.
 */
package com.braritro.searchbox.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.braritro.searchbox.Device;
import com.braritro.searchbox.R;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDao;

import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchWindowTest {
    /**
     * Reassigned by each open() and by the direct build in the first test; tearDown closes only
     * the last one, so a test that restarts must destroy the earlier activity itself.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // The assertions below count on this leaving exactly four listed apps: Calculator, Google
        // Chrome, 微信 and 支付宝.
        Device.seedApps();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity open() {
        controller = Device.startSearchWindow();
        // the READ_CONTACTS request
        while (nextStarted() != null) {
        }
        return controller.get();
    }

    /**
     * The title must be listed and its row laid out: otherwise indexOf gives -1 or the holder is
     * null, and the next line throws NullPointerException.
     */
    private View itemView(MainActivity window, String title) {
        RecyclerView list = (RecyclerView) window.findViewById(R.id.recycler_view);
        int position = Device.titles(window).indexOf(title);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Robolectric returns and removes the oldest recorded activity start, or null when none is
     * left, so two calls never return the same intent.
     */
    private Intent nextStarted() {
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void firstStartScansWithProgressLaterStartsShowTheStoredList() throws Exception {
        // Built directly rather than through open(), so the progress dialog of the first scan is
        // still the latest dialog when checked.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // After the scan settles the dialog must be gone, four apps listed, an icon named after
        // its package cached, and versionCode stored as 1.
        Device.settle();
        assertFalse(progress.isShowing());
        assertEquals(4, Device.titles(controller.get()).size());
        assertTrue(new File(Device.app().getCacheDir(), "com.tencent.mm.png").exists());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Device.app()).getInt("versionCode", 0));

        controller.pause().stop().destroy();
        Device.reset();
        // Clearing the dialog record lets the null check below prove that the second start,
        // reading the stored list, shows no progress dialog.
        ShadowDialog.reset();
        MainActivity window = open();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(4, Device.titles(window).size());

        // reading the stored list leaves no cursor open
        List<String> leaks = new ArrayList<>();
        CloseGuard.Reporter reporter = CloseGuard.getReporter();
        CloseGuard.setEnabled(true);
        // CloseGuard reports objects finalized without being closed; this reporter keeps only
        // those allocated inside loadAvailable, so leaks elsewhere don't fail the test.
        CloseGuard.setReporter((message, allocationSite) -> {
            if (Log.getStackTraceString(allocationSite).contains("loadAvailable")) {
                leaks.add(message);
            }
        });
        try {
            // One collection need not finalize a dropped cursor, so load, gc and finalization
            // repeat up to 20 times, stopping once a leak is recorded.
            for (int i = 0; i < 20 && leaks.isEmpty(); i++) {
                AppInfoDao.getInstance(Device.app()).loadAvailable();
                System.gc();
                System.runFinalization();
            }
        } finally {
            CloseGuard.setReporter(reporter);
        }
        // Comparing with an empty list prints the leak messages when it fails.
        assertEquals(new ArrayList<String>(), leaks);
    }

    @Test
    public void everyStartEndsInTheSortOrderAndTheChosenOrderOutlivesARestart() throws Exception {
        MainActivity window = open();
        assertEquals(Arrays.asList("Calculator", "Google Chrome", "微信", "支付宝"), Device.titles(window));
        // One launch of 支付宝 is enough for it to lead after the restart.
        itemView(window, "支付宝").performClick();
        controller.pause().stop().destroy();
        Device.reset();
        window = open();
        assertEquals(Arrays.asList("支付宝", "Calculator", "Google Chrome", "微信"), Device.titles(window));

        // With order "0" that same recorded launch no longer moves it, and the first start's order
        // returns.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("order", "0").apply();
        controller.pause().stop().destroy();
        Device.reset();
        window = open();
        assertEquals(Arrays.asList("Calculator", "Google Chrome", "微信", "支付宝"), Device.titles(window));
    }

    @Test
    public void aDisabledAppIsListedAndFoundByName() {
        // Disabled by the user, so it has no launch intent, yet it must be listed (4 seeded plus 1
        // gives 5) and match "old".
        Device.installApp("Old", "com.example.old", System.currentTimeMillis());
        Device.app().getPackageManager().setApplicationEnabledSetting("com.example.old",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertNull(Device.app().getPackageManager().getLaunchIntentForPackage("com.example.old"));
        MainActivity window = open();
        assertEquals(5, Device.titles(window).size());
        Device.type(window, "old");
        assertEquals(Arrays.asList("Old"), Device.titles(window));
    }

    @Test
    public void textFindsAppsByNamePinyinInitialsAndPackage() {
        MainActivity window = open();
        // Each query doubles as the assertion message; 微信 must lead for its initials, its pinyin
        // with or without the space, its first character and a word of com.tencent.mm.
        for (String query : new String[]{"wx", "weixin", "wei xin", "微", "tencent"}) {
            Device.type(window, query);
            assertEquals(query, "微信", Device.titles(window).get(0));
        }
        Device.type(window, "zfb");
        assertEquals("支付宝", Device.titles(window).get(0));
        Device.type(window, "gc");
        assertEquals(Arrays.asList("Google Chrome"), Device.titles(window));
        Device.type(window, "chrome");
        assertEquals(Arrays.asList("Google Chrome"), Device.titles(window));
        // wei belongs to 微信 and fu to 支付宝 (zhi fu bao), so syllables from two apps must not
        // combine into a match.
        Device.type(window, "wei fu");
        assertTrue(Device.titles(window).isEmpty());
    }

    @Test
    public void keypadDigitsFindKeypadSpellingsAndDeleteAndLaunch() {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("keyboard", true).apply();
        MainActivity window = open();
        View keypad = window.findViewById(R.id.keyboard);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Keys 9 9 give "99", T9 for the initials wx; del leaves "9", and 3 4 9 4 6 complete
        // "934946", T9 for weixin (w9 e3 i4 x9 i4 n6).
        window.findViewById(R.id.nine).performClick();
        window.findViewById(R.id.nine).performClick();
        Device.settle();
        assertEquals("微信", Device.titles(window).get(0));
        window.findViewById(R.id.del).performClick();
        window.findViewById(R.id.three).performClick();
        window.findViewById(R.id.four).performClick();
        window.findViewById(R.id.nine).performClick();
        window.findViewById(R.id.four).performClick();
        window.findViewById(R.id.six).performClick();
        Device.settle();
        assertEquals("934946", ((TextView) window.findViewById(R.id.edit_view)).getText().toString());
        assertEquals("微信", Device.titles(window).get(0));
        // A long press on del clears the entry, so the next keys give "932", T9 for the initials
        // zfb, instead of extending 934946.
        window.findViewById(R.id.del).performLongClick();
        window.findViewById(R.id.nine).performClick();
        window.findViewById(R.id.three).performClick();
        window.findViewById(R.id.two).performClick();
        Device.settle();
        assertEquals("支付宝", Device.titles(window).get(0));
        // Typed as text, "225" matches only Calculator, by its T9 spelling c2 a2 l5.
        Device.type(window, "225");
        assertEquals(Arrays.asList("Calculator"), Device.titles(window));

        // a swipe up on key 1 launches the first result
        View one = window.findViewById(R.id.one);
        long t = SystemClock.uptimeMillis();
        // Down at y 900 and up at y 100 within 50 ms is the swipe; Calculator is the only result,
        // so it is what starts.
        one.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 900, 0));
        one.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
        assertEquals("com.android.calculator2", nextStarted().getPackage());

        // Back on the keypad hides it; the keyboard button then leaves it hidden on its first
        // press and shows it on the second.
        window.findViewById(R.id.back).performClick();
        Device.settle();
        assertEquals(View.INVISIBLE, keypad.getVisibility());
        window.findViewById(R.id.button_keyboard).performClick();
        assertEquals(View.INVISIBLE, keypad.getVisibility());
        window.findViewById(R.id.button_keyboard).performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
    }

    @Test
    public void tapLaunchesAndRecordsTheLaunchWhichRanksItHigher() {
        MainActivity window = open();
        // "u" matches Calculator and 支付宝 (through fu), Calculator first before any launch.
        Device.type(window, "u");
        assertEquals(Arrays.asList("Calculator", "支付宝"), Device.titles(window));
        itemView(window, "支付宝").performClick();
        assertEquals("com.eg.android.AlipayGphone", nextStarted().getPackage());
        // Rows are keyed by the package name's hashCode widened to long; the launch must record a
        // count of 1, the query in the history and a launch time.
        AppInfo stored = AppInfoDao.getInstance(Device.app()).findById((long) "com.eg.android.AlipayGphone".hashCode());
        assertEquals(1, (int) stored.totalLaunchTimes);
        assertTrue(stored.history.contains("u"));
        assertTrue(stored.lastLaunchTime > 0);
        // Clearing and retyping runs the search again, and the recorded launch now ranks 支付宝
        // first.
        Device.type(window, "");
        Device.type(window, "u");
        assertEquals(Arrays.asList("支付宝", "Calculator"), Device.titles(window));
    }

    @Test
    public void itemMenuPinsAndDoesEachAction() {
        MainActivity window = open();
        assertFalse("支付宝".equals(Device.titles(window).get(0)));
        // Expected action of each of the seven menu entries by index; null means the entry starts
        // no activity.
        String[] expected = {null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_VIEW, Intent.ACTION_DELETE,
                Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, null};
        for (int entry = 0; entry < expected.length; entry++) {
            // The menu is reopened each pass, and nextStarted drains each entry's intent so it
            // cannot leak into the next pass.
            itemView(window, "支付宝").performLongClick();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(7, menu.getListView().getCount());
            menu.getListView().performItemClick(null, entry, entry);
            Device.settle();
            Intent started = nextStarted();
            if (expected[entry] == null) {
                assertNull(started);
            } else {
                assertEquals(expected[entry], started.getAction());
            }
            if (entry == 4) {
                // no store app: its web page
                assertEquals("http://www.braritro.com/apk/com.braritro.market", started.getDataString());
            }
            // Entry 0 pins: 支付宝 moves to the top and a toast confirms it.
            if (entry == 0) {
                assertEquals("支付宝", Device.titles(window).get(0));
                assertEquals("置顶 成功", ShadowToast.getTextOfLatestToast());
            }
        }

        itemView(window, "支付宝").performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Once pinned, the first entry shows another label, and choosing it undoes the pin.
        assertEquals("取消置顶", menu.getListView().getItemAtPosition(0));
        menu.getListView().performItemClick(null, 0, 0);
        Device.settle();
        assertFalse("支付宝".equals(Device.titles(window).get(0)));
    }

    @Test
    public void storeBarSearchesTheStoreForTheText() {
        MainActivity window = open();
        View storeBar = window.findViewById(R.id.searchLayout);
        // Hidden while the text is empty; any text shows it, and its button searches the market
        // URI with the text as q.
        assertEquals(View.INVISIBLE, storeBar.getVisibility());
        Device.type(window, "music");
        assertEquals(View.VISIBLE, storeBar.getVisibility());
        window.findViewById(R.id.button_search).performClick();
        assertEquals("market://search?q=music", nextStarted().getDataString());
    }

    @Test
    public void storeBarLabelFollowsTheTextWhenNothingMatches() {
        MainActivity window = open();
        // Typing twice checks that the label is rebuilt with the latest text on each change.
        Device.type(window, "zzq");
        Device.type(window, "zzqq");
        assertTrue(Device.titles(window).isEmpty());
        assertEquals("在应用商店搜索 'zzqq'", ((TextView) window.findViewById(R.id.button_search)).getText().toString());
    }

    @Test
    public void settingsAreAppliedOnReturn() {
        MainActivity window = open();
        window.findViewById(R.id.button_setting).performClick();
        Intent settings = nextStarted();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Preferences are written directly, then the result with request code 123 and layoutMode
        // true arrives between pause and resume, the order of a return from another activity.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putString("layoutMode", "2").putString("order", "0").putString("theme", "darkTheme")
                .putBoolean("keyboard", true).apply();
        controller.pause();
        shadowOf(window).receiveResult(settings, 123, new Intent().putExtra("layoutMode", true));
        controller.resume();
        Device.settle();

        RecyclerView list = (RecyclerView) window.findViewById(R.id.recycler_view);
        // layoutMode "2" gives a manager other than GridLayoutManager, order "0" the seed order,
        // darkTheme the background_dark colour, and rows show their package in text_numbers.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Calculator", "Google Chrome", "微信", "支付宝"), Device.titles(window));
        TextView numbers = (TextView) itemView(window, "微信").findViewById(R.id.text_numbers);
        assertEquals(View.VISIBLE, numbers.getVisibility());
        assertEquals("com.tencent.mm", numbers.getText().toString());
        int dark = window.getResources().getColor(R.color.background_dark);
        assertEquals(dark, ((ColorDrawable) window.findViewById(R.id.mainLayout).getBackground()).getColor());
        assertEquals(View.VISIBLE, window.findViewById(R.id.keyboard).getVisibility());
    }

    @Test
    public void backKeepsTheWindowAndDragsOnTheListShowAndHideTheStoreBar() {
        MainActivity window = open();
        // The back key is consumed and the activity keeps running.
        assertTrue(window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(window.isFinishing());

        Device.type(window, "a");
        View storeBar = window.findViewById(R.id.searchLayout);
        View list = window.findViewById(R.id.recycler_view);
        long t = SystemClock.uptimeMillis();
        // A 100 px drag up hides the store bar once settled; a drag down shows it again, checked
        // straight after the move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
        Device.settle();
        assertEquals(View.INVISIBLE, storeBar.getVisibility());
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 50, 300, 0));
        assertEquals(View.VISIBLE, storeBar.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void withTheKeypadADragOnTheListSlidesItAndItSettlesAtTheNearerEnd() {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("keyboard", true).apply();
        MainActivity window = open();
        View keypad = window.findViewById(R.id.keyboard);
        // Both drags are sized from this height and the touch slop, under the screen fixed by the
        // Config qualifiers.
        float height = keypad.getHeight();
        int slop = ViewConfiguration.get(window).getScaledTouchSlop();
        // a tap, then a slow drag up over the list, every step under the touch slop: it stays down
        drag(window, 150, 150, 1);
        drag(window, 150, 150 - height, slop / 2);
        Device.settle();
        assertEquals(height, keypad.getTranslationY(), 0.5f);
        // a short fast flick back down brings it all the way back
        drag(window, 150, 150 + height / 4, slop * 3);
        Device.settle();
        assertEquals(0, keypad.getTranslationY(), 0.5f);
    }

    /**
     * Sends DOWN at fromY, MOVE steps toward toY until within one step, and UP exactly at toY, all
     * via the activity and stamped with time t. Example: 150 to 110 by 15 moves to 135 and 120,
     * then UP at 110. step must be positive or the loop never ends.
     */
    private void drag(MainActivity window, float fromY, float toY, float step) {
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        float y = fromY;
        while (Math.abs(toY - y) > step) {
            y += Math.signum(toY - y) * step;
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void installedAndRemovedAppsAppearAndGoWhileOpen() {
        MainActivity window = open();
        Device.type(window, "wx");
        // With "wx" typed, PACKAGE_ADDED must clear the text and put the new app first.
        Device.installApp("网易云音乐", "com.netease.cloudmusic", System.currentTimeMillis());
        Device.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.netease.cloudmusic");
        Device.settle();
        assertEquals("", ((TextView) window.findViewById(R.id.edit_view)).getText().toString());
        List<String> titles = Device.titles(window);
        assertEquals("网易云音乐", titles.get(0));

        // Once removed and announced, it must leave both the list and the rows loadAvailable
        // returns.
        shadowOf(Device.app().getPackageManager()).removePackage("com.tencent.mm");
        Device.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.tencent.mm");
        Device.settle();
        assertFalse(Device.titles(window).contains("微信"));
        assertNull(AppInfoDao.getInstance(Device.app()).loadAvailable().stream()
                .filter(a -> a.packageName.equals("com.tencent.mm")).findAny().orElse(null));

        // a locale change rescans on the next resume
        Device.installApp("Notes", "com.example.notes", System.currentTimeMillis());
        // Notes gets no package broadcast, so only a rescan can list it; the check before the
        // resume shows the locale broadcast itself does not rescan.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Device.settle();
        assertFalse(Device.titles(window).contains("Notes"));
        controller.pause().resume();
        Device.settle();
        assertTrue(Device.titles(window).contains("Notes"));
    }
}
