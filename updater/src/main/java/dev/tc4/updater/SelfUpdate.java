/*
 * Stages a new updater JAR and leaves installation to a separate helper. stage() first reconciles
 * any pending plan: it drops one that is already installed, returns early when an identical plan's
 * staged JAR still matches, and otherwise refuses. It then checks each installed original by hash,
 * copies the download into a fresh transaction batch, and writes the pending plan last. launch()
 * extracts the bundled helper JAR to a hash-named file and starts it against this process.
 * finishAtAndroidExit() applies the plan in-process instead. Both log failures and keep the plan.
 */
package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.Consumer;

/** Stages the updater's own JAR behind a helper that replaces all old copies after exit. */
public final class SelfUpdate {
    public static void stage(Path game, String version, UpdateTransaction.Entry entry, Path downloaded)
            throws IOException {
        if (Files.exists(SelfUpdateHelper.pending(game), LinkOption.NOFOLLOW_LINKS)) {
            SelfUpdateHelper.Plan previous = SelfUpdateHelper.read(game);
            if (SelfUpdateHelper.installed(game, previous)) {
                Files.delete(SelfUpdateHelper.pending(game));
            } else if (previous.entry().equals(entry)
                    && Version.parse(previous.version()).equals(Version.parse(version))) {
                // Same entry and an equal parsed version: the earlier batch's slot-0 JAR is reused
                // when its hash still matches, so repeating the call does nothing.
                Path staged = UpdateTransaction.staged(game.resolve(".thaumcraftupdater/transactions")
                        .resolve(previous.batch()), 0);
                if (Files.isRegularFile(staged, LinkOption.NOFOLLOW_LINKS)
                        && FilesSupport.sha256(staged).equals(entry.newHash())) {
                    return;
                }
                // A staged file with wrong content, or an active transaction, may be needed for
                // recovery, so the call fails and keeps both; only when neither exists is the
                // stale plan dropped.
                if (Files.exists(staged, LinkOption.NOFOLLOW_LINKS)
                        || Files.exists(game.resolve(".thaumcraftupdater/active.json"))) {
                    throw new IOException("Pending self-update requires recovery; evidence retained");
                }
                Files.delete(SelfUpdateHelper.pending(game));
            } else {
                throw new IOException("A different self-update is already pending; finish or resolve it first");
            }
        }
        // Every recorded original under mods must still be a regular file with its recorded hash,
        // or nothing is staged.
        for (UpdateTransaction.Original old : entry.originals()) {
            Path original = game.resolve("mods").resolve(FilesSupport.localFilename(old.filename()));
            FilesSupport.regularFile(original);
            if (!FilesSupport.sha256(original).equals(old.hash()))
                throw new IOException("Self-update original changed: " + old.filename());
        }
        UpdateTransaction transaction = new UpdateTransaction(game);
        Path batch = transaction.newBatch();
        try {
            Files.copy(downloaded, UpdateTransaction.staged(batch, 0));
            // The staged copy itself is rehashed, so the file the plan points to is what gets
            // checked against newHash.
            if (!FilesSupport.sha256(UpdateTransaction.staged(batch, 0)).equals(entry.newHash())) {
                throw new IOException("Self-update staged checksum mismatch");
            }
            SelfUpdateHelper.Plan plan = new SelfUpdateHelper.Plan(
                    batch.getFileName().toString(), version, entry);
            // The plan is written only after the staged JAR passes the hash check.
            FilesSupport.writeAtomic(SelfUpdateHelper.pending(game),
                    SelfUpdateHelper.JSON.toJson(plan).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException error) {
            // Discards the batch's one staged slot, drops its messages, and rethrows the original
            // error.
            transaction.discardStaged(batch, 1, ignored -> { });
            throw error;
        }
    }

    public static void finishAtAndroidExit(Path game, Consumer<String> log) {
        // With no plan this does nothing, and errors are logged rather than thrown so exit
        // continues.
        if (!Files.exists(SelfUpdateHelper.pending(game), LinkOption.NOFOLLOW_LINKS)) return;
        try {
            SelfUpdateHelper.apply(game);
        } catch (IOException | RuntimeException error) {
            log.accept("Could not complete self-update at Android exit; pending update retained: "
                    + error.getMessage());
        }
    }

    public static void launch(Path game, Consumer<String> log) {
        if (!Files.exists(SelfUpdateHelper.pending(game), LinkOption.NOFOLLOW_LINKS)) return;
        try {
            // Reading the plan first checks it before any helper is written or started.
            SelfUpdateHelper.read(game);
            byte[] helper;
            try (InputStream in = SelfUpdate.class.getResourceAsStream(
                    "/META-INF/thaumcraftupdater/self-update-helper.jar")) {
                if (in == null) throw new IOException("Missing self-update helper");
                // The helper is capped at 4096 << 10 = 4,194,304 bytes.
                helper = FilesSupport.readBounded(in, 4096 << 10);
            }
            Path helperDirectory = game.resolve(".thaumcraftupdater/helper");
            if (Files.isSymbolicLink(helperDirectory)) throw new IOException("Unsafe helper directory");
            Files.createDirectories(helperDirectory);
            String helperHash = FilesSupport.sha256(helper);
            // Naming by content hash reuses an unchanged helper across launches, while a different
            // bundled helper gets a new file instead of overwriting the old one.
            Path helperJar = helperDirectory.resolve(helperHash + ".jar");
            if (!Files.exists(helperJar, LinkOption.NOFOLLOW_LINKS)) {
                FilesSupport.writeAtomic(helperJar, helper);
            }
            FilesSupport.regularFile(helperJar);
            // An existing file with that name is rehashed, so altered content is refused rather
            // than run.
            if (!FilesSupport.sha256(helperJar).equals(helperHash)) {
                throw new IOException("Self-update helper checksum mismatch");
            }
            String executable = System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java";
            Path java = Path.of(System.getProperty("java.home"), "bin", executable);
            ProcessHandle current = ProcessHandle.current();
            // The helper gets the absolute game path, this pid and its start time in epoch
            // milliseconds, with output appended to self-update.log; when no start time is
            // available, orElseThrow sends control to the catch.
            new ProcessBuilder(java.toString(), "-jar", helperJar.toString(),
                    game.toAbsolutePath().toString(), Long.toString(current.pid()),
                    Long.toString(current.info().startInstant().orElseThrow().toEpochMilli()))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(
                            game.resolve(".thaumcraftupdater/self-update.log").toFile()))
                    .start();
            log.accept("Self-update staged; helper will replace all old updater JARs after game exit; "
                    + "next launch uses the new version");
        } catch (Exception error) {
            log.accept("Could not start self-update helper; pending update retained: "
                    + error.getMessage());
        }
    }
}
