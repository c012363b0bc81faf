/*
 * Drives the archive screens under Robolectric against pictures added through the test API: the
 * year grid of months, the year navigation buttons, the refresh button, and the path from a month
 * to its picture grid and then to the image pager. Each test adds its pictures before building
 * ArchiveActivity, then waits with TestHost.idleUntil for the grid's adapter, because the months
 * load asynchronously. The helpers read each grid cell as an ArchivePictureHolder, so the adapter
 * must hold that type.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.server.ApiServer;
import com.priralin.dailyconfesson.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    /**
     * Casts the cell at the given position; a ClassCastException here means the adapter no longer
     * holds month holders.
     */
    private static ArchivePictureHolder month(GridView grid, int position) {
        return (ArchivePictureHolder) grid.getAdapter().getItem(position);
    }

    /**
     * Collects the month labels in grid order and fails if any cell belongs to a year other than
     * the one given, so a grid that mixes years cannot pass.
     */
    private static List<String> monthsOf(GridView grid, String year) {
        List<String> months = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertEquals(year, month(grid, i).getYear());
            months.add(month(grid, i).getMonthText());
        }
        return months;
    }

    @Test
    public void yearsOfMonthsWithEmptyMonthsStackedAndMonthOpensItsPicturesNewestFirst() throws Exception {
        ApiServer api = TestHost.api();
        // Two morning pictures in October 2020 and one evening picture later that month; only the
        // morning ones are expected in the month.
        String early = api.addPicture("2020-10-05", "morning"), late = api.addPicture("2020-10-20", "morning");
        api.addPicture("2020-10-25", "evening");

        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        GridView grid = archive.findViewById(R.id.archives_grid);
        assertTrue(TestHost.idleUntil(() -> grid.getAdapter() != null));
        // Helper.months indexes 9 to 11 are the last three months, so 2020 starts at October, the
        // month of its first picture, and runs to the year's end.
        assertEquals(Arrays.asList(Helper.months).subList(9, 12), monthsOf(grid, "2020"));
        // The evening picture is left out, leaving the two morning ones; November is listed but
        // empty.
        assertEquals(2, month(grid, 0).getArchivePictures().size());
        assertTrue(month(grid, 1).getArchivePictures().isEmpty());

        View prev = archive.findViewById(R.id.prev_archive_btn);
        // 2020 is the first year shown, so there is nothing earlier to go back to.
        assertEquals(View.GONE, prev.getVisibility());
        archive.findViewById(R.id.next_archive_btn).performClick();
        String nextYear = month(grid, 0).getYear();
        // Only a later year is asserted; which one depends on the pictures the API holds.
        assertTrue(Integer.parseInt(nextYear) > 2020);
        assertEquals(Arrays.asList(Helper.months), monthsOf(grid, nextYear));
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        assertEquals(View.GONE, prev.getVisibility());

        // Opening October must list its pictures newest first: the 20th before the 5th.
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(archive).getNextStartedActivity();
        assertEquals(ArchiveGridActivity.class.getName(), open.getComponent().getClassName());
        ArchiveGridActivity monthGrid = Robolectric.buildActivity(ArchiveGridActivity.class, open).setup().get();
        GridView pics = monthGrid.findViewById(R.id.archive_images_grid);
        assertEquals(2, pics.getAdapter().getCount());
        assertEquals(late, ((BlessingPicture) pics.getAdapter().getItem(0)).getId());
        assertEquals(early, ((BlessingPicture) pics.getAdapter().getItem(1)).getId());

        // Tapping the second picture passes its position and the whole month list, so the pager
        // opens on that same picture.
        pics.performItemClick(null, 1, 1);
        Intent pager = shadowOf(monthGrid).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("image_position_extra", -1));
        ArrayList<BlessingPicture> list = pager.getParcelableArrayListExtra("pics_array_extra");
        assertEquals(early, list.get(1).getId());
    }

    @Test
    public void onlyMonthsUpToTheCurrentOneCanBeSeen() {
        Calendar now = Calendar.getInstance();
        String year = String.valueOf(now.get(Calendar.YEAR));
        // The current month is visible, as is last year's December, but nothing of next year.
        assertTrue(Helper.canSeeArchive(year, Helper.months[now.get(Calendar.MONTH)]));
        assertTrue(Helper.canSeeArchive(String.valueOf(now.get(Calendar.YEAR) - 1), "DEC"));
        assertFalse(Helper.canSeeArchive(String.valueOf(now.get(Calendar.YEAR) + 1), "JAN"));
    }

    @Test
    public void refreshKeepsTheShownYearAndItsNavigation() throws Exception {
        ApiServer api = TestHost.api();
        // Two years of pictures give the archive at least two years to step through.
        api.addPicture("2024-03-05", "morning");
        api.addPicture("2025-03-05", "morning");
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        GridView grid = archive.findViewById(R.id.archives_grid);
        View prev = archive.findViewById(R.id.prev_archive_btn), next = archive.findViewById(R.id.next_archive_btn);
        assertTrue(TestHost.idleUntil(() -> grid.getAdapter() != null));
        // Steps forward until the next button hides, leaving the latest year shown.
        while (next.getVisibility() == View.VISIBLE) {
            next.performClick();
        }
        String last = month(grid, 0).getYear();
        // A refresh must not jump back to the first year or reset which buttons show.
        refresh(archive, grid);
        assertEquals(last, month(grid, 0).getYear());
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.GONE, next.getVisibility());

        prev.performClick();
        refresh(archive, grid);
        // After stepping back once, the year before the last stays shown with both directions
        // open.
        assertEquals(String.valueOf(Integer.parseInt(last) - 1), month(grid, 0).getYear());
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    private static void refresh(ArchiveActivity archive, GridView grid) throws Exception {
        // Keeps the current adapter so the wait below ends only once the reload has installed a
        // new one, not on the one already there.
        ListAdapter shown = grid.getAdapter();
        archive.findViewById(R.id.refresh_archives).performClick();
        assertTrue(TestHost.idleUntil(() -> grid.getAdapter() != shown));
    }
}
