/*
 * Posts a morning notification each time the alarm broadcast arrives, then schedules the next
 * alarm by running DailyAlarmBootReceiver's logic with the same context and intent. The
 * notification uses a custom RemoteViews layout that shows a fixed message and today's date.
 * Tapping it opens SplashScreen with a morning flag and that same date string as extras. Each
 * notification gets its own PendingIntent and its own id, so earlier notifications stay in the
 * shade instead of being replaced.
 */
package com.priralin.dailyconfesson.alarmrecievers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.SplashScreen;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class DailyAMAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "alarm_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        createCustomNotification(context);
        // Rescheduling here keeps the chain going. On Android S and later setAlarmClock fires
        // once, so without this call only one morning would ring. The boot receiver still honours
        // the cancelled flag, so a cancelled alarm is not re-armed.
        new DailyAlarmBootReceiver().onReceive(context, intent);
    }

    private void createCustomNotification(Context context) {

        String msgText = context.getString(R.string.text_you_got_morning_daily_blessing);
        String date_String = "";
        int year, month, day;
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives the usual 1–12 range.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        String dayStr, monthStr;
        // Day and month are zero-padded to two digits, so day 7 of month 3 gives "03" and "07",
        // and date_String reads year-03-07 (yyyy-MM-dd).
        if (day < 10)
            dayStr = "0" + String.valueOf(day);
        else
            dayStr = String.valueOf(day);

        if (month < 10)
            monthStr = "0" + String.valueOf(month);
        else
            monthStr = String.valueOf(month);
        date_String = String.valueOf(year) + "-" + monthStr + "-" + dayStr;

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

        Intent secondIntent = new Intent(context, SplashScreen.class);
        secondIntent.putExtra("get_morning_blessing_extra", true);
        secondIntent.putExtra("alarm_date_extra", date_String);
        secondIntent.setAction(UUID.randomUUID().toString());// unique action so every notification gets its own intent
        // now create notification
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating the same CHANNEL_ID on every
        // alarm does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationmanager.createNotificationChannel(mChannel);
        }

        // The request code is the low 28 bits of the current time, so it is never negative.
        // Together with the random action, it makes each PendingIntent distinct.
        // FLAG_UPDATE_CURRENT therefore cannot overwrite the date extra of an older notification
        // that is still showing.
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), secondIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setChannelId ties the notification to the channel created above. setContent swaps the
        // standard layout for remoteView.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setTicker(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent2)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setChannelId(CHANNEL_ID)
                .setContent(remoteView);

        // remoteView is filled in before build() is called below, which is where the notification
        // is assembled.
        remoteView.setImageViewResource(R.id.notification_icon, R.drawable.icon);
        remoteView.setTextViewText(R.id.notification_text, msgText);
        remoteView.setTextViewText(R.id.notification_date_time_tv, date_String);

        long updateTime = (System.currentTimeMillis() & 0xfffffff);//so that update time is always a positive number and within the range of an int

        Random rand = new Random();
        // the id number is from 10 to 999
        int id = rand.nextInt(990) + 10;
        // The masked time is at most 0xfffffff (268435455). Adding at most 999 stays well below
        // Integer.MAX_VALUE, so the id is always positive. The time-based part makes it very
        // likely to differ from earlier ids, so earlier notifications are kept.
        notificationmanager.notify((int) updateTime + id, notificationBuilder.build());
    }
}
