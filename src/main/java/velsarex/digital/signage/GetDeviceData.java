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

    protected String doInBackground(String[] p1) {
        getData();
        return "sResponse";
    }

    private void getData() {
        try {

            HttpClient httpClient = new HttpClient(url+deviceId);
            httpClient.connectForGetData();
            String jsonString = httpClient.getResponse();

            JSONObject jsonEncoded = new JSONObject(jsonString);
            String nameScreenRes = jsonEncoded.getJSONObject("data").getString("name");
            String entityObj = jsonEncoded.getJSONObject("data").getJSONObject("entity_id").getString("_id");
            velsarex.saveDisplayDetails(nameScreenRes, entityObj);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
