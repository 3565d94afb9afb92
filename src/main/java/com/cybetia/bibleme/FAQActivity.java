/*
 * Shows an FAQ screen whose answers expand and collapse when their question is tapped. onCreate
 * sets up the toolbar, then three loops wire the general, feature and review questions. Each loop
 * finds a title and a body view by building its resource name from a prefix and a number. A tap
 * fades a hidden answer in, or a shown answer out, over 300 ms.
 */
package com.cybetia.bibleme;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FAQActivity extends AppCompatActivity {

    /**
     * Resource type passed to getIdentifier, so the built names resolve to view ids.
     */
    private static final String ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        initialize();
        attachGeneral();
        attachFeature();
        attachReview();
    }

    protected void initialize(){

        Toolbar toolbar = findViewById(R.id.faq_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("F.A.Q.");
        }

        if (toolbar != null) {
            // The toolbar's up arrow takes the same path as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void fadeIn(View view){
        // The caller sets visibility before this runs; the animation only changes how the view is
        // drawn.
        AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        inAnimation.setDuration(300);
        view.startAnimation(inAnimation);
    }

    private void fadeOutHide(final View view){
        AlphaAnimation outAnimation;
        outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(300);
        // GONE is applied only when the fade ends, so the view stays visible while it fades. A tap
        // during those 300 ms still finds it VISIBLE and starts another fade-out.
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(outAnimation);
    }

    private void attachGeneral(){

        // For i = 3 the names are faq_general_title_3 and faq_general_body_3. The layout must
        // define ids 1 to 10 for both, because a missing name gives id 0 and no view to attach the
        // listener to.
        for (int i = 1; i <= 10; i++) {

            String strT = "faq_general_title_";
            String strB = "faq_general_body_";
            strT = strT + i;
            strB = strB + i;

            int tID = getResources().getIdentifier(strT, ID, getPackageName());
            int bID = getResources().getIdentifier(strB, ID, getPackageName());

            View tView = findViewById(tID);
            final View bView = findViewById(bID);

            tView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A visible answer fades out, while a hidden one is made visible first so its
                    // fade-in can be seen.
                    if (bView.getVisibility() == View.VISIBLE)
                        fadeOutHide(bView);
                    else {
                        bView.setVisibility(View.VISIBLE);
                        fadeIn(bView);
                    }
                }
            });
        }
    }

    private void attachFeature(){

        // Same pattern for feature entries 1 to 6, whose ids the layout must define.
        for (int i = 1; i <= 6; i++) {

            String strT = "faq_feature_title_";
            String strB = "faq_feature_body_";
            strT = strT + i;
            strB = strB + i;

            int tID = getResources().getIdentifier(strT, ID, getPackageName());
            int bID = getResources().getIdentifier(strB, ID, getPackageName());

            View tView = findViewById(tID);
            final View bView = findViewById(bID);

            tView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bView.getVisibility() == View.VISIBLE)
                        fadeOutHide(bView);
                    else {
                        bView.setVisibility(View.VISIBLE);
                        fadeIn(bView);
                    }
                }
            });
        }
    }

    private void attachReview(){

        // Same pattern for review entries 1 to 5, whose ids the layout must define.
        for (int i = 1; i <= 5; i++) {

            String strT = "faq_review_title_";
            String strB = "faq_review_body_";
            strT = strT + i;
            strB = strB + i;

            int tID = getResources().getIdentifier(strT, ID, getPackageName());
            int bID = getResources().getIdentifier(strB, ID, getPackageName());

            View tView = findViewById(tID);
            final View bView = findViewById(bID);

            tView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bView.getVisibility() == View.VISIBLE)
                        fadeOutHide(bView);
                    else {
                        bView.setVisibility(View.VISIBLE);
                        fadeIn(bView);
                    }
                }
            });
        }
    }
}
