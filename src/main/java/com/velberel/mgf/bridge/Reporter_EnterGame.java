/*
 * Reports a role login to the JuHe SDK from Unity's role data and replaces UsrInfo39.instance with
 * it. It then echoes the request with ret 0, and on a parse failure it does nothing and sends no
 * reply.
 */
package com.velberel.mgf.bridge;

import com.sjjh.juhesdk.JuHeSdk;
import com.sjjh.utils.JuHeConstants;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Reporter_EnterGame extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject data) {
        UsrInfo39 usr = new UsrInfo39();
        if(!usr.parseJson(data))
            return;
        JuHeSdk.getInstance().doJuHeSubmitGameData(usr.toGameData(), JuHeConstants.JUHE_DATA_ROLE_LOGIN);
        UsrInfo39.instance = usr;
        try {
            data.put("ret", 0);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        notifyUnity(data);
    }
}
