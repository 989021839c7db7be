/*
 * Opens the system package installer for an APK path sent from Unity. The path goes through a
 * FileProvider content URI whose authority is the app package name plus ".fileprovider". The
 * request object is returned to Unity with ret set to 0 or -1 and an errmsg on failure.
 */
package com.velberel.mgf.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class Caller_Installer extends BridgeComponent implements IBridgeCaller {
    private static final String Tag = "Caller_Installer";

    private static boolean is_null_or_empty(String str) {
        return str == null || str.length() == 0;
    }

    @Override
    public void execute(JSONObject jobj) {
        // The APK that Unity downloaded into installDir is handed to the system installer.
        String path = jobj.optString("path");
        try {
            if (is_null_or_empty(path)) {
                Log.e(Tag, "requestInstaller without path");
                jobj.put("ret", -1);
                jobj.put("errmsg", "empty path");
                notifyUnity(jobj);
                return;
            }
            Context ctx = getActivity();
            // getUriForFile throws when the file is not under a path the provider is configured to
            // share, and the catch below reports that as ret -1.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // from a non-Activity context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            Log.d(Tag, "install " + uri);
            // ret 0 means only that the installer was launched, not that installation finished.
            jobj.put("ret", 0);
            notifyUnity(jobj);
        } catch (Exception e) {
            Log.e(Tag, "install failed: " + path, e);
            // put can throw JSONException, which is why the failure reply has its own try.
            try {
                jobj.put("ret", -1);
                jobj.put("errmsg", e.getMessage());
                notifyUnity(jobj);
            } catch (JSONException ignore) {
            }
        }
    }
}
