// Stand-in for the Fetch2 library's com.tonyodev.fetch2.Priority (not the real library): the value the
// callers set on a Request. The stand-in downloads in arrival order and keeps the priority only as data.
package com.tonyodev.fetch2;

public enum Priority {
    HIGH
}
