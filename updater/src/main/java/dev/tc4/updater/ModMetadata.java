/*
 * Extracts mod IDs and versions, declared dependencies, jar-in-jar embedded mods and an
 * early-service flag from mod JARs, backed by a two-level cache. scanDirectory lists the .jar
 * files in sorted order. For each one it reuses a cached record when size, modification time and a
 * head/tail byte signature all match; otherwise it reads the JAR and stores a fresh record both in
 * the process-wide memory cache, keyed by absolute path, and in the disk cache, keyed by file
 * name. read feeds readContents through a Contents reader, so the same parsing serves real zip
 * entries and in-memory nested JARs. scan is the tolerant path: an unreadable JAR yields empty
 * metadata unless its raw mods.toml names a managed modid.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public record ModMetadata(Path file, Map<String, String> mods,
                          List<Dependency> dependencies,
                          Map<String, String> embeddedMods,
                          boolean earlyService) {
    // Upper bound (8 MiB) for metadata entries read from a JAR and for the
    // disk cache file.
    private static final int METADATA_LIMIT = 8 * 1024 * 1024;
    /**
     * loadDiskCache discards a whole cache file whose schema value differs from this one.
     */
    private static final String CACHE_SCHEMA = "1";
    private static final Gson JSON = new Gson();

    public record Dependency(String owner, String modid, boolean mandatory,
                             String range, String side) {}

    /**
     * size, mtimeNs and tailSignature validate a record against the file on disk; the remaining
     * fields are the stored metadata. toMetadata turns null collections, such as Gson can leave,
     * into empty ones.
     */
    private record CachedRecord(long size,
                                long mtimeNs,
                                long tailSignature,
                                Map<String, String> mods,
                                List<Dependency> dependencies,
                                Map<String, String> embeddedMods,
                                boolean earlyService) {
        ModMetadata toMetadata(Path file) {
            return new ModMetadata(
                    file,
                    mods != null ? Map.copyOf(mods) : Map.of(),
                    dependencies != null ? List.copyOf(dependencies) : List.of(),
                    embeddedMods != null ? Map.copyOf(embeddedMods) : Map.of(),
                    earlyService);
        }
    }

    /**
     * The presence of any one of these service descriptors in a JAR sets earlyService.
     */
    private static final List<String> EARLY_SERVICES = List.of(
            "cpw.mods.modlauncher.api.ITransformationService",
            "net.minecraftforge.forgespi.locating.IModLocator",
            "net.minecraftforge.forgespi.locating.IDependencyLocator",
            "net.minecraftforge.fml.loading.ImmediateWindowProvider");

    /**
     * Returns an entry's bytes, read up to the given limit, or null when the entry does not exist.
     */
    @FunctionalInterface
    private interface Contents { byte[] read(String name, int limit) throws IOException; }

    /**
     * Shared by all calls and threads. Entries are only added or overwritten here, never removed.
     */
    private static final Map<String, CachedRecord> MEMORY_CACHE =
            new ConcurrentHashMap<>();

    // FNV-1a hash over the first 256 bytes and the last 4 KiB of the file.
    private static Long quickTailSignature(Path file, long size) {
        // Empty files get no signature, so they are never cached and are always read in full.
        if (size <= 0) return null;
        try (FileChannel ch =
                     FileChannel.open(file,
                             StandardOpenOption.READ)) {
            // The head holds at most 256 bytes, read from offset 0, so the buffer position doubles
            // as the file offset.
            int headLen = (int) Math.min(256L, size);
            ByteBuffer buf = ByteBuffer.allocate(4096);
            buf.limit(headLen);
            // These are the standard 64-bit FNV-1a offset basis and prime.
            long h = 0xcbf29ce484222325L;
            while (buf.hasRemaining()) {
                int n = ch.read(buf, buf.position());
                if (n <= 0) break;
            }
            buf.flip();
            while (buf.hasRemaining()) {
                h = (h ^ (buf.get() & 0xFFL)) * 0x100000001b3L;
            }
            // A file of 256 bytes or fewer is already fully covered by the head. Otherwise the
            // tail starts at max(0, size - 4096): size 1000 hashes bytes 0..999 again after the
            // head, while size 10000 hashes bytes 5904..9999.
            if (size > 256L) {
                long tailPos = Math.max(0L, size - 4096L);
                buf.clear();
                // The difference is at most 4096, so the int cast cannot overflow.
                buf.limit((int) (size - tailPos));
                long pos = tailPos;
                while (buf.hasRemaining()) {
                    int n = ch.read(buf, pos);
                    if (n <= 0) break;
                    pos += n;
                }
                buf.flip();
                while (buf.hasRemaining()) {
                    h = (h ^ (buf.get() & 0xFFL)) * 0x100000001b3L;
                }
            }
            return h;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    // Cache file layout:
    //   { "schema": "1", "entries": { "<name>": { size, mtimeNs, tailSignature, mods, ... } } }
    static Map<String, CachedRecord> loadDiskCache(Path cacheFile) {
        Map<String, CachedRecord> result = new HashMap<>();
        // A missing cache file, or a symlinked one, yields an empty map, so every JAR is read in
        // full.
        if (cacheFile == null || !Files.isRegularFile(cacheFile, LinkOption.NOFOLLOW_LINKS)) return result;
        try (InputStream in = Files.newInputStream(cacheFile)) {
            JsonObject root = JsonParser.parseString(new String(
                    FilesSupport.readBounded(in, METADATA_LIMIT), StandardCharsets.UTF_8)).getAsJsonObject();
            String schema = root.has("schema") ? root.get("schema").getAsString() : "";
            // A cache file without a schema or with another schema is ignored entirely.
            if (!CACHE_SCHEMA.equals(schema)) return result;
            JsonObject entries = root.getAsJsonObject("entries");
            if (entries == null) return result;
            for (var entry : entries.entrySet()) {
                CachedRecord record = JSON.fromJson(entry.getValue(), CachedRecord.class);
                // Records missing any collection are dropped rather than served with gaps.
                if (record != null && record.mods != null && record.dependencies != null
                        && record.embeddedMods != null) {
                    result.put(entry.getKey(), record);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Treat any parse failure as a miss; we'd rather redo the scan than crash.
        }
        return result;
    }

    static void saveDiskCache(Path cacheFile, Map<String, CachedRecord> entries) {
        // An empty map is never written, so an existing cache file is left as it is.
        if (cacheFile == null || entries.isEmpty()) return;
        Path parent = cacheFile.getParent();
        // The parent directory is not created; if it is missing, nothing is saved.
        if (parent == null || !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            JsonObject entriesObj = new JsonObject();
            for (var entry : entries.entrySet()) {
                entriesObj.add(entry.getKey(), JSON.toJsonTree(entry.getValue()));
            }
            JsonObject root = new JsonObject();
            root.addProperty("schema", CACHE_SCHEMA);
            root.add("entries", entriesObj);
            FilesSupport.writeAtomic(cacheFile, JSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            // Cache write is best-effort; the in-memory result is still valid.
        }
    }

    public static List<ModMetadata> scanDirectory(Path modsDirectory, Set<String> managed,
                                                  Path cacheFile) throws IOException {
        List<Path> jars;
        try (var files = Files.list(modsDirectory)) {
            // The extension check ignores case. Sorting gives a stable output order and a stable
            // cache-file order.
            jars = files.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .toList();
        }
        if (jars.isEmpty()) return List.of();

        Map<String, CachedRecord> disk = loadDiskCache(cacheFile);
        // nextDisk receives only JARs seen in this scan, so entries for removed files drop out
        // when it is saved.
        Map<String, CachedRecord> nextDisk = new LinkedHashMap<>();
        boolean dirty = false;
        List<ModMetadata> out = new ArrayList<>(jars.size());

        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            // The memory key is the absolute path, while the disk key is the bare file name, so
            // one disk cache belongs to one mods directory.
            String memKey = jar.toAbsolutePath().normalize().toString();
            // Entries that are not regular files, such as symlinks, go through scan and never
            // enter the disk cache.
            if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
                out.add(scan(jar, managed));
                continue;
            }
            try {
                BasicFileAttributes attrs = Files.readAttributes(jar, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                long size = attrs.size();
                long mtimeNs = attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS);

                CachedRecord hit = MEMORY_CACHE.get(memKey);
                if (hit == null) hit = disk.get(name);
                // The memory cache wins over the disk cache. Size and mtime are compared first, so
                // the signature is read only for likely hits.
                if (hit != null && hit.size == size && hit.mtimeNs == mtimeNs) {
                    Long sig = quickTailSignature(jar, size);
                    // The boxed Long is unboxed here, so this is a numeric comparison.
                    if (sig != null && sig == hit.tailSignature) {
                        MEMORY_CACHE.put(memKey, hit);
                        nextDisk.put(name, hit);
                        out.add(hit.toMetadata(jar));
                        continue;
                    }
                }

                ModMetadata fresh = read(jar);
                // The signature is taken after the read. If it cannot be computed, the result is
                // returned but not cached.
                Long sig = quickTailSignature(jar, size);
                if (sig != null) {
                    CachedRecord record = new CachedRecord(size, mtimeNs, sig,
                            fresh.mods, fresh.dependencies, fresh.embeddedMods,
                            fresh.earlyService);
                    MEMORY_CACHE.put(memKey, record);
                    nextDisk.put(name, record);
                    dirty = true;
                }
                out.add(fresh);
            } catch (IOException | RuntimeException ex) {
                // A failed cached read falls back to scan, which either returns empty metadata or
                // throws for a managed JAR.
                out.add(scan(jar, managed));
            }
        }

        // A rewrite is needed when records changed or the entry count differs. For example, 5
        // cached names and 4 JARs that are all hits gives 4 versus 5, so the file is rewritten
        // without the stale entry.
        if (dirty || nextDisk.size() != disk.size()) {
            saveDiskCache(cacheFile, nextDisk);
        }
        return out;
    }

    public static ModMetadata read(Path file) throws IOException {
        // Runtime errors from TOML, manifest or JSON parsing are rethrown as IOException naming
        // the file.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Contents contents = (name, limit) -> {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) return null;
                try (InputStream input = zip.getInputStream(entry)) {
                    return FilesSupport.readBounded(input, limit);
                }
            };
            return readContents(file, contents, 0);
        } catch (RuntimeException error) {
            throw new IOException("Invalid mod metadata in " + file.getFileName(), error);
        }
    }

    private static ModMetadata readContents(Path source, Contents contents, int depth) throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        List<Dependency> dependencies = new ArrayList<>();
        // A JAR without mods.toml declares no mods, but its services and jarjar entries are still
        // examined.
        byte[] metadata = contents.read("META-INF/mods.toml", METADATA_LIMIT);
        if (metadata != null) {
            CommentedConfig config = new TomlParser().parse(new StringReader(new String(metadata, StandardCharsets.UTF_8)));
            byte[] manifestBytes = contents.read("META-INF/MANIFEST.MF", METADATA_LIMIT);
            Manifest manifest = manifestBytes == null ? new Manifest()
                    : new Manifest(new ByteArrayInputStream(manifestBytes));
            List<UnmodifiableConfig> declaredMods = config.getOrElse("mods", List.of());
            for (var declared : declaredMods) {
                String modid = declared.get("modId");
                String version = declared.get("version");
                // The placeholder is replaced by the manifest's Implementation-Version; if that is
                // absent, version stays null and the check below fails.
                if ("${file.jarVersion}".equals(version)) {
                    version = manifest.getMainAttributes().getValue("Implementation-Version");
                }
                // A modid needs 2 to 64 characters: a lowercase letter followed by lowercase
                // letters, digits or underscores. Any version still holding "${" counts as
                // unresolved.
                if (modid == null || !modid.matches("[a-z][a-z0-9_]{1,63}")
                        || version == null || version.contains("${")) {
                    throw new IOException("Unresolved mod identity in " + source);
                }
                // The same modid declared twice in one mods.toml rejects the whole file.
                if (mods.putIfAbsent(modid, version) != null) {
                    throw new IOException("Duplicate mod ID " + modid);
                }
                // Dependencies are looked up under dependencies.<modid>, with defaults
                // mandatory=true, an empty range and side "BOTH".
                List<UnmodifiableConfig> declaredDependencies = config.getOrElse(List.of("dependencies", modid), List.of());
                for (var dependency : declaredDependencies) {
                    dependencies.add(new Dependency(modid, dependency.get("modId"),
                            dependency.getOrElse("mandatory", true),
                            dependency.getOrElse("versionRange", ""),
                            dependency.getOrElse("side", "BOTH")));
                }
            }
        }

        boolean early = false;
        // Every service name is read; the loop does not stop at the first match.
        for (String service : EARLY_SERVICES) {
            if (contents.read("META-INF/services/" + service, METADATA_LIMIT) != null) early = true;
        }

        Map<String, String> embedded = new LinkedHashMap<>();
        byte[] jarjar = contents.read("META-INF/jarjar/metadata.json", METADATA_LIMIT);
        if (jarjar != null) {
            // The outer JAR is depth 0, so jarjar metadata is followed through nesting depth 3 and
            // rejected at depth 4.
            if (depth >= 4) throw new IOException("Nested JAR depth exceeds limit: " + source);
            JsonArray entries = JsonParser.parseString(new String(jarjar, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("jars");
            if (entries.size() > 128) throw new IOException("Too many embedded libraries: " + source);
            for (var element : entries) {
                String path = element.getAsJsonObject().get("path").getAsString();
                // Each nested JAR is held fully in memory, capped at 64 MiB.
                byte[] nested = contents.read(path, 64 * 1024 * 1024);
                if (nested == null) throw new IOException("Missing embedded library " + path);
                Map<String, byte[]> names = new HashMap<>();
                int total = 0;
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nested))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        // Only META-INF entries of the nested JAR are kept, and their combined
                        // size is capped at 64 MiB.
                        if (!entry.getName().startsWith("META-INF/")) continue;
                        byte[] value = FilesSupport.readBounded(zip, 64 * 1024 * 1024);
                        total += value.length;
                        if (total > 64 * 1024 * 1024) throw new IOException("Embedded metadata exceeds limit");
                        names.put(entry.getName(), value);
                    }
                }
                // The recursive call reads from the in-memory map and keeps the outer file as
                // source, so error messages name the top-level JAR.
                ModMetadata nestedMetadata = readContents(source, (name, limit) -> {
                    byte[] value = names.get(name);
                    if (value != null && value.length > limit) throw new IOException("Embedded entry too large");
                    return value;
                }, depth + 1);
                // Nested mods and their own embedded mods are flattened into one map, and a later
                // JAR overwrites an earlier one with the same modid. Dependencies and the early
                // flag of nested JARs are not carried up.
                embedded.putAll(nestedMetadata.mods);
                embedded.putAll(nestedMetadata.embeddedMods);
            }
        }
        return new ModMetadata(source, Map.copyOf(mods), List.copyOf(dependencies), Map.copyOf(embedded), early);
    }

    /**
     * Only the memory cache is consulted here; the disk cache is used only by scanDirectory.
     */
    public static ModMetadata scan(Path file, Set<String> managed) throws IOException {
        // Cheap fast-path: if the in-memory cache has a signature for this
        // path and size + mtime still match, return the cached record
        // without a full ZipFile read.
        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            try {
                BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                long size = attrs.size();
                long mtimeNs = attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS);
                String memKey = file.toAbsolutePath().normalize().toString();
                CachedRecord hit = MEMORY_CACHE.get(memKey);
                if (hit != null && hit.size == size && hit.mtimeNs == mtimeNs) {
                    Long sig = quickTailSignature(file, size);
                    if (sig != null && sig == hit.tailSignature) {
                        return hit.toMetadata(file);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Fall through to a full read.
            }
        }
        try {
            // A successful full read also refreshes the memory cache, so a later scan under the
            // same size, mtime and signature takes the fast path.
            ModMetadata fresh = read(file);
            // Mirror scanDirectory's caching behavior so subsequent scans
            // under identical conditions hit the fast path.
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    Long sig = quickTailSignature(file, attrs.size());
                    if (sig != null) {
                        MEMORY_CACHE.put(file.toAbsolutePath().normalize().toString(),
                                new CachedRecord(attrs.size(),
                                        attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS),
                                        sig,
                                        fresh.mods, fresh.dependencies, fresh.embeddedMods,
                                        fresh.earlyService));
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Cache update failure is non-fatal.
                }
            }
            return fresh;
        } catch (IOException | RuntimeException error) {
            // The fallback runs when parsing failed: the raw mods.toml text is searched with a
            // regex to find which modids the JAR claims.
            String rawToml = "";
            try (ZipFile zip = new ZipFile(file.toFile())) {
                ZipEntry entry = zip.getEntry("META-INF/mods.toml");
                if (entry != null) try (InputStream input = zip.getInputStream(entry)) {
                    rawToml = new String(FilesSupport.readBounded(input, METADATA_LIMIT), StandardCharsets.UTF_8);
                }
            } catch (IOException ignored) {}
            // The pattern matches lines such as modId = "foo" or modId='foo' with lowercase
            // identifiers.
            var matcher = Pattern
                    .compile("modId\\s*=\\s*[\\\"']([a-z][a-z0-9_]*)[\\\"']")
                    .matcher(rawToml);
            while (matcher.find()) {
                if (managed.contains(matcher.group(1))) {
                    // A JAR claiming a managed modid must not be skipped silently, so the original
                    // error is chained.
                    throw new IOException("Cannot inspect managed JAR " + file.getFileName(), error);
                }
            }
            // An unreadable JAR that claims no managed modid yields empty metadata with no early
            // services.
            return new ModMetadata(file, Map.of(), List.of(), Map.of(), false);
        }
    }
}
