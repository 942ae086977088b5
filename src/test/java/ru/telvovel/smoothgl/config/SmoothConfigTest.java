/*
 * Checks SmoothConfig.load against the file at Game.CONFIG: a missing file gives defaults and is
 * written out, a partial file overrides only the keys it holds, and an unreadable file gives
 * defaults, logs a warning and is left as it was. Each test saves the current file text and writes
 * it back in finally.
 */
package ru.telvovel.smoothgl.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.telvovel.smoothgl.Game;

class SmoothConfigTest {

    @Test
    void missingFileGivesDefaultsAndIsWritten() throws Exception {
        Game.start();
        String saved = Files.readString(Game.CONFIG);
        try {
            // Deleting the file sends load down its missing-file path.
            Files.delete(Game.CONFIG);
            SmoothConfig loaded = SmoothConfig.load();
            assertEquals(8192, loaded.l3CacheMaxEntries);
            assertTrue(Files.readString(Game.CONFIG).contains("\"l3CacheMaxEntries\": 8192"));

            // Only one key is present, so every other field must keep its default.
            Files.writeString(Game.CONFIG, "{\"maxFramesInFlight\": 3}");
            loaded = SmoothConfig.load();
            assertEquals(3, loaded.maxFramesInFlight);
            assertEquals(64.0, loaded.entityCullDistance, "keys not in the file keep their defaults");
        } finally {
            Files.writeString(Game.CONFIG, saved);
        }
    }

    @Test
    void brokenFileGivesDefaultsWithWarningAndIsKept() throws Exception {
        Game.start();
        String saved = Files.readString(Game.CONFIG);
        try {
            // Truncated JSON that Gson cannot parse.
            Files.writeString(Game.CONFIG, "{ \"maxFramesInFlight\": ");
            SmoothConfig loaded = SmoothConfig.load();
            assertEquals(2, loaded.maxFramesInFlight);
            assertTrue(Game.log().contains("[SmoothConfig] Could not read"), Game.log());
            // The broken text stays on disk rather than being replaced by the defaults.
            assertEquals("{ \"maxFramesInFlight\": ", Files.readString(Game.CONFIG));
        } finally {
            Files.writeString(Game.CONFIG, saved);
        }
    }
}
