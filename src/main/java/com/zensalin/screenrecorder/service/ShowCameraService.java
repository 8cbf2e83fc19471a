/*
 * Fills the overlay with a square TextureView and, once its surface exists, opens the first
 * front-facing camera that opens without error and streams its preview into that surface. The
 * camera is opened in onSurfaceTextureAvailable and stopped and released in
 * onSurfaceTextureDestroyed, which runs when the view loses its surface.
 */
package com.zensalin.screenrecorder.service;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.zensalin.screenrecorder.R;

/**
 * Shows the front camera's preview in a small overlay, at the camera alpha.
 */
public class ShowCameraService extends OverlayService implements TextureView.SurfaceTextureListener {
    private Camera camera;

    @Override
    protected View createOverlay() {
        TextureView textureView = new TextureView(this);
        int size = getResources().getDimensionPixelSize(R.dimen.camera_preview_size);
        textureView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    protected void applyPreferences(SharedPreferences preferences) {
        // The stored alpha is a percentage, 50 by default: 75 gives 0.75 and 0 makes the preview
        // fully transparent.
        overlayView.setAlpha(preferences.getInt(getString(R.string.pref_camera_alpha), 50) / 100f);
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP | Gravity.END;
    }

    @Override
    protected String getChangedExtra() {
        // Nothing changes the camera overlay while it shows.
        return null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops once a camera is held, so only the first front camera that opens is used;
        // a device with no front camera shows no preview.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                    camera.setPreviewTexture(surface);
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
