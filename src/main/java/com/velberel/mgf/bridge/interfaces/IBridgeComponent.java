/*
 * Contract for bridge components: a string tag to identify them, awake to receive the owning
 * bridge, and dispose for teardown.
 */
package com.velberel.mgf.bridge.interfaces;

import com.velberel.mgf.bridge.UnityBridgeBase;

public interface IBridgeComponent {
    void setTag(String tag);

    String getTag();

    Boolean compareTag(String tag);

    void awake(UnityBridgeBase bridge);

    void dispose();
}
