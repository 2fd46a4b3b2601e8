/*
 * Carries the details of one payment order, such as product, amount, currency, server, role and
 * trade number, as a plain mutable object. Callers start from create() and fill it through setters
 * that return the same instance, so calls can be chained; setClassCreateTime is the only setter
 * returning void. Fields with an initializer start as empty strings, "RMB", false or 0, money
 * starts at 0, and the remaining String fields stay null until set.
 */
package com.bg.sdk.pay;

/**
 * 支付订单信息类
 */
public class BGOrderInfo {

    /**
     * Defaults to an empty string rather than null, as do productValue, custom, productId and
     * payFrom.
     */
    private String notifyUrl="";

    public boolean isVipPay() {
        return isVipPay;
    }

    /**
     * Returns this like the other setters, so it can follow create() in a chain.
     */
    public BGOrderInfo setVipPay(boolean vipPay) {
        isVipPay = vipPay;
        return this;
    }

    private boolean isVipPay=false;

    /**
     * Static factory equivalent to the no-argument constructor, used to start a chain, e.g.
     * BGOrderInfo.create().setMoney(6).setProductId("p1").
     */
    public static BGOrderInfo create(){
        return new BGOrderInfo();
    }


    /**
     * No initializer, so getProductName returns null until set; the same holds for the server,
     * role and trade-number fields below.
     */
    private String productName;

    private String productValue="";

    private String custom="";//自定义字段

    private String productId = "";

    private String serverId;

    private String serverName;
    //原始服id
    private String originSrverId;

    private String originServerName;

    private String serverZoneId;

    private String roleId;

    private String roleName;

    private String roleLevel;

    private String roleUniqueId;

    private String serverUniqueId;

    private String tradeNo;

    /**
     * Boxed Long initialized to 0; setClassCreateTime accepts null, after which getClassCreateTime
     * returns null.
     */
    private Long classCreateTime=0l;

    /**
     * Plain int amount starting at 0; no range or sign check is made on it here.
     */
    private int money;

    private String payFrom="";

    public String getCurrency() {
        return currency;
    }

    public BGOrderInfo setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    /**
     * Used unless setCurrency replaces it; a null passed to the setter is stored and returned as
     * is.
     */
    private String currency = "RMB";//货币类型

    public String getCustom() {
        return custom;
    }

    public BGOrderInfo setCustom(String custom) {
        this.custom = custom;
        return this;
    }

    public String getOriginSrverId() {
        return originSrverId;
    }

    public BGOrderInfo setOriginSrverId(String originSrverId) {
        this.originSrverId = originSrverId;
        return this;
    }

    public String getOriginServerName() {
        return originServerName;
    }

    public BGOrderInfo setOriginServerName(String originServerName) {
        this.originServerName = originServerName;
        return this;
    }

    public String getServerZoneId() {
        return serverZoneId;
    }

    public BGOrderInfo setServerZoneId(String serverZoneId) {
        this.serverZoneId = serverZoneId;
        return this;
    }

    public String getServerUniqueId() {
        return serverUniqueId;
    }

    public BGOrderInfo setServerUniqueId(String serverUniqueId) {
        this.serverUniqueId = serverUniqueId;
        return this;
    }

    public String getRoleUniqueId() {
        return roleUniqueId;
    }

    public BGOrderInfo setRoleUniqueId(String roleUniqueId) {
        this.roleUniqueId = roleUniqueId;
        return this;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public BGOrderInfo setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public BGOrderInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public Long getClassCreateTime() {
        return classCreateTime;
    }

    /**
     * Returns void unlike every other setter, so it must be called as its own statement rather
     * than inside a chain.
     */
    public void setClassCreateTime(Long classCreateTime) {
        this.classCreateTime = classCreateTime;
    }

    public int getMoney() {
        return money;
    }

    public BGOrderInfo setMoney(int money) {
        this.money = money;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public BGOrderInfo setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public BGOrderInfo setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public BGOrderInfo setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public BGOrderInfo setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public BGOrderInfo setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public BGOrderInfo setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getProductValue() {
        return productValue;
    }

    public BGOrderInfo setProductValue(String productValue) {
        this.productValue = productValue;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public BGOrderInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getPayFrom() {
        return payFrom;
    }

    public BGOrderInfo setPayFrom(String payFrom) {
        this.payFrom = payFrom;
        return this;
    }
}
