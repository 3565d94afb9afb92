/*
 * Drives the contextual action bar shown while verses in a list are selected. It inflates one of
 * two menus depending on the tab mode and routes menu taps to handlers for delete, archive or
 * unarchive, set interval, set tag, review and select all. Every handler works on the recycler's
 * selection map, which maps each selected verse id to its adapter position, and on the recycler's
 * verse list. A confirming dialog writes the change through a verse data source, updates the list
 * and the adapter per item, may cancel and re-arm today's review alarms, and then finishes the
 * action mode. Delete, archive and interval also re-run the activity's onResume after a delay so
 * the screen reloads once the row animations have played.
 */
package customadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.cybetia.bibleme.R;
import com.cybetia.bibleme.ReviewActivity;
import com.cybetia.bibleme.VerseActivity;

import customclasses.RelativeTimeString;
import customclasses.ThemeUtils;

import databases.DataSourceElse;
import databases.DataSourceVerse;

import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zensavik.NotificationAlarmService;

/**
 * Callback for the action mode that the recycler starts; it keeps no selection of its own and
 * always reads and clears the recycler's map.
 */
public class VerseActivityActionMode implements ActionMode.Callback{

    private Context context;
    private TabOneRecycler parentRecycler;
    private int tabMode;
    /**
     * Set just before a dialog finishes the mode after it has already notified the adapter item by
     * item, so onDestroyActionMode skips a full notifyDataSetChanged that would replace those
     * per-item updates.
     */
    private boolean isActionAnimating;
    /**
     * Delay in milliseconds before the activity is refreshed after an interval change; the delete
     * and archive paths, which remove rows, use the longer delay below.
     */
    private static final long WAIT_ANIMATION_CHANGE = 500;
    private static final long WAIT_ANIMATION_DELETE = 650;
    /**
     * Selects the tab-one menu with its archive item; any other mode value gets the tab-two menu.
     */
    public static final int MODE_TAB_ONE = 0;

    /**
     * The context must be a VerseActivity, because refreshParentActivity casts it to one.
     */
    public VerseActivityActionMode(Context context, TabOneRecycler parentRecycler, int tabMode) {
        this.context = context;
        this.parentRecycler = parentRecycler;
        this.tabMode = tabMode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = actionMode.getMenuInflater();
        if (tabMode == MODE_TAB_ONE) {
            inflater.inflate(R.menu.tab_1_action_menu, menu);
            // The first verse in the list, not the selection, decides whether the item reads
            // archive or unarchive, so the list must not be empty when the mode starts.
            if (!parentRecycler.getmVerses().get(0).isArchived()) {
                menu.findItem(R.id.verse_actionstate_archive).setTitle(R.string.verse_1_action_mode_archive_title);
            } else {
                menu.findItem(R.id.verse_actionstate_archive).setTitle(R.string.verse_1_action_mode_unarchive_title);
            }
        } else {
            inflater.inflate(R.menu.tab_2_action_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu was not changed, so it is never rebuilt here after
        // creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Ids that are in neither menu fall through, and the click is still reported as handled.
        switch (menuItem.getItemId()) {
            case R.id.verse_actionstate_delete:
                showDeleteDialog(actionMode);
                break;
            case R.id.verse_actionstate_archive:
                showArchiveDialog(actionMode);
                break;
            case R.id.verse_actionstate_set_interval:
                showIntervalDialog(actionMode);
                break;
            case R.id.verse_actionstate_set_tag:
                showTagDialog(actionMode);
                break;
            case R.id.verse_actionstate_review:
                startReview(actionMode);
                break;
            case R.id.verse_actionstate_select_all:
                selectAll();
                break;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The size is read before clearing, so a full rebind happens only when something was still
        // selected and no dialog had already animated the rows.
        int amount = parentRecycler.getIsLongPressedMap().size();
        parentRecycler.getIsLongPressedMap().clear();
        if (!isActionAnimating && amount > 0) {
            parentRecycler.notifyDataSetChanged();
        }

        // Lets the recycler drop its reference so that the next long press can start a new action
        // mode.
        parentRecycler.nullifyActionMode();
    }

    /**
     * Marks every verse as selected by storing its id with its current index; ids already in the
     * map are overwritten with the same index, so the map never holds one id twice.
     */
    private void selectAll() {
        HashMap<Long, Integer> isLongPressedMap = parentRecycler.getIsLongPressedMap();
        List<VerseObject> verseList = parentRecycler.getmVerses();
        for (int i = 0; i < verseList.size(); i++) {
            isLongPressedMap.put(verseList.get(i).getId(), i);
        }

        parentRecycler.updateActionBarTitle();
        parentRecycler.notifyDataSetChanged();
    }

    /**
     * Opens the review screen for one verse only: the first key the map's iterator returns, in
     * HashMap order, which is not the order of selection.
     */
    private void startReview(final ActionMode actionMode) {
        HashMap<Long, Integer> isLongPressedMap = parentRecycler.getIsLongPressedMap();
        Set<Long> mapSet = isLongPressedMap.keySet();
        Iterator<Long> verseIdsIter = mapSet.iterator();
        Long verseId = verseIdsIter.next();
        Intent intent = new Intent(context, ReviewActivity.class);
        intent.putExtra("ID", verseId);

        // Finishing first runs onDestroyActionMode, which clears the selection before the new
        // activity starts.
        actionMode.finish();

        context.startActivity(intent);
    }

    private void showTagDialog(final ActionMode actionMode) {
        DataSourceElse dataSourceElse = new DataSourceElse(context);
        List<TagObject> tagList = dataSourceElse.loadTags();
        dataSourceElse.close();
        List<CharSequence> tagsListCS = new ArrayList<>();
        // Entry 0 is the "none" choice, and it is the one checked when the dialog opens.
        tagsListCS.add(context.getString(R.string.add_verse_tag_none));
        for (int i = 0; i < tagList.size(); i++) {
            TagObject tagObject = tagList.get(i);
            // The stored color is cut after its first three characters and prefixed with '#', so a
            // value like "#FF336699" becomes "#336699" and the font tag gets an RGB color without
            // the alpha pair.
            String colorNoAlpha = "#" + tagObject.getColor().substring(3);
            // The overload that takes a flag exists from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tagsListCS.add(Html.fromHtml("<font color=\"" + colorNoAlpha + "\">" + tagObject.getName() + "</font>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                tagsListCS.add(Html.fromHtml("<font color=\"" + colorNoAlpha + "\">" + tagObject.getName() + "</font>"));
            }
        }

        final CharSequence[] tags = tagsListCS.toArray(new CharSequence[tagsListCS.size()]);


        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(R.string.add_verse_tag_choose)
                .setSingleChoiceItems(tags, 0, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // The single-choice listener is null, so the choice is read from the
                        // list's checked position only when the user confirms.
                        ListView lw = ((AlertDialog) dialog).getListView();
                        Object checkedItem = lw.getAdapter().getItem(lw.getCheckedItemPosition());

                        // toString on the styled text drops the color markup and leaves the plain
                        // tag name, which is compared with the "none" label and then stored.
                        String tag = checkedItem.toString();

                        if (tag.equals(context.getString(R.string.add_verse_tag_none))) {
                            tag = null;
                        }
                        // The loop runs over a copy because entries are removed from the live map
                        // inside it; removing from the map being iterated would throw
                        // ConcurrentModificationException.
                        HashMap<Long, Integer> isLongPressedMap = new HashMap<>(parentRecycler.getIsLongPressedMap());
                        DataSourceVerse dsVerse = new DataSourceVerse(context);
                        for (Map.Entry<Long, Integer> entry : isLongPressedMap.entrySet()) {
                            dsVerse.updateTag(entry.getKey(), tag);
                            // The stored position indexes the verse list directly, so positions in
                            // the map must still match the list.
                            parentRecycler.getmVerses().get(entry.getValue()).setTag1(tag);
                            parentRecycler.getIsLongPressedMap().remove(entry.getKey());
                            parentRecycler.notifyItemChanged(entry.getValue());
                        }

                        dsVerse.close();

                        isActionAnimating = true;
                        actionMode.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Inverts id-to-position into position-to-id so the delete and archive loops can look up an id
     * by its row; if two ids ever shared one position, only one of them would survive.
     */
    private static HashMap<Integer, Long> swapIsLongPressed(HashMap<Long, Integer> map) {
        HashMap<Integer, Long> newHashMap = new HashMap<>();
        for (Map.Entry<Long, Integer> entry : map.entrySet()) {
            newHashMap.put(entry.getValue(), entry.getKey());
        }

        return newHashMap;
    }

    private void showArchiveDialog(final ActionMode actionMode) {
        // Every selected verse is set to the opposite of the first list verse's archived state.
        final boolean isArchived = parentRecycler.getmVerses().get(0).isArchived();
        int title;
        if (isArchived) {
            title = R.string.verse_1_action_mode_action_confirm_unarchive;
        } else {
            title = R.string.verse_1_action_mode_action_confirm_archive;
        }

        new AlertDialog.Builder(context, ThemeUtils.getSystemDialogThemeId(context))
                .setMessage(title)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Positions are handled from highest to lowest so that removing a row does
                        // not shift rows still waiting: with 2 and 5 selected, removing 5 first
                        // leaves 2 in place, while removing 2 first would move the old row 5 to
                        // index 4.
                        List<Integer> arrangedIsLong = new ArrayList<>(parentRecycler.getIsLongPressedMap().values());
                        Collections.sort(arrangedIsLong);
                        Collections.reverse(arrangedIsLong);
                        HashMap<Integer, Long> isLongPressedMapNew = swapIsLongPressed(parentRecycler.getIsLongPressedMap());

                        boolean needsAlarmRestart = false;

                        DataSourceVerse dsVerse = new DataSourceVerse(context);
                        for (int position : arrangedIsLong) {

                            Long verseId = isLongPressedMapNew.get(position);
                            if (verseId == null) {
                                break;
                            }

                            dsVerse.updateArchived(verseId, !isArchived);

                            // Only verses due between now and midnight take part in today's
                            // alarms; archiving such a verse cancels its alarm, and in both
                            // directions the flag makes startAlarm run once after the loop.
                            if (RelativeTimeString.isTimeBetweenNowAndMidnight(parentRecycler.getmVerses().get(position).getDateReview())) {
                                needsAlarmRestart = true;
                                if (!isArchived) {
                                    NotificationAlarmService.cancelOneAlarm(context, verseId);
                                }
                            }

                            // The row is taken out of the list before notifyItemRemoved so that
                            // the adapter's item count already matches the notification.
                            parentRecycler.getmVerses().remove(position);
                            parentRecycler.notifyItemRemoved(position);
                        }

                        dsVerse.close();
                        if (needsAlarmRestart) {
                            NotificationAlarmService.startAlarm(context, false);
                        }

                        isActionAnimating = true;
                        actionMode.finish();

                        refreshParentActivity(WAIT_ANIMATION_DELETE);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void showIntervalDialog(final ActionMode actionMode) {
        View view = View.inflate(context, R.layout.action_mode_interval, null);

        final EditText verseIntervalET = view.findViewById(R.id.action_mode_interval_verse_interval);
        final ImageView verseIntervalLock = view.findViewById(R.id.action_mode_interval_verse_interval_lock);
        final ImageView verseIntervalUnlock = view.findViewById(R.id.action_mode_interval_verse_interval_unlock);
        verseIntervalLock.setColorFilter(ThemeUtils.getAttributeColor(context, R.attr.dialogTextColor));
        verseIntervalUnlock.setColorFilter(ThemeUtils.getAttributeColor(context, R.attr.dialogTextColor));

        View.OnClickListener lockUnlockListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lock and unlock icons always switch together, so exactly one is visible, and
                // the visible one decides the locked flag passed to the database.
                verseIntervalLock.setVisibility(verseIntervalLock.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                verseIntervalUnlock.setVisibility(verseIntervalUnlock.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };

        verseIntervalLock.setOnClickListener(lockUnlockListener);
        verseIntervalUnlock.setOnClickListener(lockUnlockListener);

        final Spinner intervalSpinner = view.findViewById(R.id.action_mode_interval_verse_interval_spinner);
        ThemedSpinnerAdapter spinnerAdapter = new ThemedSpinnerAdapter(context, R.layout.themed_spinner,
                context.getResources().getStringArray(R.array.review_lengths));
        intervalSpinner.getBackground().setColorFilter(ThemeUtils.getAttributeColor(context, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
        intervalSpinner.setAdapter(spinnerAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtils.getSystemDialogThemeId(context));
        builder.setTitle(R.string.verse_1_action_mode_set_interval_dialog_title)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        boolean locked = verseIntervalLock.getVisibility() == View.VISIBLE;

                        int verseInterval;
                        // An empty field counts as 0, which skips every update in the loop below.
                        if (verseIntervalET.getText().toString().length() > 0) {
                            verseInterval = Integer.parseInt(verseIntervalET.getText().toString());
                        } else {
                            verseInterval = 0;
                        }

                        // Converts the value to days by comparing the lowercased spinner text with
                        // the unit strings: weeks are multiplied by 7, months by 30, and anything
                        // else stays in days, so 2 months gives 60.
                        String intervalTypeText = intervalSpinner.getSelectedItem().toString().toLowerCase();
                        if (intervalTypeText.equals(context.getString(R.string.add_verse_weeks))) {
                            verseInterval *= 7;
                        } else if (intervalTypeText.equals(context.getString(R.string.add_verse_months))) {
                            verseInterval *= 30;
                        }

                        boolean needsAlarmRestart = false;

                        HashMap<Long, Integer> isLongPressedMap = new HashMap<>(parentRecycler.getIsLongPressedMap());

                        DataSourceVerse dsVerse = new DataSourceVerse(context);
                        for (Map.Entry<Long, Integer> entry : isLongPressedMap.entrySet()) {
                            // With a value of 0 or less, no verse is changed and the selection is
                            // only cleared when the mode finishes.
                            if (verseInterval > 0) {
                                long verseId = entry.getKey();
                                int adapterPosition = entry.getValue();
                                VerseObject verse = parentRecycler.getmVerses().get(adapterPosition);
                                long oldDateReview = verse.getDateReview();
                                // The due date moves by the difference between the new and old
                                // interval: a verse with interval 10 due on day X and set to 14
                                // becomes due on day X+4, and set to 7 it becomes due on day X-3.
                                int duration = verseInterval - verse.getInterval();
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(verse.getDateReview());
                                c.add(Calendar.DAY_OF_YEAR, duration);
                                verse.setDateReview(c.getTimeInMillis());
                                verse.setInterval(verseInterval);

                                // An old due time today means an alarm is already armed, so it is
                                // cancelled; a new due time today only needs the restart after the
                                // loop.
                                if (RelativeTimeString.isTimeBetweenNowAndMidnight(oldDateReview)) {
                                    needsAlarmRestart = true;
                                    NotificationAlarmService.cancelOneAlarm(context, verseId);
                                }
                                if (RelativeTimeString.isTimeBetweenNowAndMidnight(c.getTimeInMillis())) {
                                    needsAlarmRestart = true;
                                }

                                // A stored due time of 0 or less is written back unchanged, so
                                // only verses with a real due date get the shifted time in the
                                // database, while the object in the list already holds the shifted
                                // date.
                                long newDueTime = oldDateReview > 0 ? c.getTimeInMillis() : oldDateReview;
                                dsVerse.updateIntervalAndDueTime(verseId, verseInterval, newDueTime, locked);
                                // Removing the id from the live map clears this verse's selection;
                                // the loop itself reads from the copy.
                                parentRecycler.getIsLongPressedMap().remove(verseId);
                                parentRecycler.notifyItemChanged(adapterPosition);
                            }
                        }

                        dsVerse.close();
                        if (needsAlarmRestart) {
                            NotificationAlarmService.startAlarm(context, false);
                        }

                        isActionAnimating = true;
                        actionMode.finish();
                        refreshParentActivity(WAIT_ANIMATION_CHANGE);
                    }
                })
                .setNegativeButton(android.R.string.no, null);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Shows the keyboard together with the dialog so that, after requestFocus below, the
        // number can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        verseIntervalET.requestFocus();
    }

    private void showDeleteDialog(final ActionMode actionMode) {
        new AlertDialog.Builder(context, ThemeUtils.getSystemDialogThemeId(context))
                .setMessage(R.string.verse_1_action_mode_action_confirm_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        List<Integer> arrangedIsLong = new ArrayList<>(parentRecycler.getIsLongPressedMap().values());
                        Collections.sort(arrangedIsLong);
                        Collections.reverse(arrangedIsLong);
                        HashMap<Integer, Long> isLongPressedMapNew = swapIsLongPressed(parentRecycler.getIsLongPressedMap());

                        boolean needsAlarmRestart = false;

                        DataSourceVerse dsVerse = new DataSourceVerse(context);
                        for (int position : arrangedIsLong) {

                            Long verseId = isLongPressedMapNew.get(position);
                            if (verseId == null) {
                                break;
                            }

                            dsVerse.deleteVerse(verseId);

                            // The due date is read before the row is removed, because that list
                            // entry is gone afterwards.
                            if (RelativeTimeString.isTimeBetweenNowAndMidnight(parentRecycler.getmVerses().get(position).getDateReview())) {
                                needsAlarmRestart = true;
                                NotificationAlarmService.cancelOneAlarm(context, verseId);
                            }

                            parentRecycler.getmVerses().remove(position);
                            parentRecycler.notifyItemRemoved(position);
                        }

                        dsVerse.close();
                        if (needsAlarmRestart) {
                            NotificationAlarmService.startAlarm(context, false);
                        }

                        isActionAnimating = true;
                        actionMode.finish();

                        // Waits the longer delay because rows were removed, not just redrawn.
                        refreshParentActivity(WAIT_ANIMATION_DELETE);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Posts a direct call to the activity's onResume after the delay so that the data reloads
     * after the row animations; the Handler is bound to the looper of the thread that creates it,
     * here the thread running the dialog click.
     */
    private void refreshParentActivity(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((VerseActivity) context).onResume();
            }
        }, delay);
    }
}
