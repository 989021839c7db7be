/*
 * Pins SDK flow pages and payment or web pages to the game's orientation through activity
 * lifecycle callbacks registered on the Application. install registers them once; pin then runs on
 * pre-create, create, start and resume, so the orientation is reapplied if it changes between
 * those steps, and allowCutout lets windows extend into the display cutout on API 28 and above.
 * The target orientation comes from GameActivity.overlayLandscape when a game activity instance
 * exists.
 */
package com.velberel.mgf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

/**
 * 注册 Activity 生命周期回调：
 * <ul>
 *   <li>{@code preCreated} / {@code created} / {@code started} / {@code resumed} 时把 SDK 流程页与支付/网页页钉为游戏方向</li>
 *   <li>{@code preCreated} 时允许刘海区布局</li>
 * </ul>
 */
public final class EarlyLandscapeGuard {

    /**
     * Prevents double registration; it is never reset, so every later install call is ignored.
     */
    private static boolean installed;
    private static Application.ActivityLifecycleCallbacks callbacks;

    private EarlyLandscapeGuard() {
    }

    public static void install(Application app) {
        // A null app returns without setting installed, so a later call with a real Application
        // still registers.
        if (installed || app == null) {
            return;
        }
        installed = true;
        callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                // Pre-create fires before the activity's own onCreate, only on API 29 and above;
                // on older devices the created callback is the first to pin.
                allowCutout(activity);
                pin(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                pin(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                pin(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                pin(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        app.registerActivityLifecycleCallbacks(callbacks);
        Log.d("mgf", "early landscape guard installed");
    }

    static void allowCutout(Activity a) {
        if (a == null || Build.VERSION.SDK_INT < 28 || a.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // Skips setAttributes when the window already uses the short-edges mode.
        if (lp.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            return;
        }
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        a.getWindow().setAttributes(lp);
    }

    static void pin(Activity a) {
        // The game activity itself is excluded from pinning.
        if (a == null || a instanceof GameActivity) {
            return;
        }
        String n = a.getClass().getName();
        // Matching is by substring of the fully qualified class name, so any name containing Pay,
        // for instance, counts as a payment page.
        boolean sdkFlow = n.contains("JuHeSplash") || n.contains("JuHePrivacy") || n.contains("JuHeAge")
                || n.contains("JuHeShowNotice") || n.contains("JuHeUpdate") || n.contains("ContainerActivity")
                || n.contains("BoxLogin");
        boolean payOrWeb = n.contains("JuHeWebView") || n.contains("HYGameFullScreen") || n.contains("Pay")
                || n.contains("Alipay");
        if (!sdkFlow && !payOrWeb) {
            return;
        }
        GameActivity ga = GameActivity.getInstance();
        int want;
        // With a game activity present both kinds follow overlayLandscape; without it, SDK flow
        // pages default to landscape while payment or web pages are left unchanged.
        if (ga != null) {
            want = ga.overlayLandscape();
        } else if (payOrWeb) {
            // 未启游戏时不强行横屏支付页
            return;
        } else {
            want = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        // Comparing first avoids repeated setRequestedOrientation calls, since pin can run up to
        // four times per activity launch.
        if (a.getRequestedOrientation() != want) {
            Log.d("mgf", "early pin " + a.getClass().getSimpleName() + " -> " + want);
            a.setRequestedOrientation(want);
        }
    }
}
