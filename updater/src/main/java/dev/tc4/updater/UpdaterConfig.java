/*
 * Loads updater settings from config/thaumcraftupdater.toml inside a game directory. It creates a
 * commented template when the file is absent, rejects unknown keys and bad types, maps the legacy
 * boolean keys to three-state modes, and rewrites the file in the current form. A launch read also
 * merges concrete installOnce ids into a pending-request JSON in the baseline's state directory
 * and clears them from the TOML; finishRequests later deletes that JSON, and restoreRequests
 * writes deferred ids back into the TOML. saveEdits writes editor changes only while the file
 * still matches what the editor loaded.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public record UpdaterConfig(
    UpdateMode majorUpdates,
    UpdateMode stableUpdates,
    UpdateMode testingUpdates,
    List<String> installOnce,
    String baseline,
    boolean thirdPartyOnly
) {
    public static final String DEFAULT_BASELINE = "default";

    /**
     * List.copyOf makes the stored list unmodifiable and throws NullPointerException for a null
     * list or a null element.
     */
    public UpdaterConfig {
        installOnce = List.copyOf(installOnce);
    }

    public UpdaterConfig(
        UpdateMode majorUpdates,
        UpdateMode stableUpdates,
        UpdateMode testingUpdates,
        List<String> installOnce,
        String baseline
    ) {
        this(majorUpdates, stableUpdates, testingUpdates, installOnce, baseline, false);
    }

    public UpdaterConfig(
        UpdateMode majorUpdates,
        UpdateMode stableUpdates,
        UpdateMode testingUpdates,
        List<String> installOnce
    ) {
        this(majorUpdates, stableUpdates, testingUpdates, installOnce, DEFAULT_BASELINE);
    }

    /**
     * Legacy two-flag form: stable updates are always YES, installOnce is empty, the baseline is
     * default and thirdPartyOnly is false.
     */
    public UpdaterConfig(boolean includeUnstable, boolean allowMajorUpdates) {
        this(
            allowMajorUpdates ? UpdateMode.YES : UpdateMode.NO,
            UpdateMode.YES,
            includeUnstable ? UpdateMode.YES : UpdateMode.NO,
            List.of()
        );
    }

    /**
     * Picks the channel by shape: three parts (stable) or four (testing). A change in the second
     * part counts as major. For installed 1.2.0 and target 1.3.0, the result is
     * UpdateMode.combine(stableUpdates, majorUpdates). get(1) is safe because Version.parse always
     * yields at least three parts.
     */
    public UpdateMode mode(Version installed, Version target) {
        var channel = target.stable() ? stableUpdates : testingUpdates;
        var major = !target.parts().get(1).equals(installed.parts().get(1));
        return major ? UpdateMode.combine(channel, majorUpdates) : channel;
    }

    /**
     * READ may create or rewrite the file. LAUNCH does that and also merges pending install
     * requests. EDIT never writes and returns defaults for a missing file.
     */
    private enum Access { READ, LAUNCH, EDIT }

    public static UpdaterConfig read(Path game) throws IOException {
        return read(game, Access.READ);
    }

    static UpdaterConfig forLaunch(Path game) throws IOException {
        return read(game, Access.LAUNCH);
    }

    public static UpdaterConfig forEditing(Path game) throws IOException {
        return read(game, Access.EDIT);
    }

    /**
     * Same values as the template that read writes for a missing file.
     */
    public static UpdaterConfig defaults() {
        return new UpdaterConfig(
            UpdateMode.ASK, UpdateMode.YES, UpdateMode.NO, List.of(), DEFAULT_BASELINE
        );
    }

    /**
     * "*" is exempt from the modid check only under a named baseline. With baseline default, ["*"]
     * reaches validModid like any other id. Every other entry must pass validModid.
     */
    public void validateEdits() throws IOException {
        baselineName(baseline);
        for (var id : installOnce) {
            if ((!id.equals("*") || "default".equals(baseline))
                    && !UpdateEngine.validModid(id)) {
                throw new IOException("Invalid installOnce entry: " + id);
            }
        }
    }

    /**
     * A lowercase letter first, then up to 47 more of a-z, 0-9, _ or -. The reserved Windows
     * device names are refused because a named baseline becomes part of a directory name in
     * stateDirectory.
     */
    public static boolean validBaseline(String name) {
        return name != null
            && name.matches("[a-z][a-z0-9_-]{0,47}")
            && !name.matches("con|prn|aux|nul|com[1-9]|lpt[1-9]");
    }

    /**
     * Optimistic check: record equality compares every component, so any change to the file since
     * the editor loaded expected aborts the save. Legacy keys are dropped and the six current keys
     * are written over the parsed document.
     */
    public void saveEdits(Path game, UpdaterConfig expected) throws IOException {
        validateEdits();
        if (!forEditing(game).equals(expected)) {
            throw new IOException("Configuration changed. Reopen the editor.");
        }
        var config = game.resolve("config/thaumcraftupdater.toml");
        Files.createDirectories(config.getParent());
        // A missing file is parsed as an empty document, so only the keys set below end up in it.
        var document = new TomlParser().parse(Files.exists(config) ? Files.readString(config) : "");
        document.remove("allowMajorUpdates");
        document.remove("includeUnstable");
        document.set("majorUpdates", majorUpdates.configValue());
        document.set("stableUpdates", stableUpdates.configValue());
        document.set("testingUpdates", testingUpdates.configValue());
        document.set("baseline", baseline);
        document.set("thirdPartyOnly", thirdPartyOnly);
        document.set("installOnce", installOnce);
        FilesSupport.writeAtomic(
            config, new TomlWriter().writeToString(document).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes Object because a TOML value may be a number, table or list. Anything that is not a
     * valid baseline string fails, and the message includes that value.
     */
    static String baselineName(Object value) throws IOException {
        if (value instanceof String name && validBaseline(name)) return name;
        throw new IOException("Invalid release baseline: " + value);
    }

    /**
     * For example, baseline "beta" maps to .thaumcraftupdater/baseline-beta, while default uses
     * .thaumcraftupdater itself.
     */
    static Path stateDirectory(Path game, String baseline) {
        var root = game.resolve(".thaumcraftupdater");
        return "default".equals(baseline) ? root : root.resolve("baseline-" + baseline);
    }

    boolean installAll() {
        return !"default".equals(baseline) && installOnce.contains("*");
    }

    /**
     * The pending file is deleted only if the TOML still names this config's baseline. After a
     * baseline switch, the requests stay in place for the old baseline.
     */
    void finishRequests(Path game) throws IOException {
        var requests = stateDirectory(game, baseline).resolve("install-pending.json");
        if (!Files.exists(requests)) return;
        var config = new TomlParser().parse(Files.readString(
                game.resolve("config/thaumcraftupdater.toml")));
        if (baseline.equals(config.getOrElse("baseline", DEFAULT_BASELINE))) {
            Files.deleteIfExists(requests);
        }
    }

    private static UpdaterConfig read(Path game, Access access) throws IOException {
        var launch = access == Access.LAUNCH;
        var editing = access == Access.EDIT;
        var config = game.resolve("config/thaumcraftupdater.toml");
        // CREATE_NEW makes the write fail with FileAlreadyExistsException, rather than overwrite,
        // if another process creates the file first.
        if (!Files.exists(config)) {
            if (editing) return defaults();
            Files.createDirectories(config.getParent());
            Files.writeString(config, """
                # 版本基线，省略时使用 default。
                baseline = "default"
                # 取值：yes / no / ask；兼容旧值 是 / 否 / 询问。
                # 是否更新大版本（第二段 x 变化）；与通道同时适用，否优先。
                majorUpdates = "ask"
                # 是否更新稳定版（两段或三段版本）。
                stableUpdates = "yes"
                # 是否更新测试版（四段版本）。
                testingUpdates = "no"

                # 一次性安装缺失的模组。命名基线可用 ["*"]，每次启动补齐该基线。
                installOnce = []
                """, StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE_NEW);
        }
        FilesSupport.regularFile(config);
        // Runtime failures from the parser, Gson or casts are wrapped below in an IOException
        // naming the file. IOExceptions thrown inside pass through unchanged.
        try {
            var document = new TomlParser().parse(Files.readString(config, StandardCharsets.UTF_8));
            var baseline = baselineName(document.getOrElse("baseline", DEFAULT_BASELINE));
            // Absent means false. A string such as "true" is rejected.
            Object thirdPartyOnlyValue = document.getOrElse("thirdPartyOnly", false);
            if (!(thirdPartyOnlyValue instanceof Boolean thirdPartyOnly)) {
                throw new IOException("thirdPartyOnly must be true or false");
            }
            Object configured = document.getOrElse("installOnce", List.of());
            // A bare "*" string is treated as the one-element list ["*"].
            if ("*".equals(configured)) configured = List.of("*");
            // Only a named baseline may keep ["*"] in the file. For any other content, the file's
            // installOnce is reduced to an empty list, because concrete ids move to the pending
            // file on launch.
            var persistedAll = !"default".equals(baseline)
                && configured instanceof List<?> values
                && values.contains("*");
            var storedInstallOnce = persistedAll ? List.of("*") : List.<String>of();
            var requested = new java.util.LinkedHashSet<String>();
            if (launch) {
                var requestFile = stateDirectory(game, baseline).resolve("install-pending.json");
                Files.createDirectories(requestFile.getParent());
                // Existence is tested without following a symbolic link, so a link counts as
                // present and then goes to the regular-file check.
                if (Files.exists(requestFile, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    FilesSupport.regularFile(requestFile);
                    try (var input = Files.newInputStream(requestFile)) {
                        // The JSON must be an array of strings. Anything else throws and is
                        // wrapped as an invalid configuration, and ids failing validModid are
                        // skipped silently.
                        for (var element : com.google.gson.JsonParser.parseString(
                                new String(FilesSupport.readBounded(input, 64 * 1024), StandardCharsets.UTF_8)
                            ).getAsJsonArray()) {
                            if (UpdateEngine.validModid(element.getAsString())) {
                                requested.add(element.getAsString());
                            }
                        }
                    }
                }
                // File ids come after pending ones. LinkedHashSet keeps first-seen order and drops
                // duplicates, so ["a","b"] pending plus ["b","c"] configured gives [a, b, c].
                if (configured instanceof List<?> list) for (var item : list) {
                    if (item instanceof String id && UpdateEngine.validModid(id)) requested.add(id);
                }
                // The union is persisted before installOnce is cleared from the TOML below, so the
                // ids are never held by neither file.
                if (!requested.isEmpty()) {
                    FilesSupport.writeAtomic(
                        requestFile,
                        new com.google.gson.Gson().toJson(requested).getBytes(StandardCharsets.UTF_8)
                    );
                }
                // "*" goes only into the returned list, never into the pending JSON.
                if (persistedAll) requested.add("*");
            }
            // Any other key, a non-list installOnce or a non-string entry rejects the file.
            var allowed = Set.of(
                "baseline", "thirdPartyOnly", "majorUpdates", "stableUpdates", "testingUpdates",
                "installOnce", "includeUnstable", "allowMajorUpdates"
            );
            if (!allowed.containsAll(document.valueMap().keySet())
                    || !(configured instanceof List<?> values)
                    || values.stream().anyMatch(value -> !(value instanceof String))) {
                throw new IOException("Invalid updater settings/installOnce list");
            }
            var legacyTesting = legacyBoolean(document.get("includeUnstable"));
            var legacyMajor = legacyBoolean(document.get("allowMajorUpdates"));

            // 映射规则：新字段优先；旧 allowMajorUpdates 映射三态；旧 includeUnstable 映射测试通道
            var major = document.contains("majorUpdates") ? UpdateMode.parse(document.get("majorUpdates"))
                : document.contains("allowMajorUpdates") ? (legacyMajor ? UpdateMode.YES : UpdateMode.NO)
                : UpdateMode.ASK; // 缺省时默认 ask
            var stable = document.contains("stableUpdates") ? UpdateMode.parse(document.get("stableUpdates"))
                : UpdateMode.YES; // 缺省时默认更新稳定版
            // Unlike stableUpdates, the testing channel falls back to the legacy includeUnstable
            // flag.
            var testing = document.contains("testingUpdates") ? UpdateMode.parse(document.get("testingUpdates"))
                : legacyTesting ? UpdateMode.YES : UpdateMode.NO;
            // Once the file has passed every check, it is rewritten only when installOnce is present
            // and differs from its stored form.
            if (!editing && document.contains("installOnce") && !storedInstallOnce.equals(configured)) {
                document.set("installOnce", storedInstallOnce);
                FilesSupport.writeAtomic(
                    config,
                    new TomlWriter().writeToString(document).getBytes(StandardCharsets.UTF_8)
                );
            }
            // A rewrite is needed when any legacy key remains or any of the four current keys is
            // missing. All of them are then written with explanatory comments.
            var migrated = document.contains("includeUnstable") || document.contains("allowMajorUpdates")
                || !document.contains("majorUpdates") || !document.contains("stableUpdates")
                || !document.contains("testingUpdates") || !document.contains("installOnce");
            if (!editing && migrated) {
                document.remove("includeUnstable");
                document.remove("allowMajorUpdates");
                document.set("majorUpdates", major.configValue());
                document.set("stableUpdates", stable.configValue());
                document.set("testingUpdates", testing.configValue());
                document.set("installOnce", storedInstallOnce);
                document.setComment("majorUpdates",
                    "是否更新 x 变化的大版本：yes / no / ask（兼容 是 / 否 / 询问）。与稳定/测试通道同时适用，no 优先。");
                document.setComment("stableUpdates",
                    "是否更新两段或三段稳定版。可选 yes / no / ask（兼容 是 / 否 / 询问）。");
                document.setComment("testingUpdates",
                    "是否更新四段测试版：yes / no / ask（兼容 是 / 否 / 询问）。");
                document.setComment("installOnce",
                    "一次性安装缺失的系列 modid。命名基线可用 [\"*\"]，每次启动补齐该基线。");
                FilesSupport.writeAtomic(config,
                    new TomlWriter().writeToString(document).getBytes(StandardCharsets.UTF_8));
            }
            // values is the installOnce list as read, not the rewritten form. Outside a launch,
            // "*" is dropped unless editing or under a named baseline, and duplicates are removed.
            return new UpdaterConfig(
                major, stable, testing,
                launch ? List.copyOf(requested) : values.stream().map(String.class::cast)
                    .filter(id -> editing || persistedAll || !id.equals("*"))
                    .distinct().toList(),
                baseline, thirdPartyOnly
            );
        } catch (RuntimeException error) {
            throw new IOException("Invalid updater configuration: " + config, error);
        }
    }

    /**
     * Puts ids deferred during a run back into installOnce, but not when the baseline has changed
     * or a named baseline already installs everything. Existing string entries stay first, valid
     * deferred ids are appended and duplicates are dropped.
     */
    void restoreRequests(Path game, java.util.Collection<String> deferred) throws IOException {
        if (deferred.isEmpty()) return;
        var config = game.resolve("config/thaumcraftupdater.toml");
        var document = new TomlParser().parse(Files.readString(config, StandardCharsets.UTF_8));
        if (!baseline.equals(document.getOrElse("baseline", DEFAULT_BASELINE))) return;
        Object current = document.getOrElse("installOnce", List.of());
        if (!"default".equals(baseline)
                && ("*".equals(current) || current instanceof List<?> list && list.contains("*"))) {
            return;
        }
        var ids = new java.util.LinkedHashSet<String>();
        if (current instanceof List<?> list) for (var id : list) {
            if (id instanceof String value) ids.add(value);
        }
        deferred.stream().filter(UpdateEngine::validModid).forEach(ids::add);
        document.set("installOnce", List.copyOf(ids));
        FilesSupport.writeAtomic(
            config, new TomlWriter().writeToString(document).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Absent counts as false, and only a TOML boolean is accepted.
     */
    private static boolean legacyBoolean(Object value) throws IOException {
        if (value == null) return false;
        if (value instanceof Boolean bool) return bool;
        throw new IOException("Legacy updater option must be true/false");
    }
}
