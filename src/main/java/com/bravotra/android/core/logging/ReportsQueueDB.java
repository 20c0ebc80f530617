package com.bravotra.android.core.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravotra.android.core.DLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of report sessions kept in SQLite. Each row holds one session, with its logs and crashes
 * stored as JSON array text.
 */
public class ReportsQueueDB {

    public static final String REPORT_GROUP_CRASH        = "crash";
    public static final String REPORT_GROUP_BANNER       = "banner";
    public static final String REPORT_GROUP_INTERSTITIAL = "interstitial";

    // these are the fields we want (for each table columns):

    public static final String KEY_SESSION_GUID             = "report_session_GUID";
    /**
     * All session and array columns are declared not null except the UTC column. An insert with a
     * null in any of them fails.
     */
    public static final String KEY_SESSION_START_TIME       = "report_session_START_TIME";
	public static final String KEY_SESSION_UTC              = "report_session_UTC";
	public static final String KEY_SESSION_APP_ID            = "report_session_APP_ID";
    public static final String KEY_SESSION_APP_NAME         = "report_session_APP_NAME";
	public static final String KEY_SESSION_APP_VER           = "report_session_APP_VER";
    public static final String KEY_SESSION_SDK_VER          = "report_session_SDK_VER";
    public static final String KEY_SESSION_UA               = "report_session_UA";
	public static final String KEY_SESSION_PLATFORM          = "report_session_PLATFORM";

    public static final String KEY_LOGS_ARRAY      		 = "logs_array";
    public static final String KEY_CRASHES_ARRAY      	 = "crashes_array";


    public static final String KEY_ROWID                = "_id";

    // some debug tag for log statements
	private static final String TAG_DB_HELPER   = "ReportsQueueDB";
	
    // these are fields we want for DB itself:

	private static final String DATABASE_NAME    = "reports12_db"; 
    private static final String DATABASE_TABLE   = "reports12_queue";
    /**
     * Raising this runs onUpgrade, which drops the table and every queued report.
     */
    private static final int DATABASE_VERSION    = 1;

    // this is DB table creation statement
    private static final String DATABASE_CREATE  =
        "create table " + DATABASE_TABLE + " (" +
        KEY_ROWID + " integer primary key autoincrement, " +
        
        KEY_SESSION_GUID           +" text not null,"+
        KEY_SESSION_START_TIME     +" text not null,"+
        KEY_SESSION_UTC            +" long,"+
        KEY_SESSION_APP_ID         +" text not null,"+
        KEY_SESSION_APP_NAME       +" text not null,"+
        KEY_SESSION_APP_VER        +" text not null,"+
        KEY_SESSION_SDK_VER        +" text not null,"+
        KEY_SESSION_UA             +" text not null,"+
        KEY_SESSION_PLATFORM       +" text not null,"+

        KEY_LOGS_ARRAY             +" text not null,"+
        KEY_CRASHES_ARRAY          +" text not null" +
        
        ");";

    // Context of application who uses us.
    private Context mCtx = null;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    
    // helper that creates and upgrades the DB
    
    private static class DatabaseHelper extends SQLiteOpenHelper{
        DatabaseHelper(Context ctx){
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Queued rows are discarded on upgrade; no data is migrated.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
        
    }

    // constructor

    public ReportsQueueDB(Context ctx){
        mCtx = ctx;
    }

    /**
     * @return this (the DB connection is opened by this method).
     *         null is returned if there is no context.
     * @throws Exception if the DB could not be opened
     */
    public ReportsQueueDB open() throws Exception{
        // Returns null, not this, when there is no context. Callers must check before using the
        // result.
        if (mCtx == null) return null;
    	try {
            dbHelper = new DatabaseHelper(mCtx);
            // Creates the file and runs onCreate on first open.
            db = dbHelper.getWritableDatabase();
    	} catch (SQLException sqlE) {
            if (sqlE != null && sqlE.getMessage() != null) {
                DLog.v(ReportsQueueDB.TAG_DB_HELPER + ".Open", sqlE.getMessage());
            }
            // The SQLException detail is only logged; callers get this generic message.
            throw new Exception("Unable to open reports DB");
        }

        return this;
    }

    /**
     * Closes the database opened by the helper. open() must be called again before any other
     * method.
     */
    public void close(){
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    // public functions that use DB:

    /**
     * Create/Insert a new report log record in the database; returns the newly created id.
     * @param rec
     */
    public long createReportItem(sReportsFlatItem rec) {

        // validate() runs before the insert so the not-null columns can be satisfied. If the
        // insert fails, -1 is returned.
        rec.validate();

        ContentValues vals = new ContentValues();
        vals.put(KEY_SESSION_GUID,        rec.sessionGUID);
        vals.put(KEY_SESSION_START_TIME,  rec.sessionStartTime);
        vals.put(KEY_SESSION_UTC,         rec.sessionUTC);
        vals.put(KEY_SESSION_APP_ID,      rec.sessionAppID);
        vals.put(KEY_SESSION_APP_NAME,    rec.sessionAppName);
        vals.put(KEY_SESSION_APP_VER,     rec.sessionAppVer);
        vals.put(KEY_SESSION_SDK_VER,     rec.sessionSdkVer);
        vals.put(KEY_SESSION_UA,          rec.sessionUserAgent);
        vals.put(KEY_SESSION_PLATFORM,    rec.sessionPlatform);

        vals.put(KEY_LOGS_ARRAY,      rec.jsonArrayLogs);
        vals.put(KEY_CRASHES_ARRAY,   rec.jsonArrayCrashes);

        return db.insert(DATABASE_TABLE, null, vals);
    }

    /**
     * Delete the Report item with the given id
     * 
     * @param rowId
     *            id of message to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteMessageItem(long rowId){
    	// Returns false when no row has this id.
    	return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete all report info in the database
     * 
     * @return true if all messages were deleted successfully, false otherwise
     */
    public boolean deleteAllReports() {
    	// Also returns false when the table was already empty.
    	return db.delete(DATABASE_TABLE, null, null) > 0;
    }

    /**
     * @return Cursor with all messages-records from the table
    */
    public Cursor fetchAllReportItems() {
        // Returns null if the query throws. Otherwise the caller owns the cursor and must close
        // it. The row id is the last column.
        Cursor cur = null;
        try {
            cur = db.query(DATABASE_TABLE, new String[] {
                KEY_SESSION_GUID,
                KEY_SESSION_START_TIME,
                KEY_SESSION_UTC,
                KEY_SESSION_APP_ID,
                KEY_SESSION_APP_NAME,
                KEY_SESSION_APP_VER,
                KEY_SESSION_SDK_VER,
                KEY_SESSION_UA,
                KEY_SESSION_PLATFORM,

                KEY_LOGS_ARRAY,
                KEY_CRASHES_ARRAY,

                KEY_ROWID}, null, null, null, null, null, null);
        } catch (Exception e) {
        }
        return cur;
    }

    /***
     * Call this function to update an existing message in DB
     * - add report log item to its logs array
     * @param rowId Id of the message to modify
     * @param logItem log item to append
     * @return true if item was updated successfully, false otherwise
     */
    public boolean addLogItemToMessage(long rowId, JSONObject logItem) {
        // Read-modify-write of one row's logs array. Returns false if the row is missing, the
        // stored text is not a JSON array, or the update touches no row.
        boolean bRes = false;
        Cursor ret = null;

        // fetch source record with this rowId where we want to conserve array
        ret = db.query(DATABASE_TABLE
                , new String[]{KEY_LOGS_ARRAY, KEY_ROWID}
                , KEY_ROWID + "=" + rowId, null, null, null, null, null);

        if (ret != null) {
            if (ret.getCount() > 0) {
                if (ret.moveToFirst()) {
                    String logsArrayString = ret.getString(ret.getColumnIndex(ReportsQueueDB.KEY_LOGS_ARRAY));
                    // A null column is treated as an empty array, so the first item still appends.
                    if (logsArrayString == null) {
                        logsArrayString = "[]";
                    }
                    try {
                        JSONArray old = new JSONArray(logsArrayString);
                        if (old != null) {
                            old.put(logItem);
                            ContentValues vals = new ContentValues();
                            vals.put(ReportsQueueDB.KEY_LOGS_ARRAY, old.toString());
                            bRes = db.update(DATABASE_TABLE, vals, KEY_ROWID + "=" + rowId, null) > 0;
                        }
                    } catch (JSONException e) {
                        // On a parse failure the row is left as it was. The cursor is closed here
                        // and set to null so it is not closed a second time below.
                        ret.close();
                        ret = null;
                    } catch (Exception ee) {
                        ret.close();
                        ret = null;
                    }
                }
            }
            if (ret != null)
                ret.close();
        }

        return bRes;
    }

    /***
     * Call this function to update an existing message in DB
     * - add crash item to its crashes array
     * @param rowId Id of the message to modify
     * @param crashItem crash item to append
     * @return true if item was updated successfully, false otherwise
     */
    public boolean addCrashItemToMessage(long rowId, JSONObject crashItem) throws Exception{
        // Same steps as addLogItemToMessage, applied to the crashes column.
        boolean bRes = false;
        Cursor ret = null;

        // fetch source record with this rowId where we want to conserve array
        ret = db.query(DATABASE_TABLE
                , new String[]{KEY_CRASHES_ARRAY, KEY_ROWID}
                , KEY_ROWID + "=" + rowId, null, null, null, null,null);

        if (ret != null) {
            if (ret.getCount() > 0) {
                if (ret.moveToFirst()) {
                    String crashesArrayString = ret.getString(ret.getColumnIndex(ReportsQueueDB.KEY_CRASHES_ARRAY));
                    // A null column is treated as an empty array.
                    if (crashesArrayString == null) {
                        crashesArrayString = "[]";
                    }
                    try {
                        JSONArray old = new JSONArray(crashesArrayString);
                        if (old != null) {
                            old.put(crashItem);
                            ContentValues vals = new ContentValues();
                            vals.put(ReportsQueueDB.KEY_CRASHES_ARRAY, old.toString());
                            bRes = db.update(DATABASE_TABLE, vals, KEY_ROWID+"="+rowId, null) > 0;
                        }
                    } catch (JSONException e) {
                        // The cursor is closed and set to null here so the check below does not
                        // close it again.
                        ret.close();
                        ret = null;
                    } catch (Exception ee) {
                        ret.close();
                        ret = null;
                    }
                }
            }
            if (ret != null) {
                ret.close();
            }
        }

        return bRes;
    }


}
