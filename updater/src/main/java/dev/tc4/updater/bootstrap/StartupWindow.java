/*
 * Shows update downloads in a second, stripped-down Forge client JVM started from a temporary game
 * directory, and drives the download queue from requests that window sends over a loopback socket.
 * show() fills the temp directory (UI mod jar, trimmed options, connection file), starts the child
 * through launch(), then accepts connections until the child exits. Each connection must first
 * send the token, then exchanges action/value string pairs answered with length-prefixed queue
 * snapshots. A "continue" or "confirmed" request commits under the queue's lock when allowed; on
 * success "finished" is sent, show returns, and the temp directory is deleted.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;

import dev.tc4.download.DownloadQueue;
import dev.tc4.updater.UpdateEngine;
import dev.tc4.updater.UpdateTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class StartupWindow implements UpdateEngine.Window {
    private final Path game, assets; private final String forge, version;

    /**
     * Library directory defaults to game/libraries and assets to its sibling "assets", so game /g
     * gives /g/libraries and /g/assets; the game version defaults to "1.20.1".
     */
    StartupWindow(Path game, IEnvironment env, String forge) {
        this.game = game; this.forge = forge;
        Path libraries = Path.of(System.getProperty("libraryDirectory", game.resolve("libraries").toString())).toAbsolutePath();
        assets = env.getProperty(IEnvironment.Keys.ASSETSDIR.get()).orElse(libraries.resolveSibling("assets")).toAbsolutePath();
        version = env.getProperty(IEnvironment.Keys.VERSION.get()).orElse("1.20.1");
    }

    @Override public void show(DownloadQueue queue, UpdateEngine.Commit commit) throws IOException {
        // The log lies outside the temp directory, so it survives the cleanup at the end and can
        // be named in the failure message.
        Path dir = Files.createTempDirectory(game.resolve(".thaumcraftupdater"), "screen-"), log = game.resolve(".thaumcraftupdater/startup-window.log");
        // A connection must echo this token before any of its requests are served.
        String token = UUID.randomUUID().toString();
        try (ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
            Path mods = Files.createDirectory(dir.resolve("mods"));
            // The window's UI mod is copied from this jar's resources; a missing resource fails
            // with IOException before any child starts.
            try (var in = StartupWindow.class.getResourceAsStream("/META-INF/thaumcraftupdater/thaumcraftupdater-marker.jar")) {
                if (in == null) throw new IOException("Missing startup GUI");
                Files.copy(in, mods.resolve("startup-ui.jar"));
            }
            // Defaults turn off the accessibility onboarding screen and mute master volume in the
            // window.
            Path options = game.resolve("options.txt"); var settings = new ArrayList<>(List.of("onboardAccessibility:false", "soundCategory_master:0.0"));
            // Carry over the player's language, GUI scale and chat link settings.
            if (Files.isRegularFile(options)) try (var lines = Files.lines(options)) {
                // Whole-line match, so "lang:en_us" is kept while "language:x" or "fov:70" are
                // dropped.
                lines.filter(l -> l.matches("(lang|guiScale|chatLinks|chatLinksPrompt):.*")).forEach(settings::add);
            }
            Files.write(dir.resolve("options.txt"), settings);
            // Three lines: server port, token, and this process's id.
            Files.writeString(dir.resolve("connection"), server.getLocalPort() + "\n" + token + "\n" + ProcessHandle.current().pid());
            Process child = launch(dir, log);
            try {
                // A 300 ms accept timeout lets the loop recheck child.isAlive(), so a crashed
                // window ends the wait instead of blocking forever.
                server.setSoTimeout(300);
                while (child.isAlive()) {
                    Socket connection; try { connection = server.accept(); } catch (SocketTimeoutException ignored) { continue; }
                    try (Socket socket = connection) {
                        // Limits the wait for the token to 2 s; a timeout there is an IOException
                        // and drops the connection.
                        socket.setSoTimeout(2000);
                        var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        var out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                        // A wrong token, or a client that closes or fails before sending one, closes
                        // the connection without any reply.
                        String sent; try { sent = in.readUTF(); } catch (IOException dropped) { continue; }
                        // Closed by try-with-resources with no reply.
                        if (!token.equals(sent)) continue;
                        // After authentication, reads block with no timeout while waiting for the
                        // next request.
                        socket.setSoTimeout(0);
                        while (true) {
                            // Each request is two writeUTF strings: the action, then its value.
                            String action = in.readUTF(), value = in.readUTF();
                            if (action.equals("continue") || action.equals("confirmed")) {
                                boolean accepted;
                                // The readiness check and commit run under the queue's monitor, so
                                // the queue cannot change between them.
                                synchronized (queue) {
                                    // Commit only once the queue is ready and any required confirmation was given.
                                    accepted = queue.ready() && (!queue.needsConfirmation() || action.equals("confirmed"));
                                    if (accepted) {
                                        // StartupBlocked leaves show entirely, still running both
                                        // finally blocks.
                                        try { commit.run(); }
                                        catch (UpdateTransaction.StartupBlocked startup) { throw startup; }
                                        // Report the failure to the window and keep serving it.
                                        catch (IOException activationFailure) {
                                            // The failure is recorded in the queue so the next
                                            // snapshot carries its message.
                                            queue.reject(activationFailure.getMessage());
                                            send(out, queue.snapshot());
                                            continue;
                                        }
                                        // Success path: the child then gets up to 4 s to exit and
                                        // the temp directory is deleted.
                                        queue.close(); send(out, "finished"); return;
                                    }
                                }
                                // E.g. "continue" while confirmation is still needed only returns
                                // the current state.
                                send(out, queue.snapshot());
                                continue;
                            }
                            // "snapshot" only reads state; every other action is passed to the
                            // queue with its value.
                            if (!action.equals("snapshot")) queue.action(action, value);
                            send(out, queue.snapshot());
                        }
                    } catch (SocketTimeoutException ignored) { }
                }
                // Reached only when the child exits without a successful commit.
                throw new IOException("Minecraft download window exited before completion. See " + log);
            } finally {
                // Waits up to 4 s for the child to exit on its own; on interruption the flag is
                // restored and the child destroyed.
                try { if (!child.waitFor(4, TimeUnit.SECONDS)) child.destroy(); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); child.destroy(); }
            }
        } finally {
            // Reverse order deletes files before their directories; failures are only logged.
            try (var paths = Files.walk(dir)) { for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p); }
            catch (IOException e) { System.getLogger("ThaumcraftUpdater").log(System.Logger.Level.WARNING, "Window cleanup: " + e.getMessage()); }
        }
    }

    /** Writes a length-prefixed UTF-8 response to the window. */
    private static void send(DataOutputStream out, String response) throws IOException {
        // writeInt is big-endian, so "finished" goes out as a 4-byte 8 followed by 8 bytes.
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8); out.writeInt(bytes.length); out.write(bytes); out.flush();
    }

    private Process launch(Path dir, Path log) throws IOException {
        // Console logging ends up in the log file through the output redirect below.
        Path logging = Files.writeString(dir.resolve("log4j2.xml"), """
                <Configuration status="WARN">
                    <Appenders><Console name="Console"><PatternLayout pattern="[%d{HH:mm:ss}] [%t/%p] [%c]: %m%n"/></Console></Appenders>
                    <Loggers><Root level="info"><AppenderRef ref="Console"/></Root></Loggers>
                </Configuration>
                """);
        // The tc4.downloadWindow property marks the child as the download window; log4j gets the
        // config as a file URI.
        var args = new ArrayList<>(List.of("-Xms64m", "-Xmx768m", "-XX:+UseSerialGC", "-Dtc4.downloadWindow=true", "-Dlog4j.configurationFile=" + logging.toUri().toASCIIString()));
        // On macOS the window must be created on the first thread.
        if (System.getProperty("os.name").contains("Mac")) args.add("-XstartOnFirstThread");
        // Forward path and native-library settings of this process to the child JVM.
        for (String property : List.of(
                "java.library.path", "jna.tmpdir", "org.lwjgl.system.SharedLibraryExtractPath",
                "io.netty.native.workdir", "libraryDirectory", "legacyClassPath", "ignoreList",
                "mergeModules", "java.net.preferIPv6Addresses")) {
            // Only properties set in this JVM are forwarded.
            String value = System.getProperty(property);
            if (value != null) args.add("-D" + property + "=" + value);
        }
        // The child reuses this JVM's class and module paths, but its game directory is the temp
        // directory, so it loads the copied UI mod and trimmed options.
        Collections.addAll(args, "-cp", System.getProperty("java.class.path"), "--module-path",
                System.getProperty("jdk.module.path", ""), "--add-modules", "ALL-MODULE-PATH",
                "--add-opens", "java.base/java.util.jar=cpw.mods.securejarhandler",
                "--add-opens", "java.base/java.lang.invoke=cpw.mods.securejarhandler",
                "--add-exports", "java.base/sun.security.util=cpw.mods.securejarhandler",
                "--add-exports", "jdk.naming.dns/com.sun.jndi.dns=java.naming",
                "cpw.mods.bootstraplauncher.BootstrapLauncher", "--launchTarget", "forgeclient",
                "--fml.forgeVersion", forge, "--fml.mcVersion", "1.20.1",
                "--fml.forgeGroup", "net.minecraftforge", "--fml.mcpVersion", "20230612.114412",
                "--gameDir", dir.toString(), "--assetsDir", assets.toString(), "--assetIndex", "5",
                "--version", version, "--username", "Downloads", "--uuid", "00000000000000000000000000000001",
                "--accessToken", "0", "--width", "920", "--height", "540", "--userType", "legacy");
        Path file = dir.resolve("startup.args");
        // Each argument is quoted, with backslashes and quotes escaped as the java launcher's
        // @file syntax requires, e.g. C:\x becomes "C:\\x".
        Files.write(file, args.stream().map(s -> "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"").toList(),
                Charset.forName(System.getProperty("native.encoding", Charset.defaultCharset().name())));
        // javaw.exe runs without a console window on Windows.
        String exe = System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java";
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", exe).toString(), "@" + file)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }
}
