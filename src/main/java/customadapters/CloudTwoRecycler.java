/*
 * Shows the verses of one cloud group, each row with a reference, a body and a dropdown that opens
 * a four-item options menu: copy into the user's own verses, edit, delete or show info. Edit and
 * delete go to the server through CloudSQLHelper first, and only after it reports success are they
 * written to the local DataSourceCloud; the in-memory list is changed afterwards in onPostExecute.
 * setParentId should be called before any edit, since edits stamp the group's edit time under that
 * id, and setMenu supplies the menu handed to each AsyncCloudSQL task.
 */
package customadapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.AddVerseActivity;
import com.cybetia.bibleme.R;

import customclasses.CloudVerseDialog;

import databases.CloudSQLHelper;
import databases.DataSourceCloud;

import dataobjects.CloudObject;

import talraria.AsyncCloudSQL;

import java.util.List;

public class CloudTwoRecycler extends RecyclerView.Adapter<CloudTwoRecycler.ViewHolder> {
    private Context context;
    /**
     * Handed to every AsyncCloudSQL task; null until setMenu is called.
     */
    private Menu menu;
    private List<CloudObject> mList;
    /**
     * Group id whose edit time is refreshed on each successful verse edit; 0 until setParentId is
     * called.
     */
    private long parentId;

    public CloudTwoRecycler(Context context, List<CloudObject> objects) {
        this.context = context;
        mList = objects;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_lv_list, parent, false);
        // Every verse row uses the same layout; viewType is ignored.
        return  new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CloudObject cloudObject = mList.get(position);

        // Hyphens become en dashes and each space followed by zeros collapses to a single space,
        // so "Genesis 001:1-03" shows as "Genesis 1:1–03".
        holder.textBook.setText(cloudObject.getReference().replace("-", "\u2013").replaceAll(" 0+", " "));
        holder.textBody.setText(cloudObject.getBody());

        // Listeners are reattached on each bind so they capture this row's CloudObject.
        attachChildButtons(holder, cloudObject);
    }

    private void attachChildButtons(final ViewHolder holder, final CloudObject cloudObject) {
        holder.icDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu positions 0 to 3 match the which values handled below, so this order
                // and the branches must change together.
                final CharSequence[] options = {context.getString(R.string.cloud_activity_add_to_my),
                        context.getString(R.string.cloud_activity_edit),
                        context.getString(R.string.cloud_activity_delete),
                        context.getString(R.string.cloud_activity_show_info)};
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                builder.setTitle(R.string.cloud_activity_verse_options);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent addIntent = new Intent(context, AddVerseActivity.class);
                            addIntent.putExtra("IMPORT_VERSE", true);
                            // Reference and body are read from the row's text, so the imported
                            // reference is the displayed form, with en dashes and without leading
                            // zeros.
                            addIntent.putExtra("IMPORT_REFERENCE", holder.textBook.getText().toString());
                            addIntent.putExtra("IMPORT_BODY", holder.textBody.getText().toString());
                            context.startActivity(addIntent);
                        } else if (which == 1) {
                            final CloudVerseDialog builder = new CloudVerseDialog(context, R.style.AlertDialogCustom, CloudVerseDialog.MODE_EDIT);
                            // The en dash is turned back into a hyphen, but leading zeros removed
                            // for display stay removed.
                            builder.setTextReference(holder.textBook.getText().toString().replace("\u2013", "-"));
                            builder.setTextBody(cloudObject.getBody());
                            builder.setTextComment(cloudObject.getComment());
                            AlertDialog editDialog = builder.create();

                            // The positive button gets its listener once the dialog is shown so a
                            // click can keep it open; it is dismissed only when the input passes
                            // the check.
                            editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(final DialogInterface dialog) {
                                    Button positiveButton = ((AlertDialog) dialog).getButton (AlertDialog.BUTTON_POSITIVE);
                                    positiveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String reference = builder.getTextReference();
                                            String body = builder.getTextBody();
                                            String comment = builder.getTextComment();
                                            // isFormatted yields a book number; any value above 0
                                            // counts as a valid reference and is passed on as the
                                            // verse's book.
                                            int book = builder.isFormatted();

                                            if (book > 0) {
                                                String[] values = new String[]{reference, body, comment};
                                                editCloudVerse(holder, book, values);
                                                dialog.dismiss();
                                            } else {
                                                // On invalid input the body field is replaced with
                                                // the reference-format message and the dialog stays
                                                // open.
                                                builder.setTextBody(R.string.reference_format);
                                            }
                                        }
                                    });
                                }
                            });
                            // Touching outside cannot discard the edit, and the soft keyboard is
                            // asked to show with the dialog.
                            editDialog.setCanceledOnTouchOutside(false);
                            editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            editDialog.show();
                        } else if (which == 2) {
                            // Deletion asks for confirmation; the negative button has no listener
                            // and just closes the dialog.
                            new AlertDialog.Builder(context, R.style.AlertDialogCustom).setMessage(R.string.cloud_activity_confirm_delete)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The context must be an Activity, as it is cast for
                                            // the task.
                                            new AsyncCloudSQL((Activity) context, menu) {
                                                @Override
                                                protected Boolean doInBackground(String... params) {
                                                    // The server delete runs first; the local copy is
                                                    // deleted only when it succeeds, so a server failure
                                                    // leaves the local database and the list unchanged.
                                                    boolean success = new CloudSQLHelper(context).deleteCloudObject(cloudObject);
                                                    if (!success) {
                                                        return false;
                                                    }

                                                    DataSourceCloud cloudSource = new DataSourceCloud(context);
                                                    cloudSource.deleteCloudObject(cloudObject.getId());
                                                    cloudSource.close();

                                                    return true;
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean bool) {
                                                    super.onPostExecute(bool);

                                                    if (bool) {
                                                        // The verse is found by itself, not by the holder,
                                                        // which may show another row by now.
                                                        int position = mList.indexOf(cloudObject);
                                                        mList.remove(position);
                                                        notifyItemRemoved(position);
                                                    } else {
                                                        // showServerError is inherited by the task and
                                                        // covers any failed server step.
                                                        showServerError();
                                                    }
                                                }
                                            }.execute();
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                        } else if (which == 3) {
                            AlertDialog.Builder infoDialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                            View infoView = View.inflate(context, R.layout.cloud_verse_info, null);

                            TextView creator = infoView.findViewById(R.id.cloud_info_creator);
                            TextView created = infoView.findViewById(R.id.cloud_info_created);
                            TextView comment = infoView.findViewById(R.id.cloud_info_comment);

                            creator.setText(new StringBuilder(context.getString(R.string.cloud_activity_added_by))
                                    .append(cloudObject.getCreator()));
                            // The added time is shown relative to now at second resolution.
                            created.setText(new StringBuilder(context.getString(R.string.cloud_activity_added))
                                    .append(DateUtils.getRelativeTimeSpanString(cloudObject.getAddtime(),
                                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()));
                            // The comment line is hidden rather than shown with an empty value
                            // when the verse has no comment.
                            if (!TextUtils.isEmpty(cloudObject.getComment())) {
                                comment.setText(new StringBuilder(context.getString(R.string.cloud_activity_comment))
                                        .append(cloudObject.getComment()));
                            } else {
                                comment.setVisibility(View.GONE);
                            }

                            infoDialog.setView(infoView);
                            infoDialog.setTitle(R.string.cloud_activity_verse_info);
                            infoDialog.setPositiveButton(android.R.string.yes, null);
                            infoDialog.create().show();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Sends an edited verse to the server, then mirrors it locally and in the list; values holds
     * reference, body and comment in that order.
     */
    private void editCloudVerse(final ViewHolder holder, final int book, String[] values) {
        // The verse is chosen by the holder's adapter position at the moment the edit is
        // confirmed.
        final CloudObject cloudObject = mList.get(holder.getAdapterPosition());
        // Ids are copied into finals so the background work builds its own object instead of
        // changing the listed one before the server agrees.
        final long childId = cloudObject.getId();
        final long cloudId = cloudObject.getCloudId();
        final String reference = values[0];
        final String body = values[1];
        final String comment = values[2];

        // Send edits to server database
        new AsyncCloudSQL((Activity) context, menu) {
            @Override
            protected Boolean doInBackground(String... params) {
                // One timestamp is used for both the server and the local parent edit time, so the
                // two agree.
                long editTime = System.currentTimeMillis();

                CloudObject cloudObject = new CloudObject();
                cloudObject.setId(childId);
                cloudObject.setCloudId(cloudId);
                cloudObject.setReference(reference);
                cloudObject.setBody(body);
                cloudObject.setComment(comment);
                cloudObject.setBook(book);

                CloudSQLHelper sqlHelper = new CloudSQLHelper(context);
                // Two server calls run in sequence, the verse update and then the group edit time;
                // a failure in either returns false before anything local is written.
                boolean success = sqlHelper.updateCloudObject(cloudObject);
                if (!success) {
                    return false;
                }

                success = sqlHelper.updateParentEditTime(parentId, editTime);
                if (!success) {
                    return false;
                }

                // Update local database if server update successful
                DataSourceCloud cloudSource = new DataSourceCloud(context);
                cloudSource.editCloudObject(cloudObject);
                cloudSource.updateParentEditTime(parentId, editTime);
                cloudSource.close();

                return true;
            }

            @Override
            protected void onPostExecute(Boolean bool) {
                super.onPostExecute(bool);

                if (bool) {
                    // Only now, after every server and local write succeeded, does the listed
                    // object take the new text; its row is found by indexOf in case its position
                    // shifted.
                    cloudObject.setReference(reference);
                    cloudObject.setBody(body);
                    cloudObject.setComment(comment);
                    notifyItemChanged(mList.indexOf(cloudObject));
                } else {
                    showServerError();
                }
            }
        }.execute();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds the verse row's views, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        protected final TextView textBook;
        protected final TextView textBody;
        protected final View icDrop;

        public ViewHolder(View v) {
            super(v);

            textBook = v.findViewById(R.id.cloud_list_book);
            textBody = v.findViewById(R.id.cloud_list_body);
            icDrop = v.findViewById(R.id.cloud_list_dropdown);
        }
    }
}
