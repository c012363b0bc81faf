/*
 * Shows the launch splash while an app-open ad loads, then moves on to MainActivity. onCreate sets
 * ad consent flags, initializes other ad SDKs, shows a loading dialog and starts the ad load. The
 * load and show callbacks release the hold on drawing and call openActivity. openActivity goes
 * ahead only when the device is online; otherwise it shows a dialog whose Settings choice sets
 * openedSettings, so onRestart retries when the user comes back.
 */
package com.priralin.dailyconfesson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.dialogs.AdShowDialog;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

public class SplashScreen extends AppCompatActivity {
    private AdShowDialog adShowDialog;
    private boolean openedSettings;

    /**
     * Replaces any earlier dialog reference with a new one; the old instance is not dismissed
     * here.
     */
    private void showAdsLoadingDialog() {
        if (adShowDialog != null) {
            adShowDialog = null;
        }
        adShowDialog = new AdShowDialog();
        adShowDialog.show(getSupportFragmentManager(), "frag_Permission");
    }

    private void closeAdShowDialog() {
        if (adShowDialog != null)
            adShowDialog.dismissAllowingStateLoss();
    }

    // Holds back drawing of the content while the splash/ad flow runs
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Returning false cancels every draw pass, so on Android 12 and above the content
            // stays undrawn and the system splash stays on screen until removePreDrawer detaches
            // this listener.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so it applies to the window being created;
        // Android 11 and below get a separate starting theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            setTheme(R.style.Theme_App_Starting_below_12);
        } else {
            setTheme(R.style.Theme_App_Starting);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        AppLovinPrivacySettings.setHasUserConsent(true, this);
        AppLovinPrivacySettings.setDoNotSell(true, this);

        loadVungle();
        loadMintegral();

        // Below Android 12 there is no system splash, so the layout's own image is shown; from 12
        // on it is hidden and the pre-draw hold keeps the system splash up instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            findViewById(R.id.imgSplash).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imgSplash).setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            findViewById(android.R.id.content).getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }

        showAdsLoadingDialog();
        setupOpenAppAds();
    }

    private void loadVungle() {
        VungleAds.init(this, Utils.APP_VUNGLE_ID, new InitializationListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(VungleError vungleError) {

            }
        });
    }

    private void loadMintegral() {
        // Sets a fixed consent status on this SDK before any ad is requested.
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(this, 1);
    }

    private void removePreDrawer() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            findViewById(android.R.id.content).getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
    }

    private void openDialog() {
        final Dialog dialog = new Dialog(SplashScreen.this);
        // requestWindowFeature must run before setContentView, which is why the title is removed
        // before the layout is attached.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_internet);

        TextView txtSetting = dialog.findViewById(R.id.txtSetting);
        TextView txtExit = dialog.findViewById(R.id.txtExit);

        txtExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                finish();
            }
        });

        txtSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                // openedSettings tells onRestart to call openActivity again when the user returns
                // from Settings, so the connection is rechecked.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                openedSettings = true;
                startActivity(intent);
            }
        });

        // Skips showing while the activity is finishing, so no window is attached to an activity
        // that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (openedSettings) {
            openedSettings = false;
            openActivity();
        }
    }

    private void openActivity() {
        if (!Device.isOnline()) {
            openDialog();
        } else {
            // Forwards this activity's intent extras to MainActivity and finishes, so Back does
            // not return to the splash.
            startActivity(new Intent(SplashScreen.this, MainActivity.class).putExtras(getIntent()));
            finish();
        }
    }

    private void setupOpenAppAds() {
        AppOpenAd.load(SplashScreen.this, getResources().getString(R.string.admob_open_ads_id), getAdRequest(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                removePreDrawer();
                closeAdShowDialog();
                openActivity();
            }

            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                super.onAdLoaded(appOpenAd);
                setOpenAppListener(appOpenAd);
            }
        });
    }

    /**
     * Callbacks are attached before show, so both a dismissal and a show failure lead to
     * openActivity; the loading dialog closes only once the ad is actually visible.
     */
    private void setOpenAppListener(AppOpenAd appOpenAd) {
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                removePreDrawer();
                openActivity();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                removePreDrawer();
                openActivity();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                closeAdShowDialog();
            }
        });
        appOpenAd.show(SplashScreen.this);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
}
