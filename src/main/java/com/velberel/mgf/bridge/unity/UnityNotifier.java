/*
 * Delivers JSON payloads to Unity as strings by calling Call on the UIRoot object.
 * sendMessageAsActive drops the message while the activity reports paused.
 */
package com.velberel.mgf.bridge.unity;

import com.unity3d.player.UnityPlayer;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;

import org.json.JSONObject;

public class UnityNotifier extends BridgeComponent {
    public void unitySendMessage(JSONObject data) {
        UnityPlayer.UnitySendMessage("UIRoot", "Call", data.toString());
    }

    public void sendMessageAsActive(JSONObject message) {
        if (getActivity().paused()) return;
        UnityPlayer.UnitySendMessage("UIRoot", "Call", message.toString());
    }
}
