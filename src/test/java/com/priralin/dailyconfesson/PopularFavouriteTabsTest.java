/*
 * Checks the popular and favourite tabs of MainActivity against likes added through the test API:
 * which pictures each grid lists, in what order, that tapping opens ImagePagerActivity at the
 * tapped position, and that leaving during a like-triggered reload does not fail. The grids fill
 * asynchronously, so each check waits for the adapter contents with TestHost.idleUntil or a manual
 * looper loop. The favourite tab also needs a user stored in the local DatabaseHelper.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.server.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopularFavouriteTabsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.freshDatabase();
    }

    private static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<>();
        // Returns an empty list while the grid has no adapter, so waits can poll before the first
        // load.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            ids.add(((BlessingPicture) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static Intent tap(MainActivity main, GridView grid, int position) {
        // The position is passed as both position and id; the result is read from the next started
        // activity.
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        // The pager must open on the tapped picture.
        assertEquals(position, intent.getIntExtra("image_position_extra", -1));
        return intent;
    }

    @Test
    public void popularTabShowsMorningPicturesLikedByAnyoneMostLikedFirstAndTapOpensPager() throws Exception {
        ApiServer api = TestHost.api();
        // The nanoTime suffix keeps these usernames apart from users made by other tests on the
        // same API.
        String name = "pop" + System.nanoTime();
        int anna = api.addUser(name + "a", "pw", ""), ben = api.addUser(name + "b", "pw", "");
        // Likes: once has one, twice has two, the evening picture has one, and unliked has none.
        String once = api.addPicture("2026-06-01", "morning"), twice = api.addPicture("2026-06-02", "morning");
        String evening = api.addPicture("2026-06-02", "evening"), unliked = api.addPicture("2026-06-03", "morning");
        api.addLike(anna, once);
        api.addLike(anna, twice);
        api.addLike(ben, twice);
        api.addLike(anna, evening);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.popular_images_grid);
        assertTrue(TestHost.idleUntil(() -> ids(grid).contains(once)));
        List<String> ids = ids(grid);
        // Only relative order is checked, because pictures from other tests may be listed too: two
        // likes come before one.
        assertTrue(ids.indexOf(twice) >= 0 && ids.indexOf(twice) < ids.indexOf(once));
        // Evening pictures are left out even when liked, and pictures with no likes are left out.
        assertFalse(ids.contains(evening) || ids.contains(unliked));

        Intent pager = tap(main, grid, ids.indexOf(once));
        assertTrue(pager.getBooleanExtra("IS_FROM_POPULAR", false));
        // The static list behind the pager must match the grid order.
        assertEquals(once, FragmentPopular.mBlessingPics.get(ids.indexOf(once)).getId());
    }

    @Test
    public void leavingWhileTheAdsStartDoesNotStopThePopularTab() throws Exception {
        TestHost.api();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.popular_images_grid);
        assertTrue(TestHost.idleUntil(() -> grid.getAdapter() != null));
        ListAdapter loaded = grid.getAdapter();

        // a like elsewhere reloads the pictures; the user leaves before the ads have started
        controller.get().sendBroadcast(new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until the reload replaces the adapter or ten
        // seconds pass, sleeping briefly while idle so background work can post its result.
        for (long end = System.currentTimeMillis() + 10000; grid.getAdapter() == loaded && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        assertNotSame(loaded, grid.getAdapter());
        // Destroying right after the reload and then draining the looper must not throw.
        controller.pause().stop().destroy();
        looper.idle();
    }

    @Test
    public void favouriteTabShowsSignedInUsersLikesRefreshedOnReturnAndTapOpensPager() throws Exception {
        ApiServer api = TestHost.api();
        String name = "fav" + System.nanoTime();
        // The user likes the first two pictures; the third is liked only by someone else, so it
        // must not show yet.
        int user = api.addUser(name, "pw", ""), other = api.addUser(name + "x", "pw", "");
        String first = api.addPicture("2026-07-01", "morning"), second = api.addPicture("2026-07-02", "morning");
        String third = api.addPicture("2026-07-03", "morning");
        api.addLike(user, first);
        api.addLike(user, second);
        api.addLike(other, third);
        // Stores the user locally, which the favourite tab reads as the signed-in user.
        DatabaseHelper.getInstance().addNewUser(new CurrentUser(user, name, ""));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        GridView grid = main.findViewById(R.id.favourite_images_grid);
        assertTrue(TestHost.idleUntil(() -> ids(grid).size() == 2));
        // The later picture comes first.
        assertEquals(Arrays.asList(second, first), ids(grid));

        api.addLike(user, third);
        // Pause and resume reload the tab, so the like added in between appears, again newest
        // first.
        controller.pause().resume();
        assertTrue(TestHost.idleUntil(() -> ids(grid).size() == 3));
        assertEquals(Arrays.asList(third, second, first), ids(grid));

        ArrayList<BlessingPicture> pics = tap(main, grid, 1).getParcelableArrayListExtra("pics_array_extra");
        // Index 1 of the passed list is the tapped picture.
        assertEquals(second, pics.get(1).getId());
    }
}
