package com.braritro.searchbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.android.providers.contacts.ContactsProviderStub;
import com.braritro.searchbox.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README: the start command). It installs a few apps, adds
 * contacts and grants READ_CONTACTS, starts the search window from the launcher, types
 * -Dquery=... if given, prints what the list shows and writes target/search-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        long now = System.currentTimeMillis();
        Device.installApp("微信", "com.tencent.mm", now - 4000);
        Device.installApp("支付宝", "com.eg.android.AlipayGphone", now - 3000);
        Device.installApp("Google Chrome", "com.android.chrome", now - 2000);
        Device.installApp("Calculator", "com.android.calculator2", now - 1000);
        ContactsProviderStub contacts = Device.contactsProvider();
        contacts.addContact(1, "张伟", "1", "138 0013 8000");
        contacts.addContact(2, "Wang Xin", "1", "139-0000-1111");
        Device.grantContacts();

        Activity window = Device.startSearchWindow().get();
        String query = System.getProperty("query", "");
        if (!query.isEmpty()) {
            ((EditText) window.findViewById(R.id.edit_view)).setText(query);
            Device.settle();
        }
        Device.settle();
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
