/*
 * Shows a draggable, semi-transparent icon over other apps by adding a view through WindowManager,
 * and opens MainActivity when the icon is tapped or dropped mid-screen. onCreate builds the view
 * and reads the screen size and preferences. onStartCommand then attaches the view, restores the
 * saved position, alpha and icon, and snaps the icon to an edge. It also registers the broadcast
 * receivers and starts a one-second timer. The fields posX and posY hold the logical position and
 * are shared by the touch listener, the receivers, snapToEdge and the timer. moveTo copies them
 * into layoutParams, and onDestroy saves them to preferences for the next start.
 */
package com.braritro.searchbox.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.braritro.searchbox.R;
import com.braritro.searchbox.ui.MainActivity;
import com.braritro.searchbox.util.AppUtils;
import com.braritro.searchbox.util.IconUtils;
import com.braritro.searchbox.util.ScreenInfo;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingService extends Service {
    /**
     * Set to true in onCreate and onStartCommand and to false in onDestroy. CommandReceiver checks
     * it before acting.
     */
    public static boolean isRunning = false;
    private WindowManager.LayoutParams layoutParams;
    private RoundedImageView imageView;
    private WindowManager windowManager;
    /**
     * Tracks whether floatingView is in the window manager, so attachView knows whether to add the
     * view or update its layout. Adding a view that is already added fails.
     */
    private boolean attached = false;

    /**
     * Logical screen coordinates in pixels. posY still includes the status bar height, which
     * moveTo subtracts.
     */
    private int posX;
    private int posY;
    private ScreenInfo screen;
    private Timer timer;
    /**
     * Resting opacity of the icon, reloaded from "floatAlpha" through AppUtils.clampInt with 255
     * and 60. Touching the icon raises it to 255 until release.
     */
    private int alpha;
    private boolean edgeSnap = true;
    /**
     * True after the last snap went to the left edge (posX 0, negative translation). snapToEdge
     * uses it to choose its threshold.
     */
    private boolean docked = false;
    /**
     * True once a snap animation has started. ACTION_DOWN clears it, and the timer re-snaps only
     * while it is false.
     */
    private boolean animating = false;
    private Bitmap defaultIcon;
    /**
     * Created with the service on the main thread. The timer posts its work here so every view
     * change runs on the UI thread.
     */
    private Handler handler = new Handler();
    private SharedPreferences prefs;
    private View floatingView;
    /**
     * While true, the timer task returns at once, so it cannot change visibility while the screen
     * is off.
     */
    private boolean screenOff = false;

    private ScreenReceiver screenReceiver;
    private ConfigReceiver configReceiver;
    private CommandReceiver commandReceiver;


    public class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra selects the command. alphaChanged and iconChanged fall through
            // to updatePosition. closeService and edgeSettingChanged return early, and any other
            // value does nothing.
            String message = intent.getStringExtra("message");
            if (message == null) return;
            if (message.equals("closeService")) {
                if (isRunning) {
                    Intent answerIntent = new Intent("com.braritro.searchbox.action.ANSWER");
                    answerIntent.putExtra("message", "closeService");
                    // The ANSWER broadcast is sent before stopSelf, so the sender learns the
                    // service is closing. If isRunning is false, neither step happens.
                    sendBroadcast(answerIntent);
                    stopSelf();
                }
                return;
            } else if (message.equals("alphaChanged")) {
                if (!isRunning) return;
                alpha = prefs.getInt("floatAlpha", 188);
                alpha = AppUtils.clampInt(alpha, 255, 60);
                imageView.setImageAlpha(alpha);
            } else if (message.equals("iconChanged")) {
                if (!isRunning) return;
                loadIcon();
            } else if (message.equals("edgeSettingChanged")) {
                edgeSnap = prefs.getBoolean("floatEdge", true);
                if (animating) {// 此时需要将动画重置，因为有可能之前开启了边缘修饰动画
                    imageView.animate().setDuration(0).translationX(0).start();
                }
                // snapToEdge repositions only when snapping is on. With snapping off, the icon
                // keeps its place and only loses its translation.
                snapToEdge();
                return;
            } else {
                return;
            }
            // Reached only by alphaChanged and iconChanged, which re-apply the current position.
            updatePosition();
        }
    }

    // 在这里执行屏幕相关的监听
    private class ScreenReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Screen-on alone only logs. The icon comes back on ACTION_USER_PRESENT, after the
            // device is unlocked.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                AppUtils.logDebug("Receive a broadcast： ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                AppUtils.logDebug("Receive a broadcast：ACTION_SCREEN_OFF");
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);// 息屏时隐藏悬浮窗
                }
                screenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                AppUtils.logDebug("Receive a broadcast：ACTION_USER_PRESENT");
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
                screenOff = false;
            }
        }
    }

    // 在这里执行配置相关的广播监听
    private class ConfigReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The ratios must be taken before screen.refresh() so the icon keeps its relative
            // place. For example, posX 540 on a width of 1080 gives 0.5, which becomes 1170 on a
            // width of 2340.
            float ratioX = (float) posX / screen.widthPixels;
            float ratioY = (float) posY / screen.heightPixels;
            screen.refresh();
            posX = (int) (screen.widthPixels * ratioX);
            posY = (int) (screen.heightPixels * ratioY);
            if (animating) {// 此时需要将动画重置
                imageView.animate().setDuration(0).translationX(0).start();
            }
            updatePosition();
            snapToEdge();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void moveTo(int x, int y) {
        layoutParams.x = x;
        // Only layoutParams.y is corrected, so posY keeps the uncorrected value that touch events
        // and saved preferences use.
        layoutParams.y = y - getStatusBarHeight(floatingView);// 减去状态栏高度，修正悬浮窗在y轴上的偏移
        attachView();
    }

    // 获取上方通知栏的高度
    private static int getStatusBarHeight(View v) {
        View rootView = v.getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);// 通过DecorView获取到程序显示的区域，包括标题栏，但不包括状态栏
        // r.top is the top of the visible display frame, normally the status bar height. The timer
        // treats 0 as a hidden status bar.
        return r.top;
    }

    // 贴边修饰：将悬浮窗移到最近的屏幕边缘并部分隐藏
    private void snapToEdge() {
        if (!edgeSnap) return;
        // This local shadows the field and reads the window's actual x from layoutParams, not the
        // logical posX.
        int posX = layoutParams.x;
        // The snapped icon is shifted by three fifths of its width, so part of it hangs off the
        // edge. For a 100 px icon, the shift is 60 px.
        int translation = imageView.getMeasuredWidth() * 3 / 5;
        if (docked) {
            // When already docked on the left, the icon stays left unless it lies beyond three
            // quarters of the width minus the icon width. With a width of 1080 and a 100 px icon,
            // any x up to 710 stays left.
            if (posX <= screen.widthPixels * 3 / 4 - imageView.getMeasuredWidth()) {
                this.posX = 0;
                translation = -translation;
                docked = true;
            } else {
                this.posX = screen.widthPixels;
                docked = false;
            }
        } else {
            // When not docked, the icon goes left only below a quarter of the width, for example x
            // under 270 when the width is 1080. Otherwise it goes to the right edge with a
            // positive shift.
            if (posX < screen.widthPixels / 4) {
                this.posX = 0;
                translation = -translation;
                docked = true;
            } else {
                this.posX = screen.widthPixels;
                docked = false;
            }
        }
        updatePosition();
        if (imageView.getMeasuredWidth() != 0)// 视图尚未测量时不播放动画
        {
            imageView.animate().setDuration(500).translationX(translation).start();
            // If the view was not yet measured, animating stays false, so the next timer tick
            // calls snapToEdge again.
            animating = true;
        }
    }

    private void initView() {
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        imageView = (RoundedImageView) floatingView.findViewById(R.id.floating_image);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on. Earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input keeps going to the windows behind the icon.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-start gravity, layoutParams.x and y are offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // downX and downY hold where the finger touched inside the view. Subtracting them from
            // the raw coordinates keeps that point under the finger while dragging.
            float downX;
            float downY;
            int startPosX;
            int startPosY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageView.setImageAlpha(255);
                        // Cancels any edge shift so the whole icon is visible while it is held.
                        imageView.animate().setDuration(0).translationX(0).start();
                        animating = false;
                        downX = event.getX();
                        downY = event.getY();
                        startPosX = posX;
                        startPosY = posY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        posX = (int) (event.getRawX() - downX);
                        posY = (int) (event.getRawY() - downY);
                        moveTo(posX, posY);
                        imageView.animate().setDuration(0).translationX(0).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (edgeSnap) {
                            // A release in the middle band, between a quarter and three quarters
                            // of the width minus the icon width, also opens MainActivity. With a
                            // width of 1080 and a 100 px icon, that band is 271 to 709.
                            if (posX > screen.widthPixels / 4 && posX < screen.widthPixels * 3 / 4 - imageView.getMeasuredWidth()) {
                                if (!AppUtils.isAppForeground(getApplicationContext())) {
                                    Intent intent = new Intent(FloatingService.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                            snapToEdge();
                        }
                        imageView.setImageAlpha(alpha);
                        break;
                }
                // Returning false leaves the event to the view's own handling, so a tap still
                // reaches the OnClickListener below.
                return false;
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isAppForeground(getApplicationContext())) {
                    Intent intent = new Intent(FloatingService.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Re-applies the logical position. Callers use it after changing posX or posY, or after a
     * setting change.
     */
    private void updatePosition() {
        moveTo(posX, posY);
    }


    private void attachView() {
        if (attached) {
            windowManager.updateViewLayout(floatingView, layoutParams);
        } else {
            windowManager.addView(floatingView, layoutParams);
            attached = true;
        }
    }

    public void detachView() {
        if (attached) {
            windowManager.removeView(floatingView);
            attached = false;
        }
    }

    // 这里处理图标
    private void loadIcon() {
        // A custom icon is used only when "floatIcon" is on and custom_icon.png exists in the
        // files directory. Otherwise the icon falls back to defaultIcon.
        boolean isCustomIconEnabled = prefs.getBoolean("floatIcon", false);
        if (isCustomIconEnabled) {
            File icon = new File(getFilesDir(), "custom_icon.png");
            if (icon.exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(icon.toString()));
                return;
            }
        }
        imageView.setImageBitmap(defaultIcon);
    }


    // 仅接收本应用发出的广播
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 (TIRAMISU) on, so older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // 在这里注册各个广播
    private void registerReceivers() {

        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction("com.braritro.searchbox.action.COMMAND");
        commandReceiver = new CommandReceiver();
        registerAppReceiver(commandReceiver, cmdFilter);

        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        configReceiver = new ConfigReceiver();
        // The configuration and screen receivers listen for system broadcasts and are registered
        // without the app-only helper.
        registerReceiver(configReceiver, configFilter);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initView runs first so imageView exists. The screen and prefs fields set here are read
        // by the first onStartCommand.
        initView();
        isRunning = true;
        screen = new ScreenInfo(getApplicationContext());
        defaultIcon = IconUtils.processIcon(getResources().getDrawable(R.mipmap.ic_float));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppUtils.logDebug("FloatingService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // onStartCommand reads floatingX and floatingY back as the next starting position.
        editor.putInt("floatingX", posX);
        editor.putInt("floatingY", posY).apply();
        detachView();
        // Unregistering is wrapped so a failure cannot escape onDestroy.
        try {
            unregisterReceiver(commandReceiver);
            unregisterReceiver(configReceiver);
            unregisterReceiver(screenReceiver);
        } catch (Exception e) { /* ignored */ }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // The view is attached before moveTo, because getStatusBarHeight reads the display frame
        // through the view's root.
        attachView();
        if (prefs.contains("floatingX")) {
            posX = prefs.getInt("floatingX", 0);
            posY = prefs.getInt("floatingY", 0);
        } else {
            // With no saved position, the icon starts at the right edge, a quarter of the way down
            // the screen.
            posX = screen.widthPixels;
            posY = screen.heightPixels / 4;
        }
        moveTo(posX, posY);
        alpha = prefs.getInt("floatAlpha", 188);
        alpha = AppUtils.clampInt(alpha, 255, 60);
        // Writes the clamped alpha back, so the stored preference matches what is shown.
        prefs.edit().putInt("floatAlpha", alpha).apply();
        imageView.setImageAlpha(alpha);
        loadIcon();
        // docked is the left edge (see snapToEdge): an icon centred in the left half starts docked.
        if (screen.widthPixels - layoutParams.x - imageView.getWidth() / 2 > screen.widthPixels / 2) {
            docked = true;
        } else {
            docked = false;
        }
        edgeSnap = prefs.getBoolean("floatEdge", true);
        snapToEdge();
        // Registered once per service instance, like the timer below.
        if (commandReceiver == null) {
            registerReceivers();
        }

        /**
         * 设置一个后台每隔一秒执行的任务，间接监听应用状态的变化，以实现自动隐藏浮窗的功能
         */
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                if (screenOff) return;
                if (floatingView != null) {
                    if (getStatusBarHeight(imageView) == 0) {// 如果返回值为0，说明通知栏消失了
                        if (floatingView.getVisibility() == View.VISIBLE) {
                            floatingView.setVisibility(View.INVISIBLE);
                        }
                    } else {// 反之则说明通知栏没有隐藏
                        if (floatingView.getVisibility() == View.INVISIBLE) {
                            floatingView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (floatingView.getVisibility() == View.VISIBLE) {// 可见时处理贴边修饰
                        // Re-snaps only when no snap animation is in effect, which also retries a
                        // snap that an unmeasured view skipped.
                        if (!animating) {
                            snapToEdge();
                        } else {
                            // 贴边动画已生效时只刷新布局
                            attachView();
                        }
                    }
                }
            }
        };

        TimerTask updaterTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the work is handed to the
                // main-thread handler.
                handler.post(updater);
            }
        };

        // Later start commands build a new task but do not schedule it, so only one timer ever
        // ticks.
        if (timer == null) {
            timer = new Timer();
            // First tick after 1 ms, then every 1000 ms.
            timer.scheduleAtFixedRate(updaterTask, 1, 1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
