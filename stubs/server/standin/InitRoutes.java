/*
 * Stand-in for the platform server's init and report endpoints: the init config (/v2/init/init) with the pages it
 * points at, the agreement pages, the online force upgrade (/v2/popup/forceUpgrade), the anti-addiction check
 * (/v2/user/checkAntiIndulgence), the package version check (/v2/util/checkVersion), the device start
 * (/v2/device/start) and the /v2/report/... endpoints of BGReportAction (the report log is CoreRoutes').
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InitRoutes {
    /** Pages the init answer names: use PlatformServer.url(path). */
    public static final String GAME_PATH = "/files/game/index.html";
    public static final String NOTICE_PATH = "/files/sdk/notice.html";
    public static final String REAL_NAME_PATH = "/files/sdk/real_name.html";
    public static final String QUIT_PATH = "/files/sdk/quit.html";
    public static final String RECOMMEND_PATH = "/files/sdk/recommend.html";
    public static final String SHARE_PATH = "/files/sdk/share.html";
    public static final String WEBSITE_PATH = "/files/sdk/website.html";
    public static final String QQ_GROUP_PATH = "/files/sdk/qq_group.html";
    /** Agreement pages that the consent and login popups load when user_agree_url is empty. */
    public static final String PRIVACY_PATH = "/static/privacy_common.html";
    public static final String PROTOCOL_PATH = "/static/protocol_common.html";

    private static final String MODEL = "init.model";
    private static final String FAILS = "init.fails";
    private static final String LATEST_VERSION = "init.latestVersion";
    private static final String FORCE_UPGRADE = "init.forceUpgrade";
    private static final String ANTI_INDULGENCE = "init.antiIndulgence";
    private static final String REPORT_ROWS = "init.reportRows";
    private static final String EVENT_SWITCH = "init.eventSwitch";
    private static final String DEVICES = "init.devices";
    private static final String ROLES = "init.roles";

    private static final String[] ROLE_FIELDS = {"role_id", "role_name", "role_level", "server_key", "server_name"};

    public static void register(PlatformServer s) {
        putPage(s, GAME_PATH, "游戏");
        putPage(s, NOTICE_PATH, "游戏公告");
        putPage(s, REAL_NAME_PATH, "实名认证");
        putPage(s, QUIT_PATH, "退出推荐");
        putPage(s, RECOMMEND_PATH, "推荐");
        putPage(s, SHARE_PATH, "分享");
        putPage(s, WEBSITE_PATH, "官网");
        putPage(s, QQ_GROUP_PATH, "QQ群");
        putPage(s, PRIVACY_PATH, "隐私政策");
        putPage(s, PROTOCOL_PATH, "用户协议");
        s.state.put(DEVICES, ConcurrentHashMap.newKeySet());
        s.state.put(ROLES, new ConcurrentHashMap<String, Map<String, String>>());
        reset(s);

        // /v2/init/init ignores the request's parameters; its answer comes only from the queued
        // failures and the model.
        s.route("/v2/init/init", req -> init(s));
        s.route("/v2/popup/forceUpgrade", req -> {
            if (!loggedIn(req)) {
                return PlatformServer.fail("401", "请先登录");
            }
            String[] upgrade = (String[]) s.state.get(FORCE_UPGRADE);
            JsonObject data = new JsonObject();
            data.addProperty("is_force", Integer.parseInt(upgrade[0]));
            data.addProperty("new_package_url", upgrade[1]);
            data.addProperty("content", upgrade[2]);
            return PlatformServer.ok(data.toString());
        });
        s.route("/v2/user/checkAntiIndulgence", req -> {
            if (!loggedIn(req)) {
                return PlatformServer.fail("401", "请先登录");
            }
            String refused = (String) s.state.get(ANTI_INDULGENCE);
            return refused.isEmpty() ? PlatformServer.ok("{}") : PlatformServer.fail("403", refused);
        });
        s.route("/v2/util/checkVersion", req -> checkVersion(s, req));
        s.route("/v2/device/start", req -> {
            if (req.param("android_id").isEmpty()) {
                return PlatformServer.fail("400", "android_id is required");
            }
            // is_new is 1 only the first time an android_id is seen; reset() keeps the device set,
            // so ids stay known across resets.
            boolean isNew = devices(s).add(req.param("android_id"));
            return PlatformServer.ok("{\"is_new\":" + (isNew ? 1 : 0) + "}");
        });

        s.route("/v2/report/channelLog", req -> required(req, "sdkType", "event"));
        // quickData and channelAdInfo accept any request and keep nothing.
        s.route("/v2/report/quickData", req -> PlatformServer.ok("{}"));
        s.route("/v2/report/channelAdInfo", req -> PlatformServer.ok("{}"));
        s.route("/v2/report/actionLog", req -> required(req, "event", "create_time"));
        s.route("/v2/report/eventSwitch", req -> eventSwitch(s, req));
        s.route("/v2/report/roleCreate", req -> role(s, req, true));
        s.route("/v2/report/roleUpgrade", req -> role(s, req, false));
        s.route("/v2/report/roleEnterGame", req -> role(s, req, false));
        // Only the sign-in fields are checked; the recharge details are neither checked nor kept.
        s.route("/v2/report/rechargeEvent", req -> loggedIn(req) ? PlatformServer.ok("{}") : PlatformServer.fail("401", "请先登录"));
        s.route("/v2/report/config", req -> {
            JsonArray rows = new JsonArray();
            for (String[] r : reportRows(s)) {
                JsonObject row = new JsonObject();
                row.addProperty("use_index", r[0]);
                row.addProperty("callback_index", r[1]);
                row.addProperty("ratio", r[2]);
                rows.add(row);
            }
            JsonObject data = new JsonObject();
            data.add("rows", rows);
            return PlatformServer.ok(data.toString());
        });
    }

    /** Restores the default answers: every switch of the init answer on except the popups, no update, no failure. */
    public static void reset() {
        reset(PlatformServer.get());
    }

    private static void reset(PlatformServer s) {
        Map<String, Object> model = new ConcurrentHashMap<>();
        for (String key : new String[]{"is_float", "is_gift_package", "is_game", "is_vip", "is_customer", "is_find",
                "is_news", "is_save_account", "is_h5_game", "qq_group_switch"}) {
            model.put(key, 1);
        }
        for (String key : new String[]{"is_tx_login", "is_login_notice", "is_quit", "is_splash_recommend"}) {
            model.put(key, 0);
        }
        model.put("h5_game_url", s.url(GAME_PATH));
        model.put("login_notice_url", s.url(NOTICE_PATH));
        model.put("qq_group_link", s.url(QQ_GROUP_PATH));
        model.put("verify_realname_url", s.url(REAL_NAME_PATH));
        model.put("quit_url", s.url(QUIT_PATH));
        model.put("splash_recommend_url", s.url(RECOMMEND_PATH));
        model.put("share_url", s.url(SHARE_PATH));
        model.put("website_url", s.url(WEBSITE_PATH));
        model.put("float_icon_url", s.url(FloatRoutes.FLOAT_ICON_PATH));
        model.put("float_ex_url", s.url(FloatRoutes.USER_CENTER_PATH));
        s.state.put(MODEL, model);
        s.state.put(FAILS, new CopyOnWriteArrayList<String[]>());
        s.state.put(LATEST_VERSION, new Object[]{0, ""});
        s.state.put(FORCE_UPGRADE, new String[]{"0", "", ""});
        s.state.put(ANTI_INDULGENCE, "");
        s.state.put(REPORT_ROWS, new CopyOnWriteArrayList<String[]>());
        s.state.put(EVENT_SWITCH, new ConcurrentHashMap<String, String>());
    }

    /** Sets a field of the init answer's data (an Integer switch or a String URL). */
    public static void setInit(String key, Object value) {
        model(PlatformServer.get()).put(key, value);
    }

    /** The next init request is answered with this failure instead of the init data. */
    public static void failNextInit(String code, String msg) {
        fails(PlatformServer.get()).add(new String[]{code, msg});
    }

    /** The newest package the version check knows; a client with a lower app_version_code is offered it. */
    public static void setNewVersion(int versionCode, String packageUrl) {
        PlatformServer.get().state.put(LATEST_VERSION, new Object[]{versionCode, packageUrl});
    }

    public static void setForceUpgrade(boolean force, String packageUrl, String content) {
        PlatformServer.get().state.put(FORCE_UPGRADE, new String[]{force ? "1" : "0", packageUrl, content});
    }

    /** A non-empty message makes the anti-addiction check refuse play with that message; "" allows it. */
    public static void setAntiIndulgence(String refusedMsg) {
        PlatformServer.get().state.put(ANTI_INDULGENCE, refusedMsg == null ? "" : refusedMsg);
    }

    /** Adds a row to the channel report config handed out by /v2/report/config. */
    public static void addReportConfig(String useIndex, String callbackIndex, String ratio) {
        reportRows(PlatformServer.get()).add(new String[]{useIndex, callbackIndex, ratio});
    }

    /** Whether /v2/report/eventSwitch tells the client to report this use index (default: report). */
    public static void setEventSwitch(String useIndex, boolean report) {
        eventSwitches(PlatformServer.get()).put(useIndex, report ? "1" : "0");
    }

    /** The role the server holds for this user and role id (fields as last reported), or null. */
    public static Map<String, String> role(String txId, String roleId) {
        return roles(PlatformServer.get()).get(txId + "/" + roleId);
    }

    private static String init(PlatformServer s) {
        List<String[]> fails = fails(s);
        if (!fails.isEmpty()) {
            String[] fail = fails.remove(0);
            return PlatformServer.fail(fail[0], fail[1]);
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, Object> e : new LinkedHashMap<>(model(s)).entrySet()) {
            if (e.getValue() instanceof Number) {
                data.addProperty(e.getKey(), (Number) e.getValue());
            } else {
                data.addProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return PlatformServer.ok(data.toString());
    }

    private static String checkVersion(PlatformServer s, PlatformServer.Req req) {
        int current;
        try {
            current = Integer.parseInt(req.param("app_version_code"));
        } catch (NumberFormatException e) {
            return PlatformServer.fail("400", "app_version_code is required");
        }
        Object[] latest = (Object[]) s.state.get(LATEST_VERSION);
        JsonObject data = new JsonObject();
        if ((Integer) latest[0] > current) {
            data.addProperty("has_new", 1);
            data.addProperty("version_code", (Integer) latest[0]);
            data.addProperty("package_url", (String) latest[1]);
        } else {
            data.addProperty("has_new", 0);
        }
        return PlatformServer.ok(data.toString());
    }

    private static String eventSwitch(PlatformServer s, PlatformServer.Req req) {
        if (!loggedIn(req)) {
            return PlatformServer.fail("401", "请先登录");
        }
        if (req.param("use_index").isEmpty()) {
            return PlatformServer.fail("400", "use_index is required");
        }
        JsonObject data = new JsonObject();
        data.addProperty("use_index", req.param("use_index"));
        data.addProperty("callback_index", req.param("callback_index"));
        // A use index never set through setEventSwitch gets "1"; callback_index is echoed back as
        // sent, even when empty.
        data.addProperty("is_report", eventSwitches(s).getOrDefault(req.param("use_index"), "1"));
        return PlatformServer.ok(data.toString());
    }

    /** Role create stores the role; upgrade and enter game update a role the server already holds. */
    private static String role(PlatformServer s, PlatformServer.Req req, boolean create) {
        if (!loggedIn(req)) {
            return PlatformServer.fail("401", "请先登录");
        }
        if (req.param("role_id").isEmpty() || req.param("server_key").isEmpty()) {
            return PlatformServer.fail("400", "role_id and server_key are required");
        }
        // Roles are keyed by tx_id and role_id; server_key is required but not part of the key,
        // and reset() does not clear the roles.
        String key = req.param("tx_id") + "/" + req.param("role_id");
        Map<String, String> role = roles(s).get(key);
        if (role == null) {
            if (!create) {
                return PlatformServer.fail("404", "角色不存在");
            }
            role = new ConcurrentHashMap<>();
            roles(s).put(key, role);
        }
        for (String field : ROLE_FIELDS) {
            role.put(field, req.param(field));
        }
        return PlatformServer.ok("{}");
    }

    private static String required(PlatformServer.Req req, String... keys) {
        for (String key : keys) {
            if (req.param(key).isEmpty()) {
                return PlatformServer.fail("400", key + " is required");
            }
        }
        return PlatformServer.ok("{}");
    }

    /**
     * Any non-empty tx_id and token count as signed in here; the pair is not checked against
     * LoginRoutes' tokens.
     */
    private static boolean loggedIn(PlatformServer.Req req) {
        return !req.param("tx_id").isEmpty() && !req.param("token").isEmpty();
    }

    private static void putPage(PlatformServer s, String path, String title) {
        s.putFile(path, ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + title
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> model(PlatformServer s) {
        return (Map<String, Object>) s.state.get(MODEL);
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> fails(PlatformServer s) {
        return (List<String[]>) s.state.get(FAILS);
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> reportRows(PlatformServer s) {
        return (List<String[]>) s.state.get(REPORT_ROWS);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> devices(PlatformServer s) {
        return (Set<String>) s.state.get(DEVICES);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> roles(PlatformServer s) {
        return (Map<String, Map<String, String>>) s.state.get(ROLES);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> eventSwitches(PlatformServer s) {
        return (Map<String, String>) s.state.get(EVENT_SWITCH);
    }
}
