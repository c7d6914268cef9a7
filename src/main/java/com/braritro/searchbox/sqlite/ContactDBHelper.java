/*
 * Opens the contacts database through one lazily created helper and creates its table through
 * ContactDao. When upgrading from version 1 it rebuilds the table and carries its rows over.
 * Properties lists each stored contact field with its SQL column, with contactID as the only
 * primary key.
 */
package com.braritro.searchbox.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braritro.searchbox.util.AppUtils;

public class ContactDBHelper extends SQLiteOpenHelper {

    /**
     * With this at 2, onUpgrade migrates databases at version 1; other old versions are left
     * untouched.
     */
    public final static int DATABASE_VERSION = 2;

    public final static String DATABASE_NAME = "contacts.db3";

    public final static String TABLE_NAME = "CONTACTS";

    private final String tag = getClass().getSimpleName();

    private static ContactDBHelper instance;

    public ContactDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so only one helper is built; later calls return it whatever Context they pass.
     */
    public static synchronized ContactDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ContactDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The transaction spans rename, create, copy and drop, so a failure at any step leaves the
        // original table in place.
        if (oldVersion == 1) {
            try {
                db.beginTransaction();
                String tempTableName = TABLE_NAME + "_temp";
                String sql = "ALTER TABLE " + TABLE_NAME + " RENAME TO " + tempTableName;
                db.execSQL(sql);

                ContactDao.createTable(db);

                // The column list is read from the renamed table with AppInfoDao.getColumnNames.
                // An empty result returns before setTransactionSuccessful, so the finally block
                // rolls everything back.
                String[] columnNames = AppInfoDao.getColumnNames(db, tempTableName);
                if (columnNames == null || columnNames.length < 1) {
                    AppUtils.logDebug("columnNames is null");
                    return;
                }
                String names = " ";
                // Columns [CONTACT_ID, NAME, NUMBERS] become " CONTACT_ID,NAME,NUMBERS", which
                // serves as both the insert list and the select list. Each old column must
                // therefore exist in the new CONTACTS table.
                for (int i = 0; i < columnNames.length - 1; i++) {
                    names = names + columnNames[i];
                    names = names + ",";
                }
                names = names + columnNames[columnNames.length - 1];

                String sql_1 = "INSERT INTO " + TABLE_NAME + " ( " + names + " ) " + "SELECT " + " " + names + " " + " FROM " + tempTableName;
                String drop_temp_table_sql = "DROP TABLE IF EXISTS " + tempTableName;
                db.execSQL(sql_1);
                db.execSQL(drop_temp_table_sql);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                db.endTransaction();
            }
        }
    }

    public static class Properties {
        public static final Column contactID = new Column("contactID", true, "CONTACT_ID");
        public static final Column name = new Column("name", false, "NAME");
        public static final Column numbers = new Column("numbers", false, "NUMBERS");
        public static final Column namePinyin = new Column("namePinyin", false, "NAME_PINYIN");
        public static final Column nameHeadChar = new Column("nameHeadChar", false, "NAME_HEAD_CHAR");
        public static final Column namePinyinT9 = new Column("namePinyinT9", false, "NAME_PINYIN_T9");
        public static final Column nameHeadCharT9 = new Column("nameHeadCharT9", false, "NAME_HEAD_CHAR_T9");
        public static final Column lastLaunchTime = new Column("lastLaunchTime", false, "LAST_LAUNCH_TIME");
        public static final Column totalLaunchTimes = new Column("totalLaunchTimes", false, "TOTAL_LAUNCH_TIMES");
        public static final Column isTop = new Column("isTop", false, "IS_TOP");
        public static final Column isAvailable = new Column("isAvailable", false, "IS_AVAILABLE");
        public static final Column weight = new Column("weight", false, "WEIGHT");
        public static final Column history = new Column("history", false, "HISTORY");
        public static final Column isNew = new Column("isNew", false, "IS_NEW");
        public static final Column version = new Column("version", false, "VERSION");
    }

    /**
     * Holds a field name, whether it is the primary key, and the SQL column name it is stored
     * under.
     */
    public static class Column {
        public final String name;
        public final boolean isPrimary;
        public final String columnName;

        public Column(String name, boolean isPrimary, String columnName) {
            this.name = name;
            this.isPrimary = isPrimary;
            this.columnName = columnName;
        }
    }
}
