/*
 * Runs the macOS helper process that hosts this computer's local server and waits until that
 * server can be reached. production() creates one shared instance on first use and registers a
 * shutdown hook that stops its child. prepare() starts the helper in "setup" mode, and
 * ensure()/ensureControl() start it in "run" mode only when no child is alive. Every launch writes
 * a length-prefixed request to the helper's stdin, reads one JSON line back, builds a
 * ConnectionTarget from it and polls the installation until it is available. The volatile process
 * and closed fields are shared by these paths, and stopOwned() stops the child by sending STOP.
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

final class MacAppHost implements AutoCloseable {
    /**
     * Shared instance created by the first production() call; it is never replaced or cleared
     * afterwards.
     */
    private static MacAppHost production;
    /**
     * Once set by beginClosing(), production() refuses to hand out the host; nothing resets it.
     */
    private static boolean closing;
    private final Path root;
    private final boolean assetsAvailable;
    private final Launch launcher;
    private final Inspect inspection;
    private final Duration readyTimeout;
    /**
     * Read without the instance lock by running() and active(), so it is volatile; it is set in
     * launch() and cleared in stopOwned().
     */
    private volatile Process process;
    /**
     * Volatile because beginClosing() sets it under the class lock while launch() and
     * awaitAvailable() read it under the instance lock.
     */
    private volatile boolean closed;

    /**
     * Lazily creates the singleton from the packaged assets and fails once closing has begun, so
     * no new host appears during shutdown.
     */
    static synchronized MacAppHost production() {
        if (closing) {
            throw new IllegalStateException("Workstation is closing.");
        }
        if (production == null) {
            production = new MacAppHost(
                    root(), MacStandalonePreparation.packagedAssets());
            // The hook runs closeProduction() at JVM exit so the helper child is asked to stop
            // together with the application.
            Runtime.getRuntime().addShutdownHook(new Thread(
                    MacAppHost::closeProduction, "close-local-server"));
        }
        return production;
    }

    static Path root() {
        return MacStandalonePreparation.ROOT;
    }

    static synchronized boolean active() {
        return production != null && production.running();
    }

    /**
     * Marks the class and the current instance as closing, which makes waiting loops end and new
     * launches fail; it does not stop the child itself.
     */
    static synchronized void beginClosing() {
        closing = true;
        if (production != null) {
            production.closed = true;
        }
    }

    /**
     * Takes the singleton under the class lock and then closes it outside the lock, because
     * close() can wait up to 120 seconds and would otherwise block production() and active().
     */
    static void closeProduction() {
        MacAppHost value;
        synchronized (MacAppHost.class) {
            beginClosing();
            value = production;
        }
        if (value != null) {
            try {
                value.close();
            } catch (IOException failure) {
                throw new IllegalStateException(
                        "The local server is still closing.", failure);
            }
        }
    }

    MacAppHost(Path root,
            MacStandalonePreparation.Assets assets) {
        // Builds the production launcher and inspector: the helper gets "--app-host", the
        // normalized root, the runtime, the server jar and the mode; stderr is discarded and
        // stdout stays readable for the reply. The ready timeout is 90 seconds.
        this(root, assets.available(),
                mode -> new ProcessBuilder(assets.helper().toString(), "--app-host",
                                root.toAbsolutePath().normalize().toString(),
                                assets.runtime().toString(),
                                assets.serverJar().toString(), mode)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start(),
                target -> KnownLocalHost.fixedInstallation(root)
                        .inspect(target.storeId(), 0L),
                Duration.ofSeconds(90));
    }

    /**
     * Takes the launcher and the inspector as functions, so the process start and the installation
     * checks can be swapped independently of the launch logic.
     */
    MacAppHost(Path root, boolean assetsAvailable, Launch launcher,
            Inspect inspection, Duration readyTimeout) {
        this.root = root.toAbsolutePath().normalize();
        this.assetsAvailable = assetsAvailable;
        this.launcher = launcher;
        this.inspection = inspection;
        this.readyTimeout = readyTimeout;
    }

    boolean running() {
        Process current = process;
        return current != null && current.isAlive();
    }

    /**
     * Always stops any owned child first, then runs setup, and waits in business mode, which
     * requires the server state to be other than UNAVAILABLE.
     */
    synchronized ConnectionTarget prepare(
            byte[] request, long store) throws Exception {
        if (closed) {
            throw new IOException("Workstation is closing.");
        }
        stopOwned();
        ConnectionTarget target = launch("setup", request, store, null);
        awaitAvailable(target, true);
        return target;
    }

    /**
     * Runs ensureControl() first, then repeats the wait in business mode so the caller only
     * returns once the database side is usable.
     */
    synchronized void ensure(ConnectionTarget target) throws Exception {
        if (!target.ownComputer()) {
            return;
        }
        ensureControl(target);
        awaitAvailable(target, true);
    }

    /**
     * Checks that the saved target matches the installed one before launching anything, reuses a
     * live child, and otherwise starts "run" mode with the request "{}" and the saved store id.
     */
    synchronized void ensureControl(
            ConnectionTarget target) throws Exception {
        if (!target.ownComputer()) {
            return;
        }
        if (closed) {
            throw new IOException("Workstation is closing.");
        }
        KnownLocalHost.Inspection installed = inspection.read(target);
        if (!WorkstationPlatform.matchesInstallation(target,
                installed.target())) {
            throw new ConnectionStartupException(
                    UiText.key("desktop.windowsAppHost.theSavedStoreConnectionDoesNotMatchThisComputerS"));
        }
        if (!running()) {
            launch("run", "{}".getBytes(StandardCharsets.UTF_8), target.storeId(), target);
        }
        awaitAvailable(target, false);
    }

    /**
     * Starts the child, sends the request, reads the single reply line and checks it against the
     * expected store and installation; any failure stops the child.
     */
    private ConnectionTarget launch(String mode, byte[] request,
            long store, ConnectionTarget expected) throws Exception {
        if (!assetsAvailable) {
            throw new ConnectionStartupException(
                    UiText.key("desktop.windowsAppHost.theBundledLocalServerIsIncompleteReinstallAlnomexWorkstation"));
        }
        // The child is recorded before anything is written so that stopOwned() in the catch block
        // can find it and stop it.
        Process child = launcher.start(mode);
        process = child;
        // A daemon thread so that a read still blocked on the child's stdout never keeps the JVM
        // running.
        ExecutorService reader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "app-host-startup");
            thread.setDaemon(true);
            return thread;
        });
        // Reading on a separate thread lets Future.get enforce a timeout, which a blocking read on
        // stdout alone could not do.
        Future<byte[]> reply = reader.submit(() ->
                readLine(child.getInputStream()));
        try {
            if (closed) {
                throw new IOException("Workstation is closing.");
            }
            DataOutputStream input =
                    new DataOutputStream(child.getOutputStream());
            // The helper expects a little-endian length prefix.
            input.writeInt(Integer.reverseBytes(request.length));
            input.write(request);
            input.flush();
            // Setup waits up to 240 seconds and run up to 40 seconds; a TimeoutException falls
            // into the catch block and the child is stopped.
            byte[] bytes = reply.get(mode.equals("setup")
                            ? 240L : 40L, TimeUnit.SECONDS);
            JsonNode record = Json.MAPPER.readTree(bytes);
            Arrays.fill(bytes, (byte) 0);
            // A null record, or any "error" field, becomes a ConnectionStartupException; the
            // helper's error text is shown as it was sent.
            if (record == null || record.has("error")) {
                throw new ConnectionStartupException(record == null
                        ? UiText.key("desktop.windowsAppHost.theLocalServerDidNotRespond")
                        : UiText.literal(record.path("error").asText()));
            }
            ConnectionTarget target = new ConnectionTarget(
                    ConnectionTarget.ServerKind.LOCAL, URI.create(
                            record.path("apiBaseUrl").asText()),
                    UUID.fromString(record.path("serverId").asText()),
                    record.path("storeId").asLong(),
                    record.path("certificateSha256").asText(),
                    "This computer's AlnoMex server");
            // Rejects the reply unless it describes this computer and the requested store; in run
            // mode it must also match the expected installation, since && binds more tightly than
            // ||.
            if (!target.ownComputer()
                    || target.storeId().longValue() != store
                    || expected != null
                    && !WorkstationPlatform.matchesInstallation(
                            expected, target)) {
                throw new IOException(
                        "The running server does not match the saved store.");
            }
            // Waits only for an observation here; callers that need the database repeat the wait
            // in business mode.
            awaitAvailable(target, false);
            return target;
        } catch (Exception failure) {
            stopOwned();
            throw failure;
        } finally {
            // Cancelling the reply interrupts the reader task, and shutdownNow() releases its
            // thread on every exit path.
            reply.cancel(true);
            reader.shutdownNow();
        }
    }

    /**
     * Polls every 250 ms while the instance is open and the child is alive. It returns once an
     * observation exists and, in business mode, the state is not UNAVAILABLE. With a 90-second
     * timeout that gives about 360 polls.
     */
    private void awaitAvailable(ConnectionTarget target,
            boolean business) throws Exception {
        long deadline = System.nanoTime() + readyTimeout.toNanos();
        while (!closed && running()) {
            KnownLocalHost.Inspection found = inspection.read(target);
            if (!WorkstationPlatform.matchesInstallation(
                    target, found.target())) {
                throw new IOException("The local server identity changed.");
            }
            if (found.observation() != null
                    && (!business
                    || found.state() != KnownLocalHost.State.UNAVAILABLE)) {
                return;
            }
            // A state other than UNAVAILABLE without an acceptable observation cannot improve by
            // waiting, so it fails at once.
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
        // Reached only when the instance was closed or the child died during the wait.
        throw new ConnectionStartupException(
                UiText.key("desktop.windowsAppHost.theLocalServerStoppedWhileStartingOpenWorkstationAgainTo"));
    }

    /**
     * Reads one byte at a time until a newline, which is excluded from the result. It allows at
     * most 65,536 bytes before the newline, and the next byte raises an error. An end of stream
     * before any newline is an EOFException.
     */
    private static byte[] readLine(InputStream input)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1) {
            if (value == '\n') {
                return bytes.toByteArray();
            }
            if (bytes.size() >= 65_536) {
                throw new IOException(
                        "The local server response was too large.");
            }
            bytes.write(value);
        }
        throw new EOFException(
                "The local server stopped before it was ready.");
    }

    /**
     * Sends STOP and closes stdin, waits 90 seconds, then destroys the child and waits 30 more; if
     * the child is still alive it reports an error.
     */
    private void stopOwned() throws IOException {
        Process child = process;
        if (child == null) {
            return;
        }
        try {
            try {
                child.getOutputStream().write(
                        "STOP\n".getBytes(StandardCharsets.UTF_8));
                child.getOutputStream().flush();
                child.getOutputStream().close();
            } catch (IOException ignored) {
            }
            if (!child.waitFor(90, TimeUnit.SECONDS)) {
                child.destroy();
                if (!child.waitFor(30, TimeUnit.SECONDS)) {
                    throw new IOException(
                            "The local server is still closing. Wait before reopening Workstation.");
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException(
                    "Local server shutdown was interrupted.", interrupted);
        } finally {
            // The field is cleared only if the child is dead and is still the current process, so
            // a newer child recorded meanwhile is kept.
            if (!child.isAlive() && process == child) {
                process = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The flag is set before stopping so that waiting loops end and launches fail instead of
        // starting a replacement.
        closed = true;
        stopOwned();
    }

    @FunctionalInterface
    interface Launch {
        Process start(String mode) throws IOException;
    }

    @FunctionalInterface
    interface Inspect {
        KnownLocalHost.Inspection read(
                ConnectionTarget target) throws Exception;
    }
}
