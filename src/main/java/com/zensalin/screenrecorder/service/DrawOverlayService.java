/*
 * Shows a full-screen, see-through drawing layer above other apps, and each start command toggles
 * it. The first non-null command builds the overlay once, sends all of its touches to
 * FingerPaintView and adds it as a window. The next command stops the service, and onDestroy then
 * removes the window. A broadcast with query status 2 also stops the service. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
 * service.
 */
package com.zensalin.screenrecorder.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.views.FingerPaintView;

import logging.Logger;

public class DrawOverlayService extends Service {
    private static final String TAG = DrawOverlayService.class.getSimpleName();
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private ViewGroup overlayView;
    private FingerPaintView paintView;
    private SharedPreferences prefs;
    /**
     * Only status 2 acts, and it stops the service. The default 0, used when the extra is missing,
     * and every other value are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int status = intent.getIntExtra("SCREEN_RECORDER_QUERY_RESULT", 0);
                switch (status) {
                    case 2:
                        stopSelf();
                        break;
                }
            }
        }
    };
    /**
     * True while the overlay is showing, so the next start command hides it by stopping the
     * service.
     */
    private boolean overlayShown = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");

        // Removes the view only if it is still attached, because removeView on a detached view
        // throws.
        if (windowManager != null) {
            if (overlayView != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
        }
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and that case leaves the toggle state as it is.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (overlayShown) {
            overlayShown = false;
            stopSelf();
        } else {
            // The view and its layout params are built only once per service instance and reused
            // by later commands.
            if (overlayView == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);

                overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.draw_overlay, null, false);
                paintView = overlayView.findViewById(R.id.fingerPaintView);
                // Every touch goes to the paint view, and returning true consumes it, so apps
                // below the full-screen overlay receive no touches while it shows.
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        paintView.onTouchEvent(event);
                        return true;
                    }
                });

                // From Android O on, third-party overlays must use TYPE_APPLICATION_OVERLAY. Older
                // releases use TYPE_PHONE.
                int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // The window fills the screen and is translucent so unpainted areas stay
                // see-through. NOT_FOCUSABLE keeps key input with the app below, and NO_LIMITS
                // lets the window extend past the screen decor.
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        windowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT
                );

                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.x = 0;
                layoutParams.y = 0;
            }
            try {
                // The view is removed first if it is attached, because adding an already attached
                // view throws. An exception is only printed.
                if (overlayView != null && overlayView.getParent() != null) {
                    windowManager.removeView(overlayView);
                }
                if (overlayView != null) {
                    windowManager.addView(overlayView, layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when adding the window failed, so the next command stops the service
            // instead of retrying.
            overlayShown = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
