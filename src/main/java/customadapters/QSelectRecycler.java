/*
 * Shows verses with checkboxes for choosing which ones go into flashcards or the quiz, and tracks
 * which rows the user changed. The constructor checks a row when the verse's third tag contains
 * the letter for the chosen mode, and it keeps a copy of those starting values. Row clicks and
 * setmCheckBoxes update the current values and the touched set. The caller reads the touched set
 * with getTouchedSet and can compare selections over time with getDataHash.
 */
package customadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.QSelectActivity;
import com.cybetia.bibleme.R;

import customclasses.BibleBook;
import customclasses.MiscMethods;

import databases.DataSourceElse;

import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class QSelectRecycler extends RecyclerView.Adapter<QSelectRecycler.ViewHolder> {
    public static final String FLASHCARD_ON = "B";
    public static final String FLASHCARD_OFF = "A";
    public static final String QUIZ_ON = "Z";
    public static final String QUIZ_OFF = "Y";
    /**
     * Holds the indices whose current check differs from originalValues. A click toggles
     * membership, so clicking a row twice leaves it out again.
     */
    private HashSet<Integer> touchedSet;
    private List<VerseObject> mVerses;
    private Context mContext;
    private BibleBook bBook;
    /**
     * Current check state for each verse position, parallel to mVerses; originalValues is the
     * snapshot taken when the adapter was built.
     */
    private List<Boolean> mCheckValues;
    private List<Boolean> originalValues;

    public QSelectRecycler(Context mContext, List<VerseObject> mVerses, int whichActivity) {
        this.mContext = mContext;
        this.mVerses = mVerses;
        touchedSet = new HashSet<>();
        String querystring;
        // Any activity code other than FLASHCARD is treated as the quiz.
        switch (whichActivity) {
            case QSelectActivity.FLASHCARD:
                querystring = FLASHCARD_ON;
                break;
            case QSelectActivity.QUIZ:
                querystring = QUIZ_ON;
                break;
            default:
                querystring = QUIZ_ON;
                break;
        }


        mCheckValues = new ArrayList<>();
        for (int i = 0; i < mVerses.size(); i++) {
            String tag = mVerses.get(i).getTag3();
            // A null tag means unchecked. A tag such as "BZ" would be checked for both flashcards
            // and the quiz.
            boolean checked = (tag != null && tag.contains(querystring));
            mCheckValues.add(checked);
        }
        originalValues = new ArrayList<>(mCheckValues);

        bBook = new BibleBook(mContext, BibleBook.GET_BOOK);
    }

    @Override
    public QSelectRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.qselect_lv_list, parent, false);
        final ViewHolder vh = new ViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because holders are reused for different
                // rows.
                int index = vh.getAdapterPosition();
                // The checkbox is set from mCheckValues, not the other way round, so the list
                // stays the source of truth when rows rebind.
                boolean newState = !mCheckValues.get(index);
                vh.checkBox.setChecked(newState);
                mCheckValues.set(index, newState);
                if (touchedSet.contains(index)) {
                    touchedSet.remove(index);
                } else {
                    touchedSet.add(index);
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(final QSelectRecycler.ViewHolder holder, final int position) {
        VerseObject verseObject = mVerses.get(position);

        final String book = bBook.getBook(verseObject.getBook());
        final int chapter = verseObject.getChapter();
        final int vFrom = verseObject.getVfrom();
        final int vTo = verseObject.getVto();

        // Builds "Book 3:16", and appends "–18" only when vTo differs from vFrom.
        String text_reference = book + " " + chapter + ":" + vFrom;
        if (vTo != vFrom) {
            text_reference = text_reference + "–" + vTo;
        }
        holder.textBook.setText(text_reference);
        holder.textBody.setText(verseObject.getBody());
        holder.checkBox.setChecked(mCheckValues.get(position));

        final String tag1 = verseObject.getTag1();
        // A row with a first tag shows it as a pill filled with the stored tag color and given a
        // contrasting text color. The database is opened and closed on every bind.
        if (!TextUtils.isEmpty(tag1)) {
            DataSourceElse dataSourceElse = new DataSourceElse(mContext);
            String hexColor = dataSourceElse.loadColor(tag1);
            dataSourceElse.close();
            int intColor = Color.parseColor(hexColor);

            holder.tag.setBackgroundResource(R.drawable.tag_round_corner);
            GradientDrawable bgShape = (GradientDrawable) holder.tag.getBackground();
            bgShape.setColor(intColor);

            holder.tag.setText(tag1.toUpperCase());
            holder.tag.setTextColor(MiscMethods.getBestTextColor(intColor));
            holder.tag.setVisibility(View.VISIBLE);
        } else {
            holder.tag.setVisibility(View.GONE);
        }


    }

    /**
     * Checks or unchecks every row and rebuilds touchedSet as the rows whose new value differs
     * from their original. Rows already at the target value whose original matches are skipped and
     * not redrawn. Example: original [true,false] and current [false,false] with on=true give
     * [true,true] and touchedSet {1}.
     */
    public void setmCheckBoxes(boolean on) {
        touchedSet = new HashSet<>();
        for (int i = 0; i < mVerses.size(); i++) {
            if (on) {
                if (!mCheckValues.get(i) || !originalValues.get(i)) {
                    mCheckValues.set(i, true);
                    if (!originalValues.get(i)) {
                        touchedSet.add(i);
                    }
                    notifyItemChanged(i);
                }
            } else {
                if (mCheckValues.get(i) || originalValues.get(i)) {
                    mCheckValues.set(i, false);
                    if (originalValues.get(i)) {
                        touchedSet.add(i);
                    }
                    notifyItemChanged(i);
                }
            }
        }
    }

    public HashSet<Integer> getTouchedSet() {
        return touchedSet;
    }

    /**
     * Equal check lists give equal values, so a changed value means the selection changed.
     */
    public int getDataHash() {
        return mCheckValues.hashCode();
    }

    @Override
    public int getItemCount() {
        return mVerses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textBook;
        public final TextView textBody;
        public final View wholeView;
        public final TextView tag;
        public final CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);

            textBook = itemView.findViewById(R.id.qselect_book);
            textBody = itemView.findViewById(R.id.qselect_body);
            tag = itemView.findViewById(R.id.qselect_tag);
            wholeView = itemView.findViewById(R.id.qselect_whole);
            checkBox = itemView.findViewById(R.id.qselect_checkbox);
        }
    }
}
