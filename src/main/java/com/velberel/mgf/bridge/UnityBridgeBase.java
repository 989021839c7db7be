/*
 * Routes JSON messages from Unity to registered components, matched on the message's method value.
 * call serves callers with no return value; invoke serves invokers and returns their result.
 * Components are kept in registration order, each gets awake(this) when added, and lookups return
 * the first match. The class also sends messages to the Unity object UIRoot and reads the debug
 * flag and manifest meta-data. Its lifecycle hooks are empty for subclasses to override, except
 * onBackPressed, which finishes the activity.
 */
package com.velberel.mgf.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.caller.Caller_Alert;
import com.velberel.mgf.bridge.caller.Caller_Dialog;
import com.velberel.mgf.bridge.caller.Caller_Permission;
import com.velberel.mgf.bridge.caller.Caller_Reboot;
import com.velberel.mgf.bridge.caller.Caller_RequestLoginTypes;
import com.velberel.mgf.bridge.caller.Caller_Toast;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;
import com.velberel.mgf.bridge.interfaces.IBridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeInvoker;
import com.velberel.mgf.bridge.invoker.Invoker_BuildConfig;
import com.velberel.mgf.bridge.invoker.Invoker_NetworkStatus;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class UnityBridgeBase {
    private static final String LOG_TAG = "UnityBridge";
    /**
     * Kept in registration order; lookups scan from the start, so the earlier of two components
     * with the same tag wins.
     */
    private ArrayList<IBridgeComponent> _components;
    private GameActivity _activity;
    /**
     * Read by Caller_RequestStart, which starts no login while it is false.
     */
    public boolean sdkInitSuccess;

    /**
     * Registers six callers and two invokers. awake receives this while the subclass constructor
     * body has not yet run.
     */
    public UnityBridgeBase(final GameActivity act) {
        _components = new ArrayList<IBridgeComponent>();
        _activity = act;
        registerCall("dialog", new Caller_Dialog());
        registerCall("requestPermission", new Caller_Permission());
        registerCall("requestLoginTypes", new Caller_RequestLoginTypes());
        registerCall("toast", new Caller_Toast());
        registerCall("reboot", new Caller_Reboot());
        registerCall("alert", new Caller_Alert());
        registerInvoke("getNetStatus", new Invoker_NetworkStatus());
        registerInvoke("getBuildConfig", new Invoker_BuildConfig());
    }

    /**
     * Subclasses add their own callers through this; invokers can only be registered here.
     */
    protected void registerCall(String name, IBridgeCaller component) {
        component.setTag(name);
        addComponent(component);
    }

    private void registerInvoke(String name, IBridgeInvoker component) {
        component.setTag(name);
        addComponent(component);
    }

    /**
     * A missing method key throws JSONException, which is caught and printed along with any
     * component exception; an unknown method is only logged.
     */
    public void call(JSONObject data) {
        try {
            String method = data.getString("method");
            IBridgeCaller component = getComponentByTag(method, IBridgeCaller.class);
            if(component != null) {
                component.execute(data);
            } else {
                Log.d(LOG_TAG, String.format("%s no found", method));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown method, for any exception, or when the invoker itself returns
     * null; callers cannot tell these cases apart.
     */
    public Object invoke(JSONObject data) {
        try {
            String method = data.getString("method");
            IBridgeInvoker component = getComponentByTag(method, IBridgeInvoker.class);
            if(component != null) {
                return component.execute(data);
            } else {
                Log.d(LOG_TAG, String.format("%s no found", method));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing stops duplicates; the component is returned so it can be used or chained.
     */
    public <T extends IBridgeComponent> T addComponent(T component) {
        _components.add(component);
        component.awake(this);
        return component;
    }

    /**
     * Returns the first instance of the type or a subtype, or null; Caller_RequestLogin and
     * Caller_RequestStart find each other this way.
     */
    public <T extends IBridgeComponent> T getComponent(Class<T> type) {
        int len = _components.size();
        for(int i = 0; i < len; i++) {
            IBridgeComponent component = _components.get(i);
            if(type.isInstance(component)) {
                return (T) component;
            }
        }
        return null;
    }

    /**
     * Both tag and type must match, so a caller and an invoker sharing a tag are told apart.
     */
    public <T extends IBridgeComponent> T getComponentByTag(String tag, Class<T> type) {
        int len = _components.size();
        for(int i = 0; i < len; i++) {
            IBridgeComponent component = _components.get(i);
            if(component.compareTag(tag) && type.isInstance(component)) {
                return (T) component;
            }
        }
        return null;
    }

    public GameActivity getActivity() {
        return _activity;
    }

    public void unitySendMessage(String method, String arg) {
        // Every message goes to the Unity game object named UIRoot.
        UnityPlayer.UnitySendMessage("UIRoot", method, arg);
    }

    public void unitySendMessage(String method) {
        unitySendMessage(method, "");
    }

    /**
     * Returns false if reading the application info throws.
     */
    public boolean isDebugMode() {
        try {
            ApplicationInfo appInfo = _activity.getApplicationInfo();
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns "" when the lookup fails or there is no meta-data. A missing key gives the
     * four-letter string "null", because String.valueOf turns a null object into that text.
     */
    public String getMetaData(String name) {
        // 需要加 PackageManager.GET_META_DATA 来获取 Meta 信息
        ApplicationInfo appInfo = null;
        try {
            appInfo = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        if(appInfo.metaData != null) {
            return String.valueOf(appInfo.metaData.get(name));
        }

        return "";
    }

    /**
     * Returns null when the package lookup fails or BRAND is absent or not a string.
     */
    public String getChannelName() {
        ApplicationInfo applicationInfo = null;
        String channelName = null;
        try {
            PackageManager pm = _activity.getPackageManager();
            if(pm != null) {
                applicationInfo = pm.getApplicationInfo(_activity.getPackageName(),
                        PackageManager.GET_META_DATA);
                if((null != applicationInfo) && ((null != applicationInfo.metaData))) {
                    channelName = applicationInfo.metaData.getString("BRAND");
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelName;
    }

    public void onCreate(Bundle bundle) {

    }

    public void attachBaseContext(final Activity gameActivity, Context newbase) {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onStart() {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Finishing the activity is the default; subclasses may override it.
     */
    public void onBackPressed() {
        if(_activity != null){
            _activity.finish();
        }
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onDestroy() {
    }
}
