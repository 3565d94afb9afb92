/*
 * Runs a first-letter recall drill for one saved verse, loaded by the "ID" long extra. The verse
 * body and its reference are split into two index-aligned lists: vListTotal holds each item as
 * displayed and vListShort holds it stripped, and wordPos walks both. Every keystroke or spoken
 * phrase reaches a hidden EditText whose watcher compares the first letter with vListShort at
 * wordPos; a match appends the vListTotal item to vBody, and a miss raises errCount. When wordPos
 * reaches vListSize, finishReview opens the sliding result panel, and a passing test-mode run is
 * recorded through DataSourceVerse. Learn and test modes, the hold-to-peek button, highlight
 * ranges and asterisk masks all restyle the vShadow text behind vBody and rewind through
 * actionRestart.
 */
package com.cybetia.bibleme;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import customclasses.AOEKeyboard;
import customclasses.BadgeHandler;
import customclasses.BibleBook;
import customclasses.MiscMethods;
import customclasses.RelativeTimeString;
import customclasses.StringPositioner;
import customclasses.ThemeUtils;
import customclasses.TutorialHandler;
import customclasses.VoiceDigitParser;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zensavik.NotificationAlarmService;

public class ReviewActivity extends AppCompatActivity
{
    /**
     * oneVerse turns false once the reference holds a verse range. errLock blocks further error
     * counting while errorTimer runs. isFabHighlightState is false while a highlight selection or
     * highlighted range is active. skipSpace records that the last appended item contained a long
     * dash, so the next item is joined without a space.
     */
    private boolean oneVerse = true, errLock = false, isFabHighlightState = true, isCloseAnimating, PREF_TOOLBAR_RATE,
    PREF_FIRST_WORDS, PREF_INCORRECT_VIBRATE, PREF_AOE_KEYBOARD, PREF_NAVIGATION, PREF_CONSECUTIVE_REVIEW,
    PREF_FORCE_VOICE, PREF_SKIP_TRIPLE, PREF_SHOW_COMMENT, PREF_SHOW_TAG, skipSpace, isAsterisk = false;
    /**
     * PREF_TIMER_ERROR is a lock length in milliseconds, and 0 turns the error lock off. A
     * PREF_FONT_SIZE of 0 keeps the layout's text sizes. vListSize caches vListTotal.size() and is
     * refreshed after every edit to the lists.
     */
    private int PREF_REF_REQUIREMENT, PREF_TIMER_ERROR, PREF_REV_THRESHOLD, PREF_FONT_SIZE, vListSize;
    /**
     * FADE_GAP is the fade length in milliseconds and FADE_INCREMENT the peek polling period. At
     * 100 ms per poll, 20 polls span the same 2000 ms.
     */
    private static final int MODE_LEARN = 0, MODE_TEST = 1, FADE_GAP = 2000, FADE_INCREMENT = 100, ASTERISK_ALL = 0,
    ASTERISK_ENDS = 1;
    private static final String ROTATION_POSITION = "ROTATION_POSITION", ROTATION_ERROR = "ROTATION_ERROR",
    ROTATION_MODE = "ROTATION_MODE";
    /**
     * startPos is the first index the user must type when a highlight start is chosen; earlier
     * items are replayed in a faint colour. vChapL, vFromL and vToL are reference-part lengths
     * that updateVbody uses to join trailing digits without spaces. chapPos is the character
     * offset where the reference begins in the shadow text. devOrientation is 0 for portrait and 1
     * for landscape.
     */
    private int reviewMode = -1, wordPos = 0, errCount = 0, vChapL = 0, vFromL = 0,
    vToL = 0, startPos = 0, chapPos = 0, scrollPosMem = 0, asteriskMode, breakPos, devOrientation;
    private Snackbar highlightSnack;
    private CountDownTimer errorTimer;
    private TextView vBody, inputChar;
    private EditText vShadow, dummyText;
    private Dialog beginDialog;
    private Menu menu;
    private VerseObject vObj;
    private ActionBar aBar;
    private BibleBook bBook;
    private AOEKeyboard aoeKeyboard;
    /**
     * Both lists must keep the same length and order, because vListShort.get(wordPos) is checked
     * against input while vListTotal.get(wordPos) is drawn. Every removal or insertion is
     * therefore done on both lists together.
     */
    private List<CharSequence> vListTotal, vListShort;
    private ScrollView scrollLayout;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabCancel;
    private View fabPeak;
    private SlidingUpPanelLayout umanoLayout;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before setContentView so that the inflated layout uses it. The
        // toolbar must exist before initialize, because updateToolbar writes to aBar.
        super.onCreate(savedInstanceState);
        ThemeUtils.setActivityTheme(this);
        setContentView(R.layout.activity_review);
        setupToolbar();
        initialize();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.review_menu, menu);
        // The menu is kept so that finishReview and umanoButtonPressed can disable and re-enable
        // the begin and restart items.
        this.menu = menu;
        return true;
    }

    // Initialize the toolbar and call to initialize method
    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.review_toolbar);
        setSupportActionBar(toolbar);
        aBar = getSupportActionBar();
        if(aBar != null)
        {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setTitle(R.string.review_activity_header);
        }
        if(toolbar != null)
        {
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // The toolbar arrow goes through onBackPressed, which finishes the activity
                    // directly.
                    onBackPressed();
                }
            });
        }
    }

    private void initialize()
    {
        // The order matters: loadPreferences fills PREF_REF_REQUIREMENT before loadVerseObject
        // trims the reference with it, loadVerseObject looks up vBody and vShadow, and
        // setupKeyListener assigns the dummyText used below.
        loadPreferences();
        loadVerseObject();
        setupKeyListener();

        // Define error lock timer
        if(PREF_TIMER_ERROR != 0)
        {
            // The timer runs for PREF_TIMER_ERROR ms and ignores its 100 ms ticks. Only onFinish
            // matters, because it releases the lock that incErrCount set.
            errorTimer = new CountDownTimer(PREF_TIMER_ERROR, 100)
            {
                @Override public void onTick(long millisUntilFinished)
                {
                    // Nothing
                }

                @Override public void onFinish()
                {
                    errLock = false;
                }
            };
        }

        // In voice mode the hidden field becomes plain text with suggestions off, so whole phrases
        // arrive in one edit and take the multi-word path of the watcher.
        if(PREF_FORCE_VOICE) dummyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if(PREF_FONT_SIZE > 0)
        {
            // The body, shadow and peek views are all given the same size, so the shadow and the
            // peek copy line up with what is typed.
            vBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, PREF_FONT_SIZE);
            vShadow.setTextSize(TypedValue.COMPLEX_UNIT_SP, PREF_FONT_SIZE);
            TextView bodyPeak = findViewById(R.id.review_body_peak);
            bodyPeak.setTextSize(TypedValue.COMPLEX_UNIT_SP, PREF_FONT_SIZE);
        }

        // Set orientation
        devOrientation = getRotation(this);

        // Panel
        umanoLayout = findViewById(R.id.review_umano);
        View f = findViewById(R.id.umano_layout);
        // The result panel's content stays hidden until a review finishes.
        f.setVisibility(View.INVISIBLE);

        // FAB
        fabCancel = findViewById(R.id.review_fab_cancel);
        scrollLayout = findViewById(R.id.review_relative_scrollview);
        fabMenu = findViewById(R.id.review_fab_menu);
        fabPeak = findViewById(R.id.review_fab_peak);
        // Holding this button reveals the verse word by word in test mode.
        fabPeak.setOnTouchListener(onTouchFadeListener());

        // Padding
        RelativeLayout reviewLayout = findViewById(R.id.review_relative_layout);
        // Padding follows the body's line height, for example a 40 px line gives 14 px at the top
        // and 100 px at the bottom, which leaves room below the last typed line.
        reviewLayout.setPadding(reviewLayout.getPaddingLeft(), (int) (vBody.getLineHeight() * .35),
        reviewLayout.getPaddingRight(), (int) (vBody.getLineHeight() * 2.5));
        // Set invisible shadow word
        setInvisShadow(true);
        // Initiate the starting dialog
        showBeginDialog(null);
    }

    /**
     * Reads every setting once per activity. Later settings changes are not seen until the
     * activity is recreated.
     */
    private void loadPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PREF_INCORRECT_VIBRATE = prefs.getBoolean("PREF_INCORRECT_VIBRATE", true);
        // This list preference is stored as a string, so it is parsed to the int compared in
        // setRefRequirement and getVtotal.
        PREF_REF_REQUIREMENT = Integer.parseInt(prefs.getString("PREF_REF_REQUIREMENT", Integer.toString(SettingsActivity.ReferenceReqs.COMPLETE)));
        PREF_FIRST_WORDS = prefs.getBoolean("PREF_FIRST_WORDS", true);
        PREF_SKIP_TRIPLE = prefs.getBoolean("PREF_SKIP_TRIPLE", false);
        PREF_TIMER_ERROR = prefs.getInt("PREF_TIMER_ERROR", SettingsActivity.DEFAULT_TIMER_ERROR);
        PREF_TOOLBAR_RATE = prefs.getBoolean("PREF_TOOLBAR_RATE", true);
        PREF_REV_THRESHOLD = prefs.getInt("PREF_REV_THRESHOLD", SettingsActivity.DEFAULT_THRESHOLD);
        PREF_SHOW_COMMENT = prefs.getBoolean("PREF_SHOW_COMMENT", true);
        PREF_SHOW_TAG = prefs.getBoolean("PREF_SHOW_TAG", true);
        PREF_NAVIGATION = prefs.getBoolean("PREF_NAVIGATION", true);
        PREF_FONT_SIZE = prefs.getInt("PREF_FONT_SIZE", 0);
        PREF_CONSECUTIVE_REVIEW = prefs.getBoolean("PREF_CONSECUTIVE_REVIEW", false);
        PREF_FORCE_VOICE = prefs.getBoolean("PREF_FORCE_VOICE", false);
        PREF_AOE_KEYBOARD = prefs.getBoolean("PREF_AOE_KEYBOARD", true);
        // The area-based keyboard helper exists only when its preference is on, and onPressedKey
        // checks the same flag before using it.
        if(PREF_AOE_KEYBOARD) aoeKeyboard = new AOEKeyboard(this);
    }

    // Get orientation
    private int getRotation(Context context)
    {
        final int rotation = ((WindowManager) context.
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Rotations of 90 and 270 degrees map to 1 (landscape), and 0 and 180 degrees map to 0.
        // scrollToLine uses this to pick its offset.
        switch(rotation)
        {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return 1;
            case Surface.ROTATION_180:
            default:
                return 0;
        }
    }

    // Listener for 'peak behind the verse'
    private View.OnTouchListener onTouchFadeListener()
    {
        // The listener keeps pressDown, hitCount, tempPos and its own Handler across touch events.
        // On press, the current text is copied to the peek view, the next word is faded into
        // vBody, and polling starts. On release, the peek is undone by restarting and replaying
        // the position held at press time, so peeked words are never counted as typed.
        return new View.OnTouchListener()
        {
            boolean pressDown;
            int hitCount = 0, tempPos = 0;
            final Handler handler = new Handler();
            @Override public boolean onTouch(View v, MotionEvent motionEvent)
            {
                int eventAction = motionEvent.getAction();
                final TextView textPeak = findViewById(R.id.review_body_peak);
                // A new Runnable is built for every event, but only the one posted on ACTION_DOWN
                // runs; it reposts itself while pressDown stays true.
                final Runnable reviewPeak = new Runnable()
                {
                    @Override public void run()
                    {
                        hitCount++;
                        if(pressDown)
                        {
                            // Repeat about 10 times per second, reveal a word every 20 hits
                            handler.postDelayed(this, FADE_INCREMENT);
                            // Every 20th poll, about every 2 seconds, one more word is revealed.
                            // The bound wordPos < vListSize - 1 stops the peek one item short of
                            // the end, so peeking can never trigger finishReview.
                            if(hitCount % 20 == 0 && wordPos < vListSize - 1)
                            {
                                // The peek view is given the text as it was before the new word,
                                // so the newly faded word stands out against it.
                                textPeak.setText(vBody.getText());
                                wordPos++;
                                updateVbodyFade(vBody);
                            }
                        }
                    }
                };
                switch(eventAction)
                {
                    // Down
                    case MotionEvent.ACTION_DOWN:
                        pressDown = true;
                        textPeak.setVisibility(View.VISIBLE);
                        textPeak.setText(vBody.getText());
                        tempPos = wordPos;
                        // updateVbodyFade appends the item at wordPos without advancing wordPos.
                        // This shows the next word that the user has not typed yet.
                        updateVbodyFade(vBody);
                        handler.postDelayed(reviewPeak, FADE_INCREMENT);
                        break;
                    // Up
                    case MotionEvent.ACTION_UP:
                        pressDown = false;
                        textPeak.setVisibility(View.GONE);
                        textPeak.setText("");
                        hitCount = 0;
                        // Clearing every callback stops the self-reposting peek runnable.
                        handler.removeCallbacksAndMessages(null);
                        vBody.setAnimation(null);
                        // actionRestart zeroes errCount. Saving and restoring it keeps the misses
                        // made before the peek, and updateToolbar then redraws the percentage that
                        // actionRestart blanked.
                        int errCountMem = errCount;
                        actionRestart(null);
                        errCount = errCountMem;
                        updateToolbar(false);
                        // vBody is rebuilt word by word up to the position held at press time,
                        // which drops the peeked words.
                        for(int i = 0; i < tempPos; i++)
                        {
                            updateVbody(vBody);
                            wordPos++;
                        }
                        break;
                }
                return true;
            }
        };
    }

    // Show the starting dialog when 'Begin Review' is called
    public void showBeginDialog(MenuItem item)
    {
        // Builds the start dialog. It shows the reference title, optional previous and next
        // buttons, the first words, the comment and the tag. It also ends any active highlight or
        // asterisk mode before the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        View beginLayout = View.inflate(this, R.layout.review_begin, null);
        // Set the dialog title
        String dbT = bBook.getBook(vObj.getBook()) + " " + vObj.getChapter() + ":" +
        vObj.getVfrom();
        // A range is shown with an en dash, for example 3:16–18. A single verse stays as 3:16.
        if(vObj.getVto() != vObj.getVfrom()) dbT += "–" + vObj.getVto();
        TextView dbTitle = beginLayout.findViewById(R.id.review_begin_title);
        dbTitle.setText(dbT);
        // Set next / previous visible
        if(PREF_NAVIGATION)
        {
            final View btnNext = beginLayout.findViewById(R.id.review_begin_next);
            final View btnPrev = beginLayout.findViewById(R.id.review_begin_previous);
            final DataSourceVerse verse = new DataSourceVerse(this);
            // Both neighbours are looked up by this verse's review date, with 500 added before the
            // next-verse lookup. The source is closed at once, and only the loaded objects are
            // captured by the click listeners.
            final VerseObject verseNext = verse.loadNextVerse(vObj.getDateReview() + 500L);
            final VerseObject versePrev = verse.loadPrevVerse(vObj.getDateReview());
            verse.close();
            // Moving forward is offered only after this verse has been known at least once, so a
            // verse with a know count of 0 shows no next button.
            if(verseNext != null && vObj.getKnowCount() > 0)
            {
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        // Each move starts a fresh ReviewActivity for the neighbour and finishes
                        // this one, so the back stack does not grow. The transition animation
                        // differs by direction.
                        Intent intent = new Intent(ReviewActivity.this, ReviewActivity.class);
                        intent.putExtra("ID", verseNext.getId());
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
                    }
                });
            }
            if(versePrev != null)
            {
                btnPrev.setVisibility(View.VISIBLE);
                btnPrev.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        Intent intent = new Intent(ReviewActivity.this, ReviewActivity.class);
                        intent.putExtra("ID", versePrev.getId());
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.exit_out, R.anim.exit_in);
                    }
                });
            }
        }
        // Set first words to dialog
        if(PREF_FIRST_WORDS)
        {
            TextView dbWords = beginLayout.findViewById(R.id.review_begin_first_words);
            // wordPos is borrowed to render the opening words into the dialog and is then put
            // back. Note that updateVbody also updates skipSpace as a side effect.
            int currentPos = wordPos;
            wordPos = 0;
            for(int i = 0; i <= 2; i++)
            {
                // The bound i < vListSize - 4 limits the preview on short verses. A list of 6
                // items shows two words, and 7 or more items show three.
                if(i < vListSize - 4)
                {
                    updateVbody(dbWords);
                    wordPos++;
                }
            }
            wordPos = currentPos;
            // An ellipsis marks the preview as unfinished, for example "In the beginning…".
            dbWords.setText(String.format(Locale.getDefault(), "%s…", dbWords.getText().toString()));
            int dimen = (int) getResources().getDimension(R.dimen.review_begin_padding);
            dbWords.setPadding(0, 0, 0, dimen);
        }
        // Set comment
        String comment = vObj.getComment();
        if(PREF_SHOW_COMMENT && comment != null && comment.length() > 0)
        {
            TextView dbComment = beginLayout.findViewById(R.id.review_begin_comment);
            dbComment.setVisibility(View.VISIBLE);
            dbComment.setText(vObj.getComment());
        }
        // Set tag
        String tag = vObj.getTag1();
        if(PREF_SHOW_TAG && tag != null && tag.length() > 0)
        {
            TextView dbTag = beginLayout.findViewById(R.id.review_begin_tag);
            tag = "[" + tag.toUpperCase() + "]";
            dbTag.setVisibility(View.VISIBLE);
            dbTag.setText(tag);
        }

        // Set to close if no button selected
        if(item == null)
        {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override public void onCancel(DialogInterface dialog)
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    finish();
                }
            });
        }

        // Cancel / end the highlight fxn
        if(!isFabHighlightState)
        {
            onHighlightPress(null);
            highlightSnack.dismiss();
        }
        // Cancel / end the asterisk fxn
        else if(isAsterisk)
        {
            onHighlightPress(null);
        }

        builder.setView(beginLayout);
        beginDialog = builder.create();
        // Only the menu-opened dialog can be dismissed by tapping outside it. The start-up dialog
        // needs a mode choice or Back.
        beginDialog.setCanceledOnTouchOutside((item != null));
        beginDialog.show();
    }

    // Tap listener for the active chapter
    public void onReviewRelativePressed(View v)
    {
        // After the last item the tap toggles the result panel. Before that, it reopens the
        // keyboard, but only when no highlight selection or range is active.
        if(wordPos == vListSize)
        {
            if(umanoLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
            {
                umanoLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
            else
            {
                umanoLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
        else if(isFabHighlightState) openDummyText();
    }

    // Refocus to the keyboard / dummy text item
    private void openDummyText()
    {
        dummyText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the soft keyboard for the hidden field, which receives all input.
        imm.toggleSoftInputFromWindow(dummyText.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
    }

    // Close the keyboard
    private void closeKeyboard()
    {
        View view = getCurrentFocus();
        if(view != null)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
            hideSoftInputFromWindow(view.getWindowToken(),
            0);
        }
    }

    // Initialize screen for keyboard entry
    private void setupKeyListener()
    {
        // Each edit to the hidden field is consumed at once. The text is read and stripped, and
        // the field is cleared. A single remaining character is treated as a key press. Longer
        // text, from voice input or phrase-based keyboards, is split into words and matched one
        // word per item.
        dummyText = findViewById(R.id.review_dummy_text);
        dummyText.requestFocus();
        dummyText.addTextChangedListener(new TextWatcher()
        {
            // patternSpace is compiled once in the instance initializer. The other patterns and
            // the parser are built on the first multi-character entry. lastSize and lastWord carry
            // the previous phrase between calls.
            private Pattern patternSpace, patternNum, patternSplit;
            private VoiceDigitParser digitParser;
            private int lastSize = 0;
            private String activeWord = "", lastWord = "";
            {
                patternSpace = Pattern.compile(getCustomizedRegex(R.string.vlist_space_regex));
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing
            }

            @Override public void afterTextChanged(Editable sList)
            {
                String stringList = sList.toString();
                // Strip punctuation from string, keeping the spaces between words
                stringList = patternSpace.matcher(stringList).replaceAll("").trim();

                // Clear dummy text, not necessary if we can figure out how to delete
                dummyText.getText().clear();
                dummyText.requestFocus();

                if(stringList.length() == 1)
                {
                    // The stripped character is passed both as the display text and as the key.
                    // Only this path counts errors, uses the area match and vibrates.
                    onPressedKey(stringList, stringList);
                }
                else if(stringList.length() != 0)
                {
                    // Process singular entry and begin tracking string changes
                    if(patternNum == null) patternNum = Pattern.compile("[0-9]");
                    if(patternSplit == null) patternSplit = Pattern.compile("\\s+");
                    if(digitParser == null) digitParser = new VoiceDigitParser();

                    // Each digit is followed by a space, so digits become separate words. For
                    // example, "316" becomes "3 1 6 " and splits to [3, 1, 6], matching the
                    // one-character reference items made by splitAll. Trailing empty strings are
                    // dropped by split.
                    stringList = patternNum.matcher(stringList).replaceAll("$0 ");
                    List<String> stringArray = new ArrayList<>(Arrays.asList(patternSplit.split(stringList)));

                    // Kill a digit if it's causing an error
                    boolean proceed = false;
                    // Speech input can resend the whole phrase as it grows. When the new split is
                    // at least as long as the last one and digitParser.startsWith accepts it, only
                    // words from index lastSize on are checked. Otherwise every word is checked
                    // from 0, and a one-word split always starts at 0.
                    if(stringArray.size() >= lastSize)
                    {
                        if(stringArray.size() == 1) proceed = false;
                        // Remove a digit and compare if we make it through or not
                        else proceed = digitParser.startsWith(stringList, lastWord);
                    }

                    // Matching also stops when the verse runs out, so extra spoken words are
                    // ignored.
                    for(int i = (proceed) ? lastSize : 0; i < stringArray.size() && wordPos < vListSize; i++)
                    {
                        activeWord = stringArray.get(i).trim();
                        if(activeWord.length() != 0)
                        {
                            // If wordPos isn't at the very end of the verse
                            if(wordPos < vListSize)
                            {
                                // Only the first character of the stripped item is compared, in
                                // lower case.
                                String pressedChar = vListShort.get(wordPos).toString().substring(0, 1).toLowerCase();

                                // Always based on the single letter, from and convert
                                String inChar = activeWord.substring(0, 1);
                                // digitParser receives the expected letter and the spoken word.
                                // When it reports that a conversion is needed, its parsed result
                                // replaces the first letter for the comparison.
                                digitParser.setStrings(pressedChar, activeWord);

                                if(digitParser.needConvert()) inChar = digitParser.parseNumber();
                                // A correct word appends the display item, refreshes any asterisk
                                // mask, then advances. updateAsteriskShadow must run after
                                // updateVbody, because it reads vBody's text.
                                if(pressedChar.equals(inChar.toLowerCase()))
                                {
                                    // Correct, update the indicator and head to the next word
                                    setCharIndicator(activeWord, null, false);
                                    updateVbody(vBody);
                                    if(isAsterisk) updateAsteriskShadow();
                                    wordPos++;
                                }
                                // Incorrect, return to this space and update indicator
                                else
                                {
                                    // A wrong spoken word only flashes the red indicator. It does
                                    // not raise errCount, vibrate, or move wordPos.
                                    setCharIndicator(activeWord, null, true);
                                }
                            }
                            scrollToLine();
                            // Each matched word can complete the verse, which leaves the loop
                            // through its wordPos < vListSize test.
                            if(wordPos == vListSize) finishReview();
                        }
                    }
                    // The split size and full phrase are kept so the next, longer phrase can skip
                    // the words already judged.
                    lastSize = stringArray.size();
                    lastWord = stringList;
                }
            }
        });
    }

    // Press a key that's been spoof attached to the text view for unofficial keyboards
    private void onPressedKey(String inChar, String key)
    {
        // inChar is what the indicator shows and key is what gets compared. Both are the same
        // character when called from the watcher.
        if(inChar.length() > 0 && wordPos < vListSize)
        {
            if(wordPos < vListSize)
            {
                String pressedChar = vListShort.get(wordPos).toString().substring(0, 1).toLowerCase();
                // Correct, update the indicator and head to the next word
                if(pressedChar.equals(key.toLowerCase()))
                {
                    setCharIndicator(inChar, null, false);
                    updateVbody(vBody);
                    if(isAsterisk) updateAsteriskShadow();
                    wordPos++;
                }
                // Possibly close enough, update
                else if(PREF_AOE_KEYBOARD && aoeKeyboard.isInArea(pressedChar, key))
                {
                    setCharIndicator(inChar, pressedChar, false);
                    updateVbody(vBody);
                    if(isAsterisk) updateAsteriskShadow();
                    wordPos++;
                }
                // Incorrect, return to this space and update indicator
                else
                {
                    // A miss raises errCount (subject to the lock), flashes red, and vibrates for
                    // 150 ms if enabled. On API 26 and above the vibration uses amplitude 10, on
                    // VibrationEffect's 1–255 scale.
                    incErrCount();
                    setCharIndicator(inChar, null, true);
                    if(PREF_INCORRECT_VIBRATE)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.
                            createOneShot(150, 10));
                        }
                        else ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150);
                    }
                }
            }
            scrollToLine();
            // The toolbar percentage is redrawn after every key, correct or not.
            updateToolbar(false);
            if(wordPos == vListSize) finishReview();
        }
    }

    // Increase the error count and call countdown timer
    private void incErrCount()
    {
        // While errLock holds, misses are not counted, but each one restarts the timer. With a
        // 1000 ms lock, misses at 0 ms and 500 ms count once, and the lock then lasts until 1500
        // ms.
        if(!errLock)
        {
            errCount++;
            // Capping at vListSize keeps the percentage from going below 0.
            if(errCount > vListSize) errCount = vListSize;
        }
        if(PREF_TIMER_ERROR != 0)
        {
            errLock = true;
            errorTimer.cancel();
            errorTimer.start();
        }
    }

    // Update the Toolbar with the correct header (reset == true for blank, false for percentage)
    private void updateToolbar(boolean reset)
    {
        if(PREF_TOOLBAR_RATE && aBar != null)
        {
            if(reset) aBar.setTitle(R.string.review_activity_header);
            else
            {
                // Reference items count as words here. For example, 20 items with 3 errors gives
                // 17/20 × 100 = 85, shown as "85% …".
                int percent = Math.round((((float) vListSize - errCount) / ((float) vListSize)) * 100);
                aBar.setTitle(String.format(Locale.getDefault(), "%d%% %s", percent, getString(R.string.review_activity_correct)));
            }
        }
    }

    // Scroll down to the line being typed
    private void scrollToLine()
    {
        // The target is the top of vBody's last line, (lineCount − 1) × lineHeight. For example, 9
        // lines of 50 px give 400.
        final int scrollPos = (vBody.getLineCount() - 1) * vBody.getLineHeight();
        // Get device height
        Point metrics = new Point();
        getWindowManager().getDefaultDisplay().getSize(metrics);
        int scrollGap;
        // Set portrait / landscape offset
        if(devOrientation == 0) scrollGap = metrics.y / 8;
        else scrollGap = metrics.y / 16;
        // Work is done only when the typed text moves to a new line. The hidden field is moved to
        // the same offset, so the focused input stays beside the line being typed. The scroll is
        // posted so it runs after layout.
        if(scrollPosMem != scrollPos)
        {
            RelativeLayout.LayoutParams offset = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
            offset.topMargin = scrollPos - scrollGap;
            dummyText.setLayoutParams(offset);
            scrollLayout.post(new Runnable()
            {
                @Override public void run()
                {
                    scrollLayout.smoothScrollTo(0, scrollPos - scrollGap);
                }
            });
        }
        scrollPosMem = scrollPos;
    }

    // End of review method, display the bottom sheet with instructions
    private void finishReview()
    {
        // Close the keyboard
        closeKeyboard();
        // Clear all the buttons and menu items
        fabPeak.setVisibility(View.GONE);
        fabCancel.setVisibility(View.GONE);
        fabMenu.setVisibility(View.GONE);
        inputChar.clearAnimation();
        inputChar.setVisibility(View.GONE);
        // The begin and restart items stay disabled while the result panel is up.
        // umanoButtonPressed turns them back on.
        menu.findItem(R.id.review_menu_begin).setEnabled(false);
        menu.findItem(R.id.review_menu_restart).setEnabled(false);

        // Initialize the xml layout and get all views needed
        TextView reviewLength = findViewById(R.id.umano_review_length);
        TextView successRate = findViewById(R.id.umano_success_rate);
        TextView remainingCount = findViewById(R.id.umano_remaining_count);
        TextView nextVerseText = findViewById(R.id.umano_next_verse);

        // Cap the error count at the word count
        if(errCount > vListSize) errCount = vListSize;
        // Set the success rate percentage in the bottom sheet
        int successInt = Math.round((((float) vListSize - errCount) / ((float) vListSize)) * 100);
        successRate.setText(String.format(Locale.getDefault(), "%s %d%%",
        getString(R.string.review_activity_success_rate),
        successInt));
        RelativeLayout.LayoutParams successParams = (RelativeLayout.LayoutParams) successRate.getLayoutParams();
        successParams.setMargins(0, (int) getResources().getDimension(R.dimen.umano_success_rate_top), 0, 0);
        successRate.setLayoutParams(successParams);

        // Remove remaining count from collapsed view
        remainingCount.setVisibility(View.GONE);

        // User finished in 'learn' mode
        if(reviewMode == MODE_LEARN)
        {
            reviewLength.setText(R.string.umano_try_test);
            nextVerseText.setText(R.string.umano_next_verse_2);
            View umanoRestart = umanoLayout.findViewById(R.id.umano_restart);
            umanoRestart.setVisibility(View.INVISIBLE);
        }
        // Not high enough percent to advance, finished in 'test' mode
        else if(successInt < PREF_REV_THRESHOLD)
        {
            reviewLength.setText(R.string.umano_try_retry);
            nextVerseText.setText(R.string.umano_next_verse_2);
            View umanoRestart = umanoLayout.findViewById(R.id.umano_restart);
            umanoRestart.setVisibility(View.INVISIBLE);
        }
        // Finished in 'test' mode with high enough percentage
        else if(reviewMode == MODE_TEST)
        {
            DataSourceVerse verse = new DataSourceVerse(this);
            // onFinishReview records the review and returns the next interval, which
            // RelativeTimeString then names. The remaining count is read after recording, so it
            // already excludes this verse.
            int nextInterval = verse.onFinishReview(this, vObj, PREF_SKIP_TRIPLE);
            int remainingReviews = verse.getReviewCount();
            verse.close();

            // Set plural or singular string resources
            String remainingVerseString = getString(R.string.review_activity_all_complete);
            if(remainingReviews == 1) remainingVerseString = getString(R.string.review_activity_verse_rem);
            else if(remainingReviews != 0) remainingVerseString = getString(R.string.review_activity_verses_rem);
            if(remainingReviews > 0)
            {
                remainingVerseString = String.format(Locale.getDefault(), "%d %s",
                remainingReviews, remainingVerseString);
            }
            successParams.setMargins(0, (int) getResources().getDimension(R.dimen.umano_success_rate_top_remaining), 0, 0);
            successRate.setLayoutParams(successParams);
            remainingCount.setText(remainingVerseString);
            remainingCount.setVisibility(View.VISIBLE);

            // Cancel the review notification and schedule a new one
            NotificationAlarmService.cancelOneAlarm(this, vObj.getId());
            NotificationAlarmService.startAlarm(this, false);
            // If API >= 33 and not allowed to send notifications, request access
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // On API 33 and above, posting notifications needs a runtime grant, so the grant
                // is requested when it is missing.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 454);
                }
            }

            // Update user progress in bottom sheet
            nextVerseText.setText(R.string.umano_next_verse_1);
            RelativeTimeString rts = new RelativeTimeString();
            String timeUnit = rts.getDateType(this, nextInterval);
            // With PREF_SKIP_TRIPLE the computed interval is always shown. Otherwise a know count
            // of 0 or 1 shows fixed 5- or 10-minute texts, and higher counts show the interval.
            if(PREF_SKIP_TRIPLE)
            {
                reviewLength.setText(String.format(Locale.getDefault(), "%s %d %s",
                getString(R.string.review_activity_next_review_in),
                rts.getRevInterval(), timeUnit));
            }
            else if(vObj.getKnowCount() == 0) reviewLength.setText(R.string.review_5_minute);
            else if(vObj.getKnowCount() == 1) reviewLength.setText(R.string.review_10_minute);
            else
            {
                reviewLength.setText(String.format(Locale.getDefault(),
                "%s %d %s", getString(R.string.review_activity_next_review_in),
                rts.getRevInterval(), timeUnit));
            }

            // Make the restart button visible on the bottom sheet
            View umanoRestart = umanoLayout.findViewById(R.id.umano_restart);
            umanoRestart.setVisibility(View.VISIBLE);

            // Award badge if reviewing 14 days or 30 days out
            if(nextInterval >= 30) (new BadgeHandler(this)).awardBadge(BadgeHandler.Badges.EXCELLENCE);
            else if(nextInterval >= 14) (new BadgeHandler(this)).awardBadge(BadgeHandler.Badges.CONTROL);
            else (new BadgeHandler(this)).awardBadgeQty();
        }

        // Short delay before expanding the panel
        Handler delayPanelOpen = new Handler();
        delayPanelOpen.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // The panel opens 300 ms after the keyboard is told to close.
                umanoLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }, 300);
    }

    // Set indicator of keyboard input above FAB
    private void setCharIndicator(String key, String confirmKey, boolean isIncorrect)
    {
        // With confirmKey set, the indicator reads "typed→expected", as used by the area-keyboard
        // match.
        if(confirmKey == null) inputChar.setText(key.toLowerCase());
        else inputChar.setText(String.format("%s→%s", key.toLowerCase(), confirmKey));
        inputChar.setVisibility(View.VISIBLE);
        AnimationSet animate = new AnimationSet(false);
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        Animation fadeAway = new AlphaAnimation(1.0f, 0.0f);
        fadeAway.setInterpolator(new AccelerateInterpolator());
        // The indicator fades after 1.5 s over 1 s. A miss adds a shake and delays the fade by
        // another 100 ms.
        fadeAway.setStartOffset(1500);
        fadeAway.setDuration(1000);
        // Get the drawable to be recolored
        Drawable drawable = inputChar.getBackground();
        // The background must be a GradientDrawable for this cast. It is recoloured red for a miss
        // and green for a hit.
        if(isIncorrect)
        {
            animate.addAnimation(shake);
            fadeAway.setStartOffset(fadeAway.getStartOffset() + 100);
            ((GradientDrawable) drawable).setColor(ContextCompat.getColor(this, R.color.red));
        }
        else ((GradientDrawable) drawable).setColor(ContextCompat.getColor(this, R.color.green));
        animate.addAnimation(fadeAway);
        inputChar.setAnimation(animate);
        inputChar.setVisibility(View.INVISIBLE);
    }

    // This adds the word in a VList and appends to vBody
    @SuppressLint("SetTextI18n") private void updateVbody(TextView vTextView)
    {
        // Appends vListTotal[wordPos] to the given view. Items before startPos are drawn faint,
        // item 0 replaces the text, and other items are joined with a space. No space is added
        // after a long-dash item, or before the trailing reference digits chosen by vChapL, vFromL
        // and vToL.
        String addWord = vListTotal.get(wordPos).toString();
        if(wordPos < startPos) addWord = toColorHtml(false, addWord);
        if(wordPos == 0)
        {
            // First word, replace the text
            vTextView.setText(fromHtml(addWord));
        }
        else if(skipSpace)
        {
            vTextView.setText(TextUtils.concat(vTextView.getText(), fromHtml(addWord)));
        }
        else if(oneVerse)
        {
            // No space before last "part" of verse
            if(wordPos >= vListSize - 1 - (vChapL + vFromL))
                vTextView.setText(TextUtils.concat(vTextView.getText(), fromHtml(addWord)));
            else
                vTextView.setText(TextUtils.concat(vTextView.getText(), " ", fromHtml(addWord)));
        }
        else
        {
            // No space before last "part" of verse
            if(wordPos >= vListSize - 1 - (vChapL + vFromL + vToL))
                vTextView.setText(TextUtils.concat(vTextView.getText(), fromHtml(addWord)));
            else
                vTextView.setText(TextUtils.concat(vTextView.getText(), " ", fromHtml(addWord)));
        }
        // The flag is read on the next call, so it must be set after the current item has been
        // joined.
        skipSpace = addWord.contains("—");
    }

    // Update the body view with a fading effect
    private void updateVbodyFade(TextView vTextView)
    {
        // The whole view fades in from transparent over 2 s, not only the new word.
        AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(FADE_GAP);
        updateVbody(vTextView);
        vTextView.startAnimation(fade);
    }

    // Set the color for the regular review text
    private void setInvisShadow(boolean invisible)
    {
        int textColor;
        // When hidden, the shadow text takes the root background's colour if that background is a
        // plain colour, and is transparent otherwise. Learn mode shows it in grey. The text is
        // reset to the full verse, which drops any asterisk mask or highlight colours.
        if(invisible)
        {
            textColor = Color.TRANSPARENT;
            View rootView = getRootView();
            Drawable background = rootView.getBackground();
            if(background instanceof ColorDrawable) textColor = ((ColorDrawable) background).getColor();
        }
        else textColor = ContextCompat.getColor(this, R.color.holo_grey);
        vShadow.setText(fromHtml(getVtotal()));
        vShadow.setTextColor(textColor);
    }

    // Load the verse for review
    private void loadVerseObject()
    {
        bBook = new BibleBook(this, BibleBook.GET_BOTH);
        // Load verse
        Intent sender = getIntent();
        // A missing extra gives ID 0, which is passed to loadOneVerse unchanged.
        long intentID = sender.getLongExtra("ID", 0);

        DataSourceVerse verse = new DataSourceVerse(this);
        vObj = verse.loadOneVerse(intentID);
        verse.close();

        // Parse and process the verse object, recalculate
        vListTotal = new ArrayList<>(Arrays.asList(vObj.getBody().split(" ")));
        vListShort = new ArrayList<>();
        // Book
        vListTotal.add(bBook.getBook(vObj.getBook()));
        // Chapter and verse
        String vText = vObj.getChapter() + ":" + vObj.getVfrom();
        if(vObj.getVto() != vObj.getVfrom()) vText += "–" + vObj.getVto();
        vListTotal.add(vText);
        // Format each verse part
        parseVerseArray();
        // Import view elements
        vBody = findViewById(R.id.review_body_text);
        vShadow = findViewById(R.id.review_body_shadow);
        inputChar = findViewById(R.id.review_input_char);

        vShadow.setTextIsSelectable(false);
        vShadow.setText(fromHtml(getVtotal()));
    }

    // Concatenate the total verse and parse it into the list
    private String getVtotal()
    {
        // Build a string to be parsed later 
        String vTotal = vObj.getBody();
        // chapPos is set only once, to the body length. That is the offset where the reference
        // starts in the shadow's plain text, used by setShadowText and StringPositioner.
        if(chapPos == 0) chapPos = vObj.getBody().length();
        // Add in book style
        if(PREF_REF_REQUIREMENT >= SettingsActivity.ReferenceReqs.BOOK) vTotal += " " + toItalicHtml(bBook.getBook(vObj.getBook()));
        // Add in chapter
        if(PREF_REF_REQUIREMENT >= SettingsActivity.ReferenceReqs.BOOK_CHAPTER)
            vTotal += " " + toItalicHtml(Integer.toString(vObj.getChapter()));
        // Add in verse numbers
        if(PREF_REF_REQUIREMENT >= SettingsActivity.ReferenceReqs.COMPLETE)
        {
            vTotal += toItalicHtml(":" + vObj.getVfrom());
            if(vObj.getVto() != vObj.getVfrom()) vTotal += toItalicHtml("–" + vObj.getVto());
        }
        return vTotal;
    }

    // Simple call for fromHtml to determine current SDK
    private CharSequence fromHtml(String convertText)
    {
        // From API 24 the mode-taking overload is used, with legacy mode. Older versions use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(convertText, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(convertText);
    }

    // Build the short word list and split the reference into its parts
    private void parseVerseArray()
    {
        // Each item except the last gets a stripped copy in vListShort. At the last item, the
        // "chapter:verse" text is split into parts, the book item before it is wrapped in italics,
        // and the loop breaks because the list has just changed size.
        String repString = getCustomizedRegex(R.string.vlist_strip_regex);
        for(int i = 0; i < vListTotal.size(); i++)
        {
            String addWord = vListTotal.get(i).toString();
            if(i == vListTotal.size() - 1)
            {
                // Split the chapter:verse entry into separate parts
                int colon = addWord.indexOf(":");
                int hyphen = addWord.indexOf("–");
                vListTotal.set(vListTotal.size() - 2, toItalicHtml(vListTotal.get(vListTotal.size() - 2).toString()));
                if(colon > 0)
                {
                    // Remove the book, chapter, verse combination
                    vListTotal.remove(vListTotal.size() - 1);
                    // "3:16" adds [3, 16] to the short list and [<i>3:</i>, <i>16</i>] to the
                    // total list. "3:16–18" adds [3, 16, 18] and [<i>3:</i>, <i>16–</i>,
                    // <i>18</i>] and clears oneVerse.
                    vListShort.add(addWord.substring(0, colon));
                    vListTotal.add(toItalicHtml(addWord.substring(0, colon) + ":"));
                    // Add back in verses
                    if(hyphen > 0)
                    {
                        oneVerse = false;
                        vListShort.add(addWord.substring(colon + 1, hyphen));
                        vListShort.add(addWord.substring(hyphen + 1));
                        vListTotal.add(toItalicHtml(addWord.substring(colon + 1, hyphen) + "–"));
                        vListTotal.add(toItalicHtml(addWord.substring(hyphen + 1)));
                    }
                    else
                    {
                        vListShort.add(addWord.substring(colon + 1));
                        vListTotal.add(toItalicHtml(addWord.substring(colon + 1)));
                    }
                }
                else
                {
                    // No separator found
                    vListTotal.remove(vListTotal.size() - 1);
                    vListTotal.add(toItalicHtml(addWord.substring(0, colon) + ":"));
                }
                vListSize = vListTotal.size();
                break;
            }
            // Strip away all the punctuation for the shortened verse list
            addWord = addWord.replaceAll(repString, "");
            // Nothing left after stripping, warn and use a space
            if(TextUtils.isEmpty(addWord))
            {
                // An item left empty by stripping would break the first-character lookup, so a
                // space stands in for it and a lasting snackbar warns the user.
                Snackbar.make(getRootView(), R.string.review_activity_snackbar_invalid_characters, Snackbar.LENGTH_INDEFINITE).show();
                addWord = " ";
            }
            vListShort.add(addWord);
        }
        // Trim the reference according to preferences
        setRefRequirement();
        // Check for middle hyphen, this must take place last, interferes with short<->total mapping
        parseHyphen();
    }

    // Find the long dashes in the verse and split the words at them
    private void parseHyphen()
    {
        // An em dash after the first character splits an item in two. For example, "word—next"
        // becomes "word—" and "next" in both lists. A word that ends in the dash gets a trailing
        // space in the total list instead. The next pass of the loop visits the inserted half.
        for(int i = 0; i < vListTotal.size(); i++)
        {
            String addWord = vListTotal.get(i).toString();
            int hyphen = addWord.indexOf("—");
            if(hyphen > 0)
            {
                // Handle the verse.total list
                vListTotal.set(i, addWord.substring(0, hyphen + 1));
                // If word had more letters after removing the hyphen, multiword item
                if(addWord.length() > hyphen + 1)
                    vListTotal.add(i + 1, addWord.substring(hyphen + 1));
                    // Else, add a trailing space
                else vListTotal.set(i, vListTotal.get(i) + " ");
                // Handle the verse.short list
                String addWordShort = vListShort.get(i).toString();
                hyphen = addWordShort.indexOf("—");
                vListShort.set(i, addWordShort.substring(0, hyphen + 1));
                if(addWordShort.length() > hyphen + 1)
                    vListShort.add(i + 1, addWordShort.substring(hyphen + 1));
                vListSize = vListTotal.size();
            }
        }
    }

    // Split the verse based on preferences
    private void setRefRequirement()
    {
        // NONE drops the book and every reference part (3 items, or 4 for a range). BOOK keeps
        // only the book (2 or 3 items). BOOK_CHAPTER drops only the verse parts and splits the
        // chapter. Any other value splits chapter and verses by splitAll. vFromL and vToL of −1
        // turn off updateVbody's no-space rule.
        switch(PREF_REF_REQUIREMENT)
        {
            case SettingsActivity.ReferenceReqs.NONE:
                // Only verse
                removeVList((oneVerse) ? 3 : 4);
                vFromL = -1;
                vToL = -1;
                break;
            case SettingsActivity.ReferenceReqs.BOOK:
                // Verse and book
                removeVList((oneVerse) ? 2 : 3);
                vFromL = -1;
                vToL = -1;
                break;
            case SettingsActivity.ReferenceReqs.BOOK_CHAPTER:
                // Verse, book and chapter, split the chapter
                removeVList((oneVerse) ? 1 : 2);
                splitChapter();
                break;
            default:
                // Split into three
                splitAll();
                break;
        }
    }

    // Remove items from the vListSorts based on preferences
    private void removeVList(int removeCount)
    {
        // Items are removed from both list ends together, so the index alignment is kept.
        for(int i = 0; i < removeCount; i++)
        {
            vListTotal.remove(vListTotal.size() - 1);
            vListShort.remove(vListShort.size() - 1);
        }
        vListSize = vListTotal.size();
    }

    // Return a String with <i></i> tags
    private String toItalicHtml(String text)
    {
        return "<i>" + text + "</i>";
    }

    // Return color coded String for TextView
    private String toColorHtml(boolean noHighlight, String content)
    {
        int colorInt;
        if(noHighlight) colorInt = ContextCompat.getColor(this, R.color.holo_grey);
        else colorInt = ContextCompat.getColor(this, R.color.holo_invis_grey);
        // Alpha is masked off so that the colour formats as six hex digits. For example,
        // 0xFF9E9E9E becomes "#9E9E9E", which suits the font tag.
        colorInt &= 0xffffff;
        String hexColor = String.format("#%06X", colorInt);
        return "<font color=\"" + hexColor + "\">" + content + "</font>";
    }

    // Split chapter into single characters
    private void splitChapter()
    {
        // The chapter, now the last item, is split into characters with the regex "(?!^)". For
        // example, "12" gives [1, 2], each added to both lists, italic in the total list.
        String staticLast = vListShort.get(vListSize - 1).toString();
        List<String> chapArray;
        if(staticLast.length() > 1)
        {
            chapArray = new ArrayList<>(Arrays.asList(staticLast.split("(?!^)")));
        }
        else chapArray = new ArrayList<>(Arrays.asList(staticLast));
        removeVList(1);
        for(String letter : chapArray)
        {
            vListShort.add(letter);
            vListTotal.add(toItalicHtml(letter));
        }
        vListSize = vListTotal.size();
        // vChapL is the character count minus 2. A two-digit chapter gives 0, so only its last
        // digit joins without a space ("12"). A one-digit chapter gives −1, so no digit loses its
        // space.
        vChapL = chapArray.size() - 2;
        vFromL = 0;
        vToL = 0;
    }

    // Parse verse to keep all parts italicized
    private void splitAll()
    {
        // The chapter, the first verse and, for a range, the last verse are each split into
        // one-character items. The first-verse split happens only when the last verse part has
        // more than one character, which is what the condition below tests.
        List<String> chapArray;
        List<String> vFromArray;
        List<String> vToArray;
        String staticLastChap, staticLastFrom, staticLastTo = null;
        // Read the chapter and verse reference parts
        if(oneVerse)
        {
            staticLastChap = vListShort.get(vListSize - 2).toString();
            staticLastFrom = vListShort.get(vListSize - 1).toString();
        }
        else
        {
            staticLastChap = vListShort.get(vListSize - 3).toString();
            staticLastFrom = vListShort.get(vListSize - 2).toString();
            staticLastTo = vListShort.get(vListSize - 1).toString();
        }

        // Convert the two or three strings to a list
        if(oneVerse)
        {
            if(staticLastFrom.length() > 1)
            {
                chapArray = new ArrayList<>(Arrays.asList(staticLastChap.split("(?!^)")));
                vFromArray = new ArrayList<>(Arrays.asList(staticLastFrom.split("(?!^)")));
            }
            else
            {
                chapArray = new ArrayList<>(Arrays.asList(staticLastChap.split("(?!^)")));
                vFromArray = new ArrayList<>(Arrays.asList(staticLastFrom));
            }
            vToArray = null;
            removeVList(2);
        }
        else
        {
            if(staticLastTo.length() > 1)
            {
                chapArray = new ArrayList<>(Arrays.asList(staticLastChap.split("(?!^)")));
                vFromArray = new ArrayList<>(Arrays.asList(staticLastFrom.split("(?!^)")));
                vToArray = new ArrayList<>(Arrays.asList(staticLastTo.split("(?!^)")));
            }
            else
            {
                chapArray = new ArrayList<>(Arrays.asList(staticLastChap.split("(?!^)")));
                vFromArray = new ArrayList<>(Arrays.asList(staticLastFrom.split("(?!^)")));
                vToArray = new ArrayList<>(Arrays.asList(staticLastTo));
            }
            removeVList(3);
        }
        // Add each part to the appropriate list
        vListShort.addAll(chapArray);
        chapArray.set(chapArray.size() - 1, chapArray.get(chapArray.size() - 1) + ":");
        for(String s : chapArray)
        {
            vListTotal.add(toItalicHtml(s));
        }
        vListShort.addAll(vFromArray);
        if(oneVerse)
        {
            // Add reamining verse part math to structure
            for(String s : vFromArray)
            {
                vListTotal.add(toItalicHtml(s));
            }
        }
        else
        {
            vFromArray.set(vFromArray.size() - 1, vFromArray.get(vFromArray.size() - 1) + "–");
            for(String s : vFromArray)
            {
                vListTotal.add(toItalicHtml(s));
            }
            vListShort.addAll(vToArray);
            // Add reamining verse part math to structure
            for(String s : vToArray)
            {
                vListTotal.add(toItalicHtml(s));
            }
        }
        vListSize = vListTotal.size();
        // Update chapter and verse sizes
        vChapL = chapArray.size() - 1;
        vFromL = vFromArray.size() - 1;
        vToL = (vToArray != null) ? vToArray.size() : 0;
    }

    // Restart verse option - this will blank all text and start from beginning
    public void actionRestart(MenuItem i)
    {
        // Scroll up to top
        if(i != null && isFabHighlightState) scrollLayout.smoothScrollTo(0, 0);
        // Reset vars and restart
        wordPos = 0;
        errCount = 0;
        vBody.setText("");
        updateToolbar(true);
        // Reapply the highlight start position
        initializeHighlight();
        // Restart the asterisk, if in use
        if(isAsterisk) onAsteriskPress(null);
    }

    // Buttons on final Bottom Sheet review screen
    public void umanoButtonPressed(View v)
    {
        if(v == findViewById(R.id.umano_next_verse))
        {
            TextView nextVerseText = (TextView) v;
            // Move on to the next verse
            if(nextVerseText.getText().toString().equals(getResources().getString(R.string.umano_next_verse_1)))
            {
                DataSourceVerse verse = new DataSourceVerse(this);
                VerseObject nextVerse = null;
                // With consecutive review on, the following verse is tried first, and the next
                // verse by review date is the fallback. The activity finishes even when no verse
                // is found.
                if(PREF_CONSECUTIVE_REVIEW) nextVerse = verse.getConsecutiveVerse(vObj);
                if(nextVerse == null) nextVerse = verse.loadNextVerse(vObj.getDateReview());
                verse.close();

                if(nextVerse != null)
                {
                    Intent intent = new Intent(ReviewActivity.this, ReviewActivity.class);
                    intent.putExtra("ID", nextVerse.getId());
                    startActivity(intent);
                }
                finish();
            }
            // Review is done, and user selected to retry verse
            else
            {
                menu.findItem(R.id.review_menu_begin).setEnabled(true);
                menu.findItem(R.id.review_menu_restart).setEnabled(true);
                // Retry restores the controls for the mode in use. The cancel button comes back
                // only while a highlight range is active.
                if(reviewMode == MODE_LEARN)
                {
                    if(!isFabHighlightState) fabCancel.setVisibility(View.VISIBLE);
                    fabMenu.setVisibility(View.VISIBLE);
                }
                else
                {
                    fabPeak.setVisibility(View.VISIBLE);
                }
                inputChar.setVisibility(View.INVISIBLE);
                resetUmanoView();
            }
        }
        else if(v == findViewById(R.id.umano_restart))
        {
            // The restart button is shown only after a passing test, so the peek button is
            // restored for test mode.
            menu.findItem(R.id.review_menu_begin).setEnabled(true);
            menu.findItem(R.id.review_menu_restart).setEnabled(true);
            fabPeak.setVisibility(View.VISIBLE);
            inputChar.setVisibility(View.INVISIBLE);
            resetUmanoView();
        }
        // Finished
        else
        {
            finish();
        }
    }

    // Reset the verse and UMano view
    private void resetUmanoView()
    {
        // Move the SlidingUpLayout to the back of its parent
        ViewGroup origin = (ViewGroup) umanoLayout.getParent();
        // Re-adding the panel at index 0 puts it first among its siblings, and it is then hidden.
        origin.removeView(umanoLayout);
        origin.addView(umanoLayout, 0);
        umanoLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        // Restart and reopen the keyboard
        actionRestart(null);
        openDummyText();
        // Scroll back to the top after a short delay
        scrollLayout.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // The scroll back to the top waits 500 ms after the restart and keyboard call.
                scrollLayout.smoothScrollTo(0, 0);
            }
        }, 500);
    }

    // Set up the verse for 'learn' or 'test' mode
    public void beginButtonPressed(View v)
    {
        // The button is identified by comparing it with the dialog's views. Learn mode shows the
        // grey shadow and the tools menu; test mode hides the shadow and offers the peek button.
        // Either way the verse restarts and the dialog closes.
        if(v == beginDialog.findViewById(R.id.review_begin_learn))
        {
            reviewMode = MODE_LEARN;
            setInvisShadow(false);
            fabMenu.setVisibility(View.VISIBLE);
            fabPeak.setVisibility(View.GONE);
            TutorialHandler.reviewTutorialLearn(this);
        }
        else if(v == beginDialog.findViewById(R.id.review_begin_test))
        {
            reviewMode = MODE_TEST;
            setInvisShadow(true);
            fabMenu.setVisibility(View.GONE);
            fabPeak.setVisibility(View.VISIBLE);
            TutorialHandler.reviewTutorialTest(this);
        }
        actionRestart(null);
        dummyText.requestFocus();
        // Dismiss starting dialog
        beginDialog.dismiss();
    }

    // Get the root view, even if one of the text fields has focus
    private View getRootView()
    {
        View rootView = getCurrentFocus();
        if(rootView == null) rootView = findViewById(android.R.id.content);
        return rootView;
    }

    // Try to cleanup the focus from the shadow item
    private void clearShadowFocus(boolean showFab)
    {
        // Selection and the touch listener are turned off. startPos returns to 0, so the next
        // restart begins at the first word.
        vShadow.clearFocus();
        vShadow.setTextIsSelectable(false);
        vShadow.setOnTouchListener(null);
        startPos = 0;

        if(showFab) fabMenu.setVisibility(View.VISIBLE);
        dummyText.requestFocus();
    }

    // Update shadow portion of the TextView, html color coded
    private void setShadowText(int cutoffPos, int lastStringPos)
    {
        // Set the text in the shadow to be a little more readable
        String shadowString = vShadow.getText().toString();
        // The shadow's plain text is cut into three parts: before the highlight, the highlighted
        // range, and the rest. Only the range gets the brighter grey.
        String first = shadowString.substring(0, cutoffPos);
        String second = shadowString.substring(cutoffPos, lastStringPos);
        String third = shadowString.substring(lastStringPos);
        // refStart is the offset of the reference within the third part. With chapPos 40 and
        // lastStringPos 40, refStart is 0, so the whole reference is italicised. Earlier markup is
        // lost, because the text is read back as plain.
        int refStart = chapPos - (first + second).length();
        third = third.substring(0, refStart) + toItalicHtml(third.substring(refStart));
        first = toColorHtml(false, first);
        second = toColorHtml(true, second);
        third = toColorHtml(false, third);
        vShadow.setText(fromHtml(first + second + third));
    }

    // Highlight cancel or request
    public void onHighlightPress(View v)
    {
        // Animation is taking place, ignore any requests
        if(isCloseAnimating) return;

        // Cancel an asterisk if that's in play
        if(isAsterisk)
        {
            setInvisShadow(false);
            isAsterisk = false;
            actionRestart(null);
            animateCloseCancel();
        }
        // Start selecting the highlighted portion,
        // reviewing everything *after* chosen item, open dummy text
        else if(isFabHighlightState)
        {
            isFabHighlightState = false;
            actionRestart(null);
            // Set up the shadow text view
            vShadow.setOnTouchListener(new View.OnTouchListener()
            {
                boolean once = true;
                int yMem = 0;
                int posMem = -1;
                @Override public boolean onTouch(View v, MotionEvent event)
                {
                    TextView widget = (TextView) v;
                    Layout layout = widget.getLayout();
                    int x = (int) event.getX(), y = (int) event.getY();
                    yMem = y;
                    if(layout != null)
                    {
                        int line = layout.getLineForVertical(y);
                        final int off = layout.getOffsetForHorizontal(line, x);
                        final StringPositioner stringPositioner = new StringPositioner(chapPos);
                        final int firstPos = stringPositioner.highlightToEnd(vShadow, off);
                        final int lastPos = chapPos;
                        if(posMem != off && once)
                        {
                            once = false;
                            highlightSnack = Snackbar.make(getRootView(),
                            R.string.review_activity_snackbar_confirm_selection,
                            Snackbar.LENGTH_INDEFINITE);
                            highlightSnack.show();
                        }
                        if(highlightSnack != null)
                        {
                            highlightSnack.setAction(android.R.string.yes, new View.OnClickListener()
                            {
                                @Override public void onClick(View v)
                                {
                                    if(lastPos > 0)
                                    {
                                        fabCancel.setVisibility(View.VISIBLE);
                                        fabMenu.setVisibility(View.VISIBLE);
                                        // Show the highlighted text in the shadow
                                        setShadowText(firstPos, lastPos);
                                        clearShadowFocus(false);
                                        // The touched offset and search string are turned into
                                        // startPos, and the words before it are replayed.
                                        initializeHighlight(firstPos, stringPositioner.getSearchString());
                                        openDummyText();
                                        scrollLayout.postDelayed(new Runnable()
                                        {
                                            @Override public void run()
                                            {
                                                // The view scrolls 250 ms later so the touched line
                                                // ends up one line below the top.
                                                scrollLayout.smoothScrollTo(0, yMem - vBody.getLineHeight());
                                            }
                                        }, 250);
                                    }
                                }
                            });
                        }
                    }
                    return true;
                }
            });
            // Close the soft keyboard and instruct user
            closeKeyboard();
            // Declining from this snackbar undoes the selection set-up and restores the normal
            // state.
            highlightSnack = Snackbar.make(getRootView(),
            R.string.review_activity_snackbar_starting,
            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.no, new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    clearShadowFocus(true);
                    isFabHighlightState = true;
                }
            });
            highlightSnack.show();
            fabCancel.setVisibility(View.GONE);
            fabMenu.hideMenu(false);
        }
        // Cancel the highlighted portion
        else
        {
            isFabHighlightState = true;
            setInvisShadow(false);
            animateCloseCancel();
            clearShadowFocus(true);
            actionRestart(null);
        }
    }

    // Initialize active highlighted text, start and end
    private void initializeHighlight(int firstPos, String firstString)
    {
        // Find matching string with correct position in long shGList
        int textPos = 0;
        // Each item's length plus one is added as an approximate offset, but the total items
        // include tags. The first item that contains the search string at or after firstPos − 1
        // becomes startPos. For example, with "In the beginning", firstPos 7 and search
        // "beginning", the offsets are 0, 3 and 7, so startPos is 2.
        for(int i = 0; i < vListSize; i++)
        {
            String addWord = vListTotal.get(i).toString().toLowerCase();
            // Handle characters running long because of the added formatting
            if(addWord.contains(firstString.toLowerCase()) && textPos >= (firstPos) - 1)
            {
                startPos = i;
                break;
            }
            textPos += addWord.length() + 1;
        }
        initializeHighlight();
    }

    // Initialize highlight to correct position at the start of review
    private void initializeHighlight()
    {
        // Each replayed item is faint, because updateVbody colours every wordPos below startPos.
        for(int i = 0; i < startPos; i++)
        {
            updateVbody(vBody);
            // Highlight it dynamically
            wordPos++;
        }
    }

    /**
     * Both save overloads store the same three ints, so restoring works whichever one the system
     * calls.
     */
    @Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        saveInstanceState(outState);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override public void onSaveInstanceState(Bundle savedState)
    {
        saveInstanceState(savedState);
        super.onSaveInstanceState(savedState);
    }

    // Save instance state to counter screen rotation
    private void saveInstanceState(Bundle savedState)
    {
        savedState.putInt(ROTATION_POSITION, wordPos);
        savedState.putInt(ROTATION_ERROR, errCount);
        savedState.putInt(ROTATION_MODE, reviewMode);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Begin the mode the user was previously in; with none chosen yet the start dialog stays
        if(savedInstanceState.getInt(ROTATION_MODE) < 0) return;
        // onCreate has already shown a new start dialog. Pressing its saved mode button dismisses
        // it and restarts, and the saved words and errors are then replayed. errCount must be set
        // after this call, because actionRestart zeroes it.
        beginButtonPressed((savedInstanceState.getInt(ROTATION_MODE) == MODE_LEARN) ?
        beginDialog.findViewById(R.id.review_begin_learn) :
        beginDialog.findViewById(R.id.review_begin_test));
        // Load position
        int scrollTo = savedInstanceState.getInt(ROTATION_POSITION);
        errCount = savedInstanceState.getInt(ROTATION_ERROR);
        for(int i = 0; i < scrollTo; i++)
        {
            updateVbody(vBody);
            wordPos++;
        }
        updateToolbar(false);
    }

    // Mark the verse as known, complete review immediately
    public void setAsKnown(View v)
    {
        // Test mode makes finishReview record the review when the rate passes the threshold.
        // errCount is still 0 from start-up, which gives 100%.
        reviewMode = MODE_TEST;
        beginDialog.dismiss();
        wordPos = vListSize;
        finishReview();
    }

    // Animate the cancel button
    private void animateCloseCancel()
    {
        isCloseAnimating = true;
        // The cancel button spins 135° over 300 ms, then hides and snaps back to 0°. The busy flag
        // clears 200 ms after that.
        ViewCompat.animate(fabCancel).rotation(135f).withLayer().setDuration(300).setInterpolator(new OvershootInterpolator(10f))
        .withEndAction(new Runnable()
        {
            @Override public void run()
            {
                fabCancel.setVisibility(View.GONE);
                ViewCompat.animate(fabCancel).rotation(0f).withLayer().setDuration(0).start();
                Handler newHandle = new Handler();
                newHandle.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        isCloseAnimating = false;
                    }
                }, 200);
            }
        }).start();
    }

    // Convert all letters, or all but the first letters, of the words into asterisks
    public void onAsteriskPress(View v)
    {
        // A null view keeps the previous asteriskMode, which actionRestart relies on when it
        // rebuilds the mask.
        if(v != null)
        {
            if(v == findViewById(R.id.review_asterisk_ends)) asteriskMode = ASTERISK_ENDS;
            else asteriskMode = ASTERISK_ALL;
        }

        fabCancel.setShadowColorResource(R.color.transparent);
        fabCancel.setVisibility(View.VISIBLE);
        fabMenu.close(true);
        // isAsterisk is cleared before the restart, so actionRestart does not call back into this
        // method.
        isAsterisk = false;

        actionRestart(null);
        // Computed only once per activity: the body length with punctuation removed.
        if(breakPos == 0) breakPos = getAsteriskString(vObj.getBody(), MODE_COMPILE).length();

        // Make asterisked word
        StringBuilder strMask = new StringBuilder();
        boolean lastLongDash = false;

        // Each stripped word is masked and joined with spaces, with no space after an item ending
        // in an em dash. The loop stops once the mask reaches the stripped body length, so
        // reference items past that point are left out.
        for(int i = 0; i < vListShort.size(); i++)
        {
            String addWord = vListShort.get(i).toString();

            if(strMask.length() == 0) strMask = new StringBuilder(getAsteriskString(addWord, MODE_MASK));
            else if(lastLongDash) strMask.append(getAsteriskString(addWord, MODE_MASK));
            else
            {
                strMask.append(" ").append(getAsteriskString(addWord, MODE_MASK));
            }

            String longDash = vListTotal.get(i).toString();
            Matcher matcher = Pattern.compile("—$").matcher(longDash);
            lastLongDash = matcher.find();
            // Abort when the maskLength's reached
            if(strMask.length() >= breakPos) break;
        }

        isAsterisk = true;
        vShadow.setText(strMask.toString());
    }

    // Update the asterisk shadow system
    private void updateAsteriskShadow()
    {
        // The typed text is measured with punctuation stripped and the mask with asterisks kept.
        // If the mask is long enough, the shadow becomes the typed text followed by the untyped
        // tail of the mask. For example, "In the" over "i* t** b********" gives "In the
        // b********".
        String strCompiled = vBody.getText().toString();
        String strAsterisk = getAsteriskString(strCompiled, MODE_COMPILE);
        String strMask = getAsteriskString(vShadow.getText().toString(), MODE_ASTERISK);

        int newLength = strAsterisk.length();
        if(newLength <= strMask.length())
        {
            strAsterisk = strCompiled + strMask.substring(newLength);
            vShadow.setText(strAsterisk);
        }
    }

    // Convert string of words into asterisks
    private final static int MODE_MASK = 0, MODE_COMPILE = 1, MODE_ASTERISK = 2;

    private String getAsteriskString(String input, int mode)
    {
        String out = input;

        switch(mode)
        {
            // ASTERISK_ENDS masks every letter that does not start a word ("beginning" becomes
            // "b********") and lower-cases the result. ASTERISK_ALL masks every character.
            case MODE_MASK:
                if(asteriskMode == ASTERISK_ENDS) out = out.replaceAll("\\B.", Character.toString('*')).toLowerCase();
                else out = out.replaceAll(".", Character.toString('*'));
                break;

            case MODE_COMPILE:
                // Removes the customised punctuation set, giving the comparable length used for
                // breakPos and for the typed text.
                out = out.replaceAll(getCustomizedRegex(R.string.vlist_space_regex), "");
                break;

            case MODE_ASTERISK:
                String betterRegex = getCustomizedRegex(R.string.vlist_space_regex);
                // Inserts '*' before the final character, so vlist_space_regex must be a character
                // class ending in "]"; the result strips punctuation but keeps the asterisks.
                betterRegex = betterRegex.substring(0, betterRegex.length() - 1) + String.valueOf('*') + "]";
                out = out.replaceAll(betterRegex, "");
                break;
        }
        return out;
    }

    // Return the punctuation regular expression based on the user's language perfs
    private String getCustomizedRegex(final int regexType)
    {
        // The regex comes from the resource string, adjusted by MiscMethods for the
        // PREF_CUSTOM_CHARACTER_SET preference.
        return MiscMethods.getPreferencedRegex(this, getString(regexType), "PREF_CUSTOM_CHARACTER_SET");
    }

    // Close the activity when back is pressed
    @Override public void onBackPressed()
    {
        // Back ends the review at once, including from the start-up dialog path.
        finish();
    }
}
