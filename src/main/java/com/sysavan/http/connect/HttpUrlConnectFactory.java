/*
 * Maps a Request to its connection class. Download and FileUpload get their own classes, while
 * JSON, FORM or a null requestType fall through to StringHttpUrlConnect.
 */
package com.sysavan.http.connect;

import com.sysavan.http.IHttpListener;
import com.sysavan.http.Request;
import com.sysavan.http.RequestType;

public class HttpUrlConnectFactory {

    public static IHttpUrlConnect create(Request request, IHttpListener listener) {
        if (request.getRequestType() == RequestType.Download) {
            return new DownloadHttpUrlConnect(request, listener);
        }
        if (request.getRequestType() == RequestType.FileUpload) {
            return new UploadHttpUrlConnect(request, listener);
        }
        return new StringHttpUrlConnect(request, listener);
    }
}
