/*
 * Schedules one-shot wake-up alarms delivered to AlarmReceiver, where a request_code selects the
 * trigger time. start() launches the service with the code as an extra, and onStartCommand builds
 * a PendingIntent keyed by that code, computes the time and sets the alarm. It then stops the
 * service once isAlarmScheduled finds that PendingIntent. cancelAlarm and isAlarmScheduled rebuild
 * the same intent and request code so they match the scheduled one.
 */
package com.prirorio.esysta.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.prirorio.esysta.receiver.AlarmReceiver;

import app.log.Logger;

import java.util.Calendar;

/**
 * The service that schedules the seven days trend alarm
 */

public class SevenDaysTrendService extends Service {

    public static final String TAG = SevenDaysTrendService.class.getSimpleName();

    private AlarmManager alarmManager;

    /**
     * Maps a request code to an absolute wall-clock time in milliseconds; any code other than 0 to
     * 3 falls through the switch and returns the current time.
     */
    private long computeNextTriggerTime(int requestCode) {
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTimeMillis);
        switch (requestCode) {
            case 0: {
                //Today at 14:00, or the next day if that time has already passed
                calendar.set(Calendar.HOUR_OF_DAY, 14);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // If it is already past 14:00, e.g. 16:30, the alarm moves to tomorrow at 14:00;
                // milliseconds are not cleared, so they keep those of the current time.
                if ((System.currentTimeMillis() - calendar.getTimeInMillis()) > 0) calendar.add(Calendar.DATE, 1);
                break;
            }
            case 1: {
                //Just schedule an alarm for the next day
                calendar.setTimeInMillis(currentTimeMillis + AlarmManager.INTERVAL_DAY);
                break;
            }
            case 2: {
                //Just schedule an alarm in 5 days
                calendar.setTimeInMillis(currentTimeMillis + (AlarmManager.INTERVAL_DAY * 5));
                break;
            }
            case 3: {
                // Moves to the Thursday of the current week, as bounded by the Calendar's first
                // day of week, at 07:30; if that is already past, one week is added, so a Friday
                // call yields next Thursday.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                calendar.set(Calendar.HOUR_OF_DAY, 7);
                calendar.set(Calendar.MINUTE, 30);
                calendar.set(Calendar.SECOND, 0);
                if ((currentTimeMillis - calendar.getTimeInMillis()) > 0) calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }
            break;
        }
        return calendar.getTimeInMillis();
    }

    public static void start(Context context, int requestCode) {
        Logger.debug(TAG, "startService");
        try {
            context.startService(new Intent(context, SevenDaysTrendService.class).putExtra("request_code", requestCode));
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to start SevenDaysTrendService; " + ex.toString());
        }
    }

    public static void stop(Context context) {
        Logger.debug(TAG, "stopService");
        context.stopService(new Intent(context, SevenDaysTrendService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");

        // Expects the request_code extra put by start().
        int requestCode = intent.getExtras().getInt("request_code");
        Intent nextNotification = new Intent(this, AlarmReceiver.class).putExtra("request_code", requestCode);
        // The request code is also the PendingIntent request code, so each code owns one alarm,
        // and setting it again replaces the earlier alarm of that code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, nextNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long triggerTime = computeNextTriggerTime(requestCode);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

        // The FLAG_NO_CREATE lookup finds the PendingIntent just created, so the service stops
        // right after scheduling.
        if (isAlarmScheduled(this, requestCode)) {
            stop(this);
        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Returns whether or not the specified alarm has been scheduled
     *
     * @param context     Context
     * @param requestCode int
     * @return boolean, <code>true</code> if this alarm has been scheduled; <code>false</code> otherwise
     */
    public static boolean isAlarmScheduled(Context context, int requestCode) {
        Intent nextNotification = new Intent(context, AlarmReceiver.class).putExtra("request_code", requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, nextNotification, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent != null;
    }

    /**
     * Rebuilds the same PendingIntent, cancels it so isAlarmScheduled then reports false, and
     * removes it from AlarmManager.
     */
    public static void cancelAlarm(Context context, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent nextNotification = new Intent(context, AlarmReceiver.class).putExtra("request_code", requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, nextNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
    }
}
