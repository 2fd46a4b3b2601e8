/*
 * Report payload built by chaining setters after create(), where each setter returns the same
 * instance. The creation time is fixed in the constructor and has no setter. Fields hold plain
 * references, so setExt keeps the caller's map rather than a copy.
 */
package com.bg.sdk.report;

import java.util.Map;

/**
 * 上报数据
 * dataType: 1 创建角色, 2 角色升级, 3 进入游戏, 其他10以内为额外事件; 10以上为行为日志
 */
public class BGDataEntity {

    /**
     * Stays 0 until setDataType is called.
     */
    private int dataType;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String originSrverId;
    private String originServerName;
    private String serverZoneId;
    private String serverUniqueId;
    private String roleUniqueId;
    /**
     * Stays null until setExt is called, so readers of getExt must allow for null.
     */
    private Map<String, String> ext;
    private long dataCreateTime;

    /**
     * Private, so instances come only from create(); the timestamp is wall-clock milliseconds
     * since the epoch.
     */
    private BGDataEntity() {
        dataCreateTime = System.currentTimeMillis();
    }

    public static BGDataEntity create() {
        return new BGDataEntity();
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * No range check is made; any int is stored as given.
     */
    public BGDataEntity setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public BGDataEntity setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public BGDataEntity setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public BGDataEntity setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public BGDataEntity setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public BGDataEntity setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getOriginSrverId() {
        return originSrverId;
    }

    public BGDataEntity setOriginSrverId(String originSrverId) {
        this.originSrverId = originSrverId;
        return this;
    }

    public String getOriginServerName() {
        return originServerName;
    }

    public BGDataEntity setOriginServerName(String originServerName) {
        this.originServerName = originServerName;
        return this;
    }

    public String getServerZoneId() {
        return serverZoneId;
    }

    public BGDataEntity setServerZoneId(String serverZoneId) {
        this.serverZoneId = serverZoneId;
        return this;
    }

    public String getServerUniqueId() {
        return serverUniqueId;
    }

    public BGDataEntity setServerUniqueId(String serverUniqueId) {
        this.serverUniqueId = serverUniqueId;
        return this;
    }

    public String getRoleUniqueId() {
        return roleUniqueId;
    }

    public BGDataEntity setRoleUniqueId(String roleUniqueId) {
        this.roleUniqueId = roleUniqueId;
        return this;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    /**
     * Later changes to the passed map show through getExt, because only the reference is stored.
     */
    public BGDataEntity setExt(Map<String, String> ext) {
        this.ext = ext;
        return this;
    }

    /**
     * Constant for the object's lifetime: an entity built now and sent later still reports its
     * build time.
     */
    public long getDataCreateTime() {
        return dataCreateTime;
    }
}
