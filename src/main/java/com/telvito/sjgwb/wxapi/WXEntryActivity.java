/*
 * Receives the WeChat SDK's response after login authorization and reports the outcome through
 * HYGameSettings' wxLoginCallBack before closing itself. onCreate reads the app id from manifest
 * metadata, builds the IWXAPI, and hands it the launching intent, which leads it to call onReq or
 * onResp on this handler.
 */
package com.telvito.sjgwb.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.huanyu.tools.HYGameAppInfo;
import com.huanyu.utils.HYGameSettings;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录授权回调，结果转交 HYGameSettings 的 wxLoginCallBack。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "wechat";
	private IWXAPI api;

	public static String nickname;
	public static String openid;
	public static String unionId;
	public static String accessToken;
	public static String headImgUrl;

	/**
	 * Overwritten on every onCreate with the GGOD_WX_APPID metadata value.
	 */
	public static String WX_APP_ID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "WXEntryActivity   onCreate");
		WX_APP_ID = HYGameAppInfo.getMetaData(this, "GGOD_WX_APPID");
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		// Must run after api is created; it dispatches the intent's payload back to onReq or
		// onResp on this activity.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Log.d(TAG, "onReq: " + baseReq.openId + ", " + baseReq.transaction);
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.d(TAG, "onResp: " + baseResp.errStr);
		Log.d(TAG, "onResp: " + "错误码" + baseResp.errCode);

		// Each branch reports to the callback exactly once and then finishes the activity; only
		// success passes the auth code, while failures pass a fixed message or the error code as
		// text.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Assumes a successful response here is a SendAuth.Resp, so the authorization code can
			// be read from it.
			String code = ((SendAuth.Resp) baseResp).code;
			Log.d(TAG, "fhws code received");
			HYGameSettings.instance().wxLoginCallBack.onLoginSuccess(code);
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "用户取消授权登录", Toast.LENGTH_SHORT).show();
			HYGameSettings.instance().wxLoginCallBack.onLoginFail("用户取消授权登录");
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, "用户拒绝授权登录", Toast.LENGTH_SHORT).show();
			HYGameSettings.instance().wxLoginCallBack.onLoginFail("用户拒绝授权登录");
			finish();
			break;
		default:
			// Unlisted codes are sent as their decimal string, so an error code of 5 is reported
			// as "5".
			HYGameSettings.instance().wxLoginCallBack.onLoginFail(baseResp.errCode + "");
			finish();
			break;
		}
	}
}
