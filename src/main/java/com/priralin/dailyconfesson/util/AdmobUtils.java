/*
 * Loads an adaptive banner ad into a given FrameLayout and retries after failures. A fail counter
 * kept in the default SharedPreferences is shared by every retry. The constructor resets it to
 * zero. Each failed load increments it, and while it stays at or below TOTAL_AD_FAILS a fresh load
 * is scheduled AD_RELOAD_DELAY ms later. A successful load swaps the new AdView into the frame and
 * makes the frame visible.
 */
package com.priralin.dailyconfesson.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.priralin.dailyconfesson.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobUtils {
    Activity mActivity;
    /**
     * With the counter starting at 0, failures 1 to 5 each schedule a retry and the sixth stops
     * retrying, until a new AdmobUtils resets the counter.
     */
    private static final int TOTAL_AD_FAILS = 5;
    /**
     * Retry delay in milliseconds, 30 seconds.
     */
    private static final int AD_RELOAD_DELAY = 30000;

    public AdmobUtils(Activity activity) {
        this.mActivity = activity;
        setCounterValue(activity, 0);
    }

    /**
     * Each call builds a new AdView, and only the first one is returned to the caller; views built
     * by retries reach the screen only through onAdLoaded.
     */
    public AdView loadBannerAds(final FrameLayout frameLayout) {
        AdView mAdView = new AdView(mActivity);
        mAdView.setAdUnitId(mActivity.getResources().getString(R.string.banner_ad_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdSize(getAdSize(mActivity));
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // The tag records the last load outcome as a Boolean: false here, true on success.
                mAdView.setTag(false);
                int counter = getCounterValue(mActivity);
                counter = counter + 1;
                setCounterValue(mActivity, counter);
                if (counter <= TOTAL_AD_FAILS) {
                    // A Handler built without arguments binds to the looper of the thread running
                    // this callback, so the retry is posted back to that thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the retry when the activity finished or was destroyed during
                            // the delay, so no view is built for a dead activity.
                            if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                loadBannerAds(frameLayout);
                            }
                        }
                    }, AD_RELOAD_DELAY);
                }
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setTag(true);
                // Clearing old children first keeps a single banner in the frame when a retry
                // succeeds after an earlier view was already added.
                if (frameLayout != null && frameLayout.getChildCount() > 0)
                    frameLayout.removeAllViews();
                frameLayout.addView(mAdView);
                frameLayout.setVisibility(View.VISIBLE);
            }
        });
        return mAdView;
    }

    public void setCounterValue(Activity activity, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("counter", value);
        editor.apply();
    }

    public int getCounterValue(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPreferences.getInt("counter", 0);
    }

    // Determine the screen width to use for the ad width.
    private AdSize getAdSize(Activity mActivity) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp for the adaptive size, truncating; for
        // example 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Get the ad size with screen orientation
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth);
    }
}
