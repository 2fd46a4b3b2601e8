/*
 * Runs payment and tracks orders until they are paid. pay either hands the order to a channel
 * payment method found by reflection, or fetches a pay config, shows the pay popup and calls order
 * with the chosen way. order stores the order JSON, appends its id to a comma-separated unfinished
 * list kept through BGSPHelper, opens pay_url if there is one, and starts polling. Polling runs
 * queryTask on the main handler while isQuerying is set and ids remain; it drops paid ids and
 * notifies the listener. Because the list is stored, notifyOldOrder can resume polling after a
 * later login.
 */
package com.bg.sdk.pay;

import android.text.TextUtils;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGSPHelper;
import com.bg.sdk.common.ui.BGWebview;
import com.bg.sdk.pay.ui.BGPayPopWin;
import com.google.gson.Gson;
import com.prisara.union.common.ITXChannelManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单管理：下单、本地保存订单、查询未完成订单并通知支付结果
 */
public class BGOrderManager {

    /**
     * Prefix for per-order JSON keys; each key is this prefix plus the server's order id.
     */
    private static final String KEY_ORDER = "bg_order_";
    private static final String KEY_UNFINISHED = "bg_unfinished_orders";
    /**
     * Milliseconds between one query response and the next query.
     */
    private static final long QUERY_PERIOD = 3 * 1000;

    private static BGOrderManager instance;

    private BGPayListener mPayListener;

    // 查询服务是否开启
    private boolean isQuerying = false;

    /**
     * One shared Runnable, so removeCallbacks can cancel any pending poll before another is
     * posted.
     */
    private final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            queryOrders();
        }
    };

    private BGOrderManager() {
    }

    public static BGOrderManager getInstance() {
        if (instance == null) {
            instance = new BGOrderManager();
        }
        return instance;
    }

    /**
     * With no listener, failures still toast and successes only log.
     */
    public void setPayListener(BGPayListener payListener) {
        mPayListener = payListener;
    }

    /**
     * 支付：小米渠道时交给渠道支付，否则获取支付配置并打开下单页面
     */
    public void pay(final BGOrderInfo orderInfo) {
        // A non-null channel method takes over entirely; even when invoke throws, the default flow
        // is not tried.
        Method chPay = getChPay();
        if (chPay != null) {
            try {
                chPay.invoke(null, orderInfo);
            } catch (Exception e) {
                BGLog.e("渠道支付失败：" + e);
            }
            return;
        }

        BGPayAction.requestPayConfig(orderInfo, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String code) {
                if (!"200".equals(code)) {
                    payFail((String) map.get("msg"));
                    return;
                }
                // data is turned into a string and parsed by Gson into BGPayConfig.
                BGPayConfig config = new Gson().fromJson(map.get("data").toString(), BGPayConfig.class);
                BGPayPopWin.show(BGSession.getMainActivity(), orderInfo, config, new BGPayPopWin.BGPayWayListener() {
                    @Override
                    public void payWay(String payType, Map<String, String> cardInfo) {
                        order(orderInfo, payType, cardInfo);
                    }
                });
            }
        });
    }

    // 当前渠道为小米渠道时返回其 chPay
    private Method getChPay() {
        try {
            // A failed class lookup is caught below and yields null, which means default payment.
            Class<?> channel = Class.forName("com.prisara.union.channel.ITX3rdChannel");
            if (channel.isInstance(ITXChannelManager.getInstance().Channel())) {
                // pay invokes this with a null receiver, so it is called as a static method taking
                // one BGOrderInfo.
                return channel.getMethod("chPay", BGOrderInfo.class);
            }
        } catch (Exception e) {
            BGLog.d("未找到渠道支付---使用默认支付：" + e);
        }
        return null;
    }

    private void order(final BGOrderInfo orderInfo, String payType, Map<String, String> cardInfo) {
        BGPayAction.order(orderInfo, payType, cardInfo, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String code) {
                if (!"200".equals(code)) {
                    payFail((String) map.get("msg"));
                    return;
                }
                JSONObject data = (JSONObject) map.get("data");
                String orderId = data.optString("order_id");
                // The order JSON is stored before the id is listed, so getOrderInfoFromLocal can
                // resolve any id the poll reports.
                BGSPHelper.saveCustom(KEY_ORDER + orderId, new Gson().toJson(orderInfo));
                List<String> unfinished = loadUnfinished();
                unfinished.add(orderId);
                // The list is read, extended and written back as one string; for example, "a1,b2"
                // becomes "a1,b2,c3".
                saveUnfinished(unfinished);

                // 平台币和代金券全额抵扣时没有支付页面
                String payUrl = data.optString("pay_url");
                if (payUrl.length() > 0) {
                    BGWebview.getInstance().show(payUrl, "pay");
                }
                // Polling starts whether or not a pay page was opened.
                startQueryService();
            }
        });
    }

    private void payFail(String msg) {
        BGLog.toast(msg);
        if (mPayListener != null) {
            mPayListener.onPayFail(msg);
        }
    }

    /**
     * 按订单号取本地保存的订单
     */
    public BGOrderInfo getOrderInfoFromLocal(String orderId) {
        // An empty stored string gives null instead of being parsed.
        String json = BGSPHelper.loadCustom(KEY_ORDER + orderId);
        if (json.length() == 0) {
            return null;
        }
        return new Gson().fromJson(json, BGOrderInfo.class);
    }

    /**
     * 登录后继续查询此前未完成的订单
     */
    public void notifyOldOrder() {
        // Restarts polling only when ids are still listed; closing the query service leaves the
        // list in place.
        if (loadUnfinished().size() > 0) {
            startQueryService();
        }
    }

    /**
     * 关闭订单查询（退出登录时）
     */
    public void closeQueryService() {
        // Clearing the flag also makes a query response that is still in flight return without
        // rescheduling.
        isQuerying = false;
        BGSession.getMainHandler().removeCallbacks(queryTask);
    }

    private void startQueryService() {
        isQuerying = true;
        // Removing first keeps at most one task queued, so repeated starts do not multiply the
        // polls.
        BGSession.getMainHandler().removeCallbacks(queryTask);
        BGSession.getMainHandler().post(queryTask);
    }

    private void queryOrders() {
        List<String> orderIds = loadUnfinished();
        // Stops the loop when polling was closed or no unfinished ids remain.
        if (!isQuerying || orderIds.size() == 0) {
            return;
        }
        BGPayAction.queryOrders(orderIds, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> map, String code) {
                // A response that arrives after closeQueryService is dropped.
                if (!isQuerying) {
                    return;
                }
                if ("200".equals(code)) {
                    JSONArray orders = ((JSONObject) map.get("data")).optJSONArray("orders");
                    for (int i = 0; orders != null && i < orders.length(); i++) {
                        JSONObject order = orders.optJSONObject(i);
                        // Only status 1 counts as paid; orders with any other status stay listed
                        // and are queried again.
                        if (order.optInt("status") == 1) {
                            paySuccess(order.optString("order_id"));
                        }
                    }
                }
                // A non-200 response also reaches this point, so the poll retries after
                // QUERY_PERIOD. Example: with two ids, one returns status 1 and is removed, one
                // remains, so the next query runs 3000 ms later.
                BGSession.getMainHandler().removeCallbacks(queryTask);
                if (loadUnfinished().size() > 0) {
                    BGSession.getMainHandler().postDelayed(queryTask, QUERY_PERIOD);
                }
            }
        });
    }

    private void paySuccess(String orderId) {
        List<String> unfinished = loadUnfinished();
        // An id that is not in the list, such as one already reported, gets no second callback.
        if (!unfinished.remove(orderId)) {
            return;
        }
        saveUnfinished(unfinished);
        BGLog.d("订单支付成功：" + orderId);
        if (mPayListener != null) {
            mPayListener.onPaySuccess(orderId);
        }
    }

    private List<String> loadUnfinished() {
        // Rebuilt from storage on each call. An empty stored string splits to no ids, and wrapping
        // in ArrayList makes the list modifiable.
        return new ArrayList<>(Arrays.asList(TextUtils.split(BGSPHelper.loadCustom(KEY_UNFINISHED), ",")));
    }

    private void saveUnfinished(List<String> orderIds) {
        BGSPHelper.saveCustom(KEY_UNFINISHED, TextUtils.join(",", orderIds));
    }

    public interface BGPayListener {
        void onPaySuccess(Object tradeNo);

        void onPayFail(Object msg);
    }
}
