/*
 * Checks that both ways of finishing a staged self-update, at Android exit and through the
 * helper's main, leave only the new updater jar and the unrelated jar in mods, and remove the
 * pending path. Each test stages the same update first and then runs one finisher.
 */
package dev.tc4.updater;

import dev.tc4.updater.UpdateTransaction.Entry;
import dev.tc4.updater.UpdateTransaction.Original;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SelfUpdateHelperTest {
    @TempDir Path game;

    static String hash(String text) { return FilesSupport.sha256(text.getBytes()); }

    /** Stages updater 1.1 over two copies of 1.0. */
    void stage() throws IOException {
        Files.createDirectories(game.resolve("mods"));
        // Both old copies hold the same text, so one hash fits both originals; other.jar is in no
        // entry and must survive the update untouched.
        for (String name : List.of("updater-1.0.jar", "updater-1.0 (1).jar", "other.jar")) Files.writeString(game.resolve("mods").resolve(name), "1.0");
        Path download = Files.writeString(game.resolve("download.jar"), "1.1");
        SelfUpdate.stage(game, "1.1", new Entry(List.of(new Original("updater-1.0.jar", hash("1.0")),
                new Original("updater-1.0 (1).jar", hash("1.0"))), "updater-1.1.jar", hash("1.1")), download);
    }

    void assertReplaced() throws IOException {
        try (var files = Files.list(game.resolve("mods"))) {
            assertEquals(Set.of("other.jar", "updater-1.1.jar"), files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertFalse(Files.exists(SelfUpdateHelper.pending(game)));
    }

    @Test void androidExitReplacesEveryOldCopy() throws IOException {
        stage();
        // Any message handed to this callback fails the test, so the finish must complete without
        // reporting anything.
        SelfUpdate.finishAtAndroidExit(game, message -> fail(message));
        assertReplaced();
    }

    /** This process's pid with another start time stands for a process that reused the pid. */
    @Test void helperDoesNotWaitForPidReuse() throws IOException {
        stage();
        // The helper runs on the test's own thread, so if it waited for this still-running process
        // the test would never reach its assertions.
        SelfUpdateHelper.main(new String[] {game.toString(), Long.toString(ProcessHandle.current().pid()), "0"});
        assertReplaced();
    }
}
