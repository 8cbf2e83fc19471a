/*
 * Base activity that adds ad handling for subclasses. It creates a banner manager only for
 * non-activated users and forwards pause, resume and destroy to it. It also loads one batch of
 * native ads and caches them in nativeAds. A listener passed to loadNativeAds is called once the
 * loader has finished, whether or not every request succeeded, and later calls get the cached list
 * at once. onDestroy destroys every cached native ad and clears the list.
 */
package com.zensalin.screenrecorder.activity;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import app.dialog.ActivationStore;
import app.dialog.AdManager;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AdFragmentActivity extends BaseFragmentActivity {
    private AdManager adManager;
    private AdLoader adLoader;
    /**
     * Cache filled by the loader callback and handed to listeners; it grows by one as each ad
     * arrives.
     */
    private final List<NativeAd> nativeAds = new ArrayList<>();

    public AdFragmentActivity() {
    }

    /**
     * Called once per loaded ad. The listener fires only when the loader reports it is no longer
     * loading, so with three ads requested it normally fires once, after the last one arrives.
     */
    private void addNativeAd(AdManager.NativeAdsListener nativeAdsListener, NativeAd nativeAd) {
        this.nativeAds.add(nativeAd);
        if (!this.adLoader.isLoading() && nativeAdsListener != null) {
            nativeAdsListener.onNativeAdsLoaded(this.nativeAds);
        }

    }

    public List<NativeAd> getNativeAds() {
        return this.nativeAds;
    }

    public boolean isAdLoading() {
        return this.adLoader != null && this.adLoader.isLoading();
    }


    /**
     * Returns false without calling the listener while a load is running. With cached ads the
     * listener gets them at once; otherwise a new loader is built, and true means a request was
     * started.
     */
    public boolean loadNativeAds(AdManager.NativeAdsListener nativeAdsListener) {
        if (this.isAdLoading()) {
            return false;
        } else {
            if (this.nativeAds.size() > 0) {
                if (nativeAdsListener != null) {
                    nativeAdsListener.onNativeAdsLoaded(this.nativeAds);
                }
            } else {
                this.adLoader = (new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN")).forNativeAd((nativeAd) -> {
                    this.addNativeAd(nativeAdsListener, nativeAd);
                }).withAdListener(new AdListener() {
                    // A failure also counts as completion: once no requests remain, the listener
                    // gets whatever ads did arrive, which may be an empty list.
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Logger.log("AdFragmentActivity", "The previous native ad failed to load. Attempting to load another., errorCode=" + loadAdError);
                        if (!AdFragmentActivity.this.adLoader.isLoading() && nativeAdsListener != null) {
                            nativeAdsListener.onNativeAdsLoaded(AdFragmentActivity.this.nativeAds);
                        }

                    }
                }).build();
                // Requests up to three native ads in one batch.
                this.adLoader.loadAds((new AdRequest.Builder()).build(), 3);
            }

            return true;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activated users get no AdManager, so every lifecycle hook below checks for null before
        // using it.
        if (!ActivationStore.isActivated(this)) {
            this.adManager = new AdManager(this);
        }

    }

    public void onDestroy() {
        if (this.adManager != null) {
            this.adManager.destroyBanner();
        }

        if (this.nativeAds != null) {
            for (NativeAd nativeAd : this.nativeAds) {
                nativeAd.destroy();
            }

            this.nativeAds.clear();
        }

        super.onDestroy();
    }

    public void onPause() {
        if (this.adManager != null) {
            this.adManager.pauseBanner();
        }

        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (this.adManager != null) {
            this.adManager.resumeBanner();
        }

    }
}
