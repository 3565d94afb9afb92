/*
 * Builds the settings screen from an XML resource and adds custom behaviour to single preferences:
 * dialogs that read and write SharedPreferences, alarm rescheduling, tag editing, spreading verse
 * review dates, and local, CSV and Google Drive backup and restore. onCreate calls one attach
 * method per feature, and each registers a click or change listener that opens a dialog whose
 * confirm button saves the value. Flows that leave the activity, such as sign-in, permission
 * grants and file picking, resume in onActivityResult or onRequestPermissionsResult, routed by
 * request code. State passes between those steps through instance fields (Drive clients, picked
 * file path or Uri, restore date) and a static file-name holder. The nested static classes hold
 * preference keys shared with the rest of the app.
 */
package com.cybetia.bibleme;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.CreateFileActivityOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.valdesekamdem.library.mdtoast.MDToast;

import customclasses.BackupHandler;
import customclasses.BadgeHandler;
import customclasses.EditTextDialog;
import customclasses.LikeOrRate;
import customclasses.LocaleHandler;
import customclasses.MiscMethods;

import databases.DBOpenHelper;
import databases.DataSourceElse;
import databases.DataSourceVerse;

import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import zensavik.NotificationAlarmService;
import zensavik.ReminderAlarmService;

/**
 * Built on the framework PreferenceActivity, so the deprecated preference API is used throughout,
 * which is why deprecation warnings are suppressed for the class. Toolbars are not part of its
 * layout: they are inserted into the view tree by hand, once for the root screen in onPostCreate
 * and once for each nested screen as it opens.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    // Request Codes
    private static final int REQUEST_CODE_OPEN_ITEM = 88;
    /**
     * Permission request for reading a local backup on API 23 to 29; once granted,
     * onRequestPermissionsResult opens the file picker that this activity would otherwise have
     * opened directly.
     */
    private static final int REQUEST_RESTORE_CODE = 13;
    /**
     * Serves two routes: a storage permission request on API 23 to 29, and the create-document
     * result on API 30 and up. They arrive in different callbacks, onRequestPermissionsResult and
     * onActivityResult, so sharing one value does not mix them up.
     */
    private static final int REQUEST_BACKUP_CODE = 12;
    /**
     * Permission request for the CSV export; when granted, the export goes on with the name parked
     * in reqStringHolder.
     */
    private static final int REQUEST_EXPORT_CODE = 15;
    /**
     * Result of the Drive create-file screen; it only decides between a success toast and a
     * cancelled toast.
     */
    private static final int REQUEST_DRIVE_BACKUP_SUCCESS = 77;
    /**
     * The two sign-in codes share one branch in onActivityResult, where the code alone decides
     * whether the upload or the restore chain goes on after the Drive clients are built.
     */
    private static final int REQUEST_DRIVE_SIGN_IN_BACKUP = 76;
    private static final int REQUEST_DRIVE_SIGN_IN_RESTORE = 86;
    /**
     * Storage permission asked for before a Drive restore, because the downloaded backup is saved
     * under external storage; a grant calls beginDriveRestore again.
     */
    private static final int REQUEST_DRIVE_WRITE_CODE = 102;
    /**
     * Used both by the system open-document picker on API 30 and up and by MaterialFilePicker
     * below that; the result branch checks the API level to know whether a Uri or a path extra
     * came back.
     */
    private static final int FILE_PICK_REQUEST_CODE = 21;

    // Drive Restore Fields
    private DriveClient mDriveClient;
    /**
     * Both Drive clients stay null until a successful sign-in result reaches onActivityResult;
     * saveFileToDrive, pickDriveFile and retrieveContents all rely on that having happened.
     */
    private DriveResourceClient mDriveResourceClient;
    /**
     * Created anew by pickDriveFile before the Drive picker opens, and completed in
     * onActivityResult with the chosen DriveId. It turns the activity-result callback into a Task
     * that restoreFromDrive can chain on.
     */
    private TaskCompletionSource<DriveId> mOpenItemTaskSource;

    // Restore Local Fields
    private static String reqStringHolder;
    /**
     * Points at the file-name label of the open restore dialog so onActivityResult, which runs
     * after showRestoreDialog has returned, can show the picked file's name there;
     * resetRestoreVariables clears it.
     */
    private TextView restoreTextView = null;
    /**
     * Path of the backup to restore, set by MaterialFilePicker results below API 30 and by a
     * finished Drive download on any version. A non-empty value when the restore dialog opens
     * makes it label the file as a Drive download and attach no picker.
     */
    private String filePath = null;
    /**
     * Content Uri from the system document picker on API 30 and up; at restore time it takes
     * precedence over filePath.
     */
    private Uri restoreFileUri = null;
    /**
     * The tag editor dialog now on screen, kept so the rename, recolour and delete handlers can
     * close it before loadTags opens a rebuilt one.
     */
    private Dialog tagDialog;
    /**
     * Restore cut-off date: set to today each time the restore dialog opens, overwritten by the
     * date picker and reset to zero by resetRestoreVariables. month is zero-based, as in Calendar.
     */
    private int day = 0;
    private int month = 0;
    private int year = 0;

    // Misc Fields
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    /**
     * Key of the XML entry that opens the FAQ screen; it is only clicked, never stored.
     */
    private static final String PREF_FAQ = "faqPref";

    // Default Values
    public static final int DEFAULT_THRESHOLD = 90;
    /**
     * Fallback in milliseconds for the timer error slider when nothing is stored, just as
     * DEFAULT_THRESHOLD, a percentage, is for the success threshold slider. Both are public so
     * other code reading these preferences can use the same defaults.
     */
    public static final int DEFAULT_TIMER_ERROR = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before the XML is inflated so that titles and summaries resolve in
        // the chosen language. Each attach method below looks up its preference by key and calls a
        // method on it without a null check, so each key must exist in the settings XML.
        LocaleHandler.setAppLocale(this);
        addPreferencesFromResource(R.xml.settings);

        // Grant the Engineer Badge
        new BadgeHandler(this).awardBadge(BadgeHandler.Badges.ENGINEER);

        // Setup all settings
        disableVerseNumbering();
        attachForceVoiceWarning();
        attachThemePicker();
        attachLocalePicker();
        attachCustomTranslationPicker();
        attachCustomCharacterSetPicker();
        attachNotificPicker();
        attachRemindPicker();
        attachFontSize();
        attachMaxInterval();
        attachSuccessThreshold();
        attachTimeLimitError();
        attachTagPicker();
        attachAboutInfo();
        attachFaqActivity();
        attachBackupDialog();
        attachRestoreDialog();
        attachReviewRedDialog();
        attachCsvBackup();
        attachDriveBackup();
        attachDriveRestore();
    }

    /* Provides AppCompat widgets on pre-Lollipop devices */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Anything the superclass inflates is returned as is. Only when it returns null on a
        // device below API 21 are the listed plain widget tags swapped for their AppCompat
        // versions; other names, or newer devices, return null and fall through to the default
        // inflater.
        View view = super.onCreateView(name, context, attrs);
        if (view != null)
            return view;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (name) {
                case "EditText": return new AppCompatEditText(this, attrs);
                case "Spinner": return new AppCompatSpinner(this, attrs);
                case "CheckBox": return new AppCompatCheckBox(this, attrs);
                case "RadioButton": return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView": return new AppCompatCheckedTextView(this, attrs);
                case "SeekBar": return new AppCompatSeekBar(this, attrs);
            }
        }

        return null;
    }

    /* Adds a toolbar to the activity */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toolbar is added after super.onPostCreate, once the content view holding the
        // preference list exists, since setupToolbar finds its place by walking up from that list.
        super.onPostCreate(savedInstanceState);
        setupToolbar();
    }

    /**
     * Below API 21 verse numbering is greyed out and given an explanatory summary; newer devices
     * leave the entry as defined in XML. The key literal is the same string as
     * ListSettings.PREF_VERSE_NUMBERING.
     */
    private void disableVerseNumbering() {
        // Disable verse numbering in Tools if Android < 21
        Preference versePref = findPreference("PREF_VERSE_NUMBERING");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            versePref.setEnabled(false);
            versePref.setSummary(R.string.android_l_higher);
        }
    }

    private void attachForceVoiceWarning() {
        // Show warning when Force Voice is enabled on voice settings header.
        CheckBoxPreference voicePref = (CheckBoxPreference) findPreference("PREF_FORCE_VOICE");
        // Returns true in every case, so the checkbox change is always saved; the warning appears
        // only when the box is switched on and has no effect on what is stored.
        voicePref.setOnPreferenceChangeListener((preference, newValue) -> {
            Boolean switched = (Boolean) newValue;
            if (switched) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.settings_activity_force_voice_warning)
                        .setPositiveButton(android.R.string.yes, null).show();
            }
            return true;
        });
    }

    private void attachThemePicker() {
        // Restart app when theme is changed.
        Preference themePref = findPreference(GeneralSettings.PREF_APP_THEME);
        // Returning false stops the framework from storing the new theme; it is written only
        // inside the confirm handler, so choosing No leaves both the stored value and the shown
        // selection as they were.
        themePref.setOnPreferenceChangeListener((preference, newValue) -> {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(R.string.settings_activity_theme_restart)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Context appContext = SettingsActivity.this;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                            String themeName = String.valueOf(newValue);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(GeneralSettings.PREF_APP_THEME, themeName);
                            // commit writes synchronously, which matters because the process is
                            // ended two statements later; an asynchronous apply might not reach
                            // disk before exit.
                            editor.commit();
                            Intent startActivity = appContext.getPackageManager()
                                    .getLaunchIntentForPackage(appContext.getPackageName());
                            // makeRestartActivityTask clears the current task and starts the
                            // launcher activity fresh, and exit(0) then ends this process so the
                            // new process reads the new theme from the start.
                            Intent intent = Intent.makeRestartActivityTask(startActivity.getComponent());
                            appContext.startActivity(intent);
                            Runtime.getRuntime().exit(0);
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
            return false;
        });
    }

    private void attachLocalePicker() {
        // Restart app when language is changed.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Preference langPref = findPreference(GeneralSettings.PREF_APP_LOCALE);
        // Handles a stored locale equal to the null-language placeholder. setValueIndex(0) makes
        // the list show its first entry but also persists that entry's value, so the placeholder
        // is written back straight afterwards; doing the two writes the other way round would
        // leave the first entry's value stored.
        if(langPref instanceof ListPreference) {
            ListPreference listOfLang = (ListPreference) langPref;
            String selectedValue = listOfLang.getValue();
            if(selectedValue != null && selectedValue.equals(getString(R.string.null_language))) {
                listOfLang.setValueIndex(0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(GeneralSettings.PREF_APP_LOCALE, getString(R.string.null_language));
                editor.apply();
            }
        }

        // Returns false, as the theme picker does, so nothing is saved unless the restart is
        // confirmed.
        langPref.setOnPreferenceChangeListener((preference, newValue) -> {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(R.string.settings_activity_lang_restart)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Context appContext = SettingsActivity.this;
                            String newLocale = String.valueOf(newValue);

                            // Set new locale & default Bible translation
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            // Index 0 of the list means following the system: the placeholder is
                            // stored as the locale and the default Bible translation comes from
                            // the system configuration's language, not the app's current locale.
                            // Any other entry stores its own value and takes that language's
                            // default translation.
                            if (((ListPreference) langPref).findIndexOfValue(newLocale) == 0) {
                                editor.putString(GeneralSettings.PREF_APP_LOCALE, getString(R.string.null_language));
                                editor.putString(GeneralSettings.PREF_DEFAULT_TRANSLATION,
                                        LocaleHandler.getDefaultBible(appContext, Resources.getSystem().getConfiguration().locale.getLanguage()));
                            } else {
                                editor.putString(GeneralSettings.PREF_APP_LOCALE, newLocale);
                                editor.putString(GeneralSettings.PREF_DEFAULT_TRANSLATION,
                                        LocaleHandler.getDefaultBible(appContext, newLocale));
                            }

                            // Reset the library version
                            editor.putInt("LIBRARY_VERSION", 0);
                            // One synchronous commit puts the locale, the default translation and
                            // the LIBRARY_VERSION reset on disk together before exit(0) ends the
                            // process.
                            editor.commit();

                            // Restart the Activity
                            Intent startActivity = appContext.getPackageManager()
                                    .getLaunchIntentForPackage(appContext.getPackageName());
                            Intent intent = Intent.makeRestartActivityTask(startActivity.getComponent());
                            appContext.startActivity(intent);
                            Runtime.getRuntime().exit(0);
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
            return false;
        });
    }

    private void attachCustomTranslationPicker() {
        // Attach custom translation picker
        Preference customTranslation = findPreference(ToolsSettings.PREF_CUSTOM_TRANSLATION);
        customTranslation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCustomTranslationDialog();
                return true;
            }
        });
    }

    /**
     * Edits a free-text value stored under PREF_CUSTOM_TRANSLATION. The field is pre-filled with
     * the current value, or empty when none is stored, and confirming saves the text with leading
     * and trailing whitespace trimmed, so an all-blank entry is saved as an empty string.
     * Cancelling writes nothing.
     */
    private void showCustomTranslationDialog() {
        // Setup the AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View contentView = View.inflate(SettingsActivity.this, R.layout.settings_custom_translation, null);
        dialog.setTitle(R.string.settings_activity_custom_translation_header);
        dialog.setView(contentView);

        // Grab the custom translation pattern
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String customTranslation = prefs.getString(ToolsSettings.PREF_CUSTOM_TRANSLATION, "");
        final EditText patternEditText = contentView.findViewById(R.id.settings_custom_translation_pattern);
        patternEditText.setText(customTranslation);
        patternEditText.requestFocus();

        // Save the pattern on confirm
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
                editor.putString(ToolsSettings.PREF_CUSTOM_TRANSLATION, patternEditText.getText().toString().trim());
                editor.apply();
            }
        });

        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Create and show the Dialog
        AlertDialog dialog1 = dialog.create();
        // The soft-input mode is set on the created dialog's window before show so the keyboard
        // opens together with the focused field.
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog1.show();
    }

    private void attachCustomCharacterSetPicker() {
        // Attach custom character set picker
        Preference customCharacterSet = findPreference(ToolsSettings.PREF_CUSTOM_CHARACTER_SET);
        customCharacterSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCustomCharacterSetDialog();
                return true;
            }
        });
    }

    /**
     * Same flow as the translation dialog, but confirming removes every whitespace and ASCII
     * punctuation character instead of trimming, so typing "a b, c." stores "abc". The stored
     * value is therefore a bare run of characters with no separators.
     */
    private void showCustomCharacterSetDialog() {
        // Setup the AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View contentView = View.inflate(SettingsActivity.this, R.layout.settings_custom_character_set, null);
        dialog.setTitle(R.string.settings_activity_custom_character_set_header);
        dialog.setView(contentView);

        // Grab the custom character set pattern
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String customCharacterSet = prefs.getString(ToolsSettings.PREF_CUSTOM_CHARACTER_SET, "");
        final EditText patternEditText = contentView.findViewById(R.id.settings_custom_character_set_pattern);
        patternEditText.setText(customCharacterSet);
        patternEditText.requestFocus();

        // Save the character set without whitespace and punctuation on confirm
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
                editor.putString(ToolsSettings.PREF_CUSTOM_CHARACTER_SET,
                        patternEditText.getText().toString().replaceAll("[\\s\\p{Punct}$^+=<>`~]", ""));
                editor.apply();
            }
        });

        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Create and show the Dialog
        AlertDialog dialog1 = dialog.create();
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog1.show();
    }

    @SuppressWarnings("Convert2Lambda")
    private void attachNotificPicker() {
        // Create/Cancel alarm for notifications when changed
        Preference notificReqs = findPreference(GeneralSettings.PREF_NOTIFIC_SETTINGS);
        // All existing notification alarms are cancelled first, whatever the new value. The list
        // supplies the value as a String, which is parsed to an int; for anything other than
        // NotificationReqs.NONE an alarm is started again half a second later through a Handler on
        // this thread. Returning true lets the framework store the new value.
        notificReqs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                NotificationAlarmService.cancelAlarms(getApplicationContext());
                int updatedValue = Integer.parseInt(newValue.toString());
                if(updatedValue != GeneralSettings.NotificationReqs.NONE) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationAlarmService.startAlarm(getApplicationContext(), false);
                        }
                    }, 500);
                }
                return true;
            }
        });
    }

    @SuppressWarnings("Convert2Lambda")
    private void attachRemindPicker() {
        // Update reminder settings
        Preference remindReqs = findPreference(GeneralSettings.PREF_REMINDER_SETTINGS);
        // A click listener rather than a change listener, so the reminder values are only ever
        // changed through showReminderDialog.
        remindReqs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showReminderDialog();
                return true;
            }
        });
    }

    private void attachFontSize() {
        // Update font size
        Preference fontSize = findPreference(ReviewSettings.PREF_FONT_SIZE);
        // Edits PREF_FONT_SIZE with plus and minus buttons over the range 18 to 26. A stored 0
        // means the default and shows as 18 with minus disabled; a stored 26 starts with plus
        // disabled. Nothing is written until the positive button is pressed.
        fontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                View contentView = View.inflate(SettingsActivity.this, R.layout.settings_num_picker, null);
                dialog.setView(contentView);
                dialog.setTitle(R.string.pref_review_header_13);

                // Layout contentView
                final TextView fontSize = contentView.findViewById(R.id.settings_number_value);
                final View plusView = contentView.findViewById(R.id.settings_number_plus);
                final View minusView = contentView.findViewById(R.id.settings_number_minus);

                // Grab existing font size
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                int existingSize = sharedPreferences.getInt(ReviewSettings.PREF_FONT_SIZE, 0);
                if(existingSize == 0) {
                    existingSize = 18;
                    minusView.setEnabled(false);
                } else if (26 == existingSize) {
                    plusView.setEnabled(false);
                }
                fontSize.setText(String.valueOf(existingSize));

                // Attach click listeners
                plusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each press adds one to the shown value. Plus turns off once the shown
                        // value reaches 26: from 25 the value becomes 26 and the next step, 27, is
                        // over the cap. Otherwise minus is turned back on whenever the value is
                        // above 18.
                        int tempValue = Integer.valueOf(fontSize.getText().toString()) + 1;
                        fontSize.setText(String.valueOf(tempValue));

                        int newValue = tempValue + 1;

                        if(newValue > 26){
                            plusView.setEnabled(false);
                        } else if (tempValue > 18) {
                            minusView.setEnabled(true);

                        }
                    }
                });

                minusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mirror of the plus button: from 19 the value becomes 18, and since the
                        // next step, 17, is below the floor, minus turns off; otherwise plus is
                        // turned back on while the value is below 26.
                        int tempValue = Integer.valueOf(fontSize.getText().toString()) - 1;
                        fontSize.setText(String.valueOf(tempValue));

                        int newValue = tempValue - 1;

                        if(newValue < 18){
                            minusView.setEnabled(false);
                        } else if (tempValue < 26) {
                            plusView.setEnabled(true);
                        }
                    }
                });

                // OnClick listeners for custom layout positive and negative buttons
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Any value of 18 or less is stored as 0, the same marker the dialog reads
                        // as the default, so choosing 18 and never touching the size store the
                        // same value.
                        int newValue = Integer.valueOf(fontSize.getText().toString());
                        if (newValue <= 18) {
                            newValue = 0;
                        }

                        // Store in preferences
                        final SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putInt(ReviewSettings.PREF_FONT_SIZE, newValue);
                        editor1.apply();

                    }
                });

                dialog.setNegativeButton(android.R.string.no, null);

                // Display dialog with the keyboard shown
                AlertDialog dialog1 = dialog.create();
                dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog1.show();
                return true;
            }
        });
    }

    @SuppressWarnings("Convert2Lambda")
    private void attachMaxInterval() {
        // Update max interval
        Preference maxInterval = findPreference(ListSettings.PREF_MAX_INTERVAL);
        maxInterval.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The interval is stored in days, with 30 as the default, but it is edited as a
                // count plus a weeks-or-months spinner; the positive button turns the pair back
                // into days.
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                int maxInterval = sharedPreferences.getInt(ListSettings.PREF_MAX_INTERVAL, 30);

                AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                View contentView = View.inflate(SettingsActivity.this, R.layout.settings_interval, null);
                dialog.setView(contentView);
                dialog.setTitle("Max Review Interval");

                // Layout contentView
                final EditText numberEditText = contentView.findViewById(R.id.settings_minterval_number);
                final Spinner daySpinner = contentView.findViewById(R.id.settings_minterval_day);
                // Only entries 1 and 2 of review_lengths are offered, and the code below treats
                // spinner position 0 as weeks (7 days) and position 1 as months (30 days), so the
                // order of that array must keep those meanings.
                final String[] daysMonths = getResources().getStringArray(R.array.review_lengths);
                final String[] dayMonth = {daysMonths[1], daysMonths[2]};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, dayMonth);
                daySpinner.setAdapter(adapter);

                // Set initial values in the dialog
                if(maxInterval%7 == 0) {
                    // Weeks are tried first, so a value that is a multiple of 7 shows in weeks (28
                    // shows as 4 weeks) even when it is also a multiple of 30: 210 shows as 30
                    // weeks.
                    numberEditText.setText(String.valueOf(maxInterval/7));
                    daySpinner.setSelection(0);
                } else if (maxInterval%30 == 0) {
                    numberEditText.setText(String.valueOf(maxInterval/30));
                    daySpinner.setSelection(1);
                } else {
                    // A value that fits neither unit, such as 45, shows as 1 month; confirming
                    // without editing would then store 30.
                    numberEditText.setText(String.valueOf(1));
                    daySpinner.setSelection(1);
                }
                numberEditText.requestFocus();

                // OnClick listeners for custom layout positive and negative buttons
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // An empty field counts as zero
                        String numberText = numberEditText.getText().toString();
                        int number = TextUtils.isEmpty(numberText) ? 0 : Integer.parseInt(numberText);
                        int totalDays;

                        // Save the max interval
                        if(daySpinner.getSelectedItemPosition() == 0){
                            // Weeks: fewer than four is refused with a toast, and the early return
                            // leaves the stored value unchanged while the dialog still closes.
                            if(number < 4) {
                                MDToast mdToast = MDToast.makeText(SettingsActivity.this,
                                        getString(R.string.settings_activity_small_interval),
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                                mdToast.show();
                                return;
                            }

                            // A week count that is a multiple of 4 is turned into months of 30
                            // days: 8 weeks stores 60, which reopens as 2 months, while 6 weeks
                            // stores 42, which reopens as 6 weeks.
                            if(number%4 != 0) {
                                totalDays = number*7;
                            } else {
                                number = number/4;
                                totalDays = number*30;
                            }

                        } else {
                            // Months: at least one is required, and each counts as 30 days, so 3
                            // stores 90.
                            if(number < 1) {
                                MDToast mdToast = MDToast.makeText(SettingsActivity.this,
                                        getString(R.string.settings_activity_small_interval),
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                                mdToast.show();
                                return;
                            }

                            totalDays = number*30;
                        }

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(ListSettings.PREF_MAX_INTERVAL, totalDays);
                        editor.apply();
                    }
                });

                dialog.setNegativeButton(android.R.string.no, null);

                // Display dialog with the keyboard shown
                AlertDialog dialog1 = dialog.create();
                dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog1.show();
                return true;
            }
        });
    }

    /**
     * Finishes whichever flow asked for a storage permission, routed by request code. Each branch
     * checks only the first grant result, matching the single-permission arrays requested
     * elsewhere; an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // When a backup permission is granted, start the backup process
        if(requestCode == REQUEST_BACKUP_CODE) {

            // Check the result of the permission
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Continue the backup
                String fileName = reqStringHolder;
                // The file name comes from the static reqStringHolder, which showBackupDialog
                // filled in while asking for the permission; the request is asynchronous, so the
                // holder is set before this callback runs.
                BackupHandler backupHandler = new BackupHandler(this);

                if (backupHandler.saveBackup(fileName)) {
                    MDToast.makeText(this,
                            getString(R.string.settings_activity_backup_success),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                } else {
                    MDToast.makeText(this,
                            getString(R.string.settings_activity_backup_failed),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                }
            } else {
                MDToast.makeText(this,
                        getString(R.string.settings_activity_write_denied),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }
        } else if(requestCode == REQUEST_RESTORE_CODE) {

            // When a restore permission is granted, start the restore process
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Continue the restore
                MaterialFilePicker filePicker = new MaterialFilePicker()
                    .withActivity(this)
                    .withRequestCode(FILE_PICK_REQUEST_CODE)
                    .withFilter(Pattern.compile(".*\\.bak$"))
                    .withHiddenFiles(false);
                // The picker lists only names ending in .bak and hides hidden files; the chosen
                // path comes back in onActivityResult under FILE_PICK_REQUEST_CODE.
                filePicker.start();
                // @ onActivityResult populate name as file pathname

            } else {
                MDToast.makeText(this,
                        getString(R.string.settings_activity_read_denied),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }
        } else if (requestCode == REQUEST_EXPORT_CODE) {
            // Continue the csv export if permission grants successful
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Same hand-over as the backup branch, with the name parked by showCsvBackup.
                String fileName = reqStringHolder;
                BackupHandler backupHandler = new BackupHandler(this);

                if(backupHandler.saveCSV(fileName)) {
                    MDToast.makeText(this,
                            getString(R.string.settings_activity_export_success),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                } else {
                    MDToast.makeText(this,
                            getString(R.string.settings_activity_export_failed),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                }
            } else {
                MDToast.makeText(this,
                        getString(R.string.settings_activity_write_denied),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }
        } else if(requestCode == REQUEST_DRIVE_WRITE_CODE) {
            // A grant calls beginDriveRestore again, whose permission check now passes and which
            // goes on to sign-in; a denial ends the Drive restore with a toast.
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                beginDriveRestore();
            } else {
                MDToast.makeText(this,
                        getString(R.string.settings_activity_write_denied),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }
        }
    }

    private void attachDriveBackup() {
        // Backup verses to Google Drive
        Preference driveBackup = findPreference(ToolsSettings.PREF_DRIVE_BACKUP);
        driveBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                beginDriveBackup();
                return true;
            }
        });
    }

    private void beginDriveBackup() {
        /* Asks for confirmation, then starts the Google sign-in for a Drive backup */

        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_activity_restore_drive_file)
                .setMessage(R.string.settings_activity_restore_drive_confirm)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The sign-in asks for the Drive file scope. Its result comes back
                                // under REQUEST_DRIVE_SIGN_IN_BACKUP, where onActivityResult
                                // builds both Drive clients from the last signed-in account and
                                // only then calls saveFileToDrive.
                                GoogleSignInOptions signInOptions =
                                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                .requestScopes(Drive.SCOPE_FILE)
                                                .build();
                                GoogleSignInClient client = GoogleSignIn.getClient(SettingsActivity.this, signInOptions);

                                startActivityForResult(client.getSignInIntent(), REQUEST_DRIVE_SIGN_IN_BACKUP);
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
    }

    private void saveFileToDrive() {
        // Create new Drive contents and fill them with the local database
        final File localDb = getDatabasePath(DBOpenHelper.getDbName());
        // Runs after sign-in, so mDriveResourceClient is set. createContents yields an empty
        // DriveContents, and the continuation fills it from the app's database file and chains the
        // create-file screen. A failure at any step of the chain reaches the single failure
        // listener, which reports a connection failure.
        mDriveResourceClient
                .createContents()
                .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<DriveContents> task) {
                        // getResult throws if createContents failed, which fails the chained task
                        // and sends control to the failure listener below.
                        return writeFileToDrive(task.getResult(), localDb);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_drive_failed_connect),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                    }
                });
    }

    private Task<Void> writeFileToDrive(DriveContents driveContents, File localDb) {
        // Copies the database file into the Drive contents in 8 KB chunks, names the upload after
        // BackupHandler.getDateString() with .bak added, and asks Drive for a create-file screen
        // where the user picks the folder and confirms.
        OutputStream outputStream = driveContents.getOutputStream();

        // Copy the local database into the Drive contents
        if (outputStream != null) {
            try {
                MDToast.makeText(this,
                        getString(R.string.settings_activity_drive_uploading),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_INFO).show();

                InputStream is = new FileInputStream(localDb);
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of file, and the greater-than-zero test ends the loop
                // there.
                while ((count = is.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, count);
                    outputStream.flush();
                }
                is.close();
            } catch (Exception e) {
                MDToast.makeText(this,
                        getString(R.string.settings_activity_drive_failed_write),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            } finally {
                try {
                    // The output stream is closed whether or not the copy succeeded; errors while
                    // closing are ignored.
                    outputStream.close();
                } catch (Exception ignored) { }
            }
        }

        // Name the backup file after the current date
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(BackupHandler.getDateString() + ".bak")
                .build();

        // Let the user create the file through the Drive activity
        CreateFileActivityOptions createOptions = new CreateFileActivityOptions.Builder()
                .setInitialMetadata(changeSet)
                .setInitialDriveContents(driveContents)
                .build();

        // The returned task completes once the create-file screen has been launched; the user's
        // choice arrives later in onActivityResult under REQUEST_DRIVE_BACKUP_SUCCESS.
        return mDriveClient.newCreateFileActivityIntentSender(createOptions)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(Task<IntentSender> task) throws Exception {
                        startIntentSenderForResult(task.getResult(), REQUEST_DRIVE_BACKUP_SUCCESS, null, 0, 0, 0);
                        return null;
                    }
                });
    }

    private void attachDriveRestore() {
        // Restore verses from Google Drive
        Preference driveRestore = findPreference(ToolsSettings.PREF_DRIVE_RESTORE);
        driveRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                beginDriveRestore();
                return true;
            }
        });
    }

    private void beginDriveRestore() {
        // Begin the sign-in process if permission granted
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Entered in two passes: without the storage write permission it only asks for it and
        // returns, and onRequestPermissionsResult calls it again on a grant. The permission is
        // needed because retrieveContents saves the download under external storage.
        if(ContextCompat.checkSelfPermission(this, perm[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, perm, REQUEST_DRIVE_WRITE_CODE);
            return;
        }

        // Initiate the sign in process
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        // The Drive clients are created only in onActivityResult after sign-in succeeds. This
        // request code routes from there to restoreFromDrive.
        startActivityForResult(client.getSignInIntent(), REQUEST_DRIVE_SIGN_IN_RESTORE);
    }

    private void restoreFromDrive() {
        // Chains the picker task to the download: a picked DriveId is turned into a DriveFile and
        // handed to retrieveContents. Both listeners are tied to this activity, so they are
        // removed if the activity stops before the task finishes.
        Task<DriveId> openTask = pickDriveFile();
        openTask.addOnSuccessListener(this, new OnSuccessListener<DriveId>() {
            @Override
            public void onSuccess(DriveId driveId) {
                retrieveContents(driveId.asDriveFile());
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                MDToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_activity_drive_failed_access),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }
        });
    }

    private Task<DriveId> pickDriveFile() {
        OpenFileActivityOptions openOptions = null;

        // Only files whose title contains .bak are offered. A fresh TaskCompletionSource is made
        // before the picker intent is requested because onActivityResult completes whichever
        // source the field holds when the user picks; this method returns at once and the task
        // resolves later.
        Filter filter = Filters.contains(SearchableField.TITLE, ".bak");
        openOptions = new OpenFileActivityOptions.Builder()
                .setSelectionFilter(filter)
                .build();

        mOpenItemTaskSource = new TaskCompletionSource<>();
        mDriveClient.newOpenFileActivityIntentSender(openOptions)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(Task<IntentSender> task) throws Exception {
                        startIntentSenderForResult(
                                task.getResult(), REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                        return null;
                    }
                });

        return mOpenItemTaskSource.getTask();
    }

    private void retrieveContents(final DriveFile file) {
        // Reads the file's original name from its metadata, opens it read-only and streams it into
        // a folder named after the app at the root of external storage, overwriting any file of
        // the same name. The saved path goes into filePath, which lets showRestoreDialog, opened
        // at the end, restore without a file picker. The opened contents are discarded afterwards
        // since nothing is written back.
        mDriveResourceClient
                .getMetadata(file)
                .addOnSuccessListener(this, new OnSuccessListener<Metadata>() {
                    @Override
                    public void onSuccess(Metadata metadata) {
                        final String fileName = metadata.getOriginalFilename();
                        final String appName = getResources().getString(R.string.app_name);

                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_drive_downloading),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_INFO).show();

                        Task<DriveContents> openTask =
                                mDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY);

                        openTask.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<DriveContents> task) {
                                DriveContents contents = task.getResult();

                                // Make sure download directory exists and initialize correct file handler
                                new File(Environment.getExternalStorageDirectory(), appName).mkdir();
                                filePath = new File(Environment.getExternalStorageDirectory(), appName)
                                        .getAbsolutePath() + '/' + fileName;
                                File downloadFile = new File(filePath);

                                // Begin the download to local storage
                                InputStream is = contents.getInputStream();
                                try {
                                    OutputStream outputStream = new FileOutputStream(downloadFile);
                                    try {
                                        byte[] buffer = new byte[8192];
                                        int count;
                                        // Same 8 KB copy loop as the upload; the finally block
                                        // closes both streams whether the loop ends normally or
                                        // throws, and an exception from either part is reported
                                        // with a toast.
                                        while ((count = is.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, count);
                                            outputStream.flush();
                                        }
                                    } finally {
                                        outputStream.close();
                                        is.close();
                                    }
                                } catch (Exception e) {
                                    MDToast.makeText(SettingsActivity.this,
                                            getString(R.string.settings_activity_drive_failed_download),
                                            MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();

                                }

                                MDToast.makeText(SettingsActivity.this,
                                        getString(R.string.settings_activity_drive_download_success),
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_INFO).show();

                                // Open the restore dialog
                                showRestoreDialog();

                                // Discard the DriveContents
                                return mDriveResourceClient.discardContents(contents);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                MDToast.makeText(SettingsActivity.this,
                                        getString(R.string.settings_activity_drive_failed_download),
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                            }
                        });
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_drive_failed_download),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                    }
                });
    }

    private void attachBackupDialog() {
        Preference backupPref = findPreference(ToolsSettings.PREF_DO_BACKUP);
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showBackupDialog();
                return true;
            }
        });
    }

    private void showBackupDialog() {
        // Setup the AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Offers a file name pre-filled with BackupHandler.getDateString(), cursor at the end,
        // then saves in one of three ways by API level: on 30 and up through the system
        // create-document screen, finished in onActivityResult; on 23 to 29 at once if the storage
        // permission is held, or after asking for it; below 23 at once.
        View contentView = View.inflate(SettingsActivity.this, R.layout.settings_backup, null);
        dialog.setTitle(R.string.settings_activity_backup_header);

        // Hide the file location caption on Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and up the system picker decides where the file goes, so the location
            // caption is hidden.
            View captionView = contentView.findViewById(R.id.settings_backup_file_caption);
            captionView.setVisibility(View.GONE);
        }

        // Setup the editText
        final EditText editText = contentView.findViewById(R.id.settings_backup_name);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(BackupHandler.getDateString());
        editText.setSelection(editText.getText().length());

        // OnClick listeners for custom layout positive and negative buttons
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Android 11+, open action create document...
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        // .bak is added to the suggested name only here; the direct saveBackup
                        // paths pass the typed name without it.
                        intent.putExtra(Intent.EXTRA_TITLE, editText.getText().toString() + ".bak");
                        SettingsActivity.this.startActivityForResult(intent, REQUEST_BACKUP_CODE);
                    } else {

                        // verify permission and save to storage
                        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (ContextCompat.checkSelfPermission(SettingsActivity.this, perm[0])
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(SettingsActivity.this, perm, REQUEST_BACKUP_CODE);
                            // The name is parked in the static reqStringHolder because this dialog
                            // is gone by the time onRequestPermissionsResult runs; the request is
                            // asynchronous, so setting the holder after the call is still in time.
                            reqStringHolder = editText.getText().toString();
                        } else {
                            String fileName = editText.getText().toString();
                            BackupHandler backupHandler = new BackupHandler(SettingsActivity.this);

                            if (backupHandler.saveBackup(fileName)) {
                                MDToast.makeText(SettingsActivity.this,
                                        getString(R.string.settings_activity_backup_success),
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                            } else {
                                MDToast.makeText(SettingsActivity.this,
                                        getString(R.string.settings_activity_backup_failed),
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                            }
                        }
                    }
                } else {
                    String fileName = editText.getText().toString();
                    BackupHandler backupHandler = new BackupHandler(SettingsActivity.this);

                    if(backupHandler.saveBackup(fileName)) {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_backup_success),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                    } else {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_backup_failed),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                    }
                }
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Create and show the Dialog
        dialog.setView(contentView);
        dialog.show();
    }

    private void attachRestoreDialog() {
        Preference restorePref = findPreference(ToolsSettings.PREF_DO_RESTORE);
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRestoreDialog();
                return true;
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void showRestoreDialog() {
        // Gathers what a restore needs: the backup source (a Drive download already in filePath,
        // or a file picked now), whether to keep existing verses, whether the date option applies,
        // and a date that defaults to today. Confirming checks that a source is set, asks once
        // more with a warning that depends on the keep box, then calls BackupHandler and clears
        // all restore state whatever the result.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.settings_restore, null);
        dialog.setTitle(R.string.settings_activity_restore_header);

        // Everything is made final so they can be accessed in the onClick.
        final TextView fileName = contentView.findViewById(R.id.settings_restore_name);
        final TextView dateSelect = contentView.findViewById(R.id.settings_restore_date);
        final CheckBox keepExisting = contentView.findViewById(R.id.settings_restore_keep);
        final CheckBox dateAfter = contentView.findViewById(R.id.settings_restore_date_after);
        // Stored in a field because onActivityResult writes the picked file's name into this label
        // after this method has returned.
        restoreTextView = fileName;

        // Set file selection OnClick
        if (!TextUtils.isEmpty(filePath)) {
            // A Drive download is already waiting, so no click listener is attached and the label
            // cannot be used to pick another file.
            fileName.setText(getString(R.string.settings_activity_restore_drive_file));
        } else {
            fileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // API 30 and up use the system open-document picker with any MIME type; 23 to
                    // 29 use MaterialFilePicker once the storage permission is held, asking for it
                    // otherwise, in which case onRequestPermissionsResult opens the picker; below
                    // 23 the picker opens directly. Only MaterialFilePicker filters on .bak.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Android 11+, open action open document...
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            SettingsActivity.this.startActivityForResult(intent, FILE_PICK_REQUEST_CODE);
                        } else {

                            // verify permission and pick a file from storage
                            String[] perm = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (ContextCompat.checkSelfPermission(SettingsActivity.this, perm[0]) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SettingsActivity.this, perm, REQUEST_RESTORE_CODE);
                            } else {
                                MaterialFilePicker filePicker = new MaterialFilePicker()
                                        .withActivity(SettingsActivity.this)
                                        .withRequestCode(FILE_PICK_REQUEST_CODE)
                                        .withFilter(Pattern.compile(".*\\.bak$"))
                                        .withHiddenFiles(false);

                                filePicker.start();
                            }
                        }
                    } else {
                        MaterialFilePicker filePicker = new MaterialFilePicker()
                                .withActivity(SettingsActivity.this)
                                .withRequestCode(FILE_PICK_REQUEST_CODE)
                                .withFilter(Pattern.compile(".*\\.bak$"))
                                .withHiddenFiles(false);
                        filePicker.start();
                    }
                }
            });
        }

        final Calendar c = Calendar.getInstance();
        // The fields are set to today on every opening, so a date chosen in an earlier dialog is
        // not reused.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Date select OnClick
        dateSelect.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(SettingsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker reports a zero-based month, which is kept that way in the
                        // field and shown plus one, so month index 0 shows as 1. The text is
                        // always month/day/year, whatever the locale's usual order.
                        day = dayOfMonth;
                        SettingsActivity.this.month = month;
                        SettingsActivity.this.year = year;
                        dateSelect.setText(String.format(Locale.getDefault(), "%d/%d/%d", SettingsActivity.this.month + 1, day, year));
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        // OnClick listeners for custom layout positive and negative buttons
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // From API 30 the chosen file arrives as a content Uri, and below that as a path;
                // a Drive download arrives as a path on every version. Whichever applies must be
                // set before the restore can go on.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if(restoreFileUri == null && filePath == null) {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_no_file),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                        return;
                    }
                } else {
                    if(filePath == null) {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_no_file),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();

                        return;
                    }
                }

                // Apply the selected date
                c.set(year, month, day);

                // The c.set call above changes only the date, so the cut-off keeps the time of day
                // at which the dialog opened rather than midnight.
                final boolean isKeepVerses = keepExisting.isChecked();
                final boolean isDateAfter = dateAfter.isChecked();
                final String restoreString;

                if(!isKeepVerses) {
                    restoreString = getString(R.string.settings_activity_delete_all_warning);
                } else {
                    restoreString = getString(R.string.settings_activity_combine_warning);
                }

                // Confirm changes, attempt restore
                AlertDialog.Builder build = new AlertDialog.Builder(SettingsActivity.this);
                build.setTitle(R.string.settings_activity_confirm_restore)
                        .setMessage(restoreString)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The options travel by integer key: 0 is keep existing verses, 1
                                // is the date option, 2 is the cut-off in epoch milliseconds.
                                Map<Integer, Object> fromToMap = new HashMap<>();
                                fromToMap.put(0, isKeepVerses);
                                fromToMap.put(1, isDateAfter);
                                fromToMap.put(2, c.getTimeInMillis());

                                // Restore backup according to access method
                                boolean result;
                                // A content Uri, set only by the API 30+ picker, takes precedence
                                // over a path; otherwise the path from MaterialFilePicker or from
                                // a Drive download is used.
                                if(restoreFileUri != null) {
                                    result = new BackupHandler(SettingsActivity.this)
                                            .restoreBackupfromUri(SettingsActivity.this, restoreFileUri, fromToMap);
                                } else {
                                    result = new BackupHandler(SettingsActivity.this).restoreBackup(filePath, fromToMap);
                                }

                                if (result) {
                                    MDToast.makeText(SettingsActivity.this,
                                            getString(R.string.settings_activity_restore_success),
                                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                                } else {
                                    MDToast.makeText(SettingsActivity.this,
                                            getString(R.string.settings_activity_restore_failed),
                                            MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                                }
                                // State is cleared after every attempt, success or failure, so the
                                // next dialog does not start with a leftover file or date.
                                resetRestoreVariables();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetRestoreVariables();
                    }
                }).show();
            }
        });
        // Cancelling the outer dialog or the confirmation also clears the picked file and date,
        // including a waiting Drive download path.
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetRestoreVariables();
            }
        });

        // Create and show the Dialog
        dialog.setView(contentView);
        dialog.show();
    }

    /**
     * Zeroed date fields are set to today the next time showRestoreDialog opens, before they can
     * reach c.set.
     */
    private void resetRestoreVariables() {
        // Resets the restore variables after value has been used or not
        filePath = null;
        restoreFileUri = null;
        restoreTextView = null;
        day = 0;
        month = 0;
        year = 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes every result this activity asked for by request code: file picks for restore,
        // create-document backups, sign-in for both Drive flows, the Drive create-file screen and
        // the Drive open-file picker. Results with other codes only reach super.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == FILE_PICK_REQUEST_CODE && resultCode == RESULT_OK) {

            // Store intent data accordingly
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and up the Uri is kept for restoreBackupfromUri, and the label shows
                // whatever follows the last slash of the Uri's path.
                restoreFileUri = data.getData();
                int startIndex = restoreFileUri.getPath().lastIndexOf("/") + 1;
                restoreTextView.setText(restoreFileUri.getPath().substring(startIndex));
            } else {
                // MaterialFilePicker returns the absolute path in the result_file_path extra; the
                // label shows the part after the last slash, so /storage/x/notes.bak shows
                // notes.bak.
                filePath = data.getStringExtra("result_file_path");
                int startIndex = filePath.lastIndexOf("/") + 1;
                restoreTextView.setText(filePath.substring(startIndex));
            }
        } else if(requestCode == REQUEST_BACKUP_CODE) {
            if(resultCode == RESULT_OK) {
                // The user chose a location in the create-document screen, and BackupHandler
                // writes the backup to that Uri through the content resolver. A cancelled screen
                // shows the failure toast.
                boolean result = (new BackupHandler(this)).saveBackupUri(getContentResolver(), data.getData());

                if (result) {
                    MDToast.makeText(SettingsActivity.this,
                            getString(R.string.settings_activity_backup_success),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                } else {
                    MDToast.makeText(SettingsActivity.this,
                            getString(R.string.settings_activity_backup_failed),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                }
            } else {
                MDToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_activity_backup_failed),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }
        } else if (requestCode == REQUEST_DRIVE_SIGN_IN_BACKUP || requestCode == REQUEST_DRIVE_SIGN_IN_RESTORE) {
            if(resultCode == RESULT_OK) {
                // Both Drive clients are built from the account that has just signed in, and the
                // request code then decides which chain goes on. A failed or cancelled sign-in
                // leaves the clients as they were and shows a connection error.
                mDriveClient = Drive.getDriveClient(SettingsActivity.this,
                        GoogleSignIn.getLastSignedInAccount(SettingsActivity.this));

                mDriveResourceClient =
                        Drive.getDriveResourceClient(SettingsActivity.this,
                                GoogleSignIn.getLastSignedInAccount(SettingsActivity.this));

                if (requestCode == REQUEST_DRIVE_SIGN_IN_BACKUP) {
                    saveFileToDrive();
                } else {
                    restoreFromDrive();
                }
            } else {
                MDToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_activity_drive_failed_connect),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
            }

        } else if (requestCode == REQUEST_DRIVE_BACKUP_SUCCESS) {
            if(resultCode == RESULT_OK) {
                MDToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_activity_backup_success),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
            } else {
                MDToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_activity_backup_cancelled),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_WARNING).show();
            }
        } else if (requestCode == REQUEST_CODE_OPEN_ITEM) {
            if (resultCode == RESULT_OK) {
                // The Drive picker returns the chosen file's DriveId in the response_drive_id
                // extra; completing the source resumes the task chain that restoreFromDrive set
                // up.
                DriveId driveId = data.getParcelableExtra("response_drive_id");
                mOpenItemTaskSource.setResult(driveId);
            } else {
                MDToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_activity_restore_cancelled),
                        MDToast.LENGTH_SHORT, MDToast.TYPE_WARNING).show();
            }
        }
    }

    private void attachReviewRedDialog() {
        // Redistribute review dates
        Preference reviewRedPref = findPreference(ToolsSettings.PREF_REV_RED_PREF);
        reviewRedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showReviewRedDialog();
                return true;
            }
        });
    }

    private void showReviewRedDialog() {
        // The positive button is rewired in the show listener so that a click no longer closes the
        // dialog by itself: an invalid count only shows a message and the user can correct it. The
        // dialog is dismissed only from the inner confirmation, after the dates have been
        // rewritten.
        View contentView = View.inflate(this, R.layout.settings_redistribute, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(contentView)
                .setTitle(R.string.settings_activity_rev_red_dialog_header)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        final CheckBox pastDueCb = contentView.findViewById(R.id.settings_rev_red_past_due);
        final EditText numberEditText = contentView.findViewById(R.id.settings_rev_red_number);
        numberEditText.requestFocus();

        // Set custom onShowListener
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Prefixing "0" makes an empty field parse as 0 instead of throwing and
                        // leaves other digits as they are: "5" becomes "05", which is 5.
                        int versesPerDay = Integer.parseInt("0" + numberEditText.getText().toString());
                        if(versesPerDay <= 0) {
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setMessage(R.string.settings_activity_rev_red_greater_zero)
                                    .setPositiveButton(android.R.string.yes, null).show();
                        } else {
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setMessage(R.string.settings_activity_rev_red_irreversible)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            int perDay = Integer.parseInt("0" + numberEditText.getText().toString());

                                            // If no value is entered or the value is 0, quit the dialog
                                            if(perDay <= 0) {
                                                dialog.dismiss();
                                                return;
                                            }

                                            // Load the verses, keeping only past-due ones if requested
                                            DataSourceVerse dsv = new DataSourceVerse(SettingsActivity.this);
                                            // Verses are loaded sorted by review time, so the
                                            // earliest-due land on the first days. With the
                                            // past-due box ticked, each verse whose review date is
                                            // later than now is dropped, leaving only those due
                                            // now or earlier.
                                            List<VerseObject> versesArr = dsv.loadVerses(DataSourceVerse.SORT_REVIEW_TIME, false, false);
                                            long millis = System.currentTimeMillis();
                                            if(pastDueCb.isChecked() && versesArr.size() > 0) {
                                                versesArr.removeIf(new Predicate<VerseObject>() {
                                                    @Override
                                                    public boolean test(VerseObject verseObject) {
                                                        return verseObject.getDateReview() > millis;
                                                    }
                                                });
                                            }

                                            // Create instances of Calendar
                                            final Calendar calToday = Calendar.getInstance();
                                            int dateDay = calToday.get(Calendar.DAY_OF_YEAR);
                                            int dateYear = calToday.get(Calendar.YEAR);

                                            // Spread the verses over the following days, perDay verses each
                                            int verseCount = 0;
                                            // Each verse keeps its time of day but moves to day
                                            // dateDay of the current year, starting today.
                                            // verseCount adds the number of verses each entry
                                            // spans; once it reaches perDay the next entries go to
                                            // the following day. With perDay 3 and entries
                                            // spanning 1, 2 and 2 verses, the first two fill today
                                            // with a count of 3 and the third starts tomorrow; a
                                            // single 5-verse range would still take a whole day
                                            // alone.
                                            for(VerseObject vObj : versesArr) {
                                                calToday.setTimeInMillis(vObj.getDateReview());
                                                // Year is set before day of year; a day number past
                                                // the end of the year rolls into the next year
                                                // because Calendar is lenient by default.
                                                calToday.set(Calendar.YEAR, dateYear);
                                                calToday.set(Calendar.DAY_OF_YEAR, dateDay);
                                                vObj.setDateReview(calToday.getTimeInMillis());
                                                // editVerse saves each moved verse as it is
                                                // processed, and dsv stays open until the loop ends.
                                                dsv.editVerse(vObj);
                                                verseCount = verseCount + ((vObj.getVfrom() == vObj.getVto()) ? 1 : vObj.getVto() - vObj.getVfrom() + 1);
                                                if(verseCount >= perDay) {
                                                    dateDay++;
                                                    verseCount = 0;
                                                }
                                            }

                                            dsv.close();
                                            dialog.dismiss();
                                            MDToast.makeText(SettingsActivity.this,
                                                    getString(R.string.settings_activity_rev_red_success),
                                                    MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                        }
                    }
                });
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void attachCsvBackup() {
        // Backup verses to a CSV file
        Preference csvBackup = findPreference(ToolsSettings.PREF_CSV_BACKUP);
        csvBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCsvBackup();
                return true;
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
	private void showCsvBackup() {
        // Setup the AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Reuses the backup dialog layout with its own title and caption. Unlike showBackupDialog
        // it has no create-document path: on API 23 and up it always goes through the storage
        // permission, parking the name in reqStringHolder while asking, and below 23 it writes at
        // once.
        View contentView = View.inflate(SettingsActivity.this, R.layout.settings_backup, null);
        dialog.setTitle(R.string.settings_activity_export_header);

        // Setup the editText
        final EditText editText = contentView.findViewById(R.id.settings_backup_name);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(BackupHandler.getDateString());
        editText.setSelection(editText.getText().length());

        // Customize the backup location caption
        TextView textView = contentView.findViewById(R.id.settings_backup_file_caption);
        textView.setText(R.string.export_location_caption);

        // OnClick listeners for custom layout positive and negative buttons
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // verify permission and save to storage
                    String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (ContextCompat.checkSelfPermission(SettingsActivity.this, perm[0])
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SettingsActivity.this, perm, REQUEST_EXPORT_CODE);
                        reqStringHolder = editText.getText().toString();
                    } else {
                        String fileName = editText.getText().toString();
                        BackupHandler backupHandler = new BackupHandler(SettingsActivity.this);

                        if (backupHandler.saveCSV(fileName)) {
                            MDToast.makeText(SettingsActivity.this,
                                    getString(R.string.settings_activity_export_success),
                                    MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                        } else {
                            MDToast.makeText(SettingsActivity.this,
                                    getString(R.string.settings_activity_export_failed),
                                    MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                        }
                    }
                } else {
                    String fileName = editText.getText().toString();
                    BackupHandler backupHandler = new BackupHandler(SettingsActivity.this);

                    if (backupHandler.saveCSV(fileName)) {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_export_success),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show();
                    } else {
                        MDToast.makeText(SettingsActivity.this,
                                getString(R.string.settings_activity_export_failed),
                                MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR).show();
                    }
                }
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Create and show the Dialog
        dialog.setView(contentView);
        dialog.show();
    }

    // Reminder settings
    @SuppressWarnings("ConstantConditions")
	private void showReminderDialog() {
        // Reminder settings dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Per-weekday reminders: seven slots, suffixed _1 to _7 in both the preference keys and
        // the view ids, each with an on/off flag and an hour and minute. Defaults are slots 1 and
        // 4 on and 18:00 for every slot, with the master switch on and the due-only box off. Edits
        // stay in the local arrays until the positive button is pressed.
        View contentView = View.inflate(SettingsActivity.this, R.layout.settings_reminder, null);
        builder.setTitle(R.string.settings_activity_reminder_header);

        // Grab existing reminder settings
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean checkSettings = sharedPreferences.getBoolean(GeneralSettings.PREF_REMINDER_SETTINGS, true);
        boolean checkDue = sharedPreferences.getBoolean(GeneralSettings.ReminderSet.PREF_REMINDER_DUE, false);
        final boolean[] checkDayValues = new boolean[7];
        final int[][] timeValues = new int[7][2];

        // Layout contentView and set appropriate values
        final CheckBox enabledCheckBox = contentView.findViewById(R.id.setting_reminder_enabled);
        final CheckBox dueCheckBox = contentView.findViewById(R.id.setting_reminder_due);
        final CheckBox[] dayCheckbox = new CheckBox[7];
        final TextView[] dayTimeText = new TextView[7];
        for(int i = 0; i < 7; i++) {
            String suffix = "_" + (i+1);
            boolean isReviewDay = ((i+1) == 1 || (i+1) == 4);
            checkDayValues[i] = sharedPreferences.getBoolean(GeneralSettings.ReminderSet.PREF_REMINDER_DAYS + suffix, isReviewDay);
            timeValues[i][0] = sharedPreferences.getInt(GeneralSettings.ReminderSet.PREF_REMINDER_TIME_H + suffix, 18);
            timeValues[i][1] = sharedPreferences.getInt(GeneralSettings.ReminderSet.PREF_REMINDER_TIME_M + suffix, 0);

            String checkId = "setting_reminder_day" + suffix;
            String timeId = "setting_reminder_time" + suffix;
            // Ids are looked up by name at runtime, so the layout must define
            // setting_reminder_day_1 to _7 and setting_reminder_time_1 to _7; getIdentifier
            // returns 0 for a missing name and findViewById then returns null.
            int resCheck = getResources().getIdentifier(checkId, "id", getPackageName());
            int resTime = getResources().getIdentifier(timeId, "id", getPackageName());

            dayCheckbox[i] = contentView.findViewById(resCheck);
            dayTimeText[i] = contentView.findViewById(resTime);
        }
        enabledCheckBox.setChecked(checkSettings);
        dueCheckBox.setChecked(checkDue);
        for(int i = 0; i < 7; i++) {
            dayCheckbox[i].setChecked(checkDayValues[i]);
            dayTimeText[i].setText(timeFormat(timeValues[i][0], timeValues[i][1]));
            // index is a final copy of the loop variable so each time listener updates its own
            // slot; the picker opens at that slot's current time in 12-hour mode.
            final int index = i;
            dayTimeText[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog timePicker = new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only the array and the label change here; nothing is stored until
                            // the positive button.
                            timeValues[index][0] = hourOfDay;
                            timeValues[index][1] = minute;
                            dayTimeText[index].setText(timeFormat(hourOfDay, minute));
                        }
                    }, timeValues[index][0], timeValues[index][1], false);
                    timePicker.show();
                }
            });
        }

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // The master and due flags are put on every pass with the same value, so only the
                // last write counts; the per-slot keys use the same _1 to _7 suffixes they were
                // read with.
                for(int i = 0; i < 7; i++) {
                    String suffix = "_" + (i+1);
                    editor.putBoolean(GeneralSettings.PREF_REMINDER_SETTINGS, enabledCheckBox.isChecked());
                    editor.putBoolean(GeneralSettings.ReminderSet.PREF_REMINDER_DUE, dueCheckBox.isChecked());
                    editor.putBoolean(GeneralSettings.ReminderSet.PREF_REMINDER_DAYS + suffix, dayCheckbox[i].isChecked());
                    editor.putInt(GeneralSettings.ReminderSet.PREF_REMINDER_TIME_H + suffix, timeValues[i][0]);
                    editor.putInt(GeneralSettings.ReminderSet.PREF_REMINDER_TIME_M + suffix, timeValues[i][1]);
                }
                editor.apply();

                // Reset the alarms and restart them if reminders are enabled
                ReminderAlarmService.cancelAlarms(getApplicationContext());

                // All reminder alarms are cancelled first, whatever is chosen, and started again
                // only when reminders are enabled, so switching them off ends with only the cancel
                // call.
                if(enabledCheckBox.isChecked()) {
                    ReminderAlarmService.startAlarm(getApplicationContext(), false);
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        // Create and show the Dialog
        builder.setView(contentView);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    // Formats the time of day
    private String timeFormat(int h, int m) {
        // Turns a 24-hour time into 12-hour text starting with @: hour 0 becomes 12AM, 12 stays
        // 12PM, 13 becomes 1PM, and minutes are padded to two digits, so (9, 5) gives "@ 9:05AM"
        // and (18, 0) gives "@ 6:00PM". Hours 12 to 23 are PM.
        String stringTime;
        String label = "AM";

        if(h >= 12) {
            label = "PM";
        }

        if(h > 12) {
            h = h - 12;
        } else if (h == 0) {
            h = 12;
        }

        stringTime = String.format(Locale.getDefault(),"@ %d:%02d%s", h, m, label);

        return stringTime;
    }

    @SuppressWarnings("ConstantConditions")
    private void attachSuccessThreshold() {
        // Successful review threshold
        Preference successThresholdPref = findPreference(ReviewSettings.PREF_REV_THRESHOLD);
        successThresholdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSuccessSlider();
                return true;
            }
        });
    }

    private void showSuccessSlider() {

        // Setup an alert dialog and attach the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_activity_review_threshold);
        View contentView = View.inflate(this, R.layout.settings_slider, null);

        // Grab existing preference value
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Edits the success threshold as a percentage from 0 to 100, defaulting to
        // DEFAULT_THRESHOLD; 0 shows the disabled text instead of 0%. The label follows the slider
        // as it moves, but only the positive button stores seekBar.getProgress().
        final int successValue = sharedPreferences.getInt(ReviewSettings.PREF_REV_THRESHOLD, DEFAULT_THRESHOLD);

        // Find seekBar views in layout
        final SeekBar seekBar = contentView.findViewById(R.id.settings_seekbar);
        final TextView seekBarText = contentView.findViewById(R.id.settings_seekbar_value);
        final String disableText = getResources().getString(R.string.setting_disabled);

        seekBar.setMax(100);
        seekBarText.setText(successValue == 0 ? disableText : String.format("%s%%", String.valueOf(successValue)));
        seekBar.setProgress(successValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean b) {
                seekBarText.setText(progress == 0 ? disableText : String.format("%s%%", String.valueOf(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {}

            @Override
            public void onStopTrackingTouch(SeekBar sb) {}
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sharedPreferences.edit().putInt(ReviewSettings.PREF_REV_THRESHOLD, seekBar.getProgress()).apply();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        // Create and show the Dialog
        builder.setView(contentView);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    @SuppressWarnings("ConstantConditions")
    private void attachTimeLimitError() {
        // Attach time limit error threshold settings
        Preference timeLimitPref = findPreference(ReviewSettings.PREF_TIMER_ERROR);
        timeLimitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTimerErrorSlider();
                return true;
            }
        });
    }

    private void showTimerErrorSlider() {
        // Setup an alert dialog and attach the custom layout
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_activity_error_timer);
        View contentView = View.inflate(this, R.layout.settings_slider, null);

        // Grab existing preference value
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Same slider pattern over 0 to 2000 ms, defaulting to DEFAULT_TIMER_ERROR; 0 shows the
        // disabled text.
        final int timerError = sharedPreferences.getInt(ReviewSettings.PREF_TIMER_ERROR, DEFAULT_TIMER_ERROR);

        // Find seekBar views in layout
        final SeekBar seekBar = contentView.findViewById(R.id.settings_seekbar);
        final TextView seekBarText = contentView.findViewById(R.id.settings_seekbar_value);
        final String disableText = getResources().getString(R.string.setting_disabled);

        seekBar.setMax(2000);
        seekBarText.setText(timerError == 0 ? disableText : String.format("%sms", String.valueOf(timerError)));
        seekBar.setProgress(timerError);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean b) {
                // Snap the progress to steps of 100ms
                int roundUp = Math.round(progress / 100) * 100;
                // progress / 100 is integer division, so the value is cut down to the lower 100 ms
                // step before Math.round sees it: 850 and 899 both snap to 800. setProgress here
                // fires this callback again with the snapped value, which snaps to itself, so no
                // further change follows.
                sb.setProgress(roundUp);
                seekBarText.setText(roundUp == 0 ? disableText : String.format("%sms", String.valueOf(roundUp)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {}

            @Override
            public void onStopTrackingTouch(SeekBar sb) {}
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sharedPreferences.edit().putInt(ReviewSettings.PREF_TIMER_ERROR, seekBar.getProgress()).apply();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        // Create and show the Dialog
        builder.setView(contentView);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    private void attachTagPicker() {
		// Tag settings dialog
        Preference tagPref = findPreference(ListSettings.PREF_EDIT_TAG);
        tagPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadTags();
                return true;
            }
        });
    }

    private void attachFaqActivity() {
        // FAQ Activity
        Preference faqPref = findPreference(PREF_FAQ);
        faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent faqIntent = new Intent(getApplicationContext(), FAQActivity.class);
                startActivity(faqIntent);
                return true;
            }
        });
    }

    // DIALOG: Tag editor
    @SuppressWarnings({"Convert2Lambda", "ConstantConditions"})
	private void loadTags() {
        // Rebuilds the whole tag list on each call: tags are read from the database, and each gets
        // a row whose name opens the rename dialog, whose swatch opens the colour picker and whose
        // delete control removes it. Each change handler cancels the dialog held in tagDialog and
        // calls this method again, which is how the list refreshes. The positive button has no
        // listener and only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.settings_activity_edit_tags_header);
        dialog.setPositiveButton(android.R.string.yes, null);

        LayoutInflater inflater = getLayoutInflater();
        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Fetch all the tag objects
        DataSourceElse dse = new DataSourceElse(this);
        List<TagObject> tagsArray = dse.loadTags();
        // The data source is closed right after loading; each row handler opens its own.
        dse.close();

        for (final TagObject tObj : tagsArray) {
            View tagView = inflater.inflate(R.layout.tag_info, null);
            ll.addView(tagView);

            TextView tagTitle = tagView.findViewById(R.id.tag_title);
            tagTitle.setText(tObj.getName());
            tagTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildTagEditor(tObj);
                }
            });

            View colorView = tagView.findViewById(R.id.tag_color);
            // The stored colour string must be in a form Color.parseColor accepts, or building the
            // row throws.
            colorView.setBackgroundColor(Color.parseColor(tObj.getColor()));
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildColorPicker(tObj);
                }
            });

            tagView.findViewById(R.id.tag_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion touches two stores: the tag record by id, then the tag's name
                    // cleared from the verses.
                    DataSourceElse dse = new DataSourceElse(SettingsActivity.this);
                    dse.deleteTag(tObj.getId());
                    dse.close();

                    DataSourceVerse dsv = new DataSourceVerse(SettingsActivity.this);
                    dsv.clearTag(tObj.getName());
                    dsv.close();

                    tagDialog.cancel();
                    loadTags();
                }
            });
        }

        sv.addView(ll);
        dialog.setView(sv);

        tagDialog = dialog.create();
        tagDialog.show();
    }

    @SuppressWarnings("Convert2Lambda")
    private void buildTagEditor(final TagObject tObj) {

        // Begin constructing dialog
        final EditTextDialog editDialog = new EditTextDialog(this);
        editDialog.setTitle(R.string.settings_activity_edit_tag_name);
        editDialog.disableTextColor();
        editDialog.setPreText(tObj.getName());
        editDialog.buildDialog();
        editDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newTagName = editDialog.getEditText();
                if(TextUtils.isEmpty(newTagName)) {
                    MDToast.makeText(SettingsActivity.this, getString(R.string.settings_activity_tag_blank),
                            MDToast.LENGTH_SHORT, MDToast.TYPE_WARNING).show();
                    return;
                }

                DataSourceElse dse = new DataSourceElse(SettingsActivity.this);
                if(dse.renameTag(tObj.getId(), newTagName)) {
                    DataSourceVerse dsv = new DataSourceVerse(SettingsActivity.this);
                    dsv.updateTag(tObj.getName(), newTagName);
                    dsv.close();
                }
                dse.close();

                tagDialog.cancel();
                loadTags();
            }
        });

        final AlertDialog dialog = editDialog.create();
        editDialog.enableKeyboard(dialog);
        dialog.show();
    }

    @SuppressWarnings("Convert2Lambda")
    private void buildColorPicker(final TagObject tObj) {

        // Starts from the tag's current colour. Confirming turns the picked int colour back into a
        // string with MiscMethods.formatColor, saves it and rebuilds the tag list to show the new
        // swatch; cancelling changes nothing.
        ColorPickerDialogBuilder
                .with(this)
                .setTitle(getString(R.string.color_picker_select_color))
                .initialColor(Color.parseColor(tObj.getColor()))
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .lightnessSliderOnly()
                .density(6)
                .setPositiveButton(getString(android.R.string.yes), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors) {
                        DataSourceElse dse = new DataSourceElse(SettingsActivity.this);
                        dse.editColor(tObj.getId(), MiscMethods.formatColor(lastSelectedColor));
                        dse.close();
                        tagDialog.cancel();
                        loadTags();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), null)
                .build()
                .show();
    }

    @SuppressWarnings("Convert2Lambda")
    private void attachAboutInfo() {
		
		// Contact the developer via email
        Preference contactPref = findPreference(AboutSettings.PREF_CONTACT);
        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SENDTO with a mailto Uri limits the handlers to email apps, and the
                // chooser lets the user pick one.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Body");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                return true;
            }
        });

        // Rate the app
        Preference ratePref = findPreference(AboutSettings.PREF_RATE);
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final String appPackageName = SettingsActivity.this.getPackageName();

                // The store app is tried first with a market Uri; if no activity can handle it,
                // the same listing opens as a web page. In both cases the supporter badge is
                // granted once the intent is sent.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                // Grant the supporter badge.
                new BadgeHandler(SettingsActivity.this).awardBadge(BadgeHandler.Badges.SUPPORTER);

                // Adds the preference for content, if needed
                LikeOrRate.setPreference(SettingsActivity.this);

                return true;
            }
        });

        // Display the licenses
        Preference licensePref = findPreference(AboutSettings.PREF_LICENSE);
        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLicenses();
                return true;
            }
        });
		
		// Application version info
        Preference versionPref = findPreference(AboutSettings.PREF_VERSION);
        try {
            // The summary shows the installed versionName; a NameNotFoundException is only logged,
            // leaving the summary from the XML.
            versionPref.setSummary(getString(R.string.settings_activity_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
	
    @SuppressWarnings("Convert2Lambda")
    private void showLicenses() {
        // Shows a two-line list of bundled libraries, name above licence, from two lists matched
        // by position, and a click opens that position's project page. A new entry needs an item
        // in both lists and a matching switch case, all in the same order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.about_screen, null);

        // Define the listView and the values
        ListView listView = contentView.findViewById(R.id.settings_about_lv);
        final List<String> a_data = new ArrayList<>();
        final List<String> a_data2 = new ArrayList<>();

        a_data.add("Colorpicker");
        a_data.add("AndroidSlidingUpPanel");
        a_data.add("Cling");
        a_data.add("MaterialFilePicker");
        a_data.add("FloatingActionButton");
        a_data.add("OkHttp");
        a_data.add("ExpandableRecyclerView");
        a_data.add("AchievementUnlocked");

        a_data2.add("Apache License, Version 2.0");
        a_data2.add("Apache License, Version 2.0");
        a_data2.add("Apache License, Version 2.0");
        a_data2.add("Apache License, Version 2.0");
        a_data2.add("Apache License, Version 2.0");
        a_data2.add("Apache License, Version 2.0");
        a_data2.add("The MIT License");
        a_data2.add("The MIT License");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, a_data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_2 has two text views; both are set here from the same position,
                // text1 from a_data and text2 from a_data2.
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);

                text1.setText(a_data.get(position));
                text2.setText(a_data2.get(position));
                return view;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intentColorPicker = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/QuadFlask/colorpicker"));
                        SettingsActivity.this.startActivity(intentColorPicker);
                        break;
                    case 1:
                        Intent intentSlidingPanel = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/umano/AndroidSlidingUpPanel"));
                        SettingsActivity.this.startActivity(intentSlidingPanel);
                        break;
                    case 2:
                        Intent intentCling = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/MajeurAndroid/Android-Cling"));
                        SettingsActivity.this.startActivity(intentCling);
                        break;
                    case 3:
                        Intent intentFilePicker = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/nbsp-team/MaterialFilePicker"));
                        SettingsActivity.this.startActivity(intentFilePicker);
                        break;
                    case 4:
                        Intent intentFloatingAction = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/Clans/FloatingActionButton"));
                        SettingsActivity.this.startActivity(intentFloatingAction);
                        break;
                    case 5:
                        Intent intentOkhttp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/square/okhttp"));
                        SettingsActivity.this.startActivity(intentOkhttp);
                        break;
                    case 6:
                        Intent intentRecycler = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/bignerdranch/expandable-recycler-view"));
                        SettingsActivity.this.startActivity(intentRecycler);
                        break;
                    case 7:
                        Intent intentUnlocked = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/DarkionAvey/AchievementUnlocked-library"));
                        SettingsActivity.this.startActivity(intentUnlocked);
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });

        builder.setView(contentView);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
        final int width = (int) getResources().getDimension(R.dimen.about_dialog_width);
        // The window is sized after show: a fixed width, and a height made of a base dimension
        // plus five row heights, since a toScale of 4 gives 4 + 1 rows.
        final int height = (int) getResources().getDimension(R.dimen.about_dialog_height) + getItemHeightofListView(listView,4);
        dialog1.getWindow().setLayout(width, height);
    }

    // Get a value of the list item height for the licenses dialog
    private static int getItemHeightofListView(ListView listView, int toScale) {
        // Measures row 0 straight from the adapter without attaching it, so the adapter needs at
        // least one item; the licence list has eight. A nonzero toScale returns toScale + 1 rows,
        // so 4 with a 48 px row gives 240; 0 returns one row.
        View mView = listView.getAdapter().getView(0, null, listView);
        mView.measure(UNBOUNDED, UNBOUNDED);
        final int height;
        if (toScale != 0) {
            height = (toScale + 1) * mView.getMeasuredHeight();
        } else{
            height = mView.getMeasuredHeight();
        }
        return height;
    }

    private void setupToolbar() {

        // Locate the LinearLayout at the top of the activity
        ListView content = findViewById(android.R.id.list);
        // Relies on a layout where android.R.id.list sits three levels below a LinearLayout; any
        // other hierarchy makes this cast throw. The toolbar goes in at index 0 so it sits above
        // the list.
        LinearLayout root = (LinearLayout) content.getParent().getParent().getParent();

        // Inflate the toolbar item and add it to the LinearLayout
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        bar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_alpha, null);
        if(drawable != null) {
            // The back icon is tinted white with SRC_ATOP to match the white title text.
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        bar.setNavigationIcon(drawable);
        root.addView(bar, 0);

        // Set click listener on navigation icon item to finish the activity
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Add a toolbar for preference sub-screens on OnClick events and pass to setUpNestedScreen methods
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The superclass opens a nested PreferenceScreen as a dialog, after which the screen's
        // dialog exists and setUpNestedScreen can add a toolbar to it. Other preferences pass
        // through unchanged.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            setUpNestedScreen((PreferenceScreen) preference);
        }
        return false;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public void setUpNestedScreen(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();

        Toolbar bar;
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_alpha, null);
        if (drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

        // In a nested screen's dialog the list sits two levels below its LinearLayout on API 24
        // and up and one level below it earlier, hence the two branches. Any failure, such as a
        // different hierarchy, is swallowed and the screen shows without a toolbar; when it works,
        // the toolbar takes the screen's title and its back icon dismisses the dialog.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent().getParent();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
                bar.setNavigationIcon(drawable);
                root.addView(bar, 0); // insert at top
            } else {
                LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
                bar.setNavigationIcon(drawable);
                root.addView(bar, 0); // insert at top
            }

            bar.setTitle(preferenceScreen.getTitle());

            // Click listener for the toolbar
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception ignored) { }
    }

    // SETTING PREFERENCES: Key Methods
    // DO NOT CHANGE THESE VALUES!!

    /**
     * Application Wide App Settings
     */
    public static class GeneralSettings {
        /**
         * These strings are the keys in the default SharedPreferences and in the settings XML, so
         * changing one would leave values already saved under the old key unread.
         */
        public static final String PREF_APP_THEME = "PREF_APP_THEME";
        public static final String PREF_APP_LOCALE = "PREF_APP_LOCALE";
        public static final String PREF_DEFAULT_TRANSLATION = "PREF_DEFAULT_TRANSLATION";
        public static final String PREF_REMINDER_SETTINGS = "PREF_REMINDER_SETTINGS";
        public static final String PREF_NOTIFIC_SETTINGS = "PREF_NOTIFIC_SETTINGS";

        public static class NotificationReqs {
            /**
             * Integer values of the notification list, compared with the parsed value in
             * attachNotificPicker; DEFAULT has the same value as ALWAYS.
             */
            public static final int NONE = 0;
            public static final int NEXT = 1;
            public static final int ALWAYS = 2;
            public static final int DEFAULT = 2;
        }

        public static class ReminderSet {
            /**
             * Base keys that showReminderDialog suffixes with _1 to _7 for each day slot;
             * PREF_REMINDER_DUE is the exception, a single flag with no suffix.
             */
            public static final String PREF_REMINDER_TIME_H = "PREF_REMINDER_TIME_H";
            public static final String PREF_REMINDER_TIME_M = "PREF_REMINDER_TIME_M";
            public static final String PREF_REMINDER_DAYS = "PREF_REMINDER_DAYS";
            public static final String PREF_REMINDER_DUE = "PREF_REMINDER_DUE";
        }
    }

    /**
     * Voice Settings
     */
    public static class VoiceSettings {
        /**
         * PREF_FORCE_VOICE is the same string that attachForceVoiceWarning looks up by literal.
         */
        public static final String PREF_FORCE_VOICE = "PREF_FORCE_VOICE";
        public static final String PREF_ENABLE_TTS = "PREF_ENABLE_TTS";
        public static final String PREF_VOICE_PITCH = "PREF_VOICE_PITCH";
        public static final String PREF_SPEECH_RATE = "PREF_SPEECH_RATE";
        public static final String PREF_TTS_BOOK_BEFORE = "PREF_TTS_BOOK_BEFORE";
        public static final String PREF_TTS_BOOK_AFTER = "PREF_TTS_BOOK_AFTER";
        public static final String PREF_REPEAT_MODE = "PREF_REPEAT_MODE";
    }

    /**
     * List Settings
     */
    public static class ListSettings {
        /**
         * PREF_EDIT_TAG names the tag editor entry in the settings XML rather than a stored value;
         * PREF_MAX_INTERVAL holds a number of days written by the max interval dialog.
         */
        public static final String PREF_VERSE_SPLIT = "PREF_VERSE_SPLIT";
        public static final String PREF_SHOW_NEW_VERSES = "PREF_SHOW_NEW_VERSES";
        public static final String PREF_VERSE_NUMBERING = "PREF_VERSE_NUMBERING";
        public static final String PREF_COLLAPSIBLE_REVIEW = "PREF_COLLAPSIBLE_REVIEW";
        public static final String PREF_DEFAULT_INTERVAL = "PREF_DEFAULT_INTERVAL";
        public static final String PREF_MAX_INTERVAL = "PREF_MAX_INTERVAL";
        public static final String PREF_REMEMBER_SORT = "PREF_REMEMBER_SORT";
        public static final String PREF_EDIT_TAG = "tagPref";
        public static final String PREF_SHOW_TRANSLATION = "PREF_SHOW_TRANSLATION";
        public static final String PREF_SHOW_SCROLLBAR = "PREF_SHOW_SCROLLBAR";
    }

    /**
     * Review Settings
     */
    public static class ReviewSettings {
        /**
         * PREF_REV_THRESHOLD holds a percentage from 0 to 100 and PREF_TIMER_ERROR milliseconds in
         * 100 ms steps up to 2000, with 0 meaning disabled for both; PREF_FONT_SIZE uses 0 for the
         * default size.
         */
        public static final String PREF_REV_THRESHOLD = "PREF_REV_THRESHOLD";
        public static final String PREF_TOOLBAR_RATE = "PREF_TOOLBAR_RATE";
        public static final String PREF_FONT_SIZE = "PREF_FONT_SIZE";
        public static final String PREF_NAVIGATION = "PREF_NAVIGATION";
        public static final String PREF_FIRST_WORDS = "PREF_FIRST_WORDS";
        public static final String PREF_AOE_KEYBOARD = "PREF_AOE_KEYBOARD";
        public static final String PREF_REF_REQUIREMENT = "PREF_REF_REQUIREMENT";
        public static final String PREF_SHOW_TAG = "PREF_SHOW_TAG";
        public static final String PREF_SHOW_COMMENT = "PREF_SHOW_COMMENT";
        public static final String PREF_SKIP_TRIPLE = "PREF_SKIP_TRIPLE";
        public static final String PREF_CONSECUTIVE_REVIEW = "PREF_CONSECUTIVE_REVIEW";
        public static final String PREF_INCORRECT_VIBRATE = "PREF_INCORRECT_VIBRATE";
        public static final String PREF_TIMER_ERROR = "PREF_TIMER_ERROR";
    }

    /**
     * Reference Requirement Options
     */
    public static class ReferenceReqs {
        public static final int NONE = 0;
        public static final int BOOK = 1;
        public static final int BOOK_CHAPTER = 2;
        public static final int COMPLETE = 3;
    }

    /**
     * Cloud Settings
     */
    public static class CloudSettings {
        public static final String PREF_ENABLED_CLOUD = "PREF_ENABLED_CLOUD";
        public static final String PREF_USER_NAME = "PREF_USER_NAME";
        public static final String PREF_AUTO_UPDATE = "PREF_AUTO_UPDATE";
    }

    /**
     * About Section
     */
    private static class AboutSettings {
        /**
         * Keys of the About entries in the settings XML; they are private because only
         * attachAboutInfo looks them up.
         */
        private static final String PREF_CONTACT = "contactPref";
        private static final String PREF_RATE = "ratePref";
        private static final String PREF_LICENSE = "licensePref";
        private static final String PREF_VERSION = "versionPref";
    }

    /**
     * Tools Section
     */
    public static class ToolsSettings {

        // Local Backup
        private static final String PREF_DO_RESTORE = "restorePref";
        /**
         * The private keys name clickable entries in the settings XML that open dialogs or start
         * flows; the two public ones, custom translation and custom character set, are also the
         * SharedPreferences keys for the text those dialogs save.
         */
        private static final String PREF_DO_BACKUP = "backupPref";

        // Drive Backup
        private static final String PREF_DRIVE_BACKUP = "backupDrivePref";
        private static final String PREF_DRIVE_RESTORE = "restoreDrivePref";

        // CSV Backup
        private static final String PREF_CSV_BACKUP = "csvBackupPref";

        // Custom Translation Settings
        public static final String PREF_CUSTOM_TRANSLATION = "PREF_CUSTOM_TRANSLATION";

        // Custom Character Set Settings
        public static final String PREF_CUSTOM_CHARACTER_SET = "PREF_CUSTOM_CHARACTER_SET";

        // Review Redistribute
        private static final String PREF_REV_RED_PREF = "reviewDateRedistributePref";
    }
}
