package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Replaces old jars in the mods folder by staged new ones all at once. A journal written before the
 * first move lets the next start roll back a commit cut off at any point. Part of the self-update
 * helper jar, so it uses no project class beside FilesSupport and Version.
 */
public final class UpdateTransaction {
    private static final Gson JSON = new Gson();
    private final Path mods, transactions, journal;

    public UpdateTransaction(Path game) {
        mods = game.resolve("mods");
        transactions = game.resolve(".thaumcraftupdater/transactions");
        journal = game.resolve(".thaumcraftupdater/active.json");
    }

    /** A file in the mods folder and its SHA-256. */
    public record Original(String filename, String hash) { }
    /** One replacement; no originals means a fresh install. */
    public record Entry(List<Original> originals, String filename, String newHash) { }
    /** The journal: the batch's folder name and its entries in order. */
    private record Journal(String batch, List<Entry> entries) { }

    /** The mods folder may be inconsistent; the game must not start. */
    public static final class StartupBlocked extends IOException {
        public StartupBlocked(String message, Throwable cause) { super(message, cause); }
    }

    public Path newBatch() throws IOException {
        Files.createDirectories(transactions);
        return Files.createDirectory(transactions.resolve(UUID.randomUUID().toString()));
    }

    public static Path staged(Path batch, int index) { return batch.resolve(index + ".jar"); }

    /** Where original j of entry i waits while the commit runs. */
    static Path aside(Path batch, int index, int original) { return batch.resolve(index + "." + original + ".old"); }

    public void discardStaged(Path batch, int count, Consumer<String> log) {
        for (int i = 0; i < count; i++) delete(staged(batch, i), log);
        delete(batch, log);
    }

    private static void delete(Path file, Consumer<String> log) {
        try { Files.deleteIfExists(file); }
        catch (IOException error) { log.accept("Could not delete " + file + ": " + error); }
    }

    public void commit(Path batch, List<Entry> entries) throws IOException {
        // Recovery reads the batch back by name, so it must be a batch of this game.
        if (!transactions.resolve(batch.getFileName().toString()).equals(batch)) throw new IOException("Foreign batch: " + batch);
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) throw new IOException("An interrupted update must be recovered first");
        // Everything is checked before the journal is written, so a refusal changes nothing.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            FilesSupport.filename(entry.filename());
            FilesSupport.regularFile(staged(batch, i));
            if (!FilesSupport.sha256(staged(batch, i)).equals(entry.newHash())) throw new IOException("Staged checksum mismatch: " + entry.filename());
            for (Original old : entry.originals()) {
                Path file = mod(old.filename());
                FilesSupport.regularFile(file);
                if (!FilesSupport.sha256(file).equals(old.hash())) throw new IOException("Original changed: " + old.filename());
            }
            // The new file may take only the name of one of its own originals; case is ignored
            // because some file systems ignore it.
            if (Files.exists(mod(entry.filename()), LinkOption.NOFOLLOW_LINKS)
                    && entry.originals().stream().noneMatch(old -> old.filename().equalsIgnoreCase(entry.filename())))
                throw new IOException("A file not being replaced is named " + entry.filename());
        }
        FilesSupport.writeAtomic(journal, JSON.toJson(new Journal(batch.getFileName().toString(), entries)).getBytes(StandardCharsets.UTF_8));
        try {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                for (int j = 0; j < entry.originals().size(); j++) move(mod(entry.originals().get(j).filename()), aside(batch, i, j));
                move(staged(batch, i), mod(entry.filename()));
            }
            // Removing the journal completes the commit.
            Files.delete(journal);
        } catch (IOException | RuntimeException error) {
            rollback(batch, entries);
            try { Files.delete(journal); }
            catch (IOException stuck) { throw new StartupBlocked("Update undone, but its journal stays: " + journal, stuck); }
            throw new IOException("Update failed, mods folder unchanged: " + error.getMessage(), error);
        }
        // The replaced originals go with the batch; what cannot be deleted is harmless.
        for (int i = 0; i < entries.size(); i++)
            for (int j = 0; j < entries.get(i).originals().size(); j++) delete(aside(batch, i, j), ignored -> { });
        discardStaged(batch, entries.size(), ignored -> { });
    }

    public void recover() throws IOException {
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
        Path batch;
        int count;
        try {
            FilesSupport.regularFile(journal);
            Journal active;
            try (InputStream in = Files.newInputStream(journal)) {
                active = JSON.fromJson(new String(FilesSupport.readBounded(in, 1 << 20), StandardCharsets.UTF_8), Journal.class);
            }
            batch = transactions.resolve(FilesSupport.localFilename(active.batch()));
            count = active.entries().size();
            rollback(batch, active.entries());
            Files.delete(journal);
        } catch (StartupBlocked blocked) {
            throw blocked;
        } catch (IOException | RuntimeException error) {
            throw new StartupBlocked("Cannot recover the interrupted update in " + journal, error);
        }
        // The new files went back to the batch; nobody will commit them now.
        discardStaged(batch, count, ignored -> { });
    }

    /**
     * Puts back what a commit of these entries moved. It judges by where the files are, so it works
     * after a kill at any point and can be repeated: a staged file that is gone was moved in and must
     * still be the new file; an original is either aside in the batch or still in place. Entry
     * order puts an original named twice back before its second entry looks for it.
     */
    private void rollback(Path batch, List<Entry> entries) throws StartupBlocked {
        try {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                Path target = mod(entry.filename());
                if (!Files.exists(staged(batch, i), LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) || !FilesSupport.sha256(target).equals(entry.newHash()))
                        throw new IOException("New file missing or changed: " + entry.filename());
                    move(target, staged(batch, i));
                }
                for (int j = 0; j < entry.originals().size(); j++) {
                    Path file = mod(entry.originals().get(j).filename());
                    if (Files.exists(aside(batch, i, j), LinkOption.NOFOLLOW_LINKS)) move(aside(batch, i, j), file);
                    else if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Original lost: " + file);
                }
            }
        } catch (IOException | RuntimeException error) {
            throw new StartupBlocked("Could not undo an update; the mods folder may be inconsistent. Evidence kept in "
                    + journal + " and " + batch + ": " + error.getMessage(), error);
        }
    }

    private Path mod(String name) throws IOException { return mods.resolve(FilesSupport.localFilename(name)); }

    /** A rename, so a kill never leaves half a file; the check keeps it from replacing a file. */
    private static void move(Path from, Path to) throws IOException {
        if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) throw new FileAlreadyExistsException(to.toString());
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
    }
}
