/*
 * Exercises MainActivity under Robolectric: the first-start morning alarm, the notification
 * permission that gates the consent check, the privacy button, the rate dialog shown on back with
 * its three buttons and its growing waits, and opening the verse when the interstitial ad fails.
 * Rate-dialog state lives in the PREF_RATE_APP preferences and back-press counting in the static
 * MainActivity.backPress, and both outlive a single activity. The tests therefore seed or reset
 * them, and the back helper tells a newly shown dialog from an earlier one.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.priralin.dailyconfesson.util.Utils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests set rate_app_date here before pressing back; the application context gives the
     * same file the activities read.
     */
    private final SharedPreferences rates = RuntimeEnvironment.getApplication().getSharedPreferences("PREF_RATE_APP", 0);

    @Before
    public void setUp() throws Exception {
        TestHost.api();
        // Lets the alarm shadow accept exact alarms so the first start can schedule one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Static, so a count left by an earlier test would otherwise turn the first back press
        // into a second.
        MainActivity.backPress = 0;
    }

    @Test
    public void firstStartSetsMorningAlarmAndAsksForNotificationsThenChecksConsent() throws Exception {
        MainActivity main = main();
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        // The next scheduled alarm is the morning one, set for 9 o'clock on first start.
        at.setTimeInMillis(shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        // The first-start flag must be cleared once the alarm is set.
        assertFalse(main.getSharedPreferences("daily_verses_preferences", 0).getBoolean("need_to_set_am_alarm_manager", true));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // consentInformation is private, so reflection reads it; it stays null until the
        // permission answer arrives.
        Field consent = MainActivity.class.getDeclaredField("consentInformation");
        consent.setAccessible(true);
        assertNull(consent.get(main));
        main.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(consent.get(main));
    }

    @Test
    public void privacyButtonOpensThePolicyText() {
        MainActivity main = main();
        main.findViewById(R.id.btn_privacy).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        String text = ((TextView) policy.findViewById(R.id.privacy_policy_tv)).getText().toString();
        assertTrue(text.startsWith("Daily Confession respects your privacy."));
    }

    @Test
    public void backShowsRateDialogWhoseButtonsExitWaitOrOpenTheStore() {
        MainActivity first = main();
        // Exit on the dialog finishes the activity at once.
        back(first).findViewById(R.id.btnExitApp).performClick();
        assertTrue(first.isFinishing());

        MainActivity second = main();
        back(second).findViewById(R.id.btnNotNow).performClick();
        // Not now stores today's date in the form Utils.getCurrentData returns.
        assertEquals(Utils.getCurrentData(), rates.getString("rate_app_date", null));
        // The stored date is today, so back shows no dialog, only the press-again toast.
        assertNull(back(second));
        assertEquals("Press Again to exit App", ShadowToast.getTextOfLatestToast());
        // Two seconds pass, so the next press counts as a first press again and does not exit.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(back(second));
        assertFalse(second.isFinishing());
        // A second press within the window finishes the activity.
        assertNull(back(second));
        assertTrue(second.isFinishing());

        // A date ten days back is past the first wait, so the dialog shows again.
        rates.edit().putString("rate_app_date", daysAgo(10)).commit();
        MainActivity third = main();
        // Rating opens the store page for this package and records that the user liked the app.
        back(third).findViewById(R.id.btnRateApp).performClick();
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.priralin.dailyconfesson", store.getDataString());
        assertTrue(third.getSharedPreferences("daily_verses_preferences", 0).getBoolean("key_user_liked_app", false));
        // Once the user has rated, a single back exits without a dialog.
        assertNull(back(third));
        assertTrue(third.isFinishing());
    }

    @Test
    public void rateDialogComesBackAfterThreeThenSevenThenThirtyDays() {
        TimeZone zone = TimeZone.getDefault();
        // Fixed to UTC for the whole loop and restored in finally so that other tests keep the
        // JVM's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MainActivity main = main();
            // Each round: one day short of the wait shows no dialog, the full wait shows it, and
            // Not now starts the next wait. The waits run 3, 7, then 30 and 30 again; round two,
            // for example, needs 7 days after the first Not now.
            for (int wait : new int[]{3, 7, 30, 30}) {
                rates.edit().putString("rate_app_date", daysAgo(wait - 1)).commit();
                assertNull(back(main));
                // Clears the back-press window left by the press that showed no dialog, so the
                // next press is not taken as an exit.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                rates.edit().putString("rate_app_date", daysAgo(wait)).commit();
                back(main).findViewById(R.id.btnNotNow).performClick();
            }
            // No round ever counted as a second press.
            assertFalse(main.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rateDialogComesBackThreeDaysAfterNotNowInThePhonesLanguage() {
        Locale phone = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = main();
            back(main).findViewById(R.id.btnNotNow).performClick();
            // daysAgo formats in English, so equality shows the stored date ignores the German
            // default locale, and the three-day check below still reads it.
            assertEquals(daysAgo(0), rates.getString("rate_app_date", null));
            rates.edit().putString("rate_app_date", daysAgo(3)).commit();
            assertNotNull(back(main));
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void verseOpensWhenTheInterstitialFailsToShow() {
        MainActivity main = main();
        // A one-element array lets the anonymous ad class store the callback, because a captured
        // local must be effectively final.
        FullScreenContentCallback[] callback = new FullScreenContentCallback[1];
        DailyVersesApplication.mInterstitialAd = new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
                callback[0] = fullScreenContentCallback;
            }

            @Override
            public void show(Activity activity) {
                // Fails straight away instead of showing, driving the failure branch.
                callback[0].onAdFailedToShowFullScreenContent(new AdError(1, "The ad can't be shown."));
            }
        };
        // Primes the static click counter so this tap goes through the ad.
        MainActivity.clickCountForAds = 2;
        main.findViewById(R.id.todayBtn).performClick();
        Intent verse = shadowOf(main).getNextStartedActivity();
        assertEquals(VerseViewActivity.class.getName(), verse.getComponent().getClassName());
        // The failed ad is dropped as well as the verse being opened.
        assertNull(DailyVersesApplication.mInterstitialAd);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses back; returns the dialog it opened, or null when none opened. */
    private static Dialog back(MainActivity main) {
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        Dialog after = ShadowDialog.getLatestDialog();
        // The latest dialog stays the same object when a press opens none, so only a different
        // dialog that is showing counts as opened.
        return after != before && after.isShowing() ? after : null;
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        // The English locale and the app's date format make the string match what the app stores.
        return new SimpleDateFormat(Utils.DATE_FORMAT, Locale.ENGLISH).format(day.getTime());
    }
}
