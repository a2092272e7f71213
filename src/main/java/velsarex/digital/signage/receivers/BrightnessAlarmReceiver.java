/*
 * On each alarm, reads the brightness schedule stored as a JSON array string under
 * "brightness_schedule" in the "mysettings" preferences. It asks BrightnessScheduler for the value
 * that matches the current time and writes that value to the system screen brightness setting.
 * When no exception occurs, it then broadcasts a reschedule action so the next brightness alarms
 * get set up. A malformed schedule or any other exception skips that broadcast and is only logged.
 */
package velsarex.digital.signage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import velsarex.digital.signage.kiosk_mode.BrightnessScheduler;

public class BrightnessAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "BrightnessAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(TAG, "Brightness alarm triggered");
            
            // Get saved brightness schedule
            SharedPreferences preferences = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            String savedSchedule = preferences.getString("brightness_schedule", null);
            
            if (savedSchedule != null) {
                JSONArray scheduleArray = new JSONArray(savedSchedule);
                int targetBrightness = BrightnessScheduler.getBrightnessForCurrentTime(scheduleArray);
                
                // -1 is the value returned when nothing in the schedule matches the current time;
                // brightness is left unchanged, but the reschedule broadcast below still goes out.
                if (targetBrightness != -1) {
                    Log.d(TAG, "Setting brightness to: " + targetBrightness);
                    
                    // Check if we have WRITE_SETTINGS permission
                    if (Settings.System.canWrite(context)) {
                        // Reached only when canWrite reports that the WRITE_SETTINGS grant is
                        // held; otherwise the missing grant is logged and brightness stays as it
                        // is.
                        Settings.System.putInt(context.getContentResolver(), 
                                             Settings.System.SCREEN_BRIGHTNESS, 
                                             targetBrightness);
                    } else {
                        SentryLogcatAdapter.e(TAG, "Cannot write settings - permission not granted");
                    }
                } else {
                    SentryLogcatAdapter.w(TAG, "Could not determine brightness value for current time");
                }
            } else {
                Log.d(TAG, "No brightness schedule found in SharedPreferences");
            }

            // Reschedule next brightness alarms
            Intent refreshIntent = new Intent("velsarex.digital.signage.RESCHEDULE_BRIGHTNESS_ALARMS");
            // Sent on every path that gets this far, including no stored schedule and no matching
            // value, so rescheduling continues; an exception thrown above jumps past it.
            context.sendBroadcast(refreshIntent);
            
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Error parsing brightness schedule: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Error in BrightnessAlarmReceiver: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
