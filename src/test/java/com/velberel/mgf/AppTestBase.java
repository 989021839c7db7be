package com.velberel.mgf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.quabero.bjs.bridge.BridgeManager;
import com.sjjh.juhesdk.JuHeSdk;
import com.velberel.mgf.net.NotificationUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app as the launcher does and plays the Unity game's part: calls go in through the
 * bridge, and what the game receives is read from the Unity stand-in's output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String CALL = "UnitySendMessage UIRoot.Call ";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    protected PrintStream stdout;
    protected ActivityController<GameActivity> controller;

    @Before
    public void captureUnity() {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void resetApp() throws Exception {
        System.setOut(stdout);
        // App statics outlive a test in Robolectric's sandbox; the next test starts a fresh app.
        setStatic(GameActivity.class, "bridge", null);
        setStatic(GameActivity.class, "instance", null);
        setStatic(EarlyLandscapeGuard.class, "installed", false);
        setStatic(NotificationUtils.class, "manager", null);
        setStatic(LocalResServer.class, "_cachedGa", null);
        setStatic(Class.forName("com.velberel.mgf.bridge.UsrInfo39"), "instance", null);
        Field user = JuHeSdk.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(JuHeSdk.getInstance(), null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the stand-in for the game's servers; what it prints is collected in the list given. */
    protected static Process startGameServers(List<String> printed) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/servers/GameServers.java",
                "target/servers.p12", "changeit", "stubs/servers/config_ga.json", "443", "8501")
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        for (int listening = 0; listening < 2; ) {
            String line = in.readLine();
            if (line == null) {
                throw new IllegalStateException("game servers' stand-in did not start");
            }
            listening += line.startsWith("listening") ? 1 : 0;
        }
        Thread reader = new Thread(() -> in.lines().forEach(printed::add));
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    /** The device's id, then the launcher activity from the manifest, taken to resumed. */
    protected GameActivity launch() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c0d12e4b678");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<GameActivity> cls = (Class<GameActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        settle();
        return controller.get();
    }

    /** Launches while the device is offline, so the SDK's init fails; returns the network to go back to. */
    protected NetworkInfo launchOffline() throws Exception {
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        launch();
        return online;
    }

    /** Back online, the player taps retry on the init failure dialog. */
    protected void retryInitOnline(NetworkInfo online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void call(String json) {
        BridgeManager.unityCall(json);
        settle();
    }

    /** Runs the main looper for two seconds of its clock, giving background threads time too. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Every message that reached Unity's "Call" with that method, in order. */
    protected List<JSONObject> replies(String method) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith(CALL)) {
                JSONObject o = new JSONObject(line.substring(CALL.length()));
                if (method.equals(o.optString("method"))) {
                    found.add(o);
                }
            }
        }
        return found;
    }

    protected String unityOutput() {
        return out.toString();
    }
}
