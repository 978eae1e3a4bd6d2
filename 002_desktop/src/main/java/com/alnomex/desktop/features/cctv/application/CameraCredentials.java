/*
 * Holds a camera username and password as char arrays that can be zeroed, and hands them to
 * callers only as short-lived copies. Every path that reads the arrays synchronizes on the
 * instance and first checks that it is open. close() overwrites both arrays and leaves them empty,
 * so the object cannot be used after closing.
 */
package com.alnomex.desktop.features.cctv.application;

import java.util.Arrays;

public final class CameraCredentials implements AutoCloseable {
    private char[] username;
    private char[] password;
    private boolean closed;

    public CameraCredentials(char[] username, char[] password) {
        // Both arrays are cloned, so later changes to the caller's arrays do not reach this
        // object; a null argument becomes an empty array.
        this.username = username == null ? new char[0] : username.clone();
        this.password = password == null ? new char[0] : password.clone();
        // Limits of 256 username chars and 1024 password chars; the clones are zeroed by close()
        // before the exception leaves, so a rejected secret is not left in memory.
        if (this.username.length > 256 || this.password.length > 1024) {
            close();
            throw new IllegalArgumentException("Camera credentials are too long");
        }
    }

    /**
     * The constructor clones again, so the copy has its own arrays and can be closed without
     * affecting this instance.
     */
    public synchronized CameraCredentials copy() {
        requireOpen();
        return new CameraCredentials(username, password);
    }

    /**
     * Exposes the secret only for the duration of the callback. The call is atomically
     * refused after close and any password materialized by the callback is overwritten
     * before this method returns or throws; callers must not retain the arrays.
     */
    public <T> T withCopies(SecretOperation<T> operation) throws Exception {
        // The copies are taken under the lock but the callback runs outside it, so a slow callback
        // does not block close() or other readers.
        char[] usernameCopy;
        char[] passwordCopy;
        synchronized (this) {
            requireOpen();
            usernameCopy = username.clone();
            passwordCopy = password.clone();
        }
        try {
            return operation.apply(usernameCopy, passwordCopy);
        } finally {
            Arrays.fill(usernameCopy, '\0');
            Arrays.fill(passwordCopy, '\0');
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Camera credentials are closed");
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // The flag is set before zeroing, so any caller that takes the lock afterwards is refused
        // in requireOpen().
        closed = true;
        Arrays.fill(username, '\0');
        Arrays.fill(password, '\0');
        username = new char[0];
        password = new char[0];
    }

    @Override
    public String toString() {
        // The secret is kept out of log and debug output.
        return "CameraCredentials[REDACTED]";
    }

    @FunctionalInterface
    public interface SecretOperation<T> {
        T apply(char[] username, char[] password) throws Exception;
    }
}
