/*
 * Main screen: hosts the tabbed pager, the banner and interstitial ads, the
 * notification-permission and ad-consent prompts, the daily morning alarm and the rate-the-app
 * prompt on back. onCreate wires the views and loads the banner. It opens a verse when launched
 * with the alarm extra and schedules the alarm if that has never been done. It then chains the
 * notification permission request into the consent flow and starts the InMobi SDK. A verse tap
 * enters through interstitialAds(date), which stores the date, checks storage permission below API
 * 33 and hands off to performVerseClick. That method either shows the shared interstitial, whose
 * callback from setListener opens the verse after dismissal, or opens VerseViewActivity directly.
 * State is shared through two SharedPreferences files and through static counters and the
 * interstitial held by DailyVersesApplication.
 */
package com.priralin.dailyconfesson;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.priralin.dailyconfesson.adapters.CustomFragmentPagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.AdmobUtils;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Double-back flag: 1 means a first back press happened less than two seconds ago. Being
     * static, it is shared by every instance of this activity in the process.
     */
    public static  int backPress = 0;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;
    private ImageButton mArchivesBtn, mRegisterBtn, mMenuBtn, mSettingsBtn, menuVideo;
    private Intent mAMAlarmIntent;
    private LinearLayout mRightBlock, mBottomContainer;
    private boolean mSaveFragmentToHistory;
    /**
     * History of selected pager positions, seeded with 0 in onCreate and pushed by
     * FragmentViewPagerChangeListener while mSaveFragmentToHistory is true.
     */
    private Stack<Integer> mFragmentsStack;
    private Spinner mAMSpinner;
    private PendingIntent mAMPendingIntent;
    private static final String ADS_SHOWN = "ads_shown";
    private static final String AD_LAST_SHOWN = "ad_last_shown";
    private static final String MY_PREFS_NAME = "PREF_RATE_APP";
    private static final int ONCE_EVERY_SESSION = 0, ONCE_EVERY_24_HOURS = 1, TWICE_EVERY_24_HOURS = 2;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, computed in int arithmetic (well under Integer.MAX_VALUE)
     * and then widened to long.
     */
    private static final long TIME_LIMIT = 24 * 60 * 60 * 1000;    // 24 Hours
    private static final int CONDITION = ONCE_EVERY_24_HOURS;
    boolean hasPermission;
    PermissionFragment permissionFragment;

    /**
     * Date of the verse the user last tapped. It is set by interstitialAds and read later by the
     * interstitial dismiss callback, so it must be assigned before any ad is shown. An empty value
     * makes both that callback and performVerseClick do nothing.
     */
    String confessionDate = "";

    /**
     * Static tap counter for interstitial pacing. Starting at 1 means the second verse tap
     * (counter 3) is the first that may show an ad; see performVerseClick.
     */
    public static int clickCountForAds = 1;


    /**
     * Static so other classes can reach the banner. It must be assigned in onCreate before
     * initAdMob and the page listener touch it.
     */
    public static AdView mAdView;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setListener runs before any view exists because it only attaches a callback to the
        // application-wide interstitial, if one is already loaded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setListener();
        // Installing a VM policy built with no detections replaces whatever VM policy was in
        // effect, so none of its checks apply from here on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mTabStrip.setShouldExpand(true);
        mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
        mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        menuVideo = (ImageButton) findViewById(R.id.menuVideo);
        mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
        mRightBlock = (LinearLayout) findViewById(R.id.right_block);
        mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        FrameLayout mBannerAdContainer = findViewById(R.id.ad_container);
        AdmobUtils admobUtils = new AdmobUtils(MainActivity.this);
        // AdmobUtils places the banner in the container and returns it. The returned view is the
        // one initAdMob later loads and the scroll listener shows or hides.
        mAdView = admobUtils.loadBannerAds(mBannerAdContainer);
        mArchivesBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        menuVideo.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mViewPager.setAdapter(new CustomFragmentPagerAdapter(getSupportFragmentManager()));
        mTabStrip.setViewPager(mViewPager);
        // ViewPager clamps this value to its minimum of 1, so one page on each side of the current
        // one stays alive.
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The banner is visible only while the scroll position reported is 2, i.e. the
                // third tab. During a swipe, the position is the page on the left of the visible
                // pair, so the banner also appears while dragging between pages 2 and 3.
                if (position == 2) {
                    mAdView.setVisibility(View.VISIBLE);
                } else {
                    mAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tab strip forwards the pager's page events to this listener, which records history.
        // It runs alongside the banner listener added directly to the pager above.
        mTabStrip.setOnPageChangeListener(new FragmentViewPagerChangeListener());
        ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(imgLoaderConfig);
        Intent data = getIntent();
        if (data != null) {
            // An alarm notification launches with "get_morning_blessing_extra" and the date in
            // "alarm_date_extra". The saved-state check keeps a recreated activity (e.g. after
            // rotation) from opening the verse screen a second time, since the launch intent is
            // still the same.
            if (data.hasExtra("get_morning_blessing_extra")) {
                String date = data.getStringExtra("alarm_date_extra");
                if (savedInstanceState == null)
                    getMorningBlessingPicture(date);
                mViewPager.setCurrentItem(0);
            }
        }
        // The flag defaults to true and is cleared by registerAMAlarmManger. When exact alarms are
        // not allowed on API 31+, only the permission dialog opens and the flag stays true, so the
        // next onCreate tries again.
        if (needToActivateAMAlarmManager()) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    registerAMAlarmManger();
                } else {
                    Utils.openDialogForPermissionNotification(MainActivity.this);
                }
            } else {
                registerAMAlarmManger();
            }
        }

        mSaveFragmentToHistory = true;
        mFragmentsStack = new Stack<Integer>();
        mFragmentsStack.push(0);

        findViewById(R.id.btn_privacy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });

        // Order matters: initAdMob needs mAdView from above. The permission request then leads
        // into the consent form via onRequestPermissionsResult.
        initAdMob();
        checkPostNotificationPermission();

        initInMobi();

    }


    /**
     * Builds the consent JSON passed to InMobiSdk.init. A JSONException from put is only printed,
     * and init still runs with whatever keys were added. The completion listener ignores any
     * initialization error.
     */
    private void initInMobi() {
        JSONObject consentObj = new JSONObject();
        try {
            consentObj.put("gdpr_consent_available", true);
            consentObj.put("gdpr", "0");//Passing 0 would mean GDPR is not applicable for the user and 1 means its applicable.

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        InMobiSdk.init(this, Utils.APP_INMOBI_ID, consentObj, new SdkInitializationListener() {
            @Override
            public void onInitializationComplete(@Nullable Error error) {
            }
        });
    }



    /**
     * On API 33+ the consent form waits until the notification permission is already granted or
     * the user has answered the request with code 101. onRequestPermissionsResult shows the form
     * for either answer. Older versions go straight to the consent flow.
     */
    private void checkPostNotificationPermission() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Utils.NOTIFICATION_PERMISSION_13[0]) == (PackageManager.PERMISSION_GRANTED)) {
                showConsentForm();
            } else {
                ActivityCompat.requestPermissions(this, Utils.NOTIFICATION_PERMISSION_13, 101);
            }
        } else {
            showConsentForm();
        }
    }

    /**
     * Refreshes the consent status through the User Messaging Platform, declaring the user not
     * under the age of consent. A form is loaded only when the update succeeds and a form is
     * available. An update failure is silently ignored, so no form appears on that launch.
     */
    private void showConsentForm() {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.

                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });
    }

    /**
     * Loads the form, keeps it in consentForm and shows it only while the status is REQUIRED.
     * After each dismissal it calls itself again, so the form reappears until the status is no
     * longer REQUIRED. A load failure ends the chain with nothing shown.
     */
    private void loadForm() {

        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        MainActivity.this.consentForm = consentForm;
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    MainActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            loadForm();
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                }
        );
    }



    /**
     * Attaches the full-screen callback to whichever interstitial DailyVersesApplication currently
     * holds. performVerseClick calls it again just before showing, so an ad loaded after onCreate
     * also gets the callback.
     */
    private void setListener() {
        if (DailyVersesApplication.mInterstitialAd != null) {
            DailyVersesApplication.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the shared reference stops the same ad from being shown twice. On
                    // dismissal, or on a failure to show (which is routed here), the user lands on
                    // the verse for confessionDate and a fresh ad is requested. With an empty
                    // date, neither happens.
                    DailyVersesApplication.mInterstitialAd = null;
                    if (confessionDate != null && confessionDate.length() > 0) {

                        getMorningBlessingPicture(confessionDate);
                        DailyVersesApplication.loadInterstitialAdd(MainActivity.this);

                    }

                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Keeps only the low 16 bits of the request code before passing it to the superclass and
        // to the permission fragment. The 101 check below compares the code as received.
        final int requestCodeKey = requestCode & 0xffff;
        super.onRequestPermissionsResult(requestCodeKey, permissions, grantResults);
        // Code 101 is the notification request from checkPostNotificationPermission. Any other
        // code belongs to the storage-permission fragment, which decides grant or deny from the
        // results.
        if (requestCode == 101) {
            showConsentForm();
        } else {

            if (permissionFragment != null) {
                permissionFragment.onRequestPermissionsResult(requestCodeKey, permissions, grantResults);
            }

        }
    }

    /**
     * Starts the banner request. onAdLoaded hides the banner, so it becomes visible only when the
     * page scroll listener reports position 2.
     */
    private void initAdMob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Utils.addTestDevice();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Whenever the activity comes to the foreground while Device.isOnline() reports no
        // connection, a toast is shown and the activity closes, so the screen is never usable
        // offline.
        if (!Device.isOnline()) {
            Toast.makeText(this, getResources().getString((R.string.text_no_connection)), Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same offline exit as onResume. getMorningBlessingPicture below repeats the online check,
        // so when offline it only shows its toast and no verse screen starts.
        if (!Device.isOnline()) {
            Toast.makeText(this, getResources().getString((R.string.text_no_connection)), Toast.LENGTH_SHORT).show();
            this.finish();
        }
        // Handles a new alarm tap while this activity already exists. Unlike onCreate, there is no
        // saved-state guard here.
        if (intent.hasExtra("get_morning_blessing_extra")) {
            String date = intent.getStringExtra("alarm_date_extra");
            getMorningBlessingPicture(date);
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        /**
         *
         * If the user has liked the app, exit normally.
         * Otherwise show the rate dialog when it has never been answered, or when the
         * "not now" answer is older than the stored interval (3, then 7, then 30 days).
         * In between, a second back press within two seconds exits.
         *
         */

        final SharedPreferences appPrefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // key_user_liked_app is set only by the "rate" button of the rate dialog. Once set, back
        // behaves as the platform default.
        boolean doneLike = appPrefs.getBoolean("key_user_liked_app", false);
        // Looks up the page-0 fragment under the "android:switcher:<pager id>:<item id>" tag and
        // casts it to FragmentTodayBlessing.
        final CustomFragmentPagerAdapter pagerAdapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
        FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":"
                        + pagerAdapter.getItemId(0));
        if (!doneLike) {
            SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            String rateAppString = sharedPreferences.getString("rate_app_date", null);
            // No stored date means "not now" was never pressed, so every back press shows the
            // dialog until the user picks one of its buttons.
            if (rateAppString == null) {
                showRateMeDialog();
            } else {
                int diffToShowDialog = sharedPreferences.getInt("diff_to_show_dialog", 3);
                Utils.getDaysDiff(rateAppString, Utils.getCurrentData());
                // Example: the interval is 3 and "not now" was pressed 4 days ago, so 4 >= 3. The
                // interval becomes 7 and the dialog shows again. At 7 the next step is 30, and 30
                // stays 30. The interval is stepped up before the dialog appears, whatever the
                // user then answers.
                if (Utils.getDaysDiff(rateAppString, Utils.getCurrentData()) >= diffToShowDialog) {
                    SharedPreferences sharedPreferenced = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferenced.edit();
                    if (diffToShowDialog >= 3 && diffToShowDialog < 7) {
                        editor.putInt("diff_to_show_dialog", 7);
                    } else if (diffToShowDialog >= 7 && diffToShowDialog < 30) {
                        editor.putInt("diff_to_show_dialog", 30);
                    } else if (diffToShowDialog >= 30) {
                        editor.putInt("diff_to_show_dialog", 30);
                    }
                    editor.apply();
                    showRateMeDialog();
                } else {
                    if (MainActivity.backPress == 0) {
                        MainActivity.backPress = 1;
                        // The reset runs on the main thread's Handler after 2000 ms, so a second
                        // press more than two seconds later only shows the toast again.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // reset backPress to 0 (false)
                                MainActivity.backPress = 0;
                            }
                        }, 2 * 1000);
                        Toast.makeText(this, "Press Again to exit App", Toast.LENGTH_LONG).show();

                    } else {
                        finish();
                    }
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.archive_btn:
                showArchives();
                break;
            case R.id.menu_btn:
                showHideRightBlock();
                break;
            case R.id.register_btn:
                // A user without an account chooses register (layout code 1) or login (code 2) in
                // a dialog. A signed-in user goes straight to the signup screen with layout code
                // 3.
                if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    startSignupActivity(3);
                }
                break;
            case R.id.settings_btn:
                // On API 31+ the settings dialog opens only when exact alarms are allowed, because
                // its OK button reschedules the alarm. Otherwise the permission dialog from Utils
                // opens instead.
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (am.canScheduleExactAlarms()) {
                        showSettingsDialog();
                    } else {
                        Utils.openDialogForPermissionNotification(MainActivity.this);
                    }
                } else {
                    showSettingsDialog();
                }
                break;
            case R.id.menuVideo:
                Intent videoIntent = new Intent(MainActivity.this, PrayerForHusbandActivity.class);
                startActivity(videoIntent);
                break;
        }
    }

    /**
     * A visible or INVISIBLE block becomes GONE. Only a GONE block is made visible.
     */
    private void showHideRightBlock() {
        if (mRightBlock.getVisibility() == View.GONE) {
            mRightBlock.setVisibility(View.VISIBLE);
        } else {
            mRightBlock.setVisibility(View.GONE);
        }
    }

    private void showArchives() {
        Intent intent = new Intent(this, ArchiveActivity.class);
        startActivity(intent);
    }

    /**
     * The int is passed as "what_layout_extra". The callers in this class pass 1 (register), 2
     * (login) and 3 (already signed in).
     */
    private void startSignupActivity(int trueIfUserTurnsReguser) {
        Intent signupActivity = new Intent(this, SignupActivity.class);
        signupActivity.putExtra("what_layout_extra", trueIfUserTurnsReguser);
        startActivity(signupActivity);
    }

    /**
     * View.getHeight returns 0 until the container has been laid out.
     */
    public int getBottomContainerHeight() {
        return mBottomContainer.getHeight();
    }

    /**
     * Opens the verse screen for the given date, passed unchanged as the "date" extra, including
     * null. Offline, it only shows the no-connection toast.
     */
    public void getMorningBlessingPicture(String alarmDateString) {
        if (Device.isOnline()) {

            Intent intent = new Intent(this, VerseViewActivity.class);
            intent.putExtra("date", alarmDateString);
            startActivity(intent);
        } else {
            Toast.makeText(this, getResources().getString((R.string.text_no_connection)), Toast.LENGTH_SHORT).show();
        }
    }

    private class FragmentViewPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // add the current position
            if (mSaveFragmentToHistory) {
                mFragmentsStack.push(position);
            }
        }
    }

    private void showSignUpOrLoginDialog() {
        final Dialog dialog = new Dialog(this);
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));
        Button regUser = (Button) dialog.findViewById(R.id.reg_user_btn);
        Button loginUser = (Button) dialog.findViewById(R.id.login_user_btn);
        regUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });
        loginUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        dialog.show();
    }

    private void cancelAMAlarm() {
        // Rebuilds a PendingIntent equal to the one registerAMAlarmManger used: same receiver and
        // request code 0. AlarmManager.cancel matches on that equality, so the scheduled alarm is
        // removed.
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(mAMPendingIntent);
        SharedPreferences.Editor appSharedPrefsEditor = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).edit();
        appSharedPrefsEditor.putBoolean("key_am_alarm_cancelled", true);
        // commit writes synchronously, so the cancelled flag is on disk before this method
        // returns.
        appSharedPrefsEditor.commit();
    }

    private void registerAMAlarmManger() {
        Calendar calendar;
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        // FLAG_IMMUTABLE is required when targeting API 31+. FLAG_UPDATE_CURRENT reuses the
        // existing PendingIntent instead of creating a second one.
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        SharedPreferences appPreferences = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // Hour of day, 0 to 23, saved by the settings dialog, defaulting to 9 when none is stored.
        int morningTime = appPreferences.getInt("morning_time", 9);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, morningTime);
        calendar.set(Calendar.MINUTE, 0);
        // A time already passed today moves to tomorrow. Example: with morningTime 9 and the clock
        // at 10:30, today's 9:00 is in the past, so the alarm is set for 9:00 tomorrow. At 8:15 it
        // stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (am.canScheduleExactAlarms()) {
                // On API 31+ a one-shot alarm-clock alarm is set. Below that, a wake-up alarm
                // repeats every INTERVAL_DAY from the computed first time.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), mAMPendingIntent), mAMPendingIntent);
            } else {
                Utils.openDialogForPermissionNotification(MainActivity.this);
            }
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
        }
        // set the flag in the prefs file, that AM alarm has already been activated
        SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
        appPreferencesEditor.putBoolean("need_to_set_am_alarm_manager", false);
        appPreferencesEditor.putBoolean("key_am_alarm_cancelled", false);
        appPreferencesEditor.commit();
    }

    /**
     * Three outcomes: "not now" stores today's date as rate_app_date, which starts the interval
     * check in onBackPressed. "Rate" sets the liked flag and opens the store. "Exit" closes the
     * activity without saving anything.
     */
    private void showRateMeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rateme_dialog);
        Button ratemeButton = (Button) dialog.findViewById(R.id.btnRateApp);
        Button notnowButton = (Button) dialog.findViewById(R.id.btnNotNow);
        Button exitButton = (Button) dialog.findViewById(R.id.btnExitApp);
        notnowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferenced = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferenced.edit();
                editor.putString("rate_app_date", Utils.getCurrentData());
                editor.apply();
                dialog.dismiss();
            }
        });
        ratemeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // setting the shared pref for user liked the app
                SharedPreferences doUserLikedApp = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = doUserLikedApp.edit();
                editor.putBoolean("key_user_liked_app", true);
                editor.commit();
                final String appPackageName = getPackageName();
                try {
                    // The market: URI needs a store app to handle it. When none is installed,
                    // ActivityNotFoundException falls back to the web page for the same package
                    // id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showSettingsDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
        mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.am_values_arr));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAMSpinner.setAdapter(spinnerArrayAdapter);
        SharedPreferences settingsPref = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        int MorningTime = settingsPref.getInt("morning_time", 9);
        // Preselects the spinner entry for the stored hour (default 9).
        // Helper.getAMSpinnerSelection maps the hour to a position in am_values_arr.
        int arrayPosition = Helper.getAMSpinnerSelection(getResources().getStringArray(R.array.am_values_arr), MorningTime);
        mAMSpinner.setSelection(arrayPosition);
        Button okButton = (Button) dialog.findViewById(R.id.settings_ok_btn);
        Button cancelButton = (Button) dialog.findViewById(R.id.settings_cancel_btn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int time = mAMSpinner.getSelectedItemPosition();
                // The morning_time of 0 stored below is the value that reopening this dialog
                // passes to Helper.getAMSpinnerSelection.
                if (time == 0) { // if "never" was selected, user doesn't want to be reminded
                    cancelAMAlarm();
                    SharedPreferences.Editor settingsPrefEditor = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).edit();
                    settingsPrefEditor.putInt("morning_time", 0);
                    settingsPrefEditor.commit();
                    dialog.dismiss();
                    return;
                } else {
                    // 1 is 5am which is the first one in the spinner, 2 is 6am ... n is 4+n
                    if (time != 0) {
                        time += 4;
                    }
                }
                // save time in shared prefs for morning and set alarm
                SharedPreferences.Editor settingsEditor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
                // Example: spinner position 4 becomes hour 8. registerAMAlarmManger reads this
                // value back, so the write must be committed before that call.
                settingsEditor.putInt("morning_time", time);
                settingsEditor.commit();
                registerAMAlarmManger();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The width is applied to the window of the already shown dialog: 250 dp converted to
        // pixels by Helper.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = Helper.convertDpToPx(250);
        dialog.getWindow().setAttributes(lp);
    }

    private boolean needToActivateAMAlarmManager() {
        // this stored flag means that AM alarm has not been activated for this user
        // it's stored a true in prefs by default and set to false once the activation has been done.
        SharedPreferences appSettings = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        return appSettings.getBoolean("need_to_set_am_alarm_manager", true);
    }

    /**
     * Storing the date first matters: both performVerseClick and the interstitial callback read
     * confessionDate. On API 33+ no storage permission is checked. Below that, only the first
     * permission in READ_WRITE_PERMISSION_BELOW_13 is tested, and a missing grant opens
     * PermissionFragment, whose grant proceeds and whose deny shows a toast.
     */
    public void interstitialAds(String confessionDate) {
        this.confessionDate = confessionDate;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            performVerseClick();
        } else {

            hasPermission = (ContextCompat.checkSelfPermission(MainActivity.this,
                    Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {

                    @Override
                    public void onPermissionGrant() {
                        performVerseClick();

                    }

                    @Override
                    public void onPermissionDeny() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                    }
                });

                permissionFragment.show(getSupportFragmentManager(), "frag_Permission");

            } else {
                performVerseClick();

            }
        }

    }

    /**
     * Example: the counter starts at 1, so tap one makes it 2 and opens the verse directly. Tap
     * two makes it 3, and if an interstitial is loaded it is shown and the counter resets to 0.
     * The verse then opens from the dismiss callback, and later ads come every third tap. With no
     * ad loaded, the counter keeps rising and the verse opens directly.
     */
    private void performVerseClick() {
        setListener();
        if (confessionDate != null && confessionDate.length() > 0) {

            ++MainActivity.clickCountForAds;

            if (MainActivity.clickCountForAds > 2) {
                if (DailyVersesApplication.mInterstitialAd != null) {
                    DailyVersesApplication.mInterstitialAd.show(MainActivity.this);
                    MainActivity.clickCountForAds = 0;
                } else {
                    getMorningBlessingPicture(confessionDate);
                }

            } else {
                getMorningBlessingPicture(confessionDate);
            }

        }
    }
}
