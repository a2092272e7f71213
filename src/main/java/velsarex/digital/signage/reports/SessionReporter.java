/*
 * Delivers SessionReport data to a configurable URL as multipart HTTP requests run on AsyncTasks,
 * counting only an HTTP 200 as success. Final reports that cannot go out, because no URL is set or
 * the request fails, enter a pending list persisted as a JSON array in SharedPreferences and
 * reloaded on construction; periodic updates are fire-and-forget. Setting a URL persists it and
 * triggers one batched request for all pending reports, whose members leave the list only after
 * that request succeeds.
 */
package velsarex.digital.signage.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.utils.HttpClient;

public class SessionReporter {
    private static final String TAG = "SessionReporter";

    // SharedPreferences keys
    private static final String PREFS_NAME = "SessionReporterPrefs";
    private static final String KEY_PENDING_REPORTS = "pending_reports";
    private static final String KEY_REPORT_URL = "report_url";

    private Context context;
    /**
     * Every add and remove rewrites the saved copy; removals and failure-path adds happen in
     * onPostExecute on the main thread.
     */
    private List<SessionReport> pendingReports;
    /**
     * Null or empty means not configured; the tasks read it when they run in the background, not
     * when they are queued.
     */
    private String reportUrl;
    private Velsarex velsarexRenderer;

    /**
     * Pending reports load before the URL, and neither load sends anything; sending starts only
     * through setReportUrl or an explicit sendPendingReports.
     */
    public SessionReporter(Context context, Velsarex velsarexRenderer) {
        this.context = context;
        this.velsarexRenderer = velsarexRenderer;
        this.pendingReports = new ArrayList<>();
        loadPendingReports();
        loadReportUrl();
    }

    public void sendSessionReport(SessionReport session) {
        Log.d(TAG, "Sending session report: " + session.getSessionId());

        if (reportUrl == null || reportUrl.isEmpty()) {
            // Store for later transmission
            addToPendingReports(session);
            SentryLogcatAdapter.w(TAG, "No report URL configured, storing session for later");
            return;
        }

        // Send the current session
        new SendSessionReportTask().execute(session);
    }

    public void sendSessionUpdate(SessionReport session) {
        Log.d(TAG, "Sending session update: " + session.getSessionId());

        if (reportUrl == null || reportUrl.isEmpty()) {
            // Updates are not stored for later
            return;
        }

        // Send session update to server using multipart
        new SendSessionUpdateTask().execute(session);
    }

    /**
     * All pending reports go out in one request, not one per report.
     */
    public void sendPendingReports() {
        if (pendingReports.isEmpty()) {
            Log.d(TAG, "No pending reports to send");
            return;
        }

        if (reportUrl == null || reportUrl.isEmpty()) {
            SentryLogcatAdapter.w(TAG, "No report URL configured, cannot send pending reports");
            return;
        }

        Log.d(TAG, "Sending " + pendingReports.size() + " pending reports");
        new SendPendingReportsTask().execute();
    }

    /**
     * Null is stored as given. A non-empty pending list triggers a send, which returns early if
     * the new URL is null or empty.
     */
    public void setReportUrl(String url) {
        this.reportUrl = url;
        saveReportUrl();
        Log.d(TAG, "Report URL set to: " + url);

        // Try to send pending reports
        if (!pendingReports.isEmpty()) {
            sendPendingReports();
        }
    }

    private void addToPendingReports(SessionReport session) {
        pendingReports.add(session);
        savePendingReports();
        Log.d(TAG, "Added session to pending reports. Total pending: " + pendingReports.size());
    }

    /**
     * List.remove matches with equals, which SessionReport does not override, so only the same
     * instance is removed; the batch task relies on holding references taken from this list.
     */
    private void removeFromPendingReports(SessionReport session) {
        pendingReports.remove(session);
        savePendingReports();
    }

    private void savePendingReports() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            JSONArray reportsJson = new JSONArray();
            for (SessionReport report : pendingReports) {
                reportsJson.put(report.toJSON());
            }
            editor.putString(KEY_PENDING_REPORTS, reportsJson.toString());
        } catch (JSONException e) {
            // On a serialisation error the key is never written, so apply commits no change and
            // the previously saved list stays.
            SentryLogcatAdapter.e(TAG, "Error saving pending reports", e);
        }

        editor.apply();
    }

    private void loadPendingReports() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String reportsString = prefs.getString(KEY_PENDING_REPORTS, null);

        if (reportsString != null) {
            try {
                JSONArray reportsJson = new JSONArray(reportsString);
                // Cleared only once the array parses; an exception on a later element leaves the
                // elements read so far loaded.
                pendingReports.clear();

                for (int i = 0; i < reportsJson.length(); i++) {
                    JSONObject reportJson = reportsJson.getJSONObject(i);
                    // The constructor's fresh id and times are replaced below by the saved values,
                    // except the timestamps, which keep their construction-time defaults.
                    SessionReport report = new SessionReport(reportJson.getString("deviceId"));

                    // Reconstruct the session from JSON
                    report.setStartTime(reportJson.getString("startTime"));
                    report.setEndTime(reportJson.getString("endTime"));
                    report.setDuration(reportJson.getLong("duration"));
                    report.setValid(reportJson.getBoolean("ifValid"));
                    report.setSessionId(reportJson.getString("sessionId"));
                    // Timestamps are not part of the saved JSON, so keep the defaults when absent
                    report.setStartTimestamp(reportJson.optLong("startTimestamp", report.getStartTimestamp()));
                    report.setEndTimestamp(reportJson.optLong("endTimestamp", report.getEndTimestamp()));

                    pendingReports.add(report);
                }

                Log.d(TAG, "Loaded " + pendingReports.size() + " pending reports");
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Error loading pending reports", e);
            }
        }
    }

    private void saveReportUrl() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REPORT_URL, reportUrl);
        editor.apply();
    }

    private void loadReportUrl() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        reportUrl = prefs.getString(KEY_REPORT_URL, null);
    }

    public String getReportUrl() {
        return reportUrl;
    }

    // AsyncTask to send individual session report
    private class SendSessionReportTask extends AsyncTask<SessionReport, Void, Boolean> {
        private SessionReport session;

        @Override
        protected Boolean doInBackground(SessionReport... sessions) {
            if (sessions.length == 0)
                return false;

            session = sessions[0];

            try {
                // reportUrl is read here on the background thread, so a URL set after execute but
                // before this runs is the one used.
                HttpClient httpClient = new HttpClient(reportUrl);
                HashMap<String, Object> params = new HashMap<>();
                params.put("session_report", session.toJSON().toString());
                params.put("device_id", session.getDeviceId());
                params.put("report_type", "session_complete");

                int responseCode = httpClient.connectForMultipart(params);
                // Any status other than 200, including other 2xx codes, counts as failure and
                // queues the report.
                return responseCode == 200;

            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error sending session report", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.d(TAG, "Session report sent successfully: " + session.getSessionId());
            } else {
                SentryLogcatAdapter.e(TAG, "Failed to send session report: " + session.getSessionId());
                // Store for later retry
                addToPendingReports(session);
            }
        }
    }

    // AsyncTask to send session updates
    private class SendSessionUpdateTask extends AsyncTask<SessionReport, Void, Boolean> {
        private SessionReport session;

        @Override
        protected Boolean doInBackground(SessionReport... sessions) {
            if (sessions.length == 0)
                return false;

            session = sessions[0];

            try {
                HttpClient httpClient = new HttpClient(reportUrl);
                HashMap<String, Object> params = new HashMap<>();
                // Same request shape as a final report, but under the session_update key and
                // report type.
                params.put("session_update", session.toJSON().toString());
                params.put("device_id", session.getDeviceId());
                params.put("report_type", "session_update");

                int responseCode = httpClient.connectForMultipart(params);
                return responseCode == 200;

            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error sending session update", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.d(TAG, "Session update sent successfully: " + session.getSessionId());
            } else {
                // A failed update is only logged; the final report sent when the session ends
                // carries the complete times.
                SentryLogcatAdapter.e(TAG, "Failed to send session update: " + session.getSessionId());
            }
        }
    }

    // AsyncTask to send pending reports
    private class SendPendingReportsTask extends AsyncTask<Void, Void, Boolean> {
        private List<SessionReport> reportsToSend;

        @Override
        protected void onPreExecute() {
            // Taken on the main thread before the background work, so reports queued while the
            // request is in flight are not in this batch and stay pending.
            reportsToSend = new ArrayList<>(pendingReports);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                HttpClient httpClient = new HttpClient(reportUrl);
                HashMap<String, Object> params = new HashMap<>();

                // Convert reports to JSON array
                JSONArray reportsJson = new JSONArray();
                for (SessionReport report : reportsToSend) {
                    reportsJson.put(report.toJSON());
                }

                params.put("pending_reports", reportsJson.toString());
                // The whole batch is labelled with the first report's device id; an empty snapshot
                // would throw here and be caught as a failure.
                params.put("device_id", reportsToSend.get(0).getDeviceId());
                params.put("report_type", "pending_reports");
                params.put("count", reportsToSend.size());

                int responseCode = httpClient.connectForMultipart(params);
                return responseCode == 200;

            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error sending pending reports", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.d(TAG, "Pending reports sent successfully");
                // Remove sent reports from pending list
                for (SessionReport report : reportsToSend) {
                    removeFromPendingReports(report);
                }
            } else {
                SentryLogcatAdapter.e(TAG, "Failed to send pending reports");
            }
        }
    }
}
