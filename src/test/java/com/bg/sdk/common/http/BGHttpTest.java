/*
 * Tests BGHttp against the platform server and raw sockets. post sends a signed JSON body and
 * returns a map holding msg, code and data. Failures give codes of the form "<http status>-88",
 * with "0-88" for a refused connection. A server error stored under "request_error" is reported to
 * /v2/report/log after the next success and then cleared. download writes to the given path or
 * leaves no file there when it fails. The HTTP library's own get sends GET and treats a cut-short
 * body as a timeout failure. call and get block through waitFor until the listener answers.
 */
package com.bg.sdk.common.http;

import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.helper.BGSecureHelper;
import com.sysavan.http.IHttpListener;
import com.sysavan.http.Request;
import com.sysavan.http.Response;
import com.sysavan.http.SysavanHttp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGHttpTest {

    /** Holds one listener answer: [0] = data, [1] = code. */
    private static Object[] call(String url, Map<String, String> params) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        BGHttp.post(url, params, false, (data, code) -> answer.set(new Object[]{data, code}));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static void echoRoute() {
        // The echo route sends back the request's "a" parameter as "got" inside the data.
        PlatformServer.get().route("/v2/h1/echo", req -> PlatformServer.ok(new JSONObject().put("got", req.param("a")).toString()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postSendsSignedJsonAndReturnsMsgDataCode() throws Exception {
        echoRoute();
        PlatformServer s = PlatformServer.get();
        s.clearRequests();
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "x y");
        // The static key is swapped for a known value so the itx_key parameter can be checked, and
        // restored in finally because the static value outlives the test.
        java.lang.reflect.Field keyField = BGSecureHelper.class.getDeclaredField("key");
        keyField.setAccessible(true);
        Object key = keyField.get(null);
        keyField.set(null, "h1-key");
        Object[] answer;
        try {
            answer = call("http://api.sdkhost.example/v2/h1/echo", params);
        } finally {
            keyField.set(null, key);
        }

        assertEquals("200", answer[1]);
        Map<String, Object> data = (Map<String, Object>) answer[0];
        assertEquals("ok", data.get(BGHttp.MSG));
        assertEquals("200", data.get("code"));
        assertEquals("x y", ((JSONObject) data.get(BGHttp.DATA)).getString("got"));

        PlatformServer.Req req = s.requests("/v2/h1/echo").get(0);
        assertEquals("POST", req.method);
        assertTrue(req.headers.get("content-type").startsWith("application/json"));
        // Rebuilds the sign: params sorted by name without "sign", joined as "name=value&" with a
        // trailing "&", then hashed, e.g. "a=x y&b=2&itx_key=h1-key&" plus any other fields the
        // SDK adds.
        TreeMap<String, String> sorted = new TreeMap<>(req.params);
        String sign = sorted.remove("sign");
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            plain.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        assertEquals(BGHttp.stringToMD5(plain.toString()), sign);
        assertEquals("2", sorted.get("b"));
        assertEquals("h1-key", sorted.get("itx_key"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failuresGiveBGExceptionCodeAndTimeoutIsReportedAfterNextSuccess() throws Exception {
        echoRoute();
        PlatformServer s = PlatformServer.get();
        s.route("/v2/h1/busy", req -> {
            // The throwing route makes the server answer with status 500, which becomes "500-88".
            throw new Exception("gateway timeout");
        });
        BGSPHelper.loadCustomOnce("request_error");
        s.clearRequests();

        int closedPort;
        // Binds a free port and closes it at once, so the later connection to that port is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Object[] refused = call("http://127.0.0.1:" + closedPort + "/v2/h1/echo", new HashMap<>());
        assertEquals("0-88", refused[1]);
        assertEquals("未知错误", ((Map<String, Object>) refused[0]).get(BGHttp.MSG));
        // A refused connection is not stored under request_error; only the server error below is.
        assertEquals("", BGSPHelper.loadCustom("request_error"));

        Object[] busy = call("http://api.sdkhost.example/v2/h1/busy", new HashMap<>());
        assertEquals("500-88", busy[1]);
        assertTrue(BGSPHelper.loadCustom("request_error").contains("gateway timeout"));

        assertEquals("200", call("http://api.sdkhost.example/v2/h1/echo", new HashMap<>())[1]);
        // The next successful call sends the stored error and empties request_error, so waiting
        // for empty marks the report.
        waitFor(() -> BGSPHelper.loadCustom("request_error").isEmpty());
        boolean reported = false;
        for (PlatformServer.Req log : s.requests("/v2/report/log")) {
            // Any one matching ERROR log with the stored message is enough.
            reported |= "ERROR".equals(log.param("log_type")) && log.param("content").contains("gateway timeout");
        }
        assertTrue(reported);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadWritesFileAtPathOrFailsWithHttpCode() throws Exception {
        byte[] bytes = "h1 download body".getBytes("UTF-8");
        PlatformServer.get().putFile("/files/h1/data.bin", bytes);
        File target = new File(BGSession.getApplicationContext().getCacheDir(), "h1/dl/data.bin");
        AtomicReference<Object[]> answer = new AtomicReference<>();

        BGHttp.download("http://api.sdkhost.example/files/h1/data.bin", target.getPath(), (data, code) -> answer.set(new Object[]{data, code}));
        waitFor(() -> answer.get() != null);
        assertEquals("200", answer.get()[1]);
        // On success the answer's data holds the written file_path.
        assertEquals(target.getPath(), ((Map<String, Object>) answer.get()[0]).get("file_path"));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));

        answer.set(null);
        BGHttp.download("http://api.sdkhost.example/files/h1/missing.bin", target.getPath(), (data, code) -> answer.set(new Object[]{data, code}));
        waitFor(() -> answer.get() != null);
        assertEquals("404-88", answer.get()[1]);
        // The file from the first download no longer exists after the failed one.
        assertFalse(target.exists());
    }

    /** Runs a request through the library itself; the answer is [0] = result or exception, [1] = code. */
    private static Object[] get(Request request) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        SysavanHttp.get(request, new IHttpListener() {
            @Override
            public void onSuccess(Response response) {
                answer.set(new Object[]{response.result, response.responseCode});
            }

            @Override
            public void onFailure(Exception e, int code) {
                answer.set(new Object[]{e, code});
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void getIsSentAsGetAndABodyCutShortIsAFailure() throws Exception {
        echoRoute();
        PlatformServer s = PlatformServer.get();
        s.clearRequests();
        Object[] got = get(Request.create().setUrl("http://api.sdkhost.example/v2/h1/echo?a=1"));
        assertEquals(200, got[1]);
        assertEquals("1", new JSONObject((String) got[0]).getJSONObject(BGHttp.DATA).getString("got"));
        assertEquals("GET", s.requests("/v2/h1/echo").get(0).method);

        // a server that sends the head and part of the body, then stalls past the read timeout
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket c = server.accept()) {
                    // Reads the request before answering, so the client sees a response to what it
                    // sent.
                    c.getInputStream().read(new byte[4096]);
                    // The head promises 100 bytes but only 9 follow, and the 3000 ms sleep
                    // outlasts the 500 ms read timeout.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"code\":\n".getBytes("UTF-8"));
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            }).start();
            Object[] cut = get(Request.create().setUrl("http://127.0.0.1:" + server.getLocalPort() + "/v2/h1/cut").setReadTimeOut(500));
            // Despite the 200 head, the cut body ends in failure code 0 with a
            // SocketTimeoutException.
            assertEquals(0, cut[1]);
            assertTrue(String.valueOf(cut[0]), cut[0] instanceof SocketTimeoutException);
        }
    }
}
