package com.velberel.mgf;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 本机 HTTP 资源代理：android/res/* -> assets。
 */
public final class LocalResServer {
    private static final String TAG = "banshu_local_res";

    /**
     * ROOT must name the same host and port that tryBindOnce binds, because it is written into
     * every served config as the place clients fetch resources from.
     */
    public static final String ROOT = "http://127.0.0.1:17801";
    public static final int PORT = 17801;

    /** config_ga 上游；本地代理拉取后改写 ResourceURL/ApkURL/notCheckVersion，其余字段原样透传 */
    public static final String GA_CONFIG_REMOTE = "https://cdn.example:8501/rc/config/config_ga.json";

    /**
     * Written by the binding and accept threads and read from any caller; isListening needs
     * started set, a socket present and that socket still open.
     */
    private static volatile boolean started = false;
    private static volatile ServerSocket _ss;
    /**
     * Replaced on every start call; workers read it when they handle a request, so a connection
     * accepted earlier still uses the latest AssetManager.
     */
    private static volatile AssetManager _assets;

    /**
     * Meant to be called repeatedly from lifecycle callbacks: when already listening it only
     * refreshes _assets and, unless a config is cached or a fetch is running, starts the prefetch.
     */
    public static void start(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Uses the application context's assets, and the given context's own assets only when
        // getApplicationContext returns null.
        _assets = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext().getAssets()
                : ctx.getAssets();

        if (isListening()) {
            prefetchRemoteConfig();
            return;
        }
        if (tryBindOnce()) {
            prefetchRemoteConfig();
            return;
        }
        // bind 失败：异步重试，避免阻塞主线程太久
        prefetchRemoteConfig();
        Thread t = new Thread(() -> ensureListening(), "banshu-local-res-bind");
        t.start();
    }

    private static boolean isListening() {
        ServerSocket ss = _ss;
        return started && ss != null && !ss.isClosed();
    }

    /**
     * Synchronized so that start and the retry thread cannot bind at the same time; stale state
     * and any closed socket are cleared before the new bind.
     */
    private static synchronized boolean tryBindOnce() {
        if (isListening()) {
            return true;
        }
        started = false;
        closeQuietly(_ss);
        _ss = null;

        try {
            ServerSocket ss = new ServerSocket();
            // Reuse-address lets a fresh socket bind the port while a previous connection on it is
            // still closing.
            ss.setReuseAddress(true);
            // Binding to the loopback address accepts only connections from this device; 32 is the
            // pending-connection backlog.
            ss.bind(new InetSocketAddress("127.0.0.1", PORT), 32);
            _ss = ss;
            started = true;
            // The loop receives its own socket so it can tell when a newer one has replaced it in
            // _ss.
            Thread t = new Thread(() -> acceptLoop(ss), "banshu-local-res");
            t.start();
            Log.i(TAG, "listening on " + ROOT);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "bind " + PORT + " failed: " + e.getMessage());
            return false;
        }
    }

    private static void ensureListening() {
        Exception last = null;
        // Up to 8 attempts with a 150 ms sleep after each failure, so about 1.2 s of waiting in
        // all; an interrupt ends the retries early.
        for (int i = 0; i < 8; i++) {
            if (tryBindOnce()) {
                return;
            }
            // tryBindOnce already logs the real bind error; this exception only carries the retry
            // index into the final log.
            last = new Exception("bind retry " + i);
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.e(TAG, "server bind failed", last);
    }

    private static void acceptLoop(ServerSocket ss) {
        try {
            // Leaves the loop once _ss refers to another socket, but this is checked only after
            // accept returns.
            while (ss == _ss && !ss.isClosed()) {
                Socket sock = ss.accept();
                // One new thread per connection; each worker closes its socket in finally whatever
                // handle does.
                Thread w = new Thread(() -> {
                    try {
                        handle(_assets, sock);
                    } catch (Exception ex) {
                        Log.w(TAG, "handle failed", ex);
                    } finally {
                        closeQuietly(sock);
                    }
                }, "banshu-local-res-w");
                w.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "accept loop failed", e);
        } finally {
            // Shared state is cleared only if this loop still owns the current socket, so a socket
            // bound later is not marked stopped.
            if (ss == _ss) {
                started = false;
                _ss = null;
            }
            closeQuietly(ss);
        }
    }

    private static void closeQuietly(Socket sock) {
        if (sock == null) {
            return;
        }
        try {
            sock.close();
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(ServerSocket ss) {
        if (ss == null) {
            return;
        }
        try {
            ss.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads only the request line and whatever headers are already buffered; every response
     * carries Connection: close and one response is written per socket.
     */
    private static void handle(AssetManager assets, Socket sock) throws Exception {
        if (assets == null) {
            writeStatus(sock.getOutputStream(), 503, "text/plain", "assets not ready");
            return;
        }
        // A client that sends nothing for 15 s makes readLine throw; the worker logs it and closes
        // the socket.
        sock.setSoTimeout(15000);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = reader.readLine();
        if (line == null || !line.startsWith("GET ")) {
            writeStatus(sock.getOutputStream(), 400, "text/plain", "bad request");
            return;
        }
        // For "GET /android/res/1_0_2/Android/a.bundle?v=3 HTTP/1.1" this yields
        // "/android/res/1_0_2/Android/a.bundle" after the version token and query are cut.
        String path = line.substring(4).trim();
        int sp = path.indexOf(' ');
        if (sp > 0) {
            path = path.substring(0, sp);
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }

        // 吃掉请求头
        while (reader.ready()) {
            // reader.ready only reports data that has already arrived, so later header lines may
            // stay unread; the response never depends on them.
            String h = reader.readLine();
            if (h == null || h.isEmpty()) {
                break;
            }
        }

        if ("/config/config_client.json".equals(path)
                || "/config/config_nppa.json".equals(path)
                || "/config/config_ga.json".equals(path)
                || "/config_bs.json".equals(path)) {
            // Only the nppa and ga paths use the remote config; config_client and config_bs always
            // get localConfig.
            String json = isRemoteConfigPath(path)
                    ? configForUnity()
                    : localConfig();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            Log.i(TAG, "serve config path=" + path + " bytes=" + body.length);
            writeBytes(sock.getOutputStream(), 200, "application/json; charset=utf-8", body);
            return;
        }

        String assetPath = toAssetPath(path);
        // Lookup tries up to three names in order: the path as given, then without a version
        // directory, then also without a content hash, so each stage works on the previous result.
        InputStream in = assetPath == null ? null : openAsset(assets, assetPath);
        // 去掉开头的版本号目录（如 1_0_2/Android/...）
        if (in == null && assetPath != null) {
            String stripped = stripVersionPrefix(assetPath);
            if (!stripped.equals(assetPath)) {
                assetPath = stripped;
                in = openAsset(assets, assetPath);
            }
        }
        // 再去掉「名字_32位hash」里的 _hash
        if (in == null && assetPath != null) {
            String unhashed = stripContentHash(assetPath);
            if (!unhashed.equals(assetPath)) {
                assetPath = unhashed;
                in = openAsset(assets, assetPath);
            }
        }
        // The log shows both the requested path and the last asset name tried.
        if (in == null) {
            Log.w(TAG, "404 " + path + " -> " + assetPath);
            writeStatus(sock.getOutputStream(), 404, "text/plain", "not found");
            return;
        }
        try {
            // The whole asset is read into memory first so writeBytes can send an exact
            // Content-Length.
            byte[] body = readAll(in);
            writeBytes(sock.getOutputStream(), 200, "application/octet-stream", body);
            Log.i(TAG, "200 " + path + " -> " + assetPath + " " + body.length);
        } finally {
            in.close();
        }
    }

    /**
     * a634ec79..._fb9c888d...bundle -> a634ec79....bundle
     * 若无 _hash 则返回原路径。
     */
    private static String stripContentHash(String assetPath) {
        // Only the file name is changed; for "dir/name_" followed by 32 hex digits and ".bundle"
        // the result is "dir/name.bundle".
        int slash = assetPath.lastIndexOf('/');
        String dir = slash >= 0 ? assetPath.substring(0, slash + 1) : "";
        String name = slash >= 0 ? assetPath.substring(slash + 1) : assetPath;

        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String ext = dot >= 0 ? name.substring(dot) : "";

        // _ + 32 hex hash
        if (base.length() > 33 && base.charAt(base.length() - 33) == '_') {
            String hash = base.substring(base.length() - 32);
            if (hash.matches("[0-9a-fA-F]{32}")) {
                name = base.substring(0, base.length() - 33) + ext;
                return dir + name;
            }
        }
        return assetPath;
    }

    /**
     * 1_0_2/Android/loading_banshu/... -> Android/loading_banshu/...
     */
    private static String stripVersionPrefix(String assetPath) {
        // slash <= 0 covers both no slash and a leading slash; only a first segment of three
        // underscore-joined numbers such as 1_0_2 is removed, while v1_0_2 stays.
        int slash = assetPath.indexOf('/');
        if (slash <= 0) {
            return assetPath;
        }
        String first = assetPath.substring(0, slash);
        if (first.matches("\\d+_\\d+_\\d+")) {
            return assetPath.substring(slash + 1);
        }
        return assetPath;
    }

    private static InputStream openAsset(AssetManager assets, String assetPath) {
        try {
            // Any failure, including a missing file, becomes null so the caller can try the next
            // candidate name.
            return assets.open(assetPath);
        } catch (Exception e) {
            return null;
        }
    }

    // 去掉前导 / 与 android/res/ 前缀；空路径或含 .. 时返回 null
    private static String toAssetPath(String urlPath) {
        // "/android/res/x.bundle" and "/x.bundle" both give "x.bundle"; any path containing "..",
        // even inside a file name, is rejected.
        String p = urlPath;
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (p.startsWith("android/res/")) {
            p = p.substring("android/res/".length());
        }
        if (p.isEmpty() || p.contains("..")) {
            return null;
        }
        return p;
    }

    private static String localConfig() {
        // 远端 config_ga 不可用时的本地兜底配置
        return "{\n"
                + "  \"ResourceURL\": \"" + ROOT + "/\",\n"
                + "  \"ApkURL\": \"" + ROOT + "/\",\n"
                + "  \"DefaultLanguage\": \"zh_cn\",\n"
                + "  \"FrameRate\": 60,\n"
                + "  \"ScreenWidth\": 1280,\n"
                + "  \"GateHttp\": \"https://gate.example:9051\",\n"
                + "  \"SdkHttp\": \"https://sdk.example:9052\",\n"
                + "  \"PackageId\": \"com.example.game\",\n"
                + "  \"notCheckVersion\": true,\n"
                + "  \"gm\": true\n"
                + "}\n";
    }

    // =========================
    // config_ga
    // =========================

    private static volatile String _cachedGa;
    /**
     * Set while a fetch thread runs, so repeated start calls do not start another fetch.
     */
    private static volatile boolean _prefetching;

    /**
     * Unity config 请求：
     * <ol>
     *   <li>有缓存则直接返回</li>
     *   <li>首次：本机拉取 config_ga，改写 ResourceURL/ApkURL/notCheckVersion 后透传（GateHttp 等原样）</li>
     *   <li>请求瞬间未拉完则最多等待约 1.2 秒，仍失败则 localConfig 兜底</li>
     * </ol>
     */
    private static String configForUnity() {
        // Polls every 40 ms for up to 1200 ms, about 30 checks; the fallback is not cached, so a
        // later request can still receive the remote config.
        String cached = _cachedGa;
        if (cached != null) {
            return cached;
        }
        prefetchRemoteConfig();
        long deadline = System.currentTimeMillis() + 1200L;
        while (_cachedGa == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                break;
            }
        }
        cached = _cachedGa;
        return cached != null ? cached : localConfig();
    }

    private static void prefetchRemoteConfig() {
        // Once a config is cached it is never fetched again for the life of the process.
        if (_cachedGa != null || _prefetching) {
            return;
        }
        _prefetching = true;
        Thread t = new Thread(() -> {
            try {
                String json = loadRemoteConfigKeepLocalRes();
                // A failed fetch leaves the cache empty and the finally clears the flag, so the
                // next start or config request tries again.
                if (json != null && !json.isEmpty()) {
                    _cachedGa = json;
                }
            } finally {
                _prefetching = false;
            }
        }, "banshu-ga-prefetch");
        t.start();
    }

    private static boolean isRemoteConfigPath(String path) {
        return "/config/config_nppa.json".equals(path)
                || "/config/config_ga.json".equals(path);
    }

    /** 远端配置改写资源地址为本机 127.0.0.1 并关闭版本检查；其余字段原样。 */
    private static String loadRemoteConfigKeepLocalRes() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(GA_CONFIG_REMOTE).openConnection();
            // Connect and read each time out after 8 s, so one attempt can outlast the 1.2 s wait
            // in configForUnity.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // For status 400 and above the error body is read instead; if it is not a JSON object
            // the JSONObject constructor throws and null is returned.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IllegalStateException("empty body, http=" + code);
            }
            String remote;
            try {
                remote = new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
                conn.disconnect();
            }

            JSONObject jo = new JSONObject(remote);
            // Only these three keys are overwritten; all other remote fields pass through as
            // received.
            jo.put("ResourceURL", ROOT + "/");
            jo.put("ApkURL", ROOT + "/");
            jo.put("notCheckVersion", true);
            Log.i(TAG, "ga proxy ok GateHttp=" + jo.optString("GateHttp")
                    + " SdkHttp=" + jo.optString("SdkHttp")
                    + " ResourceURL=" + jo.optString("ResourceURL"));
            return jo.toString(2);
        } catch (Exception e) {
            Log.e(TAG, "ga proxy failed, use local fallback", e);
            return null;
        }
    }

    /**
     * Reads to end of stream without closing it; callers close the stream themselves.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void writeStatus(OutputStream os, int code, String mime, String msg)
            throws Exception {
        writeBytes(os, code, mime, msg.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(OutputStream os, int code, String mime, byte[] body)
            throws Exception {
        // Any status other than 200 gets the reason phrase ERR; the length counts body bytes, not
        // characters.
        String header = "HTTP/1.1 " + code + (code == 200 ? " OK" : " ERR")
                + "\r\nContent-Type: " + mime
                + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        // The stream is flushed but not closed; the worker's finally closes the socket.
        BufferedOutputStream bos = new BufferedOutputStream(os);
        bos.write(header.getBytes(StandardCharsets.ISO_8859_1));
        bos.write(body);
        bos.flush();
    }
}
