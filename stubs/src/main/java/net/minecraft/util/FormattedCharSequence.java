// Stand-in for the host's FormattedCharSequence: one line wrapped by Font; its toString is its text (see README).
package net.minecraft.util;

public interface FormattedCharSequence {
}
