/*
 * Shows shared verse groups in two levels inside one RecyclerView: first the list of groups, then,
 * after a group is tapped, the verses stored in that group. Both lists are read from the local
 * database through DataSourceCloud, and the view switches between them by swapping adapters. The
 * mode field records which level is showing, and changeMode keeps the toolbar title, sort menu,
 * fab icon and empty-list text in step with it. Server work goes through CloudSQLHelper inside
 * AsyncCloudSQL tasks, which copy server results into the local store before redrawing the current
 * list or showing a server error. A user name from preferences is required, and the menu must
 * exist before changeMode or any task runs.
 */
package com.cybetia.bibleme;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import customadapters.CloudOneRecycler;
import customadapters.CloudTwoRecycler;

import customclasses.BibleBook;
import customclasses.CloudVerseDialog;
import customclasses.EditTextDialog;
import customclasses.TutorialHandler;

import databases.CloudSQLHelper;
import databases.DataSourceCloud;
import databases.DataSourceVerse;

import dataobjects.CloudObject;
import dataobjects.CloudParent;
import dataobjects.VerseObject;

import talraria.AsyncCloudSQL;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class CloudActivity extends AppCompatActivity {

    /**
     * MODE_PARENT is 0, which is also the default int value, so a new activity starts on the group
     * list without mode being assigned.
     */
    private static final int MODE_PARENT = 0;
    private static final int MODE_CHILD = 1;

    /**
     * SORT_DATE is 0, the default value of sortOption, which matches the date item that
     * onCreateOptionsMenu checks; both values are passed straight to loadChildren.
     */
    private static final int SORT_DATE = 0;
    private static final int SORT_BIBLE = 1;

    private TextView textNothing;
    private RecyclerView recyclerView;
    private Menu menu;
    private ActionBar actionBar;

    /**
     * mode is read by refreshRecycler, onFabPressed, onBackPressed and the refresh tasks'
     * onPostExecute to decide which list and which dialogs apply.
     */
    private int mode;
    private int sortOption;
    /**
     * childName holds the title of the tapped group; changeMode uses it as the toolbar title, so
     * it must be assigned before that call.
     */
    private String childName;
    /**
     * userName is loaded or entered in queryName and stamped as creator on new groups and verses.
     */
    private String userName;
    /**
     * parentId is the cloud id of the open group while in child mode and -1 after returning to the
     * group list; until a group has been opened it holds the default 0.
     */
    private long parentId;

    /**
     * queryName runs before the list is drawn, so when no name is stored the prompt appears over
     * the group list, and cancelling it finishes the activity.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud);
        setupToolbar();
        queryName();
        attachRecycler();
    }

    private void setupToolbar() {
        //initialize toolbar
        Toolbar toolbar = findViewById(R.id.cloud_toolbar);
        setSupportActionBar(toolbar);

        //initialize action bar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.cloud_activity_header);
        }

        //initialize back button
        if (toolbar != null) {
            // The up arrow goes through onBackPressed, so in child mode it returns to the group
            // list instead of closing the activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * The menu is kept because changeMode, sortOptionUpdate, the CloudTwoRecycler adapter and
     * every AsyncCloudSQL task use it, so none of them can run before this method has.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;
        getMenuInflater().inflate(R.menu.cloud_menu, menu);
        menu.findItem(R.id.menuSortDate).setChecked(true);

        // The automatic refresh starts here and not in onCreate because the refresh task is handed
        // the menu; a missing PREF_AUTO_UPDATE counts as true.
        boolean autoPref = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("PREF_AUTO_UPDATE", true);
        if (autoPref) {
            refreshRecycler(null);
        }
        return true;
    }

    private void attachRecycler() {

        textNothing = findViewById(R.id.cloud_text_nothing);

        // The RecyclerView keeps one layout manager for its lifetime; moving between the group
        // list and the verse list only replaces its adapter.
        recyclerView = findViewById(R.id.cloud_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //draw first screen recycler
        attachOneRecycler();
    }

    /**
     * Reads groups from the local database only, with no server call, so it can be run directly
     * after any step that changed local data; an empty list shows textNothing.
     */
    private void attachOneRecycler() {

        DataSourceCloud dataSourceCloud =  new DataSourceCloud(this);
        List<CloudParent> mList = dataSourceCloud.loadParents();
        dataSourceCloud.close();

        textNothing.setVisibility(mList.size() == 0 ? View.VISIBLE : View.GONE);

        RecyclerView.Adapter rAdapter = new CloudOneRecycler(this, mList) {

            // Each bind attaches a new click listener, and the position is read from the holder at
            // click time rather than captured here, so it points at the item currently shown even
            // after the list shifts.
            @Override public void onBindViewHolder(final ViewHolder holder, int position) {

                super.onBindViewHolder(holder, position);

                //set the on-click listener for the button that opens the recycler below
                getMainBody().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        long cloudId = mList.get(holder.getAdapterPosition()).getCloudId();
                        // childName is set before changeMode because changeMode shows it as the
                        // title, and changeMode runs before attachTwoRecycler because that method
                        // reads the parentId changeMode stores.
                        childName = mList.get(holder.getAdapterPosition()).getTitle();
                        changeMode(cloudId);
                        attachTwoRecycler();
                    }
                });
            }
        };
        recyclerView.setAdapter(rAdapter);
    }

    /**
     * Loads the verses of parentId from the local database in the current sortOption order, gives
     * the adapter the group id and menu, then fades the list in from transparent to opaque over
     * 1000 ms.
     */
    private void attachTwoRecycler() {

        DataSourceCloud dataSourceCloud =  new DataSourceCloud(this);
        List<CloudObject> mList = dataSourceCloud.loadChildren(parentId, sortOption);
        dataSourceCloud.close();

        textNothing.setVisibility(mList.size() == 0 ? View.VISIBLE : View.GONE);

        CloudTwoRecycler rAdapter = new CloudTwoRecycler(this, mList);
        rAdapter.setParentId(parentId);
        rAdapter.setMenu(menu);
        recyclerView.setAdapter(rAdapter);

        AlphaAnimation animation = new AlphaAnimation(0,1);
        animation.setDuration(1000);
        recyclerView.startAnimation(animation);
    }

    /**
     * Flips between the two modes. pId is used only when entering child mode; leaving child mode
     * sets parentId to -1 whatever is passed. It dereferences menu, so onCreateOptionsMenu must
     * have run first.
     */
    private void changeMode(long pId) {

        FloatingActionButton fab = findViewById(R.id.cloud_fab);

        if (mode == MODE_PARENT) {
            mode = MODE_CHILD;
            parentId = pId;
            actionBar.setTitle(childName);
            menu.findItem(R.id.cloud_menu_sort).setVisible(true);
            fab.setImageResource(R.drawable.ic_add);
            textNothing.setText(R.string.cloud_nothing_here_2);
        }
        else {
            mode = MODE_PARENT;
            parentId = -1;
            actionBar.setTitle(R.string.cloud_activity_header);
            menu.findItem(R.id.cloud_menu_sort).setVisible(false);
            fab.setImageResource(R.drawable.ic_cloud_add);
            textNothing.setText(R.string.cloud_nothing_here_1);
        }
    }

    /**
     * In group mode it checks each locally stored group against the server and downloads verses
     * only for groups whose edit time changed; in verse mode it downloads the open group's verses
     * without that check. The MenuItem parameter is never read, which lets the method serve as a
     * menu handler and also be called with null.
     */
    public void refreshRecycler(MenuItem unused) {
        if (mode == MODE_PARENT) {

            AsyncCloudSQL aSync = new AsyncCloudSQL(this, menu) {

                @Override protected Boolean doInBackground(String... params) {

                    CloudSQLHelper cSql = new CloudSQLHelper(CloudActivity.this);
                    DataSourceCloud sqlLite = new DataSourceCloud(CloudActivity.this);
                    List<CloudParent> parents = sqlLite.loadParents();

                    for (CloudParent parent : parents) {

                        long cId = parent.getCloudId();
                        // The edit time doubles as a status: -1 ends the whole refresh as a
                        // connection failure, leaving groups handled earlier in the loop already
                        // updated, while -2 removes the group locally through deleteFamily and
                        // moves on without counting as a failure.
                        long time = cSql.getEditTimeParent(cId);
                        if (time == -1) {
                            // The local data source is closed before every return from this loop,
                            // including both failure exits.
                            sqlLite.close();
                            return false; //error: encountered connection error
                        }
                        else if (time == -2) {
                            sqlLite.deleteFamily(parent);
                            continue;     //success: connection error not applicable
                        }

                        // checkAndUpdateEditTime reports whether the stored time differed, and
                        // only then are verses downloaded. For example, with three groups of which
                        // one changed, the loop makes three getEditTimeParent calls and one
                        // getCloudObjects call.
                        boolean newChanges = sqlLite.checkAndUpdateEditTime(cId, time);
                        if (newChanges) {
                            List<CloudObject> child = cSql.getCloudObjects(cId);
                            if (child == null) {

                                sqlLite.close();
                                return false; //error: encountered connection error
                            }
                            sqlLite.upsertCloud(child);
                        }
                    }

                    sqlLite.close();
                    return true; //success: code executed without error
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    //failed connection
                    if (result)
                        if (mode == MODE_PARENT)
                            attachOneRecycler();
                        else
                            attachTwoRecycler();

                    else showServerError();
                }
            };

            aSync.execute();
        }
        else {

            AsyncCloudSQL aSync = new AsyncCloudSQL(this, menu) {

                @Override protected Boolean doInBackground(String... params) {

                    CloudSQLHelper cSql = new CloudSQLHelper(CloudActivity.this);
                    // Verses are fetched first and the edit time second; the local data source is
                    // opened only after both succeed, so the early returns leave nothing open.
                    List<CloudObject> child = cSql.getCloudObjects(parentId);

                    if (child == null)
                        return false; //error: encountered connection error

                    long time = cSql.getEditTimeParent(parentId);
                    if (time == -1) return false; //error: encountered connection error

                    DataSourceCloud sqlLite = new DataSourceCloud(CloudActivity.this);
                    // The changed-or-not result is ignored here because the verses are upserted in
                    // either case.
                    sqlLite.checkAndUpdateEditTime(parentId, time);
                    sqlLite.upsertCloud(child);
                    sqlLite.close();
                    return true; //success: code executed without error
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    //failed connection
                    if (result)
                        if (mode == MODE_PARENT)
                            attachOneRecycler();
                        else
                            attachTwoRecycler();

                    else showServerError();
                }
            };

            aSync.execute();
        }
    }

    /**
     * Writes the verse to the server first to obtain its cloud id; -1 counts as a connection
     * failure and nothing is stored locally. On success the verse is stored locally under that id
     * and the group's edit time is set to the same addTime both locally and on the server.
     * parentId and userName are read when the task runs, not when it is created.
     */
    private void saveCloudVerse(final int book, final String reference, final String body, final String comment) {

        AsyncCloudSQL aSync = new AsyncCloudSQL(this, menu) {

            @Override protected Boolean doInBackground(String... params) {

                long addTime = System.currentTimeMillis();
                CloudObject cloudObject = new CloudObject();
                cloudObject.setParentId(parentId);
                cloudObject.setReference(reference);
                cloudObject.setBody(body);
                cloudObject.setCreator(userName);
                cloudObject.setAddtime(addTime);
                cloudObject.setComment(comment);
                cloudObject.setBook(book);

                CloudSQLHelper cloudSQLHelper = new CloudSQLHelper(CloudActivity.this);
                int cloudId = cloudSQLHelper.insertCloudObject(cloudObject);
                if (cloudId == -1) return false; //connection error

                cloudObject.setCloudId(cloudId);

                DataSourceCloud dataSource = new DataSourceCloud(CloudActivity.this);
                dataSource.insertCloudObject(cloudObject);
                dataSource.updateParentEditTime(parentId, addTime);

                cloudSQLHelper.updateParentEditTime(parentId, addTime);

                dataSource.close();
                return true;
            }

            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                //failed connection
                if (result) attachTwoRecycler();
                else showServerError();
            }
        };

        aSync.execute();
    }

    /**
     * Menu handler that compares the tapped item by identity with the date item, so any other item
     * selects SORT_BIBLE. For example, tapping the Bible item sets sortOption to 1, checks that
     * item, unchecks the date item and reloads the verse list in that order.
     */
    public void sortOptionUpdate(MenuItem item) {
        sortOption = item == menu.findItem(R.id.menuSortDate) ? SORT_DATE : SORT_BIBLE;
        menu.findItem(R.id.menuSortBible).setChecked(sortOption == SORT_BIBLE);
        menu.findItem(R.id.menuSortDate).setChecked(sortOption == SORT_DATE);
        attachTwoRecycler();
    }

    /**
     * With a stored name the tutorial is shown and nothing else happens. Otherwise a prompt
     * appears with no cancel button and outside taps ignored; an empty submission cancels the
     * dialog, which triggers the cancel listener and finishes the activity.
     */
    private void queryName() {
        SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);
        String userName = appPref.getString("PREF_USER_NAME", null);
        this.userName = userName;

        if (!TextUtils.isEmpty(userName)) {
            TutorialHandler.cloudTutorial(this);
            return;
        }

        EditTextDialog editDialog = new EditTextDialog(this, R.style.AlertDialogCustom);
        editDialog.setTitle(R.string.cloud_activity_enter_name);
        editDialog.disableCancelButton();
        editDialog.buildDialog();
        editDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // A non-empty name is kept in the field and saved under PREF_USER_NAME before the
                // tutorial is shown, so later visits skip the prompt.
                String name = editDialog.getEditText();
                if (TextUtils.isEmpty(name)) {
                    dialog.cancel();
                    return;
                }

                CloudActivity.this.userName = name;

                SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(CloudActivity.this);
                SharedPreferences.Editor editor = appPref.edit();
                editor.putString("PREF_USER_NAME", name);
                editor.apply();
                TutorialHandler.cloudTutorial(CloudActivity.this);
            }
        });

        //finish activity if user does not enter name
        editDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        //show dialog with keyboard
        AlertDialog alertDialog = editDialog.create();
        editDialog.enableKeyboard(alertDialog);
        editDialog.disableOutsideCancel(alertDialog);
        alertDialog.show();
    }

    /**
     * The one button offers group actions in group mode and verse actions in child mode, and
     * changeMode swaps its icon to match. In both choosers index 0 picks the first option and any
     * other index picks the second.
     */
    public void onFabPressed(View unused) {

        if (mode == MODE_PARENT) {
            //create dialog for importing or creating new parent
            final CharSequence[] option = {
                    getString(R.string.cloud_activity_create_group),
                    getString(R.string.cloud_activity_join_group)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.cloud_activity_new_group);
            builder.setItems(option, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) createNewCloudDialog();
                    else joinCloudDialog();
                }
            });
            builder.show();
        }
        else {
            //create dialog for adding verse
            final CharSequence[] option = {
                    getString(R.string.cloud_activity_new_verse),
                    getString(R.string.cloud_activity_existing_verse)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.cloud_activity_add_verse);
            builder.setItems(option, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) addNewVerseDialog();
                    else addExistingVerseDialog();
                }
            });
            builder.show();
        }
    }

    /**
     * An empty title cancels without contacting the server. Otherwise the server first generates a
     * share id, with null as a connection failure, then stores the group and returns its cloud id,
     * with -1 as a connection failure; only after both steps succeed is the group saved locally
     * and the list redrawn.
     */
    private void createNewCloudDialog() {
        final EditTextDialog editDialog = new EditTextDialog(this, R.style.AlertDialogCustom);
        editDialog.setTitle(R.string.cloud_activity_create_name);
        editDialog.buildDialog();
        editDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                final String title = editDialog.getEditText();
                if (TextUtils.isEmpty(title)) {
                    dialog.cancel();
                    return;
                }

                AsyncCloudSQL aSync = new AsyncCloudSQL(CloudActivity.this, menu) {

                    @Override protected Boolean doInBackground(String... params) {

                        CloudSQLHelper cloudSQLHelper = new CloudSQLHelper(CloudActivity.this);

                        String shareId = cloudSQLHelper.generateShareId();
                        if (shareId == null) return false; //error: encountered connection error

                        CloudParent newParent = new CloudParent();
                        newParent.setTitle(title);
                        newParent.setCreator(userName);
                        // The creator comes from userName, and both the create and edit times come
                        // from the current clock.
                        newParent.setCreateTime(System.currentTimeMillis());
                        newParent.setEditTime(System.currentTimeMillis());
                        newParent.setShareId(shareId);

                        int cloudId = cloudSQLHelper.insertCloudParent(newParent);
                        if (cloudId == -1) return false;  //error: encountered connection error
                        newParent.setCloudId(cloudId);

                        DataSourceCloud dataSource = new DataSourceCloud(CloudActivity.this);
                        dataSource.insertCloudParent(newParent);
                        dataSource.close();
                        return true; //success: code executed without error
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        //failed connection
                        if (result) attachOneRecycler();
                        else showServerError();
                    }
                };

                aSync.execute();
            }
        });

        //show dialog with keyboard
        AlertDialog alertDialog = editDialog.create();
        editDialog.enableKeyboard(alertDialog);
        alertDialog.show();
    }

    private void joinCloudDialog() {
        final EditTextDialog editDialog = new EditTextDialog(this, R.style.AlertDialogCustom);
        editDialog.setTitle(R.string.cloud_activity_enter_share);
        editDialog.buildDialog();
        // Suggestions are turned off because the entry is a share code, not prose.
        editDialog.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                String shareTitle = editDialog.getEditText();
                if (TextUtils.isEmpty(shareTitle)) {
                    dialog.cancel();
                    return;
                }

                // Lowercasing makes the code case-insensitive, so "AbC" and "abc" look up the same
                // group.
                final String shareId = shareTitle.toLowerCase();

                AsyncCloudSQL aSync = new AsyncCloudSQL(CloudActivity.this, menu) {

                    private int errorCode; //0: connection issue, 1: group doesn't exist, 2: already in
                    private CloudParent cloudParent;

                    // The local check comes first, so a group already joined (code 2) needs no
                    // server call. On the server, a null result is a connection failure (0) and a
                    // cloud id of -1 means no such group (1); a null verse list is also a
                    // connection failure.
                    @Override protected Boolean doInBackground(String... params) {

                        DataSourceCloud dataSource = new DataSourceCloud(CloudActivity.this);
                        if (dataSource.existsParent(shareId)) {
                            errorCode = 2;
                            dataSource.close();
                            return false;
                        }
                        dataSource.close();

                        CloudSQLHelper cloudSQLHelper = new CloudSQLHelper(CloudActivity.this);
                        cloudParent = cloudSQLHelper.getCloudParent(shareId);
                        if (cloudParent == null) {
                            errorCode = 0;
                            return false;
                        }
                        if (cloudParent.getCloudId() == -1) {
                            errorCode = 1;
                            return false;
                        }

                        List<CloudObject> children =cloudSQLHelper.getCloudObjects(cloudParent.getCloudId());
                        if (children == null) {
                            errorCode = 0;
                            return false;
                        }
                        dataSource = new DataSourceCloud(CloudActivity.this);
                        // The verses are stored now, but the group itself is inserted only after
                        // the user names it in the dialog opened by onPostExecute.
                        dataSource.insertCloudObjects(children);
                        dataSource.close();
                        return true; //success: code executed without error
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        //failed connection
                        if (result) {

                            // The joined group gets a local title chosen here. The dialog has no
                            // cancel button and ignores outside taps; a non-empty name is set on
                            // the fetched parent before it is stored and the group list is
                            // redrawn.
                            final EditTextDialog dialog = new EditTextDialog(CloudActivity.this, R.style.AlertDialogCustom);
                            dialog.setTitle(R.string.cloud_activity_name_group);
                            dialog.disableCancelButton();
                            dialog.buildDialog();
                            dialog.setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialogInt, int which) {

                                            String name = dialog.getEditText();
                                            if (TextUtils.isEmpty(name)) {
                                                dialogInt.cancel();
                                                return;
                                            }

                                            cloudParent.setTitle(name);
                                            DataSourceCloud dataSource = new DataSourceCloud(CloudActivity.this);
                                            dataSource.insertCloudParent(cloudParent);
                                            dataSource.close();
                                            attachOneRecycler();
                                        }
                                    });

                            AlertDialog alertDialog = dialog.create();
                            dialog.enableKeyboard(alertDialog);
                            dialog.disableOutsideCancel(alertDialog);
                            alertDialog.show();
                        }
                        else if (errorCode == 0) {
                            showServerError();
                        }
                        else if (errorCode == 1) showError(getString(R.string.cloud_activity_group_exists));
                        else showError(getString(R.string.cloud_activity_already_group));
                    }
                };

                aSync.execute();
            }
        });

        //show dialog with keyboard
        AlertDialog alertDialog = editDialog.create();
        editDialog.enableKeyboard(alertDialog);
        alertDialog.show();
    }

    private void addNewVerseDialog() {

        final CloudVerseDialog dialogBuilder = new CloudVerseDialog(this, R.style.AlertDialogCustom, CloudVerseDialog.MODE_ADD);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        // The positive button gets its listener in onShow because getButton returns the button
        // only once the dialog is shown. A listener set directly on the Button replaces the
        // dialog's automatic dismiss, so the dialog stays open when the input is rejected.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String reference = dialogBuilder.getTextReference();
                        String body = dialogBuilder.getTextBody();
                        String comment = dialogBuilder.getTextComment();
                        // isFormatted's result is used as the book number: above 0 the verse is
                        // saved and the dialog closed; otherwise the body field is replaced with
                        // the reference_format text and the dialog stays open.
                        int vBook = dialogBuilder.isFormatted();

                        if (vBook > 0) {
                            saveCloudVerse(vBook, reference, body, comment);
                            dialog.dismiss();
                        }
                        else {
                            dialogBuilder.setTextBody(R.string.reference_format);
                        }  
                    }
                });
            }
        });

        //show keyboard
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The SOFT_INPUT_STATE_VISIBLE mode set just before this opens the keyboard as the dialog
        // appears.
        alertDialog.show();
    }

    /**
     * Lists every locally saved verse in biblical order as a checkbox row and allows one choice.
     * The chosen verse then opens in a CloudVerseDialog prefilled with its reference and body and
     * checked the same way as in addNewVerseDialog.
     */
    private void addExistingVerseDialog() {

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        mAlertBuilder.setTitle(R.string.cloud_activity_select_verse);

        final LayoutInflater inflater = getLayoutInflater();
        ScrollView scrollView = new ScrollView(this);
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        DataSourceVerse dataSource = new DataSourceVerse(this);
        final List<VerseObject> verses = dataSource.loadVerses(DataSourceVerse.SORT_BIBLICALLY, false, false);
        dataSource.close();
        final List<CheckBox> checkBoxes = new ArrayList<>();
        final BibleBook bibleBook = new BibleBook(this, BibleBook.GET_BOOK);

        for (int i = 0; i < verses.size(); i++) {

            final int finalI = i;
            VerseObject verseObject = verses.get(i);
            View view = inflater.inflate(R.layout.cloud_find_verse, linearLayout, false);
            linearLayout.addView(view);

            String book = bibleBook.getBook(verseObject.getBook());
            // For example, book "John", chapter 3, verses 16 to 18 gives "John 3:16–18"; when vto
            // equals vfrom the range is left off, giving "John 3:16". The list uses an en dash.
            String reference = book + " " + verseObject.getChapter() + ":" + verseObject.getVfrom();

            if (verseObject.getVto() != verseObject.getVfrom())
                reference += "–" + verseObject.getVto();

            final CheckBox checkBox = view.findViewById(R.id.cloud_find_cb);
            checkBoxes.add(checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking a box unchecks all the others, keeping at most one checked. Those
                    // unchecks fire this listener with isChecked false, which returns at once, so
                    // they do not cascade.
                    if (!isChecked) return;

                    for (int i = 0; i < checkBoxes.size(); i++) {
                        if (i == finalI) continue;
                        checkBoxes.get(i).setChecked(false);
                    }
                }
            });

            TextView textView = view.findViewById(R.id.cloud_find_title);
            textView.setText(reference);
            // Tapping the title toggles the box, which goes through the same single-choice
            // listener.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = !checkBox.isChecked();
                    checkBox.setChecked(isChecked);
                }
            });
        }

        mAlertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // pos stays -1 when no box is checked, and the dialog then closes without opening
                // the editor.
                int pos = -1;
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (checkBoxes.get(i).isChecked()) {
                        pos = i;
                        break;
                    }
                }

                if (pos > -1) {

                    VerseObject verseObject = verses.get(pos);
                    final CloudVerseDialog builder = new CloudVerseDialog(CloudActivity.this, R.style.AlertDialogCustom,
                            CloudVerseDialog.MODE_ADD);

                    String reference = bibleBook.getBook(verseObject.getBook()) + " " + verseObject.getChapter() +
                            ":" + verseObject.getVfrom();
                    // The prefilled reference uses an ASCII hyphen for the range, unlike the en
                    // dash in the list; this is the text isFormatted later reads unless the user
                    // edits it.
                    if (verseObject.getVto() != verseObject.getVfrom()) reference += "-" + verseObject.getVto();

                    builder.setTextReference(reference);
                    builder.setTextBody(verseObject.getBody());

                    AlertDialog alertDialog = builder.create();

                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {

                            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    String reference = builder.getTextReference();
                                    String body = builder.getTextBody();
                                    String comment = builder.getTextComment();
                                    int vBook = builder.isFormatted();

                                    if (vBook > 0) {
                                        saveCloudVerse(vBook, reference, body, comment);
                                        dialog.dismiss();
                                    } else {
                                        builder.setTextBody(R.string.reference_format);
                                    }
                                }
                            });
                        }
                    });

                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }

        });

        // The negative button has no listener, so it only closes the chooser.
        mAlertBuilder.setNegativeButton(android.R.string.no, null);
        scrollView.addView(linearLayout);
        mAlertBuilder.setView(scrollView);
        AlertDialog dialog = mAlertBuilder.create();
        dialog.show();
    }

    /**
     * In child mode back returns to the group list; changeMode ignores the MODE_PARENT value
     * passed as pId here and sets parentId to -1. In group mode back finishes the activity.
     */
    @Override public void onBackPressed() {
        if (mode == MODE_CHILD) {
            changeMode(MODE_PARENT);
            attachOneRecycler();
        }
        else finish();
    }
}
