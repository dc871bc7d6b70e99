/*
 * Keeps a game's review decisions on disk: approved updates in approved.json, ignored versions per
 * modid in ignored-versions.json, and staged release JARs in an approved directory, each named by
 * its SHA-256. The constructor loads and checks both JSON files, then deletes staged JARs that no
 * approval references. A bad or duplicate approval fails the whole load, while ignored entries
 * with invalid or excluded modids are skipped. staged() builds an approval's JAR path. remove()
 * rewrites approved.json before it changes memory or deletes files, so a failed write leaves both
 * unchanged.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Durable approved/ignored review state and content-addressed staged artifacts. */
public final class ReviewStore {
    private static final Gson JSON = new Gson();

    /**
     * One approved update: the installed file and hash it replaces, the release to install, and
     * optional extra installed copies; duplicates can be null after JSON loading.
     */
    public record Approval(String modid, String original, String oldHash, ReleaseApi.Release release,
                           List<UpdateTransaction.Original> duplicates) {
        public Approval(String modid, String original, String oldHash, ReleaseApi.Release release) {
            this(modid, original, oldHash, release, List.of());
        }
        /**
         * The primary original comes first, then any duplicates, with null treated as none;
         * validate() uses this list to cap the count and reject repeated filenames.
         */
        public List<UpdateTransaction.Original> originals() {
            List<UpdateTransaction.Original> values = new ArrayList<>();
            values.add(new UpdateTransaction.Original(original, oldHash));
            if (duplicates != null) values.addAll(duplicates);
            return List.copyOf(values);
        }
    }
    private final Path root;
    /**
     * Keyed by modid in file order; the constructor rejects a second approval for the same modid.
     */
    private final Map<String, Approval> approvals = new LinkedHashMap<>();
    /**
     * Maps a modid to its ignored version strings, kept as written but compared as parsed Versions
     * in ignored().
     */
    private final Map<String, Set<String>> ignored = new LinkedHashMap<>();

    public ReviewStore(Path game) throws IOException {
        this(game, "default");
    }

    ReviewStore(Path game, String baseline) throws IOException {
        this(game, baseline, true);
    }

    /**
     * With seriesEnabled false only root is set: no directory is created, nothing is read, and
     * both maps stay empty.
     */
    ReviewStore(Path game, String baseline, boolean seriesEnabled) throws IOException {
        root = UpdaterConfig.stateDirectory(game, baseline);
        if (!seriesEnabled) {
            return;
        }
        Files.createDirectories(root);
        JsonElement loaded = read(root.resolve("approved.json"));
        if (loaded != null) for (JsonElement element : loaded.getAsJsonArray()) {
            Approval approval = JSON.fromJson(element, Approval.class);
            validate(approval);
            if (approvals.putIfAbsent(approval.modid, approval) != null) {
                throw new IOException("Duplicate approved modid");
            }
        }
        loaded = read(root.resolve("ignored-versions.json"));
        if (loaded != null) for (Map.Entry<String, JsonElement> entry :
                loaded.getAsJsonObject().entrySet()) {
            // Unlike approvals, an invalid or excluded key is dropped here rather than failing the
            // load.
            if (!UpdateEngine.validModid(entry.getKey()) || UpdateEngine.EXCLUDED.contains(entry.getKey())) {
                continue;
            }
            Set<String> versions = new LinkedHashSet<>();
            for (JsonElement version : entry.getValue().getAsJsonArray()) {
                // Parsing only validates: a malformed version throws out of the constructor, and
                // the original string is the one stored.
                Version.parse(version.getAsString()); versions.add(version.getAsString());
            }
            ignored.put(entry.getKey(), versions);
        }
        Path staged = root.resolve("approved");
        if (Files.isSymbolicLink(staged)) {
            throw new IOException("Unsafe approved directory");
        }
        if (Files.isDirectory(staged)) try (Stream<Path> files = Files.list(staged)) {
            Set<String> referenced = new HashSet<>();
            // Staged names are the release hash plus ".jar", so these are the only names the
            // cleanup keeps.
            approvals.values().forEach(value -> referenced.add(value.release.sha256() + ".jar"));
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // A file is deleted only if it is unreferenced, has a 64-hex-digit name, is a
                // regular file that is not a link, and its content hashes to its name, so foreign
                // or altered files stay.
                if (!referenced.contains(name) && name.matches("[a-f0-9]{64}\\.jar")
                        && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        && FilesSupport.sha256(file).equals(name.substring(0, 64))) {
                    Files.delete(file);
                }
            }
        }
    }

    private static JsonElement read(Path file) throws IOException {
        // An absent path yields null, which the constructor treats as no entries; input is capped
        // at 1 << 20 = 1,048,576 bytes.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        FilesSupport.regularFile(file);
        try (InputStream in = Files.newInputStream(file)) {
            return JsonParser.parseString(new String(
                    FilesSupport.readBounded(in, 1 << 20), StandardCharsets.UTF_8));
        }
    }

    private static void validate(Approval value) throws IOException {
        if (value == null || !UpdateEngine.validModid(value.modid)
                || UpdateEngine.EXCLUDED.contains(value.modid) || value.release == null
                || !value.modid.equals(value.release.modid())) {
            throw new IOException("Invalid approved modid");
        }
        FilesSupport.localFilename(value.original);
        FilesSupport.filename(value.release.filename());
        Version.parse(value.release.version());
        if (value.oldHash == null || !value.oldHash.matches("[a-f0-9]{64}")
                || value.release.sha256() == null
                || !value.release.sha256().matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid approval hash");
        }
        Set<String> files = new HashSet<>();
        // The 128 limit counts the primary original plus duplicates, and names are compared in
        // lower case, so A.jar and a.jar in one approval fail.
        if (value.originals().size() > 128) throw new IOException("Too many approved original files");
        for (UpdateTransaction.Original old : value.originals()) {
            FilesSupport.localFilename(old.filename());
            if (old.hash() == null
                    || !old.hash().matches("[a-f0-9]{64}")
                    || !files.add(old.filename().toLowerCase(Locale.ROOT))) {
                throw new IOException("Invalid approved original files");
            }
        }
    }

    public List<Approval> approvals() { return List.copyOf(approvals.values()); }
    /**
     * Both sides are parsed, so differently written strings that parse to equal Versions match; an
     * unparsable query throws.
     */
    public boolean ignored(String id, String version) {
        Version target = Version.parse(version);
        return ignored.getOrDefault(id, Set.of()).stream().map(Version::parse).anyMatch(target::equals);
    }

    public Path staged(Approval approval) throws IOException {
        // Revalidates first so the path is built only from a 64-hex-digit hash, and refuses a
        // symlinked directory; the returned file need not exist.
        validate(approval); Path staged = root.resolve("approved");
        if (Files.isSymbolicLink(staged)) throw new IOException("Unsafe approved directory");
        return staged.resolve(approval.release.sha256() + ".jar");
    }

    public void remove(Collection<String> ids) throws IOException {
        List<Approval> old = approvals.values().stream().filter(value -> ids.contains(value.modid)).toList();
        // Ids with no approval are ignored; memory is replaced only after the atomic write
        // succeeds.
        Map<String, Approval> after = new LinkedHashMap<>(approvals); ids.forEach(after::remove);
        FilesSupport.writeAtomic(root.resolve("approved.json"), JSON.toJson(after.values()).getBytes(StandardCharsets.UTF_8));
        approvals.clear(); approvals.putAll(after);
        for (Approval value : old) {
            // A staged JAR is deleted only while it is still a regular file matching the release
            // hash.
            Path file = staged(value);
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    && FilesSupport.sha256(file).equals(value.release.sha256())) Files.delete(file);
        }
    }
}
