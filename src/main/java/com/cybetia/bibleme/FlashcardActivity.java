/*
 * Runs a flashcard session over the verses chosen for flashcard quizzes. Each verse becomes a
 * two-sided card holding its formatted reference and its text, kept both in load order and in a
 * shuffled copy. Swipes move between cards, a tap flips one, and marking a card known removes it
 * from both lists until none remain. A text-to-speech dialog saves its reading options to
 * preferences and then speaks the current card, optionally continuing through the deck.
 * currentPos, frontBack and shuffleOn are shared by every display and speech method, so the deck
 * is always rebuilt by initialize followed by startCards.
 */
package com.cybetia.bibleme;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import customadapters.OnSwipeTouchListener;
import customadapters.ThemedSpinnerAdapter;

import customclasses.BadgeHandler;
import customclasses.BibleBook;
import customclasses.LocaleHandler;
import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FlashcardActivity extends AppCompatActivity {

    /**
     * Set from the speech dialog; decides whether the spoken reference follows the verse text.
     */
    private boolean includeBookAfter;
    /**
     * Set from the speech dialog; decides whether the spoken reference precedes the verse text.
     */
    private boolean includeBookBefore;
    /**
     * Selected position of the repeat spinner: 0 reads once, 1 rereads the displayed card, and
     * higher values step through the deck.
     */
    private int ttsPlayMode;
    /**
     * Card being spoken, kept apart from currentPos so continuous reading can advance without
     * moving the displayed card.
     */
    private int ttsPosition;
    private TextToSpeech textToSpeech;
    private TextView flashBodyTextView;
    /**
     * Cards in load order; each array is {reference, verse text}, and index 0 also serves as the
     * key when a known card is removed.
     */
    private List<String[]> normalObjects;
    /**
     * Shuffled copy holding the same arrays as normalObjects; it is read instead of that list
     * whenever shuffleOn is set.
     */
    private List<String[]> shuffleObjects;
    private TextView scoreTextView;
    private int cardQty;
    /**
     * Side shown: 0 is the reference, 1 the verse text.
     */
    private int frontBack;
    /**
     * Index into the active list; it becomes -1 once the deck is empty.
     */
    private int currentPos;
    /**
     * Cards marked known since the last initialize, counted toward the badge.
     */
    private int knownQty;
    private boolean shuffleOn;
    /**
     * When set, setCard opens cards on the verse text instead of the reference.
     */
    private boolean flipOn;

    private static final String PERCENTAGE = "%";
    private static final String PERIOD = ". ";
    private static final String SEMICOLON = ";";
    private static final String DASH = "–";
    /**
     * Regex character class of superscript digits, stripped from the text before it is spoken.
     */
    private static final String SUPERSCRIPTS = "[⁰¹²³⁴⁵⁶⁷⁸⁹]";
    private static final String PREF_FLASHCARD_SHUFFLE = "PREF_FLASHCARD_SHUFFLE";
    private MenuItem itemShuffle;
    private MenuItem itemOrder;
    /**
     * True from the moment playback starts until it is stopped or finishes; it switches the
     * speaker button between stopping speech and opening the dialog.
     */
    private boolean isTtsPlaying;
    private ImageView ttsImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.setActivityTheme(this);
        setContentView(R.layout.activity_flashcard);

        // initialize must run before startCards, because it creates the lists that startCards
        // fills.
        initialize();
        startCards();
        TutorialHandler.flashcardTutorial(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmed verse selection resets all counters and lists and reloads the deck from the
        // database.
        if (requestCode==QSelectActivity.REQUEST_CODE && resultCode==RESULT_OK) {
            initialize();
            startCards();
        }

    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.flashcard_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.fcard_activity_header);
        }

        if (toolbar!=null){
            // The toolbar's up arrow behaves like the back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

    }

    /**
     * Resets the session state and reattaches the swipe listener, which setCard removes once the
     * deck is empty, so a restart brings navigation back.
     */
    private void initialize() {
        setupToolbar();

        normalObjects = new ArrayList<>();
        shuffleObjects = new ArrayList<>();
        cardQty = 0;
        frontBack = 0;
        currentPos = 0;
        knownQty = 0;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        shuffleOn = sharedPref.getBoolean(PREF_FLASHCARD_SHUFFLE, false);

        scoreTextView = findViewById(R.id.flashcard_tracker);
        ttsImageView = findViewById(R.id.flashcard_volume);

        flashBodyTextView = findViewById(R.id.flashcard_text_body);
        flashBodyTextView.setOnTouchListener(new OnSwipeTouchListener(this){
            @Override
            public void onSwipeLeft() {
                nextCard();
            }

            @Override
            public void onSwipeRight() {
                prevCard();
            }

            @Override
            public void onClick() {
                flipCard();
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.flashcard_menu, menu);

        itemShuffle = menu.findItem(R.id.flashcard_menu_shuffle);
        itemOrder = menu.findItem(R.id.flashcard_menu_ordered);

        // Only the item for the current mode is visible, so menuShuffle can tell the mode from
        // which item was tapped.
        itemShuffle.setVisible(shuffleOn);
        itemOrder.setVisible(!shuffleOn);

        return true;
    }

    /**
     * Tapping itemOrder (visible while in order) stores shuffle as on and builds a fresh shuffle;
     * tapping itemShuffle stores it as off. currentPos is kept, so the same index may now show a
     * different card.
     */
    public void menuShuffle(MenuItem item) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(PREF_FLASHCARD_SHUFFLE, item==itemOrder);
        editor.apply();

        if (item==itemShuffle){
            setMenuItems(true);
            Snackbar.make(getRootView(), R.string.fcard_activity_shuffle_off, Snackbar.LENGTH_LONG).show();
        } else {
            setMenuItems(false);
            Snackbar.make(getRootView(), R.string.fcard_activity_shuffle_on, Snackbar.LENGTH_LONG).show();
            shuffleObjects();
        }

        setCard();
    }

    /**
     * The argument says whether shuffle was on before the tap; shuffleOn becomes its opposite and
     * the menu swaps to the item for the new mode.
     */
    private void setMenuItems(boolean shuffle) {
        shuffleOn = !shuffle;

        itemShuffle.setVisible(!shuffle);
        itemOrder.setVisible(shuffle);
    }

    /**
     * Each call rebuilds the copy from normalObjects, so cards already removed stay gone, and the
     * nanoTime seed gives a different order each time.
     */
    private void shuffleObjects() {
        shuffleObjects.clear();
        shuffleObjects.addAll(normalObjects);

        long seed = System.nanoTime();
        Collections.shuffle(shuffleObjects, new Random(seed));

    }

    /**
     * Snackbars anchor to the focused view, or to the content root when nothing has focus.
     */
    private View getRootView() {
        View v = getCurrentFocus();
        if (v==null) {
            return findViewById(android.R.id.content);
        } else {
            return v;
        }
    }

    private void startCards() {
        DataSourceVerse dataSource = new DataSourceVerse(this);
        // The database source is closed as soon as the verses are read; the cards keep only
        // strings.
        List<VerseObject> verseObjects = dataSource.loadQuizVerses(QSelectActivity.FLASHCARD);
        dataSource.close();

        String parsedBody;

        BibleBook bk = new BibleBook(this, BibleBook.GET_BOOK);

        for (VerseObject verse : verseObjects) {
            // Chapter 3 with verses 16 to 18 gives the book name followed by " 3:16–18"; a single
            // verse leaves out the dash and end verse.
            parsedBody = bk.getBook(verse.getBook()) + " " + verse.getChapter() + ":" + verse.getVfrom();

            if (verse.getVto()!=verse.getVfrom()) {
                parsedBody += DASH + verse.getVto();
            }

            String[] content = {parsedBody, verse.getBody()};
            normalObjects.add(content);

        }

        // The shuffled copy is built here only when shuffle is already on; menuShuffle builds it
        // if the mode is switched later.
        if (shuffleOn) {
            shuffleObjects();
        }

        cardQty = normalObjects.size();

        String tally = String.format(Locale.getDefault(), "%d/%d", currentPos, cardQty);
        scoreTextView.setText(tally);

        setCard();

    }

    /**
     * With cards left, shows the chosen side of the card at currentPos; with none, it hides the
     * known button, disables swipes and taps, and shows the completion text. The tally is 1-based,
     * so position 0 of 5 reads 1/5, and the empty deck reads 0/0 because currentPos becomes -1.
     */
    private void setCard() {
        // Every redraw starts on the side chosen by flipOn, discarding any tap flip.
        setFrontBack();

        if (cardQty > 0) {
            flashBodyTextView.setText( (shuffleOn ? shuffleObjects.get(currentPos)[frontBack] : normalObjects.get(currentPos)[frontBack]) );
            findViewById(R.id.flashcard_set_known).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flashcard_set_known).setVisibility(View.INVISIBLE);
            flashBodyTextView.setOnTouchListener(null);
            flashBodyTextView.setText(R.string.flashcard_complete);
            currentPos = -1;
        }

        String tally = String.format(Locale.getDefault(), "%d/%d", currentPos + 1, cardQty);
        scoreTextView.setText(tally);

    }

    private void setFrontBack() {
        if (flipOn) {
            frontBack = 1;
        } else {
            frontBack = 0;
        }

    }

    /**
     * Wraps around: with 4 cards, position 3 goes to 0.
     */
    private void nextCard() {
        if (currentPos < cardQty - 1) {
            currentPos += 1;
        } else {
            currentPos = 0;
        }

        setCard();
    }

    /**
     * Wraps backward: from position 0 it goes to cardQty - 1.
     */
    private void prevCard() {
        if (currentPos > 0) {
            currentPos -= 1;
        } else {
            currentPos = cardQty - 1;
        }

        setCard();
    }

    /**
     * Toggles the side and redraws only the body, so the tally is untouched and the next move
     * resets the side through setCard.
     */
    private void flipCard() {
        if (frontBack==0) {
            frontBack = 1;
        } else {
            frontBack = 0;
        }

        flashBodyTextView.setText( (shuffleOn ? shuffleObjects.get(currentPos)[frontBack] : normalObjects.get(currentPos)[frontBack]) );
    }

    /**
     * Inverts the side cards open on and redraws the current card at once.
     */
    public void menuFlip(MenuItem item) {
        Snackbar.make(getRootView(), R.string.fcard_activity_flipping_sides, Snackbar.LENGTH_SHORT).show();
        flipOn = !flipOn;
        setCard();
    }

    /**
     * The card is removed from both lists; its copy in the other list is found by matching the
     * reference string, and only the first match is removed. currentPos is then clamped: with 3
     * cards at position 2, removal leaves 2 cards and position 1, and removing the last card
     * leaves -1.
     */
    public void setCardKnown(View view) {
        Snackbar.make(getRootView(), R.string.fcard_activity_verse_known, Snackbar.LENGTH_SHORT).show();

        if (shuffleOn){
            for (int index= 0; index< normalObjects.size(); index++) {
                if (normalObjects.get(index)[0].equals(shuffleObjects.get(currentPos)[0])) {
                    normalObjects.remove(index);
                    break;
                }
            }

            shuffleObjects.remove(currentPos);

        } else {
            for (int index= 0; index< shuffleObjects.size(); index++) {
                if (shuffleObjects.get(index)[0].equals(normalObjects.get(currentPos)[0])) {
                    shuffleObjects.remove(index);
                    break;
                }
            }

            normalObjects.remove(currentPos);

        }

        cardQty = normalObjects.size();

        if (currentPos==cardQty) currentPos -= 1;

        setCard();
        checkFlashBadge();

    }

    /**
     * The badge is awarded when the count reaches exactly 50 in one session; later cards do not
     * award it again, and initialize resets the count.
     */
    private void checkFlashBadge() {
        knownQty++;

        if (knownQty==50){
            BadgeHandler badgeHandler = new BadgeHandler(this);
            badgeHandler.awardBadge(BadgeHandler.Badges.ACE);
        }

    }

    /**
     * The result arrives in onActivityResult, which reloads the deck on RESULT_OK.
     */
    public void openQSelectActivity(View view) {
        Intent intent = new Intent(this, QSelectActivity.class);
        intent.putExtra(QSelectActivity.SOURCE, QSelectActivity.FLASHCARD);
        startActivityForResult(intent, QSelectActivity.REQUEST_CODE);
    }

    public void restartFlashcards(View view) {
        Snackbar.make(getRootView(), R.string.fcard_activity_restarting, Snackbar.LENGTH_SHORT).show();
        initialize();
        startCards();
    }

    /**
     * Accepts digits with or without a percent sign, e.g. "120%" gives 120. An empty field gives
     * the normal rate of 100.
     */
    private static int parseRateToInt(String value){
        String digits = value.replace(PERCENTAGE, "");
        return digits.isEmpty() ? 100 : Integer.parseInt(digits);
    }

    /**
     * While speech plays, the button stops it; otherwise it opens a dialog filled from
     * preferences, with rate 100, mode 0 and both reference options on by default.
     */
    public void openTtsSelector(View view) {
        if (isTtsPlaying) {
            textToSpeech.stop();
            isTtsPlaying = false;
            ttsImageView.setImageResource(R.drawable.ic_volume_up);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(this));
            alert.setTitle(R.string.flashcard_tts_title);

            View ttsLayout = View.inflate(this, R.layout.flashcard_tts, null);
            final CheckBox bookBeforeCheckBox;
            final CheckBox bookAfterCheckBox;
            final EditText speedEditText;
            final Spinner repeatModeSpinner;

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            int ttsSpeechRate = sharedPref.getInt("PREF_SPEECH_RATE", 100);
            int ttsRepeatMode = sharedPref.getInt("PREF_REPEAT_MODE", 0);
            bookBeforeCheckBox = ttsLayout.findViewById(R.id.flashcard_tts_book_before);
            bookAfterCheckBox = ttsLayout.findViewById(R.id.flashcard_tts_book_after);
            speedEditText = ttsLayout.findViewById(R.id.flashcard_tts_speed);
            repeatModeSpinner = ttsLayout.findViewById(R.id.flashcard_tts_repeat_mode);

            ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(this, R.layout.themed_spinner, getResources().getStringArray(R.array.tts_repeat_options));

            if (repeatModeSpinner!=null) {
                repeatModeSpinner.getBackground().setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
                repeatModeSpinner.setAdapter(adapter);
            }

            // While editing, the percent sign is removed and input is limited to 3 characters; on
            // leaving, the limit becomes 4 so the sign fits back on. selectAll is posted so it
            // runs after focus handling finishes.
            speedEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText text = (EditText)v;

                    if (hasFocus) {
                        text.setText(text.getText().toString().replace(PERCENTAGE, ""));
                        text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
                        text.post(new Runnable() {
                            @Override
                            public void run() {
                                text.selectAll();
                            }
                        });
                    } else {
                        text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                        text.setText(text.getText().toString() + PERCENTAGE);
                    }
                }
            });

            bookBeforeCheckBox.setChecked(sharedPref.getBoolean("PREF_TTS_BOOK_BEFORE", true));
            bookAfterCheckBox.setChecked(sharedPref.getBoolean("PREF_TTS_BOOK_AFTER", true));
            speedEditText.setText(ttsSpeechRate + PERCENTAGE);
            repeatModeSpinner.setSelection(ttsRepeatMode);

            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Moving focus off the speed field runs its blur branch before the value is
                    // read; parseRateToInt drops the sign either way.
                    repeatModeSpinner.requestFocus();
                    final int intSpeed = parseRateToInt(speedEditText.getText().toString());
                    includeBookBefore = bookBeforeCheckBox.isChecked();
                    includeBookAfter = bookAfterCheckBox.isChecked();

                    // Options are saved even when there are no cards to read.
                    sharedPref.edit().putInt("PREF_SPEECH_RATE", intSpeed).apply();
                    sharedPref.edit().putInt("PREF_REPEAT_MODE", repeatModeSpinner.getSelectedItemPosition()).apply();
                    sharedPref.edit().putBoolean("PREF_TTS_BOOK_BEFORE", includeBookBefore).apply();
                    sharedPref.edit().putBoolean("PREF_TTS_BOOK_AFTER", includeBookAfter).apply();

                    if (cardQty==0) {
                        return;
                    }

                    ttsPlayMode = repeatModeSpinner.getSelectedItemPosition();
                    isTtsPlaying = true;
                    ttsImageView.setImageResource(R.drawable.ic_volume_off);
                    // The engine of an earlier playback is released before a new one is bound.
                    if (textToSpeech!=null) textToSpeech.shutdown();
                    // Speech starts only in onInit, once the engine is bound: it sets the language
                    // and the rate, e.g. a stored 120 becomes 1.2f, then reads the first card.
                    textToSpeech = new TextToSpeech(FlashcardActivity.this, new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {
                            textToSpeech.setLanguage(LocaleHandler.getCurrentLocale(FlashcardActivity.this));
                            final float rateFloat = intSpeed / 100f;
                            textToSpeech.setSpeechRate(rateFloat);

                            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                                @Override
                                public void onStart(String s) {

                                }

                                @Override
                                public void onDone(final String s) {
                                    // Called on the engine's thread, so the work runs on the UI
                                    // thread. Mode 0 stops after one reading, and so does every
                                    // mode once no cards are left. Otherwise playback keeps going
                                    // through speakText(true).
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ttsPlayMode==0 || cardQty==0){
                                                isTtsPlaying = false;
                                                ttsImageView.setImageResource(R.drawable.ic_volume_up);
                                            } else {
                                                speakText(true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(String s) {
                                }
                            });

                            speakText(false);
                        }
                    });

                }
            });

            alert.setNegativeButton(android.R.string.no, null);
            alert.setView(ttsLayout);
            alert.create().show();
        }

    }

    /**
     * Chooses the card from the active list: modes 0 and 1 always take currentPos, so mode 1
     * rereads whatever card is shown; higher modes start at currentPos and advance one card per
     * repeat, wrapping, e.g. with 3 cards position 2 goes to 0.
     */
    private void speakText(boolean isRepeat) {
        List<String[]> quickList;
        if (shuffleOn) {
            quickList = shuffleObjects;
        } else {
            quickList = normalObjects;
        }

        if (ttsPlayMode<=1) {
            ttsPosition = currentPos;
        } else if (isRepeat) {
            ttsPosition++;
            if (ttsPosition>(quickList.size()-1)) ttsPosition = 0;
        } else {
            ttsPosition = currentPos;
        }

        // The range dash becomes a semicolon in the spoken reference, and superscript digits are
        // stripped from the text.
        String ttsEndRefText = quickList.get(ttsPosition)[0].replace(DASH, SEMICOLON);
        String toSpeak = quickList.get(ttsPosition)[1].replaceAll(SUPERSCRIPTS, "");

        // With both options on, the result reads reference, text, reference, each part followed by
        // ". ".
        if (includeBookBefore) {
            toSpeak = ttsEndRefText + PERIOD + toSpeak;
        }

        if (includeBookAfter) {
            toSpeak += PERIOD + ttsEndRefText + PERIOD;
        }

        String callerId;

        // API 21 and later take a Bundle plus a separate utterance id, older versions take the id
        // in a map. The id is the activity's hash code for every utterance, and QUEUE_FLUSH drops
        // any speech still queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            callerId = String.valueOf(this.hashCode());
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, callerId);
            textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, params, callerId);
        } else {
            HashMap<String, String> params = new HashMap<>();
            callerId = String.valueOf(this.hashCode());
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, callerId);
            textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, params);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops speech and releases the engine when the activity is destroyed.
        if (textToSpeech!=null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }

}
