package dev.tc4.updater.bootstrap;

import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.util.Map;

/**
 * Runs updates without a startup window when Minecraft is launched from an Android launcher.
 */
public final class AndroidDownloads implements UpdateEngine.Window {
    /**
     * Either launcher variable alone is enough; the generic Android check needs both ANDROID_ROOT
     * and ANDROID_DATA, because && binds tighter than ||.
     */
    static boolean detected(Map<String, String> environment) {
        return environment.containsKey("POJAV_NATIVEDIR")
                || environment.containsKey("ZALITH_VERSION_CODE")
                || environment.containsKey("ANDROID_ROOT") && environment.containsKey("ANDROID_DATA");
    }

    @Override
    public boolean canPrompt() {
        // Always false, since nothing is shown to ask the player.
        return false;
    }

    @Override
    public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException {
        // Nothing can prompt here, so the queue runs headless before committing.
        queue.runWithoutWindow();
        commit.run();
    }
}
