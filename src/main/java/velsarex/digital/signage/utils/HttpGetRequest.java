/*
 * Abstract AsyncTask that performs an HTTP GET on the first parameter's URL in the background and
 * returns the body as a string. On the main thread, onPostExecute passes the result to
 * onResponseReceived, which each subclass implements. Any I/O failure is logged and the callback
 * receives an empty string, so callers cannot tell an empty body apart from an error.
 */
package velsarex.digital.signage.utils;

import android.os.AsyncTask;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpGetRequest extends AsyncTask<String, Void, String> implements ClientReceivered {
    private static final String TAG = "Lumora";

    @Override
    protected String doInBackground(String... params) {
        try {
            // A malformed URL throws MalformedURLException, an IOException, and the outer catch
            // handles it.
            URL url = new URL(params[0]);
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                // HttpURLConnection throws from getInputStream for error status codes of 400 and
                // above, so those responses also end up as the empty string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // readLine removes line terminators, so a multi-line body comes back joined with
                // no newlines.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();

                return stringBuilder.toString();
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "Error making GET request", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "Error making GET request", e);
        }

        return "";
    }

    @Override
    protected void onPostExecute(String response) {
        // Log the response if needed
        Log.d(TAG, "Response: " + response);

        // Call the callback method with the response string
        onResponseReceived(response);
    }

}
