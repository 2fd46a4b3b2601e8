/*
 * Result holder: the body text, or the file path for downloads, plus the HTTP status.
 */
package com.sysavan.http;

public class Response {
    public String result;
    public int responseCode;
}
