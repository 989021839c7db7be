/* Stand-in for the JuHe login/pay SDK's role data (the SDK is not part of this repository). */
package com.sjjh.utils;

public class JuHeGameData {
    private String roleCreateTime;
    private String roleId;
    private String roleLevel;
    private String roleName;
    private String serverId;
    private String serverName;
    private String roleVip;
    private String rolePower;
    private String roleParty;
    private String roleBalance;
    private String roleReincarnation;
    private String extendInfo;

    public void setRoleCreateTime(String v) { roleCreateTime = v; }
    public void setRoleId(String v) { roleId = v; }
    public void setRoleLevel(String v) { roleLevel = v; }
    public void setRoleName(String v) { roleName = v; }
    public void setServerId(String v) { serverId = v; }
    public void setServerName(String v) { serverName = v; }
    public void setRoleVip(String v) { roleVip = v; }
    public void setRolePower(String v) { rolePower = v; }
    public void setRoleParty(String v) { roleParty = v; }
    public void setRoleBalance(String v) { roleBalance = v; }
    public void setRoleReincarnation(String v) { roleReincarnation = v; }
    public void setExtendInfo(String v) { extendInfo = v; }

    @Override
    public String toString() {
        return "role=" + roleId + "/" + roleName + " level=" + roleLevel + " created=" + roleCreateTime
                + " server=" + serverId + "/" + serverName + " vip=" + roleVip + " power=" + rolePower
                + " party=" + roleParty + " balance=" + roleBalance + " reincarnation=" + roleReincarnation
                + " extend=" + extendInfo;
    }
}
