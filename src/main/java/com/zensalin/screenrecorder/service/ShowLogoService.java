/*
 * Fills the overlay with a top-start ImageView whose bitmap is decoded from the stored image path
 * and whose square size comes from the stored logo size, both redone whenever a start command sets
 * logoChanged.
 */
package com.zensalin.screenrecorder.service;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensalin.screenrecorder.R;

/**
 * Shows the picked logo image at its size over other apps.
 */
public class ShowLogoService extends OverlayService {

    @Override
    protected View createOverlay() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    protected void applyPreferences(SharedPreferences preferences) {
        ImageView imageView = (ImageView) overlayView;
        String path = preferences.getString(getString(R.string.pref_logo_image_path), "");
        // An empty path clears the image; a path BitmapFactory cannot decode also leaves it empty,
        // since decodeFile then returns null.
        imageView.setImageBitmap(path.isEmpty() ? null : BitmapFactory.decodeFile(path));
        int size = preferences.getInt(getString(R.string.pref_logo_size), getResources().getDimensionPixelOffset(R.dimen.min_logo_size));
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The first call, before the view has layout params, creates them; later calls resize the
        // existing ones in place and ask for a new layout.
        if (params == null) {
            imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        } else {
            params.width = size;
            params.height = size;
            imageView.requestLayout();
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP | Gravity.START;
    }

    @Override
    protected String getChangedExtra() {
        return "logoChanged";
    }
}
