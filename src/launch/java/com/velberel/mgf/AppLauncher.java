package com.velberel.mgf;

import com.quabero.bjs.bridge.BridgeManager;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app in Robolectric and plays the Unity game's part: each line of the calls file
 * (system property "calls") goes through the bridge, a line starting with "invoke " to
 * unityInvoke, and everything that reaches Unity is printed. The stand-in for the game's servers
 * runs meanwhile, and what it receives is printed too.
 */
public class AppLauncher extends AppTestBase {
    private final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void run() throws Exception {
        Process servers = startGameServers(serverLines);
        try {
            play();
        } finally {
            servers.destroy();
        }
    }

    private void play() throws Exception {
        launch();
        int shown = print(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.example")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            stdout.println("> " + line);
            if (line.startsWith("invoke ")) {
                stdout.println("< " + BridgeManager.unityInvoke(line.substring("invoke ".length())));
            } else {
                call(line);
            }
            shown = print(shown);
        }
    }

    private int print(int from) {
        String all = unityOutput();
        stdout.print(all.substring(from));
        synchronized (serverLines) {
            serverLines.forEach(l -> stdout.println("servers: " + l));
            serverLines.clear();
        }
        return all.length();
    }
}
