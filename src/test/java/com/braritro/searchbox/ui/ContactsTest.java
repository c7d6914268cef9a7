/*
 * Runs the search window against the seeded contacts provider stub and checks how contacts are
 * loaded, matched, ranked and opened. Contacts load only if Device.grantContacts() runs before
 * open(). Device.type() enters a query and Device.titles() reads the shown list.
 * returnFromSettings() makes the window reload, as it does when the settings screen reports a
 * changed preference. Each test calls open(), which sets the controller that tearDown ends.
 */
package com.braritro.searchbox.ui;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.android.providers.contacts.ContactsProviderStub;
import com.braritro.searchbox.Device;
import com.braritro.searchbox.R;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.ContactDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private ActivityController<MainActivity> controller;
    private ContactsProviderStub provider;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.seedApps();
        provider = Device.seedContacts();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity open() {
        controller = Device.startSearchWindow();
        return controller.get();
    }

    /**
     * Returns from the settings screen as it does after the given preference changed.
     */
    private void returnFromSettings(MainActivity window, String changed) {
        window.findViewById(R.id.button_setting).performClick();
        Intent settings = shadowOf(window).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(window).receiveResult(settings, 123, new Intent().putExtra(changed, true));
        controller.resume();
        Device.settle();
    }

    @Test
    public void contactsLoadAndAreFoundByNamePinyinInitialsAndNumber() {
        Device.grantContacts();
        MainActivity window = open();
        // Initials, full pinyin, a number prefix and a number run all match one contact; the query
        // itself is the assert message, so a failure names the query.
        String[][] cases = {{"zw", "张伟"}, {"zhangwei", "张伟"}, {"138", "张伟"}, {"1390000", "Wang Xin"}};
        for (String[] c : cases) {
            Device.type(window, c[0]);
            assertEquals(c[0], Arrays.asList(c[1]), Device.titles(window));
        }
        Device.type(window, "wx");
        assertEquals(Arrays.asList("微信", "Wang Xin"), Device.titles(window));
        // On T9, z and w both sit on 9, so "99" also matches 张伟 by its initials. A leading 0, as
        // in "0wx", limits the results to contacts.
        Device.type(window, "99");
        assertEquals(Arrays.asList("微信", "Wang Xin", "张伟"), Device.titles(window));
        Device.type(window, "0wx");
        assertEquals(Arrays.asList("Wang Xin"), Device.titles(window));
    }

    @Test
    public void zeroContactSettingListsContactsOnlyForZeroQueries() {
        Device.grantContacts();
        // With "zeroContact" on, contacts are left out of plain queries and appear only for
        // queries that start with 0.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("zeroContact", true).apply();
        MainActivity window = open();
        Device.type(window, "wx");
        assertEquals(Arrays.asList("微信"), Device.titles(window));
        Device.type(window, "0wx");
        assertEquals(Arrays.asList("Wang Xin"), Device.titles(window));
    }

    @Test
    public void tapOpensTheContactAndRecordsTheLaunchWhichRanksItHigher() {
        Device.grantContacts();
        MainActivity window = open();
        Device.type(window, "n");
        List<String> titles = Device.titles(window);
        // Contacts come after the apps for "n", with Wang Xin ahead of 张伟 before any launch.
        assertEquals(Arrays.asList("Wang Xin", "张伟"), titles.subList(titles.size() - 2, titles.size()));
        RecyclerView list = (RecyclerView) window.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(titles.indexOf("张伟")).itemView.performClick();

        Intent view = shadowOf(Device.app()).getNextStartedActivity();
        // Skips any activities started before the contact's view intent.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(Device.app()).getNextStartedActivity();
        }
        assertEquals("content://com.android.contacts/contacts/lookup/lookup1/1", view.getDataString());
        assertEquals(ContactsContract.QuickContact.MODE_SMALL, view.getIntExtra(ContactsContract.QuickContact.EXTRA_MODE, 0));
        Contact stored = ContactDao.getInstance(Device.app()).getAllContacts().get(0);
        assertEquals("张伟", stored.name);
        assertEquals(1, (int) stored.totalLaunchTimes);

        // Clears the query first so that "n" is entered anew and the list is refiltered with the
        // recorded launch, which lifts 张伟 above Wang Xin.
        Device.type(window, "");
        Device.type(window, "n");
        titles = Device.titles(window);
        assertEquals(Arrays.asList("张伟", "Wang Xin"), titles.subList(titles.size() - 2, titles.size()));
    }

    @Test
    public void removedContactsGoOnTheNextLoadAndTheSettingTurnsThemOff() {
        Device.grantContacts();
        MainActivity window = open();
        // Removing a contact from the provider has no effect until the window reloads; the reload
        // then drops it from both the results and the database.
        provider.removeContact(2);
        returnFromSettings(window, "shouldLoadContacts");
        Device.type(window, "wx");
        assertEquals(Arrays.asList("微信"), Device.titles(window));
        assertEquals(1, ContactDao.getInstance(Device.app()).getAllContacts().size());

        // Turning "shouldLoadContacts" off hides contacts after a reload, and turning it back on
        // brings them back.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("shouldLoadContacts", false).apply();
        returnFromSettings(window, "shouldLoadContacts");
        Device.type(window, "zw");
        assertTrue(Device.titles(window).isEmpty());
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("shouldLoadContacts", true).apply();
        returnFromSettings(window, "shouldLoadContacts");
        Device.type(window, "zw");
        assertEquals(Arrays.asList("张伟"), Device.titles(window));
    }

    @Test
    public void withoutThePermissionNoContactsLoad() {
        // Without the grant nothing is read from the provider, so the database stays empty and
        // only apps match.
        MainActivity window = open();
        Device.type(window, "wx");
        assertEquals(Arrays.asList("微信"), Device.titles(window));
        assertTrue(ContactDao.getInstance(Device.app()).getAllContacts().isEmpty());
    }
}
