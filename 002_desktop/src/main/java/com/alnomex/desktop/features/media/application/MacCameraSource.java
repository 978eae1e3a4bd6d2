/*
 * Lists and streams Mac cameras by launching a separate helper process per request and reading a
 * length-prefixed stream from its stdout on a daemon thread. A helper started in list mode sends
 * one JSON header and stops. In stream mode it is first sent the chosen device id on stdin, then
 * sends a header followed by JPEG frames, each replacing the latest image. Each instance tracks
 * its live helpers for cancellation and its launched processes for reaping, and open accepts only
 * ids from the last devices call on the same instance. An installed shared frame provider is tried
 * before a stream helper is launched.
 */
package com.alnomex.desktop.features.media.application;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/// Mac camera source backed by a bundled helper process that sends metadata and JPEG frames.
public final class MacCameraSource implements CameraSource {

    /**
     * A header body may be at most 65,536 bytes and a frame body 16,000,000 bytes; a length
     * outside 1..limit is rejected before the body is read.
     */
    final static int MAX_MESSAGE = 64 * 1024, MAX_FRAME = 16_000_000;
    /**
     * Pixel cap checked from the JPEG header before decoding: 3840×2160 = 8,294,400 passes, while
     * 4096×2160 = 8,847,360 is rejected.
     */
    private final static long MAX_PIXELS = 8_300_000L;
    /**
     * Single daemon thread shared by all instances that force-kills helpers shortly after close;
     * being a daemon, it never keeps the JVM alive.
     */
    private final static ScheduledExecutorService REAPER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        var thread = new Thread(runnable, "mac-camera-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    private final Launcher launcher;
    private final Duration timeout;
    private final LongSupplier clock;
    /**
     * When false, open skips the shared frame provider and always launches its own helper.
     */
    private final boolean reuseSharedFrames;
    /**
     * Helpers not yet closed, which cancelPending closes. Concurrent sets are used because reader
     * threads and the reaper remove entries while callers add them.
     */
    private final Set<Helper> active = ConcurrentHashMap.newKeySet();
    /**
     * Every launched process, kept until it is seen dead either by the reaper or by awaitRelease.
     */
    private final Set<Process> children = ConcurrentHashMap.newKeySet();
    /**
     * Device ids accepted by the most recent devices call; open refuses any other id with
     * DISCONNECTED.
     */
    private final Set<String> available = ConcurrentHashMap.newKeySet();
    /**
     * Once set it is never cleared, so this instance refuses every later start and open;
     * captureSession gives a fresh instance.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public MacCameraSource() {
        this(MacCameraSource::launchBundled, Duration.ofSeconds(60));
    }

    MacCameraSource(Launcher launcher, Duration timeout) {
        // The clock is in nanoseconds, and the 12-second frame staleness check compares its
        // readings directly.
        this(launcher, timeout, System::nanoTime);
    }

    MacCameraSource(Launcher launcher, Duration timeout, LongSupplier clock) {
        this(launcher, timeout, clock, true);
    }

    private MacCameraSource(Launcher launcher, Duration timeout, LongSupplier clock,
            boolean reuseSharedFrames) {
        this.launcher = launcher;
        this.timeout = timeout;
        this.clock = clock;
        this.reuseSharedFrames = reuseSharedFrames;
    }

    @Override
    public CameraSource captureSession() {
        // Fresh instance with the same launcher and settings but its own helper sets, cancellation
        // flag and empty device ids, so devices must be called on it before open.
        return new MacCameraSource(launcher, timeout, clock, reuseSharedFrames);
    }

    /// A capture session that always starts its own helper instead of reusing shared frames.
    public MacCameraSource ownedCaptureSession() {
        return new MacCameraSource(launcher, timeout, clock, false);
    }

    /// The list helper is closed on every path, including timeouts.
    @Override
    public List<CameraSource.Device> devices() throws Exception {
        // Cleared first so that a failed listing leaves no id openable.
        available.clear();
        try (var helper = start("list")) {
            var message = helper.metadata();
            var entries = message.path("devices");
            // More than 64 entries, or a missing or non-array field, counts as a protocol error.
            if (!entries.isArray() || entries.size() > 64) throw failure("PROTOCOL");
            var devices = new ArrayList<CameraSource.Device>();
            var ids = new HashSet<String>();
            for (var entry : entries) {
                var id = entry.path("id").asText();
                var name = entry.path("name").asText();
                // Each id must be "macos-" plus exactly 20 lowercase hex digits and unique in the
                // list, and each name must be non-blank and at most 256 characters; one bad entry
                // fails the whole list.
                if (!id.matches("macos-[a-f0-9]{20}") || !ids.add(id) || name.isBlank() || name.length() > 256)
                    throw failure("PROTOCOL");
                devices.add(new CameraSource.Device(id, name));
            }
            // Ids are published only after every entry has passed validation.
            available.addAll(ids);
            return List.copyOf(devices);
        }
    }

    @Override
    public CameraSource.Stream open(CameraSource.Device device) throws Exception {
        if (cancelled.get()) throw failure("CANCELLED");
        if (device == null || !available.contains(device.id()))
            throw failure("DISCONNECTED");
        // A stream returned by the shared provider takes precedence; an empty result falls through
        // to launching a helper.
        var shared = reuseSharedFrames ? SharedCameraFrames.open(device.id()) : Optional.<CameraSource.Stream>empty();
        if (shared.isPresent()) return shared.orElseThrow();
        var helper = start("stream");
        try {
            // The selection is a single JSON object line with the device id, written before
            // waiting for the header.
            var selection = Json.MAPPER.writeValueAsBytes(Map.of("id", device.id()));
            helper.process.getOutputStream().write(selection); helper.process.getOutputStream().write('\n');
            helper.process.getOutputStream().flush();
            // Blocks until the first header arrives or the timeout passes; a non-ok header
            // surfaces here as its failure code.
            helper.metadata();
            return helper;
        } catch (Exception error) { helper.close(); throw error instanceof CameraFailure known ? known : failure("DISCONNECTED"); }
    }

    /// New helper starts fail and live ones are closed.
    @Override public void cancelPending() {
        // The flag is set before closing, so a start racing with this call either sees it or has
        // already registered in active and is closed here.
        cancelled.set(true);
        for (var helper : active) helper.close();
    }

    /// Returns true only after every owned helper has been reaped within the deadline.
    public boolean awaitRelease(Duration limit) {
        // One shared deadline covers all processes; it is not a per-process limit.
        var deadline = System.nanoTime() + limit.toNanos();
        // Clears the interrupt flag so waitFor can block; the finally block restores it, along
        // with any interrupt received while waiting.
        var interrupted = Thread.interrupted();
        try {
            // Iterates a snapshot because the reaper removes entries concurrently.
            for (var child : List.copyOf(children)) {
                while (child.isAlive()) {
                    var remaining = deadline - System.nanoTime();
                    // Returns false as soon as the deadline passes with a process still alive,
                    // leaving that process in children.
                    if (remaining <= 0) return false;
                    try { child.waitFor(remaining, TimeUnit.NANOSECONDS); }
                    catch (InterruptedException error) { interrupted = true; }
                }
                children.remove(child);
            }
            return true;
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private Helper start(String mode) throws IOException {
        // Checked again after registration below: a cancel landing between the two checks either
        // closes the helper through active or is caught by the second check.
        if (cancelled.get()) throw failure("CANCELLED");
        Process process;
        // Any launcher IOException other than a CameraFailure becomes INSTALLATION.
        try { process = launcher.start(mode); }
        catch (IOException error) { throw error instanceof CameraFailure known ? known : failure("INSTALLATION"); }
        // Registered before anything else can fail, so awaitRelease also waits for this process.
        children.add(process);
        // Only stream mode keeps reading frames after the header.
        var helper = new Helper(process, mode.equals("stream"));
        active.add(helper);
        if (cancelled.get()) { helper.close(); throw failure("CANCELLED"); }
        // The reader is a daemon thread, so a blocked read never holds the JVM open; it ends on
        // end of stream, on a protocol error, or when it sees closed between messages.
        var reader = new Thread(helper::read, "mac-camera-frames");
        reader.setDaemon(true); reader.start(); return helper;
    }

    /// The helper is resolved relative to the app's jar, not through PATH or the working directory.
    private static Process launchBundled(String mode) throws IOException {
        try {
            // Resolves the code source location of this class; a null code source or parent throws
            // NullPointerException, which is handled below as INSTALLATION.
            var jar = Path.of(MacCameraSource.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Two levels above the jar: a jar at X/Contents/app/a.jar gives
            // X/Contents/MacOS/AlnoMexCamera.
            var helper = jar.getParent().getParent().resolve("MacOS/AlnoMexCamera");
            // Requires the location to be a regular file, so a class directory fails, and the
            // helper to be an executable regular file.
            if (!Files.isRegularFile(jar) || !Files.isRegularFile(helper) || !Files.isExecutable(helper))
                throw failure("INSTALLATION");
            // Helper stderr is discarded; stdout carries the framed protocol and stdin the device
            // selection.
            return new ProcessBuilder(helper.toString(), mode)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (URISyntaxException | NullPointerException ignored) { throw failure("INSTALLATION"); }
    }

    @FunctionalInterface interface Launcher { Process start(String mode) throws IOException; }

    /**
     * Failure carrying one of the short codes from failure; the code stays available even when the
     * message is the generic one.
     */
    public static final class CameraFailure extends IOException {
        private final String code;

        private CameraFailure(String code, String message) { super(message); this.code = code; }

        public String code() { return code; }

        /**
         * True for exactly the codes whose messages send the user to System Settings.
         */
        public boolean settingsMayHelp() { return Set.of("DENIED", "RESTRICTED", "TIMEOUT").contains(code); }
    }

    /// Opens the macOS camera privacy settings pane.
    public static void openCameraSettings() throws IOException {
        // Fails at once off macOS instead of running open.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac"))
            throw new IOException("Camera settings are available on macOS.");
        var process = new ProcessBuilder("/usr/bin/open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_Camera")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // Waits up to 5 seconds and kills a hung process; a nonzero exit is reported the same
            // way.
            if (!process.waitFor(5, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Settings did not open."); }
            if (process.exitValue() != 0) throw new IOException("Settings did not open.");
        } catch (InterruptedException error) {
            // Kills the process and restores the interrupt flag before reporting cancellation.
            process.destroyForcibly(); Thread.currentThread().interrupt();
            throw new IOException("Settings request cancelled.", error);
        }
    }

    /// Only these stable codes are recognized; anything else is shown as one generic recovery action.
    static CameraFailure failure(String code) {
        // Unknown codes, including PROTOCOL and any code the helper sends, get the default text
        // but keep their code.
        var message = switch (code) {
            case "DENIED" -> "Camera access is off. Allow Acme Desktop in System Settings → Privacy & Security → Camera, then return here and choose Try again. Cancel to choose image files instead.";
            case "RESTRICTED" -> "Camera access is restricted on this Mac. Ask the person who manages this Mac to allow access, then choose Try again. Cancel to choose image files instead.";
            case "DISCONNECTED" -> "The camera connection was lost. Check that the camera is connected, then choose Try again.";
            case "BUSY" -> "This camera could not start. Close other camera apps, then choose Try again or select another device.";
            case "INSTALLATION" -> "Camera support is missing from this build. Open the installed Mac app, or choose image files instead.";
            case "TIMEOUT" -> "The camera did not respond. If a camera permission prompt is open, respond to it. Otherwise check camera access in System Settings, then choose Try again. Cancel to choose image files instead.";
            case "CANCELLED" -> "Camera capture was cancelled.";
            default -> "Camera unavailable. Choose Try again, select another device, or cancel to choose image files.";
        };
        return new CameraFailure(code, message);
    }

    /// Reads the helper's framed output: kind 1 is a JSON header, kind 2 a JPEG frame.
    private final class Helper implements CameraSource.Stream {
        private final Process process;
        private final boolean streaming;
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Completed once, either with the first accepted header or exceptionally on a read failure
         * or close; whichever comes first wins, and metadata waits on it.
         */
        private final CompletableFuture<JsonNode> ready = new CompletableFuture<>();
        /**
         * Latest decoded frame and first recorded failure, written by the reader thread and read
         * by frame callers.
         */
        private volatile BufferedImage latest; private volatile CameraFailure error;
        /**
         * Initialised at creation, so the staleness check also covers a helper that never sends a
         * frame.
         */
        private volatile long lastFrame = clock.getAsLong();

        Helper(Process process, boolean streaming) { this.process = process; this.streaming = streaming; }

        /**
         * Waits at most the configured timeout; an exceptional completion rethrows its
         * CameraFailure, and any other cause becomes PROTOCOL.
         */
        JsonNode metadata() throws Exception {
            try { return ready.get(timeout.toMillis(), TimeUnit.MILLISECONDS); }
            catch (TimeoutException ignored) { throw failure("TIMEOUT"); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); throw failure("CANCELLED"); }
            catch (ExecutionException error) { throw error.getCause() instanceof CameraFailure known ? known : failure("PROTOCOL"); }
        }

        /**
         * Runs on the reader thread; each message is a kind byte, a big-endian 4-byte length and
         * that many body bytes.
         */
        private void read() {
            var acceptedHeader = false;
            try (var input = new DataInputStream(new BufferedInputStream(process.getInputStream()))) {
                while (!closed.get()) {
                    var kind = input.readUnsignedByte(); var length = input.readInt();
                    // Example: kind 2 with length 20,000,000 exceeds MAX_FRAME and fails, and kind
                    // 1 with length 0 fails as well.
                    if ((kind != 1 && kind != 2) || length < 1 || length > (kind == 1 ? MAX_MESSAGE : MAX_FRAME))
                        throw failure("PROTOCOL");
                    // A short read means the stream ended mid-message.
                    var bytes = input.readNBytes(length); if (bytes.length != length) throw failure("PROTOCOL");
                    if (kind == 1) {
                        // Trailing tokens after the JSON value are rejected, so each header holds
                        // exactly one value.
                        var message = Json.MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(bytes);
                        if (message == null || !message.isObject() || message.path("version").asInt() != 1) throw failure("PROTOCOL");
                        // A non-ok status fails with the code the helper supplied; for example
                        // DENIED yields the permission message.
                        if (!message.path("status").asText().equals("ok")) throw failure(message.path("code").asText());
                        // A second header is a protocol error.
                        if (acceptedHeader) throw failure("PROTOCOL");
                        acceptedHeader = true; lastFrame = clock.getAsLong(); ready.complete(message);
                        // List mode stops reading after its header; the finally block then leaves
                        // the helper open for its owner to close.
                        if (streaming) continue; return;
                    }
                    // Frames are valid only after a header and only in stream mode.
                    if (!acceptedHeader || !streaming) throw failure("PROTOCOL");
                    var opened = decode(bytes);
                    // A frame decoded while close was running is dropped, so close's clearing of
                    // latest is not undone.
                    if (!closed.get()) { latest = opened; lastFrame = clock.getAsLong(); }
                }
            } catch (Exception exception) {
                // Errors after close are not recorded, because destroying the process ends the
                // stream.
                if (!closed.get()) {
                    error = exception instanceof CameraFailure known ? known : failure("DISCONNECTED");
                    // Wakes any metadata caller still waiting for a header.
                    ready.completeExceptionally(error);
                }
            } finally {
                // A streaming helper never leaves this method without closed or an error set.
                if (streaming && !closed.get() && error == null) error = failure("DISCONNECTED");
                // On a recorded error the frame is cleared and the helper closed, so frame reports
                // that error.
                if (error != null) { latest = null; close(); }
            }
        }

        @Override public BufferedImage frame() throws IOException {
            // A recorded error is checked before the closed state, so callers see its cause rather
            // than CANCELLED.
            if (error != null) throw error;
            if (closed.get()) throw failure("CANCELLED");
            // More than 12 s (12,000,000,000 ns) since the last header or frame counts as a stall:
            // the helper is closed, and TIMEOUT is thrown now and on later calls.
            if (clock.getAsLong() - lastFrame > TimeUnit.SECONDS.toNanos(12)) {
                error = failure("TIMEOUT"); close(); throw error;
            }
            // May be null before the first frame has been decoded.
            return latest;
        }

        @Override public void close() {
            // Only the first call does the work; later calls return at once.
            if (!closed.compareAndSet(false, true)) return;
            // Fails any pending metadata wait with CANCELLED, then asks the process to exit.
            latest = null; ready.completeExceptionally(failure("CANCELLED")); active.remove(this); process.destroy();
            // After 300 ms a still-running process is killed and, once dead, dropped from
            // children; a process still alive stays there for awaitRelease.
            REAPER.schedule(() -> {
                if (process.isAlive()) process.destroyForcibly();
                if (!process.isAlive()) children.remove(process);
            }, 300, TimeUnit.MILLISECONDS);
        }
    }

    /// Reject oversized images before ImageIO allocates pixel data.
    private static BufferedImage decode(byte[] bytes) throws IOException {
        // The whole frame is already in the byte array, so the stream is cached in memory.
        try (var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw failure("PROTOCOL");
            var reader = readers.next();
            try {
                // Only a JPEG reader is accepted, even if another reader would recognize the
                // bytes.
                if (!reader.getFormatName().equalsIgnoreCase("JPEG")) throw failure("PROTOCOL");
                reader.setInput(input, true, true);
                // Dimensions come from the image header, so the pixel cap is applied before the
                // full raster is allocated.
                var width = reader.getWidth(0); var height = reader.getHeight(0);
                if (width < 1 || height < 1 || (long) width * height > MAX_PIXELS) throw failure("PROTOCOL");
                var image = reader.read(0); if (image == null) throw failure("PROTOCOL"); return image;
            } finally { reader.dispose(); }
        }
    }
}
