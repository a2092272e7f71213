/*
 * Plays the saved content on screen by turning slide 0's zones into stacked views and cycling each
 * zone through its items. Every zone owns one entry in each of the parallel per-zone lists,
 * appended by createZone and emptied by clearViews, so a zone id is a position in all of them.
 * play(id) hands the current item to a renderer by its type, and for timed types playBackfunction
 * schedules playNext on the zone's Timer to move to the next item. New assets come in through
 * saveAsset on a background thread: the content is stored, missing media files are downloaded with
 * Fetch, and only then is it played via getSlides and showPresentation. stopAndPlay waits one
 * second before tearing down and rebuilding, and a Handler chain sends reports every fifteen
 * minutes until onDestroy.
 */
package velsarex.digital.signage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.android.material.chip.ChipGroup;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.NativeLibraries.NativeRss;
import velsarex.digital.signage.autoClean.AutoClean;
import velsarex.digital.signage.aws.AddSqlRecord;
import velsarex.digital.signage.aws.AddUptime;
import velsarex.digital.signage.kiosk_mode.GetAssetData;
import velsarex.digital.signage.kiosk_mode.GetNewToken;
import velsarex.digital.signage.kiosk_mode.KioskSetup;
import velsarex.digital.signage.receivers.AlarmReceiver;
import velsarex.digital.signage.receivers.BrightnessAlarmReceiver;
import velsarex.digital.signage.reports.SendDbData;
import velsarex.digital.signage.reports.SessionManager;
import velsarex.digital.signage.view_renderers.Media3Renderer;
import velsarex.digital.signage.view_renderers.NativeRssView;
import velsarex.digital.signage.view_renderers.OttView;
import velsarex.digital.signage.view_renderers.TvInputSwitcher;
import velsarex.digital.signage.view_renderers.WebAppsView;

/**
 * The player ("the renderer"): lays slide 0 of the content out in zones and plays each zone's items in turn.
 */
public class Velsarex extends Activity {
    /**
     * Log tag for this activity's SentryLogcatAdapter calls; it is public and not final, unlike
     * the constants below.
     */
    public static String TAG = "Velsarex";
    /**
     * 15 * 60 * 1000 = 900000 ms between two runs of reportRunnable.
     */
    static final long REPORT_INTERVAL = 15 * 60 * 1000L;
    /**
     * 60000 ms after onCreate the first report run starts; later runs follow every
     * REPORT_INTERVAL.
     */
    static final long FIRST_REPORT_DELAY = 60 * 1000L;

    /**
     * Fallback screen size, replaced in onCreate by the display metrics; createZone turns zone
     * percentages into pixels with these two values.
     */
    public int g_width = 1920;
    public int g_height = 1080;
    /**
     * Display rotation in degrees: getRotation() gives 0 to 3, so for example ROTATION_270 (3)
     * becomes 270.
     */
    public int rotation;
    public ImageView socket;
    public ImageView download;
    public ImageView health;
    /**
     * Read from the "memoryCheck" setting; when it is true, checkMem runs AutoClean before it asks
     * for assets again.
     */
    public boolean checkMemory = false;
    public boolean isUserControllEnable = false;
    /**
     * Changed only through setErrorTag.
     */
    public boolean isErrorTagEnable = false;
    /**
     * JSON string whose "content" key holds the OTT zone's item array; playNext returns to it
     * after the last item of an ad break.
     */
    public String ottObject;

    public TextView deviceInfoScreenName, deviceInfoResolution, deviceInfoOrientation, deviceInfoDpi, deviceInfoRotation,
            deviceInfoEntityName, deviceInfoEntityEmail, deviceInfoAppVersion, deviceInfoChrome, deviceInfoJavascript,
            deviceInfoAndroid, deviceInfoBrand, deviceInfoModel, deviceInfoHardware, deviceInfoStorage, deviceInfoRam,
            deviceInfoIp, deviceInfoMacWifi, deviceInfoMacEthernet, deviceInfoRegistration, deviceInfoCurrent;
    public LinearLayout leftColumn;
    public LinearLayout rightColumn;
    public ChipGroup deviceInfoTagsContainer;

    /**
     * Folder names for media on Android Q and older (external storage/Documents/Velsarex); on
     * newer versions only subFolName is used, under the app's files directory.
     */
    String folName = "Documents";
    String subFolName = "Velsarex";
    RelativeLayout rl;
    /**
     * Container that holds every zone view; createZone adds to it and clearViews empties it.
     */
    RelativeLayout zones;
    View deviceInfoOverlay;
    String deviceId;
    /**
     * The slide JSON that was last accepted by stopAndPlay; the same string with "sync" false is
     * skipped. reset("reload") sets it to null so a replay is not skipped.
     */
    String globalContent = null;
    String comId = "";
    String comName = "";
    /**
     * A new Handler is made for each stopAndPlay call and holds the pending one-second rebuild;
     * older callbacks are removed first, so only the latest content is rebuilt.
     */
    Handler handler = null;
    Handler reportHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the activity object is created; reportRunnable reports the seconds since then as
     * agentTime.
     */
    long startTime = SystemClock.elapsedRealtime();
    /**
     * One Fetch instance, shared with SecondScreenPresentation and closed in onDestroy; the
     * listeners of each downloadFiles call are attached to it.
     */
    Fetch fetch;
    /**
     * Made lazily on the first getCredentialProvider call and reused after that.
     */
    CognitoCachingCredentialsProvider credentialsProvider;

    velsarex.digital.signage.view_renderers.ImageView imgRen;
    Media3Renderer vidRen;
    WebAppsView appRen;
    NativeRssView rssRen;
    OttView ottRen;
    TvInputSwitcher tvRen;
    KioskSetup kioskSetup;
    SessionManager sessionManager;
    DeviceInfo deviceInfo;
    SecondScreenPresentation presentation;

    /**
     * Per-zone parallel lists: entry i of each list belongs to zone i. Every list must get exactly
     * one entry per zone, in zone order, or get(id) reads another zone's data.
     */
    ArrayList<JSONArray> dynamicContent = new ArrayList<>();
    ArrayList<ImageView> dynamicImage = new ArrayList<>();
    ArrayList<ExoPlayer> dynamicVideoPlayer = new ArrayList<>();
    ArrayList<PlayerView> dynamicVideoView = new ArrayList<>();
    ArrayList<WebView> dynamicWeb = new ArrayList<>();
    ArrayList<NativeRss> dynamicText = new ArrayList<>();
    /**
     * PDF resources of a zone's current PDF item, or null; closePdf closes them before the next
     * item.
     */
    ArrayList<PdfRenderer> pdfRenderers = new ArrayList<>();
    ArrayList<PdfRenderer.Page> currentPages = new ArrayList<>();
    ArrayList<ParcelFileDescriptor> parcelFileDescriptors = new ArrayList<>();
    /**
     * Each zone's Timer for scheduling its next item; a cancelled java.util.Timer cannot schedule
     * again, so every cancel in this class is followed by a new Timer.
     */
    ArrayList<Timer> dynamicTimer = new ArrayList<>();
    ArrayList<Timer> dynamicPdfTimer = new ArrayList<>();
    /**
     * Position of the item the zone is playing in its content array.
     */
    ArrayList<Integer> dynamicIndex = new ArrayList<>();
    ArrayList<String> fileNameIsPlaying = new ArrayList<>();
    ArrayList<Boolean> playingimage = new ArrayList<>();
    ArrayList<Boolean> playingVideo = new ArrayList<>();
    ArrayList<Boolean> webstarted = new ArrayList<>();
    ArrayList<Integer> dynamicWidth = new ArrayList<>();
    ArrayList<Integer> dynamicHeight = new ArrayList<>();
    ArrayList<Boolean> noInternetPage = new ArrayList<>();
    /**
     * The first zone to start a video or stream claims the audio (audioZoneId); video in any other
     * zone gets withAudio false until clearViews resets both fields.
     */
    boolean audioIsEnabled = false;
    int audioZoneId = -1;
    /**
     * Zone now playing the OTT ad break (ottRen.adsObject), or -1; playNext only handles the
     * return to ottObject for this zone.
     */
    int appZone = -1;
    /**
     * Passed on to the OTT renderer; set by playAppContent.
     */
    boolean appContentIsNew = false;

    /**
     * Handles the three actions registered in onCreate: "reInit" replays the saved content,
     * FINISH_ACTIVITY brings this activity forward and jumps a zone to an item, and any other
     * action (the brightness one) sets the brightness alarms again.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("reInit".equals(action)) {
                reset("reload");
            } else if ("android.intent.action.FINISH_ACTIVITY".equals(action)) {
                // REORDER_TO_FRONT brings the running instance of this activity forward instead of
                // starting a new one.
                startActivity(new Intent(Velsarex.this, Velsarex.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                int zoneId = intent.getIntExtra("zoneId", -1);
                int index = intent.getIntExtra("index", -1);
                // The extras default to -1, so a broadcast without them changes nothing; the zone
                // id must be within the current zones.
                if (zoneId >= 0 && index >= 0 && zoneId < dynamicIndex.size()) {
                    // Cancels the zone's pending advance so the old item's timer cannot skip past
                    // the item chosen here.
                    dynamicTimer.get(zoneId).cancel();
                    dynamicTimer.set(zoneId, new Timer());
                    // The wanted index wraps around the zone's item count, for example index 7 in
                    // a zone of 3 items plays item 1.
                    dynamicIndex.set(zoneId, index % dynamicContent.get(zoneId).length());
                    play(zoneId);
                }
            } else {
                // Only the brightness reschedule action is left in the filter to reach this
                // branch.
                scheduleBrightnessAlarms(kioskSetup.getBrightnessSchedule());
            }
        }
    };

    /**
     * Reposts itself at the end of each run, so one post in onCreate keeps reports going until
     * onDestroy removes the callbacks.
     */
    Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            // Activity-private preferences; sendSuccess removes "contentArray" once the server has
            // taken it, so this run sends playback data only when new data exists.
            String data = getPreferences(Context.MODE_PRIVATE).getString("contentArray", null);
            if (data != null) {
                // Elapsed milliseconds since startTime become whole seconds, for example 90500 ms
                // gives 90.
                int agentTime = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
                new SendDbData(data, deviceId, getApiUrl() + "/api/v3/reports/", Velsarex.this, agentTime).execute();
            }
            new AddSqlRecord(Velsarex.this, getServerName()).execute();
            new AddUptime(Velsarex.this).execute();
            reportHandler.postDelayed(this, REPORT_INTERVAL);
        }
    };

    /**
     * Setup order matters: views and screen size first, then renderers and kiosk setup, then the
     * receiver and alarms, then any saved content is played, then server requests and the report
     * chain begin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_velsarex);
        rl = findViewById(R.id.content_layout);
        zones = findViewById(R.id.zones);
        socket = findViewById(R.id.socket);
        download = findViewById(R.id.download);
        health = findViewById(R.id.health);
        deviceInfoOverlay = findViewById(R.id.deviceInfoOverlay);
        deviceInfoScreenName = findViewById(R.id.deviceInfoScreenName);
        deviceInfoResolution = findViewById(R.id.deviceInfoResolution);
        deviceInfoOrientation = findViewById(R.id.deviceInfoOrientation);
        deviceInfoDpi = findViewById(R.id.deviceInfoDpi);
        deviceInfoRotation = findViewById(R.id.deviceInfoRotation);
        deviceInfoEntityName = findViewById(R.id.deviceInfoEntityName);
        deviceInfoEntityEmail = findViewById(R.id.deviceInfoEntityEmail);
        deviceInfoAppVersion = findViewById(R.id.deviceInfoAppVersion);
        deviceInfoChrome = findViewById(R.id.deviceInfoChrome);
        deviceInfoJavascript = findViewById(R.id.deviceInfoJavascript);
        deviceInfoAndroid = findViewById(R.id.deviceInfoAndroid);
        deviceInfoBrand = findViewById(R.id.deviceInfoBrand);
        deviceInfoModel = findViewById(R.id.deviceInfoModel);
        deviceInfoHardware = findViewById(R.id.deviceInfoHardware);
        deviceInfoStorage = findViewById(R.id.deviceInfoStorage);
        deviceInfoRam = findViewById(R.id.deviceInfoRam);
        deviceInfoIp = findViewById(R.id.deviceInfoIp);
        deviceInfoMacWifi = findViewById(R.id.deviceInfoMacWifi);
        deviceInfoMacEthernet = findViewById(R.id.deviceInfoMacEthernet);
        deviceInfoRegistration = findViewById(R.id.deviceInfoRegistration);
        deviceInfoCurrent = findViewById(R.id.deviceInfoCurrent);
        leftColumn = findViewById(R.id.leftColumn);
        rightColumn = findViewById(R.id.rightColumn);
        deviceInfoTagsContainer = findViewById(R.id.deviceInfoTagsContainer);

        // Real pixel size of the display; the defaults above are used only until this point.
        g_width = getResources().getDisplayMetrics().widthPixels;
        g_height = getResources().getDisplayMetrics().heightPixels;
        rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // ANDROID_ID identifies this screen in every server request below.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences settings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        checkMemory = settings.getBoolean("memoryCheck", false);
        // Read from the "allowPause" setting.
        isUserControllEnable = settings.getBoolean("allowPause", false);

        // Up to three downloads run at once.
        fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(this).setDownloadConcurrentLimit(3).build());
        // The renderers must exist before getSlides below, because play hands items to them.
        imgRen = new velsarex.digital.signage.view_renderers.ImageView(this, this);
        vidRen = new Media3Renderer(this, this);
        appRen = new WebAppsView(this, this);
        rssRen = new NativeRssView(this, this);
        ottRen = new OttView(this, this);
        tvRen = new TvInputSwitcher(this);
        deviceInfo = new DeviceInfo(this);

        kioskSetup = new KioskSetup(this, this);
        kioskSetup.callOldData(rl);
        kioskSetup.callApi(rl, getApiUrl(), null, folName);

        sessionManager = new SessionManager(this, this);
        sessionManager.getSessionReporter().setReportUrl(getApiUrl() + "/api/v3/screens/sessions/");
        sessionManager.onAppStart();

        // These three actions are the ones the receiver above handles.
        IntentFilter filter = new IntentFilter("reInit");
        filter.addAction("android.intent.action.FINISH_ACTIVITY");
        filter.addAction("velsarex.digital.signage.RESCHEDULE_BRIGHTNESS_ALARMS");
        registerReceiver(receiver, filter);
        // "firstHour" defaults to -1, which setRestartAlarm treats as no alarm; "secondHour" is
        // used as the minute.
        setRestartAlarm(settings.getInt("firstHour", -1), settings.getInt("secondHour", 0));

        // Content saved by an earlier saveAsset plays right away, before the asset request below
        // gets an answer.
        String content = getPreferences(Context.MODE_PRIVATE).getString("content", null);
        if (content != null) {
            getSlides(content);
            showPresentation(content);
        }
        new GetDeviceData(getApiUrl() + "/api/v3/screens/device/", deviceId, this).execute();
        // The asset request carries the saved token, or an empty string when none is saved.
        new GetAssetData(getApiUrl() + "/api/v3/screens/assets/", deviceId, this, settings.getString("apiToken", "")).execute();
        // Starts the report chain; later runs repost themselves.
        reportHandler.postDelayed(reportRunnable, FIRST_REPORT_DELAY);
    }

    /**
     * Removes pending report runs and the pending rebuild before clearViews, so none of them run
     * against the emptied lists.
     */
    @Override
    protected void onDestroy() {
        reportHandler.removeCallbacksAndMessages(null);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        clearViews();
        sessionManager.forceEndSession();
        unregisterReceiver(receiver);
        if (presentation != null) {
            presentation.dismiss();
        }
        // Fetch is closed only after the presentation that shares it has been dismissed.
        fetch.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // INFO or MENU toggles the device overlay; it is filled again each time it opens, and the
        // key is consumed.
        if (keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_MENU) {
            if (deviceInfoOverlay.getVisibility() == View.VISIBLE) {
                deviceInfoOverlay.setVisibility(View.GONE);
            } else {
                deviceInfo.populateDeviceInfoOverlay();
                deviceInfoOverlay.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Server address from the "mysettings" settings, or the built-in resource value when none is
     * saved.
     */
    public String getApiUrl() {
        return getSharedPreferences("mysettings", Context.MODE_PRIVATE).getString("apiUrl", getString(R.string.api_url));
    }

    public String getServerName() {
        return getSharedPreferences("mysettings", Context.MODE_PRIVATE).getString("serverName", getString(R.string.server_name));
    }

    /**
     * One provider is built on first use for the resource's identity pool in AP_SOUTHEAST_1 and
     * cached in the field.
     */
    public CognitoCachingCredentialsProvider getCredentialProvider() {
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), getString(R.string.identity_pool_id), Regions.AP_SOUTHEAST_1);
        }
        return credentialsProvider;
    }

    /**
     * If a second-screen presentation exists it gets the new content; otherwise one is made on the
     * first presentation-category display. With no such display nothing happens.
     */
    void showPresentation(String content) {
        if (presentation != null) {
            presentation.getSlides(content);
            return;
        }
        Display[] displays = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            presentation = new SecondScreenPresentation(this, displays[0], content, this, false);
            // The presentation uses this activity's Fetch instead of opening its own.
            presentation.fetch = fetch;
            presentation.show();
        }
    }

    /**
     * Sets a daily wakeup alarm for AlarmReceiver at hour:minute; a negative hour sets none. At
     * 10:00 with hour 3 and minute 30, today's 03:30 is past, so the first alarm is tomorrow at
     * 03:30 and then every day.
     */
    public void setRestartAlarm(int hour, int minute) {
        if (hour < 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // The <= also moves an alarm set for this exact moment to the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a
        // later call replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Writes the system brightness only when the app may write system settings; otherwise it only
     * logs.
     */
    public void setScreenBrightness(int brightness) {
        if (Settings.System.canWrite(this)) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        } else {
            SentryLogcatAdapter.e(TAG, "Cannot write settings - permission not granted");
        }
    }

    /**
     * Sets one one-shot alarm per schedule entry at its "start_time" ("HH:mm"), today or, if that
     * time is past, tomorrow; a null schedule sets none.
     */
    public void scheduleBrightnessAlarms(JSONArray schedule) {
        if (schedule == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < schedule.length(); i++) {
            try {
                // For example "07:30" splits into "07" and "30", which become hour 7 and minute
                // 30.
                String[] start = schedule.getJSONObject(i).getString("start_time").split(":");
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(start[1]));
                calendar.set(Calendar.SECOND, 0);
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                // Request code 100 + i gives each entry its own PendingIntent, so the entries do
                // not replace one another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100 + i, new Intent(this, BrightnessAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } catch (JSONException | NumberFormatException e) {
                // A bad entry is logged and skipped; the loop goes on with the rest.
                SentryLogcatAdapter.e(TAG, "Brightness period skipped: " + e);
            }
        }
    }

    public void saveDisplayDetails(String name, String entityId) {
        SharedPreferences.Editor editor = getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit();
        editor.putString("name", name);
        editor.putString("entityId", entityId);
        // commit() writes at once, so the name and entity are saved before this method returns.
        editor.commit();
    }

    public void sendSuccess() {
        // Clears the playback data so the next report run does not send it again.
        getPreferences(Context.MODE_PRIVATE).edit().remove("contentArray").commit();
    }

    // getNewToken and checkMem are called from the server tasks' background threads
    public void getNewToken() {
        // Moves to the UI thread before the token task is started.
        runOnUiThread(() -> new GetNewToken(getApiUrl() + "/api/v3/screens/token/", deviceId, this).execute());
    }

    /**
     * Optionally frees memory, then asks for assets again with whatever token is saved at that
     * moment.
     */
    public void checkMem() {
        runOnUiThread(() -> {
            if (checkMemory) {
                new AutoClean(this, this).freeMemory();
            }
            String token = getSharedPreferences("mysettings", Context.MODE_PRIVATE).getString("apiToken", "");
            new GetAssetData(getApiUrl() + "/api/v3/screens/assets/", deviceId, this, token).execute();
        });
    }

    public void setErrorTag(boolean errorTag) {
        isErrorTagEnable = errorTag;
    }

    /**
     * Stores the assets as {"playContent":{"slides":assets}}, the shape getSlides and onCreate
     * read, then downloads every item's file from all slides and zones and plays the content once
     * the downloads have ended.
     */
    public void saveAsset(JSONArray assets) {
        // called from GetAssetData's background thread
        runOnUiThread(() -> {
            final String content;
            try {
                content = new JSONObject().put("playContent", new JSONObject().put("slides", assets)).toString();
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, e.toString());
                return;
            }
            // Saved before downloading, so a restart in the meantime plays this content from
            // onCreate.
            getPreferences(Context.MODE_PRIVATE).edit().putString("content", content).commit();
            JSONArray items = new JSONArray();
            for (int s = 0; s < assets.length(); s++) {
                // Slides that are not objects, or that have no "zones" array, add no items.
                JSONArray slideZones = assets.optJSONObject(s) == null ? null : assets.optJSONObject(s).optJSONArray("zones");
                for (int z = 0; slideZones != null && z < slideZones.length(); z++) {
                    JSONArray zoneItems = slideZones.optJSONObject(z).optJSONArray("content");
                    for (int i = 0; zoneItems != null && i < zoneItems.length(); i++) {
                        items.put(zoneItems.optJSONObject(i));
                    }
                }
            }
            // Play starts only after each file has finished or failed, so the renderers find the
            // downloaded files on disk.
            downloadFiles(items, new Runnable() {
                @Override
                public void run() {
                    getSlides(content);
                    showPresentation(content);
                }
            });
        });
    }

    /**
     * Downloads the files of the "content" items in the given JSON, with nothing run afterwards;
     * bad JSON is only logged.
     */
    public void download(String content, WebView web) {
        try {
            downloadFiles(new JSONObject(content).getJSONArray("content"), null);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "download " + e);
        }
    }

    // downloads the files of the image, pdf and video items into the folder the renderers read, then runs onDone
    void downloadFiles(JSONArray items, final Runnable onDone) {
        final ArrayList<Request> requests = new ArrayList<>();
        // Target paths still pending in this call; the set removes duplicates and tells this
        // call's downloads apart on the shared Fetch.
        final HashSet<String> files = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String type = item == null ? "" : item.optString("type");
            if (type.equals("image") || type.equals("pdf") || type.equals("video")) {
                String url = item.optString("url");
                File file = new File(getMediaPath(url));
                // Existing files are skipped, and a second item with the same path adds no
                // request, because only the file name of the URL is kept.
                if (!file.exists() && files.add(file.getPath())) {
                    Request request = new Request(url, file.getPath());
                    request.setPriority(Priority.HIGH);
                    request.setNetworkType(NetworkType.ALL);
                    requests.add(request);
                }
            }
        }
        // With nothing to download, onDone runs at once on the caller's thread.
        if (requests.isEmpty()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // enqueue only tells whether a request is queued; the listener hears when its file is downloaded or has failed
        final FetchListener listener = new AbstractFetchListener() {
            @Override
            public void onCompleted(Download download) {
                // remove is true only for a path of this call, and onDone runs once, when the last
                // path is removed; later events find the set empty and do nothing.
                if (files.remove(download.getFile()) && files.isEmpty()) {
                    fetch.removeListener(this);
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }

            @Override
            public void onError(Download download, Error error, Throwable throwable) {
                SentryLogcatAdapter.e(TAG, "download failed: " + error);
                // A failed download counts as finished, so onDone still runs once every file has
                // either finished or failed.
                onCompleted(download);
            }
        };
        // The listener is added before any enqueue, so no completion arrives before it is
        // listening.
        fetch.addListener(listener);
        for (Request request : requests) {
            fetch.enqueue(request, null, error -> {
                SentryLogcatAdapter.e(TAG, "download not queued: " + error);
                // A request that could not be queued is taken out the same way, so it cannot keep
                // onDone from running.
                if (files.remove(request.getFile()) && files.isEmpty()) {
                    fetch.removeListener(listener);
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });
        }
    }

    /**
     * Keeps only the part after the last "/", for example ".../a/b/clip.mp4" gives "clip.mp4"; a
     * URL with no slash is used whole. Above Android Q files go under the app's files directory,
     * otherwise under external storage.
     */
    String getMediaPath(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return getFilesDir() + File.separator + subFolName + File.separator + fileName;
        }
        return Environment.getExternalStorageDirectory().getPath() + "/" + folName + "/" + subFolName + "/" + fileName;
    }

    public void reset(String type) {
        SentryLogcatAdapter.e(TAG, "reset " + type);
        // "reload" replays the saved content at once, "softReset" recreates the activity, "reboot"
        // tries a device reboot; any other type is only logged.
        if (type.equals("reload")) {
            // Without this, stopAndPlay would skip the same slide when its "sync" is false.
            globalContent = null;
            String content = getPreferences(Context.MODE_PRIVATE).getString("content", null);
            if (content != null) {
                getSlides(content);
            }
        } else if (type.equals("softReset")) {
            recreate();
        } else if (type.equals("reboot")) {
            // Rebooting needs a system-level permission; when it is refused the activity is
            // recreated instead.
            try {
                ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
            } catch (SecurityException e) {
                SentryLogcatAdapter.e(TAG, "reboot refused: " + e);
                recreate();
            }
        }
    }

    /**
     * Only slide 0 of "playContent.slides" is played on this screen; any later slides are ignored
     * here.
     */
    public void getSlides(String data) {
        try {
            stopAndPlay(new JSONObject(data).getJSONObject("playContent").getJSONArray("slides").get(0).toString());
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, e.toString());
        }
    }

    public void stopAndPlay(final String content) {
        try {
            // The same slide with "sync" false is not restarted; "sync" true always restarts. A
            // missing "sync" is logged and the slide is played anyway.
            if (!new JSONObject(content).getBoolean("sync") && content.equals(globalContent)) {
                return;
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, e.toString());
        }
        globalContent = content;
        // Drops a rebuild still waiting from an earlier call, so calls less than a second apart
        // leave only the last content.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler(Looper.getMainLooper());
        // After 1000 ms the old zones are torn down and the new ones built, on the main thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                clearViews();
                playContent(content);
            }
        }, 1000);
    }

    /**
     * Each zone's position in "zones" becomes its zone id; x, y, width and height are percentages
     * of the screen. A missing field stops the loop, so the zones before it stay and the rest are
     * not built.
     */
    public void playContent(String content) {
        try {
            JSONArray zoneArray = new JSONObject(content).getJSONArray("zones");
            for (int i = 0; i < zoneArray.length(); i++) {
                JSONObject zone = zoneArray.getJSONObject(i);
                createZone(zone.getDouble("x"), zone.getDouble("y"), zone.getDouble("width"), zone.getDouble("height"), zone.getJSONArray("content"), i, zone.getInt("z-index"), zone.getBoolean("animation"), zone.getBoolean("sync"), zone.getLong("duration"));
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "createZone " + e);
        }
    }

    /**
     * Appends one entry to every per-zone list, so index must equal the number of zones already
     * built; this holds because clearViews empties the lists before playContent runs.
     */
    public void createZone(double x, double y, double width, double height, JSONArray content, int index, int zIndex, boolean animation, boolean sync, long duration) {
        dynamicTimer.add(new Timer());
        dynamicPdfTimer.add(new Timer());
        pdfRenderers.add(null);
        currentPages.add(null);
        parcelFileDescriptors.add(null);
        dynamicContent.add(content);
        dynamicIndex.add(0);
        fileNameIsPlaying.add("");
        playingimage.add(false);
        playingVideo.add(false);
        webstarted.add(false);
        noInternetPage.add(false);
        // Percent to pixels: x 50 and width 50 on a 1920 px screen give x1 960 and ww 960; y 25
        // and height 50 with a 1080 px height and no status bar give y1 270 and hh 540.
        int x1 = (int) Math.round((x / 100.00) * g_width);
        int y1 = (int) Math.round((y / 100.00) * (g_height + getStatusBarHeight()));
        int ww = (int) Math.round((width / 100.00) * g_width);
        int hh = (int) Math.round((height / 100.00) * (g_height + getStatusBarHeight()));
        dynamicWidth.add(ww);
        dynamicHeight.add(hh);

        // Zones with "animation" get a KenBurnsView, which pans and zooms its image.
        ImageView image = animation ? new KenBurnsView(this) : new ImageView(this);
        image.setVisibility(View.GONE);
        PlayerView playerView = new PlayerView(this);
        playerView.setBackgroundColor(Color.TRANSPARENT);
        playerView.setVisibility(View.GONE);
        playerView.setUseController(false);
        WebView webView = new WebView(this);
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultFontSize(11);
        NativeRss textScroller = null;
        // A scroller view is made only when the zone's JSON text contains "scroller" anywhere;
        // otherwise the zone's dynamicText entry is null.
        if (content.toString().contains("scroller")) {
            textScroller = new NativeRss(this);
            textScroller.setVisibility(View.GONE);
        }
        View[] views = textScroller == null ? new View[]{playerView, image, webView} : new View[]{playerView, image, webView, textScroller};
        for (int i = 0; i < views.length; i++) {
            zones.addView(views[i], new RelativeLayout.LayoutParams(ww, hh));
            views[i].setX(x1);
            views[i].setY(y1);
            // Each zone gets ten z steps: zIndex 2 puts the player at 20, the image at 21, the web
            // view at 22 and the scroller at 23, all above a zone with zIndex 1.
            views[i].setZ(zIndex * 10 + i);
        }
        // These are added before play so play(index) finds this zone's views at the same index.
        dynamicVideoView.add(playerView);
        dynamicVideoPlayer.add(null);
        dynamicImage.add(image);
        dynamicWeb.add(webView);
        dynamicText.add(textScroller);
        play(index);
    }

    /**
     * Gives the status bar height only when the platform has that dimension, its navigation bar
     * setting is on and the brand is not Amazon; otherwise 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int navId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0 && navId > 0 && resources.getBoolean(navId) && !Build.BRAND.equalsIgnoreCase("Amazon")) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows the zone's current item: it first stops what the last item left running, then hands
     * the item to the renderer for its type and, for timed types, schedules the next item.
     */
    public void play(final int id) {
        if (id >= dynamicContent.size()) {
            return;
        }
        try {
            JSONArray content = dynamicContent.get(id);
            int contentIndex = dynamicIndex.get(id);
            JSONObject item = content.getJSONObject(contentIndex);
            WebView webPage = dynamicWeb.get(id);
            ImageView image = dynamicImage.get(id);
            PlayerView videoPlayer = dynamicVideoView.get(id);
            ExoPlayer mPlayer = dynamicVideoPlayer.get(id);
            NativeRss textScroller = dynamicText.get(id);
            String type = item.getString("type");
            String location = item.getString("url");
            String mediaId = item.getString("id");
            String name = item.getString("name");
            int duration = item.getInt("duration");
            // Items with a "campaign" key are reported as campaign items.
            String subType = item.has("campaign") ? "campaign" : "normal";
            String animationStyle = item.optString("animation", "");
            // Any animation name other than empty or "none" counts as animated.
            boolean animated = !animationStyle.isEmpty() && !animationStyle.equals("none");
            String path = getMediaPath(location);

            // A scroller left running by a past item is paused and hidden when the new item is not
            // a scroller.
            if (textScroller != null && !type.equals("scroller")) {
                textScroller.pauseScroll();
                textScroller.setVisibility(View.GONE);
            }
            // The last video's player is stopped and released; its view stays visible only if the
            // next item is again a video, stream or OTT item.
            if (mPlayer != null && playingVideo.get(id)) {
                mPlayer.stop();
                mPlayer.release();
                playingVideo.set(id, false);
                if (!type.equals("video") && !type.equals("stream") && !type.equals("ott")) {
                    videoPlayer.setVisibility(View.GONE);
                }
            }
            // Closes any PDF page, renderer and descriptor of the zone before each item.
            closePdf(id);

            if (type.equals("image") || type.equals("pdf")) {
                imgRen.playImage(path, videoPlayer, mPlayer, image, webPage, id, mediaId, dynamicContent, dynamicIndex, fileNameIsPlaying, playingVideo, webstarted, playingimage,
                        dynamicWidth, dynamicHeight, type.equals("pdf"), dynamicPdfTimer, pdfRenderers, currentPages, duration, parcelFileDescriptors, type, name, comId, comName, subType,
                        animationStyle, animated, dynamicHeight.get(id), dynamicWidth.get(id));
                playBackfunction(id);
            } else if (type.equals("video") || type.equals("stream")) {
                // Each video or stream item gets a new ExoPlayer, stored so the next item or
                // clearViews can release it.
                ExoPlayer localPlayer = new ExoPlayer.Builder(this).build();
                dynamicVideoPlayer.set(id, localPlayer);
                // Zones 0 and 1 both playing video: zone 0 starts first and takes the audio, so
                // zone 1 plays with withAudio false.
                boolean withAudio = !audioIsEnabled || audioZoneId == id;
                if (!audioIsEnabled) {
                    audioIsEnabled = true;
                    audioZoneId = id;
                }
                ArrayList<String> mulVidUrl = new ArrayList<>();
                ArrayList<String> mulAssetName = new ArrayList<>();
                ArrayList<String> mulContentID = new ArrayList<>();
                // a zone of videos only plays them as one gapless list
                boolean onlyVideos = content.length() > 1;
                for (int i = 0; onlyVideos && i < content.length(); i++) {
                    onlyVideos = content.getJSONObject(i).getString("type").equals("video");
                }
                if (onlyVideos) {
                    for (int i = 0; i < content.length(); i++) {
                        mulVidUrl.add(getMediaPath(content.getJSONObject(i).getString("url")));
                        mulAssetName.add(content.getJSONObject(i).getString("name"));
                        mulContentID.add(content.getJSONObject(i).getString("id"));
                    }
                }
                String urlType = type.equals("stream") ? "https_stream" : "file";
                vidRen.playVideo(mulVidUrl, path, webPage, image, videoPlayer, id, mediaId, localPlayer, this, dynamicContent, dynamicIndex, fileNameIsPlaying, playingVideo, playingimage,
                        playingimage, dynamicVideoView, dynamicVideoPlayer, withAudio, name, comId, comName, "", subType, mulAssetName, mulContentID, appZone == id, appZone,
                        location, urlType, animationStyle, animated, dynamicHeight.get(id), dynamicWidth.get(id));
                // Only streams get a timer here; a file video's end is not timed by this method.
                if (type.equals("stream")) {
                    playBackfunction(id);
                }
            } else if (type.equals("url") || type.equals("html") || type.equals("youtube")) {
                appRen.loadWeb(location, type.equals("html"), videoPlayer, mPlayer, image, webPage, id, mediaId, duration, dynamicContent, dynamicIndex, fileNameIsPlaying, playingVideo,
                        webstarted, playingimage, noInternetPage, type, mediaId, name, false, this, subType, false, location, false, dynamicHeight.get(id), dynamicWidth.get(id));
                playBackfunction(id);
            } else if (type.equals("scroller")) {
                // A scroller item hides the image and web views of the zone before the scroller is
                // shown.
                image.setVisibility(View.GONE);
                webPage.setVisibility(View.GONE);
                rssRen.playNativeRss(item.getDouble("x"), item.getDouble("y"), item.getString("textColor"), item.getString("backgroundColor"), item.getInt("speed"),
                        item.getString("text"), item.getString("textStyle"), item.getDouble("zoneHeight"), item.getDouble("zoneWidth"), item.optBoolean("singleLine", false),
                        textScroller, g_height > g_width, g_height, g_width, 0);
                playBackfunction(id);
            } else if (type.equals("ott")) {
                // Stores the zone's items as {"content": [...]} so playNext can return to them
                // after an ad break.
                ottObject = new JSONObject().put("content", content).toString();
                ExoPlayer localPlayer = new ExoPlayer.Builder(this).build();
                dynamicVideoPlayer.set(id, localPlayer);
                ottRen.playOTTContent(item.getString("jwt"), item.getString("kid"), location, location, false, webPage, image, videoPlayer, id, mediaId, localPlayer,
                        new DefaultBandwidthMeter.Builder(this).build(), this, dynamicContent, dynamicIndex, fileNameIsPlaying, playingVideo, webstarted, playingimage,
                        dynamicVideoView, dynamicVideoPlayer, item.optBoolean("mute", false), mediaId, comId, comName, "", fetch, subType, contentIndex, appContentIsNew, noInternetPage,
                        item.optJSONObject("ads"), item.optInt("ads_interval", 0), item.optInt("ads_duration", 0));
            } else if (type.equals("tv")) {
                // Switches the screen input, then moves on after the item's duration like the
                // other timed types.
                tvRen.switchToInput(location);
                playBackfunction(id);
            }
        } catch (JSONException | IndexOutOfBoundsException | IllegalStateException e) {
            SentryLogcatAdapter.e(TAG, "play " + id + ": " + e);
        }
    }

    /**
     * Closes the page first, then the renderer, then the descriptor it reads; the entries stay
     * set, so a second call on a closed object can throw IllegalStateException, which is logged.
     */
    void closePdf(int id) {
        try {
            if (currentPages.get(id) != null) {
                currentPages.get(id).close();
            }
            if (pdfRenderers.get(id) != null) {
                pdfRenderers.get(id).close();
            }
            if (parcelFileDescriptors.get(id) != null) {
                parcelFileDescriptors.get(id).close();
            }
        } catch (IllegalStateException | IOException e) {
            SentryLogcatAdapter.e(TAG, "pdf close " + e);
        }
    }

    /**
     * Runs playNext after the current item's "duration" in ms (10000 means 10 s; missing means 0,
     * so at once). The task runs on the Timer thread, so it moves to the UI thread first.
     */
    public void playBackfunction(final int idx) {
        final JSONArray contentToPlay = dynamicContent.get(idx);
        int duration = contentToPlay.optJSONObject(dynamicIndex.get(idx)).optInt("duration");
        dynamicTimer.get(idx).schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Compares the array by identity: after clearViews or playAppContent has
                        // replaced the zone's content, an old task does nothing.
                        if (idx < dynamicContent.size() && dynamicContent.get(idx) == contentToPlay) {
                            playNext(idx, false);
                        }
                    }
                });
            }
        }, duration);
    }

    /**
     * Moves the zone to its next item, wrapping to 0 after the last; from the last ad of the ad
     * zone it goes back to the OTT content instead.
     */
    public void playNext(int zone, boolean fromApp) {
        if (zone >= dynamicContent.size()) {
            return;
        }
        SharedPreferences settings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // With fromApp true the saved position is cleared and the code then falls through to the
        // normal advance below.
        if (fromApp) {
            // the OTT item ended: its next turn starts from the beginning, not from the position saved before its end
            settings.edit().remove("last_played_position").commit();
        } else if (zone == appZone && ottObject != null && dynamicIndex.get(zone) == dynamicContent.get(zone).length() - 1) {
            // the last ad item: back to the OTT content, as Media3Renderer does after a video ad
            try {
                // The saved "contentId" becomes the index to resume at; the default -1 becomes
                // index 0 in playAppContent.
                playAppContent(new JSONObject(ottObject), zone, (int) settings.getLong("contentId", -1), true);
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "playNext " + e);
            }
            return;
        }
        // For 3 items at index 2 this gives (2 + 1) % 3 = 0.
        dynamicIndex.set(zone, (dynamicIndex.get(zone) + 1) % dynamicContent.get(zone).length());
        play(zone);
    }

    /**
     * On the UI thread, replaces the zone's items with json's "content", starts at index and
     * plays; a negative index gives 0, and index 5 in 3 items gives 2.
     */
    public void playAppContent(JSONObject json, int zone, int index, boolean isNew) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray content = json.getJSONArray("content");
                    // JSONArray.toString writes no spaces, so an OTT item appears as exactly
                    // "type":"ott" in the text.
                    if (content.toString().contains("\"type\":\"ott\"")) {
                        ottObject = json.toString();
                    }
                    // only the OTT zone's ad break goes back to ottObject after its last item; a page's PLAY content wraps
                    if (json == ottRen.adsObject) {
                        appZone = zone;
                    } else if (appZone == zone) {
                        appZone = -1;
                    }
                    appContentIsNew = isNew;
                    // The pending advance of the old items is cancelled and a fresh Timer set,
                    // since a cancelled one cannot schedule.
                    dynamicTimer.get(zone).cancel();
                    dynamicTimer.set(zone, new Timer());
                    dynamicContent.set(zone, content);
                    dynamicIndex.set(zone, index < 0 ? 0 : index % content.length());
                    play(zone);
                } catch (JSONException | IndexOutOfBoundsException e) {
                    SentryLogcatAdapter.e(TAG, "playAppContent " + e);
                }
            }
        });
    }

    /**
     * Tears down all zones so createZone can start again at zone 0: timers first so no advance
     * runs mid-teardown, then players, scrollers and PDFs, then the views, then every list and the
     * audio and ad-zone state.
     */
    public void clearViews() {
        for (Timer timer : dynamicTimer) {
            timer.cancel();
        }
        for (Timer timer : dynamicPdfTimer) {
            timer.cancel();
        }
        for (ExoPlayer player : dynamicVideoPlayer) {
            if (player != null) {
                player.release();
            }
        }
        for (NativeRss textScroller : dynamicText) {
            if (textScroller != null) {
                textScroller.pauseScroll();
            }
        }
        for (int i = 0; i < currentPages.size(); i++) {
            closePdf(i);
        }
        // WebViews are removed from the layout before destroy() is called on them.
        zones.removeAllViews();
        for (WebView webView : dynamicWeb) {
            webView.destroy();
        }
        dynamicImage.clear();
        dynamicVideoPlayer.clear();
        dynamicVideoView.clear();
        dynamicWeb.clear();
        dynamicText.clear();
        currentPages.clear();
        pdfRenderers.clear();
        parcelFileDescriptors.clear();
        dynamicContent.clear();
        dynamicTimer.clear();
        dynamicPdfTimer.clear();
        dynamicIndex.clear();
        fileNameIsPlaying.clear();
        playingimage.clear();
        playingVideo.clear();
        webstarted.clear();
        dynamicWidth.clear();
        dynamicHeight.clear();
        noInternetPage.clear();
        // Lets the first video zone of the next content take the audio again.
        audioIsEnabled = false;
        audioZoneId = -1;
        appZone = -1;
    }
}
