/*
 * Runs a fixed list of download tasks as rows. Each row moves from queued to active, preparing and
 * done, or goes to paused, cancelled, failed or skipped, and at most three rows are active or
 * preparing at once. Nothing starts until action("shown") sets started. Every state change happens
 * under the queue's monitor, and workers compare a per-row generation counter so that results from
 * a cancelled or skipped attempt are discarded. A transfer tries each link in order, then reserve
 * and finish commit the prepared result. Dropped files are hashed on one thread and offered to
 * every unfinished row.
 */
package dev.tc4.download;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Native startup-download state machine. Items advance independently; Java owns the plan and sends
 * progress snapshots to the web queue.
 */
public final class DownloadQueue implements AutoCloseable {
    public enum Kind {
        RESOURCE,
        UPDATE,
        INSTALL,
        THIRD_PARTY_INSTALL,
        OPTIONAL,
        LOGO
    }

    public record Item(
            String id,
            String name,
            String detail,
            String directory,
            Kind kind,
            List<URI> links,
            List<ManualLink> manualLinks,
            String changelog) {
        /**
         * Convenience form with no manual links and a null changelog.
         */
        public Item(String id, String name, String detail, String directory, Kind kind, List<URI> links) {
            this(id, name, detail, directory, kind, links, List.of(), null);
        }

        /**
         * Links are deduplicated in first-seen order, so a repeated URI is tried once. Both lists
         * become unmodifiable copies, and a null list throws.
         */
        public Item {
            links = List.copyOf(new LinkedHashSet<>(links));
            manualLinks = List.copyOf(manualLinks);
        }
    }

    /** Source-specific transfer, validation, staging, and commit behavior. */
    public interface Task {
        Item item();

        /** @return a prepared installation after the downloaded bytes were verified. */
        Prepared download(URI link, Progress progress) throws IOException;

        default Prepared local() throws IOException {
            return null;
        }

        /** @return null when this item cannot be satisfied by the user-provided file. */
        default Prepared dropped(DroppedFile file) throws IOException {
            return null;
        }

        /** @return null when this item has no automatically checkable completed installation. */
        default Prepared check() throws IOException {
            return null;
        }

        /** @return further tasks belonging to this item. */
        default List<Task> followUp() {
            return List.of();
        }
    }

    public record DroppedFile(Path path, long size, String sha256, String md5) {
        static DroppedFile read(Path path) throws IOException {
            // 128 << 20 is 134217728 bytes (128 MiB). Symbolic links are rejected, and the size is
            // checked again while reading because the file may grow after this check.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 128 << 20) {
                throw new IOException("Expected a regular file of at most 128 MiB");
            }
            try (var input = Files.newInputStream(path)) {
                var sha = MessageDigest.getInstance("SHA-256");
                var md5 = MessageDigest.getInstance("MD5");
                var buffer = new byte[65536];
                var size = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    size += read;
                    if (size > 128 << 20) throw new IOException("File exceeds size limit");
                    sha.update(buffer, 0, read);
                    md5.update(buffer, 0, read);
                }
                // Both digests are lower-case hex, computed in the same single pass over the file.
                return new DroppedFile(path, size, HexFormat.of().formatHex(sha.digest()),
                        HexFormat.of().formatHex(md5.digest()));
            } catch (NoSuchAlgorithmException impossible) {
                // Every Java platform must provide SHA-256 and MD5, so this branch is not reached.
                throw new AssertionError(impossible);
            }
        }
    }

    /** A completely verified candidate; it must touch no shared state until {@link #apply()} is called. */
    public interface Prepared extends AutoCloseable {
        /** @return a warning for non-fatal degradation, otherwise null or empty. */
        String apply() throws IOException;

        @Override
        default void close() throws IOException {}
    }

    @FunctionalInterface
    public interface Progress {
        void bytes(long received, long total) throws IOException;
    }

    /**
     * Once a row is PREPARING or DONE, reserve refuses it, so only one result is ever applied per
     * row.
     */
    private enum State { QUEUED, ACTIVE, PAUSED, CANCELLED, FAILED, PREPARING, DONE, SKIPPED }

    private static final class Row {
        final Task task;
        final Item item;
        State state = State.QUEUED;
        long received;
        /**
         * -1 means the size is unknown.
         */
        long total = -1;
        /**
         * Index into item.links() of the source currently being tried, reported in snapshots.
         */
        int source;
        /**
         * Bumped by schedule, cancel, skip and dropped-file reservation; a worker holding an older
         * value must abandon its work.
         */
        int generation;
        /**
         * True while a transfer thread owns the current generation; resume uses it to choose
         * between ACTIVE and QUEUED.
         */
        boolean running;
        /**
         * Separates a real failure from a skip; issue counts any real failure.
         */
        boolean failed;
        String message = "";

        Row(Task task) {
            this.task = task;
            this.item = task.item();
        }
    }

    private static final System.Logger LOG = System.getLogger("ThaumcraftDownloads");

    private final List<Row> rows;
    /**
     * Daemon threads do not keep the JVM alive; concurrency is capped by schedule, not by this
     * pool.
     */
    private final ExecutorService transfers = Executors.newCachedThreadPool(work -> {
        var thread = new Thread(work, "Startup download");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One thread, so dropped files are handled one at a time in arrival order.
     */
    private final ExecutorService drops = Executors.newSingleThreadExecutor(work -> {
        var thread = new Thread(work, "Startup file drop");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * While above zero, schedule starts nothing and ready reports false.
     */
    private int pendingDrops;
    private String dropMessage = "";
    private final Gson json = new Gson();
    private boolean started;
    /**
     * Set by any user action or failure; snapshot reports auto only while this is false.
     */
    private boolean manual;
    private boolean closed;

    public DownloadQueue(List<? extends Task> tasks) {
        rows = tasks.stream().map(Row::new).toList();
    }

    /**
     * Failed and skipped rows count as settled, so the queue can be ready with failures. An empty
     * task list is ready once no drop is pending.
     */
    public synchronized boolean ready() {
        return pendingDrops == 0 && rows.stream()
                .allMatch(row -> row.state == State.DONE || omitted(row));
    }

    public synchronized boolean skipped(String id) {
        return rows.stream().anyMatch(row -> row.item.id().equals(id) && omitted(row));
    }

    private static boolean omitted(Row row) {
        return row.state == State.FAILED || row.state == State.SKIPPED;
    }

    /**
     * A failed or skipped row needs attention if it really failed, or if it is an install or
     * resource item that was skipped. A skipped UPDATE, OPTIONAL or LOGO row is not an issue.
     */
    private static boolean issue(Row row) {
        return omitted(row)
                && (row.failed || row.item.kind() == Kind.INSTALL
                || row.item.kind() == Kind.THIRD_PARTY_INSTALL
                || row.item.kind() == Kind.RESOURCE);
    }

    /**
     * OPTIONAL rows never require confirmation, even when they failed.
     */
    public synchronized boolean needsConfirmation() {
        return rows.stream().anyMatch(row -> issue(row) && row.item.kind() != Kind.OPTIONAL);
    }

    /**
     * Headless path: starts scheduling via "shown", then waits on the monitor until every row
     * settles; wait releases the lock so workers can progress. After that, an omitted UPDATE row
     * only logs a warning, while the first other omitted row throws.
     */
    public synchronized void runWithoutWindow() throws IOException {
        action("shown", "");
        while (!ready() && !closed) {
            try {
                wait();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Startup download interrupted");
            }
        }
        if (closed) throw new IOException("Startup download queue closed");
        for (var row : rows) {
            if (!omitted(row)) continue;
            var reason = row.item.id() + ": " + row.message;
            if (row.item.kind() == Kind.UPDATE) {
                LOG.log(System.Logger.Level.WARNING, reason);
            } else {
                throw new IOException("Required startup download failed: " + reason);
            }
        }
    }

    /**
     * Builds the JSON state for the display. auto is true only once the queue has started, no
     * manual action or failure has happened, and every row is settled.
     */
    public synchronized String snapshot() {
        var entries = new ArrayList<Map<String, Object>>();
        for (var row : rows) {
            entries.add(Map.of(
                    "item", row.item,
                    "state", row.state,
                    "received", row.received,
                    "total", row.total,
                    "issue", issue(row),
                    "source", row.source,
                    "message", row.message));
        }
        return json.toJson(Map.of(
                "rows", entries,
                "ready", ready(),
                "auto", started && !manual && ready(),
                "dropMessage", dropMessage,
                "confirm", needsConfirmation()));
    }

    /**
     * An empty id applies pause, resume, retry, cancel or skip to every row; otherwise only rows
     * with that id are affected. "shown" and "drop" work before the queue starts, other actions
     * are ignored until then, and for "drop" the id carries the file path.
     */
    public synchronized void action(String action, String id) {
        if (closed) return;
        if (action.equals("shown")) {
            if (!started) {
                started = true;
                LOG.log(System.Logger.Level.INFO, "Startup download window visible ({0} items)", rows.size());
                schedule();
            }
            return;
        }
        if (action.equals("drop")) {
            manual = true;
            pendingDrops++;
            drops.execute(() -> acceptDrop(id));
            return;
        }
        if (!started) return;
        for (var row : rows) {
            if (!id.isEmpty() && !row.item.id().equals(id)) continue;
            switch (action) {
                case "pause" -> {
                    if (row.state != State.ACTIVE && row.state != State.QUEUED) continue;
                    // A running worker notices the pause at its next progress callback and blocks
                    // there.
                    row.state = State.PAUSED;
                    manual = true;
                }
                case "resume" -> {
                    if (row.state != State.PAUSED) continue;
                    // A paused row whose worker is still alive goes back to ACTIVE so that worker
                    // continues; otherwise it is re-queued for a fresh transfer.
                    row.state = row.running ? State.ACTIVE : State.QUEUED;
                }
                case "retry" -> {
                    if (row.state != State.FAILED && row.state != State.CANCELLED && row.state != State.SKIPPED) continue;
                    manual = true;
                    row.state = State.QUEUED;
                    row.failed = false;
                    row.message = "";
                    row.received = 0;
                    row.total = -1;
                }
                case "cancel" -> {
                    if (row.state != State.ACTIVE && row.state != State.PAUSED && row.state != State.QUEUED) continue;
                    // Bumping the generation orphans the current worker: its next progress call
                    // throws, and its results are discarded.
                    row.generation++;
                    row.running = false;
                    row.state = State.CANCELLED;
                    manual = true;
                }
                case "skip" -> {
                    // A RESOURCE row can be skipped only after it failed or was cancelled, and no
                    // row can be skipped once it is preparing or done.
                    if (row.item.kind() == Kind.RESOURCE && row.state != State.FAILED && row.state != State.CANCELLED
                            || row.state == State.DONE || row.state == State.PREPARING) continue;
                    row.generation++;
                    row.running = false;
                    row.state = State.SKIPPED;
                    manual = true;
                }
            }
        }
        // Wakes workers blocked on a pause and the headless waiter, then fills any free slots.
        notifyAll();
        schedule();
    }

    /**
     * Caller must hold the monitor. Starts queued rows in list order until three are active or
     * preparing; e.g. with one active row and four queued, the first two queued rows start.
     */
    private void schedule() {
        if (closed || !started || pendingDrops > 0) return;
        var active = (int) rows.stream()
                .filter(row -> row.state == State.ACTIVE || row.state == State.PREPARING)
                .count();
        for (var row : rows) {
            if (active >= 3) return;
            if (row.state != State.QUEUED) continue;
            row.state = State.ACTIVE;
            row.running = true;
            // The new generation identifies this attempt, and the worker passes it back on every
            // call.
            var generation = ++row.generation;
            transfers.execute(() -> transfer(row, generation));
            active++;
        }
    }

    /**
     * Called before each source and from the task's byte callback. Blocks while the row stays
     * paused under the same generation, then throws if the queue closed, the generation moved on,
     * or the row is no longer ACTIVE, which aborts the task's download.
     */
    private synchronized void progress(Row row, int generation, long received, long total) throws IOException {
        while (!closed && row.generation == generation && row.state == State.PAUSED) {
            try {
                wait();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        if (closed || row.generation != generation || row.state != State.ACTIVE) {
            throw new InterruptedIOException("Cancelled");
        }
        row.received = received;
        row.total = total;
    }

    /**
     * The first link whose download returns a prepared result ends the loop, whether the commit
     * succeeds or not. If every link fails, the per-source errors ("host · reason") are joined
     * with " / " into the row's failure message.
     */
    private void transfer(Row row, int generation) {
        var errors = new ArrayList<String>();
        try {
            for (var source = 0; source < row.item.links().size(); source++) {
                var link = row.item.links().get(source);
                progress(row, generation, 0, -1);
                synchronized (this) {
                    if (row.generation != generation) return;
                    row.source = source;
                }
                LOG.log(System.Logger.Level.INFO, "Downloading {0} from {1}", row.item.name(), link.getHost());
                Prepared prepared;
                try {
                    prepared = row.task.download(link,
                            (received, total) -> progress(row, generation, received, total));
                } catch (IOException | RuntimeException error) {
                    synchronized (this) {
                        // A failure caused by cancel, skip or close is not counted as a source
                        // failure; the worker just stops.
                        if (closed || row.generation != generation) return;
                    }
                    LOG.log(System.Logger.Level.DEBUG, "Source failed: " + link.getHost(), error);
                    errors.add(link.getHost() + " · " + reason(error));
                    continue;
                }
                // Failures after a successful download end the item instead of trying the next source.
                try (prepared) {
                    // try-with-resources closes prepared even when reserve refuses it or apply
                    // fails.
                    if (reserve(row, generation, false)) finish(row, prepared);
                }
                return;
            }
            // With no links, the task's check may report an existing installation; a null result
            // falls through to the no-address failure below.
            if (row.item.links().isEmpty()) {
                try (var prepared = row.task.check()) {
                    if (prepared != null) {
                        if (reserve(row, generation, false)) finish(row, prepared);
                        return;
                    }
                }
            }
            throw new IOException(errors.isEmpty() ? "没有可自动下载的地址" : String.join(" / ", errors));
        } catch (IOException | RuntimeException error) {
            synchronized (this) {
                // A stale attempt leaves the row alone; only the current generation records a
                // failure.
                if (closed || generation != row.generation) return;
                row.message = reason(error);
                row.state = State.FAILED;
                row.failed = true;
                LOG.log(System.Logger.Level.WARNING, row.item.name() + ": " + row.message);
                manual = true;
            }
        } finally {
            synchronized (this) {
                // Only the current worker clears running, because a newer attempt may already own
                // the row.
                if (generation == row.generation) row.running = false;
                // Frees this slot for the next queued row and wakes the headless waiter.
                schedule();
                notifyAll();
            }
        }
    }

    private static String reason(Exception error) {
        // Falls back to the exception's simple class name when it has no message.
        return Objects.toString(error.getMessage(), error.getClass().getSimpleName());
    }

    /**
     * Claims the row for committing by moving it to PREPARING. Returns false if the attempt is
     * stale, the queue closed, or another path already claimed the row, so a download and a
     * dropped file cannot both apply. A download first runs progress, where a pause blocks and a
     * cancel throws; a drop instead bumps the generation so any running transfer is abandoned.
     */
    private synchronized boolean reserve(Row row, int generation, boolean dropped) throws IOException {
        if (!dropped) progress(row, generation, row.received, row.total);
        if (closed || generation != row.generation || row.state == State.PREPARING || row.state == State.DONE) {
            return false;
        }
        if (dropped) {
            row.generation++;
            row.running = false;
            manual = true;
            notifyAll();
        }
        row.state = State.PREPARING;
        return true;
    }

    /**
     * Runs apply outside the monitor so a slow install does not block other calls, then records
     * DONE with any warning as the message, or FAILED.
     */
    private void finish(Row row, Prepared prepared) {
        try {
            var warning = prepared.apply();
            synchronized (this) {
                row.message = Objects.toString(warning, "");
                row.state = State.DONE;
                row.failed = false;
            }
        } catch (IOException | RuntimeException error) {
            synchronized (this) {
                row.message = reason(error);
                row.state = State.FAILED;
                row.failed = true;
                LOG.log(System.Logger.Level.WARNING, row.item.name() + ": " + row.message);
                manual = true;
            }
        }
    }

    /**
     * Hashes the file once, then offers it to each unfinished row in turn, so one file may satisfy
     * several rows. The generation read under the lock lets reserve reject the match if the row
     * changed in the meantime.
     */
    private void acceptDrop(String path) {
        var matched = false;
        try {
            var file = DroppedFile.read(Path.of(path));
            for (var row : rows) {
                int generation;
                synchronized (this) {
                    if (closed) return;
                    if (row.state == State.DONE || row.state == State.PREPARING) continue;
                    generation = row.generation;
                }
                try (var prepared = row.task.dropped(file)) {
                    if (prepared != null && reserve(row, generation, true)) {
                        finish(row, prepared);
                        matched = true;
                    }
                }
            }
            synchronized (this) {
                // An empty message clears an earlier drop error.
                dropMessage = matched ? "" : "哈希与待下载项目不匹配 / No pending item matches this file's checksum";
            }
        } catch (IOException | RuntimeException error) {
            synchronized (this) {
                dropMessage = reason(error);
            }
        } finally {
            synchronized (this) {
                // Runs even on error; otherwise ready() and schedule() would stay blocked. Wakes
                // runWithoutWindow, which no transfer may be left to wake.
                pendingDrops--;
                schedule();
                notifyAll();
            }
        }
    }

    /** Marks every completed item as failed with the given message. */
    public synchronized void reject(String message) {
        manual = true;
        for (var row : rows) {
            if (row.state != State.DONE) continue;
            row.state = State.FAILED;
            row.failed = true;
            row.message = message;
        }
    }

    /** Waits until the download and drop workers have terminated. */
    public void awaitWorkers() throws IOException {
        // awaitTermination finishes early only after shutdown, so without a prior close this waits
        // up to 15 seconds per pool and then throws.
        try {
            if (!transfers.awaitTermination(15, TimeUnit.SECONDS)
                    || !drops.awaitTermination(15, TimeUnit.SECONDS)) {
                throw new IOException("Download workers are still releasing temporary files");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Download cleanup interrupted");
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
        transfers.shutdownNow();
        drops.shutdownNow();
    }
}
