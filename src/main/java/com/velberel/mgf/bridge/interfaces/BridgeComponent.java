/*
 * Base class for bridge components that keeps a tag, plus the bridge and its activity captured in
 * awake. It sends JSON to Unity through a UnityNotifier looked up from the bridge on first use.
 * awake must run before getActivity, getBridge or notifyUnity give useful results.
 */
package com.velberel.mgf.bridge.interfaces;

import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.UnityBridgeBase;
import com.velberel.mgf.bridge.unity.UnityNotifier;

import org.json.JSONObject;

public abstract class BridgeComponent implements IBridgeComponent {
    private GameActivity _activity;

    protected GameActivity getActivity() {
        return _activity;
    }


    private String _tag;

    @Override
    public void setTag(String tag) {
        _tag = tag;
    }

    @Override
    public String getTag() {
        return _tag;
    }

    @Override
    public Boolean compareTag(String tag) {
        return tag != null && tag.equals(_tag);
    }


    private UnityBridgeBase _bridge;

    protected UnityBridgeBase getBridge() {
        return _bridge;
    }


    @Override
    public void awake(UnityBridgeBase bridge) {
        _bridge = bridge;
        _activity = bridge.getActivity();
    }

    private UnityNotifier _notifier;

    protected void notifyUnity(JSONObject data) {
        // If the bridge has no UnityNotifier, the lookup repeats on every call and the data is
        // dropped.
        ensureNotifier();
        if (_notifier != null)
            _notifier.unitySendMessage(data);
    }

    private void ensureNotifier() {
        if (_notifier == null) {
            _notifier = _bridge.getComponent(UnityNotifier.class);
        }
    }

    @Override
    public void dispose() {
    }
}
