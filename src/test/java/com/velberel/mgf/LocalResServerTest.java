/*
 * Exercises the local HTTP resource server over raw sockets. Each test launches the app, sends a
 * single request line with a Host header, and checks the status line and body. Config paths for
 * the client, bs and ga names all return the same JSON. Asset paths resolve through version
 * folders and hash suffixes to one file. Other version names, short hashes, parent segments and
 * non-GET methods get error statuses.
 */
package com.velberel.mgf;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local resource server as Unity reaches it on 127.0.0.1:17801. */
public class LocalResServerTest extends AppTestBase {
    /**
     * 32 hex digits in both letter cases; the full string is stripped as a hash suffix, while its
     * 31-character tail is not.
     */
    private static final String HASH = "0123456789abcdef0123456789ABCDEF";

    /**
     * Each call opens a fresh socket and reads to end of stream, so it only returns once the
     * server closes the connection after its one response; headers and body are decoded together
     * as UTF-8.
     */
    private static String request(String requestLine) throws Exception {
        try (Socket s = new Socket("127.0.0.1", LocalResServer.PORT)) {
            s.getOutputStream().write((requestLine + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return all.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Everything after the first blank line, e.g. "HTTP/1.1 200 OK\r\n\r\n{}" gives "{}"; with no
     * blank line, indexOf gives -1 and this returns the text from its fourth character instead of
     * failing.
     */
    private static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void configPathsServeTheLocalConfig() throws Exception {
        launch();
        // The query string must be ignored when matching the path.
        String client = request("GET /config/config_client.json?t=1 HTTP/1.1");
        assertTrue(client.startsWith("HTTP/1.1 200 OK"));
        JSONObject config = new JSONObject(body(client));
        // ResourceURL points back at this same server, so the game's later asset requests come
        // here too.
        assertEquals("http://127.0.0.1:17801/", config.getString("ResourceURL"));
        assertTrue(config.getBoolean("notCheckVersion"));
        assertEquals(body(client), body(request("GET /config_bs.json HTTP/1.1")));
        // with the game servers' stand-in not running, ga falls back to the local config
        assertEquals(body(client), body(request("GET /config/config_ga.json HTTP/1.1")));
    }

    @Test
    public void assetsAreFoundThroughVersionAndHashFallbacks() throws Exception {
        launch();
        String expected = body(request("GET /android/res/juhe_config.xml HTTP/1.1"));
        assertTrue(expected.contains("<JuHe_Package_Id>21354</JuHe_Package_Id>"));
        // A bare name at the root, a 1_0_2 version folder, and a version folder plus an _<hash>
        // suffix must each yield the same bytes as the canonical path.
        assertEquals(expected, body(request("GET /juhe_config.xml HTTP/1.1")));
        assertEquals(expected, body(request("GET /android/res/1_0_2/juhe_config.xml HTTP/1.1")));
        assertEquals(expected, body(request("GET /1_0_2/juhe_config_" + HASH + ".xml HTTP/1.1")));
        // A folder named v1 is not taken as a version and gives 404 with the ERR reason.
        assertTrue(request("GET /v1/juhe_config.xml HTTP/1.1").startsWith("HTTP/1.1 404 ERR"));
        assertTrue(request("GET /juhe_config_" + HASH.substring(1) + ".xml HTTP/1.1").startsWith("HTTP/1.1 404"));
        // The parent segment is refused even though it would resolve to an existing file.
        assertTrue(request("GET /android/res/1_0_2/../juhe_config.xml HTTP/1.1").startsWith("HTTP/1.1 404"));
        assertTrue(request("POST /juhe_config.xml HTTP/1.1").startsWith("HTTP/1.1 400 ERR"));
    }
}
