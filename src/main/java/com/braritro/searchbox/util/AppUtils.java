/*
 * Static helpers for a search launcher. They clamp numbers, read the hour for night-time theming,
 * build the notification and dialogs, load app and contact icons through a PNG cache in the cache
 * directory, redraw the T9 keyboard home-screen widget and save launch records through the DAOs.
 * applyFastLaunchMode keeps the persistent notification and the floating service in step with the
 * chosen mode. It reads and writes the static flags MainActivity.notificationPosted,
 * MainActivity.notificationHasStatusBarIcon and FloatingService.isRunning. updateWidgetRecords
 * calls loadIconBitmap once per shown item, so every widget refresh may read or write the icon
 * cache.
 */
package com.braritro.searchbox.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.braritro.searchbox.R;
import com.braritro.searchbox.receiver.NumWidgetProvider;
import com.braritro.searchbox.service.FloatingService;
import com.braritro.searchbox.service.WidgetService;
import com.braritro.searchbox.sqlite.AppInfo;
import com.braritro.searchbox.sqlite.AppInfoDao;
import com.braritro.searchbox.sqlite.Contact;
import com.braritro.searchbox.sqlite.ContactDao;
import com.braritro.searchbox.sqlite.SearchItem;
import com.braritro.searchbox.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Abstract and made only of static methods, so it is used without creating an instance.
 */
public abstract class AppUtils {
    /**
     * The bounds are in the order (value, max, min), and min is tested first. For example,
     * clampFloat(1.5f, 1f, 0f) returns 1f and clampFloat(-2f, 1f, 0f) returns 0f.
     */
    public static float clampFloat(float value, float max, float min) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Returns 0 to 23 in the device's default time zone, so 7:30 pm gives 19.
     */
    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Same ordering as clampFloat. updateWidgetRecords calls clampInt(size, 6, 0), so a list of 10
     * gives 6 and a list of 3 gives 3.
     */
    public static int clampInt(int value, int max, int min) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Logs under the tag "devlog" only while Config.debug is set.
     */
    public static void logDebug(String text) {
        if (Config.debug) {
            Log.d("devlog", text);
        }
    }

    /**
     * flag is passed straight to setPriority. Tapping the notification opens MainActivity and,
     * because auto-cancel is off, the notification stays.
     */
    public static Notification buildNotification(Context context, int flag) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        return new Notification.Builder(context)
                .setAutoCancel(false)
                .setSmallIcon(R.mipmap.ic_search_white_24dp)
                .setPriority(flag)
                .setContentTitle(context.getString(R.string.notification_content_title))
                .setContentText(context.getString(R.string.notification_content_text))
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Returns null when the package is not installed, so callers must check the result.
     */
    public static PackageInfo getPackageInfo(Context ctx, String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Handles two URI forms: "package:<name>" gives the app icon and "contact:<id>" gives the
     * contact photo. Both are cached as <scheme-specific part>.png in the cache directory, so
     * "package:com.example" maps to com.example.png and "contact:42" maps to 42.png. Any other
     * scheme returns null.
     */
    public static Bitmap loadIconBitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        String scheme = uri.getScheme();
        String data = uri.getSchemeSpecificPart();

        if ("package".equals(scheme)) {
            File file = new File(context.getCacheDir(), data + ".png");
            if (file.exists()) {
                // A cached file is used as is, so an icon that changes after it was first cached
                // keeps showing the old image until the cache is cleared.
                bitmap = BitmapFactory.decodeFile(file.toString());
            } else {
                Drawable drawable = null;
                try {
                    // An uninstalled package leaves drawable null and falls through to the default
                    // icon.
                    drawable = context.getPackageManager().getApplicationIcon(data);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (drawable != null) {
                    bitmap = IconUtils.drawableToBitmap(drawable);
                    // A failed write leaves no partial file behind to be read as the cache.
                    try (FileOutputStream fOut = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 90 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                        fOut.flush();
                    } catch (IOException e) {
                        file.delete();
                        e.printStackTrace();
                    }
                } else {
                    // The placeholder is not written to the cache, so a later call tries the
                    // package again.
                    bitmap = IconUtils.loadBitmap(context, R.mipmap.ic_default);
                }
            }
        } else if ("contact".equals(scheme)) {
            File file = new File(context.getCacheDir(), data + ".png");
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.toString());
            } else {
                // The scheme-specific part must be a decimal contact id; Long.parseLong throws for
                // anything else.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(data));
                // A contact without a photo yields no stream, bitmap stays null, and the generic
                // account icon is used further down.
                try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    try (FileOutputStream fOut = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                        fOut.flush();
                    } catch (IOException e) {
                        file.delete();
                        e.printStackTrace();
                    }
                } else {
                    // As with app icons, the placeholder is not cached, so a photo added later is
                    // picked up.
                    bitmap = IconUtils.loadBitmap(context, R.mipmap.ic_account_circle_black_24px);
                }
            }
        }
        return bitmap;
    }

    /**
     * "darkTheme" always gives the dark dialog style. "auto" gives it before 7:00 or from 20:00;
     * for example hour 6 or 20 is dark and hour 19 is light. Any other value gives the default
     * style.
     */
    public static AlertDialog.Builder createThemedDialogBuilder(Activity activity, SharedPreferences sharedPreferences) {
        String theme = sharedPreferences.getString("theme", "auto");
        if (theme.equals("darkTheme")) {
            return new AlertDialog.Builder(activity, R.style.AlertDialog);
        } else if (theme.equals("auto")) {
            if (getCurrentHour() < 7 || getCurrentHour() > 19) {
                return new AlertDialog.Builder(activity, R.style.AlertDialog);
            }
        }
        return new AlertDialog.Builder(activity);
    }

    /**
     * Joins with a bare comma and no spaces, so ["a", "b", "c"] becomes "a,b,c". A null or empty
     * list returns "", and a single element is returned unchanged.
     */
    public static String joinStrings(List<String> stringList) {
        if (stringList == null || stringList.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (stringList.size() == 1) {
            return stringList.get(0);
        }
        for (int i = 0; i < stringList.size() - 1; i++) {
            sb.append(stringList.get(i));
            sb.append(",");
        }
        sb.append(stringList.get(stringList.size() - 1));
        return sb.toString();
    }

    /**
     * Shows the keyboard if it is hidden and hides it if it is shown. HIDE_NOT_ALWAYS keeps a
     * keyboard the user explicitly opened from being hidden.
     */
    public static void toggleSoftInput(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Starts WidgetService if its static flag says it is not running, then rebuilds the whole
     * widget layout for one widget id. transparency is expected in 0..1 and becomes the background
     * alpha, so 0.5 gives (int) 127.5 = 127. Text is white on the dark style and black on the
     * light one.
     */
    public static void refreshKeyboardWidget(Context context, int appWidgetId, boolean isDark, float transparency) {
        if (!WidgetService.isRunning) {
            context.startService(new Intent(context, WidgetService.class));
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_t9_layout);

        // The keys of buttonActions serve as view ids both for the click intents and for text
        // colouring. The click intents are reattached each time because the pushed RemoteViews
        // carries all of the widget's state.
        Set<Integer> keySet = NumWidgetProvider.buttonActions.keySet();
        for (Integer action : keySet) {
            remoteViews.setOnClickPendingIntent(action, NumWidgetProvider.buttonPendingIntent(context, action));
        }

        int color = Color.argb(0xFF, 0x00, 0x00, 0x00);
        if (isDark) {
            color = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        }
        for (int id : NumWidgetProvider.textTitleIds) {
            remoteViews.setTextColor(id, color);
        }
        for (Integer action : keySet) {
            remoteViews.setTextColor(action, color);
        }

        int backColor;
        if (isDark) {
            backColor = Color.argb((int) (transparency * 0xFF), 0x00, 0x00, 0x00);
        } else {
            backColor = Color.argb((int) (transparency * 0xFF), 0xFF, 0xFF, 0xFF);
        }
        // Calls setBackgroundColor by name on the keyboard view of the hosted layout.
        remoteViews.setInt(R.id.keyboard, "setBackgroundColor", backColor);

        // Updates only the given widget id, whereas updateWidgetRecords updates every instance of
        // the provider.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * @param context      需要一个 context 参数
     * @param prefs        需要保存首选项
     */
    public static void applyFastLaunchMode(Context context, SharedPreferences prefs) {
        // The default "0" is used when the preference is unset. An unparsable value keeps mode at
        // 1, which lands in the default branch, so "abc" selects the floating-service path.
        String sLaunchMode = prefs.getString("fastLaunchMode", "0");
        int mode = 1;
        try {
            mode = Integer.parseInt(sLaunchMode);
        } catch (NumberFormatException ignored) {
        }

        //将通知管理器对象设置为局域变量
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Modes are 0 (neither), 2 (notification with status bar icon), 3 (neither, counted under
        // its own label), 4 (notification at minimum priority) and anything else (floating
        // service). Each branch logs a StatService event, then posts or cancels notification 682
        // and stops or starts the floating service to match.
        switch (mode) {
            case 0:
                StatService.onEvent(context, "launch mode", "无", 1);
                if (FloatingService.isRunning) {
                    // The floating service is stopped through the "closeService" command broadcast
                    // rather than stopService.
                    Intent intent = new Intent("com.braritro.searchbox.action.COMMAND");
                    intent.putExtra("message", "closeService");
                    context.sendBroadcast(intent);
                }
                if (MainActivity.notificationPosted) {
                    manager.cancel(682);
                    MainActivity.notificationPosted = false;
                }
                break;
            // All notification modes share id 682. notificationPosted records whether that
            // notification is posted, and notificationHasStatusBarIcon whether it was posted at
            // default priority (true) or minimum priority (false).
            case 2:
                StatService.onEvent(context, "launch mode", "通知栏", 1);
                // The first block posts a notification when none is posted. The second replaces
                // one posted by mode 4 at minimum priority. After the first block the flags are
                // already set, so the second is skipped. For example, posted=true with
                // hasIcon=false runs only the second block.
                if (!MainActivity.notificationPosted) {
                    Notification notification = buildNotification(context, Notification.PRIORITY_DEFAULT);
                    // The flags are assigned rather than OR-ed, so FLAG_NO_CLEAR alone remains and
                    // clear-all does not remove the notification.
                    notification.flags = Notification.FLAG_NO_CLEAR;
                    manager.notify(682, notification);
                    MainActivity.notificationPosted = true;
                    MainActivity.notificationHasStatusBarIcon = true;
                }
                if (!MainActivity.notificationHasStatusBarIcon) {
                    // Cancels and then reposts under the same id so the notification now carries
                    // default priority.
                    manager.cancel(682);
                    Notification notification = buildNotification(context, Notification.PRIORITY_DEFAULT);
                    notification.flags = Notification.FLAG_NO_CLEAR;
                    manager.notify(682, notification);
                    MainActivity.notificationPosted = true;
                    MainActivity.notificationHasStatusBarIcon = true;
                }
                if (FloatingService.isRunning) {
                    Intent intent = new Intent("com.braritro.searchbox.action.COMMAND");
                    intent.putExtra("message", "closeService");
                    context.sendBroadcast(intent);
                }
                break;
            case 3:
                StatService.onEvent(context, "launch mode", "手势", 1);
                if (FloatingService.isRunning) {
                    Intent intent = new Intent("com.braritro.searchbox.action.COMMAND");
                    intent.putExtra("message", "closeService");
                    context.sendBroadcast(intent);
                }
                if (MainActivity.notificationPosted) {
                    manager.cancel(682);
                    MainActivity.notificationPosted = false;
                }
                break;
            case 4:
                StatService.onEvent(context, "launch mode", "通知栏（无状态栏图标）", 1);
                // Mirror of mode 2 at Notification.PRIORITY_MIN. The second block replaces a
                // notification that mode 2 posted with a status bar icon.
                if (!MainActivity.notificationPosted) {
                    Notification notification = buildNotification(context, Notification.PRIORITY_MIN);
                    notification.flags = Notification.FLAG_NO_CLEAR;
                    manager.notify(682, notification);
                    MainActivity.notificationPosted = true;
                    MainActivity.notificationHasStatusBarIcon = false;
                }
                if (MainActivity.notificationHasStatusBarIcon) {
                    manager.cancel(682);
                    Notification notification = buildNotification(context, Notification.PRIORITY_MIN);
                    notification.flags = Notification.FLAG_NO_CLEAR;
                    manager.notify(682, notification);
                    MainActivity.notificationPosted = true;
                    MainActivity.notificationHasStatusBarIcon = false;
                }
                if (FloatingService.isRunning) {
                    Intent intent = new Intent("com.braritro.searchbox.action.COMMAND");
                    intent.putExtra("message", "closeService");
                    context.sendBroadcast(intent);
                }
                break;
            // Without overlay permission, this branch shows a toast, opens the permission request
            // and resets the preference to "0", then breaks without touching the notification or
            // the service. The user has to select the mode again after granting permission.
            default: {
                if (!OverlayPermissionUtils.canDrawOverlays(context)) {
                    Toast.makeText(context, "请开启悬浮窗权限，再重新选中", Toast.LENGTH_SHORT).show();
                    OverlayPermissionUtils.requestOverlayPermission(context);
                    prefs.edit().putString("fastLaunchMode", "0").apply();
                    break;
                }
                StatService.onEvent(context, "launch mode", "悬浮窗", 1);
                if (MainActivity.notificationPosted) {
                    manager.cancel(682);
                    MainActivity.notificationPosted = false;
                }
                // Guarded by the static running flag so the service is not started a second time.
                if (!FloatingService.isRunning) {
                    context.startService(new Intent(context, FloatingService.class));
                }
                break;
            }
        }
    }

    /**
     * 隐藏输入法
     *
     * @param context  需要一个 context 参数
     * @param focusView 需要一个视图，获取输入法窗口的令牌
     */
    public static void hideSoftInput(Context context, View focusView) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focusView.getWindowToken(), 0);

    }

    /**
     * 在数据库中保存搜索记录
     *
     * @param context   需要一个 context 参数
     * @param record    需要一个应用信息类，从该类中取出各信息
     * @param keyword 需要关键字
     */
    public static void saveSearchRecord(Context context, AppInfo record, String keyword) {
        // Updates the record in memory first: launch count plus one, isTop cleared, lastLaunchTime
        // set to now. It then upserts the record. matches("\\s+") is true only for one or more
        // whitespace characters, so "  " is kept out of history but "" is added. A null keyword
        // throws after the count and time have changed in memory; the catch swallows it and
        // nothing is written.
        try {
            record.totalLaunchTimes++;
            record.isTop = false;
            record.lastLaunchTime = Calendar.getInstance().getTimeInMillis();
            if (!keyword.matches("\\s+")) {
                record.history.add(keyword);
            }
            AppInfoDao.getInstance(context).upsertLaunch(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在数据库中保存联系人记录
     *
     * @param context   需要一个 context 参数
     * @param contact   需要一个联系人信息类，从该类中取出各信息
     * @param keyword 需要关键字
     */
    public static void saveContactRecord(Context context, Contact contact, String keyword) {
        // A null contact returns before anything changes.
        if (contact == null) {
            return;
        }
        try {
            // Same sequence as saveSearchRecord, except that isNew is cleared instead of isTop.
            contact.totalLaunchTimes++;
            contact.isNew = false;
            contact.lastLaunchTime = Calendar.getInstance().getTimeInMillis();
            if (!keyword.matches("\\s+")) {
                contact.history.add(keyword);
            }
            ContactDao.getInstance(context).upsertContact(contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the search state of a freshly loaded list, so its scores start from zero.
     */
    public static void clearSearchRecords(List<AppInfo> records) {
        // Only matchScore is reset; launch counts, times and history are left as they are.
        for (AppInfo record : records) {
            record.matchScore = 0;
        }
    }

    /**
     * Fills up to six widget slots from the front of records. For example, 4 records fill slots 0
     * to 3, and slots 4 and 5 get an empty title, no click intent and INVISIBLE.
     * NumWidgetProvider.iconIds and textTitleIds must each have at least six entries.
     */
    public static void updateWidgetRecords(List<SearchItem> records, Context context) {
        final int MAX_ITEMS = 6;
        int itemCount = clampInt(records.size(), MAX_ITEMS, 0);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_t9_layout);
        Set<Integer> keySet = NumWidgetProvider.buttonActions.keySet();
        // Key click intents are set again here because this RemoteViews replaces the widget's
        // earlier state.
        for (Integer action : keySet) {
            remoteViews.setOnClickPendingIntent(action, NumWidgetProvider.buttonPendingIntent(context, action));
        }
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (i < itemCount) {
                remoteViews.setViewVisibility(NumWidgetProvider.iconIds[i], View.VISIBLE);
                remoteViews.setOnClickPendingIntent(
                        NumWidgetProvider.iconIds[i], NumWidgetProvider.uriPendingIntent(context, records.get(i).getUri()));
                remoteViews.setTextViewText(NumWidgetProvider.textTitleIds[i], records.get(i).getName());
                // Icons are loaded on the calling thread, and a cache miss may decode an image and
                // write a PNG.
                remoteViews.setImageViewBitmap(
                        NumWidgetProvider.iconIds[i], AppUtils.loadIconBitmap(context, Uri.parse(records.get(i).getUri())));
            } else {
                remoteViews.setTextViewText(NumWidgetProvider.textTitleIds[i], "");
                // Removing the click intent stops a hidden slot from still launching the item it
                // showed before.
                remoteViews.setOnClickPendingIntent(NumWidgetProvider.iconIds[i], null);
                remoteViews.setViewVisibility(NumWidgetProvider.iconIds[i], View.INVISIBLE);
            }
        }

        ComponentName me = new ComponentName(context, NumWidgetProvider.class);
        // Pushes the same views to every placed instance of NumWidgetProvider.
        AppWidgetManager.getInstance(context).updateAppWidget(me, remoteViews);
    }

    /**
     * 删除指定目录下的所有文件（不进入子目录）
     *
     * @param dir 需要一个 file 参数
     * @return 返回是否全部删除成功
     */
    public static boolean deleteAllFiles(File dir) {
        // dir must be an existing directory, because listFiles returns null otherwise and
        // files.length would then throw. The method does not enter subdirectories, and a non-empty
        // subdirectory fails to delete, which makes the result false. The loop keeps going after a
        // failure.
        File[] files = dir.listFiles();
        boolean success = true;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].delete()) {
                success = false;
            }
        }
        return success;
    }


    /**
     * 判断应用是否处于前台
     *
     * @param context 需要一个 context 参数
     * @return 返回应用是否处于前台
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // Only the process whose name equals the package name is checked, so a process with a
        // ":suffix" name does not count.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                // Only IMPORTANCE_FOREGROUND counts; visible or service importance returns false.
                // If the package's process is not listed, the method also returns false.
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
