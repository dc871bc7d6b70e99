/*
 * Builds the fixtures the integration tests share: mod jars made in memory, an HTTP server on a
 * loopback port that serves a map of paths to bytes, and a temporary game folder whose game runs
 * as a child JVM. A test publishes releases with Server.release and passes the returned maps to
 * Server.row and Server.catalog. It then starts a Game against the server's uri and drives it by
 * awaiting printed text, typing lines on standard input or appending lines to the window input
 * file. Both classes close in try-with-resources, which stops the server and kills the game's
 * process tree.
 */
package dev.tc4.it;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A release server on loopback, mod jars, and games started through the stand-in launcher. */
final class Harness {
    /**
     * One shared Gson instance turns catalog and journal maps into JSON text; the test classes
     * import it statically.
     */
    static final Gson JSON = new Gson();

    static String sha256(byte[] data) throws Exception {
        // Lower-case hex of the SHA-256 digest, the form written into catalog sha256 fields and
        // journal hashes, so a test can pair a served jar with the hash the updater checks.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A mod jar declaring one mod id at a version, padded so that a download takes several reads. */
    static byte[] mod(String id, String version) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            // Only this entry carries the mod id and version, which are spliced into the toml text
            // exactly as given.
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            zip.write(("modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"none\"\n[[mods]]\nmodId=\"" + id
                    + "\"\nversion=\"" + version + "\"\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("padding.bin"));
            // Level 0 asks for the padding to be stored without compression, so the 16 << 10 =
            // 16384 zero bytes keep the jar well above the 1024 bytes a held path sends first.
            zip.setLevel(0);
            zip.write(new byte[16 << 10]);
        }
        // The bytes are taken only after try-with-resources has closed the zip, which writes the
        // archive's central directory; taken inside the block they would be an incomplete archive.
        return bytes.toByteArray();
    }

    /** Serves files by path; a held path sends its first kilobyte, then waits until released. */
    static final class Server implements AutoCloseable {
        /**
         * Keys are request paths such as /latest.json. Tests add, replace or remove entries while
         * the server runs, and the handler looks each one up per request, hence the concurrent
         * collections.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Paths whose download stalls after its first kilobyte until a test removes the path from
         * this set.
         */
        final Set<String> held = ConcurrentHashMap.newKeySet();
        private final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which uri() reports.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each request its own thread, so a held download sleeping in the
            // handler does not block other requests such as catalog fetches.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = files.get(path);
                // try-with-resources closes the exchange on every path, including the early 404
                // return.
                try (exchange) {
                    // A length of -1 sends the 404 with no body.
                    if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
                    // The full length is declared even for a held path, so the client sees a body
                    // that stays incomplete until the rest arrives.
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    // A held path sends 1024 bytes first; any other path sends the whole body
                    // here, and the later write then has zero bytes.
                    int first = held.contains(path) ? 1024 : body.length;
                    out.write(body, 0, first);
                    // Flushing pushes the first part to the client before the wait, so a download
                    // shows progress while it is held.
                    out.flush();
                    while (held.contains(path)) Thread.sleep(50);
                    out.write(body, first, body.length - first);
                } catch (IOException | InterruptedException ignored) { }
            });
            http.start();
        }

        /**
         * Base URI with a trailing slash, given to the game as tc4.releaseServer and to
         * ReleaseApi; every path the server holds resolves against it.
         */
        String uri() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

        /** Publishes a series release's jar and returns its catalog entry. */
        Map<String, Object> release(String id, String version, byte[] jar, String... manualLinks) throws Exception {
            // The jar is served at /download/files/releases/<id>/<version>/<id>-<version>.jar, and
            // the catalog's url is this relative path, not a full URI.
            String filename = id + "-" + version + ".jar", url = "/download/files/releases/" + id + "/" + version + "/" + filename;
            files.put(url, jar);
            var release = new LinkedHashMap<String, Object>(Map.of("modid", id, "version", version,
                    "channel", version.split("\\.").length == 4 ? "testing" : "stable", "filename", filename,
                    "sha256", sha256(jar), "size", jar.length, "url", url));
            // manual_links appears only when at least one link was passed.
            if (manualLinks.length > 0) release.put("manual_links", List.of(manualLinks));
            return release;
        }

        /** Writes a catalog of rows {modid, latest_stable, latest_testing}, managing every row's id. */
        void catalog(String path, String baseline, List<Map<String, Object>> mods, Map<String, Object> extra) {
            // The root keeps insertion order: schema, baseline and mods, then managed_modids, then
            // the extra keys.
            var root = new LinkedHashMap<String, Object>(Map.of("schema", 2, "baseline", baseline, "mods", mods));
            var managed = new ArrayList<Object>();
            // Every row's modid is listed as managed, so these catalogs never hold an unmanaged
            // row; an empty mods list gives an empty managed list.
            mods.forEach(row -> managed.add(row.get("modid")));
            root.put("managed_modids", managed);
            // Extra keys such as third_party go in last and replace any key of the same name.
            root.putAll(extra);
            // A new catalog at the same path replaces the one served before.
            files.put(path, JSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        }

        static Map<String, Object> row(String id, Map<String, Object> stable, Map<String, Object> testing) {
            // The display name is the upper-cased id, which ReleaseApiIT reads back as ALPHA.
            var row = new LinkedHashMap<String, Object>(Map.of("modid", id, "name", id.toUpperCase()));
            // A null release leaves the key out rather than writing a null.
            if (stable != null) row.put("latest_stable", stable);
            if (testing != null) row.put("latest_testing", testing);
            return row;
        }

        /**
         * A delay of 0 stops the server without waiting for running exchanges to finish.
         */
        @Override public void close() { http.stop(0); }
    }

    /** A game folder holding the packaged mod, started as a player's launcher would start it. */
    static final class Game implements AutoCloseable {
        /**
         * dir is a fresh temporary folder, mods holds the jars, and input is the file the download
         * window reads its commands from.
         */
        final Path dir, mods, input;
        /**
         * A StringBuffer, because the reader thread appends while the test thread reads.
         */
        private final StringBuffer output = new StringBuffer();
        /**
         * Offsets just past the last awaited text in the game output and in the window log; the
         * next await searches only after them.
         */
        private int cursor, windowCursor;
        private Process process;

        Game() throws IOException {
            dir = Files.createTempDirectory("game");
            mods = Files.createDirectories(dir.resolve("mods"));
            input = dir.resolve("window-input");
            // The packaged jar comes from the mod.jar property and is always installed as version
            // 1.0.0, the copy the self-update tests expect to see replaced.
            Files.copy(Path.of(System.getProperty("mod.jar")), mods.resolve("thaumcraftupdater-1.0.0.jar"));
            // Every game starts with chinese_localization disabled; a test may overwrite it with
            // write.
            write("config/thaumcraft-client.toml", "[downloads]\nchinese_localization = \"disabled\"\n");
            // The input file exists, empty, from the start, and window lines are only ever
            // appended to it.
            Files.writeString(input, "");
        }

        /**
         * Creates the parent folders, then replaces the file, and returns this so that calls
         * chain.
         */
        Game write(String file, String text) throws IOException {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.writeString(dir.resolve(file), text);
            return this;
        }

        Game start(String target, Server server, String... environment) throws IOException {
            // The child JVM runs BootstrapLauncher with the FML loader on the module path and the
            // host classpath, and gets the server's uri as tc4.releaseServer. Merging stderr into
            // stdout lets await see every message.
            var builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--module-path", System.getProperty("fmlloader.jar"), "--add-modules", "ALL-MODULE-PATH",
                    "-cp", System.getProperty("host.classpath"), "-Dtc4.releaseServer=" + server.uri(),
                    "cpw.mods.bootstraplauncher.BootstrapLauncher", "--launchTarget", target, "--gameDir", dir.toString())
                    .redirectErrorStream(true);
            builder.environment().put("CLIENT_INPUT_FILE", input.toString());
            // environment is read as name, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < environment.length; i += 2) builder.environment().put(environment[i], environment[i + 1]);
            // A second start clears the earlier output and its cursor, so the awaits that follow
            // see only the new run; windowCursor is kept.
            output.setLength(0);
            cursor = 0;
            process = builder.start();
            // A daemon thread copies the output line by line, so the test never blocks on the pipe
            // and the test JVM can exit while this thread still reads.
            Thread reader = new Thread(() -> {
                try (var lines = process.inputReader(StandardCharsets.UTF_8).lines()) { lines.forEach(line -> output.append(line).append('\n')); }
            });
            reader.setDaemon(true);
            reader.start();
            return this;
        }

        /** Waits until the game prints the text after what was awaited before. */
        Game await(String text) throws Exception {
            // Awaits chain in order: after await("alpha: ") returns, await("server started") must
            // find its text past the end of "alpha: ".
            cursor = find(() -> output.toString(), cursor, text);
            return this;
        }

        /** The same for the download window, whose output goes to its log. */
        Game awaitWindow(String text) throws Exception {
            Path log = dir.resolve(".thaumcraftupdater/startup-window.log");
            // A missing log reads as empty, so waiting can begin before the window has written
            // anything.
            windowCursor = find(() -> Files.exists(log) ? Files.readString(log) : "", windowCursor, text);
            return this;
        }

        private int find(java.util.concurrent.Callable<String> source, int from, String text) throws Exception {
            // Polls every 50 ms for up to 60 seconds.
            for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
                String all = source.call();
                // Clamping the start keeps a cursor that lies beyond a shortened source within
                // range.
                int at = all.indexOf(text, Math.min(from, all.length()));
                // Returns the offset just past the match: finding "done" at 10 gives 14.
                if (at >= 0) return at + text.length();
            }
            // fail throws, so this return never completes; the message carries both the game
            // output and the searched text.
            return fail("Not shown: " + text + "\n" + output + "\n" + source.call());
        }

        Game type(String line) throws IOException {
            // Tests send commands such as quit, config and click over the game's standard input.
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
            return this;
        }

        /** Typed into the download window, which reads the input file. */
        Game window(String line) throws IOException {
            // Appends, so earlier lines stay in the file.
            Files.writeString(input, line + "\n", StandardOpenOption.APPEND);
            return this;
        }

        int exit() throws Exception {
            // A game still running after 60 seconds fails the test and shows its output.
            if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) fail("Still running:\n" + output);
            return process.exitValue();
        }

        String output() { return output.toString(); }

        @Override public void close() {
            // Descendants are destroyed along with the game; if start was never called, process is
            // null and nothing is killed.
            if (process != null) { process.descendants().forEach(ProcessHandle::destroyForcibly); process.destroyForcibly(); }
        }
    }
}
