// Stand-in for the host's BootstrapLauncher: builds the environment, runs the transformation
// services of <gameDir>/mods, then starts the stand-in client or server (see README).
package cpw.mods.bootstraplauncher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

public final class BootstrapLauncher {
    private BootstrapLauncher() { }

    public static void main(String[] args) {
        try {
            launch(args);
        } catch (Throwable failure) {
            // A failing service stops the start, whatever threads it left running.
            failure.printStackTrace();
            System.exit(1);
        }
    }

    private static void launch(String[] args) throws Exception {
        // "--key value" pairs; a key followed by another key (or nothing) gets an empty value.
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(args[i].substring(2), hasValue ? args[++i] : "");
        }
        Path gameDir = Path.of(options.getOrDefault("gameDir", ".")).toAbsolutePath().normalize();
        String target = options.getOrDefault("launchTarget", "");
        Map<IEnvironment.Key<?>, Object> properties = new HashMap<>();
        properties.put(IEnvironment.Keys.GAMEDIR.get(), gameDir);
        properties.put(IEnvironment.Keys.LAUNCHTARGET.get(), target);
        if (options.containsKey("assetsDir")) properties.put(IEnvironment.Keys.ASSETSDIR.get(), Path.of(options.get("assetsDir")));
        if (options.containsKey("version")) properties.put(IEnvironment.Keys.VERSION.get(), options.get("version"));
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.ofNullable((T) properties.get(key));
            }
        };
        FMLPaths.setup(gameDir);

        Path mods = gameDir.resolve("mods");
        // The services' loader stays open: their shutdown hooks may still load classes from it.
        var serviceLoader = new URLClassLoader(urls(jarsIn(mods)), ClassLoader.getSystemClassLoader());
        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class, serviceLoader).forEach(services::add);
        for (ITransformationService service : services) {
            Set<String> others = new HashSet<>();
            for (ITransformationService other : services) if (other != service) others.add(other.name());
            service.onLoad(environment, others);
        }
        // ModLauncher also asks each service for its transformers() and applies them to classes as
        // they load, but this stub never calls transformers(), so no class is ever changed.
        for (ITransformationService service : services) service.initialize(environment);

        if (target.equals("forgeclient")) {
            // Read again after the services ran, so jars they replaced or added count.
            List<Path> jars = new ArrayList<>();
            Path extracted = Files.createTempDirectory("jarjar");
            extracted.toFile().deleteOnExit();
            // Forge's jar-in-jar loading picks one version when several jars nest the same
            // library, but this stub adds every nested jar, recursively, with no such choice.
            for (Path jar : jarsIn(mods)) addWithJarJar(jar, extracted, jars);
            var loader = new URLClassLoader(urls(jars), ClassLoader.getSystemClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            int width = Integer.parseInt(options.getOrDefault("width", "854"));
            int height = Integer.parseInt(options.getOrDefault("height", "480"));
            Minecraft.standInRun(gameDir, width, height, jars, loader);
        } else if (target.equals("forgeserver")) {
            // Unlike the real launch of this target, the forgeserver branch only prints this line
            // and starts no dedicated server.
            System.out.println("server started");
            System.out.flush();
        }
    }

    private static List<Path> jarsIn(Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> files = Files.list(mods)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".jar") && Files.isRegularFile(f)).sorted().toList();
        }
    }

    private static URL[] urls(List<Path> jars) throws IOException {
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
        return urls;
    }

    /** Adds the jar, then the jars its META-INF/jarjar/metadata.json names, extracted to a temp directory. */
    private static void addWithJarJar(Path jar, Path extracted, List<Path> jars) throws IOException {
        jars.add(jar);
        List<Path> nested = new ArrayList<>();
        try (var zip = new ZipFile(jar.toFile())) {
            var metadata = zip.getEntry("META-INF/jarjar/metadata.json");
            if (metadata == null) return;
            JsonObject json;
            try (var reader = new InputStreamReader(zip.getInputStream(metadata), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (!json.has("jars")) return;
            for (var element : json.getAsJsonArray("jars")) {
                String path = element.getAsJsonObject().get("path").getAsString();
                var entry = zip.getEntry(path);
                if (entry == null) throw new IOException("Missing jarjar entry " + path + " in " + jar);
                Path target = Files.createTempFile(extracted, "nested-", "-" + Path.of(path).getFileName());
                target.toFile().deleteOnExit();
                try (var in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                nested.add(target);
            }
        }
        for (Path inner : nested) addWithJarJar(inner, extracted, jars);
    }
}
