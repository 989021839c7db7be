/*
 * Deletes the "cache" directory under the app's external files directory at most once per install
 * state, using a boolean in private shared preferences as the done marker. deleteTree removes the
 * tree depth first.
 */
package com.velberel.mgf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/** 清理外部存储中的旧热更缓存目录（只执行一次）。 */
final class HotfixCache {
    private static final String TAG = "mgf";
    private static final String PREF = "banshu_hotfix";
    /**
     * Marker key; once true, clearStale returns immediately.
     */
    private static final String KEY = "cleared_local_res_after_20095";

    static void clearStale(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY, false)) {
            return;
        }
        // When external storage is unavailable the root is null and nothing is deleted, but the
        // marker is still set below.
        File root = ctx.getExternalFilesDir(null);
        if (root != null) {
            File cache = new File(root, "cache");
            if (cache.exists()) {
                deleteTree(cache);
                Log.i(TAG, "cleared hotfix cache " + cache.getAbsolutePath());
            }
        }
        // Set regardless of whether anything existed or every delete succeeded, so a partial
        // failure is never retried.
        sp.edit().putBoolean(KEY, true).apply();
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; a null listing, such as an unreadable directory, skips straight to deleting the
     * node itself.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteTree(k);
                }
            }
        }
        if (!f.delete()) {
            Log.w(TAG, "delete failed: " + f.getAbsolutePath());
        }
    }
}
