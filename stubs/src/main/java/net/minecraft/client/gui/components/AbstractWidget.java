// Stand-in for the host's AbstractWidget: the base of Button and EditBox, with a message,
// tooltip and active flag (see README).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    private Component message;
    private Tooltip tooltip;

    /** Nothing is drawn, so the position and size are not kept. */
    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.message = message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** Stand-in plumbing: the label. */
    public Component message() {
        return message;
    }
}
