/*
 * Performs one blocking download. It opens the connection with the Request's timeouts and method,
 * checks the status, streams the body into the target file and reports through the listener. Both
 * streams and the connection are released in finally.
 */
package com.sysavan.http.connect;

import com.sysavan.http.IHttpListener;
import com.sysavan.http.Request;
import com.sysavan.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到request.getDownloadFilePath()，成功时Response.result为文件路径
 */
public class DownloadHttpUrlConnect implements IHttpUrlConnect {

    private Request request;
    private IHttpListener httpListener;

    DownloadHttpUrlConnect(Request request, IHttpListener httpListener) {
        this.request = request;
        this.httpListener = httpListener;
    }

    @Override
    public void connect() {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            urlConnection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            urlConnection.setConnectTimeout(request.getConnectTimeOut());
            urlConnection.setReadTimeout(request.getReadTimeOut());
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod(request.getMethod());
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // -1 means no valid status line; the IOException thrown here lands in the catch and is
            // reported with code 0.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            // Integer division keeps only the status class. 200 and 206 give 2 and go on. 304 and
            // 404 give 3 and 4 and fail, with the server's error text as the exception message and
            // the real status as the code.
            if (responseCode / 100 != 2) {
                is = urlConnection.getErrorStream();
                httpListener.onFailure(new Exception(is == null ? "" : new String(readAll(is), "utf-8")), responseCode);
                return;
            }
            is = urlConnection.getInputStream();
            // FileOutputStream truncates any existing file at this path, and an unset path makes
            // it throw, which is reported with code 0.
            os = new FileOutputStream(request.getDownloadFilePath());
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.close();
            // Closed and nulled before onSuccess, so the file is complete when the listener sees
            // it and finally does not close it again.
            os = null;

            Response response = new Response();
            response.result = request.getDownloadFilePath();
            response.responseCode = responseCode;
            httpListener.onSuccess(response);
        } catch (Exception ex) {
            ex.printStackTrace();
            httpListener.onFailure(ex, 0);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end into memory, with no size limit.
     */
    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }
}
