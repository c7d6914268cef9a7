package com.braritro.searchbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import com.braritro.searchbox.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README: the start command). It installs a few apps, adds
 * contacts and grants READ_CONTACTS, turns the T9 keypad on for -Dkeypad=true, starts the search
 * window from the launcher, types -Dquery=... if given, prints what the list shows and writes target/search-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.reset();
        Device.seedApps();
        Device.seedContacts();
        Device.grantContacts();
        // -Dkeypad=true: the T9 keypad setting on, as the settings screen sets it
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("keyboard", Boolean.getBoolean("keypad")).apply();

        Activity window = Device.startSearchWindow().get();
        String query = System.getProperty("query", "");
        if (!query.isEmpty()) {
            Device.type(window, query);
        }
        System.out.println("query: '" + query + "'");
        for (String title : Device.titles(window)) {
            System.out.println("  " + title);
        }

        View root = window.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x5C, 0x6B, 0xC0));
        root.draw(canvas);
        File png = new File("target/search-window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: " + png.getPath());
    }
}
