// Stand-in for the Fetch2 library's com.tonyodev.fetch2.FetchListener (not the real library): the part of it the
// callers use. Fetch calls a listener added with Fetch.addListener on the main looper when a download has ended.
package com.tonyodev.fetch2;

public interface FetchListener {
    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);
}
