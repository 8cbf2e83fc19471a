/*
 * Takes a single screenshot through MediaProjection, saves it as a PNG, shows it for one second
 * and then closes. onCreate either reuses the grant stored in App or opens the consent dialog; a
 * granted dialog result is parked in pendingResultCode and pendingData and started from onResume.
 * startProjection creates a virtual display the size of the real screen that renders into a
 * one-image ImageReader, whose ImageSaveListener saves a frame, sets captureDone and stops the
 * projection. OrientationChangeListener rebuilds the display and reader when the rotation changes,
 * and ProjectionStopCallback releases them once the projection stops. All callbacks run on the
 * handler made in onCreate, and finish is overridden to restart BubbleMenuService.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.service.BubbleMenuService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.model.IntentRequest;
import app.dialog.StorageUtils;

public class ScreenCaptureImageActivity extends Activity {
    /**
     * Turns the newest frame into a PNG file and a preview; captureDone makes it act on one frame
     * only, though the reader keeps delivering frames until the projection stops.
     */
    private class ImageSaveListener implements ImageReader.OnImageAvailableListener {

        /**
         * Clears the view before recycling so the ImageView never draws a recycled bitmap, then
         * closes the activity.
         */
        private void dismissPreview(Bitmap bmp) {
            imageView.setImageBitmap(null);
            bmp.recycle();
            finish();
        }

        private void showPreview(final Bitmap bmp) {
            container.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bmp);
            // After one second the preview is cleared and the activity finishes, through the
            // activity's handler.
            handler.postDelayed(() -> {
                dismissPreview(bmp);
            }, 1000);
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Frames can still arrive until the posted stop takes effect; once a file is written
            // they are dropped, so only one file is saved.
            if(captureDone) {
                return;
            }
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            Image image = null;
            try {
                // With a single buffered image, acquireLatestImage returns the newest frame or
                // null when none is ready; on null nothing is saved, yet the finally block still
                // stops the projection.
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Bytes at the end of each row past the visible pixels. For example, width
                    // 1080, pixelStride 4 and rowStride 4352 give 32 bytes of padding, so the
                    // bitmap is read 1080 + 8 = 1088 pixels wide and then cut to 1080.
                    int rowPadding = rowStride - pixelStride * width;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    // Copies the raw RGBA rows, padding included, into the wider bitmap, which the
                    // following crop reduces to the real screen size.
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

                    // write bitmap to a file
                    File f = new File(StorageUtils.getCaptureDir(), "myscreen_" + System.currentTimeMillis() + ".png");
                    fos = new FileOutputStream(f);

                    // A failed compress removes the partial file and is reported through the catch
                    // block below.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        f.delete();
                        throw new IOException("Could not write " + f);
                    }

                    // Set only after the file is written, so any earlier failure leaves it false
                    // and the catch shows the failure toast.
                    captureDone = true;

                    final Bitmap bmp = bitmap;
                    // The same bitmap is shown now and recycled later by dismissPreview, so it is
                    // not touched by this listener after this point.
                    ScreenCaptureImageActivity.this.runOnUiThread(() -> showPreview(bmp));

                    // Adds the saved file to the shared image collection; a failure here reaches
                    // the catch, but captureDone is already true, so no failure toast appears and
                    // the preview still closes the screen.
                    MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), f.getName(),"Created from 123 Screen Recorder");

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved: the user is told and the screen closes.
                if (!captureDone) {
                    Toast.makeText(ScreenCaptureImageActivity.this, getString(R.string.capture_image_fail), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } finally {
                // Runs after every frame that gets past the captureDone check, whether saving
                // worked or not; the stop is posted to the handler instead of happening inside
                // this callback.
                stopProjectionAsync();

                if (fos!=null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (image!=null) {
                    image.close();
                }
            }
        }

    }

    /**
     * Acts only when the display rotation really changes, since onOrientationChanged fires for
     * every small sensor movement.
     */
    private class OrientationChangeListener extends OrientationEventListener {
        public OrientationChangeListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (this) {
                final int rotation = display.getRotation();
                // The display and reader were created with fixed sizes, so a rotation that swaps
                // width and height needs new ones.
                if (rotation != ScreenCaptureImageActivity.this.rotation) {
                    ScreenCaptureImageActivity.this.rotation = rotation;
                    try {
                        // clean up
                        if (virtualDisplay != null)
                            virtualDisplay.release();
                        // Detaches and closes the old reader before setupVirtualDisplay replaces
                        // it.
                        if (imageReader != null) {
                            imageReader.setOnImageAvailableListener(null, null);
                            imageReader.close();
                        }

                        // re-create virtual display depending on device width / height
                        setupVirtualDisplay();
                    } catch (Exception ex) {
                        // A failure while rebuilding is only logged; no new frame source exists
                        // until the next rotation change.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Registered in startProjection on the handler; onStop fires when stopProjection ends the
     * projection or the system ends it.
     */
    private class ProjectionStopCallback extends MediaProjection.Callback {

        /**
         * Releases the display, the reader and its listener, the orientation listener and this
         * callback once the projection has stopped.
         */
        private void releaseResources() {
            if(virtualDisplay != null) {
                virtualDisplay.release();
            }
            if(imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            if(orientationListener != null) {
                orientationListener.disable();
            }
            if(projection != null) {
                projection.unregisterCallback(ProjectionStopCallback.this);
            }
        }

        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            // Cleanup is posted to the handler, the same thread that runs the reader and display
            // callbacks.
            handler.post(() -> releaseResources());
        }
    }

    private MediaProjectionManager projectionManager;
    private ImageReader imageReader;
    private Handler handler;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private OrientationChangeListener orientationListener;
    /**
     * Last seen display rotation, starting at 0; OrientationChangeListener compares against it to
     * detect a real change.
     */
    private int rotation;

    /**
     * Real screen size in pixels, refreshed by setupVirtualDisplay and used both to size the
     * reader and to crop the captured bitmap.
     */
    private int width;
    private int height;
    private int densityDpi;
    private Display display;
    private ImageView imageView;
    private View container;
    /**
     * True once a file has been written; ImageSaveListener checks it so later frames are ignored.
     */
    private boolean captureDone = false;

    /**
     * Grant from the consent dialog, held between onActivityResult and onResume; a non-null
     * pendingData is the sign that a start is due.
     */
    private int pendingResultCode;
    private Intent pendingData;

    /**
     * Any earlier projection is stopped first so only one virtual display exists. When
     * getMediaProjection returns null nothing is set up and the grant is not stored.
     */
    private void startProjection(int resultCode, Intent data) {
        try {
            if(projection != null) {
                projection.stop();
                projection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        projection = projectionManager.getMediaProjection(resultCode, data);

        if (projection != null) {

            // display must be set before setupVirtualDisplay, which reads its real size;
            // densityDpi is read once here and kept across rotations.
            display = getWindowManager().getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            densityDpi = metrics.densityDpi;

            setupVirtualDisplay();

            orientationListener = new OrientationChangeListener(this);
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }

            projection.registerCallback(new ProjectionStopCallback(), handler);
            // Stores the grant in App so the next capture can go straight from requestProjection
            // to startProjection without the dialog.
            App.getInstance().setIntentRequest(resultCode, data);
        }
    }

    private void setupVirtualDisplay() {
        final Point size = new Point();
        display.getRealSize(size);
        width = size.x;
        height = size.y;

        // One buffered image is enough since a single frame is saved; RGBA_8888 gives the 4-byte
        // pixels that the ARGB_8888 bitmap copy relies on.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // The virtual display matches the real screen size and density and renders into the
        // reader's surface, with its callbacks on handler.
        virtualDisplay = projection.createVirtualDisplay("screencap",
                width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, handler);
        imageReader.setOnImageAvailableListener(new ImageSaveListener(), handler);
    }

    /**
     * Does nothing when no projection is active; stopping one triggers
     * ProjectionStopCallback.onStop, which releases the display and reader.
     */
    private void stopProjection() {
        try {
            if(projection != null) {
                projection.stop();
                projection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses a stored grant directly; otherwise the consent dialog's answer arrives in
     * onActivityResult with code 100. Any exception shows the failure toast and closes the
     * activity.
     */
    private void requestProjection() {
        try {
            if (projectionManager != null) {
                if(App.getInstance().getIntentRequest() != null) {
                    IntentRequest req = App.getInstance().getIntentRequest();
                    startProjection(req.resultCode, req.intent);
                } else {
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(ScreenCaptureImageActivity.this, getString(R.string.capture_image_fail), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void stopProjectionAsync() {
        handler.post(() -> stopProjection());
    }

    /**
     * Each call to finish starts BubbleMenuService before closing, so it is started again after a
     * capture, a failure or a cancelled dialog.
     */
    @Override
    public void finish() {
        startService(new Intent(this, BubbleMenuService.class));
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied dialog or any other request code closes the activity; a granted result is only
        // stored here and started in onResume.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
            pendingResultCode = resultCode;
            pendingData = data;
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_screen);
        container = findViewById(R.id.frame_container);
        imageView = findViewById(R.id.imageView);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Created on the main thread, so the reader, display, projection and delayed preview
        // callbacks posted to it all run there.
        handler = new Handler();
        requestProjection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume but starts a projection only once per grant, because pendingData is
        // cleared before starting.
        Intent intent = pendingData;
        if(intent != null) {
            pendingData = null;
            // short delay before starting the projection
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startProjection(pendingResultCode, intent);
        }
    }
}
