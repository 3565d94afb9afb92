/*
 * Holds a review-section header row: the header container, whose clickability TabTwoRecycler may
 * turn off, and the section title text view.
 */
package customadapters;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.cybetia.bibleme.R;

class TabTwoHeadViewHolder extends ParentViewHolder {

    public final TextView textHeader;
    public View viewHeader;

    public TabTwoHeadViewHolder(View itemView) {
        super(itemView);
        viewHeader = itemView.findViewById(R.id.verse_review_header_view);
        textHeader = itemView.findViewById(R.id.verse_review_section_text);
    }
}
