/*
 * Shows a saved screenshot, named by the "filePath" extra, for one second and then closes,
 * starting BubbleMenuService on the way out. onCreate decodes the file into a bitmap and schedules
 * dismissPreview on the main looper, which clears the view, recycles the bitmap and calls finish;
 * an empty or missing path finishes at once.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.service.BubbleMenuService;

import android.graphics.BitmapFactory;

public class ShowCapturedImageActivity extends Activity {
    private View frameContainer;
    private ImageView imageView;

    private void dismissPreview(Bitmap bmp) {
        imageView.setImageBitmap(null);
        // decodeFile returns null when the file cannot be read or decoded, so there may be no
        // bitmap to recycle.
        if(bmp != null) {
            bmp.recycle();
        }
        finish();
    }

    @Override
    public void finish() {
        startService(new Intent(this, BubbleMenuService.class));
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_screen);
        frameContainer = findViewById(R.id.frame_container);
        imageView = findViewById(R.id.imageView);

        Handler handler = new Handler(getMainLooper());

        String filePath = getIntent().getStringExtra("filePath");
        if(!TextUtils.isEmpty(filePath)) {
            final Bitmap bmp = BitmapFactory.decodeFile(filePath);
            frameContainer.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bmp);
            handler.postDelayed(() -> {
                dismissPreview(bmp);
            }, 1000);
        } else {
            finish();
        }
    }
}
