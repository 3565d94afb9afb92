/*
 * Builds the review tab. Verses loaded in review-time order are grouped under date headers and
 * handed to TabTwoRecycler as a list of parents, each holding a header and its child verses.
 * populateRecyclerView loads the verses and shows the empty message when there are none. Otherwise
 * it calls populateParentsAndHeaders, which uses isPastDue and RelativeTimeString to pick each
 * verse's header. Grouping only merges neighbouring verses, so verses that share a header must
 * already sit together; the load requests SORT_REVIEW_TIME order.
 */
package tabpages;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.R;

import customadapters.TabTwoRecycler;

import customclasses.LocaleHandler;
import customclasses.RelativeTimeString;

import databases.DataSourceVerse;

import dataobjects.TabTwoParent;
import dataobjects.VerseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VerseTab2 extends Fragment {

    public VerseTab2() {

        //public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.verse_tab_2, container, false);
        populateRecyclerView(rootView);

        return rootView;
    }

    private void populateRecyclerView(View rootView) {
        RecyclerView rv = rootView.findViewById(R.id.verse_rv2);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREF_SHOW_SCROLLBAR", false)){
            rv.setVerticalScrollBarEnabled(true);
        }else{
            rv.setVerticalScrollBarEnabled(false);
        }

        List<VerseObject> listVerseObject = getVerseObjects();

        // populateParentsAndHeaders is only reached with at least one verse, which it needs
        // because its final add assumes a group was started.
        if(listVerseObject.size() > 0){
            List<TabTwoParent> populateParents = populateParentsAndHeaders(listVerseObject);
            TabTwoRecycler adapter = new TabTwoRecycler(getContext(), populateParents);
            rv.setAdapter(adapter);
        }else{
            TextView nothingTextView = rootView.findViewById(R.id.text_nothing);
            nothingTextView.setVisibility(View.VISIBLE);
        }

    }

    private List<TabTwoParent> populateParentsAndHeaders(List<VerseObject> listVerseObjects) {

        List<VerseObject> listVerseSubObjects = null;
        String lastHeaderString = null;
        String currentHeaderString;

        Calendar cal = Calendar.getInstance();
        // Formats each review date as the full weekday, month name, day and year in the locale
        // from LocaleHandler; this text is what getTimeAgo receives.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy", LocaleHandler.getCurrentLocale(getContext()));

        RelativeTimeString relativeTimeString = new RelativeTimeString();

        List<TabTwoParent> listTabTwoParents = new ArrayList<>();

        for(int i = 0; i< listVerseObjects.size(); i++){

            VerseObject verseObject = listVerseObjects.get(i);


            cal.setTimeInMillis(verseObject.getDateReview());

            // Overdue verses are labelled with the "today" string instead of their own date; every
            // other verse gets getTimeAgo's text for its formatted date.
            if(isPastDue(verseObject.getDateReview())) currentHeaderString = getResources().getString(R.string.today);
            else                                       currentHeaderString = relativeTimeString.getTimeAgo(getContext(), sdf.format(cal.getTime()));


            // A new group starts whenever the header differs from the previous verse's, and the
            // finished group is stored first. For example, headers A, A, B, A give three groups,
            // A(2), B(1) and A(1), because only consecutive equal headers merge.
            if(!currentHeaderString.equals(lastHeaderString)){
                if(listVerseSubObjects != null) {

                    listTabTwoParents.add(createReviewVerseParent(listVerseSubObjects, lastHeaderString));
                }

                listVerseSubObjects = new ArrayList<>();

            }

            listVerseSubObjects.add(verseObject);
            lastHeaderString = currentHeaderString;
        }

        // Stores the last open group, which the loop never closes on its own.
        listTabTwoParents.add(createReviewVerseParent(listVerseSubObjects, lastHeaderString));

        return listTabTwoParents;

    }

    /**
     * The returned parent holds the same list object the loop filled; it is not copied here.
     */
    private static TabTwoParent createReviewVerseParent(List<VerseObject> verseChildrenList, String headerTitle ) {

        TabTwoParent tabTwoParent = new TabTwoParent();

        tabTwoParent.setHeader(headerTitle);
        tabTwoParent.setChildrenList(verseChildrenList);

        return tabTwoParent;
    }

    private boolean isPastDue(long dateToCheck){

        long today = RelativeTimeString.todayMidnightMillis();

        // A date of zero or less is never past due, so such verses always get the date-based
        // header.
        return dateToCheck > 0 && dateToCheck < today;
    }

    private List<VerseObject> getVerseObjects() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The third loadVerses argument follows PREF_SHOW_NEW_VERSES, which is true when unset;
        // archived verses are never requested in this tab.
        boolean showNewVerses = sharedPreferences.getBoolean("PREF_SHOW_NEW_VERSES", true);

        DataSourceVerse dataSourceVerse = new DataSourceVerse(getActivity());
        List<VerseObject> listVerseObject = dataSourceVerse.loadVerses(DataSourceVerse.SORT_REVIEW_TIME, false, showNewVerses);
        dataSourceVerse.close();

        return listVerseObject;

    }

}
