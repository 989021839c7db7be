/*
 * Checks that a login response handed to WXEntryActivity.onResp reaches the login callback in
 * HYGameSettings. answer installs a recording callback, builds and sets up the activity, then
 * feeds it a SendAuth response with the given error code and code. The results list gathers every
 * callback outcome, in order, across all the answers of one test.
 */
package com.telvito.sjgwb.wxapi;

import com.huanyu.utils.HYGameSettings;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** WeChat answers the login; this test plays WeChat's part by handing onResp its response. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final List<String> results = new ArrayList<>();

    /**
     * Each call replaces the callback, but every callback appends to the same results list, so
     * outcomes from successive answers accumulate.
     */
    private WXEntryActivity answer(int errCode, String code) {
        HYGameSettings.instance().wxLoginCallBack = new HYGameSettings.WxLoginCallBack() {
            @Override
            public void onLoginSuccess(String c) {
                results.add("ok " + c);
            }

            @Override
            public void onLoginFail(String msg) {
                results.add("fail " + msg);
            }
        };
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        activity.onResp(resp);
        return activity;
    }

    @Test
    public void codeOrFailureReachesTheLoginCallback() {
        WXEntryActivity ok = answer(BaseResp.ErrCode.ERR_OK, "auth-code-1");
        assertEquals("wx0000000000000000", WXEntryActivity.WX_APP_ID);
        assertTrue(ok.isFinishing());
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        // An error code with no named meaning reaches onLoginFail as its number in text, giving
        // "fail -5".
        answer(-5, null);
        assertEquals(List.of("ok auth-code-1", "fail 用户取消授权登录", "fail 用户拒绝授权登录", "fail -5"), results);
    }
}
