/*
 * Declares the single call that sends a request over HttpURLConnection.
 */
package com.sysavan.http.connect;

public interface IHttpUrlConnect {
    void connect();
}
