/*
 * Drives the updater settings screen in a client game through typed commands, and checks the
 * printed widget list and the saved config file. The test edits each control, sees an invalid
 * baseline name disable Save, then saves and resets. Finally it changes the file behind the open
 * editor, so Save is refused and Cancel leaves the outside edit in place.
 */
package dev.tc4.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tc4.it.Harness.Game;
import dev.tc4.it.Harness.Server;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The settings screen behind the Mods list's Config button. */
class SettingsIT {
    @Test
    void editsValidatesResetsAndSavesTheConfig() throws Exception {
        try (var server = new Server(); var game = new Game()) {
            server.catalog("/latest.json", "default", List.of(), Map.of());
            var config = game.dir.resolve("config/thaumcraftupdater.toml");
            // The first button, majorUpdates, starts at Ask, followed by Yes, No, OFF and an empty
            // installOnce field; Save stays disabled until something changes.
            game.start("forgeclient", server).await("screen TitleScreen").type("config thaumcraftupdater")
                    .await("screen UpdaterSettingsScreen").await("button [Ask]\nbutton [Yes]\nbutton [No]\nbutton [OFF]\nfield 2 []\nbutton [Save] (disabled)");
            // Clicking Ask turns the first button into Yes, so two Yes buttons follow each other;
            // OFF toggles to ON, which is saved as thirdPartyOnly = true.
            game.type("click Ask").await("button [Yes]\nbutton [Yes]").type("click OFF").await("button [ON]");
            game.type("type 1 Not A Name").await("text Invalid baseline name").await("field 1 [Not A Name] (colour ff9890)\n")
                    .await("button [Save] (disabled)");
            // Field 2 takes a comma-separated list, which is saved as the installOnce array.
            game.type("type 1 lts").type("type 2 beta, gamma").await("field 2 [beta, gamma]\nbutton [Save]\n");
            game.type("click Save").await("screen TitleScreen");
            String saved = Files.readString(config);
            assertTrue(saved.contains("majorUpdates = \"yes\"") && saved.contains("thirdPartyOnly = true")
                    && saved.contains("baseline = \"lts\"") && saved.contains("installOnce = [\"beta\", \"gamma\"]"), saved);
            // Reset brings back the defaults, and Save is then enabled because the form differs
            // from the saved file.
            game.type("config thaumcraftupdater").await("screen UpdaterSettingsScreen").type("click Reset")
                    .await("button [Ask]\nbutton [Yes]\nbutton [No]\nbutton [OFF]\nfield 2 []\nbutton [Save]\n");
            // Changing the file on disk while the editor is open makes the next Save refuse.
            Files.writeString(config, saved.replace("\"lts\"", "\"other\""));
            game.type("click Save").await("text Configuration changed. Reopen the editor.");
            game.type("click Cancel").await("screen TitleScreen");
            assertTrue(Files.readString(config).contains("\"other\""));
            game.type("quit");
            assertEquals(0, game.exit());
        }
    }
}
