/*
 * Stand-in for the game's servers (they can't be had here): one small HTTPS server on 127.0.0.1,
 * listening on each port given. It takes the exit report's form POST at /h5/Playstation/loginout,
 * prints the fields it got and answers a small JSON, and serves /rc/config/config_ga.json from the
 * data file beside it. Run: java GameServers.java KEYSTORE.p12 PASSWORD CONFIG.json PORT...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServers {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        byte[] config = Files.readAllBytes(Paths.get(args[2]));
        for (int i = 3; i < args.length; i++) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[i])), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/h5/Playstation/loginout", GameServers::exitReport);
            server.createContext("/rc/config/config_ga.json", ex -> send(ex, 200, config));
            server.start();
            System.out.println("listening on 127.0.0.1:" + args[i]);
        }
    }

    private static void exitReport(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"code\":405,\"msg\":\"POST only\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder fields = new StringBuilder();
        int count = 0;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.append(' ').append(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))
                        .append('=').append(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                count++;
            }
        }
        System.out.println("exit report (" + ex.getRequestHeaders().getFirst("Content-Type") + "):" + fields);
        send(ex, 200, ("{\"code\":0,\"msg\":\"ok\",\"fields\":" + count + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
