// Stand-in for the Fetch2 library's com.tonyodev.fetch2.NetworkType (not the real library): the value the
// callers set on a Request. The stand-in downloads over whatever network there is.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
