package com.sysavan.http;

import com.sysavan.http.connect.HttpUrlConnectFactory;

public class SysavanHttp {

    public static void post(Request request, IHttpListener listener) {
        request.setMethod("POST");
        execute(request, listener);
    }

    public static void get(Request request, IHttpListener listener) {
        request.setMethod("GET");
        execute(request, listener);
    }

    private static void execute(final Request request, final IHttpListener listener) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpUrlConnectFactory.create(request, listener).connect();
            }
        });
    }
}
