/*
 * Answers Unity's start request with resource URLs, platform and brand, but holds each reply until
 * a login has produced an open id. execute queues the filled payload, and tryStartOrFlush decides
 * what happens next. It sends at once when already logged in, waits for SDK init, or asks
 * Caller_RequestLogin.loginForLaunch once with flushPending as the callback. Caller_RequestLogin
 * also calls flushIfPending on each login success and resetAfterLogout on logout.
 */
package com.velberel.mgf.bridge;

import android.util.Log;

import com.sjjh.tools.JuHeDeviceInfo;
import com.velberel.mgf.GameActivity;
import com.velberel.mgf.LocalResServer;
import com.velberel.mgf.bridge.caller.Caller_RequestStartBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_RequestStart extends Caller_RequestStartBase
{
	private static final String TAG = "mgf";
	private GameActivity _ac;
	/**
	 * True once loginForLaunch has been asked; stays set until resetAfterLogout.
	 */
	private boolean _39LoginStarted;
	/**
	 * Payloads waiting for an open id; replyNow sends all of them in one batch.
	 */
	private final List<JSONObject> _pending = new ArrayList<>();

	@Override
	public void execute(JSONObject data)
	{
		JSONObject out = fillStartPayload(data);
		_pending.add(out);
		tryStartOrFlush();
	}

	/**
	 * Runs the checks again so that payloads queued before SDK init can go ahead.
	 */
	public void sdkInitedHandle() {
		tryStartOrFlush();
	}

	public void resetAfterLogout() {
		_39LoginStarted = false;
		_pending.clear();
		Log.d(TAG, "requestStart resetAfterLogout");
	}

	public void flushIfPending(String openId) {
		if(_pending.isEmpty()) {
			return;
		}
		if(openId != null && !openId.isEmpty()) {
			flushPending(openId);
		}
	}

	private JSONObject fillStartPayload(JSONObject data) {
		try {
			data = getData(data);
			// Kept for the deviceId lookup in replyNow.
			_ac = getActivity();
			String use_url = LocalResServer.ROOT;
			String config_url = "https://res.game.example:8501/rc/config/config_ga.json";
			data.put("rootURL", use_url);
			data.put("configURL", config_url);
			data.put("apkURL", use_url + "/android/apk");
			data.put("platform", "39");
			data.put("brand", "wechat");
			data.put("ret", 0);
			Log.i(TAG, "config_url=" + config_url);
			Log.i(TAG, "config_url_remote=https://res.game.example:8501/rc/config/config_ga.json");
			Log.i(TAG, "rootURL=" + use_url);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	private void tryStartOrFlush() {
		if(_pending.isEmpty()) {
			return;
		}
		Caller_RequestLogin login = getBridge().getComponent(Caller_RequestLogin.class);
		if(login == null) {
			return;
		}
		String openId = login.getOpenId();
		if(openId != null && !openId.isEmpty()) {
			flushPending(openId);
			return;
		}
		// No login is started before SDK init; a later sdkInitedHandle call runs these checks
		// again.
		if(!getBridge().sdkInitSuccess) {
			return;
		}
		if(_39LoginStarted) {
			Log.d(TAG, "requestStart queued, wait login in flight");
			return;
		}
		_39LoginStarted = true;
		Log.d(TAG, "requestStart wait 39 login");
		login.loginForLaunch(this::flushPending);
	}

	private void flushPending(String openId) {
		// Without an activity the batch is sent at once, with no wait for focus.
		GameActivity ac = _ac != null ? _ac : getActivity();
		if(ac == null) {
			replyNow(openId);
			return;
		}
		ac.runOnUiThread(() -> waitAndReply(openId, 0));
	}

	private void waitAndReply(String openId, int n) {
		GameActivity ac = _ac != null ? _ac : getActivity();
		// Waits the same way as the login reply, 100 ms steps for up to 80 checks, but without the
		// extra 250 ms delay.
		boolean gone = ac != null && (ac.paused() || !ac.hasWindowFocus());
		if(gone && n < 80) {
			ac.getWindow().getDecorView().postDelayed(() -> waitAndReply(openId, n + 1), 100);
			return;
		}
		replyNow(openId);
	}

	private void replyNow(String openId) {
		if(_pending.isEmpty()) {
			return;
		}
		// Copying and clearing before sending means each payload goes out once, even if another
		// flush follows.
		List<JSONObject> batch = new ArrayList<>(_pending);
		_pending.clear();
		Log.d(TAG, "requestStart reply open_id=" + openId + " n=" + batch.size());
		for(JSONObject out : batch) {
			try {
				if(_ac != null) {
					// deviceId is added only when _ac was set; open_id, brand and ret are always
					// overwritten.
					out.put("deviceId", JuHeDeviceInfo.instance().getImei(_ac));
				}
				out.put("open_id", openId);
				out.put("brand", "wechat");
				out.put("ret", 0);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			notifyUnity(out);
		}
	}

}
