package dev.tc4.updaterui;

import net.minecraftforge.fml.common.Mod;

/** The mod entry Forge needs for the id; the screens register themselves as event subscribers. */
@Mod("thaumcraftupdater")
public final class UpdaterMod {
}
