/*
 * Reports the bridge's NetWatcher status flags (1 connected, plus 2 for Wi-Fi, so 3 is Wi-Fi), or
 * 0 when no NetWatcher is registered.
 */
package com.velberel.mgf.bridge.invoker;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeInvoker;
import com.velberel.mgf.bridge.utils.NetWatcher;

import org.json.JSONObject;

public class Invoker_NetworkStatus extends BridgeComponent implements IBridgeInvoker {
    @Override
    public Object execute(JSONObject o) {
        NetWatcher w = getBridge().getComponent(NetWatcher.class);
        return w != null ? w.status() : 0;
    }
}
