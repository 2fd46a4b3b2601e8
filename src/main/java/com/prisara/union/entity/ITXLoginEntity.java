/*
 * Plain holder for a login result: user id, authorization code, an extension map and some flags.
 * Unlike the order and data entities, its setters return void, so values are set one statement at
 * a time. Strings and ext that are never set are null, and firstLogin is false.
 */
package com.prisara.union.entity;

import java.util.Map;

public class ITXLoginEntity {

    private String userId;
    private String authorizeCode;
    private Map<String, Object> ext;
    private boolean firstLogin;
    private String age;
    private String packageId;
    private String adPositionId;
    private String type;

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

    public Map<String, Object> getExt() {
        return ext;
    }

    /**
     * Stores the caller's map reference as given, so later changes to that map show through
     * getExt.
     */
    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
