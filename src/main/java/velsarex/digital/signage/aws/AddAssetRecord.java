/*
 * Records one playback event as an item in a DynamoDB table, running off the main thread as an
 * AsyncTask. The constructor captures every field. exec chooses the table from the OTT flag and
 * the server name, and it writes only when the renderer supplies a credential provider. Media
 * records carry screen, media and campaign details under a key built from the device's Android ID.
 * OTT records carry composition, start time, entity and a random UUID. A failed media write is
 * saved to the local SQLite "reports" table instead, while a failed OTT write is only logged.
 */
package velsarex.digital.signage.aws;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;

public class AddAssetRecord extends AsyncTask<Document, Void, Void> {
    Velsarex velsarex;
    String screenEntityId;
    String screenEntityName;
    String screenId;
    String screenName;
    String screenLocation;
    String screenGeoLocation;
    String screenTags;
    JSONArray screenGroups;
    JSONObject screenCustomFields;
    String mediaId;
    String mediaName;
    String mediaTags;
    String mediaType;
    long mediaDur;
    String compositionId;
    String compositionName;
    String campaignId;
    String campaignName;
    JSONObject otherData;
    boolean isOTT;
    long playerms;
    String entityId;

    /**
     * exec sets this field before write reads it, so write must not be called without exec.
     */
    String tableName;
    public AddAssetRecord(Velsarex velsarex, String screenEntityId, String screenEntityName, String screenId, String screenName, String screenLocation, String screenGeoLocation, String screenTags, JSONArray screenGroups, String mediaId, String mediaName, String mediaTags, String mediaType, long mediaDur, String compositionId, String compositionName, String campaignId, String campaignName, JSONObject otherData, JSONObject screenCustomFields, boolean isOTT, long playerms, String entityId){
        this.velsarex = velsarex;
        this.screenEntityId = screenEntityId;
        this.screenEntityName = screenEntityName;
        this.screenId = screenId;
        this.screenName = screenName;
        this.screenLocation = screenLocation;
        this.screenGeoLocation = screenGeoLocation;
        this.screenTags = screenTags;
        this.screenGroups = screenGroups;
        this.screenCustomFields = screenCustomFields;
        this.mediaId = mediaId;
        this.mediaName = mediaName;
        this.mediaTags = mediaTags;
        this.mediaType = mediaType;
        this.mediaDur = mediaDur;
        this.compositionId = compositionId;
        this.compositionName = compositionName;
        this.campaignId = campaignId;
        this.campaignName = campaignName;
        this.otherData = otherData;
        this.isOTT = isOTT;
        this.playerms = playerms;
        this.entityId = entityId;
    }

    @Override
    protected Void doInBackground(Document... params) {
        exec();
        return null;
    }

    private void exec() {
        // When the provider is null, nothing is written or stored locally, and no error is logged.
        CognitoCachingCredentialsProvider credentialsProvider = velsarex.getCredentialProvider();
        // For example, a server name of "prod" gives "ott-reports-prod" or "media-reports-prod".
        if (isOTT)
           tableName = "ott-reports-" + velsarex.getServerName();
        else
            tableName = "media-reports-" + velsarex.getServerName();

        if (credentialsProvider != null) {
            write(credentialsProvider);
        }
    }

    private void write(CognitoCachingCredentialsProvider credentialProvider) {
        // Each task builds its own client for the fixed AP_SOUTHEAST_1 region with default client
        // settings.
        AmazonDynamoDBClient dynamoDB = Region.getRegion(Regions.AP_SOUTHEAST_1).createClient(AmazonDynamoDBClient.class, credentialProvider, new ClientConfiguration());
        // The date uses the device's default locale and time zone. The same string goes to
        // DynamoDB and, on failure, to SQLite.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String date = sdf.format(new Date());

        Document data = new Document();
        if (!isOTT) {
            data.put("screenEntityId", screenEntityId);
            data.put("screenEntityName", screenEntityName);
            data.put("screenId", screenId);
            data.put("screenName", screenName);
            data.put("screenLocation", screenLocation);
            data.put("screenGeoLocation", screenGeoLocation);
            // Only tags, groups, custom fields, media tags and otherData are skipped when null.
            // Groups, custom fields and otherData are stored as JSON strings.
            if (screenTags != null)
                data.put("screenTags", screenTags);
            if (screenGroups != null)
                data.put("screenGroups", screenGroups.toString());
            if (screenCustomFields != null)
                data.put("screenCustomFields", screenCustomFields.toString());
            data.put("mediaId", mediaId);
            data.put("mediaName", mediaName);
            if (mediaTags != null)
                data.put("mediaTags", mediaTags);
            data.put("mediaType", mediaType);
            data.put("mediaDuration", mediaDur);
            data.put("campaignId", campaignId);
            data.put("campaignName", campaignName);
            if (otherData != null)
                data.put("otherData", otherData.toString());
        }
        // Composition fields are the only ones shared by both record kinds.
        data.put("compositionId", compositionId);
        data.put("compositionName", compositionName);
        String androidId = Settings.Secure.getString(velsarex.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Media records are keyed as androidId-millis, for example "abc-12345". OTT records
        // instead set mediaType to "OTT" and get a random UUID as their id.
        if (!isOTT )
            data.put("timeStamp", androidId + "-" + System.currentTimeMillis());
        else {
            data.put("mediaType", "OTT");
            data.put("startedms", playerms);
            data.put("entityId", entityId);
            data.put("id", UUID.randomUUID().toString());
        }

        data.put("date", date);

        try {
            // Any exception from loading the table description or putting the item is caught here.
            Table table = Table.loadTable(dynamoDB, tableName);
            table.putItem(data);
            SentryLogcatAdapter.e("Velsarex", "Dynamo data submitted ");
        } catch (Exception e) {
            SentryLogcatAdapter.e("Exception in writing reports to aws ", e.toString());
            // Only media records fall back to local storage.
            if (!isOTT)
                insertReportsToSql(date);
        }
    }

    /**
     * Stores the same media fields locally, but the duration column is named mediaDur. screenTags
     * is put even when null. Any exception is logged and swallowed.
     */
    private void insertReportsToSql(String date) {
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(velsarex);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("screenEntityId", screenEntityId);
            cv.put("screenEntityName", screenEntityName);
            cv.put("screenId", screenId);
            cv.put("screenName", screenName);
            cv.put("screenLocation", screenLocation);
            cv.put("screenGeoLocation", screenGeoLocation);
            cv.put("screenTags", screenTags);
            if (screenGroups != null)
                cv.put("screenGroups", screenGroups.toString());
            if (screenCustomFields != null)
                cv.put("screenCustomFields", screenCustomFields.toString());
            cv.put("mediaId", mediaId);
            cv.put("mediaName", mediaName);
            if (mediaTags != null)
                cv.put("mediaTags", mediaTags);
            cv.put("mediaType", mediaType);
            cv.put("mediaDur", mediaDur);
            cv.put("compositionId", compositionId);
            cv.put("compositionName", compositionName);
            cv.put("campaignId", campaignId);
            cv.put("campaignName", campaignName);
            if (otherData != null)
                cv.put("otherData", otherData.toString());
            // The timestamp here is plain current milliseconds, without the Android ID prefix used
            // for the DynamoDB key.
            cv.put("timeStamp", String.valueOf(System.currentTimeMillis()));
            cv.put("date", date);
            db.insert("reports", null, cv);
            db.close();
        } catch (Exception e) {
            SentryLogcatAdapter.e("Exception in writing reports to sql ", e.toString());
        }
    }
}
