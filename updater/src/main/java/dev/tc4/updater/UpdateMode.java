package dev.tc4.updater;

import java.io.IOException;

/** How an update channel is applied: offered for a prompt, applied, or never applied. */
public enum UpdateMode {
    ASK, YES, NO;

    public String configValue() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Takes yes / no / ask and the legacy values 是 / 否 / 询问. */
    public static UpdateMode parse(Object value) throws IOException {
        if (value instanceof String text) switch (text) {
            case "yes", "是": return YES;
            case "no", "否": return NO;
            case "ask", "询问": return ASK;
            default: break;
        }
        throw new IOException("Invalid update mode: " + value);
    }

    /** Both modes apply and no wins: NO if either is NO, else ASK if either is ASK, else YES. */
    public static UpdateMode combine(UpdateMode channel, UpdateMode major) {
        if (channel == NO || major == NO) return NO;
        return channel == ASK || major == ASK ? ASK : YES;
    }
}
