/*
 * Keeps one analytics session per instance. The first initAnalyticsSession call gathers app
 * details, writes a session row to the local queue database and keeps its row ID. Later calls only
 * record an inventory hash per event group. addEventLog and addCrashLog filter by preference
 * snapshots taken at session start, then build a JSON item on an AsyncTask and append it to that
 * row while holding the SDK lock. A Handler timer started by the constructor picks one queued row
 * from an earlier session, never the current one, and either deletes it when its crash list is
 * empty or posts it to the server. The row is deleted once the post completes. updateFlags
 * rewrites the stored preferences from a server JSON reply.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.BravoTraRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton. Its session fields are filled once by initAnalyticsSession and then copied into the
 * queued database row by createReportFlatItem.
 */
public class ReportsQueueManager {
    private static ReportsQueueManager singleton;
    private Context mCtx = null;
    /**
     * Stays -1 until the session row is inserted, and also if the insert throws; both async tasks
     * append their items to whatever row ID this holds.
     */
    private long mSessionRowID = -1;
    private String mSessionGUID = null;
    private String mSessionStartTime = null;
    private long mSessionUTC = 0;
    private String mSessionAppID = null;
    private String mSessionAppName = null;
    private String mSessionAppVer = null;
    private String mSessionSdkVer = null;
    private String mSessionUserAgent = null;
    private String mSessionPlatform = null;
    /**
     * Maps each event group to the most recent inventory hash passed for it; AddEventAsyncTask
     * reads it to add an "InvH" key to events of that group.
     */
    private JSONObject mInventoryHashDict = null;
    /**
     * Snapshot of the allowed event groups, taken when the session starts; later writes by
     * updateFlags go to settings only and are not seen here.
     */
    private Set<String> mSessionEventGroupsSet = null;
    private boolean mSessionReportCrash = false;

    /**
     * A null ctx returns with no change. A repeat call never starts a new session; it only stores
     * invh under eventGroup and overwrites any earlier value for that group.
     */
    public void initAnalyticsSession(Context ctx, String invh, String eventGroup) {
        if (ctx == null) {
            return;
        }
        mCtx = ctx;

        // Initiate analytics session
        DLog.v("BravoTraAnalytics", "dbg: ### start logging session ###");
        // The session already exists, so only the inventory map is updated; the branch below is
        // skipped.
        if (mSessionGUID != null) {
            if (mInventoryHashDict == null) {
                mInventoryHashDict = new JSONObject();
            }
            try {
                mInventoryHashDict.put(eventGroup, invh);
            } catch (JSONException e) {
            }
        }

        // Runs at most once per instance, because nothing in this class ever sets mSessionGUID
        // back to null.
        if (mSessionGUID == null) {
            // Store session report info
            Date now = new Date();
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
            TimeZone tz = TimeZone.getDefault();

            // Integer division keeps only whole hours, e.g. a +5:30 zone has an offset of 19800000
            // ms, and 19800000 / 3600000 gives 5.
            int nHoursDiffFromUTC = tz.getOffset(now.getTime()) / (1000 * 60 * 60);

            String ver = "";
            String nam = "";
            String pkg = ctx.getPackageName();
            // If getPackageInfo throws, both ver and nam stay empty strings.
            try {
                final PackageInfo packagInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
                ver = packagInfo.versionName;

                ApplicationInfo applicationInfo = ctx.getApplicationInfo();
                if (applicationInfo != null) {
                    // Name order: the label resource string if labelRes is set, else the
                    // non-localized label, else applicationInfo.name, else an empty string.
                    int stringId = applicationInfo.labelRes;
                    if (stringId == 0) {
                        if (applicationInfo.nonLocalizedLabel != null) {
                            nam = applicationInfo.nonLocalizedLabel.toString();
                        } else if (applicationInfo.name != null) {
                            nam = applicationInfo.name;
                        }
                    } else {
                        nam = ctx.getString(stringId);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            String userAgent = BravoTraReport.getUserAgent(ctx);

            // These fields must be set before createReportFlatItem runs, since it copies them into
            // the new row.
            mSessionGUID = UUID.randomUUID().toString();
            mSessionStartTime = df2.format(now);
            mSessionUTC = nHoursDiffFromUTC;
            mSessionAppID = pkg;
            mSessionAppName = nam;
            mSessionAppVer = ver;
            mSessionSdkVer = "Core_4.0.7";
            mSessionUserAgent = userAgent;
            mSessionPlatform = "Android";
            mInventoryHashDict = new JSONObject();
            try {
                mInventoryHashDict.put(eventGroup, invh);
            } catch (JSONException e) {
            }

            // Load current preference settings
            mSessionEventGroupsSet = BravotraSettings.getInstance(mCtx).getAnalyticsPrefReportEventGroups(mCtx);
            // Both preferences are read only here, so the filters in addEventLog and addCrashLog
            // use these values for the life of the session.
            mSessionReportCrash = BravotraSettings.getInstance(mCtx).getAnalyticsPrefReportCrashEvents(mCtx);


            // Enter record to database
            ControllerEngine.aquireSdkLock();
            // Each database access in this class opens and closes the DB inside
            // aquireSdkLock/releaseSdkLock. Exceptions are caught inside the lock, so the release
            // always runs.
            ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
            if (reportsDB != null) {
                sReportsFlatItem newRec = createReportFlatItem(mCtx);
                // Replaces null strings with "" and sets the log and crash arrays to "[]" before
                // the insert.
                newRec.validate();

                try {
                    reportsDB.open();
                    // The async tasks use this ID to find the row they append log and crash items
                    // to.
                    mSessionRowID = reportsDB.createReportItem(newRec);
                    reportsDB.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ControllerEngine.releaseSdkLock();
        }
    }

    /**
     * Called from the post callback once a report has been sent, so the row is removed under the
     * same lock the readers use.
     */
    private void DeleteSessionReportFromDB(long rowID) {
        // Remove record from database
        ControllerEngine.aquireSdkLock();
        ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
        if (reportsDB != null) {
            try {
                reportsDB.open();
                reportsDB.deleteMessageItem(rowID);
                reportsDB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ControllerEngine.releaseSdkLock();
    }

    /**
     * Does nothing before a session has set mCtx. Bad JSON is printed and dropped, but settings
     * already written before the failure point stay written.
     */
    public void updateFlags(String ad) {
        if (mCtx == null) {
            return;
        }

        try {
            JSONObject adJson = new JSONObject(ad);
            if (adJson != null) {

                if (adJson.has("analytics")) {
                    JSONObject analytics = adJson.getJSONObject("analytics");
                    if (analytics != null) {
                        DLog.v("BravoTraAnalytics", "dbg: ### analytics: " + analytics.toString());
                        boolean hadChange = false;
                        // The set is changed in place and saved back only when at least one group
                        // was added or removed.
                        Set<String> currVal = BravotraSettings.getInstance(mCtx).getAnalyticsPrefReportEventGroups(mCtx);
                        Iterator<String> iter = analytics.keys();
                        while (iter.hasNext()) {
                            String eventGroup = iter.next();
                            try {
                                String value = analytics.getString(eventGroup);
                                if (value != null) {
                                    // Any value other than "YES" (case ignored) turns the group
                                    // off, e.g. "yes" adds it, while "no" or "1" removes it.
                                    boolean newVal = value.equalsIgnoreCase("YES");
                                    if (newVal) {
                                        if (!currVal.contains(eventGroup)) {
                                            hadChange = true;
                                            currVal.add(eventGroup);
                                        }
                                    } else {
                                        if (currVal.contains(eventGroup)) {
                                            hadChange = true;
                                            currVal.remove(eventGroup);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                        if (hadChange) {
                            BravotraSettings.getInstance(mCtx).setAnalyticsPrefReportEventGroups(mCtx, currVal);
                        }
                    }
                }

                if (adJson.has("crashReport")) {
                    String crashReport = adJson.getString("crashReport");
                    if (crashReport != null) {
                        DLog.v("BravoTraAnalytics", "dbg: ### crashReport: " + crashReport);
                        // Same rule as the groups: only "YES" in any case enables crash reports,
                        // and any other value disables them.
                        boolean newVal = crashReport.equalsIgnoreCase("YES");
                        BravotraSettings.getInstance(mCtx).setAnalyticsPrefReportCrashEvents(mCtx, newVal);
                    }
                }

                // DMP reporting stays on unless the server sends "NO" (case ignored); a missing
                // "DMP" key also leaves it on.
                boolean bServerSaidNo = false;

                if (adJson.has("DMP")) {
                    String DMP = adJson.getString("DMP");
                    if (DMP != null) {
                        DLog.v("BravoTraAnalytics", "dbg: ### DMP: " + DMP);
                        bServerSaidNo = DMP.equalsIgnoreCase("NO");
                    }
                }

                // Process the DMP flag in the JSON
                BravotraSettings.getInstance(mCtx).setAnalyticsPrefReportDMPEvents(mCtx, !bServerSaidNo);

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs a session; otherwise the event is logged and dropped. A null group set lets every
     * group through. atLine is expected in the form returned by getLineNumber.
     */
    public void addEventLog(final String eventText, final String eventGroup, final String atLine) {
        if (mSessionGUID == null) {
            DLog.v("BravoTraAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
            return;
        }

        if (mCtx == null) {
            return;
        }

        // Check if filtering this event out...
        if (mSessionEventGroupsSet != null && !mSessionEventGroupsSet.contains(eventGroup)) {
            DLog.v("BravoTraAnalytics", "dbg: ### analytics '" + eventGroup + "' is OFF ###");
            return;
        }

        // The time is taken on the calling thread, so it records when the event was logged, not
        // when the task runs.
        Date now = new Date();
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
        final String theTime = df2.format(now);

        AddEventAsyncTask tsk = new AddEventAsyncTask();
        if (tsk != null) {
            tsk.eventText = eventText;
            tsk.eventGroup = eventGroup;
            tsk.atLine = atLine;
            tsk.theTime = theTime;
            // On API 11 and above the tasks run on the thread pool, so two events may reach the
            // database in a different order from their calls; the lock only keeps the writes from
            // overlapping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11
                tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventText);
            } else {
                tsk.execute(eventText);
            }
        }
    }

    /**
     * The caller sets all four fields before execute. doInBackground reads them and ignores the
     * params argument.
     */
    private class AddEventAsyncTask extends AsyncTask<String, String, JSONObject> {
        public String eventText;
        public String eventGroup;
        public String atLine;
        public String theTime;

        @Override
        protected JSONObject doInBackground(String... params) {
            // Extract info from the strings...
            String Module = null;
            String File = null;
            String Line = null;

            // Format: <package.class.method>(<file.java:line#>)
            // Example: com.bravotra.android.BravotraActivity.facebookAdReceived(BravotraActivity.java:435)

            int index1 = atLine.indexOf("(");
            int index2 = atLine.indexOf(")");

            // Example: " at a.B.c(B.java:435) " gives Module "a.B.c", File "B.java" and Line
            // "435". With no parentheses all three stay null. With no colon, as in "(Native
            // Method)", File is null and Line takes the whole text in the parentheses.
            if (index1 != -1 && index2 != -1 && index2 > index1) {
                if (atLine.startsWith(" at ")) {
                    // Skips the four characters of the " at " prefix that getLineNumber adds.
                    Module = atLine.substring(4, index1);
                } else {
                    Module = atLine.substring(0, index1);
                }

                String inPrenthesis = atLine.substring(index1 + 1, index2);
                int index3 = inPrenthesis.indexOf(":");
                if (index3 != -1) {
                    File = inPrenthesis.substring(0, index3);
                    Line = inPrenthesis.substring(index3 + 1);
                } else {
                    File = null;
                    Line = inPrenthesis;
                }
            }

            try {
                // Create a new json to keep the info
                JSONObject newLogItem = new JSONObject();

                newLogItem.put("Time", theTime);
                // An org.json put with a null value stores no key, so unparsed parts are left out
                // of the item rather than written as null.
                newLogItem.put("File", File);
                newLogItem.put("Module", Module);
                newLogItem.put("Line", Line);
                newLogItem.put("Event", eventText);

                newLogItem.put("group", eventGroup);
                if (mInventoryHashDict != null) {
                    try {
                        // getString throws when the group has no entry; the catch then leaves InvH
                        // out.
                        String invH = mInventoryHashDict.getString(eventGroup);
                        if (invH != null) {
                            newLogItem.put("InvH", invH);
                        }
                    } catch (JSONException e) {
                    }
                }

                DLog.v("BravoTraAnalytics", "dbg: ### addEvent: " + newLogItem.toString());

                // Add this log item to the sessionReport
                ControllerEngine.aquireSdkLock();
                ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
                if (reportsDB != null) {
                    try {
                        reportsDB.open();
                        reportsDB.addLogItemToMessage(mSessionRowID, newLogItem);
                        reportsDB.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ControllerEngine.releaseSdkLock();

                // Nothing uses the return value, since onPostExecute is empty.
                return newLogItem;

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject newRec) {
        }
    }

    /**
     * Same session checks as addEventLog, but filtered by the crash snapshot instead of by event
     * group.
     */
    public void addCrashLog(JSONObject crashData) {
        if (mSessionGUID == null) {
            DLog.v("BravoTraAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
            return;
        }

        if (mCtx == null) {
            return;
        }

        // Check if filtering this event out...
        if (!mSessionReportCrash) {
            DLog.v("BravoTraAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
            return;
        }

        Date now = new Date();
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
        final String theTime = df2.format(now);

        AddCrashAsyncTask tsk = new AddCrashAsyncTask();
        if (tsk != null) {
            tsk.crashJson = crashData;
            tsk.theTime = theTime;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11
                tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashData);
            } else {
                tsk.execute(crashData);
            }
        }
    }

    private class AddCrashAsyncTask extends AsyncTask<JSONObject, String, JSONObject> {
        public JSONObject crashJson;
        public String theTime;

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            try {
                JSONObject newCrashItem = null;

                // Expected keys: "cause", "error_message" and a "stack" array
                String cause = crashJson.getString("cause");
                // The value is thrown away, but the call throws if the key is missing, so a crash
                // without "error_message", "cause" or "stack" is printed and never stored.
                crashJson.getString("error_message");
                JSONArray arrStack = crashJson.getJSONArray("stack");

                // Create a new json to keep the info
                newCrashItem = new JSONObject();

                newCrashItem.put("Time", theTime);
                newCrashItem.put("Reason", cause);
                // The stack is stored as JSON text, not as a nested array.
                newCrashItem.put("Stack", arrStack.toString());

                // Add this log item to the sessionReport
                ControllerEngine.aquireSdkLock();
                ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
                if (reportsDB != null) {
                    try {
                        reportsDB.open();
                        reportsDB.addCrashItemToMessage(mSessionRowID, newCrashItem);
                        reportsDB.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ControllerEngine.releaseSdkLock();

                return newCrashItem;

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject newRec) {
        }
    }

    /**
     * Returns frame 3 of the current stack. That skips the frames for getStackTrace and this
     * method, so the text names the method, file and line of whoever called this. The " at "
     * prefix matches the one AddEventAsyncTask strips.
     */
    public static String getLineNumber() {
        int level = 3;
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        return " at " + traces[level].toString() + " ";
    }


    /**
     * Only session fields are copied; the log and crash arrays stay null until validate sets them
     * to "[]".
     */
    private sReportsFlatItem createReportFlatItem(Context ctx) {
        sReportsFlatItem newRec = new sReportsFlatItem();
        newRec.sessionGUID = mSessionGUID;
        newRec.sessionStartTime = mSessionStartTime;
        newRec.sessionUTC = mSessionUTC;
        newRec.sessionAppID = mSessionAppID;
        newRec.sessionAppName = mSessionAppName;
        newRec.sessionAppVer = mSessionAppVer;
        newRec.sessionSdkVer = mSessionSdkVer;
        newRec.sessionUserAgent = mSessionUserAgent;
        newRec.sessionPlatform = mSessionPlatform;

        return newRec;
    }

    /**
     * Runs on the Handler's thread. Each pass handles at most one row: a row with an empty crash
     * array is deleted, and any other row is turned into a payload and posted after the lock is
     * released.
     */
    private void SendReportToServer() {
        DLog.v("BravoTraAnalytics", "dbg: ### send queued data to server... ###");

        JSONObject newRec = null;
        JSONObject error = null;
        long recRowID = -1;

        // Find the first report, except the currrent session and send that to the server!
        ControllerEngine.aquireSdkLock();
        ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
        if (reportsDB != null) {
            Cursor cAll = null;
            try {
                reportsDB.open();
                cAll = reportsDB.fetchAllReportItems();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cAll != null) {
                if (cAll.getCount() > 0) {
                    if (cAll.moveToFirst()) {
                        boolean bFoundSomthingToSend = false;

                        do {
                            sReportsFlatItem rec = GetRecFromCursor(cAll);
                            if (rec != null) {
                                // With no session GUID every row qualifies; otherwise the current
                                // session's row is skipped, because it is still being written to.
                                if (mSessionGUID == null || !rec.sessionGUID.equalsIgnoreCase(mSessionGUID)) {
                                    // Aha, this session is not the current session, so send this
                                    bFoundSomthingToSend = true;

                                    // Verify it is not empty... so we can delete it and move on!
                                    if (rec.jsonArrayCrashes.equalsIgnoreCase("[]")) {
                                        DLog.v("BravoTraAnalytics", "dbg: ###");
                                        DLog.v("BravoTraAnalytics", "dbg: ### Report queue was empty, so not sent to server... ###");
                                        DLog.v("BravoTraAnalytics", "dbg: ###");

                                        // Delete empty session
                                        reportsDB.deleteMessageItem(rec.rowID);
                                    } else {
                                        // Only the crash array goes into the payload; the logs
                                        // array read from the row is not sent.
                                        recRowID = rec.rowID;

                                        // Now send this
                                        newRec = new JSONObject();
                                        error = new JSONObject();
                                        // Payload shape: {"error": {"AppVer", "UA", "UTC",
                                        // "SdkVersion", "AppID", "AppName", "GUID", "Platform",
                                        // "Crash"}}, where "Crash" holds the array as a string.
                                        try {
                                            error.put("AppVer", rec.sessionAppVer);
                                            error.put("UA", rec.sessionUserAgent);
                                            error.put("UTC", rec.sessionUTC);
                                            error.put("SdkVersion", rec.sessionSdkVer);

                                            error.put("AppID", rec.sessionAppID);
                                            error.put("AppName", rec.sessionAppName);
                                            error.put("GUID", rec.sessionGUID);
                                            error.put("Platform", rec.sessionPlatform);
                                            error.put("Crash", rec.jsonArrayCrashes);
                                            newRec.put("error", error);

                                            DLog.v("BravoTraAnalytics", "dbg: ###");
                                            DLog.v("BravoTraAnalytics", "dbg: ### Send: " + newRec.toString());
                                        } catch (JSONException e) {
                                            cAll.close();
                                            cAll = null;
                                        } catch (Exception ee) {
                                            cAll.close();
                                            cAll = null;
                                        }
                                    }
                                }
                            }

                            // Stops at the first qualifying row, whether it was deleted or
                            // prepared for sending.
                            if (bFoundSomthingToSend) {
                                break;
                            }
                        } while (cAll.moveToNext());

                        // Schedules another pass after SEND_TO_SERVER_DELAY seconds. Queued rows
                        // are therefore handled one per pass until only the current session's row
                        // is left.
                        if (bFoundSomthingToSend) {
                            TriggerSendToServer();
                        }
                    }
                }

                if (cAll != null) {
                    cAll.close();
                }
            }

            // The DB is closed and the lock released before the network call, so the request never
            // holds the lock.
            reportsDB.close();
        }
        ControllerEngine.releaseSdkLock();

        if (newRec != null) {
            // Copied to a final local so the anonymous callback can use it.
            final long theRowID = recRowID;
            BravoTraRequest req = new BravoTraRequest(Networking.serverURL("https://sdk.reports.example/api/logs/errors/native"));

            req.setHeader("Content-Length", String.valueOf(newRec.toString().length()));
            req.setHeader("Content-Type", "application/json");
            req.setData(newRec);
            // onComplete deletes the row whatever the response code. onError keeps the row, so a
            // later pass picks it up again.
            req.post(new AsyncCallback() {
                @Override
                public void onComplete(int responseCode, Object response, Map<String, List<String>> headers) {
                    DLog.v("BravoTraAnalytics", "dbg: ### Log sent to server... " + responseCode);
                    DLog.v("BravoTraAnalytics", "dbg: ###");

                    // Delete session from DB
                    DeleteSessionReportFromDB(theRowID);
                }

                @Override
                public void onError(Exception e) {
                    DLog.v("BravoTraAnalytics", "dbg: ### Error sending log to server: " + e.getMessage());
                    DLog.v("BravoTraAnalytics", "dbg: ###");

                }
            });
        }
    }

    /**
     * Reads the cursor's current row. The column names must match the ReportsQueueDB schema, and
     * validate fills any null text fields.
     */
    private sReportsFlatItem GetRecFromCursor(Cursor c) {
        sReportsFlatItem rec = new sReportsFlatItem();
        rec.sessionGUID = c.getString(c.getColumnIndex("report_session_GUID"));
        rec.sessionStartTime = c.getString(c.getColumnIndex("report_session_START_TIME"));
        rec.sessionUTC = c.getLong(c.getColumnIndex("report_session_UTC"));
        rec.sessionAppID = c.getString(c.getColumnIndex("report_session_APP_ID"));
        rec.sessionAppName = c.getString(c.getColumnIndex("report_session_APP_NAME"));
        rec.sessionAppVer = c.getString(c.getColumnIndex("report_session_APP_VER"));
        rec.sessionSdkVer = c.getString(c.getColumnIndex("report_session_SDK_VER"));
        rec.sessionUserAgent = c.getString(c.getColumnIndex("report_session_UA"));
        rec.sessionPlatform = c.getString(c.getColumnIndex("report_session_PLATFORM"));
        rec.jsonArrayLogs = c.getString(c.getColumnIndex("logs_array"));
        rec.jsonArrayCrashes = c.getString(c.getColumnIndex("crashes_array"));
        rec.rowID = c.getLong(c.getColumnIndex("_id"));
        rec.validate();
        return rec;
    }


    /**
     * Seconds; the value is multiplied by 1000 for postDelayed.
     */
    private static final int SEND_TO_SERVER_DELAY = 4;

    /**
     * A Handler made with no arguments binds to the looper of the creating thread. The first
     * getInstance call must therefore come from a thread that has a looper.
     */
    private Handler mSendToServerHandler = new Handler();
    /**
     * Acts as the "pass pending" flag: 0 means nothing is scheduled, and any other value is the
     * time the pass was scheduled.
     */
    private long mSendToServerStartTime = 0;
    private long mSendToServerCounter = 0;

    /**
     * Cancels a pending pass and clears the flag; does nothing when no pass is scheduled.
     */
    private void StopSendToServer() {
        if (mSendToServerStartTime != 0) {
            // Cancel the pending send
            mSendToServerHandler.removeCallbacks(mSendToServerTask);
            mSendToServerStartTime = 0;
        }
    }

    /**
     * Schedules only when no pass is pending, so repeated calls inside the delay window lead to a
     * single pass.
     */
    private void TriggerSendToServer() {
        if (mSendToServerStartTime == 0) {
            mSendToServerStartTime = System.currentTimeMillis();

            mSendToServerHandler.removeCallbacks(mSendToServerTask);
            mSendToServerHandler.postDelayed(mSendToServerTask, SEND_TO_SERVER_DELAY * 1000);
        }
    }

    private Runnable mSendToServerTask = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before sending so that the TriggerSendToServer call inside
            // SendReportToServer can schedule the next pass.
            if (mSendToServerStartTime != 0) {
                mSendToServerHandler.removeCallbacks(mSendToServerTask);
                mSendToServerStartTime = 0;

                SendReportToServer();
            }
        }
    };

    /**
     * The first pass runs SEND_TO_SERVER_DELAY seconds after creation. It sends rows left over
     * from earlier sessions, since no current session exists yet or the current one is skipped.
     */
    private ReportsQueueManager() {
        singleton = this;

        // Now send in 4 sec...
        TriggerSendToServer();
    }

    /**
     * Creates the instance lazily on the first call. The constructor also sets singleton, so both
     * assignments refer to the same object.
     */
    public static ReportsQueueManager getInstance() {
        if (singleton == null) {
            singleton = new ReportsQueueManager();
        }

        return singleton;
    }
}
