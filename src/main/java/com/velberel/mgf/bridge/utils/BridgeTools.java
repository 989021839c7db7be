/*
 * Tells whether a package is installed by asking the package manager for its info.
 */
package com.velberel.mgf.bridge.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class BridgeTools {
    /**
     * Whether the package is installed on this device.
     */
    public static boolean isAppInstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up a missing package throws NameNotFoundException, which is read as not
            // installed.
            return false;
        }
    }
}
