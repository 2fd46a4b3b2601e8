/*
 * Sends a POST whose multipart/form-data body is written by hand onto the connection's output
 * stream. The body holds one part per request parameter with a non-null key and value, then one
 * part per file under the request's file key, then the closing delimiter. The HTTP status is read
 * only after the whole body has been flushed. A readable body goes to the listener's onSuccess
 * together with the status, and an error body goes to onFailure with the status. Any other
 * exception goes to onFailure with code 0.
 */
package com.sysavan.http.connect;

import com.sysavan.http.IHttpListener;
import com.sysavan.http.Request;
import com.sysavan.http.Response;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data上传：参数为表单字段，文件放在fileKey下
 */
public class UploadHttpUrlConnect implements IHttpUrlConnect {

    /**
     * Multipart framing needs CRLF line ends, not the platform line separator.
     */
    private static final String LINE_END = "\r\n";

    private Request request;
    private IHttpListener httpListener;

    UploadHttpUrlConnect(Request request, IHttpListener httpListener) {
        this.request = request;
        this.httpListener = httpListener;
    }

    @Override
    public void connect() {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        DataOutputStream dos = null;
        // Every delimiter line below is "--" plus this value, and the closing delimiter adds a
        // trailing "--".
        String boundary = "----SysavanBoundary" + System.currentTimeMillis();
        try {
            urlConnection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            urlConnection.setConnectTimeout(request.getConnectTimeOut());
            urlConnection.setReadTimeout(request.getReadTimeOut());
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            dos = new DataOutputStream(urlConnection.getOutputStream());
            if (request.getParams() != null) {
                for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                    // Entries with a null key or a null value are skipped, not sent as empty
                    // fields.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    // For params {a=1} with boundary B, this writes "--B", the disposition line
                    // naming a, a blank line and then "1", each ended by CRLF.
                    dos.writeBytes("--" + boundary + LINE_END);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END);
                    dos.write(entry.getValue().getBytes("utf-8"));
                    dos.writeBytes(LINE_END);
                }
            }
            if (request.getFiles() != null) {
                for (File file : request.getFiles()) {
                    dos.writeBytes("--" + boundary + LINE_END);
                    // This header is encoded as UTF-8, so file names keep their non-ASCII bytes;
                    // every file is sent under the same field name.
                    dos.write(("Content-Disposition: form-data; name=\"" + request.getFileKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END).getBytes("utf-8"));
                    dos.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
                    // Each file is copied in 8 KB chunks, and the finally block closes it even
                    // when a read or write fails.
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = fis.read(buffer)) != -1) {
                            dos.write(buffer, 0, len);
                        }
                    } finally {
                        fis.close();
                    }
                    // The CRLF after the file data ends the part before the next delimiter line.
                    dos.writeBytes(LINE_END);
                }
            }
            // The closing delimiter marks the end of the multipart body.
            dos.writeBytes("--" + boundary + "--" + LINE_END);
            dos.flush();

            // getResponseCode sends the request and waits for the reply. It returns -1 when the
            // reply is not valid HTTP, and that case becomes the generic failure below with code
            // 0.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            // HttpURLConnection's getInputStream throws an IOException for error statuses. That
            // path reads getErrorStream instead and reports its text, or an empty message when
            // there is no error body.
            try {
                is = urlConnection.getInputStream();
                Response response = new Response();
                response.result = getContent(is);
                response.responseCode = responseCode;
                httpListener.onSuccess(response);
            } catch (IOException e) {
                is = urlConnection.getErrorStream();
                httpListener.onFailure(new Exception(is == null ? "" : getContent(is)), responseCode);
            }
        } catch (Exception ex) {
            // Failures that happen before a status is known, including file and connection errors,
            // reach the listener with code 0.
            ex.printStackTrace();
            httpListener.onFailure(ex, 0);
        } finally {
            // Errors while closing the streams are swallowed after the listener has already been
            // told the outcome; disconnect runs regardless.
            try {
                if (dos != null) {
                    dos.close();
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
     * Reads the whole stream through DownloadHttpUrlConnect.readAll and decodes the bytes as
     * UTF-8, whatever charset the response declares.
     */
    private String getContent(InputStream inputStream) throws IOException {
        return new String(DownloadHttpUrlConnect.readAll(inputStream), "utf-8");
    }
}
