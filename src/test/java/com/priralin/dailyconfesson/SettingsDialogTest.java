/*
 * Checks the settings dialog reached from the settings button of MainActivity, ArchiveActivity,
 * ArchiveGridActivity and ImagePagerActivity. The chosen spinner position is stored as
 * morning_time and a single alarm is scheduled for that hour; the first position cancels the
 * alarm; and without exact-alarm permission the button asks for it instead. Preferences and alarms
 * belong to the application and persist across activities within a test, so each choice is
 * confirmed by the hour the next dialog shows.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Constants;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("daily_verses_preferences", 0);
    /**
     * The application's alarm shadow sees alarms set from every activity in the test.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        // Each test starts able to schedule exact alarms; the first test turns this off only near
        // its end.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void mainSettingsScheduleTheChosenHourNeverCancelsAndWithoutExactAlarmsAskForThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, the dialog shows 9:00; position 2 stores 6 and sets the alarm for 6
        // o'clock, so position p means hour p + 4.
        choose(main, "9:00", 2);
        assertEquals(6, prefs.getInt("morning_time", -1));
        assertEquals(6, alarmHour());

        // Position 0 stores 0, marks the alarm cancelled and leaves no alarm scheduled.
        choose(main, "6:00", 0);
        assertEquals(0, prefs.getInt("morning_time", -1));
        assertTrue(prefs.getBoolean("key_am_alarm_cancelled", false));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Without exact-alarm permission, the button shows a MaterialDialog whose positive button
        // opens the system request screen for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        main.findViewById(R.id.settings_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof MaterialDialog);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, next.getAction());
        assertEquals("package:com.priralin.dailyconfesson", next.getDataString());
    }

    @Test
    public void archiveGridAndPagerSettingsStoreAndScheduleTheChosenHour() throws Exception {
        String id = TestHost.api().addPicture(LocalDate.now().toString(), "morning");
        ArrayList<BlessingPicture> pics = new ArrayList<>();
        pics.add(new BlessingPicture(id, "pic_" + id + ".png", Constants.PICS_URL + "pic_" + id + ".png",
                LocalDate.now().toString(), "morning", new ArrayList<>(), new ArrayList<>()));
        Context app = RuntimeEnvironment.getApplication();

        // Each screen's dialog shows the hour the previous one stored: 9:00 by default, then 5:00,
        // then 7:00.
        choose(Robolectric.buildActivity(ArchiveActivity.class).setup().get(), "9:00", 1);
        assertEquals(5, prefs.getInt("morning_time", -1));
        assertEquals(5, alarmHour());

        // Extras for a January 2024 month holding the one picture.
        Intent grid = new Intent(app, ArchiveGridActivity.class).putExtra("archive_year_extra", "2024")
                .putExtra("archive_month_extra", "JAN").putParcelableArrayListExtra("archive_pics_list_extra", pics);
        choose(Robolectric.buildActivity(ArchiveGridActivity.class, grid).setup().get(), "5:00", 3);
        assertEquals(7, prefs.getInt("morning_time", -1));
        assertEquals(7, alarmHour());

        Intent pager = new Intent(app, ImagePagerActivity.class).putExtra("image_position_extra", 0)
                .putParcelableArrayListExtra("pics_array_extra", pics);
        choose(Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get(), "7:00", 7);
        assertEquals(11, prefs.getInt("morning_time", -1));
        assertEquals(11, alarmHour());
    }

    /** Opens the settings dialog, checks the hour it shows, picks another and presses OK. */
    private static void choose(Activity activity, String shown, int position) {
        activity.findViewById(R.id.settings_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner hours = dialog.findViewById(R.id.am_notif_spinner);
        // The shown text proves the dialog read the stored hour.
        assertEquals(shown, hours.getSelectedItem());
        hours.setSelection(position);
        dialog.findViewById(R.id.settings_ok_btn).performClick();
        // OK must close the dialog.
        assertFalse(dialog.isShowing());
    }

    private int alarmHour() {
        // Exactly one alarm, so a new choice replaces the old alarm rather than adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY);
    }
}
