/*
 * Drives the verse list, review list, add, import, tag and edit screens under Robolectric, and
 * checks both what the screens show and what the verse and tag tables then hold. Tests seed rows
 * through DataSourceVerse and DataSourceElse, build activities, and act on their views, menus and
 * dialogs. They then read the results back through the same data sources. Navigation is checked
 * through the intents the activity shadow records, and a test builds the next activity from that
 * intent itself when it needs it. Dialog clicks and list refreshes are posted to the main looper,
 * and imports finish on other threads, so each action is followed by idle, settle or await before
 * asserting.
 */
package com.cybetia.bibleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import customadapters.TabOneRecycler;
import databases.DataSourceElse;
import databases.DataSourceVerse;
import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GatewayServer;

/** The verse screens (issue 4): list, multi-select, review list, start icon, add, import, tags, edit. */
@RunWith(RobolectricTestRunner.class)
public class VerseScreensTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to place due dates before or after now.
     */
    private static final long DAY = 86400000L;
    /**
     * The test application context; every data source helper opens its database through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs only the tasks already due on the paused main looper, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed work run (the list's refresh after an action, layout frames). */
    private static void settle() {
        // Moving the looper clock forward one second also runs work posted with a delay inside
        // that second, which plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles the main looper until the condition holds (AsyncTasks work on real threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 400 times with a 25 ms sleep, so it gives up after about ten seconds;
        // idling each round lets results posted back from worker threads reach the views.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checks the condition once more after the loop, so a timeout fails with a message instead
        // of passing silently.
        assertTrue("timed out", condition.call());
    }

    /**
     * Inserts a row with chapter fixed at 3, a one-verse range (vto equals vfrom) and KJV, so list
     * rows read like "John 3:16"; returns the generated row id.
     */
    private long insert(int book, String tbook, int from, int interval, int knowCount, long dateReview) {
        VerseObject v = new VerseObject();
        v.setBook(book);
        v.setTbook(tbook);
        v.setChapter(3);
        v.setVfrom(from);
        v.setVto(from);
        v.setBody("body of " + tbook);
        v.setTranslation("KJV");
        v.setInterval(interval);
        v.setKnowCount(knowCount);
        v.setDateReview(dateReview);
        // Each helper opens and closes its own data source, so no connection stays open while
        // activities act on the database.
        DataSourceVerse dsv = new DataSourceVerse(app);
        long id = dsv.insertVerse(v).getId();
        dsv.close();
        return id;
    }

    /**
     * Returns whatever loadOneVerse gives; the delete tests expect null for a removed id.
     */
    private VerseObject load(long id) {
        DataSourceVerse dsv = new DataSourceVerse(app);
        VerseObject v = dsv.loadOneVerse(id);
        dsv.close();
        return v;
    }

    private List<VerseObject> all() {
        DataSourceVerse dsv = new DataSourceVerse(app);
        // Biblical order with both flags false, so tests can index rows by book order: Genesis,
        // then John, then Romans.
        List<VerseObject> list = dsv.loadVerses(DataSourceVerse.SORT_BIBLICALLY, false, false);
        dsv.close();
        return list;
    }

    /**
     * Casts to the androidx AlertDialog, so a framework dialog shown last would throw
     * ClassCastException here.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** AlertDialog delivers button clicks through the main looper. */
    private static void positive(Dialog dialog) {
        // Handles both dialog classes because the screens show both androidx and framework
        // AlertDialogs; the idle afterwards delivers the posted click.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view, so it only works on dialogs built with a plain message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * unit is the spinner_frequency position: 0 days, 1 weeks, 2 months, as the interval cases
     * below bear out.
     */
    private static void fill(Activity a, String reference, String body, String interval, int unit) {
        ((EditText) a.findViewById(R.id.add_verse_reference)).setText(reference);
        ((EditText) a.findViewById(R.id.add_verse_body)).setText(body);
        ((EditText) a.findViewById(R.id.add_verse_interval)).setText(interval);
        ((Spinner) a.findViewById(R.id.spinner_frequency)).setSelection(unit);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads only attached children, and skips views without textId, so a list that mixes headers
     * and rows can be read one view type at a time.
     */
    private static List<String> rows(RecyclerView rv, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(textId);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static Menu menu(Activity a, int toolbarId) {
        return ((Toolbar) a.findViewById(toolbarId)).getMenu();
    }

    /** The contextual bar the list's long press started (TabOneRecycler keeps it private). */
    private static Menu actionMenu(VerseActivity a) throws Exception {
        // The field is private, so reflection opens it to reach the contextual menu.
        Field field = TabOneRecycler.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        // Reads the field from the adapter on verse_rv1; it is null, and getMenu throws, until a
        // long press has started the action mode.
        return ((ActionMode) field.get(((RecyclerView) a.findViewById(R.id.verse_rv1)).getAdapter())).getMenu();
    }

    private static void click(ListView list, int position) {
        // Builds a fresh row view from the adapter and passes the position as the id, so the click
        // works even when the dialog list has no laid-out children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static View byDescription(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions, not visible text; found.get(0) throws when nothing
        // matches.
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // navigation in order; if nothing was started, the null intent ends in a
        // NullPointerException.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The editor reads the verse id from the "ID" long extra.
     */
    private EditVerseActivity edit(long id) {
        return Robolectric.buildActivity(EditVerseActivity.class,
                new Intent(app, EditVerseActivity.class).putExtra("ID", id)).setup().get();
    }

    private VerseActivity reviewTab() {
        // VERSE_START_PAGE set to TAB_REVIEW opens the activity on the review list instead of the
        // verse list.
        VerseActivity verses = Robolectric.buildActivity(VerseActivity.class, new Intent(app, VerseActivity.class)
                .putExtra(VerseActivity.VERSE_START_PAGE, VerseActivity.TAB_REVIEW)).setup().get();
        idle();
        return verses;
    }

    /** J8 + J4: the add button opens the add screen; the verse is saved with its reference,
     *  interval, lock and favourite, listed, and a tap on it opens the editor. */
    @Test
    public void addVerseShowsInListAndTapOpensTheEditor() {
        VerseActivity verses = Robolectric.buildActivity(VerseActivity.class).setup().get();
        byDescription(verses, "Add a verse").performClick();
        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class, next(verses, AddVerseActivity.class)).setup().get();
        // "2" with unit 1 (weeks) is stored as 14 days.
        fill(add, "John 3:16-17", "For God so loved the world", "2", 1);
        // The saved interval is expected locked after this click, as the isLockInterval check
        // below shows.
        add.findViewById(R.id.add_verse_unlock).performClick();
        menu(add, R.id.add_verse_toolbar).performIdentifierAction(R.id.add_verse_item_favorite_outline, 0);
        add.findViewById(R.id.add_verse_fab_save).performClick();
        assertTrue(add.isFinishing());

        VerseObject v = all().get(0);
        // The book is stored as number 43 with a lowercased name, while the list row shows it
        // capitalised with an en dash between the verses.
        assertEquals("43 john 3:16-17 KJV For God so loved the world", v.getBook() + " " + v.getTbook() + " "
                + v.getChapter() + ":" + v.getVfrom() + "-" + v.getVto() + " " + v.getTranslation() + " " + v.getBody());
        assertEquals(14, v.getInterval());
        assertTrue(v.isLockInterval() && v.isFavorite());

        // A new activity is built so that its list loads the saved row from the database.
        verses = Robolectric.buildActivity(VerseActivity.class).setup().get();
        idle();
        RecyclerView rv = verses.findViewById(R.id.verse_rv1);
        assertEquals("[John 3:16–17]", rows(rv, R.id.verse_book).toString());
        assertEquals("[2 weeks]", rows(rv, R.id.verse_interval).toString());
        // Tapping a row opens the editor with that row's id.
        rv.getChildAt(0).performClick();
        assertEquals(v.getId(), next(verses, EditVerseActivity.class).getLongExtra("ID", -1));
    }

    /** J4: sort orders (remembered, also after a configuration change), archived view, search. */
    @Test
    public void verseListSortsShowsArchivedAndFilters() {
        // Remembering the sort is what lets the alphabetical choice survive the recreate below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_REMEMBER_SORT", true).commit();
        insert(43, "John", 16, 1, 3, 0);
        insert(44, "Acts", 1, 1, 3, 0);
        // Romans is archived, so only the archived view should list it.
        long archived = insert(45, "Romans", 28, 1, 3, 0);
        DataSourceVerse dsv = new DataSourceVerse(app);
        dsv.updateArchived(archived, true);
        dsv.close();

        ActivityController<VerseActivity> controller = Robolectric.buildActivity(VerseActivity.class).setup();
        VerseActivity verses = controller.get();
        idle();
        // The default order follows the book numbers, 43 before 44, and the archived Romans is
        // hidden.
        assertEquals("[John 3:16, Acts 3:1]", rows(verses.findViewById(R.id.verse_rv1), R.id.verse_book).toString());
        Menu menu = menu(verses, R.id.verse_toolbar);
        menu.performIdentifierAction(R.id.menuSortAlpha, 0);
        idle();
        assertEquals("[Acts 3:1, John 3:16]", rows(verses.findViewById(R.id.verse_rv1), R.id.verse_book).toString());
        // The alphabetical choice is stored as 1 under PREF_SORT_OPTION.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(VerseActivity.PREF_SORT_OPTION, -1));
        // The first toggle shows only archived verses.
        menu.performIdentifierAction(R.id.menuSortArchive, 0);
        idle();
        assertEquals("[Romans 3:28]", rows(verses.findViewById(R.id.verse_rv1), R.id.verse_book).toString());
        // Toggling again returns to the active verses before searching.
        menu.performIdentifierAction(R.id.menuSortArchive, 0);
        idle();
        ((SearchView) menu.findItem(R.id.verse_menu_search).getActionView()).setQuery("joh", false);
        idle();
        assertEquals("[John 3:16]", rows(verses.findViewById(R.id.verse_rv1), R.id.verse_book).toString());

        // recreate simulates a configuration change; the sort comes back from the preference, and
        // the earlier "joh" filter no longer applies, since both active rows return.
        verses = controller.recreate().get();
        idle();
        menu = menu(verses, R.id.verse_toolbar);
        assertTrue(menu.findItem(R.id.menuSortAlpha).isChecked());
        RecyclerView rv = verses.findViewById(R.id.verse_rv1);
        assertEquals("[Acts 3:1, John 3:16]", rows(rv, R.id.verse_book).toString());
        ((SearchView) menu.findItem(R.id.verse_menu_search).getActionView()).setQuery("act", false);
        idle();
        assertEquals("[Acts 3:1]", rows(rv, R.id.verse_book).toString());
    }

    /** J8: the four error cases, and the format hint from the third reference error on. */
    @Test
    public void addScreenErrorCases() {
        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class).setup().get();
        View save = add.findViewById(R.id.add_verse_fab_save);
        // Each case holds the reference, body, interval and the string resource name of the
        // expected message: a blank body, an unknown book, a zero interval and a body of
        // punctuation only.
        String[][] cases = {{"John 3:16", "   ", "1", "add_verse_save_message"}, {"Jhn 3:16", "text", "1", "add_verse_ref_message_1"},
                {"John 3:16", "text", "0", "add_verse_interval_message"}, {"John 3:16", "!? ...", "1", "add_verse_body_message"}};
        for (String[] c : cases) {
            fill(add, c[0], c[1], c[2], 0);
            save.performClick();
            // Looks up the resource id by name, so the table can hold plain strings.
            int id = add.getResources().getIdentifier(c[3], "string", add.getPackageName());
            assertEquals(add.getString(id), message(latestDialog()));
        }
        // The reversed range is the second reference error, and "John 3" without a colon is the
        // third, so its message has the format hint appended.
        fill(add, "John 3:17-16", "text", "1", 0);
        save.performClick();
        fill(add, "John 3", "text", "1", 0);
        save.performClick();
        assertEquals(add.getString(R.string.add_verse_ref_message_1) + add.getString(R.string.add_verse_format_hint),
                message(latestDialog()));
        // Failed saves keep the screen open and store nothing.
        assertFalse(add.isFinishing());
        assertTrue(all().isEmpty());
    }

    /** J9: the passage text comes from the stand-in server; a passage it lacks gives the error dialog. */
    @Test
    public void importPassageTextIntoTheBody() throws Exception {
        // The import reads its passage from the local GatewayServer started here.
        GatewayServer.start(0);
        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class).setup().get();
        EditText body = add.findViewById(R.id.add_verse_body);
        View progress = add.findViewById(R.id.add_verse_progressBar);
        ((EditText) add.findViewById(R.id.add_verse_reference)).setText("Genesis 1:1-2");
        add.findViewById(R.id.add_verse_import).performClick();
        // The import asks for confirmation first; accepting it starts the background lookup.
        positive(latestDialog());
        // Waits until the progress bar is gone and the body has text, so the assertion sees the
        // finished import.
        await(() -> progress.getVisibility() == View.GONE && body.length() > 0);
        // The imported text keeps a superscript verse number before each verse.
        assertEquals("¹In the beginning God created the heaven and the earth. ²And the earth was without form,"
                + " and void; and darkness was upon the face of the deep. And the Spirit of God moved upon"
                + " the face of the waters.", body.getText().toString());

        ((EditText) add.findViewById(R.id.add_verse_reference)).setText("Genesis 50:1");
        add.findViewById(R.id.add_verse_import).performClick();
        Dialog confirm = latestDialog();
        positive(confirm);
        // Waits for a newer dialog to replace the confirmation; that dialog carries the error.
        await(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals(add.getString(R.string.async_invalid_verse), message(ShadowDialog.getLatestDialog()));
    }

    /** Saves reference with PREF_VERSE_SPLIT on, the passage looked up on the stand-in gateway. */
    private AddVerseActivity saveSplit(String reference) throws Exception {
        GatewayServer.start(0);
        // With the split preference on, saving looks the range up instead of storing the typed
        // body.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_VERSE_SPLIT", true).commit();
        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class).setup().get();
        // Interval "3" in unit 0 means 3 days; the typed body is replaced when the split succeeds
        // and kept when it fails.
        fill(add, reference, "whatever was typed", "3", 0);
        add.findViewById(R.id.add_verse_fab_save).performClick();
        return add;
    }

    /** J8 split: with PREF_VERSE_SPLIT a range becomes one row per verse, each with its own text. */
    @Test
    public void splitARangeIntoOneRowPerVerse() throws Exception {
        AddVerseActivity add = saveSplit("Genesis 1:1-3");
        // Accepts the confirmation, then waits for finishing, because the save only completes
        // after the background lookup.
        positive(latestDialog());
        await(add::isFinishing);

        List<VerseObject> rows = all();
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            // Each row covers one verse, with vfrom equal to vto at 1, 2 and 3, and all of them
            // get the 3-day interval.
            assertEquals((i + 1) + "-" + (i + 1) + " 3", rows.get(i).getVfrom() + "-" + rows.get(i).getVto() + " " + rows.get(i).getInterval());
        }
        // Split bodies carry no superscript verse number, unlike an imported body.
        assertEquals("In the beginning God created the heaven and the earth.", rows.get(0).getBody());
        assertEquals("And God said, Let there be light: and there was light.", rows.get(2).getBody());
    }

    /** J8 split: a passage the lookup lacks gives the "could not be found" message and keeps the typed verse. */
    @Test
    public void splitOfAPassageTheLookupLacksKeepsTheForm() throws Exception {
        AddVerseActivity add = saveSplit("Genesis 50:1-2");
        Dialog confirm = latestDialog();
        positive(confirm);
        // Waits for an androidx AlertDialog newer than the confirmation; dialogs of other classes
        // shown meanwhile do not end the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != confirm);
        assertEquals(add.getString(R.string.async_invalid_verse), message(latestDialog()));
        assertFalse(add.isFinishing());
        assertEquals("whatever was typed", text(add, R.id.add_verse_body));
        assertTrue(all().isEmpty());
    }

    /** J8: the pre-filled form of the verse of the day (comma list) parses and saves. */
    @Test
    public void prefilledFormFromVerseOfDaySaves() {
        // The verse-of-the-day form is filled from these two preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("VDAY_REFERENCE", "Proverbs 3:5, 6").putString("VDAY_VERSE", "Trust in the LORD").commit();
        AddVerseActivity votd = Robolectric.buildActivity(AddVerseActivity.class,
                new Intent(app, AddVerseActivity.class).putExtra(AddVerseActivity.VERSE_OF_DAY, true)).setup().get();
        votd.findViewById(R.id.add_verse_fab_save).performClick();
        assertTrue(votd.isFinishing());
        // The comma list "Proverbs 3:5, 6" is saved as the range 5–6 in book 20.
        assertEquals("[20 3:5-6]", summary(all()));
    }

    /**
     * Writes each verse as "book chapter:from-to", using the book number.
     */
    private static String summary(List<VerseObject> verses) {
        List<String> s = new ArrayList<>();
        for (VerseObject v : verses) s.add(v.getBook() + " " + v.getChapter() + ":" + v.getVfrom() + "-" + v.getVto());
        return s.toString();
    }

    /** J11: the editor shows the stored verse; saving moves the due date by the change of interval. */
    @Test
    public void editMovesTheDueDateWithTheInterval() {
        // The verse falls due three days from now.
        long due = System.currentTimeMillis() + 3 * DAY;
        long id = insert(43, "John", 16, 7, 3, due);
        EditVerseActivity edit = edit(id);
        // An interval of 7 days is shown as 1 with spinner position 1, which is weeks.
        assertEquals("John 3:16 1", text(edit, R.id.add_verse_reference) + " " + text(edit, R.id.add_verse_interval));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinner_frequency)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.add_verse_interval)).setText("3");
        // Three weeks make 21 days, 14 more than the stored 7, so the due date should move 14
        // days.
        edit.findViewById(R.id.add_verse_fab_save).performClick();
        assertTrue(edit.isFinishing());

        // Adds calendar days rather than 14 × DAY, matching how the due date is expected to move
        // in local time.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(due);
        expected.add(Calendar.DAY_OF_YEAR, 14);
        VerseObject saved = load(id);
        assertEquals(21, saved.getInterval());
        assertEquals(expected.getTimeInMillis(), saved.getDateReview());
        // Editing leaves the know count as it was.
        assertEquals(3, saved.getKnowCount());
    }

    /** J11: archive, the discard prompt, and delete. */
    @Test
    public void editArchivesAsksBeforeDiscardingAndDeletes() {
        long id = insert(43, "John", 16, 7, 3, 0);
        EditVerseActivity edit = edit(id);
        // Archiving asks for confirmation; accepting it archives the row and closes the editor.
        edit.findViewById(R.id.add_verse_fab_archive).performClick();
        positive(latestDialog());
        assertTrue(edit.isFinishing());
        assertTrue(load(id).isArchived());

        // Reopens the editor on the same, now archived, verse.
        edit = edit(id);
        ((EditText) edit.findViewById(R.id.add_verse_body)).setText("changed");
        // With an unsaved change to the body, back shows the discard prompt instead of finishing.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.discard_message), message(latestDialog()));
        // Delete also asks first; once it is accepted, the row is gone and load returns null.
        edit.findViewById(R.id.add_verse_fab_delete).performClick();
        positive(latestDialog());
        assertTrue(edit.isFinishing());
        assertNull(load(id));
    }

    /** J5: long press selects; select all, set interval (locked), set tag, review one, archive, delete. */
    @Test
    public void multiSelectActions() throws Exception {
        // John falls due in three days, while Genesis and Romans keep a due date of 0; in biblical
        // order the rows are Genesis, John, Romans.
        long due = System.currentTimeMillis() + 3 * DAY;
        long gen = insert(1, "Genesis", 1, 1, 3, 0);
        long john = insert(43, "John", 16, 1, 3, due);
        long rom = insert(45, "Romans", 28, 1, 3, 0);
        TagObject hope = new TagObject();
        hope.setName("Hope");
        hope.setColor("#FF336699");
        DataSourceElse dse = new DataSourceElse(app);
        dse.insertTag(hope);
        dse.close();
        VerseActivity verses = Robolectric.buildActivity(VerseActivity.class).setup().get();
        idle();
        RecyclerView rv = verses.findViewById(R.id.verse_rv1);
        // A long press on the first row starts the contextual action mode.
        rv.getChildAt(0).performLongClick();
        actionMenu(verses).performIdentifierAction(R.id.verse_actionstate_select_all, 0);
        // The interval applies to all three selected verses.
        actionMenu(verses).performIdentifierAction(R.id.verse_actionstate_set_interval, 0);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.action_mode_interval_verse_interval)).setText("2");
        ((Spinner) dialog.findViewById(R.id.action_mode_interval_verse_interval_spinner)).setSelection(1);
        // "2" at spinner position 1 gives 14 days, and this click leaves every selected interval
        // locked.
        dialog.findViewById(R.id.action_mode_interval_verse_interval_unlock).performClick();
        positive(dialog);
        // settle lets the list's delayed refresh run before rows are read again.
        settle();
        Calendar moved = Calendar.getInstance();
        moved.setTimeInMillis(due);
        // John's due date moves by the new interval minus the old, 14 − 1 = 13 days, while
        // Genesis, with a due date of 0, stays at 0.
        moved.add(Calendar.DAY_OF_YEAR, 13);
        assertEquals(moved.getTimeInMillis(), load(john).getDateReview());
        assertEquals(0, load(gen).getDateReview());
        for (long id : new long[]{gen, john, rom}) assertTrue(load(id).getInterval() == 14 && load(id).isLockInterval());

        // The view is fetched again after the refresh.
        rv = verses.findViewById(R.id.verse_rv1);
        // A long press on row 1 selects John alone.
        rv.getChildAt(1).performLongClick();
        actionMenu(verses).performIdentifierAction(R.id.verse_actionstate_set_tag, 0);
        // Item 1 in the tag list is Hope.
        click(latestDialog().getListView(), 1);
        positive(latestDialog());
        settle();
        assertEquals("Hope", load(john).getTag1());
        // The tag shows uppercased, on the second of the three rows.
        assertEquals("[HOPE]", rows(rv, R.id.verse_tag1).subList(1, 2).toString());

        rv.getChildAt(1).performLongClick();
        // Review acts on the single selected verse and passes its id to ReviewActivity.
        actionMenu(verses).performIdentifierAction(R.id.verse_actionstate_review, 0);
        assertEquals(john, next(verses, ReviewActivity.class).getLongExtra("ID", -1));
        settle();

        // The long press selects Genesis, and a plain tap on Romans adds it while the action mode
        // is active.
        rv.getChildAt(0).performLongClick();
        rv.getChildAt(2).performClick();
        actionMenu(verses).performIdentifierAction(R.id.verse_actionstate_archive, 0);
        positive(latestDialog());
        settle();
        // Only the two selected verses are archived.
        assertTrue(load(gen).isArchived() && load(rom).isArchived() && !load(john).isArchived());

        rv = verses.findViewById(R.id.verse_rv1);
        // Archived rows leave the active list, so only John remains.
        assertEquals("[John 3:16]", rows(rv, R.id.verse_book).toString());
        rv.getChildAt(0).performLongClick();
        actionMenu(verses).performIdentifierAction(R.id.verse_actionstate_delete, 0);
        positive(latestDialog());
        settle();
        assertNull(load(john));
        // text_nothing sits in the RecyclerView's parent layout and shows once the list is empty.
        View tab1 = (View) verses.findViewById(R.id.verse_rv1).getParent();
        assertEquals(View.VISIBLE, tab1.findViewById(R.id.text_nothing).getVisibility());
    }

    /** J6: verses under date headers; tap reviews, long press edits; collapsible by the setting. */
    @Test
    public void reviewListHeadersAndRows() {
        long now = System.currentTimeMillis();
        // Setting midday keeps this date on tomorrow whatever hour the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        long overdue = insert(43, "John", 16, 1, 3, now - 2 * DAY);
        insert(1, "Genesis", 1, 1, 3, tomorrow.getTimeInMillis());
        // A know count of 0 with no due date puts Romans under "New verses".
        insert(45, "Romans", 28, 1, 0, 0);
        VerseActivity verses = reviewTab();
        RecyclerView rv = verses.findViewById(R.id.verse_rv2);
        // John, two days overdue, is grouped under Today.
        assertEquals("[New verses, Today, Tomorrow]", rows(rv, R.id.verse_review_section_text).toString());
        assertEquals("[Romans 3:28, John 3:16, Genesis 3:1]", rows(rv, R.id.verse_book_2).toString());
        // Children alternate headers and rows: 0 New verses, 1 Romans, 2 Today, 3 John, 4
        // Tomorrow, 5 Genesis, so child 3 is the overdue John.
        rv.getChildAt(3).performClick();
        assertEquals(overdue, next(verses, ReviewActivity.class).getLongExtra("ID", -1));
        // A long press on the same row opens the editor instead.
        rv.getChildAt(3).performLongClick();
        assertEquals(overdue, next(verses, EditVerseActivity.class).getLongExtra("ID", -1));
        // Child 2 is the Today header, which is not clickable while collapsing is off.
        assertFalse(rv.getChildAt(2).isClickable());
        Menu menu = menu(verses, R.id.verse_toolbar);
        // Search is hidden on the review tab.
        assertFalse(menu.findItem(R.id.verse_menu_search).isVisible());
        menu.performIdentifierAction(R.id.verse_menu_flashcard, 0);
        next(verses, FlashcardActivity.class);

        // A new review tab is built so that it reads the collapsible setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_COLLAPSIBLE_REVIEW", true).commit();
        rv = reviewTab().findViewById(R.id.verse_rv2);
        // Tapping the Today header collapses its rows.
        rv.getChildAt(2).performClick();
        idle();
        // An explicit measure and layout at 480 × 800 rebuilds the children, so rows() sees the
        // list without John.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        assertEquals("[Romans 3:28, Genesis 3:1]", rows(rv, R.id.verse_book_2).toString());
    }

    /** J7: the start icon says all is complete, or reviews the most urgent due verse. */
    @Test
    public void startIconReviewsTheMostUrgentVerseOrSaysAllComplete() {
        VerseActivity verses = Robolectric.buildActivity(VerseActivity.class).setup().get();
        View start = byDescription(verses, "Review the most urgent verse");
        // With no verses, the click shows the all-complete snackbar and starts nothing.
        start.performClick();
        idle();
        assertEquals(verses.getString(R.string.verse_all_complete), text(verses, com.google.android.material.R.id.snackbar_text));
        assertNull(shadowOf(verses).getNextStartedActivity());

        long now = System.currentTimeMillis();
        insert(43, "John", 16, 1, 3, now - DAY);
        // Genesis, two days overdue, is more urgent than John at one day; Romans is not due yet.
        long urgent = insert(1, "Genesis", 1, 1, 3, now - 2 * DAY);
        insert(45, "Romans", 28, 1, 3, now + 3 * DAY);
        start.performClick();
        assertEquals(urgent, next(verses, ReviewActivity.class).getLongExtra("ID", -1));
    }

    /** J10: a new tag needs a name; with a picked colour it is stored, then chosen for the verse. */
    @Test
    public void newTagWithAColourIsCreatedAndChosen() {
        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class).setup().get();
        add.findViewById(R.id.add_verse_tag_select).performClick();
        ListView tags = latestDialog().getListView();
        // The last entry of the tag list opens the new-tag dialog.
        click(tags, tags.getAdapter().getCount() - 1);
        AlertDialog newTag = latestDialog();
        // Accepting with an empty name shows a toast and keeps the dialog open.
        positive(newTag);
        assertEquals(add.getString(R.string.add_verse_tag_name_error),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(newTag.isShowing());
        ((EditText) newTag.findViewById(R.id.tag_title)).setText("Hope");
        View swatch = newTag.findViewById(R.id.tag_color);
        // The swatch opens a colour picker; accepting the picker sets the swatch background.
        swatch.performClick();
        positive(ShadowDialog.getLatestDialog());
        int colour = ((ColorDrawable) swatch.getBackground()).getColor();
        positive(newTag);

        DataSourceElse dse = new DataSourceElse(app);
        List<TagObject> stored = dse.loadTags();
        dse.close();
        // The stored colour is "#FF" plus the six RGB hex digits, with the alpha masked off; a
        // swatch of 0xFF0A0B0C is stored as "#FF0A0B0C".
        assertEquals("Hope " + String.format("#FF%06X", colour & 0xFFFFFF), stored.get(0).getName() + " " + stored.get(0).getColor());

        // After the new tag is saved, the selection dialog is the latest again and lists Hope at
        // position 1.
        AlertDialog select = latestDialog();
        assertEquals("Hope", select.getListView().getAdapter().getItem(1).toString());
        click(select.getListView(), 1);
        positive(select);
        fill(add, "John 3:16", "For God so loved the world", "1", 0);
        add.findViewById(R.id.add_verse_fab_save).performClick();
        // The tag chosen in the dialog is saved as the verse's first tag.
        assertEquals("Hope", all().get(0).getTag1());
    }

    /** Rules: parseVerseReference (book prefixes, ranges, translation code, failures). */
    @Test
    public void referenceParsing() {
        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class).setup().get();
        // Multi-word book names are kept and lowercased, and spinner_bible at position 0 gives
        // KJV.
        add.parseVerseReference("Song of Solomon 2:4-7");
        assertEquals("song of solomon|2|4|7|KJV", add.verseBook + "|" + add.verseChapter + "|"
                + add.verseFrom + "|" + add.verseTo + "|" + add.verseTrans);
        ((Spinner) add.findViewById(R.id.spinner_bible)).setSelection(1);
        // With spinner_bible at position 1 the code is WEB; a numbered book keeps its number, and
        // a single verse gives from = to = 9.
        add.parseVerseReference("1 John 1:9");
        assertEquals("1 john|1|9|9|WEB", add.verseBook + "|" + add.verseChapter + "|"
                + add.verseFrom + "|" + add.verseTo + "|" + add.verseTrans);
        // the other failures (no colon, unknown book, reversed range) are in addScreenErrorCases
        add.parseVerseReference("John 3:a");
        // A failed parse leaves verseBook null.
        assertNull(add.verseBook);
        add.parseVerseReference("John 3-4:5");   // a dash before the colon
        assertNull(add.verseBook);
        add.parseVerseReference("John:3 16");    // the colon before the space
        assertNull(add.verseBook);
    }

    /** Rules: days / weeks / months to days on save (4 weeks = a 30-day month), and back on the edit screen. */
    @Test
    public void intervalConversions() {
        // number and unit typed, days stored, number and unit the editor shows
        String[][] cases = {{"10", "0", "10", "10", "0"}, {"2", "2", "60", "2", "2"},
                {"4", "1", "30", "1", "2"}};
        for (String[] c : cases) {
            AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class).setup().get();
            // The cases give 10 days as 10, 2 months as 60, and 4 weeks as 30, which the editor
            // shows back as 1 month.
            fill(add, "John 3:16", "For God so loved the world", c[0], Integer.parseInt(c[1]));
            add.findViewById(R.id.add_verse_fab_save).performClick();
            VerseObject saved = all().get(0);
            assertEquals(Integer.parseInt(c[2]), saved.getInterval());

            // The editor converts the stored days back to a number and a unit.
            EditVerseActivity edit = edit(saved.getId());
            assertEquals(c[3], text(edit, R.id.add_verse_interval));
            assertEquals(Integer.parseInt(c[4]), ((Spinner) edit.findViewById(R.id.spinner_frequency)).getSelectedItemPosition());
            DataSourceVerse dsv = new DataSourceVerse(app);
            // Deleting the row keeps all().get(0) on the next case's new verse.
            dsv.deleteVerse(saved.getId());
            dsv.close();
        }
    }
}
