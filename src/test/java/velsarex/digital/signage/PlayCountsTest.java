/*
 * Tests the play counts kept as a JSON array under "contentArray" in the "Velsarex" preferences.
 * InsertReports adds each play to that array. SendDbData, which the player also runs after
 * FIRST_REPORT_DELAY, posts the array to /api/v3/reports/ and removes the key only after an upload
 * succeeds. One CmsStandIn server records the posts for the whole class.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.DEVICE_ID;
import static velsarex.digital.signage.JobTestKit.NO_SERVER;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.startPlayer;

import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.CmsStandIn;
import velsarex.digital.signage.reports.InsertReports;
import velsarex.digital.signage.reports.SendDbData;

@RunWith(RobolectricTestRunner.class)
public class PlayCountsTest {
    /**
     * One entry of asset id, play count and summed duration. The first test expects it to arrive
     * unchanged as the "assets" field.
     */
    static final String COUNTS = "[{\"asset_id\":\"a1\",\"count\":3,\"asset_dur\":30}]";
    static CmsStandIn cms;

    @BeforeClass
    public static void startCms() throws Exception {
        cms = new CmsStandIn(Files.createTempDirectory("cms"), 0);
    }

    @AfterClass
    public static void stopCms() {
        cms.stop();
    }

    static SharedPreferences counts() {
        return app().getSharedPreferences("Velsarex", 0);
    }

    @Test
    public void playerUploadsTheCountsAndClearsThemWhenTheServerTakesThem() throws Exception {
        counts().edit().putString("contentArray", COUNTS).commit();
        startPlayer(cms);
        // Advances the main looper by FIRST_REPORT_DELAY so the first scheduled upload runs
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Velsarex.FIRST_REPORT_DELAY));
        Callable<List<CmsStandIn.Post>> uploads = () -> cms.posts().stream().filter(post -> post.path.equals("/api/v3/reports/")).collect(Collectors.toList());
        // Both conditions are checked in one wait because clearing the key follows the post.
        await("counts uploaded and cleared", () -> !counts().contains("contentArray") && uploads.call().size() == 1);
        CmsStandIn.Post upload = uploads.call().get(0);
        assertEquals(COUNTS, upload.fields.get("assets"));
        assertEquals(DEVICE_ID, upload.fields.get("device_id"));
        // agent_time is only required to be a non-negative integer.
        assertTrue(Integer.parseInt(upload.fields.get("agent_time")) >= 0);
    }

    @Test
    public void countsStayWhenTheUploadFails() throws Exception {
        counts().edit().putString("contentArray", COUNTS).commit();
        Velsarex player = Robolectric.buildActivity(Velsarex.class).get();
        // NO_SERVER makes the upload fail. get waits up to 20 s for the task, and idle() runs any
        // follow-up on the main thread before the stored counts are checked.
        new SendDbData(COUNTS, "dev-1", NO_SERVER + "/api/v3/reports/", player, 5).execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(COUNTS, counts().getString("contentArray", null));
    }

    @Test
    public void playsOfAnAssetAreCountedAndTheirSecondsSummed() throws Exception {
        Velsarex player = Robolectric.buildActivity(Velsarex.class).get();
        // Each row holds an asset, a play length in ms, and the expected summary afterwards. 2000
        // ms adds 2 s and 1500 ms adds 1 s, so whole seconds are kept. After a1's second play
        // (3000 ms) it shows 2 plays and 2 + 3 = 5 s, moved to the end of the array.
        Object[][] plays = {{"a1", 2000, "[a1 1 2]"}, {"b2", 1500, "[a1 1 2, b2 1 1]"}, {"a1", 3000, "[b2 1 1, a1 2 5]"}};
        for (Object[] play : plays) {
            new InsertReports(player, app()).insert((String) play[0], (Integer) play[1], "name", "path", "start", "end");
            await("counts " + play[2], () -> play[2].equals(summary(counts().getString("contentArray", "[]"))));
        }
        // plays that end together (several zones) are all counted
        for (int i = 0; i < 10; i++) {
            // Even i plays c3 and odd i plays a1, five times each at 1 s. Starting from a1 2 5,
            // the expected totals are c3 5 5 and a1 7 10, so none of the close-together plays may
            // be lost.
            new InsertReports(player, app()).insert(i % 2 == 0 ? "c3" : "a1", 1000, "name", "path", "start", "end");
        }
        await("plays at once", () -> "[b2 1 1, c3 5 5, a1 7 10]".equals(summary(counts().getString("contentArray", "[]"))));
    }

    /**
     * Renders the array as "id count seconds" entries in stored order, so the expected strings
     * also check the order.
     */
    static String summary(String counts) throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray array = new JSONArray(counts);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            s.append(i == 0 ? "" : ", ").append(entry.getString("asset_id")).append(' ').append(entry.getInt("count")).append(' ').append(entry.getLong("asset_dur"));
        }
        return "[" + s + "]";
    }
}
