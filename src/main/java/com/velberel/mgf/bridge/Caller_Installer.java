package com.velberel.mgf.bridge;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

public class Caller_Installer extends BridgeComponent implements IBridgeCaller {
    private static final String Tag = "Caller_Installer";

    /**
     * True for null or zero length; a whitespace-only string counts as non-empty.
     */
    private static boolean is_null_or_empty(String str) {
        return str == null || str.length() == 0;
    }

    @Override
    public void execute(JSONObject jobj) {
    }
}
