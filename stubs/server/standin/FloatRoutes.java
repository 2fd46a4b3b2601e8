/*
 * Stand-in for the platform server's float-window endpoints: the mini-game config (/v2/util/miniGame), the standby
 * ad config (/v2/info/adpop, BGAdUrl.AD_URL_CONFIG) with the ad images it names, and the files the init answer
 * points at (float icon, user-centre page) plus the mini-game page.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class FloatRoutes {
    /** Paths of the files the init answer names (float_icon_url, float_ex_url): use PlatformServer.url(path). */
    public static final String FLOAT_ICON_PATH = "/files/float/float_icon.png";
    public static final String USER_CENTER_PATH = "/files/float/user_center.html";
    public static final String MINI_GAME_PAGE_PATH = "/files/minigame/index.html";
    public static final String[] AD_IMAGE_PATHS = {"/files/ad/standby_main.png", "/files/ad/standby_1.png", "/files/ad/standby_2.png"};

    private static final String MINI_GAME_ON = "float.miniGameOn";
    private static final String MINI_GAME_DURATION = "float.miniGameDuration";
    private static final String AD_SWITCH = "float.adSwitch";
    private static final String STANDBY_TIME = "float.standbyTime";
    private static final String AD_INTERVAL = "float.adInterval";
    private static final String AD_IMAGE_MISSING = "float.adImageMissing";

    public static void register(PlatformServer s) {
        s.state.put(MINI_GAME_ON, Boolean.TRUE);
        s.state.put(MINI_GAME_DURATION, 600L);
        s.state.put(AD_SWITCH, "1");
        s.state.put(STANDBY_TIME, 60);
        s.state.put(AD_INTERVAL, 5);
        s.state.put(AD_IMAGE_MISSING, Boolean.FALSE);

        s.putFile(FLOAT_ICON_PATH, png(new Color(0x1E88E5)));
        s.putFile(USER_CENTER_PATH, html("用户中心"));
        s.putFile(MINI_GAME_PAGE_PATH, html("小游戏"));
        s.putFile(AD_IMAGE_PATHS[0], png(new Color(0xE53935)));
        s.putFile(AD_IMAGE_PATHS[1], png(new Color(0x43A047)));
        s.putFile(AD_IMAGE_PATHS[2], png(new Color(0xFDD835)));

        // /v2/util/miniGame ignores the request's parameters, so every caller gets the same
        // answer.
        s.route("/v2/util/miniGame", req -> miniGame(s));
        s.route("/v2/info/adpop", req -> {
            // Only the presence of tx_id and token is checked; they are not matched against the
            // tokens LoginRoutes issues.
            if (req.param("tx_id").isEmpty() || req.param("token").isEmpty()) {
                return PlatformServer.fail("401", "请先登录");
            }
            return adPop(s);
        });
    }

    /** Whether /v2/util/miniGame offers the mini game, and the play time (seconds) it still grants. */
    public static void setMiniGame(boolean on, long duration) {
        PlatformServer s = PlatformServer.get();
        s.state.put(MINI_GAME_ON, on);
        s.state.put(MINI_GAME_DURATION, duration);
    }

    /** The standby ad's switch ("1" on), seconds of idleness before it shows and seconds per image. */
    public static void setStandbyAd(String adSwitch, int standbyTime, int interval) {
        PlatformServer s = PlatformServer.get();
        s.state.put(AD_SWITCH, adSwitch);
        s.state.put(STANDBY_TIME, standbyTime);
        s.state.put(AD_INTERVAL, interval);
    }

    /** While set, the ad config's first image (img_url) names a file the server does not have. */
    public static void setAdImageMissing(boolean missing) {
        PlatformServer.get().state.put(AD_IMAGE_MISSING, missing);
    }

    private static String miniGame(PlatformServer s) {
        JsonObject data = new JsonObject();
        boolean on = (Boolean) s.state.get(MINI_GAME_ON);
        data.addProperty("is_show_mini_game", on ? 1 : 0);
        if (on) {
            long duration = (Long) s.state.get(MINI_GAME_DURATION);
            data.addProperty("duration", duration);
            data.addProperty("game_url", s.url(MINI_GAME_PAGE_PATH));
            // msg is this fixed text whenever the mini game is on, whatever duration is set.
            data.addProperty("msg", "今日小游戏时长已用完");
        }
        return PlatformServer.ok(data.toString());
    }

    private static String adPop(PlatformServer s) {
        JsonObject ad = new JsonObject();
        ad.addProperty("switch", (String) s.state.get(AD_SWITCH));
        ad.addProperty("standby_time", (Integer) s.state.get(STANDBY_TIME));
        boolean missing = (Boolean) s.state.get(AD_IMAGE_MISSING);
        ad.addProperty("img_url", s.url(missing ? "/files/ad/missing.png" : AD_IMAGE_PATHS[0]));
        JsonArray urls = new JsonArray();
        urls.add(s.url(AD_IMAGE_PATHS[1]));
        urls.add(s.url(AD_IMAGE_PATHS[2]));
        ad.add("img_urls", urls);
        JsonObject pop = new JsonObject();
        pop.addProperty("interval", (Integer) s.state.get(AD_INTERVAL));
        JsonObject data = new JsonObject();
        data.add("ad", ad);
        data.add("pop", pop);
        return PlatformServer.ok(data.toString());
    }

    private static byte[] html(String title) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(Color color) {
        try {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
