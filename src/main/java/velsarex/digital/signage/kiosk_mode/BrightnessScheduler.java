package velsarex.digital.signage.kiosk_mode;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a screen brightness from a schedule of HH:mm periods; -1 always means no value applies.
 */
public class BrightnessScheduler {

    private static final String TAG = "Velsarex";

    /**
     * Returns the brightness of the first period containing the current local minute, so
     * overlapping periods resolve to the earlier entry. Null or empty input, no match, or any
     * error gives -1.
     */
    public static int getBrightnessForCurrentTime(JSONArray brightnessSchedule) {
        if (brightnessSchedule == null || brightnessSchedule.length() == 0) {
            SentryLogcatAdapter.e(TAG, "Brightness schedule is null or empty");
            return -1;
        }

        try {
            // Get current time
            Calendar currentTime = Calendar.getInstance();
            int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
            int currentMinute = currentTime.get(Calendar.MINUTE);

            // Format current time as HH:mm
            String currentTimeStr = String.format(Locale.getDefault(), "%02d:%02d", currentHour, currentMinute);
            SentryLogcatAdapter.e(TAG, "Current time: " + currentTimeStr);

            // Check each period in the schedule
            for (int i = 0; i < brightnessSchedule.length(); i++) {
                JSONObject period = brightnessSchedule.getJSONObject(i);

                // All four keys are required. One entry missing any of them throws and aborts the
                // whole lookup with -1, even if a later entry would match.
                String startTime = period.getString("start_time");
                String endTime = period.getString("end_time");
                int brightnessValue = period.getInt("brightness");
                String periodName = period.getString("name");

                // Check if current time falls within this time range
                if (isTimeInRange(currentTimeStr, startTime, endTime)) {
                    SentryLogcatAdapter.e(TAG, "Current time falls in " + periodName + " period. Brightness value: " + brightnessValue);
                    return brightnessValue;
                }
            }

            SentryLogcatAdapter.e(TAG, "Current time does not fall into any defined period");
            return -1;

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error parsing brightness schedule: " + e.getMessage());
            e.printStackTrace();
            return -1;
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Error processing brightness schedule: " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Both ends are inclusive. Equal start and end take the wrap branch and match every minute.
     * For example, 22:00-06:00 matches 23:30 and 05:59 but not 12:00.
     */
    private static boolean isTimeInRange(String currentTime, String startTime, String endTime) {
        try {
            // Parsing only HH:mm puts all three times on the same day, so comparing the Dates
            // compares clock times alone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

            Date current = sdf.parse(currentTime);
            Date start = sdf.parse(startTime);
            Date end = sdf.parse(endTime);

            // Handle case where end time is before start time (overnight schedule)
            if (end.before(start) || end.equals(start)) {
                // If end time is before start time, it means the period spans midnight
                // Current time must be after start OR before end
                return current.after(start) || current.before(end) || current.equals(start) || current.equals(end);
            } else {
                // Normal case where end time is after start time
                // Current time must be after or equal to start AND before or equal to end
                return (current.after(start) || current.equals(start)) &&
                        (current.before(end) || current.equals(end));
            }
        } catch (ParseException e) {
            // An unparseable time only makes this period fail to match; the caller goes on to the
            // next period.
            SentryLogcatAdapter.e(TAG, "Error parsing time: " + e.getMessage());
            return false;
        }
    }
}
