/*
 * Builds POST requests for the payment service. Each method starts from device parameters plus the
 * login's tx_id and token, adds its own fields, and hands the map and the caller's listener to
 * BGHttp.post. The listener receives the response directly, and nothing here inspects it.
 */
package com.bg.sdk.pay;

import android.text.TextUtils;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGParamsHelper;
import com.bg.sdk.common.http.BGHttp;

import java.util.List;
import java.util.Map;

/**
 * 支付相关请求
 */
public class BGPayAction {

    private static final String URL_PAY_CONFIG = "http://sdk.sdkhost.example/v2/payment/payConfig";
    private static final String URL_CREATE_ORDER = "http://sdk.sdkhost.example/v2/payment/createOrder";
    private static final String URL_QUERY_ORDER = "http://sdk.sdkhost.example/v2/payment/queryOrder";

    /**
     * 获取支付配置（平台币余额、本单可用代金券等）
     */
    public static void requestPayConfig(BGOrderInfo orderInfo, BGSDKListener listener) {
        // The money value is turned into text by string concatenation.
        Map<String, String> params = userParams();
        params.put("money", orderInfo.getMoney() + "");
        BGHttp.post(URL_PAY_CONFIG, params, true, listener);
    }

    /**
     * 渠道下单，payType 为支付方式或渠道名
     */
    public static void order(BGOrderInfo orderInfo, String payType, BGSDKListener listener) {
        // Passes null card info, so no voucher or platform-coin fields are added.
        order(orderInfo, payType, null, listener);
    }

    /**
     * 下单，cardInfo 为下单页面选择的代金券、平台币等信息，成功时 data 中有 order_id
     */
    public static void order(BGOrderInfo orderInfo, String payType, Map<String, String> cardInfo, BGSDKListener listener) {
        Map<String, String> params = userParams();
        params.put("pay_type", payType);
        params.put("money", orderInfo.getMoney() + "");
        params.put("currency", orderInfo.getCurrency());
        params.put("trade_no", orderInfo.getTradeNo());
        params.put("product_id", orderInfo.getProductId());
        params.put("product_name", orderInfo.getProductName());
        params.put("product_value", orderInfo.getProductValue());
        params.put("role_id", orderInfo.getRoleId());
        params.put("role_name", orderInfo.getRoleName());
        params.put("role_level", orderInfo.getRoleLevel());
        params.put("role_unique_id", orderInfo.getRoleUniqueId());
        params.put("server_id", orderInfo.getServerId());
        params.put("server_name", orderInfo.getServerName());
        params.put("server_unique_id", orderInfo.getServerUniqueId());
        params.put("server_zone_id", orderInfo.getServerZoneId());
        params.put("origin_server_id", orderInfo.getOriginSrverId());
        params.put("origin_server_name", orderInfo.getOriginServerName());
        params.put("custom", orderInfo.getCustom());
        params.put("pay_from", orderInfo.getPayFrom());
        params.put("notify_url", orderInfo.getNotifyUrl());
        // cardInfo is merged last, so its keys replace any order fields with the same name, such
        // as money.
        if (cardInfo != null) {
            params.putAll(cardInfo);
        }
        BGHttp.post(URL_CREATE_ORDER, params, true, listener);
    }

    /**
     * 查询订单状态，data 中 orders 为 [{order_id, status}]，status 1 为已支付
     */
    public static void queryOrders(List<String> orderIds, BGSDKListener listener) {
        Map<String, String> params = userParams();
        // The ids go out as one comma-joined value; for example, ["a","b"] gives "a,b".
        params.put("order_ids", TextUtils.join(",", orderIds));
        // Unlike the other two requests, this one passes false as the third BGHttp.post argument.
        BGHttp.post(URL_QUERY_ORDER, params, false, listener);
    }

    /**
     * Without a login, only the map from BGParamsHelper is sent; with one, tx_id and token are
     * added to that same map.
     */
    private static Map<String, String> userParams() {
        Map<String, String> params = BGParamsHelper.deviceParams();
        if (BGSession.getLoginInfo() != null) {
            params.put("tx_id", BGSession.getLoginInfo().getUserId());
            params.put("token", BGSession.getLoginInfo().getAuthorizeCode());
        }
        return params;
    }
}
