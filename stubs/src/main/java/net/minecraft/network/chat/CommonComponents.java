// Stand-in for the host's CommonComponents: shared labels, as plain literals (see README).
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_130656_ = Component.m_237113_("Cancel");
    public static final Component f_130653_ = Component.m_237113_("ON");
    public static final Component f_130654_ = Component.m_237113_("OFF");

    private CommonComponents() { }
}
