/*
 * Shows one-time guided tours made of Cling overlays for the app's screens. Each public method
 * checks and marks a per-screen boolean flag in the default SharedPreferences through
 * checkPreference, fills a ClingManager with clings tinted with colorPrimary, hands the cling
 * count to attachClingExit, and starts the manager. Clicking the last cling stops the tour and
 * runs checkBadge, which awards the explorer badge once all eleven flags it reads are true.
 * flashcardTutorial and reviewTutorialLearn wait for layout passes until their menu item views
 * exist. verseTutorial_1 spreads one screen's tour over two flags and a verse count.
 */
package customclasses;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.cybetia.bibleme.R;
import com.dalredor.cling.Cling;
import com.dalredor.cling.ClingManager;
import com.dalredor.cling.ViewTarget;

import databases.DataSourceVerse;

/**
 * Holds no instance state: every member is static, and the only state lives in the default
 * SharedPreferences under the key constants below.
 */
public class TutorialHandler {

    /**
     * Each constant is a SharedPreferences key whose boolean marks that tour as started. Renaming
     * a string makes existing installs read false for the new key, so that tour shows again.
     */
    private static final String MAIN_ACTIVITY         = "TUTORIAL_MAIN_ACTIVITY";

    private static final String VERSE_ACTIVITY_1_1    = "TUTORIAL_VERSE_ACTIVITY_1_1";

    private static final String VERSE_ACTIVITY_1_2    = "TUTORIAL_VERSE_ACTIVITY_1_2";

    private static final String VERSE_ACTIVITY_2      = "TUTORIAL_VERSE_ACTIVITY_2";

    /**
     * checkBadge does not read this key, so the archive tour does not count toward the explorer
     * badge.
     */
    private static final String VERSE_ARCHIVE_ACTIVITY= "TUTORIAL_VERSE_ARCHIVE";

    private static final String ADD_VERSE_ACTIVITY    = "TUTORIAL_ADD_VERSE_ACTIVITY";

    private static final String QUIZ_ACTIVITY         = "TUTORIAL_QUIZ_ACTIVITY";

    private static final String FLASHCARD_ACTIVITY    = "TUTORIAL_FLASHCARD_ACTIVITY";

    /**
     * Unlike the other keys, this string has no TUTORIAL_ prefix. It is stored as it stands, and
     * checkBadge does not read it.
     */
    private static final String CLOUD_ACTIVITY        = "CLOUD_FLASHCARD_ACTIVITY";

    private static final String LIBRARY_ACTIVITY      = "TUTORIAL_LIBRARY_ACTIVITY";

    private static final String REVIEW_ACTIVITY_LEARN = "TUTORIAL_REVIEW_ACTIVITY_LEARN";

    private static final String REVIEW_ACTIVITY_TEST  = "TUTORIAL_REVIEW_ACTIVITY_TEST";

    private static final String BADGE_ACTIVITY        = "TUTORIAL_BADGE_ACTIVITY";

    /**
     * Checks whether or not the tutorial has been completed and whether or not it should mark it as complete
     * @param activity The main activity of the tutorial being checked
     * @param preference A unique key string to be used for checking/setting
     * @param markStarted Should we set this preference as completed
     * @return true if the tutorial was already completed
     */
    private static boolean checkPreference(Activity activity, String preference, boolean markStarted) {

        // The default preferences file holds every key in this class, so all methods read and
        // write the same store.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // A stored true means the tutorial has started before, so the caller should skip it. When
        // markStarted is true, the flag is written here, before any cling is shown. Closing the app
        // mid-tutorial therefore still counts as completed, and the tutorial is never shown again.
        if (sharedPreferences.getBoolean(preference, false)) {
            // An existing true is returned without writing anything, whatever markStarted is.
            return true;
        } else if (markStarted) sharedPreferences.edit().putBoolean(preference, true).apply();

        // Reached for a missing or false key. With markStarted false the key stays unset, so a
        // later call still returns false.
        return false;
    }

    /**
     * Helper method used for setting the callbacks for exiting the tutorial
     * @param manager The ClingManager
     * @param exitIndex The value for which the user has completed the tutorial
     */
    private static void attachClingExit(final ClingManager manager, final int exitIndex, final Activity activity) {

        // Callers pass the number of clings they added, for example 8 in mainTutorial, which makes
        // finalIndex 7, the position of the eighth cling when positions count from zero.
        final int finalIndex = exitIndex - 1;

        // The anonymous callback captures manager, finalIndex and activity, so it can stop this
        // particular manager and check preferences later.
        manager.setCallbacks(new ClingManager.Callbacks() {
            @Override
            public boolean onClingClick(int position) {

                // Only the click on the last position ends the tour. If a cling is added without
                // raising exitIndex, say nine clings with exitIndex 8, the click on position 7
                // stops the manager and the ninth cling never shows.
                if (position == finalIndex) {
                    // Stops the manager before the badge check, so the overlay is gone before any
                    // badge UI appears.
                    manager.stop();
                    //Check to see if the user has completed all the tutorials to earn a badge
                    checkBadge(activity);
                    // Returning true here handles the click without passing it to the library's
                    // default handling.
                    return true;
                }

                // Any earlier position gets the library's default click handling.
                return super.onClingClick(position);
            }
        });
    }

    /**
     * Static method used called after completing a tutorial to check if the user has completed every tutorial, and
     * therefore should be awarded the badge 'explorer'
     * @param activity The current activity being tested
     */
    private static void checkBadge(Activity activity) {

        // Reads the same default store that checkPreference writes. Each flag is true once its
        // tour has started, so the badge can be earned without every tour having been clicked
        // through.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Eleven keys must all be true; CLOUD_ACTIVITY and VERSE_ARCHIVE_ACTIVITY are not among
        // them. A missing key counts as false, so one unstarted tour blocks the award.
        if (sharedPreferences.getBoolean(MAIN_ACTIVITY, false)
                && sharedPreferences.getBoolean(VERSE_ACTIVITY_1_1, false)
                && sharedPreferences.getBoolean(VERSE_ACTIVITY_1_2, false)
                && sharedPreferences.getBoolean(VERSE_ACTIVITY_2, false)
                && sharedPreferences.getBoolean(ADD_VERSE_ACTIVITY, false)
                && sharedPreferences.getBoolean(QUIZ_ACTIVITY, false)
                && sharedPreferences.getBoolean(LIBRARY_ACTIVITY, false)
                && sharedPreferences.getBoolean(REVIEW_ACTIVITY_LEARN, false)
                && sharedPreferences.getBoolean(REVIEW_ACTIVITY_TEST, false)
                && sharedPreferences.getBoolean(BADGE_ACTIVITY, false)
                && sharedPreferences.getBoolean(FLASHCARD_ACTIVITY, false)) {
            // Runs on every completed tour whose flags pass this test. checkBadge is only reached
            // through the last-cling click in attachClingExit.
            new BadgeHandler(activity).awardBadge(BadgeHandler.Badges.EXPLORER);
        }
    }

    /**
     * Main activity tutorial
     * @param activity Current MainActivity
     */
    public static void mainTutorial(final Activity activity) {

        // Passing true writes the flag before any cling is built, so a second call returns here
        // even if this tour is never clicked through.
        if (checkPreference(activity, MAIN_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);
        // The colour is resolved once and shared by every cling in this tour.
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        // The first cling has no setTarget, unlike the rest of this tour.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_1))
                .setContent(activity.getString(R.string.main_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_2))
                .setContent(activity.getString(R.string.main_tutorial_body_2))
                .setTarget(new ViewTarget(activity, R.id.vdaycard))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_3))
                .setContent(activity.getString(R.string.main_tutorial_body_3))
                .setTarget(new ViewTarget(activity, R.id.v_text_1))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_4))
                .setContent(activity.getString(R.string.main_tutorial_body_4))
                .setTarget(new ViewTarget(activity, R.id.v_text_2))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_5))
                .setContent(activity.getString(R.string.main_tutorial_body_5))
                .setTarget(new ViewTarget(activity, R.id.main_fab_quiz))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_6))
                .setContent(activity.getString(R.string.main_tutorial_body_6))
                .setTarget(new ViewTarget(activity, R.id.main_fab_library))
                .setMessageBackground(primary)
                .build());

        // action_settings is looked up by id in the activity, the same way as the layout views
        // above.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_7))
                .setContent(activity.getString(R.string.main_tutorial_body_7))
                .setTarget(new ViewTarget(activity, R.id.action_settings))
                .setMessageBackground(primary)
                .build());

        // The last cling points back at v_text_1, which the third cling also targeted.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.main_tutorial_header_8))
                .setContent(activity.getString(R.string.main_tutorial_body_8))
                .setTarget(new ViewTarget(activity, R.id.v_text_1))
                .setMessageBackground(primary)
                .build());

        // 8 matches the eight addCling calls above, so clicking position 7 ends the tour and runs
        // checkBadge.
        attachClingExit(manager, 8, activity);

        // Clings are added first and start comes last, so the manager begins with the full
        // sequence in place.
        manager.start();
    }

    /**
     * Tutorial that walks new user through quiz activity
     * @param activity QuizActivity
     */
    public static void quizTutorial(final Activity activity) {

        // The quiz flag is one of the eleven keys checkBadge requires.
        if (checkPreference(activity, QUIZ_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.quiz_tutorial_header_1))
                .setContent(activity.getString(R.string.quiz_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        // The title reuses quiz_tutorial_header_1; only the body changes between these clings.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.quiz_tutorial_header_1))
                .setContent(activity.getString(R.string.quiz_tutorial_body_2))
                .setTarget(new ViewTarget(activity, R.id.quiz_select_verses))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.quiz_tutorial_header_1))
                .setContent(activity.getString(R.string.quiz_tutorial_body_3))
                .setTarget(new ViewTarget(activity, R.id.quiz_invert))
                .setMessageBackground(primary)
                .build());

        // Three clings were added, so finalIndex becomes 2.
        attachClingExit(manager, 3, activity);

        manager.start();
    }

    /**
     * Shows a single untargeted cling for the badge screen, once. With exitIndex 1, finalIndex is
     * 0, so the first click stops the tour and runs checkBadge. BADGE_ACTIVITY is one of the keys
     * that check requires.
     */
    public static void badgeTutorial(final Activity activity) {

        if (checkPreference(activity, BADGE_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.badge_tutorial_header_1))
                .setContent(activity.getString(R.string.badge_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        attachClingExit(manager, 1, activity);

        manager.start();
    }

    /**
     * Tutorial used for Flashcard activity that is shown after a specific menu with a particular ID is loaded
     * @param activity The FlashcardActivity
     */
    public static void flashcardTutorial(final Activity activity) {

        // The flag is written here, before the listener below has found the menu items, so the
        // tour counts as started even if the clings never get built.
        if (checkPreference(activity, FLASHCARD_ACTIVITY, true)) return;

        //Wait for the options menu items to be laid out before starting the tutorial
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Called after every layout pass of the decor view until the listener removes itself,
            // so the body may run many times.
            @Override
            public void onGlobalLayout() {

                //Only start the tutorial once both menu items can be found
                final View view1 = activity.findViewById(R.id.flashcard_menu_flip);
                // Menu item views can be null until the options menu has been laid out, which is
                // why the lookup sits inside the layout callback.
                final View view2 = activity.findViewById(R.id.flashcard_menu_ordered);

                // While either view is null, nothing is built and the listener stays registered to
                // retry on the next layout pass.
                if (view1 != null && view2 != null) {

                    int[] loc = new int[2];
                    view2.getLocationInWindow(loc);

                    view1.getLocationInWindow(loc);

                    // The manager is built inside the callback, only after both targets exist.
                    final ClingManager manager = new ClingManager(activity);
                    int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.flashcard_tutorial_header_1))
                            .setContent(activity.getString(R.string.flashcard_tutorial_body_1))
                            .setMessageBackground(primary)
                            .build());

                    // Titles reuse flashcard_tutorial_header_1 for all five clings.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.flashcard_tutorial_header_1))
                            .setContent(activity.getString(R.string.flashcard_tutorial_body_2))
                            .setTarget(new ViewTarget(activity, R.id.flashcard_select_verses))
                            .setMessageBackground(primary)
                            .build());

                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.flashcard_tutorial_header_1))
                            .setContent(activity.getString(R.string.flashcard_tutorial_body_3))
                            .setTarget(new ViewTarget(activity, R.id.flashcard_restart))
                            .setMessageBackground(primary)
                            .build());

                    // ViewTarget takes the view object found above rather than an id, so it points
                    // at the exact menu item view that passed the null check.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.flashcard_tutorial_header_1))
                            .setContent(activity.getString(R.string.flashcard_tutorial_body_4))
                            .setTarget(new ViewTarget(view1))
                            .setMessageBackground(primary)
                            .build());

                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.flashcard_tutorial_header_1))
                            .setContent(activity.getString(R.string.flashcard_tutorial_body_5))
                            .setTarget(new ViewTarget(view2))
                            .setMessageBackground(primary)
                            .build());

                    // Five clings were added, so the click on position 4 ends the tour.
                    attachClingExit(manager, 5, activity);

                    manager.start();

                    // Removing the listener after start keeps later layout passes from building
                    // and starting another manager, since the flag check sits outside this
                    // callback.
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Tutorial used for showing new user the functionality of the Cloud Flashcard activity
     * @param activity The main activity of the tutorial being checked
     */
    public static void cloudTutorial(final Activity activity) {

        // CLOUD_ACTIVITY is not read by checkBadge, but finishing this tour still runs checkBadge
        // through attachClingExit.
        if (checkPreference(activity, CLOUD_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.cloud_tutorial_header_1))
                .setContent(activity.getString(R.string.cloud_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        // This cling and the next both target cloud_fab with different bodies.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.cloud_tutorial_header_1))
                .setContent(activity.getString(R.string.cloud_tutorial_body_2))
                .setTarget(new ViewTarget(activity, R.id.cloud_fab))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.cloud_tutorial_header_1))
                .setContent(activity.getString(R.string.cloud_tutorial_body_3))
                .setTarget(new ViewTarget(activity, R.id.cloud_fab))
                .setMessageBackground(primary)
                .build());

        // Three clings, so finalIndex becomes 2.
        attachClingExit(manager, 3, activity);

        manager.start();
    }

    /**
     * Shows a single untargeted cling for the library screen, once. exitIndex 1 makes the first
     * click the last, which stops the manager and checks the badge.
     */
    public static void libraryTutorial(final Activity activity) {

        if (checkPreference(activity, LIBRARY_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.library_tutorial_header_1))
                .setContent(activity.getString(R.string.library_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        attachClingExit(manager, 1, activity);

        manager.start();
    }

    /**
     * Tutorial for showing the functionality of the VerseActivity, in two parts
     * @param activity The main activity of the tutorial being checked
     */
    public static void verseTutorial_1(final Activity activity) {

        // Part one's flag is set here on first entry, while part two's flag is only read. That is
        // why the two calls use different markStarted values.
        boolean one = checkPreference(activity, VERSE_ACTIVITY_1_1, true);
        // With false, this only reads the part-two flag and leaves it unset until the verse count
        // check below passes.
        boolean two = checkPreference(activity, VERSE_ACTIVITY_1_2, false);

        //Don't bother doing anything if the user completed both portions of the verse tutorial
        if (one && two) return;

        // The manager is created before the branch, so both parts share this setup.
        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        //Once the first part is done, the second part is only shown when there are verses
        //in the review category
        if (one) {

            // The data source is opened only in the part-two branch and closed straight after the
            // single count query.
            DataSourceVerse ds = new DataSourceVerse(activity);
            // Part two is shown only when getKnownCount(ALL, COUNT) returns more than zero. Otherwise no
            // flag changes and no cling is started, so the check runs again on the next call.
            int verses = ds.getKnownCount(DataSourceVerse.ALL, DataSourceVerse.COUNT);
            // Closed before any UI work, so the source is not held open while the clings are on
            // screen.
            ds.close();

            if (verses > 0) {

                //Ensure we don't do this one again
                checkPreference(activity, VERSE_ACTIVITY_1_2, true);

                // Part two's clings have no targets, so they do not rely on any view in the
                // layout.
                manager.addCling(new Cling.Builder(activity)
                        .setTitle(activity.getString(R.string.verse_1_tutorial_header_3))
                        .setContent(activity.getString(R.string.verse_1_tutorial_body_3))
                        .setMessageBackground(primary)
                        .build());

                manager.addCling(new Cling.Builder(activity)
                        .setTitle(activity.getString(R.string.verse_1_tutorial_header_3))
                        .setContent(activity.getString(R.string.verse_1_tutorial_body_4))
                        .setMessageBackground(primary)
                        .build());

                // Two clings, so finalIndex becomes 1. Example: first call, one is false, so part
                // one runs; second call with a count of 3 sets VERSE_ACTIVITY_1_2 and runs this
                // part; third call sees both flags and returns early.
                attachClingExit(manager, 2, activity);

                manager.start();
            }

        } else {

            // Part one runs on the first call, when checkPreference has just written
            // VERSE_ACTIVITY_1_1.
            manager.addCling(new Cling.Builder(activity)
                    .setTitle(activity.getString(R.string.verse_1_tutorial_header_1))
                    .setContent(activity.getString(R.string.verse_1_tutorial_body_1))
                    .setTarget(new ViewTarget(activity, R.id.verse_tabs))
                    .setMessageBackground(primary)
                    .build());

            //Hide the invisible fab so we get show free space for the other target
            activity.findViewById(R.id.verse_fab_invis).setVisibility(View.INVISIBLE);

            // The target is the view just made INVISIBLE. An INVISIBLE view keeps its layout
            // space, so its position can still anchor the cling.
            manager.addCling(new Cling.Builder(activity)
                    .setTitle(activity.getString(R.string.verse_1_tutorial_header_2))
                    .setContent(activity.getString(R.string.verse_1_tutorial_body_2))
                    .setTarget(new ViewTarget(activity, R.id.verse_fab_invis))
                    .setMessageBackground(primary)
                    .build());

            // Part one also has two clings, so finalIndex becomes 1 here as well.
            attachClingExit(manager, 2, activity);

            manager.start();
        }
    }

    /**
     * Second tutorial for showing the functionality of the VerseActivity
     * @param activity The main activity of the tutorial being checked
     */
    public static void verseTutorial_2(final Activity activity) {

        // VERSE_ACTIVITY_2 is separate from the two part-one keys, and checkBadge requires it too.
        if (checkPreference(activity, VERSE_ACTIVITY_2, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        // All three clings of this tour are untargeted.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.verse_2_tutorial_header_1))
                .setContent(activity.getString(R.string.verse_2_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.verse_2_tutorial_header_1))
                .setContent(activity.getString(R.string.verse_2_tutorial_body_2))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.verse_2_tutorial_header_2))
                .setContent(activity.getString(R.string.verse_2_tutorial_body_3))
                .setMessageBackground(primary)
                .build());

        // Three clings, so the click on position 2 ends the tour.
        attachClingExit(manager, 3, activity);

        manager.start();
    }

    /**
     * Tutorial for showing the functionality of the VerseArchiveActivity
     * @param activity The main activity of the tutorial being checked
     */
    public static void verseArchiveTutorial(final Activity activity) {

        // checkBadge does not read this key, so this tour does not count toward the badge.
        if (checkPreference(activity, VERSE_ARCHIVE_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.archive_tutorial_header_1))
                .setContent(activity.getString(R.string.archive_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.archive_tutorial_header_1))
                .setContent(activity.getString(R.string.archive_tutorial_body_2))
                .setMessageBackground(primary)
                .build());

        // Two clings, so finalIndex becomes 1.
        attachClingExit(manager, 2, activity);

        manager.start();
    }

    /**
     * Tutorial that walks new user through add verse activity
     * @param activity AddVerseActivity
     */
    public static void addVerseTutorial(final Activity activity) {

        // The add-verse flag is one of the keys checkBadge requires.
        if (checkPreference(activity, ADD_VERSE_ACTIVITY, true)) return;

        final ClingManager manager = new ClingManager(activity);

        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        // Sets the window's soft input mode to hidden before the clings are added. Nothing here
        // restores it, so the setting stays on the window after the tour ends.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Each of the six clings targets a different control of the add-verse form, in the order
        // they are added.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.add_tutorial_header_1))
                .setContent(activity.getString(R.string.add_tutorial_body_1))
                .setTarget(new ViewTarget(activity, R.id.add_verse_reference))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.add_tutorial_header_2))
                .setContent(activity.getString(R.string.add_tutorial_body_2))
                .setTarget(new ViewTarget(activity, R.id.add_verse_import))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.add_tutorial_header_3))
                .setContent(activity.getString(R.string.add_tutorial_body_3))
                .setTarget(new ViewTarget(activity, R.id.add_verse_tag_select))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.add_tutorial_header_4))
                .setContent(activity.getString(R.string.add_tutorial_body_4))
                .setTarget(new ViewTarget(activity, R.id.add_verse_interval))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.add_tutorial_header_5))
                .setContent(activity.getString(R.string.add_tutorial_body_5))
                .setTarget(new ViewTarget(activity, R.id.add_verse_unlock))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.add_tutorial_header_6))
                .setContent(activity.getString(R.string.add_tutorial_body_6))
                .setTarget(new ViewTarget(activity, R.id.add_verse_fab_save))
                .setMessageBackground(primary)
                .build());

        // Six clings, so finalIndex becomes 5.
        attachClingExit(manager, 6, activity);

        manager.start();
    }

    /**
     * Tutorial used for the learn mode of the review activity that is shown after a specific menu with a particular ID is loaded
     * @param activity The review activity
     */
    public static void reviewTutorialLearn(final Activity activity) {

        // The flag is written before the keyboard setting and the listener, so it counts as
        // started even if the menu items never appear.
        if (checkPreference(activity, REVIEW_ACTIVITY_LEARN, true)) return;

        //Keep the keyboard hidden while the tutorial is shown
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Wait for the options menu items to be laid out before starting the tutorial
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs after each layout pass until the listener removes itself below.
            @Override
            public void onGlobalLayout() {

                //Only start the tutorial once both menu items can be found
                final View view1 = activity.findViewById(R.id.review_menu_begin);
                // Both menu items must exist before any cling is built; view2 is targeted before
                // view1 further down.
                final View view2 = activity.findViewById(R.id.review_menu_restart);

                // While either lookup returns null, the listener stays registered and retries on
                // the next layout pass.
                if (view1 != null && view2 != null) {

                    int[] loc = new int[2];
                    view1.getLocationInWindow(loc);

                    view2.getLocationInWindow(loc);

                    // The manager is built inside the callback, only once both menu views exist.
                    final ClingManager manager = new ClingManager(activity);
                    int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_1))
                            .setMessageBackground(primary)
                            .build());

                    //Hide the invisible fab so we get show free space for the other target
                    activity.findViewById(R.id.review_tutorial_invis).setVisibility(View.INVISIBLE);

                    // Targets the view just made INVISIBLE; it keeps its layout space, so its
                    // position can still anchor the cling.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_2))
                            .setTarget(new ViewTarget(activity, R.id.review_tutorial_invis))
                            .setMessageBackground(primary)
                            .build());

                    // Untargeted cling placed between the two targeted ones.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_3))
                            .setMessageBackground(primary)
                            .build());

                    //Hide the cancel button
                    activity.findViewById(R.id.review_fab_cancel).setVisibility(View.INVISIBLE);

                    // Untargeted cling; the cancel button stays hidden from here on.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_4))
                            .setMessageBackground(primary)
                            .build());

                    //Hide the cancel button
                    activity.findViewById(R.id.review_fab_cancel).setVisibility(View.INVISIBLE);

                    // review_fab_cancel was set INVISIBLE above, so this cling marks where the
                    // button sits rather than a visible button.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_5))
                            .setTarget(new ViewTarget(activity, R.id.review_fab_cancel))
                            .setMessageBackground(primary)
                            .build());

                    // Uses the restart menu view found above.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_6))
                            .setMessageBackground(primary)
                            .setTarget(new ViewTarget(view2))
                            .build());

                    // Uses the begin menu view found above, after the restart item.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_7))
                            .setMessageBackground(primary)
                            .setTarget(new ViewTarget(view1))
                            .build());

                    // The final untargeted cling; its position 7 is the one that ends the tour.
                    manager.addCling(new Cling.Builder(activity)
                            .setTitle(activity.getString(R.string.review_1_tutorial_header_1))
                            .setContent(activity.getString(R.string.review_1_tutorial_body_8))
                            .setMessageBackground(primary)
                            .build());

                    // Eight clings were added, so finalIndex becomes 7.
                    attachClingExit(manager, 8, activity);

                    manager.start();

                    // Removed after start so that later layout passes do not build and start
                    // another manager.
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Shows the test-mode review tour once. The keyboard is set to hidden and
     * review_tutorial_invis is made INVISIBLE before the clings are added. Four clings end with
     * exitIndex 4, and REVIEW_ACTIVITY_TEST is one of the keys checkBadge requires.
     */
    public static void reviewTutorialTest(final Activity activity) {

        if (checkPreference(activity, REVIEW_ACTIVITY_TEST, true)) return;

        final ClingManager manager = new ClingManager(activity);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);

        //Keep the keyboard hidden while the tutorial is shown
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // First cling is untargeted and introduces the mode.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.review_2_tutorial_header_1))
                .setContent(activity.getString(R.string.review_2_tutorial_body_1))
                .setMessageBackground(primary)
                .build());

        //Hide the invisible fab so we get show free space for the other target
        activity.findViewById(R.id.review_tutorial_invis).setVisibility(View.INVISIBLE);

        // Targets the view just made INVISIBLE, which still holds its layout position.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.review_2_tutorial_header_1))
                .setContent(activity.getString(R.string.review_2_tutorial_body_2))
                .setTarget(new ViewTarget(activity, R.id.review_tutorial_invis))
                .setMessageBackground(primary)
                .build());

        // Targets review_fab_peak by id in the activity.
        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.review_2_tutorial_header_1))
                .setContent(activity.getString(R.string.review_2_tutorial_body_3))
                .setTarget(new ViewTarget(activity, R.id.review_fab_peak))
                .setMessageBackground(primary)
                .build());

        manager.addCling(new Cling.Builder(activity)
                .setTitle(activity.getString(R.string.review_2_tutorial_header_1))
                .setContent(activity.getString(R.string.review_2_tutorial_body_4))
                .setMessageBackground(primary)
                .build());

        // Four clings, so the click on position 3 stops the manager and runs checkBadge.
        attachClingExit(manager, 4, activity);

        manager.start();
    }
}
