/*
 * The length of TAB_TITLES sets the page count. getItem maps each position to its fragment and
 * passes it a 1-based tab number, and getPageTitle reads the matching title resource through the
 * application-wide context.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.fragments.FragmentFavourite;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;

/**
 * The three tabs of the main screen: today's blessing, popular pictures and the user's favourites.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_today, R.string.tab_popular, R.string.tab_favourite};

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                // The fragments receive 1-based numbers: position 1 passes 2.
                return FragmentPopular.newInstance(position + 1);
            case 2:
                return FragmentFavourite.newInstance(position + 1);
            default:
                // Covers position 0 and any position without its own case.
                return FragmentTodayBlessing.newInstance(position + 1);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Context context = DailyVersesApplication.getContext();
        // When no application context is available, the tab gets an empty title instead of a
        // resource lookup on null.
        if (context == null) {
            return "";
        }
        return context.getString(TAB_TITLES[position]);
    }
}
