/*
 * Robolectric tests of SettingActivity's preference fragment. setUp resets the Device state and
 * builds a fresh activity. Each test then changes preferences through the preference objects and
 * checks where the change lands: SharedPreferences, the activity result, a notification, broadcast
 * commands, a started activity or service, or a placed widget's views. commandsSent() filters the
 * broadcasts Robolectric recorded for the application and keeps each command's message extra in
 * send order.
 */
package com.braritro.searchbox.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.TwoStatePreference;

import com.braritro.searchbox.Device;
import com.braritro.searchbox.R;
import com.braritro.searchbox.receiver.NumWidgetProvider;
import com.braritro.searchbox.service.FloatingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingActivity> controller;
    private SettingActivity screen;
    private SettingActivity.SettingFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        screen = controller.get();
        // Taken from the android.R.id.content container; the cast fails if another fragment is
        // there.
        fragment = (SettingActivity.SettingFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    /**
     * Covers every command broadcast in the test, in order; a command with no message extra adds
     * null.
     */
    private List<String> commandsSent() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("com.braritro.searchbox.action.COMMAND".equals(intent.getAction())) {
                messages.add(intent.getStringExtra("message"));
            }
        }
        return messages;
    }

    @Test
    public void everyPreferenceTheCodeReadsIsOnTheScreen() {
        // Each key the code reads must have a preference; the key is the assertion message, so a
        // failure names it. Defaults checked: order "6" and width 86.
        String[] keys = {"keyboard", "shouldUseThumb", "T9Vibrate", "zeroContact", "showHints", "shouldLoadContacts",
                "order", "layoutMode", "theme", "widthPercentage", "highPercentage", "fastLaunchMode", "autoStart",
                "floatAlpha", "floatEdge", "floatIcon", "widgetColor", "widgetBackgroundAlpha", "exampleUser"};
        for (String key : keys) {
            assertNotNull(key, fragment.findPreference(key));
        }
        assertEquals("6", ((ListPreference) fragment.findPreference("order")).getValue());
        assertEquals(86, ((SeekBarPreference) fragment.findPreference("widthPercentage")).getValue());
    }

    @Test
    public void changesReachTheirReadersAndTheResultSaysWhatChanged() {
        ShadowActivity shadow = shadowOf(screen);
        // Result code 123 is set from the start, with no extras until something changes.
        assertEquals(123, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getExtras() == null || shadow.getResultIntent().getExtras().isEmpty());

        ((TwoStatePreference) fragment.findPreference("keyboard")).setChecked(true);
        ((ListPreference) fragment.findPreference("layoutMode")).setValue("2");
        ((TwoStatePreference) fragment.findPreference("shouldLoadContacts")).setChecked(false);
        ((SeekBarPreference) fragment.findPreference("widthPercentage")).setValue(75);
        assertTrue(prefs.getBoolean("keyboard", false));
        assertEquals(75, prefs.getInt("widthPercentage", 0));
        assertEquals(123, shadow.getResultCode());
        // shouldLoadContacts was turned off yet its extra is true: the extras flag which settings
        // changed, not their new values.
        assertTrue(shadow.getResultIntent().getBooleanExtra("layoutMode", false));
        assertTrue(shadow.getResultIntent().getBooleanExtra("shouldLoadContacts", false));

        ((ListPreference) fragment.findPreference("fastLaunchMode")).setValue("2");
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(682));

        ((SeekBarPreference) fragment.findPreference("floatAlpha")).setValue(100);
        ((TwoStatePreference) fragment.findPreference("floatEdge")).setChecked(false);
        assertEquals(100, prefs.getInt("floatAlpha", 0));
        // Exactly two commands in the whole test: the earlier changes sent none, and floatAlpha
        // and floatEdge sent one each, in that order.
        assertEquals(2, commandsSent().size());
        assertEquals("alphaChanged", commandsSent().get(0));
        assertEquals("edgeSettingChanged", commandsSent().get(1));
    }

    @Test
    public void floatingIconChosenAgainAfterGrantingTheOverlayPermissionStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        ListPreference mode = (ListPreference) fragment.findPreference("fastLaunchMode");
        // Without the overlay permission, choosing "1" opens the permission screen instead of
        // starting the service.
        mode.setValue("1");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Device.app()).getNextStartedActivity().getAction());
        // The same preference object is used after the restart, and choosing "1" again now starts
        // FloatingService.
        controller.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        controller.restart().resume();
        mode.setValue("1");
        assertEquals(FloatingService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void widgetColourAndAlphaRedrawThePlacedWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(Device.app());
        int id = shadowOf(manager).createWidget(NumWidgetProvider.class, R.layout.widget_t9_layout);
        ((ListPreference) fragment.findPreference("widgetColor")).setValue("white");
        ((SeekBarPreference) fragment.findPreference("widgetBackgroundAlpha")).setValue(50);
        ColorDrawable background = (ColorDrawable) shadowOf(manager).getViewFor(id).findViewById(R.id.keyboard).getBackground();
        // 127 is what 50 * 255 / 100 gives in integer arithmetic (12750 / 100); white supplies the
        // 0xFF channels.
        assertEquals(Color.argb(127, 0xFF, 0xFF, 0xFF), background.getColor());
    }

    @Test
    public void aCustomFloatingIconIsPickedAndKept() throws Exception {
        ((TwoStatePreference) fragment.findPreference("floatIcon")).setChecked(true);
        // The test writes a 20 by 20 PNG, returns its file URI as RESULT_OK, and expects a
        // non-empty custom_icon.png in the files dir and iconChanged as the first command.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File picked = new File(Device.app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(new File(Device.app().getFilesDir(), "custom_icon.png").length() > 0);
        assertEquals("iconChanged", commandsSent().get(0));
    }
}
