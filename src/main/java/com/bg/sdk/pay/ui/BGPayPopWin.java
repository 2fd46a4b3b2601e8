/*
 * Shows a centered order popup over a dimmed activity and lets the user pick a voucher, a payment
 * channel, and optionally a red-envelope balance or time-limited discount, then hands the chosen
 * channel and an amount map to the caller. show() wires the views, and each handler changes the
 * shared static selection state and calls updateView() to redraw the labels and the confirm
 * button. generalCardInfo() reads the same state on confirm, so the text shown and the map sent
 * follow one precedence: discount, then red envelope, then voucher plus platform currency. Money
 * values are integers that are divided by 100 for display. The state is static, so it is shared by
 * every popup, and isAlipay keeps its value between calls to show().
 */
package com.bg.sdk.pay.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;
import com.bg.sdk.common.helper.BGUIHelper;
import com.bg.sdk.common.ui.BGPopWindow;
import com.bg.sdk.pay.BGCard;
import com.bg.sdk.pay.BGOrderInfo;
import com.bg.sdk.pay.BGPayConfig;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>@description 下单页面</b>
 */
public class BGPayPopWin {
    /**
     * show() never resets this, so the channel chosen last time is preselected next time; false,
     * the default, means WeChat.
     */
    private static boolean isAlipay;
    /**
     * The voucher whose voucher_money feeds getRealPay and getUseTxb; sortAndGetFirst sets it, and
     * so does the voucher picker's callback.
     */
    private static BGCard currentCard;
    /**
     * Kept so updateView and generalCardInfo can read the discount value after show() returns.
     */
    private static BGPayConfig payConfig;
    /**
     * Reset in show(), set true when the discount option is offered, then mirrors its checkbox.
     */
    private static boolean isSelectDiscountPay;
    /**
     * Reset in show(), set true when the red-envelope option is offered, then mirrors its
     * checkbox.
     */
    private static boolean isSelectRedPay;

    /**
     * Builds and shows the popup, dims the activity, picks the default voucher, wires every click
     * and checkbox handler, and draws the first state; listener receives "zhifubao" or "weixin"
     * plus the map from generalCardInfo only when confirm is pressed.
     */
    public static void show(final Activity activity,final BGOrderInfo info, BGPayConfig config,final BGPayWayListener listener) {
        payConfig=config;
        isSelectRedPay=false;
        isSelectDiscountPay=false;
        final int txb = config.getTxb();
        final List<BGCard> cardList = config.getCardList();
        LayoutInflater layoutInflater = LayoutInflater.from(BGSession.getApplicationContext());
        final View view = layoutInflater.inflate(BGUIHelper.layoutID("biguo_pay_view"), null);
        view.measure(0, 0);
        final BGPopWindow popupWindow = new BGPopWindow(activity, view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true, false);
        popupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        // A string such as "720x960", passed on so the voucher picker can size itself to this
        // popup.
        final String screenSize=popupWindow.getContentView().getMeasuredWidth()+"x"+popupWindow.getContentView().getMeasuredHeight();
        // Undoes the dimming set below whenever the popup closes, including after confirm.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(params);
            }
        });
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.3f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(params);
        // Must run before updateView, which reads currentCard.
        sortAndGetFirst(cardList);

        view.findViewById(BGUIHelper.ID("biguo_btn_close_area")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.closePopWin();
            }
        });
        ((TextView) view.findViewById(BGUIHelper.ID("biguo_tv_title"))).setText(info.getProductName());
        final TextView tv_price = view.findViewById(BGUIHelper.ID("biguo_pay_tv_price"));
        view.findViewById(BGUIHelper.ID("biguo_pay_rl_voucher")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vouchers can't be combined with red envelope or discount, so taps are ignored
                // while either is selected; updateView also disables the row.
                if(isSelectDiscountPay || isSelectRedPay){
                    return;
                }
                showCardList(view,screenSize,info,txb,cardList);
            }
        });
        final TextView tv_pay_type = view.findViewById(BGUIHelper.ID("biguo_pay_tv_type"));
        tv_pay_type.setText(isAlipay?"支付宝支付":"微信支付");
        view.findViewById(BGUIHelper.ID("biguo_pay_rl_pay_type")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Red-envelope payment fixes the channel, so the chooser stays closed while it is
                // selected.
                if(isSelectRedPay){
                    return;
                }
                showPayWayPopWin(new BGPayWayPopWin.BGPayWayListener() {
                    @Override
                    public void payWay(String payType) {
                        // A null or unrecognised value leaves isAlipay and the label unchanged.
                        if (payType == null) return;

                        if ("weixin".equals(payType)) {
                            isAlipay = false;
                            tv_pay_type.setText("微信支付");
                        } else if ("zhifubao".equals(payType)) {
                            isAlipay = true;
                            tv_pay_type.setText("支付宝支付");
                        }
                    }
                });
            }
        });
        view.findViewById(BGUIHelper.ID("biguo_pay_btn_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAlipay) {
                    // The amount map is built at tap time, so it reflects the latest voucher and
                    // checkbox state.
                    listener.payWay("zhifubao", generalCardInfo(info.getMoney(),txb));
                } else {
                    listener.payWay("weixin", generalCardInfo(info.getMoney(),txb));
                }
                popupWindow.closePopWin();
            }
        });

        // Whole amounts drop decimals: 600 shows "6", while 650 shows "6.5" through float
        // concatenation.
        float price = info.getMoney() / 100f;
        if (info.getMoney() % 100 == 0) {
            tv_price.setText(String.format("%.0f",price));
        }else {
            tv_price.setText(price+"");
        }
        if(config.isRed_flag()){
            view.findViewById(BGUIHelper.ID("biguo_pay_rl_money")).setVisibility(View.VISIBLE);
            TextView money=view.findViewById(BGUIHelper.ID("biguo_pay_rl_tv_money"));
            // The deducted amount is formatted with no decimals, so a fractional price is rounded
            // to a whole number.
            money.setText(String.format("将从红包余额中-%.0f元",price));
            // Offering the red envelope preselects it; the checkbox listener keeps the flag in
            // step afterwards.
            isSelectRedPay=true;
            final CheckBox checkBox=view.findViewById(BGUIHelper.ID("bg_checkbox_red_pay"));
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isSelectRedPay=isChecked;
                    updateView(view, info, txb);
                }
            });
        }
        if(config.isDiscount()){
            view.findViewById(BGUIHelper.ID("biguo_pay_rl_off")).setVisibility(View.VISIBLE);
            TextView off=view.findViewById(BGUIHelper.ID("biguo_pay_tv_off"));
            // The value is read as hundredths of the full price: "85" shows "8.5折" and "80" shows
            // "8折"; a non-numeric value throws NumberFormatException.
            float discount=Float.parseFloat(config.getDiscountValue());
            if(discount%10==0){
                off.setText(String.format("%.0f折",discount/10));
            }else {
                off.setText(String.format("%.1f折",discount/10));
            }
            // Like the red envelope, offering the discount preselects it.
            isSelectDiscountPay=true;
            final CheckBox checkBox=view.findViewById(BGUIHelper.ID("bg_checkbox_off_pay"));
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isSelectDiscountPay=isChecked;
                    updateView(view, info, txb);
                }
            });
        }
        // Draws the initial labels and price from the flags and voucher set above.
        updateView(view, info, txb);
    }

    /**
     * Sorts the config's list in place, with usable cards (can_used == 1) first and each group by
     * voucher_money descending, then takes the head only if it is usable; with an empty list or no
     * usable card, currentCard stays a fresh BGCard.
     */
    private static void sortAndGetFirst(List<BGCard> list) {
        currentCard = new BGCard();
        Collections.sort(list, new Comparator<BGCard>() {
            @Override
            public int compare(BGCard o1, BGCard o2) {
                if (o1.getCan_used() == 1) {
                    if (o2.getCan_used() != 1) {
                        return -1;
                    } else {
                        return o2.getVoucher_money() - o1.getVoucher_money();
                    }
                } else {
                    if (o2.getCan_used() == 1) {
                        return 1;
                    } else {
                        return o2.getVoucher_money() - o1.getVoucher_money();
                    }
                }
            }
        });

        if (list.size() > 0 && list.get(0).getCan_used() == 1)
            currentCard = list.get(0);
    }

    /**
     * Redraws from the static flags with discount taking precedence: if both flags are true the
     * discount branch returns first. Otherwise it shows the voucher, the platform currency used,
     * and the remaining cash to pay.
     */
    private static void updateView(View view, BGOrderInfo info, int txb) {
        if(isSelectRedPay || isSelectDiscountPay){
            TextView title=view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_title"));
            title.setTextColor(0xFFA6A4A4);
            title=view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb_title"));
            title.setTextColor(0xFFA6A4A4);
            view.findViewById(BGUIHelper.ID("biguo_pay_rl_voucher")).setEnabled(false);
        }else {
            TextView title=view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_title"));
            title.setTextColor(0xFF000000);
            title=view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb_title"));
            title.setTextColor(0xFF000000);
            view.findViewById(BGUIHelper.ID("biguo_pay_rl_voucher")).setEnabled(true);
        }

        // While the discount is on, the red-envelope checkbox is greyed and disabled.
        if (isSelectDiscountPay){
            TextView tip=view.findViewById(BGUIHelper.ID("biguo_pay_rl_tip"));
            tip.setTextColor(0xFFA6A4A4);
            view.findViewById(BGUIHelper.ID("bg_checkbox_red_pay")).setEnabled(false);
        } else {
            TextView tip=view.findViewById(BGUIHelper.ID("biguo_pay_rl_tip"));
            tip.setTextColor(0xFF000000);
            view.findViewById(BGUIHelper.ID("bg_checkbox_red_pay")).setEnabled(true);
        }

        if(isSelectDiscountPay){
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher")))
                    .setText("不能与限时折扣混合使用");
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb")))
                    .setText("不能与限时折扣混合使用");
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_rl_tv_money")))
                    .setText("不能与限时折扣混合使用");
            // Discounted amount, for example money 1000 with "85" gives 850, shown as "支付8.50元";
            // 800 would show "支付8元".
            float price = info.getMoney() * Float.parseFloat(payConfig.getDiscountValue()) / 100f;
            if(price%100==0){
                ((Button) view.findViewById(BGUIHelper.ID("biguo_pay_btn_confirm"))).setText(String.format("支付%.0f元",price/100));
            }else {
                ((Button) view.findViewById(BGUIHelper.ID("biguo_pay_btn_confirm"))).setText(String.format("支付%.2f元",price/100));
            }
            return;
        }

        // A red-envelope payment covers the whole price, so the button shows zero cash.
        if(isSelectRedPay){
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher"))).setText("不能与红包金额混合使用");
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb"))).setText("不能与红包金额混合使用");
            float price = info.getMoney() / 100f;
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_rl_tv_money"))).setText(String.format("将从红包余额中-%.0f元",price));
            ((Button) view.findViewById(BGUIHelper.ID("biguo_pay_btn_confirm"))).setText("支付0元");
            return;
        }

        ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_rl_tv_money"))).setText(String.format("将从红包余额中-%.0f元",info.getMoney() / 100f));
        // A voucher worth 0 is treated the same as having none.
        if (currentCard == null || currentCard.getVoucher_money() == 0) {
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher"))).setText("无可使用的代金券");
        } else {
            float v_price = currentCard.getVoucher_money() / 100f;
            if (currentCard.getVoucher_money() % 100 == 0){
                ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher"))).setText(String.format("-%.0f平台币",v_price));
            }else {
                ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher"))).setText("-" + v_price + "平台币");
            }
        }

        if (txb == 0) {
            ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb"))).setText("无抵扣平台币");
        } else {
            // Platform currency actually spent, capped at what remains after the voucher.
            int usetxb=getUseTxb(info.getMoney(),currentCard.getVoucher_money(),txb);
            if(usetxb%100==0){
                ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb"))).setText(String.format("将从账户余额中-%.0f平台币",usetxb/100f));
            }else {
                ((TextView) view.findViewById(BGUIHelper.ID("biguo_pay_tv_voucher_txb"))).setText("将从账户余额中-" + usetxb/ 100f + "平台币");
            }
        }

        // Cash left after the voucher and platform currency, using the same formula
        // generalCardInfo sends.
        int realPay=getRealPay(info.getMoney(),currentCard.getVoucher_money(),txb);
        if(realPay%100==0){
            ((Button) view.findViewById(BGUIHelper.ID("biguo_pay_btn_confirm"))).setText(String.format("支付%.0f元",realPay/100f));
        }else {
            ((Button) view.findViewById(BGUIHelper.ID("biguo_pay_btn_confirm"))).setText("支付" + realPay/100f + "元");
        }
    }

    /**
     * Opens the voucher picker with the sorted list and the current card's id; a callback with a
     * null map keeps the current card, otherwise the "card" entry replaces it and the view is
     * redrawn.
     */
    private static void showCardList(View view,String screenSize,BGOrderInfo info, int txb, List<BGCard> list) {
        BGPayVoucherPopWin.show(BGSession.getMainActivity(), screenSize,currentCard.getId(),list, new BGSDKListener() {
            @Override
            public void onFinish(Map<String, Object> data, String msg) {
                if (data == null) return;
                currentCard = (BGCard) data.get("card");
                updateView(view, info, txb);
            }
        });
    }

    /**
     * Any exception from the reflective path, such as a missing class or method or an error thrown
     * inside it, falls back to the default chooser, preselected with the current channel.
     */
    private static void showPayWayPopWin(BGPayWayPopWin.BGPayWayListener listener) {
        try{
            showRedEnvelopePayWayPopWin(listener);
        }catch (Exception e){
            BGLog.d("未找到红包渠道支付类型页面---使用默认支付："+"\n"+e.toString());
            BGPayWayPopWin.show(BGSession.getMainActivity(), isAlipay ? "zhifubao" : "weixin", listener);
        }
    }

    // The red envelope pay-way window is optional and is looked up by reflection
    private static void showRedEnvelopePayWayPopWin(BGPayWayPopWin.BGPayWayListener listener)throws Exception{
        BGLog.d("红包渠道支付类型选择");
        // Class.forName throws ClassNotFoundException when that class is not packaged, which
        // triggers the fallback.
        Class redEnvelopeWinClass = Class.forName("com.bg.sdk.pay.ui.BGPayRedEnvelopeWin");
        // Requires a public show(Activity, BGPayWayPopWin.BGPayWayListener); invoking it with a
        // null receiver means it must be static.
        Method method=redEnvelopeWinClass.getMethod("show",Activity.class,BGPayWayPopWin.BGPayWayListener.class);
        method.invoke(null,BGSession.getMainActivity(),listener);
    }

    /**
     * Builds the order map sent on confirm, following the same precedence as updateView: discount
     * gives buy_type "6", red envelope "5", and otherwise the voucher and platform-currency
     * amounts with a buy_type chosen below.
     */
    private static Map<String, String> generalCardInfo(int money,int txb) {
        Map<String, String> map = new HashMap<>();
        if(isSelectDiscountPay){
            map.put("buy_type","6");
            float price = money * Float.parseFloat(payConfig.getDiscountValue()) / 100f;
            // Rounded to a whole unit, for example 999 with "85" gives 849.15 and so "849".
            map.put("real_money",String.format("%.0f",price));
            map.put("txb","0");
            map.put("voucher_id","0");
            map.put("voucher_money","0");
            map.put("is_discount","1");
            return map;
        }
        if(isSelectRedPay){
            map.put("buy_type","5");
            map.put("real_money","0");
            map.put("txb","0");
            map.put("voucher_id","0");
            map.put("voucher_money","0");
            return map;
        }
        int realpay= getRealPay(money,currentCard.getVoucher_money(), txb);
        map.put("real_money",realpay+"");
        map.put("txb",getUseTxb(money,currentCard.getVoucher_money(), txb)+"");
        map.put("voucher_id",currentCard.getId()+"");
        map.put("voucher_money",currentCard.getVoucher_money()+"");
        // Nothing deducted gives "0", fully covered gives "3", and partly covered gives "2"; for
        // example money 1000, voucher 300 and txb 200 give real_money 500 and buy_type "2".
        if(money==realpay){
            map.put("buy_type","0");
        }else if(realpay==0){
            map.put("buy_type","3");
        }else {
            map.put("buy_type","2");
        }
        return map;
    }

    /**
     * Cash still owed: dif is price minus voucher, and txb below dif reduces it, so 1000, 300 and
     * 200 give 500. txb equal to or above dif gives 0, and txb of 0 gives dif.
     */
    private static int getRealPay(int price, int vmoney, int txb) {
        int dif = price - vmoney;
        if (txb <= dif) {
            if (txb > 0 && txb < dif) {
                return dif - txb;
            } else if (txb == 0) {
                return dif;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Platform currency spent: all of txb when it fits in price minus voucher, otherwise just that
     * difference, so 1000, 300 and 900 give 700.
     */
    private static int getUseTxb(int price,int vmoney,int txb){
        int dif = price - vmoney;
        if (txb <= dif) {
            if (txb > 0 && txb <= dif) {
                return txb;
            } else {
                return 0;
            }
        } else {
            return dif;
        }
    }

    /**
     * Receives the channel ("zhifubao" or "weixin") and the map from generalCardInfo; it differs
     * from BGPayWayPopWin.BGPayWayListener, which takes only the channel.
     */
    public interface BGPayWayListener {
        void payWay(String payType,Map<String,String> cardInfo);
    }
}
