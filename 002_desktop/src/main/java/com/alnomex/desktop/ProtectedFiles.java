/*
 * Stores JSON values as sealed bytes: write serializes, seals, writes a temporary file beside the
 * target and hands it to LocalStore.replace, and read reverses this. On Windows the bytes go
 * through the user's data protection calls; on other systems they are encrypted with AES-GCM under
 * a 32-byte key kept as local.key in the folder, created on the first write. Any failure to unseal
 * or parse is reported as an IOException, and the file on disk is never changed by a read.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.jna.platform.win32.Crypt32Util;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JSON files kept encrypted in one folder. Windows seals them for the signed-in user; elsewhere
 * they are sealed with AES-GCM under the folder's own local.key, which only the owner may read.
 */
final class ProtectedFiles {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Decided once when the class loads; a missing os.name gives "" and so the AES-GCM path.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    private final Path directory;

    ProtectedFiles(Path directory) {
        this.directory = directory;
    }

    JsonNode read(Path file) throws IOException {
        byte[] sealed = Files.readAllBytes(file);
        try {
            return Json.MAPPER.readTree(WINDOWS ? Crypt32Util.cryptUnprotectData(sealed) : open(sealed));
        } catch (GeneralSecurityException | RuntimeException unreadable) {
            throw new IOException("A protected file could not be read. It has been kept.", unreadable);
        }
    }

    void write(Path file, JsonNode value) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        // The folder is created and restricted before anything is written into it.
        ownerOnly(parent, true);
        byte[] clear = Json.MAPPER.writeValueAsBytes(value);
        byte[] sealed;
        try {
            sealed = WINDOWS ? Crypt32Util.cryptProtectData(clear) : seal(clear);
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw new IOException("A protected file could not be saved.", failure);
        }
        // The temporary file shares the target's folder; the finally removes it whenever it is
        // still there, for example after a failed write or replace.
        Path temporary = Files.createTempFile(parent, ".protected", ".tmp");
        try {
            Files.write(temporary, sealed);
            LocalStore.replace(temporary, file);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private byte[] seal(byte[] clear) throws IOException, GeneralSecurityException {
        // A fresh random 12-byte nonce for every write, stored ahead of the ciphertext, so no
        // nonce is reused under the same key.
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, nonce));
        byte[] body = cipher.doFinal(clear);
        return ByteBuffer.allocate(nonce.length + body.length).put(nonce).put(body).array();
    }

    private byte[] open(byte[] sealed) throws IOException, GeneralSecurityException {
        // 28 is the 12-byte nonce plus GCM's 16-byte tag, the size of an empty payload; anything
        // shorter cannot be a sealed file.
        if (sealed.length < 28) throw new IOException("A protected file is damaged. It has been kept.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    /** A missing key is made only for a write; a read without it fails and keeps the file. */
    private SecretKeySpec key(boolean create) throws IOException {
        Path file = directory.resolve("local.key");
        if (!Files.isRegularFile(file)) {
            if (!create) throw new IOException("The protection key for " + directory + " is missing. Its files have been kept.");
            ownerOnly(directory, true);
            byte[] fresh = new byte[32];
            RANDOM.nextBytes(fresh);
            try {
                // CREATE_NEW keeps a concurrent writer from overwriting a key that may already
                // seal files.
                Files.write(file, fresh, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                ownerOnly(file, false);
            } catch (FileAlreadyExistsException written) {
                // Another writer made the key first; theirs is used.
            }
        }
        byte[] key = Files.readAllBytes(file);
        if (key.length != 32) throw new IOException("The protection key for " + directory + " is unreadable.");
        return new SecretKeySpec(key, "AES");
    }

    private static void ownerOnly(Path path, boolean folder) throws IOException {
        if (folder) Files.createDirectories(path);
        // File stores without POSIX attributes, such as FAT volumes, keep their default
        // permissions.
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(folder ? "rwx------" : "rw-------"));
        }
    }
}
