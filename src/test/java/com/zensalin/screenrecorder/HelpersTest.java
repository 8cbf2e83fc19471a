/*
 * Robolectric tests for the services that run beside a recording (pause button, duration counter,
 * invisible control, drawing overlay) and for the time-limit, shake and live-stream paths of
 * ScreenRecorderService. Before every test, setUp grants storage, camera and audio permissions and
 * calls ShadowMediaProjectionManager.addAvcEncoder. startRecording then carries
 * RequestPermissionActivity through the capture grant and builds the service from the command it
 * queues. Tests write their switches into the default SharedPreferences before starting a
 * recording. overlays reads the windows held by the shadow window manager, and nextRecordCommand
 * pops queued service starts, so assertions see views and commands in the order they were added.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.activity.RequestPermissionActivity;
import com.zensalin.screenrecorder.activity.ShowRecordedVideoActivity;
import com.zensalin.screenrecorder.service.DrawOverlayService;
import com.zensalin.screenrecorder.service.InvisibleControlService;
import com.zensalin.screenrecorder.service.PauseRecorderService;
import com.zensalin.screenrecorder.service.RecordingDurationService;
import com.zensalin.screenrecorder.service.ScreenRecorderService;
import com.zensalin.screenrecorder.views.FingerPaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class HelpersTest {
    /**
     * Taken fresh in setUp for each test; preferences is the default file that enable and the
     * time-limit test write into.
     */
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaProjectionManager.addAvcEncoder();
    }

    /**
     * Stores true under the key named by the string resource; commit writes synchronously, so the
     * value is stored before a service is built right after.
     */
    private void enable(int key) {
        preferences.edit().putBoolean(app.getString(key), true).commit();
    }

    private ScreenRecorderService startRecording(Intent permissionScreen) {
        // setup() runs the activity through create, start and resume, so anything it does on
        // launch, including asking for the capture grant, has happened before the next line.
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, permissionScreen).setup().get();
        ShadowActivity.IntentForResult captureRequest = shadowOf(activity).getNextStartedActivityForResult();
        // A kept grant is replayed without asking again.
        if (captureRequest != null) {
            // Answers the capture request with RESULT_OK and an empty data intent, as if the user
            // accepted.
            shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_OK, new Intent());
        }
        // The activity's command to ScreenRecorderService is popped here, before the service runs,
        // so helper starts that come later are next in the queue for the test.
        Intent start = shadowOf(app).getNextStartedService();
        // Only the activities that the recording starts from here on are looked at.
        shadowOf(app).clearNextStartedActivities();
        // Start id 1 with no flags; returning the instance lets tests send further commands to the
        // same service through command.
        return Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1).get();
    }

    private ScreenRecorderService startRecording() {
        return startRecording(new Intent(app, RequestPermissionActivity.class));
    }

    private List<View> overlays() {
        // Windows come back in the order they were added, so the last element is the overlay the
        // latest service put up.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are both set to time, with meta state 0; callers space taps and
        // strokes apart through these times.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void tap(View view, long time) {
        // Down then up at (10, 10), 50 ms apart.
        touch(view, MotionEvent.ACTION_DOWN, time, 10, 10);
        touch(view, MotionEvent.ACTION_UP, time + 50, 10, 10);
    }

    private Intent nextRecordCommand() {
        Intent intent;
        // Intents for other services, such as helper starts, are dropped on the way; null means
        // the queue ran dry.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ScreenRecorderService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Sends the service a notification command: 99 starts, 96 stops. */
    private void command(ScreenRecorderService service, int type) {
        service.onStartCommand(new Intent("com.zensalin.screenrecorder.action.RECORD", null, app, ScreenRecorderService.class)
                .putExtra("recordingActionType", type), 0, type);
    }

    @Test
    public void eachEnabledHelperStartsWithItsOverlay() {
        // With all three switches on, the queue after startRecording must hold the pause, duration
        // and invisible-control helpers in exactly this order, and each, built from its own queued
        // intent, must add one window.
        enable(R.string.pref_use_button_stop);
        enable(R.string.pref_show_time_recording);
        enable(R.string.pref_use_magic_button);
        startRecording();
        for (Class<?> helper : new Class<?>[]{PauseRecorderService.class, RecordingDurationService.class, InvisibleControlService.class}) {
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(helper.getName(), intent.getComponent().getClassName());
            // Counted per helper, since windows from earlier helpers stay up.
            int before = overlays().size();
            Robolectric.buildService(helper.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            assertEquals(before + 1, overlays().size());
        }
    }

    @Test
    public void pauseButtonTapPausesThenResumesAndDoubleTapStops() {
        Intent show = new Intent(app, PauseRecorderService.class).putExtra("command", 1);
        Robolectric.buildService(PauseRecorderService.class, show).create().startCommand(0, 1);
        // The button is the last window added after this start.
        View button = overlays().get(overlays().size() - 1);
        long now = SystemClock.uptimeMillis();
        // Taps at 0, 2000 and 4000 ms stand well apart; the test expects type 98 from the first
        // and 97 from the second.
        tap(button, now);
        assertEquals(98, nextRecordCommand().getIntExtra("recordingActionType", 0));
        tap(button, now + 2000);
        assertEquals(97, nextRecordCommand().getIntExtra("recordingActionType", 0));
        tap(button, now + 4000);
        nextRecordCommand();
        // Only 150 ms after the previous tap; that tap's own command was dropped just above, and
        // the loop below skips any other command until one carries 96, the stop type.
        tap(button, now + 4150);
        Intent stop = nextRecordCommand();
        while (stop != null && stop.getIntExtra("recordingActionType", 0) != 96) {
            stop = nextRecordCommand();
        }
        assertEquals(96, stop.getIntExtra("recordingActionType", 0));
    }

    @Test
    public void durationCounterAdvancesOnlyWhileNotPaused() throws Exception {
        Intent show = new Intent(app, RecordingDurationService.class).putExtra("command", 1);
        Robolectric.buildService(RecordingDurationService.class, show).create().startCommand(0, 1);
        TextView time = overlays().get(overlays().size() - 1).findViewById(R.id.timeView);
        // Real time passes through Thread.sleep, and ShadowLooper.idleMainLooper then runs the
        // main-thread work queued meanwhile; 300 ms is under a second, so the text must still read
        // 00:00.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("00:00", time.getText().toString());
        TestSupport.waitUntil(() -> time.getText().toString().endsWith("01"));
        // After status 3 is broadcast, the text is read and must be unchanged 2200 ms later,
        // longer than two whole seconds.
        app.sendBroadcast(new Intent("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT").putExtra("SCREEN_RECORDER_QUERY_RESULT", 3));
        ShadowLooper.idleMainLooper();
        String paused = time.getText().toString();
        Thread.sleep(2200);
        ShadowLooper.idleMainLooper();
        assertEquals(paused, time.getText().toString());
        // Status 4 must let the counter move again.
        app.sendBroadcast(new Intent("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS_RESULT").putExtra("SCREEN_RECORDER_QUERY_RESULT", 4));
        TestSupport.waitUntil(() -> !paused.contentEquals(time.getText()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingOverlayTogglesAndDrawsAStroke() {
        Intent start = new Intent(app, DrawOverlayService.class);
        ServiceController<DrawOverlayService> controller = Robolectric.buildService(DrawOverlayService.class, start).create().startCommand(0, 1);
        View overlay = overlays().get(overlays().size() - 1);
        FingerPaintView paint = overlay.findViewById(R.id.fingerPaintView);
        // Measured and laid out by hand at 200 by 200 so the view has a size to draw into.
        paint.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        paint.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        // The stroke runs along y = 100 from x = 20 to x = 180 and is sent to the overlay's root
        // view.
        touch(overlay, MotionEvent.ACTION_DOWN, now, 20, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, now + 20, 180, 100);
        touch(overlay, MotionEvent.ACTION_UP, now + 40, 180, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        paint.draw(new Canvas(bitmap));
        // (100, 100) lies on the stroke and must have some alpha; (100, 20) is 80 px above it and
        // must stay fully transparent.
        assertNotEquals(0, Color.alpha(bitmap.getPixel(100, 100)));
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 20)));

        // A second start with the same intent, as start id 2, must make the service stop itself.
        controller.startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void timeLimitStopsTheRecording() {
        enable(R.string.pref_time_limit_enable);
        // The limit is stored as the string "5"; after 4 s of looper time nothing has opened, and
        // after 6 s ShowRecordedVideoActivity has.
        preferences.edit().putString(app.getString(R.string.pref_timelimit), "5").commit();
        ScreenRecorderService service = startRecording();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(ShowRecordedVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1's expanded RemoteViews are inflated to check that, once the limit has
        // fired, the video button shows and the stop button is hidden.
        View controls = shadowOf(notifications).getNotification(1).bigContentView.apply(app, null);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.videoButton).getVisibility());
        assertEquals(View.GONE, controls.findViewById(R.id.stopButton).getVisibility());

        // Trace: start, 2 s pass, stop, start again, then 4 s. A limit left over from the stopped
        // recording would fall 3 s after the stop, and the new one falls at 5 s, so nothing may
        // open within these 4 s.
        command(service, 99);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        command(service, 96);
        command(service, 99);
        // Drops any activities opened so far, including whatever the stop command opened, so only
        // the next 4 s are checked.
        shadowOf(app).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shakeStopsTheRecording() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before recording starts so the service has a sensor to listen
        // on.
        shadowOf(sensors).addSensor(accelerometer);
        enable(R.string.pref_stop_on_shake);
        ScreenRecorderService service = startRecording();
        // Ten readings 50 ms apart (timestamps are in nanoseconds) of (30, 30, 30), a magnitude
        // near 52 m/s², must stop the recording and open ShowRecordedVideoActivity.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{30, 30, 30}).build());
        }
        assertEquals(ShowRecordedVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the switch off, command 99 starts a new recording, and ten more equal readings,
        // their timestamps continuing from 500 ms, must open nothing.
        preferences.edit().putBoolean(app.getString(R.string.pref_stop_on_shake), false).commit();
        command(service, 99);
        for (int i = 10; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{30, 30, 30}).build());
        }
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void liveStreamDialogOpensThePermissionScreenWithTheAddressAndKeepsIt() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("viewType", 2);
        // viewType 2 makes MainActivity show the live-stream dialog, which is read as the latest
        // dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.urlView)).setText("rtmp://127.0.0.1/live/");
        ((EditText) dialog.findViewById(R.id.keyView)).setText("abc");
        dialog.findViewById(R.id.okButton).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Other activities may be started first, so the queue is drained up to
        // RequestPermissionActivity.
        while (!RequestPermissionActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(activity).getNextStartedActivity();
        }
        // The permission screen gets URL and key joined with nothing between them, while "my_pref"
        // keeps them apart as the recent values.
        assertEquals("rtmp://127.0.0.1/live/abc", opened.getStringExtra("livestream"));
        SharedPreferences recent = app.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        assertEquals("rtmp://127.0.0.1/live/", recent.getString("recent_stream_url", null));
        assertEquals("abc", recent.getString("recent_stream_key", null));
    }

    @Test
    public void streamConnectsToItsServerAndReportsAFailureWhenNoneListens() throws Exception {
        // Port 0 picks a free port; the 10 s accept timeout makes the test fail instead of hanging
        // if the service never connects.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            startRecording(new Intent(app, RequestPermissionActivity.class).putExtra("livestream", "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key"));
            // accept returning is the proof that the service dialled the given host and port.
            try (Socket client = server.accept()) {
                assertTrue(client.isConnected());
            }
        }
        int freePort;
        // Closing the socket frees the port, so nothing listens on it when the second stream
        // starts.
        try (ServerSocket closed = new ServerSocket(0)) {
            freePort = closed.getLocalPort();
        }
        // Cleared so a toast from the first stream cannot satisfy the wait below.
        ShadowToast.reset();
        startRecording(new Intent(app, RequestPermissionActivity.class).putExtra("livestream", "rtmp://127.0.0.1:" + freePort + "/live/key"));
        TestSupport.waitUntil(() -> app.getString(R.string.repair_status_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
