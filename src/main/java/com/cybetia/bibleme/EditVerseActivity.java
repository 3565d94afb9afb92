/*
 * Lets the user edit, archive or delete one stored verse, reusing the form and fields it inherits
 * from AddVerseActivity. onCreate loads the verse named by the "ID" intent extra from
 * DataSourceVerse into vObj and copies it into the form. vObj is then the baseline for saving,
 * deleting, archiving, the favorite menu and the back prompt. saveVerse checks the form, converts
 * the interval to days, shifts the review date by the change in interval and writes a new
 * VerseObject under the same id before finishing. Delete and archive ask for confirmation first,
 * then re-arm the notification alarms when the review time falls before midnight.
 */
package com.cybetia.bibleme;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import customclasses.BibleBook;
import customclasses.MiscMethods;
import customclasses.RelativeTimeString;
import customclasses.ThemeUtils;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import zensavik.NotificationAlarmService;

public class EditVerseActivity extends AddVerseActivity {

    /**
     * Verse as loaded from the database. saveVerse and archiveVerse take from it the values the
     * form does not edit: id, review date, archived flag and know count.
     */
    private VerseObject vObj;
    /**
     * Reference as first shown, such as "John 3:16-18"; onBackPressed compares the reference field
     * against it to detect edits.
     */
    private String vReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent builds the layout, so the edit-only buttons and the loaded values can only be
        // applied after it returns.
        super.onCreate(savedInstanceState);
        setDeleteView();
        loadVerseObject();
    }

    /**
     * Makes the delete and archive buttons and their spacers visible, then recenters the save and
     * cancel buttons with setCenteredFab.
     */
    private void setDeleteView() {
        findViewById(R.id.add_verse_fab_delete).setVisibility(Button.VISIBLE);
        findViewById(R.id.add_verse_fab_archive).setVisibility(Button.VISIBLE);
        findViewById(R.id.add_verse_delete_space).setVisibility(Button.VISIBLE);
        findViewById(R.id.add_verse_archive_space).setVisibility(Button.VISIBLE);

        MiscMethods.setCenteredFab(findViewById(R.id.add_verse_fab_save), 1);
        MiscMethods.setCenteredFab(findViewById(R.id.add_verse_fab_cancel), 1);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and title are set only when an
        // action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.edit_verse_header);
        }
    }

    @Override
    public void saveVerse(View view) {

        EditText reference = findViewById(R.id.add_verse_reference);
        EditText body = findViewById(R.id.add_verse_body);
        EditText interval = findViewById(R.id.add_verse_interval);
        int refCount = reference.getText().toString().length();
        int bodyCount = body.getText().toString().trim().length();
        int interCount = interval.getText().toString().length();
        // Reference and interval are checked by raw length, but the body is trimmed first, so a
        // body of only spaces is refused here with error 1.
        if (refCount < 1 || bodyCount < 1 || interCount < 1) {
            showErrorDialog(1);
            return;
        }
        String ref = reference.getText().toString();
        // parseVerseReference fills the inherited verseBook, verseChapter, verseFrom and verseTo
        // fields that are read below; if verseBook is still null afterwards, the save stops with
        // error 0.
        if (ref.length() > 0)
            parseVerseReference(ref);

        if (verseBook == null) {
            showErrorDialog(0);
            return;
        }
        BibleBook bibleBook = new BibleBook(this, BibleBook.GET_INDEX);
        int bookInt = bibleBook.getIndex(verseBook);

        int intervalInt, interCountInt;
        Spinner spinnerFreq = findViewById(R.id.spinner_frequency);
        interCountInt = Integer.parseInt(interval.getText().toString());
        // A zero interval is refused with error 3 before any conversion to days.
        if (interCountInt == 0) {
            showErrorDialog(3);
            return;
        } else {
            // The spinner label is lowercased before the comparison, so the weeks and months
            // strings must be lowercase to match. A week counts as 7 days and a month as 30, so 2
            // weeks gives 14 and 3 months gives 90.
            String freqType = spinnerFreq.getSelectedItem().toString().toLowerCase();
            if (freqType.equals(getString(R.string.add_verse_weeks))) {
                intervalInt = interCountInt * 7;
            } else if (freqType.equals(getString(R.string.add_verse_months))) {
                intervalInt = interCountInt * 30;
            } else
                intervalInt = interCountInt;
        }

        VerseObject vObjNew = new VerseObject();

        // A review date of 0 stays 0. Otherwise the date moves by the change in interval: going
        // from 7 to 14 pushes it 7 days later, and a shorter interval pulls it earlier by the
        // difference.
        if (vObj.getDateReview() != 0) {
            if (intervalInt != vObj.getInterval()) {
                int adjustDays = intervalInt - vObj.getInterval();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(vObj.getDateReview());
                cal.add(Calendar.DAY_OF_YEAR, adjustDays);
                vObjNew.setDateReview(cal.getTimeInMillis());
            } else
                vObjNew.setDateReview(vObj.getDateReview());
        } else
            vObjNew.setDateReview(0);

        // An empty result from parseBody is refused with error 4.
        String verseBody = parseBody(body);
        if (verseBody.length() == 0) {
            showErrorDialog(4);
            return;
        }

        EditText comt = findViewById(R.id.add_verse_comment);
        // Runs of whitespace, newlines included, collapse to a single space.
        String comment = comt.getText().toString().replaceAll("\\s+", " ").trim();

        // Carries the loaded verse's id, so editVerse receives the same id it was opened with.
        vObjNew.setId(vObj.getId());
        vObjNew.setTag1(tagName);
        vObjNew.setTag2(null);
        vObjNew.setTag3(null);
        // The favorite state is read from which star is showing. The filled star's visibility,
        // first set from vObj in onCreateOptionsMenu, means favorite.
        vObjNew.setFavorite(menu.findItem(R.id.add_verse_item_favorite).isVisible());
        vObjNew.setArchived(vObj.isArchived());
        vObjNew.setTranslation(verseTrans);
        vObjNew.setBook(bookInt);
        vObjNew.setTbook(verseBook);
        vObjNew.setChapter(Integer.parseInt(verseChapter));
        vObjNew.setVfrom(Integer.parseInt(verseFrom));
        vObjNew.setVto(Integer.parseInt(verseTo));
        vObjNew.setBody(verseBody);
        vObjNew.setInterval(MiscMethods.findWeekMonth(intervalInt));
        // The lock icon's visibility, set in loadVerseObject, carries the locked-interval state.
        vObjNew.setLockInterval(findViewById(R.id.add_verse_lock).getVisibility() == View.VISIBLE);
        vObjNew.setKnowCount(vObj.getKnowCount());
        vObjNew.setComment(comment);

        DataSourceVerse dbVerse = new DataSourceVerse(this);
        dbVerse.editVerse(vObjNew);
        dbVerse.close();

        finish();
    }

    private void loadVerseObject() {

        Intent intent = getIntent();
        // A missing extra yields id 0.
        long vID = intent.getLongExtra("ID", 0);
        BibleBook translationBible = new BibleBook(this, BibleBook.GET_BOTH);

        DataSourceVerse dbVerse = new DataSourceVerse(this);
        vObj = dbVerse.loadOneVerse(vID);
        dbVerse.close();

        FloatingActionButton archive = findViewById(R.id.add_verse_fab_archive);
        // An archived verse shows the unarchive icon on the archive button.
        if (vObj.isArchived())
            archive.setImageResource(R.drawable.ic_unarchive);

        // Builds, for example, "John 3:16", or "John 3:16-18" when the range ends on a different
        // verse. The book name comes from the stored book index.
        vReference = translationBible.getBook(vObj.getBook()) + " " + vObj.getChapter() + ":" + vObj.getVfrom();
        if (vObj.getVto() != vObj.getVfrom()){
            vReference += "-" + vObj.getVto();
        }

        tagName = vObj.getTag1();

        EditText verseR = findViewById(R.id.add_verse_reference);
        verseR.setText(vReference);

        List<String> bibleList = new ArrayList<>();
        Collections.addAll(bibleList, getResources().getStringArray(R.array.bible_translations_abbrv));
        Spinner spinnerBible = findViewById(R.id.spinner_bible);
        // A translation missing from the abbreviation list is matched against the custom
        // translation saved in preferences, which uses the last spinner entry. Otherwise the
        // default translation preference is selected.
        int position = bibleList.indexOf(vObj.getTranslation());

        if (position < 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String customTrans = sharedPref.getString("PREF_CUSTOM_TRANSLATION", "");
            if (!TextUtils.isEmpty(customTrans) && customTrans.equals(vObj.getTranslation())) {
                position = spinnerBible.getCount() - 1;
            } else {
                position = bibleList.indexOf(sharedPref.getString("PREF_DEFAULT_TRANSLATION",
                        getString(R.string.default_translation)));
            }
        }
        spinnerBible.setSelection(position);

        EditText verseBody = findViewById(R.id.add_verse_body);
        // Puts focus on the body and places the cursor at the end of its text.
        verseBody.requestFocus();
        verseBody.setText(vObj.getBody());
        verseBody.setSelection(verseBody.getText().length());

        int intervalInt = vObj.getInterval(), intervalIntAdjusted;
        String intervalDuration;
        // The stored day count is shown in the largest unit that divides it, with weeks tested
        // first. So 14 shows as 2 weeks, 60 as 2 months and 10 as 10 days, while 420 divides by
        // both and shows as 60 weeks.
        if (intervalInt % 7 == 0) {
            intervalDuration = getString(R.string.edit_verse_weeks);
            intervalIntAdjusted = intervalInt / 7;
        } else if (intervalInt % 30 == 0) {
            intervalDuration = getString(R.string.edit_verse_months);
            intervalIntAdjusted = intervalInt / 30;
        } else {
            intervalDuration = getString(R.string.edit_verse_days);
            intervalIntAdjusted = intervalInt;
        }
        // The list is reused to find the frequency spinner position, so these three labels must
        // follow the spinner's item order: days, weeks, months.
        bibleList.clear();
        bibleList.add(getString(R.string.edit_verse_days));
        bibleList.add(getString(R.string.edit_verse_weeks));
        bibleList.add(getString(R.string.edit_verse_months));

        EditText interval = findViewById(R.id.add_verse_interval);
        interval.setText(String.format(Locale.getDefault(), "%d", intervalIntAdjusted));

        Spinner spinnerFreq = findViewById(R.id.spinner_frequency);
        position = bibleList.indexOf(intervalDuration);
        spinnerFreq.setSelection(position);

        // Exactly one of the lock and unlock icons is visible, and saveVerse reads the lock icon
        // to store the state.
        if (vObj.isLockInterval()) {
            findViewById(R.id.add_verse_lock).setVisibility(Button.VISIBLE);
            findViewById(R.id.add_verse_unlock).setVisibility(Button.GONE);
        } else {
            findViewById(R.id.add_verse_lock).setVisibility(Button.GONE);
            findViewById(R.id.add_verse_unlock).setVisibility(Button.VISIBLE);
        }

        EditText comment = findViewById(R.id.add_verse_comment);
        comment.setText(vObj.getComment());

        TextView dateAdded = findViewById(R.id.add_verse_date_added);
        dateAdded.setVisibility(View.VISIBLE);
        // Uses day granularity, so the label reads like "3 days ago" rather than counting hours.
        dateAdded.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.add_verse_date_added),
                DateUtils.getRelativeTimeSpanString(vObj.getDateAdded(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent inflates the menu, and the two star items are then set from vObj, which
        // loadVerseObject filled during onCreate.
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.add_verse_item_favorite).setVisible(vObj.isFavorite());
        menu.findItem(R.id.add_verse_item_favorite_outline).setVisible(!vObj.isFavorite());

        return true;
    }

    @Override
    public void deleteVerse(View view) {

        // Deleting needs confirmation, and "No" dismisses the dialog without changes.
        new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(this))
                .setMessage(R.string.edit_verse_delete_verse)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataSourceVerse dbVerse = new DataSourceVerse(EditVerseActivity.this);
                        dbVerse.deleteVerse(vObj.getId());
                        dbVerse.close();

                        // Alarms are touched only when the review date lies between now and
                        // midnight. The verse's own alarm is cancelled first, then startAlarm
                        // schedules again.
                        if (RelativeTimeString.isTimeBetweenNowAndMidnight(vObj.getDateReview())){
                            NotificationAlarmService.cancelOneAlarm(EditVerseActivity.this, vObj.getId());
                            NotificationAlarmService.startAlarm(EditVerseActivity.this, false);
                        }
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void archiveVerse(View view) {

        String msg;
        if (vObj.isArchived())
            msg = getString(R.string.edit_verse_unarchive_verse);
        else
            msg = getString(R.string.edit_verse_archive_verse);

        new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is flipped on vObj before saveVerse, because saveVerse copies
                        // the archived state from vObj. Any other edits on screen are saved with
                        // it. saveVerse finishes the screen only once the verse is stored; when it
                        // shows an error instead, the flag goes back and the alarms stay.
                        boolean isArchived = !vObj.isArchived();
                        vObj.setArchived(isArchived);
                        saveVerse(null);
                        if (!isFinishing()) {
                            vObj.setArchived(!isArchived);
                            return;
                        }
                        // Archiving cancels this verse's alarm, while unarchiving skips the cancel
                        // and only calls startAlarm.
                        if (RelativeTimeString.isTimeBetweenNowAndMidnight(vObj.getDateReview())){
                            if (isArchived)
                                NotificationAlarmService.cancelOneAlarm(EditVerseActivity.this, vObj.getId());
                            NotificationAlarmService.startAlarm(EditVerseActivity.this, false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onBackPressed() {

        EditText verseBody = findViewById(R.id.add_verse_body);
        String textBody = verseBody.getText().toString();
        EditText verseRef = findViewById(R.id.add_verse_reference);
        String textRef = verseRef.getText().toString();
        // Only the body and the reference count as edits, so a changed interval, comment or
        // translation leaves without the discard prompt. The body is compared untrimmed, so added
        // whitespace counts as a change.
        boolean iChanged = (!textBody.equals(vObj.getBody()) || !vReference.equals(textRef));

        if (iChanged) {
            new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(this))
                    .setMessage(R.string.discard_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else
            finish();
    }
}
