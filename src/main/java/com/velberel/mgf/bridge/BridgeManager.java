/*
 * Static entry points for Unity. Each call or invoke parses a JSON string and forwards it to the
 * bridge from GameActivity, while netStatus asks the NetWatcher component. Parse or dispatch
 * errors are printed and swallowed.
 */
package com.velberel.mgf.bridge;

import android.util.Log;

import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.utils.NetWatcher;

import org.json.JSONObject;

public class BridgeManager {
    public static void unityCall(String data) {
        try {
            JSONObject jobj = new JSONObject(data);
            GameActivity.getBridge().call(jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the bridge's invoke returns, or null when parsing or dispatch throws.
     */
    public static Object unityInvoke(String data) {
        try {
            JSONObject jobj = new JSONObject(data);
            return GameActivity.getBridge().invoke(jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int netStatus() {
        NetWatcher component = GameActivity.getBridge().getComponent(NetWatcher.class);
        // Returns 0 when no NetWatcher component is registered.
        return component != null ? component.status() : 0;
    }

    // level: 2 = warn, 3 = debug, 其它 = error
    public static void log(String message, int level) {
        switch (level) {
            case 3:
                Log.d("unity", message);
                break;
            case 2:
                Log.w("unity", message);
                break;
            default:
                Log.e("unity", message);
        }
    }
}
