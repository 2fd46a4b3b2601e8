/*
 * Performs one blocking HTTP request described by a Request and reports the outcome to an
 * IHttpListener. connect applies the request's timeouts, method and headers, writes a UTF-8 body
 * for POST, and reads the response through getContent. A readable body goes to onSuccess with its
 * status code. An error status calls onFailure with the error body and the code, and any other
 * exception calls onFailure with code 0. The streams and the connection are closed in every case.
 */
package com.sysavan.http.connect;

import com.sysavan.http.IHttpListener;
import com.sysavan.http.Request;
import com.sysavan.http.RequestType;
import com.sysavan.http.Response;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class StringHttpUrlConnect implements IHttpUrlConnect {

    private Request request;
    private IHttpListener httpListener;
    /**
     * Holds the connection of the current connect call; it is disconnected when that call ends.
     */
    private HttpURLConnection urlConnection=null;

    /**
     * Package-private, so only code in this package can create one.
     */
    StringHttpUrlConnect(Request request, IHttpListener httpListener) {
        this.request = request;
        this.httpListener = httpListener;
    }

    @Override
    public void connect() {
        InputStream is = null;
        OutputStream hos = null;
        BufferedOutputStream bos = null;

        try {
            urlConnection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            urlConnection.setConnectTimeout(request.getConnectTimeOut());
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setReadTimeout(request.getReadTimeOut());
            urlConnection.setDoInput(true);
            // Every method except GET enables output, but only POST writes a body; others such as
            // PUT just flush an empty stream.
            urlConnection.setDoOutput(!request.getMethod().equals("GET"));
            urlConnection.setRequestMethod(request.getMethod()); //post/get/put
            if (request.getHeaders()!=null){
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    urlConnection.addRequestProperty(header.getKey(), header.getValue());
                }
            }
            urlConnection.connect();

            if (urlConnection.getDoOutput()) {
                hos = urlConnection.getOutputStream();
                bos = new BufferedOutputStream(hos);
                if (request.getMethod().equals("POST")) {
                    // post中包含了json和param两种类型
                    if (request.getRequestType() == RequestType.JSON) {
                        bos.write(request.getRequestBodyJSONString().getBytes("utf-8"));
                    } else {
                        bos.write(request.getRequestBodyString().getBytes("utf-8"));
                    }
                }
                bos.flush();
            }

            int responseCode = urlConnection.getResponseCode();
            // -1 means no valid status was read; the throw lands in the outer catch and calls
            // onFailure with code 0.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            try {
                is = urlConnection.getInputStream();
                String result=getContent(is);
                Response response=new Response();
                response.result = result;
                response.responseCode = responseCode;
                httpListener.onSuccess(response);
            }catch (IOException e){
                // is is non-null only when the body stream opened and reading it failed; the
                // rethrow then reports code 0. Otherwise the error body, or "" if there is none,
                // becomes the exception message and the real status code is passed.
                if (is != null) throw e; // the body broke off while being read
                is=urlConnection.getErrorStream();
                String result=is == null ? "" : getContent(is);
                httpListener.onFailure(new Exception(result),responseCode);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            httpListener.onFailure(ex, 0);
        } finally {
            // getContent may already have closed these streams, so close errors are ignored.
            if (hos != null) {
                try {
                    hos.close();
                } catch (Exception ex) {
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private String getContent(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset and appends "\n" to each line, so "a\r\nb"
        // comes back as "a\nb\n". The stream is closed here whether or not the read succeeds, and
        // a read error is printed and rethrown.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                inputStream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return result.toString();
    }
}
