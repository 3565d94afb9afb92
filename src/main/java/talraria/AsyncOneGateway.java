/*
 * Imports a verse range as separate saved verses, one per verse. The background step fetches the
 * range in delimited form, tidies the text and splits it on '|' into verseStorage. onPostExecute
 * then writes one VerseObject per piece to DataSourceVerse with consecutive verse numbers and
 * finishes the activity. A blocking spinner dialog stays up for the whole run. A false result from
 * the background step means no network; an empty verseStorage means the reference or the response
 * gave no verses.
 */
package talraria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.cybetia.bibleme.R;

import customclasses.MiscMethods;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AsyncOneGateway extends AsyncTask<String, Boolean, Boolean> {
    private final WeakReference<Activity> mActivity;
    /**
     * Filled on the background thread and read in onPostExecute; it stays empty after a number
     * parse failure, a null response or a "401" response.
     */
    private List<String> verseStorage = new ArrayList<>();
    private int verseChapter, verseFrom;
    private ProgressDialog progDialog;
    private String tag, translation, bookNumber, tBook, revInterval;
    private boolean isLockedInterval;

    public AsyncOneGateway(Activity activity){
        this.mActivity = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Callers must pass eleven strings: 0 book, 1 chapter, 2 from, 3 to, 4 version passed to
        // the fetch, 5 tag, 6 translation stored on each verse, 7 book number, 8 tBook, 9 review
        // interval, 10 lock flag. Indexes 5 to 10 are read before the try, so a shorter array
        // throws here.
        tag = params[5];
        translation = params[6];
        bookNumber = params[7];
        tBook = params[8];
        revInterval = params[9];
        isLockedInterval = Boolean.parseBoolean(params[10]);

        try {
            String bookChoice = params[0].replaceAll(" ", "+");
            verseChapter = Integer.parseInt(params[1]);
            verseFrom = Integer.parseInt(params[2]);
            int verse_to = Integer.parseInt(params[3]);

            if (!MiscMethods.isNetworkAvailable(mActivity.get()))
                return false;

            PullVerseGateway pullVG = new PullVerseGateway();
            pullVG.setContext(mActivity.get());
            pullVG.setBookName(bookChoice);
            pullVG.setBookChapter(verseChapter);
            pullVG.setStartVerse(verseFrom);
            pullVG.setEndVerse(verse_to);
            pullVG.setBookVersion(params[4]);
            pullVG.setDelimited();
            pullVG.startPull();
            // Spins on isParsing until the pull finishes; this holds only the background thread.
            while (pullVG.isParsing()) {
                // wait for the verse pull to finish
            }

            String new_verses = pullVG.getVerseText();
            if (new_verses != null && !new_verses.equals("401")) {
                // Runs of whitespace become one space, hyphens become em dashes and a space before
                // an em dash is removed, so "a  -b" ends as "a—b".
                new_verses = new_verses.replaceAll("\\s+", " ").replaceAll("-", "\u2014")
                        .replaceAll(" \u2014", "\u2014"); // format response

                String[] new_array = new_verses.split("\\|");
                for (String singleVerse : new_array) {
                    if (!TextUtils.isEmpty(singleVerse)) { // check if verse is actually empty or not (just in case)
                        verseStorage.add(singleVerse.trim());
                    }
                }
            }
            // Returns true even when nothing was stored; onPostExecute tells the cases apart by
            // whether verseStorage is empty, so a bad number or an empty response both end in the
            // invalid-verse dialog.
            return true;
        } catch (NumberFormatException e) {
            // invalid references lead here
            return true;
        }
    }

    @Override
    protected void onPreExecute() {
        progDialog = new ProgressDialog(mActivity.get());
        progDialog.setMessage("Splitting Verses...");
        progDialog.setIndeterminate(false);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setCancelable(false);
        progDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progDialog.dismiss();
        if (success){
            if (verseStorage.size() == 0) {
                new AlertDialog.Builder(mActivity.get())
                        .setTitle(R.string.add_verse_ref_error)
                        .setMessage(R.string.async_invalid_verse)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            else {
                DataSourceVerse dsVerse = new DataSourceVerse(mActivity.get());
                // Verse numbers are assigned by position: with verseFrom 16 and three pieces, they
                // are stored as 16, 17 and 18, each as a one-verse range. A piece equal to "401"
                // is skipped but still uses up its number.
                for (int i = 0; i < verseStorage.size(); i++) {
                    String verseToSet = verseStorage.get(i);
                    if (!verseToSet.equals("401")) {
                        VerseObject verse = new VerseObject();
                        verse.setTag1(tag);
                        verse.setTag2(null);
                        verse.setTag3(null);
                        verse.setFavorite(false);
                        verse.setTranslation(translation);
                        verse.setBook(Integer.parseInt(bookNumber));
                        verse.setTbook(tBook);
                        verse.setChapter(verseChapter);
                        verse.setVfrom(verseFrom + i);
                        verse.setVto(verseFrom + i);
                        verse.setBody(verseToSet);
                        verse.setDateAdded(System.currentTimeMillis());
                        // revInterval is parsed here on the main thread and turned into the stored
                        // interval by MiscMethods.findWeekMonth.
                        verse.setInterval(MiscMethods.findWeekMonth(Integer.parseInt(revInterval)));
                        verse.setLockInterval(isLockedInterval);
                        verse.setDateKnown(0L);
                        verse.setDateReview(0L);
                        verse.setKnowCount(0);
                        verse.setComment(null);

                        dsVerse.insertVerse(verse);
                    }
                }
                dsVerse.close();
                // The activity is finished only after every insert and the close, and only on this
                // path; the error paths leave it open.
                mActivity.get().finish();
            }
        }
        else {
            new AlertDialog.Builder(mActivity.get())
                    .setTitle(R.string.async_network_error)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
