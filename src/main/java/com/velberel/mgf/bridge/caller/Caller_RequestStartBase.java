/*
 * Answers a start request by adding device, build and bridge details to the request and sending it
 * back to Unity. getData reads network status from the bridge's NetWatcher component and brand
 * metadata from the bridge. Subclasses extend the reply by overriding getData.
 */
package com.velberel.mgf.bridge.caller;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.rennelia.root.BuildConfig;
import com.velberel.mgf.bridge.UnityBridgeBase;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;
import com.velberel.mgf.bridge.utils.NetWatcher;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Caller_RequestStartBase extends BridgeComponent implements IBridgeCaller {

    @Override
    public void execute(JSONObject data) {
        notifyUnity(getData(data));
    }

    /**
     * 创建数据包, 子类可以重写这个方法
     *
     * @param data 原始数据包
     * @return 最终数据包
     */
    protected JSONObject getData(JSONObject data) {
        UnityBridgeBase bridge = getBridge();

        NetWatcher netWatcher = bridge.getComponent(NetWatcher.class);
        try {
            data.put("netStatus", netWatcher.status());
            data.put("brand", bridge.getMetaData("BRAND"));
            data.put("mode", bridge.isDebugMode() ? "debug" : "release");
            String lang = get_lang();
            data.put("lang", lang);
            // The key is spelled skdVersion and holds the Android API level.
            data.put("skdVersion", Build.VERSION.SDK_INT);
            // versionCode and versionName come from BuildConfig and are not read from the
            // package.
            data.put("versionCode", BuildConfig.VERSION_CODE);
            data.put("versionName", BuildConfig.VERSION_NAME);
            // installDir is the shared Downloads directory path, not the app's own install
            // location.
            data.put("installDir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

            data.put("packageName", getActivity().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Joins language and country with an underscore and lowercases both, so a zh-CN locale gives
     * "zh_cn". An empty country leaves a trailing underscore, as in "en_".
     */
    private String get_lang() {
        Configuration config = getActivity().getResources().getConfiguration();
        Locale loc = Build.VERSION.SDK_INT >= 24 ? get_locale_high(config) : get_locale_low(config);
        return (loc.getLanguage() + "_" + loc.getCountry()).toLowerCase();
    }

    @SuppressWarnings("deprecation")
    private Locale get_locale_low(Configuration config) {
        return config.locale;
    }

    /**
     * From API 24 on, the first entry of the locale list is used, which is the user's top
     * preferred locale.
     */
    @TargetApi(24)
    private Locale get_locale_high(Configuration config) {
        return config.getLocales().get(0);
    }
}
