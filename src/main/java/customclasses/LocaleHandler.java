/*
 * Applies and queries the app language chosen in preferences, mapping both display names and
 * two-letter codes to a Locale. setAppLocale changes the process default locale and the context's
 * resource configuration. getDefaultBible and getLocaleArrayResource instead read resources in
 * another language through a separate configuration context, leaving the current one unchanged.
 * The Spanish checks compare by language code only.
 */
package customclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.cybetia.bibleme.R;

import java.util.Locale;

public class LocaleHandler {
    private static final String SPANISH_SHORT = "es";
    private static final String ENGLISH_SHORT = "en";
    /**
     * Display names; langToLocale accepts these as well as the short codes, so a stored preference
     * can hold either form.
     */
    public static final String SPANISH = "Español";
    public static final String ENGLISH = "English";

    public static Locale spanishLocale() {
        return new Locale(SPANISH_SHORT);
    }

    public static void setAppLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String localeString = prefs.getString("PREF_APP_LOCALE", null);

        // If nothing is stored, or the stored value equals the null_language resource text, the
        // device's locale is kept.
        if (localeString == null || localeString.equals(context.getString(R.string.null_language)))
            return;

        Locale locale = langToLocale(localeString);

        // Both the default locale and the resource configuration are set so that formatting and
        // resource lookups agree.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;

        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private static Locale langToLocale(String lang) {
        switch (lang) {
            case SPANISH:
            case SPANISH_SHORT:
                return spanishLocale();
            case ENGLISH:
            case ENGLISH_SHORT:
                return Locale.ENGLISH;
            // Any other value falls back to the current default, so an unknown preference changes
            // nothing.
            default:
                return Locale.getDefault();
        }
    }

    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static boolean isLangSpanish(Context context) {
        Locale locale = getCurrentLocale(context);

        return isLangEqual(locale, spanishLocale());
    }

    public static boolean isLangEqual(Locale thisLocale, Locale otherLocale) {
        // Only language codes are compared, so regional variants of the same language still match.
        return thisLocale.getLanguage().equals(otherLocale.getLanguage());
    }

    public static String getDefaultBible(Context context, String lang) {
        Locale locale = langToLocale(lang);

        Configuration config = context.getResources().getConfiguration();

        // A copy is modified so the caller's configuration stays as it is; the derived context
        // then resolves default_translation in the requested language.
        Configuration localeConf = new Configuration(config);
        localeConf.setLocale(locale);

        Context localizedContext = context.createConfigurationContext(localeConf);

        return localizedContext.getResources().getString(R.string.default_translation);
    }

    /**
     * Same approach as getDefaultBible, but for any string-array resource id.
     */
    public static String[] getLocaleArrayResource(Context context, String lang, int resId) {
        Locale locale = langToLocale(lang);

        Configuration config = context.getResources().getConfiguration();

        Configuration localeConf = new Configuration(config);
        localeConf.setLocale(locale);

        Context localizedContext = context.createConfigurationContext(localeConf);

        return localizedContext.getResources().getStringArray(resId);
    }
}
