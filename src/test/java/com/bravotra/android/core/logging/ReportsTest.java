/*
 * Tests the analytics report queue through its SQLite store: each session started with
 * initAnalyticsSession adds a row, event logs and crashes go into that row's JSON arrays, and rows
 * of earlier sessions are later deleted or posted to the test server. Flags kept in
 * BravotraSettings decide which event groups and crash reports are recorded. Tests advance time or
 * the looper, then read rows back with rows(), which reopens the database on each call to see what
 * background work has written.
 */
package com.bravotra.android.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.Events;
import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReportsTest extends SdkTestCase {

    /** The queued session rows, oldest first. */
    private List<sReportsFlatItem> rows() {
        ReportsQueueDB db;
        try {
            // Wrapping the checked exception means callers of rows() need not declare it.
            db = new ReportsQueueDB(app).open();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Cursor cursor = db.fetchAllReportItems();
        List<sReportsFlatItem> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            sReportsFlatItem row = new sReportsFlatItem();
            row.sessionGUID = cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_SESSION_GUID));
            row.sessionAppID = cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_SESSION_APP_ID));
            row.jsonArrayLogs = cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_LOGS_ARRAY));
            row.jsonArrayCrashes = cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_CRASHES_ARRAY));
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** Starts a new analytics session, as the next run of the app does. */
    private void newSession() throws Exception {
        // Clearing the singleton by reflection makes getInstance build a new manager, so the call
        // below starts a new session and adds a second row.
        setStatic(ReportsQueueManager.class, "singleton", null);
        ReportsQueueManager.getInstance().initAnalyticsSession(app, "banner-main", "banner");
    }

    @Test
    public void adResponseFlagsChooseWhatTheNextSessionLogs() throws Exception {
        Events events = new Events();
        initSdk();
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, "banner-main", events));
        pumpUntil("the banner to show", () -> events.has("bannerShown"));

        // The session row is made when the ad is; no group was on when the session began.
        assertEquals(1, rows().size());
        assertEquals(app.getPackageName(), rows().get(0).sessionAppID);
        assertEquals("[]", rows().get(0).jsonArrayLogs);
        BravotraSettings settings = BravotraSettings.getInstance(app);
        assertTrue(settings.getAnalyticsPrefReportEventGroups(app).contains("banner"));
        assertTrue(settings.getAnalyticsPrefReportCrashEvents(app));
        assertTrue(settings.getAnalyticsPrefReportDMPEvents(app));

        // The banner group goes unnamed and stays on, as the log below shows.
        ReportsQueueManager.getInstance().updateFlags("{\"analytics\":{\"native\":\"NO\"},\"crashReport\":\"NO\",\"DMP\":\"NO\"}");
        assertFalse(settings.getAnalyticsPrefReportEventGroups(app).contains("native"));
        assertFalse(settings.getAnalyticsPrefReportCrashEvents(app));
        assertFalse(settings.getAnalyticsPrefReportDMPEvents(app));

        newSession();
        ReportsQueueManager.getInstance().addEventLog("shown", "banner", ReportsQueueManager.getLineNumber());
        // This entry is dropped, since the flags above turned the native group off.
        ReportsQueueManager.getInstance().addEventLog("shown", "native", ReportsQueueManager.getLineNumber());
        // "[]" has length 2, so a longer text means an entry was written; settle then lets any
        // later write land before the count is checked.
        pumpUntil("the event", () -> rows().get(1).jsonArrayLogs.length() > 2);
        settle();
        JSONArray logs = new JSONArray(rows().get(1).jsonArrayLogs);
        assertEquals(1, logs.length());
        assertEquals("banner", logs.getJSONObject(0).getString("group"));
        assertEquals("banner-main", logs.getJSONObject(0).getString("InvH"));
        assertEquals("shown", logs.getJSONObject(0).getString("Event"));
    }

    @Test
    public void crashesAreRecordedWhenCrashReportsAreOn() throws Exception {
        BravotraSettings.getInstance(app).setAnalyticsPrefReportCrashEvents(app, true);
        ReportsQueueManager.getInstance().initAnalyticsSession(app, "banner-main", "banner");
        List<Throwable> handedOn = new ArrayList<>();
        // Set before register, so the handler register installs has this one to hand on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> handedOn.add(t));
        BravoTraReport.register(app);

        // run returns normally here: the exception from bravoTraRun is caught and recorded as a
        // crash.
        new BravoTraRunnable(app) {
            @Override
            public void bravoTraRun() {
                throw new IllegalStateException("caught in a runnable");
            }
        }.run();
        RuntimeException uncaught = new RuntimeException("uncaught");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaught);

        // Only the uncaught exception is handed on; the one caught in the runnable stops there.
        assertEquals(1, handedOn.size());
        // The split gives three parts when "Reason" occurs twice, once per recorded crash.
        pumpUntil("both crashes", () -> rows().get(0).jsonArrayCrashes.split("Reason").length == 3);
        JSONArray crashes = new JSONArray(rows().get(0).jsonArrayCrashes);
        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < crashes.length(); i++) {
            reasons.add(crashes.getJSONObject(i).getString("Reason"));
        }
        assertTrue(reasons.contains("java.lang.IllegalStateException"));
        assertTrue(reasons.contains("java.lang.RuntimeException"));
        assertTrue(crashes.getJSONObject(0).getString("Stack").contains("ReportsTest"));
    }

    @Test
    public void earlierSessionsWithCrashesArePostedAndDeletedTheOthersDeletedUnsent() throws Exception {
        // Two rows from earlier sessions, one with no crashes and one with a crash array.
        ReportsQueueDB db = new ReportsQueueDB(app).open();
        sReportsFlatItem quiet = new sReportsFlatItem();
        quiet.sessionGUID = "earlier-quiet";
        db.createReportItem(quiet);
        sReportsFlatItem crashed = new sReportsFlatItem();
        crashed.sessionGUID = "earlier-crashed";
        crashed.jsonArrayCrashes = "[{\"Reason\":\"java.lang.NullPointerException\"}]";
        db.createReportItem(crashed);
        db.close();

        ReportsQueueManager.getInstance().initAnalyticsSession(app, "banner-main", "banner");
        advance(Duration.ofSeconds(3));
        // Three seconds in, nothing is removed yet: both earlier rows and the new one remain.
        assertEquals(3, rows().size());
        advance(Duration.ofSeconds(1));
        // By four seconds the row without crashes is deleted unsent, leaving the crashed row
        // first.
        assertEquals(2, rows().size());
        assertEquals("earlier-crashed", rows().get(0).sessionGUID);

        advance(Duration.ofSeconds(4));
        // Four seconds on, the crashed row has been posted once and deleted, leaving only the
        // current session.
        pumpUntil("the report", () -> rows().size() == 1);
        assertEquals(1, server.hits("/api/logs/errors/native").size());
        // The body's error object carries the session GUID and the stored crash text unchanged.
        JSONObject sent = new JSONObject(server.hits("/api/logs/errors/native").get(0).body).getJSONObject("error");
        assertEquals("earlier-crashed", sent.getString("GUID"));
        assertEquals(crashed.jsonArrayCrashes, sent.getString("Crash"));
    }
}
