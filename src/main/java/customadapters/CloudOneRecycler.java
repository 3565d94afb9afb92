/*
 * Shows cloud groups as header rows with a title and a relative last-edit time, each row carrying
 * edit, delete and info buttons. Edit and delete write through a DataSourceCloud opened and closed
 * per action, then update the in-memory list and notify the adapter so the row redraws or
 * disappears. The list is shared with subclasses through the protected field, and the constructor
 * is only reachable from subclasses or this package.
 */
package customadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.R;

import customclasses.EditTextDialog;

import databases.DataSourceCloud;

import dataobjects.CloudParent;

import java.util.List;

public class CloudOneRecycler extends RecyclerView.Adapter<CloudOneRecycler.ViewHolder> {
    private Context context;
    /**
     * Body view of the row bound most recently; each bind overwrites it.
     */
    private View mainBody;
    protected List<CloudParent> mList;

    protected CloudOneRecycler(Context context, List<CloudParent> parents) {
        this.context = context;
        mList = parents;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same header layout; viewType is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_lv_header, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CloudParent cloudParent = mList.get(position);

        holder.textTitle.setText(cloudParent.getTitle());
        // Minute resolution rounds anything under a minute to zero minutes; when that renders as
        // the English "0 minutes ago" it is replaced with "Just now", while any other wording from
        // the platform is shown as is.
        String edittime = DateUtils.getRelativeTimeSpanString(cloudParent.getEditTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        if (edittime.equals("0 minutes ago")) {
            edittime = "Just now";
        }
        holder.textEdited.setText(edittime);

        mainBody = holder.mainBody;
        // Listeners are reattached on every bind so they capture the row's current CloudParent.
        attachParentButtons(holder, cloudParent);
    }

    /**
     * Returns null until the first row is bound.
     */
    protected View getMainBody() {
        return mainBody;
    }

    /**
     * Edit and delete write to the local cloud database first and only then change the in-memory
     * list and notify the adapter; info only reads the parent.
     */
    private void attachParentButtons(final ViewHolder holder, final CloudParent cloudParent) {
        holder.buttEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final EditTextDialog editDialog = new EditTextDialog(context, R.style.AlertDialogCustom);
                editDialog.setTitle(R.string.cloud_activity_edit_group_name);
                editDialog.setPreText(cloudParent.getTitle());
                editDialog.buildDialog();
                editDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String editTitle = editDialog.getEditText();
                        // Empty titles and titles equal to the current one cancel the dialog
                        // without any database write.
                        if (!TextUtils.isEmpty(editTitle) && !editTitle.equals(cloudParent.getTitle())) {
                            DataSourceCloud cloudSource = new DataSourceCloud(context);
                            cloudSource.editParentTitle(cloudParent.getId(), editTitle);
                            cloudSource.close();

                            // The in-memory parent is updated too, so the rebind triggered next
                            // reads the new title.
                            cloudParent.setTitle(editTitle);
                            notifyItemChanged(holder.getAdapterPosition());
                        } else dialog.cancel();
                    }
                });

                AlertDialog editDialogBox = editDialog.create();
                editDialog.enableKeyboard(editDialogBox);
                editDialogBox.show();
            }
        });

        holder.buttDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion asks for confirmation first; the negative button has no listener and
                // just closes the dialog.
                new AlertDialog.Builder(context, R.style.AlertDialogCustom).setMessage(R.string.cloud_activity_delete_confirm)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DataSourceCloud cloudSource = new DataSourceCloud(context);
                                // The whole parent is passed to deleteFamily, and the row is then
                                // dropped from the list at the holder's current adapter position.
                                cloudSource.deleteFamily(cloudParent);
                                cloudSource.close();

                                mList.remove(holder.getAdapterPosition());
                                notifyItemRemoved(holder.getAdapterPosition());
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        });

        holder.buttInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder infoDialog = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                View infoView = View.inflate(context, R.layout.cloud_dialog_info, null);

                TextView creator = infoView.findViewById(R.id.cloud_dialog_creator);
                TextView created = infoView.findViewById(R.id.cloud_dialog_created);
                TextView edited = infoView.findViewById(R.id.cloud_dialog_edited);
                TextView shareid = infoView.findViewById(R.id.cloud_dialog_shareid);

                // Each line joins a localized label with the raw value from the parent.
                creator.setText(new StringBuilder(context.getString(R.string.cloud_activity_created_by))
                        .append(cloudParent.getCreator()));
                // Info times use second resolution, unlike the header's minute resolution, so
                // recent changes read in seconds.
                created.setText(new StringBuilder(context.getString(R.string.cloud_activity_created))
                        .append(DateUtils.getRelativeTimeSpanString(cloudParent.getCreateTime(),
                                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()));
                edited.setText(new StringBuilder(context.getString(R.string.cloud_activity_last_edited))
                        .append(DateUtils.getRelativeTimeSpanString(cloudParent.getEditTime(),
                                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()));
                shareid.setText(new StringBuilder(context.getString(R.string.cloud_activity_share_id))
                        .append(cloudParent.getShareId()));

                // The info dialog only displays; its single positive button has no listener and
                // just closes it.
                infoDialog.setView(infoView);
                infoDialog.setTitle(R.string.cloud_activity_group_info);
                infoDialog.setPositiveButton(android.R.string.yes, null);
                infoDialog.create().show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds the header's views, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        protected final TextView textTitle;
        protected final TextView textEdited;
        protected final View mainBody;
        protected final View buttEdit;
        protected final View buttDelete;
        protected final View buttInfo;

        public ViewHolder(final View v) {
            super(v);

            textTitle = v.findViewById(R.id.cloud_header_title);
            textEdited = v.findViewById(R.id.cloud_header_edittime);
            mainBody = v.findViewById(R.id.cloud_header_body);
            buttEdit = v.findViewById(R.id.cloud_header_edit);
            buttDelete = v.findViewById(R.id.cloud_header_delete);
            buttInfo = v.findViewById(R.id.cloud_header_info);
        }
    }
}
