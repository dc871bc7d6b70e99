/*
 * Edits the UpdaterConfig of the game directory and is registered as the mod's config screen
 * during client setup. The constructor loads an editable config and copies it into draft fields;
 * if loading fails, only the cancel button and the error text appear. Each widget writes its draft
 * field through a callback and then calls changed, which rebuilds the config with draft(), decides
 * whether reset and save are enabled, and validates it. Save calls saveEdits with the initial
 * config and then leaves through m_7379_. Rows are indexes into KEYS, and y and tip lay out each
 * row.
 */
package dev.tc4.updaterui;

import dev.tc4.updater.UpdateMode;
import dev.tc4.updater.UpdaterConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "thaumcraftupdater", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UpdaterSettingsScreen extends Screen {
    /**
     * The list order is the row order (0 baseline through 5 installOnce), and labels, tooltips and
     * field names all look up rows here, so reordering it moves text off its widget.
     */
    private static final List<String> KEYS = List.of("baseline", "majorUpdates", "stableUpdates", "testingUpdates", "thirdPartyOnly", "installOnce");

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The factory builds a new screen on each opening and passes mc.f_91069_ as a Path for the
        // game directory.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () -> new ConfigScreenHandler.ConfigScreenFactory(
                (mc, parent) -> new UpdaterSettingsScreen(parent, mc.f_91069_.toPath())));
    }

    private static Component text(String key) {
        return Component.m_237115_("thaumcraftupdater.settings." + key);
    }

    private final Screen parent;
    private final Path game;
    private UpdaterConfig initial;
    /**
     * requests is installOnce joined with ", ", for example ["a","b"] becomes "a, b", and draft()
     * splits it back.
     */
    private String baseline, requests;
    private UpdateMode major, stable, testing;
    private boolean thirdParty;
    private Component error;
    private Button save, reset;
    private EditBox baselineField, requestsField;
    private int left, center, fieldWidth;

    private UpdaterSettingsScreen(Screen parent, Path game) {
        super(text("title"));
        this.parent = parent;
        this.game = game;
        try {
            initial = UpdaterConfig.forEditing(game);
            // If forEditing throws, initial and every draft field stay null and error holds the
            // message.
            setDraft(initial);
        } catch (IOException e) {
            error = Component.m_237113_(e.getMessage());
        }
    }

    /**
     * Only draft fields change here, not existing widgets, so the reset button calls m_232761_
     * after it.
     */
    private void setDraft(UpdaterConfig config) {
        baseline = config.baseline();
        requests = String.join(", ", config.installOnce());
        major = config.majorUpdates();
        stable = config.stableUpdates();
        testing = config.testingUpdates();
        thirdParty = config.thirdPartyOnly();
    }

    @Override
    protected void m_7856_() {
        // For width 300: span 276, left 12, center 150, fieldWidth 138, buttonWidth 89; for width
        // 1000 the span is capped at 414, so left 293 and center 500.
        int span = Math.min(this.f_96543_ - 24, 414);
        left = (this.f_96543_ - span) / 2;
        center = left + span / 2;
        fieldWidth = left + span - center;
        int buttonWidth = (span - 8) / 3;
        this.m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, this.f_96544_ - 29, buttonWidth, 20).m_253136_());
        // Without a loaded config only the cancel button is offered.
        if (initial == null) return;
        reset = this.m_142416_(Button.m_253074_(text("reset"), b -> {
                    setDraft(UpdaterConfig.defaults());
                    m_232761_();
                })
                .m_252987_(left, this.f_96544_ - 29, buttonWidth, 20).m_253136_());

        baselineField = field(0, baseline, value -> baseline = value);
        mode(1, major, value -> major = value);
        mode(2, stable, value -> stable = value);
        mode(3, testing, value -> testing = value);
        this.m_142416_(Button.m_253074_(thirdParty ? CommonComponents.f_130653_ : CommonComponents.f_130654_, b -> {
                    thirdParty = !thirdParty;
                    b.m_93666_(thirdParty ? CommonComponents.f_130653_ : CommonComponents.f_130654_);
                    changed();
                })
                .m_252987_(center, y(4), fieldWidth, 20).m_257505_(tip(4)).m_253136_());
        requestsField = field(5, requests, value -> requests = value);

        save = this.m_142416_(Button.m_253074_(text("save"), b -> {
                    try {
                        draft().saveEdits(game, initial);
                        m_7379_();
                    } catch (IOException | RuntimeException failure) {
                        error = Component.m_237113_(failure.getMessage());
                    }
                })
                .m_252987_(left + span - buttonWidth, this.f_96544_ - 29, buttonWidth, 20).m_253136_());
        // Run once after every widget exists so save and reset start in the right state; before
        // save is assigned, changed returns early.
        changed();
    }

    private int y(int row) {
        // Rows start at y 40 with a step of at most 25 that shrinks with height; for height 200
        // the step is (200-91)/6 = 18, so row 5 sits at 130.
        return 40 + row * Math.min(25, (this.f_96544_ - 91) / 6);
    }

    private Tooltip tip(int row) {
        var key = KEYS.get(row);
        // The tooltip shows the raw key, a line break, then the translated help text.
        return Tooltip.m_257550_(Component.m_237113_(key).m_130946_("\n").m_7220_(text(key + ".help")));
    }

    private EditBox field(int row, String value, Consumer<String> update) {
        var field = this.m_142416_(new EditBox(this.f_96547_, center + 1, y(row) + 1, fieldWidth - 2, 18, text(KEYS.get(row))));
        // No practical length limit, so a long list of requests is not cut off.
        field.m_94199_(Integer.MAX_VALUE);
        field.m_94144_(value);
        if (row == 5) field.m_257771_(text("install_hint"));
        field.m_257544_(tip(row));
        // The listener is added after the starting value is set, so that value is not passed to
        // update.
        field.m_94151_(s -> {
            update.accept(s);
            changed();
        });
        return field;
    }

    private void mode(int row, UpdateMode original, Consumer<UpdateMode> update) {
        this.m_142416_(Button.m_253074_(text(original.configValue()), b -> {
                    // Reads the current draft value for the row, since original is only the value
                    // at creation; row 1 is major, 2 stable, any other testing.
                    var current = switch (row) {
                        case 1 -> major;
                        case 2 -> stable;
                        default -> testing;
                    };
                    // Cycle ask -> yes -> no -> ask.
                    var next = switch (current) {
                        case ASK -> UpdateMode.YES;
                        case YES -> UpdateMode.NO;
                        case NO -> UpdateMode.ASK;
                    };
                    update.accept(next);
                    b.m_93666_(text(next.configValue()));
                    changed();
                })
                .m_252987_(center, y(row), fieldWidth, 20).m_257505_(tip(row)).m_253136_());
    }

    private UpdaterConfig draft() {
        // The -1 limit keeps trailing empty entries, so "a, ,b," gives ["a","","b",""], while a
        // blank string gives an empty list.
        var ids = requests.isBlank() ? List.<String>of() : Arrays.stream(requests.split(",", -1)).map(String::strip).toList();
        return new UpdaterConfig(major, stable, testing, ids, baseline, thirdParty);
    }

    private void changed() {
        if (save == null) return;
        var config = draft();
        reset.f_93623_ = !config.equals(UpdaterConfig.defaults());
        // Both fields go back to the normal colour first, so a field that has been corrected loses
        // its red highlight.
        baselineField.m_94202_(0xe0e0e0);
        requestsField.m_94202_(0xe0e0e0);
        try {
            config.validateEdits();
            // Save is enabled only when the draft is valid and differs from the loaded config.
            save.f_93623_ = !config.equals(initial);
            error = null;
        } catch (IOException failure) {
            // The baseline is blamed when validBaseline rejects it; otherwise the requests field
            // is highlighted, so only one field is marked at a time.
            var badBaseline = !UpdaterConfig.validBaseline(baseline);
            (badBaseline ? baselineField : requestsField).m_94202_(0xff9890);
            error = text(badBaseline ? "invalid_baseline" : "invalid_requests");
            save.f_93623_ = false;
        }
    }

    @Override
    public void m_7379_() {
        // Used by cancel and after a successful save; it passes parent to m_91152_.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xffffff);
        g.m_280653_(this.f_96547_, text("next_launch"), this.f_96543_ / 2, 24, 0xb8c5cf);
        // Row labels are drawn only when a config was loaded, since otherwise no row widgets
        // exist.
        if (initial != null) {
            for (int i = 0; i < KEYS.size(); i++) {
                g.m_280430_(this.f_96547_, text(KEYS.get(i)), left, y(i) + 6, 0xffffff);
            }
        }
        if (error != null) {
            // Errors are drawn just above the button row, at height minus 43.
            g.m_280653_(this.f_96547_, error, this.f_96543_ / 2, this.f_96544_ - 43, 0xff9890);
        }
        super.m_88315_(g, mx, my, dt);
    }
}
