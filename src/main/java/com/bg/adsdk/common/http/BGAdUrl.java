/*
 * Builds the ad config endpoint by appending "/v2" and then "/info/adpop" to the base domain
 * constant.
 */
package com.bg.adsdk.common.http;

public class BGAdUrl {
    //当前域名
    public static final String DOMIN = "http://sdk.gameunion.example";
    public static final String DOMIN_WITH_VERSION = DOMIN + "/v2";

    //广告sdk配置
    public static final String AD_URL_CONFIG = DOMIN_WITH_VERSION + "/info/adpop";

    public static String REPLACE_DOMIN = "";
}
