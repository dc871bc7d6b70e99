// Stand-in for the host's ClickEvent: what clicking a styled text does (see README).
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** Stand-in plumbing. */
    public Action action() {
        return action;
    }

    /** Stand-in plumbing. */
    public String value() {
        return value;
    }

    public enum Action {
        OPEN_URL
    }
}
