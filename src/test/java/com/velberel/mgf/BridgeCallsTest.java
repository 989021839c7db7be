/*
 * Exercises the bridge methods one test at a time, as Unity would. Each test launches GameActivity
 * through AppTestBase and sends JSON either through call, which also settles the main looper, or
 * through unityInvoke for methods that return a value. It then checks the Android side effect with
 * Robolectric shadows and reads the JSON replies Unity received via replies. AppTestBase resets
 * the app's statics after every test, so each one starts from a fresh launch.
 */
package com.velberel.mgf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.widget.Toast;

import com.quabero.bjs.bridge.BridgeManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bridge's other calls and invokes, each as Unity makes it. */
public class BridgeCallsTest extends AppTestBase {

    @Test
    public void downloadProgressIsShownByWholePercent() throws Exception {
        launch();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero loaded bytes posts no notification at all.
        call("{\"method\":\"callAppDownloadProcess\",\"loaded\":0,\"total\":2048}");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // 527 of 2048 is 25.7 percent, and the notification shows 25, so the percent is cut to a
        // whole number, not rounded.
        call("{\"method\":\"callAppDownloadProcess\",\"loaded\":527,\"total\":2048}");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(25, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Loaded:25%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        long when = n.when;
        // 530 of 2048 is still 25 percent. The list still holds the same notification with its
        // first when time, so no new one was posted.
        call("{\"method\":\"callAppDownloadProcess\",\"loaded\":530,\"total\":2048}");
        assertSame(n, shadowOf(nm).getAllNotifications().get(0));
        assertEquals(when, shadowOf(nm).getAllNotifications().get(0).when);
    }

    @Test
    public void roleReportsReachTheSdkAndAreAnswered() throws Exception {
        launch();
        call("{\"method\":\"reportCreateRole\",\"RoleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":1}");
        call("{\"method\":\"reportLevelUp\",\"roleId\":\"r1\",\"roleLevel\":2}");
        // reportEnterGame carries no role id and is left unanswered, while the two reports that
        // have one get ret 0.
        call("{\"method\":\"reportEnterGame\",\"roleName\":\"no id\"}");
        assertEquals(0, replies("reportCreateRole").get(0).getInt("ret"));
        assertEquals(0, replies("reportLevelUp").get(0).getInt("ret"));
        assertTrue(replies("reportEnterGame").isEmpty());
        StringBuilder sdk = new StringBuilder();
        // Only SDK log lines beginning with "game data" count, and each is cut to its first 36
        // characters, which is why the last expected entry ends in "cr".
        ShadowLog.getLogsForTag("JuHeSdk").stream().filter(l -> l.msg.startsWith("game data"))
                .forEach(l -> sdk.append(l.msg, 0, 36).append(';'));
        assertEquals("game data type=1 role=r1/Ann level=1;game data type=2 role=r1/Ann level=1;"
                + "game data type=3 role=r1/ level=2 cr;", sdk.toString());
    }

    @Test
    public void dialogAnswersOkAndCancel() throws Exception {
        launch();
        call("{\"method\":\"dialog\",\"title\":\"Update\",\"content\":\"Download now?\",\"id\":1}");
        AlertDialog ok = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", shadowOf(ok).getTitle().toString());
        // The positive button answers result true, along with the id sent in the call.
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        call("{\"method\":\"dialog\",\"title\":\"Update\",\"content\":\"Download now?\",\"id\":2}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative click happens outside call, so settle runs the looper before the reply is
        // read.
        settle();
        List<JSONObject> r = replies("dialog");
        assertTrue(r.get(0).getBoolean("result"));
        assertEquals(1, r.get(0).getInt("id"));
        assertFalse(r.get(1).getBoolean("result"));
    }

    @Test
    public void permissionIsAskedOnlyWhenMissingAndAnswered() throws Exception {
        GameActivity activity = launch();
        // INTERNET is granted first, so of the two permissions asked for, only CAMERA reaches the
        // system request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        call("{\"method\":\"requestPermission\",\"permission\":\"android.permission.INTERNET,android.permission.CAMERA\"}");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant result is fed back directly, as the system would after the prompt, and CAMERA
        // being granted makes the answer true.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(replies("requestPermission").get(0).getBoolean("result"));
        // all already granted: answered without asking
        call("{\"method\":\"requestPermission\",\"permission\":\"android.permission.INTERNET\"}");
        assertTrue(replies("requestPermission").get(1).getBoolean("result"));
    }

    @Test
    public void permissionIsFalseWhenOneOfThemIsDenied() throws Exception {
        GameActivity activity = launch();
        call("{\"method\":\"requestPermission\",\"permission\":\"android.permission.CAMERA,android.permission.RECORD_AUDIO\"}");
        // One denied entry among granted ones makes the single answer false.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(replies("requestPermission").get(0).getBoolean("result"));
    }

    @Test
    public void loginTypesKeepWeixinOnlyWithWeChatInstalled() throws Exception {
        launch();
        // Without WeChat's package installed, Weixin is dropped and Guest alone is answered.
        call("{\"method\":\"requestLoginTypes\",\"LoginTypes\":\"Guest,Weixin\"}");
        assertEquals("Guest", replies("requestLoginTypes").get(0).getString("LoginTypes"));
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // Once com.tencent.mm is installed, the list is answered as sent, with its order kept.
        call("{\"method\":\"requestLoginTypes\",\"LoginTypes\":\"Weixin,Guest\"}");
        assertEquals("Weixin,Guest", replies("requestLoginTypes").get(1).getString("LoginTypes"));
    }

    @Test
    public void toastReusesOneToast() throws Exception {
        launch();
        call("{\"method\":\"toast\",\"content\":\"first\"}");
        Toast toast = ShadowToast.getLatestToast();
        // The second toast reuses the first Toast object and only swaps its text.
        call("{\"method\":\"toast\",\"content\":\"second\"}");
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebootSchedulesTheLauncherAndFinishes() throws Exception {
        GameActivity activity = launch();
        // reboot sets an alarm whose pending intent starts GameActivity, then finishes the running
        // activity.
        call("{\"method\":\"reboot\"}");
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(GameActivity.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokersAndStatusAnswerUnity() throws Exception {
        launch();
        // getBuildConfig returns a JSON string carrying the channel and the version name.
        JSONObject config = new JSONObject((String) BridgeManager.unityInvoke("{\"method\":\"getBuildConfig\"}"));
        assertEquals("banshu", config.getString("channel"));
        assertEquals("0.1.0", config.getString("versionName"));
        assertEquals(BridgeManager.netStatus(), BridgeManager.unityInvoke("{\"method\":\"getNetStatus\"}"));
        // Invoking toast, a call-style method, returns null.
        assertNull(BridgeManager.unityInvoke("{\"method\":\"toast\"}"));
        BridgeManager.log("careful", 2);
        // Log level 2 is written as WARN and 7 as ERROR under the unity tag.
        BridgeManager.log("broken", 7);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("unity").get(0).type);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("unity").get(1).type);
        // The statically held asset manager of com.quabero.bjs.GameActivity is set after launch
        // and can open juhe_config.xml.
        assertNotNull(com.quabero.bjs.GameActivity.getAssetManager().open("juhe_config.xml"));
    }

    @Test
    public void networkChangesReachUnity() throws Exception {
        launch();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The app registers its network callback during launch; the first registered one is taken
        // and driven by hand.
        ConnectivityManager.NetworkCallback watcher = shadowOf(cm).getNetworkCallbacks().iterator().next();
        watcher.onCapabilitiesChanged(cm.getActiveNetwork(), cellular);
        assertEquals(1, BridgeManager.netStatus());
        watcher.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        // Wifi reported twice sends OnNetworkChanged 3 only once, as the expected message list
        // shows; null capabilities then give 0.
        watcher.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        watcher.onCapabilitiesChanged(null, null);
        assertEquals(0, BridgeManager.netStatus());
        // wifi switched off with no other network
        Network lost = cm.getActiveNetwork();
        watcher.onCapabilitiesChanged(lost, wifi);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Losing the network while no other is active brings the status back to 0 and sends 0
        // again.
        watcher.onLost(lost);
        assertEquals(0, BridgeManager.netStatus());
        // Unity player lifecycle lines are stripped so the network messages sit next to each
        // other. The sequence 1, 3, 0, 3, 0 matches the five distinct changes, with the repeated
        // wifi report absent.
        String messages = unityOutput().replaceAll("UnityPlayer .*\n", "");
        assertTrue(messages, messages.contains("OnNetworkChanged 1\nUnitySendMessage UIRoot.OnNetworkChanged 3\n"
                + "UnitySendMessage UIRoot.OnNetworkChanged 0\nUnitySendMessage UIRoot.OnNetworkChanged 3\n"
                + "UnitySendMessage UIRoot.OnNetworkChanged 0\n"));
    }

    @Test
    public void installerGetsTheDownloadedApk() throws Exception {
        GameActivity activity = launch();
        call("{\"method\":\"requestStart\"}");
        // requestStart answers with the install directory, where game.apk is then created.
        File apk = new File(replies("requestStart").get(0).getString("installDir"), "game.apk");
        // as on a device, the public Download folder lies in external storage
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
        // The non-short-circuit | runs both steps, so the check passes if either the folder or the
        // file was newly made.
        assertTrue(apk.getParentFile().mkdirs() | apk.createNewFile());
        call("{\"method\":\"requestInstaller\",\"path\":\"" + apk.getAbsolutePath() + "\"}");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the file provider rather than a file path, with
        // read permission granted on it.
        assertEquals("content://com.telvito.sjgwb.fileprovider/download/game.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(0, replies("requestInstaller").get(0).getInt("ret"));

        // An empty path starts no installer and answers ret -1.
        call("{\"method\":\"requestInstaller\",\"path\":\"\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, replies("requestInstaller").get(1).getInt("ret"));
    }

    @Test
    public void alertShowsAndOkAnswers() throws Exception {
        launch();
        call("{\"method\":\"alert\",\"title\":\"Notice\",\"content\":\"Server maintenance\",\"id\":5}");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notice", shadowOf(alert).getTitle().toString());
        assertEquals("Server maintenance", shadowOf(alert).getMessage().toString());
        // Once settle delivers the click, the alert's reply carries result true and the id that
        // was sent, here 5.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        JSONObject r = replies("alert").get(0);
        assertTrue(r.getBoolean("result"));
        assertEquals(5, r.getInt("id"));
    }
}
