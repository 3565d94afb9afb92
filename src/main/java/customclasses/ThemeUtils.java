/*
 * Reads the theme preference and decides whether dark styling applies, either fixed or following
 * the system night mode. setActivityTheme and getSystemDialogThemeId both go through
 * getThemePreferenceIndex and shouldEnableNightMode. getAttributeColor resolves a color from the
 * context's current theme.
 */
package customclasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.cybetia.bibleme.R;

public class ThemeUtils {
    private static final int LIGHT_MODE = 0;
    private static final int DARK_MODE = 1;
    private static final int SYSTEM_MODE = 2;

    /**
     * The preference is stored as a string index. A missing value means light mode, "1" means dark
     * and "2" follows the system.
     */
    private static int getThemePreferenceIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefThemeString = prefs.getString("PREF_APP_THEME",
                Integer.toString(LIGHT_MODE));
        if (prefThemeString == null)
            prefThemeString = Integer.toString(LIGHT_MODE);

        return Integer.parseInt(prefThemeString);
    }

    private static boolean isSystemNightMode(Context context) {
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // Only an explicit night flag counts; an undefined night mode is treated as day.
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean shouldEnableNightMode(Context context, int index) {
        if (index == LIGHT_MODE) {
            return false;
        }
        else if (index == DARK_MODE) {
            return true;
        }
        else if (index == SYSTEM_MODE) {
            return isSystemNightMode(context);
        }
        else {
            // Unknown indices fall back to light.
            return false;
        }
    }

    public static void setActivityTheme(Context context) {
        int index = getThemePreferenceIndex(context);

        if (shouldEnableNightMode(context, index)) {
            // Light mode applies no style here, so the context keeps its current theme. Android
            // applies setTheme only to views inflated after the call.
            context.setTheme(R.style.DarkAppTheme);
        }
    }

    @SuppressLint("ResourceType")
    public static int getSystemDialogThemeId(Context context) {
        int index = getThemePreferenceIndex(context);

        if (shouldEnableNightMode(context, index)) {
            return R.style.DarkSystemDialog;
        }
        else {
            // 0 is not a valid style resource id; it signals that no dark dialog style applies.
            return 0;
        }
    }

    public static int getAttributeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs true, the attribute is followed through references to its final
        // resource, whose id is then looked up as a color.
        theme.resolveAttribute(attrId, typedValue, true);
        return context.getResources().getColor(typedValue.resourceId);
    }
}
