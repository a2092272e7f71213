/*
 * Drains stored playback report rows from the local SQLite "reports" table into a per-server
 * DynamoDB table in batches. When the task runs, getSqlReports reads up to 25 rows and turns each
 * into a DynamoDB item keyed in part by the device's Android ID. It sends them in one batch write
 * and, only when every item is accepted, deletes that many local rows and calls itself for the
 * next batch. The count field is shared across these recursive calls and caps one run at 15
 * batches. The Document arguments passed to execute are never read.
 */
package velsarex.digital.signage.aws;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velsarex.digital.signage.Velsarex;

public class AddSqlRecord extends AsyncTask<Document, Void, Void> {
    public static String TAG = "velsarex";
    Velsarex velsarex;
    /**
     * Number of getSqlReports calls made by this task instance. Unlike the local count inside
     * getSqlReports, it is never reset between batches, and it ends the recursion once it reaches
     * 15.
     */
    int count = 0;
    String tableName;

    public AddSqlRecord(Velsarex velsarex, String serverName){
        this.velsarex = velsarex;
        // The table name is derived from the server name; for example, a serverName of "x" targets
        // "media-reports-x".
        this.tableName = "media-reports-" + serverName;
    }
    @Override
    protected Void doInBackground(Document... params) {
        // The Document params are ignored; all data comes from the local database and the Velsarex
        // instance.
        getSqlReports();
        return null;
    }

    private void getSqlReports(){
        // Counts this call; the value is checked after a fully successful write to decide whether
        // another batch is sent.
        count++;
        CognitoCachingCredentialsProvider credentialsProvider = velsarex.getCredentialProvider();

        // Without a credentials provider nothing is read or deleted, so every row stays in SQLite
        // for a later run.
        if(credentialsProvider == null){
            SentryLogcatAdapter.e(TAG, "CognitoCachingCredentialsProvider in null");
            return;
        }

        // A new client is built on every call, including each recursive call, and the region is
        // fixed to ap-southeast-1.
        AmazonDynamoDBClient ddbClient = Region.getRegion(Regions.AP_SOUTHEAST_1).createClient(
                AmazonDynamoDBClient.class,
                credentialsProvider,
                new ClientConfiguration()
        );

        DatabaseHelper databaseHelper = new DatabaseHelper(velsarex);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // Reads all columns with no WHERE or ORDER BY, so rows come in whatever order SQLite
        // returns. The DELETE after a successful write also picks its rows with an unordered
        // subquery.
        Cursor cursor = db.query(
                "reports",   // The table name
                null,             // The columns to return (null selects all)
                null,             // The columns for the WHERE clause
                null,         // The values for the WHERE clause
                null,             // Don't group rows
                null,              // Don't filter by row group
                null               // The sort order
        );

        List<WriteRequest> writeRequests = new ArrayList<>();
        // This local count shadows the field. It counts only the rows queued in this batch and
        // serves both as the 25-row stop and as the LIMIT of the later DELETE.
        int count = 0;  // Keep track of how many writes we've queued up

        // On an empty table moveToFirst is false, writeRequests stays empty, and the "No Data"
        // return below is taken.
        if (cursor.moveToFirst()) {
            do {
                // Counted before the loop test, so the do/while ends after the 25th queued row,
                // the most BatchWriteItem accepts in one call. With 30 rows, the first 25 are sent
                // and the remaining 5 wait for the next call.
                count++;
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String screen_entity_id = cursor.getString(cursor.getColumnIndex("screenEntityId"));
                String screen_entity_name = cursor.getString(cursor.getColumnIndex("screenEntityName"));
                String screen_id = cursor.getString(cursor.getColumnIndex("screenId"));
                String screen_name = cursor.getString(cursor.getColumnIndex("screenName"));
                String screen_location = cursor.getString(cursor.getColumnIndex("screenLocation"));
                String screen_geoLocation = cursor.getString(cursor.getColumnIndex("screenGeoLocation"));
                String screen_tags = cursor.getString(cursor.getColumnIndex("screenTags"));
                String screen_groups = cursor.getString(cursor.getColumnIndex("screenGroups"));
                String screen_customFields = cursor.getString(cursor.getColumnIndex("screenCustomFields"));
                String media_id = cursor.getString(cursor.getColumnIndex("mediaId"));
                String media_name = cursor.getString(cursor.getColumnIndex("mediaName"));
                String media_tags = cursor.getString(cursor.getColumnIndex("mediaTags"));
                String media_type = cursor.getString(cursor.getColumnIndex("mediaType"));
                String media_dur = cursor.getString(cursor.getColumnIndex("mediaDur"));
                String composition_id = cursor.getString(cursor.getColumnIndex("compositionId"));
                String composition_name = cursor.getString(cursor.getColumnIndex("compositionName"));
                String campaign_id = cursor.getString(cursor.getColumnIndex("campaignId"));
                String campaign_name = cursor.getString(cursor.getColumnIndex("campaignName"));
                String other_data = cursor.getString(cursor.getColumnIndex("otherData"));
                String timeStamp = cursor.getString(cursor.getColumnIndex("timeStamp"));
                String date = cursor.getString(cursor.getColumnIndex("date"));

                // The entity ID is never sent empty or null. A missing value becomes "-", so the
                // NULL conversion below never applies to it.
                if(screen_entity_id == null || screen_entity_id.isEmpty()){
                    screen_entity_id = "-";
                }

                // Build the DynamoDB item
                @SuppressLint("HardwareIds")
                String androidId = Settings.Secure.getString(velsarex.getContentResolver(), Settings.Secure.ANDROID_ID);
                Map<String, AttributeValue> item = new HashMap<>();
                // The stored timestamp is prefixed with the device ID; Android ID "abc" and
                // timeStamp "123" give "abc-123", so equal timestamps from different devices
                // produce different values.
                item.put("timeStamp", new AttributeValue().withS(androidId + "-" + timeStamp));
                item.put("screenEntityId", new AttributeValue().withS(screen_entity_id));
                item.put("screenEntityName", new AttributeValue().withS(screen_entity_name));
                item.put("screenId", new AttributeValue().withS(screen_id));
                item.put("screenName", new AttributeValue().withS(screen_name));
                item.put("screenLocation", new AttributeValue().withS(screen_location));
                item.put("screenGeoLocation", new AttributeValue().withS(screen_geoLocation));
                // Tags, groups, custom fields, media tags and other data are left out of the item
                // entirely when null, instead of being sent as NULL attributes.
                if (screen_tags != null) item.put("screenTags", new AttributeValue().withS(screen_tags));
                if (screen_groups != null) item.put("screenGroups", new AttributeValue().withS(screen_groups));
                if (screen_customFields != null) item.put("screenCustomFields", new AttributeValue().withS(screen_customFields));
                item.put("mediaId", new AttributeValue().withS(media_id));
                item.put("mediaName", new AttributeValue().withS(media_name));
                if (media_tags != null) item.put("mediaTags", new AttributeValue().withS(media_tags));
                item.put("mediaType", new AttributeValue().withS(media_type));
                item.put("mediaDuration", new AttributeValue().withS(media_dur));
                item.put("compositionId", new AttributeValue().withS(composition_id));
                item.put("compositionName", new AttributeValue().withS(composition_name));
                item.put("campaignId", new AttributeValue().withS(campaign_id));
                item.put("campaignName", new AttributeValue().withS(campaign_name));
                if (other_data != null) item.put("otherData", new AttributeValue().withS(other_data));
                item.put("date", new AttributeValue().withS(date));
                // an empty column is sent as the NULL value: a text value without text is refused
                item.replaceAll((name, value) -> value.getS() == null ? new AttributeValue().withNULL(true) : value);

                // Build a PutRequest for the current item and add it to the batch request
                writeRequests.add(new WriteRequest()
                        .withPutRequest(new PutRequest()
                                .withItem(item)));

            } while (cursor.moveToNext() && count < 25);  // Repeat for all items in cursor, up to the 25-item limit
        }
        // The cursor is closed before the network call, so it is released even when the write
        // fails.
        cursor.close();

        // The database must be closed here because this return happens before the try/finally
        // below.
        if (writeRequests.size() == 0) {
            SentryLogcatAdapter.e(TAG, "No Data to write");
            db.close();
            return;
        } else {
            SentryLogcatAdapter.e(TAG, "Data to write " + writeRequests);
        }

        // Prepare batch write request
        BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
                .withRequestItems(new HashMap<String, List<WriteRequest>>() {{
                    // The batch holds one entry: this per-server table with all queued puts.
                    put(tableName, writeRequests);
                }});

        // AmazonServiceException covers errors returned by DynamoDB, and AmazonClientException
        // covers failures such as no network. Both are only logged and leave every row in SQLite.
        try {
            // Execute the batch write operation
            BatchWriteItemResult result = ddbClient.batchWriteItem(batchWriteItemRequest);

            // Rows are deleted only when the whole batch was processed. If any item comes back
            // unprocessed, no row is deleted and the entire batch is read and sent again on a
            // later run.
            if (result.getUnprocessedItems().isEmpty()) {
                SentryLogcatAdapter.e(TAG, "All items written successfully.");

                // Removes as many rows as were queued (for example 25), chosen by an unordered
                // subquery on id.
                db.execSQL("DELETE FROM reports WHERE id IN (SELECT id FROM reports LIMIT "+ count +");");

                db.close();  // It's a good idea to close the database connection.

                // Recurses while fewer than 15 calls have run: calls 1 to 14 may start another
                // batch and call 15 stops, so one execution sends at most 15 × 25 = 375 rows. An
                // empty table, missing credentials or any failed write also end the chain.
                if(this.count < 15){
                    getSqlReports();
                }

            } else {
                SentryLogcatAdapter.e(TAG, "Some items were not written.");
            }
        } catch (AmazonServiceException ase) {
            SentryLogcatAdapter.e(TAG, "AmazonServiceException: " + ase.getMessage());
        } catch (AmazonClientException ace) {
            SentryLogcatAdapter.e(TAG, "AmazonClientException: " + ace.getMessage());
        } finally {
            // Handles the failure paths; after a success the database is already closed and isOpen
            // returns false.
            if (db.isOpen()) db.close();
        }

    }
}
