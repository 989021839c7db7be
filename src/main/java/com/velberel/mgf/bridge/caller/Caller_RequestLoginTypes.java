/*
 * Filters the comma-separated LoginTypes list from Unity, dropping Weixin when the com.tencent.mm
 * package is not installed. It then sends the request back with the filtered list.
 */
package com.velberel.mgf.bridge.caller;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;
import com.velberel.mgf.bridge.utils.BridgeTools;

import org.json.JSONObject;

public class Caller_RequestLoginTypes extends BridgeComponent implements IBridgeCaller {

    /**
     * 請求支持的登錄方式
     */
    @Override
    public void execute(JSONObject data) {
        try {

            final String ls = data.getString("LoginTypes");
            String[] source = ls.split(",");
            StringBuffer sb = new StringBuffer();

            int len = source.length;
            for (int i = 0; i < len; i++) {
                String s = source[i];
                // Entries are matched exactly, so Weixin with spaces around it or in a different
                // case goes to the default branch and is kept. Duplicates are kept too.
                switch (s) {
                    case "Weixin": {
                        if (BridgeTools.isAppInstall(getActivity(), "com.tencent.mm")) {
                            if (i == len - 1) {
                                sb.append(s);
                            } else {
                                sb.append(s).append(",");
                            }
                        }
                    }
                    break;

                    default:
                        if (i == len - 1) {
                            sb.append(s);
                        } else {
                            sb.append(s).append(",");
                        }
                        break;

                }
            }
            // 最后一项被跳过时去掉末尾的逗号
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.setLength(sb.length() - 1);
            }

            // For "Guest,Weixin" without the app installed, the loop builds "Guest," and the trim
            // leaves "Guest". A missing LoginTypes key throws before this point, and no reply is
            // sent.
            data.put("LoginTypes", new String(sb));
            notifyUnity(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
