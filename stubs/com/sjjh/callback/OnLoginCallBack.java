/* Stand-in for the JuHe login/pay SDK's login callback (the SDK is not part of this repository). */
package com.sjjh.callback;

import com.sjjh.utils.JuHeUserInfo;

public interface OnLoginCallBack {
    void onLoginSuccess(JuHeUserInfo userInfo);

    void onLoginFailed(String errorCode, String errorMsg, String errorExt);

    /** The player signed out from the SDK's own account menu. */
    void onLogoutSuccess(String msg);
}
