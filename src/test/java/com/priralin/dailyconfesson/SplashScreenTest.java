/*
 * Robolectric tests of how SplashScreen leaves for MainActivity. Online, the work it posts to the
 * main looper starts MainActivity and finishes the splash. Offline, a dialog appears instead: its
 * exit button finishes the splash, and its settings button opens system settings, after which
 * coming back online starts MainActivity. The started intent is read from the shadow and, in the
 * first test, used to build MainActivity and check its three tab titles.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void onlineStartOpensMainActivityWithThreeTabs() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent so MainActivity gets whatever extras the splash set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
        assertEquals(3, tabs.getCount());
        // The titles are compared as English text, as the default resources give them.
        assertEquals("Today's blessing", tabs.getPageTitle(0).toString());
        assertEquals("Popular", tabs.getPageTitle(1).toString());
        assertEquals("Favourite", tabs.getPageTitle(2).toString());
    }

    @Test
    public void offlineStartShowsNoInternetDialogWhoseExitFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the splash.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        dialog.findViewById(R.id.txtExit).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backFromTheSettingsOnlineOpensMainActivity() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is kept so it can be put back later to look online again.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSetting).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Stopping, restoring the network and restarting imitates returning from the settings
        // screen; no idle follows resume, so MainActivity must be started within the lifecycle
        // calls themselves.
        controller.pause().stop();
        shadowOf(cm).setActiveNetworkInfo(online);
        controller.restart().resume();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void adFailingAfterTheUserLeftStillOpensMainActivity() {
        // Built without setup, which would also make the window visible; the splash is then paused
        // and stopped before any posted work runs.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create().start().resume();
        controller.pause().stop();
        // Only now does the posted work run, with the splash already stopped, and it must still
        // start MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
