/*
 * Drives a numeric keypad home-screen widget. Each button's PendingIntent broadcasts back to this
 * provider with CATEGORY_ALTERNATIVE and a URI in its data. onReceive turns button URIs into
 * inputNum:<number> and forwards them, along with package and contact URIs, as a COMMAND
 * broadcast. Enabling and disabling the widget record the hasWidget preference and a statistics
 * event. onUpdate redraws each widget instance with the stored colour and background alpha.
 */
package com.braritro.searchbox.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.baidu.mobstat.StatService;
import com.braritro.searchbox.R;
import com.braritro.searchbox.service.WidgetService;
import com.braritro.searchbox.util.AppUtils;

import java.util.HashMap;

public class NumWidgetProvider extends AppWidgetProvider {

    /**
     * Maps a keypad view id to the number sent on a tap: 0 to 9 for the digit buttons, -1 for the
     * clear button and -2 for the open button.
     */
    public static final HashMap<Integer, Integer> buttonActions = new HashMap<>();
    public static final int[] textTitleIds = {R.id.text_title1, R.id.text_title2,
            R.id.text_title3, R.id.text_title4, R.id.text_title5, R.id.text_title6};
    public static final int[] iconIds = {R.id.image_icon1, R.id.image_icon2,
            R.id.image_icon3, R.id.image_icon4, R.id.image_icon5, R.id.image_icon6};

    static {
        buttonActions.put(R.id.clear, -1);
        buttonActions.put(R.id.one, 1);
        buttonActions.put(R.id.two, 2);
        buttonActions.put(R.id.three, 3);
        buttonActions.put(R.id.four, 4);
        buttonActions.put(R.id.five, 5);
        buttonActions.put(R.id.six, 6);
        buttonActions.put(R.id.seven, 7);
        buttonActions.put(R.id.eight, 8);
        buttonActions.put(R.id.nine, 9);
        buttonActions.put(R.id.zero, 0);
        buttonActions.put(R.id.open, -2);
    }

    public static PendingIntent buttonPendingIntent(Context context, int id) {
        Intent intent = new Intent();
        intent.setClass(context, NumWidgetProvider.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // The id travels in the data URI because the request code and flags are both 0. Intents
        // that differ only in data still yield distinct PendingIntents, so each button keeps its
        // own.
        intent.setData(Uri.parse("buttonID:" + id));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static PendingIntent uriPendingIntent(Context context, String uri) {
        Intent intent = new Intent();
        intent.setClass(context, NumWidgetProvider.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse(uri));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static Uri inputNumUri(int i) {
        return Uri.parse("inputNum:" + i);
    }

    public static void sendWidgetCommand(Context context, Uri uri) {
        Intent intent = new Intent("com.braritro.searchbox.action.widget.COMMAND");
        // The URI is split into scheme and remainder, e.g. inputNum:5 becomes names=inputNum and
        // messages=5.
        intent.putExtra("names", uri.getScheme());
        intent.putExtra("messages", uri.getSchemeSpecificPart());
        context.sendBroadcast(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppUtils.logDebug("onDeleted(): appWidgetIds.length=" + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        AppUtils.logDebug("onDisabled");
        StatService.onEvent(context, "T9 Widget", "remove T9widget", 1);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("hasWidget", false).apply();
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        AppUtils.logDebug("onEnabled");
        StatService.onEvent(context, "T9 Widget", "add T9widget", 1);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("hasWidget", true).apply();
        super.onEnabled(context);
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // The superclass dispatches the standard widget actions to onUpdate, onEnabled, onDisabled
        // and onDeleted before the keypad handling below.
        super.onReceive(context, intent);

        // Every broadcast that reaches this provider starts WidgetService first when its isRunning
        // flag is false, before any command is forwarded.
        if (!WidgetService.isRunning)
            context.startService(new Intent(context, WidgetService.class));

        Uri uri;
        Integer buttonId;

        // Broadcasts without this category, such as the standard widget actions, get no further
        // handling here.
        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            uri = intent.getData();
            if (uri == null) {
                return;
            } else if (uri.getScheme().equals("buttonID")) {
                buttonId = Integer.parseInt(uri.getSchemeSpecificPart());
                // A tap on the view mapped to 5 arrives as buttonID:<that id> and is forwarded as
                // inputNum:5. Clear and open forward inputNum:-1 and inputNum:-2.
                uri = inputNumUri(buttonActions.get(buttonId));
            } else if (!uri.getScheme().equals("package") && !uri.getScheme().equals("contact"))
                return;
            sendWidgetCommand(context, uri);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isBlack = sp.getString("widgetColor", "black").equals("black");
        // The alpha is stored as a percentage, so the default 30 becomes 0.3f.
        float alpha = sp.getInt("widgetBackgroundAlpha", 30) / 100f;

        for (int appWidgetId : appWidgetIds) {
            AppUtils.refreshKeyboardWidget(context, appWidgetId, isBlack, alpha);
        }
    }

}
