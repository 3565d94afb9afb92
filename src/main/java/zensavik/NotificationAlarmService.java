package zensavik;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import customclasses.BibleBook;
import customclasses.LocaleHandler;
import customclasses.MiscMethods;
import customclasses.RelativeTimeString;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.List;

/**
 * Find the due verses and set their notification alarms
 */

// region // Helpful Constants
// REPEAT_ALARM_CODE-->Request code for the repeating alarm
// endregion
public class NotificationAlarmService extends IntentService {

    /**
     * The request code for the daily repeating alarm. startAlarm and cancelAlarms must use the
     * same code for the cancel to match.
     */
    private final static int REPEAT_ALARM_CODE = 46;

    public NotificationAlarmService() {
        super("NotificationAlarmService");
    }

    /**
     * A service started through startForegroundService must call startForeground quickly. The
     * extra marks those starts. super then queues the intent for onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            intent != null && intent.getBooleanExtra(NotificationUtils.IS_FOREGROUND_SERVICE, false)) {
            // New with API 26.  Need to display a notification to continue running service in the
            // background.
            startForeground(NotificationUtils.FOREGROUND_NOTIFICATION_ID,
                    NotificationUtils.buildSilentNotific(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get notification preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()
        );
        // Stored as a string: 0 disables notifications (see startAlarm), 1 allows a single alarm,
        // and 2 is the default. A non-numeric value throws NumberFormatException.
        final int prefNotifyPref = Integer.parseInt(sharedPreferences.getString("PREF_NOTIFIC_SETTINGS",
                Integer.toString(2)));


        // Fix for translation
        LocaleHandler.setAppLocale(getApplicationContext());

        // Get the due alarms
        DataSourceVerse datasource = new DataSourceVerse(this);
        List<VerseObject> dueAlarms = datasource.loadTopVerses();
        datasource.close();

        // Exit if no alarms are due
        if (dueAlarms.size() == 0) return;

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

            // With setting 1, the service stops once one future alarm has been set.
            if (prefNotifyPref == 1 && exitCondition == 1)
                return; // Reached limit of 1 for separate display

            thisAlarm = verseObject;

            title = bible.getBook(thisAlarm.getBook()) + " " +
                    thisAlarm.getChapter() + ":" +
                    thisAlarm.getVfrom();

            if (thisAlarm.getVto() != thisAlarm.getVfrom())
                title += "\u2013" + thisAlarm.getVto();   // dash

            // Titles build up across the whole loop, past-due verses included. For past-due A
            // followed by future B, B's alarm carries "A\nB" and lineCount 2.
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
                // Past-due verses still add their line to the text but get no alarm of their own.
                continue;
            }

            // Build the intent
            Intent myIntent = new Intent(getApplicationContext(), BibleNotifyReceiver.class);
            // The request code is the verse id cast to int, so each verse gets its own pending
            // intent. FLAG_UPDATE_CURRENT replaces the extras on a rerun. The cancel methods
            // rebuild the same code and component, and extras play no part in the match.
            myIntent.putExtra("BOOK", titles);
            myIntent.putExtra(BibleNotifyReceiver.LINE_COUNT, lineCount);

            // Send the details to the Broadcast Receiver
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, dateReview,
                    PendingIntent.getBroadcast(getApplicationContext(),
                            (int) thisAlarmId,
                            myIntent,
                            MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT)));

            exitCondition = 1;
        }
    }


    /**
     * Setting 0 returns before anything starts. Otherwise the service runs now, then a daily run
     * is set up: on API 26+ a job, scheduled only if none is pending; below that, an inexact RTC
     * repeat from today's midnight, which does not wake the device.
     */
    public static void startAlarm(Context context, boolean isForeground) {
        /*
        Set the repeating alarm to fire at midnight
         */

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (Integer.parseInt(sharedPreferences.getString("PREF_NOTIFIC_SETTINGS",
                Integer.toString(2))) == 0) {
            return;
        }

        AlarmManager mAlarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        // Get the startservice intent
        Intent myIntent = new Intent(context, NotificationAlarmService.class);

        if (isForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // New with API 26.  Service needs to be started in the foreground with a persistent
            // notification.  Filter on the extra to determine intent.
            myIntent.putExtra(NotificationUtils.IS_FOREGROUND_SERVICE, true);
            // Must go with the IS_FOREGROUND_SERVICE extra, so onStartCommand calls
            // startForeground in time.
            context.startForegroundService(myIntent);
        } else {
            // Run the service in the background.
            context.startService(myIntent);
        }

        // set the alarm manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!NotificationJobService.isJobScheduled(context)) {
                NotificationJobService.scheduleJob(context);
            }
        } else {
            mAlarmManager.setInexactRepeating(AlarmManager.RTC,
                    RelativeTimeString.todayMidnightMillis(),
                    AlarmManager.INTERVAL_DAY,
                    PendingIntent.getService(context,
                            REPEAT_ALARM_CODE,
                            myIntent,
                            MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
    }

    /**
     * Cancels one verse's alarm. It must use the same int-cast id and BibleNotifyReceiver
     * component that were used to set the alarm.
     */
    public static void cancelOneAlarm(Context context, long id) {
        AlarmManager mAlarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BibleNotifyReceiver.class);
        mAlarmManager.cancel(PendingIntent.getBroadcast(context,
                (int) id,
                intent ,
                MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT)));
    }


    /**
     * Stops the daily trigger and then cancels alarms only for the verses that loadTopVerses
     * returns now.
     */
    public static void cancelAlarms(Context context) {
        // Cancel the repeating alarm thats monitors all the alarms
        AlarmManager mAlarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationJobService.cancelJob(context);
        } else {
            mAlarmManager.cancel(PendingIntent.getService(context,
                    REPEAT_ALARM_CODE,
                    new Intent(context, NotificationAlarmService.class),
                    MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT)));
        }


        DataSourceVerse datasource = new DataSourceVerse(context);
        List<VerseObject> alarmList = datasource.loadTopVerses();
        datasource.close();

        if (alarmList.size() == 0) return;

        Intent myIntent; // Intent for cancelling verse alarms

        // Cancel the notification alarms
        for (VerseObject verseObject : alarmList) {
            myIntent = new Intent(context, BibleNotifyReceiver.class);

            mAlarmManager.cancel(PendingIntent.getBroadcast(context,
                    (int) verseObject.getId(),
                    myIntent,
                    MiscMethods.attachImmutableIntent(PendingIntent.FLAG_UPDATE_CURRENT)));

        }
    }
}
