/*
 * Schedules the daily morning alarm that fires DailyAMAlarmReceiver, unless a stored preference
 * marks it as cancelled. The target is minute 0 of the stored hour (default 9), today or tomorrow.
 * On Android S and later it uses setAlarmClock only when exact alarms are allowed, and otherwise
 * shows a permission dialog. Older versions get a repeating daily alarm. DailyAMAlarmReceiver also
 * calls onReceive directly after each alarm to set the next one.
 */
package com.priralin.dailyconfesson.alarmrecievers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.priralin.dailyconfesson.util.Utils;

import java.util.Calendar;

public class DailyAlarmBootReceiver extends BroadcastReceiver {

    /**
     * These fields are set in onReceive before registerAMAlarmManger reads them, and each
     * broadcast overwrites them.
     */
    private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        SharedPreferences preferences = context.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        boolean AMAlarmCancelled = preferences.getBoolean("key_am_alarm_cancelled", false);
        if (!AMAlarmCancelled) {
            registerAMAlarmManger();
        }
    }

    private void registerAMAlarmManger() {
        mAMAlarmIntent = new Intent(mContext, DailyAMAlarmReceiver.class);
        // Request code 0 with the same component intent resolves to the same PendingIntent on
        // every call. Rescheduling therefore replaces the pending alarm instead of adding a second
        // one.
        mAMPendingIntent = PendingIntent.getBroadcast(mContext, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        int hour = sharedPrefs.getInt("morning_time", 9);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        //set the alarm manager
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are changed; seconds and milliseconds keep their current
        // values. Example: at 10:15:42 with hour 9, the target becomes today 09:00:42. That time
        // has already passed, so the next step moves it to tomorrow.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        //set time to 0th min of the given hour
        calendar.set(Calendar.MINUTE, 0);
        //if the time has already passed then increase it for next day
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Adding to DATE rolls over month and year ends on its own.
            calendar.add(Calendar.DATE, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (am.canScheduleExactAlarms()) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), mAMPendingIntent), mAMPendingIntent);
            } else {
                // No alarm is scheduled in this branch, yet the flag below is still cleared.
                Utils.openDialogForPermissionNotification(mContext);
            }
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
        }

        // commit() writes synchronously. The flag is cleared on every path through this method,
        // including the one that only opens the permission dialog.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("need_to_set_am_alarm_manager", false);
        editor.commit();
    }
}
