/*
 * Stand-in for the Unity engine's player (Unity itself is not part of this repository): a plain
 * empty view. It remembers the activity it was created for and prints every message that the app
 * sends to the game, and every lifecycle call that the hosting activity passes on, one line each.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }

    public void resume() {
        System.out.println("UnityPlayer resume");
    }

    public void pause() {
        System.out.println("UnityPlayer pause");
    }

    public void windowFocusChanged(boolean hasFocus) {
        System.out.println("UnityPlayer windowFocusChanged " + hasFocus);
    }

    public void configurationChanged(Configuration newConfig) {
        System.out.println("UnityPlayer configurationChanged orientation=" + newConfig.orientation);
    }

    public void destroy() {
        System.out.println("UnityPlayer destroy");
    }
}
