/*
 * Background task that sends collected report data to a server URL as a multipart request with the
 * fields assets, device_id and agent_time. On an HTTP 200 reply it calls the renderer's
 * sendSuccess on the main thread. Any other status is only logged. Any error thrown during the
 * request is caught and logged, so nothing reaches the caller in that case.
 */
package velsarex.digital.signage.reports;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.utils.HttpClient;

public class SendDbData extends AsyncTask<String, Void, String> {
    String TAG = "velsarex";
    String data;
    Velsarex velsarexRen;
   int agentTime;
    String deviceId;
    String url;

    JsonArray comp;

    public SendDbData(String data, String deviceId, String url, Velsarex velsarexRen,int agentTime) {
        this.data = data;
        this.deviceId = deviceId;
        this.url = url;
        this.velsarexRen = velsarexRen;
        this.agentTime = agentTime;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        upload();
        // The returned string is a constant; the outcome reaches the app only through sendSuccess.
        return "sResponse";
    }

    private void upload() {
        int responseCode=500;
        String agentTimeStr = Integer.toString(agentTime);
       try {
           // send device id along with this request
           HttpClient client = new HttpClient(url);
           HashMap<String, Object> postParams = new HashMap<>();
           postParams.put("assets", data);
           postParams.put("device_id", deviceId);
           postParams.put("agent_time", agentTimeStr);
           responseCode=client.connectForMultipart(postParams);
           SentryLogcatAdapter.e(TAG, "server response "+responseCode);
       if(responseCode==200) {

                // sendSuccess is posted to the main looper because this code runs on the AsyncTask
                // worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        velsarexRen.sendSuccess();

                    }
                });
           }
       }catch(Throwable e){
           e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "report send exception"+e.toString());

       }
    }

}
