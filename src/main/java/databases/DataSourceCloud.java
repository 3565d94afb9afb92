/*
 * Stores shared cloud entries and their parent groups in two SQLite tables, CLOUD_TABLE for
 * entries and CPARENT_TABLE for parents, over one writable database opened in the constructor.
 * Child rows point at their parent through PARENT_ID, which holds the parent's CLOUD_ID rather
 * than its local ID. upsertCloud syncs a parent's children with an incoming list by updating,
 * inserting and then deleting leftovers. Parent edit times are compared and overwritten to tell
 * whether a group changed. Every write of REFERENCE goes through getCloudValues, which zero-pads
 * the number before the colon so text ordering by REFERENCE follows numeric order.
 */
package databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dataobjects.CloudObject;
import dataobjects.CloudParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance owns its own helper and database handle, so close must be called once the caller
 * is done with it.
 */
public class DataSourceCloud {
    private SQLiteOpenHelper dbhelper;
    private SQLiteDatabase db;

    public DataSourceCloud(Context context) {
        dbhelper = new DBOpenHelper(context);
        open();
    }

    private void open() {
        db = dbhelper.getWritableDatabase();
    }

    /**
     * The helper is closed before the database handle; after this call any other method on the
     * instance will fail.
     */
    public void close() {
        dbhelper.close();
        db.close();
    }

    /**
     * The row ID returned by insert is written back into the passed object, which is then
     * returned; insert reports a failed insert as -1.
     */
    public CloudObject insertCloudObject(CloudObject cloudObject) {
        ContentValues cv = getCloudValues(cloudObject);
        long cloud_id = db.insert("CLOUD_TABLE", null, cv);
        cloudObject.setId(cloud_id);

        return cloudObject;
    }

    /**
     * Unlike insertCloudObject, the new row IDs are not written back into the list's objects.
     */
    public void insertCloudObjects(List<CloudObject> clouds) {
        for (CloudObject cloudObject : clouds) {
            ContentValues cv = getCloudValues(cloudObject);
            db.insert("CLOUD_TABLE", null, cv);
        }
    }

    /**
     * Brings the stored children of one parent in line with clouds, taking the parent from the
     * first element, so every element is expected to share that parent.
     */
    public void upsertCloud(List<CloudObject> clouds) {
        List<Long> cloudIds = new ArrayList<Long>();
        List<Long> rowIds = new ArrayList<Long>();

        //previously stored cloud ids
        if (clouds.size() > 0) {
            // Loads the children already stored for that parent; an empty list skips this, so
            // nothing is deleted at the end.
            List<CloudObject> cloudChildren = loadChildren(clouds.get(0).getParentId(), 0);

            for (CloudObject data : cloudChildren) {
                cloudIds.add(data.getCloudId());
                rowIds.add(data.getId());
            }
        }

        //upsert
        for (CloudObject cloudObject : clouds) {
            //previously stored clouds
            long cloudId = cloudObject.getCloudId();
            // Each incoming CLOUD_ID that is already stored is removed from both lists, so
            // afterwards rowIds holds only stored rows absent from the input; a duplicate in the
            // input finds nothing the second time and is just updated again.
            int foundIndex = cloudIds.indexOf(cloudObject.getCloudId());
            if (foundIndex > -1) {
                cloudIds.remove(foundIndex);
                rowIds.remove(foundIndex);
            }

            String whereClause = "CLOUD_ID=?";
            String[] whereArgs = {String.valueOf(cloudId)};

            // The existence check matches CLOUD_ID across the whole table, not just this parent's
            // rows.
            boolean upsert = (int) DatabaseUtils.queryNumEntries(db, "CLOUD_TABLE", whereClause, whereArgs) > 0;

            ContentValues cv = getCloudValues(cloudObject);

            if (upsert) {
                db.update("CLOUD_TABLE", cv, whereClause, whereArgs);
            } else {
                db.insert("CLOUD_TABLE", null, cv);
            }
        }

        //not used cloud id
        for (Long cloudId : rowIds) {
            deleteCloudObject(cloudId);
        }
    }

    //Get cloudValues
    private ContentValues getCloudValues(CloudObject cloudObject) {
        ContentValues cv = new ContentValues();
        cv.put("CLOUD_ID", cloudObject.getCloudId());
        cv.put("PARENT_ID", cloudObject.getParentId());
        // The first replace adds three zeros before a 1 to 3 digit number that follows a space and
        // ends in a colon; the second strips leading zeros until three digits remain, so " 1:"
        // becomes " 001:", " 12:" becomes " 012:", " 123:" stays, and an already padded " 001:"
        // comes back unchanged.
        cv.put("REFERENCE", cloudObject.getReference()
                .replaceAll(" (\\d{1,3}):", " 000$1:")
                .replaceAll(" 0+?(?=\\d{3}:)", " "));
        cv.put("BODY", cloudObject.getBody());
        cv.put("CREATOR", cloudObject.getCreator());
        cv.put("ADDTIME", cloudObject.getAddtime());
        cv.put("BOOK", cloudObject.getBook());
        cv.put("COMMENT", cloudObject.getComment());
        return cv;
    }

    //EDIT
    public void editCloudObject(CloudObject cloudObject) {
        ContentValues cv = new ContentValues();
        // The reference is padded the same way as in getCloudValues by building the full values
        // and keeping only REFERENCE.
        cv.put("REFERENCE", getCloudValues(cloudObject).getAsString("REFERENCE"));
        cv.put("BODY", cloudObject.getBody());
        cv.put("COMMENT", cloudObject.getComment());
        cv.put("BOOK", cloudObject.getBook());

        // Matched by local row ID. CLOUD_ID, PARENT_ID, CREATOR and ADDTIME are left as stored,
        // and REFERENCE is padded as in getCloudValues.
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(cloudObject.getId())};
        db.update("CLOUD_TABLE", cv, whereClause, whereArgs);
    }

    //READ
    public List<CloudObject> loadChildren(long parentId, int sortMode) {
        List<CloudObject> list = new ArrayList<>();

        String whereClause = "PARENT_ID=?";
        String[] whereArgs = {String.valueOf(parentId)};

        String orderBy;
        switch (sortMode) {
            case 0:
                orderBy = "ADDTIME";
                break;
            default:
                orderBy = "BOOK, REFERENCE";
        }

        Cursor cursor = db.query("CLOUD_TABLE", null, whereClause, whereArgs, null, null, orderBy);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(setCloudCursor(cursor));
            }
        }
        cursor.close();

        return list;
    }

    //DELETE
    public void deleteCloudObject(long _id) {
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(_id)};
        db.delete("CLOUD_TABLE", whereClause, whereArgs);
    }

    //FAMILY
    public void deleteFamily(CloudParent cloudParent) {
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(cloudParent.getId())};
        db.delete("CPARENT_TABLE", whereClause, whereArgs);

        String whereClause2 = "PARENT_ID=?";
        String[] whereArgs2 = {String.valueOf(cloudParent.getCloudId())};
        db.delete("CLOUD_TABLE", whereClause2, whereArgs2);
    }

    public void updateParentEditTime(long cloudId, long editTime) {
        String whereClause = "CLOUD_ID=?";
        String[] whereArgs = {String.valueOf(cloudId)};

        ContentValues cv = new ContentValues();
        cv.put("EDITTIME", editTime);

        db.update("CPARENT_TABLE", cv, whereClause, whereArgs);
    }

    /**
     * Returns true only when the stored edit time is older than editTime, and writes editTime to
     * the row either way; for example stored 500 with 400 given returns false and leaves 400.
     */
    public boolean checkAndUpdateEditTime(long cloudId, long editTime) {
        boolean isSynced;
        String[] columns = {"EDITTIME"};
        String whereClause = "CLOUD_ID=?";
        String[] whereArgs = {String.valueOf(cloudId)};
        Cursor cursor = db.query("CPARENT_TABLE", columns, whereClause, whereArgs,
                null, null, null, "1");
        // With no matching parent this stays 0, so the result is true for any editTime above 0,
        // and the following update changes no row.
        long oldEditTime = 0;

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                oldEditTime = cursor.getLong(cursor.getColumnIndex("EDITTIME"));
            }
        }
        cursor.close();
        isSynced = !(oldEditTime >= editTime);

        ContentValues cv = new ContentValues();
        cv.put("EDITTIME", editTime);

        db.update("CPARENT_TABLE", cv, whereClause, whereArgs);
        return isSynced;
    }

    public void editParentTitle(long rowPid, String newTitle) {
        String whereClause = "ID=?";
        String[] whereArgs = {String.valueOf(rowPid)};

        ContentValues cv = new ContentValues();
        cv.put("TITLE", newTitle);

        db.update("CPARENT_TABLE", cv, whereClause, whereArgs);
    }

    //PARENT
    public boolean existsParent(String shareId) {
        // The share ID comparison ignores case.
        String whereClause = "SHAREID=? COLLATE NOCASE";
        String[] whereArgs = {shareId};
        return (int) DatabaseUtils.queryNumEntries(db, "CPARENT_TABLE", whereClause, whereArgs) > 0;
    }

    /**
     * Stores the parent and writes the new local row ID back into the passed object.
     */
    public CloudParent insertCloudParent(CloudParent cloudParent) {
        ContentValues cv = new ContentValues();
        cv.put("CLOUD_ID", cloudParent.getCloudId());
        cv.put("TITLE", cloudParent.getTitle());
        cv.put("CREATOR", cloudParent.getCreator());
        cv.put("PRIORITY", cloudParent.getPriority());
        cv.put("CREATETIME", cloudParent.getCreateTime());
        cv.put("EDITTIME", cloudParent.getEditTime());
        cv.put("SHAREID", cloudParent.getShareId());
        long id = db.insert("CPARENT_TABLE", null, cv);
        cloudParent.setId(id);

        return cloudParent;
    }

    public List<CloudParent> loadParents() {
        List<CloudParent> list = new ArrayList<>();
        Cursor cursor = db.query("CPARENT_TABLE", null, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(setCParentCursor(cursor));
            }
        }
        cursor.close();

        return list;
    }

    //SET
    private CloudObject setCloudCursor(Cursor cursor) {
        CloudObject co = new CloudObject();
        co.setId(cursor.getLong(cursor.getColumnIndex("ID")));
        co.setCloudId(cursor.getLong(cursor.getColumnIndex("CLOUD_ID")));
        co.setParentId(cursor.getLong(cursor.getColumnIndex("PARENT_ID")));
        co.setReference(cursor.getString(cursor.getColumnIndex("REFERENCE")));
        co.setBody(cursor.getString(cursor.getColumnIndex("BODY")));
        co.setCreator(cursor.getString(cursor.getColumnIndex("CREATOR")));
        co.setAddtime(cursor.getLong(cursor.getColumnIndex("ADDTIME")));
        co.setBook(cursor.getInt(cursor.getColumnIndex("BOOK")));
        co.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
        return co;
    }

    /**
     * Maps one CPARENT_TABLE row, read with all columns, to a CloudParent.
     */
    private CloudParent setCParentCursor(Cursor cursor) {
        CloudParent cp = new CloudParent();

        cp.setId(cursor.getLong(cursor.getColumnIndex("ID")));
        cp.setCloudId(cursor.getLong(cursor.getColumnIndex("CLOUD_ID")));
        cp.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
        cp.setCreator(cursor.getString(cursor.getColumnIndex("CREATOR")));
        cp.setPriority(cursor.getInt(cursor.getColumnIndex("PRIORITY")));
        cp.setCreateTime(cursor.getLong(cursor.getColumnIndex("CREATETIME")));
        cp.setEditTime(cursor.getLong(cursor.getColumnIndex("EDITTIME")));
        cp.setShareId(cursor.getString(cursor.getColumnIndex("SHAREID")));

        return cp;
    }

}
