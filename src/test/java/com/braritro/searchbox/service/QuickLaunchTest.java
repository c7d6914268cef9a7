/*
 * Covers the quick-launch modes chosen through the "fastLaunchMode" preference. Mode "1" is the
 * floating icon run by FloatingService, "2" and "4" post notification 682 at default and minimum
 * priority, "3" removes it and "0" turns quick launch off. applyMode() writes the preference and
 * applies it through AppUtils.applyFastLaunchMode, the same way the settings screen does.
 * command() sends the broadcast that makes a running FloatingService reread one setting. The last
 * test boots the device and checks which mode comes back.
 */
package com.braritro.searchbox.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.braritro.searchbox.Device;
import com.braritro.searchbox.R;
import com.braritro.searchbox.receiver.BootReceiver;
import com.braritro.searchbox.ui.MainActivity;
import com.braritro.searchbox.util.AppUtils;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
        notifications = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Writes the preference before applying it, because applyFastLaunchMode reads the mode from
     * prefs; settle() then lets the started service or posted notification land.
     */
    private void applyMode(String mode) {
        prefs.edit().putString("fastLaunchMode", mode).apply();
        AppUtils.applyFastLaunchMode(Device.app(), prefs);
        Device.settle();
    }

    private void command(String message) {
        // The "message" extra names the setting that changed ("alphaChanged", "iconChanged",
        // "edgeSettingChanged").
        Device.app().sendBroadcast(new Intent("com.braritro.searchbox.action.COMMAND").putExtra("message", message));
        Device.settle();
    }

    /**
     * Builds the event at raw screen coordinates, then moves the in-view point to (10, 10). The
     * drag code places the window at the raw x minus that in-view x: raw 60 gives x = 50, and raw
     * 400 gives 390.
     */
    private void touch(View view, int action, float rawX, float rawY) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
        event.setLocation(10, 10);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void floatingModeWithoutOverlayPermissionAsksForItAndFallsBackToNone() {
        // Without overlay permission, mode "1" must show a toast, open the overlay-permission
        // screen for this package, reset the mode to "0" and start no service.
        ShadowSettings.setCanDrawOverlays(false);
        applyMode("1");
        assertEquals("请开启悬浮窗权限，再重新选中", ShadowToast.getTextOfLatestToast());
        Intent ask = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.braritro.searchbox", ask.getDataString());
        assertEquals("0", prefs.getString("fastLaunchMode", null));
        assertNull(shadowOf(Device.app()).getNextStartedService());
    }

    @Test
    public void floatingIconShowsDragsSnapsOpensTheWindowAndTakesChanges() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        applyMode("1");
        assertEquals(FloatingService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        // started twice, as choosing the mode again does
        ServiceController<FloatingService> service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).startCommand(0, 2);
        Device.settle();
        WindowManager windowManager = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        View window = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        ImageView icon = (ImageView) window.findViewById(R.id.floating_image);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) window.getLayoutParams();
        int width = Device.app().getResources().getDisplayMetrics().widthPixels;
        // The icon first appears at x equal to the screen width, on the right edge; its default
        // image alpha is 188 of 255.
        assertEquals(width, place.x);
        assertEquals(188, icon.getImageAlpha());

        // dragged to the left quarter and let go: it snaps to the left edge
        touch(icon, MotionEvent.ACTION_DOWN, width - 10, 300);
        touch(icon, MotionEvent.ACTION_MOVE, 60, 400);
        // While the finger moves, x follows it exactly: 60 - 10 = 50.
        assertEquals(50, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        touch(icon, MotionEvent.ACTION_UP, 60, 400);
        assertEquals(0, ((WindowManager.LayoutParams) window.getLayoutParams()).x);

        // another app is in front
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("com.braritro.searchbox", 1, null);
        // Lists this app's only process as cached, so it is not in front, and a tap on the icon
        // opens MainActivity.
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(self));
        icon.performClick();
        Intent open = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        prefs.edit().putInt("floatAlpha", 100).apply();
        command("alphaChanged");
        assertEquals(100, icon.getImageAlpha());
        // A 30×30 custom_icon.png in the files dir together with "floatIcon" true makes
        // "iconChanged" load that file; the 30-pixel width of the drawn bitmap proves it.
        try (FileOutputStream out = new FileOutputStream(new File(Device.app().getFilesDir(), "custom_icon.png"))) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean("floatIcon", true).apply();
        command("iconChanged");
        assertEquals(30, ((RoundedDrawable) icon.getDrawable()).getSourceBitmap().getWidth());
        // With "floatEdge" off, release does not snap: a drop at raw 400 stays at 400 - 10 = 390.
        prefs.edit().putBoolean("floatEdge", false).apply();
        command("edgeSettingChanged");
        touch(icon, MotionEvent.ACTION_DOWN, 10, 300);
        touch(icon, MotionEvent.ACTION_MOVE, 400, 500);
        touch(icon, MotionEvent.ACTION_UP, 400, 500);
        assertEquals(390, ((WindowManager.LayoutParams) window.getLayoutParams()).x);

        // Screen off hides the icon and ACTION_USER_PRESENT (unlock) shows it again.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.settle();
        assertEquals(View.INVISIBLE, icon.getVisibility());
        Device.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Device.settle();
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Mode "0" makes the service stop itself. On destroy the service clears isRunning, saves
        // the last x (390) as "floatingX", removes its window and unregisters every receiver it
        // declared inside FloatingService.
        applyMode("0");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(FloatingService.isRunning);
        assertEquals(390, prefs.getInt("floatingX", 0));
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
        for (ShadowApplication.Wrapper receiver : shadowOf(Device.app()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver().getClass().getName().startsWith(FloatingService.class.getName()));
        }
    }

    @Test
    public void notificationModesPostTheNotificationAtTheirPriority() {
        applyMode("2");
        // 682 is the id under which every notification mode posts; FLAG_NO_CLEAR keeps the
        // notification from being swiped away, and a tap opens MainActivity.
        Notification notification = notifications.getNotification(682);
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Switching between notification modes reposts under the same id at the new priority
        // instead of adding a second one.
        applyMode("4");
        assertEquals(Notification.PRIORITY_MIN, notifications.getNotification(682).priority);
        applyMode("2");
        assertEquals(Notification.PRIORITY_DEFAULT, notifications.getNotification(682).priority);
        applyMode("3");
        assertNull(notifications.getNotification(682));
    }

    @Test
    public void bootRestoresTheModeUnlessAutoStartIsOffAndRestartsTheWidgetService() {
        // Boot with mode "2" and "hasWidget" set must repost the notification and restart
        // WidgetService.
        prefs.edit().putString("fastLaunchMode", "2").putBoolean("hasWidget", true).apply();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Device.app(), BootReceiver.class);
        Device.app().sendBroadcast(boot);
        Device.settle();
        assertNotNull(notifications.getNotification(682));
        assertEquals(WidgetService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        // Clears the first boot's notification so that the null check below measures only the
        // second boot, where "autoStart" false and "hasWidget" false suppress both.
        applyMode("0");
        prefs.edit().putString("fastLaunchMode", "2").putBoolean("autoStart", false).putBoolean("hasWidget", false).apply();
        Device.app().sendBroadcast(boot);
        Device.settle();
        assertNull(notifications.getNotification(682));
        assertNull(shadowOf(Device.app()).getNextStartedService());
    }
}
