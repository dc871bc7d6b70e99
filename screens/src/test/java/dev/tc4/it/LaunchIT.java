/*
 * Tests launch targets other than a windowed client, and the updater replacing its own jar. Each
 * test runs a Game against a Server and asserts on printed text, the exit code and the sorted jar
 * names in mods. Whether the window ran is judged by the startup window log. forgeserver is
 * expected to update without a window, forgeclient with POJAV_NATIVEDIR set to update headless,
 * and forgeuserdev to skip updates.
 */
package dev.tc4.it;

import static dev.tc4.it.Harness.JSON;
import static dev.tc4.it.Harness.mod;
import static dev.tc4.it.Harness.sha256;
import static dev.tc4.it.Harness.Server.row;
import static dev.tc4.it.WindowIT.jars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tc4.it.Harness.Game;
import dev.tc4.it.Harness.Server;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Server, Android and other launch targets, and the self-update. */
class LaunchIT {
    @Test
    void dedicatedServerWarnsOnAFailedUpdateAndStopsOnAFailedInstall() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            Files.write(game.mods.resolve("alpha-1.0.0.jar"), mod("alpha", "1.0.0"));
            var alpha = server.release("alpha", "1.0.1", mod("alpha", "1.0.1"));
            var beta = server.release("beta", "1.0.0", mod("beta", "1.0.0"));
            // Clearing the files after publishing keeps the catalog entries but makes every
            // download answer 404, so both alpha's update and beta's install fail.
            server.files.clear();
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha, null), row("beta", beta, null)), Map.of());
            // alpha is only an update, so its failure is printed, the server still starts with
            // exit 0, and no window log is written.
            game.start("forgeserver", server).await("alpha: ").await("server started");
            assertEquals(0, game.exit());
            assertFalse(Files.exists(game.dir.resolve(".thaumcraftupdater/startup-window.log")));
            // Asking for beta through installOnce makes its failure a required startup download,
            // so the launch is expected to stop, exiting non-zero, before the server starts.
            game.write("config/thaumcraftupdater.toml", "installOnce = [\"beta\"]\n");
            game.start("forgeserver", server).await("Required startup download failed: beta");
            assertNotEquals(0, game.exit());
            assertFalse(game.output().contains("server started"));
        }
    }

    @Test
    void androidLauncherUpdatesHeadlessAndAppliesTheSelfUpdateAtExit() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            Files.write(game.mods.resolve("alpha-1.0.0.jar"), mod("alpha", "1.0.0"));
            server.catalog("/latest.json", "default", List.of(
                    row("alpha", server.release("alpha", "1.0.1", mod("alpha", "1.0.1")), null),
                    row("thaumcraftupdater", server.release("thaumcraftupdater", "1.0.1", mod("thaumcraftupdater", "1.0.1")), null)), Map.of());
            // With POJAV_NATIVEDIR set, both updates are expected to be reported without a window,
            // yet the updater's own jar stays at 1.0.0 while the game runs.
            game.start("forgeclient", server, "POJAV_NATIVEDIR", "/data/lib").await("2 updated").await("screen TitleScreen");
            assertEquals(List.of("alpha-1.0.1.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
            game.type("quit");
            assertEquals(0, game.exit());
            // Only after quit is the updater jar replaced by 1.0.1.
            assertEquals(List.of("alpha-1.0.1.jar", "thaumcraftupdater-1.0.1.jar"), jars(game));
            assertFalse(Files.exists(game.dir.resolve(".thaumcraftupdater/startup-window.log")));
        }
    }

    @Test
    void otherLaunchTargetsSkipUpdates() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // forgeuserdev is expected to skip before a config file is even written.
            game.start("forgeuserdev", server).await("Skipping updates for development/non-production launch target: forgeuserdev");
            assertEquals(0, game.exit());
            assertFalse(Files.exists(game.dir.resolve("config/thaumcraftupdater.toml")));
        }
    }

    @Test
    void aNewerUpdaterIsStagedAndTheHelperReplacesEveryOldCopyAfterExit() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // A second copy of the updater jar under another name; after exit, both copies are
            // expected to be gone, leaving one 1.0.1 jar.
            Files.copy(game.mods.resolve("thaumcraftupdater-1.0.0.jar"), game.mods.resolve("thaumcraftupdater-copy.jar"));
            server.catalog("/latest.json", "default", List.of(row("thaumcraftupdater",
                    server.release("thaumcraftupdater", "1.0.1", mod("thaumcraftupdater", "1.0.1")), null)), Map.of());
            game.start("forgeserver", server).await("Self-update staged");
            assertEquals(0, game.exit());
            // The replacement happens after the game exits, so the test polls up to 300 times at
            // 100 ms, 30 seconds in all, before asserting.
            for (int i = 0; i < 300 && !jars(game).equals(List.of("thaumcraftupdater-1.0.1.jar")); i++) Thread.sleep(100);
            assertEquals(List.of("thaumcraftupdater-1.0.1.jar"), jars(game));
        }
    }

    @Test
    void anInterruptedUpdateIsRolledBackAtTheNextStartOrBlocksIt() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // A commit killed after moving alpha 1.0.0 aside and alpha 1.0.1 in.
            byte[] old = mod("alpha", "1.0.0"), updated = mod("alpha", "1.0.1");
            // A batch folder named killed holds the moved-aside original as 0.0.old while mods
            // holds the new jar, which is the halfway state the comment above describes.
            var batch = Files.createDirectories(game.dir.resolve(".thaumcraftupdater/transactions/killed"));
            Files.write(batch.resolve("0.0.old"), old);
            Files.write(game.mods.resolve("alpha-1.0.1.jar"), updated);
            // The journal names the new file with its hash and the original with its hash, which
            // the next start is expected to use to put alpha-1.0.0.jar back.
            String journal = JSON.toJson(Map.of("batch", "killed", "entries", List.of(Map.of("filename", "alpha-1.0.1.jar",
                    "newHash", sha256(updated), "originals", List.of(Map.of("filename", "alpha-1.0.0.jar", "hash", sha256(old)))))));
            game.write(".thaumcraftupdater/active.json", journal);
            // An empty catalog offers nothing, so the jar list afterwards shows only the rollback.
            server.catalog("/latest.json", "default", List.of(), Map.of());
            game.start("forgeserver", server).await("server started");
            assertEquals(0, game.exit());
            assertEquals(List.of("alpha-1.0.0.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
            assertFalse(Files.exists(game.dir.resolve(".thaumcraftupdater/active.json")));
            // Neither the new file nor the original can be found: the evidence stays and the start stops.
            game.write(".thaumcraftupdater/active.json", journal);
            game.start("forgeserver", server).await("Could not undo an update");
            assertNotEquals(0, game.exit());
            assertTrue(Files.exists(game.dir.resolve(".thaumcraftupdater/active.json")));
        }
    }

    @Test
    void anotherRunningGameHoldingTheLockSkipsUpdates() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            Files.createDirectories(game.dir.resolve(".thaumcraftupdater"));
            // The test holds an OS file lock on updater.lock for the whole run; the game is
            // expected to report it, skip updates and still start.
            try (var lock = FileChannel.open(game.dir.resolve(".thaumcraftupdater/updater.lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE); var held = lock.lock()) {
                game.start("forgeserver", server).await("Another running game holds the updater lock").await("server started");
                assertEquals(0, game.exit());
            }
        }
    }
}
