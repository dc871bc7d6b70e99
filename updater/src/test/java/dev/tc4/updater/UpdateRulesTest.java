package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import dev.tc4.download.DownloadQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the update jobs rest on: modes, file names, bounded reads, candidate checks and the headless queue. */
class UpdateRulesTest {
    @TempDir Path dir;

    @Test
    void modesParseLegacyValuesAndNoWins() throws IOException {
        assertEquals(UpdateMode.YES, UpdateMode.parse("是"));
        assertEquals(UpdateMode.ASK, UpdateMode.parse("询问"));
        assertThrows(IOException.class, () -> UpdateMode.parse(true));
        assertEquals(UpdateMode.NO, UpdateMode.combine(UpdateMode.ASK, UpdateMode.NO));
        assertEquals(UpdateMode.ASK, UpdateMode.combine(UpdateMode.YES, UpdateMode.ASK));
        var config = new UpdaterConfig(UpdateMode.NO, UpdateMode.YES, UpdateMode.ASK, List.of());
        assertEquals(UpdateMode.YES, config.mode(Version.parse("1.7.10"), Version.parse("1.7.11")));
        assertEquals(UpdateMode.NO, config.mode(Version.parse("1.7.10"), Version.parse("1.8.0")));
        assertEquals(UpdateMode.ASK, config.mode(Version.parse("1.7.10"), Version.parse("1.7.10.1")));
    }

    @Test
    void fileNamesStayInsideTheModsFolder() throws IOException {
        assertEquals("a b.jar", FilesSupport.filename("a b.jar"));
        for (String name : List.of("../a.jar", "a/b.jar", "a\\b.jar", "C:a.jar", ".jar", "a.zip", "..", ""))
            assertThrows(IOException.class, () -> FilesSupport.filename(name), name);
        assertThrows(IOException.class, () -> FilesSupport.localFilename("a\u0000.jar"));
        assertThrows(IOException.class, () -> FilesSupport.readBounded(new ByteArrayInputStream(new byte[5]), 4));
        assertArrayEquals(new byte[4], FilesSupport.readBounded(new ByteArrayInputStream(new byte[4]), 4));
        Path link = Files.createSymbolicLink(dir.resolve("link"), Files.writeString(dir.resolve("file"), "x"));
        assertThrows(IOException.class, () -> FilesSupport.regularFile(link));
    }

    @Test
    void aCandidateDeclaresTheReleaseItselfOrEmbeddedWithItsAdditionalMods() throws IOException {
        var series = new ReleaseApi.Release("thaumcraftupdater", "1.2", "t.jar", "0".repeat(64), 1, URI.create("http://x/t.jar"));
        UpdateEngine.requireCandidate(jar(Map.of(), Map.of("thaumcraftupdater", "1.2.0")), series);
        assertThrows(IOException.class, () -> UpdateEngine.requireCandidate(jar(Map.of("thaumcraftupdater", "1.2.1"), Map.of()), series));
        var thirdParty = new ReleaseApi.Release("jei", "15.2", "j.jar", "0".repeat(64), 1, URI.create("http://x/j.jar"),
                List.of(), List.of(), List.of(), true, Map.of("jeiaddon", "2"));
        UpdateEngine.requireCandidate(jar(Map.of("jei", "15.2", "jeiaddon", "2"), Map.of()), thirdParty);
        assertThrows(IOException.class, () -> UpdateEngine.requireCandidate(jar(Map.of("jei", "15.2.0", "jeiaddon", "2"), Map.of()), thirdParty));
        assertThrows(IOException.class, () -> UpdateEngine.requireCandidate(jar(Map.of("jei", "15.2"), Map.of()), thirdParty));
        assertTrue(UpdateEngine.validModid("ab_1"));
        assertFalse(UpdateEngine.validModid("a") || UpdateEngine.validModid("1ab") || UpdateEngine.validModid(null));
    }

    @Test
    void aHeadlessQueueSettledByADroppedFileReturns() throws Exception {
        var file = Files.writeString(dir.resolve("alpha.jar"), "x");
        var runner = new Thread[1];
        var applying = new CountDownLatch(1);
        var task = new DownloadQueue.Task() {
            public DownloadQueue.Item item() {
                return new DownloadQueue.Item("alpha", "Alpha", "", "mods", DownloadQueue.Kind.UPDATE, List.of());
            }
            public DownloadQueue.Prepared download(URI link, DownloadQueue.Progress progress) throws IOException {
                throw new IOException("no download expected");
            }
            public DownloadQueue.Prepared dropped(DownloadQueue.DroppedFile dropped) {
                // The row was claimed before the run starts; it completes once the run waits for it.
                return () -> {
                    applying.countDown();
                    while (runner[0].getState() != Thread.State.WAITING) Thread.onSpinWait();
                    return null;
                };
            }
        };
        try (var queue = new DownloadQueue(List.of(task))) {
            runner[0] = new Thread(() -> {
                try { queue.runWithoutWindow(); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            runner[0].setDaemon(true);
            queue.action("drop", file.toString());
            applying.await();
            runner[0].start();
            runner[0].join(10_000);
            assertFalse(runner[0].isAlive());
        }
    }

    private ModMetadata jar(Map<String, String> mods, Map<String, String> embedded) {
        return new ModMetadata(dir.resolve("candidate.jar"), mods, List.of(), embedded, false);
    }
}
