/*
 * Checks launch and exit through AppTestBase. One test launches GameActivity and checks
 * orientation, window flags, every bridge component, the local resource server, cache cleanup, the
 * crash handler and SDK init. It then walks the activity lifecycle, comparing what the SDK logged
 * with what the Unity player was told. Another test launches offline and retries from the failure
 * dialog, and the last presses back with System.exit intercepted.
 */
package com.velberel.mgf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.velberel.mgf.bridge.interfaces.IBridgeComponent;
import com.velberel.mgf.error.GlobalUnCaughtErrorHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchStartsEveryPartOfTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A file is placed in the external cache folder before launch; launch is expected to
        // remove the whole cache folder.
        File stale = new File(app.getExternalFilesDir(null), "cache/old/bundle.bin");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());

        GameActivity activity = launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((app.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        for (String name : new String[]{"requestStart", "requestLogin", "requestCharge", "requestInstaller", "logout",
                "callAppDownloadProcess", "reportCreateRole", "reportEnterGame", "reportLevelUp", "dialog",
                "requestPermission", "requestLoginTypes", "toast", "reboot", "alert", "getNetStatus", "getBuildConfig"}) {
            assertNotNull(name, GameActivity.getBridge().getComponentByTag(name, IBridgeComponent.class));
        }
        // Reaching the local resource server right after launch shows it is already serving.
        HttpURLConnection conn = (HttpURLConnection) new URL(LocalResServer.ROOT + "/config/config_client.json").openConnection();
        assertEquals(200, conn.getResponseCode());
        assertFalse(new File(app.getExternalFilesDir(null), "cache").exists());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalUnCaughtErrorHandler);
        assertTrue(GameActivity.getBridge().sdkInitSuccess);

        // The SDK sees every lifecycle step, including onNewIntent and onRestart. The Unity player
        // only hears resume, pause, window focus and destroy, so it logs two pause and resume
        // pairs.
        controller.newIntent(new Intent()).pause().stop().restart().resume().pause().stop().destroy();
        StringBuilder sdk = new StringBuilder();
        ShadowLog.getLogsForTag("JuHeSdk").forEach(l -> sdk.append(l.msg).append(';'));
        assertEquals("onCreate;onStart;onResume;onNewIntent;onPause;onStop;onRestart;onStart;onResume;onPause;onStop;onDestroy;",
                sdk.toString());
        StringBuilder player = new StringBuilder();
        for (String line : unityOutput().split("\n")) {
            if (line.startsWith("UnityPlayer ")) {
                player.append(line.substring("UnityPlayer ".length())).append(';');
            }
        }
        assertEquals("resume;windowFocusChanged true;pause;resume;pause;destroy;", player.toString());
    }

    @Test
    public void failedSdkInitOffersRetry() throws Exception {
        NetworkInfo online = launchOffline();
        assertFalse(GameActivity.getBridge().sdkInitSuccess);
        // An offline launch leaves init unsuccessful and shows a dialog whose negative button
        // retries.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("初始化失败", shadowOf(dialog).getTitle().toString());

        retryInitOnline(online);
        assertTrue(GameActivity.getBridge().sdkInitSuccess);
    }

    @Test
    @SuppressWarnings("removal")
    public void backKeyReportsTheExitFinishesAndEndsTheProcess() throws Exception {
        GameActivity activity = launch();
        call("{\"method\":\"requestLogin\"}");
        String user = replies("requestLogin").get(0).getString("open_id");
        int[] exitStatus = {-1};
        // This security manager permits everything but turns exit into a SecurityException,
        // recording the status instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // The exit may come from onBackPressed itself or from a task run during settle; either
            // way it lands in the catch.
            activity.onBackPressed();
            settle();
        } catch (SecurityException expected) {
            // the exit stops here instead of ending the test run
        } finally {
            // The manager is cleared in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        assertTrue(activity.isFinishing());
        // The exit report is logged as a query string containing the logged-in user's id.
        assertTrue(ShadowLog.getLogsForTag("banshu_exit_log").stream()
                .anyMatch(l -> l.msg.contains("&juhe_userid=" + user + "&")));
    }
}
