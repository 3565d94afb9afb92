/*
 * Serves as the home screen. On creation it applies locale and theme before inflating the layout,
 * then runs the first-run setup, the tutorial and the rating prompt. On every resume it clears the
 * reminder notification, recomputes the learned and due verse captions from the verse database,
 * and starts the verse-of-the-day task. Its public View-taking handlers open the other screens.
 */
package com.cybetia.bibleme;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import customclasses.FirstRunInitializer;
import customclasses.LikeOrRate;
import customclasses.LocaleHandler;
import customclasses.MiscMethods;
import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

import databases.DataSourceVerse;

import talraria.AsyncVofDay;

import java.util.Locale;

import zensavik.BibleReminderReceiver;

public class MainActivity extends AppCompatActivity {

	/**
	 * Counts taps on the Timothy view. As an instance field it starts again at zero whenever the
	 * activity is recreated.
	 */
	private int timothyCount = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locale and theme are set before setContentView so that inflation uses them.
		LocaleHandler.setAppLocale(this);
		ThemeUtils.setActivityTheme(this);
		setContentView(R.layout.activity_main);

		MiscMethods.setCenteredFab(findViewById(R.id.main_fab_quiz), 0);
		MiscMethods.setCenteredFab(findViewById(R.id.main_fab_library), 0);

		new FirstRunInitializer(this).beginRunProcess();
		TutorialHandler.mainTutorial(this);
		LikeOrRate.askUser(this);
	}



    @Override
    protected void onResume() {
        super.onResume();
	    // Runs on every resume, not only on creation, so the captions reflect changes made in
	    // other screens.
	    startResume();
    }




	private void startResume(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//dismiss the reminder notification
		nm.cancel(BibleReminderReceiver.getNotifyId());
		// Captions load synchronously before the verse-of-the-day task starts.
		loadCaptions();
		AsyncVofDay avd = new AsyncVofDay(this);
		avd.execute(0);
	}





	private void loadCaptions(){
		DataSourceVerse dsv = new DataSourceVerse(this);
		// Combines three values as the VTO total minus the VFROM total plus the passage count. If
		// these are column sums, each passage adds vto-vfrom+1 verses. For example, passages 3–5
		// and 7–7 give (5+7)-(3+7)+2 = 4.
		int current = dsv.getKnownCount(DataSourceVerse.KNOWN, DataSourceVerse.VFROM);
		current = dsv.getKnownCount(DataSourceVerse.KNOWN, DataSourceVerse.VTO) - current;
		current += dsv.getKnownCount(DataSourceVerse.KNOWN, DataSourceVerse.COUNT);

		// Same arithmetic as above, using ALL instead of KNOWN to get the total against which
		// progress is shown.
		int total = dsv.getKnownCount(DataSourceVerse.ALL, DataSourceVerse.VFROM);
		total = dsv.getKnownCount(DataSourceVerse.ALL, DataSourceVerse.VTO) - total;
		total += dsv.getKnownCount(DataSourceVerse.ALL, DataSourceVerse.COUNT);

		TextView tv = findViewById(R.id.v_summary);
		tv.setText(String.format(Locale.getDefault(),"%d %s/%d %s", current, getString(R.string.main_activity_finished),
				total, MiscMethods.formatPlural(getString(R.string.main_activity_verse), total)));

		int dueFromSum = dsv.getTodayVerseCount(DataSourceVerse.VFROM);
		int dueToSum = dsv.getTodayVerseCount(DataSourceVerse.VTO);
		int duePassages = dsv.getTodayVerseCount(DataSourceVerse.COUNT);
		// The connection is closed after the last query, and dueV is then computed from locals
		// only.
		dsv.close();
		// Same passage arithmetic for verses due today. For example, a single due passage 1–3
		// gives (3-1)+1 = 3.
		int dueV = (dueToSum - dueFromSum) + duePassages;

		tv = findViewById(R.id.v_summary_2);
		tv.setText(String.format(Locale.getDefault(), "%d %s %s", dueV,
				MiscMethods.formatPlural(getString(R.string.main_activity_verse), dueV), getString(R.string.main_activity_due_today)));
	}






	public void openSettings(View view){
		startActivity(new Intent(this, SettingsActivity.class));
	}

	/**
	 * Buttons other than the two checked here send no start-page extra, which leaves the choice to
	 * VerseActivity.
	 */
	public void openVerseActivity(View view){
		View but1 = findViewById(R.id.main_but_1);
		View but2 = findViewById(R.id.main_but_2);

		Intent intent = new Intent(this, VerseActivity.class);
		if(view == but1) {
			intent.putExtra(VerseActivity.VERSE_START_PAGE, VerseActivity.TAB_VERSE);
		}else if(view == but2){
			intent.putExtra(VerseActivity.VERSE_START_PAGE, VerseActivity.TAB_REVIEW);
		}
		startActivity(intent);
		// Must follow startActivity so the custom enter animations replace the default transition.
		overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
	}

	public void openBadgeActivity(View view){
		startActivity(new Intent(this, BadgeActivity.class));
	}



	public void openLibraryActivity(View view){
		startActivity(new Intent(this, LibraryActivity.class));
	}

	public void openCloudActivity(View view){
		startActivity(new Intent(this, CloudActivity.class));
	}


	public void addCardVerse(View view){
		Intent intent = new Intent(this, AddVerseActivity.class);
		intent.putExtra("VERSE_OF_DAY", true);
		startActivity(intent);
	}



	public void onClickTimothy(View view){

		timothyCount++;
		// Triggers only on exactly the 25th tap, so later taps in the same instance do nothing.
		// The preference check skips the write and the message when the flag is already true.
		if(timothyCount == 25){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

			if(!sp.getBoolean(getResources().getString(R.string.billing_preference), false)){
				SharedPreferences.Editor editor = sp.edit();

				editor.putBoolean(getResources().getString(R.string.billing_preference), true);
				// apply writes the preference asynchronously, without blocking the UI thread.
				editor.apply();

				Snackbar.make(findViewById(android.R.id.content), "Pro Version Unlocked!!!", Snackbar.LENGTH_LONG).show();

			}


		}

	}

}
