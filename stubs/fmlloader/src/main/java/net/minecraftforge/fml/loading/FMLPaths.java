// Stand-in for the host's FMLPaths: the game directory the launcher was started with (see README).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return gameDir;
    }

    /** Stand-in plumbing: BootstrapLauncher sets the game directory before any mod code runs. */
    public static void setup(Path gameDirectory) {
        gameDir = gameDirectory.toAbsolutePath().normalize();
    }
}
