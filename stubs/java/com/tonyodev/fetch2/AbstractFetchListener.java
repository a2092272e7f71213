// Stand-in for the Fetch2 library's com.tonyodev.fetch2.AbstractFetchListener (not the real library): a
// FetchListener that does nothing, for callers to override what they need.
package com.tonyodev.fetch2;

public abstract class AbstractFetchListener implements FetchListener {
    @Override
    public void onCompleted(Download download) {
    }

    @Override
    public void onError(Download download, Error error, Throwable throwable) {
    }
}
