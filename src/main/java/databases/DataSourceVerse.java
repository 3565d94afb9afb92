/*
 * Keeps one writable SQLite connection to VERSE_TABLE and maps its rows to and from VerseObject.
 * The constructor opens the connection, every method then uses it, and close() ends it, so no
 * method should be called after close(). Count methods run aggregate queries. Update methods write
 * single columns or whole rows. The loaders share one rule for when a verse is due: it is
 * unarchived and either has KNOWCOUNT of at least 3 with DATEREVIEW before today's midnight, or
 * has KNOWCOUNT above 0 with DATEREVIEW at or before now. Every loader builds objects through
 * setVerseCursor.
 */
package databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import customclasses.RelativeTimeString;

import dataobjects.VerseObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataSourceVerse {

    /**
     * Sort codes read by loadVerses; any other value falls through to biblical order by BOOK.
     */
    public static final int SORT_BIBLICALLY = 0;
    public static final int SORT_ALPHABETICALLY = 1;
    public static final int SORT_TAGS = 2;
    public static final int SORT_FAVORITES = 3;
    public static final int SORT_REVIEW_TIME = 4;
    public static final int SORT_DATE_ADDED = 5;

    /**
     * Selects what getKnownCount and getTodayVerseCount total: the sum of VFROM, the sum of VTO,
     * or, for COUNT or any other value, the number of rows.
     */
    public static final int VFROM = 0;
    public static final int VTO = 1;
    public static final int COUNT = 2;

    /**
     * Filters for getKnownCount: KNOWN means KNOWCOUNT>=3 and UNKNOWN means KNOWCOUNT=0. ALL or
     * any other value adds no WHERE clause, and rows with KNOWCOUNT 1 or 2 match neither filter.
     */
    public static final int ALL = 0;
    public static final int KNOWN = 1;
    public static final int UNKNOWN = 2;

    private final SQLiteOpenHelper dbhelper;
    /**
     * Assigned by open() in the constructor.
     */
    private SQLiteDatabase db;


    public DataSourceVerse(Context context) {
        dbhelper = new DBOpenHelper(context);

        open();
    }

    private void open() {
        db = dbhelper.getWritableDatabase();
    }

    /**
     * Closes the helper, then the database handle.
     */
    public void close() {
        dbhelper.close();
        db.close();
    }

    /**
     * A null where clause deletes every row.
     */
    public void clearAllVerses() {
        db.delete("VERSE_TABLE", null, null);
    }

    /**
     * Builds SQL from both selectors; for example known=KNOWN and verses=COUNT gives "SELECT
     * COUNT(*) FROM VERSE_TABLE WHERE KNOWCOUNT>=3". Archived rows are included because ARCHIVED
     * is never filtered.
     */
    public int getKnownCount(int known, int verses) {

        String selected;

        switch (verses) {
            case VFROM:
                selected = "SELECT SUM(VFROM) FROM VERSE_TABLE";
                break;
            case VTO:
                selected = "SELECT SUM(VTO) FROM VERSE_TABLE";
                break;
            default:
                selected = "SELECT COUNT(*) FROM VERSE_TABLE";
                break;
        }
        switch (known) {
            case KNOWN:
                selected += " WHERE KNOWCOUNT>=3";
                break;
            case UNKNOWN:
                selected += " WHERE KNOWCOUNT=0";
                break;
        }

        Cursor cursor = db.rawQuery(selected, null);
        // An aggregate query always returns one row. A SUM over no rows is SQL NULL, which getInt
        // reads as 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getTodayVerseCount(int verses) {

        String selection;

        switch (verses) {
            case VFROM:
                selection = "SELECT SUM(VFROM) FROM VERSE_TABLE";
                break;
            case VTO:
                selection = "SELECT SUM(VTO) FROM VERSE_TABLE";
                break;
            default:
                selection = "SELECT COUNT(*) FROM VERSE_TABLE";
                break;
        }
        // DATEREVIEW holds milliseconds, so it is divided by 1000 for 'unixepoch'. Comparing local
        // calendar dates counts anything due by the end of today, and KNOWCOUNT >= 1 leaves out
        // verses never marked known.
        selection += " WHERE (ARCHIVED=0) AND (date(DATEREVIEW/1000, 'unixepoch', 'localtime') <= DATE('now', 'localtime') AND KNOWCOUNT >= 1)";
        Cursor cursor = db.rawQuery(selection, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Uses the same due rule as loadTopVerse and returns SUM(VTO) - SUM(VFROM) + COUNT, which
     * totals VTO-VFROM+1 over the due rows, the number of verses they cover. For example, rows 3–5
     * and 10–10 give (5+10)-(3+10)+2 = 4.
     */
    public int getReviewCount() {
        // The midnight and current times are joined into the SQL as plain numbers, not bound as
        // arguments.
        String select = "SELECT SUM(VFROM) FROM VERSE_TABLE" +
                " WHERE ARCHIVED=0" +
                " AND ((KNOWCOUNT >= 3 AND DATEREVIEW < " + RelativeTimeString.todayMidnightMillis() +
                ") OR (KNOWCOUNT > 0 AND DATEREVIEW <= "
                + System.currentTimeMillis() + "))";
        Cursor cursor = db.rawQuery(select, null);
        cursor.moveToFirst();
        int vfrom = cursor.getInt(0);
        cursor.close();

        select = "SELECT SUM(VTO) FROM VERSE_TABLE" +
                " WHERE ARCHIVED=0" +
                " AND ((KNOWCOUNT >= 3 AND DATEREVIEW < " + RelativeTimeString.todayMidnightMillis() +
                ") OR (KNOWCOUNT > 0 AND DATEREVIEW <= "
                + System.currentTimeMillis() + "))";
        cursor = db.rawQuery(select, null);
        cursor.moveToFirst();

        int vto = cursor.getInt(0);
        cursor.close();

        select = "SELECT COUNT(*) FROM VERSE_TABLE" +
                " WHERE ARCHIVED=0" +
                " AND ((KNOWCOUNT >= 3 AND DATEREVIEW < " + RelativeTimeString.todayMidnightMillis() +
                ") OR (KNOWCOUNT > 0 AND DATEREVIEW <= "
                + System.currentTimeMillis() + "))";
        cursor = db.rawQuery(select, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();

        return vto - vfrom + count;
    }

    /**
     * Sets TAG1 to NULL on every row carrying this tag; TAG2 and TAG3 stay as they are.
     */
    public void clearTag(String tag) {
        String whereClause = "TAG1=?";
        String[] whereArgs = {tag};
        ContentValues values = new ContentValues();
        values.putNull("TAG1");
        db.update("VERSE_TABLE", values, whereClause, whereArgs);
    }

    /**
     * Renames a tag on every row that has it.
     */
    public void updateTag(String oldTag, String tag) {
        String whereClause = "TAG1=?";
        String[] whereArgs = {oldTag};
        ContentValues values = new ContentValues();
        values.put("TAG1", tag);
        db.update("VERSE_TABLE", values, whereClause, whereArgs);
    }

    public void updateTag(long _id, String tag) {
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(_id)};
        ContentValues values = new ContentValues();
        values.put("TAG1", tag);
        db.update("VERSE_TABLE", values, whereClause, whereArgs);
    }

    /**
     * Rows whose TAG3 is NULL or has no '|' are reset to "A|Y"; rows already containing '|' are
     * left alone. updateTag3 and loadQuizVerses read the first and third characters of this
     * three-character form.
     */
    public void checkAndResetTag3() {
        String where = "TAG3 IS NULL OR TAG3 NOT LIKE ? ";
        String[] selectionArgs = {"%|%"};
        ContentValues values = new ContentValues();
        values.put("TAG3", "A|Y");
        db.update("VERSE_TABLE", values, where, selectionArgs);
    }

    /**
     * Each number in updatedSet is a position in the unarchived, biblically sorted list from
     * loadVerses, not a row ID. It must match the list the caller indexed, and a position outside
     * that list throws IndexOutOfBoundsException.
     */
    public void updateTag3(HashSet<Integer> updatedSet, int tagNum) {
        List<VerseObject> verseList = loadVerses(SORT_BIBLICALLY, false, false);

        StringBuilder ids = new StringBuilder();
        for (Integer n : updatedSet) {
            ids.append(verseList.get(n).getId()).append(',');
        }
        if (ids.length() > 0) {
            // Removes the trailing comma so the IN list is well formed.
            ids.setLength(ids.length() - 1);
        }
        String idString = ids.toString();
        String startChar, setChar;

        // tagNum 0 flips the first character: 'A...' becomes 'B...', and anything else becomes
        // 'A...'. Any other tagNum flips the third character: a value ending in Y gets Z, and
        // anything else gets Y, so "A|Y" becomes "A|Z" and then "A|Y" again.
        if (tagNum == 0) {
            startChar = "A%";
            setChar = " THEN ('B'||SUBSTR(TAG3,2)) ELSE ('A'||SUBSTR(TAG3,2)) END";
        } else {
            startChar = "%Y";
            setChar = " THEN (SUBSTR(TAG3,1,2)||'Z') ELSE (SUBSTR(TAG3,1,2)||'Y') END";
        }

        String sql = "UPDATE VERSE_TABLE" +
                " SET TAG3 = CASE WHEN TAG3 LIKE '" + startChar + "'" + setChar +
                " WHERE ID IN (" + idString + ")";
        // rawQuery on an UPDATE does not run the statement until the cursor is stepped, so
        // moveToFirst is what applies the change.
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public void updateArchived(long _id, boolean archived) {
        String whereClause = "ID=?";

        String[] whereArgs = {String.valueOf(_id)};
        ContentValues values = new ContentValues();
        // The boolean is stored as 1 or 0, which setVerseCursor reads back with "> 0".
        values.put("ARCHIVED", archived);
        db.update("VERSE_TABLE", values, whereClause, whereArgs);
    }

    public void updateIntervalAndDueTime(long _id, int interval, long dueTime, boolean lockInterval) {
        String whereClause = "ID=?";

        String[] whereArgs = {String.valueOf(_id)};
        ContentValues values = new ContentValues();
        values.put("INTERVAL", interval);
        values.put("LOCKINTERVAL", lockInterval);
        values.put("DATEREVIEW", dueTime);
        db.update("VERSE_TABLE", values, whereClause, whereArgs);
    }

    /**
     * If the verse is due after today's midnight and more than 3 hours from now, nothing is
     * written and the current interval is returned. For example, it is 10:00 and the verse is due
     * tomorrow at 09:00. But at 22:00 with the verse due at 00:30, it is only 2.5 hours away, so
     * the review is recorded.
     */
    public int onFinishReview(Context context, VerseObject vdObj, boolean used3InOneOut) {
        if (RelativeTimeString.todayMidnightMillis() < vdObj.getDateReview() && vdObj.getDateReview() - System.currentTimeMillis() > TimeUnit.HOURS.toMillis(3))
            return vdObj.getInterval();

        RelativeTimeString relativeTimeString = new RelativeTimeString();

        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(vdObj.getId())};
        ContentValues values = new ContentValues();
        // getSkipCount runs before getNextReview and may lower the object's know count to 2, so
        // the next-review calculation sees that changed value.
        values.put("KNOWCOUNT", getSkipCount(vdObj, used3InOneOut));
        values.put("DATEREVIEW", relativeTimeString.getNextReview(context, vdObj));
        values.put("INTERVAL", relativeTimeString.getRevInterval());
        db.update("VERSE_TABLE", values, whereClause, whereArgs);

        // The interval returned and stored is the one the same RelativeTimeString holds after
        // getNextReview has run on it.
        return relativeTimeString.getRevInterval();
    }

    /**
     * Increments the know count, so 0 becomes 1 and 5 becomes 6. When the count is below 3 and
     * used3in1out is set, it returns 3 for storage and sets the object's count to 2. For example,
     * a count of 1 stores 3, while the object keeps 2.
     */
    private int getSkipCount(VerseObject verseObject, boolean used3in1out) {
        int count = verseObject.getKnowCount();
        if (count < 3 && used3in1out) {
            verseObject.setKnowCount(2);
            return 3;
        } else
            return ++count;
    }

    public void deleteVerse(long _id) {
        String whereClause = "ID=?";

        String[] whereArgs = {String.valueOf(_id)};
        db.delete("VERSE_TABLE", whereClause, whereArgs);
    }


    /**
     * db.insert returns the new row ID, or -1 if the insert fails, and that value is set on the
     * object passed in and returned.
     */
    public VerseObject insertVerse(VerseObject verseObject) {

        ContentValues intialValues = setContentValues(verseObject);

        verseObject.setId(db.insert("VERSE_TABLE", null, intialValues));

        return verseObject;
    }

    /**
     * Rewrites every mapped column of the row matching the object's ID.
     */
    public void editVerse(VerseObject verseObject) {
        String whereClause = "ID=?";

        String[] whereArgs = {String.valueOf(verseObject.getId())};

        ContentValues updateValues = setContentValues(verseObject);

        db.update("VERSE_TABLE", updateValues, whereClause, whereArgs);
    }

    /**
     * ID is never put, so inserts get a fresh row ID. DATEADDED is put only when positive, so an
     * insert leaves the column's default and an update keeps the stored date.
     */
    private ContentValues setContentValues(VerseObject verseObject) {

        ContentValues values = new ContentValues();
        values.put("TAG1", verseObject.getTag1());
        values.put("TAG2", verseObject.getTag2());
        values.put("TAG3", verseObject.getTag3());
        values.put("FAVORITE", verseObject.isFavorite());
        values.put("ARCHIVED", verseObject.isArchived());
        values.put("TRANSLATION", verseObject.getTranslation());
        values.put("BOOK", verseObject.getBook());
        values.put("TBOOK", verseObject.getTbook());
        values.put("CHAPTER", verseObject.getChapter());
        values.put("VFROM", verseObject.getVfrom());
        values.put("VTO", verseObject.getVto());
        values.put("BODY", verseObject.getBody());
        values.put("INTERVAL", verseObject.getInterval());
        values.put("LOCKINTERVAL", verseObject.isLockInterval());
        values.put("DATEKNOWN", verseObject.getDateKnown());
        values.put("DATEREVIEW", verseObject.getDateReview());
        values.put("KNOWCOUNT", verseObject.getKnowCount());
        values.put("COMMENT", verseObject.getComment());
        if (verseObject.getDateAdded() > 0)
            values.put("DATEADDED", verseObject.getDateAdded());

        return values;
    }

    /**
     * Returns null when no row has this ID.
     */
    public VerseObject loadOneVerse(long ID) {
        String whereClause = "ID=?";
        String[] whereArgs = {Long.toString(ID)};
        // query the database
        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, null);
        VerseObject verseObject = null;
        // The cursor starts before the first row, so moveToNext lands on the first result.
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            verseObject = setVerseCursor(cursor);
        }
        cursor.close();
        return verseObject;
    }

    /**
     * Returns the unarchived verse with the earliest DATEREVIEW under the due rule, or null when
     * none is due. The arguments fill the placeholders in order: 3, midnight, 0, now, 0.
     */
    public VerseObject loadTopVerse() {
        String whereClause = "(" +
                "(KNOWCOUNT>=? AND DATEREVIEW<?)" +
                " OR " +
                "(KNOWCOUNT>? AND DATEREVIEW <=?)" +
                ") AND " +
                "ARCHIVED=?";
        String[] whereArgs = {"3", String.valueOf(RelativeTimeString.todayMidnightMillis()),
                "0", String.valueOf(System.currentTimeMillis()), "0"};

        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, "DATEREVIEW", "1");

        VerseObject verseObject = null;
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            verseObject = setVerseCursor(cursor);
        }
        cursor.close();
        return verseObject;
    }

    public VerseObject loadPrevVerse(long time) {
        String whereClause;
        String orderBy;
        // A time after today's midnight yields no previous verse.
        if (time > RelativeTimeString.todayMidnightMillis())
            return null;

        // Picks the known, unarchived verse with the latest DATEREVIEW strictly before time.
        whereClause = "(KNOWCOUNT>? AND DATEREVIEW<?) AND " +
                "ARCHIVED=?";
        orderBy = "DATEREVIEW DESC";
        String[] whereArgs = {"0", String.valueOf(time), "0"};

        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, orderBy, "1");

        VerseObject verseObject = null;
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            verseObject = setVerseCursor(cursor);
        }
        cursor.close();
        return verseObject;
    }

    /**
     * Finds the earliest due verse strictly after time. Verses with KNOWCOUNT 3 or more must be
     * due before midnight, and those with KNOWCOUNT 1 or 2 must be due by now. Rows whose
     * DATEREVIEW equals time are not returned.
     */
    public VerseObject loadNextVerse(long time) {
        String whereClause = "(" +
                "(KNOWCOUNT>=? AND DATEREVIEW>? AND DATEREVIEW<?)" +
                " OR " +
                "(KNOWCOUNT>? AND KNOWCOUNT<? AND DATEREVIEW>? AND DATEREVIEW <=?)" +
                ") AND " +
                "ARCHIVED=?";
        String[] whereArgs = {"3", String.valueOf(time), String.valueOf(RelativeTimeString.todayMidnightMillis()),
                "0", "3", String.valueOf(time), String.valueOf(System.currentTimeMillis()), "0"};
        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, "DATEREVIEW", "1");
        VerseObject verseObject = null;
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            verseObject = setVerseCursor(cursor);
        }
        cursor.close();
        return verseObject;
    }


    public VerseObject getConsecutiveVerse(VerseObject verseObject) {
        // test if there is a consecutive verse in the database
        VerseObject verseObject2 = null;

        int book = verseObject.getBook();
        int chapter = verseObject.getChapter();
        // The next passage must start right after this one ends; for verses 5–7 it looks for
        // VFROM=8 in the same book and chapter.
        int vfrom = verseObject.getVto() + 1;

        String whereClause = "BOOK=? AND CHAPTER=? AND VFROM=?";
        String[] whereArgs = {String.valueOf(book), String.valueOf(chapter), String.valueOf(vfrom)};

        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, null, "1");

        if (cursor.getCount() > 0 && cursor.moveToNext())
            verseObject2 = setVerseCursor(cursor);
        cursor.close();


        // A match is dropped when it is archived or not due until after today's midnight.
        if (verseObject2 != null && (verseObject2.getDateReview() > RelativeTimeString.todayMidnightMillis() || verseObject2.isArchived()))
            return null;

        return verseObject2;
    }

    /**
     * Returns unarchived rows of any KNOWCOUNT with DATEREVIEW from yestMidnightMillis (inclusive)
     * up to todayMidnightMillis (exclusive), oldest first.
     */
    public List<VerseObject> loadTopVerses() {

        List<VerseObject> verseList = new ArrayList<>();
        String whereClause = "DATEREVIEW<? AND DATEREVIEW>=? AND ARCHIVED=?";
        String[] whereArgs = {String.valueOf(RelativeTimeString.todayMidnightMillis()),
                String.valueOf(RelativeTimeString.yestMidnightMillis()), "0"};

        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, "DATEREVIEW");

        if (cursor.getCount() > 0)
            while (cursor.moveToNext())
                verseList.add(setVerseCursor(cursor));
        cursor.close();
        return verseList;
    }

    public List<VerseObject> loadQuizVerses(int tagNum) {

        List<VerseObject> verseList = new ArrayList<>();

        String whereClause = "ARCHIVED=? AND TAG3 LIKE ?";

        List<String> listArgs = new ArrayList<>();
        listArgs.add("0");
        // tagNum 0 matches TAG3 starting with 'B', and any other value matches TAG3 ending in 'Z'.
        // These are the states updateTag3 sets.
        listArgs.add(tagNum == 0 ? "B%" : "%Z");
        String[] whereArgs = listArgs.toArray(new String[0]);

        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, "BOOK, CHAPTER, VFROM");

        if (cursor.getCount() > 0)
            while (cursor.moveToNext())
                verseList.add(setVerseCursor(cursor));
        cursor.close();

        return verseList;
    }

    /**
     * Every sort ends with CHAPTER and VFROM. The archived flag selects archived rows or
     * unarchived rows, never both. With SORT_REVIEW_TIME, archived=false and isUnkn=false, the
     * clause is "DATEREVIEW>? AND ARCHIVED=?" with args ["0","0"] and ordering "DATEREVIEW, BOOK,
     * CHAPTER, VFROM".
     */
    public List<VerseObject> loadVerses(int sort, boolean archived, boolean isUnkn) {

        List<VerseObject> verseList = new ArrayList<>();
        String orderBy;
        String whereClause = null;

        List<String> listArgs = new ArrayList<>();

        switch (sort) {
            case SORT_TAGS: //sort by topic, within topic by book
                // "TAG1 IS NULL" is 0 for tagged rows, so untagged verses sort last.
                orderBy = "TAG1 IS NULL, TAG1, BOOK";
                break;
            case SORT_ALPHABETICALLY: //sort by translation book
                orderBy = "TBOOK";
                break;
            case SORT_FAVORITES: //sort by favorites first
                orderBy = "FAVORITE DESC, BOOK";
                break;
            case SORT_DATE_ADDED:
                orderBy = "DATEADDED DESC, BOOK";
                break;
            case SORT_REVIEW_TIME: //sort by review time (new verses only when isUnkn)
                orderBy = "DATEREVIEW, BOOK";
                if (!isUnkn) {
                    whereClause = "DATEREVIEW>?";
                    listArgs.add("0");
                }
                break;
            default:
                orderBy = "BOOK";
        }

        orderBy += ", CHAPTER, VFROM";

        // listArgs must follow placeholder order, so the ARCHIVED argument is added after any
        // DATEREVIEW argument.
        if (whereClause == null)
            whereClause = "ARCHIVED=?";
        else
            whereClause += " AND ARCHIVED=?";
        if (archived)
            listArgs.add("1");
        else
            listArgs.add("0");

        String[] whereArgs = listArgs.toArray(new String[0]);

        Cursor cursor = db.query("VERSE_TABLE", null,
                whereClause, whereArgs, null, null, orderBy);

        if (cursor.getCount() > 0)
            while (cursor.moveToNext())
                verseList.add(setVerseCursor(cursor));
        cursor.close();

        return verseList;
    }

    /**
     * Reads the cursor's current row by column name. Every query here selects all columns, so each
     * name is found, and integer flags become true when greater than 0.
     */
    private static VerseObject setVerseCursor(Cursor cursor) {

        VerseObject verseObject = new VerseObject();

        verseObject.setId(cursor.getLong(cursor.getColumnIndex("ID")));
        verseObject.setTag1(cursor.getString(cursor.getColumnIndex("TAG1")));
        verseObject.setTag2(cursor.getString(cursor.getColumnIndex("TAG2")));
        verseObject.setTag3(cursor.getString(cursor.getColumnIndex("TAG3")));
        verseObject.setFavorite(cursor.getInt(cursor.getColumnIndex("FAVORITE")) > 0);
        verseObject.setArchived(cursor.getInt(cursor.getColumnIndex("ARCHIVED")) > 0);
        verseObject.setTranslation(cursor.getString(cursor.getColumnIndex("TRANSLATION")));
        verseObject.setBook(cursor.getInt(cursor.getColumnIndex("BOOK")));
        verseObject.setTbook(cursor.getString(cursor.getColumnIndex("TBOOK")));
        verseObject.setChapter(cursor.getInt(cursor.getColumnIndex("CHAPTER")));
        verseObject.setVfrom(cursor.getInt(cursor.getColumnIndex("VFROM")));
        verseObject.setVto(cursor.getInt(cursor.getColumnIndex("VTO")));
        verseObject.setBody(cursor.getString(cursor.getColumnIndex("BODY")));
        verseObject.setDateAdded(cursor.getLong(cursor.getColumnIndex("DATEADDED")));
        verseObject.setInterval(cursor.getInt(cursor.getColumnIndex("INTERVAL")));
        verseObject.setLockInterval(cursor.getInt(cursor.getColumnIndex("LOCKINTERVAL")) > 0);
        verseObject.setDateKnown(cursor.getLong(cursor.getColumnIndex("DATEKNOWN")));
        verseObject.setDateReview(cursor.getLong(cursor.getColumnIndex("DATEREVIEW")));
        verseObject.setKnowCount(cursor.getInt(cursor.getColumnIndex("KNOWCOUNT")));
        verseObject.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));

        return verseObject;
    }
}
