/*
 * Checks how the player applies a kiosk profile fetched from a local CMS server that serves files
 * from a temp directory shared by all tests. Before each test the player is started against that
 * server with its token. fetchProfile then writes profile.json and runs GetKioskData directly.
 * Each test waits on a preference the profile writes before it reads settings, views, alarms and
 * system brightness. The cases are a fully applied profile, a logo downloaded through
 * DownloadManager, a switched-off profile, and the two forms of the daily restart time.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.startPlayer;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standins.CmsStandIn;
import velsarex.digital.signage.kiosk_mode.GetKioskData;
import velsarex.digital.signage.receivers.AlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class KioskProfileTest {
    /**
     * The directory and server are class-wide, outlive each test's player, and are stopped after
     * the last test.
     */
    static Path dir;
    static CmsStandIn cms;
    Velsarex player;

    @BeforeClass
    public static void startCms() throws Exception {
        dir = Files.createTempDirectory("cms");
        cms = new CmsStandIn(dir, 0);
    }

    @AfterClass
    public static void stopCms() {
        cms.stop();
    }

    @Before
    public void startThePlayer() {
        player = startPlayer(cms);
    }

    static SharedPreferences settings() {
        return app().getSharedPreferences("mysettings", 0);
    }

    /** Serves the profile and fetches it the way KioskSetup.callApi's timer does, a minute after the start. */
    void fetchProfile(String details) throws Exception {
        // display_name and screen sit outside details; fetchedProfileIsApplied expects them stored
        // as the name and screenInfo settings.
        Files.writeString(dir.resolve("profile.json"), "{\"display_name\":\"Hall 2\",\"screen\":{\"orientation\":\"portrait\"},\"details\":" + details + "}");
        // The path segment is the device id with a v=400 query, and 400 is also passed as the app
        // version, which a switched-off profile stores as 400.0.
        new GetKioskData(cms.baseUrl() + "/api/v3/app-profile/getProfileByMac/", JobTestKit.DEVICE_ID + "?v=400", player.kioskSetup, "400", true).execute();
    }

    @Test
    public void fetchedProfileIsApplied() throws Exception {
        fetchProfile("{\"device_lock\":\"2468\",\"trim_memory_callback\":true,\"allow_pause\":true,\"profile_status\":true,\"showDots\":false,"
                + "\"version\":2.5,\"restart_velsarex_app\":[4,10,0],"
                + "\"brightness_schedule\":[{\"name\":\"all day\",\"start_time\":\"00:00\",\"end_time\":\"23:59\",\"brightness\":150}]}");
        // The policy version is written while the profile is applied, so polling it tells when the
        // settings below are ready.
        await("profile applied", () -> "2.5".equals(app().getSharedPreferences("Velsarex", 0).getString("version", null)));

        assertEquals("Hall 2", settings().getString("name", null));
        assertEquals("{\"orientation\":\"portrait\"}", settings().getString("screenInfo", null));
        assertEquals("2468", settings().getString("passCode", null));
        // Scans every captured log line for the passcode.
        assertTrue("the passcode is not logged", ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("2468")));
        assertTrue(settings().getBoolean("memoryCheck", false));
        assertTrue(player.checkMemory);
        assertTrue(settings().getBoolean("allowPause", false));
        // showDots false hides the socket, download and health indicators.
        assertEquals(View.GONE, player.socket.getVisibility());
        assertEquals(View.GONE, player.download.getVisibility());
        assertEquals(View.GONE, player.health.getVisibility());
        // restart_velsarex_app [4,10,0] is stored as firstHour 4 and secondHour 10.
        assertEquals(4, settings().getInt("firstHour", -1));
        assertEquals(10, settings().getInt("secondHour", -1));
        assertTrue(settings().getString("brightness_schedule", "").contains("all day"));
        // The all-day period covers the current time, so its brightness of 150 is written to the
        // system setting.
        assertEquals(150, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // The restart alarm is told apart from the brightness alarm by its one-day repeat
        // interval.
        assertEquals("the brightness period's and the daily restart's", 2, alarms.size());
        ScheduledAlarm restart = alarms.stream().filter(alarm -> alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY).findFirst().get();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(restart.getTriggerAtMs());
        // The restart alarm targets AlarmReceiver and fires at 4:10 local time.
        assertEquals(List.of(4, 10), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

        // A second start reads the stored showDots choice, so its socket indicator stays hidden.
        assertEquals("the dots stay hidden at the next start", View.GONE, startPlayer(cms).socket.getVisibility());
    }

    @Test
    public void logoIsShownScaledWhenItsOwnDownloadCompletes() throws Exception {
        fetchProfile("{\"profile_status\":true,\"showLogo\":true,\"logo\":{\"url\":\"http://cms/logo.png\",\"coordinates\":{\"x\":0,\"y\":0},\"dimensions\":{\"width\":20,\"height\":10}}}");
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Waits until the logo request is queued and a download-complete receiver is registered,
        // so the broadcasts below reach it.
        await("logo download queued", () -> shadowOf(app().getSystemService(DownloadManager.class)).getRequestCount() == 1 && shadowOf(app()).hasReceiverForIntent(done));
        app().sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L)); // another app's download, done first
        shadowOf(Looper.getMainLooper()).idle();
        // the download puts the file in Documents; a 2000x1500 logo
        File logo = new File(Environment.getExternalStorageDirectory(), "Documents/logo.png");
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Id 0 is taken as the logo request's id, the only request queued; the logo is expected
        // only after this completion.
        app().sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ImageView[] view = new ImageView[1];
        // logoImageView is read by reflection from the setup object; the one-slot array carries
        // the view out of the lambda.
        await("logo shown", () -> (view[0] = ReflectionHelpers.getField(player.kioskSetup, "logoImageView")) != null && view[0].getVisibility() == View.VISIBLE);
        Bitmap shown = ((BitmapDrawable) view[0].getDrawable()).getBitmap();
        // From a 2000x1500 source the shown bitmap is 1280x1000: width scaled by 0.64 and height
        // by about 0.67.
        assertEquals(List.of(1280, 1000), List.of(shown.getWidth(), shown.getHeight()));
    }

    @Test
    public void profileSwitchedOffShowsTheDotsAndResetsThePolicyVersion() throws Exception {
        // The dots are hidden first, so seeing them afterwards can only come from the switched-off
        // profile.
        player.socket.setVisibility(View.GONE);
        fetchProfile("{\"profile_status\":false,\"showDots\":false,\"version\":2.5,\"restart_velsarex_app\":[4,10]}");
        // A switched-off profile stores the app version 400 as 400.0 instead of the profile's 2.5.
        await("profile applied", () -> "400.0".equals(app().getSharedPreferences("Velsarex", 0).getString("version", null)));
        assertEquals(View.VISIBLE, player.socket.getVisibility());
        // No restart hour is stored, and allowPause is stored as false, since the default of true
        // is not returned.
        assertFalse(settings().contains("firstHour"));
        assertFalse(settings().getBoolean("allowPause", true));
    }

    @Test
    public void restartTimeIsHourAndMinuteOrTheHourAt21() throws Exception {
        // Each row holds the restart array, the expected hour and the expected minute; a
        // one-element array gets minute 21.
        Object[][] restartAndExpected = {{"[5]", 5, 21}, {"[6,40]", 6, 40}};
        for (Object[] c : restartAndExpected) {
            fetchProfile("{\"profile_status\":true,\"restart_velsarex_app\":" + c[0] + "}");
            // Both fetches run against one player, so each waits for its own hour; the hours
            // differ, so the second wait cannot pass on the first result.
            await("restart time of " + c[0], () -> c[1].equals(settings().getInt("firstHour", -1)));
            assertEquals((String) c[0], c[2], settings().getInt("secondHour", -1));
        }
    }
}
