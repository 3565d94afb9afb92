/*
 * Binds verses to rows showing the reference, body, review interval, translation, favorite mark
 * and first tag, and handles taps on them. A tap opens EditVerseActivity for that verse, unless an
 * action mode is active; then it toggles selection the way a long press does. Selection lives in
 * isLongPressedMap, which drives row highlighting in onBindViewHolder, the action mode title and
 * whether the review action is shown. filter narrows the shown list in place against a backup
 * taken on its first call.
 */
package customadapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.EditVerseActivity;
import com.cybetia.bibleme.R;

import customclasses.BibleBook;
import customclasses.MiscMethods;
import customclasses.ThemeUtils;

import databases.DataSourceElse;

import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main verse list with text filtering and multi-select. A long press starts an action mode.
 * isLongPressedMap maps each selected verse id to its adapter position at the moment it was
 * selected.
 */
public class TabOneRecycler extends RecyclerView.Adapter<TabOneRecycler.ViewHolder> {
    private List<VerseObject> mVerses;
    private Context mContext;
    /**
     * Backup of the full list, filled on the first filter call and reused as the source for every
     * later filter.
     */
    private List<VerseObject> mVersesCopy;
    private BibleBook bBook;
    private HashMap<Long, Integer> isLongPressedMap;
    /**
     * Non-null while the contextual action bar is active. onClick uses this to choose between
     * opening the editor and toggling selection.
     */
    private ActionMode actionMode;
    private int highlightColor, backgroundColor;
    private SharedPreferences preferences;

    /**
     * Keeps the caller's list itself without copying, so filter clears and refills that same list.
     */
    public TabOneRecycler(Context mContext, List<VerseObject> items) {
        this.mContext = mContext;
        this.mVerses = items;
        isLongPressedMap = new HashMap<>();
        bBook = new BibleBook(mContext, BibleBook.GET_BOOK);
        //Initialize shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);

        backgroundColor = ThemeUtils.getAttributeColor(mContext, R.attr.backgroundColor);
        highlightColor = ThemeUtils.getAttributeColor(mContext, R.attr.colorAccent);
    }

    List<VerseObject> getmVerses() {
        return mVerses;
    }

    HashMap<Long, Integer> getIsLongPressedMap() {
        return isLongPressedMap;
    }

    /**
     * Sets the title to the selected count followed by a localized label. Shows the review action
     * only when at most one verse is selected. Must be called while actionMode is set; a missing
     * menu or menu item is absorbed by the catch.
     */
    void updateActionBarTitle() {
        final String actionBarText = isLongPressedMap.size() + " " + mContext.getString(R.string.verse_1_action_mode_title_count);
        actionMode.setTitle(actionBarText);

        try {
            MenuItem item = actionMode.getMenu().findItem(R.id.verse_actionstate_review);
            if (isLongPressedMap.size() > 1) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }

        } catch (NullPointerException e) {
            //Do nothing
        }
    }

    public void disableActionBar() {
        setActionBarState(false);
    }

    /**
     * True starts the support action mode with a VerseActivityActionMode callback, which requires
     * mContext to be an AppCompatActivity. False finishes any running mode and does nothing when
     * none exists.
     */
    private void setActionBarState(boolean isActivated) {
        if (isActivated) {
            VerseActivityActionMode actionModeCallback = new VerseActivityActionMode(mContext, this, VerseActivityActionMode.MODE_TAB_ONE);

            // Start the contextual action bar
            actionMode = ((AppCompatActivity) this.mContext).startSupportActionMode(actionModeCallback);
        } else if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Clears the action mode reference so later taps open the editor again.
     */
    void nullifyActionMode() {
        actionMode = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.verse_lv_1, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        VerseObject verseObject = mVerses.get(position);

        // Highlighting is decided by verse id, not position, so a selected verse stays highlighted
        // when filtering moves it.
        if (isLongPressedMap.containsKey(verseObject.getId())) {
            holder.itemView.setBackgroundColor(highlightColor);
        } else {
            holder.itemView.setBackgroundColor(backgroundColor);
        }

        String nReference = bBook.getBook(verseObject.getBook()) + " "
                + verseObject.getChapter() + ":" + verseObject.getVfrom();
        if (verseObject.getVto() != verseObject.getVfrom()) {
            nReference = nReference + "–" + verseObject.getVto();
        }
        String intervalText;
        int interval = verseObject.getInterval();
        // Weeks are tested before months. 14 gives 2 weeks, 60 gives 2 months and 10 gives 10
        // days. 210, divisible by both, shows as 30 weeks, and 0 counts as weeks.
        if (interval % 7 == 0) {
            interval = interval / 7;
            intervalText = interval + MiscMethods.formatPlural(" " + mContext.getString(R.string.verse_week), interval);
        } else if (interval % 30 == 0) {
            interval = interval / 30;
            intervalText = interval + MiscMethods.formatPlural(" " + mContext.getString(R.string.verse_month), interval);
        } else {
            intervalText = interval + MiscMethods.formatPlural(" " + mContext.getString(R.string.verse_day), interval);
        }

        holder.text_book.setText(nReference);

        // References of verses known fewer than three times are shown in red, and all others in
        // white.
        if (verseObject.getKnowCount() < 3) {
            holder.text_book.setTextColor(ContextCompat.getColor(mContext, R.color.holo_red));
        } else {
            holder.text_book.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }

        holder.text_body.setText(verseObject.getBody());
        holder.text_review_freq.setText(intervalText);
        holder.text_version.setText(verseObject.getTranslation());

        holder.ic_favorite.setVisibility(verseObject.isFavorite() ? View.VISIBLE : View.GONE);

        final String nTag1 = verseObject.getTag1();
        // The tag pill takes its fill from the color stored for the tag and gets a contrasting
        // text color. The else branch hides the pill, which matters because a holder may be reused
        // from a row that had a tag.
        if (!TextUtils.isEmpty(nTag1)) {
            DataSourceElse dataSourceElse = new DataSourceElse(mContext);
            String hexColor = dataSourceElse.loadColor(nTag1);
            dataSourceElse.close();
            int intColor = Color.parseColor(hexColor);

            holder.tag_1.setBackgroundResource(R.drawable.tag_round_corner);
            GradientDrawable bgShape = (GradientDrawable) holder.tag_1.getBackground();
            bgShape.setColor(intColor);
            holder.tag_1.setText(nTag1.toUpperCase());
            holder.tag_1.setTextColor(MiscMethods.getBestTextColor(intColor));

            holder.tag_1.setVisibility(View.VISIBLE);
        } else {
            holder.tag_1.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first call takes the snapshot, so verses added to mVerses after filtering started
     * are not in the backup.
     */
    private void setmVersesCopy() {
        if (mVersesCopy == null) {
            // add all items in the current list to the backup
            mVersesCopy = new ArrayList<>();
            mVersesCopy.addAll(mVerses);
        }
    }

    /**
     * An empty query restores the full backup. Any other query keeps the verses whose getTbook
     * text or body contains it, ignoring case, so "JOHN" matches "John".
     */
    public void filter(String nText) {
        setmVersesCopy();
        mVerses.clear();
        if (nText.isEmpty()) {
            mVerses.addAll(mVersesCopy);
        } else {
            nText = nText.toLowerCase();
            for (VerseObject item : mVersesCopy) {
                if (item.getTbook().toLowerCase().contains(nText) ||
                        item.getBody().toLowerCase().contains(nText)) {
                    mVerses.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mVerses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final TextView text_book;
        public final TextView text_body;
        public final TextView text_review_freq;
        public final TextView tag_1;
        public final TextView text_version;
        public final View body;
        public final View ic_favorite;

        public ViewHolder(View itemView) {
            super(itemView);

            body = itemView.findViewById(R.id.lv1_body);
            text_book = itemView.findViewById(R.id.verse_book);
            text_body = itemView.findViewById(R.id.verse_body);
            text_review_freq = itemView.findViewById(R.id.verse_interval);
            ic_favorite = itemView.findViewById(R.id.verse_ic_favorite);
            tag_1 = itemView.findViewById(R.id.verse_tag1);
            text_version = itemView.findViewById(R.id.verse_tag_version);

            // This only switches the translation on; when the preference is false, the layout's
            // own visibility stays.
            if (preferences.getBoolean("PREF_SHOW_TRANSLATION", true)) {
                text_version.setVisibility(View.VISIBLE);
            }

            // The listeners are attached once per holder and resolve the row through
            // getAdapterPosition when they fire.
            body.setOnClickListener(this);
            body.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Outside action mode a tap opens the editor with the verse id. NO_POSITION means the
            // holder has no current row, so the tap is ignored.
            if (actionMode == null) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                VerseObject verseObject = mVerses.get(position);

                Intent intent = new Intent(mContext, EditVerseActivity.class);
                intent.putExtra("ID", verseObject.getId());

                mContext.startActivity(intent);
            } else {
                //toggle selection while in action mode
                onLongClick(v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return true;
            VerseObject verseObject = mVerses.get(position);

            // The action mode is started before the toggle when nothing is selected, so the first
            // long press both opens it and selects the verse.
            if (isLongPressedMap.size() == 0) {
                setActionBarState(true);
            }

            if (isLongPressedMap.containsKey(verseObject.getId())) {
                isLongPressedMap.remove(verseObject.getId());
                v.setBackgroundColor(backgroundColor);
            } else {
                // The stored position is the one at selection time and is not updated when the
                // list is later filtered.
                isLongPressedMap.put(verseObject.getId(), position);
                v.setBackgroundColor(highlightColor);
            }

            // Deselecting the last verse finishes the action mode; otherwise the count in the
            // title is refreshed.
            if (isLongPressedMap.size() == 0) {
                setActionBarState(false);
            } else {
                //change actionbar title
                updateActionBarTitle();
            }

            return true;
        }
    }
}
