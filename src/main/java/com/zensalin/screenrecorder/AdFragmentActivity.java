/*
 * Creates an ad controller only for users who are not pro and passes the activity's destroy, pause
 * and resume calls on to it. Each lifecycle override checks the controller for null, because a
 * user who is pro at creation never gets one.
 */
package com.zensalin.screenrecorder;

import android.os.Bundle;

import com.zensalin.screenrecorder.util.AdController;
import com.zensalin.screenrecorder.util.ProStatus;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public abstract class AdFragmentActivity extends BaseFragmentActivity {
    private AdController adController;
    /**
     * Native ad list handed out to subclasses. It starts empty, and nothing in this class adds to
     * it.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    /**
     * Returns false whenever no controller exists, which includes every user who was pro when
     * onCreate ran.
     */
    public boolean isAdReady() {
        if (adController != null) {
            return adController.isReady();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are only shown to users without the pro version
        if (!ProStatus.isPro(this)) {
            adController = new AdController(this);
        }
    }

    @Override
    public void onDestroy() {
        if (adController != null) {
            adController.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (null != adController) {
            adController.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
    }
}
