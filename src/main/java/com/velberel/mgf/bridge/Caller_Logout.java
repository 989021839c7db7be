/*
 * Handles a logout request by calling the SDK logout and replying with method RECV_LOGOUT. On
 * success it starts the exit-log report, clears the stored openId and UsrInfo39, and replies with
 * ret 0. On failure it replies with ret -1 and the SDK message, and the session stays as it was.
 * The report has to start before clearSession, because reportAsync reads UsrInfo39.instance at the
 * moment it is called.
 */
package com.velberel.mgf.bridge;

import android.util.Log;

import com.sjjh.callback.OnLogoutCallBack;
import com.sjjh.juhesdk.JuHeSdk;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_Logout extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject jobj) {
        // The incoming request object is reused as the reply, so its fields go back to Unity along
        // with method and ret.
        // 调 doJuHeLogout 之前抓好 openid，避免回调里拿到已清理状态
        final String juheUserId = resolveJuheUserId();
        // jobj is captured by the callbacks, so the reply may go out later, from whichever thread
        // the SDK uses.
        JuHeSdk.getInstance().doJuHeLogout(new OnLogoutCallBack() {
            @Override
            public void onLogoutSuccess(String msg) {
                Log.d("mgf", "logout success, msg=" + msg);
                // 异步上报登出日志，不阻塞主流程
                BanshuExitLogReporter.reportAsync(getActivity(), juheUserId);
                // 清掉登录缓存与 UsrInfo39，下次登录不会拿到旧账号的数据
                clearSession();
                try {
                    jobj.put("method", BridgeMethod.RECV_LOGOUT);
                    jobj.put("ret", 0);
                    notifyUnity(jobj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLogoutFailed(String msg) {
                Log.d("mgf", "logout failed, msg=" + msg);
                try {
                    jobj.put("method", BridgeMethod.RECV_LOGOUT);
                    jobj.put("ret", -1);
                    jobj.put("errmsg", msg);
                    notifyUnity(jobj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 从 Caller_RequestLogin 取 openId，拿不到（没登录过）就返回空串。
    private String resolveJuheUserId() {
        // getComponent returns null when no login component is registered.
        Caller_RequestLogin login = getBridge().getComponent(Caller_RequestLogin.class);
        if (login != null && login.getOpenId() != null) return login.getOpenId();
        // An empty id makes the exit report skip sending.
        return "";
    }

    private void clearSession() {
        Caller_RequestLogin login = getBridge().getComponent(Caller_RequestLogin.class);
        if (login != null) login.clearOpenId();
        // After this, later reads of UsrInfo39.instance see null, and reports fall back to default
        // field values.
        UsrInfo39.instance = null;
    }
}
