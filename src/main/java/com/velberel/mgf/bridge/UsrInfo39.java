/*
 * Holds one role's details taken from a Unity JSON message and turns them into the SDK's
 * JuHeGameData. parseJson fills every field from the first usable key among several aliases, or
 * from a default, and toGameData then copies the fields one to one. parseJson must therefore run
 * first, or the data carries only the defaults.
 */
package com.velberel.mgf.bridge;

import com.sjjh.utils.JuHeGameData;

import org.json.JSONObject;

/**
 * Role info sent from Unity; accepts both camelCase ({@code roleId}) and PascalCase ({@code RoleId})
 * keys. Use {@link #toGameData()} to build the SDK data.
 */
class UsrInfo39 {
    /**
     * Shared slot for one parsed role; nothing in this class assigns it.
     */
    static UsrInfo39 instance;

    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "";
    public String roleCreateTime = "";
    public String serverId = "";
    public String serverName = "";
    public String roleVip = "0";
    public String rolePower = "0";
    public String roleParty = "";
    public String roleBalance = "0";
    public String roleReincarnation = "0";

    /**
     * Every field is overwritten on each call, so a key missing from o resets that field to its
     * default instead of keeping the old value. For {"RoleId":7,"roleName":null,"usrName":"Ann"},
     * roleId becomes "7" and roleName becomes "Ann". Returns false for a null object or when no
     * roleId alias gives a non-empty value.
     */
    public boolean parseJson(JSONObject o) {
        if (o == null) {
            return false;
        }
        roleId = first(o, "roleId", "RoleId");
        roleName = first(o, "roleName", "RoleName", "usrName");
        roleLevel = first(o, "roleLevel", "RoleLevel", "usrLevel");
        roleCreateTime = first(o, "roleCreateTime", "RoleCreateTime", "createTime");
        serverId = first(o, "serverId", "ServerId");
        serverName = first(o, "serverName", "ServerName");
        roleVip = firstOr(o, "0", "roleVip", "RoleVip");
        rolePower = firstOr(o, "0", "rolePower", "RolePower");
        roleParty = firstOr(o, "", "roleParty", "RoleParty");
        roleBalance = firstOr(o, "0", "roleBalance", "RoleBalance");
        roleReincarnation = firstOr(o, "0", "roleReincarnation", "RoleReincarnation");
        return roleId != null && roleId.length() > 0;
    }

    JuHeGameData toGameData() {
        JuHeGameData d = new JuHeGameData();
        d.setRoleCreateTime(roleCreateTime);
        d.setRoleId(roleId);
        d.setRoleLevel(roleLevel);
        d.setRoleName(roleName);
        d.setServerId(serverId);
        d.setServerName(serverName);
        d.setRoleVip(roleVip);
        d.setRolePower(rolePower);
        d.setRoleParty(roleParty);
        d.setRoleBalance(roleBalance);
        d.setRoleReincarnation(roleReincarnation);
        d.setExtendInfo(null);
        return d;
    }

    private static String first(JSONObject o, String... keys) {
        return firstOr(o, "", keys);
    }

    /**
     * Keys are tried in the given order. JSON null, an empty string and the literal text "null"
     * are skipped, and numbers or booleans are turned into their text form.
     */
    private static String firstOr(JSONObject o, String def, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) {
                Object v = o.opt(k);
                if (v != null) {
                    String s = String.valueOf(v);
                    if (s.length() > 0 && !"null".equals(s)) {
                        return s;
                    }
                }
            }
        }
        return def;
    }
}
