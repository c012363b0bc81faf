/*
 * Follows the video menu from MainActivity to PrayerForHusbandActivity, checking the five listed
 * videos and that tapping one opens its link through ACTION_VIEW, with a notice dialog on the
 * first tap only.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrayerForHusbandActivityTest {

    @Test
    public void videoButtonListsShippedVideosAndATapOpensTheVideoAfterTheOneTimeNotice() throws Exception {
        TestHost.api();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuVideo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrayerForHusbandActivity.class.getName(), next.getComponent().getClassName());
        PrayerForHusbandActivity videos = Robolectric.buildActivity(PrayerForHusbandActivity.class, next).setup().get();

        ListView list = videos.findViewById(R.id.videos_list);
        // The list holds the five videos shipped with the app.
        assertEquals(5, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.video_name_tv);
        assertEquals("Morning Prayer for Your Husband's Day", name.getText().toString());

        // The first tap only shows the notice; the video opens after its positive button is
        // pressed.
        shadowOf(list).performItemClick(1);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.youtube.com/watch?v=Hn8tR4wYc1A", opened.getDataString());

        shadowOf(list).performItemClick(3);
        // The same latest dialog means the second tap showed no new notice and opened its video
        // directly.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://www.youtube.com/watch?v=Bw2xN6kFj8R", shadowOf(videos).getNextStartedActivity().getDataString());
    }
}
