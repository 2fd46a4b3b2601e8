/*
 * Holds the SDK's base domain, a page address built from it when the class loads, and a writable
 * replacement domain that the shown constants never read.
 */
package com.bg.sdk.common.http;

public class BGUrl {
    //当前域名
    public static final String DOMIN = "http://api.sdkhost.example";

    //转盘活动页
    public static final String BG_URL_AD_TURBTABLE = DOMIN + "/h5/turntable";

    //替换域名，非空时替换DOMIN
    public static String REPLACE_DOMIN = "";
}
