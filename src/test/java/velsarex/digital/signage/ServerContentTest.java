/*
 * Runs the player against a CmsStandIn server that reads its files from a temp directory. The
 * tests check three things: a start fetches the assets and device data, downloads the media and
 * plays slide 0; new assets wait until their download has ended; and a refused token is renewed.
 * The directory and server are built once and shared by all tests. Because posts() accumulates
 * across tests, the token test counts only the posts made after it starts.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.startPlayer;

import android.content.SharedPreferences;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.CmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerContentTest {
    /**
     * One slide with a single full-size image zone. {cms} is replaced with a base URL before use,
     * so the saved content can be compared with it.
     */
    static final String SLIDE = "{\"sync\":false,\"zones\":[{\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"z-index\":1,\"animation\":false,\"sync\":false,"
            + "\"duration\":0,\"content\":[{\"type\":\"image\",\"url\":\"{cms}/media/poster.png\",\"id\":\"p1\",\"name\":\"poster\",\"duration\":60000,"
            + "\"maintain_aspect_ratio\":false}]}]}";
    static Path dir;
    static CmsStandIn cms;

    @BeforeClass
    public static void startCms() throws Exception {
        dir = Files.createTempDirectory("cms");
        // The tests expect these values back: fresh as the renewed token, the assets as saved
        // content, and the name and entity id in settings.
        Files.writeString(dir.resolve("token.json"), "{\"token\":\"fresh\"}");
        Files.writeString(dir.resolve("assets.json"), "{\"assets\":[" + SLIDE + "]}");
        Files.writeString(dir.resolve("device.json"), "{\"data\":{\"name\":\"Lobby left\",\"entity_id\":{\"_id\":\"ent-9\"}}}");
        Files.createDirectories(dir.resolve("media"));
        // A 16x9 PNG written by ImageIO; the downloaded copy is compared with it byte for byte.
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("media/poster.png").toFile());
        cms = new CmsStandIn(dir, 0);
    }

    @AfterClass
    public static void stopCms() {
        cms.stop();
    }

    static SharedPreferences settings() {
        // The player reads apiToken from these settings and writes name and entityId to them.
        return app().getSharedPreferences("mysettings", 0);
    }

    @Test
    public void startFetchesTheAssetsAndDeviceDataDownloadsTheMediaAndPlaysSlide0() throws Exception {
        settings().edit().putString("apiToken", "fresh").commit();
        Velsarex player = startPlayer(cms.baseUrl());
        // Both conditions are awaited, since playback alone does not show that the device data has
        // been saved.
        await("slide 0 started", () -> player.globalContent != null && "ent-9".equals(settings().getString("entityId", null)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        String content = app().getSharedPreferences("Velsarex", 0).getString("content", null);
        // The saved content wraps the fetched assets as playContent.slides with {cms} resolved.
        // Both sides go through JSONObject, so spacing does not matter.
        assertEquals(new JSONObject("{\"playContent\":{\"slides\":[" + SLIDE.replace("{cms}", cms.baseUrl()) + "]}}").toString(), new JSONObject(content).toString());
        // The media is saved under files/Velsarex with the last part of its URL as the file name.
        File poster = new File(app().getFilesDir(), "Velsarex/poster.png");
        assertArrayEquals(Files.readAllBytes(dir.resolve("media/poster.png")), Files.readAllBytes(poster.toPath()));
        assertEquals(poster.getPath(), player.fileNameIsPlaying.get(0));
        assertEquals("Lobby left", settings().getString("name", null));
    }

    @Test
    public void newAssetsPlayOnlyOnceTheirMediaDownloadHasEnded() throws Exception {
        Velsarex player = startPlayer(JobTestKit.NO_SERVER);
        // a media host that takes the request and never answers, until it closes
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With backlog 1, the system accepts the connection while nothing reads from it, so
            // the download hangs.
            player.saveAsset(new JSONArray("[" + SLIDE.replace("{cms}", "http://127.0.0.1:" + host.getLocalPort()) + "]"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // After 1.1 s of looper time nothing plays, because the media download has not ended.
            assertNull(player.globalContent);
        }
        // Leaving the try block closes the socket, so the download fails and the slide then plays
        // anyway.
        await("slide 0 played once the download failed", () -> player.globalContent != null);
    }

    @Test
    public void refusedTokenIsRenewedAndTheAssetsAskedForAgainWithIt() throws Exception {
        settings().edit().putString("apiToken", "stale").commit();
        // posts() holds every POST since the class started, so the earlier tests' calls are left
        // out.
        int before = cms.posts().size();
        startPlayer(cms.baseUrl());
        // Each asset call becomes its Authorization header followed by its response status, for
        // example Bearer stale 401.
        Callable<List<String>> assetCalls = () -> cms.posts().subList(before, cms.posts().size()).stream()
                .filter(post -> post.path.startsWith("/api/v3/screens/assets/"))
                .map(post -> post.authorization + " " + post.status).collect(Collectors.toList());
        await("assets asked twice", () -> assetCalls.call().size() == 2);
        await("content saved", () -> app().getSharedPreferences("Velsarex", 0).getString("content", null) != null);
        assertEquals("fresh", settings().getString("apiToken", null));
        // The first asset call used the stale token and was refused. The second, made after
        // renewal, used fresh and got 200.
        assertEquals(List.of("Bearer stale 401", "Bearer fresh 200"), assetCalls.call());
    }
}
