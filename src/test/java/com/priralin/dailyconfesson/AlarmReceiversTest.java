/*
 * Robolectric tests that drive the app's alarm receivers through real broadcasts, configured
 * through the "daily_verses_preferences" shared preferences. The first test checks that a boot
 * broadcast schedules nothing while the morning alarm is marked cancelled, and otherwise schedules
 * it at the saved hour. Firing that alarm must post a notification showing today's date that opens
 * SplashScreen with the same date. The second test checks that sending a broadcast to
 * DailyAMAlarmReceiver schedules the next alarm for tomorrow, at the saved hour and minute 0.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;

import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {

    @Test
    public void bootReschedulesUnlessCancelledAndTheAlarmPostsNotificationOpeningSplash() {
        // The shadow reports that exact alarms are permitted, so scheduling is not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // commit() writes synchronously, so the receiver reads these values when the broadcast is
        // delivered.
        app.getSharedPreferences("daily_verses_preferences", 0).edit()
                .putBoolean("key_am_alarm_cancelled", true).putInt("morning_time", 7).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        app.getSharedPreferences("daily_verses_preferences", 0).edit().putBoolean("key_am_alarm_cancelled", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Only the hour is checked, because the alarm may fall today or tomorrow depending on when
        // the test runs.
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));

        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // RemoteViews.apply inflates the notification's custom layout into real views, so the
        // TextView can be read.
        TextView date = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_date_time_tv);
        // LocalDate.toString gives the ISO form yyyy-MM-dd.
        String today = LocalDate.now().toString();
        assertEquals(today, date.getText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
        assertEquals(today, opens.getStringExtra("alarm_date_extra"));
    }

    @Test
    public void firingTheReminderSetsTheNextDaysAlarmAtTheChosenHour() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        Calendar tomorrow = Calendar.getInstance();
        // Uses the current hour, so today's hour:00 slot has already passed: at 14:37 with hour 14
        // the next alarm must be 14:00 tomorrow.
        int hour = tomorrow.get(Calendar.HOUR_OF_DAY);
        tomorrow.add(Calendar.DATE, 1);
        app.getSharedPreferences("daily_verses_preferences", 0).edit().putInt("morning_time", hour).commit();
        app.sendBroadcast(new Intent(app, DailyAMAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs());
        // Compares day of year, so tomorrow's date must match exactly.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }
}
