package velsarex.digital.signage.utils;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** One multipart/form-data POST: add header fields, then form fields and files, then finish(). */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    /**
     * This is fixed when the object is built, so every part and the closing line use the same
     * value.
     */
    private final String boundary = "VelsarexBoundary" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;
    /** Body of the reply, read by finish(). */
    String response;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setConnectTimeout(HttpClient.TIMEOUT);
        httpConn.setReadTimeout(HttpClient.TIMEOUT);
    }

    /** Sets a request header; call before the first field. */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part is "--boundary", its headers, a blank line, the content and CRLF.
        body().append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
                .append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
                .append(LINE_FEED)
                .append(value).append(LINE_FEED);
        // append does not trigger the PrintWriter's autoflush, which only follows println, printf
        // and format, so the flush is explicit.
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // This gives null for an unknown extension, and the part is then sent as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        body().append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED)
                .append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append(LINE_FEED)
                .append(LINE_FEED);
        // The part headers must leave the writer before the file's raw bytes go straight to
        // outputStream, or they would end up after those bytes.
        writer.flush();

        // The stream is wrapped so that Sentry records the file read, and the try closes it even
        // when a read fails.
        try (InputStream in = SentryFileInputStream.Factory.create(new FileInputStream(uploadFile), uploadFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        outputStream.flush();
        writer.append(LINE_FEED);
        writer.flush();
    }

    /** Ends the body, sends the request and reads the reply; returns the status code. */
    public int finish() throws IOException {
        // The closing "--boundary--" ends the body, so nothing may be added after finish. With no
        // parts at all, this still opens the body and sends only this line.
        body().append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes outputStream, which completes the body before
        // getResponseCode sends the request.
        writer.close();
        int status = httpConn.getResponseCode();
        response = HttpClient.readBody(httpConn);
        return status;
    }

    /**
     * The request body, opened on first use so that header fields added before it are sent.
     * The body is multipart, so its Content-Type is set here, over any a caller gave.
     */
    private PrintWriter body() throws IOException {
        // Request properties can no longer be set once getOutputStream has connected, so header
        // fields added after the first part throw.
        if (writer == null) {
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            outputStream = httpConn.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
        return writer;
    }
}
