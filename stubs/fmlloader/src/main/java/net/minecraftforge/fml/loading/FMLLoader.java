// Stand-in for the host's FMLLoader: only the class, so that its module (this jar, an automatic
// module named by its file fmlloader-1.20.1-47.2.0.jar) reports the Forge version (see README).
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private FMLLoader() { }
}
