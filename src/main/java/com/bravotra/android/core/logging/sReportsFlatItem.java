/*
 * Flat copy of one queued session row: the session details stored at start, the log and crash
 * arrays as JSON text, and the database row ID. validate turns null strings into "" and null
 * arrays into "[]", so callers can compare and put fields without null checks.
 */
package com.bravotra.android.core.logging;

public class sReportsFlatItem {
    public String sessionGUID = null;
    public String sessionStartTime = null;
    public long sessionUTC = 0;
    public String sessionAppID = null;
    public String sessionAppName = null;
    public String sessionAppVer = null;
    public String sessionSdkVer = null;
    public String sessionUserAgent = null;
    public String sessionPlatform = null;
    public String jsonArrayLogs = null;
    /**
     * The text "[]" means the session has no crashes; SendReportToServer deletes such rows instead
     * of sending them.
     */
    public String jsonArrayCrashes = null;
    public long rowID = 0;

    /**
     * sessionUTC and rowID are primitives, so validate leaves them unchanged.
     */
    public void validate() {
        if (sessionGUID == null)        sessionGUID = "";
        if (sessionStartTime == null)   sessionStartTime = "";
        if (sessionAppID == null)        sessionAppID = "";
        if (sessionAppName == null)        sessionAppName = "";
        if (sessionAppVer == null)   sessionAppVer = "";
        if (sessionSdkVer == null)   sessionSdkVer = "";
        if (sessionUserAgent == null)       sessionUserAgent = "";
        if (sessionPlatform == null)       sessionPlatform = "";
        if (jsonArrayLogs == null)       jsonArrayLogs = "[]";
        if (jsonArrayCrashes == null)       jsonArrayCrashes = "[]";
    }
}
