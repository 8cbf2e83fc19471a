package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Android Image Cropper library (not on Maven Central): the crop screen is
 * android-crop's, opened and read back under this library's names. Like that library, it crops
 * what BitmapFactory decodes, so of a GIF its first frame.
 */
public class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = Crop.RESULT_ERROR;

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(Crop.getOutput(data), Crop.getError(data));
    }

    public static class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public void start(Activity activity) {
            Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped_" + System.currentTimeMillis()));
            activity.startActivityForResult(Crop.of(regionReadable(activity, source), destination).getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /**
         * android-crop crops through BitmapRegionDecoder, which reads no GIF: a GIF's first frame
         * goes to it as a PNG in the cache. Any other source goes as it is.
         */
        private static Uri regionReadable(Activity activity, Uri source) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                Bitmap firstFrame = BitmapFactory.decodeStream(in, null, options);
                if (firstFrame == null || !"image/gif".equals(options.outMimeType)) {
                    return source;
                }
                File png = new File(activity.getCacheDir(), "crop_source_" + System.currentTimeMillis() + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    firstFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return Uri.fromFile(png);
            } catch (IOException e) {
                return source;
            }
        }
    }

    public static class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri, Throwable error) {
            super(uri, error == null ? null : new Exception(error));
        }
    }
}
