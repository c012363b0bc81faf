/*
 * Application subclass that installs MultiDex and keeps the application Context in a static field,
 * which DatabaseHelper and others read through getContext. onCreate starts an ANR watchdog that
 * watches only the main thread, then initializes the Mobile Ads SDK. Once initialization finishes,
 * it preloads an interstitial into the static mInterstitialAd.
 */
package com.priralin.dailyconfesson;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.priralin.dailyconfesson.util.Utils;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DailyVersesApplication extends Application
{
	private static Context mContext;
	public static InterstitialAd mInterstitialAd;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext so the extra dex files are loaded before onCreate or any other
		// app code runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before DatabaseHelper.getInstance is first called, since its singleton is
		// built from getContext.
		mContext = getApplicationContext();
		ANRWatchDog watchDog = new ANRWatchDog();
		watchDog.start();
		watchDog.setReportMainThreadOnly();
		watchDog.setANRListener(new ANRWatchDog.ANRListener()
		{
			@Override
			public void onAppNotResponding(ANRError error) {
				// The stack trace is captured but not reported anywhere
				StringWriter stackTrace = new StringWriter();
				error.printStackTrace(new PrintWriter(stackTrace));
			}
		});
		
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				loadInterstitialAdd(mContext);
			}
		});
	}
	
	public static void loadInterstitialAdd(Context context) {
		Utils.addTestDevice();
		AdRequest adRequest = new AdRequest.Builder().build();
		// Loading runs asynchronously; mInterstitialAd stays unchanged until one of the callbacks
		// below fires.
		InterstitialAd.load(context, context.getString(R.string.fullscreen_ad_id_splash), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				mInterstitialAd = interstitialAd;
			}
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// A failed load clears the field, so any reader must check it for null before
				// showing the ad.
				mInterstitialAd = null;
			}
		});
	}
	
	public static Context getContext()
	{
		return mContext;
	}
}
