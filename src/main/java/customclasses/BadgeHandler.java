/*
 * Awards achievement badges and announces each one by starting BadgeShowActivity. An award is a
 * boolean in default SharedPreferences under BADGE_NAME_ plus the badge name, so a badge is shown
 * only the first time. The titles, descriptions and icons arrays run in parallel by index, and the
 * icons entries also serve as numeric thresholds for verse-count badges. The key and index fields
 * carry the chosen badge from the award methods into showAnimation.
 */
package customclasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybetia.bibleme.BadgeShowActivity;
import com.cybetia.bibleme.R;

import databases.DataSourceVerse;

public class BadgeHandler {
    public static String BADGE_NAME_PREFIX = "BADGE_NAME_";
    private String[] badgeTitles;
    private String[] badgeDescriptions;
    private String[] badgeIcons;
    private Context mContext;
    private String key;
    /**
     * Position of the badge being shown in the parallel arrays; set by setBadgeIndex or
     * getDescription, and 0 until one of them finds a match.
     */
    private int index;

    public BadgeHandler(Context context) {
        // Get arrays
        this.mContext = context;
        // Titles are taken from the English resources, so preference keys and title matching do
        // not change with the display language.
        badgeTitles = LocaleHandler.getLocaleArrayResource(context, "English", R.array.badge_titles);
        badgeDescriptions = context.getResources().getStringArray(R.array.badge_descriptions);
        badgeIcons = context.getResources().getStringArray(R.array.badge_icons);
    }

    /**
     * Case-insensitive search; when no title matches, index keeps its previous value.
     */
    private void setBadgeIndex(String key) {
        this.key = key;
        for (int i = 0; i < badgeTitles.length; i++) {
            if (badgeTitles[i].toLowerCase().equals(key.toLowerCase())) {
                index = i;
                break;
            }
        }
    }

    /**
     * Checks each threshold badge against the current known-verse figure. It marks every badge
     * reached for the first time, then shows one animation for them all.
     */
    public void awardBadgeQty() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        DataSourceVerse source = new DataSourceVerse(mContext);
        int vfromSum = source.getKnownCount(DataSourceVerse.KNOWN, DataSourceVerse.VFROM);
        int rangeExtra = source.getKnownCount(DataSourceVerse.KNOWN, DataSourceVerse.VTO) - vfromSum;
        int knownVerses = source.getKnownCount(DataSourceVerse.KNOWN, DataSourceVerse.COUNT);
        // The figure is the VTO count minus the VFROM count plus the COUNT count, each taken over
        // known verses.
        int count = rangeExtra + knownVerses;
        source.close();

        boolean badgesAwarded = false;
        // Runs from the last badge down, so when several are newly earned, key and index end on
        // the lowest-indexed one. That is the badge the animation shows.
        for (int i = badgeDescriptions.length - 1; i >= 0; --i) {
            try {
                // The icons entry is parsed as the threshold; entries that are not integers are
                // skipped, and so are badges whose threshold is above the count.
                if (count < Integer.parseInt(badgeIcons[i])) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            // The preference key uses the title in upper case, matching the Badges constants
            // passed to awardBadge.
            String key = BADGE_NAME_PREFIX + badgeTitles[i].toUpperCase();
            if (!preferences.getBoolean(key, false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(key, true);
                editor.apply();
                setBadgeIndex(badgeTitles[i]);
                badgesAwarded = true;
            }
        }
        // Only one activity is started, however many badges were awarded in this pass.
        if (badgesAwarded) showAnimation();
    }

    /**
     * Awards a named badge once. The key must be a title as it appears in the English array, case
     * ignored; callers pass the Badges constants.
     */
    public void awardBadge(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        String preference = BADGE_NAME_PREFIX + key;
        this.key = key;
        if (!preferences.getBoolean(preference, false)) {
            editor.putBoolean(preference, true);
            editor.apply();
            showAnimation();
        }
    }

    private void showAnimation() {
        Intent intent = new Intent(mContext, BadgeShowActivity.class);
        // getDescription runs while the extras are being built and updates index before
        // badgeIcons[index] is read below. Reading the icon first would show the previous badge's
        // icon.
        intent.putExtra(BadgeShowActivity.BADGE_TITLE, key);
        intent.putExtra(BadgeShowActivity.BADGE_SUBTITLE, getDescription());
        intent.putExtra(BadgeShowActivity.BADGE_ICON, badgeIcons[index]);
        mContext.startActivity(intent);
    }

    /**
     * Returns null when key matches no title, leaving index unchanged.
     */
    private String getDescription() {
        for (int i = 0; i < badgeTitles.length; i++) {
            if (badgeTitles[i].toLowerCase().equals(key.toLowerCase())) {
                index = i;
                return badgeDescriptions[i];
            }
        }
        return null;
    }

    /**
     * Badge names for awardBadge; they are also the preference key suffixes.
     */
    public static class Badges {
        public static String CONTROL = "CONTROL";
        public static String RIDDLER = "RIDDLER";
        public static String SUPPORTER = "SUPPORTER";
        public static String NEWCOMER = "NEWCOMER";
        public static String ENGINEER = "ENGINEER";
        public static String ACE = "ACE";
        public static String EXCELLENCE = "EXCELLENCE";
        public static String EXPLORER = "EXPLORER";
        public static String LIBRARIAN = "LIBRARIAN";
        public static String MILLENNIAL = "MILLENNIAL";
    }
}
