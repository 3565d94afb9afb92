/*
 * Robolectric tests that drive LibraryActivity, AddVerseActivity and CloudActivity through their
 * real dialogs, menus and lists, against a CloudServer started inside the test JVM. Each test then
 * checks the outcome in the local verse and cloud tables, on the server through CloudSQLHelper or
 * a direct H2 connection, and in the default shared preferences. The helpers fetch the newest
 * dialog, type into its first EditText, press buttons or list items, and find list rows by their
 * text after forcing a layout. Every UI step is followed by idle(), so that posted work and
 * AsyncTask results land before the asserts. Server data outlives each test, so group titles get a
 * nanoTime suffix.
 */
package com.cybetia.bibleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import databases.CloudSQLHelper;
import databases.DataSourceCloud;
import databases.DataSourceVerse;

import dataobjects.CloudObject;
import dataobjects.CloudParent;
import dataobjects.VerseObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.CloudServer;
import stubserver.GatewayServer;

/** J16 library, J20 cloud groups, J21 group verses, against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudLibraryTest {
    /**
     * The field is static, so it outlives the instance JUnit creates for each test, and the server
     * is started only on the first setUp.
     */
    private static boolean serverStarted;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the cloud data outlives each test: names are made unique per test
        if (!serverStarted) {
            CloudServer.start(0);
            serverStarted = true;
        }
        // AsyncTasks run at once on the calling thread; their results still need idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- helpers ----

    private static void idle() {
        // This drains every task queued on the paused main looper, including the posted AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        // The tests assume the newest dialog is an androidx AlertDialog; any other dialog type
        // fails here with a ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A depth-first search in child order that returns the first EditText it finds, or null when
     * the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = latest();
        // The dialog's first EditText gets the text; a dialog without one fails the test with a
        // NullPointerException.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickItem(int which) {
        // The item is clicked by position with no view, and which is passed as both the position
        // and the id.
        latest().getListView().performItemClick(null, which, which);
        idle();
    }

    private static RecyclerView.ViewHolder row(RecyclerView recycler, String text, int textId) {
        // Measuring and laying out at 1080 by 20000 pixels makes the RecyclerView attach a holder
        // for every row that fits; without a layout pass it has no children to search.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(i));
            TextView view = holder.itemView.findViewById(textId);
            // The first child in child order whose TextView with textId shows exactly this text is
            // returned; rows without that view are skipped.
            if (view != null && view.getText().toString().equals(text)) return holder;
        }
        // Throwing AssertionError fails the test with the missing text in the message.
        throw new AssertionError("no row " + text);
    }

    private CloudActivity startCloud(String userName) {
        // commit writes the name synchronously, before the activity that reads it is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_USER_NAME", userName).commit();
        // setup() takes the activity through create, start and resume, so the menus and the list
        // exist on return.
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView recycler(CloudActivity activity) {
        return activity.findViewById(R.id.cloud_recycler);
    }

    private static void openGroup(CloudActivity activity, String title) {
        // A group is opened by clicking its body view, not its title view.
        row(recycler(activity), title, R.id.cloud_header_title).itemView
                .findViewById(R.id.cloud_header_body).performClick();
        idle();
    }

    private static void menu(CloudActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.cloud_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void addNewVerse(CloudActivity activity, String reference, String body) {
        // The floating button's handler is called directly with a null view; inside a group, item
        // 0 of the chooser that follows starts a new verse.
        activity.onFabPressed(null);
        pickItem(0);
        AlertDialog dialog = latest();
        ((TextView) dialog.findViewById(R.id.cloud_verse_reference)).setText(reference);
        ((TextView) dialog.findViewById(R.id.cloud_verse_body)).setText(body);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private CloudParent localGroup(String shareId) {
        DataSourceCloud cloud = new DataSourceCloud(context);
        // The finally block closes the data source on the early return as well.
        try {
            for (CloudParent parent : cloud.loadParents())
                if (parent.getShareId().equals(shareId)) return parent;
            return null;
        } finally {
            cloud.close();
        }
    }

    private List<CloudObject> localVerses(long cloudId) {
        DataSourceCloud cloud = new DataSourceCloud(context);
        List<CloudObject> verses = cloud.loadChildren(cloudId, 0);
        cloud.close();
        return verses;
    }

    private static String unique(String name) {
        // The nanoTime suffix keeps titles apart across tests, because the server keeps earlier
        // tests' groups.
        return name + " " + System.nanoTime();
    }

    // ---- J16 ----

    @Test
    public void libraryPackListedAndAVerseAddedEarnsLibrarian() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        RecyclerView recycler = library.findViewById(R.id.import_recycler);
        // Clicking the "Trust" pack header expands it so that its verse rows can be found.
        row(recycler, "Trust", R.id.import_section_text).itemView.performClick();
        idle();

        RecyclerView.ViewHolder verse = row(recycler, "Proverbs 3:5\u20136", R.id.import_book);
        verse.itemView.findViewById(R.id.import_add).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(AddVerseActivity.class.getName(), intent.getComponent().getClassName());
        // The add screen gets the verse text through the IMPORT_BODY extra.
        assertTrue(intent.getStringExtra("IMPORT_BODY").startsWith("Trust in the LORD"));

        AddVerseActivity add = Robolectric.buildActivity(AddVerseActivity.class, intent).setup().get();
        idle();
        // The add screen turns the en dash into a hyphen in its reference field.
        assertEquals("Proverbs 3:5-6",
                ((TextView) add.findViewById(R.id.add_verse_reference)).getText().toString());
        add.findViewById(R.id.add_verse_fab_save).performClick();
        idle();

        DataSourceVerse verses = new DataSourceVerse(context);
        // The test reads the first verse loaded with arguments 0, false and false, and expects it
        // to be the one just saved.
        VerseObject saved = verses.loadVerses(0, false, false).get(0);
        verses.close();
        // The saved verse is expected to carry book 20 and the range 5 to 6.
        assertEquals(20, saved.getBook());
        assertEquals(5, saved.getVfrom());
        assertEquals(6, saved.getVto());
        // Saving a library verse is expected to set the BADGE_NAME_LIBRARIAN flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("BADGE_NAME_LIBRARIAN", false));
    }

    // ---- J20 ----

    @Test
    public void groupCreatedByOneUserIsJoinedByShareIdByAnother() {
        String title = unique("Group");
        // With no stored user name, the cloud screen first asks for a display name, which the
        // first answer supplies.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("PREF_USER_NAME").commit();
        CloudActivity anna = Robolectric.buildActivity(CloudActivity.class).setup().get();
        idle();
        answer("Anna");    // display name
        anna.onFabPressed(null);
        // At the group list, item 0 of the chooser creates a group.
        pickItem(0);       // create a group
        answer(title);
        // The share id is found by title, and the group is then looked up by that share id.
        CloudParent group = localGroup(localGroupShareId(title));
        assertEquals("Anna", group.getCreator());
        openGroup(anna, title);
        addNewVerse(anna, "John 3:16", "For God so loved the world");
        // Going back leaves the group's verse list for the group list.
        anna.onBackPressed();

        // Anna leaves the group on this device; Ben joins it here by its share id
        row(recycler(anna), title, R.id.cloud_header_title).itemView
                .findViewById(R.id.cloud_header_delete).performClick();
        // This confirms the delete dialog.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the local copy is gone; the join below still finds the group and its verse on the
        // server.
        assertEquals(null, localGroup(group.getShareId()));

        CloudActivity ben = startCloud("Ben");
        ben.onFabPressed(null);
        pickItem(1);       // join a group
        // The share id is typed upper-cased, so the join is expected to succeed regardless of
        // letter case.
        answer(group.getShareId().toUpperCase());
        // The second prompt asks for the title this device gives the joined group.
        answer("Anna's verses");
        row(recycler(ben), "Anna's verses", R.id.cloud_header_title).itemView
                .findViewById(R.id.cloud_header_edit).performClick();
        answer("Bible study");     // rename, on this device only
        row(recycler(ben), "Bible study", R.id.cloud_header_title).itemView
                .findViewById(R.id.cloud_header_info).performClick();
        idle();
        // The info dialog is expected to show the label followed by the share id as stored, not
        // the upper-cased form that was typed.
        assertEquals(context.getString(R.string.cloud_activity_share_id) + group.getShareId(),
                ((TextView) latest().findViewById(R.id.cloud_dialog_shareid)).getText().toString());
        openGroup(ben, "Bible study");
        // The verse added by the group's creator is fetched when the group is joined.
        RecyclerView.ViewHolder verse = row(recycler(ben), "John 3:16", R.id.cloud_list_book);
        assertEquals("For God so loved the world",
                ((TextView) verse.itemView.findViewById(R.id.cloud_list_body)).getText().toString());
    }

    /**
     * Creates a group through the chooser's item 0 and returns its share id, looked up by title.
     */
    private String createGroup(CloudActivity activity, String title) {
        activity.onFabPressed(null);
        pickItem(0);
        answer(title);
        return localGroupShareId(title);
    }

    // ---- J21 ----

    @Test
    public void groupVersesAddedNewAndMineEditedAsARangeAndDeleted() throws Exception {
        // The gateway is started for the online text import that the import button uses below.
        GatewayServer.start(0);
        CloudActivity activity = startCloud("Carl");
        String title = unique("Range");
        // The server's id of the group is kept, to query CloudSQLHelper and the local verse table
        // later.
        long cloudId = localGroup(createGroup(activity, title)).getCloudId();
        openGroup(activity, title);

        activity.onFabPressed(null);
        pickItem(0);       // a new verse, its text imported online
        AlertDialog dialog = latest();
        // a dash before the colon, or the colon before the space: the format hint, no crash
        for (String bad : new String[]{"Proverbs 3-5:6", "Proverbs:3 5"}) {
            ((TextView) dialog.findViewById(R.id.cloud_verse_reference)).setText(bad);
            dialog.findViewById(R.id.cloud_verse_import).performClick();
            idle();
            assertEquals(context.getString(R.string.reference_format),
                    ((TextView) dialog.findViewById(R.id.cloud_verse_body)).getText().toString());
        }
        ((TextView) dialog.findViewById(R.id.cloud_verse_reference)).setText("Proverbs 3:5-6");
        dialog.findViewById(R.id.cloud_verse_import).performClick();
        idle();
        String body = ((TextView) dialog.findViewById(R.id.cloud_verse_body)).getText().toString();
        // The body is passed as the failure message, so a wrong import shows what arrived.
        assertTrue(body, body.contains("Trust in the LORD") && body.contains("direct thy paths"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // the range shows with an en dash; editing it keeps the range
        verseOption(activity, "Proverbs 3:5\u20136", 1);
        dialog = latest();
        ((TextView) dialog.findViewById(R.id.cloud_verse_comment)).setText("trust");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A closed dialog shows that the edit was accepted.
        assertFalse(dialog.isShowing());
        List<CloudObject> server = new CloudSQLHelper(context).getCloudObjects(cloudId);
        assertEquals(1, server.size());
        // The server keeps the hyphen form of the range, and the comment is saved both there and
        // locally.
        assertEquals("Proverbs 3:5-6", server.get(0).getReference());
        assertEquals("trust", server.get(0).getComment());
        assertEquals("trust", localVerses(cloudId).get(0).getComment());

        // add to my verses opens the add screen pre-filled
        verseOption(activity, "Proverbs 3:5\u20136", 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddVerseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Proverbs 3:5\u20136", intent.getStringExtra("IMPORT_REFERENCE"));

        // one of my verses, shared to the group; its info names who added it
        VerseObject mine = new VerseObject();
        // A John 3:16-17 verse is stored among the user's own verses so it can be shared; chooser
        // item 1 inside a group shares one of them.
        mine.setBook(43);
        mine.setTbook("John");
        mine.setChapter(3);
        mine.setVfrom(16);
        mine.setVto(17);
        mine.setBody("For God so loved the world");
        DataSourceVerse verses = new DataSourceVerse(context);
        verses.insertVerse(mine);
        verses.close();
        activity.onFabPressed(null);
        pickItem(1);
        // The share flow clicks the find dialog's title view and confirms; the dialog that follows
        // is expected to show the reference with a hyphen.
        latest().findViewById(R.id.cloud_find_title).performClick();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("John 3:16-17", ((TextView) latest().findViewById(R.id.cloud_verse_reference)).getText().toString());
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Option 3 opens the verse's info dialog.
        verseOption(activity, "John 3:16\u201317", 3);
        assertEquals(context.getString(R.string.cloud_activity_added_by) + "Carl",
                ((TextView) latest().findViewById(R.id.cloud_info_creator)).getText().toString());

        // the list is sorted while the delete runs, so the row's holder is recycled
        int sessions = serverSessions();
        verseOption(activity, "Proverbs 3:5\u20136", 2);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runOneTask runs only the next queued task, leaving the rest of the delete pending so
        // that the sort below falls in between.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ((Toolbar) activity.findViewById(R.id.cloud_toolbar)).getMenu().performIdentifierAction(R.id.menuSortBible, 0);
        idle();
        assertEquals(sessions, serverSessions());   // the delete's server connection is closed
        List<CloudObject> left = new CloudSQLHelper(context).getCloudObjects(cloudId);
        assertEquals(1, left.size());
        assertEquals("John 3:16-17", left.get(0).getReference());
        assertEquals(1, localVerses(cloudId).size());
        // The list, the server and the local table must each hold only the shared John verse.
        assertEquals(1, recycler(activity).getAdapter().getItemCount());
    }

    /** Sessions open on the stand-in cloud server. */
    private static int serverSessions() throws Exception {
        Properties login = new Properties();
        login.setProperty("user", CloudServer.USER);
        login.setProperty("password", CloudServer.PASSWORD);
        // The in-memory H2 database named CloudServer.DATABASE is reached directly in MSSQLServer
        // mode. This admin connection counts as a session here and in the earlier call too, so the
        // two counts stay comparable.
        Connection admin = org.h2.Driver.load().connect("jdbc:h2:mem:" + CloudServer.DATABASE + ";MODE=MSSQLServer", login);
        try {
            ResultSet count = admin.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
            count.next();
            return count.getInt(1);
        } finally {
            admin.close();
        }
    }

    // ---- join errors ----

    @Test
    public void joinWithAWrongShareIdAnAlreadyJoinedGroupAndAFailingFetch() throws Exception {
        CloudActivity activity = startCloud("Dora");
        String shareId = createGroup(activity, unique("Mine"));

        activity.onFabPressed(null);
        pickItem(1);
        answer("0" + System.nanoTime());   // share ids are five letters: this one never exists
        assertEquals(context.getString(R.string.cloud_activity_group_exists), message(latest()));

        activity.onFabPressed(null);
        pickItem(1);
        answer(shareId);
        // Joining a group that this device already holds must give the already-joined message.
        assertEquals(context.getString(R.string.cloud_activity_already_group), message(latest()));

        // a server whose group lookup works but whose verse fetch fails
        Properties login = new Properties();
        login.setProperty("user", CloudServer.USER);
        login.setProperty("password", CloudServer.PASSWORD);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the app can still reach it afterwards.
        Connection broken = org.h2.Driver.load().connect(
                "jdbc:h2:mem:cloudbroken;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", login);
        // Only CPARENT_TABLE is created, with a single row whose share id is "broke"; no verse
        // table exists.
        broken.createStatement().execute("CREATE TABLE IF NOT EXISTS CPARENT_TABLE (CLOUD_ID INT IDENTITY"
                + " PRIMARY KEY, CREATOR VARCHAR(255), CREATETIME BIGINT, EDITTIME BIGINT, SHAREID VARCHAR(16))");
        PreparedStatement insert = broken.prepareStatement("INSERT INTO CPARENT_TABLE (CREATOR, CREATETIME, EDITTIME, SHAREID)"
                + " VALUES (?, ?, ?, ?)");
        insert.setString(1, "Eve");
        insert.setLong(2, 1);
        insert.setLong(3, 1);
        insert.setString(4, "broke");
        insert.execute();
        broken.close();
        String db = System.getProperty("bibleme.cloud.db");
        // The bibleme.cloud.db property points the app at the second database, and the finally
        // block restores it for later tests.
        System.setProperty("bibleme.cloud.db", "cloudbroken");
        try {
            activity.onFabPressed(null);
            pickItem(1);
            answer("broke");
        } finally {
            System.setProperty("bibleme.cloud.db", db);
        }
        assertEquals(context.getString(R.string.async_no_server), message(latest()));
        // A join whose verse fetch fails must show the no-server message and add no local group.
        assertEquals(null, localGroup("broke"));
    }

    // ---- sync ----

    @Test
    public void refreshFetchesAGroupOnlyWhenItsServerEditTimeIsNewer() {
        CloudActivity activity = startCloud("Fay");
        String title = unique("Sync");
        CloudParent group = localGroup(createGroup(activity, title));
        long id = group.getCloudId();
        CloudSQLHelper server = new CloudSQLHelper(context);
        // The verse is written straight to the server and leaves the group's edit time unchanged.
        server.insertCloudObject(serverVerse(id, "Romans 8:28", 45));

        menu(activity, R.id.cloud_menu_refresh);        // group list: same edit time, nothing fetched
        assertEquals(0, localVerses(id).size());
        // Raising the server's edit time by 1 makes it newer than the local copy, so the next
        // refresh fetches the verses.
        server.updateParentEditTime(id, group.getEditTime() + 1);
        menu(activity, R.id.cloud_menu_refresh);        // newer edit time: the verses come
        assertEquals(1, localVerses(id).size());

        server.insertCloudObject(serverVerse(id, "Genesis 1:1", 1));
        openGroup(activity, title);
        menu(activity, R.id.cloud_menu_refresh);        // inside a group: always fetched
        RecyclerView list = recycler(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        menu(activity, R.id.menuSortBible);
        // Sorting by Bible order puts Genesis, book 1, ahead of Romans, book 45, at position 0.
        assertEquals("Genesis 1:1", ((TextView) row(list, "Genesis 1:1", R.id.cloud_list_book).itemView
                .findViewById(R.id.cloud_list_book)).getText().toString());
        assertEquals(0, list.getChildAdapterPosition(row(list, "Genesis 1:1", R.id.cloud_list_book).itemView));
        activity.onBackPressed();

        // a group the server no longer has is dropped; an unreachable server changes nothing
        CloudParent gone = new CloudParent();
        // The group gets Integer.MAX_VALUE as its cloud id, which the test expects the server
        // never to have assigned.
        gone.setCloudId(Integer.MAX_VALUE);
        gone.setTitle("gone");
        gone.setShareId("gone" + System.nanoTime());
        DataSourceCloud local = new DataSourceCloud(context);
        local.insertCloudParent(gone);
        local.close();
        String address = System.getProperty("bibleme.cloud.server");
        // Port 1 on the loopback address is expected to refuse the connection, and the finally
        // block restores the address.
        System.setProperty("bibleme.cloud.server", "127.0.0.1:1");
        try {
            menu(activity, R.id.cloud_menu_refresh);
        } finally {
            System.setProperty("bibleme.cloud.server", address);
        }
        assertEquals(context.getString(R.string.async_no_server), message(latest()));
        // A failed refresh keeps every local group, including the one the server lacks.
        assertNotNull(localGroup(gone.getShareId()));
        // A freshly built cloud screen refreshes on opening; with the server back, it drops the
        // unknown group and keeps both fetched verses.
        startCloud("Fay");                              // the refresh on opening (auto update)
        assertEquals(null, localGroup(gone.getShareId()));
        assertEquals(2, localVerses(id).size());
    }

    /** J21: the sort menu shows the chosen order checked, and only that one. */
    @Test
    public void groupSortMenuChecksTheChosenOrder() {
        CloudActivity activity = startCloud("Hal");
        String title = unique("Sorted");
        createGroup(activity, title);
        openGroup(activity, title);
        Menu items = ((Toolbar) activity.findViewById(R.id.cloud_toolbar)).getMenu();
        menu(activity, R.id.menuSortBible);
        // Both checked states are joined into one string, so a single assert shows the two of them
        // together.
        assertEquals("true false", items.findItem(R.id.menuSortBible).isChecked() + " " + items.findItem(R.id.menuSortDate).isChecked());
        menu(activity, R.id.menuSortDate);
        assertEquals("false true", items.findItem(R.id.menuSortBible).isChecked() + " " + items.findItem(R.id.menuSortDate).isChecked());
    }

    /**
     * Builds a verse for a direct server insert, with its body derived from the reference and a
     * fixed creator.
     */
    private static CloudObject serverVerse(long parentId, String reference, int book) {
        CloudObject verse = new CloudObject();
        verse.setParentId(parentId);
        verse.setReference(reference);
        verse.setBody("text of " + reference);
        verse.setCreator("Gus");
        verse.setAddtime(System.currentTimeMillis());
        verse.setBook(book);
        verse.setComment("");
        return verse;
    }

    private static void verseOption(CloudActivity activity, String reference, int which) {
        // A verse row's dropdown opens its option list, and which selects the option.
        row(recycler(activity), reference, R.id.cloud_list_book).itemView
                .findViewById(R.id.cloud_list_dropdown).performClick();
        pickItem(which);
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView that holds an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String localGroupShareId(String title) {
        DataSourceCloud cloud = new DataSourceCloud(context);
        try {
            for (CloudParent parent : cloud.loadParents())
                if (parent.getTitle().equals(title)) return parent.getShareId();
            // The AssertionError fails the test when no local group has this title, and the
            // finally block still closes the source.
            throw new AssertionError("no group " + title);
        } finally {
            cloud.close();
        }
    }
}
