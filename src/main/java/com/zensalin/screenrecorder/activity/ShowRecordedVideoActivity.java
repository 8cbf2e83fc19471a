/*
 * Shows a thumbnail of a finished recording with buttons to watch, share, delete, edit or close,
 * and a banner ad when ActivationStore reports the app as not activated. onCreate reads the
 * "videoPath" extra, finishing at once if it is missing or empty, loads the thumbnail with Glide
 * and wires each button to a handler that ends by finishing the activity. The banner is built
 * after layout so its container width can be measured, and the pause, resume and destroy overrides
 * pass those lifecycle events on to it.
 */
package com.zensalin.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensalin.screenrecorder.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;

import app.dialog.StorageUtils;
import com.bumptech.glide.Glide;
import app.dialog.ActivationStore;

public class ShowRecordedVideoActivity extends BaseFragmentActivity {
    private ViewGroup adContainer;
    private AdView adView;
    private String videoPath;
    private NativeAd nativeAd;

    /**
     * Converts the container width from pixels to dp for the adaptive banner, falling back to the
     * screen width while the container is still unmeasured. For example 1080 px at density 2.75
     * gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void onWatchVideoClick(View v) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("videoPath", videoPath);
        startActivity(intent);
        finish();
    }

    /**
     * Wraps the file in a content URI from StorageUtils for the share chooser; a failure is only
     * logged, and the activity closes either way.
     */
    private void onShareClick(View v) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, StorageUtils.getUriForFile(this, new File(videoPath)));
            intent.setType("*/*");
            startActivity(Intent.createChooser(intent, ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finish();
    }

    /**
     * The delete result is not checked; the activity closes whether or not the file was removed.
     */
    private void onDeleteClick(View v) {
        new File(videoPath).delete();
        finish();
    }

    private void onEditClick(View v) {
        Intent intent = new Intent(this, EditVideoActivity.class);
        intent.putExtra("filePath", videoPath);
        startActivity(intent);
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Replaces anything already in the container with a new banner view sized by getAdSize.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_recordedvideo_withads);

        adContainer = findViewById(R.id.adsLayout);
        videoPath = getIntent().getStringExtra("videoPath");
        if (videoPath != null && videoPath.length() > 0) {

            if(!ActivationStore.isActivated(this)) {
                // Posted so it runs after the container has been laid out and getAdSize can read
                // its width.
                adContainer.post(() -> loadBannerAd());
            }

            ImageView iv = findViewById(R.id.imageview_show_recordedvideo);
            Glide.with(this).load(videoPath).into(iv);
            findViewById(R.id.btn_watch_video).setOnClickListener(this::onWatchVideoClick);
            findViewById(R.id.btn_share_recordedvideo).setOnClickListener(this::onShareClick);
            findViewById(R.id.btn_delete_recordedvideo).setOnClickListener(this::onDeleteClick);
            findViewById(R.id.btn_edit_recordedvideo).setOnClickListener(this::onEditClick);
            findViewById(R.id.btn_close_recordedvideo).setOnClickListener(this::onCloseClick);

        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // adView stays null when the app is activated or the path was missing, and nativeAd is
        // only released if set, so each check skips what was never created.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
