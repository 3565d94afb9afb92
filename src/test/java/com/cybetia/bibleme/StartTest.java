/*
 * Drives the app's launch screens under Robolectric and checks what the user sees: routing from
 * the splash activity, the main screen's verse totals and buttons, the verse-of-the-day card with
 * its cache and failure cases, first-run tag setup with the reminder, and the rating prompt.
 * Verses and preferences are seeded before an activity is built, because the activity reads them
 * while it is set up. Verse-of-the-day requests go to a local GatewayServer. Two tests swap its
 * address through the bibleme.gateway system property and restore it in a finally block. The fetch
 * runs on a real thread, so vofDay polls the main looper until the card appears.
 */
package com.cybetia.bibleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import databases.DataSourceElse;
import databases.DataSourceVerse;
import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GatewayServer;
import talraria.AsyncVofDay;
import zensavik.ReminderAlarmService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * One day in milliseconds, 86,400,000, used to place review dates a day before or three days
     * after now.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Runs once before any test, so the one server answers every test in the class.
     */
    @BeforeClass
    public static void gateway() throws Exception {
        // the verse-of-the-day card asks the stand-in, never the network
        GatewayServer.start(0);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The default shared preferences, where these tests seed and read keys such as OPEN_COUNT
        // and VDAY_DATE.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Starts the activity an intent names, as the host does, and runs it to resumed. */
    private static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component: a null component throws NullPointerException
        // here, and a class that is not an Activity fails in asSubclass with ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible, so the returned activity has its views
        // ready to query.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until the verse-of-the-day card has its text (AsyncVofDay runs on a real thread). */
    private static TextView vofDay(Activity main) throws InterruptedException {
        TextView body = main.findViewById(R.id.vcard_body);
        // At most 400 rounds of 25 ms, about ten seconds; if the card never turns visible the view
        // is still returned and the caller's text assertion fails.
        for (int i = 0; i < 400 && body.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            // Idling delivers whatever the background fetch posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return body;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextView find(View view, String text) {
        // Checks the view itself before its children, depth-first, so the first match in tree
        // order wins; returns null when no TextView shows exactly that text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        // The instanceof test in the loop condition keeps leaf views from being cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Body, translation and interval are fixed; knowCount and dateReview are the values the
     * summary test varies.
     */
    private static VerseObject verse(String book, int chapter, int from, int to, int knowCount, long dateReview) {
        VerseObject v = new VerseObject();
        v.setTbook(book);
        v.setChapter(chapter);
        v.setVfrom(from);
        v.setVto(to);
        v.setBody("text");
        v.setTranslation("KJV");
        v.setInterval(1);
        v.setKnowCount(knowCount);
        v.setDateReview(dateReview);
        return v;
    }

    @Test
    public void launcherOpensTheMainScreenOrTheReviewTab() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The captured intent is only recorded, not run, so start(next) launches it separately.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(start(next) instanceof MainActivity);

        // a due-verse notification starts the splash with SPLASH_TARGET=1
        splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(launch).putExtra(SplashActivity.SPLASH_TARGET, SplashActivity.TARGET_VERSE)).setup().get();
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), next.getComponent().getClassName());
        Activity verses = start(next);
        // A due-verse launch must open the verse pager on the review tab.
        assertEquals(VerseActivity.TAB_REVIEW, ((ViewPager) verses.findViewById(R.id.verse_pages)).getCurrentItem());
    }

    @Test
    public void mainScreenSummaryLinesAndButtons() throws Exception {
        long now = System.currentTimeMillis();
        DataSourceVerse dsv = new DataSourceVerse(app());
        dsv.insertVerse(verse("John", 3, 16, 17, 3, now - DAY));   // 2 learned, due
        dsv.insertVerse(verse("Psalms", 23, 1, 1, 1, now));         // 1 started, due today
        dsv.insertVerse(verse("Genesis", 1, 1, 3, 0, 0));           // 3 new, not due
        dsv.insertVerse(verse("Joshua", 1, 9, 9, 1, now + 3 * DAY)); // 1 started, later
        dsv.close();

        // The verses are inserted and the source closed before the activity is built, since it
        // reads the totals during setup.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Totals count verses, not entries: the four ranges give 2 + 1 + 3 + 1 = 7; only the John
        // entry, with know count 3, is expected as learned, and the due line adds John's 2 and
        // Psalms' 1 to give 3.
        assertEquals("2 learned/7 verses", text(main, R.id.v_summary));
        assertEquals("3 verses due today", text(main, R.id.v_summary_2));

        main.findViewById(R.id.main_but_1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 makes a missing start-page extra fail instead of passing as 0.
        assertEquals(0, next.getIntExtra(VerseActivity.VERSE_START_PAGE, -1));
        main.findViewById(R.id.main_but_2).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(VerseActivity.VERSE_START_PAGE, -1));

        // The two arrays pair by index: each click must start the screen at the same position.
        int[] buttons = {R.id.main_fab_library, R.id.main_fab_quiz, R.id.action_settings, R.id.main_cloud};
        Class<?>[] screens = {LibraryActivity.class, BadgeActivity.class, SettingsActivity.class, CloudActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void verseOfTheDayFromTheStandInAndItsAddButton() throws Exception {
        // the stand-in's reference of the day, before and after the fetch (it may cross midnight)
        String before = GatewayServer.votdReference(Calendar.getInstance());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String card = vofDay(main).getText().toString();
        String reference = prefs().getString(AsyncVofDay.VDAY_REFERENCE, "");
        assertTrue(reference, reference.equals(before) || reference.equals(GatewayServer.votdReference(Calendar.getInstance())));
        String verse = prefs().getString(AsyncVofDay.VDAY_VERSE, "");
        // The card joins body and reference with a newline, both as stored in preferences by the
        // fetch.
        assertEquals(verse + "\n" + reference, card);
        // More than ten characters rules out an empty or near-empty body.
        assertTrue(verse, verse.length() > 10);

        View add = main.findViewById(R.id.vcard_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(AddVerseActivity.VERSE_OF_DAY, false));
        Activity addVerse = start(next);
        // The add screen is filled with the same reference and body the card shows.
        assertEquals(reference, text(addVerse, R.id.add_verse_reference));
        assertEquals(verse, text(addVerse, R.id.add_verse_body));
    }

    @Test
    public void verseOfTheDayCacheAndErrors() throws Exception {
        // cached today in the same translation: shown without asking the server
        prefs().edit().putLong("VDAY_DATE", System.currentTimeMillis()).putString("VDAY_TRANSLATION", "KJV")
                .putString(AsyncVofDay.VDAY_VERSE, "cached text").putString(AsyncVofDay.VDAY_REFERENCE, "Jude 1:2").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("cached text\nJude 1:2", vofDay(main).getText().toString());

        // another translation chosen since, or cached yesterday: fetched again
        prefs().edit().putString("PREF_DEFAULT_TRANSLATION", "ASV").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(vofDay(main).getText().toString().startsWith("cached text"));
        // The fetch records the translation it used, which the next launch compares with the
        // chosen one.
        assertEquals("ASV", prefs().getString("VDAY_TRANSLATION", ""));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);   // not now - 24 h, which is still today on a 25-hour day
        prefs().edit().putLong("VDAY_DATE", yesterday.getTimeInMillis()).putString(AsyncVofDay.VDAY_VERSE, "cached text").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(vofDay(main).getText().toString().startsWith("cached text"));

        // a server that doesn't answer: the no-internet message, no add button
        String gateway = System.getProperty("bibleme.gateway");
        System.setProperty("bibleme.gateway", "http://127.0.0.1:1");
        try {
            prefs().edit().putString("PREF_CUSTOM_TRANSLATION", "NIV").commit();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(main.getString(R.string.no_internet), vofDay(main).getText().toString());
            assertEquals(View.GONE, main.findViewById(R.id.vcard_add).getVisibility());
        } finally {
            // Restored in finally so a failed assertion doesn't leave later tests pointed at port
            // 1.
            System.setProperty("bibleme.gateway", gateway);
        }
    }

    /**
     * The title the local feed returns; volatile because the server's handler thread reads what
     * the test thread writes.
     */
    private static volatile String votd;

    /** Points the app at a feed naming votd; passage lookups go on to the stand-in. Returns the stand-in's address. */
    private static String feed() throws Exception {
        final String gateway = System.getProperty("bibleme.gateway");
        // Binds to a free loopback port chosen by the system; a backlog of 0 asks for the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Paths under /passage/ are relayed to the saved gateway and its whole reply read into
            // memory; any other path gets a one-item RSS document titled with the current votd.
            byte[] body = path.startsWith("/passage/") ? okio.Okio.buffer(okio.Okio.source(new URL(gateway + path).openStream())).readByteArray()
                    : ("<rss><item><title>" + votd + "</title></item></rss>").getBytes("UTF-8");
            // The exact body length goes out as the content length before the body is written, and
            // close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // From here the app's requests reach this server; the caller puts the returned address
        // back.
        System.setProperty("bibleme.gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        return gateway;
    }

    @Test
    public void verseOfTheDayOfSeveralPartsOrNotFound() throws Exception {
        String gateway = feed();
        try {
            // several parts: the first one is fetched
            votd = "John 3:16, 18, 20";
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            String card = vofDay(main).getText().toString();
            String verse = prefs().getString(AsyncVofDay.VDAY_VERSE, "");
            assertTrue(verse, verse.contains("For God so loved the world"));
            // Only the first part, John 3:16, is kept as the reference; the verse numbers after
            // the commas are dropped.
            assertEquals(verse + "\nJohn 3:16", card);

            // a passage the lookup lacks: no verse, no add button
            votd = "Obadiah 1:21";
            // Removing VDAY_DATE voids the cache left by the first fetch, so the next launch asks
            // the feed again.
            prefs().edit().remove("VDAY_DATE").commit();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(main.getString(R.string.no_internet), vofDay(main).getText().toString());
            assertEquals(View.GONE, main.findViewById(R.id.vcard_add).getVisibility());
        } finally {
            System.setProperty("bibleme.gateway", gateway);
        }
    }

    @Test
    public void firstRunCreatesTheFiveTagsAndStartsTheReminder() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second launch checks that first-run setup happens once: still five tags, not ten, and
        // a single pending job.
        Robolectric.buildActivity(MainActivity.class).setup();
        DataSourceElse dse = new DataSourceElse(app());
        List<String> names = new ArrayList<>();
        // Each tag is flattened to name and colour so order and values compare as one string.
        for (TagObject tag : dse.loadTags()) names.add(tag.getName() + " " + tag.getColor());
        dse.close();
        assertEquals("[Faith #FFF44336, Joy #FF00E676, Pride #FF0000FF, Love #FF4800FF, Hope #FFFFD800]", names.toString());
        // Robolectric records started services rather than running them, so the reminder is
        // checked through its intent's class.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderAlarmService.class.getName(), service.getComponent().getClassName());
        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, js.getAllPendingJobs().size());
    }

    @Test
    public void ratingSnackbarOnEveryTenthLaunch() throws Exception {
        // Starting at 8 makes the three launches below count as 9, 10 and 11.
        prefs().edit().putInt("OPEN_COUNT", 8).commit();
        Activity main = null;
        for (int open = 9; open <= 11; open++) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling lets the snackbar posted to the main looper be added to the window before it
            // is searched.
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = find(main.getWindow().getDecorView(), main.getString(R.string.main_activity_drop_rating)) != null;
            // Only the tenth launch may show the prompt; the message names the launch that failed.
            assertEquals("open " + open, open == 10, shown);
            if (open == 10) {
                find(main.getWindow().getDecorView(), main.getString(R.string.main_activity_rate)).performClick();
                Intent store = shadowOf(main).getNextStartedActivity();
                // Tapping rate must open the store page through a market: link and set DID_RATE.
                assertEquals("market://details?id=com.cybetia.bibleme", store.getDataString());
                assertTrue(prefs().getBoolean("DID_RATE", false));
            }
        }
        // once rated, launches are no longer counted
        assertEquals(10, prefs().getInt("OPEN_COUNT", 0));
    }
}
