/*
 * Wraps the Google Mobile Ads SDK for one interstitial ad and an optional banner view, passing
 * interstitial events to an optional AdCallback. The constructor initializes the SDK,
 * loadInterstitial fetches an ad asynchronously and stores it, and showInterstitial displays it
 * when the stored context is an Activity. Showing clears the stored ad, so a new load is needed
 * before each show, and isInterstitialLoaded reports whether one is waiting.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

public class AdManager {
    private InterstitialAd interstitialAd;
    private AdView bannerView;
    private Context context;
    private AdCallback callback;

    public AdManager(Context context) {
        this(context, null);
    }

    public AdManager(Context context, AdCallback callback) {
        this.callback = callback;
        MobileAds.initialize(context);
        this.context = context;
    }

    /**
     * Each banner method does nothing while bannerView is null.
     */
    public void destroyBanner() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    public void loadInterstitial() {
        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // Loading is asynchronous: the field does not change until onAdLoaded or onAdFailedToLoad
        // runs, so a show right after this call can still find no ad.
        InterstitialAd.load(context, adUnitId, interstitialAdRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdManager.this.interstitialAd = interstitialAd;
                if (callback != null) {
                    callback.onAdLoaded();
                }
                // Dismissal and a failed show both report onAdClosed, so the caller continues in
                // either case.
                AdManager.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (callback != null) {
                            callback.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (callback != null) {
                            callback.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clearing the reference as soon as the ad appears keeps the same ad from
                        // being shown twice and makes isInterstitialLoaded return false.
                        AdManager.this.interstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                AdManager.this.interstitialAd = null;
            }
        });
    }

    public void pauseBanner() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void resumeBanner() {
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    /**
     * Returns true only when a loaded ad was passed to show; no ad, a non-Activity context or an
     * exception gives false.
     */
    public boolean showInterstitial() {
        try {
            if (interstitialAd != null && context instanceof Activity) {
                interstitialAd.show((Activity) context);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public interface AdCallback {
        void onAdLoaded();
        void onAdClosed();
    }

    public interface NativeAdsListener {
        void onNativeAdsLoaded(List<NativeAd> nativeAds);
    }
}
