/*
 * Runs one-time setup on the first launch. A preference flag decides whether anything happens; if
 * it does, the reminder alarm is started, a data source is opened, five default tags are seeded,
 * and the source is closed. isFirstRun both reads and clears the flag, so later calls of
 * beginRunProcess return at once.
 */
package customclasses;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybetia.bibleme.R;

import databases.DataSourceElse;

import dataobjects.TagObject;

import zensavik.ReminderAlarmService;

// So that we only put the default settings and columns into our database only at the first time
public class FirstRunInitializer {
    private static final String FIRST_RUN = "FIRST_RUN";
    /**
     * Opened in beginRunProcess and closed there after loadTags; it stays null until then.
     */
    private DataSourceElse dataSource;
    private Context mActivity;

    public FirstRunInitializer(Activity activity) {
        this.mActivity = activity;
    }

    public void beginRunProcess() {
        // The flag is already cleared by the time isFirstRun returns, so setup is attempted only
        // once, even if a step below fails.
        if (!isFirstRun())
            return;

        // enables events if they haven't been yet
        ReminderAlarmService.startAlarm(mActivity, false);

        dataSource = new DataSourceElse(mActivity);

        loadTags();

        dataSource.close();
    }

    private boolean isFirstRun() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = prefs.edit();

        // A missing key defaults to true, so the very first call sees true and writes false for
        // every later call.
        boolean isFirstRun = prefs.getBoolean(FIRST_RUN, true);

        if (isFirstRun) {
            editor.putBoolean(FIRST_RUN, false);
            editor.apply();
        }

        return isFirstRun;
    }

    private void loadTags() {
        // Tags are seeded only when none exist, so tags already in the table are left untouched.
        if (dataSource.loadTags().size() == 0) {
            // One TagObject is reused, with its name and color overwritten before each insert.
            // Names come from string resources, so they follow the app language; colors are ARGB
            // hex strings with full alpha.
            TagObject tObj = new TagObject();

            tObj.setName(mActivity.getString(R.string.tag_faith));
            tObj.setColor("#FFF44336");
            dataSource.insertTag(tObj);

            tObj.setName(mActivity.getString(R.string.tag_joy));
            tObj.setColor("#FF00E676");
            dataSource.insertTag(tObj);

            tObj.setName(mActivity.getString(R.string.tag_pride));
            tObj.setColor("#FF0000FF");
            dataSource.insertTag(tObj);

            tObj.setName(mActivity.getString(R.string.tag_love));
            tObj.setColor("#FF4800FF");
            dataSource.insertTag(tObj);

            tObj.setName(mActivity.getString(R.string.tag_hope));
            tObj.setColor("#FFFFD800");
            dataSource.insertTag(tObj);
        }
    }
}
