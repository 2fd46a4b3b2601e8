/*
 * Result callback for one HTTP request: either a Response, or an exception with a status code.
 */
package com.sysavan.http;

public interface IHttpListener {
    void onSuccess(Response response);

    /**
     * @param code HTTP状态码，0表示请求异常
     */
    void onFailure(Exception e, int code);
}
