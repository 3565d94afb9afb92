/*
 * Runs the nightly alarm work on API 26+ as a JobScheduler job. Each run first books its own next
 * run for around midnight, then loads the top verses and builds a running list of their titles. It
 * sets an exact wake-up alarm for BibleNotifyReceiver for each verse whose review time is ahead.
 * All work finishes inside onStartJob, so the job reports itself done right away.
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
import android.text.format.DateUtils;

import customclasses.BibleBook;
import customclasses.LocaleHandler;
import customclasses.MiscMethods;
import customclasses.RelativeTimeString;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.List;

public class NotificationJobService extends JobService {
    /**
     * The one ID that scheduleJob, cancelJob and isJobScheduled all share; scheduling again with
     * it replaces the pending job.
     */
    private final static int JOB_ID = 46;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Rescheduling comes first so the nightly chain continues even when the code below returns
        // early.
        scheduleJob(getApplicationContext());

        // Get notification preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()
        );
        // The setting is stored as a string, default "2"; 1 limits the run to a single alarm, and
        // a non-numeric value would throw here.
        final int prefNotifyPref = Integer.parseInt(sharedPreferences.getString("PREF_NOTIFIC_SETTINGS",
                Integer.toString(2)));


        // Fix for translation
        LocaleHandler.setAppLocale(getApplicationContext());

        // Get the due alarms
        DataSourceVerse datasource = new DataSourceVerse(this);
        List<VerseObject> dueAlarms = datasource.loadTopVerses();
        datasource.close();

        // Exit if no alarms are due
        if (dueAlarms.size() == 0) return false;

        BibleBook bible = new BibleBook(getApplicationContext(), BibleBook.GET_BOOK);
        VerseObject thisAlarm;
        long thisAlarmId;
        String title;
        String titles = null;
        AlarmManager mAlarmManager = (AlarmManager)
                getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        long currentTime = System.currentTimeMillis();
        int exitCondition = 0;
        int lineCount = 0;

        // Accumulate the verse titles and set an alarm for each verse whose review time is
        // still ahead.  With separate display, stop after the first alarm.
        for (VerseObject verseObject : dueAlarms) {

            // Stops once an alarm has been set when the setting is 1, so only the first future
            // verse gets an alarm.
            if (prefNotifyPref == 1 && exitCondition == 1)
                return false; // Reached limit of 1 for separate display

            thisAlarm = verseObject;

            title = bible.getBook(thisAlarm.getBook()) + " " +
                    thisAlarm.getChapter() + ":" +
                    thisAlarm.getVfrom();

            // A range adds an en dash, e.g. "John 3:16–18"; a single verse stays "John 3:16".
            if (thisAlarm.getVto() != thisAlarm.getVfrom())
                title += "\u2013" + thisAlarm.getVto();   // dash

            // Titles keep building even for past-due verses, so a verse's alarm lists every verse
            // before it; e.g. past A then future B gives B's alarm "A\nB" with count 2.
            if (titles == null)
                titles = title;
            else
                titles += "\n" + title;

            lineCount++;

            // Get ID for intent
            thisAlarmId = verseObject.getId();
            long dateReview = verseObject.getDateReview();

            // Only add next review times that are in the future
            if (dateReview < currentTime) {
                continue;
            }

            // Build the intent
            Intent myIntent = new Intent(getApplicationContext(), BibleNotifyReceiver.class);
            myIntent.putExtra("BOOK", titles);
            // The request code is the verse ID, which keeps the alarms apart and matches what
            // cancelOneAlarm builds to cancel one.
            myIntent.putExtra(BibleNotifyReceiver.LINE_COUNT, lineCount);

            // Send the details to the Broadcast Receiver
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, dateReview,
                    PendingIntent.getBroadcast(getApplicationContext(),
                            (int) thisAlarmId,
                            myIntent,
                            MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT)));

            // Marks that an alarm was set, which the check at the top of the loop reads.
            exitCondition = 1;
        }
        // False tells JobScheduler the work is complete and needs no jobFinished call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks for no retry; the midnight job booked at the start still stands.
        return false;
    }

    /**
     * Minimum latency is the time left until midnight and the deadline 15 minutes later, so the
     * job runs in that window.
     */
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, NotificationJobService.class);

        // Run the job no earlier than midnight, with a deadline 15 minutes after it.
        JobInfo info = new JobInfo.Builder(JOB_ID, componentName)
                .setMinimumLatency(RelativeTimeString.getTimeUntilMidnight())
                .setOverrideDeadline(RelativeTimeString.getTimeUntilMidnight()
                        + DateUtils.MINUTE_IN_MILLIS*15)
                .build();

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.schedule(info);
    }

    public static void cancelJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(JOB_ID);
    }

    public static boolean isJobScheduled(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // A non-null pending job means one is queued under JOB_ID.
        return jobScheduler.getPendingJob(JOB_ID) != null;
    }
}
