/*
 * Swaps the first title or accessibility onboarding screen for a DownloadScreen, but only when the
 * system property tc4.downloadWindow is true, and drives that screen from a process reached over a
 * local TCP socket. The connection file gives the port, a token sent first, and the parent pid.
 * The anonymous Controller then trades one request for one reply: two writeUTF strings go out, and
 * an int length plus that many UTF-8 bytes come back. The latest reply is kept in current, and
 * proceed reads it to choose the next request.
 */
package dev.tc4.updaterui;

import com.google.gson.JsonParser;

import dev.tc4.download.ui.DownloadScreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "thaumcraftupdater", value = Dist.CLIENT)
public final class UpdateScreen {

    private static boolean opened;

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) throws IOException {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (!Boolean.getBoolean("tc4.downloadWindow") || opened
                || !(event.getNewScreen() instanceof TitleScreen || event.getNewScreen() instanceof AccessibilityOnboardingScreen)) {
            return;
        }
        // Set before any file or socket work, so a failure below still blocks a second attempt on
        // a later screen opening.
        opened = true;
        // The "connection" file holds the controller's port, the session token and the parent process id.
        var data = Files.readAllLines(FMLPaths.GAMEDIR.get().resolve("connection"));
        // Throws if no live process has that id, so the screen is never shown without a parent to
        // follow, and before the socket is opened.
        var parent = ProcessHandle.of(Long.parseLong(data.get(2))).orElseThrow();
        var socket = new Socket("127.0.0.1", Integer.parseInt(data.get(0)));
        socket.setTcpNoDelay(true);
        var input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        var output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // The token goes out before any action, so the controller's first message on the
        // connection is always the token.
        output.writeUTF(data.get(1));
        output.flush();
        var mc = Minecraft.m_91087_();
        // Shut the game down once the launching process goes away.
        parent.onExit().thenRun(() -> mc.execute(mc::m_91395_));
        event.setNewScreen(new DownloadScreen(new DownloadScreen.Controller() {
            // This initializer runs while the controller is being built, so the first snapshot is
            // fetched synchronously before DownloadScreen gets it; a failure there propagates out
            // of this event handler.
            private String current = request("snapshot", "");

            private String request(String action, String id) {
                try {
                    output.writeUTF(action);
                    output.writeUTF(id);
                    output.flush();
                    var size = input.readInt();
                    // Caps the reply at 4 MiB (4,194,304 bytes) and rejects negative lengths
                    // before the buffer is allocated.
                    if (size < 0 || size > 4 * 1024 * 1024) {
                        throw new IOException("Invalid download state length");
                    }
                    var bytes = new byte[size];
                    input.readFully(bytes);
                    return new String(bytes, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // Unchecked so it can pass through the Controller methods and the
                    // CompletableFuture.
                    throw new UncheckedIOException("Lost startup download controller", e);
                }
            }

            @Override
            public String snapshot() {
                return current = request("snapshot", "");
            }

            @Override
            public void action(String action, String id) {
                current = request(action, id);
            }

            @Override
            public boolean proceed() {
                // current must be a JSON object with a boolean confirm member; {"confirm":true}
                // sends "confirmed" and false sends "continue".
                boolean confirm = JsonParser.parseString(current).getAsJsonObject().get("confirm").getAsBoolean();
                // The reply is awaited on the common pool, and mc.execute brings the result back
                // to the client thread.
                CompletableFuture.supplyAsync(() -> request(confirm ? "confirmed" : "continue", ""))
                        .whenComplete((reply, error) -> mc.execute(() -> {
                            // Either an error or the reply "finished" calls m_91395_; any other
                            // reply becomes the new state, shown in a fresh DownloadScreen that
                            // reuses this controller.
                            if (error != null || "finished".equals(reply)) {
                                mc.m_91395_();
                            } else {
                                current = reply;
                                mc.m_91152_(new DownloadScreen(this));
                            }
                        }));
                // Returns at once, before the reply arrives.
                return true;
            }
        }));
    }
}
