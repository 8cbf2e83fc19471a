/*
 * Shows a floating, draggable label over other apps with the time elapsed in the current
 * recording, counted here one second at a time. Start command 1 builds the view on first use,
 * attaches it and starts a once-a-second tick. Command 2, or a status broadcast with result 2,
 * stops the service, and onDestroy detaches the view, shuts the scheduler down and unregisters the
 * receiver. The recording and paused flags are volatile because the scheduler thread reads them
 * while the main thread writes them; status broadcasts set paused, which freezes the count without
 * resetting it.
 */
package com.zensalin.screenrecorder.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zensalin.screenrecorder.R;

import logging.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.dialog.TimeUtils;

public class RecordingDurationService extends Service {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final String TAG = RecordingDurationService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup overlayView;
    private volatile boolean recording = false;
    private volatile boolean paused = false;
    /**
     * Read and written only in updateElapsedTime, which always runs on the main thread through
     * mainHandler; it is never reset, so counting carries on from where it stood after a pause.
     */
    private int elapsedSeconds = 0;
    private TextView timeTextView;
    private Handler mainHandler;

    private void updateElapsedTime() {
        // The value is formatted before it is incremented, so the tick at delay 0 shows 0 seconds.
        String timeText = TimeUtils.formatDuration(elapsedSeconds++);
        timeTextView.setText(timeText);
    }

    /**
     * Runs on the scheduler thread; ticks skipped while paused are not made up later, so paused
     * time is left out of the count.
     */
    private void tickIfRecording() {
        if (recording && !paused) {
            mainHandler.post(this::updateElapsedTime);
        }
    }

    /**
     * A missing extra gives 0, which matches no case; pause and resume results only gate
     * tickIfRecording, and elapsedSeconds keeps its value across both.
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
     * Advances the shown recording time once a second while recording is not paused.
     */
    private void scheduleTicks() {
        scheduler.scheduleAtFixedRate(this::tickIfRecording, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Main-looper handler that moves each tick's text update from the scheduler thread to the
        // UI thread.
        mainHandler = new Handler(getMainLooper());

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(statusReceiver, new IntentFilter("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // Stops further ticks; the view is removed only if still attached, because removing a view
        // the window manager does not hold throws.
        scheduler.shutdown();
        if (windowManager != null) {
            if (overlayView != null && overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }
        }
        unregisterReceiver(statusReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so it goes straight to the default handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int command = intent.getIntExtra("command", 0);
        // Command 1 is ignored while recording is true, which keeps a repeated start from adding a
        // second tick task to the scheduler.
        if (command == 1 && !recording) {
            if (overlayView == null) {

                overlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.time_recording, null, false);
                timeTextView = overlayView.findViewById(R.id.timeView);

                // Drag-only listener with no tap handling or edge snapping; returning true claims
                // every event so the MOVE events of the drag keep arriving.
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    float downX;
                    float downY;
                    float deltaX;
                    float deltaY;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = motionEvent.getRawX();
                            downY = motionEvent.getRawY();
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            deltaX = motionEvent.getRawX() - downX;
                            deltaY = motionEvent.getRawY() - downY;
                            downX = motionEvent.getRawX();
                            downY = motionEvent.getRawY();

                            // Subtracted because BOTTOM|RIGHT gravity measures x and y from the
                            // right and bottom edges; a finger moving 20px up gives deltaY -20 and
                            // raises y by 20, lifting the view with it.
                            layoutParams.x -= deltaX;
                            layoutParams.y -= deltaY;
                            windowManager.updateViewLayout(overlayView, layoutParams);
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
                // underneath while dragging still works.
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
                // x=0 is flush with the right edge. For example, y on a 2000px tall screen is 1000
                // minus half the measured text height, which lifts the view to about mid-height.
                // The text is measured here, as the view is not laid out yet.
                timeTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                layoutParams.x = 0;
                layoutParams.y = (metrics.heightPixels / 2) - timeTextView.getMeasuredHeight() / 2;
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

                // Set only when addView did not throw; otherwise the trace is printed, recording
                // stays false and another command 1 can retry.
                recording = true;
                scheduleTicks();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (command == 2) {
            // Clearing the flag makes any tick that runs before onDestroy shuts the scheduler down
            // do nothing.
            recording = false;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
