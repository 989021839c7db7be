/*
 * Answers a query with app build facts serialized as a JSON string. These are the version code and
 * name from BuildConfig, the device SDK level, debug or release from the bridge's mode, and the
 * bridge's channel name.
 */
package com.velberel.mgf.bridge.invoker;

import android.os.Build;

import com.rennelia.root.BuildConfig;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeInvoker;

import org.json.JSONObject;

public class Invoker_BuildConfig extends BridgeComponent implements IBridgeInvoker {
    @Override
    public Object execute(JSONObject o) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("versionCode", BuildConfig.VERSION_CODE);
            obj.put("versionName", BuildConfig.VERSION_NAME);
            obj.put("skdVersion", Build.VERSION.SDK_INT);
            obj.put("buildType", getBridge().isDebugMode() ? "debug" : "release");
            obj.put("channel", getBridge().getChannelName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
