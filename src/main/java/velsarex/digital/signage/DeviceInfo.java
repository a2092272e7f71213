/*
 * Fills a device-information overlay on the Velsarex activity with screen, app, hardware, storage,
 * memory, network and registration details. populateDeviceInfoOverlay is the entry point. It reads
 * the saved name and a screenInfo JSON string from the "mysettings" preferences and gathers system
 * values. It then writes each value into a TextView owned by the activity through
 * setDeviceInfoValue, which shows "NA" for missing text. Date strings pass through
 * dateTimeFormate, the advanced_tags array becomes chips, and the custom_fields object becomes
 * label/value rows split over two columns. Each container is cleared before it is filled, so
 * repeated calls replace the content instead of appending to it.
 */
package velsarex.digital.signage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends GlobalVariables
{
    /**
     * Activity whose view fields, preferences and resources every method here uses; it is set once
     * by the constructor.
     */
    Velsarex act;

    DeviceInfo(Velsarex context) {
        this.act = context;
    }

    // ---------------- Populate ----------------

    public void populateDeviceInfoOverlay() {
        // If the package lookup fails, the version falls back to "NA" so the overlay still
        // renders.
        String version;
        try {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.e(TAG, "Unable to read package info", e);
            version = "NA";
        }

        SharedPreferences sharedPreferences = act.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        // Either key may be absent; a null name is later shown as "NA" by setDeviceInfoValue.
        String nameScreenSaved = sharedPreferences.getString("name", null);
        String screenInfoJson = sharedPreferences.getString("screenInfo", null);

        // ---- Defaults ----
        String entityName = "";
        String entityEmail = "";
        String javascriptVersion = "";
        String registrationAt = "";
        JSONArray advancedTags = null;
        JSONObject customFields = null;

        // ---- Parse SharedPreferences JSON ----
        if (screenInfoJson != null) {
            // Only the JSONObject constructor can throw here, because the opt lookups return their
            // fallbacks for missing keys. A malformed string therefore leaves every default in
            // place: blank fields show "NA", no chips appear and the columns are emptied.
            try {
                JSONObject root = new JSONObject(screenInfoJson);

                entityName = root.optString("entity_name", "");
                entityEmail = root.optString("entity_email", "");
                javascriptVersion = root.optString("javascript_version", "");
                registrationAt = root.optString("creation_date", "");
                // Null when the key is missing or does not hold an array or object, which the
                // render methods treat as nothing to show.
                advancedTags   = root.optJSONArray("advanced_tags");
                customFields   = root.optJSONObject("custom_fields");

            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "Failed to parse screenInfo", e);
            }
        }

        // ---- System values ----
        String ipAddress = SystemInfoUtil.getLocalIpAddress();
        String wlanMac = WebAppInterface.getMACAddress("wlan0");
        String ethMac = WebAppInterface.getMACAddress("eth0");
        String screenResolution = WebAppInterface.getScreenResolution(act);
        String androidVersionName = android.os.Build.VERSION.RELEASE;
        String androidSdk = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String androidVersionFull = androidVersionName + " (SDK " + androidSdk + ")";

        String totalStorage = SystemInfoUtil.formatBytes(WebAppInterface.getTotalInternalMemorySize());
        String availableStorage = SystemInfoUtil.formatBytes(WebAppInterface.getAvailableStorage());

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);

        // Without the service, memInfo keeps its initial values, so the RAM line formats those
        // values instead of failing.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memInfo);
        }

        long totalRam = memInfo.totalMem;
        long availRam = memInfo.availMem;

        // Every value goes through setDeviceInfoValue, so a view that is not bound yet is skipped
        // and blank values read "NA".
        setDeviceInfoValue(act.deviceInfoScreenName, nameScreenSaved);
        setDeviceInfoValue(act.deviceInfoResolution, screenResolution);
        setDeviceInfoValue(act.deviceInfoOrientation, SystemInfoUtil.getOrientation(act));
        setDeviceInfoValue(act.deviceInfoDpi, String.valueOf(SystemInfoUtil.getDpi(act)));
        setDeviceInfoValue(act.deviceInfoRotation, String.valueOf(act.rotation));

        setDeviceInfoValue(act.deviceInfoEntityName, entityName);
        setDeviceInfoValue(act.deviceInfoEntityEmail, entityEmail);
        setDeviceInfoValue(act.deviceInfoAppVersion, version);
        setDeviceInfoValue(act.deviceInfoChrome, SystemInfoUtil.getChromeVersion(act));
        setDeviceInfoValue(act.deviceInfoJavascript, javascriptVersion);

        setDeviceInfoValue(act.deviceInfoAndroid, androidVersionFull);
        setDeviceInfoValue(act.deviceInfoBrand, Build.BRAND);
        setDeviceInfoValue(act.deviceInfoModel, Build.MODEL);
        setDeviceInfoValue(act.deviceInfoHardware, Build.HARDWARE);

        setDeviceInfoValue(act.deviceInfoStorage, availableStorage + " free / " + totalStorage);
        setDeviceInfoValue(act.deviceInfoRam, SystemInfoUtil.formatBytes(availRam) + " free / " + SystemInfoUtil.formatBytes(totalRam));

        setDeviceInfoValue(act.deviceInfoIp, ipAddress);
        setDeviceInfoValue(act.deviceInfoMacWifi, wlanMac);
        setDeviceInfoValue(act.deviceInfoMacEthernet, ethMac);

        // Both timestamps share one display format; see dateTimeFormate for which input shapes are
        // converted.
        setDeviceInfoValue(act.deviceInfoRegistration, dateTimeFormate(registrationAt));
        setDeviceInfoValue(act.deviceInfoCurrent, dateTimeFormate(SystemInfoUtil.getCurrentDateTime()));

        // Tags and custom fields are rendered last, into containers separate from the text fields
        // above.
        renderTags(advancedTags);
        renderTwoColumnInfo(customFields);
    }


    /**
     * Turns each top-level key of the object into a (key, string value) pair in the order keys()
     * yields them. A null object gives an empty list.
     */
    private List<Pair<String, String>> parseInfo(JSONObject jsonObject) {
        List<Pair<String, String>> list = new ArrayList<>();

        if (jsonObject == null) return list;

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.optString(key, "NA");
            list.add(new Pair<>(key, value));
        }

        return list;
    }

    /**
     * Turns a snake_case or camelCase key into spaced title case. For example,
     * "device_locationName" becomes "device locationName", then "device location Name", then
     * "device location name", and finally "Device Location Name".
     */
    private String formatKey(String rawKey) {
        if (rawKey == null || rawKey.isEmpty()) return "";

        // The regex only splits a lowercase letter followed by an uppercase one, so runs of
        // capitals such as "IPAddr" are not split between the capitals.
        String normalized = rawKey.replace("_", " ").replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(java.util.Locale.US);

        String[] words = normalized.split("\\s+");
        StringBuilder result = new StringBuilder();

        for (String word : words) {
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }

        // The loop appends a space after every word, so the trim removes the one trailing space.
        return result.toString().trim();
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged; a null or empty input is
     * returned as it is.
     */
    private String capitalize(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    private void renderTwoColumnInfo(JSONObject customFields) {

        LinearLayout columnFirst = act.leftColumn;
        LinearLayout columnSecond = act.rightColumn;

        // Returning before the clear leaves any rows from an earlier call on screen.
        if (columnFirst == null || columnSecond == null) { SentryLogcatAdapter.e(TAG, "Device info columns not initialized"); return; }

        // ---- Clear old rows safely ----
        columnFirst.removeAllViews();
        columnSecond.removeAllViews();

        List<Pair<String, String>> items = parseInfo(customFields);

        int total = items.size();
        // The first column gets the extra row when the count is odd. For example, 5 items give
        // half = 3, so indices 0 to 2 go left and 3 to 4 go right; 0 items add nothing.
        int half = (int) Math.ceil(total / 2.0);

        LayoutInflater inflater = LayoutInflater.from(act);

        for (int i = 0; i < total; i++) {

            View row = inflater.inflate(R.layout.item_key_value, null, false);

            TextView tvLabel = row.findViewById(R.id.tvLabel);
            TextView tvValue = row.findViewById(R.id.tvValue);

            tvLabel.setText(formatKey(items.get(i).first));
            tvValue.setText(items.get(i).second);

            // Rows keep the source order: the first half fills the left column top to bottom, then
            // the rest fills the right.
            if (i < half) {
                columnFirst.addView(row);
            } else {
                columnSecond.addView(row);
            }
        }
    }

    private void renderTags(JSONArray tagsArray) {

        ChipGroup group = act.deviceInfoTagsContainer;

        if (group == null) {
            return;
        }

        // The group is cleared before the empty check, so an absent or empty tag array removes
        // chips from a previous call.
        group.removeAllViews();

        if (tagsArray == null || tagsArray.length() == 0) {
            return;
        }

        for (int i = 0; i < tagsArray.length(); i++) {

            // Non-string entries are converted to their string form, and entries that are blank
            // after trimming are skipped rather than drawn as empty chips.
            String tagText = tagsArray.optString(i, "").trim();
            if (tagText.isEmpty()) continue;

            group.addView(buildTagChip(tagText));
        }

    }

    private Chip buildTagChip(String text) {

        // Chip styling comes from the themed context
        ContextThemeWrapper themedContext =
                new ContextThemeWrapper(act, R.style.ChipThemeOverlay);

        // The Chip is built with the themed context because its style attributes are read when it
        // is constructed; the setters below then override specific properties.
        Chip chip = new Chip(themedContext);
        chip.setText(text);

        // Text style
        chip.setTextColor(ContextCompat.getColor(act, R.color.bak));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

        // Background + height
        chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#E5E7EB")));
        chip.setChipMinHeight(dpToPx(24));
        chip.setChipCornerRadius(dpToPx(6));

        // Visual-only chip
        chip.setClickable(false);
        chip.setCheckable(false);
        // A transparent ripple, together with the disabled click and check, keeps the chip from
        // reacting visually to touch.
        chip.setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT));
        chip.setSingleLine(true);
        chip.setMaxLines(1);

        // Padding
        int paddingH = dpToPx(8);
        int paddingV = dpToPx(2);
        chip.setPadding(paddingH, paddingV, paddingH, paddingV);

        // Center content
        chip.setGravity(android.view.Gravity.CENTER);

        chip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        return chip;
    }

    /**
     * Converts density-independent pixels with the current display density and rounds to the
     * nearest pixel. For example, at density 2.0, 24 dp becomes 48 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                act.getResources().getDisplayMetrics()
        ));
    }

    /**
     * A null target is ignored. Null or whitespace-only text is shown as "NA"; any other text is
     * shown untrimmed.
     */
    private void setDeviceInfoValue(TextView target, String value) {
        if (target == null) return;
        if (value == null || value.trim().isEmpty()) {
            target.setText("NA");
        } else {
            target.setText(value);
        }
    }

    /**
     * Reformats a timestamp into the device's time zone and locale as "dd MMM yyyy, hh:mm a".
     * Blank input gives "NA", and any string it cannot recognise or parse is returned unchanged.
     */
    private static String dateTimeFormate(String data) {

        if (data == null || data.trim().isEmpty())
            return "NA";

        try {

            // --------- API 26+ ----------
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Instant instant;

                // The input shape picks the parser: a string containing 'T' and ending in 'Z' is
                // read as an ISO UTC instant, and a string containing "GMT" is read with a
                // zone-suffixed pattern.
                if (data.contains("T") && data.endsWith("Z")) {
                    // UTC ISO
                    instant = Instant.parse(data);

                } else if (data.contains("GMT")) {
                    // Readable GMT
                    ZonedDateTime zdtParsed = ZonedDateTime.parse(
                            data,
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", java.util.Locale.getDefault())
                    );
                    instant = zdtParsed.toInstant();

                } else {
                    // Strings of any other shape are shown exactly as stored.
                    return data;
                }

                // The instant is converted to the device's default zone, so the displayed clock
                // time depends on the device setting.
                ZonedDateTime zdt = instant.atZone(ZoneId.systemDefault());

                return zdt.format(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", java.util.Locale.getDefault()));

            }

            // --------- API < 26 ----------
            else {

                Date parsedDate;

                if (data.contains("T") && data.endsWith("Z")) {

                    // This pattern requires exactly three fractional-second digits. An ISO string
                    // without them fails to parse and comes back unchanged through the catch
                    // below.
                    SimpleDateFormat isoFormat =
                            new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    java.util.Locale.getDefault()
                            );

                    // The trailing 'Z' is matched as a literal, so UTC has to be set explicitly
                    // for the time to be read correctly.
                    isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


                    parsedDate = isoFormat.parse(data);

                } else if (data.contains("GMT")) {

                    SimpleDateFormat gmtFormat =
                            new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss z",
                                    java.util.Locale.getDefault()
                            );

                    // Here the zone comes from the z field in the string itself, so no time zone
                    // is set on this parser.
                    parsedDate = gmtFormat.parse(data);

                } else {
                    return data;
                }

                SimpleDateFormat display =
                        new SimpleDateFormat(
                                "dd MMM yyyy, hh:mm a",
                                java.util.Locale.getDefault()
                        );

                // The result is converted to the device's default zone, matching the API 26+
                // branch.
                display.setTimeZone(TimeZone.getDefault());

                return display.format(parsedDate);
            }

        } catch (Exception e) {
            // Any parse failure is logged and the raw string is displayed, so a bad date never
            // blanks the field.
            SentryLogcatAdapter.e("DATE_FORMAT", "Failed to parse: " + data, e);
            return data;
        }
    }

}
