/*
 * When the system locale changes and the user has not chosen an app language (the preference is
 * missing or equals null_language), the default translation is reset to this locale's default and
 * LIBRARY_VERSION is set to 0.
 */
package zensavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybetia.bibleme.R;

public class LocaleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String language = settings.getString("PREF_APP_LOCALE", null);
            if (language == null || language.equals(context.getString(R.string.null_language))) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("PREF_DEFAULT_TRANSLATION",
                        context.getString(R.string.default_translation));
                // Zero makes the stored library version differ from any real one.
                editor.putInt("LIBRARY_VERSION", 0);
                editor.apply();
            }
        }
    }
}
