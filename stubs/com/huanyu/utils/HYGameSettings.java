/*
 * Stand-in for the HY channel SDK's settings (the SDK is not part of this repository). Its login
 * sets wxLoginCallBack before WeChat is asked; WXEntryActivity hands WeChat's answer to it.
 */
package com.huanyu.utils;

public final class HYGameSettings {
    private static final HYGameSettings INSTANCE = new HYGameSettings();

    public WxLoginCallBack wxLoginCallBack;

    public static HYGameSettings instance() {
        return INSTANCE;
    }

    public interface WxLoginCallBack {
        void onLoginSuccess(String code);

        void onLoginFail(String msg);
    }
}
