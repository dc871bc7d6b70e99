// Stand-in for the host's EditBox: a one-line text field (see README).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    /** Stand-in plumbing: the text colour a field has until m_94202_ changes it. */
    public static final int DEFAULT_TEXT_COLOR = 0xe0e0e0;
    private String value = "";
    private int maxLength = 32;
    private int textColor = DEFAULT_TEXT_COLOR;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value);
    }

    /** Sets the text, cut to the maximum length, and tells the responder as typing does. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94202_(int color) {
        textColor = color;
    }

    /** Stand-in plumbing. */
    public String value() {
        return value;
    }

    /** Stand-in plumbing. */
    public int textColor() {
        return textColor;
    }
}
