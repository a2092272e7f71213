/*
 * Downloads the kiosk configuration for one device and applies it to KioskSetup, or just resets
 * the logo layout when isNew is false. On the background thread, getData reads the screen,
 * profile, name, passcode, memory-check, pause and brightness-schedule settings and hands each to
 * KioskSetup. Work that touches the UI, such as brightness, alarms, the logo layout, the dots and
 * the policy version, is posted to the main looper, so it runs after doInBackground has moved on.
 * The logo and version step compares the server's version with apiVersion and only reapplies the
 * layout when they differ.
 */
package velsarex.digital.signage.kiosk_mode;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.utils.HttpClient;

public class GetKioskData extends AsyncTask<String, Void, String> {
    KioskSetup kioskSetup;
    String url,deviceId,apiVersion=null, TAG="velsarex";
    boolean isNew;
    /**
     * Full constructor for the fetch path; apiVersion is the policy version the caller last
     * applied, and the fetch compares it with the server's version.
     */
    public GetKioskData(String url, String deviceId, KioskSetup kioskSetup, String apiVersion, boolean isNew) {
        this.url=url;
        this.deviceId=deviceId;
        this.kioskSetup=kioskSetup;
        this.apiVersion=apiVersion;
        this.isNew=isNew;
    }

    /**
     * Leaves url, deviceId and apiVersion null; the isNew=false branch of doInBackground uses none
     * of them.
     */
    public GetKioskData(KioskSetup kioskSetup, boolean isNew) {
        this.kioskSetup=kioskSetup;
        this.isNew=isNew;
    }

    @Override
    protected String doInBackground(String... uri) {

        if (isNew){
            getData();
        }else {
            // logoLayout is posted to the main looper because doInBackground runs off the UI
            // thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    kioskSetup.logoLayout(null,false,false);
                }
            });
        }

        return "sResponse";
    }

    private void getData() {
        try {
            HttpClient httpClient = new HttpClient(url + deviceId);
            // The result is an HTTP status as a string; only "200" is processed, and any other
            // value, including null, is ignored without a log.
            String server_resp = httpClient.connectForInteractiveData();
            if (server_resp != null) {
                if (server_resp.equals("200")) {
                    try {
                        String response = httpClient.getResponse();
                        JSONObject jsonRes = new JSONObject(response);
                        JSONObject jsonObjectData;
                        // The screen details are optional and are saved before "details" is read,
                        // so they persist even if the lines below throw.
                        if (jsonRes.has("screen")){
                            jsonObjectData = jsonRes.getJSONObject("screen");
                            SentryLogcatAdapter.e("jsonObjectData", String.valueOf(jsonObjectData));
                            kioskSetup.saveScreenDetails(jsonObjectData);
                        }
                        // "details" is required: if it is missing, getJSONObject throws, the catch
                        // at the end logs it, and neither the profile nor anything after it is
                        // applied.
                        JSONObject jsonObject = jsonRes.getJSONObject("details");
                        // saveProfile gets the whole response, not only the details object.
                        kioskSetup.saveProfile(jsonRes);

                        String name = jsonRes.getString("display_name");
                        kioskSetup.saveName(name);

                        if (jsonObject.has("device_lock")){
                            String passcode = jsonObject.getString("device_lock");
                            kioskSetup.savePasscode(passcode);
                        }

                        if (jsonObject.has("trim_memory_callback")){
                            boolean isMemCheck = jsonObject.getBoolean("trim_memory_callback");
                            kioskSetup.memoryCheck(isMemCheck);
                        }

                        // A missing allow_pause flag still writes false, so an older true value
                        // does not carry over.
                        if (jsonObject.has("allow_pause")){
                            boolean isAllowPause = jsonObject.getBoolean("allow_pause");
                            kioskSetup.allowPause(isAllowPause);
                        }else {
                            kioskSetup.allowPause(false);
                        }

                        // The schedule is saved and its alarms are set even if no period covers
                        // the current time; only the immediate brightness change depends on that
                        // match.
                        if (jsonObject.has("brightness_schedule")) {
                            try {
                                final JSONArray brightnessSchedule = jsonObject.getJSONArray("brightness_schedule");

                                // Save the brightness schedule first
                                kioskSetup.saveBrightnessSchedule(brightnessSchedule);

                                // Schedule alarms for the schedule's period boundaries
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The alarms are scheduled on the main thread, while the current
                                // brightness is worked out here on the background thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        kioskSetup.scheduleBrightnessAlarms(brightnessSchedule);
                                    }
                                });

                                // Calculate current brightness for immediate application
                                int currentBrightness = BrightnessScheduler.getBrightnessForCurrentTime(brightnessSchedule);
                                // -1 is what BrightnessScheduler returns for an empty schedule, no
                                // matching period or a parse error, so none of those change the
                                // screen.
                                if (currentBrightness != -1) {
                                    Log.d(TAG, "Brightness value calculated: " + currentBrightness);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            kioskSetup.setBrightness(currentBrightness);
                                        }
                                    });
                                } else {
                                    SentryLogcatAdapter.w(TAG, "Could not determine brightness value for current time");
                                }
                            } catch (JSONException e) {
                                SentryLogcatAdapter.e(TAG, "Error parsing brightness_schedule: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // The logo, dots and version step runs later on the main thread and reads
                        // jsonObject captured from this response.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (jsonObject != null) {
                                    JSONObject logoJson = null;
                                    boolean isShowLogo = false,isDots = true;
                                    double version = 0;
                                    try {
                                     // A missing profile_status throws, and the catch below
                                     // returns without applying anything; false applies a fallback
                                     // of no logo, dots shown and policy version 400.0.
                                     boolean isProfile = jsonObject.getBoolean("profile_status");
                                     if (!isProfile){
                                         kioskSetup.logoLayout(null,false,true);
                                         kioskSetup.showDots(true);
                                         kioskSetup.savePolicyVersion(400.0);
                                         return;
                                     }

                                        if (jsonObject.has("showLogo")) {
                                            isShowLogo = jsonObject.getBoolean("showLogo");
                                            if (isShowLogo && jsonObject.has("logo")) {
                                                logoJson = jsonObject.getJSONObject("logo");
                                            }
                                        }
                                        if (jsonObject.has("showDots")){
                                            isDots = jsonObject.getBoolean("showDots");
                                        }

                                        if (jsonObject.has("version")) {
                                            version = jsonObject.getDouble("version");

                                        }
                                        if (jsonObject.has("restart_velsarex_app")){
                                            JSONArray jsonArray = jsonObject.getJSONArray("restart_velsarex_app");
                                            int arrayLength = jsonArray.length();
                                            // Only the first two entries are used, so an array of
                                            // length three or more is handled the same as length
                                            // two; a single entry supplies the hour with 21 as the
                                            // minute, and an empty array saves nothing.
                                            if (arrayLength >= 3) {
                                                int hour = jsonArray.getInt(0);
                                                int min = jsonArray.getInt(1);
                                                kioskSetup.saveRestartHours(hour, min);
                                            } else if(arrayLength == 2){
                                                int hour = jsonArray.getInt(0);
                                                int min = jsonArray.getInt(1);
                                                kioskSetup.saveRestartHours(hour, min);
                                            } else if(arrayLength == 1){
                                                int hour = jsonArray.getInt(0);
                                                kioskSetup.saveRestartHours(hour,21);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                        // Without apiVersion, the parsed logo, dots and version
                                        // are never applied.
                                        if (apiVersion != null && String.valueOf(version) != null) {
                                            // version is a double, so its text always has a
                                            // decimal part: a server version of 3 becomes "3.0",
                                            // which does not equal an apiVersion of "3" and so
                                            // reapplies the layout; a missing version compares as
                                            // "0.0".
                                            if (!apiVersion.equals(String.valueOf(version))) {
                                                kioskSetup.logoLayout(logoJson, isShowLogo,true);
                                                kioskSetup.showDots(isDots);
                                                kioskSetup.savePolicyVersion(version);

                                            } else {
                                                SentryLogcatAdapter.e(TAG, "some data not matched to execute");
                                            }
                                        }
                                }
                            }
                        });

                    } catch (JSONException e) {
                        // Catches parse failures from anything between reading the body and
                        // posting the UI runnable, so one bad field stops all later settings.
                        SentryLogcatAdapter.e(TAG, "Exception " + e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable also covers connection errors and runtime failures inside HttpClient; all
            // are only printed.
            e.printStackTrace();
        }
    }
}
