/*
 * Answers a login request by sending it back to Unity with type "sdk" and entrance "auto" added.
 * Subclasses change the reply by overriding getData.
 */
package com.velberel.mgf.bridge.caller;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Caller_RequestLoginBase extends BridgeComponent implements IBridgeCaller {

    @Override
    public void execute(JSONObject data) {
        notifyUnity(getData(data));
    }

    /**
     * 创建数据包, 子类可以重写这个方法
     *
     * @param data 原始数据包
     * @return 最终数据包
     */
    protected JSONObject getData(JSONObject data) {
        try {
            // put replaces any type or entrance value that the request already carried.
            data.put("type", "sdk");
            data.put("entrance", "auto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
