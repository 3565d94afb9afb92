/*
 * Collects a verse reference, body, review interval, tag, favourite and lock choices from a form,
 * checks them, and stores them as one verse record or hands a verse range to a background gateway.
 * onCreate builds the toolbar and spinners, then may prefill the form from the launching intent.
 * saveVerse checks the fields, has parseVerseReference fill the shared verseBook, verseChapter,
 * verseFrom, verseTo and verseTrans fields, and turns the interval into days. It then cleans the
 * body and calls saveVerseSplit or saveVerseEntry, which read those fields back. The tag dialogs
 * set tagName, and menu and view visibility carry the favourite and lock flags.
 */
package com.cybetia.bibleme;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.valdesekamdem.library.mdtoast.MDToast;

import customadapters.AbbrvSpinnerAdapter;

import customclasses.BadgeHandler;
import customclasses.BibleBook;
import customclasses.MiscMethods;
import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

import databases.DataSourceElse;
import databases.DataSourceVerse;

import dataobjects.TagObject;
import dataobjects.VerseObject;

import talraria.AsyncOneGateway;
import talraria.AsyncVerseGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddVerseActivity extends AppCompatActivity {
    /**
     * Intent extra keys: VERSE_OF_DAY and IMPORT_VERSE are boolean flags that pick the prefill
     * source and the badge awarded on save; the two IMPORT_ strings carry the shared reference and
     * body text.
     */
    public final static String VERSE_OF_DAY = "VERSE_OF_DAY";
    public final static String IMPORT_VERSE = "IMPORT_VERSE";
    public final static String IMPORT_REFERENCE = "IMPORT_REFERENCE";
    public final static String IMPORT_BODY = "IMPORT_BODY";
    protected Menu menu;
    /**
     * Reference parts written by parseVerseReference as strings and parsed to int only when
     * saving. verseBook is lower-cased and null whenever the last parse failed, which is how
     * callers test success.
     */
    protected String verseTrans;
    protected String verseBook;
    protected String verseChapter;
    protected String verseFrom;
    protected String verseTo;
    /**
     * Name of the chosen tag, or null for none; set by the tag dialog's confirm button.
     */
    protected String tagName;
    /**
     * Parallel arrays of full translation names and their abbreviations. A custom translation, if
     * set, is appended to both, so it sits at the same last index in each.
     */
    private String[] bibleTranslations;
    private String[] bibleTranslationsAbbrevs;
    /**
     * Kept so the list's click listener can cancel the dialog after it opens the new-tag dialog.
     */
    private Dialog tagDialog;
    private boolean PREF_VERSE_SPLIT;
    /**
     * Failed reference parses during this activity's lifetime; it is never reset.
     */
    private int failReferenceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.setActivityTheme(AddVerseActivity.this);
        setContentView(R.layout.activity_add_verse);

        // setupSpinners must run before any reference parse, because parseVerseReference reads the
        // translation arrays it fills and the spinner it configures.
        setupToolbar();
        setupSpinners();
        TutorialHandler.addVerseTutorial(AddVerseActivity.this);
        // Runs after the layout and adapters exist, since it writes straight into the form's text
        // fields.
        fromImport();

    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.add_verse_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.add_verse_abar));
        }

        if (toolbar != null) {
            // The Up arrow goes through onBackPressed, so it gets the same discard confirmation as
            // the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    private void setupSpinners() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AddVerseActivity.this);
        this.PREF_VERSE_SPLIT = preferences.getBoolean("PREF_VERSE_SPLIT", false);
        List<String> translationList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bible_translations)));
        final List<String> abbrevList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bible_translations_abbrv)));

        String customTranslation = preferences.getString("PREF_CUSTOM_TRANSLATION", "");
        boolean customActive = false;
        // A custom translation serves as both its own name and its abbreviation, and becomes the
        // spinner's default selection.
        if (!TextUtils.isEmpty(customTranslation)) {
            translationList.add(customTranslation);
            abbrevList.add(customTranslation);
            customActive = true;
        }

        bibleTranslations = translationList.toArray(new String[0]);
        bibleTranslationsAbbrevs = abbrevList.toArray(new String[0]);

        Spinner spinner_bibles = findViewById(R.id.spinner_bible);
        AbbrvSpinnerAdapter adapter_bible = new AbbrvSpinnerAdapter(AddVerseActivity.this, R.layout.white_spinner, bibleTranslations, bibleTranslationsAbbrevs);
        if (spinner_bibles != null) {
            spinner_bibles.getBackground().setColorFilter(ThemeUtils.getAttributeColor(AddVerseActivity.this, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
            spinner_bibles.setAdapter(adapter_bible);
            if (customActive) {
                spinner_bibles.setSelection(spinner_bibles.getAdapter().getCount() - 1);
            } else {
                // The default abbreviation from preferences is looked up in the resource
                // abbreviation array, not in the extended list, so its index matches the spinner
                // entries that come before any custom one.
                spinner_bibles.setSelection(Arrays.asList(getResources().getStringArray(R.array.bible_translations_abbrv)).indexOf(preferences.getString("PREF_DEFAULT_TRANSLATION", getString(R.string.default_translation))));
            }
        }

        Spinner spinner_frequency = findViewById(R.id.spinner_frequency);
        ArrayAdapter<String> adapter_frequency = new ArrayAdapter<>(AddVerseActivity.this, R.layout.white_spinner, getResources().getStringArray(R.array.review_lengths));
        if (spinner_frequency != null) {
            spinner_frequency.getBackground().setColorFilter(ThemeUtils.getAttributeColor(AddVerseActivity.this, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
            spinner_frequency.setAdapter(adapter_frequency);
        }

        EditText interval_num = this.findViewById(R.id.add_verse_interval);
        interval_num.setText(preferences.getString("PREF_DEFAULT_INTERVAL", "1"));

        final AutoCompleteTextView atv = this.findViewById(R.id.add_verse_reference);
        String[] arr = getResources().getStringArray(R.array.bible_books);
        ArrayAdapter<String> atv_adapter = new ArrayAdapter<>(AddVerseActivity.this, R.layout.white_spinner, arr);
        if (atv != null) {
            atv.setAdapter(atv_adapter);
            // After a book name is picked from the suggestions, a space is appended and the cursor
            // moved to the end, ready for the chapter.
            atv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    atv.setText(String.format("%s ", atv.getText().toString()));
                    atv.setSelection(atv.getText().toString().length());
                }
            });
        }

        final LinearLayout lLayout = this.findViewById(R.id.verse_main_layout);
        // post runs after layout, when getHeight returns the measured height of the button bar
        // rather than 0. That height becomes the main layout's bottom padding.
        lLayout.post(new Runnable() {
            public void run() {
                lLayout.setPadding(lLayout.getPaddingLeft(), lLayout.getPaddingTop(), lLayout.getPaddingRight(), findViewById(R.id.add_verse_buttons).getHeight());
            }
        });
    }

    private void fromImport() {
        if (getIntent().getBooleanExtra(VERSE_OF_DAY, false)) {
            // Filling out with details from verse of the day

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored reference such as "John 3:16, 17" becomes "John 3:16-17", because
            // parseVerseReference recognises ranges only by a hyphen.
            String vOfDayReference = sp.getString("VDAY_REFERENCE", "").replaceAll(",\\s?", "-");
            String vOfDayVerse = sp.getString("VDAY_VERSE", "");

            EditText reference = this.findViewById(R.id.add_verse_reference);
            reference.setText(vOfDayReference);

            EditText body = this.findViewById(R.id.add_verse_body);
            body.requestFocus();
            body.setText(vOfDayVerse);
            body.setSelection(body.getText().toString().length());
            // Focus goes to the body with the cursor at its end, but the soft keyboard stays
            // hidden when the form arrives prefilled.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else if (getIntent().getBooleanExtra(IMPORT_VERSE, false)) {
            // Filling out with details from share into app
            String importReference = getIntent().getStringExtra(IMPORT_REFERENCE);
            // En dashes in shared references are turned into hyphens, the only range separator
            // parseVerseReference looks for.
            importReference = importReference.replace("–", "-");
            String importBody = getIntent().getStringExtra(IMPORT_BODY);

            EditText reference = this.findViewById(R.id.add_verse_reference);
            reference.setText(importReference);

            EditText body = this.findViewById(R.id.add_verse_body);
            body.requestFocus();
            body.setText(importBody);
            body.setSelection(body.getText().toString().length());
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * The Save button's handler: checks the fields in order (any empty, reference unparsable,
     * interval zero, body empty after cleanup) and shows the matching error for the first that
     * fails.
     */
    public void saveVerse(View view) {
        EditText reference = this.findViewById(R.id.add_verse_reference);
        EditText body = this.findViewById(R.id.add_verse_body);
        EditText interval = this.findViewById(R.id.add_verse_interval);

        int refCount = reference.getText().toString().length();
        // Only the body is trimmed here, so a body of spaces counts as empty while a reference of
        // spaces does not and is left for the parser to reject.
        int bodyCount = body.getText().toString().trim().length();
        int interCount = interval.getText().toString().length();

        if (refCount < 1 || bodyCount < 1 || interCount < 1) {
            showErrorDialog(1);
        } else {
            String fullVerse = reference.getText().toString();
            if (fullVerse.length() > 0) {
                // Fills the verse fields and sets verseBook to null on any failure, which is
                // tested next.
                parseVerseReference(fullVerse);
            }
            if (this.verseBook == null) {
                showErrorDialog(0);
            } else {
                BibleBook bb = new BibleBook(AddVerseActivity.this, BibleBook.GET_INDEX);
                // The book's index comes from BibleBook, looked up with the lower-cased name the
                // parser stored.
                final int bookID = bb.getIndex(this.verseBook);
                final Spinner spinnerFreq = this.findViewById(R.id.spinner_frequency);

                int interCountInt;
                interCountInt = Integer.parseInt(interval.getText().toString());

                if (interCountInt == 0) {
                    showErrorDialog(3);
                } else {
                    // The spinner text is lower-cased before it is compared with the week and
                    // month strings.
                    String verse_frequency = spinnerFreq.getSelectedItem().toString().toLowerCase();

                    final int revInterval;
                    // The interval is converted to days: 2 weeks gives 14 and 3 months gives 90
                    // (30 days each); any other entry uses the number as is.
                    if (verse_frequency.equals(getString(R.string.add_verse_weeks))) {
                        revInterval = interCountInt * 7;
                    } else if (verse_frequency.equals(getString(R.string.add_verse_months))) {
                        revInterval = interCountInt * 30;
                    } else {
                        revInterval = interCountInt;
                    }

                    final String vBody = parseBody(body);
                    if (vBody.length() == 0) {
                        showErrorDialog(4);
                    } else {
                        String vComment = (((EditText) this.findViewById(R.id.add_verse_comment)).getText().toString())
                                .replaceAll("\\s+", " ").trim();

                        // With the split preference on, a range may be saved as separate verses;
                        // otherwise the whole passage becomes one entry.
                        if (PREF_VERSE_SPLIT) {
                            saveVerseSplit(bookID, revInterval, vBody, vComment);
                        } else {
                            saveVerseEntry(bookID, revInterval, vBody, vComment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks whether to split only when the range covers more than one verse, such as 16-18; a
     * single verse, where from equals to, is saved directly.
     */
    private void saveVerseSplit(final int bookID, final int revInterval, final String vBody, final String vComment) {
        int verseFromInt = Integer.parseInt(this.verseFrom);
        int verseToInt = Integer.parseInt(this.verseTo);

        if ((verseToInt - verseFromInt) > 0) {
            final Activity mActivity = this;
            new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(AddVerseActivity.this))
                    .setTitle(R.string.add_verse_split_header)
                    .setMessage(R.string.add_verse_split_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Yes path hands the book, chapter, range, translation, tag, book
                            // index, interval in days and lock state as strings to
                            // AsyncOneGateway. vBody and vComment are not passed on this path.
                            new AsyncOneGateway(mActivity).execute(verseBook, verseChapter, verseFrom, verseTo, verseTrans, tagName,
                                    verseTrans, Integer.toString(bookID), verseBook, Integer.toString(revInterval),
                                    String.valueOf(findViewById(R.id.add_verse_lock).getVisibility() == View.VISIBLE));
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveVerseEntry(bookID, revInterval, vBody, vComment);
                        }
                    })
                    .show();
        } else {
            saveVerseEntry(bookID, revInterval, vBody, vComment);
        }
    }

    /**
     * Needs parseVerseReference to have succeeded and the options menu to exist, since it reads
     * both the parsed fields and a menu item.
     */
    private void saveVerseEntry(int bookID, int revInterval, String vBody, String vComment) {
        VerseObject vo = new VerseObject();
        vo.setTag1(this.tagName);
        vo.setTag2(null);
        vo.setTag3(null);
        // The favourite flag is true when the filled-star item is visible; actionFavorite swaps
        // which of the two items is shown.
        vo.setFavorite(menu.findItem(R.id.add_verse_item_favorite).isVisible());
        vo.setTranslation(this.verseTrans);
        vo.setBook(bookID);
        vo.setTbook(this.verseBook);
        vo.setChapter(Integer.parseInt(this.verseChapter));
        vo.setVfrom(Integer.parseInt(this.verseFrom));
        vo.setVto(Integer.parseInt(this.verseTo));
        vo.setBody(vBody);
        vo.setDateAdded(System.currentTimeMillis());
        vo.setInterval(MiscMethods.findWeekMonth(revInterval));
        vo.setLockInterval(findViewById(R.id.add_verse_lock).getVisibility() == View.VISIBLE);
        // A new verse starts with no known or review date and a know count of zero.
        vo.setDateKnown(0L);
        vo.setDateReview(0L);
        vo.setKnowCount(0);
        vo.setComment(vComment);

        DataSourceVerse dsv = new DataSourceVerse(AddVerseActivity.this);
        dsv.insertVerse(vo);
        dsv.close();

        // The badge follows the launch path: an import takes precedence over verse of the day, and
        // a plain add earns the newcomer badge.
        if (this.getIntent().getBooleanExtra(IMPORT_VERSE, false)) {
            new BadgeHandler(AddVerseActivity.this).awardBadge(BadgeHandler.Badges.LIBRARIAN);
        } else if (this.getIntent().getBooleanExtra(VERSE_OF_DAY, false)) {
            new BadgeHandler(AddVerseActivity.this).awardBadge(BadgeHandler.Badges.MILLENNIAL);
        } else {
            new BadgeHandler(AddVerseActivity.this).awardBadge(BadgeHandler.Badges.NEWCOMER);
        }


        finish();
    }

    public void deleteVerse(View view) {

    }

    public void archiveVerse(View view) {

    }

    /**
     * Collapses whitespace to single spaces, turns hyphens into em dashes and drops the space
     * before each dash, so "a - b" becomes "a— b".
     */
    protected String parseBody(EditText etBody) {
        String vBody = etBody.getText().toString().replaceAll("\\s+", " ")
                .replaceAll("-", "—").replaceAll(" —", "—");

        // The default pattern starts and ends with a space. Padding the body with a space at each
        // end lets the pattern match at the very start or end as well. Each match becomes one
        // space, and trim removes the padding.
        String default_string = " " + getString(R.string.vlist_strip_regex) + "+ ";
        vBody = " " + vBody + " ";
        vBody = vBody.replaceAll(MiscMethods.getPreferencedRegex(AddVerseActivity.this,
                default_string, "PREF_CUSTOM_CHARACTER_SET"), " ").trim();

        return vBody;
    }


    /**
     * Parses the reference, then, once the user confirms, passes the book, chapter, range and
     * translation abbreviation to AsyncVerseGateway. An empty or unparsable reference shows the
     * reference error instead.
     */
    public void actionImportVerse(View view) {
        String fullVerse = ((EditText) this.findViewById(R.id.add_verse_reference)).getText().toString();
        if (fullVerse.length() > 0) {
            parseVerseReference(fullVerse);
            if (this.verseBook != null) {
                final Activity mActivity = this;
                new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(AddVerseActivity.this))
                        .setTitle(R.string.add_verse_import_header)
                        .setMessage(R.string.add_verse_import_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new AsyncVerseGateway(mActivity).execute(verseBook, verseChapter, verseFrom, verseTo, verseTrans);
                            }
                        }
                        )
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                showErrorDialog(0);
            }
        } else {
            showErrorDialog(0);
        }
    }

    /**
     * Maps an error code to a title and message. Code 0 is a bad reference, 1 a missing field, 2
     * another reference message, 3 a zero interval and 4 an empty body. Any other code leaves both
     * null.
     */
    protected void showErrorDialog(int index) {
        String title = null;
        String message = null;

        switch (index) {
            case 0:
                title = this.getString(R.string.add_verse_ref_error);
                message = this.getString(R.string.add_verse_ref_message_1);
                break;
            case 1:
                title = this.getString(R.string.add_verse_save_error);
                message = this.getString(R.string.add_verse_save_message);
                break;
            case 2:
                title = this.getString(R.string.add_verse_ref_error);
                message = this.getString(R.string.add_verse_ref_message_2);
                break;
            case 3:
                title = this.getString(R.string.add_verse_interval_error);
                message = this.getString(R.string.add_verse_interval_message);
                break;
            case 4:
                title = this.getString(R.string.add_verse_body_error);
                message = this.getString(R.string.add_verse_body_message);
                break;
        }

        // If 3rd error, add a format hint to the bottom of the text
        if (index == 0) {
            failReferenceCount++;
            if (failReferenceCount >= 3) {
                message += this.getString(R.string.add_verse_format_hint);
            }
        }

        new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(AddVerseActivity.this))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Splits "book chapter:from[-to]" into the verse fields. "John 3:16-18" is lower-cased, so the
     * space is at 4, the colon at 6 and the dash at 9. That gives book "john", chapter "3", from
     * "16" and to "18". Without a dash, to equals from.
     */
    protected void parseVerseReference(String fullVerse) {
        fullVerse = fullVerse.toLowerCase();
        int first_space = fullVerse.indexOf(" ");
        int first_colon = fullVerse.indexOf(":");
        int first_dash = fullVerse.indexOf("-");

        // A space or colon missing, or at position 0, rejects the reference at once.
        if (first_space < 1 || first_colon < 1) {
            // Exit without adding verse
            this.verseBook = null;
        } else { // This is a 'reference' string
            // Check for verse book in the list
            String[] arr = getResources().getStringArray(R.array.bible_books);
            boolean hasBook = false;
            int bookLength = 0;
            // The first book name in resource order that prefixes the reference wins. After a
            // match, bookLength keeps that book's length; the early return covers the no-match
            // case.
            for (String bookName : arr) {
                bookLength = bookName.length();
                if (fullVerse.length() < bookLength) continue;
                String testString = fullVerse.substring(0, bookLength);
                if (testString.equals(bookName.toLowerCase())) {
                    hasBook = true;
                    break;
                }
            }
            if (!hasBook) {
                this.verseBook = null;
                return;
            }

            // The stored book is the matching slice of the lower-cased input, not the resource
            // spelling.
            this.verseBook = fullVerse.substring(0, bookLength);
            // Any non-numeric chapter or verse, e.g. "john 3:a", fails here, as does a colon or
            // dash out of place, e.g. "john:3 16" or "john 3-4:5". The other fields keep whatever
            // was parsed, but verseBook is null.
            try {
                // The chapter is the text between the space after the book name and the first
                // colon. For "1 john 3:16", bookLength 6 gives substring(7, 8), which is "3".
                this.verseChapter = fullVerse.substring(bookLength + 1, first_colon);

                // Checking for verse range
                if (first_dash > 0) {
                    this.verseFrom = fullVerse.substring(first_colon + 1, first_dash);
                    this.verseTo = fullVerse.substring(first_dash + 1);
                } else {
                    this.verseFrom = fullVerse.substring(first_colon + 1);
                    this.verseTo = this.verseFrom;
                }

                // These parses only validate that the parts are numbers; the values stay stored as
                // strings.
                Integer.parseInt(this.verseChapter);
                int verseFromInt = Integer.parseInt(this.verseFrom);
                int verseToInt = Integer.parseInt(this.verseTo);
                // Check if final verse number comes before beginning
                if (verseToInt < verseFromInt) {
                    this.verseBook = null;
                    return;
                }
            } catch (Exception e) {
                this.verseBook = null;
                return;
            }

            // Setting verse translation
            Map<String, String> trans_map = new HashMap<String, String>();
            // The name-to-abbreviation map is built only when the two arrays are the same length;
            // otherwise it stays empty.
            if (bibleTranslations.length == bibleTranslationsAbbrevs.length) {
                for (int i = 0; i < bibleTranslations.length; i++) {
                    trans_map.put(bibleTranslations[i], bibleTranslationsAbbrevs[i]);
                }
            }

            Spinner spinner_b = findViewById(R.id.spinner_bible);
            this.verseTrans = spinner_b.getSelectedItem().toString();

            // Transition from full translation name to translation abbreviation
            this.verseTrans = trans_map.get(this.verseTrans);
        }
    }

    public void cancelVerse(View view) {
        onBackPressed();
    }

    /**
     * Toggles between the two favourite menu items, so that after each tap just one of them is
     * shown; saveVerseEntry reads the result.
     */
    public void actionFavorite(MenuItem item) {
        MenuItem fav_off = this.menu.findItem(R.id.add_verse_item_favorite);
        MenuItem fav_on = this.menu.findItem(R.id.add_verse_item_favorite_outline);

        if (item == fav_off) {
            fav_off.setVisible(false);
            fav_on.setVisible(true);
        } else {
            fav_off.setVisible(true);
            fav_on.setVisible(false);
        }
    }

    /**
     * Same toggle for the lock views: tapping the lock shows the unlock view and the reverse. The
     * lock view's visibility is what gets saved.
     */
    public void lockInterval(View view) {
        View lock = findViewById(R.id.add_verse_lock);
        View unlock = findViewById(R.id.add_verse_unlock);

        if (view == lock) {
            lock.setVisibility(View.GONE);
            unlock.setVisibility(View.VISIBLE);
        } else {
            lock.setVisibility(View.VISIBLE);
            unlock.setVisibility(View.GONE);
        }
    }

    /**
     * Also called with null when returning from the new-tag dialog, which rebuilds the list so a
     * newly created tag appears.
     */
    public void openTagSelect(View view) {
        // Dismiss keyboard, if triggered from "Add tag" button (as opposed to internal method)
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        DataSourceElse dse = new DataSourceElse(AddVerseActivity.this);
        List<TagObject> tagList = dse.loadTags();
        dse.close();

        List<CharSequence> tagArray = new ArrayList<>();
        // The list is "none" at index 0, each stored tag at its position plus one, and "new tag"
        // last. checkedTag uses the same offset and falls back to "none".
        tagArray.add(getString(R.string.add_verse_tag_none));

        int checkedTag = 0;
        for (int i = 0; i < tagList.size(); i++) {
            TagObject to = tagList.get(i);

            if (this.tagName != null && this.tagName.equals(to.getName())) {
                checkedTag = i + 1;
            }

            // Formatting Strings for color in dialog menu
            String tagColor = to.getColor().substring(3);
            tagColor = "#" + tagColor;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tagArray.add(Html.fromHtml("<font color=\"" + tagColor + "\">" + to.getName() + "</font>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                tagArray.add(Html.fromHtml("<font color=\"" + tagColor + "\">" + to.getName() + "</font>"));
            }
        }
        tagArray.add(getString(R.string.add_verse_tag_new));

        final CharSequence[] items = tagArray.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.add_verse_tag_choose);
        builder.setSingleChoiceItems(items, checkedTag, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the last entry leaves this list and opens the new-tag form; other picks
                // only move the check mark until the confirm button is pressed.
                if (which == (items.length - 1)) {
                    openNewTagDialog();
                    tagDialog.cancel();
                }
            }
        })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView lw = ((AlertDialog)dialog).getListView();
                        // toString on the styled entry gives the plain tag name, without the
                        // colour markup.
                        String chosenTag = lw.getAdapter().getItem(lw.getCheckedItemPosition()).toString();

                        if (chosenTag.equals(getString(R.string.add_verse_tag_none))) {
                            tagName = null;
                        } else {
                            tagName = chosenTag;
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, null);

        tagDialog = builder.create();
        tagDialog.show();
    }

    /**
     * Offers a name field and a colour swatch that starts at a random colour. Cancelling goes back
     * to the tag list.
     */
    private void openNewTagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddVerseActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.add_verse_new_tag);
        View tagView = View.inflate(AddVerseActivity.this, R.layout.tag_add, null);
        final EditText tagNameInput = tagView.findViewById(R.id.tag_title);

        final View tagColor = tagView.findViewById(R.id.tag_color);
        final int color = MiscMethods.randomColor();
        tagColor.setBackgroundColor(color);

        tagColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens at the first random colour, even after another colour
                // was picked.
                buildColorPicker(color, tagColor);
            }
        });

        builder.setView(tagView);
        builder.setPositiveButton(android.R.string.yes, null);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openTagSelect(null);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tagNameInput.getWindowToken(), 0);
            }
        });
        final AlertDialog newTagDialog = builder.create();
        newTagDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        newTagDialog.show();

        // The listener is set on the button after show, so that a click does not close the dialog
        // by default. An empty name then shows a toast and leaves the form open.
        Button positive = newTagDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newTag = tagNameInput.getText().toString();
                if (TextUtils.isEmpty(newTag)) {
                    MDToast mdToast = MDToast.makeText(AddVerseActivity.this,
                            getString(R.string.add_verse_tag_name_error), MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                    mdToast.show();
                } else {
                    TagObject to = new TagObject();
                    to.setName(newTag);

                    // setBackgroundColor gives the swatch a ColorDrawable, so its colour can be
                    // read back from the background.
                    int color_tag = ((ColorDrawable) tagColor.getBackground()).getColor();
                    String colorString = MiscMethods.formatColor(color_tag);
                    to.setColor(colorString);

                    DataSourceElse dse = new DataSourceElse(AddVerseActivity.this);
                    // A duplicate tag is not inserted; the user is told, and both paths then
                    // return to the tag list.
                    if (!dse.existsTag(to)) {
                        dse.insertTag(to);
                    } else {
                        MDToast mdToast = MDToast.makeText(AddVerseActivity.this,
                                getString(R.string.add_verse_tag_exists), MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                        mdToast.show();
                    }
                    dse.close();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagNameInput.getWindowToken(), 0);

                    openTagSelect(null);
                    newTagDialog.dismiss();
                }
            }
        });
    }

    private void buildColorPicker(int color, final View tagColor) {
        final ColorPickerDialogBuilder builderColor = ColorPickerDialogBuilder.with(AddVerseActivity.this, R.style.AlertDialogCustom);
        builderColor
                .setTitle(getString(R.string.color_picker_select_color))
                .initialColor(color)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .lightnessSliderOnly()
                .density(6)
                .setPositiveButton(getString(android.R.string.yes), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selectedColor, Integer[] allColors) {
                        // The picked colour is only applied to the swatch; it is stored when the
                        // new tag is saved.
                        tagColor.setBackgroundColor(selectedColor);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), null)
                .build()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for actionFavorite and saveVerseEntry, which look up the favourite items through
        // it.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_verse_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        EditText body = this.findViewById(R.id.add_verse_body);
        String bodyText = body.getText().toString();

        // Any body text, even whitespace, triggers the discard confirmation; an empty body closes
        // at once.
        if (bodyText.length() > 0) {
            new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(AddVerseActivity.this))
                    .setMessage(R.string.discard_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            finish();
        }
    }
}
