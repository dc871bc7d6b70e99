/*
 * Tests client launches that show the download window, driven by appending commands to the window
 * input file and awaiting its log. The server is steered by holding paths or by removing and
 * restoring files. Each test then checks the jar list, the rewritten installOnce and which screen
 * the game reaches. jars is shared with the other test classes.
 */
package dev.tc4.it;

import static dev.tc4.it.Harness.mod;
import static dev.tc4.it.Harness.Server.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tc4.it.Harness.Game;
import dev.tc4.it.Harness.Server;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Client launches: the download window, its row controls, manual downloads and continuing with problems. */
class WindowIT {
    /** Installs alpha 1.0.0 and publishes alpha 1.0.1 and beta 1.0.1. */
    private static Map<String, Object> alpha(Server server, Game game, String... links) throws Exception {
        Files.write(game.mods.resolve("alpha-1.0.0.jar"), mod("alpha", "1.0.0"));
        // links become the release's manual_links, and the returned map is ready for a catalog
        // row.
        return server.release("alpha", "1.0.1", mod("alpha", "1.0.1"), links);
    }

    @Test
    void clientLaunchUpdatesInTheWindowThenLoadsTheNewMods() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha(server, game), null)), Map.of());
            game.start("forgeclient", server).awaitWindow("screen DownloadScreen").await("screen TitleScreen");
            assertEquals(List.of("alpha-1.0.1.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
            game.type("quit").await("client stopped");
        }
    }

    @Test
    void rowControlsPauseResumeSkipAndRetry() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            var alpha = alpha(server, game);
            Files.write(game.mods.resolve("beta-1.0.0.jar"), mod("beta", "1.0.0"));
            var beta = server.release("beta", "1.0.1", mod("beta", "1.0.1"));
            // Holding every file served so far, which is just the two jars, keeps both downloads
            // in progress after their first kilobyte; the catalog is published afterwards, so
            // /latest.json is not held.
            server.held.addAll(server.files.keySet());
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha, null), row("beta", beta, null)), Map.of());
            game.start("forgeclient", server).awaitWindow("text Startup downloads  0 / 2").awaitWindow("text Downloading");
            game.window("click Pause").awaitWindow("text Paused").window("click Resume").awaitWindow("text Downloading");
            // Skip once on a downloading row is expected to count one skipped item and offer
            // Retry.
            game.window("click Skip once").awaitWindow("Skipped 1").awaitWindow("button [Retry]");
            // Retry brings the counter back to 0 / 2 with nothing skipped.
            game.window("click Retry").awaitWindow("text Startup downloads  0 / 2\n");
            game.window("click Pause all").awaitWindow("button [Resume all]").window("click Resume all").awaitWindow("button [Pause all]");
            // Releasing the holds lets both downloads finish.
            server.held.clear();
            game.awaitWindow("text Startup downloads  2 / 2").window("click Continue loading").await("screen TitleScreen");
            assertEquals(List.of("alpha-1.0.1.jar", "beta-1.0.1.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
        }
        // A failed update that is retried and then skipped is a plain skip: Continue asks nothing.
        try (var server = new Server(); var game = new Game()) {
            var alpha = alpha(server, game);
            String url = (String) alpha.get("url");
            // With the jar removed, the first download fails with 404 and Retry appears. The jar
            // is then served again but held, so the retry is still downloading when Skip once is
            // clicked.
            byte[] jar = server.files.remove(url);
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha, null)), Map.of());
            game.start("forgeclient", server).awaitWindow("button [Retry]");
            server.held.add(url);
            server.files.put(url, jar);
            game.window("click Retry").awaitWindow("text Downloading").window("click Skip once").awaitWindow("Skipped 1");
            game.window("click Continue loading").await("screen TitleScreen");
            assertEquals(List.of("alpha-1.0.0.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
        }
    }

    @Test
    void manualLinksAndDroppedFiles() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // This test switches the client config to enabled before the game starts.
            game.write("config/thaumcraft-client.toml", "[downloads]\nchinese_localization = \"enabled\"\n");
            var alpha = alpha(server, game, "https://www.curseforge.com/alpha", "https://www.mcmod.cn/class/1.html");
            // Removing the served jar makes the download fail, so the manual links are offered.
            byte[] jar = server.files.remove(alpha.get("url"));
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha, null)), Map.of());
            game.start("forgeclient", server).awaitWindow("text Failed");
            game.window("click 【MCMod.cn】").awaitWindow("open https://www.mcmod.cn/class/1.html");
            // The Links screen lists both manual links, plus one for the release server itself,
            // labelled by host.
            game.window("click More links").awaitWindow("screen Links\n").awaitWindow("button [【MCMod.cn】https://www.mcmod.cn/class/1.html]")
                    .awaitWindow("button [【CurseForge】https://www.curseforge.com/alpha]").awaitWindow("button [【127.0.0.1】");
            game.window("click 【CurseForge】").awaitWindow("open https://www.curseforge.com/alpha").window("click Back");
            // wrong.jar has another checksum and is refused, while the dropped copy of the served
            // bytes matches the pending row.
            var wrong = Files.write(game.dir.resolve("wrong.jar"), mod("alpha", "9.9.9"));
            var right = Files.write(game.dir.resolve("alpha-1.0.1.jar"), jar);
            game.window("drop " + wrong).awaitWindow("No pending item matches this file's checksum");
            game.window("drop " + right).awaitWindow("text Startup downloads  1 / 1").window("click Continue loading").await("screen TitleScreen");
            assertEquals(List.of("alpha-1.0.1.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
        }
    }

    @Test
    void continuingWithProblemsAsksFirstAndCommitsWhatSucceeded() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            var beta = server.release("beta", "1.0.0", mod("beta", "1.0.0"));
            // beta's jar is removed, so its required installOnce download fails while alpha's
            // update succeeds.
            server.files.remove(beta.get("url"));
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha(server, game), null), row("beta", beta, null)), Map.of());
            game.write("config/thaumcraftupdater.toml", "installOnce = [\"beta\"]\n");
            // Continuing with a failure opens a confirmation whose button first shows as Continue
            // (5), disabled.
            game.start("forgeclient", server).awaitWindow("text Startup downloads  1 / 2").window("click Continue loading")
                    .awaitWindow("screen FailureConfirmation").awaitWindow("button [Continue (5)] (disabled)");
            // After Back and a second Continue loading, the confirmation's button is expected as
            // plain Continue, enabled.
            game.window("click Back").awaitWindow("screen DownloadScreen").window("click Continue loading")
                    .awaitWindow("screen FailureConfirmation").awaitWindow("button [Continue]\n");
            game.window("click Continue").await("screen TitleScreen");
            assertEquals(List.of("alpha-1.0.1.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
            // beta failed, so it stays in installOnce for a later start.
            assertTrue(Files.readString(game.dir.resolve("config/thaumcraftupdater.toml")).contains("installOnce = [\"beta\"]"));
        }
    }

    @Test
    void aFailedCommitIsShownOnTheRowsAndTheWindowStays() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            // A file of another mod already holds the new release's name, so the commit is refused.
            Files.write(game.mods.resolve("alpha-1.0.1.jar"), mod("other", "1.0.0"));
            server.catalog("/latest.json", "default", List.of(row("alpha", alpha(server, game), null)), Map.of());
            // The refused commit is expected to show as a failed row with Retry, keeping the
            // window open and leaving both alpha files untouched.
            game.start("forgeclient", server).awaitWindow("text Failed · ").awaitWindow("button [Retry]");
            assertFalse(game.output().contains("screen TitleScreen"));
            assertEquals(List.of("alpha-1.0.0.jar", "alpha-1.0.1.jar", "thaumcraftupdater-1.0.0.jar"), jars(game));
        }
    }

    static List<String> jars(Game game) throws Exception {
        // The stream from Files.list holds the directory open until closed, hence
        // try-with-resources; names are sorted so assertions can compare fixed lists.
        try (var files = Files.list(game.mods)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }
}
