/*
 * Runs the updater during ModLauncher's early startup and changes no classes. initialize resolves
 * the game directory, skips targets other than forgeclient and forgeserver, requires Forge 47 on
 * Minecraft 1.20.1, and chooses a window: headless on Android, StartupWindow for other clients,
 * none for servers. It then starts an UpdateEngine session against the release API, registers a
 * shutdown hook that closes the session, and may start a self-update.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import dev.tc4.updater.ReleaseApi;
import dev.tc4.updater.SelfUpdate;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

public final class UpdaterService implements ITransformationService {
    private static final System.Logger LOG = System.getLogger("ThaumcraftUpdater");
    /**
     * Set by initialize and read by other classes in this package.
     */
    static Path gameDirectory;
    private static UpdateEngine.Session session;
    @Override public String name() { return "thaumcraftupdater"; }
    @Override public void onLoad(IEnvironment env, Set<String> otherServices) { }

    @Override
    public void initialize(IEnvironment environment) {
        // A missing game directory throws NoSuchElementException and aborts startup.
        gameDirectory = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElseThrow().toAbsolutePath().normalize();
        String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
        if (!target.equals("forgeclient") && !target.equals("forgeserver")) {
            log("Skipping updates for development/non-production launch target: " + target);
            return;
        }
        String loaderVersion = FMLLoader.class.getModule().getDescriptor().rawVersion().orElse(null);
        // The substring below drops the "1.20.1-" prefix, leaving only the Forge part that starts
        // with "47.".
        if (loaderVersion == null || !loaderVersion.startsWith("1.20.1-47.")) throw new IllegalStateException("ThaumcraftUpdater requires Minecraft 1.20.1 / Forge 47");
        var context = new UpdateEngine.Context("1.20.1", loaderVersion.substring("1.20.1-".length()), target.equals("forgeclient") ? "CLIENT" : "SERVER");
        log("EARLY_UPDATE_BEGIN");
        // Android clients update without a window; other clients get a separate download window.
        boolean android = target.equals("forgeclient") && AndroidDownloads.detected(System.getenv());
        // Stays null for servers, which get no window.
        UpdateEngine.Window window = null;
        if (android) window = new AndroidDownloads();
        else if (target.equals("forgeclient")) window = new StartupWindow(gameDirectory, environment, context.forge());
        // The tc4.releaseServer property points the updater at another release server, e.g. one on
        // this machine.
        String server = System.getProperty("tc4.releaseServer");
        // An unparsable property value throws IllegalArgumentException from URI.create.
        ReleaseApi api = server == null ? new ReleaseApi() : new ReleaseApi(URI.create(server));
        session = new UpdateEngine(api, UpdaterService::log, window).start(gameDirectory, context);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // On Android the self-update finishes at JVM exit instead of being launched right
            // away.
            try { session.close(); if (android && session.allowSelfUpdate()) SelfUpdate.finishAtAndroidExit(gameDirectory, UpdaterService::log); }
            catch (IOException e) { log("Could not release updater lock: " + e.getMessage()); }
        }, "ThaumcraftUpdater lock release"));
        log("EARLY_UPDATE_COMPLETE: " + session.result().message());
        // Other platforms start the self-update immediately after the session result is logged.
        if (session.allowSelfUpdate() && !android) SelfUpdate.launch(gameDirectory, UpdaterService::log);
    }

    private static void log(String message) { LOG.log(System.Logger.Level.INFO, "[ThaumcraftUpdater] " + message); }

    /** No bytecode is changed. */
    @Override
    public List<ITransformer> transformers() {
        return List.of();
    }
}
