/*
 * Decides each day whether to arm a one-shot reminder broadcast to BibleReminderReceiver, and
 * keeps that daily check running. startAlarm runs the check at once, then keeps it recurring
 * through ReminderJobService on Android O and later, or through a daily inexact repeating alarm
 * before that. cancelAlarms removes both the pending reminder and the recurring trigger.
 * onHandleIntent reads the per-weekday reminder preferences and today's review count, and arms the
 * reminder only for an active day, an allowed review count and a time that has not passed.
 * ReminderJobService repeats this check and uses REMIND_ALARM_CODE, so both paths target one
 * alarm.
 */
package zensavik;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import customclasses.MiscMethods;
import customclasses.RelativeTimeString;

import databases.DataSourceVerse;

import java.util.Calendar;

public class ReminderAlarmService extends IntentService {

    /**
     * Request code of the pre-O repeating PendingIntent that restarts this service; startAlarm and
     * cancelAlarms must use the same code and intent for cancel to match it.
     */
    private static final int REPEAT_ALARM_CODE = 56;
    /**
     * Request code of the reminder broadcast. It is public so ReminderJobService can build an
     * identical PendingIntent, and with the same intent a later set replaces the earlier alarm
     * instead of adding a second one.
     */
    public static final int REMIND_ALARM_CODE = 59;

    public ReminderAlarmService() {
        super("ReminderAlarmService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started through startForegroundService must call startForeground promptly or
        // the system stops it. The flag set in startAlarm therefore posts a silent notification
        // before normal IntentService handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null) {
            if (intent.getBooleanExtra(NotificationUtils.IS_FOREGROUND_SERVICE, false)) {
                startForeground(NotificationUtils.FOREGROUND_NOTIFICATION_ID, NotificationUtils.buildSilentNotific(ReminderAlarmService.this));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //Checks if Reminder Settings are enabled
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(!sharedPreferences.getBoolean("PREF_REMINDER_SETTINGS", true))
            return;

        // When true, the reminder is set even when verses are due.
        boolean isReminderDue = sharedPreferences.getBoolean("PREF_REMINDER_DUE", false);

        //Compares today with reminder date
        Calendar calNow = Calendar.getInstance();
        long nowMillis = calNow.getTimeInMillis();

        Calendar calDue = Calendar.getInstance();
        // The weekday and due time are taken from five minutes ahead. A run at 23:57 on a Tuesday
        // reads Wednesday's settings (day 4, key suffix "_4"), and with the default hour gives
        // Wednesday 18:00.
        calDue.add(Calendar.MINUTE, 5);
        int reminderDay = calDue.get(Calendar.DAY_OF_WEEK);

        String dayString = "_" + reminderDay;
        boolean isDayActive;
        // Sunday and Wednesday are active unless turned off; other days stay inactive until turned
        // on.
        if(reminderDay == Calendar.SUNDAY || reminderDay == Calendar.WEDNESDAY) {
            isDayActive = sharedPreferences.getBoolean("PREF_REMINDER_DAYS"+dayString, true);
        }else{
            isDayActive = sharedPreferences.getBoolean("PREF_REMINDER_DAYS"+dayString, false);
        }

        if(!isDayActive) //reminder day is not active
            return;

        //Checks today's review count
        DataSourceVerse dataSourceVerse = new DataSourceVerse(ReminderAlarmService.this);
        int reviewCount = dataSourceVerse.getTodayVerseCount(DataSourceVerse.COUNT);
        dataSourceVerse.close();

        // When PREF_REMINDER_DUE is off, any verse due today stops the reminder; a count of zero
        // still goes on.
        if(!isReminderDue && reviewCount > 0)
            return;


        // Hour and minute come from that weekday's keys, defaulting to 18 and 0. Seconds and
        // milliseconds are zeroed so the alarm falls exactly on the minute.
        int reminderHour = sharedPreferences.getInt("PREF_REMINDER_TIME_H"+dayString, 18);
        calDue.set(Calendar.MINUTE, sharedPreferences.getInt("PREF_REMINDER_TIME_M"+dayString, 0));
        calDue.set(Calendar.HOUR_OF_DAY, reminderHour);
        calDue.set(Calendar.SECOND, 0);
        calDue.set(Calendar.MILLISECOND, 0);
        long dueMillis = calDue.getTimeInMillis();

        // A due time earlier than now is dropped rather than firing at once. For example, a run at
        // 19:00 with an 18:00 reminder sets nothing, and the next daily check tries again.
        if(dueMillis < nowMillis) // reminder time already passed
            return;


        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent remindIntent = new Intent(getApplicationContext(), BibleReminderReceiver.class);
        PendingIntent reviewPending = PendingIntent.getBroadcast(getApplicationContext(), REMIND_ALARM_CODE, remindIntent, MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.set(AlarmManager.RTC_WAKEUP, dueMillis, reviewPending);
    }

    public static void startAlarm(Context context, boolean forceInitialize) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean("PREF_REMINDER_SETTINGS", true))
            return;


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intentNotific = new Intent(context, ReminderAlarmService.class);

        // Only a forced start on O and later goes through startForegroundService, with the extra
        // that onStartCommand looks for; every other case uses a plain startService.
        if(forceInitialize && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentNotific.putExtra(NotificationUtils.IS_FOREGROUND_SERVICE, true);
            context.startForegroundService(intentNotific);
        }else{
            context.startService(intentNotific);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReminderJobService.scheduleJob(context);
        } else {
            PendingIntent pendingIntentNotific = PendingIntent.getService(context, REPEAT_ALARM_CODE, intentNotific, MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));
            // Repeats once a day from the time todayMidnightMillis returns, each time restarting
            // this service. RTC does not wake the device, so a run may wait until the device is
            // awake.
            alarmManager.setInexactRepeating(AlarmManager.RTC, RelativeTimeString.todayMidnightMillis(), AlarmManager.INTERVAL_DAY, pendingIntentNotific);
        }

    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Matches the PendingIntent built in onHandleIntent by component and request code, so the
        // pending reminder is removed.
        Intent intentNotific = new Intent(context, BibleReminderReceiver.class);
        PendingIntent pendingIntentNotific = PendingIntent.getBroadcast(context, REMIND_ALARM_CODE, intentNotific, MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.cancel(pendingIntentNotific);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReminderJobService.cancelJob(context);
        } else {
            intentNotific = new Intent(context, ReminderAlarmService.class);
            pendingIntentNotific = PendingIntent.getService(context, REPEAT_ALARM_CODE, intentNotific, MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager.cancel(pendingIntentNotific);
        }
    }
}
