/*
 * Bridge component whose execute takes a JSON payload and returns a result object to the caller.
 */
package com.velberel.mgf.bridge.interfaces;

import org.json.JSONObject;

public interface IBridgeInvoker extends IBridgeComponent {
    Object execute(JSONObject data);
}
