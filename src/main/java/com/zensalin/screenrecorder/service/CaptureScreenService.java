/*
 * Takes one screenshot through screen capture and saves it as a PNG while running as a foreground
 * service. A CAPTURE_SCREENSHOT start command reads the permission result stored in App, starts a
 * new MediaProjection, and renders the screen at its real size into a one-image ImageReader
 * through a virtual display. The first frame that arrives is copied into a bitmap, written to the
 * capture directory, handed to the media scanner and opened in ShowCapturedImageActivity. Whether
 * saving works or fails, the projection is then stopped and the service stops itself, and
 * ProjectionCallback frees the display and reader. The reader listener, the projection callback
 * and every posted task run on one main-looper handler, so these fields are touched from one
 * thread.
 */
package com.zensalin.screenrecorder.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.activity.MainActivity;
import com.zensalin.screenrecorder.activity.ShowCapturedImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.model.IntentRequest;
import app.dialog.NotificationHelper;
import app.dialog.StorageUtils;

public class CaptureScreenService extends Service {

    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private int screenDensity;
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds at most one frame (maxImages is 1), so each image must be closed before the next can
     * be acquired.
     */
    private ImageReader imageReader;
    private Handler handler;
    private boolean serviceStarted = false;
    /**
     * Once true, later frames on this service instance return at once, so only one PNG is written
     * per capture.
     */
    private boolean imageSaved = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationHelper notificationHelper = new NotificationHelper(this);

        notificationHelper.createNotification(MainActivity.class, "Capture Screen Channel", getString(R.string.app_name_title), getString(R.string.tablayout_screenshots));
        if (!serviceStarted) {
            // Enters the foreground with notification id 2021 before any projection is created,
            // and the notification opens MainActivity.
            startForeground(2021, notificationHelper.getNotification());
            serviceStarted = true;
        }

        // Built on the main looper, this handler carries the reader listener, the projection
        // callback and every task posted below.
        handler = new Handler(getMainLooper());

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or any other action, captures nothing.
        if (intent != null && "CAPTURE_SCREENSHOT".equals(intent.getAction())) {
            captureScreenshot();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Any earlier projection is stopped first, so at most one projection is held at a time.
     * getMediaProjection can return null, and then no display, callback or stored request is set
     * up.
     */
    private void startProjection(int resultCode, Intent data) {
        try {
            if (projection != null) {
                projection.stop();
                projection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection != null) {
            setupVirtualDisplay();
            projection.registerCallback(new ProjectionCallback(), handler);
            // Stores the same resultCode and intent back into App, so the next capture command can
            // reuse them.
            App.getInstance().setIntentRequest(resultCode, data);
        }
    }

    @SuppressLint("WrongConstant")
    private void setupVirtualDisplay() {
        // The screen metrics must be read first, because both the reader and the display are sized
        // from them.
        readScreenMetrics();
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        // The display draws at the screen's width, height and density straight into the reader's
        // surface. Each new frame then reaches ImageAvailableListener through the handler.
        virtualDisplay = projection.createVirtualDisplay(
                "screencap",
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(),
                null,
                handler);
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), handler);
    }

    private void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics gives the full physical size, system bars included, so the capture covers
        // the whole screen.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
    }

    private void stopProjection() {
        try {
            if (projection != null) {
                projection.stop();
                projection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stopping the service here leads to onDestroy, which removes the foreground notification.
        stopSelf();
    }

    private void openCapturedImage(String filePath) {
        try {
            Intent openIntent = new Intent();
            openIntent.setAction(Intent.ACTION_MAIN);
            openIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // NEW_TASK is needed because the activity is started from a service context and not
            // from an activity.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            // An explicit component in this package pins the launch to ShowCapturedImageActivity,
            // which receives the saved path in the "filePath" extra.
            ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), ShowCapturedImageActivity.class.getName());
            openIntent.setComponent(componentName);
            openIntent.putExtra("filePath", filePath);
            getApplicationContext().startActivity(openIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void captureScreenshot() {
        try {
            // A capture can only start when a permission result was stored earlier; without one,
            // nothing is captured. Any exception shows the failure toast and stops the service.
            if (projectionManager != null && App.getInstance().getIntentRequest() != null) {
                IntentRequest intentRequest = App.getInstance().getIntentRequest();
                startProjection(intentRequest.resultCode, intentRequest.intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.capture_image_fail), Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    private void finishCapture() {
        // Posting defers the stop until the current listener call returns, so the image and stream
        // are closed first.
        handler.post(() -> stopProjection());
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            FileOutputStream fileOutputStream = null;
            Image image = null;

            if (imageSaved) {
                return; // if image is saved no need to perform this method
            }

            try {
                // acquireLatestImage returns null when no frame is ready. In that case nothing is
                // saved, but finally still stops the projection.
                image = CaptureScreenService.this.imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();
                    // Example: with width 1080, pixelStride 4 and rowStride 4352, rowPadding is
                    // 4352 − 4 × 1080 = 32 bytes, which is 8 pixels.
                    int rowPadding = planes[0].getRowStride() - pixelStride * screenWidth;

                    // Widening the bitmap by the padding (1080 + 8 = 1088) makes its row size
                    // equal rowStride, so copyPixelsFromBuffer lines rows up. The extra pixels
                    // are then cut off the right edge.
                    Bitmap bitmap = Bitmap.createBitmap(screenWidth + (rowPadding / pixelStride), screenHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);

                    // The millisecond timestamp gives each capture its own file name in the
                    // capture directory.
                    final File imageFile = new File(StorageUtils.getCaptureDir(), "myscreen_" + System.currentTimeMillis() + ".png");
                    fileOutputStream = new FileOutputStream(imageFile);

                    // If compress returns false, the partial file is deleted and the thrown
                    // IOException leads to the failure toast.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                        imageFile.delete();
                        throw new IOException("Could not write " + imageFile);
                    }
                    // Set only after compress succeeds. A failure before this still stops the
                    // projection through finally, so a failed frame is not retried.
                    imageSaved = true;

                    // Registers the new PNG with the media store so that gallery apps can list it.
                    // Both client callbacks are left empty.
                    MediaScannerConnection.scanFile(CaptureScreenService.this, new String[]{imageFile.getAbsolutePath()}, new String[]{"image/png"}, new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                    // Opening the image is posted, so it runs on the main looper after this
                    // callback and its finally block have finished.
                    handler.post(() -> openSavedImage(imageFile));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.capture_image_fail), Toast.LENGTH_SHORT).show();
            } finally {
                // The projection is always stopped after a save, a failure or a null frame. The
                // stream and image are then closed whether or not writing succeeded.
                finishCapture();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                if (image != null) {
                    image.close();
                }
            }
        }

        private void openSavedImage(File file) {
            openCapturedImage(file.getAbsolutePath());
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs when projection.stop() is called in this service or when the system ends the
            // projection.
            Log.e("ScreenCapture", "stopping projection.");
            handler.post(() -> {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (imageReader != null) {
                    // The listener is cleared before close so that no frame callback reaches a
                    // closed reader.
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
                if (projection != null) {
                    projection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }
}
