/*
 * Copies the app's SQLite database file to external storage or to a content Uri, exports verses as
 * CSV lines, and restores verses from a backup database into the live data sources. Each restore
 * entry point first opens the backup read-only into the shared db field, then calls
 * restoreFromDatabase. That method reads the schema version and every verse row, closes the
 * backup, and then inserts the verses through DataSourceVerse, adding any missing tags through
 * DataSourceElse. The save methods report every failure as false, with no exception reaching the
 * caller.
 */
package customclasses;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dalredor.cling.R;

import databases.DBOpenHelper;
import databases.DataSourceElse;
import databases.DataSourceVerse;

import dataobjects.TagObject;
import dataobjects.VerseObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackupHandler {
    /**
     * These three constants are keys into the functionArgs map given to the restore methods.
     * KEEP_VERSES and DATE_AFTER must map to Boolean values and DATE_AFTER_DATE to a Long, since
     * restoreFromDatabase unboxes them with casts.
     */
    public static final int KEEP_VERSES = 0;
    public static final int DATE_AFTER = 1;
    public static final int DATE_AFTER_DATE = 2;
    private Context mContext;
    private String appName;
    private File currentDb;
    /**
     * Joined onto the external storage directory, so backups land in a folder named after the app.
     */
    private String backupDir;
    /**
     * Set by the restore entry points just before restoreFromDatabase uses it; that method closes
     * it on every path that gets past the isOpen check.
     */
    private SQLiteDatabase db;
    private int dbVersion;

    public BackupHandler(Context context) {
        this.mContext = context;
        this.appName = context.getResources().getString(R.string.app_name);
        this.currentDb = mContext.getDatabasePath(DBOpenHelper.getDbName());
        this.backupDir = "//" + appName + "//";
    }

    /**
     * Builds a name from "bibleme-" and twelve digits for year, month, day, hour and minute in the
     * default locale, for use as a backup file name.
     */
    public static String getDateString() {
        String date = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(System.currentTimeMillis());
        return "bibleme-" + date;
    }

    /**
     * Writes filename plus ".bak" into the app folder. Returns false if storage is not writable,
     * the database file does not exist, or any step throws.
     */
    public boolean saveBackup(String filename) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File file = new File(Environment.getExternalStorageDirectory(), appName);
            if (sd.canWrite()) {
                String backupDBPath = filename + ".bak";
                File backupDB = new File(sd, backupDir + backupDBPath);
                if (currentDb.exists()) {
                    // Creates the app folder if it is missing; the result is not checked, so a
                    // failed mkdir shows up as an exception when the output stream is opened.
                    file.mkdir();
                    @SuppressWarnings("resource")
                    FileChannel src = new FileInputStream(currentDb).getChannel();
                    @SuppressWarnings("resource")
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies the whole database file, from offset 0 to its current size, in one
                    // channel transfer.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    // Registers the new file with the media scanner so it is listed by media
                    // queries.
                    MediaScannerConnection.scanFile(mContext, new String[]{backupDB.getPath()}, null, null);
                    return true;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return false;
    }

    /**
     * Copies the raw database file to a destination chosen through a content resolver; a null
     * output stream from the resolver returns false.
     */
    public boolean saveBackupUri(ContentResolver resolver, Uri uri) {
        try {

            InputStream in = new FileInputStream(currentDb);
            OutputStream out = resolver.openOutputStream(uri);
            if (out != null) {
                byte[] buff = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read reports end of stream as -1.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                in.close();
                out.close();
                return true;
            }
        } catch (Exception e) {
            // ignored
        }
        return false;
    }

    /**
     * Writes one line per verse from toCsvString into filename plus ".csv". The verses come in the
     * order the data source returns for SORT_BIBLICALLY.
     */
    public boolean saveCSV(String filename) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File file = new File(Environment.getExternalStorageDirectory(), appName);
            if (sd.canWrite()) {
                String backupDBPath = filename + ".csv";
                File backupDB = new File(sd, backupDir + backupDBPath);
                file.mkdir();
                if (!backupDB.exists()) backupDB.createNewFile();
                // Exporting again to one name replaces the old rows.
                BufferedWriter buff = new BufferedWriter(new FileWriter(backupDB, false));
                DataSourceVerse dataSourceVerse = new DataSourceVerse(mContext);
                // The verse data source is closed as soon as the list is loaded, before any
                // writing starts.
                List<VerseObject> list = dataSourceVerse.loadVerses(DataSourceVerse.SORT_BIBLICALLY, false, false);
                dataSourceVerse.close();
                for (VerseObject v : list) {
                    buff.append(v.toCsvString()).append('\n');
                }
                buff.close();
                MediaScannerConnection.scanFile(mContext, new String[]{backupDB.getPath()}, null, null);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Copies the backup at the Uri into a temporary file in the cache directory, because
     * openDatabase needs a file path. It then restores from that copy and deletes the temporary
     * file. Any exception, or a null input stream, gives false.
     */
    public boolean restoreBackupfromUri(Context context, Uri uri, Map<Integer, Object> functionArgs) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                // The current time in milliseconds is used as the file suffix; createTempFile
                // itself keeps the name unique.
                File localCachedFile = File.createTempFile("temp_", String.valueOf(System.currentTimeMillis()), context.getCacheDir());
                OutputStream out = new FileOutputStream(localCachedFile);

                byte[] buff = new byte[1024];
                int read;
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                out.close();
                in.close();
                db = SQLiteDatabase.openDatabase(localCachedFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                boolean restored = restoreFromDatabase(functionArgs);
                localCachedFile.delete();
                return restored;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Opens the file at path directly; an exception from openDatabase reaches the caller.
     */
    public boolean restoreBackup(String path, Map<Integer, Object> functionArgs) {
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        return restoreFromDatabase(functionArgs);
    }

    /**
     * Loads every verse before writing anything, so the backup is closed before the live tables
     * change. A read failure returns false with nothing cleared.
     */
    private boolean restoreFromDatabase(Map<Integer, Object> functionArgs) {
        if (!db.isOpen()) {
            return false;
        }
        List<VerseObject> list;
        try {
            dbVersion = db.getVersion();
            list = loadVerses();
        } catch (Exception e) {
            db.close();
            return false;
        }
        // The backup handle is released here on the success path; the catch branch above closes it
        // on failure.
        db.close();

        // Read only after the backup loaded; a missing key gives null and the unboxing cast
        // throws.
        boolean keepVerses = (boolean) functionArgs.get(KEEP_VERSES);
        boolean dateAfter = (boolean) functionArgs.get(DATE_AFTER);
        long dateAfterDate = (long) functionArgs.get(DATE_AFTER_DATE);

        DataSourceVerse source = new DataSourceVerse(mContext);
        DataSourceElse else_source = new DataSourceElse(mContext);
        // When keepVerses is false, all existing verses are removed first, so the result holds
        // only the restored ones.
        if (!keepVerses) {
            source.clearAllVerses();
        }
        for (VerseObject verse : list) {
            // Verses added earlier than dateAfterDate are skipped; one added exactly at that time
            // is kept. With a cutoff of 1000, dateAdded 999 is skipped and 1000 is restored.
            if (dateAfter && verse.getDateAdded() < dateAfterDate) {
                continue;
            }
            source.insertVerse(verse);
            String tagName = verse.getTag1();
            // Only the first tag of each verse is checked. A tag name not yet stored gets a new
            // tag with a random colour, and later verses with that name find it and add nothing.
            if (!TextUtils.isEmpty(tagName) && !else_source.existsTag(tagName)) {
                int color = MiscMethods.randomColor();
                TagObject object = new TagObject();
                object.setName(tagName);
                object.setColor(MiscMethods.formatColor(color));
                else_source.insertTag(object);
            }
        }
        source.close();
        else_source.close();
        return true;
    }

    private List<VerseObject> loadVerses() {
        List<VerseObject> list = new ArrayList<>();
        // Ordering by DATEADDED makes the restored verses get inserted oldest first.
        Cursor cursor = db.rawQuery("SELECT * FROM VERSE_TABLE ORDER BY DATEADDED", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(setVerseCursor(cursor));
            }
        }
        cursor.close();
        return list;
    }

    private VerseObject setVerseCursor(Cursor cursor) {
        VerseObject object = new VerseObject();
        object.setId(cursor.getLong(cursor.getColumnIndex("ID")));
        object.setTag1(cursor.getString(cursor.getColumnIndex("TAG1")));
        object.setTag2(cursor.getString(cursor.getColumnIndex("TAG2")));
        object.setTag3(cursor.getString(cursor.getColumnIndex("TAG3")));
        int favorite = cursor.getInt(cursor.getColumnIndex("FAVORITE"));
        // Integer columns are turned into flags by testing for a value above zero.
        object.setFavorite(favorite > 0);
        object.setTranslation(cursor.getString(cursor.getColumnIndex("TRANSLATION")));
        object.setBook(cursor.getInt(cursor.getColumnIndex("BOOK")));
        object.setTbook(cursor.getString(cursor.getColumnIndex("TBOOK")));
        object.setChapter(cursor.getInt(cursor.getColumnIndex("CHAPTER")));
        object.setVfrom(cursor.getInt(cursor.getColumnIndex("VFROM")));
        object.setVto(cursor.getInt(cursor.getColumnIndex("VTO")));
        object.setBody(cursor.getString(cursor.getColumnIndex("BODY")));
        object.setDateAdded(cursor.getLong(cursor.getColumnIndex("DATEADDED")));
        object.setInterval(cursor.getInt(cursor.getColumnIndex("INTERVAL")));
        object.setLockInterval(cursor.getInt(cursor.getColumnIndex("LOCKINTERVAL")) > 0);
        object.setDateKnown(cursor.getLong(cursor.getColumnIndex("DATEKNOWN")));
        object.setDateReview(cursor.getLong(cursor.getColumnIndex("DATEREVIEW")));
        object.setKnowCount(cursor.getInt(cursor.getColumnIndex("KNOWCOUNT")));
        object.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
        // ARCHIVED is read only from backups whose database version is 5 or later; older backups
        // leave the archived flag at VerseObject's default.
        if (dbVersion >= 5) {
            object.setArchived(cursor.getInt(cursor.getColumnIndex("ARCHIVED")) > 0);
        }
        return object;
    }
}
