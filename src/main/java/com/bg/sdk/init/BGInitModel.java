/*
 * Holds the configuration returned by the init request. Fields other than the router pair have
 * only getters. The int fields are switches for the float button, menu entries, account saving, H5
 * game, notice, QQ group, exit page and splash recommendation, several paired with a url. Only the
 * router pair is writable: setRouter stores a user-center target and marks it pending, and
 * resetRouterStatus clears the mark after a page reads it.
 */
package com.bg.sdk.init;

/**
 * 初始化接口返回的配置 (data)
 */
public class BGInitModel {

    // 浮标及菜单开关
    private int is_float;
    private int is_gift_package;
    private int is_game;
    private int is_vip;
    private int is_customer;
    private int is_find;
    private int is_news;

    /**
     * Switches with no paired url.
     */
    private int is_save_account;
    private int is_tx_login;

    // h5游戏
    private int is_h5_game;
    private String h5_game_url;

    // 公告
    private int is_login_notice;
    private String login_notice_url;
    private int qq_group_switch;
    private String qq_group_link;

    /**
     * Real-name verification page url, with no switch of its own.
     */
    private String verify_realname_url;

    // 退出
    private int is_quit;
    private String quit_url;

    // 首次启动推荐页
    private int is_splash_recommend;
    private String splash_recommend_url;

    /**
     * Standalone urls without a paired switch.
     */
    private String share_url;
    private String website_url;
    private String float_icon_url;
    private String float_ex_url;

    // 用户中心打开的页面
    private String router;
    /**
     * 1 means a route is waiting to be read; setRouter sets it to 1 and resetRouterStatus sets it
     * to 0.
     */
    private int router_status;

    public int getIs_float() {
        return is_float;
    }

    public int getIs_gift_package() {
        return is_gift_package;
    }

    public int getIs_game() {
        return is_game;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public int getIs_customer() {
        return is_customer;
    }

    public int getIs_find() {
        return is_find;
    }

    public int getIs_news() {
        return is_news;
    }

    public int getIs_save_account() {
        return is_save_account;
    }

    public int getIs_tx_login() {
        return is_tx_login;
    }

    public int getIs_h5_game() {
        return is_h5_game;
    }

    public String getH5_game_url() {
        return h5_game_url;
    }

    public int getIs_login_notice() {
        return is_login_notice;
    }

    public String getLogin_notice_url() {
        return login_notice_url;
    }

    public int getQq_group_switch() {
        return qq_group_switch;
    }

    public String getQq_group_link() {
        return qq_group_link;
    }

    public String getVerify_realname_url() {
        return verify_realname_url;
    }

    public int getIs_quit() {
        return is_quit;
    }

    public String getQuit_url() {
        return quit_url;
    }

    public int getIs_splash_recommend() {
        return is_splash_recommend;
    }

    public String getSplash_recommend_url() {
        return splash_recommend_url;
    }

    public String getShare_url() {
        return share_url;
    }

    public String getWebsite_url() {
        return website_url;
    }

    public String getFloat_icon_url() {
        return float_icon_url;
    }

    public String getFloat_ex_url() {
        return float_ex_url;
    }

    public String getRouter() {
        return router;
    }

    public int getRouter_status() {
        return router_status;
    }

    /**
     * 重置路由状态，页面需重新读取路由
     */
    public void resetRouterStatus() {
        // Only the status is cleared and getRouter still returns the old text, so readers check
        // getRouter_status first, as BGJsInterface.getRouter does.
        router_status = 0;
    }

    public void setRouter(String router) {
        // Setting a route, even the same one, marks it pending again, so the user-center page
        // reads it once more.
        this.router = router;
        this.router_status = 1;
    }
}
