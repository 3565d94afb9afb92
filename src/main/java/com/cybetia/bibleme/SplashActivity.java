/*
 * Routes the launch to VerseActivity on its review tab when SPLASH_TARGET is TARGET_VERSE, and
 * otherwise to MainActivity. It then finishes at once, so back never returns to it.
 */
package com.cybetia.bibleme;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    public static final String SPLASH_TARGET = "SPLASH_TARGET";
    public static final int TARGET_MAIN = 0;
    public static final int TARGET_VERSE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent nextIntent;
        Intent intent = getIntent();
        // A missing or unknown target falls back to MainActivity.
        int target = intent.getIntExtra(SPLASH_TARGET, TARGET_MAIN);
        if(target == TARGET_VERSE){
            nextIntent = new Intent(this, VerseActivity.class);
            nextIntent.putExtra(VerseActivity.VERSE_START_PAGE, VerseActivity.TAB_REVIEW);
        }else{
            nextIntent = new Intent(this, MainActivity.class);
        }



        startActivity(nextIntent);
        finish();
    }
}
