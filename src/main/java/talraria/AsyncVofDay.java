/*
 * Decides in onPreExecute whether the stored verse of the day still applies: it must be from the
 * same calendar day and the same translation as the one now chosen. If so, the task writes the
 * cached text at once and cancels itself. Otherwise the background step gets today's reference
 * from PullVofDay, parses it, fetches its text through PullVerseGateway, and saves text,
 * reference, translation and time to shared preferences. setText fills the card on both the cached
 * path and onPostExecute, and ERROR_PARSING in vBodyText picks the parsing message over the
 * no-internet one.
 */
package talraria;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetia.bibleme.R;

import customclasses.LocaleHandler;
import customclasses.MiscMethods;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Shows the verse of the day on the card. A cached copy is reused when it was saved on the same
 * day with the same translation.
 */
public class AsyncVofDay extends AsyncTask<Integer, Boolean, Boolean> {
    private static final String ERROR_NETWORK = "401";
    private static final String ERROR_PARSING = "501";
    private static final String VDAY_DATE = "VDAY_DATE";
    private static final String VDAY_TRANSLATION = "VDAY_TRANSLATION";
    public static final String VDAY_VERSE = "VDAY_VERSE";
    public static final String VDAY_REFERENCE = "VDAY_REFERENCE";
    private final WeakReference<Activity> mActivity;
    private WeakReference<ProgressBar> pBar;
    private String vBodyText;
    private String vDayPref;

    public AsyncVofDay(Activity activity) {
        this.mActivity = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Integer... aVoid) {
        boolean hasInternet = MiscMethods.isNetworkAvailable(mActivity.get());
        if (hasInternet) {
            PullVofDay pullVofDay = new PullVofDay(LocaleHandler.getCurrentLocale(mActivity.get()));
            pullVofDay.fetchXML();
            while (pullVofDay.isParsing) {
            }

            if (pullVofDay.getReference() != null) {
                String reference = pullVofDay.getReference().replace(": ", ":"); // drop the space after the colon

                try {
                    // Text from the first comma on is dropped. For example, "1 John 3:16-17, 20, 22"
                    // becomes book "1 John", chapter "3", from "16" and to "17".
                    int comma = reference.indexOf(",");
                    if (comma > 0)
                        reference = reference.substring(0, comma);
                    // lastIndexOf keeps multi-word or numbered book names whole: in "Psalm 23:1"
                    // the last space is at 5 and the colon at 8, giving book "Psalm" and chapter
                    // "23", and with no dash the range is verse 1 to verse 1.
                    int space = reference.lastIndexOf(" ");
                    int colon = reference.lastIndexOf(":");
                    int dash = reference.lastIndexOf("-");
                    String bookName = reference.substring(0, space);
                    String bookChapter = reference.substring(space+1, colon);
                    String verseFrom, verseTo;

                    if (dash > 0) {
                        verseFrom = reference.substring(colon+1, dash);
                        verseTo = reference.substring(dash + 1);
                    } else {
                        verseFrom = reference.substring(colon + 1);
                        verseTo = verseFrom;
                    }

                    int chapter = Integer.parseInt(bookChapter);
                    int vFrom = Integer.parseInt(verseFrom);
                    int vTo = Integer.parseInt(verseTo);

                    PullVerseGateway pullVG = new PullVerseGateway();
                    pullVG.setContext(mActivity.get());
                    pullVG.setBookName(bookName);
                    pullVG.setBookChapter(chapter);
                    pullVG.setStartVerse(vFrom);
                    pullVG.setEndVerse(vTo);
                    // vDayPref was set in onPreExecute, so the fetched and saved translation is
                    // the one the later cache check compares against.
                    pullVG.setBookVersion(vDayPref);
                    pullVG.startPull();
                    while (pullVG.isParsing()) {
                        // wait for the verse pull to finish
                    }

                    vBodyText = pullVG.getVerseText();
                    // Any failure in this block, including a missing separator, a non-numeric
                    // number or a null text, lands in the catch and shows the parsing message.
                    if (!vBodyText.equals(ERROR_NETWORK)) { // only save to shared prefs when text is not 401
                        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
                        SharedPreferences.Editor editor = sPrefs.edit();
                        editor.putLong(VDAY_DATE, System.currentTimeMillis());
                        editor.putString(VDAY_VERSE, vBodyText);
                        // The saved reference is the one cut at the first comma, so the cached
                        // card shows the same reference as a fresh one.
                        editor.putString(VDAY_REFERENCE, reference);
                        editor.putString(VDAY_TRANSLATION, vDayPref);
                        editor.apply();
                    } else
                        return false; // setText shows the no-internet text for 401

                    // This is the same text-newline-reference layout that onPreExecute rebuilds
                    // from the saved values.
                    vBodyText += "\n" + reference;
                } catch (Exception e) {
                    vBodyText = ERROR_PARSING;
                    return false;
                }
            } else
                vBodyText = null;
            return true;
        } else
            return false;
    }

    @Override
    protected void onPreExecute() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.get());
        String vDayTranslation = sPrefs.getString(VDAY_TRANSLATION, mActivity.get().getString(R.string.default_translation));
        String customTrans = sPrefs.getString("PREF_CUSTOM_TRANSLATION", "");

        // A non-empty custom translation overrides the default-translation preference.
        if (TextUtils.isEmpty(customTrans))
            vDayPref = sPrefs.getString("PREF_DEFAULT_TRANSLATION", mActivity.get().getString(R.string.default_translation));
        else
            vDayPref = customTrans;

        long savedMillis = sPrefs.getLong(VDAY_DATE, 0L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(savedMillis);
        // The day of the year and the year are compared.
        int daySaved = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int todayDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

        // A savedMillis of 0 means nothing was saved yet, and it is excluded even though it
        // converts to a real date.
        if (savedMillis != 0L && daySaved == todayDay && vDayTranslation.equals(vDayPref)) {
            vBodyText = sPrefs.getString(VDAY_VERSE, null) + '\n' + sPrefs.getString(VDAY_REFERENCE, null);
            setText(true);
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so pBar stays
            // unset and the card keeps the cached text.
            cancel(true);
        } else {
            pBar = new WeakReference<>(mActivity.get().findViewById(R.id.vcard_progressBar));
            pBar.get().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the card's body and toggles the add button; a null activity makes the lookup throw,
     * and the call then returns silently.
     */
    private void setText(Boolean success) {
        TextView vTextView;
        ImageView shareButton;
        try {
            vTextView = mActivity.get().findViewById(R.id.vcard_body);
            shareButton = mActivity.get().findViewById(R.id.vcard_add);
        } catch (NullPointerException e) {
            return;
        }

        if (success && vBodyText != null) {
            vTextView.setText(vBodyText);
            shareButton.setVisibility(View.VISIBLE);
        } else {
            vTextView.setText(ERROR_PARSING.equals(vBodyText) ? R.string.error_parsing : R.string.no_internet);
            shareButton.setVisibility(View.GONE);
        }
        vTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Guarded because pBar is only set on the fetch path and its view may have been released.
        if (pBar != null && pBar.get() != null)
            pBar.get().setVisibility(View.GONE);
        setText(success);
    }
}
