/*
 * Stand-in for the JuHe login/pay SDK (sign-in and billing are not rebuilt here). Init succeeds
 * while the device is online and records the privacy consent that the SDK's privacy screen stores
 * once the player agrees. Login signs in a guest account made from the device's ANDROID_ID and the
 * params given to doJuHeSetNewParams; logout signs it out; pay answers unpaid; the exit flow
 * confirms the game's exit. Callbacks arrive on the main thread, as the SDK's screens send them.
 */
package com.sjjh.juhesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sjjh.callback.OnAppExitCallBack;
import com.sjjh.callback.OnInitCallBack;
import com.sjjh.callback.OnLoginCallBack;
import com.sjjh.callback.OnLogoutCallBack;
import com.sjjh.callback.OnPayCallBack;
import com.sjjh.tools.JuHeDeviceInfo;
import com.sjjh.utils.JuHeGameData;
import com.sjjh.utils.JuHePayInfo;
import com.sjjh.utils.JuHeUserInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class JuHeSdk {
    private static final String TAG = "JuHeSdk";
    private static final JuHeSdk INSTANCE = new JuHeSdk();

    private Activity activity;
    private String packageId = "";
    private String appId = "";
    private String appSecret = "";
    private OnLoginCallBack loginCallBack;
    private JuHeUserInfo user;

    public static JuHeSdk getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return activity;
    }

    public void doJuHeInit(Activity act, OnInitCallBack cb) {
        activity = act;
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            post(() -> cb.onInitFailed("-2", "network unavailable", ""));
            return;
        }
        act.getSharedPreferences("jh_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_ok", true).apply();
        post(() -> {
            try {
                cb.onInitSuccess(new JSONObject().put("package", act.getPackageName()));
            } catch (Exception e) {
                cb.onInitFailed("-1", e.getMessage(), "");
            }
        });
    }

    public void doJuHeSetNewParams(String packageId, String appId, String appSecret) {
        this.packageId = packageId == null ? "" : packageId;
        this.appId = appId == null ? "" : appId;
        this.appSecret = appSecret == null ? "" : appSecret;
    }

    public void doJuHeLogin(OnLoginCallBack cb) {
        loginCallBack = cb;
        String deviceId = activity == null ? "" : JuHeDeviceInfo.instance().getImei(activity);
        if (deviceId.isEmpty() || packageId.isEmpty() || appId.isEmpty()) {
            post(() -> cb.onLoginFailed("-1", "guest login needs a device id and the app params", ""));
            return;
        }
        String userId = "g" + sha256(packageId + "|" + appId + "|" + deviceId).substring(0, 15);
        JuHeUserInfo info = new JuHeUserInfo(packageId, "guest", deviceId, userId,
                "guest_" + userId.substring(1, 7), sha256(appSecret + "|" + userId));
        user = info;
        post(() -> cb.onLoginSuccess(info));
    }

    public void doJuHeLogout(OnLogoutCallBack cb) {
        if (user == null) {
            post(() -> cb.onLogoutFailed("not logged in"));
            return;
        }
        user = null;
        post(() -> cb.onLogoutSuccess("logout success"));
    }

    /** What the SDK's own account menu does when the player signs out there. */
    public void logoutFromAccountMenu() {
        user = null;
        if (loginCallBack != null) {
            post(() -> loginCallBack.onLogoutSuccess("account switch"));
        }
    }

    public void doJuHePay(JuHePayInfo info, OnPayCallBack cb) {
        Log.d(TAG, "pay " + info);
        if (user == null) {
            post(() -> cb.onPayFailed("-1", "not logged in", ""));
            return;
        }
        post(() -> cb.onPayFailed("-1", "order " + info.getCpOrderId() + " unpaid", ""));
    }

    public void doJuHeSubmitGameData(JuHeGameData data, int type) {
        Log.d(TAG, "game data type=" + type + " " + data);
    }

    public void doJuHeAppExit(OnAppExitCallBack cb) {
        post(cb::GameExit);
    }

    public void onCreate(Activity act) {
        activity = act;
        Log.d(TAG, "onCreate");
    }

    public void onStart(Activity act) {
        Log.d(TAG, "onStart");
    }

    public void onRestart(Activity act) {
        Log.d(TAG, "onRestart");
    }

    public void onResume(Activity act) {
        Log.d(TAG, "onResume");
    }

    public void onPause(Activity act) {
        Log.d(TAG, "onPause");
    }

    public void onStop(Activity act) {
        Log.d(TAG, "onStop");
    }

    public void onDestroy(Activity act) {
        Log.d(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
