/*
 * Gives callers without an activity reference an AssetManager, preferring Unity's current
 * activity, falling back to the mgf GameActivity instance, and returning null when neither exists.
 */
package com.quabero.bjs;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;
import com.velberel.mgf.UnityPlayerActivity;

/**
 * 兼容入口；资源访问回落到 {@link com.velberel.mgf.GameActivity}。
 */
public class GameActivity extends UnityPlayerActivity {

    public static AssetManager getAssetManager() {
        if (UnityPlayer.currentActivity != null) {
            return UnityPlayer.currentActivity.getAssets();
        }
        com.velberel.mgf.GameActivity ga = com.velberel.mgf.GameActivity.getInstance();
        return ga != null ? ga.getAssets() : null;
    }
}
