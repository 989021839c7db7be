/*
 * Sends a logout report as a form-encoded POST built from the caller's user id, a package id read
 * from juhe_config.xml and the role fields of a UsrInfo39 object. reportAsync and reportAndWait
 * each start a background thread that runs reportSync. reportAsync reads UsrInfo39.instance on the
 * calling thread, while reportAndWait reads it inside the worker, after the thread starts.
 * reportSync skips an empty user id, replaces missing fields with defaults through nz and
 * URL-encodes each value with enc. It logs the response read by readAll, and any failure is logged
 * rather than thrown.
 */
package com.velberel.mgf.bridge;

import android.content.Context;
import android.util.Log;

import com.sjjh.juhesdk.JuHeSdk;
import com.sjjh.utils.JuHeXmlTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 登出时上报退出日志。
 *
 * <p>以 application/x-www-form-urlencoded POST 发送：
 * package_id / juhe_userid / server_id / server_name /
 * role_id / role_name / role_level / vip_level / reborn_level / score
 *
 * <p>角色相关字段从 {@link UsrInfo39} 单例取；juhe_userid 由调用方传入。
 * 取不到的数字字段用 "0"，名称字段用空串。
 *
 * <p>失败只打 logcat tag={@code banshu_exit_log}，不抛异常。
 */
public final class BanshuExitLogReporter {

    private static final String TAG = "banshu_exit_log";
    private static final String REPORT_URL = "https://report.example/h5/Playstation/loginout";
    /**
     * The connect and read limits apply separately, so a slow server can hold the worker thread
     * for about 5 s in each phase before the request fails.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * The class has only static members and is never instantiated.
     */
    private BanshuExitLogReporter() {}

    /**
     * 异步上报，在后台线程执行。
     *
     * @param context     用来读 juhe_config.xml -> JuHe_Package_Id；为 null 时 package_id 可能走 "0"
     * @param openId      聚合用户 ID，作为 juhe_userid 参数
     */
    public static void reportAsync(final Context context, final String openId) {
        // Only the application context is handed to the worker, so the thread does not keep the
        // caller's Activity. A null context stays null, and reportSync then falls back to the
        // SDK's current Activity.
        final Context appCtx = (context == null) ? null : context.getApplicationContext();
        // A null id becomes "", which reportSync treats as nothing to send.
        final String uid = (openId == null) ? "" : openId;
        // The role is taken now: the caller clears UsrInfo39 right after this returns.
        final UsrInfo39 role = UsrInfo39.instance;
        // Nothing joins this thread, so the caller continues at once and never sees the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportSync(appCtx, uid, role);
            }
        }, "banshu-exit-log").start();
    }

    /**
     * 在后台线程上报，并阻塞调用者等待其完成，最多等 {@code timeoutMs} 毫秒（至少 500 毫秒）。
     */
    public static void reportAndWait(final Context context, final String openId, long timeoutMs) {
        final Context appCtx = (context == null) ? null : context.getApplicationContext();
        final String uid = (openId == null) ? "" : openId;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // UsrInfo39.instance is read only when the worker runs, so if the caller clears it
                // first, every role field falls back to its default.
                reportSync(appCtx, uid, UsrInfo39.instance);
            }
        }, "banshu-exit-log-wait");
        t.start();
        try {
            // The wait has a floor of 500 ms: 200 → 500, 0 or a negative value → 500, so join
            // never waits forever. When the wait ends, the worker is not stopped and may still
            // finish the request later.
            t.join(Math.max(500L, timeoutMs));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it, and the worker keeps
            // running.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocking network I/O runs on the calling thread, and both public entry points call this from
     * a worker thread.
     */
    static void reportSync(Context ctx, String openId, UsrInfo39 u) {
        // With no user id, no request is built or sent.
        if (openId == null || openId.length() == 0) {
            Log.w(TAG, "skip: empty juhe_userid");
            return;
        }
        // package_id：没有 Context 时退而用 SDK 当前 Activity；读不到就保持 "0"
        String packageIdStr = "0";
        try {
            // The SDK's current Activity is used only when no Context was passed.
            if (ctx == null && JuHeSdk.getInstance().getCurrentActivity() != null) {
                ctx = JuHeSdk.getInstance().getCurrentActivity();
            }
            if (ctx != null) {
                String v = JuHeXmlTools.readXmlMsg(ctx, "juhe_config.xml", "JuHe_Package_Id");
                // An empty config value keeps the "0" fallback.
                if (v != null && v.length() > 0) packageIdStr = v;
            }
        } catch (Exception e) {
            // 吃掉，保持 fallback "0"
            Log.w(TAG, "read package_id failed", e);
        }

        // 各字段从调用时的 UsrInfo39 单例取，没填时数字用 "0"、名称用空串
        String serverId     = nz(u == null ? null : u.serverId, "0");
        String serverName   = nz(u == null ? null : u.serverName, "");
        String roleId       = nz(u == null ? null : u.roleId, "0");
        String roleName     = nz(u == null ? null : u.roleName, "");
        String roleLevel    = nz(u == null ? null : u.roleLevel, "0");
        // The role object uses different names from the request: roleVip goes out as vip_level,
        // roleReincarnation as reborn_level and rolePower as score.
        String vipLevel     = nz(u == null ? null : u.roleVip, "0");
        String rebornLevel  = nz(u == null ? null : u.roleReincarnation, "0");
        String score        = nz(u == null ? null : u.rolePower, "0");

        HttpURLConnection conn = null;
        try {
            // Every value is URL-encoded so separators inside names cannot split fields. For
            // example, the role name "a&b" becomes "a%26b", and a space becomes "+".
            String body = "package_id="   + enc(packageIdStr)
                    + "&juhe_userid="   + enc(openId)
                    + "&server_id="     + enc(serverId)
                    + "&server_name="   + enc(serverName)
                    + "&role_id="       + enc(roleId)
                    + "&role_name="     + enc(roleName)
                    + "&role_level="    + enc(roleLevel)
                    + "&vip_level="     + enc(vipLevel)
                    + "&reborn_level="  + enc(rebornLevel)
                    + "&score="         + enc(score);

            // The full encoded body, including the user id, is written at debug level.
            Log.d(TAG, "POST " + REPORT_URL + " body=" + body);

            conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // body 已经是 ASCII（URLEncoder 输出），但显式 UTF-8 比 platform default 稳
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header and streams without buffering the
            // body. It has to be set before getOutputStream.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead. That stream can be null, and readAll returns "" in that case.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String resp = readAll(is);
            Log.d(TAG, "http=" + code + ", resp=" + resp);
        } catch (Exception e) {
            Log.e(TAG, "report failed", e);
        } finally {
            // disconnect runs on success and on failure, releasing the connection.
            if (conn != null) conn.disconnect();
        }
    }

    private static String nz(String v, String def) {
        // A literal "null" string counts as missing too, so a roleId of "null" is sent as "0".
        return (v == null || v.length() == 0 || "null".equals(v)) ? def : v;
    }

    private static String enc(String v) throws Exception {
        return URLEncoder.encode(v == null ? "" : v, "UTF-8");
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }
}
