/*
 * Describes one purchase for a pay call, built fluently. create() gives a new entity and each
 * setter returns it, so an order chains as create().setTradeNo(...).setMoney(...). Fields with
 * string defaults return those defaults when never set. tradeNo, productName and the role and
 * server fields stay null.
 */
package com.prisara.union.entity;

public class ITXOrderEntity {

    private String tradeNo;
    /**
     * A price of 6.00 is passed as 600. The int limit of 2147483647 caps one order at 21474836.47,
     * and no check rejects zero or negative amounts.
     */
    private int money;//单位：分
    /**
     * Defaults to "RMB"; setCurrency replaces it without any check, null included.
     */
    private String currency = "RMB";//货币类型
    private String productName;
    /**
     * Because of these empty-string defaults, the getters return "" rather than null on an order
     * that never set the field.
     */
    private String productValue = "";
    private String productId = "";
    private String custom = "";//自定义字段
    private String notifyUrl = "";
    private String payFrom = "";
    private String roleId;
    private String roleName;
    /**
     * Role and server fields mirror those in ITXDataEntity and start as null.
     */
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String originSrverId;
    private String originServerName;
    private String roleUniqueId;
    private String serverUniqueId;
    private String serverZoneId;

    public static ITXOrderEntity create() {
        return new ITXOrderEntity();
    }

    public String getTradeNo() {
        return tradeNo;
    }

    /**
     * tradeNo has no default, so an order built without this call returns null from getTradeNo.
     */
    public ITXOrderEntity setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
        return this;
    }

    public int getMoney() {
        return money;
    }

    public ITXOrderEntity setMoney(int money) {
        this.money = money;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ITXOrderEntity setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Unlike productValue and productId, productName starts as null rather than "".
     */
    public ITXOrderEntity setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getProductValue() {
        return productValue;
    }

    public ITXOrderEntity setProductValue(String productValue) {
        this.productValue = productValue;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public String getCustom() {
        return custom;
    }

    public ITXOrderEntity setCustom(String custom) {
        this.custom = custom;
        return this;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public ITXOrderEntity setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    public String getPayFrom() {
        return payFrom;
    }

    public ITXOrderEntity setPayFrom(String payFrom) {
        this.payFrom = payFrom;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public ITXOrderEntity setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public ITXOrderEntity setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public ITXOrderEntity setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public ITXOrderEntity setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public ITXOrderEntity setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getOriginSrverId() {
        return originSrverId;
    }

    public String getOriginServerName() {
        return originServerName;
    }

    public String getRoleUniqueId() {
        return roleUniqueId;
    }

    public String getServerUniqueId() {
        return serverUniqueId;
    }

    public String getServerZoneId() {
        return serverZoneId;
    }
}
