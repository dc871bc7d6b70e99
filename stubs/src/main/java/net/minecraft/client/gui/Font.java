// Stand-in for the host's Font: every character is 6 px wide (see README).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    /** Word-wraps at most width / 6 characters a line (at least one); words longer than that are cut. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.toString().split("\n", -1)) {
            while (rest.length() > max) {
                int space = rest.lastIndexOf(' ', max);
                int end = space > 0 ? space : max;
                lines.add(new Line(rest.substring(0, end).stripTrailing()));
                rest = rest.substring(end).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** The longest start of the text that fits the width. */
    public String m_92834_(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }

    private record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
