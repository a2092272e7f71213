/*
 * Fetches the asset list for one device on a background thread and hands it to the Velsarex
 * instance. doInBackground builds a JSON body holding the device's current UTC offset in minutes,
 * and getData posts it with the token to the address formed by joining url and deviceId. A 200
 * reply with a non-empty assets array goes to saveAsset, a 401 reply leads to getNewToken, and
 * every other outcome is only logged or printed.
 */
package velsarex.digital.signage.kiosk_mode;

import android.os.AsyncTask;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.utils.HttpClient;

public class GetAssetData extends AsyncTask<String, Void, String> {
    String url,deviceId,token,TAG="velsarex";
    Velsarex velsarex;
    public GetAssetData(String url, String deviceId, Velsarex velsarex, String token) {
        this.url=url;
        this.deviceId=deviceId;
        this.velsarex=velsarex;
        this.token=token;
    }

    @Override
    protected String doInBackground(String... uri) {
        try {
            // Both divisions are integer divisions done before widening to float, so partial
            // minutes are dropped; a +5:30 zone gives 19800000 ms, then 19800 s, then 330 minutes.
            float offsetInMinutes = (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000) / 60;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("offset",offsetInMinutes);
            getData(jsonObject.toString(),token);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The returned string is fixed and says nothing about whether the request succeeded.
        return "sResponse";
    }

    private void getData(String jsonObjectData,String auth) {
        try {
            HttpClient httpClient = new HttpClient(url + deviceId);
            String server_resp = httpClient.connectForAssetData(jsonObjectData,auth);
            if (server_resp != null) {
                if (server_resp.equals("200")) {

                    try {
                        String response = httpClient.getResponse();
                        JSONObject jsonRes = new JSONObject(response);
                        // An empty assets array skips saveAsset altogether; a missing key throws
                        // and is logged below.
                        if (jsonRes.getJSONArray("assets").length() > 0){
                            velsarex.saveAsset(jsonRes.getJSONArray("assets"));
                        }

                    } catch (JSONException e) {
                        SentryLogcatAdapter.e(TAG, "Exception " + e.getMessage());
                    }
                }else if(server_resp.equals("401")){
                    SentryLogcatAdapter.e(TAG, " server res - "+server_resp);
                    // Only the 401 status leads here; other non-200 codes fall through silently.
                    velsarex.getNewToken();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
