/*
 * Stores contacts and their launch statistics in the SQLite table CONTACTS through one shared
 * writable database. A contact sync uses three calls in order. resetAvailability marks every row
 * unavailable, insertAll inserts or refreshes the contacts it is given and marks them available,
 * and deleteUnavailable then removes the rows nobody marked again. upsertContact writes launch
 * statistics as contacts are used, and getAllContacts reads every row back into Contact objects.
 * close ends the shared instance, and getInstance builds a fresh one after it.
 */
package com.braritro.searchbox.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.braritro.searchbox.sqlite.ContactDBHelper.Properties;
import com.braritro.searchbox.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide DAO for the CONTACTS table, over one writable database opened when it is built.
 */
public class ContactDao {
    /**
     * Null until the first getInstance call, and null again after close.
     */
    private static ContactDao instance;

    private ContactDBHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * The database is opened here, so a failure to open it surfaces from the first getInstance
     * call.
     */
    private ContactDao(Context context) {
        this.dbHelper = ContactDBHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The context matters only when the instance is built; later calls ignore it.
     */
    public static ContactDao getInstance(Context context) {
        if (instance == null)
            instance = new ContactDao(context);
        return instance;
    }

    /**
     * Takes the database as a parameter, so it needs no instance. IF NOT EXISTS makes a repeated
     * call do nothing. An SQL error is printed and swallowed, so the caller is not told. The order
     * of the fifteen columns is what insert relies on.
     */
    public static void createTable(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS 'CONTACTS' ('CONTACT_ID' TEXT PRIMARY KEY ," +
                    "'NAME' TEXT," +
                    "'NUMBERS' TEXT," +
                    "'NAME_PINYIN' TEXT," +
                    "'NAME_HEAD_CHAR' TEXT," +
                    "'NAME_PINYIN_T9' TEXT," +
                    "'NAME_HEAD_CHAR_T9' TEXT," +
                    "'LAST_LAUNCH_TIME' INTEGER," +
                    "'TOTAL_LAUNCH_TIMES' INTEGER," +
                    "'IS_TOP' INTEGER," +
                    "'IS_AVAILABLE' INTEGER," +
                    "'WEIGHT' INTEGER," +
                    "'HISTORY' TEXT," +
                    "'IS_NEW' INTEGER," +
                    "'VERSION' TEXT);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
    }

    private boolean exists(String contactId) {
        // The id is bound as a parameter, not joined into the SQL.
        Cursor cursor = database.rawQuery("SELECT 1 FROM CONTACTS WHERE " + Properties.contactID.columnName + " = ?", new String[]{contactId});
        try {
            // True when at least one row matches; the cursor is closed on every path.
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the contact marked available.
     */
    private void insert(Contact contact) {
        // Values are positional and must follow the column order of createTable. IS_AVAILABLE is
        // always written as 1, booleans become 1 or 0, history is joined into one string, and
        // sortKey fills the VERSION column.
        database.execSQL("INSERT INTO CONTACTS VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{contact.contactId, contact.name, contact.numbers, contact.namePinyin,
                        contact.nameHeadChar, contact.namePinyinT9, contact.nameHeadCharT9,
                        contact.lastLaunchTime, contact.totalLaunchTimes, contact.isTop ? 1 : 0,
                        1, contact.weight, AppUtils.joinStrings(contact.history),
                        contact.isNew ? 1 : 0, contact.sortKey});
    }

    public List<Contact> getAllContacts() {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM CONTACTS", new String[]{});
        try {
            // Columns are looked up by name, so the table's column order does not matter here.
            while (cursor.moveToNext()) {
                contacts.add(new Contact(
                        string(cursor, Properties.contactID), string(cursor, Properties.name),
                        string(cursor, Properties.numbers), string(cursor, Properties.namePinyin),
                        string(cursor, Properties.nameHeadChar), string(cursor, Properties.namePinyinT9),
                        string(cursor, Properties.nameHeadCharT9),
                        cursor.getLong(cursor.getColumnIndex(Properties.lastLaunchTime.columnName)),
                        cursor.getInt(cursor.getColumnIndex(Properties.totalLaunchTimes.columnName)),
                        cursor.getInt(cursor.getColumnIndex(Properties.isTop.columnName)) != 0,
                        cursor.getInt(cursor.getColumnIndex(Properties.isAvailable.columnName)) != 0,
                        cursor.getInt(cursor.getColumnIndex(Properties.weight.columnName)),
                        string(cursor, Properties.history), string(cursor, Properties.version)));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    private static String string(Cursor cursor, ContactDBHelper.Column column) {
        return cursor.getString(cursor.getColumnIndex(column.columnName));
    }

    public void resetAvailability() {
        // First step of a sync: every row becomes unavailable until insertAll marks it again.
        database.execSQL("UPDATE CONTACTS SET " + Properties.isAvailable.columnName + " = 0", new Object[]{});
    }

    /**
     * Inserts each new contact; a stored one gets its name, numbers and keys refreshed and keeps
     * its launch statistics. Both are marked available.
     */
    public void insertAll(List<Contact> contacts) {
        // Each contact costs one lookup plus one insert or update.
        for (Contact contact : contacts) {
            if (!exists(contact.contactId)) {
                insert(contact);
                continue;
            }
            // Only the name, numbers, pinyin and T9 keys and VERSION change. LAST_LAUNCH_TIME,
            // TOTAL_LAUNCH_TIMES, IS_TOP, WEIGHT, HISTORY and IS_NEW keep their stored values.
            database.execSQL("UPDATE CONTACTS SET " + Properties.name.columnName + " = ? , "
                            + Properties.numbers.columnName + " = ? , "
                            + Properties.namePinyin.columnName + " = ? , "
                            + Properties.nameHeadChar.columnName + " = ? , "
                            + Properties.namePinyinT9.columnName + " = ? , "
                            + Properties.nameHeadCharT9.columnName + " = ? , "
                            + Properties.version.columnName + " = ? , "
                            + Properties.isAvailable.columnName + " = 1 "
                            + " WHERE " + Properties.contactID.columnName + " = ?",
                    new Object[]{contact.name, contact.numbers, contact.namePinyin, contact.nameHeadChar,
                            contact.namePinyinT9, contact.nameHeadCharT9, contact.sortKey, contact.contactId});
        }
    }

    public void deleteUnavailable() {
        // Removes the rows still at 0, which are the contacts insertAll did not see since the last
        // resetAvailability.
        database.execSQL("DELETE FROM CONTACTS WHERE " + Properties.isAvailable.columnName + " = 0", new Object[]{});
    }

    /**
     * Writes the contact's launch statistics, inserting the contact when it is new.
     */
    public void upsertContact(Contact contact) {
        if (!exists(contact.contactId)) {
            // A new contact is stored whole, its statistics included, and marked available.
            insert(contact);
            return;
        }
        // For a stored contact, the name, keys, IS_TOP, WEIGHT and availability are left as they
        // are.
        database.execSQL("UPDATE CONTACTS SET " + Properties.lastLaunchTime.columnName + " = ? , "
                        + Properties.totalLaunchTimes.columnName + " = ? , "
                        + Properties.history.columnName + " = ? , "
                        + Properties.isNew.columnName + " = ? "
                        + " WHERE " + Properties.contactID.columnName + " = ?",
                new Object[]{contact.lastLaunchTime, contact.totalLaunchTimes, AppUtils.joinStrings(contact.history),
                        contact.isNew ? 1 : 0, contact.contactId});
    }

    /**
     * Clears the singleton so the next getInstance reopens the database.
     */
    public void close() {
        // Skipped when the database is already closed or gone.
        if (database != null && database.isOpen())
            database.close();
        // After this, an old reference to this object has no database, so callers must go back
        // through getInstance.
        database = null;
        dbHelper.close();
        instance = null;
    }
}
