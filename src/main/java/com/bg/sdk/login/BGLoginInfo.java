/*
 * Mutable holder for one login result, with a getter and setter per field and no checks on any
 * value. ext is an open map of extra server values, and BGWebSocketManager reads its ws_url entry
 * to connect.
 */
package com.bg.sdk.login;

import java.util.Map;

/**
 * 登录信息.
 */
public class BGLoginInfo {

    private String userId;
    private String authorizeCode;
    private String account;
    private String password;
    private String age;
    private String adPositionId;
    private String packageId;
    private String type;
    /**
     * Stored and returned as the same map object, so edits through either reference show in both.
     */
    private Map<String, Object> ext;
    /**
     * Stays false until setFirstLogin(true) is called.
     */
    private boolean firstLogin;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthorizeCode() {
        return authorizeCode;
    }

    public void setAuthorizeCode(String authorizeCode) {
        this.authorizeCode = authorizeCode;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * May be null when no ext was set, and BGWebSocketManager checks for that.
     */
    public Map<String, Object> getExt() {
        return ext;
    }

    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }
}
