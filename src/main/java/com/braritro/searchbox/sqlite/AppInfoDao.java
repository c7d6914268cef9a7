/*
 * Stores and reads app records in the APP_INFO SQLite table through one shared instance that holds
 * a writable database from AppInfoDBHelper. Rows are written by position in insert and read back
 * by position relative to the _id column in findById and loadAvailable, so those methods and the
 * CREATE TABLE column order must stay in step. upsert and upsertLaunch look a record up by id
 * first. They then either insert the full row or update only one group of columns: the name,
 * version, install-time and flag columns, or the launch time, count, weight and history.
 * closeDatabase tears the shared instance down so the next getInstance builds a new one.
 */
package com.braritro.searchbox.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.braritro.searchbox.sqlite.AppInfoDBHelper.Properties;
import com.braritro.searchbox.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AppInfoDao {
    /**
     * Shared instance, cleared by closeDatabase so that getInstance creates a fresh one.
     */
    private static AppInfoDao instance;

    private AppInfoDBHelper dbHelper;
    /**
     * Opened writable in the constructor; findById reopens it from dbHelper if it was closed, and
     * closeDatabase sets it to null.
     */
    private SQLiteDatabase database;

    private AppInfoDao(Context context) {
        this.dbHelper = AppInfoDBHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Creates the instance lazily on the first call, and the context is used only then; later
     * calls return the existing object whatever context they pass.
     */
    public static AppInfoDao getInstance(Context context) {
        if (instance == null)
            instance = new AppInfoDao(context);
        return instance;
    }


    /**
     * IF NOT EXISTS makes repeat calls do nothing, and a SQLiteException is printed and swallowed,
     * so the caller gets no signal of failure. The column order here is the order that insert's 17
     * placeholders fill and that findById and loadAvailable read from _id onwards, so adding or
     * moving a column means changing all three.
     */
    public static void createTable(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS 'APP_INFO' ('_id' INTEGER PRIMARY KEY ," +
                    "'PACKAGE_NAME' TEXT NOT NULL ," +
                    "'APP_NAME' TEXT NOT NULL ," +
                    "'APP_NAME_PIN_YIN' TEXT NOT NULL ," +
                    "'APP_NAME_HEAD_CHAR' TEXT NOT NULL ," +
                    "'APP_NAME_T9' TEXT NOT NULL ," +
                    "'APP_NAME_T9_HEAR_CHAR' TEXT NOT NULL ," +
                    "'VERSION_NAME' TEXT NOT NULL ," +
                    "'VERSION_CODE' INTEGER," +
                    "'FIRST_INSTALL_TIME' INTEGER," +
                    "'LAST_UPDATE_TIME' INTEGER," +
                    "'LAST_LAUNCH_TIME' INTEGER," +
                    "'TOTAL_LAUNCH_TIMES' INTEGER," +
                    "'IS_AVAILABLE' INTEGER," +
                    "'WEIGHT' INTEGER," +
                    "'CAN_BE_LAUNCH' INTEGER," +
                    "'HISTORY' TEXT);");
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
    }

    protected static String[] getColumnNames(SQLiteDatabase database, String tableName) {
        String[] columnNames = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (null != cursor) {
                int columnIndex = cursor.getColumnIndex("name");
                if (-1 == columnIndex) {
                    return null;
                }
                columnNames = new String[cursor.getCount()];
                int i = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    columnNames[i] = cursor.getString(columnIndex);
                    i++;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) cursor.close();
        }
        return columnNames;
    }


    /**
     * Returns an open cursor over rows whose IS_AVAILABLE equals 1; the caller must close it, as
     * loadAvailable does.
     */
    public Cursor queryAvailable() {
        return database.rawQuery("SELECT * FROM APP_INFO WHERE " + Properties.IsAvailable.columnName + " = 1 ", new String[]{});
    }


    public Cursor queryById(Long appId) {
        // The id is bound as text through string concatenation, so a null appId becomes the string
        // "null".
        return database.rawQuery("SELECT * FROM APP_INFO WHERE " + Properties.Id.columnName + " = ?", new String[]{appId + ""});
    }

    /**
     * Rewrites the name, search-key, version, install-time and flag columns of the row with the
     * same id. Package name and the launch columns (last launch, count, weight, history) are left
     * untouched. The bind array must follow the placeholder order, with the id last for the WHERE
     * clause.
     */
    private void updateBasicInfo(AppInfo appInfo) {
        database.execSQL("UPDATE APP_INFO SET " + Properties.AppName.columnName + " = ? , "
                        + Properties.AppNamePinYin.columnName + " = ? , "
                        + Properties.AppNameHeadChar.columnName + " = ? , "
                        + Properties.AppNameT9.columnName + " = ? , "
                        + Properties.AppNameT9HearChar.columnName + " = ? , "
                        + Properties.VersionName.columnName + " = ? , "
                        + Properties.VersionCode.columnName + " = ? , "
                        + Properties.FirstInstallTime.columnName + " = ? , "
                        + Properties.LastUpdateTime.columnName + " = ? , "
                        + Properties.IsAvailable.columnName + " = ? , "
                        + Properties.CanBeLaunch.columnName + " = ?  "
                        + " WHERE " + Properties.Id.columnName + " = ?",
                new Object[]{appInfo.appName, appInfo.appNamePinYin,
                        appInfo.appNameHeadChar, appInfo.appNameT9,
                        appInfo.appNameT9HearChar, appInfo.versionName,
                        appInfo.versionCode, appInfo.firstInstallTime,
                        appInfo.lastUpdateTime, appInfo.isAvailable,
                        appInfo.canBeLaunch, appInfo.appId});
    }

    /**
     * Updates only the launch-related columns, so recording a launch never overwrites names or
     * version data.
     */
    private void updateLaunchInfo(AppInfo appInfo) {
        // The history list is flattened into one string by AppUtils.joinStrings for the HISTORY
        // text column.
        String history = AppUtils.joinStrings(appInfo.history);
        database.execSQL("UPDATE APP_INFO SET " + Properties.LastLaunchTime.columnName + " = ? , "
                        + Properties.TotalLaunchTimes.columnName + " = ? , "
                        + Properties.Weight.columnName + " = ? , "
                        + Properties.History.columnName + " = ? "
                        + " WHERE " + Properties.Id.columnName + " = ?",
                new Object[]{appInfo.lastLaunchTime, appInfo.totalLaunchTimes, appInfo.weight, history, appInfo.appId});
    }


    public void insert(AppInfo appInfo) {
        String history = AppUtils.joinStrings(appInfo.history);
        // Values are positional with no column list, so the bind array must follow the CREATE
        // TABLE order exactly: 17 values from _id to HISTORY. appId becomes _id, so inserting an
        // existing id violates the primary key; upsert and upsertLaunch check with findById first.
        database.execSQL("INSERT INTO APP_INFO VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{appInfo.appId, appInfo.packageName, appInfo.appName,
                        appInfo.appNamePinYin, appInfo.appNameHeadChar, appInfo.appNameT9,
                        appInfo.appNameT9HearChar, appInfo.versionName, appInfo.versionCode,
                        appInfo.firstInstallTime, appInfo.lastUpdateTime, appInfo.lastLaunchTime,
                        appInfo.totalLaunchTimes, appInfo.isAvailable, appInfo.weight,
                        appInfo.canBeLaunch, history});
    }


    public AppInfo findById(Long appId) {
        AppInfo appInfo = null;
        Cursor cursor;
        // Serialises findById calls on the shared helper, including the check that reopens a
        // closed database.
        synchronized (dbHelper) {
            if (!database.isOpen())
                database = dbHelper.getWritableDatabase();
            cursor = queryById(appId);
            try {
                if (cursor.moveToNext()) {
                    // Columns are read by position from _id: with the CREATE TABLE layout _id is
                    // index 0, so offset+1 is PACKAGE_NAME and offset+16 is HISTORY. SELECT *
                    // returns columns in table order, which is what keeps this mapping true.
                    int offset = cursor.getColumnIndex(Properties.Id.columnName);
                    Long id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
                    String packageName = cursor.getString(offset + 1);
                    String appName = cursor.getString(offset + 2);
                    String appNamePinYin = cursor.getString(offset + 3);
                    String appNameHeadChar = cursor.getString(offset + 4);
                    String appNameT9 = cursor.getString(offset + 5);
                    String appNameT9HearChar = cursor.getString(offset + 6);
                    String versionName = cursor.getString(offset + 7);
                    Integer versionCode = cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8);
                    Long firstInstallTime = cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9);
                    Long lastUpdateTime = cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10);
                    Long lastLaunchTime = cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11);
                    Integer totalLaunchTimes = cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12);
                    // The flag columns hold integers; any non-zero value reads as true, and SQL
                    // NULL stays a null Boolean.
                    Boolean isAvailable = cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0;
                    Integer weight = cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14);
                    Boolean canBeLaunch = cursor.isNull(offset + 15) ? null : (cursor.getInt(offset + 15) != 0);
                    String history = cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16);
                    appInfo = new AppInfo(id, packageName, appName, appNamePinYin, appNameHeadChar, appNameT9, appNameT9HearChar, versionName, versionCode, firstInstallTime, lastUpdateTime, lastLaunchTime, totalLaunchTimes, isAvailable, weight, canBeLaunch, history);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return appInfo;
    }


    public void markUnavailableByPackage(String packageName) {
        // Affects every row with that package name, whatever its id.
        database.execSQL("UPDATE APP_INFO SET " + Properties.IsAvailable.columnName + " = 0  WHERE " + Properties.PackageName.columnName + " = ? ", new String[]{packageName});
    }

    public void markAllUnavailable() {
        // Only rows currently at 1 are changed; rows whose flag is NULL stay NULL.
        database.execSQL("UPDATE APP_INFO SET " + Properties.IsAvailable.columnName + " = 0  WHERE " + Properties.IsAvailable.columnName + " = 1 ", new String[]{});
    }


    /**
     * Maps each available row with the same positional layout as findById, and returns an empty
     * list when no row matches.
     */
    public List<AppInfo> loadAvailable() {
        List<AppInfo> items = new ArrayList<>();
        Cursor cursor = queryAvailable();
        while (cursor.moveToNext()) {
            int offset = cursor.getColumnIndex(Properties.Id.columnName);
            Long id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
            String packageName = cursor.getString(offset + 1);
            String appName = cursor.getString(offset + 2);
            String appNamePinYin = cursor.getString(offset + 3);
            String appNameHeadChar = cursor.getString(offset + 4);
            String appNameT9 = cursor.getString(offset + 5);
            String appNameT9HearChar = cursor.getString(offset + 6);
            String versionName = cursor.getString(offset + 7);
            Integer versionCode = cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8);
            Long firstInstallTime = cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9);
            Long lastUpdateTime = cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10);
            Long lastLaunchTime = cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11);
            Integer totalLaunchTimes = cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12);
            Boolean isAvailable = cursor.isNull(offset + 13) ? null : (cursor.getShort(offset + 13) != 0);
            Integer weight = cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14);
            Boolean canBeLaunch = cursor.isNull(offset + 15) ? null : (cursor.getInt(offset + 15) != 0);
            String history = cursor.getString(offset + 16);
            items.add(new AppInfo(id, packageName, appName, appNamePinYin, appNameHeadChar, appNameT9, appNameT9HearChar, versionName, versionCode, firstInstallTime, lastUpdateTime, lastLaunchTime, totalLaunchTimes, isAvailable, weight, canBeLaunch, history));
        }
        cursor.close();
        return items;
    }


    /**
     * A null record is ignored. An unknown id gets a full insert including launch fields, while a
     * known id gets only updateBasicInfo, so the stored launch count, weight and history survive a
     * refresh.
     */
    public void upsert(AppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        AppInfo appInfoInDatabase = findById(appInfo.appId);
        if (appInfoInDatabase == null) {
            insert(appInfo);
        } else {
            updateBasicInfo(appInfo);
        }
    }

    /**
     * Same lookup as upsert, but an existing row has only its launch columns rewritten.
     */
    public void upsertLaunch(AppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        AppInfo appInfoInDatabase = findById(appInfo.appId);
        if (appInfoInDatabase == null) {
            insert(appInfo);
        } else {
            updateLaunchInfo(appInfo);
        }
    }


    /**
     * Writes the records one at a time through upsert, so each costs a findById query plus one
     * write; null entries are skipped by upsert.
     */
    public void saveAll(List<AppInfo> list) {
        if (list == null)
            return;
        for (AppInfo appInfo : list) {
            upsert(appInfo);
        }
    }

    /**
     * Closes the database if it is open, then the helper, and clears the shared instance. This
     * object's database field is null afterwards, so a new getInstance call is needed to get a
     * usable object.
     */
    public void closeDatabase() {
        if (database != null && database.isOpen())
            database.close();
        database = null;
        dbHelper.close();
        instance = null;
    }
}
