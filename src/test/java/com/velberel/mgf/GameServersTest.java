/*
 * Runs the app against the local servers process: startServers launches it before each test, and
 * stopServers kills it and waits for it to end. Everything the process prints lands in printed.
 * One test follows login, a role report and logout through to the exit report the servers receive;
 * the other reads the game configs back through LocalResServer.
 */
package com.velberel.mgf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The exit report and the remote game config, reaching the stand-in for the game's servers. */
public class GameServersTest extends AppTestBase {
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private Process servers;

    @Before
    public void startServers() throws Exception {
        servers = startGameServers(printed);
    }

    @After
    public void stopServers() throws Exception {
        servers.destroy();
        servers.waitFor();
    }

    /**
     * Reads a path from the app's local resource server and parses the body as JSON.
     */
    private static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(LocalResServer.ROOT + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void logoutSendsTheExitReport() throws Exception {
        launch();
        call("{\"method\":\"requestLogin\"}");
        String user = replies("requestLogin").get(0).getString("open_id");
        call("{\"method\":\"reportCreateRole\",\"roleId\":\"r7\",\"roleName\":\"Hero & Co\",\"roleLevel\":12,"
                + "\"serverId\":\"s2\",\"serverName\":\"East\",\"roleVip\":3}");
        call("{\"method\":\"logout\"}");
        // The report is printed by another process and collected by a reader thread. So this polls
        // up to 100 times at 50 ms each, about five seconds, until something is printed.
        for (int i = 0; i < 100 && printed.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The fields come from the login's open_id and the reported role. Fields the role report
        // did not supply, reborn_level and score, are 0.
        assertEquals(List.of("exit report (application/x-www-form-urlencoded; charset=UTF-8): package_id=21354"
                + " juhe_userid=" + user + " server_id=s2 server_name=East role_id=r7 role_name=Hero & Co role_level=12"
                + " vip_level=3 reborn_level=0 score=0"), printed);
    }

    @Test
    public void gaConfigIsTheRemoteOneRewrittenToTheLocalServer() throws Exception {
        launch();
        JSONObject ga = get("/config/config_ga.json");
        // The resource and apk URLs point at the local server and version checks are off, while
        // GateHttp keeps its remote value.
        assertEquals("http://127.0.0.1:17801/", ga.getString("ResourceURL"));
        assertEquals("http://127.0.0.1:17801/", ga.getString("ApkURL"));
        assertTrue(ga.getBoolean("notCheckVersion"));
        assertEquals("https://gate.example:9061", ga.getString("GateHttp"));
        assertEquals(30, ga.getInt("FrameRate"));
        assertEquals("zh_tw", ga.getString("DefaultLanguage"));
        assertEquals("https://gate.example:9051", get("/config/config_client.json").getString("GateHttp"));
    }
}
