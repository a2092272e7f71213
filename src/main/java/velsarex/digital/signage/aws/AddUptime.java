/*
 * Uploads completed device sessions from a local SQLite store to a per-server DynamoDB uptime
 * table, then removes the uploaded ones locally. exec checks and refreshes the Cognito credentials
 * provider before handing off to uploadSessionsToAWS. That method loads this device's sessions,
 * leaves the first one out, builds an item for each with createSessionDocument, puts them one at a
 * time, and passes the successful ones to deleteUploadedSessions. Failures are logged and
 * swallowed, and when the table cannot be used the sessions are dumped to the log instead.
 * uploadSuccess keeps the outcome for callers once the task has finished.
 */
package velsarex.digital.signage.aws;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.reports.SessionDatabaseHelper;
import velsarex.digital.signage.reports.SessionReport;

public class AddUptime extends AsyncTask<Void, Void, Void> {
    private Velsarex velsarex;
    private String tableName;
    private String deviceId;
    private SessionDatabaseHelper databaseHelper;
    /**
     * Becomes true only after at least one session was put; it stays false on every failure path.
     */
    private boolean uploadSuccess = false; // Track upload success
    private static final String TAG = "AddUptime";

    public AddUptime(Velsarex velsarex) {
        this.velsarex = velsarex;
        // Read once at construction. It selects which local sessions are loaded and prefixes each
        // item's timestamp attribute.
        this.deviceId = Settings.Secure.getString(velsarex.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The table name is derived from the server name; for example, server "x" gives
        // "uptime-reports-x".
        this.tableName = "uptime-reports-" + velsarex.getServerName();
        this.databaseHelper = new SessionDatabaseHelper(velsarex);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        exec();
        return null;
    }

    private void exec(){
        try {
            Log.d(TAG, "Starting AddUptime execution");
            CognitoCachingCredentialsProvider credentialsProvider = velsarex.getCredentialProvider();

            // A null provider ends the run with nothing uploaded or deleted.
            if (credentialsProvider != null) {
                Log.d(TAG, "Credential provider obtained successfully");

                // Try to refresh credentials, but don't let it fail the entire process
                try {
                    // A refresh failure is tolerated, because previously cached credentials may
                    // still allow the upload.
                    credentialsProvider.refresh();
                    Log.d(TAG, "Credentials refreshed successfully");
                } catch (Exception refreshException) {
                    SentryLogcatAdapter.w(TAG, "Failed to refresh credentials: " + refreshException.toString());
                    SentryLogcatAdapter.w(TAG, "Refresh exception type: " + refreshException.getClass().getSimpleName());
                }

                // Check if credentials are available
                try {
                    // If getCredentials itself throws, the catch below still calls
                    // uploadSessionsToAWS; any resulting credential problem then shows up there
                    // and is logged.
                    if (credentialsProvider.getCredentials() != null) {
                        Log.d(TAG, "Credentials are available, proceeding with upload");
                        uploadSessionsToAWS(credentialsProvider);
                    } else {
                        SentryLogcatAdapter.e(TAG, "Credentials are null, cannot upload sessions");
                    }
                    
                } catch (Exception e) {
                    SentryLogcatAdapter.e(TAG, "Error checking credentials: " + e.toString());
                    SentryLogcatAdapter.e(TAG, "Credential exception type: " + e.getClass().getSimpleName());
                    
                    // Try to upload anyway
                    uploadSessionsToAWS(credentialsProvider);
                }
            } else {
                SentryLogcatAdapter.e(TAG, "Credential provider is null, cannot upload sessions");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Exception in exec(): " + e.toString());
            SentryLogcatAdapter.e(TAG, "Exception type: " + e.getClass().getSimpleName());
        }
    }

    private void uploadSessionsToAWS(CognitoCachingCredentialsProvider credentialsProvider) {
        try {
            // Get all sessions that should be uploaded
            List<SessionReport> sessions = databaseHelper.getAllSessions(deviceId);

            // An empty list and a single-session list both return without touching the database.
            if (sessions.isEmpty()) {
                Log.d(TAG, "No sessions to upload");
                return;
            }

            // Skip the first session (latest/active session) and only upload completed sessions
            if (sessions.size() <= 1) {
                Log.d(TAG, "Only one session exists (latest), nothing to upload");
                return;
            }

            // Remove the first session (latest) and upload all completed sessions
            sessions.remove(0);
            
            Log.d(TAG, "Uploading " + sessions.size() + " completed sessions to AWS");

            // Create DynamoDB client with proper configuration
            AmazonDynamoDBClient ddbClient = null;
            
            try {
                ddbClient = Region.getRegion(Regions.AP_SOUTHEAST_1).createClient(
                    AmazonDynamoDBClient.class,
                    credentialsProvider,
                    new ClientConfiguration()
                );
            } catch (Exception clientException) {
                SentryLogcatAdapter.e(TAG, "Failed to create DynamoDB client with default config: " + clientException.toString());
                
                // Try with alternative client configuration
                try {
                    // The second attempt sets 30-second connect and socket timeouts and up to 3
                    // retries. If it also fails, the method returns and every session is kept
                    // locally.
                    ClientConfiguration config = new ClientConfiguration();
                    config.setConnectionTimeout(30000);
                    config.setSocketTimeout(30000);
                    config.setMaxErrorRetry(3);
                    
                    ddbClient = Region.getRegion(Regions.AP_SOUTHEAST_1).createClient(
                        AmazonDynamoDBClient.class,
                        credentialsProvider,
                        config
                    );
                    Log.d(TAG, "Successfully created DynamoDB client with alternative config");
                } catch (Exception altClientException) {
                    SentryLogcatAdapter.e(TAG, "Failed to create DynamoDB client with alternative config: " + altClientException.toString());
                    return;
                }
            }

            if (ddbClient == null) {
                SentryLogcatAdapter.e(TAG, "DynamoDB client is null, cannot upload sessions");
                return;
            }

            // Load the table with error handling
            Table table = null;
            try {
                // loadTable contacts DynamoDB to describe the table, so a missing table or a lack
                // of permission fails here, before any put is attempted.
                table = Table.loadTable(ddbClient, tableName);
                Log.d(TAG, "Successfully loaded DynamoDB table: " + tableName);
            } catch (Exception tableException) {
                SentryLogcatAdapter.e(TAG, "Failed to load DynamoDB table '" + tableName + "': " + tableException.toString());
                SentryLogcatAdapter.e(TAG, "Exception type: " + tableException.getClass().getSimpleName());
                
                // Provide helpful guidance about table creation
                if (tableException.toString().contains("TableNotFoundException") || 
                    tableException.toString().contains("ResourceNotFoundException") ||
                    tableException.toString().contains("Table") && tableException.toString().contains("not found")) {
                    
                    // Since && binds tighter than ||, the test matches either exception name, or a
                    // message containing both "Table" and "not found".
                    SentryLogcatAdapter.e(TAG, "Table '" + tableName + "' does not exist in AWS DynamoDB");
                    SentryLogcatAdapter.e(TAG, "Please create the table in AWS DynamoDB with the following name: " + tableName);
                    SentryLogcatAdapter.e(TAG, "Table should have the hash key 'deviceId' and the range key 'sessionId'");
                }
                
                // Log session data for manual verification
                logSessionsForManualVerification(sessions);
                // When the table is unusable the sessions stay in SQLite and are only written to
                // the log.
                return;
            }

            if (table == null) {
                SentryLogcatAdapter.e(TAG, "DynamoDB table is null, cannot upload sessions");
                logSessionsForManualVerification(sessions);
                return;
            }

            // successCount and uploaded grow together, so successCount always equals
            // uploaded.size().
            int successCount = 0;
            List<SessionReport> uploaded = new ArrayList<>();

            // Upload each completed session
            for (SessionReport session : sessions) {
                // Each session is put separately. A failure is logged and that session stays in
                // SQLite for a later run, while the remaining sessions are still attempted.
                try {
                    Document item = createSessionDocument(session);
                    table.putItem(item);
                    uploaded.add(session);
                    successCount++;
                    Log.d(TAG, "Successfully uploaded session: " + session.getSessionId());
                } catch (Exception sessionException) {
                    SentryLogcatAdapter.e(TAG, "Failed to upload session " + session.getSessionId() + ": " + sessionException.toString());
                }
            }

            // If we successfully uploaded sessions, remove them from local database
            if (successCount > 0) {
                // Only sessions whose put succeeded are deleted; for example, with 3 sent and 1
                // failed, 2 are removed locally.
                deleteUploadedSessions(uploaded);
                uploadSuccess = true;
                Log.d(TAG, "Successfully uploaded " + successCount + " sessions to AWS");
            }

        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Exception in uploading sessions to AWS: " + e.toString());
            SentryLogcatAdapter.e(TAG, "Exception type: " + e.getClass().getSimpleName());
            
            // Log session data for manual verification
            try {
                // Re-reads the sessions because the earlier list is out of scope in this catch,
                // and drops the first one again so the log matches what would have been uploaded.
                List<SessionReport> sessions = databaseHelper.getAllSessions(deviceId);
                if (sessions.size() > 1) {
                    sessions.remove(0);
                    logSessionsForManualVerification(sessions);
                }
            } catch (Exception logException) {
                SentryLogcatAdapter.e(TAG, "Failed to log sessions for manual verification: " + logException.toString());
            }
        }
    }

    private Document createSessionDocument(SessionReport session) throws JSONException {
        // The date uses the device's default locale and time zone and the moment of upload, not
        // the session's own times.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String currentDateTime = dateFormat.format(new Date());

        Document item = new Document();
        item.put("deviceId", session.getDeviceId());
        item.put("sessionId", session.getSessionId());
        item.put("startTime", session.getStartTime());
        item.put("endTime", session.getEndTime());
        item.put("duration", session.getDuration());
        item.put("isValid", session.isValid());
        item.put("startTimestamp", session.getStartTimestamp());
        item.put("endTimestamp", session.getEndTimestamp());
        // The timestamp attribute is the device ID plus the current milliseconds; for example, ID
        // "abc" at 123 ms gives "abc-123".
        item.put("timestamp", deviceId + "-" + System.currentTimeMillis());
        item.put("date", currentDateTime);

        // Add upload timestamp for tracking
        item.put("uploadTime", session.formatTimestamp(System.currentTimeMillis()));

        return item;
    }

    private void deleteUploadedSessions(List<SessionReport> sessions) {
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            int deletedCount = 0;

            for (SessionReport session : sessions) {
                // Deletes by session_id alone, without the device ID. deletedCount only counts
                // sessions for which at least one row was removed.
                int deleted = db.delete(
                    "sessions",
                    "session_id = ?",
                    new String[]{session.getSessionId()}
                );
                if (deleted > 0) {
                    deletedCount++;
                }
            }

            db.close();
            Log.d(TAG, "Deleted " + deletedCount + " uploaded sessions from SQLite");

        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Exception deleting uploaded sessions from SQLite: " + e.toString());
        }
    }

    /**
     * Log session data for manual verification in case AWS upload fails
     */
    private void logSessionsForManualVerification(List<SessionReport> sessions) {
        // Uses Log.d only, so this dump goes to Logcat rather than through the Sentry adapter used
        // for errors.
        Log.d(TAG, "=== SESSIONS FOR MANUAL VERIFICATION (AWS Upload Failed) ===");
        Log.d(TAG, "Device ID: " + deviceId);
        Log.d(TAG, "Table Name: " + tableName);
        Log.d(TAG, "Total Sessions: " + sessions.size());
        
        // Log AWS table creation instructions for reference
        Log.d(TAG, "=== AWS TABLE CREATION COMMAND ===");
        // Prints an AWS CLI command for a table with deviceId as hash key and sessionId as range
        // key, the same two attributes createSessionDocument writes.
        Log.d(TAG, "aws dynamodb create-table \\");
        Log.d(TAG, "  --table-name " + tableName + " \\");
        Log.d(TAG, "  --attribute-definitions AttributeName=deviceId,AttributeType=S AttributeName=sessionId,AttributeType=S \\");
        Log.d(TAG, "  --key-schema AttributeName=deviceId,KeyType=HASH AttributeName=sessionId,KeyType=RANGE \\");
        Log.d(TAG, "  --billing-mode PAY_PER_REQUEST \\");
        Log.d(TAG, "  --region ap-southeast-1");
        Log.d(TAG, "=== END AWS TABLE CREATION COMMAND ===");
        
        for (int i = 0; i < sessions.size(); i++) {
            SessionReport session = sessions.get(i);
            Log.d(TAG, "Session " + (i + 1) + ":");
            Log.d(TAG, "  ID: " + session.getSessionId());
            Log.d(TAG, "  Start: " + session.getStartTime());
            Log.d(TAG, "  End: " + session.getEndTime());
            Log.d(TAG, "  Duration: " + session.getDuration() + "s");
            Log.d(TAG, "  Valid: " + session.isValid());
        }
        
        Log.d(TAG, "=== END SESSIONS FOR MANUAL VERIFICATION ===");
    }

    /**
     * Returns true if the upload was successful
     */
    public boolean isUploadSuccess() {
        // Only meaningful after the task has finished; before that it reads false.
        return uploadSuccess;
    }
}
