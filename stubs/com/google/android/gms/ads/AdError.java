package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad ever loads. */
public class AdError {
    @Override
    public String toString() {
        return "no ad service";
    }
}
