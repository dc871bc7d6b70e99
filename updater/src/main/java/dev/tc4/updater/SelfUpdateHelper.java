package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Replaces every old updater jar by the staged new one once the game has exited. It runs alone from
 * the helper jar, so it uses only UpdateTransaction, FilesSupport, Version and Gson.
 */
public final class SelfUpdateHelper {
    static final Gson JSON = new Gson();

    /** The staged self-update: batch is the folder name under transactions/, entry 0 of that batch. */
    public record Plan(String batch, String version, UpdateTransaction.Entry entry) { }

    static Path pending(Path game) { return game.resolve(".thaumcraftupdater/self-update.json"); }

    static Plan read(Path game) throws IOException {
        FilesSupport.regularFile(pending(game));
        try (InputStream in = Files.newInputStream(pending(game))) {
            Plan plan = JSON.fromJson(new String(FilesSupport.readBounded(in, 1 << 20), StandardCharsets.UTF_8), Plan.class);
            FilesSupport.localFilename(plan.batch());
            Version.parse(plan.version());
            FilesSupport.filename(plan.entry().filename());
            hash(plan.entry().newHash());
            for (UpdateTransaction.Original old : plan.entry().originals()) {
                FilesSupport.localFilename(old.filename());
                hash(old.hash());
            }
            return plan;
        } catch (RuntimeException error) {
            // Malformed JSON, a missing field or a bad version.
            throw new IOException("Invalid self-update plan: " + error.getMessage(), error);
        }
    }

    private static void hash(String value) throws IOException {
        if (value == null || !value.matches("[a-f0-9]{64}")) throw new IOException("Invalid hash in self-update plan");
    }

    static boolean installed(Path game, Plan plan) throws IOException {
        Path mods = game.resolve("mods"), target = mods.resolve(plan.entry().filename());
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || !FilesSupport.sha256(target).equals(plan.entry().newHash())) return false;
        // An original under the new file's name (in any case where case is ignored) is the new file.
        for (UpdateTransaction.Original old : plan.entry().originals()) {
            Path file = mods.resolve(old.filename());
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS) && !Files.isSameFile(file, target)) return false;
        }
        return true;
    }

    /**
     * The commit checks the originals and the staged file, replaces all at once and discards the
     * batch; on failure it puts everything back, so the plan stays for a later try.
     */
    static void apply(Path game) throws IOException {
        Plan plan = read(game);
        if (!installed(game, plan)) new UpdateTransaction(game).commit(
                game.resolve(".thaumcraftupdater/transactions").resolve(plan.batch()), List.of(plan.entry()));
        Files.delete(pending(game));
    }

    /** Arguments: game directory, the game's pid, its start time in epoch milliseconds. */
    public static void main(String[] args) {
        try {
            Path game = Path.of(args[0]);
            long pid = Long.parseLong(args[1]), start = Long.parseLong(args[2]);
            // The game runs while a process has its pid and its start time; a later process that
            // reuses the pid starts later.
            while (ProcessHandle.of(pid).flatMap(process -> process.info().startInstant())
                    .filter(instant -> instant.toEpochMilli() == start).isPresent()) Thread.sleep(200);
            Plan plan = read(game);
            apply(game);
            System.out.println(Instant.now() + " Self-update " + plan.version() + " installed as "
                    + plan.entry().filename() + ", replacing " + plan.entry().originals().stream().map(UpdateTransaction.Original::filename).toList());
        } catch (Exception error) {
            System.out.println(Instant.now() + " Self-update failed, pending update retained: " + error);
            System.exit(1);
        }
    }
}
