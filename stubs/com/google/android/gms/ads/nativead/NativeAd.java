package com.google.android.gms.ads.nativead;

/** Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad ever loads. */
public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
