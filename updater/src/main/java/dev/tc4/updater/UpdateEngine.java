package dev.tc4.updater;

import dev.tc4.download.DownloadPreferences;
import dev.tc4.download.DownloadQueue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * One update run before the game loads: reads the config and the release catalog, queues the due
 * updates and installs, lets the window (or nothing, headless) settle the queue, and commits the
 * downloaded jars at once.
 */
public final class UpdateEngine {
    /** Ids never managed, whatever the server lists. */
    public static final Set<String> EXCLUDED = Set.of("minecraft", "forge");
    /** The updater's own mod id; its jar carries it only in the embedded screens mod. */
    static final String SELF = "thaumcraftupdater";

    public record Context(String minecraft, String forge, String side) { }
    public record Result(String message) { }

    /** Shows the queue to the player and runs the commit once the queue is settled. */
    public interface Window {
        void show(DownloadQueue queue, Commit commit) throws IOException;

        /** Whether asked updates can be offered; without a prompt only approvals apply them. */
        default boolean canPrompt() { return true; }
    }

    public interface Commit { void run() throws IOException; }

    /** Holds the updater lock until the game exits. */
    public static final class Session {
        private final FileChannel lock;
        private final Result result;
        private final boolean selfUpdate;

        private Session(FileChannel lock, Result result, boolean selfUpdate) {
            this.lock = lock; this.result = result; this.selfUpdate = selfUpdate;
        }

        public Result result() { return result; }
        public boolean allowSelfUpdate() { return selfUpdate; }
        public void close() throws IOException { if (lock != null) lock.close(); }
    }

    /** One queued release: its installed copies (none for an install) with their hashes. */
    private record Planned(String id, String name, ReleaseApi.Release release, String current,
                           List<UpdateTransaction.Original> originals) { }

    private final ReleaseApi api;
    private final Consumer<String> log;
    private final Window window;

    public UpdateEngine(ReleaseApi api, Consumer<String> log, Window window) {
        this.api = api; this.log = log; this.window = window;
    }

    public static boolean validModid(String id) {
        return id != null && id.matches("[a-z][a-z0-9_]{1,63}");
    }

    /**
     * The jar must declare the release's mod id, itself or embedded, at the release's version, and
     * each additional mod at its version.
     */
    static void requireCandidate(ModMetadata metadata, ReleaseApi.Release release) throws IOException {
        Map<String, String> declared = new HashMap<>(metadata.embeddedMods());
        declared.putAll(metadata.mods());
        boolean matches = sameVersion(declared.get(release.modid()), release.version(), !release.thirdParty());
        for (var other : release.additionalMods().entrySet())
            matches &= sameVersion(declared.get(other.getKey()), other.getValue(), false);
        if (!matches) throw new IOException(metadata.file().getFileName() + " is not " + release.modid() + " " + release.version());
    }

    /** Series versions compare as Version, so 1.2 equals 1.2.0; third-party versions as given. */
    private static boolean sameVersion(String declared, String expected, boolean series) {
        if (declared == null || !series) return expected.equals(declared);
        try {
            return Version.parse(declared).equals(Version.parse(expected));
        } catch (IllegalArgumentException notARelease) {
            return false;
        }
    }

    /**
     * Recovery and commits that leave the mods folder in doubt, and failures of the queue, stop the
     * launch; an invalid config or an unreachable catalog only ends the run with its reason.
     */
    public Session start(Path game, Context context) {
        FileChannel lock = null;
        try {
            lock = FileChannel.open(Files.createDirectories(game.resolve(".thaumcraftupdater")).resolve("updater.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            if (lock.tryLock() == null) {
                lock.close();
                return new Session(null, new Result("Another running game holds the updater lock; updates skipped"), false);
            }
            new UpdateTransaction(game).recover();
            log.accept("Checking updates for Minecraft " + context.minecraft() + " / Forge " + context.forge() + " (" + context.side() + ")");
            return new Session(lock, new Result(run(game)), true);
        } catch (IOException | RuntimeException failure) {
            try { if (lock != null) lock.close(); } catch (IOException ignored) { }
            if (failure instanceof RuntimeException unchecked) throw unchecked;
            throw new UncheckedIOException("Updater stopped the launch: " + failure.getMessage(), (IOException) failure);
        }
    }

    private String run(Path game) throws IOException {
        UpdaterConfig config;
        ReviewStore review;
        Path mods = game.resolve("mods"), downloads;
        List<Planned> plan = new ArrayList<>();
        List<Path> approvedFiles = new ArrayList<>();
        Set<String> approved = new HashSet<>(), present = new HashSet<>();
        try {
            config = UpdaterConfig.forLaunch(game);
            Path state = UpdaterConfig.stateDirectory(game, config.baseline());
            var full = api.snapshot(config.baseline(), config.testingUpdates() != UpdateMode.NO);
            var catalog = full.forScope(config.thirdPartyOnly());
            Map<String, ReleaseApi.Channels> releases = new HashMap<>(), community = Map.of();
            try {
                // Every managed id is covered by the series catalog, whatever the scope leaves of it.
                community = api.communityStable(full.managed());
            } catch (IOException e) {
                log.accept("Community catalog unavailable: " + e.getMessage());
            }
            releases.putAll(community);
            releases.putAll(catalog.releases());
            var managed = new HashSet<>(catalog.managed());
            managed.addAll(community.keySet());
            var jars = ModMetadata.scanDirectory(Files.createDirectories(mods), managed, state.resolve("metadata-cache.json"));
            jars.forEach(jar -> { present.addAll(jar.mods().keySet()); present.addAll(jar.embeddedMods().keySet()); });
            review = new ReviewStore(game, config.baseline(), !config.thirdPartyOnly());
            downloads = Files.createDirectories(state.resolve("downloads"));
            boolean prompt = window != null && window.canPrompt();
            for (String id : new TreeSet<>(releases.keySet())) {
                var channels = releases.get(id);
                var copies = jars.stream().filter(jar -> jar.mods().containsKey(id)
                        || id.equals(SELF) && jar.embeddedMods().containsKey(id)).toList();
                if (copies.isEmpty()) {
                    // Only requested ids are installed, and never from the community catalog.
                    boolean requested = config.installOnce().contains(id)
                            || config.installAll() && catalog.seriesIds().contains(id);
                    var release = channels.stable() != null ? channels.stable() : channels.testing();
                    if (requested && !community.containsKey(id) && release != null)
                        plan.add(new Planned(id, channels.name(), release, null, List.of()));
                    continue;
                }
                var first = copies.get(0);
                String current = first.mods().getOrDefault(id, first.embeddedMods().get(id));
                List<ReleaseApi.Release> offers;
                try {
                    offers = offers(current, channels, config, review);
                } catch (IllegalArgumentException notARelease) {
                    log.accept("Skipping " + id + ": installed version " + current + " is not a release version");
                    continue;
                }
                if (offers.isEmpty()) continue;
                var originals = new ArrayList<UpdateTransaction.Original>();
                for (var copy : copies)
                    originals.add(new UpdateTransaction.Original(copy.file().getFileName().toString(), FilesSupport.sha256(copy.file())));
                for (var offer : offers) {
                    var mode = offer.thirdParty() ? config.stableUpdates()
                            : config.mode(Version.parse(current), Version.parse(offer.version()));
                    if (mode == UpdateMode.ASK && !prompt) {
                        // Nothing can ask the player, so only an approval of this very update applies it;
                        // without one, the next older release is offered.
                        var approval = review.approvals().stream().filter(value -> value.modid().equals(id)
                                && value.original().equals(originals.get(0).filename())
                                && value.oldHash().equals(originals.get(0).hash())
                                && value.release().version().equals(offer.version())
                                && value.release().sha256().equals(offer.sha256())).findFirst().orElse(null);
                        if (approval == null) {
                            log.accept(id + " " + offer.version() + " waits for approval");
                            continue;
                        }
                        approved.add(id);
                        Path staged = review.staged(approval);
                        if (Files.isRegularFile(staged, LinkOption.NOFOLLOW_LINKS) && FilesSupport.sha256(staged).equals(offer.sha256()))
                            approvedFiles.add(staged);
                    }
                    plan.add(new Planned(id, channels.name(), offer, current, List.copyOf(originals)));
                    break;
                }
            }
        } catch (IOException | RuntimeException failure) {
            return "Updates skipped: " + failure.getMessage();
        }
        var deferred = config.installOnce().stream().filter(id -> !id.equals("*") && !present.contains(id)).toList();
        if (plan.isEmpty()) {
            finishRequests(game, config, deferred);
            return "Everything is up to date";
        }
        boolean chinese = DownloadPreferences.chinese(game);
        var tasks = plan.stream().map(planned -> new ModDownload(api, planned.release(), planned.name(), planned.current(),
                downloads, mods, chinese)).toList();
        var queue = new DownloadQueue(tasks);
        String[] message = {"Nothing was committed"};
        Commit commit = () -> message[0] = commit(game, config, review, plan, tasks, queue, approved, deferred);
        try {
            // An approved file staged earlier is offered like a dropped one, before any download starts.
            approvedFiles.forEach(file -> queue.action("drop", file.toString()));
            if (window == null) {
                queue.runWithoutWindow();
                commit.run();
            } else {
                window.show(queue, commit);
            }
        } finally {
            queue.close();
            queue.awaitWorkers();
        }
        return message[0];
    }

    /**
     * The releases above the installed one that are neither ignored nor refused by the config,
     * newest first. Third-party releases have only a stable channel and free-text versions.
     */
    private static List<ReleaseApi.Release> offers(String current, ReleaseApi.Channels channels, UpdaterConfig config,
                                                   ReviewStore review) {
        var stable = channels.stable();
        if (stable != null && stable.thirdParty())
            return !stable.version().equals(current) && config.stableUpdates() != UpdateMode.NO ? List.of(stable) : List.of();
        var installed = Version.parse(current);
        return Stream.of(stable, channels.testing()).filter(Objects::nonNull)
                .filter(release -> Version.parse(release.version()).compareTo(installed) > 0
                        && !review.ignored(release.modid(), release.version())
                        && config.mode(installed, Version.parse(release.version())) != UpdateMode.NO)
                .sorted(Comparator.comparing((ReleaseApi.Release release) -> Version.parse(release.version())).reversed())
                .toList();
    }

    /**
     * Commits every task with a staged file at once; the updater's own jar is staged for the
     * helper that replaces it after exit.
     */
    private String commit(Path game, UpdaterConfig config, ReviewStore review, List<Planned> plan,
                          List<ModDownload> tasks, DownloadQueue queue, Set<String> approved,
                          List<String> deferred) throws IOException {
        var entries = new ArrayList<UpdateTransaction.Entry>();
        var files = new ArrayList<Path>();
        Set<String> done = new LinkedHashSet<>();
        int installed = 0;
        for (int i = 0; i < tasks.size(); i++) {
            var task = tasks.get(i);
            var planned = plan.get(i);
            if (task.staged() == null || queue.skipped(planned.id())) continue;
            var originals = new ArrayList<>(planned.originals());
            if (task.inMods() != null && originals.stream().noneMatch(old -> old.filename().equals(task.inMods().getFileName().toString())))
                originals.add(new UpdateTransaction.Original(task.inMods().getFileName().toString(), FilesSupport.sha256(task.inMods())));
            var entry = new UpdateTransaction.Entry(originals, planned.release().filename(), task.verifiedRelease().sha256());
            if (planned.id().equals(SELF)) {
                SelfUpdate.stage(game, planned.release().version(), entry, task.staged());
            } else {
                entries.add(entry);
                files.add(task.staged());
            }
            done.add(planned.id());
            if (planned.current() == null) installed++;
        }
        if (!entries.isEmpty()) {
            var transaction = new UpdateTransaction(game);
            Path batch = transaction.newBatch();
            try {
                for (int i = 0; i < files.size(); i++) Files.copy(files.get(i), UpdateTransaction.staged(batch, i));
                transaction.commit(batch, entries);
            } catch (UpdateTransaction.StartupBlocked blocked) {
                throw blocked;
            } catch (IOException | RuntimeException failure) {
                transaction.discardStaged(batch, files.size(), log);
                throw failure;
            }
            for (Path file : files) Files.deleteIfExists(file);
        }
        finishRequests(game, config, deferred.stream().filter(id -> !done.contains(id)).toList());
        var applied = approved.stream().filter(done::contains).toList();
        if (!applied.isEmpty()) review.remove(applied);
        return (done.size() - installed) + " updated, " + installed + " installed, " + (tasks.size() - done.size()) + " skipped";
    }

    /** Clears the pending requests, then puts back the requested ids that are still missing. */
    private static void finishRequests(Path game, UpdaterConfig config, List<String> missing) throws IOException {
        config.finishRequests(game);
        config.restoreRequests(game, missing);
    }
}
