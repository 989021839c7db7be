/*
 * Shows the request's content as a short toast on the main thread. One Toast is created on first
 * use and reused afterwards, so a new message replaces the text of the current toast instead of
 * queuing another one.
 */
package com.velberel.mgf.bridge.caller;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

public class Caller_Toast extends BridgeComponent implements IBridgeCaller {
    private Toast _toast;

    @Override
    public void execute(JSONObject data) {
        try {
            // Without a content key no toast is shown.
            String t = data.getString("content");
            toast(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toast(final String content) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_toast == null) {
                _toast = Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT);
                _toast.show();
            } else {
                _toast.setText(content);
                _toast.show();
            }
        });
    }
}
