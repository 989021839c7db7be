/*
 * Bridges Unity's login requests to the JuHe SDK login, keeps at most one SDK login pending, and
 * answers later requests from a cached copy of the last successful login payload. Both execute and
 * loginForLaunch reach login on the UI thread. On success the payload is filled in and
 * Caller_RequestStart is flushed. The one-shot launch callback then runs, and the current and
 * queued requests are answered once the activity is resumed and focused. An SDK logout clears the
 * state shared here and in Caller_RequestStart, sends recvLogout, and starts a new login shortly
 * after.
 */
package com.velberel.mgf.bridge;

import android.util.Log;
import android.widget.Toast;

import com.sjjh.callback.OnLoginCallBack;
import com.sjjh.juhesdk.JuHeSdk;
import com.sjjh.utils.JuHeUserInfo;
import com.sjjh.utils.JuHeXmlTools;
import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.caller.Caller_RequestLoginBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_RequestLogin extends Caller_RequestLoginBase
{
	private static final String TAG = "mgf";
	/**
	 * An empty string means not logged in; every check tests both null and empty.
	 */
	private String openId = "";
	/**
	 * True from the doJuHeLogin call until its success, failure or logout callback clears it.
	 */
	private boolean _loginInFlight;
	/**
	 * Counts consecutive failures; success and logout set it back to zero.
	 */
	private int loginFailTries;
	/**
	 * Independent copy of the last filled login payload, made by cacheUser and copied into replies
	 * by fillCached.
	 */
	private JSONObject _cachedUser;
	/**
	 * One-shot: onLoginSuccess reads it and sets it to null before calling it.
	 */
	private LaunchCallback _launchCallback;
	/**
	 * Set on SDK logout so that the next successful login replies to Unity even for a launch
	 * login.
	 */
	private boolean _reloginAfterSwitch;
	/**
	 * Compared by reference, not by content, in onLoginSuccess to recognise the launch's own
	 * request object.
	 */
	private JSONObject _launchRequest;
	/**
	 * Unity requests that arrived while a login was pending; each is answered from the cache after
	 * the next success.
	 */
	private final List<JSONObject> _waitingRequests = new ArrayList<>();

	public String getOpenId() {
		return openId;
	}

	/**
	 * Resets local login state and Caller_RequestStart without calling the SDK or sending anything
	 * to Unity.
	 */
	public void clearOpenId() {
		openId = "";
		_cachedUser = null;
		_loginInFlight = false;
		_reloginAfterSwitch = false;
		resetRequestStart();
	}

	/**
	 * Receives the new open id after a successful login; Caller_RequestStart passes its
	 * flushPending here.
	 */
	public interface LaunchCallback {
		void onLoggedIn(String newOpenId);
	}

	/**
	 * If already logged in, cb runs at once. Otherwise cb runs once after the next successful
	 * login; a login started here sends Unity no login reply unless an account switch preceded it.
	 */
	public void loginForLaunch(LaunchCallback cb) {
		// Stored before the logged-in check; onLoginSuccess is the only place that clears it.
		_launchCallback = cb;
		if(openId != null && !openId.isEmpty()) {
			// In this branch the callback runs on the caller's thread, not posted to the UI
			// thread.
			cb.onLoggedIn(openId);
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("method", "requestLogin");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		// Lets onLoginSuccess skip the Unity reply for this internal request unless a logout came
		// first.
		_launchRequest = data;
		getActivity().runOnUiThread(() -> login(data));
	}

	@Override
	public void execute(JSONObject data)
	{
		// Running on the UI thread keeps the openId and _loginInFlight checks in order with
		// login().
		getActivity().runOnUiThread(()->{
			if(openId != null && !openId.isEmpty()) {
				// Logged in already: the reply comes from the cache with no SDK call.
				fillCached(data);
				notifyUnity(data);
				return;
			}
			// A request that meets a pending login is answered when that login succeeds.
			if(_loginInFlight) {
				_waitingRequests.add(data);
				return;
			}
			login(data);
		});
	}

	private void login(JSONObject data) {
		// Only one SDK login runs at a time; a second internal start while one is pending is
		// dropped, and execute keeps Unity's own requests for the reply.
		if(_loginInFlight) {
			Log.d(TAG, "doJuHeLogin skipped, already in flight");
			return;
		}
		_loginInFlight = true;
		Log.d(TAG, "doJuHeLogin");
		// Package id, app id and secret are read from juhe_config.xml and handed to the SDK before
		// every attempt, retries included.
		String _juhe_package_id = JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(),
				"juhe_config.xml", "JuHe_Package_Id");
		String _juhe_app_id = JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(),
				"juhe_config.xml", "JuHe_AppId");
		String _juhe_app_secret = JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(),
				"juhe_config.xml", "JuHe_AppSecret");
		JuHeSdk.getInstance().doJuHeSetNewParams(_juhe_package_id, _juhe_app_id, _juhe_app_secret);
		JuHeSdk.getInstance().doJuHeLogin(new OnLoginCallBack() {
			@Override
			public void onLoginSuccess(JuHeUserInfo userInfo) {
				Log.d(TAG, "login ok, juhe_userid=" + userInfo.getJuhe_userid());
				// Cleared first so that any call made from the steps below may start a login
				// again.
				_loginInFlight = false;
				openId = userInfo.getJuhe_userid();
				loginFailTries = 0;
				// cacheUser writes the user fields into data itself, so the reply sent for data
				// carries them.
				cacheUser(data, userInfo);
				LaunchCallback launch = _launchCallback;
				_launchCallback = null;
				// Launch callback and relogin flag are taken and cleared before any outside call
				// runs.
				boolean relogin = _reloginAfterSwitch;
				_reloginAfterSwitch = false;
				// Caller_RequestStart sends its queued start replies with the new open id.
				flushRequestStart(openId);
				if(launch != null) {
					launch.onLoggedIn(openId);
				}
				// Unity gets the login payload directly for ordinary requests, and after an
				// account switch even for the launch's own login.
				if(launch == null || relogin || data != _launchRequest) {
					notifyUnityWhenGameActive(data);
				}
				for(JSONObject waiting : _waitingRequests) {
					// Each queued request keeps its own method key and gains the cached user
					// fields.
					fillCached(waiting);
					notifyUnityWhenGameActive(waiting);
				}
				_waitingRequests.clear();
			}

			@Override
			public void onLoginFailed(String errorCode, String errorMsg, String errorExt) {
				Log.d(TAG, "login failed, code=" + errorCode + ", msg=" + errorMsg);
				_loginInFlight = false;
				loginFailTries++;
				// Failures one to seven each show a toast and retry on the UI thread; the eighth
				// in a row sends ret -1 with errmsg to Unity and stops.
				if(loginFailTries < 8) {
					Toast.makeText(getActivity(), "登录失败，请重试: "+errorMsg, Toast.LENGTH_SHORT).show();
					getActivity().runOnUiThread(() -> login(data));
					return;
				}
				try {
					data.put("ret", -1);
					data.put("errmsg", errorMsg);
					notifyUnity(data);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLogoutSuccess(String msg) {
				Log.d(TAG, "sdk logout callback, msg=" + msg);
				openId = "";
				_cachedUser = null;
				// Clears the shared role record that the Reporter classes fill.
				UsrInfo39.instance = null;
				_launchCallback = null;
				loginFailTries = 0;
				_loginInFlight = false;
				// Makes the next successful login reply to Unity even if it is a launch login.
				_reloginAfterSwitch = true;
				resetRequestStart();
				try {
					JSONObject out = new JSONObject();
					out.put("method", "recvLogout");
					out.put("ret", 0);
					notifyUnity(out);
				} catch(JSONException e) {
					e.printStackTrace();
				}
				// log in again shortly after recvLogout
				Log.d(TAG, "switch-account fallback: schedule doJuHeLogin after recvLogout");
				getActivity().runOnUiThread(() -> {
					// After 400 ms a fresh requestLogin payload is used; it is not _launchRequest,
					// so its result reaches Unity.
					getActivity().getWindow().getDecorView().postDelayed(() -> {
						JSONObject d = new JSONObject();
						try {
							d.put("method", "requestLogin");
						} catch(JSONException e) {
							e.printStackTrace();
						}
						login(d);
					}, 400);
				});
			}
		});
	}

	/**
	 * Does nothing when no Caller_RequestStart is registered on the bridge.
	 */
	private void resetRequestStart() {
		Caller_RequestStart requestStart = getBridge().getComponent(Caller_RequestStart.class);
		if(requestStart != null) {
			requestStart.resetAfterLogout();
		}
	}

	private void flushRequestStart(String openId) {
		Caller_RequestStart requestStart = getBridge().getComponent(Caller_RequestStart.class);
		if(requestStart != null) {
			requestStart.flushIfPending(openId);
		}
	}

	/**
	 * Writes several fields under two spellings, such as Juhe_token and juhe_token, and sets
	 * open_id to the JuHe user id. The toString round trip gives a cache that later edits to data
	 * cannot change.
	 */
	private void cacheUser(JSONObject data, JuHeUserInfo userInfo) {
		try {
			data.put("ret", 0);
			data.put("Channel_id", userInfo.getChannel_id());
			data.put("Channel_name", userInfo.getChannel_name());
			data.put("Channel_userid", userInfo.getChannel_userid());
			data.put("channel_userid", userInfo.getChannel_userid());
			data.put("Code", userInfo.getCode());
			data.put("Msg", userInfo.getMsg());
			data.put("Juhe_nickname", userInfo.getJuhe_nickname());
			data.put("Juhe_token", userInfo.getJuhe_token());
			data.put("juhe_token", userInfo.getJuhe_token());
			data.put("Juhe_userid", userInfo.getJuhe_userid());
			data.put("juhe_userid", userInfo.getJuhe_userid());
			data.put("open_id", userInfo.getJuhe_userid());
			data.put("Juhe_username", userInfo.getJuhe_username());
			_cachedUser = new JSONObject(data.toString()); // snapshot of the filled payload
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every cached key except method, so the reply keeps the request's own method. It then
	 * forces ret 0 and open_id to the current openId; with no cache, only those two keys are set.
	 */
	private void fillCached(JSONObject data) {
		if(_cachedUser == null) {
			try {
				data.put("ret", 0);
				data.put("open_id", openId);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		JSONObject src = _cachedUser;
		src.keys().forEachRemaining(k -> {
			if("method".equals(k)) {
				return;
			}
			try {
				data.put(k, src.get(k));
			} catch(JSONException e) {
				e.printStackTrace();
			}
		});
		try {
			data.put("ret", 0);
			data.put("open_id", openId);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	private void notifyUnityWhenGameActive(JSONObject data) {
		getActivity().runOnUiThread(() -> tryNotifyWhenActive(data, 0));
	}

	/**
	 * Checks every 100 ms while the activity is paused or unfocused, for at most 80 checks (about
	 * 8 s). It then sends anyway after a further 250 ms; for example, at n = 80 with the activity
	 * still paused, it falls through and notifies.
	 */
	private void tryNotifyWhenActive(JSONObject data, int n) {
		GameActivity ac = getActivity();
		boolean gone = ac.paused() || !ac.hasWindowFocus();
		if(gone && n < 80) {
			Log.d(TAG, "wait game resume before notify, paused=" + ac.paused() + " focus=" + ac.hasWindowFocus() + " n=" + n);
			ac.getWindow().getDecorView().postDelayed(() -> tryNotifyWhenActive(data, n + 1), 100);
			return;
		}
		ac.getWindow().getDecorView().postDelayed(() -> {
			Log.d(TAG, "notify Unity after 39 login");
			notifyUnity(data);
		}, 250);
	}

}
