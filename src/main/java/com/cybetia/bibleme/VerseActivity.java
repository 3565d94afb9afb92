package com.cybetia.bibleme;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import customadapters.ViewPagerAdapter;

import customclasses.ThemeUtils;
import customclasses.TutorialHandler;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import tabpages.VerseTab1;
import tabpages.VerseTab2;

/**
 * This activity and its layout is used for displaying and managing the verse lists. It has two tabs that slide left and right. The first tab contains the list of verses,
 * which can be further sorted. The second tab is a review tab. This activity also launches the
 * ReviewActivity, FlashcardActivity, QuizActivity, and AddVerseActivity.
 */
public class VerseActivity extends AppCompatActivity {

    //Fragments
    private VerseTab1 verseTab1;

    //View Objects
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SearchView verseSearch;
    private Menu menu;

    //Variables
    private int startTab;
    private int sortOption;
    private boolean isRememberSort;

    //Constants
    public static final int TAB_VERSE = 0;
    public static final int TAB_REVIEW = 1;
    public static final String VERSE_START_PAGE = "VERSE_START_PAGE";
    public static final String PREF_SORT_OPTION = "VERSE_PREF_SORT_OPTION";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ThemeUtils.setActivityTheme(this);
        setContentView(R.layout.activity_verse);
        initialize();
        setupToolbar();
    }//end of onCreate

    private void initialize(){
        //Fragment
        // After a configuration change the pager shows its restored list fragment (FragmentPagerAdapter
        // finds it by this tag), so that one is reused, or the sort, archive and search would miss it.
        Fragment restoredTab = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.verse_pages + ":0");
        verseTab1 = restoredTab instanceof VerseTab1 ? (VerseTab1) restoredTab : new VerseTab1();

        startTab = getIntent().getIntExtra(VERSE_START_PAGE, TAB_VERSE);
        tabLayout = findViewById(R.id.verse_tabs);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isRememberSort = sharedPreferences.getBoolean("PREF_REMEMBER_SORT", false);
        // When remembering is off, sortOption keeps its default of 0, which getMenuFromSortOption
        // maps to the Bible sort item.
        if(isRememberSort){
            sortOption = sharedPreferences.getInt(PREF_SORT_OPTION, DataSourceVerse.SORT_BIBLICALLY);
        }
        // A restored list fragment builds its view before onResume, so it gets the sort now.
        verseTab1.setSortOption(sortOption);
    }//end of initialize

    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.verse_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.verse_activity_header);
        }

        if(toolbar != null)
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VerseActivity.this.onBackPressed();
                }
            });
    }//end of setupToolbar

    private void setupTabFunctions(final int animation){
        //Called by onResume and sortOptionUpdate.
        //The archive menu item decides whether archived verses are shown. If the menu is not created yet, the archive setting is left unchanged.
        verseTab1.setSortOption(sortOption);
        if(menu != null) {
            verseTab1.setArchived(menu.findItem(R.id.menuSortArchive).isChecked());
        }
        verseTab1.setShowAnimation(animation);

        // Copy of the tab chosen before this call; startTab is overwritten whenever a tab is
        // selected.
        final int startTab1 = startTab;
        viewPager = findViewById(R.id.verse_pages);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(verseTab1, getString(R.string.verse_tab_1));
        adapter.addFragment(new VerseTab2(), getString(R.string.verse_tab_2));
        viewPager.setAdapter(adapter);

        if(tabLayout != null){
            tabLayout.setupWithViewPager(viewPager);
            // Selecting here happens before the new listener is attached, so tutorialSelect is
            // called directly on the next line instead of through onTabSelected.
            tabLayout.getTabAt(startTab1).select();
            tutorialSelect();
            // Runs on every onResume and sort change, so listeners from the earlier call are
            // dropped first. This also removes the listener that setupWithViewPager just added.
            tabLayout.clearOnTabSelectedListeners(); //Method is called more than once to clear previous
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    startTab = position;
                    // setupWithViewPager installs its own tab listener, but
                    // clearOnTabSelectedListeners above removes it, so the pager is moved by hand
                    // here.
                    viewPager.setCurrentItem(position);
                    handleMenuItemVisibilities(position == TAB_VERSE);
                    tutorialSelect();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    if(tab.getPosition() == TAB_VERSE){
                        verseTab1.resetRecyclerActionMode();
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }
    }//end of setupTabFunctions

    public void sortOptionUpdate(MenuItem menuItem){
        MenuItem currentSortOption = null;
        boolean checked = true;
        // Menu must already be created; this is reached from menu item clicks, which exist only
        // after onCreateOptionsMenu.
        if(menuItem == menu.findItem(R.id.menuSortBible)){
            sortOption = DataSourceVerse.SORT_BIBLICALLY;
            currentSortOption = menu.findItem(R.id.menuSortBible);
        } else if(menuItem == menu.findItem(R.id.menuSortAlpha)){
            sortOption = DataSourceVerse.SORT_ALPHABETICALLY;
            currentSortOption = menu.findItem(R.id.menuSortAlpha);
        } else if(menuItem == menu.findItem(R.id.menuSortTag)){
            sortOption = DataSourceVerse.SORT_TAGS;
            currentSortOption = menu.findItem(R.id.menuSortTag);
        } else if(menuItem == menu.findItem(R.id.menuSortFavorite)){
            sortOption = DataSourceVerse.SORT_FAVORITES;
            currentSortOption = menu.findItem(R.id.menuSortFavorite);
        } else if(menuItem == menu.findItem(R.id.menuSortDate)){
            sortOption = DataSourceVerse.SORT_DATE_ADDED;
            currentSortOption = menu.findItem(R.id.menuSortDate);
        } else if (menuItem == menu.findItem(R.id.menuSortArchive)){
            currentSortOption = menu.findItem(R.id.menuSortArchive);
            checked = !menu.findItem(R.id.menuSortArchive).isChecked();
        }
        // An unmatched item checks nothing, but the option is still saved and the tabs are
        // rebuilt.
        if(currentSortOption != null) {
            currentSortOption.setChecked(checked);
        }

        //Save sort option
        if(isRememberSort) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_SORT_OPTION, sortOption);
            editor.apply();
        }

        // Must run after setChecked, because setupTabFunctions reads the archive item's checked
        // state. The argument 1 is the animation value; onResume passes 0.
        setupTabFunctions(1);
    }//end of sortOptionUpdate

    public void startIconPressed(View view){
        //Open the review activity with the top verse from the database as the passed verse to the activity
        DataSourceVerse verseDatasource = new DataSourceVerse(this);
        VerseObject lowestScoreVerse = verseDatasource.loadTopVerse();
        // The data source is closed before the activity starts; only the verse id is passed on.
        verseDatasource.close();
        if(lowestScoreVerse != null) {
            Intent intent = new Intent(this, ReviewActivity.class);
            intent.putExtra("ID", lowestScoreVerse.getId());
            startActivity(intent);
        } else {
            // Snackbar needs a view. If nothing has focus, the content root is used.
            View rootView = VerseActivity.this.getCurrentFocus();
            if(rootView == null)
                rootView = VerseActivity.this.findViewById(android.R.id.content);
            Snackbar.make(rootView, R.string.verse_all_complete, Snackbar.LENGTH_LONG).show();
        }
    }

    private void tutorialSelect(){
        if(startTab==TAB_VERSE) {
            // On the first resume the menu is still null, so the normal verse tutorial is shown
            // even when the archive item is saved as checked.
            if(menu != null && menu.findItem(R.id.menuSortArchive).isChecked()) {
                TutorialHandler.verseArchiveTutorial(this);
            } else {
                TutorialHandler.verseTutorial_1(this);
            }
        } else {
            TutorialHandler.verseTutorial_2(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Stored before inflating so handleMenuItemVisibilities and tutorialSelect can reach the
        // items. Until this runs, both see a null menu.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.verse_menu, menu);
        handleMenuItemVisibilities(startTab == TAB_VERSE);

        int sortMenu = isRememberSort ? getMenuFromSortOption(sortOption) : R.id.menuSortBible;
        menu.findItem(sortMenu).setChecked(true);

        verseSearch = (SearchView) menu.findItem(R.id.verse_menu_search).getActionView();
        setSearchQueryListener(verseSearch);

        return true;
    }//end of onCreateOptionsMenu

    private void setSearchQueryListener(SearchView searchView){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(verseTab1.getRecyclerAdapter() != null)
                    verseTab1.getRecyclerAdapter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(verseTab1.getRecyclerAdapter() != null)
                    verseTab1.getRecyclerAdapter().filter(newText);
                return true;
            }
        });
    }

    private void handleMenuItemVisibilities(boolean firstTabSelected){
        // handleMenuItemVisibilities can be called from a tab listener before the menu exists. The
        // null menu then throws and the change is skipped.
        try {
            if (firstTabSelected) {
                menu.findItem(R.id.verse_menu_search).setVisible(true);
                menu.findItem(R.id.verse_menu_sort).setVisible(true);
                menu.findItem(R.id.verse_menu_flashcard).setVisible(false);
                menu.findItem(R.id.verse_menu_quiz).setVisible(false);
            } else {
                menu.findItem(R.id.verse_menu_search).setVisible(false);
                menu.findItem(R.id.verse_menu_sort).setVisible(false);
                menu.findItem(R.id.verse_menu_flashcard).setVisible(true);
                menu.findItem(R.id.verse_menu_quiz).setVisible(true);
                //Cancel all notifications of the app
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        } catch (NullPointerException e) {
            //Menu is not created yet
        }
    }//end of handleMenuItemVisibilities

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.verse_menu_flashcard) {
            openFlashcardActivity();
        } else if (id == R.id.verse_menu_quiz) {
            openQuizActivity();
        }
        return super.onOptionsItemSelected(item);
    }//end of onOptionsItemSelected

    private void openFlashcardActivity() {
        //Open the verse flashcard activity
        Intent intent = new Intent(this, FlashcardActivity.class);
        startActivity(intent);

    }//end of openFlashcardActivity

    private void openQuizActivity() {
        //Open the verse quiz activity
        Intent intent = new Intent(this, QuizActivity.class);
        startActivity(intent);
    }//end of openQuizActivity

    public void goToAddVerseActivityFab(View view){
        Intent intent = new Intent(this, AddVerseActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTabFunctions(0);
        //Take care of the search part for the search button. If the search view was previously expanded, then it will set the query text again.
        if(verseSearch != null && !verseSearch.isIconified()) {
            // The tabs get a new adapter on every resume, so resubmitting the open query applies
            // the filter again to the new list.
            verseSearch.setQuery(verseSearch.getQuery(), true);
        }
    }//end of onResume

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Only takes effect when called right after finish, so the order of these two lines
        // matters.
        overridePendingTransition(R.anim.exit_out, R.anim.exit_in);
    }

    /**
     * Sort value 4 has no item. Any value other than 0, 1, 2, 3 or 5, including a stored unknown
     * one, falls back to the Bible sort item.
     */
    private static int getMenuFromSortOption(int sortOption) {
        switch (sortOption) {
            case DataSourceVerse.SORT_BIBLICALLY:
                return R.id.menuSortBible;
            case DataSourceVerse.SORT_ALPHABETICALLY:
                return R.id.menuSortAlpha;
            case DataSourceVerse.SORT_TAGS:
                return R.id.menuSortTag;
            case DataSourceVerse.SORT_FAVORITES:
                return R.id.menuSortFavorite;
            case DataSourceVerse.SORT_DATE_ADDED:
                return R.id.menuSortDate;
            default:
                return R.id.menuSortBible;
        }
    }//end of getMenuFromSortOption
}
