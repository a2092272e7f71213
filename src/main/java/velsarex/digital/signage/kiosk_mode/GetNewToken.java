/*
 * Requests a fresh API token for one device on a background thread and stores it in the app's
 * "mysettings" preferences under "apiToken". getData connects to the address made by joining url
 * and deviceId, parses the body, saves the token and then calls checkMem on the Velsarex instance.
 */
package velsarex.digital.signage.kiosk_mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.utils.HttpClient;

public class GetNewToken extends AsyncTask<String, Void, String> {
    String url,deviceId,TAG="velsarex";
    Velsarex velsarex;
    public GetNewToken(String url, String deviceId, Velsarex velsarex) {
        this.url=url;
        this.deviceId=deviceId;
        this.velsarex=velsarex;
    }

    @Override
    protected String doInBackground(String... uri) {
            getData();
        return "sResponse";
    }

    private void getData() {
        try {

            HttpClient httpClient = new HttpClient(url + deviceId);
            // The status returned here is not checked, so the body is parsed whatever the reply
            // code was.
            httpClient.connectForGetData();
                            try {
                                String response = httpClient.getResponse();
                                // A body without a "token" field throws before anything is
                                // written, so the old token stays and checkMem is not called.
                                JSONObject jsonRes = new JSONObject(response);
                                SharedPreferences prefs = velsarex.getSharedPreferences("mysettings",Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefEditor = prefs.edit();
                                prefEditor.putString("apiToken",jsonRes.getString("token"));
                                // commit writes synchronously, which is acceptable here because
                                // this runs off the UI thread and the stored token is in place
                                // before checkMem runs.
                                prefEditor.commit();
                                SentryLogcatAdapter.e(TAG, "token updated");
                                velsarex.checkMem();
                            } catch (JSONException e) {
                                SentryLogcatAdapter.e(TAG, "Exception " + e.getMessage());
                            }
        } catch (Throwable e) {
            e.printStackTrace();
            // The failure is printed and also logged with its type and message.
            SentryLogcatAdapter.e("###", e.toString());
        }
    }
}
