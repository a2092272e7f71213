/*
 * Holds one session's start, end, duration in whole seconds and a validity flag that is true only
 * when the start time lies past a fixed threshold. Times are kept both as epoch milliseconds and
 * as UTC ISO-8601 strings; toJSON emits only the strings, so the millisecond fields do not survive
 * a round trip.
 */
package velsarex.digital.signage.reports;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionReport {
    private String sessionId;

    private String startTime;

    private String endTime;

    private long duration; // in seconds

    private boolean isValid;

    private String deviceId;

    private long startTimestamp;

    private long endTimestamp;

    // Valid time threshold: 2025-01-01 00:00:00 UTC in milliseconds
    private static final long VALID_TIME_THRESHOLD = 1735689600000L;

    /**
     * A new report starts with end equal to start and zero duration.
     */
    public SessionReport(String deviceId) {
        this.deviceId = deviceId;
        this.sessionId = generateSessionId();
        this.startTimestamp = System.currentTimeMillis();
        this.startTime = formatTimestamp(startTimestamp);
        this.endTimestamp = startTimestamp;
        this.endTime = startTime;
        this.duration = 0;

        this.isValid = checkTimeValidity(this.startTimestamp);
    }

    public void updateEndTime() {
        endTimestamp = System.currentTimeMillis();
        endTime = formatTimestamp(endTimestamp);
        // Integer division truncates: 119999 ms between start and end gives 119 s.
        duration = (endTimestamp - startTimestamp) / 1000;
        // Validity follows the start time, so back-dating the start with setStartTimestamp changes
        // the result on the next update.
        isValid = checkTimeValidity(startTimestamp);
    }

    // generates a unique session id using the device id concatenated with the current timestamp (in milliseconds).
    private String generateSessionId() {
        // Two reports for the same device created in the same millisecond get the same id.
        return deviceId + "_" + System.currentTimeMillis();
    }

    // Format timestamp to string
    public String formatTimestamp(long timestamp) {
        // A new formatter per call keeps no formatter state between calls or threads; milliseconds
        // are dropped from the output.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timestamp));
    }

    // Convert to JSON for storage/transmission
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("startTime", startTime);
        json.put("endTime", endTime);
        json.put("duration", duration);
        // The key is ifValid, not isValid; SessionReporter reads pending reports back with these
        // exact keys.
        json.put("ifValid", isValid);
        json.put("deviceId", deviceId);
        json.put("sessionId", sessionId);
        return json;
    }

    // Check if timestamp is after 2025-01-01 00:00:00 UTC
    public boolean checkTimeValidity(long timestamp) {
        // Strictly greater: a timestamp equal to the threshold counts as invalid.
        return timestamp > VALID_TIME_THRESHOLD;
    }

    // Getters
    public String getDeviceId() {
        return deviceId;
    }

    public long getDuration() {
        return duration;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public boolean isValid() {
        return isValid;
    }

    // Setters
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }
}
