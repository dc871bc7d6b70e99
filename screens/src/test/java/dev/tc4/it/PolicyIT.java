/*
 * Tests which updates a forgeserver launch applies under the updater config, the ignored and
 * approved review files, named baselines and third-party catalogs. installed fills the mods folder
 * and builds catalog rows, and launch runs one server start that must exit 0. Each test then
 * compares the sorted jar names with the printed text or the rewritten config file.
 */
package dev.tc4.it;

import static dev.tc4.it.Harness.JSON;
import static dev.tc4.it.Harness.mod;
import static dev.tc4.it.Harness.sha256;
import static dev.tc4.it.Harness.Server.row;
import static dev.tc4.it.WindowIT.jars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tc4.it.Harness.Game;
import dev.tc4.it.Harness.Server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** What the config, the review files and the catalogs let a dedicated server launch update. */
class PolicyIT {
    /** Installs each id at 1.0.0 and returns catalog rows offering the given stable versions. */
    private static List<Map<String, Object>> installed(Server server, Game game, String... idsAndVersions) throws Exception {
        var rows = new ArrayList<Map<String, Object>>();
        // Arguments come in id, version pairs: "alpha", "1.1.0" installs alpha-1.0.0.jar and adds
        // a row whose latest_stable is alpha 1.1.0, with no testing release.
        for (int i = 0; i < idsAndVersions.length; i += 2) {
            String id = idsAndVersions[i];
            Files.write(game.mods.resolve(id + "-1.0.0.jar"), mod(id, "1.0.0"));
            rows.add(row(id, server.release(id, idsAndVersions[i + 1], mod(id, idsAndVersions[i + 1])), null));
        }
        return rows;
    }

    private static void launch(Server server, Game game) throws Exception {
        // Every launch here must reach server started and exit 0, so a refused config or a skipped
        // update shows only in the output and the files.
        game.start("forgeserver", server).await("server started");
        assertEquals(0, game.exit());
    }

    @Test
    void modesIgnoredVersionsAndApprovals() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // Against the installed 1.0.0, a 1.1.0 counts here as a major update held by
            // majorUpdates ask: alpha waits and gamma applies through its approval. A 1.0.1 is a
            // stable update allowed by stableUpdates yes, which lets delta update while beta's
            // version is ignored.
            var rows = installed(server, game, "alpha", "1.1.0", "beta", "1.0.1", "gamma", "1.1.0", "delta", "1.0.1", "eps", "1.1.0");
            // eps gets a testing release on top of its major stable one, and is expected to stay
            // at 1.0.0.
            rows.get(4).put("latest_testing", server.release("eps", "1.1.0.1", mod("eps", "1.1.0.1")));
            // delta's asked testing release waits; its allowed stable release still applies.
            rows.get(3).put("latest_testing", server.release("delta", "1.0.1.3", mod("delta", "1.0.1.3")));
            server.catalog("/latest.json", "default", rows, Map.of());
            game.write("config/thaumcraftupdater.toml", "majorUpdates = \"ask\"\nstableUpdates = \"yes\"\ntestingUpdates = \"ask\"\n");
            // Ignoring beta's 1.0.1 keeps beta at 1.0.0 although stable updates are yes.
            game.write(".thaumcraftupdater/ignored-versions.json", "{\"beta\": [\"1.0.1\"]}");
            // gamma's major update is asked for; its approval applies it where nothing can prompt.
            var approval = Map.of("modid", "gamma", "original", "gamma-1.0.0.jar",
                    "oldHash", sha256(Files.readAllBytes(game.mods.resolve("gamma-1.0.0.jar"))), "release", rows.get(2).get("latest_stable"));
            // The approval names the installed file and its hash and carries the exact release map
            // from gamma's row, so it matches the release the catalog offers.
            game.write(".thaumcraftupdater/approved.json", JSON.toJson(List.of(approval)));
            launch(server, game);
            assertEquals(List.of("alpha-1.0.0.jar", "beta-1.0.0.jar", "delta-1.0.1.jar", "eps-1.0.0.jar", "gamma-1.1.0.jar",
                    "thaumcraftupdater-1.0.0.jar"), jars(game));
            assertTrue(game.output().contains("alpha 1.1.0 waits for approval"));
            assertTrue(game.output().contains("delta 1.0.1.3 waits for approval"));
            // The approval is used up, leaving an empty JSON array.
            assertEquals("[]", Files.readString(game.dir.resolve(".thaumcraftupdater/approved.json")));
        }
    }

    @Test
    void installOnceInstallsMissingIdsAndPutsBackThoseThatDidNotInstall() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            var beta = server.release("beta", "1.0.0", mod("beta", "1.0.0"));
            server.catalog("/latest.json", "default", List.of(row("beta", beta, null)), Map.of());
            // gamma has no catalog row and cannot install. beta installs and leaves the list,
            // while gamma is written back.
            game.write("config/thaumcraftupdater.toml", "installOnce = [\"beta\", \"gamma\"]\n");
            launch(server, game);
            assertEquals(List.of("beta-1.0.0.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
            assertTrue(Files.readString(game.dir.resolve("config/thaumcraftupdater.toml")).contains("installOnce = [\"gamma\"]"));
        }
    }

    @Test
    void aNamedBaselineReadsItsOwnCatalogAndKeepsItsOwnState() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // Only /baselines/lts.json is served and there is no /latest.json, so the launch must
            // read the baseline's own catalog.
            server.catalog("/baselines/lts.json", "lts", List.of(
                    row("alpha", server.release("alpha", "1.0.0", mod("alpha", "1.0.0")), null),
                    row("beta", server.release("beta", "1.0.0", mod("beta", "1.0.0")), null)), Map.of());
            // installOnce = ["*"] asks for every row, and the star entry stays in the file after
            // the install.
            game.write("config/thaumcraftupdater.toml", "baseline = \"lts\"\ninstallOnce = [\"*\"]\n");
            launch(server, game);
            assertEquals(List.of("alpha-1.0.0.jar", "beta-1.0.0.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
            // State for the lts baseline is kept under baseline-lts.
            assertTrue(Files.isDirectory(game.dir.resolve(".thaumcraftupdater/baseline-lts/downloads")));
            assertTrue(Files.readString(game.dir.resolve("config/thaumcraftupdater.toml")).contains("installOnce = [\"*\"]"));
        }
    }

    @Test
    void thirdPartyRowsAndTheCommunityCatalogWithinTheThirdPartyScope() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            var series = installed(server, game, "alpha", "1.0.1");
            // jei and wthit are installed outside the series, while alpha is a series mod offered
            // 1.0.1.
            Files.write(game.mods.resolve("jei-15.2.0.27.jar"), mod("jei", "15.2.0.27"));
            Files.write(game.mods.resolve("wthit-8.0.jar"), mod("wthit", "8.0"));
            byte[] jei = mod("jei", "15.2.0.28"), wthit = mod("wthit", "8.1");
            server.files.put("/files/jei.jar", jei);
            // Community catalog files are served at a path that embeds the jar's SHA-256.
            String wthitUrl = "/download/files/author-releases/wthit/" + sha256(wthit) + "/wthit-8.1.jar";
            server.files.put(wthitUrl, wthit);
            // A third_party entry carries an absolute url, unlike a series release.
            server.catalog("/latest.json", "default", series, Map.of("third_party", List.of(Map.of("modid", "jei",
                    "version", "15.2.0.28", "filename", "jei-15.2.0.28.jar", "url", server.uri() + "files/jei.jar",
                    "sha256", sha256(jei), "size", jei.length))));
            // The community catalog leaves the series mod alpha alone, though the scope excludes it.
            byte[] alpha = mod("alpha", "9.9");
            String alphaUrl = "/download/files/author-releases/alpha/" + sha256(alpha) + "/alpha-9.9.jar";
            server.files.put(alphaUrl, alpha);
            // The community catalog at /assets/site/author-releases/stable.json maps each id to a
            // single release.
            server.files.put("/assets/site/author-releases/stable.json", JSON.toJson(Map.of("schema", 1, "mods", Map.of("wthit",
                    Map.of("name", "WTHIT", "version", "8.1", "filename", "wthit-8.1.jar", "sha256", sha256(wthit),
                            "size", wthit.length, "url", wthitUrl), "alpha", Map.of("name", "Alpha", "version", "9.9",
                            "filename", "alpha-9.9.jar", "sha256", sha256(alpha), "size", alpha.length, "url", alphaUrl))))
                    .getBytes(StandardCharsets.UTF_8));
            // thirdPartyOnly keeps alpha at 1.0.0 though the series offers 1.0.1, while jei and
            // wthit update.
            game.write("config/thaumcraftupdater.toml", "thirdPartyOnly = true\n");
            launch(server, game);
            assertEquals(List.of("alpha-1.0.0.jar", "jei-15.2.0.28.jar", "thaumcraftupdater-1.0.0.jar", "wthit-8.1.jar"), jars(game));
        }
    }

    @Test
    void configFileIsWrittenMigratedAndRefusedWhenInvalid() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            server.catalog("/latest.json", "default", List.of(), Map.of());
            var config = game.dir.resolve("config/thaumcraftupdater.toml");
            // A first launch with no config file writes the defaults, including majorUpdates =
            // "ask".
            launch(server, game);
            assertTrue(Files.readString(config).contains("majorUpdates = \"ask\""));
            // The old keys map over: includeUnstable true becomes testingUpdates "yes",
            // allowMajorUpdates false becomes majorUpdates "no", and the old keys are removed.
            game.write("config/thaumcraftupdater.toml", "includeUnstable = true\nallowMajorUpdates = false\n");
            launch(server, game);
            String migrated = Files.readString(config);
            assertTrue(migrated.contains("testingUpdates = \"yes\"") && migrated.contains("majorUpdates = \"no\""), migrated);
            assertFalse(migrated.contains("includeUnstable"));
            // An unknown mode value is refused; the server still starts and prints the reason.
            game.write("config/thaumcraftupdater.toml", "majorUpdates = \"sometimes\"\n");
            launch(server, game);
            assertTrue(game.output().contains("Updates skipped: Invalid update mode: sometimes"));
            // A refused file keeps its pending installOnce ids.
            game.write("config/thaumcraftupdater.toml", "installOnce = [\"beta\"]\nunknownKey = 1\n");
            // The unknown key makes the whole file invalid, so updates are skipped and the file is
            // left as written.
            launch(server, game);
            assertTrue(game.output().contains("Updates skipped: Invalid updater settings/installOnce list"));
            assertTrue(Files.readString(config).contains("installOnce = [\"beta\"]"));
        }
    }
}
