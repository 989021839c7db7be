/*
 * Shows an OK/CANCEL dialog built from the request's title and content on the main thread. It then
 * returns the request to Unity with result true for OK and false for CANCEL. Because the back key
 * cannot dismiss the dialog, the reply comes from one of the two buttons.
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

public class Caller_Dialog extends BridgeComponent implements IBridgeCaller {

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
            // Any exception here, including a missing title or content, ends the run without
            // showing a dialog or replying to Unity.
            try {
                String title = _data.getString("title");
                String content = _data.getString("content");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // 设置标题
                builder.setTitle(title);
                builder.setMessage(content);
                // 禁止用户返回键取消对话框
                builder.setCancelable(false);
                // 点击事件
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reply(true);
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reply(false);
                    }
                });

                builder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes result into the request object that execute received and sends that same object,
         * so its other fields reach Unity unchanged.
         */
        private void reply(boolean isOK) {
            try {
                _data.put("result", isOK);
                notifyUnity(_data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
