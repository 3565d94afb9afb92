/*
 * Holds the header row of the import list, looking up its section title view once so
 * ImportRecycler can set its text on each bind.
 */
package customadapters;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.cybetia.bibleme.R;

class ImportHeadViewHolder extends ParentViewHolder {

    public final TextView text_header;

    public ImportHeadViewHolder(View itemView) {
        super(itemView);
        text_header = itemView.findViewById(R.id.import_section_text);
    }
}
