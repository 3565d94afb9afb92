/*
 * Drives the scheduling of due-verse notifications and reminders under Robolectric. Verses are
 * written through DataSourceVerse, the alarm and job services are built and run directly, and the
 * shadow AlarmManager, NotificationManager and JobScheduler show what was set or posted. An alarm
 * is fired by sending its PendingIntent and idling the main looper, which lets the receiver post
 * its notification. Settings change through the default shared preferences between runs of the
 * same service, so each test follows an order: scan, check alarms, cancel, change a setting, scan
 * again. The broadcast tests send locale-change and boot intents and check the preferences,
 * services and jobs they leave behind.
 */
package zensavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cybetia.bibleme.SplashActivity;
import com.cybetia.bibleme.VerseActivity;

import customclasses.RelativeTimeString;
import databases.DataSourceVerse;
import dataobjects.VerseObject;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The application and its default preferences are shared by the helpers and tests below.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Writes one verse with the given know count and review date, and closes its own source after
     * the insert.
     */
    private void addVerse(int book, int chapter, int from, int to, int knowCount, long dateReview) {
        VerseObject v = new VerseObject();
        v.setBook(book);
        v.setTbook("x");
        v.setChapter(chapter);
        v.setVfrom(from);
        v.setVto(to);
        v.setBody("body");
        v.setTranslation("KJV");
        v.setTag3("A|Y");
        v.setInterval(1);
        v.setKnowCount(knowCount);
        v.setDateReview(dateReview);
        DataSourceVerse dsv = new DataSourceVerse(app);
        dsv.insertVerse(v);
        dsv.close();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Sending the PendingIntent queues its work; idling the main looper runs it before the test
     * looks for the notification.
     */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J30: the daily scan sets an alarm per verse still due today; the alarm posts "N verses due". */
    @Test
    public void dueVerseAlarmPostsCountAndOpensReviewTab() throws Exception {
        addVerse(19, 23, 1, 1, 1, RelativeTimeString.yestMidnightMillis());               // due earlier today
        addVerse(43, 3, 16, 17, 1, RelativeTimeString.todayMidnightMillis() - 1);         // due later today
        // onHandleIntent(null) runs the scan directly, without a start intent.
        Robolectric.buildService(NotificationAlarmService.class).create().get().onHandleIntent(null);

        List<ScheduledAlarm> alarms = alarms();
        // One alarm is set, at the later verse's time; the verse whose time has already passed
        // gets none.
        assertEquals(1, alarms.size());
        assertEquals(RelativeTimeString.todayMidnightMillis() - 1, alarms.get(0).triggerAtTime);
        fire(alarms.get(0));

        Notification n = notification(202);
        assertNotNull(n);
        // The notification still counts both due verses. Its text lists each reference on its own
        // line and writes the range 16-17 with an en dash.
        assertEquals("2 verses due for review", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Psalms 23:1\nJohn 3:16\u201317", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the daily reminder posted since keeps its own target
        new BibleReminderReceiver().onReceive(app, new Intent());
        // The due notification's content intent opens SplashActivity, which goes on to start
        // VerseActivity with VERSE_START_PAGE 1.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // create() alone is enough for the splash to start its next activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("VERSE_START_PAGE", 0));
    }

    /** J30 rules: "next" (1) sets only the first future alarm, also in the daily job; "none" (0) starts nothing. */
    @Test
    public void notificationSettingLimitsAlarms() {
        // Both review times are just before todayMidnightMillis and still ahead of now, so each
        // one gets an alarm.
        addVerse(1, 1, 1, 1, 1, RelativeTimeString.todayMidnightMillis() - 2);
        addVerse(2, 1, 1, 1, 1, RelativeTimeString.todayMidnightMillis() - 1);
        NotificationAlarmService service = Robolectric.buildService(NotificationAlarmService.class).create().get();
        service.onHandleIntent(null);
        assertEquals(2, alarms().size());
        // The later alarm carries LINE_COUNT 2, which covers both verses.
        assertEquals(2, shadowOf(alarms().get(1).operation).getSavedIntent().getIntExtra(BibleNotifyReceiver.LINE_COUNT, 0));

        NotificationAlarmService.cancelAlarms(app);
        assertEquals(0, alarms().size());
        // With setting "1" the scan sets only the first future alarm.
        prefs.edit().putString("PREF_NOTIFIC_SETTINGS", "1").commit();
        service.onHandleIntent(null);
        assertEquals(1, alarms().size());
        // the daily job rescans the same way and queues its next run
        NotificationAlarmService.cancelAlarms(app);
        // onStartJob(null) runs the same scan and also schedules job 46.
        Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null);
        assertEquals(1, alarms().size());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(46));

        // Clears the services started earlier, so the null check below reflects only this
        // startAlarm call.
        shadowOf(app).clearStartedServices();
        prefs.edit().putString("PREF_NOTIFIC_SETTINGS", "0").commit();
        NotificationAlarmService.startAlarm(app, false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Returns the weekday, as Calendar.DAY_OF_WEEK from 1 to 7, of the moment five minutes ahead;
     * within five minutes of midnight this is the next day's weekday.
     */
    private int reminderDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 5);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** J31: the reminder is set on an enabled day only and posts the reminder notification. */
    @Test
    public void reminderPostsOnEnabledDayOnly() throws Exception {
        int day = reminderDay();
        // Enables that weekday with a reminder time of 23:59, using keys that end in the weekday
        // number.
        prefs.edit().putBoolean("PREF_REMINDER_DAYS_" + day, true)
                .putInt("PREF_REMINDER_TIME_H_" + day, 23).putInt("PREF_REMINDER_TIME_M_" + day, 59).commit();
        ReminderAlarmService service = Robolectric.buildService(ReminderAlarmService.class).create().get();
        service.onHandleIntent(null);
        assertEquals(1, alarms().size());
        fire(alarms().get(0));
        // The reminder uses BibleReminderReceiver.getNotifyId() and the title "BibleMe", and its
        // content intent carries SPLASH_TARGET 0.
        Notification n = notification(BibleReminderReceiver.getNotifyId());
        assertEquals("BibleMe", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, shadowOf(n.contentIntent).getSavedIntent().getIntExtra(SplashActivity.SPLASH_TARGET, -1));

        ReminderAlarmService.cancelAlarms(app);
        // The reminder job runs the same scan and queues job 56.
        Robolectric.buildService(ReminderJobService.class).create().get().onStartJob(null);
        assertEquals(1, alarms().size());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(56));

        ReminderAlarmService.cancelAlarms(app);
        // Once that weekday is turned off, the scan sets no alarm.
        prefs.edit().putBoolean("PREF_REMINDER_DAYS_" + day, false).commit();
        service.onHandleIntent(null);
        assertEquals(0, alarms().size());
    }

    /** J31 rules: a verse counted for today stops the reminder unless PREF_REMINDER_DUE; off stops all. */
    @Test
    public void reminderSkippedForTodaysVersesUnlessDueFlag() {
        int day = reminderDay();
        prefs.edit().putBoolean("PREF_REMINDER_DAYS_" + day, true)
                .putInt("PREF_REMINDER_TIME_H_" + day, 23).putInt("PREF_REMINDER_TIME_M_" + day, 59).commit();
        // A verse with know count 1 and review date now counts for today, which stops the
        // reminder.
        addVerse(1, 1, 1, 1, 1, System.currentTimeMillis());
        ReminderAlarmService service = Robolectric.buildService(ReminderAlarmService.class).create().get();
        service.onHandleIntent(null);
        assertEquals(0, alarms().size());

        // PREF_REMINDER_DUE lets the reminder be set despite that verse.
        prefs.edit().putBoolean("PREF_REMINDER_DUE", true).commit();
        service.onHandleIntent(null);
        assertEquals(1, alarms().size());

        ReminderAlarmService.cancelAlarms(app);
        // With PREF_REMINDER_SETTINGS false, neither the scan nor startAlarm sets an alarm or
        // starts a service.
        prefs.edit().putBoolean("PREF_REMINDER_SETTINGS", false).commit();
        service.onHandleIntent(null);
        ReminderAlarmService.startAlarm(app, false);
        assertEquals(0, alarms().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** J32: a system locale change resets the default translation and the library version. */
    @Test
    public void localeChangeResetsTranslationAndLibrary() {
        // Seeds the two values the locale receiver is expected to reset.
        prefs.edit().putString("PREF_DEFAULT_TRANSLATION", "KJV").putInt("LIBRARY_VERSION", 3).commit();
        Locale before = Locale.getDefault();
        // Switches the resource configuration to Spanish. Putting the JVM default locale back
        // afterwards leaves the change only in the configuration.
        RuntimeEnvironment.setQualifiers("es");
        Locale.setDefault(before);
        // The broadcast reaches its receiver only once the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Under Spanish the default translation becomes RVR1960 and the library version goes back
        // to 0.
        assertEquals("RVR1960", prefs.getString("PREF_DEFAULT_TRANSLATION", null));
        assertEquals(0, prefs.getInt("LIBRARY_VERSION", -1));

        // a language chosen in the app is kept
        prefs.edit().putString("PREF_APP_LOCALE", "en").putInt("LIBRARY_VERSION", 3).commit();
        // With PREF_APP_LOCALE set, the receiver leaves LIBRARY_VERSION at 3.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs.getInt("LIBRARY_VERSION", -1));
    }

    /** J33: after a reboot both services start in the foreground and both daily jobs are set. */
    @Test
    public void bootSetsAlarmsAgain() {
        // Boot starts NotificationAlarmService and then ReminderAlarmService, each with its
        // foreground extra set to true, and schedules jobs 46 and 56.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(NotificationAlarmService.class.getName(), first.getComponent().getClassName());
        assertEquals(ReminderAlarmService.class.getName(), second.getComponent().getClassName());
        assertTrue(first.getBooleanExtra(NotificationUtils.IS_FOREGROUND_SERVICE, false));
        assertTrue(second.getBooleanExtra("IS_FOREGROUND_SERVICE", false));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(46));
        assertNotNull(jobs.getPendingJob(56));
    }
}
