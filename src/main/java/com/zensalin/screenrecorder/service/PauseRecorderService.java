/*
 * Shows a floating, draggable pause button over other apps while a recording runs, and turns taps
 * on it into start-service requests to ScreenRecorderService. Start command 1 inflates and
 * attaches the overlay. Command 2, or a status broadcast with result 2, stops the service, and
 * onDestroy then detaches the view, shuts the scheduler down and unregisters the receiver. The
 * paused flag is shared by the tap handler, which flips it as it sends each request, and by the
 * status receiver, which sets it from broadcast results. A one-thread scheduler pulses the button
 * each second through the main-thread handler while the overlay is shown and not paused.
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
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zensalin.screenrecorder.R;

import logging.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PauseRecorderService extends Service {
    /**
     * Single worker thread; the task it runs does not touch views itself but posts the animation
     * to mainHandler, since views must be changed on the main thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final String TAG = PauseRecorderService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup overlayView;
    /**
     * Set only after addView returns without throwing, and cleared by command 2; it keeps a
     * repeated command 1 from attaching the view again and gates the pulse.
     */
    private boolean overlayShown = false;
    private ImageView pauseButton;
    private Animation fadeAnimation;
    /**
     * Written by both the single-tap handler and the status receiver; it decides whether the next
     * tap sends 97 or 98, and while true it stops the pulse.
     */
    private boolean paused = false;
    private Handler mainHandler;
    private SharedPreferences preferences;
    private boolean recordingEngineEnabled = false;
    private int screenWidth;
    private int screenHeight;
    private GestureDetector gestureDetector;

    private void animatePauseButton() {
        pauseButton.startAnimation(fadeAnimation);
    }

    /**
     * Runs on the scheduler thread each second; it reads the flags there and hands only the
     * animation start to the main thread.
     */
    private void animateIfActive() {
        if (overlayShown && !paused) {
            mainHandler.post(this::animatePauseButton);
        }
    }

    /**
     * Asks ScreenRecorderService, through the RECORD action, for action type 98; sendResumeAction
     * and sendStopAction build the same intent and differ in the number they send.
     */
    private void sendPauseAction() {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.setAction("com.zensalin.screenrecorder.action.RECORD");
        intent.putExtra("recordingActionType", 98);
        startService(intent);
    }

    private void sendResumeAction() {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.setAction("com.zensalin.screenrecorder.action.RECORD");
        intent.putExtra("recordingActionType", 97);
        startService(intent);
    }

    /**
     * A missing extra yields 0, which matches no case and leaves the state unchanged; result 2
     * stops this service, and onDestroy then removes the overlay.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int screenRecordingStatus = intent.getIntExtra("SCREEN_RECORDER_QUERY_RESULT", 0);

                switch (screenRecordingStatus) {
                    case 3: // recording paused
                        paused = true;
                        break;

                    case 4: // recording resumed
                        paused = false;
                        break;

                    case 2: // recording stopped
                        stopSelf();
                        break;

                }
            }
        }
    };

    /**
     * Pulses the pause button once a second while the overlay is shown and recording is not paused.
     */
    private void scheduleStatusChecks() {
        scheduler.scheduleAtFixedRate(this::animateIfActive, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        // Handler on the main looper so that work started on the scheduler thread can reach the
        // views.
        mainHandler = new Handler(getMainLooper());

        // The overlay's touch listener feeds this detector every event, so taps are recognised
        // alongside dragging: a double tap stops the recording and this service, a single tap
        // toggles pause.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                sendStopAction();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The flag is flipped before the request is sent, so the next tap sends the
                // opposite action even before a status broadcast confirms the change.
                if (paused) {
                    paused = false;
                    sendResumeAction();
                } else {
                    paused = true;
                    sendPauseAction();
                }
                return true;
            }
        });

        // Registered here and unregistered in onDestroy, matching the service's lifetime.
        registerReceiver(statusReceiver, new IntentFilter("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // Stops further pulses; the view is removed only if still attached, because removing a
        // view the window manager does not hold throws.
        scheduler.shutdown();
        if (windowManager != null) {
            if (overlayView != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
        }
        unregisterReceiver(statusReceiver);
    }

    /**
     * Sends action type 96 and then stops this service at once rather than waiting for the status
     * broadcast.
     */
    private void sendStopAction() {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.setAction("com.zensalin.screenrecorder.action.RECORD");
        intent.putExtra("recordingActionType", 96);
        startService(intent);

        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so it goes straight to the default handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int command = intent.getIntExtra("command", 0);
        // Command 1 is ignored while the overlay is shown; the view and its layout are built only
        // while overlayView is null and are reused if command 1 arrives again after that.
        if (command == 1 && !overlayShown) {
            recordingEngineEnabled = preferences.getBoolean(getString(R.string.pref_recording_engine), true);

            if (overlayView == null) {

                overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pause_recorder, null, false);
                pauseButton = overlayView.findViewById(R.id.pause_button);
                pauseButton.startAnimation(fadeAnimation);

                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    float downX;
                    float downY;
                    float deltaX;
                    float deltaY;
                    boolean moved = false;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Every event reaches the gesture detector first, so taps and double taps
                        // are recognised even though this listener also handles the drag.
                        gestureDetector.onTouchEvent(motionEvent);

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = motionEvent.getRawX();
                            downY = motionEvent.getRawY();
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            moved = true;
                            deltaX = motionEvent.getRawX() - downX;
                            deltaY = motionEvent.getRawY() - downY;
                            // The start point moves to the current position, so each MOVE applies
                            // only the motion since the previous event.
                            downX = motionEvent.getRawX();
                            downY = motionEvent.getRawY();

                            // Subtracted because BOTTOM|RIGHT gravity measures x and y as offsets
                            // from the right and bottom edges; a finger moving 30px right gives
                            // deltaX 30 and lowers x by 30, so the view follows it right.
                            layoutParams.x -= deltaX;
                            layoutParams.y -= deltaY;
                            windowManager.updateViewLayout(overlayView, layoutParams);
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Only a drag snaps; a plain tap leaves the position unchanged.
                            if (moved) {
                                // snap to the nearest horizontal screen edge after a drag
                                if (layoutParams.x > screenWidth / 2) {
                                    // With right gravity a large x means near the left edge: on a
                                    // 1080px screen x 700 exceeds 540, so x becomes 1080 minus the
                                    // view width, 960 for a 120px view, flush left; otherwise x 0
                                    // sits flush right.
                                    layoutParams.x = screenWidth - overlayView.getMeasuredWidth();
                                } else {
                                    layoutParams.x = 0;
                                }
                                windowManager.updateViewLayout(overlayView, layoutParams);
                            }
                            moved = false;
                        }
                        return true;
                    }
                });

                int windowType;
                // From Android O onward windows over other apps must use TYPE_APPLICATION_OVERLAY;
                // older versions use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // A wrap-content window that never takes focus, so key input stays with the app
                // underneath while touches on the button still reach its listener.
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        windowType,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;


                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // This width is both the snap threshold and the snap target used when a drag ends.
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            }

            try {
                // A view still attached from an earlier show is removed first, because adding a
                // view that is already attached throws.
                if (overlayView != null && overlayView.getParent() != null) {
                    windowManager.removeView(overlayView);
                }
                if (overlayView != null) {
                    windowManager.addView(overlayView, layoutParams);
                }

                // Reached only if addView did not throw; on failure the stack trace is printed,
                // overlayShown stays false and a later command 1 tries again.
                overlayShown = true;
                scheduleStatusChecks();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (command == 2) {
            // Clearing the flag stops the pulse at once; stopSelf leads to onDestroy, which
            // removes the view.
            overlayShown = false;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
