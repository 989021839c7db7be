/* Stand-in for the HY channel SDK's app info helper (the SDK is not part of this repository). */
package com.huanyu.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class HYGameAppInfo {
    private HYGameAppInfo() {
    }

    /** The manifest's meta-data value under name, or "" when it is not there. */
    public static String getMetaData(Context context, String name) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object v = meta == null ? null : meta.get(name);
            return v == null ? "" : String.valueOf(v);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
