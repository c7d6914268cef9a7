/*
 * Checks the order that AppInfo's natural ordering gives for each value of the static
 * AppInfo.sortOrder, using plain objects with no database. sorted() sets the order, and tearDown
 * puts back smart order because the static field would otherwise leak into other tests.
 */
package com.braritro.searchbox.sqlite;

import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AppInfoTest {

    /**
     * Package name is "p." + name, and one time stands for both install and update.
     */
    private static AppInfo app(String name, long installed, long lastLaunch, int launches) {
        PackageInfo info = new PackageInfo();
        info.packageName = "p." + name;
        info.firstInstallTime = installed;
        info.lastUpdateTime = installed;
        AppInfo app = new AppInfo(info, name, true);
        app.lastLaunchTime = lastLaunch;
        app.totalLaunchTimes = launches;
        return app;
    }

    /**
     * Sorts a copy, so the order in which the apps are passed matters only where the comparator
     * ties.
     */
    private static List<String> sorted(int order, AppInfo... apps) {
        AppInfo.sortOrder = order;
        List<AppInfo> list = new ArrayList<>(Arrays.asList(apps));
        Collections.sort(list);
        List<String> names = new ArrayList<>();
        for (AppInfo app : list) {
            names.add(app.appName);
        }
        return names;
    }

    @After
    public void tearDown() {
        AppInfo.sortOrder = AppInfo.ORDER_BY_SMART_ORDER;
    }

    @Test
    public void launchCountOrderPutsMoreLaunchesFirstAndTiesByName() {
        AppInfo often = app("often", 1, 10, 9);
        AppInfo recent = app("recent", 1, 99, 2);
        AppInfo alpha = app("alpha", 1, 5, 2);
        // Launch count order: 9 first, then the tie at 2 broken by name (alpha before recent).
        // Last-launch order goes by time: 99, 10, 5.
        assertEquals(Arrays.asList("often", "alpha", "recent"), sorted(AppInfo.ORDER_BY_TOTAL_LAUNCH_TIMES, recent, alpha, often));
        assertEquals(Arrays.asList("recent", "often", "alpha"), sorted(AppInfo.ORDER_BY_LAST_LAUNCH_TIME, alpha, often, recent));
    }

    @Test
    public void installOrdersAndNameOrder() {
        AppInfo old = app("b-old", 1, 0, 0);
        AppInfo fresh = app("a-new", 9, 0, 0);
        // FIRST_INSTALL_TIME puts the larger time (9) first, FIRST_INSTALL_TIME_DES the smaller,
        // and APP_NAME sorts by name.
        assertEquals(Arrays.asList("a-new", "b-old"), sorted(AppInfo.ORDER_BY_FIRST_INSTALL_TIME, old, fresh));
        assertEquals(Arrays.asList("b-old", "a-new"), sorted(AppInfo.ORDER_BY_FIRST_INSTALL_TIME_DES, fresh, old));
        assertEquals(Arrays.asList("a-new", "b-old"), sorted(AppInfo.ORDER_BY_APP_NAME, old, fresh));
    }

    @Test
    public void smartOrderPutsNewInstallsThenPinnedThenRecentlyLaunched() {
        AppInfo installed = app("installed", 1, 0, 0);
        installed.isTop = true;
        AppInfo pinned = app("pinned", 1, 0, 0);
        pinned.weight = 3;
        AppInfo launched = app("launched", 1, 50, 1);
        AppInfo idle = app("idle", 1, 0, 0);
        // Smart order: isTop first, then weight (3), then the app with a launch (time 50), then
        // the idle one.
        assertEquals(Arrays.asList("installed", "pinned", "launched", "idle"),
                sorted(AppInfo.ORDER_BY_SMART_ORDER, idle, launched, pinned, installed));

        // two new installs of the same time: one order, whichever is listed first
        AppInfo twin = app("another", 1, 0, 0);
        twin.isTop = true;
        // Both input orders give the same result, which is also the names' alphabetical order.
        assertEquals(Arrays.asList("another", "installed"), sorted(AppInfo.ORDER_BY_SMART_ORDER, installed, twin));
        assertEquals(Arrays.asList("another", "installed"), sorted(AppInfo.ORDER_BY_SMART_ORDER, twin, installed));
    }
}
