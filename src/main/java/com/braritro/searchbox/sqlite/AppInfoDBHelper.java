/*
 * Opens the app list database through one lazily created helper and creates its table through
 * AppInfoDao. On an upgrade from version 1 it rebuilds that table and copies the old rows across.
 * Properties names each stored AppInfo field with its SQL column, and Id is its only primary-key
 * column.
 */
package com.braritro.searchbox.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braritro.searchbox.util.AppUtils;

public class AppInfoDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on databases created at a lower version,
     * but only version 1 is migrated there.
     */
    public static final int DATABASE_VERSION = 2;

    public static final String DATABASE_NAME = "appList.db3";

    public static final String TABLE_NAME = "APP_INFO";

    private static AppInfoDBHelper instance;

    public AppInfoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls create a single helper. The Context from the first
     * call is the one kept, and later arguments are ignored.
     */
    public static synchronized AppInfoDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoDBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppInfoDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rebuilds the table in four steps inside one transaction: rename the old table, create
        // the current schema, copy the shared columns, then drop the old table. Any other
        // oldVersion leaves the database unchanged.
        if(oldVersion == 1) {
            try {
                AppUtils.logDebug("start upgrade database");
                String tempTableName = TABLE_NAME + "_temp";      // temp table
                db.beginTransaction();                                                  // begin transaction
                String sql = "ALTER TABLE " + TABLE_NAME + " RENAME TO " + tempTableName;   // rename origin table to temp
                db.execSQL(sql);

                AppInfoDao.createTable(db);                            // create new table

                String[] columnNames;
                String names = " ";
                columnNames = AppInfoDao.getColumnNames(db, tempTableName);
                // Returning here skips setTransactionSuccessful, so endTransaction in the finally
                // block rolls back the rename and the new table.
                if (columnNames == null || columnNames.length < 1) {
                    AppUtils.logDebug("columnNames is null");
                    return;
                }

                // Joins the old table's columns with commas, so [_id, APP_NAME] gives "
                // _id,APP_NAME". The copy uses these names on both sides, so every old column must
                // still exist in the new table; columns added since then take their defaults.
                for (int i = 0; i < columnNames.length - 1; i++) {
                    names = names + columnNames[i];
                    names = names + ",";
                }
                names = names + columnNames[columnNames.length - 1];

                String sql_1 = "INSERT INTO " + TABLE_NAME + " ( " + names + " ) SELECT " + " " + names + " " + " FROM " + tempTableName;
                String drop_temp_table_sql = "DROP TABLE IF EXISTS " + tempTableName;               // drop temp table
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
        public static final Column Id = new Column("id", true, "_id");
        public static final Column PackageName = new Column("packageName", false, "PACKAGE_NAME");
        public static final Column AppName = new Column("appName", false, "APP_NAME");
        public static final Column AppNamePinYin = new Column("appNamePinYin", false, "APP_NAME_PIN_YIN");
        public static final Column AppNameHeadChar = new Column("appNameHeadChar", false, "APP_NAME_HEAD_CHAR");
        public static final Column AppNameT9 = new Column("appNameT9", false, "APP_NAME_T9");
        public static final Column AppNameT9HearChar = new Column("appNameT9HearChar", false, "APP_NAME_T9_HEAR_CHAR");
        public static final Column VersionName = new Column("versionName", false, "VERSION_NAME");
        public static final Column VersionCode = new Column("versionCode", false, "VERSION_CODE");
        public static final Column FirstInstallTime = new Column("firstInstallTime", false, "FIRST_INSTALL_TIME");
        public static final Column LastUpdateTime = new Column("lastUpdateTime", false, "LAST_UPDATE_TIME");
        public static final Column LastLaunchTime = new Column("lastLaunchTime", false, "LAST_LAUNCH_TIME");
        public static final Column TotalLaunchTimes = new Column("totalLaunchTimes", false, "TOTAL_LAUNCH_TIMES");
        public static final Column IsAvailable = new Column("isAvailable", false, "IS_AVAILABLE");
        public static final Column Weight = new Column("weight", false, "WEIGHT");
        public static final Column CanBeLaunch = new Column("canBeLaunch", false, "CAN_BE_LAUNCH");
        public static final Column History = new Column("history", false, "HISTORY");
    }

    /**
     * Pairs a Java field name with its SQL column name; isPrimary marks the key column.
     */
    public static class Column {

        public final String columnName;
        public final String name;
        public final boolean isPrimary;

        public Column(String name, boolean isPrimary, String columnName) {
            this.name = name;
            this.isPrimary = isPrimary;
            this.columnName = columnName;
        }
    }
}
