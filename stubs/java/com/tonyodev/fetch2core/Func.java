// Stand-in for the Fetch2 library's callback type com.tonyodev.fetch2core.Func (not the real library,
// which Maven Central does not serve): what Fetch.enqueue hands its result to.
package com.tonyodev.fetch2core;

public interface Func<T> {
    void call(T result);
}
