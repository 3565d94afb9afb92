/*
 * Builds the badge screen: it applies the theme before inflating the layout, sets up a toolbar
 * whose up arrow acts as the back button, fills a vertical RecyclerView from BadgeRecycler, and
 * then passes the activity to TutorialHandler for the badge tutorial.
 */
package com.cybetia.bibleme;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import customadapters.BadgeRecycler;

import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

/**
 * Lists every badge, earned or not, and shows the badge tutorial on the first visit.
 */
public class BadgeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, so the inflated views take its attributes.
        ThemeUtils.setActivityTheme(this);
        setContentView(R.layout.activity_badge);

        setupToolbar();

        RecyclerView recyclerView = findViewById(R.id.badge_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The layout manager is set before the adapter; without one, a RecyclerView lays out no
        // rows.
        recyclerView.setAdapter(new BadgeRecycler(this));

        // This runs last, once the toolbar and the list are in place.
        TutorialHandler.badgeTutorial(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.badge_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar can return null, so the title and the up arrow are set only when a
        // bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.badge_activity_header);
        }

        if (toolbar != null) {
            // The navigation icon calls onBackPressed, so the up arrow returns to the previous
            // screen the same way the back button does.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
}
