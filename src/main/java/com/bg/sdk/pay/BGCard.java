/*
 * Read-only voucher record with getters only. BGPayConfig keeps a list of these, and that config
 * is parsed from the pay-config JSON by Gson.
 */
package com.bg.sdk.pay;

/**
 * 代金券信息，金额单位为分
 */
public class BGCard {

    private int id;

    // 1 表示当前订单可以使用
    private int can_used;

    private int voucher_money;

    private String description;

    private String expire_tip;

    public int getId() {
        return id;
    }

    public int getCan_used() {
        return can_used;
    }

    public int getVoucher_money() {
        return voucher_money;
    }

    public String getDescription() {
        return description;
    }

    public String getExpire_tip() {
        return expire_tip;
    }
}
