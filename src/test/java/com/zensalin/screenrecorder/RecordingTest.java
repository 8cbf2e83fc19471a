/*
 * Robolectric tests for ScreenRecorderService, from the capture grant through start, pause,
 * resume, stop and recorder errors, plus screenshots, encoder choice and the floating bubble menu.
 * grantCapture carries RequestPermissionActivity through the capture request and returns the
 * service command it queued; tests build the service from that intent and read its state back.
 * recorderOf and showFrame reach private fields by name ("mediaRecorder", a second "mediaRecorder"
 * inside it, and "imageReader"), so renaming those fields breaks these tests. press and visibility
 * inflate the notification's expanded RemoteViews afresh on each call. query reads the newest
 * broadcast as the service's status reply.
 */
package com.zensalin.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.screenrecorder.activity.RequestPermissionActivity;
import com.zensalin.screenrecorder.activity.ScreenCaptureImageActivity;
import com.zensalin.screenrecorder.activity.ShowCapturedImageActivity;
import com.zensalin.screenrecorder.activity.ShowRecordedVideoActivity;
import com.zensalin.screenrecorder.service.BubbleMenuService;
import com.zensalin.screenrecorder.service.CaptureScreenService;
import com.zensalin.screenrecorder.service.ScreenRecorderService;
import com.zensalin.screenrecorder.service.ShowWatermarkService;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.dialog.DialogFactory;
import app.dialog.VideoEncoderProbe;
import app.dialog.StorageUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class RecordingTest {
    /**
     * The action the tests expect on the command the grant sends and on the commands they send
     * themselves.
     */
    private static final String ACTION_RECORD = "com.zensalin.screenrecorder.action.RECORD";
    private Application app;

    @Before
    public void grantEverything() {
        // Runs before each test so every recording has camera, audio and storage access and the
        // encoder added by ShadowMediaProjectionManager.addAvcEncoder.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaProjectionManager.addAvcEncoder();
    }

    /** Runs RequestPermissionActivity with the capture grant answered, and returns the command it sent. */
    private Intent grantCapture(Intent start, int resultCode) {
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, start).setup().get();
        // Assumes the activity asked for a result on launch; that request is answered with
        // resultCode and an empty data intent.
        Intent captureRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(captureRequest, resultCode, new Intent());
        // The activity must finish after the answer, whatever it is.
        assertTrue(activity.isFinishing());
        // Null when the activity queued no service start, as the denied case expects.
        return shadowOf(app).getNextStartedService();
    }

    private static ShadowMediaRecorder recorderOf(ScreenRecorderService service) {
        // The service's field holds a wrapper whose own "mediaRecorder" field is the
        // MediaRecorder; the error test casts the same wrapper to MediaRecorder.OnErrorListener.
        Object stableRecorder = ReflectionHelpers.getField(service, "mediaRecorder");
        MediaRecorder recorder = ReflectionHelpers.getField(stableRecorder, "mediaRecorder");
        return shadowOf(recorder);
    }

    /** Taps a button of the notification's controls and returns the command it sends. */
    private Intent press(Notification notification, int viewId) {
        // Clicking queues a service start that must target ScreenRecorderService; callers pass it
        // to onStartCommand themselves, since Robolectric only records started services.
        notification.bigContentView.apply(app, null).findViewById(viewId).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecorderService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** The screen shows a frame on the capture's virtual display: its image reader gets it. */
    private static void showFrame(Object capture) {
        // Works for any object with an "imageReader" field; here that is both CaptureScreenService
        // and ScreenCaptureImageActivity.
        ImageReader reader = ReflectionHelpers.getField(capture, "imageReader");
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        // Runs the main-thread work queued by the posted frame before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    /** Asks the service for its status and returns the code it broadcasts back. */
    private int query(ScreenRecorderService service) {
        // Sent as start id 0; the reply is taken from the last broadcast, and 0 comes back if it
        // lacks the extra.
        service.onStartCommand(new Intent("com.zensalin.screenrecorder.action.ACTION_QUERY_STATUS"), 0, 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("SCREEN_RECORDER_QUERY_RESULT", 0);
    }

    private static int visibility(Notification notification, int viewId) {
        // Inflated anew from the given notification's RemoteViews on every call.
        return notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(viewId).getVisibility();
    }

    @Test
    public void grantedCaptureSendsTheStartCommandAndKeepsTheGrant() {
        Intent command = grantCapture(new Intent(app, RequestPermissionActivity.class), Activity.RESULT_OK);
        // The command must be the RECORD action with type 99, and App must keep the grant with
        // RESULT_OK, which the screenshot activity tests rely on.
        assertEquals(ScreenRecorderService.class.getName(), command.getComponent().getClassName());
        assertEquals(ACTION_RECORD, command.getAction());
        assertEquals(99, command.getIntExtra("recordingActionType", 0));
        assertNotNull(App.getInstance().getIntentRequest());
        assertEquals(Activity.RESULT_OK, App.getInstance().getIntentRequest().resultCode);
    }

    @Test
    public void deniedCaptureStopsTheOverlays() {
        // A cancelled grant queues no service start, keeps no grant, and stops
        // ShowWatermarkService.
        assertNull(grantCapture(new Intent(app, RequestPermissionActivity.class), Activity.RESULT_CANCELED));
        assertNull(App.getInstance().getIntentRequest());
        assertEquals(ShowWatermarkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startPauseResumeStopDriveTheRecorderAndTheControls() {
        Intent start = grantCapture(new Intent(app, RequestPermissionActivity.class), Activity.RESULT_OK);
        ServiceController<ScreenRecorderService> controller = Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
        ScreenRecorderService service = controller.get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is checked while recording: the stop button shows and the video button
        // is hidden.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(android.view.View.VISIBLE, visibility(notification, R.id.stopButton));
        assertEquals(android.view.View.GONE, visibility(notification, R.id.videoButton));

        ShadowMediaRecorder recorder = recorderOf(service);
        // Each entry is "WxH"; the first entry's first number must equal the recorder's longer
        // side and its second number the shorter side, whichever way round the recorder was set.
        String[] resolutions = ReflectionHelpers.getField(service, "resolutions");
        String[] first = resolutions[0].split("x");
        assertEquals(Integer.parseInt(first[0]), Math.max(recorder.getVideoWidth(), recorder.getVideoHeight()));
        assertEquals(Integer.parseInt(first[1]), Math.min(recorder.getVideoWidth(), recorder.getVideoHeight()));
        File output = new File(recorder.getOutputPath());
        // The output file must sit directly in StorageUtils.getRecordFolder(), and with no
        // settings changed the encoder must be H264.
        assertEquals(StorageUtils.getRecordFolder(), output.getParentFile());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());

        // Start ids 2, 3 and 4 keep each command distinct from the first start. Pause must make
        // query answer 3 and swap the resume and pause buttons; resume swaps them back.
        service.onStartCommand(press(notification, R.id.pauseButton), 0, 2);
        assertEquals(3, query(service));
        assertEquals(android.view.View.VISIBLE, visibility(notification, R.id.resumeButton));
        assertEquals(android.view.View.GONE, visibility(notification, R.id.pauseButton));
        service.onStartCommand(press(notification, R.id.resumeButton), 0, 3);
        assertEquals(android.view.View.GONE, visibility(notification, R.id.resumeButton));
        assertEquals(android.view.View.VISIBLE, visibility(notification, R.id.pauseButton));

        // Stop must make query answer 2, show the video button, release the recorder and open
        // ShowRecordedVideoActivity with the recorded file under "videoPath".
        service.onStartCommand(press(notification, R.id.stopButton), 0, 4);
        assertEquals(2, query(service));
        assertEquals(android.view.View.VISIBLE, visibility(notification, R.id.videoButton));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowRecordedVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(output.getAbsolutePath(), opened.getStringExtra("videoPath"));
    }

    @Test
    public void recorderErrorsMoveThroughTheResolutionsThenStopWithAToast() {
        Intent start = grantCapture(new Intent(app, RequestPermissionActivity.class), Activity.RESULT_OK);
        ScreenRecorderService service = Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1).get();
        String[] resolutions = ReflectionHelpers.getField(service, "resolutions");
        Object stableRecorder = ReflectionHelpers.getField(service, "mediaRecorder");
        // The wrapper is also the error listener; one error must restart the recorder at the
        // second resolution.
        MediaRecorder.OnErrorListener errors = ReflectionHelpers.getField(service, "mediaRecorder");
        errors.onError(null, 1, 0);
        String[] second = resolutions[1].split("x");
        assertEquals(Integer.parseInt(second[0]), Math.max(recorderOf(service).getVideoWidth(), recorderOf(service).getVideoHeight()));
        // Errors are repeated until a toast appears, at most once per resolution; by then the
        // media-recorder error toast must be showing and ShowRecordedVideoActivity opened.
        for (int i = 0; i < resolutions.length && ShadowToast.getTextOfLatestToast() == null; i++) {
            errors.onError(null, 1, 0);
        }
        assertEquals(app.getString(R.string.dialog_recording_error_media_recorder), ShadowToast.getTextOfLatestToast());
        assertEquals(ShowRecordedVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portraitChoiceRecordsPortraitOnAPortraitAndALandscapeScreen() {
        List<String> entries = Arrays.asList(app.getResources().getStringArray(R.array.orientation_entries));
        // The stored value is found through the entry labelled "Portrait", so the test follows the
        // arrays' order rather than a fixed value.
        String portrait = app.getResources().getStringArray(R.array.orientation_values)[entries.indexOf("Portrait")];
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_orientation), portrait).commit();
        Intent start = grantCapture(new Intent(app, RequestPermissionActivity.class), Activity.RESULT_OK);
        for (String screen : new String[]{"port", "land"}) {
            // Qualifiers change before each service is built from the same grant command; both a
            // portrait and a landscape screen must give a width smaller than the height.
            RuntimeEnvironment.setQualifiers(screen);
            ShadowMediaRecorder recorder = recorderOf(Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1).get());
            assertTrue(screen, recorder.getVideoWidth() < recorder.getVideoHeight());
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
    public void encoderProbeFitsAWideScreenInTheProfileAndProbesTheTypeItIsGiven() throws Exception {
        // Camera 0 faces back, and its QUALITY_HIGH profile is 1920 × 1080 at 30 fps.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8_000_000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        // 800 × 360 dp at xxhdpi (3.0) is 2400 × 1080 px; capping the width at the profile's 1920
        // is a factor of 0.8, and 1080 × 0.8 = 864, so the screen's shape is kept.
        assertEquals(1920, VideoEncoderProbe.getScreenWidth(app));
        assertEquals(864, VideoEncoderProbe.getScreenHeight(app));

        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        // Registers an HEVC encoder with Main profile, level 5.1 and surface input; probing the
        // HEVC type must then accept 1280 × 720 at 30.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        assertTrue(new VideoEncoderProbe(MediaFormat.MIMETYPE_VIDEO_HEVC).isSizeSupported(1280, 720, 30, 2));
    }

    @Test
    public void engineDialogsFixChoiceIsTheEncoderTheRecorderUses() {
        // The host activity is built but not created; it is only passed to the dialog.
        RequestPermissionActivity host = Robolectric.buildActivity(RequestPermissionActivity.class).get();
        AlertDialog dialog = (AlertDialog) DialogFactory.createEncoderSettingsDialog(host, null, true);
        ((CheckBox) dialog.findViewById(R.id.checkbox_enable_fix_gs)).setChecked(true);
        // Confirming with the fix box checked must be stored before the recording starts, which
        // then uses MPEG_4_SP instead of the default H264.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = grantCapture(new Intent(app, RequestPermissionActivity.class), Activity.RESULT_OK);
        ScreenRecorderService service = Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1).get();
        assertEquals(MediaRecorder.VideoEncoder.MPEG_4_SP, recorderOf(service).getVideoEncoder());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotServiceSavesTheImageAndOpensItsPreview() throws Exception {
        // The captureScreen extra sends the granted command to CaptureScreenService instead of the
        // recorder.
        Intent capture = grantCapture(new Intent(app, RequestPermissionActivity.class).putExtra("captureScreen", true), Activity.RESULT_OK);
        assertEquals(CaptureScreenService.class.getName(), capture.getComponent().getClassName());
        CaptureScreenService service = Robolectric.buildService(CaptureScreenService.class, capture).create().startCommand(0, 1).get();
        // One red frame must produce exactly one non-empty file in the capture folder and open
        // ShowCapturedImageActivity with that file under "filePath".
        showFrame(service);
        File[] shots = StorageUtils.getCaptureDir().listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowCapturedImageActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(shots[0].getAbsolutePath(), preview.getStringExtra("filePath"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureScreenFromTheActivityReplaysTheKeptGrantAndSavesTheImage() {
        // A grant already kept on App lets the activity capture without asking; one frame must
        // save one file and show it in the image view.
        App.getInstance().setIntentRequest(Activity.RESULT_OK, new Intent());
        ScreenCaptureImageActivity activity = Robolectric.buildActivity(ScreenCaptureImageActivity.class).setup().get();
        showFrame(activity);
        File[] shots = StorageUtils.getCaptureDir().listFiles();
        assertEquals(1, shots.length);
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureScreenThatCannotBeSavedSaysSoAndCloses() throws Exception {
        File folder = StorageUtils.getCaptureDir();
        // A file stands where the folder should be, so no image can be written into it.
        assertTrue(folder.delete());
        // delete succeeded, so the folder existed and was empty; an empty file now takes its path.
        assertTrue(folder.createNewFile());
        App.getInstance().setIntentRequest(Activity.RESULT_OK, new Intent());
        ScreenCaptureImageActivity activity = Robolectric.buildActivity(ScreenCaptureImageActivity.class).setup().get();
        showFrame(activity);
        // The failure must show capture_image_fail and finish the activity.
        assertEquals(app.getString(R.string.capture_image_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bubbleCaptureAndRecordItemsOpenThePermissionScreen() {
        BubbleMenuService service = Robolectric.buildService(BubbleMenuService.class, new Intent()).create().startCommand(0, 1).get();
        // The menu is expanded again for each item, and the item is found among the windows as a
        // ViewGroup whose first child is a TextView with that label.
        for (String item : new String[]{app.getString(R.string.video), app.getString(R.string.capture)}) {
            service.setExpanded(true);
            WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
                if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
                        && item.contentEquals(((TextView) ((ViewGroup) view).getChildAt(0)).getText())) {
                    view.performClick();
                }
            }
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(RequestPermissionActivity.class.getName(), opened.getComponent().getClassName());
            // captureScreen must be true only for the capture item.
            assertEquals(item.equals(app.getString(R.string.capture)), opened.getBooleanExtra("captureScreen", false));
        }
    }

    /** Touches the view down at the first point, moves through the others and lets go at the last. */
    private static void touch(View view, int[]... points) {
        for (int i = 0; i < points.length; i++) {
            // One point gives only a down, and two give a down and an up at the same place; down
            // time 0 and event time i space events 1 ms apart, and the main looper idles after
            // each so work posted by one event runs before the next.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, points[i][0], points[i][1], 0));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bubbleDroppedOnTheDrawnTrashClosesAndATapReopensTheMenuAfterAnItem() {
        // 360 × 640 dp at xhdpi (2.0) is 720 × 1280 px; window 0 is the bubble, and a down and up
        // at (10, 650) without moving must open the menu, whose window 1 is the gallery item.
        ServiceController<BubbleMenuService> controller = Robolectric.buildService(BubbleMenuService.class, new Intent()).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View bubble = windows.getViews().get(0);
        touch(bubble, new int[]{10, 650}, new int[]{10, 650});
        View gallery = windows.getViews().get(1);
        gallery.performClick();
        // The gallery item must open an activity with fragmentType 1 and close the menu, leaving
        // only the bubble; tapping again must bring the same gallery view back.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("fragmentType", 0));
        assertEquals(1, windows.getViews().size());
        touch(bubble, new int[]{10, 650}, new int[]{10, 650});
        assertTrue(windows.getViews().contains(gallery));

        // The drag passes (200, 900) and ends at (360, 1080), half of the 720 px width across and
        // 200 px above the 1280 px height; released there, every window must go and the service
        // must stop itself.
        touch(bubble, new int[]{10, 650}, new int[]{200, 900}, new int[]{360, 1080}, new int[]{360, 1080});
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
