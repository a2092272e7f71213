/*
 * Tests the report tasks against the AWS service that JobTestKit starts once for the whole class.
 * Campaign play reports go to DynamoDB, or wait in the SQLite reports table while that write
 * fails, until AddSqlRecord sends and deletes them; the uptime record is put directly. Helpers
 * count kept SQLite rows, open report databases, a table's items and the BatchWriteItem calls the
 * service has seen. Each test creates the tables it needs, so a missing table is how a failing
 * write is produced.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoRefreshToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import standins.AwsStandIn;
import velsarex.digital.signage.aws.AddAssetRecord;
import velsarex.digital.signage.aws.AddSqlRecord;
import velsarex.digital.signage.aws.AddUptimeRecord;
import velsarex.digital.signage.aws.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS at both ends: with Conscrypt as first provider, the AWS stand-in's JDK TLS server can fail its handshakes
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CampaignReportsTest {
    static AwsStandIn aws;
    Velsarex player;

    @BeforeClass
    public static void startAws() throws Exception {
        aws = JobTestKit.startAws();
    }

    @AfterClass
    public static void stopAws() {
        aws.stop();
    }

    @Before
    public void player() {
        // the report tasks take the player as their context; the renderers pass the running one
        JobTestKit.setDeviceId();
        player = Robolectric.buildActivity(Velsarex.class).get();
    }

    long sqliteRows() {
        // Try-with-resources closes the database that each count opens, so counting doesn't change
        // what openReportDatabases finds.
        try (SQLiteDatabase db = new DatabaseHelper(player).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "reports");
        }
    }

    static long openReportDatabases() {
        // getActiveDatabases is not public, so it is called by reflection, and only databases
        // whose path ends with sql_database_lite are counted.
        List<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return open.stream().filter(db -> db.getPath().endsWith("sql_database_lite")).count();
    }

    int items(String table) {
        List<Map<String, String>> items = aws.items(table);
        // -1 tells a table that doesn't exist apart from an empty one.
        return items == null ? -1 : items.size();
    }

    long batchWrites() {
        return aws.calls().stream().filter(call -> call.endsWith("BatchWriteItem")).count();
    }

    void reportCampaignImage(String location) throws Exception {
        new AddAssetRecord(player, "ent-1", "Acme", "scr-1", "Lobby", location, "1.3,103.8", "[\"a\"]", new JSONArray("[\"g1\"]"), "med-1", "Sale",
                "[]", "image", 10, "comp-1", "Main", "camp-1", "Summer", new JSONObject(), new JSONObject(), false, 0, "").execute();
    }

    @Test
    public void campaignReportWaitsInSqliteWhileDynamoFailsAndIsSentLater() throws Exception {
        // No reports table exists yet, so the DynamoDB write fails and the report is kept in
        // SQLite; the null result shows the table is still absent.
        reportCampaignImage(null);
        await("report kept in SQLite", () -> sqliteRows() == 1);
        assertNull(aws.items("media-reports-prod"));

        aws.createTable("media-reports-prod");
        // With the table created, a report with location Hall goes straight to DynamoDB and leaves
        // the one kept row in SQLite.
        reportCampaignImage("Hall");
        await("report put into DynamoDB", () -> items("media-reports-prod") == 1);
        long openBefore = openReportDatabases();
        // get waits up to 20 seconds for the task, so its results can be checked at once: two
        // items, the kept row deleted, and no report database left open by it.
        new AddSqlRecord(player, player.getServerName()).execute().get(20, TimeUnit.SECONDS);
        assertEquals("kept report sent and removed", List.of(2, 0L), List.of(items("media-reports-prod"), sqliteRows()));
        assertEquals("databases left open", openBefore, openReportDatabases());
        // The second item is the report sent from SQLite, which was made with a null location, so
        // it carries no screenLocation.
        assertNull(aws.items("media-reports-prod").get(1).get("screenLocation"));
        for (Map<String, String> item : aws.items("media-reports-prod")) {
            assertEquals("med-1", item.get("mediaId"));
            assertEquals("camp-1", item.get("campaignId"));
            assertTrue(item.get("timeStamp").startsWith(JobTestKit.DEVICE_ID + "-"));
        }
    }

    @Test
    public void keptReportsAreSentInBatchesOf25UntilNoneAreLeft() throws Exception {
        // With serverName batch, reports go to media-reports-batch, so the table name follows the
        // server name.
        app().getSharedPreferences("mysettings", 0).edit().putString("serverName", "batch").commit();
        aws.createTable("media-reports-batch");
        SQLiteDatabase db = new DatabaseHelper(player).getWritableDatabase();
        // Writes 30 rows straight to the reports table, each text column set to its name plus the
        // row number and each with its own timeStamp.
        for (int i = 0; i < 30; i++) {
            ContentValues row = new ContentValues();
            for (String column : new String[]{"screenEntityId", "screenEntityName", "screenId", "screenName", "screenLocation", "screenGeoLocation", "mediaId",
                    "mediaName", "mediaType", "compositionId", "compositionName", "campaignId", "campaignName", "date"}) {
                row.put(column, column + i);
            }
            row.put("mediaDur", 5);
            row.put("timeStamp", String.valueOf(i));
            db.insert("reports", null, row);
        }
        db.close();

        // Only BatchWriteItem calls made after this point are counted.
        long batchesBefore = batchWrites();
        new AddSqlRecord(player, player.getServerName()).execute();
        await("all 30 sent", () -> items("media-reports-batch") == 30 && sqliteRows() == 0);
        // 30 rows in batches of 25 take two calls, one of 25 and one of 5.
        assertEquals(2, batchWrites() - batchesBefore);
    }

    @Test
    public void uptimeRecordIsPutWithTheAgentTime() throws Exception {
        aws.createTable("upTime");
        CognitoUserSession session = new CognitoUserSession(new CognitoIdToken("id-token"), new CognitoAccessToken("access-token"), new CognitoRefreshToken("refresh"));
        new AddUptimeRecord(player, player.getCredentialProvider(), session, 42, "device-7").execute();
        await("uptime record", () -> items("upTime") == 1);
        // The agent time 42 is stored as the string "42", and device-7 is stored as deviceUUID.
        assertEquals("42", aws.items("upTime").get(0).get("agentTime"));
        assertEquals("device-7", aws.items("upTime").get(0).get("deviceUUID"));
    }
}
