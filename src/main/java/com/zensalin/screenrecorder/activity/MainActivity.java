/*
 * On launch and on each new intent, replaces the content fragment according to the fragmentType
 * extra and may open the stream dialog according to viewType. It starts BubbleMenuService when
 * overlay drawing is allowed; otherwise it asks for that permission and starts the service from
 * onActivityResult once it has been granted.
 */
package com.zensalin.screenrecorder.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.service.BubbleMenuService;

import app.dialog.DialogFactory;
import app.dialog.PermissionUtils;
import app.fragment.RecorderSettingsFragment;
import app.fragment.VideoListFragment;

/**
 * The launcher: the gallery (fragmentType 1 or none), the settings (fragmentType 3) or the
 * live-stream dialog (viewType 2), and the start of the floating bubble.
 */
public class MainActivity extends AdFragmentActivity {
    private static final int REQUEST_OVERLAY = 5469;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        showScreen(getIntent());
        if (PermissionUtils.canDrawOverlays(this)) {
            startService(new Intent(this, BubbleMenuService.class));
        } else {
            PermissionUtils.requestOverlayPermission(this, REQUEST_OVERLAY);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showScreen(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches this result to the request made in onCreate, and the grant is
        // read again with canDrawOverlays instead of from resultCode.
        if (requestCode == REQUEST_OVERLAY && PermissionUtils.canDrawOverlays(this)) {
            startService(new Intent(this, BubbleMenuService.class));
        }
    }

    private void showScreen(Intent intent) {
        // Any fragmentType other than 3, including a missing extra, shows the video list; replace
        // drops whichever fragment was shown before.
        Fragment fragment = intent.getIntExtra("fragmentType", 1) == 3 ? new RecorderSettingsFragment() : new VideoListFragment();
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        if (intent.getIntExtra("viewType", 0) == 2) {
            DialogFactory.createStreamDialog(this, new DialogFactory.StreamListener() {
                @Override
                public void onOk(String rtmpUrl, String rtmpKey) {
                    startStream(rtmpUrl, rtmpKey);
                }

                @Override
                public void onCancel() {
                }
            }).show();
        }
    }

    /**
     * Keeps the values as the recent ones and asks for the capture grant with the stream address:
     * the URL, with the key as its last path segment when one is given.
     */
    private void startStream(String url, String key) {
        // The raw URL and key are stored before they are joined, so the preferences keep the
        // separate values, not the joined address.
        getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
                .putString("recent_stream_url", url).putString("recent_stream_key", key).apply();
        // TextUtils.isEmpty treats null and "" alike and keeps the URL as it is. Otherwise
        // trailing slashes are stripped before joining, so a URL ending in "live//" with key "k"
        // ends in "live/k" instead of a doubled slash.
        String address = TextUtils.isEmpty(key) ? url : url.replaceAll("/+$", "") + "/" + key;
        startActivity(new Intent(this, RequestPermissionActivity.class).putExtra("livestream", address));
    }
}
