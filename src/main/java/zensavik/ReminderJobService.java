/*
 * Runs the daily reminder check as a JobScheduler job, which ReminderAlarmService.startAlarm uses
 * on Android O and later instead of a repeating alarm. Each run first schedules the next one for
 * around midnight. It then applies the same preference, weekday, review-count and time tests as
 * ReminderAlarmService, and if they pass it arms the reminder broadcast under
 * ReminderAlarmService.REMIND_ALARM_CODE.
 */
package zensavik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import customclasses.MiscMethods;
import customclasses.RelativeTimeString;

import databases.DataSourceVerse;

import java.util.Calendar;

public class ReminderJobService extends JobService {

    /**
     * Fixed id used by both scheduleJob and cancelJob; scheduling again under it replaces the
     * pending job rather than adding another.
     */
    private static final int JOB_ID = 56;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // Rescheduling comes before every early return, so the daily chain continues even on days
        // when no reminder is set.
        ReminderJobService.scheduleJob(getApplicationContext());

        //Checks if Reminder Settings are enabled
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(!sharedPreferences.getBoolean("PREF_REMINDER_SETTINGS", true))
            return false;

        boolean isReminderDue = sharedPreferences.getBoolean("PREF_REMINDER_DUE", false);

        //Compares today with reminder date
        Calendar calNow = Calendar.getInstance();
        long nowMillis = calNow.getTimeInMillis();

        Calendar calDue = Calendar.getInstance();
        // Looks five minutes ahead, as ReminderAlarmService does, so a run just before midnight
        // reads the next day's settings and due time.
        calDue.add(Calendar.MINUTE, 5);
        int reminderDay = calDue.get(Calendar.DAY_OF_WEEK);

        String dayString = "_" + reminderDay;
        boolean isDayActive;
        if(reminderDay == Calendar.SUNDAY || reminderDay == Calendar.WEDNESDAY) {
            isDayActive = sharedPreferences.getBoolean("PREF_REMINDER_DAYS"+dayString, true);
        }else{
            isDayActive = sharedPreferences.getBoolean("PREF_REMINDER_DAYS"+dayString, false);
        }

        if(!isDayActive) //reminder day is not active
            return false;

        //Checks today's review count
        DataSourceVerse dataSourceVerse = new DataSourceVerse(ReminderJobService.this);
        int reviewCount = dataSourceVerse.getTodayVerseCount(DataSourceVerse.COUNT);
        dataSourceVerse.close();

        if(!isReminderDue && reviewCount > 0)
            return false;


        int reminderHour = sharedPreferences.getInt("PREF_REMINDER_TIME_H"+dayString, 18);
        calDue.set(Calendar.MINUTE, sharedPreferences.getInt("PREF_REMINDER_TIME_M"+dayString, 0));
        calDue.set(Calendar.HOUR_OF_DAY, reminderHour);
        calDue.set(Calendar.SECOND, 0);
        calDue.set(Calendar.MILLISECOND, 0);
        long dueMillis = calDue.getTimeInMillis();

        // A due time already passed is skipped; the job scheduled above covers the next day.
        if(dueMillis < nowMillis) // reminder time already passed
            return false;

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent remindIntent = new Intent(getApplicationContext(), BibleReminderReceiver.class);
        // Same request code and intent as in ReminderAlarmService, so this replaces any reminder
        // armed there and cancelAlarms can remove it.
        PendingIntent reviewPending = PendingIntent.getBroadcast(getApplicationContext(), ReminderAlarmService.REMIND_ALARM_CODE, remindIntent, MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.set(AlarmManager.RTC_WAKEUP, dueMillis, reviewPending);

        // All work finishes synchronously, so returning false tells the scheduler nothing is still
        // running and jobFinished is not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the scheduler not to retry a stopped job; the next run already
        // comes from scheduleJob.
        return false;
    }


    public static void scheduleJob(Context context) {

        ComponentName componentName = new ComponentName(context, ReminderJobService.class);

        // Runs no earlier than getTimeUntilMidnight from now and must run within 15 minutes
        // (900000 ms) after that. The delay is read twice, so the two values can differ by the
        // time between the calls.
        JobInfo myJobInfo = new JobInfo.Builder(JOB_ID, componentName)
                .setMinimumLatency(RelativeTimeString.getTimeUntilMidnight())
                .setOverrideDeadline(RelativeTimeString.getTimeUntilMidnight() + (15 * 60 * 1000)) //allow 15mins after minimum latency
                .build();

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(myJobInfo);
    }

    public static void cancelJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(JOB_ID);
    }

}
