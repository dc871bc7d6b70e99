// Stand-in for the host's ChatFormatting: the one format the callers use (see README).
package net.minecraft;

public enum ChatFormatting {
    AQUA
}
