/*
 * Request kinds, from which the factory picks the connection class and Request picks its headers.
 */
package com.sysavan.http;

public enum RequestType {
    JSON,
    FORM,
    FileUpload,
    Download
}
