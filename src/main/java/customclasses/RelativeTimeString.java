/*
 * Computes spaced-review timing for verses and turns due times into short, localized text.
 * getNextReview picks the next review time from a verse's know count and interval, and getDateType
 * maps an interval in days to a unit label. Both leave a number for display in revInterval, so
 * getRevInterval reflects whichever of them ran last. The date Calendar is shared; getTimeAgo and
 * getNextReview reset it to now before stepping it forward.
 */
package customclasses;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.cybetia.bibleme.R;

import dataobjects.VerseObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

public class RelativeTimeString {
    /**
     * Reused working calendar; each instance method that uses it first sets it to the current
     * time.
     */
    private final Calendar date = Calendar.getInstance();
    /**
     * Set by getNextReview as days, or by getDateType as a count in the chosen unit; it is 0 until
     * one of them runs.
     */
    private int revInterval;
    public RelativeTimeString() { }

    public int getRevInterval() {
        return revInterval;
    }

    public String getTimeAgo(Context context, String nextReviewDateString) {
        String returner;

        // Need a simple date formatting
        SimpleDateFormat formatter =
                new SimpleDateFormat("EEEE, MMMM d, yyyy", LocaleHandler.getCurrentLocale(context));

        date.setTimeInMillis(System.currentTimeMillis());

        // checking the string against a formatted date isn't fool-proof, but it's pretty close
        if (formatter.format(0).equals(nextReviewDateString)) {
            return context.getString(R.string.rtime_new_verses);
        }

        // Dates are compared as formatted day strings, so only the calendar day matters, not the
        // time of day.
        date.add(DAY_OF_YEAR,1);
        if (formatter.format(date.getTime()).equals(nextReviewDateString)) {
            return context.getString(R.string.rtime_tomorrow);
        }

        // Days 2 through 6 each move the calendar one more day ahead and report "in N days".
        int i = 2;
        while (i<7) {
            date.add(DAY_OF_YEAR, 1);
            if (formatter.format(date.getTime()).equals(nextReviewDateString)) {
                return String.format(LocaleHandler.getCurrentLocale(context), "%s %d %s",
                        context.getString(R.string.verse_in_cap), i, context.getString(R.string.verse_days));
            }

            i++;
        }

        // After the loop the calendar is seven days ahead, which is reported as one week.
        date.add(DAY_OF_YEAR, 1);
        if (formatter.format(date.getTime()).equals(nextReviewDateString)) {
            return context.getString(R.string.rtime_in_week);
        }

        // A more readable date - this is just EEEE, MMMM d, yyyy with the day of the week removed
        if(LocaleHandler.isLangSpanish(context)) {
            returner = nextReviewDateString.substring(
                    nextReviewDateString.indexOf(",") + 2,
                    nextReviewDateString.lastIndexOf(","));

            int spaceIndex = returner.indexOf(" ");

            returner = returner.substring(spaceIndex + 1) + " de " + returner.substring(0, spaceIndex);
        }
        else {
            returner = nextReviewDateString.substring(nextReviewDateString.indexOf(",")+2);
            returner = returner.substring(0, returner.indexOf(","));
        }

        return returner;
    }

    public long getNextReview(Context context, VerseObject vObj) {
        int knowCount = vObj.getKnowCount();
        int interval = vObj.getInterval();
        // Upper limit for the monthly growth; 30 days unless the preference holds another value.
        int maxInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_MAX_INTERVAL", 30);

        date.setTimeInMillis(System.currentTimeMillis());

        // Know counts 0 and 1 schedule a short retry in minutes and keep the interval. Count 2 and
        // locked verses wait the stored interval in days, also unchanged.
        if(knowCount == 0) { // New interval for "Haven't Started"
            date.add(MINUTE, 5);
            revInterval = interval;
        }
        else if(knowCount == 1) { // New interval for "Still Studying"
            date.add(MINUTE, 10);
            revInterval = interval;
        }
        else if(knowCount == 2) { // New interval for "Nailed It"
            date.add(DAY_OF_YEAR, interval);
            revInterval = interval;
        }
        else if(vObj.isLockInterval()) { // Verse intervals can be locked and won't change on I know or I don't know
            date.add(DAY_OF_YEAR, interval);
            revInterval = interval;
        }
        else { // New interval for "I know it"
            // Growth ladder for known verses. Under 7 days add 1 (3 → 4); under 21 add 7 (14 →
            // 21); under 30 jump to 30 (21 → 30); then add 30, capped at the maximum (with max 90:
            // 30 → 60 → 90). At or above the maximum the interval stays as it is.
            if(interval < 7) { // Increment days by 1 for six days
                int newInterval = interval+1;
                date.add(DAY_OF_YEAR, newInterval);
                revInterval = newInterval;
            } else if(interval < 21) { // Increment weeks by 1 for 14 days
                int newInterval = interval+7;
                date.add(DAY_OF_YEAR, newInterval);
                revInterval = newInterval;
            } else if(interval < 30) { // Change months from weeks to months at 21 days
                date.add(DAY_OF_YEAR, 30);
                revInterval = 30;
            } else if(interval < maxInterval) { // And then continuing from there on by months
                int newInterval = Math.min(interval+30, maxInterval);
                date.add(DAY_OF_YEAR, newInterval);
                revInterval = newInterval;
            } else {
                date.add(DAY_OF_YEAR, interval);
                revInterval = interval;
            }
        }
        date.add(SECOND, 5); // Making sure this gets updated to the future

        return date.getTimeInMillis();
    }

    public String getDateType(Context c, int interval) {
        String dateType;
        // Examples: 14 gives the weeks label with revInterval 2. 60 is not a multiple of 7 but is
        // of 30, giving the months label and 2. 210 matches 7 first and shows as 30 weeks. Values
        // of 1 or less get the singular day label.
        if(interval < 7) { // Days for less than a week
            dateType = c.getString(interval <= 1 ? R.string.rtime_day : R.string.rtime_days);
            revInterval = interval;
        } else if(interval % 7 == 0) { // Change days to weeks if divisble by 7
            int weeks = interval / 7;
            dateType = c.getString(weeks > 1 ? R.string.rtime_weeks : R.string.rtime_week);
            revInterval = weeks;
        } else if(interval % 30 == 0) { // Change weeks to months if divisible by 30
            int months = interval / 30;
            dateType = c.getString(months > 1 ? R.string.rtime_months : R.string.rtime_month);
            revInterval = months;
        } else {
            dateType = c.getString(R.string.rtime_days);
            revInterval = interval;
        }

        return dateType;
    }

    public static long getTimeUntilMidnight() {
        return todayMidnightMillis() - System.currentTimeMillis();
    }

    /**
     * Returns the start of tomorrow in local time: 00:00:00.000 of the next day.
     */
    public static long todayMidnightMillis() {
        Calendar revCal = Calendar.getInstance();
        revCal.add(DAY_OF_YEAR, 1);
        revCal.set(HOUR_OF_DAY, 0);
        revCal.set(MINUTE, 0);
        revCal.set(SECOND, 0);
        revCal.set(MILLISECOND, 0);

        return revCal.getTimeInMillis();
    }

    /**
     * Start of the current day in local time.
     */
    public static long yestMidnightMillis() {
        Calendar revCal = Calendar.getInstance();
        revCal.set(HOUR_OF_DAY, 0);
        revCal.set(MINUTE, 0);
        revCal.set(SECOND, 0);
        revCal.set(MILLISECOND, 0);

        return revCal.getTimeInMillis();
    }

    public static boolean isTimeBetweenNowAndMidnight(long triggerTime) {
        long nowTime = System.currentTimeMillis();
        long todayMidnight = todayMidnightMillis();

        // Both bounds are exclusive, so a trigger exactly at now or at that midnight returns
        // false.
        return nowTime < triggerTime && triggerTime < todayMidnight;
    }

    public static String getXTimeAgoString(Context context, long dueTime) {
        // A zero due time yields an empty string.
        if (dueTime == 0)
            return "";

        String xAgoString;
        long delta = dueTime - System.currentTimeMillis();

        // Applied first so the resource strings below come in the chosen app language.
        LocaleHandler.setAppLocale(context);

        if (delta <= 0) {
            xAgoString = context.getString(R.string.verse_due_now);
        }
        else if (delta<=TimeUnit.MINUTES.toMillis(1)) {
            // Within one minute the relative text is given in seconds; up to seven days it uses
            // minute granularity with abbreviated weekdays.
            xAgoString = DateUtils.getRelativeTimeSpanString(dueTime, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
        }
        else if (delta <= TimeUnit.DAYS.toMillis(7)) {
            xAgoString = DateUtils.getRelativeTimeSpanString(dueTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_WEEKDAY).toString();
        }
        else {
            // Beyond a week, days are rounded up: 7.2 days of delta becomes "in 8 days" (with the
            // localized words).
            xAgoString = context.getString(R.string.verse_in) + " " + (int) Math.ceil((double) delta/ TimeUnit.DAYS.toMillis(1)) + " " + context.getString(R.string.verse_days);
        }

        // Spanish output is lowercased, and "dentro de" is shortened to "en".
        return LocaleHandler.isLangSpanish(context) ? xAgoString.toLowerCase().replace("dentro de", "en") : xAgoString;
    }
}
