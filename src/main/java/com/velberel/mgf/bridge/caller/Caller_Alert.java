/*
 * Shows a one-button alert built from the request's title and content, and when it is closed sends
 * the same request back to Unity with result set to true. execute only posts the work to the main
 * looper; the dialog is built and shown there.
 */
package com.velberel.mgf.bridge.caller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_Alert extends BridgeComponent implements IBridgeCaller {

    @Override
    public void execute(JSONObject data) {
        // 显示对话框应该在主线程
        new Handler(Looper.getMainLooper()).post(new DelayCall(data));
    }

    private class DelayCall implements Runnable {
        private JSONObject _data;

        DelayCall(JSONObject data) {
            _data = data;
        }

        public void run() {
            try {
                // A missing title or content throws here, so no dialog is shown and Unity never
                // gets a reply.
                String title = _data.getString("title");
                String content = _data.getString("content");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // 设置标题
                builder.setTitle(title);
                builder.setMessage(content);
                // The dialog cannot be cancelled, so the OK button is the only way to close it.
                // 禁止用户返回键取消对话框
                builder.setCancelable(false);
                // 点击事件
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is always true; Unity only learns that the alert was closed.
                        reply(_data, true);
                    }
                });
                builder.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Answers Unity with the request's fields plus "result".
     */
    private void reply(JSONObject data, boolean isOK) {
        try {
            // put changes the caller's JSONObject, so the object handed to execute is modified as
            // well.
            data.put("result", isOK);
            notifyUnity(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
