/*
 * Holds one imported verse row. Its add icon opens AddVerseActivity, marking the verse as an
 * import and passing its reference and body as extras.
 */
package customadapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.cybetia.bibleme.AddVerseActivity;
import com.cybetia.bibleme.R;

class ImportVerseViewHolder extends ChildViewHolder {
    public final TextView text_book;
    public final TextView text_body;
    private final ImageView ic_add;

    public ImportVerseViewHolder(View itemView) {
        super(itemView);
        text_book = itemView.findViewById(R.id.import_book);
        text_body = itemView.findViewById(R.id.import_body);
        ic_add = itemView.findViewById(R.id.import_add);
        // Opens the add-verse screen prefilled with this verse
        ic_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, AddVerseActivity.class);
                intent.putExtra("IMPORT_VERSE", true);
                intent.putExtra("IMPORT_REFERENCE", text_book.getText().toString());
                intent.putExtra("IMPORT_BODY", text_body.getText().toString());
                context.startActivity(intent);
            }
        });
    }
}
