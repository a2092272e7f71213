// Stand-in for the Fetch2 library's com.tonyodev.fetch2.Request (not the real library): a URL to download,
// the file to write it to, and the headers to send.
package com.tonyodev.fetch2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final String url;
    private final String file;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Priority priority;
    private NetworkType networkType = NetworkType.ALL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() { return url; }

    public String getFile() { return file; }

    public Map<String, String> getHeaders() { return headers; }

    public Priority getPriority() { return priority; }

    public NetworkType getNetworkType() { return networkType; }

    public void setPriority(Priority priority) { this.priority = priority; }

    public void setNetworkType(NetworkType networkType) { this.networkType = networkType; }

    public void addHeader(String key, String value) { headers.put(key, value); }

    @Override
    public String toString() { return "Request(" + url + " -> " + file + ")"; }
}
