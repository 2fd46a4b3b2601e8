/*
 * Robolectric tests of the payment sheet and of the order flow behind BGSDK.pay. setUp logs in a
 * fixed user on the default channel and records every pay callback in paid or failed. The tests
 * set coins and vouchers through PayRoutes, open the sheet, read and click its views by resource
 * name, and check the createOrder and queryOrder requests logged by PlatformServer. Money is
 * passed in hundredths, so an order of 1000 shows as a price of 10. Order status is polled on a
 * timer, so tests move the clock with idleFor to let queries run, and follow how logout and a
 * later login stop and restart that polling.
 */
package com.bg.sdk.pay;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bg.sdk.BGSDK;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.login.BGLoginInfo;
import com.bg.sdk.login.BGLoginManager;
import com.bg.sdk.login.BGLoginOutListener;
import com.bg.sdk.login.LoginFlow;
import com.prisara.union.channel.ITX3rdChannel;
import com.prisara.union.common.ITXChannelManager;
import com.prisara.union.common.ITXDefaultChannel;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.PayRoutes;
import standin.PlatformServer;
import standin.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.idleFor;
import static standin.TestSupport.waitFor;

@RunWith(StandInRunner.class)
@Config(sdk = 35)
public class BGOrderManagerTest {
    private static final String USER = "pay_user";

    /**
     * Copy-on-write lists, because the pay callbacks can arrive on another thread while the test
     * thread reads them.
     */
    private final List<Object> paid = new CopyOnWriteArrayList<>();
    private final List<Object> failed = new CopyOnWriteArrayList<>();
    private PlatformServer server;

    @Before
    public void setUp() {
        // The sheet and pay popups attach to this activity, so it must be set as the session's
        // main activity before pay is called.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BGSession.setMainActivity(activity);
        BGLoginInfo info = new BGLoginInfo();
        info.setUserId(USER);
        info.setAuthorizeCode("pay_token");
        BGSession.setLoginInfo(info);
        // The default channel shows the platform's own pay sheet; the Xiaomi test swaps in
        // ITX3rdChannel.
        ITXChannelManager.getInstance().setChannel(new ITXDefaultChannel());
        BGSDK.setPayListener(new BGOrderManager.BGPayListener() {
            @Override
            public void onPaySuccess(Object tradeNo) {
                paid.add(tradeNo);
            }

            @Override
            public void onPayFail(Object msg) {
                failed.add(msg);
            }
        });
        // The wallet and the request log are cleared per test, so coin balances and request counts
        // start at zero.
        PayRoutes.clearWallet(USER);
        server = PlatformServer.get();
        server.clearRequests();
    }

    private static BGOrderInfo order(int money) {
        // The trade number embeds the amount, e.g. cp_1000, so the local order can be matched back
        // to the order that made it.
        return BGOrderInfo.create().setMoney(money).setProductName("钻石").setTradeNo("cp_" + money).setRoleId("r1");
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Waits for a shown popup holding the view with this id and returns its content. */
    private static View popupWith(String id) {
        // The latest popup can be an older one still closing, so the wait also requires the wanted
        // view inside it.
        waitFor(() -> latestPopup() != null && latestPopup().isShowing()
                && latestPopup().getContentView().findViewById(BGUIHelper.ID(id)) != null);
        return latestPopup().getContentView();
    }

    private static View popupAfterPay(BGOrderInfo order) {
        BGSDK.pay(order);
        return popupWith("biguo_pay_tv_price");
    }

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(BGUIHelper.ID(id))).getText().toString();
    }

    private static void click(View root, String id) {
        root.findViewById(BGUIHelper.ID(id)).performClick();
    }

    /** Runs the order query's timer until cond holds. */
    private static void queryUntil(BooleanSupplier cond) {
        waitFor(() -> {
            // Each try moves the clock one second, which lets the order query timer fire between
            // checks.
            idleFor(1000);
            return cond.getAsBoolean();
        });
    }

    @Test
    public void defaultChannelSheetVoucherWayOrderAndQuery() {
        PayRoutes.setCoins(USER, 200);
        PayRoutes.addVoucher(USER, 1, 300, 1000);
        PayRoutes.addVoucher(USER, 2, 500, 800);
        PayRoutes.addVoucher(USER, 3, 2000, 5000);
        // With 200 coins (2 yuan) and three vouchers, a 1000 order (10 yuan) opens the sheet.
        View sheet = popupAfterPay(order(1000));

        assertEquals("钻石", text(sheet, "biguo_tv_title"));
        assertEquals("10", text(sheet, "biguo_pay_tv_price"));
        // The voucher worth 5 is chosen first, and the 2-yuan balance is taken on top of it.
        assertEquals("-5平台币", text(sheet, "biguo_pay_tv_voucher"));
        assertEquals("将从账户余额中-2平台币", text(sheet, "biguo_pay_tv_voucher_txb"));
        // 10 minus 5 from the voucher minus 2 from the balance leaves 3 to pay.
        assertEquals("支付3元", text(sheet, "biguo_pay_btn_confirm"));

        click(sheet, "biguo_pay_rl_voucher");
        ListView list = popupWith("biguo_pay_voucher_list").findViewById(BGUIHelper.ID("biguo_pay_voucher_list"));
        waitFor(() -> list.getChildCount() == 3);
        // The third row, the voucher with 2000 and 5000, is disabled for this 1000 order.
        assertFalse(list.getChildAt(2).findViewById(BGUIHelper.ID("biguo_pay_bg_voucher")).isEnabled());
        // Clicking the disabled row changes nothing: the button still shows 3.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("支付3元", text(sheet, "biguo_pay_btn_confirm"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("-3平台币", text(sheet, "biguo_pay_tv_voucher"));
        // Row 1, worth 3, gives 10 minus 3 minus 2 = 5 to pay.
        assertEquals("支付5元", text(sheet, "biguo_pay_btn_confirm"));

        click(sheet, "biguo_pay_rl_pay_type");
        click(popupWith("biguo_pay_type_zfb"), "biguo_pay_type_zfb");
        assertEquals("支付宝支付", text(sheet, "biguo_pay_tv_type"));

        click(sheet, "biguo_pay_btn_confirm");
        // A pay page shows as a FrameLayout whose first child is a WebView.
        waitFor(() -> latestPopup().getContentView() instanceof FrameLayout
                && ((FrameLayout) latestPopup().getContentView()).getChildAt(0) instanceof WebView);
        PlatformServer.Req req = server.requests("/v2/payment/createOrder").get(0);
        assertEquals("zhifubao", req.param("pay_type"));
        assertEquals("2", req.param("buy_type"));
        // real_money is in hundredths: 1000 minus 300 minus 200 = 500, with voucher 1 and buy_type
        // 2.
        assertEquals("500", req.param("real_money"));
        assertEquals("1", req.param("voucher_id"));
        String orderId = PayRoutes.lastOrderId();
        WebView page = (WebView) ((FrameLayout) latestPopup().getContentView()).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("order_id=" + orderId));

        // At least two queries while unpaid give no success callback, so polling alone does not
        // report a payment.
        queryUntil(() -> server.requests("/v2/payment/queryOrder").size() >= 2);
        assertTrue(paid.isEmpty());
        assertFalse(PayRoutes.isPaid(orderId));

        PayRoutes.markPaid(orderId);
        queryUntil(() -> !paid.isEmpty());
        // Six more seconds let further queries run; paid must still hold the order once, with no
        // repeat callback.
        idleFor(6000);
        assertEquals(Collections.singletonList(orderId), paid);
        assertEquals("cp_1000", BGOrderManager.getInstance().getOrderInfoFromLocal(orderId).getTradeNo());
        // The 200 coins were spent on the order.
        assertEquals(0, PayRoutes.coins(USER));
    }

    @Test
    public void orderCoveredByCoinsAndVoucherIsPaidWithoutPayPage() {
        PayRoutes.setCoins(USER, 500);
        PayRoutes.addVoucher(USER, 7, 300, 800);
        View sheet = popupAfterPay(order(800));
        // 800 minus the 300 voucher minus 500 coins leaves 0 to pay.
        assertEquals("支付0元", text(sheet, "biguo_pay_btn_confirm"));

        click(sheet, "biguo_pay_btn_confirm");
        waitFor(() -> !paid.isEmpty());
        String orderId = PayRoutes.lastOrderId();
        assertEquals(orderId, paid.get(0));
        // Orders fully covered send buy_type 3, and success comes without any pay page.
        assertEquals("3", server.requests("/v2/payment/createOrder").get(0).param("buy_type"));
        assertFalse(latestPopup().getContentView() instanceof FrameLayout
                && ((FrameLayout) latestPopup().getContentView()).getChildAt(0) instanceof WebView);
        assertEquals(0, PayRoutes.coins(USER));
    }

    @Test
    public void refusalsShowServerMessageAndPayNothing() {
        PayRoutes.setCoins(USER, 100);
        // Taken before paying, so the check below shows the refused order added no new order id.
        String before = PayRoutes.lastOrderId();
        View sheet = popupAfterPay(order(600));
        // The server refuses the next order with this message; it reaches both onPayFail and a
        // toast.
        PayRoutes.refuseNextOrder("商品已下架");

        click(sheet, "biguo_pay_btn_confirm");
        waitFor(() -> !failed.isEmpty());
        assertEquals("商品已下架", failed.get(0));
        waitFor(() -> "商品已下架".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, PayRoutes.lastOrderId());
        // The 100 coins are left untouched after the refusal.
        assertEquals(100, PayRoutes.coins(USER));

        // With no login info, pay fails at once with its own message and sends no createOrder, so
        // the count stays 1.
        BGSession.setLoginInfo(null);
        BGSDK.pay(order(600));
        waitFor(() -> failed.size() == 2);
        assertEquals("请先登录", failed.get(1));
        assertEquals(1, server.requests("/v2/payment/createOrder").size());
        assertTrue(paid.isEmpty());
    }

    @Test
    public void xiaomiChannelOrdersAsXiaomiAndReportsOnlyAPaidAnswer() {
        ITXChannelManager.getInstance().setChannel(new ITX3rdChannel());
        // Marks permissions as dealt with so the channel goes on to the Xiaomi purchase.
        BGSession.setIsDealPermission(true);
        MiCommplatform mi = MiCommplatform.getInstance();
        // The purchase list is kept on the shared MiCommplatform instance, so counts are taken
        // relative to its size now.
        int bought = mi.getPurchases().size();
        try {
            BGSDK.pay(order(1200));
            waitFor(() -> mi.getPurchases().size() == bought + 1);
            assertEquals("xiaomi", server.requests("/v2/payment/createOrder").get(0).param("pay_type"));
            MiBuyInfo buy = mi.getPurchases().get(bought);
            // Amount is in whole yuan: 1200 hundredths gives 12, and the cp order id is the
            // platform's order id.
            assertEquals(12, buy.getAmount());
            assertEquals(PayRoutes.lastOrderId(), buy.getCpOrderId());

            // Answer 0 for the second pay must give exactly one pay report tagged xiaomi; the
            // first pay's answer gave none.
            mi.setPayAnswer(0);
            BGSDK.pay(order(1200));
            waitFor(() -> !payReports().isEmpty());
            // A further half second checks that no second report follows.
            idleFor(500);
            assertEquals(1, payReports().size());
            assertEquals("xiaomi", payReports().get(0).param("sdkType"));
        } finally {
            // Put back in finally because the instance is shared, so later tests start from the
            // unpaid answer.
            mi.setPayAnswer(MiCommplatform.PAY_UNPAID);
        }
    }

    private List<PlatformServer.Req> payReports() {
        List<PlatformServer.Req> list = new ArrayList<>();
        for (PlatformServer.Req r : server.requests("/v2/report/channelLog")) {
            // channelLog also carries events other than pay, so only those with event=pay are
            // kept.
            if ("pay".equals(r.param("event"))) list.add(r);
        }
        return list;
    }

    @Test
    public void logoutClosesTheQueryAndTheNextLoginTakesUpTheOrder() throws Exception {
        // This test uses the real login flow, so logout and the second login go through
        // BGLoginManager.
        LoginFlow.start();
        List<Object> out = new CopyOnWriteArrayList<>();
        BGLoginManager.getInstance().setLoginOutListener(new BGLoginOutListener() {
            @Override
            public void loginOutSuccess(Object obj) {
                out.add("ok");
            }

            @Override
            public void loginOutFail(String msg) {
                out.add(msg);
            }
        });
        String account = LoginFlow.newAccount("pw1234", "");
        LoginFlow.autoLogin(account, new LoginFlow.Recorder());
        click(popupAfterPay(order(300)), "biguo_pay_btn_confirm");
        // A query request proves the order's polling has started before logout.
        waitFor(() -> !server.requests("/v2/payment/queryOrder").isEmpty());
        String orderId = PayRoutes.lastOrderId();

        BGSDK.loginOut();
        waitFor(() -> out.contains("ok"));
        PayRoutes.markPaid(orderId);
        // Marking paid and clearing the log after logout makes any later query show up on its own.
        server.clearRequests();
        // Ten seconds with no query shows logout stopped the polling, so the paid order is not
        // reported yet.
        idleFor(10000);
        assertTrue(server.requests("/v2/payment/queryOrder").isEmpty());
        assertTrue(paid.isEmpty());

        LoginFlow.autoLogin(account, new LoginFlow.Recorder());
        // After logging in again the pending order is queried and reported paid.
        queryUntil(() -> paid.contains(orderId));
    }
}
