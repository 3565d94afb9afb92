/*
 * Runs a four-option multiple-choice quiz over the verses selected for quizzes. startQuiz turns
 * each verse into a reference string and a cleaned body, then shuffles them. nextQuizQuestion
 * shows one entry and fills the four options: normally a body excerpt against references, or, when
 * flipped, a reference against body excerpts. radioButtonClick scores the answer, highlights the
 * options, locks them and schedules the next question. initialize resets all counters and reruns
 * this after a saved selection or a flip.
 */
package com.cybetia.bibleme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.snackbar.Snackbar;

import customclasses.BadgeHandler;
import customclasses.BibleBook;
import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

import databases.DataSourceVerse;

import dataobjects.ImportObject;
import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class QuizActivity extends AppCompatActivity{

/**
 * Not reset by initialize, so the chosen direction survives a rebuild of the quiz.
 */
private boolean flipOn;


	private TextView quizTextView;
	private TextView scoreTextView;
	/**
	 * Seeded from nanoTime and shared by every random choice made in this activity.
	 */
	private Random randomGen = new Random(System.nanoTime());
	private int quizWordsSize = 0;
	private int answerPos = 0;
	/**
	 * Index of the current question, or -1 before the first one. It keeps the same entry from
	 * being asked twice in a row and is excluded from the distractors.
	 */
	private int oldRand = -1;
	private RadioGroup quizRadioGroup;
	private RadioButton[] quizOptions;
	private int problemCount = 0;
	private int knownCount = 0;
	private List<ImportObject> importObjects;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.setActivityTheme(this);
		setContentView(R.layout.activity_quiz);

		initialize();
		TutorialHandler.quizTutorial(this);
	}




	private void initialize(){
		// Portrait is locked, and getClippedString measures against the option width.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		quizTextView = findViewById(R.id.quiz_card_text);
		scoreTextView = findViewById(R.id.quiz_score_text);
		quizRadioGroup = findViewById(R.id.quiz_options_group);
		// Resets the position and score state so each rebuild starts a fresh session.
		quizWordsSize = 0;
		answerPos = 0;
		oldRand = -1;
		problemCount = 0;
		knownCount = 0;

		setupRadioButton();
		startQuiz();
	}






	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		// Rebuilds only when the selection screen saved, which avoids resetting the score after a
		// cancel.
		if(requestCode ==QSelectActivity.REQUEST_CODE){
			if(resultCode ==Activity.RESULT_OK){
				initialize();
			}
		}
	}



	private void setupRadioButton(){
		int white = ContextCompat.getColor(this, R.color.white);
		// Both checked and unchecked states map to white, so the radio tint stays white whatever
		// the state.
		ColorStateList colorStateList = new ColorStateList(
				new int[][]{
						new int[]{-android.R.attr.state_checked}, //unchecked
						new int[]{android.R.attr.state_checked} //checked
				},
				new int[] {
						white //unchecked
						, white //checked
				});
		Drawable buttonDrawable = ContextCompat.getDrawable(this, android.R.drawable.radiobutton_off_background);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) buttonDrawable;
		int radioWidth = bitmapDrawable.getBitmap().getWidth();

		RadioButton radioButtons[] = {findViewById(R.id.quiz_option_1),
				findViewById(R.id.quiz_option_2),
				findViewById(R.id.quiz_option_3),
				findViewById(R.id.quiz_option_4)};
		// The array order defines the option indices 0–3 that answerPos refers to.
		quizOptions = radioButtons;

		for(RadioButton radioButton : radioButtons){
			CompoundButtonCompat.setButtonTintList(radioButton, colorStateList);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radioButtonClick(v);
				}
			});
		}

	}



	private void startQuiz(){
		DataSourceVerse dsv = new DataSourceVerse(this);
		List<VerseObject> initList = dsv.loadQuizVerses(QSelectActivity.QUIZ);
		dsv.close();
		BibleBook bb = new BibleBook(this, BibleBook.GET_BOOK);
		importObjects = new ArrayList<>();
		for(VerseObject vo : initList){
			// Builds "Book chapter:vfrom" and appends "–vto" for ranges. For example, chapter 3,
			// verses 16–17 becomes "<book> 3:16–17".
			String reference = bb.getBook(vo.getBook()) + " "
					+ vo.getChapter() + ":" + vo.getVfrom();
			String body = vo.getBody();
			// Removes superscript digit characters from the body so they never appear in the
			// prompt or the options.
			body = body.replaceAll("[⁰¹²³⁴⁵⁶⁷⁸⁹]", "");
			if(vo.getVto()!=vo.getVfrom()){
				reference = reference + "–" + vo.getVto();
			}
			ImportObject io = new ImportObject();
			io.setReference(reference);
			io.setBody(body);
			io.setHeader(vo.getTag1());
			importObjects.add(io);
		}


		// Four distinct entries are needed to fill the options. With fewer, getThreeRefs could
		// never finish, so the quiz is hidden and a message is shown instead.
		if(importObjects.size()<4){
			quizTextView.setText(R.string.quiz_activity_atleast);
			quizRadioGroup.setVisibility(View.INVISIBLE);
			knownCount = 0;
			return;
		}else{
			quizRadioGroup.setVisibility(View.VISIBLE);
			scoreTextView.setVisibility(View.VISIBLE);
		}




		long seed = System.nanoTime();
		Collections.shuffle(importObjects, new Random(seed));



		quizWordsSize = importObjects.size();
		nextQuizQuestion();
	}





	private void nextQuizQuestion(){
		//pick a question
		int rand;
		// Re-draws until the index differs from the previous question. This terminates because at
		// least four entries exist.
		do {
			rand = randomRange(0, quizWordsSize - 1);
		}while(oldRand == rand);
		oldRand = rand;


		String ansString;
		if(!flipOn) {
			String readDisplay = importObjects.get(rand).getBody();
			ansString = importObjects.get(rand).getReference();
			quizTextView.setText(randomExcerpt(readDisplay));

		}else{
			String readDisplay = importObjects.get(rand).getReference();
			ansString = importObjects.get(rand).getBody();
			quizTextView.setText(readDisplay);
		}


		//determine where to put answer and display
		answerPos = randomRange(0, 3);
		// Unflipped, the correct option is the full reference. Flipped, it is an excerpt of the
		// body.
		if(!flipOn){
			quizOptions[answerPos].setText(ansString);
		}else{
			quizOptions[answerPos].setText(randomExcerpt(ansString));
		}


		//find the 3 other options
		Integer[] ansList = getThreeRefs();


		//display the 3 other options
		int ansCount =0;
		// Fills every slot except answerPos in order, with ansCount stepping through the three
		// distractor indices 0–2.
		for(int i=0; i< quizOptions.length; i++){
			if(i!=answerPos) {
				if(!flipOn) {
					quizOptions[i].setText(importObjects.get(ansList[ansCount]).getReference());
				}else{
					quizOptions[i].setText(randomExcerpt(importObjects.get(ansList[ansCount]).getBody()));
				}
				ansCount++;
			}
		}

		scoreTextView.setText(String.format(Locale.getDefault(), "%d/%d", knownCount, problemCount));

		quizWordsSize = importObjects.size();
	}




	/**
	 * Treats the map as a set seeded with the current question index, then draws until three more
	 * distinct indices are found. For example, with 4 entries and oldRand 2, it returns some order
	 * of 0, 1 and 3. It needs at least 4 entries, which startQuiz ensures.
	 */
	private Integer[] getThreeRefs(){
		Map<Integer, Integer> uniqueMap = new HashMap<>();
		List<Integer> ansList = new ArrayList<>();
		uniqueMap.put(oldRand, -1);
		while (uniqueMap.size() < 4) {
			int tempRand = randomRange(0, quizWordsSize - 1);
			if (!uniqueMap.containsKey(tempRand)) {
				uniqueMap.put(tempRand, -1);
				ansList.add(tempRand);
			}
		}

		Integer[] theAnswers= new Integer[ansList.size()];
		theAnswers = ansList.toArray(theAnswers);
		return theAnswers;

	}







	/**
	 * Splits the text on single spaces and picks a window of 8–15 words. If the window covers the
	 * whole text, it takes every word from index 0. Otherwise it picks a random start that keeps
	 * the window inside the text. For example, 20 words with a length of 10 gives a start in
	 * 0..10. Each word is prefixed by a space, so the result starts with one. In flip mode the
	 * excerpt is also clipped to the option width.
	 */
	private String randomExcerpt(String input){
		List<String> excerptList = new ArrayList<>(Arrays.asList(input.split(" ")));

		int length = randomRange(8, 15);
		int start = 0;
		if (length >= excerptList.size()) {
			length = excerptList.size();
		} else {
			start = randomRange(0, excerptList.size() - length);
		}



		StringBuilder sb = new StringBuilder();
		for(int i=start; i<start+length; i++)
		{
			sb.append(" ");
			sb.append(excerptList.get(i));
		}

		//if true, clip for option length
		StringBuilder result;
		if(flipOn){
			result = new StringBuilder(getClippedString(sb.toString()));
		}else{
			result = sb;
		}
		return result.toString();
	}




	private int randomRange(int min , int max){
		// nextInt's bound is exclusive, so the +1 makes max inclusive. For example, (8, 15)
		// becomes nextInt(8)+8, which gives 8..15.
		return randomGen.nextInt((max - min) + 1) + min;
	}






	public void radioButtonClick(View v){
		// Every click counts as one attempt, whether right or wrong.
		problemCount++;

		// A correct answer moves on after 1500 ms. A wrong one highlights the right option at 800
		// ms and moves on after 2300 ms.
		int delay = 1500;
		for(int i=0; i<quizOptions.length;i++){

			if(v == quizOptions[i]) {
				//set answer
				setRadioOutline(quizOptions[i], i == answerPos);
                if(i == answerPos){
                	knownCount++;
                	checkQuizBadge();
				}

				//extra item for wrong answer
				if (i != answerPos) {
					delay = delay + 800;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setRadioOutline(quizOptions[answerPos], true);
						}
					}, 800);

				}
			}
			//disable buttons until the next question
			quizOptions[i].setClickable(false);
		}

		// After the delay, the highlights are cleared and the options unlocked before the next
		// question is drawn.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetRadioSettings();
				nextQuizQuestion();
			}
		}, delay);

	}





	private void checkQuizBadge(){
		// Fires when the correct count reaches exactly 50. Because initialize resets the count, a
		// restarted session can reach it again.
		if(knownCount == 50){
			new BadgeHandler(this).awardBadge(BadgeHandler.Badges.RIDDLER);
		}

	}


	private void resetRadioSettings(){
		quizRadioGroup.clearCheck();
		for(RadioButton radioButton : quizOptions){
			radioButton.setClickable(true);
			// Removes the red and green outlines that setRadioOutline applied.
			radioButton.setBackground(null);
		}
	}




	private void setRadioOutline(RadioButton radioButton, boolean isCorrect){
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(1000);
		// Setting a background can replace the padding, so the left padding is saved and restored
		// while the other sides are set to 0.
		int leftPadding = radioButton.getPaddingLeft();
		if(isCorrect){
			radioButton.setBackground(ContextCompat.getDrawable(this, R.drawable.radio_green_outline));
		}else{
			radioButton.setBackground(ContextCompat.getDrawable(this, R.drawable.radio_red_outline));
		}
		radioButton.setPadding(leftPadding,0,0,0);
		// The outline fades in from transparent over one second.
		radioButton.startAnimation(alphaAnimation);
	}









	public void openQSelectActivity(View view){
		Intent intent = new Intent(this, QSelectActivity.class);
		intent.putExtra(QSelectActivity.SOURCE, QSelectActivity.QUIZ);
		// The result comes back in onActivityResult under REQUEST_CODE.
		startActivityForResult(intent, QSelectActivity.REQUEST_CODE);
	}



	public void onInvertPressed(View view){
		Snackbar sb = Snackbar.make(view, R.string.quiz_activity_flip, Snackbar.LENGTH_LONG);
		sb.show();
		// Toggles the direction and rebuilds the quiz, which also resets the score.
		flipOn = !flipOn;
		initialize();
	}







	private String getClippedString(String in){

		// The first option's width stands for all four. The text is trimmed one character at a
		// time from the end until the kept prefix measures under 80% of that width.
		int maxWidth = quizOptions[0].getWidth() * 80/100; //80% of total width
		Paint p = quizOptions[0].getPaint();
		String result = in;
		int length = result.length();

		while (length > 0 && !(p.measureText(result, 0 , length) < maxWidth)) {
			length--;
		}
		result = in.substring(0, length);

		return result;
	}

}
