/*
 * Asks for a store rating on every tenth counted call, using two preference keys: an open counter
 * and a flag that stops prompting once set. askUser increments the counter and, on a multiple of
 * ten, posts a Snackbar whose action sets the flag and opens the app's store page. setPreference
 * sets the same flag without showing anything.
 */
package customclasses;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.cybetia.bibleme.R;
import com.google.android.material.snackbar.Snackbar;

public class LikeOrRate {
    private static final String OPEN_COUNT = "OPEN_COUNT";
    private static final String DID_RATE = "DID_RATE";

    // based on the open counter
    public static void askUser(final Activity mActivity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        final SharedPreferences.Editor editor = prefs.edit();

        // Once the flag is set, either by the rate action or by setPreference, the counter stops
        // advancing too.
        if (prefs.getBoolean(DID_RATE, false))
            return;

        // Example: a stored 9 becomes 10, and 10 % 10 == 0, so the prompt shows; counts 11 through
        // 19 return early.
        int opens = prefs.getInt(OPEN_COUNT, 0) + 1;
        editor.putInt(OPEN_COUNT, opens).apply();

        if (opens % 10 != 0)
            return; // only proceed every 10 opens

        // Posting defers building the Snackbar until the current message on this thread's looper
        // has finished.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Anchored to the window's content view; the later setDuration(5000) decides how
                // long it stays on screen.
                Snackbar.make(mActivity.getWindow().findViewById(android.R.id.content), R.string.main_activity_drop_rating, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.main_activity_rate, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The flag is written before the store opens, so the prompt never
                                // returns after a tap, even if the store fails to open.
                                editor.putBoolean(DID_RATE, true);
                                editor.apply();
                                String link = mActivity.getPackageName();
                                try {
                                    // The market scheme opens the store app; if no activity
                                    // handles it, the Play Store web page is opened instead.
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
                                } catch (ActivityNotFoundException e) {
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link)));
                                }
                            }
                        }).setDuration(5000).show();
            }
        });
    }

    public static void setPreference(Activity mActivity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DID_RATE, true);
        editor.apply();
    }
}
