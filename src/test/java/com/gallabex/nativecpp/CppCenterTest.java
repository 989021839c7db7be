package com.gallabex.nativecpp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs on the plain JVM: CppCenter uses no Android class, and its library loads as on a device. */
public class CppCenterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void snapshotsWhileRecordingAreWrittenToTheDataFolder() throws Exception {
        CppCenter.set_data_path(folder.getRoot().getAbsolutePath());
        CppCenter.snapshot();
        CppCenter.start_profile();
        CppCenter.snapshot();
        // fresh native memory, touched page by page, is resident at the next snapshot
        ByteBuffer held = ByteBuffer.allocateDirect(64 << 20);
        for (int i = 0; i < held.capacity(); i += 4096) {
            held.put(i, (byte) 1);
        }
        CppCenter.snapshot();
        CppCenter.stop_profile();
        CppCenter.snapshot();
        CppCenter.dump_cpp_file("profile.txt");

        List<String> lines = Files.readAllLines(folder.getRoot().toPath().resolve("profile.txt"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("snapshot 1: size \\d+ kB, resident \\d+ kB"));
        long first = Long.parseLong(lines.get(0).replaceAll(".*resident (\\d+) kB", "$1"));
        long second = Long.parseLong(lines.get(1).replaceAll(".*resident (\\d+) kB", "$1"));
        assertTrue(second - first >= 60 * 1024);
        assertEquals(1, held.get(0));
    }
}
