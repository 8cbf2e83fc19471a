/*
 * Keeps one overlay window per service, with subclasses supplying the view, how preferences style
 * it, its gravity and the boolean extra that asks for a restyle. The first start command creates
 * the view, styles it from the default shared preferences and adds it to the window manager. Later
 * commands only restyle it, and only when their intent sets that extra to true. onDestroy takes
 * the window away again.
 */
package com.zensalin.screenrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows one overlay window over other apps while it runs, built from the preferences and updated
 * when a start command carries the changed extra.
 */
public abstract class OverlayService extends Service {
    /**
     * Null until the first start command; subclasses read it in applyPreferences, so it must be
     * set before that call.
     */
    protected View overlayView;
    private WindowManager windowManager;

    protected abstract View createOverlay();

    protected abstract void applyPreferences(SharedPreferences preferences);

    protected abstract int getGravity();

    protected abstract String getChangedExtra();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (overlayView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = createOverlay();
            applyPreferences(preferences);
            // The overlay window type needs Android O or later and older versions use the phone
            // type; not focusable and not touchable lets every touch pass to the app below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = getGravity();
            windowManager.addView(overlayView, params);
        } else if (intent != null && getChangedExtra() != null && intent.getBooleanExtra(getChangedExtra(), false)) {
            applyPreferences(preferences);
        }
        // The system does not recreate the service after killing it until another start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removal is skipped when the view was never attached, such as when onDestroy comes before
        // any start command.
        if (overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        super.onDestroy();
    }
}
