/* Stand-in for the JuHe login/pay SDK's pay callback (the SDK is not part of this repository). */
package com.sjjh.callback;

public interface OnPayCallBack {
    void onPaySuccess(String msg);

    void onPayFailed(String code, String msg, String ext);
}
