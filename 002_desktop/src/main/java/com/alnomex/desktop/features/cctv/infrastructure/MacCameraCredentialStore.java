/*
 * Keeps camera username and password pairs in a Keychain backend under random references. stage
 * encodes the credentials into a byte record on the caller's thread, writes it on the keychain's
 * worker and returns the new reference; load reads that record back and decodes it; remove deletes
 * it. Each call derives the service name from the scope, so a reference is only found under the
 * scope it was staged with. Temporary byte and char copies are zero-filled once the work ends, and
 * close shuts the shared keychain worker, after which stage and load fail at once.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraCredentialStore;
import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Stores optional network-camera sign-in values in the Mac login Keychain. */
public final class MacCameraCredentialStore implements CameraCredentialStore {
    /**
     * First four bytes of every record written by encode; decode rejects any record that starts
     * with a different value.
     */
    private static final int MAGIC = 0x53424D31; // SBM1
    private final MacCameraKeychain keychain;

    public MacCameraCredentialStore(Path profileDirectory) {
        keychain = new MacCameraKeychain(profileDirectory);
    }

    /**
     * Lets callers supply their own Backend in place of the login Keychain.
     */
    MacCameraCredentialStore(Path profileDirectory, MacCameraKeychain.Backend backend) {
        keychain = new MacCameraKeychain(profileDirectory, backend);
    }

    @Override
    public CompletionStage<String> stage(CctvScope scope, String cameraId,
            CameraCredentials credentials) {
        Objects.requireNonNull(scope);
        requireId(cameraId);
        Objects.requireNonNull(credentials);
        // The Keychain account is a random reference, not the camera ID.
        String reference = "cred-" + UUID.randomUUID().toString().replace("-", "");
        // Every call uses the kind "credentials", so all credential records for one scope share
        // one service and are told apart only by the reference.
        String service = keychain.service(scope, "credentials");
        final byte[] clear;
        try {
            // Encoding runs on the caller's thread, so an exception here comes back as a failed
            // stage before any work is queued.
            clear = credentials.withCopies(MacCameraCredentialStore::encode);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        CompletionStage<String> operation = keychain.submit(() -> {
            try {
                // The returned reference is "cred-" plus the 32 lowercase hex digits of a random
                // UUID, which is exactly the shape requireReference accepts in load and remove.
                keychain.backend.put(service, reference, clear);
                return reference;
            } finally {
                Arrays.fill(clear, (byte) 0);
            }
        });
        // If closing races before submit accepts the task, neither wrapper runs and
        // this still wipes the temporary byte copy.
        operation.whenComplete((ignored, error) -> Arrays.fill(clear, (byte) 0));
        return operation;
    }

    @Override
    public CompletionStage<CameraCredentials> load(CctvScope scope, String reference) {
        // Only the reference is checked here; a null scope fails inside service with a
        // NullPointerException.
        requireReference(reference);
        String service = keychain.service(scope, "credentials");
        return keychain.submit(() -> {
            // A missing entry becomes a SafeFailure, so execute shows this exact message to the
            // user as an authentication error.
            byte[] clear = keychain.backend.get(service, reference).orElseThrow(
                    () -> new MacCameraKeychain.SafeFailure("Saved camera sign-in was not found. "
                            + "Sign in to the camera again."));
            try {
                return decode(clear);
            } finally {
                Arrays.fill(clear, (byte) 0);
            }
        });
    }

    @Override
    public CompletionStage<Void> remove(CctvScope scope, String reference) {
        requireReference(reference);
        return keychain.remove(keychain.service(scope, "credentials"), reference);
    }

    @Override
    public void close() {
        keychain.close();
    }

    /**
     * Accepts 1 to 160 letters, digits, dots, underscores or hyphens; for example "cam_01" passes
     * and "cam 01" fails.
     */
    static void requireId(String value) {
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,160}")) {
            throw new IllegalArgumentException("A valid camera ID is required");
        }
    }

    private static void requireReference(String value) {
        if (value == null || !value.matches("cred-[a-f0-9]{32}")) {
            throw new IllegalArgumentException("A valid camera credential reference is required");
        }
    }

    /** Magic number, both lengths, then the username and password chars. */
    static byte[] encode(char[] username, char[] password) {
        // A 12-byte header of three ints plus two bytes per char; a 5-char username and an 8-char
        // password give 12 + 26 = 38 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(12 + 2 * (username.length + password.length));
        bytes.putInt(MAGIC).putInt(username.length).putInt(password.length);
        for (char value : username) bytes.putChar(value);
        for (char value : password) bytes.putChar(value);
        return bytes.array();
    }

    static CameraCredentials decode(byte[] clear) throws IOException {
        // 2572 is 12 + 2 * (256 + 1024), the largest record the length limits below allow.
        if (clear == null || clear.length < 12 || clear.length > 2572) {
            throw new MacCameraKeychain.SafeFailure("Saved camera sign-in is invalid. "
                    + "Sign in to the camera again.");
        }
        ByteBuffer bytes = ByteBuffer.wrap(clear);
        int magic = bytes.getInt();
        int usernameLength = bytes.getInt();
        int passwordLength = bytes.getInt();
        // The remaining bytes must match the two lengths exactly; lengths 5 and 8 need exactly 26
        // bytes, so a truncated record or one with trailing bytes is refused.
        if (magic != MAGIC || usernameLength < 0 || passwordLength < 0 || usernameLength > 256
                || passwordLength > 1024
                || bytes.remaining() != 2 * (usernameLength + passwordLength)) {
            throw new MacCameraKeychain.SafeFailure("Saved camera sign-in is invalid. "
                    + "Sign in to the camera again.");
        }
        char[] username = new char[usernameLength];
        char[] password = new char[passwordLength];
        try {
            for (int i = 0; i < usernameLength; i++) username[i] = bytes.getChar();
            for (int i = 0; i < passwordLength; i++) password[i] = bytes.getChar();
            return new CameraCredentials(username, password);
        } finally {
            Arrays.fill(username, '\0');
            Arrays.fill(password, '\0');
        }
    }
}
