/* Stand-in for the JuHe login/pay SDK's device info (the SDK is not part of this repository). */
package com.sjjh.tools;

import android.content.Context;
import android.provider.Settings;

public final class JuHeDeviceInfo {
    private static final JuHeDeviceInfo INSTANCE = new JuHeDeviceInfo();

    public static JuHeDeviceInfo instance() {
        return INSTANCE;
    }

    /** The device's ANDROID_ID, or "" when the device has none. */
    public String getImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
