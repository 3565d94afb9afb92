/*
 * Shows verses grouped under review headers in an expandable list. Each child row gives the verse
 * reference and a relative time from its review date. A tap on a row opens ReviewActivity for that
 * verse, and a long press opens EditVerseActivity. Whether headers can collapse is read from
 * preferences once in the constructor, so a change to the setting only takes effect in a new
 * adapter.
 */
package customadapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.cybetia.bibleme.EditVerseActivity;
import com.cybetia.bibleme.R;
import com.cybetia.bibleme.ReviewActivity;

import customclasses.BibleBook;
import customclasses.RelativeTimeString;

import dataobjects.TabTwoParent;
import dataobjects.VerseObject;

import java.util.List;

public class TabTwoRecycler extends ExpandableRecyclerAdapter<TabTwoHeadViewHolder, TabTwoVerseViewHolder> {

    private final LayoutInflater mInflater;
    private final BibleBook bBook;
    private final Context context;
    /**
     * Defaults to false; while false, binding a header makes the header view unclickable.
     */
    boolean enableCollapse;

    public TabTwoRecycler(Context context, List<TabTwoParent> parentList) {
        super(parentList);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        bBook = new BibleBook(context, BibleBook.GET_BOOK);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        enableCollapse = preferences.getBoolean("PREF_COLLAPSIBLE_REVIEW", false);
    }

    @Override
    public TabTwoHeadViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = mInflater.inflate(R.layout.verse_lv_2_header, parentViewGroup, false);
        return new TabTwoHeadViewHolder(view);
    }

    @Override
    public TabTwoVerseViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = mInflater.inflate(R.layout.verse_lv_2, childViewGroup, false);
        return new TabTwoVerseViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(TabTwoHeadViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
        // Parents must be TabTwoParent and children VerseObject, or the casts in the bind methods
        // throw.
        TabTwoParent tabTwoParent = (TabTwoParent) parentListItem;
        parentViewHolder.textHeader.setText(tabTwoParent.getHeader());

        //Set the click of header as false if collapsing feature disabled
        if (!enableCollapse) {
            parentViewHolder.viewHeader.setClickable(false);
        }
    }

    @Override
    public void onBindChildViewHolder(TabTwoVerseViewHolder childViewHolder, int position, Object childListItem) {
        final VerseObject verseObject = (VerseObject) childListItem;

        final String book = bBook.getBook(verseObject.getBook());
        final int chapter = verseObject.getChapter();
        final int vFrom = verseObject.getVfrom();
        final int vTo = verseObject.getVto();

        // Produces "Book 3:16", or "Book 3:16–18" when vTo differs from vFrom.
        String text_reference = book + " " + chapter + ":" + vFrom;
        if (vTo != vFrom) {
            text_reference = text_reference + "–" + vTo;
        }

        childViewHolder.textBook.setText(text_reference);
        childViewHolder.textDue.setText(RelativeTimeString.getXTimeAgoString(context, verseObject.getDateReview()));

        // The listeners are replaced on every bind so they capture this row's verse; a recycled
        // holder would otherwise open the previous verse.
        childViewHolder.body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReviewActivity.class);
                intent.putExtra("ID", verseObject.getId());
                context.startActivity(intent);
            }
        });

        childViewHolder.body.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent2 = new Intent(context, EditVerseActivity.class);
                intent2.putExtra("ID", verseObject.getId());
                context.startActivity(intent2);

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }
}
