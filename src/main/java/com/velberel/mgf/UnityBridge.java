/*
 * Connects Unity to native Android code: the constructor starts the local resource server, locks
 * landscape, clears stale hotfix cache and registers named callers and reporters that Unity
 * invokes. Lifecycle callbacks forward to the JuHeSdk singleton, and onCreate, onStart and
 * onResume also call LocalResServer.start again, which rebinds only if the server has stopped. A
 * successful SDK init sets sdkInitSuccess and notifies the registered Caller_RequestStart, while a
 * failed one shows a dialog whose retry button calls initSDK again. Back press goes through the
 * SDK exit flow, which reports an exit log, finishes the activity and ends the process.
 */
package com.velberel.mgf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.sjjh.callback.OnAppExitCallBack;
import com.sjjh.callback.OnInitCallBack;
import com.sjjh.juhesdk.JuHeSdk;
import com.velberel.mgf.bridge.BanshuExitLogReporter;
import com.velberel.mgf.bridge.Caller_DownloadApkProgress;
import com.velberel.mgf.bridge.Caller_Installer;
import com.velberel.mgf.bridge.Caller_Logout;
import com.velberel.mgf.bridge.Caller_RequestCharge;
import com.velberel.mgf.bridge.Caller_RequestLogin;
import com.velberel.mgf.bridge.Caller_RequestStart;
import com.velberel.mgf.bridge.Reporter_CreateRole;
import com.velberel.mgf.bridge.Reporter_EnterGame;
import com.velberel.mgf.bridge.Reporter_LevelUp;
import com.velberel.mgf.bridge.UnityBridgeBase;

import org.json.JSONObject;

/**
 * 角色：Unity桥接类, unity与安卓本地代码交互
 * */
class UnityBridge extends UnityBridgeBase {
    /**
     * Held as GameActivity rather than the base type because the landscape helpers are defined on
     * it.
     */
    private final GameActivity _ac;

    UnityBridge(GameActivity act) {

        super(act);
        _ac = act;
        // 尽早起本机资源代理
        LocalResServer.start(act);
        lockLandscape();

        // 清理过期的热更缓存
        HotfixCache.clearStale(act);

        // unity -> android
        registerCall("requestStart", new Caller_RequestStart());

        // Caller_RequestLogin is later looked up by class in onBackPressed to read the open id for
        // the exit report.
        registerCall("requestLogin", new Caller_RequestLogin());      // 登录
        registerCall("requestCharge", new Caller_RequestCharge());     // 充值

        registerCall("requestInstaller",new Caller_Installer());       // 补丁安装

        registerCall("logout",new Caller_Logout());                    // 退出登录

        registerCall("callAppDownloadProcess",new Caller_DownloadApkProgress()); // 下载app

        // 数据上报
        registerCall("reportCreateRole", new Reporter_CreateRole());           // 角色创建上报
        registerCall("reportEnterGame", new Reporter_EnterGame());             // 进入游戏上报
        registerCall("reportLevelUp", new Reporter_LevelUp());                 // 等级提升上报

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starting again is cheap: if the constructor's call already bound the port, only the
        // AssetManager and the prefetch are refreshed.
        LocalResServer.start(_ac);
        lockLandscape();
        // The SDK gets its onCreate before doJuHeInit is requested.
        JuHeSdk.getInstance().onCreate(_ac);
        initSDK();
    }

    /** 在多个生命周期回调中上锁横屏 */
    private void lockLandscape() {
        _ac.applyLandscapeLock();
    }

    private void initSDK() {
        JuHeSdk.getInstance().doJuHeInit(_ac, new OnInitCallBack() {
            @Override
            public void onInitSuccess(final JSONObject jsonObject) {
                Log.d("mgf", "sdk init success: " + (jsonObject == null ? "" : jsonObject.toString()));
                // sdkInitSuccess is inherited; it is set before the start caller is notified.
                sdkInitSuccess = true;
                // SDK初始化成功后，通知 start 逻辑
                final Caller_RequestStart requestStart = getComponent(Caller_RequestStart.class);
                // The null check covers the case where no Caller_RequestStart is registered.
                if (requestStart != null) {
                    requestStart.sdkInitedHandle();
                }
            }

            @Override
            public void onInitFailed(final String code, final String msg, String ext) {
                Log.d("mgf", "sdk init failed, code=" + code + ", msg=" + msg);
                // Posted with runOnUiThread so the dialog is built on the UI thread whatever
                // thread the callback uses.
                _ac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_ac);
                        builder.setTitle("初始化失败");
                        builder.setMessage(msg);
                        // The positive button, labelled cancel, only dismisses the dialog; the
                        // negative one retries and can show this dialog again if init fails again.
                        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initSDK();
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        JuHeSdk.getInstance().onDestroy(_ac);
    }

    @Override
    public void onNewIntent(Intent intent) {
        JuHeSdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JuHeSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // 退出游戏
        JuHeSdk.getInstance().doJuHeAppExit(new OnAppExitCallBack() {

            @Override
            public void GameExit() {
                // Stays empty when no login caller is registered or it has no open id yet.
                String juheUserId = "";
                Caller_RequestLogin login = getComponent(Caller_RequestLogin.class);
                if (login != null && login.getOpenId() != null) {
                    juheUserId = login.getOpenId();
                }
                // Blocks for up to 2500 ms so the exit report can be sent before the activity and
                // process are torn down.
                BanshuExitLogReporter.reportAndWait(_ac, juheUserId, 2500L);
                _ac.finish();
                Process.killProcess(Process.myPid());
                System.exit(0);
            }

            @Override
            public void ChannelSDKExit() {
                // 渠道退出
                Log.d("mgf", "ChannelSDKExit");
            }
        });
    }

    @Override
    public void onPause() {
        JuHeSdk.getInstance().onPause(_ac);
    }

    @Override
    public void onRestart() {
        JuHeSdk.getInstance().onRestart(_ac);
    }

    @Override
    public void onResume() {
        // Resuming rebinds the local server if it stopped while the app was in the background.
        LocalResServer.start(_ac);
        lockLandscape();
        JuHeSdk.getInstance().onResume(_ac);
    }

    /** 若仍出现竖屏（SDK/Unity 旋转），立即拉回横屏 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a change to portrait is acted on; landscape changes are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("mgf", "reject portrait, keep landscape before leave");
            _ac.recoverLandscapeAfterExternal();
        }
    }

    /**
     * Left empty on purpose; orientation is kept by the calls named below.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 方向由 lockLandscape / onResume / recoverLandscapeAfterExternal 维护。
    }

    @Override
    public void onStart() {
        // Unlike onCreate and onResume, onStart does not reapply the landscape lock.
        LocalResServer.start(_ac);
        JuHeSdk.getInstance().onStart(_ac);
    }

    @Override
    public void onStop() {
        JuHeSdk.getInstance().onStop(_ac);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JuHeSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
