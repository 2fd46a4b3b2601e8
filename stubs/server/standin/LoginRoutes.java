/*
 * Stand-in for the platform server's account endpoints (the sign-in service at sdk.gamesdk.example / api.sdkhost.example):
 * password, phone-code, token and channel-token login, logout, SMS codes, one-tap accounts, password change, user
 * info, the real-name switch and the device's account list; plus the push channel (a websocket server on a loopback
 * port, whose address the login answer gives in ext.ws_url). Accounts, codes and tokens are kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginRoutes {

    static class Account {
        String txId;
        String account;
        String phone = "";
        String pwdHash = "";
        String plain = "";
        String age = "25";
        String idCard = "";
        boolean loggedIn;
    }

    /**
     * Accounts, tokens and codes are static, so every PlatformServer shares them and register()
     * does not clear them.
     */
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final List<String> socketReceived = new CopyOnWriteArrayList<>();
    private static final AtomicInteger nextId = new AtomicInteger(10001);
    private static final SecureRandom random = new SecureRandom();
    private static PushServer pushServer;
    private static volatile boolean channelRefused;

    public static void register(PlatformServer s) {
        s.route("/v2/user/login", LoginRoutes::login);
        s.route("/v2/user/phone", LoginRoutes::phoneLogin);
        s.route("/v2/user/loginOut", LoginRoutes::loginOut);
        s.route("/v2/verify/send", LoginRoutes::sendCode);
        s.route("/v2/user/fastAccount", LoginRoutes::fastAccount);
        s.route("/v2/user/modify", LoginRoutes::modify);
        s.route("/v2/user/getInfo", LoginRoutes::getInfo);
        s.route("/v2/util/realNameSwitch", LoginRoutes::realNameSwitch);
        s.route("/v2/user/getAccountList", LoginRoutes::accountList);
        startPushServer();
    }

    // ---- methods for tests ----

    /** While set, channel-token logins (sdk_type) are refused as a failed channel verification. */
    public static void refuseChannelLogin(boolean refuse) {
        channelRefused = refuse;
    }

    /** Registers an account with this plain password (and bound phone, may be ""); returns its tx_id. */
    public static String addAccount(String account, String password, String phone) {
        Account a = new Account();
        a.txId = String.valueOf(nextId.getAndIncrement());
        a.account = account;
        a.phone = phone == null ? "" : phone;
        a.plain = password;
        a.pwdHash = hash(password);
        accounts.put(a.txId, a);
        return a.txId;
    }

    /** Sets the age and ID-card number that /v2/user/getInfo answers for the account ("" = not verified). */
    public static void setUserInfo(String account, String age, String idCard) {
        Account a = find(account);
        a.age = age;
        a.idCard = idCard;
    }

    /** The last code sent to this phone by /v2/verify/send (null if none is pending). */
    public static String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Signs the account in as a previous session would have: {tx_id, token}. */
    public static String[] issueToken(String account) {
        Account a = find(account);
        String token = newToken(a);
        return new String[]{a.txId, token};
    }

    public static boolean isTokenValid(String txId, String token) {
        return token != null && txId != null && txId.equals(tokens.get(token));
    }

    /** The password hash the server holds for the account (md5(md5(p)+p)). */
    public static String passwordHash(String account) {
        return find(account).pwdHash;
    }

    public static String wsUrl() {
        return "ws://127.0.0.1:" + pushServer.getPort() + "/ws";
    }

    /** Whether a push-channel client signed in as this user is connected. */
    public static boolean isConnected(String txId) {
        for (WebSocket conn : pushServer.getConnections()) {
            if (conn.isOpen() && txId.equals(conn.getAttachment())) return true;
        }
        return false;
    }

    /** Texts the clients sent over the push channel. */
    public static List<String> socketReceived() {
        return new ArrayList<>(socketReceived);
    }

    /** Pushes a message to the connected clients of this user. */
    public static void push(String txId, String json) {
        for (WebSocket conn : pushServer.getConnections()) {
            if (conn.isOpen() && txId.equals(conn.getAttachment())) conn.send(json);
        }
    }

    // ---- routes ----

    private static String login(PlatformServer.Req req) {
        if (!req.param("account").isEmpty()) {
            Account a = find(req.param("account"));
            if (a == null) return PlatformServer.fail("1004", "账号不存在");
            // The password field must carry the md5(md5(p)+p) hash, not the plain password; an
            // account with an empty hash cannot sign in this way.
            if (a.pwdHash.isEmpty() || !a.pwdHash.equals(req.param("password"))) {
                return PlatformServer.fail("1005", "账号或密码错误");
            }
            return loginAnswer(a);
        }
        if (!req.param("token").isEmpty()) {
            if (!isTokenValid(req.param("tx_id"), req.param("token"))) {
                return PlatformServer.fail("1003", "登录已过期，请重新登录");
            }
            // Token sign-in answers with the token sent rather than a new one.
            return loginAnswer(accounts.get(req.param("tx_id")), req.param("token"));
        }
        if (!req.param("sdk_type").isEmpty()) {
            String uid = req.param("xm_uid");
            // Only non-empty xm_uid and xm_session are required; the session is not verified with
            // the channel.
            if (channelRefused || uid.isEmpty() || req.param("xm_session").isEmpty()) {
                return PlatformServer.fail("1007", "渠道登录校验失败");
            }
            String name = req.param("sdk_type") + "_" + uid;
            Account a = find(name);
            if (a == null) {
                addAccount(name, "", "");
                a = find(name);
                // addAccount stored a hash of the empty password, which is non-empty, so it is
                // cleared to keep password sign-in closed.
                a.pwdHash = "";
                a.plain = "";
            }
            return loginAnswer(a);
        }
        return PlatformServer.fail("1001", "参数错误");
    }

    private static String phoneLogin(PlatformServer.Req req) {
        String phone = req.param("phone");
        if (!checkCode(phone, req.param("verify_code"))) return PlatformServer.fail("1002", "验证码错误");
        Account a = find(phone);
        if (a == null) {
            addAccount(phone, "", phone);
            a = find(phone);
            a.pwdHash = "";
            a.plain = "";
        }
        return loginAnswer(a);
    }

    private static String loginOut(PlatformServer.Req req) {
        if (!isTokenValid(req.param("tx_id"), req.param("token"))) {
            return PlatformServer.fail("1003", "登录已过期，请重新登录");
        }
        // Only the token sent is dropped; other tokens of the account stay valid.
        tokens.remove(req.param("token"));
        return PlatformServer.ok("{}");
    }

    private static String sendCode(PlatformServer.Req req) {
        String phone = req.param("phone");
        if (!phone.matches("1\\d{10}")) return PlatformServer.fail("1006", "手机号码格式错误");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return PlatformServer.ok("{}");
    }

    private static String fastAccount(PlatformServer.Req req) {
        String name;
        do {
            name = "bg" + String.format("%06d", random.nextInt(1000000));
        } while (find(name) != null);
        String password = new BigInteger(40, random).toString(36);
        addAccount(name, password, "");
        JsonObject data = new JsonObject();
        data.addProperty("account", name);
        data.addProperty("password", password);
        return PlatformServer.ok(data.toString());
    }

    private static String modify(PlatformServer.Req req) {
        Account a = find(req.param("account"));
        if (a == null) return PlatformServer.fail("1004", "账号不存在");
        // Without a bound phone, the account name is taken as the phone the code was sent to.
        String phone = a.phone.isEmpty() ? req.param("account") : a.phone;
        if (!checkCode(phone, req.param("verify_code"))) return PlatformServer.fail("1002", "验证码错误");
        a.pwdHash = req.param("password");
        a.plain = "";
        return PlatformServer.ok("{}");
    }

    private static String getInfo(PlatformServer.Req req) {
        if (!isTokenValid(req.param("tx_id"), req.param("token"))) {
            return PlatformServer.fail("1003", "登录已过期，请重新登录");
        }
        Account a = accounts.get(req.param("tx_id"));
        JsonObject data = new JsonObject();
        data.addProperty("tx_id", a.txId);
        data.addProperty("account", a.account);
        data.addProperty("phone", a.phone);
        data.addProperty("age", a.age);
        data.addProperty("id_card", a.idCard);
        return PlatformServer.ok(data.toString());
    }

    private static String realNameSwitch(PlatformServer.Req req) {
        Account a = isTokenValid(req.param("tx_id"), req.param("token")) ? accounts.get(req.param("tx_id")) : null;
        JsonObject data = new JsonObject();
        data.addProperty("is_pop", a != null && a.idCard.isEmpty() ? 1 : 0);
        // is_must is always 0 here.
        data.addProperty("is_must", 0);
        return PlatformServer.ok(data.toString());
    }

    /** Answers the accounts the server holds among those sent (name,hash|...) plus the signed-in one, with current hashes. */
    private static String accountList(PlatformServer.Req req) {
        if (!isTokenValid(req.param("tx_id"), req.param("token"))) {
            return PlatformServer.fail("1003", "登录已过期，请重新登录");
        }
        List<Account> list = new ArrayList<>();
        list.add(accounts.get(req.param("tx_id")));
        for (String item : req.param("account_list").split("\\|")) {
            // The hashes sent in account_list are ignored; names the server does not hold are
            // skipped.
            Account a = item.isEmpty() ? null : find(item.split(",")[0]);
            if (a != null && !list.contains(a)) list.add(a);
        }
        JsonArray array = new JsonArray();
        for (Account a : list) {
            JsonObject o = new JsonObject();
            o.addProperty("account", a.account);
            o.addProperty("phone", a.phone);
            o.addProperty("password", a.pwdHash);
            array.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("account_list", array);
        return PlatformServer.ok(data.toString());
    }

    // ---- helpers ----

    private static String loginAnswer(Account a) {
        return loginAnswer(a, newToken(a));
    }

    private static String loginAnswer(Account a, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("tx_id", a.txId);
        data.addProperty("account", a.account);
        data.addProperty("password", a.plain);
        data.addProperty("cp_uid", "");
        // is_first_login is 1 only on the account's first answer, whichever way it signed in.
        data.addProperty("is_first_login", a.loggedIn ? 0 : 1);
        JsonObject ext = new JsonObject();
        ext.addProperty("ws_url", wsUrl());
        data.add("ext", ext);
        a.loggedIn = true;
        return PlatformServer.ok(data.toString());
    }

    private static String newToken(Account a) {
        String token = new BigInteger(128, random).toString(16);
        tokens.put(token, a.txId);
        return token;
    }

    private static boolean checkCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) return false;
        codes.remove(phone);
        return true;
    }

    private static Account find(String name) {
        for (Account a : accounts.values()) {
            if (a.account.equals(name) || (!a.phone.isEmpty() && a.phone.equals(name))) return a;
        }
        return null;
    }

    private static String hash(String p) {
        return md5(md5(p) + p);
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void startPushServer() {
        pushServer = new PushServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        pushServer.setReuseAddr(true);
        pushServer.setDaemon(true);
        pushServer.start();
        try {
            if (!pushServer.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("push server did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The push channel: a client connects with ?tx_id=&token= of a valid sign-in. */
    static class PushServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        PushServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> query = new HashMap<>();
            String raw = URI.create(handshake.getResourceDescriptor()).getQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) query.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
            if (!isTokenValid(query.get("tx_id"), query.get("token"))) {
                conn.close(1008, "token invalid");
                return;
            }
            conn.setAttachment(query.get("tx_id"));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // Messages from every connection go into one list, not split by user, and nothing
            // clears it.
            socketReceived.add(message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
