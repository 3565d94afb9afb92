/*
 * Holds one review row: the clickable body view that TabTwoRecycler wires to the review and edit
 * screens, plus the reference and due-time text views.
 */
package customadapters;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.cybetia.bibleme.R;

class TabTwoVerseViewHolder extends ChildViewHolder {

    public final TextView textBook;
    public final TextView textDue;
    public final View body;

    public TabTwoVerseViewHolder(View itemView) {
        super(itemView);
        body = itemView.findViewById(R.id.lv2_body);
        textBook = itemView.findViewById(R.id.verse_book_2);
        textDue = itemView.findViewById(R.id.verse_due);
    }
}
