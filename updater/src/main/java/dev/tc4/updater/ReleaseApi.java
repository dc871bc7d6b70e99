/*
 * Fetches release catalogs from a fixed or given list of sites, checks every entry they declare,
 * and downloads release files with limits on size, origin and hash. The public snapshot methods
 * try the catalog-capable sites in order and parse the first good response into a Catalog of
 * Channels and Release records. communityStable reads a separate schema-1 list of third-party mods
 * the same way. links and manualPages build the candidate URLs for a release, and download streams
 * one of them into a temp file and checks it. Every HTTP request goes through transfer, which uses
 * the immutable site list and timeout set at construction.
 */
package dev.tc4.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tc4.download.DownloadQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ReleaseApi {
	public static final URI PUBLIC_SERVER = URI.create("http://archive.updates.example:42003/");
	/**
	 * Upper bound on every declared file size: 128 << 20 = 134,217,728 bytes.
	 */
	private static final long MAX_JAR = 128L << 20;
	/**
	 * Order matters: catalogs are tried and mirrors offered in this order, and with exactly this
	 * list catalogSite admits only the https entries.
	 */
	public static final List<URI> SITES = List.of(
		URI.create("https://releases.updates.example/"), URI.create("http://releases.updates.example/"), PUBLIC_SERVER,
		URI.create("https://releases1.updates.example/"), URI.create("http://releases1.updates.example/"));
	/**
	 * One downloadable file with the hash and byte count it must have.
	 */
	public record Source(URI url, String sha256, long size) { }
	/**
	 * The primary file is described by sha256, size and url. sources are alternate files on
	 * configured sites, and manualFiles are browser links whose file hash is known.
	 */
	public record Release(String modid, String version, String filename, String sha256, long size, URI url,
			List<Source> sources, List<URI> manualPages, List<Source> manualFiles, boolean thirdParty,
			Map<String, String> additionalMods) {
		/**
		 * No alternates or manual links, not third-party, no additional mods.
		 */
		public Release(String modid, String version, String filename, String sha256, long size, URI url) {
			this(modid, version, filename, sha256, size, url, List.of(), List.of(), List.of(), false, Map.of());
		}
		public Release(String modid, String version, String filename, String sha256, long size, URI url, List<Source> sources,
				List<URI> manualPages, List<Source> manualFiles) {
			this(modid, version, filename, sha256, size, url, sources, manualPages, manualFiles, false, Map.of());
		}
		/**
		 * Null collections become empty and the rest are copied into unmodifiable ones, so
		 * components are never null and cannot change later.
		 */
		public Release {
			sources = sources == null ? List.of() : List.copyOf(sources);
			manualPages = manualPages == null ? List.of() : List.copyOf(manualPages);
			manualFiles = manualFiles == null ? List.of() : List.copyOf(manualFiles);
			additionalMods = additionalMods == null ? Map.of() : Map.copyOf(additionalMods);
		}

		Source primary() { return new Source(url, sha256, size); }
		/**
		 * A URL that is not a listed alternate falls back to the primary, so a mirror path built
		 * by links is checked against the primary hash and size.
		 */
		Source from(URI uri) {
			return sources.stream().filter(s -> s.url().equals(uri)).findFirst().orElse(primary());
		}
		/**
		 * Checks the primary first, then sources, then manualFiles, and returns null when none
		 * matches. The comparison is exact, and release() stores lowercase hashes, so an
		 * upper-case hash would not match.
		 */
		Source matching(String hash, long length) {
			if (sha256.equals(hash) && size == length) return primary();
			return Stream.concat(sources.stream(), manualFiles.stream())
				.filter(s -> s.sha256().equals(hash) && s.size() == length).findFirst().orElse(null);
		}
	}
	/**
	 * changelog is null for third-party rows. Either release may be null when its channel is
	 * absent or was not requested.
	 */
	public record Channels(String name, URI changelog, Release stable, Release testing) { }
	/**
	 * managed can hold ids with no row in releases when the default baseline lists them without a
	 * mods entry.
	 */
	public record Catalog(Set<String> managed, Map<String, Channels> releases) {
		boolean thirdParty(String id) {
			Channels row = releases.get(id);
			// Only the stable release carries the flag, because third-party rows have no testing
			// channel.
			return row != null && row.stable() != null && row.stable().thirdParty();
		}
		Set<String> seriesIds() {
			// Returns a new mutable set, so callers may change it without touching the catalog.
			var ids = new HashSet<>(managed);
			ids.removeIf(this::thirdParty);
			return ids;
		}
		Catalog forScope(boolean thirdPartyOnly) {
			// With thirdPartyOnly false the same instance is returned unchanged.
			if (!thirdPartyOnly) return this;
			var included = new LinkedHashMap<String, Channels>();
			for (String id : managed) if (thirdParty(id)) included.put(id, releases.get(id));
			return new Catalog(Set.copyOf(included.keySet()), Map.copyOf(included));
		}
	}
	/**
	 * Sites are tried in order and the first success wins. A 404 ends the search at once with an
	 * empty map, without trying later sites. Other failures are attached to one exception thrown
	 * after every site has failed.
	 */
	Map<String, Channels> communityStable(Set<String> occupied) throws IOException {
		IOException failure = new IOException("No community stable catalog available");
		for (URI server : sites) if (catalogSite(server)) try {
			return communityStable(server, occupied);
		} catch (IOException e) {
			// A missing community catalog counts as an empty one.
			if ("Release server returned HTTP 404".equals(e.getMessage())) return Map.of();
			failure.addSuppressed(e);
		}
		throw failure;
	}
	/**
	 * Rows are validated one by one, and a single bad row rejects the whole catalog. Gson errors
	 * such as missing fields or wrong types, and size overflow, surface as RuntimeException and
	 * are rewrapped below.
	 */
	private Map<String, Channels> communityStable(URI server, Set<String> occupied) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Reads at most 512 << 10 = 524,288 bytes within 10 seconds, with no progress reporting,
		// and keeps every redirect on a configured origin.
		transfer(server.resolve("/assets/site/author-releases/stable.json"), data, 512 << 10,
			Duration.ofSeconds(10), (done, total) -> { }, false);
		try {
			JsonObject root = JsonParser.parseString(data.toString(StandardCharsets.UTF_8)).getAsJsonObject();
			if (root.get("schema").getAsInt() != 1) throw new IOException("Unsupported community release catalog");
			JsonObject entries = root.getAsJsonObject("mods");
			// The cap counts every entry, including ones later skipped as occupied.
			if (entries.size() > 512) throw new IOException("Community release catalog exceeds limit");
			var releases = new LinkedHashMap<String, Channels>();
			// Passed to checkThirdPartyMod, which adds each id, rejects a repeat and caps the
			// total.
			var claimed = new HashSet<String>();
			for (var item : entries.entrySet()) {
				String id = item.getKey();
				// Mods already covered elsewhere are skipped.
				if (occupied.contains(id)) continue;
				JsonObject row = item.getValue().getAsJsonObject();
				String version = row.get("version").getAsString();
				checkThirdPartyMod(claimed, id, version);
				String filename = FilesSupport.filename(row.get("filename").getAsString()), hash = row.get("sha256").getAsString();
				// longValueExact throws on a fractional or out-of-range size, which the catch
				// turns into a malformed-catalog error.
				long size = row.get("size").getAsBigDecimal().longValueExact();
				URI uri = server.resolve(row.get("url").getAsString());
				// The path must be exactly /download/files/author-releases/<id>/<hash>/<filename>.
				// For example, id foo, hash h and file foo-1.jar need the path
				// /download/files/author-releases/foo/h/foo-1.jar, which ties the URL to the
				// declared id, hash and name.
				if (!hash.matches("[a-f0-9]{64}") || size <= 0 || size > MAX_JAR || !sameOrigin(server, uri)
					|| !uri.getPath().equals("/download/files/author-releases/" + id + "/" + hash + "/" + filename))
					throw new IOException("Invalid community release: " + id);
				// Also rejects user info, query, fragment and any origin outside the configured
				// sites.
				requireOrigin(uri);
				// Marked third-party, so links and download use only this exact URL.
				var release = new Release(id, version, filename, hash, size, uri, List.of(), List.of(), List.of(), true, Map.of());
				releases.put(id, new Channels(row.get("name").getAsString(), null, release, null));
			}
			// Map.copyOf does not keep insertion order, so callers get no defined iteration order.
			return Map.copyOf(releases);
		} catch (RuntimeException e) {
			throw new IOException("Malformed community release catalog", e);
		}
	}
	/**
	 * Immutable and ordered: catalog fetches and mirror lists follow this order.
	 */
	private final List<URI> sites;
	/**
	 * Used as the read timeout of each connection. The connect timeout is capped separately at
	 * 5000 ms.
	 */
	private final int timeoutMillis;

	// A catalog names the hashes that downloads are checked against, so the fixed sites give it
	// over HTTPS only; their plain-HTTP addresses stay download mirrors.
	private boolean catalogSite(URI site) { return !sites.equals(SITES) || "https".equals(site.getScheme()); }

	public ReleaseApi() { this(SITES, 7000); }
	/**
	 * With a single site that is not the fixed list, catalogSite accepts it even over plain HTTP.
	 */
	public ReleaseApi(URI server) { this(List.of(server), 10000); }
	ReleaseApi(URI server, int timeout) { this(List.of(server), timeout); }
	ReleaseApi(List<URI> sites, int timeout) { this.sites = List.copyOf(sites); timeoutMillis = timeout; }

	/**
	 * For each mod, testing wins only when its version compares greater than stable, or when there
	 * is no stable release. Mods with neither are left out, and with includeUnstable false testing
	 * is always null, so stable is returned.
	 */
	public Map<String, Release> latest(boolean includeUnstable) throws IOException {
		Map<String, Release> result = new LinkedHashMap<>();
		catalog(includeUnstable).forEach((modid, channels) -> {
			Release latest = channels.stable;
			if (channels.testing != null && (latest == null
				|| Version.parse(channels.testing.version).compareTo(Version.parse(latest.version)) > 0)) latest = channels.testing;
			if (latest != null) result.put(modid, latest);
		});
		return result;
	}

	public Map<String, Channels> catalog(boolean includeTesting) throws IOException { return snapshot(includeTesting).releases(); }

	public Catalog snapshot(boolean includeTesting) throws IOException { return snapshot("default", includeTesting); }

	/**
	 * When UpdaterConfig.baselineName yields default, the path is /latest.json. Otherwise the
	 * baseline string as passed in, not the mapped name, goes into the path: b1 becomes
	 * /baselines/b1.json.
	 */
	static String catalogPath(String baseline) throws IOException {
		return "default".equals(UpdaterConfig.baselineName(baseline)) ? "/latest.json"
			: "/baselines/" + baseline + ".json";
	}

	public List<URI> catalogLinks(String baseline) throws IOException {
		String path = catalogPath(baseline);
		// One URL per configured site, including plain-HTTP sites that snapshot skips.
		return sites.stream().map(site -> site.resolve(path)).toList();
	}

	/**
	 * Failures from each site, and from the mods API retry, are collected as suppressed
	 * exceptions. The retry is tried only for the default baseline, on PUBLIC_SERVER or when a
	 * single site is configured.
	 */
	public Catalog snapshot(String baseline, boolean includeTesting) throws IOException {
		String path = catalogPath(baseline);
		IOException failure = new IOException("No release catalog available");
		for (URI site : sites) if (catalogSite(site)) try { return snapshot(site, path, baseline, includeTesting); }
		catch (IOException e) {
			failure.addSuppressed(e);
			// The default baseline can also be read from the mods API endpoint.
			if ("default".equals(baseline) && (site.equals(PUBLIC_SERVER) || sites.size() == 1)) try {
				return snapshot(site, "/api/v2/mods", baseline, includeTesting);
			}
			catch (IOException fallback) { failure.addSuppressed(fallback); }
		}
		// distinct stops the same message from being repeated for several sites, e.g. "No release
		// catalog available: Release server returned HTTP 404 / Malformed release API response".
		String details = Arrays.stream(failure.getSuppressed()).map(Throwable::getMessage).distinct().collect(Collectors.joining(" / "));
		throw new IOException(failure.getMessage() + ": " + details, failure);
	}

	public List<URI> manualPages(String modid) {
		// With the fixed list the page host is the plain-HTTP releases site; otherwise it is the
		// first configured site.
		URI site = sites.equals(SITES) ? URI.create("http://releases.updates.example/") : sites.get(0);
		return List.of(site.resolve("/mods/" + modid + "/index.html"));
	}

	/**
	 * Order: the catalog's own manual links, then the mod page, then the primary path on the
	 * archive host. The LinkedHashSet keeps the first copy of any duplicate.
	 */
	List<URI> manualPages(Release release) {
		if (release.thirdParty()) return List.of(release.url());
		var pages = new LinkedHashSet<>(release.manualPages());
		pages.addAll(manualPages(release.modid()));
		URI archive = sites.equals(SITES) ? PUBLIC_SERVER : sites.get(0);
		// The raw path keeps percent-encoding intact when it is resolved against the archive host.
		pages.add(archive.resolve(release.url().getRawPath()));
		return List.copyOf(pages);
	}

	public Catalog catalogForPage(URI page, boolean testing) throws IOException { return catalogForPage(page, "default", testing); }

	/**
	 * The page must share an origin with a configured site. The catalog is then read from that
	 * page's root, without the catalogSite HTTPS rule.
	 */
	public Catalog catalogForPage(URI page, String baseline, boolean testing) throws IOException {
		requireOrigin(page);
		return snapshot(page.resolve("/"), catalogPath(baseline), baseline, testing);
	}

	/**
	 * Reads at most 4 << 20 bytes within 20 seconds. The response must be schema 2, name the
	 * expected baseline and carry a managed_modids whitelist. Only whitelisted rows become
	 * releases, and third-party rows are appended after them.
	 */
	private Catalog snapshot(URI server, String catalog, String expectedBaseline, boolean includeTesting) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		transfer(server.resolve(catalog), data, 4 << 20, Duration.ofSeconds(20), (done, total) -> { }, false);
		try {
			JsonObject root = JsonParser.parseString(data.toString(StandardCharsets.UTF_8)).getAsJsonObject();
			if (root.get("schema").getAsInt() != 2) throw new IOException("Unsupported release API schema");
			// A missing baseline field counts as default.
			String baseline = root.has("baseline") ? root.get("baseline").getAsString() : "default";
			if (!expectedBaseline.equals(baseline)) throw new IOException("Expected release baseline " + expectedBaseline
				+ ", received " + baseline);
			if (!root.has("managed_modids") || !root.get("managed_modids").isJsonArray())
				throw new IOException("Release API is missing the managed_modids whitelist");
			var managed = new LinkedHashSet<String>();
			for (JsonElement item : root.getAsJsonArray("managed_modids")) {
				// Any non-string, invalid or repeated entry rejects the whole catalog rather than
				// being skipped.
				if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()
					|| !UpdateEngine.validModid(item.getAsString()) || !managed.add(item.getAsString()))
					throw new IOException("Invalid or duplicate managed modid");
			}
			// Checked after the loop, so a list of 513 valid ids is read in full and then
			// rejected.
			if (managed.size() > 512) throw new IOException("Managed modid whitelist exceeds limit");
			// Excluded mods are never managed, whatever the server lists.
			managed.removeAll(UpdateEngine.EXCLUDED);
			var releases = new LinkedHashMap<String, Channels>();
			var seen = new HashSet<String>();
			for (JsonElement item : root.getAsJsonArray("mods")) {
				JsonObject mod = item.getAsJsonObject();
				String modid = mod.get("modid").getAsString();
				// Non-whitelisted rows are ignored silently, while a repeated whitelisted row is
				// an error.
				if (!managed.contains(modid)) continue;
				// A separate set is needed because managed shrinks for disallowed rows, and a
				// repeat of a dropped id must still fail.
				if (!seen.add(modid)) throw new IOException("Duplicate API mod ID: " + modid);
				// Rows not allowed for deployment drop out of the managed set.
				if (mod.has("deployment_allowed") && !mod.get("deployment_allowed").getAsBoolean()) { managed.remove(modid); continue; }
				Release stable = release(server, mod.get("latest_stable"), modid, true);
				// When testing is not requested, latest_testing is never parsed, so bad testing
				// data cannot fail the catalog.
				Release testing = includeTesting ? release(server, mod.get("latest_testing"), modid, false) : null;
				String name = mod.has("name") ? mod.get("name").getAsString() : modid;
				releases.put(modid, new Channels(name, server.resolve("/docs/changelogs/" + modid + ".html"), stable, testing));
			}
			// Non-default baselines must have a row for every managed id and none beyond. The
			// default baseline allows whitelisted ids without rows.
			if (!"default".equals(baseline) && !releases.keySet().equals(managed))
				throw new IOException("Incomplete release baseline: " + baseline);
			// Seeded with the managed ids so a third-party id cannot reuse one. The 512 cap in
			// checkThirdPartyMod therefore counts managed ids too.
			var claimed = new HashSet<>(managed);
			if (root.has("third_party")) for (JsonElement item : root.getAsJsonArray("third_party")) {
				JsonObject row = item.getAsJsonObject();
				String id = row.get("modid").getAsString(), version = row.get("version").getAsString();
				checkThirdPartyMod(claimed, id, version);
				var additional = new LinkedHashMap<String, String>();
				// Additional mods shipped with the download are validated and claimed like the primary one.
				if (row.has("additional_mods")) for (var addition : row.getAsJsonObject("additional_mods").entrySet()) {
					String otherVersion = addition.getValue().getAsString();
					checkThirdPartyMod(claimed, addition.getKey(), otherVersion);
					additional.put(addition.getKey(), otherVersion);
				}
				managed.add(id);
				URI uri = URI.create(row.get("url").getAsString());
				// Unlike official releases, the URL may be on any HTTP(S) host, but its hash and
				// size are still checked below.
				requireWebUrl(uri);
				String hash = row.get("sha256").getAsString();
				long size = row.get("size").getAsBigDecimal().longValueExact();
				if (!hash.matches("[a-f0-9]{64}") || size <= 0 || size > MAX_JAR)
					throw new IOException("Invalid third-party release: " + id);
				Release release = new Release(id, version, FilesSupport.filename(row.get("filename").getAsString()), hash, size, uri,
					List.of(), List.of(), List.of(), true, additional);
				// Third-party releases have no changelog page and only a stable channel.
				releases.put(id, new Channels(id, null, release, null));
			}
			// Set.copyOf and Map.copyOf drop the insertion order kept while building.
			return new Catalog(Set.copyOf(managed), Map.copyOf(releases));
		} catch (RuntimeException e) {
			throw new IOException("Malformed release API response", e);
		}
	}

	/**
	 * claimed.add runs before the size check, so adding the 513th id fails. The id is recorded
	 * even when a later condition rejects it, but any rejection aborts the whole catalog anyway.
	 */
	private static void checkThirdPartyMod(Set<String> claimed, String id, String version) throws IOException {
		if (!UpdateEngine.validModid(id) || UpdateEngine.EXCLUDED.contains(id)
			|| Set.of("thaumcraftupdater", "forge", "minecraft").contains(id)
			|| !claimed.add(id) || claimed.size() > 512 || version.isBlank() || version.length() > 256
			|| version.chars().anyMatch(Character::isISOControl))
			throw new IOException("Invalid third-party mod: " + id);
	}

	/**
	 * An absent or JSON-null channel yields null. Otherwise the object's modid must equal the
	 * row's, and both the version's stability and the channel string must agree with the requested
	 * channel, e.g. stable=true needs a stable version and channel "stable".
	 */
	private Release release(URI server, JsonElement element, String modid, boolean stable) throws IOException {
		if (element == null || element.isJsonNull()) return null;
		JsonObject object = element.getAsJsonObject();
		String version = object.get("version").getAsString();
		if (!modid.equals(object.get("modid").getAsString()) || Version.parse(version).stable() != stable
			|| !(stable ? "stable" : "testing").equals(object.get("channel").getAsString()))
			throw new IOException("Release identity/channel mismatch: " + modid);
		String filename = FilesSupport.filename(object.get("filename").getAsString());
		String hash = object.get("sha256").getAsString();
		long size = object.get("size").getAsBigDecimal().longValueExact();
		// Upper-case hex is accepted here and lowercased in the returned Release.
		if (!hash.matches("[a-fA-F0-9]{64}") || size <= 0 || size > MAX_JAR) throw new IOException("Invalid release hash/size");
		URI uri = server.resolve(object.get("url").getAsString());
		// The URL must be on the catalog's own server and also on a configured site.
		if (!sameOrigin(server, uri)) throw new IOException("Release URL is outside the catalog origin");
		requireOrigin(uri);
		// A path changed by normalize, for instance one with "." or ".." segments, is rejected.
		// The path must lie under /download/files/releases/<modid>/ and end with /<filename>.
		if (!uri.normalize().equals(uri) || !uri.getPath().startsWith("/download/files/releases/" + modid + "/")
			|| !uri.getPath().endsWith("/" + filename)) throw new IOException("Invalid release download path");
		var sources = new ArrayList<Source>();
		var seen = new HashSet<URI>();
		// Seeded with the primary URL so an alternate cannot repeat it or another alternate.
		seen.add(uri);
		if (object.has("sources")) for (JsonElement item : object.getAsJsonArray("sources")) {
			JsonObject source = item.getAsJsonObject();
			// Alternates need only be on some configured site, not on the catalog's own server.
			URI src = server.resolve(source.get("url").getAsString());
			requireOrigin(src);
			String sourceHash = source.get("sha256").getAsString().toLowerCase(Locale.ROOT);
			long sourceSize = source.get("size").getAsBigDecimal().longValueExact();
			if (!sourceHash.matches("[0-9a-f]{64}") || sourceSize <= 0 || sourceSize > MAX_JAR || !seen.add(src)
				|| !src.normalize().equals(src) || !src.getPath().startsWith("/download/files/releases/" + modid + "/"))
				throw new IOException("Invalid alternate release source for " + modid);
			sources.add(new Source(src, sourceHash, sourceSize));
		}
		var pages = new ArrayList<URI>();
		var manualFiles = new ArrayList<Source>();
		// Each entry is either a plain URL string, giving a page only, or an object with url,
		// sha256 and size, giving a page plus a checked file keyed by that page URL.
		if (object.has("manual_links")) for (JsonElement item : object.getAsJsonArray("manual_links")) {
			// A bad URL makes URI.create throw IllegalArgumentException, which becomes a
			// malformed-response error.
			URI page = URI.create(item.isJsonObject() ? item.getAsJsonObject().get("url").getAsString() : item.getAsString());
			if (page.getHost() == null || page.getUserInfo() != null || !Set.of("http", "https").contains(page.getScheme()))
				throw new IOException("Invalid release browser link");
			pages.add(page);
			if (item.isJsonObject()) {
				JsonObject manual = item.getAsJsonObject();
				String manualHash = manual.get("sha256").getAsString().toLowerCase(Locale.ROOT);
				long manualSize = manual.get("size").getAsBigDecimal().longValueExact();
				if (!manualHash.matches("[0-9a-f]{64}") || manualSize <= 0 || manualSize > MAX_JAR)
					throw new IOException("Invalid manual release hash/size");
				manualFiles.add(new Source(page, manualHash, manualSize));
			}
		}
		// This constructor marks the release as not third-party with no additional mods.
		return new Release(modid, version, filename, hash.toLowerCase(Locale.ROOT), size, uri, sources, pages, manualFiles);
	}

	/**
	 * Order: primary URL, alternates, then the primary path on every site. The LinkedHashSet keeps
	 * the first copy, so the primary's own site is not listed twice.
	 */
	public List<URI> links(Release release) {
		if (release.thirdParty()) return List.of(release.url());
		var result = new LinkedHashSet<URI>();
		result.add(release.url());
		release.sources().forEach(s -> result.add(s.url()));
		// Every configured site is offered as a mirror of the primary path.
		for (URI site : sites) result.add(site.resolve(release.url().getRawPath()));
		return List.copyOf(result);
	}

	/**
	 * CREATE_NEW makes the call fail if temp already exists. The expected hash and size come from
	 * the matching alternate, or from the primary for any other URL.
	 */
	public void download(Release release, URI source, Path temp, DownloadQueue.Progress progress)
			throws IOException {
		if (release.thirdParty() && !source.equals(release.url())) throw new IOException("Unexpected third-party download URL");
		Source expected = release.from(source);
		try (OutputStream out = Files.newOutputStream(temp, StandardOpenOption.CREATE_NEW)) {
			// Progress is reported against the expected size rather than the server's
			// Content-Length. Third-party downloads may follow redirects to any HTTP(S) host.
			long written = transfer(source, out, expected.size(), Duration.ofSeconds(90),
				(done, total) -> progress.bytes(done, expected.size()), release.thirdParty());
			// transfer already rejects oversized bodies, so this catches short ones.
			if (written != expected.size()) throw new IOException("Truncated download for " + release.modid);
		}
		if (!FilesSupport.sha256(temp).equals(expected.sha256())) throw new IOException("SHA-256 mismatch for " + release.modid);
		// force(true) flushes file content and metadata to storage before the method returns.
		try (var channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
	}

	/**
	 * getPort is -1 when no port is written, so a URL with no port and the same URL with :443
	 * count as different origins.
	 */
	private static boolean sameOrigin(URI base, URI uri) {
		return Objects.equals(base.getScheme(), uri.getScheme()) && Objects.equals(base.getHost(), uri.getHost()) && base.getPort() == uri.getPort();
	}
	/**
	 * Requires a configured site's scheme, host and port, and rejects user info, fragments,
	 * queries and schemes other than http and https.
	 */
	private void requireOrigin(URI uri) throws IOException {
		if (sites.stream().noneMatch(site -> sameOrigin(site, uri)) || uri.getRawUserInfo() != null
			|| uri.getFragment() != null || uri.getRawQuery() != null
			|| !Set.of("http", "https").contains(uri.getScheme()))
			throw new IOException("Refusing download outside the release server: " + uri);
	}

	/**
	 * Unlike requireOrigin, this allows any host and query strings, but it needs a host.
	 */
	private static void requireWebUrl(URI uri) throws IOException {
		// Third-party files may live on any HTTP(S) host; their checksum authenticates them.
		if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getFragment() != null
			|| !Set.of("http", "https").contains(uri.getScheme()))
			throw new IOException("Expected a direct HTTP(S) mod download URL");
	}

	/**
	 * Returns the number of bytes written. The deadline covers all redirect hops together, minus
	 * time spent inside the progress callback.
	 */
	private long transfer(URI uri, OutputStream out, long limit, Duration timeout, DownloadQueue.Progress progress,
			boolean allowExternalHosts)
			throws IOException {
		long deadline = System.nanoTime() + timeout.toNanos();
		// At most four requests, so a fourth redirect in a row ends in the error below.
		for (int redirects = 0; redirects < 4; redirects++) {
			// Checked on every hop so a redirect cannot leave the allowed hosts.
			if (allowExternalHosts) requireWebUrl(uri); else requireOrigin(uri);
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setConnectTimeout(Math.min(timeoutMillis, 5000));
			connection.setReadTimeout(timeoutMillis);
			// Redirects are followed by hand so that each Location passes the check above.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", "ThaumcraftUpdater/1");
			// Identity encoding keeps the received bytes equal to the file whose size and hash
			// were declared.
			connection.setRequestProperty("Accept-Encoding", "identity");
			try {
				int status = connection.getResponseCode();
				if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
					String location = connection.getHeaderField("Location");
					if (location == null) throw new IOException("Redirect without Location");
					// A relative Location is resolved against the current URL.
					uri = uri.resolve(location);
					continue;
				}
				// This message text is what communityStable matches to detect a 404.
				if (status != HttpURLConnection.HTTP_OK) throw new IOException("Release server returned HTTP " + status);
				// An unknown length is -1 and passes, so the running total below is the real
				// limit.
				if (connection.getContentLengthLong() > limit) throw new IOException("Response exceeds expected size");
				try (InputStream in = connection.getInputStream()) {
					long total = 0;
					byte[] buffer = new byte[64 << 10];
					for (int read; (read = in.read(buffer)) != -1;) {
						total += read;
						// Checked before writing, so no byte beyond the limit reaches out. A
						// stalled read is bounded only by the read timeout, since this check runs
						// only after a read returns.
						if (total > limit || System.nanoTime() > deadline)
							throw new IOException("Download size/time limit exceeded");
						out.write(buffer, 0, read);
						long started = System.nanoTime();
						progress.bytes(total, connection.getContentLengthLong());
						// The deadline is pushed back by the callback's own duration so a slow
						// listener does not use up the download time.
						deadline += System.nanoTime() - started;
					}
					return total;
				}
			} finally { connection.disconnect(); }
		}
		throw new IOException("Too many release server redirects");
	}
}
