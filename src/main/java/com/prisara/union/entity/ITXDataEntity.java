/*
 * Carries role and server data for a report call, built fluently. create() returns an empty
 * entity, and each setter returns that same instance, so calls chain as
 * create().setRoleId(...).setRoleLevel(...). Strings that are never set stay null, and dataType
 * stays 0.
 */
package com.prisara.union.entity;

import java.util.Map;

public class ITXDataEntity {

    /**
     * Not validated: any int passes through, and 0 is what a report carries when setDataType is
     * never called.
     */
    private int dataType;
    private Map<String, String> ext;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String originSrverId;
    private String originServerName;
    private String roleUniqueId;
    private String serverUniqueId;
    private String serverZoneId;

    /**
     * Returns a new, independent entity on each call; nothing is shared between entities.
     */
    public static ITXDataEntity create() {
        return new ITXDataEntity();
    }

    public int getDataType() {
        return dataType;
    }

    public ITXDataEntity setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public String getRoleId() {
        return roleId;
    }

    public ITXDataEntity setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public ITXDataEntity setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public ITXDataEntity setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public ITXDataEntity setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public ITXDataEntity setServerName(String serverName) {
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

    /**
     * 等级上报开关请求以此作为上报值
     */
    @Override
    public String toString() {
        // A null level becomes an empty string, so the result is never null: roleLevel "35" gives
        // "35", and an unset level gives "".
        return roleLevel == null ? "" : roleLevel;
    }
}
