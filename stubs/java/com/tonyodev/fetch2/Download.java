// Stand-in for the Fetch2 library's com.tonyodev.fetch2.Download (not the real library): the part of it the
// callers use, what a FetchListener is told about.
package com.tonyodev.fetch2;

public interface Download {
    String getUrl();

    String getFile();
}
