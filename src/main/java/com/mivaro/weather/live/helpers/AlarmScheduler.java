/*
 * Sets and clears, through AlarmManager, the alarms that drive the weather notifications. Each
 * daily hour has its own PendingIntent, told apart by using the hour as request code, so
 * scheduling and cancelling rebuild the same intents and match them. The ongoing notification has
 * one repeating alarm that starts now. cancelNotification removes both that alarm and the posted
 * notification.
 */
package com.mivaro.weather.live.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.mivaro.weather.live.service.AlarmService;
import com.mivaro.weather.live.service.NotificationService;

import java.util.Calendar;

/**
 * The daily weather notification alarms (AlarmService with HOUR_OF_DAY) and the ongoing
 * notification (NotificationService, redrawn every half hour, id 1122).
 */
public class AlarmScheduler {
    /** The hours of the day at which the daily notification is posted. */
    private static final int[] DAILY_HOURS = {7, 19};

    private static PendingIntent dailyIntent(Context context, int hour) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        // With the hour as request code, the 7 and 19 intents stay separate and cancel finds each
        // one.
        return PendingIntent.getService(context, hour, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent notificationIntent(Context context) {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the service each time one is
        // built.
        return PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void scheduleDailyAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int hour : DAILY_HOURS) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // An hour already past today moves to tomorrow. At 20:30 both 7:00 and 19:00 are set
            // for the next day; at 10:00 only 7:00 is.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // The alarm repeats every 24 hours from its first time, and scheduling again replaces
            // it because the intent matches.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dailyIntent(context, hour));
        }
    }

    public static void cancelDailyAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int hour : DAILY_HOURS) {
            alarmManager.cancel(dailyIntent(context, hour));
        }
    }

    /** A half-hourly alarm keeps the ongoing notification fresh; it is also drawn now. */
    public static void startNotificationService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now, then every 30 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, notificationIntent(context));
        refreshNotification(context);
    }

    public static void cancelNotification(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(notificationIntent(context));
        // 1122 must equal the id under which NotificationService posts the notification.
        NotificationManagerCompat.from(context).cancel(1122);
    }

    /** Redraws the ongoing notification. */
    public static void refreshNotification(Context context) {
        context.startService(new Intent(context, NotificationService.class));
    }
}
