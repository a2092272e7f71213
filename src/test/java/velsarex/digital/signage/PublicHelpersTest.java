/*
 * Tests small helpers used across the player: camera preview rate and picture errors, the list of
 * launchable non-system apps, TV input switching, API-to-web host mapping, Sentry reporting
 * through ErrorLogger, and HttpGetRequest. Platform objects are built by hand with
 * Shadow.newInstanceOf, ReflectionHelpers and dynamic proxies. Tests that touch global state
 * (GlobalVariables.playingHDMI, Sentry) reset it in a finally block.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.NO_SERVER;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryEvent;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standins.CmsStandIn;
import velsarex.digital.signage.camera.CameraControl;
import velsarex.digital.signage.camera.CameraUtils;
import velsarex.digital.signage.utils.ApkInfoExtractor;
import velsarex.digital.signage.utils.ConnectionUrl;
import velsarex.digital.signage.utils.ErrorLogger;
import velsarex.digital.signage.utils.HttpGetRequest;
import velsarex.digital.signage.view_renderers.TvInputSwitcher;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Test
    public void fixedPreviewFpsIsTheMatchingFixedRange() {
        Camera.Parameters camera = Shadow.newInstanceOf(Camera.Parameters.class);
        // The parameters are made without a camera, so their backing map is supplied by reflection
        // before set and get can be used.
        ReflectionHelpers.setField(camera, "mMap", new LinkedHashMap<String, String>());
        camera.set("preview-fps-range-values", "(15000,15000),(10000,30000),(30000,30000)");
        camera.set("preview-fps-range", "10000,30000");
        // With a current range of 10000–30000, asking for 30000 picks the fixed (30000,30000)
        // range rather than a wider one that also contains it, and writes it back as the preview
        // range.
        assertEquals(30000, CameraUtils.chooseFixedPreviewFps(camera, 30000));
        int[] range = new int[2];
        camera.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{30000, 30000}, range);
    }

    @Test
    public void aPictureThatCannotBeSavedIsReportedAsAnError() throws Exception {
        File notAFolder = new File(app().getFilesDir(), "pictures");
        notAFolder.createNewFile(); // a file where the picture's folder should be, so it cannot be written
        CameraControl camera = new CameraControl(0, null);
        // takePicture still returns true; the failed save shows only as an ERROR log under the
        // CameraControl tag.
        assertTrue(camera.takePicture(new File(notAFolder, "shot.jpg").getPath()));
        assertTrue(ShadowLog.getLogsForTag("CameraControl").stream().anyMatch(log -> log.type == Log.ERROR));
        camera.releaseCamera();
    }

    @Test
    public void installedAppsAreTheLaunchableOnesThatAreNotSystemApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Two launcher apps are registered; the one with the com.android prefix is flagged
        // FLAG_SYSTEM and must be left out.
        for (String pkg : new String[]{"com.example.menu", "com.android.settings"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg;
            info.activityInfo.applicationInfo.flags = pkg.startsWith("com.android") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        ApkInfoExtractor apps = new ApkInfoExtractor(app());
        List<String> installed = apps.GetAllInstalledApkInfo();
        assertTrue(installed.contains("com.example.menu"));
        assertFalse(installed.contains("com.android.settings"));
    }

    @Test
    public void tvInputSwitchesOnlyToAKnownInputThroughItsPassthroughChannel() {
        TvInputInfo hdmi = Shadow.newInstanceOf(TvInputInfo.class);
        ReflectionHelpers.setField(hdmi, "mId", "hdmi1");
        // The proxy answers getTvInputList with the single hdmi1 input. Every other call gets 0,
        // false or null according to its return type.
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(), new Class<?>[]{ITvInputManager.class},
                (proxy, method, args) -> method.getName().equals("getTvInputList") ? List.of(hdmi)
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        TvInputManager tv = new TvInputManager(service, 0);
        Context withTv = new ContextWrapper(app()) {
            @Override
            public Object getSystemService(String name) {
                return Context.TV_INPUT_SERVICE.equals(name) ? tv : super.getSystemService(name);
            }
        };
        // The flag is static, so it is reset before the checks and again in finally.
        GlobalVariables.playingHDMI = false;
        try {
            // An id that is not in the input list starts nothing and leaves the flag false.
            new TvInputSwitcher(withTv).switchToInput("hdmi2");
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertFalse(GlobalVariables.playingHDMI);
            new TvInputSwitcher(withTv).switchToInput("hdmi1");
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            // The known input opens its passthrough channel URI through ACTION_VIEW and sets the
            // flag.
            assertEquals(TvContract.buildChannelUriForPassthroughInput("hdmi1"), started.getData());
            assertTrue(GlobalVariables.playingHDMI);
        } finally {
            GlobalVariables.playingHDMI = false;
        }
    }

    @Test
    public void apiHostsMapToTheirWebHostsAndOthersStayAsTheyAre() {
        ConnectionUrl hosts = new ConnectionUrl();
        // A known API host maps to its web host; a host outside the mapping comes back unchanged.
        assertEquals("https://console-prod.example", hosts.onGetHtmlUrl("https://api-prod.example"));
        assertEquals("http://127.0.0.1:3000", hosts.onGetHtmlUrl("http://127.0.0.1:3000"));
    }

    @Test
    public void errorsAndMessagesGoToSentryWithTheDeviceAsUser() {
        List<SentryEvent> sent = new CopyOnWriteArrayList<>();
        Sentry.init(options -> {
            options.setDsn("https://key@127.0.0.1:9/1");
            // Each event is recorded, and returning null drops it so nothing leaves the test.
            options.setBeforeSend((event, hint) -> {
                sent.add(event);
                return null;
            });
        });
        try {
            ErrorLogger.setUser("device-7");
            ErrorLogger.logException(new IllegalStateException("boom"));
            ErrorLogger.logMessage("note", new RuntimeException("cause"));
            // Three events: the exception, the message, and the message's cause as an event of its
            // own. The id given to setUser shows on the first.
            assertEquals(3, sent.size());
            assertEquals("boom", sent.get(0).getThrowable().getMessage());
            assertEquals("device-7", sent.get(0).getUser().getId());
            assertEquals("note", sent.get(1).getMessage().getFormatted());
            assertEquals("cause", sent.get(2).getThrowable().getMessage());
        } finally {
            // Closing Sentry keeps later tests from reporting through it.
            Sentry.close();
        }
    }

    @Test
    public void getRequestHandsOnTheBodyAsOneLineOrNothingOnError() throws Exception {
        Path dir = Files.createTempDirectory("cms");
        Files.createDirectories(dir.resolve("media"));
        // A two-line file. The expected reply "first linesecond line" shows the lines are joined
        // without separators.
        Files.writeString(dir.resolve("media/motd.txt"), "first line\nsecond line\n");
        CmsStandIn cms = new CmsStandIn(dir, 0);
        try {
            List<Object> responses = new CopyOnWriteArrayList<>();
            // The real server first and then NO_SERVER, waiting after each so the responses arrive
            // in this order. The failed request hands on an empty string.
            for (String url : new String[]{cms.baseUrl() + "/media/motd.txt", NO_SERVER + "/media/motd.txt"}) {
                new HttpGetRequest() {
                    @Override
                    public void onResponseReceived(Object response) {
                        responses.add(response);
                    }
                }.execute(url);
                await("response from " + url, () -> responses.size() == (url.startsWith(NO_SERVER) ? 2 : 1));
            }
            assertEquals(List.of("first linesecond line", ""), responses);
        } finally {
            cms.stop();
        }
    }
}
