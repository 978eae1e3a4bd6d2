/*
 * Runs Keychain reads and writes one at a time on a single daemon thread and turns their failures
 * into messages a user can act on. Service names combine a SHA-256 of the profile directory path
 * with a SHA-256 of the scope's store id, so different profiles and scopes get separate entries.
 * Work passed to submit is queued until close; after that, submit fails at once, while remove
 * still runs by waiting on drained and then using the common pool. Results handed to callers
 * ignore cancel.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

/**
 * Serializes Keychain work off the UI thread and renders failures as user
 * guidance.
 */
final class MacCameraKeychain implements AutoCloseable {
    static final int MAX_BYTES = 64 * 1024;
    private final String namespace;
    /**
     * Package-visible so the credential store can call the backend inside work it submits here.
     */
    final Backend backend;

    interface Backend {
        void put(String service, String account, byte[] data) throws IOException;

        Optional<byte[]> get(String service, String account) throws IOException;

        List<String> accounts(String service) throws IOException;

        void remove(String service, String account) throws IOException;
    }

    @FunctionalInterface
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * One thread keeps operations in submission order; as a daemon it does not keep the JVM
     * running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mac-camera-keychain");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read and written only while holding this object's monitor.
     */
    private boolean closed;
    /** Completed once the worker has run every task queued before close. */
    private final CompletableFuture<Void> drained = new CompletableFuture<>();

    MacCameraKeychain(Path profileDirectory) {
        this(profileDirectory, new MacLoginKeychain());
    }

    /**
     * The path is made absolute and normalized before hashing, so "a/../b" and "b" from the same
     * working directory map to the same namespace.
     */
    MacCameraKeychain(Path profileDirectory, Backend backend) {
        namespace = "com.alnomex.desktop.cctv."
                + hash(Objects.requireNonNull(profileDirectory).toAbsolutePath().normalize().toString());
        this.backend = Objects.requireNonNull(backend);
    }

    /**
     * Produces namespace, a dot, 64 hex digits for the store id, a dot and the kind, such as
     * "...credentials".
     */
    String service(CctvScope scope, String kind) {
        return namespace + "." + hash(Objects.requireNonNull(scope).storeId()) + "." + kind;
    }

    /**
     * Returns 64 lowercase hex digits of the UTF-8 bytes' SHA-256 digest.
     */
    static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Synchronized with close, so no task can be queued behind the drained marker after the worker
     * begins shutting down.
     */
    synchronized <T> CompletionStage<T> submit(Work<T> work) {
        if (closed) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Camera sign-in storage is closed"));
        }
        CompletableFuture<T> result = atomicResult();
        worker.execute(() -> execute(work, result));
        return result;
    }

    CompletionStage<Void> remove(String service, String account) {
        synchronized (this) {
            if (!closed) {
                // Reentrant call: this thread already holds the monitor that submit also takes.
                return submit(() -> {
                    backend.remove(service, account);
                    return null;
                });
            }
        }
        // After close, removal waits for queued work to drain and then runs on
        // the common pool.
        CompletableFuture<Void> result = atomicResult();
        // drained completes on the worker after everything queued before close, and the removal
        // then runs on the common pool because the worker no longer accepts tasks.
        drained.thenRun(() -> ForkJoinPool.commonPool().execute(() -> execute(() -> {
            backend.remove(service, account);
            return null;
        }, result)));
        return result;
    }

    /**
     * cancel reports false and leaves the future alone, so a caller cannot mark an operation
     * cancelled while the worker is still writing or removing; the stage completes only with the
     * work's own result.
     */
    private static <T> CompletableFuture<T> atomicResult() {
        return new CompletableFuture<>() {
            @Override
            public boolean cancel(boolean interruptIfRunning) {
                return false;
            }
        };
    }

    /**
     * IOExceptions become authentication NetworkCameraExceptions, keeping the message only for
     * SafeFailure and otherwise using generic Keychain advice; other Exceptions pass through
     * unchanged, and a LinkageError becomes an IllegalStateException telling the user to open the
     * installed app.
     */
    private static <T> void execute(Work<T> work, CompletableFuture<T> result) {
        try {
            result.complete(work.run());
        } catch (Exception error) {
            if (error instanceof IOException) {
                String message = error instanceof SafeFailure
                        ? error.getMessage()
                        : "The saved camera sign-in could not be read or saved. "
                                + "Check your login keychain in Keychain Access, then retry.";
                result.completeExceptionally(new NetworkCameraException(
                        NetworkCameraException.Reason.AUTHENTICATION, message));
            } else {
                result.completeExceptionally(error);
            }
        } catch (LinkageError unavailable) {
            result.completeExceptionally(new IllegalStateException(
                    "Mac Keychain support is unavailable in this build. Open the installed Mac app."));
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // Already queued operations still run; drained completes after them.
        worker.execute(() -> drained.complete(null));
        worker.shutdown();
    }

    /** An I/O failure whose message is safe to show to the user. */
    static class SafeFailure extends IOException {
        SafeFailure(String message) {
            super(message);
        }
    }
}
