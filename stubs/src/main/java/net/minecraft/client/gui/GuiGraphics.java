// Stand-in for the host's GuiGraphics: draws nothing, records the text drawn for the client's printout (see README).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    public void m_280430_(Font font, Component text, int x, int y, int color) {
        drawn.add(text.toString());
    }

    public void m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add(text);
    }

    public void m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawn.add(text.toString());
    }

    /** Centred on x. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawn.add(text.toString());
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) drawn.add(line.toString());
    }

    /** Stand-in plumbing: the strings drawn so far, in draw order. */
    public List<String> drawnText() {
        return drawn;
    }
}
