/*
 * Lists every verse in biblical order with checkboxes to choose which ones feed flashcards or the
 * quiz, as selected by the SOURCE extra. initialize must run before loadVerses because loading
 * needs viewButtons and sourceInt. A data hash snapshot taken after loading lets back and cancel
 * warn about unsaved changes. Saving writes the touched verses for the current source and returns
 * RESULT_OK to the caller.
 */
package com.cybetia.bibleme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import customadapters.QSelectRecycler;

import customclasses.HidingScrollListener;
import customclasses.ThemeUtils;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.HashSet;
import java.util.List;

public class QSelectActivity extends AppCompatActivity {

	/**
	 * Intent extra key whose value is FLASHCARD or QUIZ. It is passed to the adapter and to
	 * updateTag3.
	 */
	public static final String SOURCE = "SOURCE";
	public static final int FLASHCARD = 0;
	public static final int QUIZ = 1;

	/**
	 * Callers start this screen for a result under this code and check it in onActivityResult.
	 */
	public static final int REQUEST_CODE = 1;
	private View viewButtons;
	private QSelectRecycler qSelectRecycler;
	/**
	 * Adapter data hash taken right after loading. Any later mismatch counts as unsaved edits.
	 */
	private int originalHash;
	private int sourceInt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.setActivityTheme(this);
		setContentView(R.layout.activity_qselect);
		initialize();
		loadVerses();

	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.qselect_menu,menu);
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.qselect_menu_select) {
			setCheckAllVerses(true);
		}else if(id == R.id.qselect_menu_deselect){
			setCheckAllVerses(false);
		}
		return super.onOptionsItemSelected(item);
	}



	private void setCheckAllVerses(boolean selectAll){
		// The adapter is null when no verses were loaded, so the menu actions do nothing then.
		if(qSelectRecycler != null)
			qSelectRecycler.setmCheckBoxes(selectAll);
	}




	protected void initialize(){
		Toolbar toolbar = findViewById(R.id.qselect_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setTitle(R.string.fcard_select_verses);
		}
		if(toolbar!=null) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}


		viewButtons =findViewById(R.id.qselect_buttons);
		Intent intent = getIntent();
		// Defaults to FLASHCARD when the starting intent carries no SOURCE extra.
		sourceInt = intent.getIntExtra(SOURCE, FLASHCARD);
	}






	private void loadVerses(){
		RecyclerView recyclerView = findViewById(R.id.qselect_recycler);
		List<VerseObject> verseList = getVerseObjects();
		// With an empty list, qSelectRecycler stays null and no hash is taken. Save, back and the
		// menu all check for that null.
		if(verseList.size()>0) {
			qSelectRecycler = new QSelectRecycler(this, verseList, sourceInt);
			recyclerView.addOnScrollListener(new HidingScrollListener(viewButtons));
			recyclerView.setAdapter(qSelectRecycler);
			originalHash = qSelectRecycler.getDataHash();
		}
		// The layout manager is set whether or not any verses were found.
		LinearLayoutManager llm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		recyclerView.setAdapter(qSelectRecycler);
	}




	@Override
	public void onBackPressed() {
		// A changed hash opens a confirm dialog. Yes finishes without saving and No keeps the
		// screen open. With no adapter or no change, it finishes at once.
		if(qSelectRecycler != null && qSelectRecycler.getDataHash() != originalHash){
			new AlertDialog.Builder(this, ThemeUtils.getSystemDialogThemeId(this))
					.setMessage(R.string.discard_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}})
					.setNegativeButton(android.R.string.no, null).show();

		}else{
			finish();
		}
	}




	private List<VerseObject> getVerseObjects(){
		DataSourceVerse dsv = new DataSourceVerse(this);
		// Runs on the same connection before loading, so the list reflects the reset state.
		dsv.checkAndResetTag3();
		List<VerseObject> tempList = dsv.loadVerses(DataSourceVerse.SORT_BIBLICALLY, false, false);
		dsv.close();

		return tempList;
	}





	public void cancelVerse(View view){
		// Cancel goes through the same unsaved-changes check as the back button.
		onBackPressed();
	}




	/**
	 * Sets RESULT_OK even when there was nothing to save, so the caller still rebuilds its data.
	 */
	public void saveVerse(View view){
		if(qSelectRecycler != null) {
			HashSet<Integer> touchedSet = qSelectRecycler.getTouchedSet();
			DataSourceVerse dsv = new DataSourceVerse(this);
			// Only the touched verse ids are written, together with sourceInt, so flashcard and
			// quiz selections are stored per source.
			dsv.updateTag3(touchedSet, sourceInt);
			dsv.close();
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

}
