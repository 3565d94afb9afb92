/*
 * Fetches a verse range from the network into the add-verse screen's body field, and serves as the
 * parent of AsyncCloudVerse, which reuses its background step. While it runs, the task hides the
 * import button and shows a progress bar. vBodyText carries the outcome from the background thread
 * to onPostExecute: the fetched text, null for no text, or "401" for an unparsable number.
 */
package talraria;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.cybetia.bibleme.R;

import customclasses.MiscMethods;

import java.lang.ref.WeakReference;

public class AsyncVerseGateway extends AsyncTask<String, Boolean, Boolean> {

    private final WeakReference<Activity> mActivity;
    private WeakReference<ProgressBar> pBar;
    private WeakReference<Button> importButton;
    /**
     * Protected so subclasses can read the fetched text and store their own status codes in it.
     */
    protected String vBodyText;

    public AsyncVerseGateway(Activity activity){
        this.mActivity = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Expects book, chapter, from verse, to verse and translation at indexes 0 to 4; the
            // book's spaces are replaced with '+' before it reaches the pull.
            String bookText = params[0].replaceAll(" ", "+");
            int bookChapter = Integer.parseInt(params[1]);
            int verseFrom = Integer.parseInt(params[2]);
            int verseTo = Integer.parseInt(params[3]);

            // Numbers are parsed before the network check, so a bad reference reports "401" even
            // when offline.
            if (!MiscMethods.isNetworkAvailable(mActivity.get()))
                return false;
            PullVerseGateway pullVG = new PullVerseGateway();
            pullVG.setContext(mActivity.get());
            pullVG.setBookName(bookText);
            pullVG.setBookChapter(bookChapter);
            pullVG.setStartVerse(verseFrom);
            pullVG.setEndVerse(verseTo);
            pullVG.setBookVersion(params[4]);
            pullVG.startPull();
            while (pullVG.isParsing()) {
                // wait for the verse pull to finish
            }
            if (pullVG.getVerseText() != null) {
                vBodyText = pullVG.getVerseText();
                return true;
            } else {
                vBodyText = null;
                return true;
            }

        } catch (NumberFormatException e) {
            // Returns true so onPostExecute shows the invalid-verse dialog instead of the
            // no-internet text.
            vBodyText = "401";
            return true;
        }
    }

    @Override
    protected void onPreExecute() {
        pBar = new WeakReference<>(mActivity.get().findViewById(R.id.add_verse_progressBar));
        importButton = new WeakReference<>(mActivity.get().findViewById(R.id.add_verse_import));
        pBar.get().setVisibility(View.VISIBLE);
        importButton.get().setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        pBar.get().setVisibility(View.GONE);
        importButton.get().setVisibility(View.VISIBLE);

        EditText eText = mActivity.get().findViewById(R.id.add_verse_body);
        // A "401" text, whether set here or returned by the pull, opens the reference error
        // dialog; a false result or a null text falls through to the no-internet message.
        if (success && vBodyText != null) {
            if (vBodyText.equals("401")) {
                new AlertDialog.Builder(mActivity.get())
                        .setTitle(R.string.add_verse_ref_error)
                        .setMessage(R.string.async_invalid_verse)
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
        } else
            eText.setText(R.string.no_internet);
    }
}
