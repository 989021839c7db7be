/*
 * Tracks connectivity as bit flags and pushes each change to Unity as OnNetworkChanged. The flags
 * are 1 for connected, plus 2 for Wi-Fi. awake creates a WatcherHigh callback that registers with
 * ConnectivityManager for cellular, Wi-Fi, Bluetooth, Ethernet and VPN networks. It then evaluates
 * the active network at once. Capability changes and lost networks both pass through
 * onCapabilitiesChanged into set_status, which ignores repeated values. dispose unregisters the
 * callback.
 */
package com.velberel.mgf.bridge.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.UnityBridgeBase;
import com.velberel.mgf.bridge.interfaces.IBridgeComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class NetWatcher implements IBridgeComponent {
    private static final int CONNECT = 1;
    private static final int WIFI = 2;
    private GameActivity _activity;
    private UnityBridgeBase _bridge;
    private WatcherHigh _watcher;

    @Override
    public void awake(UnityBridgeBase bridge) {
        _activity = bridge.getActivity();
        _bridge = bridge;
        _watcher = new WatcherHigh();
        _watcher.awake(this);
        Log.d("NetWatch", "high");
    }

    private String _tag;

    @Override
    public void setTag(String val) {
        _tag = val;
    }

    @Override
    public String getTag() {
        return _tag;
    }

    @Override
    public Boolean compareTag(String tag) {
        return tag != null && tag.equals(_tag);
    }

    /**
     * Starts at 0, so a device that is offline at awake sends no OnNetworkChanged, because
     * set_status skips unchanged values.
     */
    private int _status = 0;

    public int status() {
        return _status;
    }

    private void set_status(int val) {
        // Repeated callbacks for the same state send nothing; for example, Wi-Fi status 3 reported
        // twice is sent once.
        if (_status == val) return;
        _status = val;
        // The message goes through the bridge from GameActivity's static accessor, not the stored
        // _bridge.
        GameActivity.getBridge().unitySendMessage("OnNetworkChanged", Integer.toString(val));
    }


    private void toast(String content) {
        JSONObject o = new JSONObject();
        try {
            o.put("method", "toast");
            o.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _bridge.call(o);
    }

    @Override
    public void dispose() {
        if (_watcher != null) {
            // Unregisters from the same ConnectivityManager the callback registered with; nulling
            // _watcher turns a second dispose into a no-op.
            _watcher._manager.unregisterNetworkCallback(_watcher);
            _watcher = null;
        }
    }

    private static class WatcherHigh extends ConnectivityManager.NetworkCallback {
        private NetWatcher _host;
        private ConnectivityManager _manager;

        private void awake(NetWatcher host) {
            _host = host;
            Context ctx = _host._activity;
            ConnectivityManager manager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            NetworkRequest rq = builder.build();
            // _manager is stored before registering so onLost can query the active network as soon
            // as callbacks can arrive.
            _manager = manager;
            manager.registerNetworkCallback(rq, this);
            Network nt = manager.getActiveNetwork();
            NetworkCapabilities nc = null;
            if (nt != null) nc = manager.getNetworkCapabilities(nt);
            // Evaluating the active network right away sets the status without waiting for a
            // callback; a null active network gives 0.
            onCapabilitiesChanged(nt, nc);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
            // For example, a network with Wi-Fi transport gives 1 | 2 = 3, a cellular one gives 1,
            // and a null network gives 0; only Wi-Fi adds the second bit.
            int st = 0;
            if (network != null) {
                st = CONNECT;
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    st |= WIFI;
            }
            _host.set_status(st);
        }

        /**
         * A lost network leaves the status to whatever network is still active; none gives 0.
         */
        @Override
        public void onLost(Network network) {
            Network nt = _manager.getActiveNetwork();
            onCapabilitiesChanged(nt, nt == null ? null : _manager.getNetworkCapabilities(nt));
        }
    }
}
