/*
 * Keeps the game screen in landscape and decides, from the accelerometer, whether to let the
 * system follow either landscape side, pin one fixed side, or lock whatever rotation is current
 * while the device lies flat. Accelerometer samples update volatile fields and post decisions to
 * the UI thread. Every change ends in applyLandscapeLock or super.setRequestedOrientation, and the
 * public override rewrites any other request to the same target. Activity lifecycle callbacks
 * restore the remembered side after another screen returns, and an application-wide callback
 * forces chosen overlay activities into that side. All lifecycle events are also forwarded to one
 * static bridge.
 */
package com.velberel.mgf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.rennelia.root.BuildConfig;
import com.velberel.mgf.bridge.BridgeMethod;
import com.velberel.mgf.bridge.UnityBridgeBase;
import com.velberel.mgf.bridge.interfaces.IPermissionReceiver;
import com.velberel.mgf.bridge.unity.UnityNotifier;
import com.velberel.mgf.bridge.utils.NetWatcher;
import com.velberel.mgf.error.GlobalUnCaughtErrorHandler;

import java.io.File;

public class GameActivity extends com.quabero.bjs.GameActivity {
    // 灵敏度：连续多少个手持样本（|Z| 较小）后才恢复跟随传感器（防抖动）
    private static final int HELD_STABLE_SAMPLES = 8;
    // 灵敏度：手持判定的 Z 轴绝对值上限
    private static final float HELD_Z_ABS = 5.0f; // |Z| 小于该值视为手持（屏幕竖立）
    // 灵敏度：偏平判定阈值（与 HELD_Z_ABS 形成滞回，点头时不至于频繁切方向）
    private static final float FLAT_Z_ABS = 7.0f; // Z 绝对值不小于该值视为“偏平”，锁定当前屏幕
    /**
     * Assigned in onCreate after super.onCreate, so getInstance returns null before that and
     * getAssetManager would throw a NullPointerException.
     */
    private static GameActivity instance;
    /**
     * Created once by create_bridge, from whichever of attachBaseContext or onCreate runs first,
     * and never replaced, so later instances of this activity keep the bridge built with the first
     * one.
     */
    private static UnityBridgeBase bridge;
    /**
     * Length of the window after recoverLandscapeAfterExternal during which onWindowFocusChanged
     * reapplies the lock even when following is off.
     */
    private static final int RESUME_GUARD_MS = 1800;

    public static UnityBridgeBase getBridge() {
        return bridge;
    }

    public static GameActivity getInstance() {
        return instance;
    }
    public static AssetManager getAssetManager() {
        return instance.getAssets();
    }
    private boolean _paused;

    public boolean paused() {
        return _paused;
    }

    public int currentLandscapeLock() {
        return _landscapeLock;
    }

    /**
     * Calls the superclass directly, bypassing the override below, and skips the request when the
     * requested orientation already equals the target so no redundant orientation change is
     * issued.
     */
    public void applyLandscapeLock() {
        if (!isBanshuLandscapeLock()) return;
        int target = currentTargetOrientation();
        if (getRequestedOrientation() == target) return;
        super.setRequestedOrientation(target);
    }
    private SensorManager _sensorManager;
    private Sensor _accel;
    private boolean _sensorRegistered;
    private boolean _followSensor;

    /**
     * Target used when not following: LANDSCAPE, REVERSE_LANDSCAPE, or SCREEN_ORIENTATION_LOCKED
     * once freezeToLastHeld has run for a flat device.
     */
    private int _landscapeLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // ActivityInfo.SCREEN_ORIENTATION_*
    /**
     * Last landscape side confirmed while the device was held; every assignment in this class
     * stores only LANDSCAPE or REVERSE_LANDSCAPE.
     */
    private int _lastHeldLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private volatile boolean _deviceFlat = true; // 启动前默认视为“平放”，由加速度样本异步判定
    /**
     * Count of consecutive held samples from the listener; any sample with |Z| of at least
     * HELD_Z_ABS resets it to 0.
     */
    private int _heldStreak;
    /**
     * Side seen on the display and the time it was first seen; rememberHeldLandscape adopts it
     * only after it persists 400 ms.
     */
    private int _heldCandidate = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private long _heldCandidateSince;
    private volatile float _lastAbsZ = 9.8f; // 最近一次加速度 Z 轴绝对值（接近 9.8 表示平放）
    private long _startedAt;
    private long _resumeGuardUntil;
    private boolean _backgrounded;
    /**
     * Null until the first isEmulatorLike call computes and caches the result.
     */
    private Boolean _emulatorLike;
    /**
     * Becomes true on the first valid accelerometer event and is never reset, so after one sample
     * sensorPoseReady depends only on the privacy flag.
     */
    private volatile boolean _sensorSampled;
    /**
     * Side captured in onPause and restored by recoverLandscapeAfterExternal.
     */
    private int _landscapeBeforeLeave = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private Application.ActivityLifecycleCallbacks _overlayOrientCb;

    /**
     * SENSOR_LANDSCAPE lets the system choose either landscape side from the sensor; otherwise the
     * fixed or locked value applies.
     */
    private int currentTargetOrientation() {
        return _followSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : _landscapeLock;
    }

    /**
     * Idempotent: attachBaseContext runs before onCreate and creates the bridge, so the onCreate
     * call returns early.
     */
    private void create_bridge() {
        if (bridge != null) {
            return;
        }
        bridge = new UnityBridge(this);

        bridge.addComponent(new NetWatcher());
        bridge.addComponent(new UnityNotifier());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These calls create the app-specific directories if they do not exist yet; their return
        // values are unused.
        getExternalFilesDir(null);
        getExternalCacheDir();
        getFilesDir();
        create_bridge();
        // Anchor for the 800 ms startup window checked throughout, during which sensor-driven
        // changes are ignored.
        _startedAt = SystemClock.elapsedRealtime();
        _followSensor = false;
        _landscapeLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        _lastHeldLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        // Requested before super.onCreate so the window starts in landscape, and requested again
        // through post below, after the first layout pass.
        forceLandscapeIfNeeded();
        super.onCreate(savedInstanceState);

        EarlyLandscapeGuard.allowCutout(this);
        new GlobalUnCaughtErrorHandler().init(getApplicationContext());
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerOverlayOrientationGuard();
        bridge.onCreate(savedInstanceState);

        getWindow().getDecorView().post(this::forceLandscapeIfNeeded);
    }

    /**
     * Rewrites any request to the current target; for example, a request for PORTRAIT while
     * following becomes SENSOR_LANDSCAPE, and one that already matches the current request is
     * dropped.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (isBanshuLandscapeLock()) {
            int target = currentTargetOrientation();
            if (requestedOrientation != target) {
                Log.d("mgf", "block orientation " + requestedOrientation + " -> " + target);
                requestedOrientation = target;
            }
            if (getRequestedOrientation() == requestedOrientation) return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    private void forceLandscapeIfNeeded() {
        applyLandscapeLock();
    }

    /**
     * Does not itself set _followSensor; it registers the listener at UI rate once and schedules
     * updateLandscapeMode 800 ms later. It removes any pending run first, so repeated calls leave
     * a single one. Emulator-like devices and devices without an accelerometer fall back to the
     * fixed lock.
     */
    public void enableLandscapeFollow() {
        if (!isBanshuLandscapeLock()) {
            return;
        }
        if (isEmulatorLike()) {
            _followSensor = false;
            applyLandscapeLock();
            return;
        }
        if (_sensorManager == null) {
            _sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            _accel = _sensorManager != null ? _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        }
        if (_accel == null) {
            _followSensor = false;
            applyLandscapeLock();
            return;
        }
        if (!_sensorRegistered && _sensorManager != null) {
            _sensorManager.registerListener(_accelListener, _accel, SensorManager.SENSOR_DELAY_UI);
            _sensorRegistered = true;
        }
        getWindow().getDecorView().removeCallbacks(_updateLandscapeRunnable);
        getWindow().getDecorView().postDelayed(_updateLandscapeRunnable, 800);
    }

    /**
     * After the first call, repeated calls do nothing; onPause and onDestroy both use it so no
     * sensor events arrive while the activity is paused.
     */
    public void disableLandscapeFollow() {
        getWindow().getDecorView().removeCallbacks(_updateLandscapeRunnable);
        if (_sensorRegistered && _sensorManager != null) {
            _sensorManager.unregisterListener(_accelListener);
            _sensorRegistered = false;
        }
    }

    private final Runnable _updateLandscapeRunnable = this::updateLandscapeMode;

    /**
     * Delayed decision after enabling: before the pose is ready it keeps startup landscape;
     * emulators and the first 800 ms reset to plain LANDSCAPE; a confirmed held streak resumes
     * following, and anything else freezes the current screen.
     */
    private void updateLandscapeMode() {
        if (!isBanshuLandscapeLock() || isFinishing()) {
            return;
        }
        if (!sensorPoseReady()) {
            holdStartupLandscape();
            return;
        }
        if (isEmulatorLike() || (SystemClock.elapsedRealtime() - _startedAt) < 800) {
            _followSensor = false;
            _landscapeLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            _lastHeldLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            applyLandscapeLock();
            return;
        }
        if (_lastAbsZ < HELD_Z_ABS && _heldStreak >= HELD_STABLE_SAMPLES) {
            resumeSensorFollow();
        } else {
            freezeToLastHeld();
        }
    }

    /**
     * The listener posts this for every held sample after the streak reaches 8. The first call
     * coming from a fixed lock or a flat state switches to SENSOR_LANDSCAPE. Later calls, with
     * following already active, only record which side the display shows.
     */
    private void resumeSensorFollow() {
        if (!isBanshuLandscapeLock() || isFinishing() || isEmulatorLike()) {
            return;
        }
        if ((SystemClock.elapsedRealtime() - _startedAt) < 800) {
            return;
        }
        boolean wasFlat = !_followSensor || _deviceFlat;
        _deviceFlat = false;
        _followSensor = true;
        if (wasFlat) {
            Log.d("mgf", "held, follow sensor landscape, keep " + _lastHeldLock);
            applyLandscapeLock();
        } else {
            rememberHeldLandscape();
        }
    }

    /**
     * Restores the side stored before leaving, falling back to the last held side, disables
     * following, marks the device flat and starts the resume guard.
     */
    public void recoverLandscapeAfterExternal() {
        if (!isBanshuLandscapeLock() || isFinishing() || isEmulatorLike()) {
            return;
        }
        if ((SystemClock.elapsedRealtime() - _startedAt) < 800) {
            return;
        }
        int keep = _landscapeBeforeLeave;
        if (keep != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && keep != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            keep = lastHeldOrLandscape();
        }
        _landscapeBeforeLeave = keep;
        _lastHeldLock = keep;
        _landscapeLock = keep;
        _followSensor = false;
        _deviceFlat = true;
        _resumeGuardUntil = SystemClock.elapsedRealtime() + RESUME_GUARD_MS;
        Log.d("mgf", "return external, keep landscape " + keep);
        Configuration cfg = getResources().getConfiguration();
        boolean wasPortrait = cfg != null && cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
        // If the configuration is portrait but the request already equals keep, re-requesting the
        // same value would be skipped below, so a different request is made first to force a new
        // orientation pass.
        if (wasPortrait && getRequestedOrientation() == keep) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        if (getRequestedOrientation() != keep) {
            super.setRequestedOrientation(keep);
        }
    }

    /**
     * Fallback chain: the fixed lock, then the last held side, then the display rotation. For
     * example, when frozen flat (LOCKED) with REVERSE_LANDSCAPE as the last held side,
     * REVERSE_LANDSCAPE is stored.
     */
    private void rememberLandscapeBeforeLeave() {
        int ori = _landscapeLock;
        if (ori != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && ori != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            ori = _lastHeldLock;
        }
        if (ori != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && ori != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            ori = landscapeFromDisplay();
        }
        if (ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || ori == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            _landscapeBeforeLeave = ori;
        }
    }

    /**
     * Turns following off and pins a concrete side. When following while held, the display side is
     * read first. For example, ROTATION_270 with |Z| = 3 gives REVERSE_LANDSCAPE and _deviceFlat
     * false. _deviceFlat is set from the latest Z so the next listener samples continue from a
     * consistent state.
     */
    public void pinLandscapeForPay() {
        if (!isBanshuLandscapeLock() || isFinishing()) {
            return;
        }
        int ori;
        if (_followSensor && _lastAbsZ < HELD_Z_ABS) {
            int held = landscapeFromDisplay();
            if (held == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || held == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                _lastHeldLock = held;
            }
            ori = lastHeldOrLandscape();
        } else {
            ori = lastHeldOrLandscape();
        }
        _followSensor = false;
        _deviceFlat = _lastAbsZ >= HELD_Z_ABS;
        _landscapeLock = ori;
        Log.d("mgf", "pin pay landscape " + ori + " flat=" + _deviceFlat + " z=" + _lastAbsZ);
        applyLandscapeLock();
    }

    /**
     * Overlays always get a concrete side; when the lock is LOCKED, the last held side or
     * LANDSCAPE is used instead.
     */
    public int overlayLandscape() {
        if (_landscapeLock != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && _landscapeLock != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            return lastHeldOrLandscape();
        }
        return _landscapeLock;
    }

    /**
     * Matching is by substring of the fully qualified class name, so the first list is excluded
     * outright. Only names in the second list are forced, and a name containing "Pay" anywhere
     * matches. Activities in neither list are left unchanged.
     */
    private void applyOverlayOrientation(Activity activity) {
        if (activity == null || activity instanceof GameActivity || !isBanshuLandscapeLock()) {
            return;
        }
        String name = activity.getClass().getName();
        if (name.contains("JuHePrivacy") || name.contains("JuHeAge")
                || name.contains("JuHeShowNotice") || name.contains("JuHeUpdate")
                || name.contains("JuHeSplash") || name.contains("BoxLogin")) {
            return;
        }
        if (name.contains("JuHeWebView") || name.contains("HYGameFullScreen")
                || name.contains("ContainerActivity") || name.contains("Pay")
                || name.contains("Alipay")) {
            int ori = overlayLandscape();
            if (activity.getRequestedOrientation() != ori) {
                Log.d("mgf", "overlay orientation " + activity.getClass().getSimpleName() + " -> " + ori);
                activity.setRequestedOrientation(ori);
            }
        }
    }

    /**
     * Registered on the Application, so it sees every activity in the process. The orientation is
     * applied at pre-create (delivered only on API 29 and later), create, start and resume, so a
     * reset made by the overlay itself is corrected at each later stage.
     */
    private void registerOverlayOrientationGuard() {
        if (_overlayOrientCb != null || !isBanshuLandscapeLock()) {
            return;
        }
        _overlayOrientCb = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                applyOverlayOrientation(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyOverlayOrientation(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                applyOverlayOrientation(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                applyOverlayOrientation(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        getApplication().registerActivityLifecycleCallbacks(_overlayOrientCb);
    }

    /**
     * Returns early when already frozen flat, so repeated calls from onResume issue no new
     * request. LOCKED keeps whatever rotation the screen shows at that moment.
     */
    private void freezeToLastHeld() {
        if (!isBanshuLandscapeLock() || isFinishing() || isEmulatorLike()) {
            return;
        }
        if ((SystemClock.elapsedRealtime() - _startedAt) < 800) {
            return;
        }
        if (_deviceFlat && !_followSensor && _landscapeLock == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
            return;
        }
        _deviceFlat = true;
        _followSensor = false;
        _landscapeLock = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        Log.d("mgf", "flat, lock current screen, held=" + _lastHeldLock);
        applyLandscapeLock();
    }

    /**
     * Defaults to LANDSCAPE whenever no valid held side has been recorded.
     */
    private int lastHeldOrLandscape() {
        if (_lastHeldLock == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                _lastHeldLock == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return _lastHeldLock;
        }
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Debounces side changes: a new side must be seen in two calls at least 400 ms apart. For
     * example, ROTATION_270 at t=0 makes REVERSE_LANDSCAPE the candidate; a call at t=250 returns,
     * and a call at t=450 adopts it. Only runs while following and held with |Z| below FLAT_Z_ABS.
     */
    private void rememberHeldLandscape() {
        if (isFinishing() || !_followSensor || _deviceFlat || _lastAbsZ >= FLAT_Z_ABS) {
            return;
        }
        int ori = landscapeFromDisplay();
        if (ori != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && ori != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (ori != _heldCandidate) {
            _heldCandidate = ori;
            _heldCandidateSince = now;
            return;
        }
        if (now - _heldCandidateSince < 400) {
            return;
        }
        if (ori != _lastHeldLock) {
            Log.d("mgf", "held landscape " + _lastHeldLock + " -> " + ori);
            _lastHeldLock = ori;
        }
    }

    /**
     * Computed once and cached. Lowercased build fields are matched against known substrings, then
     * the kernel property and three device files are checked.
     */
    private boolean isEmulatorLike() {
        if (_emulatorLike != null) {
            return _emulatorLike;
        }
        String fp = safeLower(Build.FINGERPRINT);
        String hw = safeLower(Build.HARDWARE);
        String model = safeLower(Build.MODEL);
        String product = safeLower(Build.PRODUCT);
        String device = safeLower(Build.DEVICE);
        String brand = safeLower(Build.BRAND);
        String manufacturer = safeLower(Build.MANUFACTURER);
        boolean emu = fp.contains("generic") || fp.contains("emulator") || fp.contains("vbox")
                || hw.contains("goldfish") || hw.contains("ranchu") || hw.contains("vbox") || hw.contains("ttvm")
                || model.contains("emulator") || model.contains("android sdk") || model.contains("mumu")
                || model.contains("ldplayer") || model.contains("leidian") || model.contains("nox")
                || model.contains("bluestacks")
                || product.contains("sdk") || product.contains("emulator") || product.contains("simulator") || product.contains("vbox")
                || device.contains("generic") || device.contains("vbox") || brand.contains("ldplayer")
                || manufacturer.contains("ldplayer")
                || qemuProp()
                || new File("/dev/vboxguest").exists()
                || new File("/dev/vboxuser").exists()
                || new File("/dev/goldfish_pipe").exists();
        _emulatorLike = emu;
        if (emu) {
            Log.i("mgf", "emulator landscape lock, hw=" + Build.HARDWARE + " model=" + Build.MODEL);
        }
        return emu;
    }

    /**
     * Reads a hidden system property through reflection; any failure, including the class or
     * method being unavailable, yields false.
     */
    private static boolean qemuProp() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class).invoke(null, "ro.kernel.qemu");
            return "1".equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    /**
     * ROTATION_90 maps to LANDSCAPE and ROTATION_270 to REVERSE_LANDSCAPE; ROTATION_0 and
     * ROTATION_180 fall back to the last held side.
     */
    private int landscapeFromDisplay() {
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        if (rot == Surface.ROTATION_270) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        if (rot == Surface.ROTATION_90) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return lastHeldOrLandscape();
    }

    private static boolean isLandscapeFamily(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED;
    }

    /**
     * Leaves _lastHeldLock untouched, so a side remembered earlier survives this reset.
     */
    private void holdStartupLandscape() {
        _followSensor = false;
        _landscapeLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        applyLandscapeLock();
    }

    /**
     * Defaults to false when the key is absent, which keeps all sensor-driven logic disabled.
     */
    private boolean privacyAgreed() {
        return getSharedPreferences("jh_privacy", MODE_PRIVATE)
                .getBoolean("privacy_ok", false);
    }

    /**
     * Both conditions are required; until they hold, the lifecycle handlers call
     * holdStartupLandscape instead of following.
     */
    private boolean sensorPoseReady() {
        return privacyAgreed() && _sensorSampled;
    }

    private static boolean isBanshuLandscapeLock() {
        try {
            return "banshu".equals(BuildConfig.FLAVOR_brand) || BuildConfig.FLAVOR.contains("banshu");
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Classifies each sample by |Z|: below HELD_Z_ABS it counts toward the held streak; at or
     * above FLAT_Z_ABS it freezes if following or not yet flat; in between it only refreshes the
     * held side while following. All orientation changes are posted with runOnUiThread.
     */
    private final SensorEventListener _accelListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events without at least three axis values are ignored and do not count as a first
            // sample.
            if (event == null || event.values == null || event.values.length < 3) {
                return;
            }
            float absZ = Math.abs(event.values[2]);
            _sensorSampled = true;
            _lastAbsZ = absZ;
            if (absZ < HELD_Z_ABS) {
                _heldStreak++;
                if (_heldStreak >= HELD_STABLE_SAMPLES) {
                    runOnUiThread(GameActivity.this::resumeSensorFollow);
                }
            } else {
                _heldStreak = 0;
                if (absZ >= FLAT_Z_ABS && (_followSensor || !_deviceFlat)) {
                    runOnUiThread(GameActivity.this::freezeToLastHeld);
                } else if (_followSensor && !_deviceFlat) {
                    runOnUiThread(GameActivity.this::rememberHeldLandscape);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Runs before onCreate, so the bridge is created here and gets the base context before any
     * other lifecycle call.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        create_bridge();
        bridge.attachBaseContext(this, newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _paused = false;
        // True only when onPause ran earlier and the startup window is over; the flag is consumed
        // here.
        boolean fromExternal = _backgrounded && (SystemClock.elapsedRealtime() - _startedAt) > 800;
        _backgrounded = false;
        // Branch order matters: the privacy and sample gate comes first, then the startup window,
        // then a return from another screen, then the held and flat states. Each branch re-enables
        // following, because onPause unregistered the listener; the gate branch does so only after
        // privacy agreement.
        if (isBanshuLandscapeLock() && !sensorPoseReady()) {
            holdStartupLandscape();
            if (privacyAgreed()) {
                enableLandscapeFollow();
            }
        } else if ((SystemClock.elapsedRealtime() - _startedAt) < 800) {
            applyLandscapeLock();
            enableLandscapeFollow();
        } else if (fromExternal) {
            recoverLandscapeAfterExternal();
            enableLandscapeFollow();
        } else if (_lastAbsZ < HELD_Z_ABS && _heldStreak >= HELD_STABLE_SAMPLES) {
            resumeSensorFollow();
            enableLandscapeFollow();
        } else if (_deviceFlat || _lastAbsZ >= FLAT_Z_ABS) {
            freezeToLastHeld();
            enableLandscapeFollow();
        } else {
            // 非平放时沿用当前目标方向，不锁定当前屏幕
            applyLandscapeLock();
            enableLandscapeFollow();
        }
        bridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _paused = true;
        _backgrounded = true;
        // Captured before the listener is unregistered, so the side reflects the state just before
        // leaving.
        if (isBanshuLandscapeLock()) {
            rememberLandscapeBeforeLeave();
        }
        disableLandscapeFollow();
        bridge.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bridge.onStop();
    }
    @Override
    protected void onStart() {
        super.onStart();
        bridge.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The bridge receives every result; for Unity's permission request code the result is also
        // passed to the IPermissionReceiver component when one exists.
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case BridgeMethod.CODE_REQUEST_UNITY_PERMISSION:{
                IPermissionReceiver permissionReceiver = bridge.getComponent(IPermissionReceiver.class);
                if (permissionReceiver != null) {
                    permissionReceiver.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus after startup, a portrait configuration triggers recovery; otherwise
        // the lock is reapplied only while following or during the resume guard.
        if (hasFocus && isBanshuLandscapeLock() && !sensorPoseReady()) {
            holdStartupLandscape();
        } else if (hasFocus && isBanshuLandscapeLock() && !isEmulatorLike()
                && SystemClock.elapsedRealtime() - _startedAt > 800) {
            Configuration cfg = getResources().getConfiguration();
            if (cfg != null && cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                recoverLandscapeAfterExternal();
            } else if (_followSensor || SystemClock.elapsedRealtime() < _resumeGuardUntil) {
                applyLandscapeLock();
            }
        }
        bridge.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Orientation is restored before the result reaches the bridge and the superclass.
        if (isBanshuLandscapeLock() && !sensorPoseReady()) {
            holdStartupLandscape();
        } else if (isBanshuLandscapeLock()) {
            recoverLandscapeAfterExternal();
        }
        bridge.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A portrait configuration is pulled back to landscape; a landscape change while following
        // feeds the held-side debounce.
        if (isBanshuLandscapeLock() && !sensorPoseReady()) {
            holdStartupLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            recoverLandscapeAfterExternal();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && _followSensor) {
            rememberHeldLandscape();
        }
        bridge.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bridge.onSaveInstanceState(outState);
    }
    /**
     * The superclass is not called, so back handling is left entirely to the bridge.
     */
    @Override
    public void onBackPressed() {
        bridge.onBackPressed();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        bridge.onRestart();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The callbacks are registered on the Application and would otherwise keep running after
        // this activity is destroyed.
        disableLandscapeFollow();
        if (_overlayOrientCb != null) {
            getApplication().unregisterActivityLifecycleCallbacks(_overlayOrientCb);
            _overlayOrientCb = null;
        }
        super.onDestroy();
        bridge.onDestroy();
    }
}
