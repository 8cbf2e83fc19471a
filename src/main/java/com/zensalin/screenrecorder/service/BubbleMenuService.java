/*
 * Runs a floating bubble overlay with an arc-shaped menu of recorder shortcuts. onCreate registers
 * a receiver for status query results, and each start command that carries an intent calls
 * createMenu, which builds the bubble and menu only when none exists. removeBubbles tears them
 * down; it is called from the receiver, the capture button and onDestroy. Most menu buttons close
 * the menu and launch app screens. The BubbleMenuCallback methods react to bubble activity, and
 * iconResId tracks which main-button icon is showing as the open, closed and idle states switch
 * icons.
 */
package com.zensalin.screenrecorder.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bubble.BubbleMenu;
import bubble.BubbleMenuCallback;
import bubble.BubbleMenuLayout;
import bubble.FloatingBubble;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.activity.RequestPermissionActivity;

import app.fragment.RecorderSettingsFragment;

public class BubbleMenuService extends Service implements BubbleMenuCallback {
    /**
     * Returned by onBind; LocalBinder declares no methods, so bound clients get no API through it.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Drawable id currently shown on the main button; it stays -1 until one of the icon switches
     * sets it.
     */
    private int iconResId = -1;
    private FloatingBubble bubble;
    private BubbleMenu bubbleMenu;
    private ImageView mainButton;

    private BroadcastReceiver queryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a result extra of exactly 1 removes the overlay; a missing extra reads as 0 and
            // is ignored.
            if (intent != null && intent.getIntExtra("SCREEN_RECORDER_QUERY_RESULT", 0) == 1) {
                removeBubbles();
            }
        }
    };

    private void createMenu() {
        // Prevents a second overlay on repeated start commands; removeBubbles clears bubble, so a
        // later start can build again.
        if (bubble != null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View mainButtonView = inflater.inflate(R.layout.view_123, null, false);
        mainButton = mainButtonView.findViewById(R.id.btn_general);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Screen size is read only to place the bubble vertically.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        bubble = new FloatingBubble(this, this);
        bubble.setBehavior(FloatingBubble.BEHAVIOR_SNAP_TO_EDGE);
        bubble.setTrashIcon(R.drawable.ic_trash_fixed);
        bubble.setTrashActiveIcon(R.drawable.ic_trash_action);
        FloatingBubble.Params params = new FloatingBubble.Params();
        params.x = 0;
        // Starts at the left edge halfway down the screen, for example y 960 on a display 1920
        // pixels tall.
        params.y = displayMetrics.heightPixels / 2;
        bubble.addView(mainButtonView, params);

        BubbleMenuLayout.Builder layoutBuilder = new BubbleMenuLayout.Builder(this);
        View stopButtonView = inflater.inflate(R.layout.btn_mini, null, false);
        View captureButtonView = inflater.inflate(R.layout.btn_capture, null, false);
        View cameraButtonView = inflater.inflate(R.layout.btn_camera, null, false);
        View galleryButtonView = inflater.inflate(R.layout.btn_gallery, null, false);
        View settingsButtonView = inflater.inflate(R.layout.btn_setting, null, false);
        View liveStreamButtonView = inflater.inflate(R.layout.btn_livestream, null, false);
        // Color 0 is fully transparent, so only the item views show.
        layoutBuilder.setBackground(new ColorDrawable(0));
        FrameLayout stopButton = layoutBuilder.addItem(stopButtonView).build();
        stopButton.setOnClickListener(this::onStopClick);
        FrameLayout captureButton = layoutBuilder.addItem(captureButtonView).build();
        captureButton.setOnClickListener(this::onCaptureClick);
        FrameLayout cameraButton = layoutBuilder.addItem(cameraButtonView).build();
        cameraButton.setOnClickListener(this::onCameraClick);
        FrameLayout galleryButton = layoutBuilder.addItem(galleryButtonView).build();
        galleryButton.setOnClickListener(this::onGalleryClick);
        FrameLayout settingsButton = layoutBuilder.addItem(settingsButtonView).build();
        settingsButton.setOnClickListener(this::onSettingsClick);
        FrameLayout liveStreamButton = layoutBuilder.addItem(liveStreamButtonView).build();
        liveStreamButton.setOnClickListener(this::onLiveStreamClick);
        BubbleMenu.Listener menuListener = new BubbleMenu.Listener() {
            @Override
            public void onMenuOpened(BubbleMenu bubbleMenu) {
                iconResId = R.drawable.ic_close_view;
                mainButton.setImageResource(iconResId);
            }

            @Override
            public void onMenuClosed(BubbleMenu bubbleMenu) {
                iconResId = R.drawable.ic_123;
                mainButton.setImageResource(iconResId);
            }
        };
        // Five items are placed between start and end angles of -60 and 60 degrees around the
        // bubble's first view.
        bubbleMenu = new BubbleMenu.Builder(this, true)
                .addItem(galleryButton, galleryButton.getLayoutParams().width, galleryButton.getLayoutParams().height)
                .addItem(liveStreamButton, liveStreamButton.getLayoutParams().width, liveStreamButton.getLayoutParams().height)
                .addItem(cameraButton, cameraButton.getLayoutParams().width, cameraButton.getLayoutParams().height)
                .addItem(captureButton, captureButton.getLayoutParams().width, captureButton.getLayoutParams().height)
                .addItem(settingsButton, settingsButton.getLayoutParams().width, settingsButton.getLayoutParams().height)
                .setStartAngle(-60)
                .setEndAngle(60)
                .setCenterView(bubble.getViews().get(0))
                .setListener(menuListener)
                .build();
        // After 4000 ms the main button switches to the hidden icon, unless the menu is open by
        // then.
        mainButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bubbleMenu != null && !bubbleMenu.isExpanded()) {
                    iconResId = R.drawable.ic_hidden_123;
                    mainButton.setImageResource(iconResId);
                }
            }
        }, 4000);
    }

    private void removeBubbles() {
        try {
            // Dismiss failures are printed and swallowed so the bubble below is still removed.
            if (bubbleMenu != null && bubbleMenu.isExpanded()) {
                bubbleMenu.dismiss(false);
                bubbleMenu = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bubble != null) {
            bubble.remove();
            bubble = null;
        }
    }

    private void onStopClick(View view) {
        // stopSelf leads to onDestroy, which removes the overlay and unregisters the receiver.
        stopSelf();
    }

    private void onCaptureClick(View view) {
        // The overlay is removed completely first, unlike the other buttons, which only dismiss
        // the menu.
        removeBubbles();
        Intent captureIntent = new Intent(this, RequestPermissionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start into.
        captureIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        captureIntent.putExtra("captureScreen", true);
        getApplicationContext().startActivity(captureIntent);
    }

    private void onCameraClick(View view) {
        bubbleMenu.dismiss(false);
        // Enabled services are started before the permission screen is launched, and this intent
        // has no captureScreen extra.
        RecorderSettingsFragment.startEnabledServices(this);
        Intent intent = new Intent(this, RequestPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private void onGalleryClick(View view) {
        bubbleMenu.dismiss(false);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
            // Gallery and settings differ only in this extra: 1 here and 3 in onSettingsClick.
            intent.putExtra("fragmentType", 1);
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSettingsClick(View view) {
        bubbleMenu.dismiss(false);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
            intent.putExtra("fragmentType", 3);
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLiveStreamClick(View view) {
        bubbleMenu.dismiss(false);
        // Uses startMainActivity, which passes viewType 2 instead of the fragmentType extra used
        // by gallery and settings.
        startMainActivity(this);
    }

    static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("viewType", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void setExpanded(boolean expand) {
        // Ignored until createMenu has built the menu.
        if (bubbleMenu != null) {
            bubbleMenu.setExpanded(expand);
        }
    }

    @Override
    public void onIdle() {
        // Hiding is only scheduled while the menu is closed, and the check repeats when the 3000
        // ms delay ends because the menu may have been opened in the meantime.
        if (mainButton != null && bubbleMenu != null && !bubbleMenu.isExpanded()) {
            mainButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bubbleMenu != null && !bubbleMenu.isExpanded()) {
                        iconResId = R.drawable.ic_hidden_123;
                        mainButton.setImageResource(iconResId);
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void onActive() {
        // Activity on the bubble closes an open menu and brings back the normal icon.
        if (bubbleMenu != null && bubbleMenu.isExpanded()) {
            bubbleMenu.collapse();
        }
        // Comparing iconResId skips the image update when the normal icon is already showing.
        if (iconResId != R.drawable.ic_123) {
            iconResId = R.drawable.ic_123;
            mainButton.setImageResource(R.drawable.ic_123);
        }
    }

    @Override
    public void onClose() {
        // Closing the bubble ends the whole service, which runs the onDestroy cleanup.
        stopSelf();
    }

    @Override
    public void onReset() {
        try {
            if (bubbleMenu != null) {
                bubbleMenu.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(queryReceiver, new IntentFilter("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT"));
    }

    @Override
    public void onDestroy() {
        removeBubbles();
        unregisterReceiver(queryReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent marks a sticky restart by the system; in that case no menu is built.
        if (intent != null) {
            try {
                // Build failures are printed and swallowed so the service still starts.
                createMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
    }
}
