/*
 * Fluent description of one HTTP request that the connect classes read. Setters return the same
 * instance. The defaults are GET, a 10000 ms (10 s) connect and read timeout, form encoding with
 * URL-encoded values, and "file" as the upload field name. getHeaders and the two body builders
 * derive the wire format from requestType, params and encode.
 */
package com.sysavan.http;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
    private String url;
    private String method = "GET";
    /**
     * Starts as an empty HashMap, so the form body follows the map's iteration order, not the
     * order of insertion. setParams replaces the reference, and both body builders handle null.
     */
    private Map<String, String> params = new HashMap<>();
    private boolean encode = true;
    private int connectTimeOut = 10000;
    private int readTimeOut = 10000;
    private RequestType requestType = RequestType.FORM;
    private String downloadFilePath;
    private List<File> files;
    private String fileKey = "file";

    public static Request create() {
        return new Request();
    }

    public Request setUrl(String url) {
        this.url = url;
        return this;
    }

    public Request setMethod(String method) {
        // Upper-cased, so "post" and "POST" mean the same; a null method throws
        // NullPointerException here.
        this.method = method.toUpperCase();
        return this;
    }

    public Request setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public Request setEncode(boolean encode) {
        this.encode = encode;
        return this;
    }

    public Request setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
        return this;
    }

    public Request setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public Request setRequestType(RequestType requestType) {
        this.requestType = requestType;
        return this;
    }

    public Request setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
        return this;
    }

    public Request setFiles(List<File> files) {
        this.files = files;
        return this;
    }

    public Request setFileKey(String fileKey) {
        this.fileKey = fileKey;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getFileKey() {
        return fileKey;
    }

    /**
     * 请求头，按请求类型带上Content-Type
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // FileUpload and Download pass through both branches and get an empty header map.
        if (requestType == RequestType.JSON) {
            headers.put("Content-Type", "application/json;charset=utf-8");
        } else if (requestType == RequestType.FORM) {
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        }
        return headers;
    }

    public String getRequestBodyJSONString() {
        // A null map gives "{}"; otherwise JSONObject writes each entry, so {id=7} becomes
        // {"id":"7"}.
        return params == null ? "{}" : new JSONObject(params).toString();
    }

    /**
     * 表单格式 k1=v1&k2=v2，encode时对值做URL编码
     */
    public String getRequestBodyString() {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null key or value are dropped instead of writing "null".
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // The separator goes only between entries that are written, so skipped entries leave
            // no stray "&".
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Only values are encoded, never keys: {q="a b&c"} gives q=a+b%26c, or q=a b&c with
            // encode off.
            sb.append(entry.getKey()).append("=").append(encode ? urlEncode(entry.getValue()) : entry.getValue());
        }
        return sb.toString();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            return value;
        }
    }
}
