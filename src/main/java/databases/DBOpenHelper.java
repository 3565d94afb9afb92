/*
 * Creates and upgrades the local SQLite database lists.db, and holds the table and column names as
 * constants in nested classes. onCreate builds all five tables at the current schema, while
 * onUpgrade brings an older database forward. Each old version runs its own steps, then versions 1
 * to 4 share a final step that adds the ARCHIVED column to the verse table and sets it to false on
 * every row. Upgrades from versions 1 and 2 also rewrite two stored preferences, which is why the
 * helper keeps its context.
 */
package databases;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Map;

public class DBOpenHelper extends SQLiteOpenHelper {

	//Database version
	private static final int DB_VERSION = 5;
    /**
     * Kept because onUpgrade receives no Context, and checkPreferences_V3 needs one to reach the
     * default preferences.
     */
    private Context mContext;

    private static final String DB_NAME = "lists.db";
    public static String getDbName() {
        return DB_NAME;
    }

    /**
     * A null where clause updates every row, so all existing verses get ARCHIVED false right after
     * VERSE_V3 adds the column.
     */
    private static void updateVersion3Db(SQLiteDatabase db) {
        ContentValues val = new ContentValues();
        val.put(VerseTable.VERSE_ARCHIVED,false);
        db.update(VerseTable.VERSE_TABLE,val,null,null);
    }

    /**
     * Takes a snapshot with getAll, then edits it. A String PREF_REV_THRESHOLD such as "7" is
     * removed and stored again as the int 7, and a Boolean PREF_TIMER_ERROR is deleted. A
     * threshold string that is not a number makes parseInt throw, and the exception escapes
     * onUpgrade.
     */
    private void checkPreferences_V3(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> prefs = sharedPref.getAll();

        if (prefs.get("PREF_REV_THRESHOLD") instanceof String) {
            int val = Integer.parseInt((String)prefs.get("PREF_REV_THRESHOLD"));
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("PREF_REV_THRESHOLD");
            editor.putInt("PREF_REV_THRESHOLD",val);
            editor.apply();
        }

        if (prefs.get("PREF_TIMER_ERROR") instanceof Boolean) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("PREF_TIMER_ERROR");
            editor.apply();
        }
    }

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
	}

	/**
	 * Fresh installs get VERSE_CREATE, which already has COMMENT and ARCHIVED, so they never run
	 * VERSE_V2 or VERSE_V3.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//create verse table
		db.execSQL(VerseTable.VERSE_CREATE);
		//create tag table
		db.execSQL(TagTable.TAG_CREATE);
		//create import table
		db.execSQL(ImportVerseTable.IMPORT_CREATE);
		//create cloud table
		db.execSQL(CloudTable.CLOUD_CREATE);
        //create cparent table
        db.execSQL(CParentTable.CPARENT_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) { //each known old version gets its own full upgrade path
			// Version 1 lacks COMMENT, so it runs VERSE_V2 before the steps that version 2 also
			// takes.
			case 1:
                db.execSQL(VerseTable.VERSE_V2);
                checkPreferences_V3(mContext);
				db.execSQL(CloudTable.CLOUD_CREATE);
                db.execSQL(CParentTable.CPARENT_CREATE);
                break;
			case 2:
                checkPreferences_V3(mContext);
                db.execSQL(CloudTable.CLOUD_CREATE);
                db.execSQL(CParentTable.CPARENT_CREATE);
                break;
            case 3:
                db.execSQL(CloudTable.CLOUD_CREATE);
                db.execSQL(CParentTable.CPARENT_CREATE);
                break;
			// Version 4 already has the cloud tables, so only the shared ARCHIVED step below runs.
			case 4:
                break;
			// Any other old version, including 5 once DB_VERSION is raised, returns here and skips
			// the shared step.
			default:
                return;
		}
        db.execSQL(VerseTable.VERSE_V3); //every item in the db gets an archived value addition
        updateVersion3Db(db);
		
	}

    //All Tables , Columns, and Corresponding Variables
    //@note NEVER delete anything from this class
	public static class TagTable {
		public static final String TAG_TABLE = "TAG_TABLE";
		public static final String TAG_ID = "ID";
		public static final String TAG_NAME = "NAME";
		public static final String TAG_COLOR = "COLOR";

		/**
		 * Private to DBOpenHelper, where onCreate runs it.
		 */
		private static final String TAG_CREATE = "CREATE TABLE " + TAG_TABLE + " (" + 
				TAG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TAG_NAME + " TEXT, " +
				TAG_COLOR + " TEXT)";

	}

	public static class VerseTable {
		//MAIN VERSE DATA
		public static final String VERSE_TABLE = "VERSE_TABLE";
		public static final String VERSE_ID = "ID";
		public static final String VERSE_TAG1 = "TAG1";
		public static final String VERSE_TAG2 = "TAG2";
		public static final String VERSE_TAG3 = "TAG3";
		public static final String VERSE_FAVORITE = "FAVORITE";
        public static final String VERSE_ARCHIVED = "ARCHIVED";
		public static final String VERSE_TRANSLATION = "TRANSLATION";
		public static final String VERSE_BOOK = "BOOK";
		public static final String VERSE_TBOOK = "TBOOK";
		public static final String VERSE_CHAPTER	= "CHAPTER";
		public static final String VERSE_VFROM	= "VFROM";
		public static final String VERSE_VTO	= "VTO";
		public static final String VERSE_BODY	= "BODY";
		public static final String VERSE_DATE_ADDED = "DATEADDED";
		public static final String VERSE_INTERVAL = "INTERVAL";
		public static final String VERSE_LOCKINTERVAL = "LOCKINTERVAL";
		public static final String VERSE_DATE_REVIEW = "DATEREVIEW";
		public static final String VERSE_DATE_KNOWN	= "DATEKNOWN";
		public static final String VERSE_KNOWCOUNT = "KNOWCOUNT";
		public static final String VERSE_COMMENT = "COMMENT";

        //create summary of table
        //note: dates are implicit in columns called DATE???
		private static final String VERSE_CREATE = "CREATE TABLE " + VERSE_TABLE + " (" + 
				VERSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				VERSE_TAG1 + " TEXT, " +
				VERSE_TAG2 + " TEXT," +
				VERSE_TAG3 + " TEXT," +
				VERSE_FAVORITE + " BOOLEAN," +
                VERSE_ARCHIVED + " BOOLEAN," +
				VERSE_TRANSLATION + " TEXT," +
				VERSE_BOOK + " INT," +
				VERSE_TBOOK + " TEXT," +
				VERSE_CHAPTER + " INT," +
				VERSE_VFROM + " INT," +
				VERSE_VTO + " INT," +
				VERSE_BODY + " TEXT," +
				VERSE_DATE_ADDED + " INT," +
				VERSE_INTERVAL + " INT," +
				VERSE_LOCKINTERVAL + " BOOLEAN," +
				VERSE_DATE_KNOWN + " INT," +
				VERSE_DATE_REVIEW + " INT," +
				VERSE_KNOWCOUNT + " INT," +
                VERSE_COMMENT + " TEXT" +
				")";

        //changes to table architecture
        private static final String VERSE_V2 = "ALTER TABLE " + VERSE_TABLE + " ADD COLUMN " +
                VERSE_COMMENT + " TEXT";
        /**
         * Run by the shared upgrade step. SQLite rejects ALTER TABLE ADD COLUMN for a column that
         * already exists, so this must not reach databases built by onCreate.
         */
        private static final String VERSE_V3 = "ALTER TABLE " + VERSE_TABLE + " ADD COLUMN " +
                VERSE_ARCHIVED + " BOOLEAN";
	}

	public static class ImportVerseTable {
		public static final String IMPORT_TABLE = "IMPORT_TABLE";
		public static final String IMPORT_ID = "IMPORT_ID";
		public static final String IMPORT_REFERENCE = "IMPORT_REFERENCE";
		public static final String IMPORT_BODY = "IMPORT_BODY";
		public static final String IMPORT_HEADER = "IMPORT_HEADER";

		private static final String IMPORT_CREATE = "CREATE TABLE " + IMPORT_TABLE + " (" + 
				IMPORT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				IMPORT_REFERENCE + " TEXT, " +
                IMPORT_BODY + " TEXT, " +
				IMPORT_HEADER + " TEXT" +
                ")";
	}

    //Cloud tables for sharing
    public static class CloudTable {
        public static final String CLOUD_TABLE = "CLOUD_TABLE";
        /**
         * ID is the local autoincrement key. CLOUD_ID and the remaining column names match those
         * CloudSQLHelper reads from the remote CLOUD_TABLE.
         */
        public static final String CLOUD_ID = "ID";
        public static final String CLOUD_CLOUD_ID = "CLOUD_ID";
        public static final String CLOUD_PARENT_ID = "PARENT_ID";
        public static final String CLOUD_REFERENCE = "REFERENCE";
        public static final String CLOUD_BODY = "BODY";
        public static final String CLOUD_CREATOR = "CREATOR";
        public static final String CLOUD_ADDTIME = "ADDTIME";
        public static final String CLOUD_BOOK = "BOOK";
        public static final String CLOUD_COMMENT = "COMMENT";

        /**
         * The same statement runs from onCreate and from upgrades of versions 1 to 3, so changing
         * it changes both paths.
         */
        private static final String CLOUD_CREATE = "CREATE TABLE " + CLOUD_TABLE + " (" +
                CLOUD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CLOUD_CLOUD_ID + " INT, " +
                CLOUD_PARENT_ID + " INT, " +
                CLOUD_REFERENCE + " TEXT, " +
                CLOUD_BODY + " TEXT, " +
                CLOUD_CREATOR + " TEXT," +
                CLOUD_ADDTIME + " INT," +
                CLOUD_BOOK + " INT," +
                CLOUD_COMMENT + " TEXT" +
                ")";
    }

    /**
     * Besides the columns CloudSQLHelper reads remotely (CLOUD_ID, CREATOR, CREATETIME, EDITTIME,
     * SHAREID), this table also has TITLE and PRIORITY, which no remote query maps.
     */
    public static class CParentTable {
        public static final String CPARENT_TABLE = "CPARENT_TABLE";
        public static final String CPARENT_ID = "ID";
        public static final String CPARENT_CLOUD_ID = "CLOUD_ID";
        public static final String CPARENT_TITLE = "TITLE";
        public static final String CPARENT_CREATOR = "CREATOR";
        public static final String CPARENT_PRIORITY = "PRIORITY";
        public static final String CPARENT_CREATETIME = "CREATETIME";
        public static final String CPARENT_EDITTIME = "EDITTIME";
        public static final String CPARENT_SHAREID = "SHAREID";

        private static final String CPARENT_CREATE = "CREATE TABLE " + CPARENT_TABLE + " (" +
                CPARENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CPARENT_CLOUD_ID + " INT, " +
                CPARENT_TITLE + " TEXT, " +
                CPARENT_CREATOR + " TEXT, " +
                CPARENT_PRIORITY + " INT, " +
                CPARENT_CREATETIME + " INT, " +
                CPARENT_EDITTIME + " INT, " +
                CPARENT_SHAREID + " TEXT" +
                ")";
    }

}
