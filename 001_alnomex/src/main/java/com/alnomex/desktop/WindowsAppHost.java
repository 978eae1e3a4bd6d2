/*
 * Starts, supervises and stops one local server child process on Windows, launched through a
 * bundled helper executable together with a runtime and a server jar. The production instance is
 * created lazily once per JVM and is closed by a shutdown hook or by closeProduction. Callers use
 * prepare for first-time setup, or ensure and ensureControl for a saved target. Each launch sends
 * a length-prefixed request on the child's standard input and reads back one JSON line giving the
 * server's URL, identity and certificate hash. It checks that reply against the expected store,
 * then polls an inspection until the server answers. Instance methods lock the instance, while the
 * closing state is shared through volatile fields and the class lock.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class WindowsAppHost implements AutoCloseable {
    /**
     * Process-wide instance created by production(); it stays set after closing, so active() still
     * reports on it.
     */
    private static WindowsAppHost production;
    /**
     * Once beginClosing sets it, it is never cleared, so production() refuses every later call for
     * the rest of the JVM's life.
     */
    private static boolean closing;

    private final Path root;
    private final WindowsStandalonePreparation.Assets assets;
    private final Launch launcher;
    private final Inspect inspection;
    private final Duration readyTimeout;
    /**
     * The child most recently started by launch; volatile because running() and close() read it
     * without holding the instance lock.
     */
    private volatile Process process;
    /**
     * Set by close() or by beginClosing, which holds the class lock rather than this instance's
     * lock; volatile so a launch or wait already in progress sees it at its next check.
     */
    private volatile boolean closed;

    /**
     * Creates the instance on the first call and registers exactly one shutdown hook for it; the
     * class lock stops two first callers from creating two hosts.
     */
    static synchronized WindowsAppHost production() {
        if (closing) {
            throw new IllegalStateException("Workstation is closing.");
        }
        if (production == null) {
            production = new WindowsAppHost(root(), WindowsStandalonePreparation.packagedAssets());
            Runtime.getRuntime().addShutdownHook(
                    new Thread(WindowsAppHost::closeProduction, "close-local-server"));
        }
        return production;
    }

    static Path root() {
        return Path.of(System.getenv("LOCALAPPDATA"), "AlnoMex.com", "LocalServer")
                .toAbsolutePath()
                .normalize();
    }

    static synchronized boolean active() {
        return production != null && production.running();
    }

    /**
     * Marks the shared instance closed without stopping it, so launches and waits running on other
     * threads abort at their next closed check.
     */
    static synchronized void beginClosing() {
        closing = true;
        if (production != null) {
            production.closed = true;
        }
    }

    /**
     * Takes the instance under the class lock but stops it outside that lock, because stopping can
     * wait up to 45 seconds and would otherwise block active() and production() callers.
     */
    static void closeProduction() {
        WindowsAppHost value;
        synchronized (WindowsAppHost.class) {
            beginClosing();
            value = production;
        }
        if (value != null) {
            value.close();
        }
    }

    /**
     * Production wiring: each launch runs the helper in app-host mode with the root, runtime,
     * server jar and mode as arguments and discards its error stream; inspection reads the fixed
     * installation under the root; readiness may take up to 90 seconds.
     */
    WindowsAppHost(Path root, WindowsStandalonePreparation.Assets assets) {
        this(root, assets,
                mode -> new ProcessBuilder(
                        assets.helper().toString(),
                        "--app-host",
                        root.toAbsolutePath().normalize().toString(),
                        assets.runtime().toString(),
                        assets.serverJar().toString(),
                        mode
                ).redirectError(ProcessBuilder.Redirect.DISCARD).start(),
                target -> KnownLocalHost.fixedInstallation(root).inspect(target.storeId(), 0L),
                Duration.ofSeconds(90));
    }

    /**
     * Takes the launcher and the inspection as parameters so that process start-up and server
     * inspection can be replaced; the root is normalised here as in root().
     */
    WindowsAppHost(
            Path root,
            WindowsStandalonePreparation.Assets assets,
            Launch launcher,
            Inspect inspection,
            Duration readyTimeout
    ) {
        this.root = root.toAbsolutePath().normalize();
        this.assets = assets;
        this.launcher = launcher;
        this.inspection = inspection;
        this.readyTimeout = readyTimeout;
    }

    boolean running() {
        Process current = process;
        return current != null && current.isAlive();
    }

    /**
     * First-time setup stops any child this host owns, starts a new one in setup mode with the
     * caller's request bytes, and counts the server as ready only once it answers business
     * requests.
     */
    synchronized ConnectionTarget prepare(byte[] request, long store) throws Exception {
        if (closed) {
            throw new IOException("Workstation is closing.");
        }
        stopOwned();
        ConnectionTarget target = launch("setup", request, store, null);
        awaitAvailable(target, true);
        return target;
    }

    /**
     * Does nothing for targets on another computer; otherwise it brings the control side up, then
     * waits longer until business requests are answered.
     */
    synchronized void ensure(ConnectionTarget target) throws Exception {
        if (!target.ownComputer()) {
            return;
        }
        ensureControl(target);
        awaitAvailable(target, true);
    }

    /**
     * The installation recorded on disk must match the saved target before anything starts. A live
     * child is reused; only a dead or missing one is relaunched in run mode, with an empty JSON
     * object as its request.
     */
    synchronized void ensureControl(ConnectionTarget target) throws Exception {
        if (!target.ownComputer()) {
            return;
        }
        if (closed) {
            throw new IOException("Workstation is closing.");
        }
        KnownLocalHost.Inspection installed = inspection.read(target);
        if (!WorkstationPlatform.matchesInstallation(target, installed.target())) {
            throw new ConnectionStartupException(UiText.key("desktop.windowsAppHost.theSavedStoreConnectionDoesNotMatchThisComputerS"));
        }
        if (!running()) {
            launch("run", "{}".getBytes(StandardCharsets.UTF_8), target.storeId(), target);
        }
        // Runs even when a live child was reused, which confirms that it still reports the
        // expected identity.
        awaitAvailable(target, false);
    }

    /**
     * Starts the child, sends the request and turns the child's one-line JSON reply into a target.
     * expected is null for setup; otherwise the reply must match the saved installation.
     */
    private ConnectionTarget launch(
            String mode,
            byte[] request,
            long store,
            ConnectionTarget expected
    ) throws Exception {
        if (!assets.available()) {
            throw new ConnectionStartupException(
                    UiText.key("desktop.windowsAppHost.theBundledLocalServerIsIncompleteReinstallAlnomexWorkstation"));
        }
        // Recorded before any I/O so that stopOwned on the failure path, and running(), see this
        // child.
        Process child = launcher.start(mode);
        process = child;
        // A single daemon thread reads the reply, so the wait below can time out and the reader
        // never keeps the JVM alive.
        ExecutorService reader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "app-host-startup");
            thread.setDaemon(true);
            return thread;
        });
        Future<byte[]> reply = reader.submit(() -> readLine(child.getInputStream()));
        try {
            if (closed) {
                throw new IOException("Workstation is closing.");
            }
            DataOutputStream input = new DataOutputStream(child.getOutputStream());
            // DataOutputStream writes big-endian, so reversing the bytes sends the length
            // little-endian: a 5-byte request is prefixed 05 00 00 00.
            input.writeInt(Integer.reverseBytes(request.length));
            input.write(request);
            input.flush();
            // Setup may take up to 240 seconds to reply and run mode up to 40; a timeout surfaces
            // as an exception and stops the child below.
            byte[] bytes = reply.get(mode.equals("setup") ? 240 : 40, TimeUnit.SECONDS);
            JsonNode record = Json.MAPPER.readTree(bytes);
            // The raw reply buffer is zeroed once it is parsed; only the parsed tree is read
            // afterwards.
            Arrays.fill(bytes, (byte) 0);
            // An empty reply parses to null and is reported as no response; an error field is
            // shown to the user as given.
            if (record == null || record.has("error")) {
                throw new ConnectionStartupException(
                        record == null ? UiText.key("desktop.windowsAppHost.theLocalServerDidNotRespond") : UiText.literal(record.path("error").asText()));
            }
            ConnectionTarget target = new ConnectionTarget(
                    ConnectionTarget.ServerKind.LOCAL,
                    URI.create(record.path("apiBaseUrl").asText()),
                    UUID.fromString(record.path("serverId").asText()),
                    record.path("storeId").asLong(),
                    record.path("certificateSha256").asText(),
                    "This computer's AlnoMex server"
            );
            // The reply must describe this computer, carry the requested store id and, for a saved
            // target, match its installation; anything else stops the child.
            if (!target.ownComputer() || target.storeId().longValue() != store
                    || (expected != null && !WorkstationPlatform.matchesInstallation(expected, target))) {
                throw new IOException("The running server does not match the saved store.");
            }
            // Waits only for some answer from the server; callers that need business readiness
            // wait again themselves.
            awaitAvailable(target, false);
            return target;
        } catch (Exception failure) {
            stopOwned();
            throw failure;
        } finally {
            reply.cancel(true);
            reader.shutdownNow();
        }
    }

    /**
     * Polls every 250 milliseconds until the server answers or readyTimeout passes, which is about
     * 360 polls with the 90-second production value. With business set, an answer still in the
     * UNAVAILABLE state keeps it waiting; otherwise any observation counts.
     */
    private void awaitAvailable(ConnectionTarget target, boolean business) throws Exception {
        long deadline = System.nanoTime() + readyTimeout.toNanos();
        while (!closed && running()) {
            KnownLocalHost.Inspection found = inspection.read(target);
            // Checked on every poll, so a different server identity is reported rather than waited
            // on.
            if (!WorkstationPlatform.matchesInstallation(target, found.target())) {
                throw new IOException("The local server identity changed.");
            }
            if (found.observation() != null
                    && (!business || found.state() != KnownLocalHost.State.UNAVAILABLE)) {
                return;
            }
            // Only UNAVAILABLE means the server is still starting; any other state without a
            // usable answer fails at once.
            if (found.state() != KnownLocalHost.State.UNAVAILABLE) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.windowsAppHost.theLocalServerCouldNotBeVerifiedCheckNetworkCenter"));
            }
            if (System.nanoTime() >= deadline) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.windowsAppHost.theLocalDatabaseIsTakingLongerToStartTryAgain"));
            }
            Thread.sleep(250);
        }
        // Reached when the host closed or the child died during the wait.
        throw new ConnectionStartupException(
                UiText.key("desktop.windowsAppHost.theLocalServerStoppedWhileStartingOpenWorkstationAgainTo"));
    }

    /**
     * Reads byte by byte up to a newline, which is not returned. A 65536-byte line followed by a
     * newline is accepted, a 65537th byte before the newline throws, and end of stream before a
     * newline throws EOFException.
     */
    private static byte[] readLine(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1) {
            if (value == '\n') {
                return bytes.toByteArray();
            }
            if (bytes.size() >= 64 * 1024) {
                throw new IOException("The local server response was too large.");
            }
            bytes.write(value);
        }
        throw new EOFException("The local server stopped before it was ready.");
    }

    /**
     * Asks the child to stop with a STOP line and by closing its input, waits up to 40 seconds,
     * then kills it and waits up to 5 more.
     */
    private void stopOwned() {
        Process child = process;
        if (child == null) {
            return;
        }
        try {
            try {
                // Write failures are ignored because a child that has already exited has a closed
                // pipe; the wait below still runs.
                child.getOutputStream().write("STOP\n".getBytes(StandardCharsets.UTF_8));
                child.getOutputStream().flush();
                child.getOutputStream().close();
            } catch (IOException ignored) {
            }
            if (!child.waitFor(40, TimeUnit.SECONDS)) {
                child.destroyForcibly();
                child.waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException interrupted) {
            child.destroyForcibly();
            Thread.currentThread().interrupt();
        } finally {
            // Cleared only if the field still holds this child, so a process recorded in the
            // meantime is kept.
            if (process == child) {
                process = null;
            }
        }
    }

    /**
     * Not synchronised, so it can run while prepare or ensure holds the lock; the closed flag
     * makes those calls fail at their next check.
     */
    @Override
    public void close() {
        closed = true;
        stopOwned();
    }

    @FunctionalInterface
    interface Launch {
        Process start(String mode) throws IOException;
    }

    @FunctionalInterface
    interface Inspect {
        KnownLocalHost.Inspection read(ConnectionTarget target) throws Exception;
    }
}
