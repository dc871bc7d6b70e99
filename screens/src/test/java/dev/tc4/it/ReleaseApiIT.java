/*
 * Calls ReleaseApi directly against a loopback Server, with no game. The test publishes alpha with
 * a stable and a testing release and an empty lts baseline. It then checks the lookups and link
 * lists, and a download whose bytes are verified against the catalog hash.
 */
package dev.tc4.it;

import static dev.tc4.it.Harness.mod;
import static dev.tc4.it.Harness.Server.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.tc4.download.DownloadQueue;
import dev.tc4.it.Harness.Server;
import dev.tc4.updater.ReleaseApi;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The release API's public calls, as a library, against a release server on loopback. */
class ReleaseApiIT {
    @Test
    void readsTheCatalogsAndDownloadsAVerifiedRelease() throws Exception {
        try (var server = new Server()) {
            byte[] stable = mod("alpha", "1.0.1"), testing = mod("alpha", "1.0.1.1");
            server.catalog("/latest.json", "default", List.of(row("alpha", server.release("alpha", "1.0.1", stable,
                    "https://www.mcmod.cn/class/1.html"), server.release("alpha", "1.0.1.1", testing))), Map.of());
            server.catalog("/baselines/lts.json", "lts", List.of(), Map.of());
            var site = URI.create(server.uri());
            var api = new ReleaseApi(site);
            // latest(false) is expected to give the stable release, and latest(true) the testing
            // one.
            assertEquals("1.0.1", api.latest(false).get("alpha").version());
            var latest = api.latest(true).get("alpha");
            assertEquals("1.0.1.1", latest.version());
            assertEquals("ALPHA", api.catalog(false).get("alpha").name());
            assertEquals(Map.of(), api.snapshot("lts", true).releases());
            assertEquals(List.of(site.resolve("/baselines/lts.json")), api.catalogLinks("lts"));
            // A page on the same site resolves to the same snapshot; a page on another host, with
            // nothing listening, throws IOException.
            assertEquals(api.snapshot(true), api.catalogForPage(site.resolve("/mods/alpha/index.html"), true));
            assertThrows(IOException.class, () -> api.catalogForPage(URI.create("http://localhost:1/"), true));
            assertEquals(List.of(site.resolve("/mods/alpha/index.html")), api.manualPages("alpha"));
            assertEquals(List.of(latest.url()), api.links(latest));
            var file = Files.createTempDirectory("api").resolve("alpha.jar");
            long[] progress = new long[1];
            // The callback keeps the last received count, which must equal the jar's length once
            // the download ends.
            api.download(latest, latest.url(), file, (received, total) -> progress[0] = received);
            assertArrayEquals(testing, Files.readAllBytes(file));
            assertEquals(testing.length, progress[0]);
            // Serving the stable jar at the testing release's path leaves the catalog hash
            // unchanged, so the download is expected to fail its check with IOException.
            server.files.put(latest.url().getPath(), stable);
            DownloadQueue.Progress ignored = (received, total) -> { };
            assertThrows(IOException.class, () -> api.download(latest, latest.url(), file.resolveSibling("bad.jar"), ignored));
        }
    }
}
