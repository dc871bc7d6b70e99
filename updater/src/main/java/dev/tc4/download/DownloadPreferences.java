/*
 * Decides whether the Chinese localization download should run. chinese reads the preference from
 * the game's client TOML config, parse maps it to a Mode, and enabled resolves DETECT through a
 * network region lookup. The lookup in country asks a plain-text trace endpoint for a two-letter
 * country code, falls back to a JSON endpoint when that yields nothing, and caches the result in a
 * static field.
 */
package dev.tc4.download;

import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/** Startup-download preference and anonymous network-region detection. */
public final class DownloadPreferences {
    /** TOML key under Thaumcraft's `downloads` category. */
    public static final String KEY = "downloads.chinese_localization";

    public enum Mode {
        ENABLED,
        DISABLED,
        DETECT
    }

    /**
     * Null until the first lookup, then a two-letter code or an empty string; an empty result is
     * cached too, so a failed lookup is not retried.
     */
    private static String detectedCountry;

    private DownloadPreferences() {
    }

    /**
     * Accepts only String values. Trimming and upper-casing with Locale.ROOT makes " detect "
     * match DETECT, and the Chinese aliases are matched unchanged. Null, non-strings and unknown
     * words yield empty.
     */
    public static Optional<Mode> parse(Object value) {
        if (!(value instanceof String mode)) return Optional.empty();
        return switch (mode.strip().toUpperCase(Locale.ROOT)) {
            case "ENABLED", "启用" -> Optional.of(Mode.ENABLED);
            case "DISABLED", "禁用" -> Optional.of(Mode.DISABLED);
            case "DETECT", "检测" -> Optional.of(Mode.DETECT);
            default -> Optional.empty();
        };
    }

    public static boolean chinese(Path game) {
        // DETECT is used when the file is absent, the key is missing (get returns null, which
        // parse rejects), the value is unrecognized, or reading fails.
        var mode = Mode.DETECT;
        var config = game.resolve("config/thaumcraft-client.toml");
        if (Files.isRegularFile(config)) {
            try (var input = Files.newBufferedReader(config)) {
                mode = parse(new TomlParser().parse(input).get(KEY)).orElse(Mode.DETECT);
            } catch (IOException | RuntimeException error) {
                System.getLogger("ThaumcraftDownloads")
                        .log(System.Logger.Level.WARNING, "Cannot read Chinese localization preference", error);
            }
        }
        // The method reference is passed uncalled, so the network is consulted only when the mode
        // is DETECT.
        return enabled(mode, DownloadPreferences::country);
    }

    /**
     * The Supplier fetches the country lazily, only for DETECT. Only an exact "CN" enables the
     * download, so an empty lookup result disables it.
     */
    static boolean enabled(Mode mode, Supplier<String> country) {
        return switch (mode) {
            case ENABLED -> true;
            case DISABLED -> false;
            case DETECT -> "CN".equals(country.get());
        };
    }

    /**
     * Synchronized so concurrent callers share one cached lookup instead of each running its own
     * network queries.
     */
    private static synchronized String country() {
        if (detectedCountry != null) return detectedCountry;
        detectedCountry = queryCountry("https://www.cloudflare.com/cdn-cgi/trace", true);
        if (detectedCountry.isEmpty()) {
            detectedCountry = queryCountry("https://api.country.is/", false);
        }
        return detectedCountry;
    }

    /**
     * Returns a two-letter upper-case code, or "" on a non-200 status, timeout, malformed body or
     * parse error. At most 4096 bytes of the body are read. In trace mode the code comes from a
     * line that is exactly "loc=XX" (e.g. "loc=DE" gives "DE"); otherwise it comes from the
     * "country" field of a JSON object.
     */
    private static String queryCountry(String endpoint, boolean trace) {
        try {
            var connection = (HttpURLConnection) URI.create(endpoint).toURL().openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
                try (var input = connection.getInputStream()) {
                    var body = new String(input.readNBytes(4096), StandardCharsets.UTF_8);
                    var code = trace
                            ? body.lines().filter(line -> line.matches("loc=[A-Z]{2}"))
                            .map(line -> line.substring(4)).findFirst().orElse("")
                            : JsonParser.parseString(body).getAsJsonObject().get("country").getAsString();
                    // Re-checks the JSON-path value, which may be any string, including a
                    // lower-case one.
                    return code.matches("[A-Z]{2}") ? code : "";
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException error) {
            System.getLogger("ThaumcraftDownloads").log(System.Logger.Level.DEBUG, "Network region unavailable", error);
            return "";
        }
    }
}
