/*
 * Checks a contact sync cycle of resetAvailability, insertAll and then deleteUnavailable, run in
 * that order as sync() does. A stored contact missing from the batch is deleted, while one read
 * again takes its new name, pinyin and sort key and keeps its launch count, history and last
 * launch time. The last test shows that recording a launch also inserts a contact not yet stored.
 */
package com.braritro.searchbox.sqlite;

import com.braritro.searchbox.Device;
import com.braritro.searchbox.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactDaoTest {
    private ContactDao dao;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        dao = ContactDao.getInstance(Device.app());
    }

    /**
     * The order matters: after a reset, only rows that insertAll writes again survive
     * deleteUnavailable.
     */
    private void sync(Contact... read) {
        dao.resetAvailability();
        dao.insertAll(Arrays.asList(read));
        dao.deleteUnavailable();
    }

    @Test
    public void syncRefreshesKeepsLaunchStatisticsAndDropsTheUnread() {
        sync(new Contact("1", "张伟", "138 0013 8000,", "1"), new Contact("2", "Wang Xin", "139,", "1"));
        Contact zhang = dao.getAllContacts().get(0);
        // Records one launch of 张伟 found by "zw", setting the statistics that the next sync must
        // keep.
        AppUtils.saveContactRecord(Device.app(), zhang, "zw");

        sync(new Contact("1", "张伟伟", "13800138000,", "2"));
        List<Contact> stored = dao.getAllContacts();
        assertEquals(1, stored.size());
        Contact refreshed = stored.get(0);
        assertEquals("张伟伟", refreshed.name);
        // The pinyin is recomputed from the new name 张伟伟, while count 1, "zw" in history and the
        // launch time survive.
        assertEquals("zhangweiwei", refreshed.namePinyin);
        assertEquals("2", refreshed.sortKey);
        assertEquals(1, (int) refreshed.totalLaunchTimes);
        assertTrue(refreshed.history.contains("zw"));
        assertTrue(refreshed.lastLaunchTime > 0);
    }

    @Test
    public void aLaunchOfAnUnstoredContactInsertsIt() {
        // An empty number list is accepted, and the launch creates the row with count 1.
        AppUtils.saveContactRecord(Device.app(), new Contact("7", "Li Lei", "", "1"), "ll");
        Contact stored = dao.getAllContacts().get(0);
        assertEquals("7", stored.contactId);
        assertEquals(1, (int) stored.totalLaunchTimes);
    }
}
