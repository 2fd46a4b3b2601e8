/*
 * Runs requests off the calling thread. post and get set the method on the given Request, and
 * execute hands it to the shared thread pool. There HttpUrlConnectFactory picks a connection by
 * requestType, with the listener wrapped so its callbacks are posted to the main looper.
 */
package com.sysavan.http;

import android.os.Handler;
import android.os.Looper;

import com.sysavan.http.connect.HttpUrlConnectFactory;

public class SysavanHttp {

    public static void post(Request request, IHttpListener listener) {
        // Changes the caller's Request, so reusing that object later keeps POST unless the method
        // is set again.
        request.setMethod("POST");
        execute(request, listener);
    }

    public static void get(Request request, IHttpListener listener) {
        request.setMethod("GET");
        execute(request, listener);
    }

    /**
     * Bound to the main looper when the class loads, so posting to it works from any pool thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void execute(final Request request, final IHttpListener listener) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpUrlConnectFactory.create(request, onMainThread(listener)).connect();
            }
        });
    }

    // the answer goes back on the main thread, where the callers touch their views
    private static IHttpListener onMainThread(final IHttpListener listener) {
        return new IHttpListener() {
            @Override
            public void onSuccess(final Response response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The wrapped listener is called without a null check, so the listener
                        // passed in must not be null.
                        listener.onSuccess(response);
                    }
                });
            }

            @Override
            public void onFailure(final Exception e, final int code) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e, code);
                    }
                });
            }
        };
    }
}
