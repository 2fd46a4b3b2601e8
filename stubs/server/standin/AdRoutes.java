/*
 * Stand-in for the ad service (sdk.adservice.example): the ad type config (/v2/info/adTypeConfig, BGCfgManager)
 * with the banner, reward and interstitial configs, their priorities (lower number first) and refresh times, all
 * as strings; and the ad action log (/v2/report/actionLog, AdReportAction), which it keeps. The report host's
 * action log (api.reportsvc.example, BGReportAction) shares that path; routes are by path and this one is registered
 * after InitRoutes', so it answers that host as InitRoutes does.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdRoutes {
    public static final String AD_HOST = "sdk.adservice.example";

    private static final String CONFIG = "ad.config";
    private static final String ACTIONS = "ad.actions";

    public static void register(PlatformServer s) {
        s.state.put(ACTIONS, new CopyOnWriteArrayList<Map<String, String>>());
        putDefaultConfig(s);
        s.route("/v2/info/adTypeConfig", req -> PlatformServer.ok(config(s).toString()));
        s.route("/v2/report/actionLog", req -> {
            if (!AD_HOST.equals(req.host)) {
                // BGReportAction's log on the report host, as InitRoutes answers it
                return req.param("event").isEmpty() || req.param("create_time").isEmpty()
                        ? PlatformServer.fail("400", "event and create_time are required") : PlatformServer.ok("{}");
            }
            if (req.param("event").isEmpty() || req.param("ad_type").isEmpty()) {
                return PlatformServer.fail("400", "event and ad_type are required");
            }
            actions(s).add(new LinkedHashMap<>(req.params));
            return PlatformServer.ok("{}");
        });
    }

    /** Back to the default config: reward video first for rewards, the plain interstitial first for inters. */
    public static void resetConfig() {
        putDefaultConfig(PlatformServer.get());
    }

    private static void putDefaultConfig(PlatformServer s) {
        JsonObject cfg = new JsonObject();
        cfg.addProperty("banner_refresh", "30");
        cfg.addProperty("can_show_banner", "1");
        cfg.addProperty("can_show_top_banner", "1");
        cfg.addProperty("inter_refresh", "60");
        JsonObject banner = new JsonObject();
        banner.add("template2", entry("1", "底部模板横幅"));
        banner.add("template3", entry("2", "底部模板横幅"));
        cfg.add("bannerCfg", banner);
        JsonObject reward = new JsonObject();
        reward.add("reward", entry("1", "观看视频领取奖励"));
        reward.add("template5", entry("2", "点击广告领取奖励"));
        reward.add("inter", entry("3", "观看广告领取奖励"));
        cfg.add("rewardCfg", reward);
        JsonObject inter = new JsonObject();
        inter.add("inter", entry("1", "插屏广告"));
        inter.add("template4", entry("2", "模板插屏"));
        cfg.add("interCfg", inter);
        s.state.put(CONFIG, cfg);
    }

    /** Sets the priority of one entry (e.g. "rewardCfg", "template5", "0"), adding the entry if it is new. */
    public static void setPriority(String cfgName, String adKey, String priority) {
        PlatformServer s = PlatformServer.get();
        JsonObject cfg = config(s).deepCopy();
        JsonObject group = cfg.getAsJsonObject(cfgName);
        if (!group.has(adKey)) {
            group.add(adKey, entry(priority, adKey));
        } else {
            group.getAsJsonObject(adKey).addProperty("priority", priority);
        }
        s.state.put(CONFIG, cfg);
    }

    /** Sets a top-level switch or time of the config (can_show_banner, banner_refresh, inter_refresh ...). */
    public static void setValue(String key, String value) {
        PlatformServer s = PlatformServer.get();
        JsonObject cfg = config(s).deepCopy();
        cfg.addProperty(key, value);
        s.state.put(CONFIG, cfg);
    }

    /** The ad action logs received from the ad host, oldest first (event, ad_type, ad_place, content ...). */
    public static List<Map<String, String>> actions() {
        return new ArrayList<>(actions(PlatformServer.get()));
    }

    public static void clearActions() {
        actions(PlatformServer.get()).clear();
    }

    private static JsonObject entry(String priority, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("priority", priority);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject config(PlatformServer s) {
        return (JsonObject) s.state.get(CONFIG);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> actions(PlatformServer s) {
        return (List<Map<String, String>>) s.state.get(ACTIONS);
    }
}
