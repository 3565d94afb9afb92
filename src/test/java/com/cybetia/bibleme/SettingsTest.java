/*
 * Robolectric tests open SettingsActivity, fire preference click and change listeners directly,
 * answer the dialogs, pickers and permission requests that follow, and check what lands in default
 * SharedPreferences, the verse and tag tables, started services and activities, files and toasts.
 * open() sets the activity field that click, choose and answerStoragePermission read, so each test
 * calls open() before using them. Document pickers, Drive sign-in and permission answers are
 * simulated by reading the request the activity queued and calling its onActivityResult or
 * onRequestPermissionsResult with a chosen result. Posted work is run with idle or idleFor before
 * results are read.
 */
package com.cybetia.bibleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.drive.CreateFileStandInActivity;
import com.google.android.gms.drive.OpenFileStandInActivity;

import databases.DataSourceElse;
import databases.DataSourceVerse;
import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zensavik.NotificationAlarmService;
import zensavik.ReminderAlarmService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One day in milliseconds, used to space the seeded verses' added and review dates.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced on each open(); the helpers act on the most recently opened settings screen.
     */
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Builds a new screen each time, so a reopen shows summaries and dialog values read from what
     * was stored before.
     */
    private SettingsActivity open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the preference's click listener directly instead of tapping a list row, idles, and
     * returns the latest dialog, which is the one the listener showed if it showed any.
     */
    private Dialog click(String key) {
        Preference p = activity.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A ListPreference choice as the list dialog makes it: the listener decides whether it is stored. */
    private void choose(String key, String value) {
        ListPreference p = (ListPreference) activity.findPreference(key);
        // As the framework does, the value is stored only when the listener returns true; a
        // listener that returns false and stores the value itself later leaves the old value in
        // place meanwhile.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) p.setValue(value);
        idle();
    }

    /**
     * Clicks the positive button on either an AppCompat or a framework AlertDialog;
     * DatePickerDialog and TimePickerDialog extend the framework class, so the same helper
     * confirms them.
     */
    private static void yes(Dialog dialog) {
        int which = DialogInterface.BUTTON_POSITIVE;
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    /**
     * Reads the text of the latest toast through its view, which these toasts build as a TextView.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Book is always 43 and only tbook differs, so the tests tell verses apart by tbook; tag1 may
     * be null for an untagged verse, and the review date is one day after the added date.
     */
    static VerseObject verse(String tbook, int chapter, int from, int to, String body, String tag, long added) {
        VerseObject v = new VerseObject();
        v.setBook(43);
        v.setTbook(tbook);
        v.setChapter(chapter);
        v.setVfrom(from);
        v.setVto(to);
        v.setBody(body);
        v.setTranslation("KJV");
        v.setTag1(tag);
        v.setTag3("A|Y");
        v.setInterval(1);
        v.setKnowCount(1);
        v.setDateAdded(added);
        v.setDateReview(added + DAY);
        DataSourceVerse dsv = new DataSourceVerse(RuntimeEnvironment.getApplication());
        v = dsv.insertVerse(v);
        dsv.close();
        return v;
    }

    /**
     * Reloads every stored verse sorted by date added, so each check sees the table as the
     * activity left it.
     */
    private List<VerseObject> verses() {
        DataSourceVerse dsv = new DataSourceVerse(app);
        List<VerseObject> list = dsv.loadVerses(DataSourceVerse.SORT_DATE_ADDED, false, false);
        dsv.close();
        return list;
    }

    /** Runs a restart handler, which ends the process after scheduling the restart, with exit blocked. */
    private static void answerYesToRestart(Dialog dialog) {
        // The current security manager is kept so it can be put back once the restart handler has
        // run.
        SecurityManager old = System.getSecurityManager();
        // allowed by -Djava.security.manager=allow in surefire's argLine
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks allow everything, so the only action blocked is ending the
            // process.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            // The exit status is carried in the exception, which the catch below takes as proof
            // that the handler tried to end the process.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            yes(dialog);
            // Reached only if the handler returned normally, which means it never ended the
            // process.
            fail("the app did not end its process");
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so the tests that follow run without the blocking manager.
            System.setSecurityManager(old);
        }
    }

    /** J22: theme and language are saved by the restart dialog and take effect in the restarted app. */
    @Test
    public void themeAndLanguageAppliedAfterRestart() {
        // Changing the language changes the JVM default locale, so it is saved here and restored
        // in finally for later tests.
        Locale before = Locale.getDefault();
        try {
            open();
            choose("PREF_APP_THEME", "1");
            assertEquals("0", prefs.getString("PREF_APP_THEME", "0"));   // nothing stored before yes
            answerYesToRestart(ShadowDialog.getLatestDialog());
            assertEquals("1", prefs.getString("PREF_APP_THEME", null));
            // The restart goes through SplashActivity with FLAG_ACTIVITY_CLEAR_TASK, so the old
            // task is dropped.
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            BadgeActivity badges = Robolectric.buildActivity(BadgeActivity.class).setup().get();
            TypedValue light = new TypedValue();
            // A newly built activity takes the stored theme; isLightTheme resolving to 0, that is
            // false, shows that theme "1" is dark.
            badges.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
            assertEquals(0, light.data);

            // A nonzero library version is stored first so the check below can see the language
            // change reset it to 0.
            prefs.edit().putInt("LIBRARY_VERSION", 4).commit();
            choose("PREF_APP_LOCALE", "es");
            answerYesToRestart(ShadowDialog.getLatestDialog());
            assertEquals("es", prefs.getString("PREF_APP_LOCALE", null));
            // Switching to Spanish also sets the default translation to RVR1960.
            assertEquals("RVR1960", prefs.getString("PREF_DEFAULT_TRANSLATION", null));
            assertEquals(0, prefs.getInt("LIBRARY_VERSION", -1));
            open();
            // A reopened screen reads the new locale, so the version summary now begins "Versión
            // ".
            assertTrue(activity.findPreference("versionPref").getSummary().toString().startsWith("Versión "));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** J23: font size, max interval, threshold and error timer dialogs store what the other screens read. */
    @Test
    public void reviewAndListOptionsStored() {
        open();
        Dialog d = click("PREF_FONT_SIZE");
        TextView size = d.findViewById(R.id.settings_number_value);
        // The font size dialog opens at 18 and the plus button raises it to 19.
        assertEquals("18", size.getText().toString());
        d.findViewById(R.id.settings_number_plus).performClick();
        yes(d);
        assertEquals(19, prefs.getInt("PREF_FONT_SIZE", 0));

        d = click("PREF_MAX_INTERVAL");
        ((EditText) d.findViewById(R.id.settings_minterval_number)).setText("6");
        ((android.widget.Spinner) d.findViewById(R.id.settings_minterval_day)).setSelection(0);
        yes(d);
        assertEquals(42, prefs.getInt("PREF_MAX_INTERVAL", 0));

        d = click("PREF_REV_THRESHOLD");
        ((SeekBar) d.findViewById(R.id.settings_seekbar)).setProgress(75);
        // The seekbar label follows the progress as a percentage.
        assertEquals("75%", ((TextView) d.findViewById(R.id.settings_seekbar_value)).getText().toString());
        yes(d);
        assertEquals(75, prefs.getInt("PREF_REV_THRESHOLD", 0));

        d = click("PREF_TIMER_ERROR");
        ((SeekBar) d.findViewById(R.id.settings_seekbar)).setProgress(0);
        // A timer of 0 is labelled "Disabled" and stored as 0.
        assertEquals("Disabled", ((TextView) d.findViewById(R.id.settings_seekbar_value)).getText().toString());
        yes(d);
        assertEquals(0, prefs.getInt("PREF_TIMER_ERROR", -1));

        d = click("PREF_CUSTOM_CHARACTER_SET");
        ((EditText) d.findViewById(R.id.settings_custom_character_set_pattern)).setText("ä ö, ß!");
        yes(d);
        // Only the letters are kept from the pattern: spaces, the comma and the exclamation mark
        // are dropped, leaving "äöß".
        assertEquals("äöß", prefs.getString("PREF_CUSTOM_CHARACTER_SET", null));
    }

    /** J23 rules: weeks in multiples of 4 become months; under 4 weeks or 1 month is refused. */
    @Test
    public void maxIntervalWeeksAndMonths() {
        open();
        // Each case is number, spinner position (0 weeks, 1 months) and expected stored days: 8
        // weeks is 2 months, so 60; 3 weeks is refused and 60 stays; 3 months is 90; an empty
        // number is refused and 90 stays.
        String[][] cases = {{"8", "0", "60"}, {"3", "0", "60"}, {"3", "1", "90"}, {"", "1", "90"}};
        for (String[] c : cases) {
            Dialog d = click("PREF_MAX_INTERVAL");
            ((EditText) d.findViewById(R.id.settings_minterval_number)).setText(c[0]);
            ((android.widget.Spinner) d.findViewById(R.id.settings_minterval_day)).setSelection(Integer.parseInt(c[1]));
            yes(d);
            assertEquals(Arrays.toString(c), Integer.parseInt(c[2]), prefs.getInt("PREF_MAX_INTERVAL", 0));
        }
        // The toast left is the refusal from the last case.
        assertEquals(app.getString(R.string.settings_activity_small_interval), toast());
        // 90 days reopen as 3 months
        Dialog d = click("PREF_MAX_INTERVAL");
        // A stored 90 days is shown back as 3 in the number field, with months being 30 days.
        assertEquals("3", ((EditText) d.findViewById(R.id.settings_minterval_number)).getText().toString());
    }

    /** J24: notification choice restarts or stops the alarms; the reminder dialog stores days and times. */
    @Test
    public void notificationsAndReminderDialog() {
        open();
        choose("PREF_NOTIFIC_SETTINGS", "1");
        // A second of clock lets the notification service start, which may be posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("1", prefs.getString("PREF_NOTIFIC_SETTINGS", null));
        assertEquals(NotificationAlarmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        choose("PREF_NOTIFIC_SETTINGS", "0");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Choosing "0" starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        Dialog d = click("PREF_REMINDER_SETTINGS");
        CheckBox monday = d.findViewById(R.id.setting_reminder_day_2);
        assertTrue(((CheckBox) d.findViewById(R.id.setting_reminder_day_1)).isChecked());   // Sunday on by default
        assertFalse(monday.isChecked());
        // Each day row has its own time, with 6:00PM as the default for Monday.
        assertEquals("@ 6:00PM", ((TextView) d.findViewById(R.id.setting_reminder_time_2)).getText().toString());
        monday.setChecked(true);
        ((CheckBox) d.findViewById(R.id.setting_reminder_due)).setChecked(true);
        d.findViewById(R.id.setting_reminder_time_2).performClick();
        idle();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker is a framework dialog; 7 hours and 5 minutes come back in the row as "@
        // 7:05AM".
        picker.updateTime(7, 5);
        yes(picker);
        assertEquals("@ 7:05AM", ((TextView) d.findViewById(R.id.setting_reminder_time_2)).getText().toString());
        yes(d);
        assertTrue(prefs.getBoolean("PREF_REMINDER_DAYS_2", false));
        assertTrue(prefs.getBoolean("PREF_REMINDER_DUE", false));
        assertEquals(7, prefs.getInt("PREF_REMINDER_TIME_H_2", 0));
        assertEquals(5, prefs.getInt("PREF_REMINDER_TIME_M_2", 0));
        // Saving with reminders on starts the reminder alarm service.
        assertEquals(ReminderAlarmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // reminders turned off: nothing started
        d = click("PREF_REMINDER_SETTINGS");
        ((CheckBox) d.findViewById(R.id.setting_reminder_enabled)).setChecked(false);
        yes(d);
        // With reminders switched off, saving stores false and starts no service.
        assertFalse(prefs.getBoolean("PREF_REMINDER_SETTINGS", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private View tagRow(Dialog tags, String name) {
        // Takes the first row's title, climbs two parents to the container of all rows, and scans
        // each row's title for the wanted name.
        ViewGroup rows = (ViewGroup) ((ViewGroup) tags.findViewById(R.id.tag_title).getParent().getParent());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tag_title)).getText().toString())) return row;
        }
        // An AssertionError rather than null, so a missing tag fails the test at the lookup.
        throw new AssertionError("no tag row " + name);
    }

    /** J25: renaming a tag renames it on its verses; recolouring and deleting reach the tables. */
    @Test
    public void tagEditorRenameRecolourDelete() {
        DataSourceElse dse = new DataSourceElse(app);
        TagObject work = new TagObject();
        work.setName("Work");
        work.setColor("#FF112233");
        // The tag is stored in the tag table and, through tag1, on one verse, so a rename can be
        // checked in both places.
        dse.insertTag(work);
        dse.close();
        verse("John", 3, 16, 16, "For God so loved", "Work", System.currentTimeMillis());
        open();

        Dialog tags = click("tagPref");
        tagRow(tags, "Work").findViewById(R.id.tag_title).performClick();
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        // The rename dialog is searched for its first EditText, since the tests have no id for it.
        find(edit.getWindow().getDecorView(), EditText.class).setText("Study");
        yes(edit);
        // The new name reaches the verse's tag1 as well as the tag table.
        assertEquals("Study", verses().get(0).getTag1());

        // The row lookups below use whatever dialog is latest after the rename, which has to be
        // the tag list again.
        tags = ShadowDialog.getLatestDialog();
        tagRow(tags, "Study").findViewById(R.id.tag_color).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The colour picker's first child group holds the swatches.
        ViewGroup swatches = (ViewGroup) find(picker.getWindow().getDecorView(), ColorPickerView.class).getChildAt(0);
        swatches.getChildAt(1).performClick();   // the first hue: red
        yes(picker);
        dse = new DataSourceElse(app);
        // The picked colour is stored as an ARGB hex string for the tag.
        assertEquals("#FFFF0000", dse.loadColor("Study"));
        dse.close();

        tags = ShadowDialog.getLatestDialog();
        tagRow(tags, "Study").findViewById(R.id.tag_delete).performClick();
        idle();
        // Deleting the tag clears it from its verse and removes it from the tag table.
        assertNull(verses().get(0).getTag1());
        dse = new DataSourceElse(app);
        assertFalse(dse.existsTag("Study"));
        dse.close();
    }

    /** J26: a backup written through the document picker, then restored with "only after a date". */
    @Test
    public void backupThenRestoreOnlyAfterDate() throws Exception {
        long now = System.currentTimeMillis();
        // Genesis, tagged Old, was added ten days ago and John, tagged New, one day ago; the
        // restore date below falls between them.
        verse("Genesis", 1, 1, 1, "In the beginning", "Old", now - 10 * DAY);
        verse("John", 3, 16, 16, "For God so loved", "New", now - DAY);
        open();

        Dialog d = click("backupPref");
        yes(d);
        IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The suggested file name ends in .bak.
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".bak"));
        // the document the picker hands back, kept in a file here
        File file = new File(app.getCacheDir(), "mine.bak");
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Amine.bak");
        // Writes to the document's content URI go into the cache file, so its length shows whether
        // anything was written.
        shadowOf(app.getContentResolver()).registerOutputStream(doc, new FileOutputStream(file));
        // The picker's answer is given by calling onActivityResult directly with the chosen
        // document.
        activity.onActivityResult(create.requestCode, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(app.getString(R.string.settings_activity_backup_success), toast());
        assertTrue(file.length() > 0);

        // Added after the backup, so a restore that replaces the table removes it.
        verse("Psalms", 23, 1, 1, "The Lord is my shepherd", null, now);
        d = click("restorePref");
        d.findViewById(R.id.settings_restore_name).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(app.getContentResolver()).registerInputStream(doc, new FileInputStream(file));
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(doc));
        // The field shows the document id decoded from the URI, "%3A" becoming ":".
        assertEquals("primary:mine.bak", ((TextView) d.findViewById(R.id.settings_restore_name)).getText().toString());
        ((CheckBox) d.findViewById(R.id.settings_restore_date_after)).setChecked(true);
        d.findViewById(R.id.settings_restore_date).performClick();
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar fiveDaysAgo = Calendar.getInstance();
        fiveDaysAgo.setTimeInMillis(now - 5 * DAY);
        // Only verses added after five days ago are restored: John from one day ago qualifies,
        // Genesis from ten days ago does not.
        datePicker.updateDate(fiveDaysAgo.get(Calendar.YEAR), fiveDaysAgo.get(Calendar.MONTH), fiveDaysAgo.get(Calendar.DAY_OF_MONTH));
        yes(datePicker);
        yes(d);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.settings_activity_delete_all_warning),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        yes(confirm);
        assertEquals(app.getString(R.string.settings_activity_restore_success), toast());

        List<VerseObject> restored = verses();
        assertEquals(1, restored.size());
        assertEquals("John", restored.get(0).getTbook());
        DataSourceElse dse = new DataSourceElse(app);
        assertTrue(dse.existsTag("New"));
        // Only the tags of the restored verses come back, so New exists and Old does not.
        assertFalse(dse.existsTag("Old"));
        dse.close();
    }

    /** J26 rules: redistributing puts N verses per day from today, a passage counting all its verses. */
    @Test
    public void redistributeReviewDates() {
        long now = System.currentTimeMillis();
        // Review dates are one day after added: A was due three days ago, B two days ago as a
        // three-verse passage, C one day ago.
        verse("A", 1, 1, 1, "a", null, now - 4 * DAY);
        verse("B", 1, 1, 3, "b", null, now - 3 * DAY);
        verse("C", 1, 1, 1, "c", null, now - 2 * DAY);
        // D is due six days ahead, so the past-due option leaves it out.
        long notDue = verse("D", 1, 1, 1, "d", null, now + 5 * DAY).getDateReview();   // not past due
        open();

        Dialog d = click("reviewDateRedistributePref");
        ((EditText) d.findViewById(R.id.settings_rev_red_number)).setText("0");
        yes(d);
        assertEquals(app.getString(R.string.settings_activity_rev_red_greater_zero),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A count of 0 shows an error dialog and leaves the input dialog open.
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.settings_rev_red_number)).setText("2");
        ((CheckBox) d.findViewById(R.id.settings_rev_red_past_due)).setChecked(true);
        yes(d);
        // The second confirmation runs the redistribution.
        yes(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.settings_activity_rev_red_success), toast());

        Calendar today = Calendar.getInstance();
        for (VerseObject v : verses()) {
            if (v.getTbook().equals("D")) {
                assertEquals(notDue, v.getDateReview());   // left untouched
                continue;
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(v.getDateReview());
            // Both dates are compared at noon and rounded, so a daylight-saving hour or the
            // leftover seconds do not change the day count.
            int days = (int) Math.round((dayStart(c) - dayStart(today)) / (double) DAY);
            // At 2 per day, A takes one of today's slots and B, counting three verses, uses up the
            // rest, so C lands tomorrow.
            int expected = v.getTbook().equals("C") ? 1 : 0;
            assertEquals(v.getTbook(), expected, days);
        }
    }

    /**
     * Moves to noon of the same day, keeping seconds and milliseconds; differences are rounded to
     * whole days afterwards.
     */
    private static long dayStart(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 12);
        d.set(Calendar.MINUTE, 0);
        return d.getTimeInMillis();
    }

    /**
     * Answers the storage request the activity made last, as the system does: it asks the user only
     * for a permission the manifest requests at this SDK level, and refuses any other at once.
     */
    private void answerStoragePermission(boolean allow) throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity must ask for exactly WRITE_EXTERNAL_STORAGE.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // A permission the manifest does not declare at this SDK level is refused even when allow
        // is true.
        boolean granted = allow && Arrays.asList(declared).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded on the application before the callback so any permission check
        // inside the handler sees it.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** J27: the CSV export writes one line per verse once the storage permission is allowed, none when denied. */
    @Test
    public void csvExport() throws Exception {
        long now = System.currentTimeMillis();
        // The commas in John's body and the quotes in the Psalms body test CSV quoting.
        verse("John", 3, 16, 17, "For God so loved the world, that he gave", "Faith", now);
        verse("Psalms", 23, 1, 1, "The \"Lord\" is my shepherd", null, now - DAY);
        open();

        Dialog d = click("csvBackupPref");
        assertEquals(app.getString(R.string.export_location_caption),
                ((TextView) d.findViewById(R.id.settings_backup_file_caption)).getText().toString());
        ((EditText) d.findViewById(R.id.settings_backup_name)).setText("verses");
        yes(d);
        File csv = new File(Environment.getExternalStorageDirectory(), "BibleMe/verses.csv");
        answerStoragePermission(false);
        assertEquals(app.getString(R.string.settings_activity_write_denied), toast());
        // After the refusal no file is written.
        assertFalse(csv.exists());

        d = click("csvBackupPref");
        ((EditText) d.findViewById(R.id.settings_backup_name)).setText("verses");
        yes(d);
        answerStoragePermission(true);
        assertEquals(app.getString(R.string.settings_activity_export_success), toast());
        List<String> lines = Files.readAllLines(csv.toPath());
        // Each line holds the reference, translation, quoted body with inner quotes doubled, tag
        // and an empty last field; the newer verse comes first.
        assertEquals(Arrays.asList(
                "John 3:16-17,KJV,\"For God so loved the world, that he gave\",Faith,",
                "Psalms 23:1,KJV,\"The \"\"Lord\"\" is my shepherd\",,"), lines);
    }

    /** J28: a Drive backup through the stand-in Drive, then a restore of it. */
    @Test
    public void driveBackupThenRestore() throws Exception {
        long now = System.currentTimeMillis();
        verse("John", 3, 16, 16, "For God so loved", null, now);
        open();

        // Backing up asks for sign-in first, by an activity started for a result.
        yes(click("backupDrivePref"));
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(signIn);
        // A null data intent with RESULT_OK is enough for the activity to go on.
        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, null);   // as the host answers
        idle();
        IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CreateFileStandInActivity.class.getName(), create.intent.getComponent().getClassName());
        // The create activity is built from the queued intent so its buttons can be pressed.
        Activity creator = Robolectric.buildActivity(CreateFileStandInActivity.class, create.intent).setup().get();
        ViewGroup buttons = (ViewGroup) find(creator.getWindow().getDecorView(), Button.class).getParent();
        buttons.getChildAt(1).performClick();   // save
        // The creator's own result code is passed back to the settings screen.
        activity.onActivityResult(create.requestCode, shadowOf(creator).getResultCode(), null);
        assertEquals(app.getString(R.string.settings_activity_backup_success), toast());

        verse("Psalms", 23, 1, 1, "The Lord is my shepherd", null, now);
        click("restoreDrivePref");
        // The Drive restore asks for storage permission before sign-in.
        answerStoragePermission(true);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, null);
        idle();
        IntentForResult openFile = shadowOf(activity).getNextStartedActivityForResult();
        Activity opener = Robolectric.buildActivity(OpenFileStandInActivity.class, openFile.intent).setup().get();
        ListView files = find(opener.getWindow().getDecorView(), ListView.class);
        assertEquals(1, files.getAdapter().getCount());
        // The saved file is named "bibleme-" plus twelve digits and ".bak".
        assertTrue(files.getAdapter().getItem(0).toString().matches("bibleme-\\d{12}\\.bak"));
        files.performItemClick(null, 0, 0);
        // The opener's result code and intent, holding the picked file, are passed back to the
        // settings screen.
        activity.onActivityResult(openFile.requestCode, shadowOf(opener).getResultCode(), shadowOf(opener).getResultIntent());
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.settings_activity_restore_drive_file),
                ((TextView) d.findViewById(R.id.settings_restore_name)).getText().toString());
        yes(d);
        // The second dialog is the delete-all confirmation, as in the local restore.
        yes(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.settings_activity_restore_success), toast());
        List<VerseObject> restored = verses();
        assertEquals(1, restored.size());
        // The Psalms verse added after the backup is gone; only the backed-up John remains.
        assertEquals("John", restored.get(0).getTbook());
    }

    /** The first view of the type under root, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Unlike findText, the root is checked before its children, so the outermost match wins;
        // null when none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** J29: version, licences, FAQ screen whose titles open their answers. */
    @Test
    public void aboutAndFaq() {
        open();
        assertEquals("Version 1.0", activity.findPreference("versionPref").getSummary().toString());
        Dialog licences = click("licensePref");
        ListView list = licences.findViewById(R.id.settings_about_lv);
        // The licences list has 8 entries.
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 5, 5);
        // Tapping the sixth entry starts a view of that library's project address.
        assertEquals("https://github.com/square/okhttp", shadowOf(activity).getNextStartedActivity().getDataString());

        click("faqPref");
        // The FAQ preference starts FAQActivity, which is built from the started intent.
        Intent faq = shadowOf(activity).getNextStartedActivity();
        FAQActivity faqActivity = Robolectric.buildActivity(FAQActivity.class, faq).setup().get();
        View body = faqActivity.findViewById(R.id.faq_review_body_5);
        assertEquals(View.GONE, body.getVisibility());
        faqActivity.findViewById(R.id.faq_review_title_5).performClick();
        // Each answer stays hidden until its title is tapped.
        assertEquals(View.VISIBLE, body.getVisibility());
    }
}
