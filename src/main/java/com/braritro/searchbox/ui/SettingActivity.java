/*
 * SettingFragment builds the screen from R.xml.preferences and, while resumed, forwards every
 * preference change to onPreferenceChanged. That method dispatches on the key. It can record the
 * key in the reply intent, apply the fast launch mode, broadcast a command message, open an image
 * picker or redraw the number widgets; any other key is ignored. onActivityResult writes the
 * picked image to a file and then broadcasts the icon command.
 */
package com.braritro.searchbox.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.braritro.searchbox.R;
import com.braritro.searchbox.receiver.NumWidgetProvider;
import com.braritro.searchbox.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The settings screen. It always returns result 123 to MainActivity, with the extras
 * "layoutMode" and "shouldLoadContacts" true when those changed, and sets going what a change
 * needs at once.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * A custom code rather than RESULT_OK, so the caller has to check for this value.
     */
    public static final int RESULT_SETTINGS = 123;
    private static final int REQUEST_ICON = 1;

    /**
     * One intent lasts the activity's whole life and its extras pile up, so every changed key is
     * reported.
     */
    private final Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything changes, so leaving at once still returns 123 with no extras.
        setResult(RESULT_SETTINGS, result);
        // Only the first creation adds the fragment; after recreation the fragment manager brings
        // back the one it had.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingFragment())
                    .commit();
        }
    }

    void onPreferenceChanged(SharedPreferences prefs, String key) {
        Context context = getApplicationContext();
        switch (key) {
            case "layoutMode":
            case "shouldLoadContacts":
                result.putExtra(key, true);
                setResult(RESULT_SETTINGS, result);
                break;
            case "fastLaunchMode":
                AppUtils.applyFastLaunchMode(context, prefs);
                break;
            case "floatAlpha":
                sendFloatingCommand("alphaChanged");
                break;
            case "floatEdge":
                sendFloatingCommand("edgeSettingChanged");
                break;
            case "floatIcon":
                // Turning the option on waits for the picked image and sends iconChanged from
                // onActivityResult; turning it off sends it right away.
                if (prefs.getBoolean(key, false)) {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    startActivityForResult(pick, REQUEST_ICON);
                } else {
                    sendFloatingCommand("iconChanged");
                }
                break;
            case "widgetColor":
            case "widgetBackgroundAlpha":
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, NumWidgetProvider.class));
                // onUpdate is called directly with every current widget id, so the widgets redraw
                // with the new colour or alpha at once.
                new NumWidgetProvider().onUpdate(context, manager, ids);
                break;
        }
    }

    private void sendFloatingCommand(String message) {
        Intent intent = new Intent("com.braritro.searchbox.action.COMMAND");
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * The picked image is kept as custom_icon.png in the files directory, where FloatingService
     * reads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, sends nothing.
        if (requestCode != REQUEST_ICON || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Opening the output stream empties any earlier file, so an image that fails to decode
        // leaves the file empty.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "custom_icon.png"))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // Any failure is only printed; iconChanged is still sent below.
            e.printStackTrace();
        }
        sendFloatingCommand("iconChanged");
    }

    public static class SettingFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // applyFastLaunchMode may have stored "0" while this screen was away, for the overlay
            // permission; the list shows the stored value so the same entry can be chosen again.
            ((ListPreference) findPreference("fastLaunchMode")).setValue(
                    getPreferenceManager().getSharedPreferences().getString("fastLaunchMode", "0"));
            // Listening only while resumed keeps getActivity non-null whenever the callback runs.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            ((SettingActivity) getActivity()).onPreferenceChanged(prefs, key);
        }
    }
}
