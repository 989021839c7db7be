/*
 * Checks that UsrInfo39.parseJson takes, for each field, the first of its alternative keys with a
 * usable value. Empty strings, "null" and JSON null count as missing and get defaults.
 */
package com.velberel.mgf.bridge;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UsrInfo39Test {

    @Test
    public void firstUsableKeyWinsAndMissingOnesTakeDefaults() throws Exception {
        UsrInfo39 u = new UsrInfo39();
        // roleId "" is skipped for RoleId 42, and "null" for RoleName Ann. roleLevel 7 beats
        // RoleLevel 9, and numbers become strings. A missing power becomes "0", while a null party
        // and a missing server become "".
        assertTrue(u.parseJson(new JSONObject("{\"roleId\":\"\",\"RoleId\":42,\"roleName\":\"null\",\"RoleName\":\"Ann\","
                + "\"usrName\":\"x\",\"roleLevel\":\"7\",\"RoleLevel\":\"9\",\"createTime\":1700000000,\"RoleVip\":3,"
                + "\"roleParty\":null}")));
        assertEquals("42", u.roleId);
        assertEquals("Ann", u.roleName);
        assertEquals("7", u.roleLevel);
        assertEquals("1700000000", u.roleCreateTime);
        assertEquals("3", u.roleVip);
        assertEquals("0", u.rolePower);
        assertEquals("", u.roleParty);
        assertEquals("", u.serverId);
    }

    @Test
    public void noRoleIdIsRejected() throws Exception {
        UsrInfo39 u = new UsrInfo39();
        // False without a usable role id, though other fields are still filled; a null object is
        // also rejected.
        assertFalse(u.parseJson(new JSONObject("{\"RoleId\":\"null\",\"roleName\":\"Ann\"}")));
        assertEquals("Ann", u.roleName);
        assertFalse(u.parseJson(null));
    }
}
