/*
 * Robolectric tests drive the review, quiz, flashcard, verse-picker and badge screens through
 * their real views and dialogs, then check what reached the verse table and the default
 * SharedPreferences. Each test seeds verses with addVerse and sets tutorial flags first, so a
 * cling does not cover the controls it wants to press. It then builds the activity with setup(),
 * acts on views, and runs posted work with idle or idleFor, since queued main-looper work waits
 * until the test runs it. The static helpers findText, tapCling and nextStarted walk view trees
 * and the started-activity queue; load rereads a stored verse to check what was saved.
 */
package com.cybetia.bibleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import customclasses.BadgeHandler;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import zensavik.NotificationAlarmService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The practice screens (review, flashcards, quiz, verse picker) and the badge screens. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    /**
     * One day in milliseconds; addVerse subtracts it so every seeded verse is already due for
     * review.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private Context context;
    private SharedPreferences prefs;

    /**
     * The activities read their tutorial flags and badge flags from these default preferences, so
     * tests write flags here before building a screen and read badges back from here.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inserts a due verse through the app's own data source and returns the object insertVerse
     * hands back, whose id the tests pass to the screens and to load; the translation is always
     * KJV.
     */
    static VerseObject addVerse(int book, int chapter, int from, int to, String body, int knowCount,
                                int interval, String tag3) {
        VerseObject v = new VerseObject();
        v.setBook(book);
        v.setChapter(chapter);
        v.setVfrom(from);
        v.setVto(to);
        v.setBody(body);
        v.setTranslation("KJV");
        v.setTag3(tag3);
        v.setInterval(interval);
        v.setKnowCount(knowCount);
        // A review date one day in the past makes the verse due, so the review screen will offer
        // it.
        v.setDateReview(System.currentTimeMillis() - DAY);
        // A fresh data source per call, closed before returning, so no helper leaves a database
        // connection open between test steps.
        DataSourceVerse source = new DataSourceVerse(RuntimeEnvironment.getApplication());
        VerseObject saved = source.insertVerse(v);
        source.close();
        return saved;
    }

    /**
     * Reads the row back by id, so assertions see what the activity stored rather than the
     * in-memory object the test built.
     */
    static VerseObject load(long id) {
        DataSourceVerse source = new DataSourceVerse(RuntimeEnvironment.getApplication());
        VerseObject v = source.loadOneVerse(id);
        source.close();
        return v;
    }

    /**
     * Runs every main-looper task due at the current time; work posted with a delay stays queued
     * until idleFor moves the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The deepest view under root showing exactly this text, or null. */
    static View findText(View root, String text) {
        // Children are searched before the root itself, so a match inside a group wins over the
        // group, and the first match in child order is returned.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Only a TextView whose whole text equals the wanted text matches; a partial match or any
        // other view type gives null.
        return root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? root : null;
    }

    /** Taps the overlay (tutorial cling) that shows this text. */
    static void tapCling(Activity activity, String text) {
        // Searches the window's decor view rather than the content view, so overlays added above
        // the layout are found too.
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("cling showing " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The click listener may sit on a container rather than on the text view, so the loop
        // above climbs parents until one has a listener, and that view is clicked.
        view.performClick();
    }

    /** The next started activity of this class, skipping others (the notification permission request). */
    static Intent nextStarted(Activity activity, Class<?> started) {
        // Each getNextStartedActivity call removes an intent from the queue, so the skipped
        // intents are used up; the result is null once the queue is empty with no match.
        Intent intent;
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !started.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * The verse id goes under the "ID" extra; setup() takes the activity through create, start and
     * resume, and idle lets the begin dialog that it posts appear.
     */
    private ReviewActivity startReview(long id) {
        Intent intent = new Intent(context, ReviewActivity.class).putExtra("ID", id);
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Each setText replaces the whole field with a single letter, so every letter reaches the
     * activity as a separate change, as one keystroke would.
     */
    private static void type(ReviewActivity activity, String letters) {
        EditText input = activity.findViewById(R.id.review_dummy_text);
        for (char c : letters.toCharArray()) input.setText(String.valueOf(c));
    }

    @Test
    public void reviewTypedToTheEndSavesTheScheduleAndAwardsItsBadge() {
        // With the test tutorial marked done, no cling covers the begin dialog.
        prefs.edit().putBoolean("TUTORIAL_REVIEW_ACTIVITY_TEST", true).apply();
        // A know count of 2 lets the test see it rise to 3; the second due verse is what the
        // remaining-count text reports afterwards.
        VerseObject verse = addVerse(43, 3, 16, 16, "For God so loved the world,", 2, 1, "A|Y");
        addVerse(19, 23, 1, 1, "The Lord is my shepherd", 1, 1, "A|Y");
        ReviewActivity activity = startReview(verse.getId());

        // The begin dialog is the latest shown; its title is built from book 43, chapter 3, verses
        // 16 to 16 as "John 3:16".
        Dialog begin = ShadowDialog.getLatestDialog();
        assertEquals("John 3:16", ((TextView) begin.findViewById(R.id.review_begin_title)).getText().toString());
        begin.findViewById(R.id.review_begin_test).performClick();
        assertFalse(begin.isShowing());

        // first letters of "For God so loved the world, John 3:16"; "r" for "t" is a near miss
        // on the keyboard and still counts, "x" for "w" is an error; the rest is spoken, with a
        // word past the end; a key after the end changes nothing
        type(activity, "fgslrx");
        ((EditText) activity.findViewById(R.id.review_dummy_text)).setText("world, John 3 16 amen");
        // Runs whatever the spoken-text change posted before the last key is typed.
        idle();
        type(activity, "a");

        VerseObject saved = load(verse.getId());
        // A passed review raises the know count from 2 to 3 and moves the review date into the
        // future.
        assertEquals(3, saved.getKnowCount());
        assertTrue(saved.getDateReview() > System.currentTimeMillis());
        assertEquals("1 " + activity.getString(R.string.review_activity_verse_rem),
                ((TextView) activity.findViewById(R.id.umano_remaining_count)).getText().toString());
        // one error in ten words
        assertEquals(activity.getString(R.string.review_activity_success_rate) + " 90%",
                ((TextView) activity.findViewById(R.id.umano_success_rate)).getText().toString());
        // the due-verse alarms are set again, once
        assertEquals(NotificationAlarmService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // A second null read proves the alarm service was started only once.
        assertNull(shadowOf(activity).getNextStartedService());
        // one verse now known: the first count badge
        assertTrue(prefs.getBoolean(BadgeHandler.BADGE_NAME_PREFIX + "SEEDLING", false));
    }

    @Test
    public void reviewBeginDialogAndTheBranchesThatSaveNothing() {
        // Both review tutorials are marked done so neither the learn nor the test cling appears.
        prefs.edit().putBoolean("TUTORIAL_REVIEW_ACTIVITY_TEST", true)
                .putBoolean("TUTORIAL_REVIEW_ACTIVITY_LEARN", true).apply();
        // The 14-day interval is what earns the CONTROL badge later; the dash inside the body
        // checks that the mask splits words at it.
        VerseObject verse = addVerse(43, 3, 16, 17, "For God so—loved", 2, 14, "A|Y");
        VerseObject earlier = addVerse(62, 4, 8, 8, "God is love", 1, 1, "A|Y");
        DataSourceVerse source = new DataSourceVerse(context);
        // The second verse is moved to two days ago, a day before the first, so "previous" leads
        // to it.
        source.updateIntervalAndDueTime(earlier.getId(), 1, System.currentTimeMillis() - 2 * DAY, false);
        source.close();

        // "previous" opens the review of the verse due before this one
        ReviewActivity first = startReview(verse.getId());
        ShadowDialog.getLatestDialog().findViewById(R.id.review_begin_previous).performClick();
        assertEquals(earlier.getId(), nextStarted(first, ReviewActivity.class).getLongExtra("ID", 0));
        // Opening the previous verse finishes the current review screen.
        assertTrue(first.isFinishing());

        // learn mode with the first-letter mask, typed to the end: nothing is saved
        ReviewActivity learn = startReview(verse.getId());
        ShadowDialog.getLatestDialog().findViewById(R.id.review_begin_learn).performClick();
        // The asterisk control turns on the first-letter mask: each word keeps its first letter,
        // lower-cased, and the rest becomes asterisks, so "For God so—loved" shows as "f** g**
        // s*—l****".
        learn.findViewById(R.id.review_asterisk_ends).performClick();
        TextView mask = learn.findViewById(R.id.review_body_shadow);
        assertEquals("f** g** s*—l****", mask.getText().toString());
        type(learn, "fg");
        // A correct letter reveals its word in full, so "fg" uncovers "For God" and leaves the
        // rest masked.
        assertEquals("For God s*—l****", mask.getText().toString());
        type(learn, "slj31617");
        assertEquals(learn.getString(R.string.umano_next_verse_2),
                ((TextView) learn.findViewById(R.id.umano_next_verse)).getText().toString());
        // The count is still 2: learn mode reached the end without saving anything.
        assertEquals(2, load(verse.getId()).getKnowCount());

        // test mode under the success threshold: nothing is saved
        ReviewActivity failed = startReview(verse.getId());
        ShadowDialog.getLatestDialog().findViewById(R.id.review_begin_test).performClick();
        // A wrong first letter; the idle and the one second of clock that follow let any delayed
        // work the error scheduled run before typing goes on.
        type(failed, "x");
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(failed, "xfgslj31617");
        assertEquals(failed.getString(R.string.umano_try_retry),
                ((TextView) failed.findViewById(R.id.umano_review_length)).getText().toString());
        // With the errors the rate falls under the success threshold, the retry text shows and the
        // know count stays 2.
        assertEquals(2, load(verse.getId()).getKnowCount());

        // "I know this verse" passes the review at once; a 14-day interval earns CONTROL
        ReviewActivity known = startReview(verse.getId());
        ShadowDialog.getLatestDialog().findViewById(R.id.review_begin_known).performClick();
        // The known button saves at once, raising the count from 2 to 3 without typing.
        assertEquals(3, load(verse.getId()).getKnowCount());
        assertTrue(prefs.getBoolean(BadgeHandler.BADGE_NAME_PREFIX + BadgeHandler.Badges.CONTROL, false));
        // Earning CONTROL also starts the badge popup screen.
        assertNotNull(nextStarted(known, BadgeShowActivity.class));
    }

    @Test
    public void quizAnswerScores() {
        // Four verses are seeded because the quiz asks for more when fewer are picked; their tag3
        // "A|Z" is the value the picker test shows for verses picked for the quiz.
        String[] bodies = {"In the beginning", "The Lord is my shepherd", "Jesus wept", "God is love"};
        int[][] refs = {{1, 1, 1}, {19, 23, 1}, {43, 11, 35}, {62, 4, 8}};
        for (int i = 0; i < 4; i++) addVerse(refs[i][0], refs[i][1], refs[i][2], refs[i][2], bodies[i], 0, 1, "A|Z");
        // Marks the quiz tutorial done so no cling covers the options.
        prefs.edit().putBoolean("TUTORIAL_QUIZ_ACTIVITY", true).apply();
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();

        TextView score = quiz.findViewById(R.id.quiz_score_text);
        // The score reads correct answers over answers given, starting at "0/0".
        assertEquals("0/0", score.getText().toString());
        answer(quiz, true);
        assertEquals("1/1", score.getText().toString());
        answer(quiz, false);
        assertEquals("1/2", score.getText().toString());
    }

    /**
     * Finds which seeded verse the card shows by matching its body against the trimmed card text,
     * builds the expected "Book chapter:verse" label from the bible_books array, clicks one
     * option, then moves the clock on.
     */
    private static void answer(QuizActivity quiz, boolean right) {
        String[] names = quiz.getResources().getStringArray(R.array.bible_books);
        String excerpt = ((TextView) quiz.findViewById(R.id.quiz_card_text)).getText().toString().trim();
        DataSourceVerse source = new DataSourceVerse(quiz);
        String reference = null;
        for (VerseObject v : source.loadQuizVerses(1)) {
            // Book numbers start at 1 and the names array at 0, hence the minus one; a verse of
            // book 43 takes names[42].
            if (v.getBody().equals(excerpt)) reference = names[v.getBook() - 1] + " " + v.getChapter() + ":" + v.getVfrom();
        }
        source.close();
        // The excerpt is the failure message, so a card text that matches no quiz verse is shown
        // when the lookup fails.
        assertNotNull(excerpt, reference);
        int[] ids = {R.id.quiz_option_1, R.id.quiz_option_2, R.id.quiz_option_3, R.id.quiz_option_4};
        for (int id : ids) {
            TextView option = quiz.findViewById(id);
            // Comparing the match with right selects the first option equal to the reference for a
            // right answer, or the first one that differs for a wrong one.
            if (option.getText().toString().equals(reference) == right) {
                option.performClick();
                break;
            }
        }
        // Two and a half seconds of clock lets the quiz's delayed move to the next question and
        // its score update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    @Test
    public void flashcardMarkedKnownLeavesTheDeck() {
        // Only the two "B|Y" verses form the deck, which is why the tracker starts at "1/2" and
        // the "A|Y" verse never shows.
        addVerse(43, 3, 16, 16, "For God so loved the world", 0, 1, "B|Y");
        addVerse(62, 4, 8, 8, "God is love", 0, 1, "B|Y");
        addVerse(43, 11, 35, 35, "Jesus wept", 0, 1, "A|Y");
        prefs.edit().putBoolean("TUTORIAL_FLASHCARD_ACTIVITY", true).apply();
        FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class).setup().get();
        TextView tracker = cards.findViewById(R.id.flashcard_tracker);
        TextView card = cards.findViewById(R.id.flashcard_text_body);

        // A card starts on its reference side.
        assertEquals("1/2", tracker.getText().toString());
        assertEquals("John 3:16", card.getText().toString());
        // a tap flips the card, a swipe to the left moves to the next one and back round
        touch(card, 50, 50);
        // A touch with no horizontal movement counts as a tap and shows the body.
        assertEquals("For God so loved the world", card.getText().toString());
        // A move from x 250 to x 20, 230 pixels to the left, is the swipe that advances to the
        // next card.
        touch(card, 250, 20);
        assertEquals("2/2", tracker.getText().toString());
        touch(card, 250, 20);
        // Swiping past the last card wraps back to the first, shown again on its reference side.
        assertEquals("John 3:16", card.getText().toString());
        cards.findViewById(R.id.flashcard_set_known).performClick();
        // Marking a card known takes it out of the deck, so "1/2" becomes "1/1" and the other
        // verse, book 62 as "1 John", shows next.
        assertEquals("1/1", tracker.getText().toString());
        assertEquals("1 John 4:8", card.getText().toString());
        cards.findViewById(R.id.flashcard_set_known).performClick();
        assertEquals("0/0", tracker.getText().toString());
        // With the deck empty the tracker reads "0/0" and the card shows the completion text.
        assertEquals(cards.getString(R.string.flashcard_complete), card.getText().toString());

        cards.findViewById(R.id.flashcard_restart).performClick();
        // Restart rebuilds the deck with both cards.
        assertEquals("1/2", tracker.getText().toString());
    }

    @Test
    public void flashcardReadAloudOnceOrRepeatedUntilTheDeckIsDone() {
        addVerse(43, 11, 35, 35, "Jesus wept", 0, 1, "B|Y");
        prefs.edit().putBoolean("TUTORIAL_FLASHCARD_ACTIVITY", true).apply();
        FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class).setup().get();
        ImageView volume = cards.findViewById(R.id.flashcard_volume);

        // read once, the speed field left empty: the normal rate
        TextToSpeech tts = readAloud(cards, "", 0);
        // An empty speed field is stored as the normal rate of 100.
        assertEquals(100, prefs.getInt("PREF_SPEECH_RATE", 0));
        // One reading speaks the reference, the body and the reference again, each followed by ".
        // ".
        assertEquals("John 11:35. Jesus wept. John 11:35. ", shadowOf(tts).getLastSpokenText());
        idle();
        // Once idle, the icon is back to ic_volume_up, showing that a single reading does not
        // leave the speaker running.
        assertEquals(R.drawable.ic_volume_up, shadowOf(volume.getDrawable()).getCreatedFromResId());

        // repeat this card: each reading that ends starts the next, until the card is known
        tts = readAloud(cards, "120", 1);
        // Each runOneTask runs one queued main-looper task; after two of them the engine holds two
        // readings, the first from onInit and one repeat.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        cards.findViewById(R.id.flashcard_set_known).performClick();
        idle();
        // After the card is marked known and the looper idles, no further reading is queued, so
        // the count stays 2 and the icon resets.
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        assertEquals(R.drawable.ic_volume_up, shadowOf(volume.getDrawable()).getCreatedFromResId());
    }

    /** Opens the read-aloud dialog, sets speed and repeat mode, and starts the engine. */
    private static TextToSpeech readAloud(FlashcardActivity cards, String speed, int repeatMode) {
        cards.findViewById(R.id.flashcard_volume).performClick();
        // The read-aloud dialog is an AppCompat AlertDialog, which gives access to the positive
        // button.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.flashcard_tts_speed)).setText(speed);
        ((Spinner) dialog.findViewById(R.id.flashcard_tts_repeat_mode)).setSelection(repeatMode);
        // The positive button applies the speed and repeat mode and creates the speech engine.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The engine under test is whichever TextToSpeech was created last.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener itself with SUCCESS, so speaking begins only at this
        // point.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * Sends down, a move halfway and up, 20 ms apart, at a fixed y of 50; with equal fromX and toX
     * the gesture is a tap.
     */
    private static void touch(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
        idle();
    }

    @Test
    public void verseSelectionSaveMarksTag3() {
        VerseObject john = addVerse(43, 3, 16, 16, "For God so loved the world", 0, 1, "A|Y");
        VerseObject genesis = addVerse(1, 1, 1, 1, "In the beginning", 0, 1, "A|Z");
        // The QUIZ source tells the picker which selection it edits.
        Intent intent = new Intent(context, QSelectActivity.class)
                .putExtra(QSelectActivity.SOURCE, QSelectActivity.QUIZ);
        QSelectActivity picker = Robolectric.buildActivity(QSelectActivity.class, intent).setup().get();
        idle();

        // biblical order: Genesis (picked for the quiz) then John; tap both
        RecyclerView list = picker.findViewById(R.id.qselect_recycler);
        // Both seeded verses are listed, Genesis first by book order although John was inserted
        // first.
        assertEquals(2, list.getChildCount());
        // Each tap toggles a row's selection, so the picked Genesis is unpicked and the unpicked
        // John is picked.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // leaving with changes asks first
        picker.onBackPressed();
        // With unsaved changes, back shows a dialog instead of finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(picker.isFinishing());
        ((ViewGroup) picker.findViewById(R.id.qselect_buttons)).getChildAt(1).performClick();

        // Saving swapped the two tag3 values: Genesis from "A|Z" to "A|Y" and John the other way.
        assertEquals("A|Y", load(genesis.getId()).getTag3());
        assertEquals("A|Z", load(john.getId()).getTag3());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void badgesScreenListsBadgesAndItsTutorialAwardsExplorer() {
        // NEWCOMER is earned beforehand so the first list row shows as complete.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(BadgeHandler.BADGE_NAME_PREFIX + "NEWCOMER", true);
        for (String done : new String[]{"MAIN_ACTIVITY", "VERSE_ACTIVITY_1_1", "VERSE_ACTIVITY_1_2",
                "VERSE_ACTIVITY_2", "ADD_VERSE_ACTIVITY", "QUIZ_ACTIVITY", "LIBRARY_ACTIVITY",
                "REVIEW_ACTIVITY_LEARN", "REVIEW_ACTIVITY_TEST", "FLASHCARD_ACTIVITY"})
            editor.putBoolean("TUTORIAL_" + done, true);
        // Ten tutorial flags are set here, so only the badge screen's own tutorial is still open.
        editor.apply();

        BadgeActivity badges = Robolectric.buildActivity(BadgeActivity.class).setup().get();
        idle();
        RecyclerView list = badges.findViewById(R.id.badge_recycler);
        // The list holds 19 badges, earned or not.
        assertEquals(19, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Newcomer", ((TextView) first.findViewById(R.id.card_badge_title)).getText().toString());
        assertEquals(badges.getString(R.string.badge_complete),
                ((TextView) first.findViewById(R.id.card_badge_complete)).getText().toString());
        // The second badge is not earned, so its row shows the incomplete text.
        assertEquals(badges.getString(R.string.badge_incomplete),
                ((TextView) list.getChildAt(1).findViewById(R.id.card_badge_complete)).getText().toString());

        // the badge tutorial is the last of the eleven: finishing it earns EXPLORER
        assertNull(shadowOf(badges).getNextStartedActivity());
        // Tapping the only cling ends the tutorial; it is removed from the window at once.
        tapCling(badges, badges.getString(R.string.badge_tutorial_body_1));
        assertNull(findText(badges.getWindow().getDecorView(), badges.getString(R.string.badge_tutorial_body_1)));
        assertTrue(prefs.getBoolean(BadgeHandler.BADGE_NAME_PREFIX + BadgeHandler.Badges.EXPLORER, false));
        // The badge popup intent, pulled past any other started activity, is reused to build the
        // popup below.
        Intent popup = nextStarted(badges, BadgeShowActivity.class);

        // J18: without the overlay grant the popup closes at once; with it, it shows the badge's
        // description under "badge unlocked"
        assertTrue(Robolectric.buildActivity(BadgeShowActivity.class, popup).setup().get().isFinishing());
        // Granting overlay permission in Robolectric's settings shadow lets a second popup built
        // from the same intent stay open.
        ShadowSettings.setCanDrawOverlays(true);
        BadgeShowActivity show = Robolectric.buildActivity(BadgeShowActivity.class, popup).setup().get();
        View decor = show.getWindow().getDecorView();
        assertNotNull(findText(decor, show.getString(R.string.badge_unlocked)));
        // The popup shows the EXPLORER description as its body text.
        assertNotNull(findText(decor, "Finish every tutorial."));
    }

    @Test
    public void quizTutorialShowsAndStepsThroughItsClings() {
        // No tutorial flag is set, so the quiz tutorial shows, and no verses are seeded.
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
        // fewer than four verses picked: the quiz asks for more
        assertEquals(quiz.getString(R.string.quiz_activity_atleast),
                ((TextView) quiz.findViewById(R.id.quiz_card_text)).getText().toString());

        View decor = quiz.getWindow().getDecorView();
        tapCling(quiz, quiz.getString(R.string.quiz_tutorial_body_1));
        // Tapping a cling brings up the next one.
        assertNotNull(findText(decor, quiz.getString(R.string.quiz_tutorial_body_2)));
        tapCling(quiz, quiz.getString(R.string.quiz_tutorial_body_2));
        tapCling(quiz, quiz.getString(R.string.quiz_tutorial_body_3));
        // After the third cling nothing is left on screen.
        assertNull(findText(decor, quiz.getString(R.string.quiz_tutorial_body_3)));
        // Finishing the tutorial stores its flag, which other screens and the badge count read.
        assertTrue(prefs.getBoolean("TUTORIAL_QUIZ_ACTIVITY", false));
        // not all eleven done: no EXPLORER
        assertFalse(prefs.getBoolean(BadgeHandler.BADGE_NAME_PREFIX + BadgeHandler.Badges.EXPLORER, false));

        // shown once only
        QuizActivity again = Robolectric.buildActivity(QuizActivity.class).setup().get();
        // A new quiz screen reads the stored flag and shows no cling.
        assertNull(findText(again.getWindow().getDecorView(), quiz.getString(R.string.quiz_tutorial_body_1)));
    }
}
