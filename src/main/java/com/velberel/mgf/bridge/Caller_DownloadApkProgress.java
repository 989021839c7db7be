/*
 * Turns loaded/total messages into a progress notification. The notification builder is created
 * once and reused, and it is posted again only when the whole percentage changes.
 */
package com.velberel.mgf.bridge;

import androidx.core.app.NotificationCompat;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;
import com.velberel.mgf.net.NotificationUtils;

import org.json.JSONObject;

public class Caller_DownloadApkProgress extends BridgeComponent implements IBridgeCaller {
    /**
     * Holds the last percentage posted. Because it starts at 0, a first message at 0% posts
     * nothing.
     */
    private long _ratio = 0;
    private NotificationCompat.Builder _builder;

    @Override
    public void execute(JSONObject jobj) {
        try {
            long loaded = jobj.getLong("loaded");
            long total = jobj.getLong("total");
            if (_builder == null) {
                _builder = NotificationUtils.getProgressNotification(getActivity());
            }
            // Float division avoids the integer truncation: loaded 512 and total 2048 give 0.25,
            // which becomes 25. A total of 0 yields Infinity, or NaN when loaded is also 0, which
            // the int cast turns into Integer.MAX_VALUE or 0.
            float progress = (float)loaded / total;
            int ratio = (int)(progress * 100);
            // Repeated messages with the same percentage skip the notify call.
            if (_ratio != ratio) {
                _builder.setProgress(100, ratio, false)
                        .setContentText("Loaded:" + ratio + "%");
                NotificationUtils.notify(_builder.build());
                _ratio = ratio;
            }
        } catch (Exception e) {
            // A missing loaded or total key makes getLong throw, and the message is then dropped.
            e.printStackTrace();
        }
    }
}
