/*
 * Drives UpdateTransaction against a temporary game folder that holds old.jar and a two-entry
 * batch: one replacement and one fresh install. The tests cover a full commit and commits refused
 * by the checks that run before the journal is written. They also cover recovery from a hand-built
 * journal and mods state that mimics a kill partway through a commit, including a state that
 * cannot be undone.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import dev.tc4.updater.UpdateTransaction.Entry;
import dev.tc4.updater.UpdateTransaction.Original;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class UpdateTransactionTest {
    @TempDir Path game;
    UpdateTransaction transaction;

    static String hash(String text) { return FilesSupport.sha256(text.getBytes()); }

    /**
     * Maps each file name in mods to its text; a read failure becomes an AssertionError because
     * the stream lambda cannot throw IOException.
     */
    Map<String, String> mods() throws IOException {
        try (var files = Files.list(game.resolve("mods"))) {
            return files.collect(Collectors.toMap(f -> f.getFileName().toString(), f -> {
                try { return Files.readString(f); } catch (IOException e) { throw new AssertionError(e); }
            }));
        }
    }

    /** mods holds old.jar; the batch stages new.jar to replace it and fresh.jar to install. */
    Path stage() throws IOException {
        transaction = new UpdateTransaction(game);
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/old.jar"), "old");
        Path batch = transaction.newBatch();
        Files.writeString(UpdateTransaction.staged(batch, 0), "new");
        Files.writeString(UpdateTransaction.staged(batch, 1), "fresh");
        return batch;
    }

    /**
     * Entry order matches the staged indexes: entry 0 puts 0.jar ("new") over old.jar, and entry 1
     * has no originals, so 1.jar ("fresh") is a fresh install.
     */
    final List<Entry> entries = List.of(new Entry(List.of(new Original("old.jar", hash("old"))), "new.jar", hash("new")),
            new Entry(List.of(), "fresh.jar", hash("fresh")));

    @Test void commitReplacesOldJarsAtOnce() throws IOException {
        Path batch = stage();
        transaction.commit(batch, entries);
        assertEquals(Map.of("new.jar", "new", "fresh.jar", "fresh"), mods());
        // Commit deletes the set-aside originals, and then discardStaged removes the batch folder,
        // which is empty by then because every staged jar was moved in.
        assertFalse(Files.exists(batch));
        assertFalse(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }

    @Test void changedOriginalOrForeignTargetChangesNothing() throws IOException {
        Path batch = stage();
        Files.writeString(game.resolve("mods/fresh.jar"), "foreign");
        // fresh.jar exists but is not an original of entry 1, so the check before the journal
        // refuses the commit and nothing is moved.
        assertThrows(IOException.class, () -> transaction.commit(batch, entries));
        assertEquals(Map.of("old.jar", "old", "fresh.jar", "foreign"), mods());
        Files.delete(game.resolve("mods/fresh.jar"));
        Files.writeString(game.resolve("mods/old.jar"), "edited");
        // The first refusal wrote no journal, so a second commit may run; old.jar's hash no longer
        // matches its Original, so this one is refused too.
        assertThrows(IOException.class, () -> transaction.commit(batch, entries));
        assertEquals(Map.of("old.jar", "edited"), mods());
    }

    /** The state a commit killed after its first entry leaves. */
    Path killed() throws IOException {
        Path batch = stage();
        // The map keys match the Journal record's components, so recover reads this back as if
        // commit had written it.
        Files.writeString(game.resolve(".thaumcraftupdater/active.json"),
                new Gson().toJson(Map.of("batch", batch.getFileName().toString(), "entries", entries)));
        // These are the two moves of entry 0, in commit's order; entry 1's 1.jar stays staged.
        Files.move(game.resolve("mods/old.jar"), UpdateTransaction.aside(batch, 0, 0));
        Files.move(UpdateTransaction.staged(batch, 0), game.resolve("mods/new.jar"));
        return batch;
    }

    @Test void recoveryRollsBackKilledCommit() throws IOException {
        killed();
        // Rollback finds 0.jar gone, checks new.jar against hash("new") and moves it back, then
        // returns 0.0.old to old.jar; entry 1 is left as it is.
        transaction.recover();
        assertEquals(Map.of("old.jar", "old"), mods());
        assertFalse(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }

    @Test void impossibleRollbackBlocksStartAndKeepsJournal() throws IOException {
        // With the aside copy gone and old.jar not in place, rollback throws before recover
        // deletes the journal, so the journal stays as evidence.
        Files.delete(UpdateTransaction.aside(killed(), 0, 0));
        assertThrows(UpdateTransaction.StartupBlocked.class, transaction::recover);
        assertTrue(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }
}
