/*
 * Keeps a single WebSocket to the server and routes its pushed text. connect builds the address
 * from the login result's ws_url plus the stored token pair and connects in the background. Each
 * text frame is posted to the main handler and dispatched only if it came from the current socket.
 * dispatch replaces the red-point list, opens the message popup, or hands anything else to the
 * registered SocketListener. disConnect closes the socket, clears the red points and can connect
 * again.
 */
package com.bg.sdk.common.websocket;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.ui.BGMessagePopWin;
import com.bg.sdk.login.BGLoginInfo;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 长连接管理. 登录成功后连接登录结果 ext 中的 ws_url，推送的消息:
 * red_point 更新浮标红点，message 弹出消息窗，其余(渠道上报等)交给 SocketListener.
 */
public class BGWebSocketManager {

    public static final String ACTION_RED_POINT = "red_point";
    public static final String ACTION_MESSAGE = "message";

    private static BGWebSocketManager instance;

    private WebSocket mWebSocket;
    private SocketListener mSocketListener;

    public interface SocketListener {
        void onTextMessage(WebSocket websocket, String text);
    }

    /**
     * Shared red-point keys, changed on the main thread both by dispatch and by the clear posted
     * in disConnect.
     */
    public static class Session {
        public static List<String> redPoints = new ArrayList<>();
    }

    private BGWebSocketManager() {
    }

    public static BGWebSocketManager getInstance() {
        if (instance == null) {
            instance = new BGWebSocketManager();
        }
        return instance;
    }

    /**
     * Only one listener is kept: a later call replaces it, and null stops forwarding.
     */
    public void setSocketlistener(SocketListener listener) {
        mSocketListener = listener;
    }

    /**
     * 连接登录结果给出的长连接地址.
     */
    public synchronized void connect() {
        // Synchronized with disConnect's block, so two callers cannot each build a socket. An open
        // socket is kept, but one still connecting is not open yet and gets replaced.
        if (mWebSocket != null && mWebSocket.isOpen()) {
            return;
        }
        BGLoginInfo info = BGSession.getLoginInfo();
        String[] token = BGSPHelper.loadToken();
        Object url = (info == null || info.getExt() == null) ? null : info.getExt().get("ws_url");
        if (url == null || url.toString().length() == 0 || token == null) {
            BGLog.d("没有长连接地址，不连接");
            return;
        }
        try {
            // Uses & when ws_url already has a query and ? otherwise, so a ws_url ending in ?a=1
            // gets &tx_id=X&token=Y. token[0] becomes tx_id and token[1] becomes token, each
            // URL-encoded as UTF-8.
            String address = url.toString() + (url.toString().contains("?") ? "&" : "?")
                    + "tx_id=" + URLEncoder.encode(token[0], "UTF-8")
                    + "&token=" + URLEncoder.encode(token[1], "UTF-8");
            // 5-second connect timeout and a ping every 30 seconds.
            mWebSocket = new WebSocketFactory().setConnectionTimeout(5000).createSocket(address);
            mWebSocket.setPingInterval(30 * 1000);
            mWebSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    BGLog.d("长连接已连接");
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) {
                    BGLog.e("长连接连接失败: " + exception.getMessage());
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    BGLog.d("长连接已断开, closedByServer: " + closedByServer);
                }

                @Override
                public void onTextMessage(final WebSocket websocket, final String text) {
                    BGSession.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // After a reconnect, an older socket may still deliver frames, and
                            // comparing with mWebSocket on the main thread drops them.
                            if (websocket == mWebSocket) {
                                dispatch(websocket, text);
                            }
                        }
                    });
                }
            });
            // Connects on a library thread, so failures arrive through onConnectError rather than
            // as exceptions here.
            mWebSocket.connectAsynchronously();
        } catch (Exception e) {
            BGLog.e("长连接创建失败: " + e.getMessage());
            // Creation failures, such as a malformed address, leave no socket, so a later connect
            // tries again.
            mWebSocket = null;
        }
    }

    /**
     * 断开长连接并清除红点.
     *
     * @param reconnect 断开后是否立即重新连接
     */
    public void disConnect(boolean reconnect) {
        synchronized (this) {
            if (mWebSocket != null) {
                // Nulling the field makes the identity check in onTextMessage drop any frames
                // still queued from this socket.
                mWebSocket.disconnect();
                mWebSocket = null;
            }
        }
        // Cleared on the main thread, where dispatch fills the list.
        BGSession.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Session.redPoints.clear();
            }
        });
        // The reconnect runs after the lock is released, and connect takes the lock again.
        if (reconnect) {
            connect();
        }
    }

    public void disconnect() {
        disConnect(false);
    }

    public void sendMessage(String json) {
        // Reading the field once into a local keeps a concurrent disConnect from nulling it
        // between the check and the send. A socket still connecting is not open, so the text is
        // logged and dropped.
        WebSocket webSocket = mWebSocket;
        if (webSocket == null || !webSocket.isOpen()) {
            BGLog.e("长连接未连接，消息未发送: " + json);
            return;
        }
        webSocket.sendText(json);
    }

    private void dispatch(WebSocket websocket, String text) {
        BGLog.d("长连接消息: " + text);
        BGMessage msg;
        try {
            // Malformed JSON is caught and logged, and empty text makes fromJson return null.
            msg = new Gson().fromJson(text, BGMessage.class);
        } catch (Exception e) {
            BGLog.e("长连接消息解析失败: " + text);
            return;
        }
        if (msg == null) {
            return;
        }
        // Only code 200 with one of the two known actions is handled here. Any other code or
        // action goes to the listener with the raw text.
        if (msg.getCode() == 200 && ACTION_RED_POINT.equals(msg.getAction())) {
            // The pushed list replaces the old one, and a missing or non-list red_points leaves it
            // empty. Gson reads numbers in a Map<String, Object> as doubles, so a pushed 3 is
            // stored as "3.0".
            Session.redPoints.clear();
            Object points = msg.getInfo() == null ? null : msg.getInfo().get("red_points");
            if (points instanceof List) {
                for (Object point : (List<?>) points) {
                    Session.redPoints.add(String.valueOf(point));
                }
            }
        } else if (msg.getCode() == 200 && ACTION_MESSAGE.equals(msg.getAction())) {
            BGMessagePopWin.getInstance().show(msg.getInfo());
        } else if (mSocketListener != null) {
            mSocketListener.onTextMessage(websocket, text);
        }
    }
}
