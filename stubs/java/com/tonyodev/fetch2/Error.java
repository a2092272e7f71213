// Stand-in for the Fetch2 library's com.tonyodev.fetch2.Error (not the real library): why a download failed,
// as the stand-in Fetch reports it to the error callback.
package com.tonyodev.fetch2;

public enum Error {
    /** the server answered with a status other than 2xx */
    HTTP_ERROR,
    /** the connection, the read or the file write failed */
    IO_ERROR
}
