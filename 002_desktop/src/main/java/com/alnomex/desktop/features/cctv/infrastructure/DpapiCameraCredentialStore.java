/*
 * Keeps camera sign-ins as DPAPI-sealed files, one folder per store, behind asynchronous calls.
 * stage encodes the credentials on the caller's thread and hands the bytes to the Vault, which
 * seals them and writes them under a fresh random reference; load and remove later take that
 * reference back. Clear bytes are zeroed once each operation ends, whether it succeeded or failed.
 * The Vault runs every file step on one daemon thread in the order submitted, and turns failures
 * into NetworkCameraException messages that can be shown to the user.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraCredentialStore;
import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.sun.jna.platform.win32.Crypt32Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Keeps network-camera sign-ins on this PC in files sealed with Windows data protection (DPAPI),
 * which only the same Windows user can open. Files are named by a random reference, never by the
 * camera.
 */
public final class DpapiCameraCredentialStore implements CameraCredentialStore {
    private final Vault vault;

    public DpapiCameraCredentialStore(Path directory) {
        // The public constructor always uses real DPAPI; the package-private one below accepts any
        // Sealing.
        this(directory, Sealing.DPAPI);
    }

    DpapiCameraCredentialStore(Path directory, Sealing sealing) {
        vault = new Vault(directory, sealing, "cctv-camera-credentials");
    }

    @Override
    public CompletionStage<String> stage(CctvScope scope, String cameraId, CameraCredentials credentials) {
        Objects.requireNonNull(scope);
        MacCameraCredentialStore.requireId(cameraId);
        Objects.requireNonNull(credentials);
        // A random UUID without its four dashes leaves exactly 32 lowercase hex digits, which is
        // the form requireReference accepts.
        String reference = "cred-" + UUID.randomUUID().toString().replace("-", "");
        byte[] clear;
        // Encoding runs before anything is queued, so a failure here comes back as a failed stage
        // and never reaches the worker.
        try {
            clear = credentials.withCopies(MacCameraCredentialStore::encode);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        CompletionStage<String> operation = vault.submit(() -> {
            vault.write(scope, reference, clear);
            return reference;
        });
        // This runs after either outcome. The caller still gets the original stage, so the zeroing
        // never changes the result or the error it sees.
        operation.whenComplete((ignored, error) -> Arrays.fill(clear, (byte) 0));
        return operation;
    }

    @Override
    public CompletionStage<CameraCredentials> load(CctvScope scope, String reference) {
        // Validating on the caller's thread throws at once. The pattern also rules out path
        // separators, so the file name cannot leave the store folder.
        requireReference(reference);
        return vault.submit(() -> {
            // A missing file becomes a SafeFailure, whose message submit passes through unchanged.
            byte[] clear = vault.read(scope, reference).orElseThrow(() -> new MacCameraKeychain.SafeFailure(
                    "Saved camera sign-in was not found. Sign in to the camera again."));
            try {
                return MacCameraCredentialStore.decode(clear);
            } finally {
                // The decrypted bytes are wiped even when decode throws.
                Arrays.fill(clear, (byte) 0);
            }
        });
    }

    @Override
    public CompletionStage<Void> remove(CctvScope scope, String reference) {
        requireReference(reference);
        return vault.submit(() -> {
            // deleteIfExists lets a second removal of the same reference succeed quietly.
            vault.delete(scope, reference);
            return null;
        });
    }

    @Override
    public void close() {
        vault.close();
    }

    private static void requireReference(String value) {
        if (value == null || !value.matches("cred-[a-f0-9]{32}")) {
            throw new IllegalArgumentException("A valid camera credential reference is required");
        }
    }

    /** Seals bytes for the current user and opens them again. */
    interface Sealing {
        byte[] seal(byte[] clear) throws Exception;

        byte[] open(byte[] sealed) throws Exception;

        /**
         * Crypt32Util wraps the Windows CryptProtectData and CryptUnprotectData calls, which tie
         * the sealed bytes to the current Windows user.
         */
        Sealing DPAPI = new Sealing() {
            @Override public byte[] seal(byte[] clear) { return Crypt32Util.cryptProtectData(clear); }
            @Override public byte[] open(byte[] sealed) { return Crypt32Util.cryptUnprotectData(sealed); }
        };
    }

    /**
     * Unlike Supplier, Work lets the queued lambdas throw checked exceptions, and submit then maps
     * them.
     */
    @FunctionalInterface
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Sealed files in one folder per store, read and written one at a time on a daemon thread.
     * Failures reach the caller as messages fit to show.
     */
    static final class Vault implements AutoCloseable {
        private static final String SUFFIX = ".sealed";
        private final Path directory;
        private final Sealing sealing;
        private final ExecutorService worker;
        /**
         * Guarded by the monitor that submit and close both synchronize on.
         */
        private boolean closed;

        Vault(Path directory, Sealing sealing, String thread) {
            this.directory = directory.toAbsolutePath().normalize();
            this.sealing = Objects.requireNonNull(sealing);
            // With a single thread, operations on one Vault never overlap and run in submission
            // order. The daemon flag keeps the thread from holding the JVM open.
            worker = Executors.newSingleThreadExecutor(runnable -> {
                Thread value = new Thread(runnable, thread);
                value.setDaemon(true);
                return value;
            });
        }

        /**
         * Synchronizing with close means no work is handed to an executor that is already shut
         * down.
         */
        synchronized <T> CompletionStage<T> submit(Work<T> work) {
            if (closed) {
                return CompletableFuture.failedFuture(new IllegalStateException("Camera sign-in storage is closed"));
            }
            CompletableFuture<T> result = new CompletableFuture<>();
            worker.execute(() -> {
                try {
                    result.complete(work.run());
                } catch (IOException error) {
                    // SafeFailure is an IOException subtype, so this branch also carries its
                    // prepared message. Any other I/O message is replaced by the generic one, and
                    // both get the AUTHENTICATION reason.
                    result.completeExceptionally(new NetworkCameraException(
                            NetworkCameraException.Reason.AUTHENTICATION,
                            error instanceof MacCameraKeychain.SafeFailure ? error.getMessage()
                                    : "The saved camera sign-in could not be read or saved on this PC. "
                                            + "Sign in to the camera again."));
                } catch (LinkageError unavailable) {
                    // A LinkageError comes from the native sealing code failing to link.
                    result.completeExceptionally(new IllegalStateException(
                            "Windows data protection is unavailable, so camera sign-ins cannot be kept on this computer."));
                } catch (Throwable error) {
                    result.completeExceptionally(error);
                }
            });
            return result;
        }

        void write(CctvScope scope, String name, byte[] clear) throws Exception {
            // Sealing happens before disk is touched, so a sealing failure leaves no file behind.
            byte[] sealed = sealing.seal(clear);
            Path folder = folder(scope);
            Files.createDirectories(folder);
            // The temporary file sits in the target folder, so the move is a rename inside one
            // file system, as ATOMIC_MOVE needs. Readers then see either the old file or the whole
            // new one.
            Path temporary = Files.createTempFile(folder, ".saving-", ".tmp");
            try {
                Files.write(temporary, sealed);
                Files.move(temporary, file(scope, name), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes leftovers from a failed write.
                Files.deleteIfExists(temporary);
            }
        }

        Optional<byte[]> read(CctvScope scope, String name) throws Exception {
            Path file = file(scope, name);
            if (!Files.isRegularFile(file)) return Optional.empty();
            // Files over 262,144 bytes (256 KiB) are refused before their contents are read into
            // memory.
            if (Files.size(file) > 256 * 1024) throw new IOException("Saved camera data is too large");
            try {
                return Optional.of(sealing.open(Files.readAllBytes(file)));
            } catch (IOException | LinkageError error) {
                throw error;
            } catch (Exception error) {
                throw new MacCameraKeychain.SafeFailure(
                        "Saved camera sign-in belongs to another Windows user. Sign in to the camera again.");
            }
        }

        /**
         * A missing folder yields an empty list. Otherwise the file names are sorted and the
         * suffix is stripped, so "x.sealed" lists as "x". Files without the suffix are ignored.
         */
        List<String> names(CctvScope scope) throws IOException {
            Path folder = folder(scope);
            if (!Files.isDirectory(folder)) return List.of();
            List<String> names = new ArrayList<>();
            try (Stream<Path> files = Files.list(folder)) {
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(SUFFIX))
                        .sorted().forEach(name -> names.add(name.substring(0, name.length() - SUFFIX.length())));
            }
            return names;
        }

        void delete(CctvScope scope, String name) throws IOException {
            Files.deleteIfExists(file(scope, name));
        }

        private Path folder(CctvScope scope) {
            // The store id appears on disk only as "store-" followed by 32 hex digits of its hash.
            return directory.resolve("store-" + CctvFileNames.scopeHash(Objects.requireNonNull(scope).storeId()));
        }

        private Path file(CctvScope scope, String name) {
            return folder(scope).resolve(name + SUFFIX);
        }

        @Override
        public synchronized void close() {
            // A repeat call does nothing, so close is idempotent.
            if (closed) return;
            closed = true;
            // Work already queued still runs.
            worker.shutdown();
        }
    }
}
