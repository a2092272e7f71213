/*
 * Tests that an "ott" item first asks a token server for a licence token and then hands its DASH
 * address to the zone's Media3 player. It also checks that each turn of the item writes a play
 * report to an AWS table, and that ad breaks run between turns. Both servers are started once for
 * the class and shared by all three tests, so each test reads back only the reports carrying its
 * own entity id. The stream address is never ready, so playback states are pushed straight into
 * the player's listener set. The token file is rewritten in one test and restored in a finally
 * block.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.wav;
import static velsarex.digital.signage.JobTestKit.zone;

import android.os.Looper;
import android.os.Message;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import standins.AwsStandIn;
import standins.CmsStandIn;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS at both ends: with Conscrypt as first provider, the AWS stand-in's JDK TLS server can fail its handshakes
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OttTokenTest {
    /**
     * The address every OTT item carries; the first test checks that the player's current media
     * item has exactly this URI.
     */
    static final String DASH = "http://127.0.0.1:9/ott/movie.mpd";
    /**
     * Body of a good token reply. The last test swaps it for HTML and writes it back afterwards,
     * so the other tests still get a token.
     */
    static final String TOKEN = "{\"responseData\":{\"token\":\"licence-token-1\"}}";
    /**
     * Folder the token server is built on; its ott-token.json is the file the tests rewrite to
     * change the reply.
     */
    static Path dir;
    static CmsStandIn tokenServer;
    static AwsStandIn aws;

    @BeforeClass
    public static void startStandIns() throws Exception {
        dir = Files.createTempDirectory("ott");
        Files.writeString(dir.resolve("ott-token.json"), TOKEN);
        tokenServer = new CmsStandIn(dir, 3000);
        aws = JobTestKit.startAws();
        // The table must exist before any player writes a report to it. reports() reads it back.
        aws.createTable("ott-reports-prod");
    }

    @AfterClass
    public static void stopStandIns() {
        tokenServer.stop();
        aws.stop();
    }

    /**
     * jwt-7 and kid-7 are sent as pid and uuid in the token request, which the first test waits
     * for. extra is spliced inside the JSON object, so it must be empty or begin with a comma.
     */
    static String ott(String entityId, String extra) {
        return item("ott", DASH, ",\"jwt\":\"jwt-7\",\"kid\":\"kid-7\",\"entity_id\":\"" + entityId + "\"" + extra);
    }

    /**
     * The table outlives each test, so rows are filtered by entity id. For example, the second
     * test sees only the vid-8 rows.
     */
    static List<Map<String, String>> reports(String entityId) {
        return aws.items("ott-reports-prod").stream().filter(report -> entityId.equals(report.get("entityId"))).collect(Collectors.toList());
    }

    @Test
    public void ottItemAsksTheTokenServerThenPlaysTheDashStreamFromTheSavedPositionAndReportsIt() throws Exception {
        // A saved position of 60000 ms, stamped with today's day-of-week value. The first report's
        // startedms of "60000" shows the first turn resumes from it.
        app().getSharedPreferences("mysettings", 0).edit().putLong("last_played_position", 60000)
                .putInt("date", Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).commit();
        String ad = item("image", "http://cms/ad.png", "");
        // A mute item with one image ad, due 1000 ms into the turn and shown for 300 ms.
        Velsarex player = start(slide(zone(ott("vid-7", ",\"mute\":true,\"ads\":{\"content\":[" + ad + "]},\"ads_interval\":1000,\"ads_duration\":300"))));

        await("token asked for", () -> tokenServer.requests().contains("GET /?pid=jwt-7&uuid=kid-7 -> 200"));
        await("stream handed to the player", () -> player.playingVideo.get(0));
        // The zone's view must be showing this same player instance, not another one.
        assertSame(player.dynamicVideoPlayer.get(0), player.dynamicVideoView.get(0).getPlayer());
        assertEquals(DASH, player.dynamicVideoPlayer.get(0).getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("a mute item plays silent", 0f, player.dynamicVideoPlayer.get(0).getVolume(), 0f);

        // Exactly one report after the first turn.
        await("OTT play report", () -> reports("vid-7").size() == 1);
        Map<String, String> report = reports("vid-7").get(0);
        assertEquals(List.of("OTT", "60000"), List.of(report.get("mediaType"), report.get("startedms")));

        // the item ends (this unreachable stream is never ready: its listener is told) before its ad break is due
        ListenerSet<Player.Listener> listeners = ReflectionHelpers.getField(player.dynamicVideoPlayer.get(0), "listeners");
        // READY then ENDED ends the turn before the 1000 ms ad interval has passed.
        listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlayerStateChanged(true, Player.STATE_READY));
        listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlayerStateChanged(true, Player.STATE_ENDED));
        // its next turn starts from the beginning, and the ended turn's ad break does not come
        await("the next turn's report", () -> reports("vid-7").size() == 2);
        // The second turn reports 0, so the saved 60000 is not reused once the item has played to
        // its end.
        assertEquals("0", reports("vid-7").get(1).get("startedms"));
        // Running the looper for the full ad interval still leaves the ott item first in the zone,
        // which shows the ended turn's ad timer was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("ott", player.dynamicContent.get(0).getJSONObject(0).getString("type"));
    }

    @Test
    public void adBreakOfAnImageOrAVideoGoesBackToTheOttItem() throws Exception {
        // One 8×8 image ad and one 300 ms audio file used as the video ad.
        png("ad.png", 8, 8);
        wav("ad.wav", 300);
        // item() writes a 60000 ms duration; the replace shortens the image ad to 300 ms to match
        // ads_duration. The loop runs the same checks once per kind of ad.
        for (String ad : new String[]{item("image", "http://cms/ad.png", "").replace("60000", "300"), item("video", "http://cms/ad.wav", "")}) {
            Velsarex player = start(slide(zone(ott("vid-8", ",\"ads\":{\"content\":[" + ad + "]},\"ads_interval\":1000,\"ads_duration\":300"))));
            await("the OTT item's turn", () -> player.playingVideo.get(0));
            // this unreachable stream is never ready: tell OttView's listener it is, twice, as after a rebuffer
            ListenerSet<Player.Listener> listeners = ReflectionHelpers.getField(player.dynamicVideoPlayer.get(0), "listeners");
            // Two READY events, as after a rebuffer, must not start a second set of timers.
            for (int ready = 0; ready < 2; ready++) {
                listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlayerStateChanged(true, Player.STATE_READY));
            }
            int timers = 0;
            // Walks the main looper's pending messages through the queue's private linked list
            // (mMessages, then next). It counts those aimed at the OTT renderer's two handlers.
            for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                timers += m.getTarget() == player.ottRen.handler || m.getTarget() == player.ottRen.adsHandler ? 1 : 0;
            }
            // Two means one message per handler even after two READY events.
            assertEquals("one position saver and one ad timer", 2, timers);
            // After the 1000 ms interval the zone's first item is the ad itself, matched by id.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(new JSONObject(ad).getString("id"), player.dynamicContent.get(0).getJSONObject(0).getString("id"));
            await("back to the OTT item after the ad", () -> player.dynamicContent.get(0).getJSONObject(0).getString("type").equals("ott") && player.playingVideo.get(0));
            // The item carries no mute flag, so the volume stays at 1.
            assertEquals("an item with no mute flag plays with sound", 1f, player.dynamicVideoPlayer.get(0).getVolume(), 0f);
        }
        // The table is shared across both runs of the loop. Each run reports the first turn and
        // the turn after the ad, so 2 × 2 = 4 rows.
        await("each turn of the OTT item reported", () -> reports("vid-8").size() == 4);
    }

    @Test
    public void tokenReplyThatIsNotTheTokenJsonShowsTheNoInternetPicture() throws Exception {
        // An HTML body in place of the token JSON must lead to the no-internet picture rather than
        // playback.
        Files.writeString(dir.resolve("ott-token.json"), "<html>busy</html>");
        try {
            Velsarex player = start(slide(zone(ott("vid-9", ""))));
            await("the no-internet picture", () -> player.noInternetPage.get(0));
        } finally {
            Files.writeString(dir.resolve("ott-token.json"), TOKEN);
        }
    }
}
