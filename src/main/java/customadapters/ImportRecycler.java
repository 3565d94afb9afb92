/*
 * Adapts import sections for the expandable RecyclerView library. Parent rows show each
 * ImportParent's header, and child rows show one ImportObject's reference and body. The library
 * calls the create methods to build holders and the bind methods to fill them. Both bind methods
 * cast their items, so parents must be ImportParent and children ImportObject, or binding throws
 * ClassCastException.
 */
package customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.cybetia.bibleme.R;

import dataobjects.ImportObject;
import dataobjects.ImportParent;

import java.util.List;

public class ImportRecycler extends ExpandableRecyclerAdapter<ImportHeadViewHolder, ImportVerseViewHolder> {
    private final LayoutInflater mInflater;

    public ImportRecycler(Context context, List<ParentListItem> parentList) {
        super(parentList);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ImportHeadViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = mInflater.inflate(R.layout.import_lv_header, parentViewGroup, false);
        return new ImportHeadViewHolder(view);
    }

    @Override
    public ImportVerseViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = mInflater.inflate(R.layout.import_lv_list, childViewGroup, false);
        return new ImportVerseViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(ImportHeadViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
        ImportParent importParent = (ImportParent) parentListItem;
        parentViewHolder.text_header.setText(importParent.getHeader());
    }

    @Override
    public void onBindChildViewHolder(ImportVerseViewHolder childViewHolder, int position, Object childListItem) {
        ImportObject importObject = (ImportObject) childListItem;
        // Hyphens become en dashes, so "3:16-18" shows as "3:16–18". The add button later reads
        // this displayed text, not the raw reference.
        final String text_ref = importObject.getReference().replace("-", "–");
        childViewHolder.text_book.setText(text_ref);
        childViewHolder.text_body.setText(importObject.getBody());
    }
}
