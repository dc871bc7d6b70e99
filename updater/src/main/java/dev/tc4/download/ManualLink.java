/*
 * Builds the ordered list of manual download pages. Duplicate URIs are dropped, only http or https
 * URLs with a host and no user info are kept, and each link is labeled by its host and sorted by
 * label rank.
 */
package dev.tc4.download;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public record ManualLink(URI url, String type) {
    /**
     * The sort is stable, so links of equal rank keep their input order. The Chinese wiki label
     * ranks first only when chinese is true; otherwise it ranks 6, after every other label. A
     * plain repository link and an unknown host both rank 4.
     */
    public static List<ManualLink> ordered(Collection<URI> pages, boolean chinese) {
        return pages.stream()
                .distinct()
                .filter(url -> url.getHost() != null && url.getUserInfo() == null
                        && ("http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme())))
                .map(url -> new ManualLink(url, typeOf(url)))
                .sorted(Comparator.comparingInt(link -> switch (link.type) {
                    case "MC 百科" -> chinese ? 0 : 6;
                    case "CurseForge" -> 1;
                    case "Modrinth" -> 2;
                    case "GitHub Release" -> 3;
                    default -> 4;
                }))
                .toList();
    }

    private static String typeOf(URI uri) {
        // Hosts are matched lower-cased and exactly, so unlisted subdomains fall to the default,
        // which uses the raw host as the label. A github.com link counts as a release page when
        // its path contains "/releases".
        return switch (uri.getHost().toLowerCase(Locale.ROOT)) {
            case "www.mcmod.cn", "mcmod.cn" -> "MC 百科";
            case "curseforge.com", "www.curseforge.com" -> "CurseForge";
            case "modrinth.com", "www.modrinth.com" -> "Modrinth";
            case "github.com" -> uri.getPath().contains("/releases") ? "GitHub Release" : "GitHub";
            case "tc4c.modsite.example", "tc4c1.modsite.example", "sn.modsite.example" -> "官网";
            default -> uri.getHost();
        };
    }
}
