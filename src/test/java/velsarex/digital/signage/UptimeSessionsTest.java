/*
 * Tests the session records the player keeps in SessionDatabaseHelper. Each start opens a session.
 * Ended sessions are put into the AWS uptime table and deleted only once uploaded. An ended
 * session is also posted to the CMS sessions path, or kept in preferences until it can be. The AWS
 * and CMS servers start once for the class, so their items and posts accumulate across tests;
 * posts are therefore filtered by report_type, and one test uses its own table.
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

import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standins.AwsStandIn;
import standins.CmsStandIn;
import velsarex.digital.signage.reports.SessionDatabaseHelper;
import velsarex.digital.signage.reports.SessionReport;
import velsarex.digital.signage.reports.SessionReporter;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS at both ends: with Conscrypt as first provider, the AWS stand-in's JDK TLS server can fail its handshakes
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UptimeSessionsTest {
    static AwsStandIn aws;
    static CmsStandIn cms;

    @BeforeClass
    public static void startStandIns() throws Exception {
        aws = JobTestKit.startAws();
        cms = new CmsStandIn(Files.createTempDirectory("cms"), 0);
    }

    @AfterClass
    public static void stopStandIns() {
        aws.stop();
        cms.stop();
    }

    /**
     * Returns a query rather than a list, so each await call sees the posts made so far. Only
     * posts to the sessions path with the given report_type are counted.
     */
    static Callable<List<CmsStandIn.Post>> sessionPosts(String reportType) {
        return () -> cms.posts().stream().filter(post -> post.path.equals("/api/v3/screens/sessions/") && reportType.equals(post.fields.get("report_type")))
                .collect(Collectors.toList());
    }

    @Test
    public void eachStartIsASessionAndTheEndedOnesArePutIntoDynamo() throws Exception {
        // The table is created inside the test; the refusal test creates and writes to a
        // differently named table.
        aws.createTable("uptime-reports-prod");
        // The first start's session has ended by the time the second start's session is current,
        // and only the ended one is uploaded.
        String earlier = startPlayer(cms).sessionManager.getCurrentSession().getSessionId();
        Velsarex player = startPlayer(cms);
        String latest = player.sessionManager.getCurrentSession().getSessionId();
        // Looper time jumps by FIRST_REPORT_DELAY, so the first report run is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Velsarex.FIRST_REPORT_DELAY));

        SessionDatabaseHelper db = new SessionDatabaseHelper(app());
        // After the upload the database keeps only the current session, so both counts reach 1.
        await("ended session uploaded", () -> aws.items("uptime-reports-prod").size() == 1 && db.getSessionCount(DEVICE_ID) == 1);
        Map<String, String> item = aws.items("uptime-reports-prod").get(0);
        assertEquals(earlier, item.get("sessionId"));
        assertEquals(DEVICE_ID, item.get("deviceId"));
        assertEquals(latest, db.getLatestSession(DEVICE_ID).getSessionId());
    }

    @Test
    public void aSessionDynamoRefusesStaysStoredAndOnlyTheUploadedOnesAreDeleted() throws Exception {
        // With serverName set to refused, the asserts find the player writing to
        // uptime-reports-refused.
        app().getSharedPreferences("mysettings", 0).edit().putString("serverName", "refused").commit();
        aws.createTable("uptime-reports-refused");
        SessionDatabaseHelper db = new SessionDatabaseHelper(app());
        // Two stored sessions, older first; their ids are set by hand so the asserts can name
        // them.
        for (String id : new String[]{"older", "newer"}) {
            SessionReport session = new SessionReport(DEVICE_ID);
            session.setSessionId(id);
            db.insertSession(session);
        }
        String latest = startPlayer(NO_SERVER).sessionManager.getCurrentSession().getSessionId();
        // One put is refused; the asserts show that older was uploaded and newer was kept.
        aws.refusePuts(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Velsarex.FIRST_REPORT_DELAY));

        await("uploaded session deleted", () -> aws.items("uptime-reports-refused").size() == 1 && db.getSessionCount(DEVICE_ID) == 2);
        assertEquals("older", aws.items("uptime-reports-refused").get(0).get("sessionId"));
        // getAllSessions lists the newest first: the current session, then the kept newer one.
        assertEquals(List.of(latest, "newer"), db.getAllSessions(DEVICE_ID).stream().map(SessionReport::getSessionId).collect(Collectors.toList()));
    }

    @Test
    public void anEndedSessionIsNotResumedWhenAskedForLater() throws Exception {
        Velsarex player = startPlayer(NO_SERVER);
        player.sessionManager.forceEndSession();
        SessionDatabaseHelper db = new SessionDatabaseHelper(app());
        // The end timestamp that forceEndSession stored is read back, to compare after the later
        // calls.
        long ended = db.getLatestSession(DEVICE_ID).getEndTimestamp();
        // 5 ms pass, so any new end time would differ from the stored one.
        Thread.sleep(5);
        player.sessionManager.getCurrentSession();
        player.sessionManager.updateCurrentSession();
        // The stored end time is unchanged, so neither getCurrentSession nor updateCurrentSession
        // reopened the ended row.
        assertEquals(ended, db.getLatestSession(DEVICE_ID).getEndTimestamp());
    }

    @Test
    public void sessionStartedBeforeTheClockWasSetBecomesValidDatedBackByItsDuration() throws Exception {
        Velsarex player = startPlayer(NO_SERVER);
        SessionReport session = player.sessionManager.getCurrentSession();
        // A start 60 000 ms after the epoch is marked invalid, and 90 is the duration in seconds,
        // as the 90 000 ms below shows.
        session.setStartTimestamp(60_000L);
        session.setValid(false);
        session.setDuration(90);

        // updateCurrentSession dates the start back to now minus 90 000 ms and marks it valid; for
        // example, a now of 1 000 000 ms gives a start of 910 000 ms. 5 s of slack covers the time
        // between the update and the reading of now.
        player.sessionManager.updateCurrentSession();
        long now = System.currentTimeMillis();
        assertTrue(session.isValid());
        assertTrue(Math.abs(session.getStartTimestamp() - (now - 90_000)) < 5000);
        // The startTime text is reformatted from the new timestamp.
        assertEquals(session.formatTimestamp(session.getStartTimestamp()), session.getStartTime());
        SessionReport stored = new SessionDatabaseHelper(app()).getLatestSession(DEVICE_ID);
        // The stored row has the same end time and duration, so the update was written.
        assertEquals(session.getEndTime(), stored.getEndTime());
        assertEquals(90, stored.getDuration());
    }

    @Test
    public void sessionEndsWithThePlayerAndIsStoredAndReportedOrKeptUntilTheServerTakesIt() throws Exception {
        Velsarex player = startPlayer(cms);
        SessionReport session = player.sessionManager.getCurrentSession();
        // Dating the start 30 s back makes the reported duration 30.
        session.setStartTimestamp(System.currentTimeMillis() - 30_000);
        // softReset ends the player's session, which is then posted with report_type
        // session_complete.
        player.reset("softReset");
        shadowOf(Looper.getMainLooper()).idle();
        await("session report", () -> sessionPosts("session_complete").call().size() == 1);
        CmsStandIn.Post report = sessionPosts("session_complete").call().get(0);
        assertEquals(DEVICE_ID, report.fields.get("device_id"));
        JSONObject reported = new JSONObject(report.fields.get("session_report"));
        assertEquals(session.getSessionId(), reported.getString("sessionId"));
        assertEquals(30, reported.getLong("duration"));
        List<SessionReport> rows = new SessionDatabaseHelper(app()).getAllSessions(DEVICE_ID);
        // Rows come newest first: 0 for the session opened after the reset, then 30.
        assertEquals("the new start's session, then the ended one", List.of(0L, 30L), rows.stream().map(SessionReport::getDuration).collect(Collectors.toList()));

        SessionReporter reporter = new SessionReporter(app(), player);
        // Pointed at NO_SERVER, the send fails and the report is kept under pending_reports in
        // SessionReporterPrefs.
        reporter.setReportUrl(NO_SERVER + "/api/v3/screens/sessions/");
        SessionReport unsent = new SessionReport("device-2");
        reporter.sendSessionReport(unsent);
        await("report kept", () -> app().getSharedPreferences("SessionReporterPrefs", 0).getString("pending_reports", "").contains(unsent.getSessionId()));
        // Once the URL is changed, the kept report goes out with report_type pending_reports, and
        // the kept list empties to [].
        reporter.setReportUrl(cms.baseUrl() + "/api/v3/screens/sessions/");
        await("kept report sent", () -> sessionPosts("pending_reports").call().size() == 1
                && "[]".equals(app().getSharedPreferences("SessionReporterPrefs", 0).getString("pending_reports", "")));
        JSONArray sent = new JSONArray(sessionPosts("pending_reports").call().get(0).fields.get("pending_reports"));
        assertEquals(unsent.getSessionId(), sent.getJSONObject(0).getString("sessionId"));
    }

    @Test
    public void latestSessionIsTheNewestAndOldOnesAreDeletedDownToN() {
        // Four sessions for dev-a in insert order and one for dev-b, which the delete must not
        // touch.
        SessionDatabaseHelper db = new SessionDatabaseHelper(app());
        for (String id : new String[]{"s1", "s2", "s3", "s4"}) {
            SessionReport session = new SessionReport("dev-a");
            session.setSessionId(id);
            db.insertSession(session);
        }
        SessionReport other = new SessionReport("dev-b");
        other.setSessionId("b1");
        db.insertSession(other);

        assertEquals("s4", db.getLatestSession("dev-a").getSessionId());
        // Keeping 2 of dev-a's 4 sessions deletes 2, the oldest ones, s1 and s2.
        assertEquals(2, db.deleteOldSessions("dev-a", 2));
        assertEquals(List.of("s4", "s3"), db.getAllSessions("dev-a").stream().map(SessionReport::getSessionId).collect(Collectors.toList()));
        assertEquals(1, db.getSessionCount("dev-b"));
    }
}
