package com.velberel.mgf.bridge.caller;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velberel.mgf.bridge.BridgeMethod;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;
import com.velberel.mgf.bridge.interfaces.IPermissionReceiver;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the latest request is kept in _data. A second execute before the result arrives replaces
 * the payload that the reply answers.
 */
public class Caller_Permission extends BridgeComponent implements IBridgeCaller, IPermissionReceiver {

    private JSONObject _data;

    @Override
    public void execute(JSONObject data) {
        _data = data;

        try {
            // "permission" may hold several comma-separated permission names. A missing key is
            // only logged.
            String p = _data.getString("permission");
            requestPermission(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(String permission) {
        // checkSelfPermission and requestPermissions exist from API 23. The check and the request
        // run on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            String[] ps = permission.split(",");
            List<String> notGranted = new LinkedList<>();
            for (String p : ps) {
                if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(p);
                }
            }

            // Only permissions not yet granted are requested. When all of them are already
            // granted, nothing is requested and the reply is true at once.
            ps = notGranted.toArray(new String[0]);
            if (ps.length > 0) {
                getActivity().requestPermissions(ps, BridgeMethod.CODE_REQUEST_UNITY_PERMISSION);
            } else {
                reply(true);
            }
        });
    }

    private void reply(Boolean result) {
        try {
            _data.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyUnity(_data);
    }

    /**
     * The request code matches the one passed to requestPermissions. The result is true only when
     * every requested permission was granted. An empty grantResults array gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case BridgeMethod.CODE_REQUEST_UNITY_PERMISSION:
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
                    reply(true);
                } else {
                    reply(false);
                }
                break;
        }

    }
}
