/*
 * Answers a logout request by sending the request back to Unity with method set to startLogin,
 * which replaces any method value it already held.
 */
package com.velberel.mgf.bridge.caller;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_Logout extends BridgeComponent implements IBridgeCaller {

    @Override
    public void execute(JSONObject data) {
        try {
            data.put("method", "startLogin");
            notifyUnity(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
