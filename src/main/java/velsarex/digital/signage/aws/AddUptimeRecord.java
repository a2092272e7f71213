/*
 * Writes one uptime record for this device to the DynamoDB table "upTime". exec first registers
 * the user pool ID token as a login on the Cognito credentials provider and refreshes it. It then
 * calls write, which builds the item from the current time, time zone, agent time and device UUID
 * and puts it. Any failure is caught and logged, and the record is not retried.
 */
package velsarex.digital.signage.aws;

import android.os.AsyncTask;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import velsarex.digital.signage.Velsarex;

public class AddUptimeRecord extends AsyncTask<Document, Void, Void> {
    Velsarex velsarex = null;
    CognitoCachingCredentialsProvider credentialsProvider;
    CognitoUserSession userSession;
    int agentTime;
    String device_uuid;

    public AddUptimeRecord(Velsarex velsarex, CognitoCachingCredentialsProvider credentialsProvider, CognitoUserSession userSession, int agentTime, String device_uuid){
        this.velsarex = velsarex;
        this.credentialsProvider = credentialsProvider;
        this.userSession = userSession;
        this.agentTime = agentTime;
        this.device_uuid = device_uuid;
    }
    @Override
    protected Void doInBackground(Document... params) {
        exec();
        return null;
    }

    private void exec(){
        try {
            Map<String, String> logins = new HashMap<>();
            // The key names the Cognito user pool provider and maps to the session's ID token JWT;
            // refresh then obtains AWS credentials for it, which write uses. A null session or
            // token throws here and is caught below, so nothing is written.
            logins.put("cognito-idp.ap-southeast-1.amazonaws.com/YOUR_USER_POOL_ID",
                    userSession.getIdToken().getJWTToken());
            credentialsProvider.setLogins(logins);
            credentialsProvider.refresh();

            write();
        }catch (Exception e){
            SentryLogcatAdapter.e("Exception to send ", e.toString());
        }
    }

    private void write(){
        AmazonDynamoDBClient ddbClient = Region.getRegion(Regions.AP_SOUTHEAST_1).createClient(
                AmazonDynamoDBClient.class,
                credentialsProvider,
                new ClientConfiguration()
        );

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String currentDateTime = dateFormat.format(new Date());
        String timeZone = TimeZone.getDefault().getID();

        Document item = new Document();
        item.put("displayName", "acme bar");
        item.put("entityId", "acme");
        item.put("timeZone", timeZone);
        // timeStamp holds raw milliseconds, while date is formatted in the default zone; the
        // timeZone ID stored with it says which zone that is.
        item.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        item.put("date", currentDateTime);
        item.put("agentTime", agentTime);
        item.put("deviceUUID", device_uuid);

        Table table = null;
        String tableName = "upTime";
        // Loading and putting share one try, so a failure at either step logs the error and the
        // record is dropped.
        try {
            table = Table.loadTable(ddbClient, tableName);
            table.putItem(item);
            SentryLogcatAdapter.e("Velsarex", "send uptime record successfully");
        }catch (Exception e){
            SentryLogcatAdapter.e("Exc ", e.toString());
        }
    }
}
