/*
 * Runs screen recording as a foreground service steered by a custom notification. Each
 * notification button is a PendingIntent back to this service carrying an action code;
 * onStartCommand passes it to handleCommand, which starts, stops, pauses or resumes recording
 * itself and hands every other code to handleAction to open activities or other services. onCreate
 * must run first, since it sets the preferences, window manager, handler and notification views
 * that later methods use. Starting a recording builds one of three recorder objects, arms the
 * shake and screen-off stops, and broadcasts a status code that a status query replays from
 * queryResult. updateResolutionList and applyResolution turn preferences, screen size and encoder
 * checks into the candidate resolutions and the recording size, rate, bitrate and output path
 * fields. The show*Views methods edit the stored RemoteViews and repost them under notification id
 * 1, the id that startForeground uses.
 */
package com.zensalin.screenrecorder.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.activity.RequestPermissionActivity;
import com.zensalin.screenrecorder.activity.ShowRecordedVideoActivity;
import com.zensalin.screenrecorder.receiver.ScreenReceiver;

import logging.Logger;

import app.fragment.RecorderSettingsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialog.AppUtils;
import app.dialog.ScreenRecorder;
import app.dialog.ShakeDetector;
import app.dialog.StorageUtils;
import app.dialog.VideoEncoderProbe;

import androidx.core.app.NotificationCompat;

public class ScreenRecorderService extends Service implements ShakeDetector.ShakeListener {
    /**
     * Every notification PendingIntent is sent with this action. handleCommand itself only checks
     * that some action is present and whether it is the status query.
     */
    private static final String ACTION_RECORD = "com.zensalin.screenrecorder.action.RECORD";
    /**
     * A start intent with this action is answered at once with the cached queryResult. The answer
     * is broadcast under ACTION_QUERY_STATUS_RESULT, with the code in the
     * SCREEN_RECORDER_QUERY_RESULT extra.
     */
    private static final String ACTION_QUERY_STATUS = "com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS";
    private static final String ACTION_QUERY_STATUS_RESULT = "com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT";
    private static final String SCREEN_RECORDER_QUERY_RESULT = "SCREEN_RECORDER_QUERY_RESULT";
    /**
     * Int extra holding one of the ACTION_* codes below. A missing extra reads as 0, which
     * handleAction matches to nothing.
     */
    private static final String EXTRA_RECORDING_ACTION_TYPE = "recordingActionType";
    /**
     * String extra read only with ACTION_START. A non-empty value makes startRecording livestream
     * instead of recording to a file.
     */
    private static final String EXTRA_URL = "url";
    private static final String CHANNEL_ID_SERVICE = "notification_controller_service";
    private static final String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";

    /**
     * Each notification action code is both the EXTRA_RECORDING_ACTION_TYPE value and the request
     * code of its PendingIntent.
     */
    private static final int ACTION_TITLE = 90;
    private static final int ACTION_STOP_MENU = 91;
    private static final int ACTION_EXIT = 92;
    private static final int ACTION_DRAW = 93;
    private static final int ACTION_GALLERY = 94;
    private static final int ACTION_SETTING = 95;
    private static final int ACTION_STOP = 96;
    private static final int ACTION_RESUME = 97;
    private static final int ACTION_PAUSE = 98;
    private static final int ACTION_START = 99;
    private static final int ACTION_STREAM = 101;
    private static final int ACTION_VIDEO = 102;

    /**
     * Status codes broadcast by sendQueryResult: RECORDING on start, PENDING after a stop, and
     * PAUSE and RESUME on the matching buttons.
     */
    private static final int QUERY_RESULT_RECORDER_RECORDING = 1;
    private static final int QUERY_RESULT_RECORDER_PENDING = 2;
    private static final int QUERY_RESULT_RECORDER_PAUSE = 3;
    private static final int QUERY_RESULT_RECORDER_RESUME = 4;

    /**
     * Fallback bitrate of 4,000,000 that applyResolution picks when the bitrate preference is
     * below 1 and the encoder probe accepts it.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 4000000;

    /**
     * Overwritten from EXTRA_URL on every start command, even while already recording. When
     * non-empty, startRecording livestreams and stopRecording skips opening the recorded file.
     */
    public String streamUrl;
    /**
     * Candidate resolutions that updateResolutionList rebuilds in preference order, with an
     * optional custom entry first and the native screen size last. The array stays empty until
     * onCreate fills it.
     */
    protected String[] resolutions = new String[0];
    protected SharedPreferences preferences;
    /**
     * recordWidth through outputPath are assigned together at the end of applyResolution, so a
     * failed check leaves the previous values in place.
     */
    protected int recordWidth;
    protected int recordHeight;
    protected int densityDpi;
    protected int frameRate;
    protected int bitRate;
    protected String outputPath;
    protected MediaProjectionManager mediaProjectionManager;
    /**
     * Set after startRecording returns and cleared at the end of stopRecording. It keeps a
     * repeated start from building a second recorder and turns a repeated stop into a no-op.
     */
    protected boolean isRecording = false;
    /**
     * Main-thread handler. Only the time-limit callback is posted on it here, and stopRecording
     * clears every message on it.
     */
    private Handler handler;
    private Notification notification;
    private boolean isForeground = false;
    /**
     * ACTION_TITLE opens the bubble menu only while this is false. showStoppedViews and
     * ACTION_EXIT clear it, and the other show*Views methods set it.
     */
    private boolean isPaused = false;
    /**
     * The last QUERY_RESULT_RECORDER_* code sent, which a status query is answered with.
     */
    private int queryResult = QUERY_RESULT_RECORDER_PENDING;
    private NotificationManager notificationManager;
    /**
     * Kept so the show*Views methods can change buttons and text in place and repost the same
     * notification.
     */
    private RemoteViews expandedViews = null;
    private RemoteViews collapsedViews = null;

    private ScreenReceiver screenReceiver;
    private ShakeDetector shakeDetector;

    /**
     * startRecording builds only one of these three per call. Null means that kind is not active,
     * which the pause, resume and release methods check.
     */
    private StableRecorder mediaRecorder;
    private LivestreamRecorder streamRecorder;
    private SimpleRecorder localRecorder;
    WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    /**
     * Scores each "WxH" entry by how far its long-to-short side ratio lies from aspectRatio, and
     * returns the entries closest first. For a 1080x2340 screen the aspect is about 2.167, so
     * "1280x720" gets ratio 1.778 and a score of about 0.389. Collections.sort is stable, so equal
     * scores keep the input order. An empty array gives an empty list.
     */
    private List<Pair<String, Float>> rankResolutionsByAspect(String[] allResolutions, float aspectRatio) {
        List<Pair<String, Float>> ranked = new ArrayList<>();
        for (String res : allResolutions) {
            float[] dim = parseResolution(res);
            Float ratio;
            // The larger side is divided by the smaller, so the ratio is at least 1 whichever way
            // round the entry is written. This matches the aspectRatio that updateResolutionList
            // builds from the longer over the shorter screen side.
            if (dim[0] > dim[1])
                ratio = dim[0] / dim[1];
            else
                ratio = dim[1] / dim[0];
            Float diff = Math.abs(aspectRatio - ratio);
            ranked.add(new Pair<>(res, diff));
        }
        Collections.sort(ranked, ScreenRecorderService::compareRatios);
        return ranked;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("ScreenRecorderService", "onCreate:");

        // Bound to the main looper, so delayed callbacks such as the time limit run on the main
        // thread.
        handler = new Handler(getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The service goes to the foreground with its notification at creation. Every later notify
        // reuses id 1, so each update replaces this notification.
        if (!isForeground) {
            notification = buildNotification();
            startForeground(1, notification);
            isForeground = true;
        }

        // Reads preferences and windowManager, so it has to follow their assignment above.
        updateResolutionList();

        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * The receiver exists only while a recording started with stop-on-screen-off enabled runs.
     */
    @Override
    public void onDestroy() {
        // A single unregisterReceiver removes both the screen-on and the screen-off registrations.
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);

        stopForeground(true);
        isForeground = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service after killing it.
        // There is no command to handle, so the framework's default result is returned.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        handleCommand(intent);

        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null-intent case above exists.
        return START_STICKY;
    }

    /**
     * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the notification shade collapses before an
     * activity opens or after a control button is handled.
     */
    private void sendCloseSystemDialogs() {
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeDialog);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private Notification buildNotification() {
        // Both layouts are stored in fields and get the same PendingIntent on each button, so the
        // collapsed and expanded views behave alike.
        expandedViews = new RemoteViews(getPackageName(), R.layout.notification_controller);
        collapsedViews = new RemoteViews(getPackageName(), R.layout.notification_controller_small);

        Intent intentTitle = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentTitle.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_TITLE);
        // Intents that differ only in extras count as equal when PendingIntents are matched. The
        // distinct request code is what keeps FLAG_UPDATE_CURRENT from overwriting one button's
        // action code with another's.
        PendingIntent pendingIntentTitle = PendingIntent.getService(this, ACTION_TITLE, intentTitle, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.titleLayout, pendingIntentTitle);
        // The title tap target is titleLayout in the expanded view, but the whole controlLayout in
        // the collapsed one.
        collapsedViews.setOnClickPendingIntent(R.id.controlLayout, pendingIntentTitle);

        Intent intentPause = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentPause.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_PAUSE);
        PendingIntent pendingIntentPause = PendingIntent.getService(this, ACTION_PAUSE, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.pauseButton, pendingIntentPause);
        collapsedViews.setOnClickPendingIntent(R.id.pauseButton, pendingIntentPause);

        Intent intentResume = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentResume.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_RESUME);
        PendingIntent pendingIntentResume = PendingIntent.getService(this, ACTION_RESUME, intentResume, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.resumeButton, pendingIntentResume);
        collapsedViews.setOnClickPendingIntent(R.id.resumeButton, pendingIntentResume);

        Intent intentStop = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentStop.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_STOP);
        PendingIntent pendingIntentStop = PendingIntent.getService(this, ACTION_STOP, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.stopButton, pendingIntentStop);
        collapsedViews.setOnClickPendingIntent(R.id.stopButton, pendingIntentStop);

        Intent intentDraw = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentDraw.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_DRAW);
        PendingIntent pendingIntentDraw = PendingIntent.getService(this, ACTION_DRAW, intentDraw, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.drawButton, pendingIntentDraw);
        collapsedViews.setOnClickPendingIntent(R.id.drawButton, pendingIntentDraw);

        Intent intentVideo = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentVideo.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_VIDEO);
        PendingIntent pendingIntentVideo = PendingIntent.getService(this, ACTION_VIDEO, intentVideo, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.videoButton, pendingIntentVideo);
        collapsedViews.setOnClickPendingIntent(R.id.videoButton, pendingIntentVideo);

        Intent intentStream = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentStream.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_STREAM);
        PendingIntent pendingIntentStream = PendingIntent.getService(this, ACTION_STREAM, intentStream, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.liveButton, pendingIntentStream);
        collapsedViews.setOnClickPendingIntent(R.id.liveButton, pendingIntentStream);

        Intent intentSetting = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentSetting.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_SETTING);
        PendingIntent pendingIntentSetting = PendingIntent.getService(this, ACTION_SETTING, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.settingsButton, pendingIntentSetting);
        collapsedViews.setOnClickPendingIntent(R.id.settingsButton, pendingIntentSetting);

        Intent intentGallery = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentGallery.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_GALLERY);
        PendingIntent pendingIntentGallery = PendingIntent.getService(this, ACTION_GALLERY, intentGallery, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.galleryButton, pendingIntentGallery);
        collapsedViews.setOnClickPendingIntent(R.id.galleryButton, pendingIntentGallery);

        Intent intentExit = new Intent(ACTION_RECORD, null, this, ScreenRecorderService.class);
        intentExit.putExtra(EXTRA_RECORDING_ACTION_TYPE, ACTION_EXIT);
        PendingIntent pendingIntentExit = PendingIntent.getService(this, ACTION_EXIT, intentExit, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.exitButton, pendingIntentExit);
        collapsedViews.setOnClickPendingIntent(R.id.exitButton, pendingIntentExit);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The custom views replace the standard template in both sizes. The notification is
        // ongoing and low priority.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_SERVICE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setCustomBigContentView(expandedViews)
                .setCustomContentView(collapsedViews)
                .setContentTitle(getString(R.string.app_name_title))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis());

        // From Android 8.0 a notification must belong to a channel, so the low-importance channel
        // is created before the notification is first posted. Creating an existing channel again
        // does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_SERVICE, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId(CHANNEL_ID_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notification = builder.build();
        // The RemoteViews are also assigned directly on the built Notification, so the same
        // objects that the show*Views methods edit are the ones posted.
        notification.bigContentView = expandedViews;
        notification.contentView = collapsedViews;
        notification.defaults |= 0x20;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Only below Honeycomb does a tap on the notification body open MainActivity; newer
        // versions rely on the button intents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification.contentIntent = PendingIntent.getActivity(this, 100, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return notification;
    }


    /**
     * Builds resolutions from five ranked groups in an order chosen by the resolution-type
     * preference ("0" by default, "1080", "720" or anything else) and by the shorter screen side.
     * The "0x0" group stands for the screen size itself, since parseResolution maps zero sides to
     * the screen dimensions.
     */
    private void updateResolutionList() {
        if (preferences == null) {
            return;
        }

        String resolutionType = preferences.getString(getString(R.string.pref_resolution_type), "0");
        // Real metrics are read, and the sides are then swapped if needed so that width holds the
        // shorter one and aspectRatio is at least 1.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float width = metrics.widthPixels;
        float height = metrics.heightPixels;
        if (width > height) {
            float tmp = width;
            width = height;
            height = tmp;
        }
        float aspectRatio = height / width;
        List<Pair<String, Float>> resolutionFullHd = rankResolutionsByAspect(ScreenRecorder.RESOLUTIONS_FULL_HD, aspectRatio);
        List<Pair<String, Float>> resolutionWXGA = rankResolutionsByAspect(ScreenRecorder.RESOLUTIONS_WXGA, aspectRatio);
        List<Pair<String, Float>> resolutionSD = rankResolutionsByAspect(ScreenRecorder.RESOLUTIONS_SD, aspectRatio);
        List<Pair<String, Float>> resolutionLow = rankResolutionsByAspect(ScreenRecorder.RESOLUTIONS_LOW, aspectRatio);
        List<Pair<String, Float>> resolutionDefault = rankResolutionsByAspect(new String[]{"0x0"}, aspectRatio);

        // Order the candidates by the preferred resolution type and the shorter screen side
        List<Pair<String, Float>> list = new ArrayList<>();
        // With a shorter side of 1080 and type "0", the order is WXGA, screen size, Full HD, SD,
        // low. With type "1080", Full HD leads instead. Type "720" on the same screen falls to the
        // next branch, which puts WXGA first and Full HD last.
        if (width >= 1080 && ("0".equalsIgnoreCase(resolutionType) || "1080".equalsIgnoreCase(resolutionType))) {
            if ("0".equalsIgnoreCase(resolutionType)) {
                list.addAll(resolutionWXGA);
                list.addAll(resolutionDefault);
                list.addAll(resolutionFullHd);
            } else {
                list.addAll(resolutionFullHd);
                list.addAll(resolutionDefault);
                list.addAll(resolutionWXGA);
            }
            list.addAll(resolutionSD);
            list.addAll(resolutionLow);
        } else {
            // A screen whose shorter side is 720 qualifies here even with type "1080", so Full HD
            // moves to the end. A narrower screen, or any type other than those listed, starts
            // from SD.
            if (width >= 720 && ("0".equalsIgnoreCase(resolutionType) || "1080".equalsIgnoreCase(resolutionType) || "720".equalsIgnoreCase(resolutionType))) {
                list.addAll(resolutionWXGA);
                list.addAll(resolutionDefault);
                list.addAll(resolutionSD);
                list.addAll(resolutionLow);
            } else {
                list.addAll(resolutionSD);
                list.addAll(resolutionDefault);
                list.addAll(resolutionLow);
                list.addAll(resolutionWXGA);
            }
            list.addAll(resolutionFullHd);
        }

        int size = list.size();
        // A non-empty custom resolution goes in front of the ranked list. The native size, written
        // longer side first as in "2340x1080", ends the array in both cases.
        String customResolution = preferences.getString(getString(R.string.pref_resolution), null);
        if (TextUtils.isEmpty(customResolution)) {
            String[] array = new String[size + 1];
            for (int i = 0; i < size; i++)
                array[i] = list.get(i).first;
            array[size] = (int) height + "x" + (int) width;
            resolutions = array;
        } else {
            String[] array = new String[size + 2];
            array[0] = customResolution;
            for (int i = 1; i <= size; i++)
                array[i] = list.get(i - 1).first;
            array[size + 1] = (int) height + "x" + (int) width;
            resolutions = array;
        }
    }

    /**
     * Handles the codes that open other screens or services. Codes it does not match, including 0
     * for a missing extra, do nothing. Every branch except EXIT and STOP_MENU collapses the shade
     * first.
     */
    private void handleAction(int recordingActionType) {
        if (recordingActionType == ACTION_STREAM) {
            sendCloseSystemDialogs();

            Intent intentNew = new Intent(this, MainActivity.class);
            intentNew.putExtra("viewType", 2);
            intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intentNew);
        } else if (recordingActionType == ACTION_VIDEO) {
            sendCloseSystemDialogs();
            RecorderSettingsFragment.startEnabledServices(this);
            Intent intent = new Intent(this, RequestPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            getApplicationContext().startActivity(intent);
        } else if (recordingActionType == ACTION_SETTING) {
            sendCloseSystemDialogs();
            // Starting the activity is wrapped, so a launch failure only prints a stack trace and
            // leaves the service running. The fragmentType extra is 3 here and 1 for the gallery
            // button.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.putExtra("fragmentType", 3);
                intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
                getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (recordingActionType == ACTION_GALLERY) {
            sendCloseSystemDialogs();
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.putExtra("fragmentType", 1);
                intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
                getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (recordingActionType == ACTION_TITLE) {
            sendCloseSystemDialogs();
            if (!isPaused) {
                Intent newIntent = new Intent(this, BubbleMenuService.class);
                startService(newIntent);
            }
        } else if (recordingActionType == ACTION_DRAW) {
            sendCloseSystemDialogs();
            Intent newIntent = new Intent(this, DrawOverlayService.class);
            startService(newIntent);
        } else if (recordingActionType == ACTION_EXIT) {
            // Clears the paused flag and finishes any recording, then drops the foreground
            // notification and stops the service. stopRecording does nothing if no recording runs.
            isPaused = false;
            stopRecording();
            stopForeground(true);
            stopSelf();
        } else if (recordingActionType == ACTION_STOP_MENU) {
            showRecordingViews();
        }
    }

    /**
     * Posted by startOptionalServices; stopRecording drops it. Ends the recording the same way as
     * the stop button.
     */
    private void onTimeLimitReached() {
        stopRecording();
        showStoppedViews();
    }

    /**
     * Orders entries by aspect-ratio distance, ascending. Float.compare gives a total order, NaN
     * included.
     */
    private static int compareRatios(Pair<String, Float> o1, Pair<String, Float> o2) {
        return Float.compare(o1.second, o2.second);
    }

    /**
     * Parses "WxH" and returns {second number, first number}, so "1280x720" gives {720, 1280}. A
     * side of 0 or 1 in either part, as in "0x0", switches to the screen size from
     * VideoEncoderProbe, shorter side first. A string that does not split into two parts, an
     * unparsable number or a null string keeps the 1280x720 default, returned as {720, 1280}.
     */
    private float[] parseResolution(String resolution) {
        float w = 1280;
        float h = 720;
        try {
            String[] parts = resolution.split("x");
            if (parts.length == 2) {
                // Both numbers are parsed before either is stored, so a failure on either one
                // leaves both defaults.
                float parsedH = Float.parseFloat(parts[1]);
                float parsedW = Float.parseFloat(parts[0]);
                if (parsedH != 0 && parsedW != 0 && parsedH != 1 && parsedW != 1) {
                    w = parsedW;
                    h = parsedH;
                } else {
                    // Fall back to the screen size, shorter side first
                    float screenWidth = VideoEncoderProbe.getScreenWidth(this);
                    float screenHeight = VideoEncoderProbe.getScreenHeight(this);
                    if (screenWidth > screenHeight) {
                        h = screenHeight;
                        w = screenWidth;
                    } else {
                        h = screenWidth;
                        w = screenHeight;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new float[]{h, w};
    }

    /**
     * Each recorder is checked for null, so pausing with no recorder present does nothing.
     */
    private void pauseRecorders() {
        if (streamRecorder != null)
            streamRecorder.pauseStream();
        if (mediaRecorder != null)
            mediaRecorder.pauseRecording();
        if (localRecorder != null)
            localRecorder.pauseRecording();
    }

    /**
     * Any non-empty action other than the status query is treated as a record command and routed
     * by its int extra; an empty action is ignored. START, STOP, PAUSE and RESUME are handled here
     * and end by collapsing the shade. Other codes go to handleAction and return early.
     */
    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return;

        if (ACTION_QUERY_STATUS.equals(action)) {
            sendQueryResult(queryResult);
            return;
        }

        int recordingActionType = intent.getIntExtra(EXTRA_RECORDING_ACTION_TYPE, 0);
        if (recordingActionType == ACTION_START) {
            // Read anew on each start command, also while a recording already runs. stopRecording
            // checks it to decide whether to open the recorded file.
            streamUrl = intent.getStringExtra(EXTRA_URL);
            if (!isRecording) {
                // Rebuilt so the list reflects the current preferences and screen before the
                // recorder is built.
                updateResolutionList();

                boolean stopShake = preferences.getBoolean(getString(R.string.pref_stop_on_shake),
                        false);
                if (stopShake) {
                    SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    // The detector reports through onShake, which stops the recording the same way
                    // as the stop button. stopRecording unregisters it.
                    shakeDetector = new ShakeDetector(this);
                    shakeDetector.setThreshold(13);
                    shakeDetector.start(sensorManager);
                }

                boolean stopScreenOff = preferences.getBoolean(getString(R.string.pref_stop_on_screen_off),
                        false);
                if (stopScreenOff) {
                    // One receiver is registered under two filters, so a single unregisterReceiver
                    // later removes both registrations.
                    screenReceiver = new ScreenReceiver();
                    registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                    registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                }

                boolean showTouches = preferences.getBoolean(getString(R.string.pref_show_touches),
                        false);
                if (showTouches) {
                    // Touch display is switched on for the recording, off again on pause and stop,
                    // and back on at resume.
                    RecorderSettingsFragment.setShowTouches(this, true);
                }

                startRecording();

                // Set only after startRecording returns, so an exception thrown from it leaves
                // isRecording false.
                isRecording = true;

                sendQueryResult(QUERY_RESULT_RECORDER_RECORDING);
            }
            // The recording controls are shown even when a recording was already running.
            showRecordingViews();
        } else if (recordingActionType == ACTION_STOP) {
            stopRecording();
            showStoppedViews();
        } else if (recordingActionType == ACTION_PAUSE) {
            // There is no isRecording check, so with no recorder present the pause broadcast and
            // view change still happen.
            pauseRecorders();
            sendQueryResult(QUERY_RESULT_RECORDER_PAUSE);
            boolean showTouches = preferences.getBoolean(getString(R.string.pref_show_touches),
                    false);
            if (showTouches) {
                RecorderSettingsFragment.setShowTouches(this, false);
            }
            showPausedViews();
        } else if (recordingActionType == ACTION_RESUME) {
            resumeRecorders();
            sendQueryResult(QUERY_RESULT_RECORDER_RESUME);
            boolean showTouches = preferences.getBoolean(getString(R.string.pref_show_touches),
                    false);
            if (showTouches) {
                RecorderSettingsFragment.setShowTouches(this, true);
            }
            showResumedViews();
        } else {
            handleAction(recordingActionType);
            return;
        }
        sendCloseSystemDialogs();
    }

    /**
     * Mirrors pauseRecorders; null recorders are skipped.
     */
    private void resumeRecorders() {
        if (streamRecorder != null)
            streamRecorder.resumeStream();
        if (mediaRecorder != null)
            mediaRecorder.resumeRecording();
        if (localRecorder != null)
            localRecorder.resumeRecording();
    }

    /**
     * A stream URL selects LivestreamRecorder. Otherwise, internal audio or a connected headset
     * selects SimpleRecorder with the microphone on, from Android 10 up. Failing that,
     * StableRecorder is used when the engine preference is on (its default) or from Android 9 up,
     * and SimpleRecorder otherwise. For example, Android 9 with internal audio on misses the
     * Android 10 check and gets StableRecorder, while Android 8 with the engine preference off
     * gets SimpleRecorder.
     */
    private void startRecording() {
        if (!TextUtils.isEmpty(streamUrl)) {
            streamRecorder = new LivestreamRecorder(this);
            streamRecorder.startRecording();
            return;
        }

        boolean recordingEngine = preferences.getBoolean(getString(R.string.pref_recording_engine),
                true);

        boolean sysAudio = preferences.getBoolean(getString(R.string.pref_internal_audio_record_enable),
                false);

        boolean isUseMic = sysAudio || AppUtils.isHeadsetConnected(this);
        if (isUseMic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            localRecorder = new SimpleRecorder(this);
            localRecorder.setMicEnabled(true);
            localRecorder.startScreenRecord();
        } else {
            if (recordingEngine || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaRecorder = new StableRecorder(this);
                mediaRecorder.startScreenRecord();
            } else {
                localRecorder = new SimpleRecorder(this);
                localRecorder.startScreenRecord();
            }
        }
    }

    /**
     * Stops every active recorder and nulls it, so later pause, resume or release calls skip it.
     */
    private void releaseRecorders() {
        if (streamRecorder != null) {
            streamRecorder.finishToBubbleMenu();
            streamRecorder = null;
        }

        if (mediaRecorder != null) {
            mediaRecorder.stopScreenRecord();
            mediaRecorder = null;
        }

        if (localRecorder != null) {
            localRecorder.stopRecording();
            localRecorder = null;
        }
    }

    @Override
    public void onShake() {
        stopRecording();
        showStoppedViews();
    }

    /**
     * Applies the optional extras of a recording: a time limit posted on handler, plus the
     * stop-button, duration and invisible-control services, each started with command 1. The
     * stop-button service also needs addButtonStopRecording to be true.
     */
    protected void startOptionalServices(boolean addButtonStopRecording) {
        boolean timeLimit = preferences.getBoolean(getString(R.string.pref_time_limit_enable),
                false);
        if (timeLimit) {
            try {
                // The limit is read in seconds, so "60" posts onTimeLimitReached after 60000 ms. A
                // non-numeric value is caught and sets no limit, and 0 or less sets none either.
                int timeLimitInt = Integer.parseInt(preferences.getString(getString(R.string.pref_timelimit),
                        getString(R.string.default_timelimit)));
                if (timeLimitInt > 0)
                    handler.postDelayed(this::onTimeLimitReached, timeLimitInt * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean addButton = preferences.getBoolean(getString(R.string.pref_use_button_stop),
                false);
        if (addButton && addButtonStopRecording) {
            Intent intent = new Intent(this, PauseRecorderService.class);
            intent.putExtra("command", 1);
            startService(intent);
        }

        boolean showTime = preferences.getBoolean(getString(R.string.pref_show_time_recording),
                false);
        if (showTime) {
            Intent intent = new Intent(this, RecordingDurationService.class);
            intent.putExtra("command", 1);
            startService(intent);
        }

        boolean magicButton = preferences.getBoolean(getString(R.string.pref_use_magic_button),
                false);
        if (magicButton) {
            Intent intent = new Intent(this, InvisibleControlService.class);
            intent.putExtra("command", 1);
            startService(intent);
        }
    }

    /**
     * Checks a resolution string against the AVC encoder and, only if every check passes, stores
     * the recording size, density, frame rate, bitrate and a new output path. It throws on a null
     * or empty string, on a size the encoder rejects at the chosen frame rate, on an unsupported
     * bitrate, and on an unparsable frame-rate or bitrate preference.
     */
    protected void applyResolution(String resolution) throws Exception {
        if (resolution == null || resolution.length() < 1)
            throw new Exception("Resolution is null");

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        float[] wh = parseResolution(resolution);
        // parseResolution puts the second number first, so for "1280x720" w2 is 720 and h2 is
        // 1280.
        float w2 = wh[0];
        float h2 = wh[1];

        int orientationMode;
        try {
            // An unparsable orientation preference falls back to mode 0, which follows the current
            // device orientation.
            orientationMode = Integer.parseInt(preferences.getString(getString(R.string.pref_orientation), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            orientationMode = 0;
        }

        boolean isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int newW;
        int newH;
        // Mode 1 forces landscape and mode 2 portrait. The swap happens for mode 1 on a portrait
        // screen, or otherwise when the device is landscape and mode 2 does not force portrait.
        // "1280x720" in portrait with mode 0 or 2 gives 720x1280; in landscape, or with mode 1 on
        // a portrait screen, it gives 1280x720.
        if (orientationMode == 1 && w < h) {
            newW = (int) h2;
            newH = (int) w2;
        } else if (isLandscape && orientationMode != 2) {
            newW = (int) h2;
            newH = (int) w2;
        } else {
            newW = (int) w2;
            newH = (int) h2;
        }

        // The orientation handed to the encoder probe follows the forced mode, or the current
        // configuration for mode 0.
        int orientation;
        if (orientationMode == 1) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (orientationMode == 2) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = getResources().getConfiguration().orientation;
        }

        // Density comes from the real display metrics, not from a preference.
        int newDensityDpi = metrics.densityDpi;

        int newFrameRate = Integer.parseInt(preferences.getString(getString(R.string.pref_frame_rate),
                "30"));
        // A bitrate preference below 1, including the default "0", means automatic. The default
        // bitrate is used if the encoder supports it, otherwise the probe's supported bitrate, and
        // the result is checked again below.
        int newBitRate = Integer.parseInt(preferences.getString(getString(R.string.pref_bitrate),
                "0"));

        VideoEncoderProbe probe = new VideoEncoderProbe(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (!probe.isSizeSupported(newW, newH, newFrameRate, orientation))
            throw new Exception("Do not support this video size and frame rate : width=" + w + ", height=" + h + ", frame rate=" + newFrameRate);

        if (newBitRate < 1) {
            if (probe.isBitrateSupported(DEFAULT_VIDEO_BITRATE))
                newBitRate = DEFAULT_VIDEO_BITRATE;
            else
                newBitRate = probe.getSupportedBitrate();
        }

        if (!probe.isBitrateSupported(newBitRate)) {
            throw new Exception("Do not support this bitrate: " + newBitRate);
        }

        recordWidth = newW;
        recordHeight = newH;
        densityDpi = newDensityDpi;
        frameRate = newFrameRate;
        bitRate = newBitRate;
        // Each successful call takes a new record file from StorageUtils. stopRecording and
        // openRecordedVideo use the latest path.
        outputPath = StorageUtils.newRecordFile().getAbsolutePath();
    }

    /**
     * Opens ShowRecordedVideoActivity for outputPath from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK. Launch errors are printed and ignored.
     */
    protected void openRecordedVideo() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), ShowRecordedVideoActivity.class.getName()));
            intent.putExtra("videoPath", outputPath);
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a recording runs, so a shake, the time limit and the stop button
     * arriving together end the recording only once. The recorders are released before the stop
     * triggers are removed and the output file is examined.
     */
    protected void stopRecording() {
        if (isRecording) {
            releaseRecorders();
            // Drops the pending time-limit callback, along with any other message on handler, so
            // it cannot fire after this stop.
            handler.removeCallbacksAndMessages(null);
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetector);
            shakeDetector = null;
            if (screenReceiver != null)
                unregisterReceiver(screenReceiver);
            // Nulling the receiver keeps onDestroy from unregistering it a second time.
            screenReceiver = null;
            sendQueryResult(QUERY_RESULT_RECORDER_PENDING);

            boolean showTouches = preferences.getBoolean(getString(R.string.pref_show_touches), false);
            if (showTouches) {
                RecorderSettingsFragment.setShowTouches(this, false);
            }

            // A missing or empty file reports length 0 and is not scanned. Otherwise the media
            // scanner is told of the new video as video/mp4.
            if (!TextUtils.isEmpty(outputPath)) {
                File file = new File(outputPath);
                if (file.length() > 0) {
                    MediaScannerConnection.scanFile(this, new String[]{outputPath}, new String[]{"video/mp4"}, new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {

                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
                }
            }
            // Only file recordings are opened for viewing; a non-empty stream URL skips this step.
            if (TextUtils.isEmpty(streamUrl)) {
                openRecordedVideo();
            }

            Intent stopRecordBubble = new Intent(this, BubbleMenuService.class);
            startService(stopRecordBubble);

            isRecording = false;
        }
    }

    /**
     * The show*Views methods toggle button visibility on both layouts and repost notification id
     * 1, which changes the visible notification. The null checks cover a state where the views
     * were never built.
     */
    public void showPausedViews() {

        Logger.debug("ScreenRecorderService", "updatePauseRecordingViews");

        if (expandedViews != null) {
            expandedViews.setTextViewText(R.id.detailView, getString(R.string.content_resume_notification));
            expandedViews.setViewVisibility(R.id.pauseButton, View.GONE);
            expandedViews.setViewVisibility(R.id.drawButton, View.GONE);
            expandedViews.setViewVisibility(R.id.resumeButton, View.VISIBLE);
        }
        if (collapsedViews != null) {
            collapsedViews.setViewVisibility(R.id.pauseButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.drawButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.resumeButton, View.VISIBLE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }
        isPaused = true;
    }

    public void showResumedViews() {

        Logger.debug("ScreenRecorderService", "updateResumeRecordingViews");

        if (expandedViews != null) {
            expandedViews.setTextViewText(R.id.detailView, getString(R.string.content_pause_notification));
            expandedViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.resumeButton, View.GONE);
        }
        if (collapsedViews != null) {
            collapsedViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.resumeButton, View.GONE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }
        isPaused = true;
    }

    /**
     * Hides the idle buttons (video, live, settings, gallery, exit) and shows pause, stop and
     * draw. The resume button is left as it was.
     */
    public void showRecordingViews() {

        Logger.debug("ScreenRecorderService", "updateStartRecordingViews");

        if (expandedViews != null) {
            expandedViews.setTextViewText(R.id.detailView, getString(R.string.content_pause_notification));
            expandedViews.setViewVisibility(R.id.videoButton, View.GONE);
            expandedViews.setViewVisibility(R.id.liveButton, View.GONE);
            expandedViews.setViewVisibility(R.id.settingsButton, View.GONE);
            expandedViews.setViewVisibility(R.id.galleryButton, View.GONE);
            expandedViews.setViewVisibility(R.id.exitButton, View.GONE);
            expandedViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.stopButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
        }
        if (collapsedViews != null) {
            collapsedViews.setViewVisibility(R.id.videoButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.liveButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.settingsButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.galleryButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.exitButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.stopButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.drawButton, View.VISIBLE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }
        isPaused = true;
    }

    /**
     * Caches the code in queryResult so a later ACTION_QUERY_STATUS can replay it, then broadcasts
     * it.
     */
    protected void sendQueryResult(int result) {
        queryResult = result;
        Intent intent = new Intent();
        intent.setAction(ACTION_QUERY_STATUS_RESULT);
        intent.putExtra(SCREEN_RECORDER_QUERY_RESULT, result);
        sendBroadcast(intent);
    }

    /**
     * Returns the notification to the idle layout: it shows the start and navigation buttons and
     * hides every recording control. It also clears isPaused, so a title tap opens the bubble menu
     * again.
     */
    public void showStoppedViews() {

        Logger.debug("ScreenRecorderService", "updateStopRecordingViews");

        if (expandedViews != null) {
            expandedViews.setTextViewText(R.id.detailView, getString(R.string.notification_recording_content_text));
            expandedViews.setViewVisibility(R.id.videoButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.liveButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.settingsButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.galleryButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.exitButton, View.VISIBLE);
            expandedViews.setViewVisibility(R.id.pauseButton, View.GONE);
            expandedViews.setViewVisibility(R.id.drawButton, View.GONE);
            expandedViews.setViewVisibility(R.id.resumeButton, View.GONE);
            expandedViews.setViewVisibility(R.id.stopButton, View.GONE);
        }
        if (collapsedViews != null) {
            collapsedViews.setViewVisibility(R.id.videoButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.liveButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.settingsButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.galleryButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.exitButton, View.VISIBLE);
            collapsedViews.setViewVisibility(R.id.pauseButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.drawButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.resumeButton, View.GONE);
            collapsedViews.setViewVisibility(R.id.stopButton, View.GONE);
        }

        if (notificationManager != null && notification != null) {
            notificationManager.notify(1, notification);
        }
        isPaused = false;
    }
}
