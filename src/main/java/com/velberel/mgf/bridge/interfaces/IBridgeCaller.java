/*
 * Bridge component whose execute takes a JSON payload and returns nothing to the caller.
 */
package com.velberel.mgf.bridge.interfaces;

import org.json.JSONObject;

public interface IBridgeCaller extends IBridgeComponent {
    void execute(JSONObject data);

}
