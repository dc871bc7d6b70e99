// Stand-in for the host's Screen: title, size, widgets and the hooks the client calls (see README).
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public abstract class Screen {
    public Minecraft f_96541_;
    public Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    public final Component f_96539_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Stand-in plumbing: what setting a screen does, as in the game: size it, clear its widgets, init. */
    public final void standInInit(Minecraft minecraft, Font font, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = font;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    /** Stand-in plumbing: the widgets in the order they were added. */
    public final List<AbstractWidget> standInWidgets() {
        return Collections.unmodifiableList(widgets);
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void m_232761_() {
        widgets.clear();
        m_7856_();
    }

    public void m_86600_() {
    }

    /** Widgets are listed by the client's printout, so nothing is drawn here. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7400_(List<Path> files) {
    }

    /** An OPEN_URL click prints "open <url>" in place of opening a browser. */
    public boolean m_5561_(Style style) {
        ClickEvent event = style == null ? null : style.clickEvent();
        if (event == null || event.action() != ClickEvent.Action.OPEN_URL) return false;
        System.out.println("open " + event.value());
        System.out.flush();
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }
}
