/*
 * Reports a level-up to the JuHe SDK and then echoes the request with ret 0. A parse failure stops
 * it with no report and no reply.
 */
package com.velberel.mgf.bridge;

import com.sjjh.juhesdk.JuHeSdk;
import com.sjjh.utils.JuHeConstants;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Reporter_LevelUp extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject data) {
        UsrInfo39 usr = new UsrInfo39();
        if(!usr.parseJson(data))
            return;
        JuHeSdk.getInstance().doJuHeSubmitGameData(usr.toGameData(), JuHeConstants.JUHE_DATA_ROLE_LEVELUP);
        // An existing role record only takes the new level and keeps its other fields; without
        // one, the parsed role becomes the record.
        if(UsrInfo39.instance != null)
            UsrInfo39.instance.roleLevel = usr.roleLevel;
        else
            UsrInfo39.instance = usr;
        try {
            data.put("ret", 0);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        notifyUnity(data);
    }
}
