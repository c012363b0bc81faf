// Stand-in for the Google Mobile Ads SDK class NativeAd (not available here): a loaded native ad.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
