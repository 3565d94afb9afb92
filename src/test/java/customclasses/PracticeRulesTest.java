/*
 * Checks, under Robolectric, the helpers behind the practice screens: which typed key counts as a
 * near miss for an expected key, how a touch offset maps to a whole body word and its selection,
 * how spoken number words become digits, and how badges are awarded from the number of known
 * verses. The badge test writes verses through DataSourceVerse, then reads the results from the
 * default shared preferences and from the activities the handler starts, so its steps build on
 * each other and must run in this order.
 */
package customclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cybetia.bibleme.BadgeShowActivity;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the practice screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PracticeRulesTest {

    @Test
    public void aoeKeyboardAcceptsOnlyNeighbouringKeys() {
        AOEKeyboard keyboard = new AOEKeyboard(RuntimeEnvironment.getApplication());
        // expected key, typed key
        String[] near = {"t:r", "t:y", "e:3", "e:s", "e:d", "G:t", "g:y", "g:v", "z:s", "m:k", "1:q", "p:l"};
        // Each entry is split on the colon, expected key first and typed key second. The near
        // pairs include an uppercase expected key ("G:t") and digits beside letters ("e:3",
        // "1:q"). The far pairs include the key itself ("t:t"), a key two columns away ("t:u") and
        // accented letters either way round, and isInArea must reject every one of them.
        String[] far = {"t:t", "t:u", "e:a", "g:b", "q:p", "p:z", "a:l", "l:z", "z:m", "0:1", "a:é", "é:a"};
        for (String pair : near) assertTrue(pair, keyboard.isInArea(pair.split(":")[0], pair.split(":")[1]));
        for (String pair : far) assertFalse(pair, keyboard.isInArea(pair.split(":")[0], pair.split(":")[1]));
    }

    @Test
    public void stringPositionerSelectsTheTouchedWord() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        // The body is the first 27 characters, "For God so loved the world,"; everything after it
        // is the reference.
        text.setText("For God so loved the world, John 3:16");
        // The constructor takes the body length, 27, so an offset past it falls back to the last
        // word of the body.
        StringPositioner positioner = new StringPositioner("For God so loved the world,".length());

        // Offset 5 is the "o" in "God", and that word spans 4 to 7, so the call returns its start,
        // 4, and selects 4..7.
        assertEquals(4, positioner.highlightToEnd(text, 5));
        assertEquals("God", positioner.getSearchString());
        assertEquals(4, text.getSelectionStart());
        assertEquals(7, text.getSelectionEnd());
        // a space moves on to the next word; the first word starts at 0
        assertEquals(8, positioner.highlightToEnd(text, 7));
        assertEquals("so", positioner.getSearchString());
        assertEquals(0, positioner.highlightToEnd(text, 0));
        assertEquals("For", positioner.getSearchString());
        // past the body (the reference): the last body word
        assertEquals(21, positioner.highlightToEnd(text, 33));
        assertEquals("world,", positioner.getSearchString());
        // the first of two spaces, or a space at the end: a word, not a crash
        text.setText("Jesus  wept ");
        positioner = new StringPositioner(text.length());
        // From the first of the two spaces the search moves ahead to 7, and from the trailing
        // space at 11 it lands back on the same word at 7 instead of running off the end.
        assertEquals(7, positioner.highlightToEnd(text, 5));
        assertEquals(7, positioner.highlightToEnd(text, 11));
        assertEquals("wept", positioner.getSearchString());
    }

    @Test
    public void voiceDigitParserConvertsSpokenNumbers() {
        VoiceDigitParser parser = new VoiceDigitParser();
        // setStrings takes the expected text first and the spoken text second.
        parser.setStrings("3", "three");
        assertTrue(parser.needConvert());
        assertEquals("3", parser.parseNumber());
        parser.setStrings("1", "First");
        assertEquals("1", parser.parseNumber());
        parser.setStrings("4", "for");
        assertEquals("4", parser.parseNumber());
        parser.setStrings("3", "3");
        assertFalse(parser.needConvert());
        // A spoken word that is not a number ("God" for "g") needs no conversion, and parseNumber
        // returns it unchanged.
        parser.setStrings("g", "God");
        assertFalse(parser.needConvert());
        assertEquals("God", parser.parseNumber());

        // speech that grows keeps its start
        assertTrue(parser.startsWith("for God so", "for God"));
        assertFalse(parser.startsWith("for", "for God"));
        assertFalse(parser.startsWith("far God so", "for God"));
    }

    /**
     * Inserts one Psalms 119 verse range with the given know count through its own
     * DataSourceVerse, and closes that source after the insert.
     */
    private static void addVerse(int from, int to, int knowCount) {
        VerseObject v = new VerseObject();
        v.setBook(19);
        v.setChapter(119);
        v.setVfrom(from);
        v.setVto(to);
        v.setBody("Thy word");
        v.setTranslation("KJV");
        v.setTag3("A|Y");
        v.setKnowCount(knowCount);
        DataSourceVerse source = new DataSourceVerse(RuntimeEnvironment.getApplication());
        source.insertVerse(v);
        source.close();
    }

    @Test
    public void badgeCountThresholdsAndThePopupOncePerBadge() {
        // A built activity is needed because the handler starts each badge popup as an activity;
        // getNextStartedActivity returns each started intent once, then null.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String prefix = BadgeHandler.BADGE_NAME_PREFIX;

        // nothing known: no badge, no popup
        new BadgeHandler(activity).awardBadgeQty();
        assertFalse(prefs.getBoolean(prefix + "SEEDLING", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // verses 1-4 known (a range counts each verse) plus an unknown one: 4 verses
        addVerse(1, 4, 3);
        addVerse(6, 10, 2);
        new BadgeHandler(activity).awardBadgeQty();
        assertTrue(prefs.getBoolean(prefix + "SEEDLING", false));
        assertFalse(prefs.getBoolean(prefix + "SPROUT", false));
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra(BadgeShowActivity.BADGE_ICON));

        // a fifth verse: SPROUT; SEEDLING is not shown again; named badges are never counted
        addVerse(5, 5, 3);
        // Verse 5 brings the total to 5, so the SPROUT popup shows icon "5". The null that follows
        // shows only one popup was started, because SEEDLING's flag was already set.
        new BadgeHandler(activity).awardBadgeQty();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals("5", popup.getStringExtra(BadgeShowActivity.BADGE_ICON));
        assertEquals("Learn 5 verses.", popup.getStringExtra(BadgeShowActivity.BADGE_SUBTITLE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean(prefix + "DISCIPLE", false));
        assertFalse(prefs.getBoolean(prefix + "NEWCOMER", false));

        // a named badge shows its popup the first time only
        new BadgeHandler(activity).awardBadge(BadgeHandler.Badges.RIDDLER);
        assertEquals("x7", shadowOf(activity).getNextStartedActivity().getStringExtra(BadgeShowActivity.BADGE_ICON));
        new BadgeHandler(activity).awardBadge(BadgeHandler.Badges.RIDDLER);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
