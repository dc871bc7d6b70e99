// Stand-in for the host's AccessibilityOnboardingScreen: a first-start screen; the stand-in client
// never opens it by itself (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.m_237113_("Accessibility"));
    }
}
