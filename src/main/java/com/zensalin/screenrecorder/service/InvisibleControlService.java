/*
 * Keeps a small transparent touch target above other apps and turns its gestures into recording
 * commands. A start command with "command" 1 builds the window once and adds it if it is not
 * already shown. Command 2, or a broadcast with status 2, stops the service, and onDestroy removes
 * the window. Gestures reach a GestureDetector, which sends startService intents with the RECORD
 * action and an action code to ScreenRecorderService. The paused flag decides whether a tap pauses
 * or resumes, and broadcasts with statuses 3 and 4 keep it in step.
 */
package com.zensalin.screenrecorder.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensalin.screenrecorder.R;

import logging.Logger;

/**
 * Transparent button overlay at the top right. A single tap toggles pause, a long press opens the
 * drawing overlay, and a double tap stops recording and exits.
 */
public class InvisibleControlService extends Service {
    private static final String TAG = InvisibleControlService.class.getSimpleName();
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private ImageView iconView;
    private ViewGroup container;
    private GestureDetector gestureDetector;
    private SharedPreferences prefs;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int status = intent.getIntExtra("SCREEN_RECORDER_QUERY_RESULT", 0);
                // Statuses 3 and 4 keep the paused flag in line with the recorder, so the next
                // tap asks for the right action.
                switch (status) {
                    case 2:
                        stopSelf();
                        break;
                    case 3:
                        paused = true;
                        break;
                    case 4:
                        paused = false;
                        break;
                }
            }
        }
    };
    /**
     * True only after the window was added without an exception, so a failed add lets a later
     * command 1 try again.
     */
    private boolean overlayAdded = false;
    private boolean paused = false;
    /**
     * Read from preferences, defaulting to true, each time command 1 adds the overlay.
     */
    private boolean useRecordingEngine = false;

    /**
     * Uses the platform's status_bar_height dimension when it exists. Otherwise it falls back to
     * 24 dp from Marshmallow on, or 25 dp before, rounded up to pixels. Example: 25 dp at density
     * 1.5 gives 37.5, which becomes 38.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            int scaleFactor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            result = (int) Math.ceil(scaleFactor * resources.getDisplayMetrics().density);
        }
        return result;
    }

    /**
     * Codes 98, 97 and 96 mean pause, resume and stop to ScreenRecorderService.
     */
    private void pauseRecording() {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.setAction("com.zensalin.screenrecorder.action.RECORD");
        intent.putExtra("recordingActionType", 98);
        startService(intent);
    }

    private void resumeRecording() {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.setAction("com.zensalin.screenrecorder.action.RECORD");
        intent.putExtra("recordingActionType", 97);
        startService(intent);
    }

    private void stopRecordingAndExit() {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.setAction("com.zensalin.screenrecorder.action.RECORD");
        intent.putExtra("recordingActionType", 96);
        startService(intent);
        // The service stops right after sending the stop request, without waiting for a status
        // broadcast.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // onSingleTapUp also fires for the first tap of a double tap, so a double tap toggles
        // pause once before onDoubleTap runs.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The flag flips before the intent is sent, so the next tap asks for the opposite
                // action even before any status broadcast arrives.
                if (paused) {
                    paused = false;
                    resumeRecording();
                } else {
                    paused = true;
                    pauseRecording();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A hidden container means a double tap has already asked for the stop, so a long
                // press is ignored.
                if (container.getVisibility() == View.GONE) {
                    return;
                }
                // DrawOverlayService toggles on each start, so a second long press hides the
                // drawing layer.
                Intent intent = new Intent(InvisibleControlService.this, DrawOverlayService.class);
                startService(intent);
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // The container is hidden first, so a long press after this point does nothing.
                container.setVisibility(View.GONE);
                stopRecordingAndExit();
                return true;
            }
        });
        // Registered last in onCreate and unregistered in onDestroy, so status updates arrive only
        // while the service exists.
        registerReceiver(receiver, new IntentFilter("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");

        if (windowManager != null) {
            if (container != null && container.getParent() != null) {
                windowManager.removeView(container);
            }
        }

        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A missing extra reads as 0. Any value other than 1 or 2 does nothing, and so does
        // command 1 while the overlay is already added.
        final int action = intent.getIntExtra("command", 0);
        if (action == 1 && !overlayAdded) {
            useRecordingEngine = prefs.getBoolean(getString(R.string.pref_recording_engine), true);

            if (container == null) {
                container = new LinearLayout(InvisibleControlService.this);
                iconView = new ImageView(InvisibleControlService.this);

                // All touches go to the gesture detector and are consumed, so nothing under the
                // button receives them.
                container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });

                iconView.setBackgroundColor(Color.TRANSPARENT);

                // The icon is sized from dimension resources, and the WRAP_CONTENT window takes on
                // that size.
                int btnWidth = (int) getResources().getDimension(R.dimen.invisible_btn_width);
                int btnHeight = (int) getResources().getDimension(R.dimen.invisible_btn_height);

                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(btnWidth, btnHeight);
                container.addView(iconView, iconParams);

                // Android O and later need TYPE_APPLICATION_OVERLAY. Older releases use
                // TYPE_SYSTEM_ERROR.
                int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                // LAYOUT_IN_SCREEN places the window against the whole screen, and NOT_FOCUSABLE
                // leaves key input with the app below.
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        windowType,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT
                );

                // With RIGHT and TOP gravity, x and y are offsets from the top right corner, so 0
                // and 0 put the button in that corner.
                layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                getStatusBarHeight(InvisibleControlService.this);

                layoutParams.x = 0;
                layoutParams.y = 0;

                // The window manager is fetched only while building the container, and later
                // commands reuse it.
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            }

            try {
                // The container is removed first if attached, because addView on an attached view
                // throws. Errors are only printed.
                if (container != null && container.getParent() != null) {
                    windowManager.removeView(container);
                }
                if (container != null) {
                    windowManager.addView(container, layoutParams);
                }
                overlayAdded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (action == 2) {
            // The flag is cleared before stopping, and onDestroy then removes the window and the
            // receiver.
            overlayAdded = false;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
