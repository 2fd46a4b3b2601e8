/*
 * Stand-in for the platform server's pay endpoints (a billing service): the pay config with the user's platform
 * coins and vouchers (/v2/payment/payConfig), order creation (/v2/payment/createOrder), the order-state query
 * (/v2/payment/queryOrder) and the pay page it hands out. An order stays unpaid unless coins and vouchers cover it
 * all (buy_type 3) or a test calls markPaid.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All wallet and order state lives in static maps keyed by tx_id or order_id, so it is shared by
 * every server and kept between tests until clearWallet runs or a new order replaces it. payConfig
 * lists the user's unused vouchers, marking each usable or not against the queried money.
 * createOrder checks, in order, a pending one-shot refusal, login, amount and pay type, coin
 * balance, the voucher, and that real_money + txb + voucher_money equals money (1000 = 700 + 200 +
 * 100 passes). Only then does it store the request's params as the order. settle, reached from
 * createOrder or markPaid, is synchronized and skips paid orders, so each order takes its coins
 * and voucher at most once.
 */
public class PayRoutes {
    public static final String PAY_PAGE_PATH = "/v2/payment/payPage";

    private static final Map<String, Integer> coins = new ConcurrentHashMap<>();
    // tx_id -> vouchers {id, voucher_money, min_money, used}
    private static final Map<String, List<int[]>> vouchers = new ConcurrentHashMap<>();
    // order_id -> the order's params plus "status" (0 unpaid, 1 paid)
    private static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1000);
    private static volatile String refusal;
    private static volatile String lastOrderId;

    public static void register(PlatformServer s) {
        s.route("/v2/payment/payConfig", PayRoutes::payConfig);
        s.route("/v2/payment/createOrder", req -> createOrder(s, req));
        s.route("/v2/payment/queryOrder", PayRoutes::queryOrder);
        s.route(PAY_PAGE_PATH, req -> "<html><body>收银台 " + req.param("order_id") + "</body></html>");
    }

    /** Sets the user's platform-coin balance (cents). */
    public static void setCoins(String txId, int cents) {
        coins.put(txId, cents);
    }

    /** Gives the user a voucher worth voucherMoney cents, usable on orders of at least minMoney cents. */
    public static void addVoucher(String txId, int id, int voucherMoney, int minMoney) {
        vouchers.computeIfAbsent(txId, k -> new CopyOnWriteArrayList<>()).add(new int[]{id, voucherMoney, minMoney, 0});
    }

    public static void clearWallet(String txId) {
        coins.remove(txId);
        vouchers.remove(txId);
    }

    public static int coins(String txId) {
        return coins.getOrDefault(txId, 0);
    }

    /** The next createOrder is refused with this message. */
    public static void refuseNextOrder(String msg) {
        refusal = msg;
    }

    public static String lastOrderId() {
        return lastOrderId;
    }

    public static boolean isPaid(String orderId) {
        Map<String, String> order = orders.get(orderId);
        return order != null && "1".equals(order.get("status"));
    }

    /** The payment for this order went through (as the pay page's provider would report it). */
    public static void markPaid(String orderId) {
        Map<String, String> order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        settle(order);
    }

    private static String payConfig(PlatformServer.Req req) {
        String txId = req.param("tx_id");
        if (txId.isEmpty()) return PlatformServer.fail("401", "请先登录");
        int money = Integer.parseInt(req.param("money"));
        JsonArray cards = new JsonArray();
        for (int[] v : vouchers.getOrDefault(txId, new ArrayList<>())) {
            if (v[3] == 1) continue;
            JsonObject card = new JsonObject();
            card.addProperty("id", v[0]);
            card.addProperty("voucher_money", v[1]);
            card.addProperty("can_used", money >= v[2] ? 1 : 0);
            card.addProperty("description", "满" + v[2] / 100 + "元可用");
            card.addProperty("expire_tip", "长期有效");
            cards.add(card);
        }
        JsonObject data = new JsonObject();
        data.addProperty("txb", coins(txId));
        data.add("cardList", cards);
        data.addProperty("red_flag", false);
        data.addProperty("discount", false);
        data.addProperty("discountValue", "100");
        data.addProperty("show_zfb", 1);
        data.addProperty("show_wx", 1);
        return PlatformServer.ok(data.toString());
    }

    private static String createOrder(PlatformServer s, PlatformServer.Req req) {
        String msg = refusal;
        if (msg != null) {
            refusal = null;
            return PlatformServer.fail("500", msg);
        }
        String txId = req.param("tx_id");
        if (txId.isEmpty()) return PlatformServer.fail("401", "请先登录");
        int money = Integer.parseInt(req.param("money"));
        String payType = req.param("pay_type");
        if (money <= 0 || payType.isEmpty()) return PlatformServer.fail("400", "订单信息不完整");

        int realMoney = req.params.containsKey("real_money") ? Integer.parseInt(req.param("real_money")) : money;
        int txb = req.params.containsKey("txb") ? Integer.parseInt(req.param("txb")) : 0;
        int voucherId = req.params.containsKey("voucher_id") ? Integer.parseInt(req.param("voucher_id")) : 0;
        int voucherMoney = req.params.containsKey("voucher_money") ? Integer.parseInt(req.param("voucher_money")) : 0;
        if (txb < 0 || txb > coins(txId)) return PlatformServer.fail("400", "平台币余额不足");
        if (voucherMoney > 0) {
            int[] v = voucher(txId, voucherId);
            if (v == null || v[3] == 1 || v[1] != voucherMoney || money < v[2]) return PlatformServer.fail("400", "代金券不可用");
        }
        if (realMoney + txb + voucherMoney != money) return PlatformServer.fail("400", "支付金额有误");

        String orderId = "BG" + nextId.incrementAndGet();
        Map<String, String> order = new ConcurrentHashMap<>();
        req.params.forEach((k, v) -> {
            if (v != null) order.put(k, v);
        });
        order.put("order_id", orderId);
        order.put("status", "0");
        orders.put(orderId, order);
        lastOrderId = orderId;

        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        if (realMoney == 0 && "3".equals(req.param("buy_type"))) {
            settle(order);
            data.addProperty("pay_url", "");
        } else if ("weixin".equals(payType) || "zhifubao".equals(payType)) {
            data.addProperty("pay_url", s.url(PAY_PAGE_PATH + "?order_id=" + orderId));
        }
        return PlatformServer.ok(data.toString());
    }

    private static String queryOrder(PlatformServer.Req req) {
        if (req.param("tx_id").isEmpty()) return PlatformServer.fail("401", "请先登录");
        JsonArray list = new JsonArray();
        for (String id : req.param("order_ids").split(",")) {
            Map<String, String> order = orders.get(id);
            if (order == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("order_id", id);
            o.addProperty("status", Integer.parseInt(order.get("status")));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return PlatformServer.ok(data.toString());
    }

    // takes the coins and the voucher the order uses and marks it paid
    private static synchronized void settle(Map<String, String> order) {
        if ("1".equals(order.get("status"))) return;
        String txId = order.get("tx_id");
        int txb = Integer.parseInt(order.getOrDefault("txb", "0"));
        coins.put(txId, coins(txId) - txb);
        int[] v = voucher(txId, Integer.parseInt(order.getOrDefault("voucher_id", "0")));
        if (v != null) v[3] = 1;
        order.put("status", "1");
    }

    private static int[] voucher(String txId, int id) {
        for (int[] v : vouchers.getOrDefault(txId, new ArrayList<>())) {
            if (v[0] == id) return v;
        }
        return null;
    }
}
