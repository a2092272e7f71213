/*
 * Fetches the screen record for one device from url + deviceId on an AsyncTask background thread.
 * It reads data.name and data.entity_id._id from the JSON reply and passes them to the activity's
 * saveDisplayDetails.
 */
package velsarex.digital.signage;

import android.os.AsyncTask;

import org.json.JSONObject;

import velsarex.digital.signage.utils.HttpClient;

public class GetDeviceData extends AsyncTask<String, Void, String> {

    String TAG = "velsarex";
    String url;
    String deviceId;
    Velsarex velsarex;
    public GetDeviceData(String url,String deviceId,Velsarex context) {
        this.url = url;
        this.deviceId = deviceId;
        this.velsarex = context;
    }

    @Override
    protected String doInBackground(String... uri) {
        // The execute arguments are ignored, and the fixed return value carries no outcome.
        getData();
        return "sResponse";
    }

    private void getData() {
        try {

            HttpClient httpClient = new HttpClient(url+deviceId);
            httpClient.connectForGetData();
            String jsonString = httpClient.getResponse();

            JSONObject jsonEncoded = new JSONObject(jsonString);
            // A missing key, a bad reply or a network error throws. The error is printed, and
            // saveDisplayDetails is not called.
            String nameScreenRes = jsonEncoded.getJSONObject("data").getString("name");
            String entityId = jsonEncoded.getJSONObject("data").getJSONObject("entity_id").getString("_id");
            velsarex.saveDisplayDetails(nameScreenRes, entityId);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
