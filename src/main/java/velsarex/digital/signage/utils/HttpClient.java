package velsarex.digital.signage.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the signage API. Each connect method sends one request to the URL given to the constructor
 * and keeps the reply body for {@link #getResponse()} (also on an error status).
 * The API token goes in the header "Authorization: Bearer <token>".
 */
public class HttpClient {
    /**
     * Milliseconds, used as both the connect and the read timeout here and in MultipartUtility, so
     * a request can wait 30 s to connect and then 30 s for each read.
     */
    static final int TIMEOUT = 30000;

    private final String url;
    /**
     * Holds only the reply of the latest request, because each send or multipart call replaces it.
     */
    private String response;

    public HttpClient(String url) {
        this.url = url;
    }

    /** GET; the body is then in getResponse(). */
    public void connectForGetData() throws IOException {
        send(open("GET"));
    }

    /** GET; returns the status code, e.g. "200". */
    public String connectForInteractiveData() throws IOException {
        return String.valueOf(send(open("GET")));
    }

    /** POST of a JSON body with the API token; returns the status code, e.g. "200", "401". */
    public String connectForAssetData(String json, String token) throws IOException {
        HttpURLConnection connection = open("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Closing the stream completes the request body before send calls getResponseCode, which
        // makes the request go out.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return String.valueOf(send(connection));
    }

    /** POST multipart/form-data: File values as file parts, the others as form fields; returns the status code. */
    public int connectForMultipart(HashMap<String, Object> fields) throws IOException {
        MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof File) {
                multipart.addFilePart(field.getKey(), (File) field.getValue());
            } else {
                multipart.addFormField(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        int status = multipart.finish();
        response = multipart.response;
        return status;
    }

    public String getResponse() {
        return response;
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private int send(HttpURLConnection connection) throws IOException {
        // The status is read before the body because readBody uses it to pick the stream.
        int status = connection.getResponseCode();
        response = readBody(connection);
        return status;
    }

    /** Reads the reply body (the error body on an error status, "" when there is none) and closes the connection. */
    static String readBody(HttpURLConnection connection) throws IOException {
        // HttpURLConnection's getInputStream throws on a status of 400 or more, so an error
        // reply's body can only come from getErrorStream.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream gives null when the error reply has no body, and the caller then sees "".
        if (in == null) {
            connection.disconnect();
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        } finally {
            in.close();
            connection.disconnect();
        }
        // The body is always decoded as UTF-8, whatever charset the reply declares.
        return body.toString("UTF-8");
    }
}
