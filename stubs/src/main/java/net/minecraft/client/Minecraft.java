// Stand-in for the host's Minecraft client: loads the mods' @Mod classes and event subscribers,
// opens the title screen, ticks 20 times a second, prints what the current screen shows and takes
// typed commands (see README).
package net.minecraft.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class Minecraft implements Executor {
    private static volatile Minecraft instance;
    public final File f_91069_;
    private final LanguageManager language;
    private final Font font = new Font();
    private final int width, height;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Queue<String> input = new ConcurrentLinkedQueue<>();
    private final List<Subscriber> modBus = new ArrayList<>(), gameBus = new ArrayList<>();
    private volatile boolean running = true;
    private Screen screen;
    private String printed;

    private record Subscriber(String modId, Method method) { }

    private Minecraft(File gameDir, String languageCode, int width, int height) {
        this.f_91069_ = gameDir;
        this.language = new LanguageManager(languageCode);
        this.width = width;
        this.height = height;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public LanguageManager m_91102_() {
        return language;
    }

    /** Sets the screen that ScreenEvent.Opening's subscribers leave (null: none), and inits it. */
    public void m_91152_(Screen next) {
        // Given null with no world loaded, the game opens the title screen, and it calls removed()
        // on the screen being replaced. This stub does neither, so null leaves no screen at all
        // and the old screen is never told it closed.
        var event = new ScreenEvent.Opening(next);
        post(gameBus, event);
        screen = event.getNewScreen();
        if (screen != null) screen.standInInit(this, font, width, height);
    }

    public void m_91395_() {
        running = false;
    }

    /** The loading overlay: the stand-in never has one. */
    public Object m_91265_() {
        return null;
    }

    /** Runs the task on the client thread, at the start of a coming tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public static final class LanguageManager {
        private final String code;

        private LanguageManager(String code) {
            this.code = code;
        }

        public String m_264236_() {
            return code;
        }
    }

    /** Stand-in plumbing: BootstrapLauncher starts the client on the main thread; it ends the JVM. */
    public static void standInRun(Path gameDir, int width, int height, List<Path> jars, ClassLoader loader) throws Exception {
        String code = "en_us";
        Path options = gameDir.resolve("options.txt");
        if (Files.isRegularFile(options)) {
            for (String line : new String(Files.readAllBytes(options), StandardCharsets.UTF_8).split("\\R")) {
                if (line.startsWith("lang:")) code = line.substring(5).strip();
            }
        }
        var mc = new Minecraft(gameDir.toFile(), code, width, height);
        instance = mc;
        mc.readInput();
        // The game builds its translations from vanilla and every resource pack. This stub reads
        // only the lang files packed in the mod jars, for the selected code and for en_us.
        MutableComponent.useLanguage(language(jars, code), language(jars, "en_us"));
        mc.loadMods(jars, loader);
        mc.post(mc.modBus, new FMLClientSetupEvent());
        mc.m_91152_(new TitleScreen());
        mc.run();
        System.out.println("client stopped");
        System.out.flush();
        System.exit(0);
    }

    /** Every assets/<namespace>/lang/<code>.json of the mod jars, merged. */
    private static Map<String, String> language(List<Path> jars, String code) throws IOException {
        Map<String, String> entries = new HashMap<>();
        for (Path jar : jars) {
            try (var zip = new ZipFile(jar.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    if (!entry.getName().matches("assets/[^/]+/lang/" + Pattern.quote(code) + "\\.json")) continue;
                    try (var reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            if (e.getValue().isJsonPrimitive()) entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        }
        return entries;
    }

    /** Instantiates the @Mod classes and registers the client's @Mod.EventBusSubscriber classes. */
    private void loadMods(List<Path> jars, ClassLoader loader) throws Exception {
        List<Class<?>> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        // FML treats a jar as a mod only when it declares one in META-INF/mods.toml. This stub
        // scans every class of every jar, so any @Mod class found in any jar is constructed.
        for (Path jar : jars) {
            List<String> names;
            try (var zip = new ZipFile(jar.toFile())) {
                names = zip.stream().map(ZipEntry::getName)
                        .filter(n -> n.endsWith(".class") && !n.startsWith("META-INF/") && !n.endsWith("module-info.class"))
                        .map(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.')).toList();
            }
            for (String name : names) {
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Mod.class)) mods.add(type);
                    var subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                        type.getDeclaredMethods();
                        subscribers.add(type);
                    }
                } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
                    // A class that cannot load (e.g. it needs a class no jar has) is left out.
                }
            }
        }
        for (Class<?> type : mods) {
            ModLoadingContext.get().setActiveMod(type.getAnnotation(Mod.class).value());
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            try {
                constructor.newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod constructor failed: " + type.getName(), e.getCause());
            }
        }
        for (Class<?> type : subscribers) {
            var subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            for (Method method : type.getDeclaredMethods()) {
                // Forge registers every static @SubscribeEvent method of such a class for its
                // event type. This stub keeps only those whose parameter accepts
                // FMLClientSetupEvent on the mod bus or ScreenEvent.Opening on the game bus, since
                // those are the only two events it ever posts.
                if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
                method.setAccessible(true);
                Class<?> event = method.getParameterTypes()[0];
                if (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD && event.isAssignableFrom(FMLClientSetupEvent.class)) {
                    modBus.add(new Subscriber(subscriber.modid(), method));
                } else if (subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE && event.isAssignableFrom(ScreenEvent.Opening.class)) {
                    gameBus.add(new Subscriber(subscriber.modid(), method));
                }
            }
        }
    }

    /** A subscriber's exception crashes the client. */
    private void post(List<Subscriber> bus, Object event) {
        for (Subscriber subscriber : bus) {
            ModLoadingContext.get().setActiveMod(subscriber.modId());
            try {
                subscriber.method().invoke(null, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Event subscriber failed: " + subscriber.method(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void run() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            Runnable task;
            while (running && (task = tasks.poll()) != null) task.run();
            String line = running ? input.poll() : null;
            if (line != null) command(line);
            if (!running) break;
            if (screen != null) screen.m_86600_();
            print();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else if (wait < -1_000_000_000L) next = System.nanoTime();
        }
    }

    /** Renders the screen and prints what it shows when that differs from the last printout. */
    private void print() {
        var graphics = new GuiGraphics();
        if (screen != null) screen.m_88315_(graphics, -1, -1, 0);
        var out = new StringBuilder("screen ").append(screen == null ? "none" : screen.getClass().getSimpleName()).append('\n');
        for (String text : graphics.drawnText()) out.append("text ").append(text).append('\n');
        int fields = 0;
        for (AbstractWidget widget : widgets()) {
            if (widget instanceof Button) {
                out.append("button [").append(widget.message()).append(']').append(widget.f_93623_ ? "" : " (disabled)").append('\n');
            } else if (widget instanceof EditBox box) {
                out.append("field ").append(++fields).append(" [").append(box.value()).append(']');
                if (box.textColor() != EditBox.DEFAULT_TEXT_COLOR) out.append(String.format(" (colour %06x)", box.textColor() & 0xffffff));
                out.append('\n');
            }
        }
        String text = out.toString();
        if (!text.equals(printed)) {
            printed = text;
            System.out.print(text);
            System.out.flush();
        }
    }

    private List<AbstractWidget> widgets() {
        return screen == null ? List.of() : screen.standInWidgets();
    }

    private void command(String line) {
        String word = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (word) {
            case "click" -> {
                Button button = null;
                for (AbstractWidget w : widgets()) if (button == null && w instanceof Button b && b.message().toString().equals(rest)) button = b;
                for (AbstractWidget w : widgets()) if (button == null && w instanceof Button b && b.message().toString().startsWith(rest)) button = b;
                if (button == null) reply("no button: " + rest);
                else if (!button.f_93623_) reply("button disabled: " + rest);
                else button.press();
            }
            case "type" -> {
                int space = rest.indexOf(' ');
                String number = space < 0 ? rest : rest.substring(0, space);
                List<EditBox> boxes = new ArrayList<>();
                for (AbstractWidget w : widgets()) if (w instanceof EditBox box) boxes.add(box);
                int n;
                try { n = Integer.parseInt(number); } catch (NumberFormatException e) { n = 0; }
                if (n < 1 || n > boxes.size()) reply("no field: " + number);
                else boxes.get(n - 1).m_94144_(space < 0 ? "" : rest.substring(space + 1));
            }
            case "drop" -> {
                if (screen == null) reply("no screen");
                else screen.m_7400_(List.of(Path.of(rest)));
            }
            case "scroll" -> {
                if (!rest.equals("up") && !rest.equals("down")) reply("unknown command: " + line);
                else if (screen == null) reply("no screen");
                else screen.m_6050_(0, 0, rest.equals("up") ? 1 : -1);
            }
            case "config" -> {
                var factory = ModLoadingContext.get().extension(rest, ConfigScreenHandler.ConfigScreenFactory.class);
                if (factory == null) reply("no config screen: " + rest);
                else m_91152_(factory.screenFunction().apply(this, screen));
            }
            case "quit" -> m_91395_();
            default -> reply("unknown command: " + line);
        }
    }

    private static void reply(String message) {
        System.out.println(message);
        System.out.flush();
    }

    /** Typed lines come from standard input and, if CLIENT_INPUT_FILE names a file, from lines appended to it. */
    private void readInput() {
        var stdin = new Thread(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) offer(line);
            } catch (IOException ignored) {
                // Standard input closed: only the input file remains.
            }
        }, "Client input");
        stdin.setDaemon(true);
        stdin.start();
        String file = System.getenv("CLIENT_INPUT_FILE");
        if (file == null || file.isEmpty()) return;
        Path path = Path.of(file);
        var follower = new Thread(() -> follow(path), "Client input file");
        follower.setDaemon(true);
        follower.start();
    }

    private void follow(Path path) {
        // Lines already in the file are old; a file that appears later is read from its start.
        long position = 0;
        try { position = Files.size(path); } catch (IOException missing) { }
        byte[] pending = new byte[0];
        while (true) {
            try {
                Thread.sleep(50);
                if (!Files.exists(path)) { position = 0; pending = new byte[0]; continue; }
                try (var in = new RandomAccessFile(path.toFile(), "r")) {
                    long size = in.length();
                    if (size < position) { position = 0; pending = new byte[0]; }
                    if (size == position) continue;
                    byte[] read = new byte[(int) Math.min(size - position, 1 << 20)];
                    in.seek(position);
                    in.readFully(read);
                    position += read.length;
                    byte[] all = Arrays.copyOf(pending, pending.length + read.length);
                    System.arraycopy(read, 0, all, pending.length, read.length);
                    int start = 0;
                    for (int i = 0; i < all.length; i++) {
                        if (all[i] != '\n') continue;
                        offer(new String(all, start, i - start, StandardCharsets.UTF_8));
                        start = i + 1;
                    }
                    pending = Arrays.copyOfRange(all, start, all.length);
                }
            } catch (IOException e) {
                // Unreadable for now: try again at the next poll.
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void offer(String line) {
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        if (!line.isBlank()) input.add(line);
    }
}
