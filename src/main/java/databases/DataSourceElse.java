/*
 * Keeps tags, each a name with a color, in TAG_TABLE and imported entries grouped by a header in
 * IMPORT_TABLE, over one writable SQLite database opened in the constructor. Tag names are checked
 * for existence without regard to case, and renameTag uses that check to refuse a name already
 * taken. Color lookup by name and import lookup by header match exactly. Imported rows can be read
 * back per header and are cleared all at once.
 */
package databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dataobjects.ImportObject;
import dataobjects.TagObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance opens its own handle, which close releases.
 */
public class DataSourceElse {
    private SQLiteOpenHelper dbhelper;
    private SQLiteDatabase db;

    public DataSourceElse(Context context) {
        dbhelper = new DBOpenHelper(context);
        open();
    }

    private void open() {
        db = dbhelper.getWritableDatabase();
    }

    public void close() {
        dbhelper.close();
        db.close();
    }

    //TAGS
    public TagObject insertTag(TagObject tObj) {
        ContentValues cv = new ContentValues();

        cv.put("NAME", tObj.getName());
        cv.put("COLOR", tObj.getColor());

        long rowId = db.insert("TAG_TABLE", null, cv);
        tObj.setId(rowId);

        return tObj;
    }

    //Import
    public ImportObject insertImport(ImportObject importObject) {
        ContentValues cv = new ContentValues();

        cv.put("IMPORT_BODY", importObject.getBody());
        cv.put("IMPORT_REFERENCE", importObject.getReference());
        cv.put("IMPORT_HEADER", importObject.getHeader());

        long rowId = db.insert("IMPORT_TABLE", null, cv);
        importObject.setId(rowId);

        return importObject;
    }

    /**
     * Matches the name ignoring case, so a tag named "Work" counts as existing when asked about
     * "work".
     */
    public boolean existsTag(TagObject tObj) {
        String whereClause = "NAME=? COLLATE NOCASE";
        String[] whereArgs = {tObj.getName()};
        return (int) DatabaseUtils.queryNumEntries(db, "TAG_TABLE", whereClause, whereArgs) > 0;
    }

    public boolean existsTag(String tagName) {
        String whereClause = "NAME=? COLLATE NOCASE";
        String[] whereArgs = {tagName};
        return (int) DatabaseUtils.queryNumEntries(db, "TAG_TABLE",
                whereClause, whereArgs) > 0;
    }

    public void deleteTag(long tagId) {
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(tagId)};
        db.delete("TAG_TABLE", whereClause, whereArgs);
    }

    /**
     * Returns false and changes nothing when any tag already has newName ignoring case, which
     * includes the tag itself, so changing only the letter case of a name is refused.
     */
    public boolean renameTag(long tagId, String newName) {
        if (!existsTag(newName)) {
            String whereClause = "ID=?";
            String[] whereArgs = {String.valueOf(tagId)};
            ContentValues cv = new ContentValues();
            cv.put("NAME", newName);

            db.update("TAG_TABLE", cv, whereClause, whereArgs);
            return true;
        } else return false;
    }

    public void editColor(long tagId, String newColor) {
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(tagId)};
        ContentValues cv = new ContentValues();
        cv.put("COLOR", newColor);

        db.update("TAG_TABLE", cv, whereClause, whereArgs);
    }

    /**
     * Returns the color of the first row whose name matches exactly with case, or null if none
     * does.
     */
    public String loadColor(String tagName) {
        String colorname = null;
        String[] columns = {"COLOR"};
        String whereClause = "NAME=?";
        String[] whereArgs = {tagName};
        Cursor cursor = db.query("TAG_TABLE", columns, whereClause, whereArgs, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            colorname = cursor.getString(cursor.getColumnIndex("COLOR"));
        }
        cursor.close();

        return colorname;
    }

    /**
     * Reads every import row with the given header; the ID comes from the IMPORT_ID column.
     */
    public List<ImportObject> loadImportVerses(String header) {
        List<ImportObject> list = new ArrayList<>();

        String whereClause = "IMPORT_HEADER=?";
        String[] whereArgs = {header};

        Cursor cursor = db.query("IMPORT_TABLE", null, whereClause, whereArgs,
                null, null, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ImportObject iObj = new ImportObject();
                iObj.setId(cursor.getLong(cursor.getColumnIndex("IMPORT_ID")));
                iObj.setReference(cursor.getString(cursor.getColumnIndex("IMPORT_REFERENCE")));
                iObj.setBody(cursor.getString(cursor.getColumnIndex("IMPORT_BODY")));
                iObj.setHeader(cursor.getString(cursor.getColumnIndex("IMPORT_HEADER")));
                list.add(iObj);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Returns every tag in the table order SQLite gives, with no sorting applied.
     */
    public List<TagObject> loadTags() {
        List<TagObject> list = new ArrayList<>();

        String query = "SELECT * FROM TAG_TABLE";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                TagObject tagObject = new TagObject();
                tagObject.setId(cursor.getLong(cursor.getColumnIndex("ID")));
                tagObject.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                tagObject.setColor(cursor.getString(cursor.getColumnIndex("COLOR")));

                list.add(tagObject);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Passing null as the where clause deletes every row in the table.
     */
    public void clearAllImports() {
        db.delete("IMPORT_TABLE", null, null);
    }

}
