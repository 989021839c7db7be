/* Stand-in for the JuHe login/pay SDK's logout callback (the SDK is not part of this repository). */
package com.sjjh.callback;

public interface OnLogoutCallBack {
    void onLogoutSuccess(String msg);

    void onLogoutFailed(String msg);
}
