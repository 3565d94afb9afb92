/*
 * Fetches the text of a typed verse reference such as "John 3:16-18" into a cloud verse form. The
 * background step first parses the reference against the app's list of book names. It then hands
 * book, chapter, verse range and the default translation to the inherited gateway fetch, which
 * sets vBodyText. The UI hooks fully override the parent's, so they use this form's progress bar,
 * import button and body field instead of the add-verse screen's. vBodyText doubles as a status:
 * "-1" marks a badly formatted reference and "401" an invalid verse.
 */
package talraria;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.cybetia.bibleme.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AsyncCloudVerse extends AsyncVerseGateway {
    private final WeakReference<Activity> mActivity;
    private final WeakReference<View> parent;
    private WeakReference<ProgressBar> pBar;
    private WeakReference<Button> importButton;
    private String verseBook;
    private String verseChapter;
    private String verseFrom;
    private String verseTo;
    private String verseTrans;
    public AsyncCloudVerse(Activity activity, View parent){
        super(activity);
        this.mActivity = new WeakReference<>(activity);
        this.parent = new WeakReference<>(parent);
    }

    @Override
    protected void onPreExecute() {
        pBar = new WeakReference<>(parent.get().findViewById(R.id.cloud_verse_progressBar));
        importButton = new WeakReference<>(parent.get().findViewById(R.id.cloud_verse_import));
        pBar.get().setVisibility(View.VISIBLE);
        importButton.get().setVisibility(View.GONE);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the whole reference string; when parsing fails, vBodyText is already "-1"
        // and the network is never used.
        if (!parseVerseReference(params[0]))
            return false;

        // The five values line up with the parent's params[0..4]: book, chapter, from verse, to
        // verse and translation; spaces in the book are turned into '+' there.
        return super.doInBackground(verseBook, verseChapter, verseFrom, verseTo, verseTrans);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        pBar.get().setVisibility(View.GONE);
        importButton.get().setVisibility(View.VISIBLE);

        EditText eText = parent.get().findViewById(R.id.cloud_verse_body);
        // There are three outcomes. A fetched text is written into the field with the cursor at
        // its end. A "-1" from parsing shows the format hint. Anything else, including no network
        // or a null text, shows the no-internet text.
        if (success && vBodyText != null) {
            if (vBodyText.equals("401")) {
                new AlertDialog.Builder(mActivity.get())
                        .setTitle("Reference Error")
                        .setMessage("Verse not found. Please make sure the reference is valid.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            else {
                eText.setText(vBodyText);
                eText.setSelection(vBodyText.length());

                // make sure keyboard is hidden automatically
                View view = mActivity.get().getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } else if (!success && "-1".equals(vBodyText)) {
            eText.setText(R.string.reference_format);
        } else
            eText.setText(R.string.no_internet);
    }

    private boolean parseVerseReference(String verse) {
        String verse_string = verse.toLowerCase();

        // Only the first space, colon and dash are found. The space check just proves a space
        // exists after the first character; the chapter is later cut from the end of the matched
        // book name, not from this space.
        int space = verse_string.indexOf(" ");
        int colon = verse_string.indexOf(":");
        int dash = verse_string.indexOf("-");

        if (space < 1 || colon < 1) {
            vBodyText = "-1";
            return false;
        }

        String[] books = mActivity.get().getResources().getStringArray(R.array.bible_books);
        boolean found_book = false;
        int book_length = 0;
        // Book names are tried in array order, and the first one that is a prefix of the
        // lowercased reference wins; book_length keeps that name's length for the cuts below.
        for (String search_book : books) {
            book_length = search_book.length();
            search_book = search_book.toLowerCase();
            if (verse_string.length() >= book_length &&
                    verse_string.substring(0, book_length).equals(search_book)) {
                found_book = true;
                break;
            }
        }
        if (!found_book) {
            vBodyText = "-1";
            return false;
        }

        verseBook = verse_string.substring(0, book_length);

        // non-numeric chapter or verse numbers, or a colon or dash out of place such as "john:3
        // 16" or "john 3-4:5", mark the reference as badly formatted
        try {
            // Worked example: "john 3:16-18" with a matched book of length 4 has colon 6 and dash
            // 9, so chapter is substring(5, 6) "3", from is "16" and to is "18".
            verseChapter = verse_string.substring(book_length + 1, colon);

            if (dash > 0) {
                verseFrom = verse_string.substring(colon + 1, dash);
                verseTo = verse_string.substring(dash + 1);
            } else
                verseFrom = verse_string.substring(colon + 1);

            Integer.parseInt(verseChapter);
            Integer.parseInt(verseFrom);
            if (dash > 0) {
                Integer.parseInt(verseTo);
                // A reversed range such as 5-3 is rejected as badly formatted; without a dash the
                // range is a single verse, so to equals from.
                if (Integer.parseInt(verseTo) < Integer.parseInt(verseFrom)) {
                    vBodyText = "-1";
                    return false;
                }
            } else
                verseTo = verseFrom;
        } catch (Exception e) {
            vBodyText = "-1";
            return false;
        }

        HashMap<String, String> translationMap = new HashMap<>();
        String[] trans = mActivity.get().getResources().getStringArray(R.array.bible_translations);
        String[] trans_abbr = mActivity.get().getResources().getStringArray(R.array.bible_translations_abbrv);

        if (trans.length == trans_abbr.length) {
            for (int i = 0; i < trans.length; i++)
                translationMap.put(trans[i], trans_abbr[i]);
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
        // The translation comes only from the default-translation preference, falling back to
        // "NIV" when none is stored.
        verseTrans = sharedPrefs.getString("PREF_DEFAULT_TRANSLATION", "NIV");
        return true;
    }
}
