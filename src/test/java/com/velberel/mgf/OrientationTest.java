/*
 * Feeds accelerometer samples to GameActivity and checks the orientation it requests. Eight held
 * samples switch it from fixed LANDSCAPE to following either landscape side. A near-flat sample
 * locks the current side, and portrait requests from the game are overridden in both states.
 * Further tests check that pay pins landscape and that another activity opens in it. A portrait
 * configuration change while paused is also pulled back to LANDSCAPE.
 */
package com.velberel.mgf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Landscape control from accelerometer samples, other screens and configuration changes. */
public class OrientationTest extends AppTestBase {
    /**
     * Set by launchWithSensor for each test before any samples are sent.
     */
    private ShadowSensorManager sensors;
    private Sensor accel;

    /**
     * The accelerometer is added before launch so the activity finds it when it registers its
     * listener; settle() then runs the work posted by the second resume.
     */
    private GameActivity launchWithSensor() throws Exception {
        SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(sm);
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        GameActivity activity = launch();
        // the first resume ran before the SDK's privacy consent; a later one starts following
        controller.pause().resume();
        settle();
        return activity;
    }

    /**
     * x = 9.0 puts gravity mostly along the long edge, as when held in landscape; z sets the tilt:
     * 2 counts as held, 9.8, close to full gravity, as lying flat, and 6 as neither. Each of the n
     * samples is identical.
     */
    private void samples(float z, int n) {
        for (int i = 0; i < n; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[]{9.0f, 0.5f, z}).build());
        }
        settle();
    }

    /**
     * Sets no orientation of its own, so any landscape request on it must come from the app.
     */
    public static class PayActivity extends Activity {
    }

    @Test
    public void heldFollowsEitherSideAndFlatLocksTheCurrentOne() throws Exception {
        GameActivity activity = launchWithSensor();
        // Seven held samples keep the fixed LANDSCAPE; the eighth switches to SENSOR_LANDSCAPE.
        samples(2f, 7);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        samples(2f, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // While following, the game's own portrait request is replaced.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // An in-between tilt changes nothing.
        samples(6f, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Flat locks whichever side is showing, and portrait requests are still refused.
        samples(9.8f, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
    }

    @Test
    public void payAndSdkScreensArePinnedToTheGamesSide() throws Exception {
        GameActivity activity = launchWithSensor();
        samples(2f, 8);
        // Pinning for pay replaces SENSOR_LANDSCAPE with the fixed side.
        activity.pinLandscapeForPay();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Built after the pin, so it must pick up LANDSCAPE on creation.
        Activity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pay.getRequestedOrientation());
    }

    @Test
    public void portraitConfigurationIsPulledBackToTheSideBeforeLeaving() throws Exception {
        GameActivity activity = launchWithSensor();
        samples(2f, 8);
        samples(9.8f, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        // Pausing first makes the change arrive while the activity is leaving.
        controller.pause();
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The lock it reports agrees with the fixed request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.currentLandscapeLock());
    }
}
