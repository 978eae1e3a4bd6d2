package com.alnomex.server.database;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The application account password once it differs from the derived one, with the next password
 * while a rotation is under way. The file is sealed with AES-GCM under a key derived from the host
 * master secret. Nothing is saved until the first rotation.
 */
final class ApplicationCredentials implements AutoCloseable {
    private static final String FILE = "application-credentials";
    private final Path file;
    private final byte[] key;

    /** Both passwords; close wipes them. pending is null when no rotation is under way. */
    static final class Saved implements AutoCloseable {
        final char[] current;
        final char[] pending;

        private Saved(char[] current, char[] pending) { this.current = current; this.pending = pending; }

        @Override public void close() {
            Arrays.fill(current, '\0');
            if (pending != null) Arrays.fill(pending, '\0');
        }
    }

    ApplicationCredentials(Path directory, char[] master) throws Exception {
        file = directory.resolve(FILE);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("mysql-credentials-v1".getBytes(StandardCharsets.US_ASCII));
        for (char character : master) { digest.update((byte) (character >>> 8)); digest.update((byte) character); }
        key = digest.digest();
    }

    /** Null when nothing was saved. */
    Saved read() throws Exception {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        if (Files.isSymbolicLink(file)) throw new IOException("Unsafe database credentials.");
        byte[] sealed = Files.readAllBytes(file);
        if (sealed.length < 12 + 16 + 1 || sealed.length > 4096) throw new IOException("Invalid database credentials.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        byte[] plain = cipher.doFinal(sealed, 12, sealed.length - 12);
        try {
            // The passwords are hex: current, then a line break and pending during a rotation.
            int split = 0;
            while (split < plain.length && plain[split] != '\n') split++;
            char[] current = ascii(plain, 0, split);
            char[] pending = split < plain.length ? ascii(plain, split + 1, plain.length) : null;
            return new Saved(current, pending);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    private static char[] ascii(byte[] bytes, int from, int to) {
        char[] value = new char[to - from];
        for (int index = from; index < to; index++) value[index - from] = (char) bytes[index];
        return value;
    }

    /** Replaces the saved passwords whole. */
    void save(char[] current, char[] pending) throws Exception {
        byte[] plain = new byte[current.length + (pending == null ? 0 : pending.length + 1)];
        for (int index = 0; index < current.length; index++) plain[index] = (byte) current[index];
        if (pending != null) {
            plain[current.length] = '\n';
            for (int index = 0; index < pending.length; index++) plain[current.length + 1 + index] = (byte) pending[index];
        }
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Path next = file.resolveSibling(FILE + ".pending-" + UUID.randomUUID());
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] sealed = new byte[12 + encrypted.length];
            System.arraycopy(nonce, 0, sealed, 0, 12);
            System.arraycopy(encrypted, 0, sealed, 12, encrypted.length);
            if (Files.getFileStore(file.getParent()).supportsFileAttributeView("posix"))
                Files.createFile(next, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            Files.write(next, sealed, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            Files.move(next, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Arrays.fill(plain, (byte) 0);
            Files.deleteIfExists(next);
        }
    }

    @Override public void close() { Arrays.fill(key, (byte) 0); }
}
