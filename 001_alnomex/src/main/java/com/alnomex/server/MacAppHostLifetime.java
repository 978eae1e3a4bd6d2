/*
 * Ties the process to a parent over stdin: a daemon thread reads lines until STOP, end of input or
 * an error, then requests a stop. A stop releases await and interrupts the owning thread unless
 * close has run. A JVM shutdown hook also requests a stop and blocks until close runs, so cleanup
 * can finish first. Construct this on the owning thread, call watch, await or poll with check, and
 * call close after cleanup.
 */
package com.alnomex.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Treats loss of the parent's command stream as a shutdown, not as a running detached server. */
final class MacAppHostLifetime implements AutoCloseable {
    /**
     * The constructing thread is the one interrupted when a stop is requested.
     */
    private final Thread owner = Thread.currentThread();
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final CountDownLatch cleanedUp = new CountDownLatch(1);
    /**
     * Orders the interrupt against close so the owner is never interrupted after close has run.
     */
    private final Object interruptLock = new Object();
    private boolean closed;
    /**
     * Blocks until close counts down cleanedUp; interrupts during the wait are remembered and
     * re-asserted afterwards.
     */
    private final Thread shutdown = new Thread(() -> {
        requestStop();
        boolean interrupted = false;
        while (true) {
            try { cleanedUp.await(); break; }
            catch (InterruptedException ignored) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }, "mac-host-shutdown");

    MacAppHostLifetime() {
        Runtime.getRuntime().addShutdownHook(shutdown);
    }

    void watch(InputStream input) {
        Thread watcher = new Thread(() -> {
            try (BufferedReader commands = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = commands.readLine()) != null && !line.equals("STOP")) {
                    /* Read until STOP or end of input. */
                }
            } catch (IOException ignored) {
                // An unexpected stdin failure is treated exactly like parent loss.
            } finally {
                requestStop();
            }
        }, "mac-host-parent");
        watcher.setDaemon(true);
        watcher.start();
    }

    private void requestStop() {
        synchronized (interruptLock) {
            // Only the first request, from stdin or the hook, acts.
            if (stopping.compareAndSet(false, true)) {
                stopped.countDown();
                if (!closed) owner.interrupt();
            }
        }
    }

    boolean stopping() { return stopping.get(); }

    void check() throws InterruptedException {
        if (stopping()) {
            // Clears the interrupt flag before throwing so it does not disturb cleanup.
            Thread.interrupted();
            throw new InterruptedException("Workstation closed.");
        }
    }

    void await() throws InterruptedException {
        stopped.await();
        check();
    }

    @Override
    public void close() {
        // Counted down first so a waiting shutdown hook can finish; removing the hook fails once
        // shutdown has started.
        cleanedUp.countDown();
        try { Runtime.getRuntime().removeShutdownHook(shutdown); }
        catch (IllegalStateException ignored) { /* The JVM is already shutting down. */ }
        synchronized (interruptLock) {
            closed = true;
            // Clears an interrupt left by requestStop.
            if (stopping()) Thread.interrupted();
        }
    }
}
