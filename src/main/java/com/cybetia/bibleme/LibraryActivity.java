/*
 * Shows an expandable library list of verses grouped under headers. LibraryInitializer runs first,
 * then each header from LibraryInitializer.getHeaders receives its child verses from
 * DataSourceElse, and the filled parents are handed to an ImportRecycler adapter.
 */
package com.cybetia.bibleme;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import customadapters.ImportRecycler;

import customclasses.LibraryInitializer;
import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

import databases.DataSourceElse;

import dataobjects.ImportParent;

import java.util.ArrayList;
import java.util.List;

public class LibraryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.setActivityTheme(this);
        setContentView(R.layout.activity_library);

        setupToolbar();
        // Runs before loadVerses, which reads the headers and verses afterward.
        new LibraryInitializer(this).run();
        loadVerses();
        TutorialHandler.libraryTutorial(this);
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.import_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.library_activity_header);
        }

        if (toolbar!=null){
            // The toolbar's up arrow behaves like the back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

    }

    /**
     * One database source serves every header and is closed after the loop, before the adapter is
     * built; an empty header list gives an empty adapter.
     */
    private void loadVerses() {
        RecyclerView recyclerView = findViewById(R.id.import_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<ImportParent> parents = LibraryInitializer.getHeaders(this);
        List<ParentListItem> items = new ArrayList<>();

        DataSourceElse dataSource = new DataSourceElse(this);

        for (ImportParent importParent : parents) {
            importParent.setmChildrenList(dataSource.loadImportVerses(importParent.getHeader()));
            items.add(importParent);
        }

        dataSource.close();

        ImportRecycler importRecycler = new ImportRecycler(LibraryActivity.this, items);
        recyclerView.setAdapter(importRecycler);
    }

}
