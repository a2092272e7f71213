/*
 * Tracks one live display session per device: startSession creates a SessionReport, stores it
 * through SessionDatabaseHelper and starts a timer that refreshes it every two minutes. endSession
 * stamps the final end time, writes it back and hands it to SessionReporter. The timer thread only
 * posts work to the main looper, so timed updates run on the main thread. History queries, counts
 * and deletions go to the database helper under the ANDROID_ID read in the constructor. A report
 * URL kept in this class's own preferences file is pushed into the reporter at construction.
 */
package velsarex.digital.signage.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import velsarex.digital.signage.Velsarex;

public class SessionManager {
    private static final String TAG = "SessionManager";

    // SharedPreferences keys
    private static final String PREFS_NAME = "SessionManagerPrefs";
    private static final String KEY_REPORT_URL = "report_url";

    // Update interval (2 minutes in milliseconds)
    private static final long UPDATE_INTERVAL = 2 * 60 * 1000;

    private Context context;
    private Velsarex velsarexRenderer;

    /**
     * Null whenever no session is open; endSession, updateCurrentSession and getCurrentSession all
     * branch on this.
     */
    private SessionReport currentSession;
    private SessionReporter sessionReporter;
    private SessionDatabaseHelper databaseHelper;
    /**
     * ANDROID_ID of the device, used by onAppStart and the history methods, while startSession
     * stamps whatever id it is given.
     */
    private String deviceId;
    private Handler mainHandler;
    /**
     * Null when nothing is scheduled; a cancelled Timer cannot be rescheduled, so each start
     * builds a new one.
     */
    private Timer updateTimer;

    /**
     * The reporter must exist before loadReportUrl runs, because that call forwards the stored URL
     * to it, which saves it in the reporter's own preferences and may start sending queued
     * reports.
     */
    public SessionManager(Context context, Velsarex velsarexRenderer) {
        this.context = context;
        this.velsarexRenderer = velsarexRenderer;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sessionReporter = new SessionReporter(context, velsarexRenderer);
        this.databaseHelper = new SessionDatabaseHelper(context);
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Load report URL from SharedPreferences
        loadReportUrl();
    }

    /**
     * The parameter shadows the field, so the new session carries this argument's id even if it
     * differs from ANDROID_ID. Any open session is closed and reported first, so at most one
     * session is live.
     */
    public void startSession(String deviceId) {
        Log.d(TAG, "Starting new session for device: " + deviceId);

        // End current session if exists
        if (currentSession != null) {
            endSession();
        }

        // Create new session
        currentSession = new SessionReport(deviceId);

        // Save to database
        long rowId = databaseHelper.insertSession(currentSession);
        Log.d(TAG, "Session saved to database with ID: " + rowId);

        // Start periodic updates
        startPeriodicUpdates();

        Log.d(TAG, "Session started: " + currentSession.getSessionId());
    }

    public void endSession() {
        if (currentSession != null) {
            // Updates stop before the final end time is stamped, so no further tick refreshes this
            // session; an update already posted to the main looper finds currentSession null once
            // it is cleared below and does nothing.
            Log.d(TAG, "Ending session: " + currentSession.getSessionId());

            // Stop periodic updates
            stopPeriodicUpdates();

            // Complete the session
            currentSession.updateEndTime();

            // Update database record
            databaseHelper.updateLatestSession(currentSession.getDeviceId(), currentSession.getEndTime(),
                    currentSession.getDuration(), currentSession.getEndTimestamp());

            // Send final report
            sessionReporter.sendSessionReport(currentSession);

            // Reset current session
            SessionReport endedSession = currentSession;
            // Cleared only after the database write and the report, which both read the live
            // object; the local reference survives for the log line.
            currentSession = null;

            Log.d(TAG, "Session ended. Duration: " + endedSession.getDuration()
                    + "s, Valid: " + endedSession.isValid());
        }
    }

    /**
     * Validity is tested against the current clock, not the stored start, so a session that began
     * while the clock read before the threshold is upgraded once the clock is corrected.
     */
    public void updateCurrentSession() {
        if (currentSession != null) {
            long currentTime = System.currentTimeMillis();
            boolean isValidNow = currentSession.checkTimeValidity(currentTime);
            boolean wasValid = currentSession.isValid();

            // Example: the session began with an unset clock, the last tick recorded a duration of
            // 240 s, and the clock now reads a valid T; start becomes T minus 240000 ms and end
            // becomes T. Duration is not recomputed here, so it keeps the previous tick's value.
            if (!wasValid && isValidNow) {
                // Session just became valid - set proper start time and timestamp
                currentSession.setValid(true);
                currentSession.setEndTime(currentSession.formatTimestamp(currentTime));
                currentSession.setEndTimestamp(currentTime);

                // Back-date the start time by the elapsed duration from the now valid current time
                long startTimeMillis = currentTime - (currentSession.getDuration() * 1000);
                currentSession.setStartTimestamp(startTimeMillis);
                currentSession.setStartTime(currentSession.formatTimestamp(startTimeMillis));

                Log.d(TAG, "Session upgraded to valid. New startTime: " + currentSession.getStartTime());
            } else {
                // Normal update
                currentSession.updateEndTime();
            }

            // Update database
            databaseHelper.updateLatestSession(currentSession.getDeviceId(), currentSession.getEndTime(),
                    currentSession.getDuration(), currentSession.getEndTimestamp());

            // Send periodic update report
            sessionReporter.sendSessionUpdate(currentSession);

            Log.d(TAG, "Session updated. Duration: " + currentSession.getDuration() + "s");
        }
    }

    /**
     * Cancelling first keeps a single timer. The first tick fires one interval after the start,
     * not immediately, and fixed-rate scheduling runs late ticks in quick succession to catch up.
     */
    private void startPeriodicUpdates() {
        stopPeriodicUpdates(); // Stop any existing timer

        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread; posting moves the update onto the
                // main looper, from which SessionReporter's AsyncTasks are started.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentSession();
                    }
                });
            }
        }, UPDATE_INTERVAL, UPDATE_INTERVAL);

        Log.d(TAG, "Started periodic session updates every " + (UPDATE_INTERVAL / 1000) + " seconds");
    }

    /**
     * Does nothing when no timer exists; cancel stops future runs but not one already executing.
     */
    private void stopPeriodicUpdates() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
            Log.d(TAG, "Stopped periodic session updates");
        }
    }

    public SessionReport getCurrentSession() {
        // Fall back to the latest session stored in the database, which has ended: it is not resumed
        if (currentSession == null) {
            return databaseHelper.getLatestSession(deviceId);
        }
        return currentSession;
    }

    /**
     * History, count and deletion queries use the ANDROID_ID field, not the id given to
     * startSession.
     */
    public List<SessionReport> getSessionHistory() {
        return databaseHelper.getAllSessions(deviceId);
    }

    public JSONArray getSessionHistoryAsJSON() throws JSONException {
        return databaseHelper.getDeviceSessionsAsJSON(deviceId);
    }

    /**
     * Unlike the other history methods, no device id is passed to the helper.
     */
    public void clearSessionHistory() {
        databaseHelper.clearAllSessions();
        Log.d(TAG, "Session history cleared");
    }

    public void deleteOldSessions(int keepCount) {
        int deletedCount = databaseHelper.deleteOldSessions(deviceId, keepCount);
        Log.d(TAG, "Deleted " + deletedCount + " old sessions, keeping " + keepCount);
    }

    public int getSessionCount() {
        return databaseHelper.getSessionCount(deviceId);
    }

    private void saveReportUrl() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REPORT_URL, sessionReporter.getReportUrl());
        editor.apply();
    }

    /**
     * A missing value leaves the URL the reporter loaded from its own preferences; a stored one
     * overrides it.
     */
    private void loadReportUrl() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString(KEY_REPORT_URL, null);
        if (url != null) {
            sessionReporter.setReportUrl(url);
        }
    }

    // Always starts a fresh session for this device
    public void onAppStart() {
        Log.d(TAG, "App started - creating new session, ignoring any existing session");
        // Always start a new session, ignore any existing session
        startSession(deviceId);
    }

    // Ends the current session, if any
    public void forceEndSession() {
        Log.d(TAG, "Force ending current session");
        endSession();
    }

    // Log all sessions for debugging purposes
    public void logAllSessions() {
        // The same list read here is written to the file, so the log and the file match.
        List<SessionReport> allSessions = getSessionHistory();
        Log.d(TAG, "=== ALL SESSIONS (Total: " + allSessions.size() + ") ===");

        for (int i = 0; i < allSessions.size(); i++) {
            SessionReport session = allSessions.get(i);
            Log.d(TAG, "Session " + (i + 1) + ":");
            Log.d(TAG, "  ID: " + session.getSessionId());
            Log.d(TAG, "  Start: " + session.getStartTime());
            Log.d(TAG, "  End: " + session.getEndTime());
            Log.d(TAG, "  Duration: " + session.getDuration() + "s");
            Log.d(TAG, "  Valid: " + session.isValid());
            Log.d(TAG, "  Device: " + session.getDeviceId());
        }

        Log.d(TAG, "=== END SESSIONS ===");

        // Also save to a file for easy access
        saveSessionsToFile(allSessions);
    }

    // Save sessions to a file for easy debugging
    private void saveSessionsToFile(List<SessionReport> sessions) {
        try {
            StringBuilder sb = new StringBuilder();
            // The header uses the device's default time zone, while session start and end strings
            // are already in UTC.
            sb.append("=== SESSION LOGS - ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.US).format(new Date())).append(" ===\n");
            sb.append("Device ID: ").append(deviceId).append("\n");
            sb.append("Total Sessions: ").append(sessions.size()).append("\n\n");

            for (int i = 0; i < sessions.size(); i++) {
                SessionReport session = sessions.get(i);
                sb.append("Session ").append(i + 1).append(":\n");
                sb.append("  ID: ").append(session.getSessionId()).append("\n");
                sb.append("  Start: ").append(session.getStartTime()).append("\n");
                sb.append("  End: ").append(session.getEndTime()).append("\n");
                sb.append("  Duration: ").append(session.getDuration()).append("s\n");
                sb.append("  Valid: ").append(session.isValid()).append("\n");
                sb.append("  Device: ").append(session.getDeviceId()).append("\n\n");
            }

            sb.append("=== END LOGS ===\n");

            // Save to internal storage
            File logFile = new File(context.getFilesDir(), "session_logs.txt");
            // The file in app-private storage holds only the latest dump; each call replaces it.
            if (logFile.exists()) {
                logFile.delete(); // Replace old logs
            }

            // try-with-resources closes the writer even when write throws; any failure lands in
            // the catch below and is only logged, so callers never see it.
            try (SentryFileWriter writer = new SentryFileWriter(logFile, false)) {
                writer.write(sb.toString());
            }

            Log.d(TAG, "Session logs saved to file: " + logFile.getAbsolutePath());

        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Error saving session logs to file: " + e.getMessage());
        }
    }

    /**
     * Returns the same reporter this manager sends through, so URL changes and pending flushes
     * made by callers affect its reports.
     */
    public SessionReporter getSessionReporter() {
        return sessionReporter;
    }
}
