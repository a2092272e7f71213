package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.NO_SERVER;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.startPlayer;
import static velsarex.digital.signage.JobTestKit.storeContent;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standins.AwsStandIn;
import standins.CmsStandIn;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS at both ends: with Conscrypt as first provider, the AWS stand-in's JDK TLS server can fail its handshakes
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OttTokenTest {
    static final String DASH = "http://127.0.0.1:9/ott/movie.mpd";
    static CmsStandIn tokenServer;
    static AwsStandIn aws;

    @BeforeClass
    public static void startStandIns() throws Exception {
        Path dir = Files.createTempDirectory("ott");
        Files.writeString(dir.resolve("ott-token.json"), "{\"responseData\":{\"token\":\"licence-token-1\"}}");
        tokenServer = new CmsStandIn(dir, 3000);
        aws = JobTestKit.startAws();
        aws.createTable("ott-reports-prod");
    }

    @AfterClass
    public static void stopStandIns() {
        tokenServer.stop();
        aws.stop();
    }

    @Test
    public void ottItemAsksTheTokenServerThenPlaysTheDashStreamAndReportsIt() throws Exception {
        storeContent("{\"playContent\":{\"slides\":[{\"sync\":false,\"zones\":[{\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"z-index\":1,\"animation\":false,"
                + "\"sync\":false,\"duration\":0,\"content\":[{\"type\":\"ott\",\"url\":\"" + DASH + "\",\"id\":\"o1\",\"name\":\"Movie\",\"duration\":60000,"
                + "\"maintain_aspect_ratio\":true,\"jwt\":\"jwt-7\",\"kid\":\"kid-7\",\"entity_id\":\"vid-7\"}]}]}]}}");
        Velsarex player = startPlayer(NO_SERVER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        await("token asked for", () -> tokenServer.requests().contains("GET /?pid=jwt-7&uuid=kid-7 -> 200"));
        await("stream handed to the player", () -> player.playingVideo.get(0));
        assertSame(player.dynamiVideoPlayer.get(0), player.dynamiVideoView.get(0).getPlayer());
        assertEquals(DASH, player.dynamiVideoPlayer.get(0).getCurrentMediaItem().localConfiguration.uri.toString());

        await("OTT play report", () -> aws.items("ott-reports-prod").size() == 1);
        Map<String, String> report = aws.items("ott-reports-prod").get(0);
        assertEquals(List.of("OTT", "vid-7"), List.of(report.get("mediaType"), report.get("entityId")));
    }
}
