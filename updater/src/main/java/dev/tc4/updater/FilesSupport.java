package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/** File helpers shared by the updater: hashing, bounded reads, atomic writes and safe names. */
final class FilesSupport {
    private FilesSupport() { }

    static String sha256(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 << 10];
            for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String sha256(byte[] data) {
        return HexFormat.of().formatHex(sha256().digest(data));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256.
            throw new AssertionError(impossible);
        }
    }

    /** Reads the whole stream, failing once it holds more than limit bytes. */
    static byte[] readBounded(InputStream in, int limit) throws IOException {
        byte[] data = in.readNBytes(limit + 1);
        if (data.length > limit) throw new IOException("Data exceeds " + limit + " bytes");
        return data;
    }

    /** Links are not followed, so a link to a regular file is refused too. */
    static void regularFile(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file: " + file);
    }

    /** The temporary file sits beside the target, so the final move stays on one file system. */
    static void writeAtomic(Path target, byte[] data) throws IOException {
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.write(temp, data);
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** A release's jar name: one plain name ending in .jar, not hidden and without outer spaces. */
    static String filename(String name) throws IOException {
        localFilename(name);
        if (name.startsWith(".") || !name.strip().equals(name) || !name.toLowerCase(Locale.ROOT).endsWith(".jar"))
            throw new IOException("Invalid release file name: " + name);
        return name;
    }

    /** A name inside the mods folder: no separator, drive, parent reference or control character. */
    static String localFilename(String name) throws IOException {
        if (name == null || name.isEmpty() || name.length() > 255 || name.equals(".") || name.equals("..")
                || name.chars().anyMatch(c -> c == '/' || c == '\\' || c == ':' || c < 0x20 || c == 0x7f))
            throw new IOException("Unsafe file name: " + name);
        return name;
    }
}
