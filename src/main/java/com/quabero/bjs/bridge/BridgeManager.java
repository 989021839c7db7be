package com.quabero.bjs.bridge;

/**
 * Each method delegates unchanged to com.velberel.mgf.bridge.BridgeManager, so behaviour and return
 * values are identical.
 */
public class BridgeManager {
    public static void unityCall(String jsonString) {
        com.velberel.mgf.bridge.BridgeManager.unityCall(jsonString);
    }

    public static Object unityInvoke(String jsonString) {
        return com.velberel.mgf.bridge.BridgeManager.unityInvoke(jsonString);
    }

    public static int netStatus() {
        return com.velberel.mgf.bridge.BridgeManager.netStatus();
    }

    public static void log(String message, int logLevel) {
        com.velberel.mgf.bridge.BridgeManager.log(message, logLevel);
    }
}
