/*
 * Wraps one release as a download-queue task: it builds the queue item shown to the user, then
 * accepts either a network download or a file the user dropped, and turns a verified file into a
 * staged "<modid>.ready" file in the work directory. Both paths go through result, which checks
 * the JAR's own metadata against the release before anything is staged. The Prepared it returns
 * moves the file and sets staged, selected and inMods in apply, and close deletes whatever is left
 * at the source path. verifiedRelease reads selected, so it depends on apply having run.
 */
package dev.tc4.updater;

import dev.tc4.download.DownloadQueue;
import dev.tc4.download.ManualLink;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

final class ModDownload implements DownloadQueue.Task {
    private final ReleaseApi api;
    private final ReleaseApi.Release release;
    private final Path directory;
    private final DownloadQueue.Item item;
    private Path staged;
    private Path inMods;
    private ReleaseApi.Source selected;

    ModDownload(ReleaseApi api, ReleaseApi.Release release, String displayName, String currentVersion, Path directory, Path modsDirectory, boolean chinese) {
        this.api = api;
        this.release = release;
        this.directory = directory;
        // A known current version always means an update; otherwise the release's third-party flag
        // chooses between the two install kinds.
        var kind = currentVersion != null
                ? DownloadQueue.Kind.UPDATE
                : release.thirdParty()
                ? DownloadQueue.Kind.THIRD_PARTY_INSTALL
                : DownloadQueue.Kind.INSTALL;
        // The version label is "old → new" for updates, for example "1.2 → 1.3". For releases that
        // are not third-party, the changelog link is resolved against the root of the release URL,
        // so modid "foo" gives "/docs/changelogs/foo.html".
        this.item = new DownloadQueue.Item(release.modid(), displayName,
                currentVersion == null ? release.version()
                        : currentVersion + " → " + release.version(),
                modsDirectory.toString(), kind, api.links(release),
                ManualLink.ordered(api.manualPages(release), chinese),
                release.thirdParty()
                        ? null
                        : release.url().resolve("/docs/changelogs/" + release.modid() + ".html").toString());
    }

    @Override public DownloadQueue.Item item() { return item; }

    Path staged() { return staged; }
    Path inMods() { return inMods; }

    /**
     * Rebuilds the release using the hash, size and URL of the source that actually passed the
     * checks, with the three list fields left empty. selected is set only inside apply.
     */
    ReleaseApi.Release verifiedRelease() {
        return new ReleaseApi.Release(release.modid(), release.version(), release.filename(),
                selected.sha256(), selected.size(), selected.url(), List.of(), List.of(),
                List.of(), release.thirdParty(), release.additionalMods());
    }

    @Override
    public DownloadQueue.Prepared dropped(DownloadQueue.DroppedFile file) throws IOException {
        // matching looks up a release source by hash and size. A null result means the dropped
        // file is not one of this release's files, and returning null declines it.
        var expected = release.matching(file.sha256(), file.size());
        if (expected == null) return null;
        // The work happens on a copy in the work directory, so the user's file is never moved. The
        // copy is re-hashed because the file could change between the earlier hashing and the
        // copy.
        Path copied = Files.createTempFile(directory, "manual-", ".part");
        try {
            Files.copy(file.path(), copied, StandardCopyOption.REPLACE_EXISTING);
            if (Files.size(copied) != expected.size() || !FilesSupport.sha256(copied).equals(expected.sha256()))
                throw new IOException("SHA-256 mismatch after copying " + file.path().getFileName());
            var source = file.path().toAbsolutePath().normalize();
            // The copy is remembered as inMods only when the dropped file already sits in the
            // item's mods directory. Any other location yields null.
            Path activeCopy = source.getParent().equals(Path.of(item.directory()).toAbsolutePath().normalize())
                    ? source : null;
            return result(copied, expected, activeCopy);
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(copied);
            throw failure;
        }
    }

    @Override
    public DownloadQueue.Prepared download(URI url, DownloadQueue.Progress progress)
            throws IOException {
        // A random UUID name keeps concurrent or repeated downloads from sharing a partial file.
        Path partial = directory.resolve(UUID.randomUUID() + ".part");
        try {
            api.download(release, url, partial, progress);
            // release.from(url) supplies the expected source for the URL that was used; it becomes
            // selected once apply runs.
            return result(partial, release.from(url), null);
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(partial);
            throw failure;
        }
    }

    private DownloadQueue.Prepared result(Path source, ReleaseApi.Source expected,
                                          Path activeCopy)
            throws IOException {
        // The downloaded or copied JAR must describe this release; if it does not, the exception
        // reaches the caller, which deletes the file.
        UpdateEngine.requireCandidate(ModMetadata.read(source), release);
        return new DownloadQueue.Prepared() {
            @Override public String apply() throws IOException {
                // REPLACE_EXISTING lets a later attempt for the same modid overwrite an earlier
                // staged file.
                Path ready = directory.resolve(release.modid() + ".ready");
                Files.move(source, ready, StandardCopyOption.REPLACE_EXISTING);
                staged = ready;
                selected = expected;
                inMods = activeCopy;
                return "";
            }

            // After apply the source has been moved, so this does nothing. Without apply it
            // discards the unused verified file.
            @Override public void close() throws IOException { Files.deleteIfExists(source); }
        };
    }
}
