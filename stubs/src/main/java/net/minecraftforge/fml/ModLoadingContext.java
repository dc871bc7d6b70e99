// Stand-in for the host's ModLoadingContext: extension points registered per mod id (see README).
package net.minecraftforge.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<String, Map<Class<?>, Supplier<?>>> extensions = new ConcurrentHashMap<>();
    private volatile String activeMod = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.computeIfAbsent(activeMod, id -> new ConcurrentHashMap<>()).put(point, extension);
    }

    /** Stand-in plumbing: the client sets the mod whose code runs (constructor or subscriber). */
    public void setActiveMod(String modId) {
        activeMod = modId;
    }

    /** Stand-in plumbing: the extension a mod registered for a point, or null. */
    public <T> T extension(String modId, Class<T> point) {
        Supplier<?> supplier = extensions.getOrDefault(modId, Map.of()).get(point);
        return supplier == null ? null : point.cast(supplier.get());
    }
}
