// Stand-in for the host's Style: immutable colour, underline and click event (see README).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    static final Style EMPTY = new Style(null, null, null);
    private final ChatFormatting color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style m_131140_(ChatFormatting format) {
        return new Style(format, underlined, clickEvent);
    }

    public Style m_131162_(Boolean underline) {
        return new Style(color, underline, clickEvent);
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(color, underlined, event);
    }

    /** Stand-in plumbing: the click event, or null. */
    public ClickEvent clickEvent() {
        return clickEvent;
    }
}
