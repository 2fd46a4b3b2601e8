/*
 * Pay popup configuration that BGOrderManager parses with Gson from the pay-config response; its
 * fields have getters only. cardList starts as an empty list, so it is not null when the JSON has
 * no such key.
 */
package com.bg.sdk.pay;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付配置：平台币余额、代金券、红包、折扣及支付方式开关，金额单位为分
 */
public class BGPayConfig {

    private int txb;

    private List<BGCard> cardList = new ArrayList<>();

    private boolean red_flag;

    private boolean discount;

    // 折扣，原价的十分之几，例如 "85" 为8.5折
    private String discountValue;

    private int show_zfb;

    private int show_wx;

    public int getTxb() {
        return txb;
    }

    public List<BGCard> getCardList() {
        return cardList;
    }

    public boolean isRed_flag() {
        return red_flag;
    }

    public boolean isDiscount() {
        return discount;
    }

    public String getDiscountValue() {
        return discountValue;
    }

    public int getShow_zfb() {
        return show_zfb;
    }

    public int getShow_wx() {
        return show_wx;
    }
}
