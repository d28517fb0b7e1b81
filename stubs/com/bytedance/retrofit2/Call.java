// Stand-in for com.bytedance.retrofit2.Call, the call type of the host's HTTP client. The stand-in
// client's calls (HttpCall) send a real request with HttpURLConnection on a background thread.
package com.bytedance.retrofit2;

import g.main.alm;

/**
 * One HTTP request, run asynchronously.
 */
public interface Call<T> {
    /**
     * Sends the request on a background thread and reports the outcome once, on that thread:
     * callback.b(call, response) for any HTTP response, callback.a(call, throwable) when no response
     * came.
     */
    void enqueue(alm<T> callback);
}
