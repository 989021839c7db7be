/* Stand-in for the JuHe login/pay SDK's init callback (the SDK is not part of this repository). */
package com.sjjh.callback;

import org.json.JSONObject;

public interface OnInitCallBack {
    void onInitSuccess(JSONObject jsonObject);

    void onInitFailed(String code, String msg, String ext);
}
