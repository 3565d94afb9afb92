/*
 * Shows a list of verses loaded from DataSourceVerse in a RecyclerView, or a "nothing here"
 * message when the list is empty. The owner sets the sort order, the archived filter and the fade
 * animation through the setters before the view is created, because onCreateView reads them only
 * once. The adapter built during creation is exposed so its action bar mode can be ended, which
 * also happens on every pause.
 */
package tabpages;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.R;

import customadapters.TabOneRecycler;

import databases.DataSourceVerse;

import dataobjects.VerseObject;

import java.util.List;

public class VerseTab1 extends Fragment {

    /**
     * Values for setShowAnimation; only ANIMATE_ON makes populateRecyclerView fade the list in.
     */
    public static final int ANIMATE_OFF = 0;
    public static final int ANIMATE_ON = 1;

    private int sortOption;
    private boolean archived;
    private int showAnimation;

    private TabOneRecycler tabOneRecycler;

    /**
     * Until the setters say otherwise, verses are in biblical order, unarchived verses are shown
     * and there is no animation.
     */
    public VerseTab1() {
        sortOption = DataSourceVerse.SORT_BIBLICALLY;
        showAnimation = ANIMATE_OFF;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.verse_tab_1, container, false);
        populateRecyclerView(rootView);
        setNothingText(rootView);
        return rootView;
    }

    private void setNothingText(View rootView) {
        // Archived lists get a different empty message. The text is set even when the list has
        // rows, but populateRecyclerView only makes it visible when the list is empty.
        int nothingMsg = !archived ?  R.string.nothing_here_1 : R.string.nothing_here_3;
        TextView textNothing = rootView.findViewById(R.id.text_nothing);
        textNothing.setText(nothingMsg);
    }

    public void setSortOption(int sortOption) {
        this.sortOption = sortOption;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setShowAnimation(int showAnimation) {
        this.showAnimation = showAnimation;
    }

    public TabOneRecycler getRecyclerAdapter() {
        return tabOneRecycler;
    }

    private void populateRecyclerView(View rootView) {
        RecyclerView rv = rootView.findViewById(R.id.verse_rv1);

        // The scrollbar follows the PREF_SHOW_SCROLLBAR preference and is off when that preference
        // is unset.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREF_SHOW_SCROLLBAR", false)){
            rv.setVerticalScrollBarEnabled(true);
        }else{
            rv.setVerticalScrollBarEnabled(false);
        }

        List<VerseObject> listVerseObject = getVerseObjects();

        // With no verses, no adapter or layout manager is attached and tabOneRecycler keeps its
        // previous value, which is null on first creation, so callers of getRecyclerAdapter must
        // check for null.
        if(listVerseObject.size() > 0) {

            tabOneRecycler = new TabOneRecycler(getActivity(), listVerseObject);
            rv.setAdapter(tabOneRecycler);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            rv.setLayoutManager(llm);
        }else{
            TextView nothingTextView = rootView.findViewById(R.id.text_nothing);
            nothingTextView.setVisibility(View.VISIBLE);
        }

        // The fade runs whether or not the list has rows.
        if(showAnimation == ANIMATE_ON) setFadeAnimation(rv);
    }

    private void setFadeAnimation(View view) {
        // Fades from fully transparent to fully opaque over 1000 ms.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        view.startAnimation(anim);
    }

    private List<VerseObject> getVerseObjects() {
        DataSourceVerse dataSourceVerse = new DataSourceVerse(getActivity());
        // The third argument is always false in this tab, and the source is closed as soon as the
        // list is read.
        List<VerseObject> listVerseObject = dataSourceVerse.loadVerses(sortOption, archived,  false);
        dataSourceVerse.close();
        return listVerseObject;
    }

    public void resetRecyclerActionMode(){
        if(getRecyclerAdapter() != null)
            getRecyclerAdapter().disableActionBar();
    }

    @Override
    public void onPause() {
        // Ends the adapter's action bar mode whenever the fragment pauses; this is skipped when no
        // adapter was created.
        resetRecyclerActionMode();
        super.onPause();
    }
}
