/*
 * Drives the game bridge with JSON method strings through the inherited call() and reads the JSON
 * replies recorded per method name through replies(). The tests cover how the launch login
 * interacts with requestStart and requestLogin, how requestStart is held while the SDK is offline,
 * login retries, SDK-side logout, charging and logout. Counts of "doJuHeLogin" lines under the mgf
 * log tag show how many SDK logins ran. Toast counts show how many retries were announced.
 */
package com.velberel.mgf;

import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.quabero.bjs.bridge.BridgeManager;
import com.sjjh.juhesdk.JuHeSdk;
import com.velberel.mgf.bridge.Caller_RequestLogin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** requestStart, requestLogin, requestCharge and logout, as the game runs them one after another. */
public class LoginFlowTest extends AppTestBase {

    /**
     * Reads the open id held by the bridge's Caller_RequestLogin component; after a logout it is
     * "".
     */
    private String openId() {
        return GameActivity.getBridge().getComponent(Caller_RequestLogin.class).getOpenId();
    }

    @Test
    public void requestStartAnswersAfterTheLaunchLogin() throws Exception {
        launch();
        call("{\"method\":\"requestStart\"}");
        List<JSONObject> r = replies("requestStart");
        assertEquals(1, r.size());
        JSONObject start = r.get(0);
        // Checked non-empty first so that two empty ids cannot match below.
        assertFalse(openId().isEmpty());
        assertEquals(openId(), start.getString("open_id"));
        // The same value comes back as channel_userid in the login reply, which JuHeSdk takes from
        // the device's ANDROID_ID.
        assertEquals("5f3a9c0d12e4b678", start.getString("deviceId"));
        // Same host and port as the resource server's ResourceURL.
        assertEquals("http://127.0.0.1:17801/android/apk", start.getString("apkURL"));
        assertEquals("com.telvito.sjgwb", start.getString("packageName"));
        assertEquals("39", start.getString("platform"));
        assertEquals("wechat", start.getString("brand"));
        assertEquals(0, start.getInt("ret"));
        assertTrue(start.has("netStatus") && start.has("lang") && start.has("installDir") && start.has("configURL"));
        // the launch login itself sends no login reply
        assertTrue(replies("requestLogin").isEmpty());
    }

    @Test
    public void loginRequestDuringTheLaunchLoginIsAnswered() throws Exception {
        launch();
        // Both requests are issued before any reply is checked; each must be answered exactly
        // once. The login reply must carry the open id the launch login produced.
        BridgeManager.unityCall("{\"method\":\"requestStart\"}");
        call("{\"method\":\"requestLogin\"}");
        assertEquals(1, replies("requestStart").size());
        assertEquals(openId(), replies("requestLogin").get(0).getString("open_id"));
    }

    @Test
    public void launchLoginDuringALoginRequestLeavesItsReply() throws Exception {
        launch();
        BridgeManager.unityCall("{\"method\":\"requestLogin\"}");
        call("{\"method\":\"requestStart\"}");
        assertEquals(1, replies("requestStart").size());
        assertEquals(openId(), replies("requestLogin").get(0).getString("open_id"));
    }

    @Test
    public void requestStartIsHeldUntilTheSdkIsReady() throws Exception {
        // launchOffline returns the network info that retryInitOnline later restores; until then
        // SDK init has failed.
        NetworkInfo online = launchOffline();
        call("{\"method\":\"requestStart\"}");
        // The extra "n" field lets the second reply be told apart, showing held requests are
        // answered in order and echo their own fields.
        call("{\"method\":\"requestStart\",\"n\":2}");
        assertTrue(replies("requestStart").isEmpty());

        retryInitOnline(online);
        List<JSONObject> r = replies("requestStart");
        assertEquals(2, r.size());
        assertEquals(2, r.get(1).getInt("n"));
        // Two held requests still cost one SDK login.
        assertEquals(1, ShadowLog.getLogsForTag("mgf").stream().filter(l -> l.msg.equals("doJuHeLogin")).count());
    }

    @Test
    public void requestLoginRepliesWithTheUserThenFromTheCache() throws Exception {
        launch();
        call("{\"method\":\"requestLogin\"}");
        // "again" is echoed in the second reply, which is served from the stored user without a
        // new SDK login.
        call("{\"method\":\"requestLogin\",\"again\":true}");
        List<JSONObject> r = replies("requestLogin");
        assertEquals(2, r.size());
        JSONObject first = r.get(0);
        assertEquals(0, first.getInt("ret"));
        // The open id is the JuHe user id itself.
        assertEquals(openId(), first.getString("juhe_userid"));
        assertEquals(openId(), first.getString("open_id"));
        assertEquals("5f3a9c0d12e4b678", first.getString("channel_userid"));
        // 64 characters is a SHA-256 digest written as two hex digits per byte, as JuHeSdk builds
        // the token from the app secret and user id.
        assertEquals(64, first.getString("juhe_token").length());
        JSONObject cached = r.get(1);
        assertTrue(cached.getBoolean("again"));
        assertEquals(first.getString("juhe_token"), cached.getString("juhe_token"));
        assertEquals(first.getString("Juhe_username"), cached.getString("Juhe_username"));
        assertEquals(1, ShadowLog.getLogsForTag("mgf").stream().filter(l -> l.msg.equals("doJuHeLogin")).count());
    }

    @Test
    public void failedLoginIsRetriedSevenTimesThenAnswered() throws Exception {
        launch();
        // An empty ANDROID_ID makes every doJuHeLogin fail its device id check.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        call("{\"method\":\"requestLogin\"}");
        List<JSONObject> r = replies("requestLogin");
        assertEquals(1, r.size());
        assertEquals(-1, r.get(0).getInt("ret"));
        // The SDK's failure message is passed through unchanged.
        assertEquals("guest login needs a device id and the app params", r.get(0).getString("errmsg"));
        // Eight attempts, the first plus seven retries, against seven toasts; only after the last
        // failure is a reply sent.
        assertEquals(8, ShadowLog.getLogsForTag("mgf").stream().filter(l -> l.msg.equals("doJuHeLogin")).count());
        assertEquals(7, ShadowToast.shownToastCount());
    }

    @Test
    public void sdkSideLogoutSendsRecvLogoutAndLogsInAgain() throws Exception {
        launch();
        call("{\"method\":\"requestLogin\"}");
        String before = openId();
        // This clears the SDK user and posts onLogoutSuccess to the stored login callback on the
        // main looper; settle() lets it and the following login run.
        JuHeSdk.getInstance().logoutFromAccountMenu();
        settle();
        assertEquals(0, replies("recvLogout").get(0).getInt("ret"));
        List<JSONObject> r = replies("requestLogin");
        assertEquals(2, r.size());
        // The login brings back the same open id, because JuHeSdk derives the user id from the
        // package id, app id and device id, none of which changed.
        assertEquals(before, r.get(1).getString("open_id"));
        assertEquals(before, openId());
    }

    @Test
    public void requestChargePinsLandscapeAndPaysThroughTheSdk() throws Exception {
        GameActivity activity = launch();
        call("{\"method\":\"requestLogin\"}");
        call("{\"method\":\"requestCharge\",\"productId\":\"gem_60\",\"productName\":\"Gems\",\"productPrice\":6}");
        JSONObject r = replies("requestCharge").get(0);
        // doJuHePay fails every order of a logged-in user with "order <id> unpaid" and code "-1";
        // both come back in the reply.
        assertEquals(-1, r.getInt("ret"));
        assertEquals(-1, r.getInt("code"));
        assertTrue(r.getString("errmsg").endsWith("unpaid"));
        String pay = ShadowLog.getLogsForTag("JuHeSdk").stream().filter(l -> l.msg.startsWith("pay ")).findFirst().get().msg;
        // The pattern follows JuHePayInfo.toString: a 13-digit order id, the product name used as
        // both name and description, one unit, price 6 and extra 0.
        assertTrue(pay, pay.matches("pay order=\\d{13} product=gem_60 \\(Gems, Gems\\) x1 price=6 extra=0 .*"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void requestChargeWithoutProductIdFailsWithoutPaying() throws Exception {
        launch();
        // product_id is used even when empty, over productId, and the empty id fails before the
        // SDK is asked to pay.
        call("{\"method\":\"requestCharge\",\"product_id\":\"\",\"productId\":\"ignored\",\"amount\":6}");
        JSONObject r = replies("requestCharge").get(0);
        assertEquals(-1, r.getInt("ret"));
        assertEquals("empty product_id", r.getString("errmsg"));
        assertTrue(ShadowLog.getLogsForTag("JuHeSdk").stream().noneMatch(l -> l.msg.startsWith("pay ")));
    }

    @Test
    public void logoutClearsTheSessionAndFailsWhenNotLoggedIn() throws Exception {
        launch();
        call("{\"method\":\"requestLogin\"}");
        call("{\"method\":\"reportCreateRole\",\"roleId\":\"r7\"}");
        call("{\"method\":\"logout\"}");
        assertEquals(0, replies("recvLogout").get(0).getInt("ret"));
        assertEquals("", openId());

        // The SDK now has no user, so it answers onLogoutFailed("not logged in"), which arrives as
        // a recvLogout reply with ret -1.
        call("{\"method\":\"logout\"}");
        JSONObject failed = replies("recvLogout").get(1);
        assertEquals(-1, failed.getInt("ret"));
        assertEquals("not logged in", failed.getString("errmsg"));
        // one exit report, from the first logout
        assertEquals(1, ShadowLog.getLogsForTag("banshu_exit_log").stream().filter(l -> l.msg.startsWith("POST ")).count());
    }
}
