// Stand-in for the host's Dist: the two sides a subscriber can name (see README).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
