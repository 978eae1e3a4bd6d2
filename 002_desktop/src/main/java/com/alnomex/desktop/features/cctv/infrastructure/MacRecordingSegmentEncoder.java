/*
 * Records camera frames as segmented video files by piping each frame as JPEG bytes into an
 * external encoder process that writes Matroska H.264. frame() opens a segment lazily and rolls to
 * a new one when the segment length elapses, frames stop for over two seconds, or the picture size
 * changes. finish() closes the pipe, waits for the child, syncs the file to disk, renames it from
 * .partial.mkv to .mkv and records it in the catalog. Each blocking pipe step runs under
 * bounded(), where a shared watchdog thread kills the child after the I/O timeout. abort() may
 * come from another thread, so it touches only the atomic fields.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class MacRecordingSegmentEncoder implements AutoCloseable {
    /**
     * Slashes in the pattern make the formatted date three nested folders, year/month/day, always
     * taken from the UTC date of the frame.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd").withZone(ZoneOffset.UTC);
    private final Path binary, root;
    private final CctvScope scope;
    private final String cameraId, cameraName, cameraLocation;
    private final SqliteRecordingCatalog catalog;
    private final int fps;
    private final Duration segmentLength;
    private final Launcher launcher;
    private final long ioTimeoutMillis;
    /**
     * Child process seen by abort() and the watchdog; release() clears it only by compareAndSet,
     * so a newer child stays registered.
     */
    private final AtomicReference<Process> owned = new AtomicReference<>();
    /**
     * Never reset, so once abort() runs every later frame, open and finish fails.
     */
    private final AtomicBoolean aborted = new AtomicBoolean();
    private Process process;
    private OutputStream input;
    private Path partial;
    private String segmentId;
    private Instant started, lastFrame, lastCompletedAt;
    /**
     * Index of the next output frame in the constant-rate stream, restarted at 0 for each segment.
     */
    private long nextFrameSlot;
    private byte[] previousFrame;
    private int width, height;
    private boolean closed, failed;
    /**
     * A pause longer than this starts a new segment instead of padding the video with repeated
     * pictures.
     */
    private static final Duration MAX_FRAME_GAP = Duration.ofSeconds(2);
    /**
     * One daemon thread shared by all encoders, so pending deadlines never keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor WATCHDOG = timer();
    MacRecordingSegmentEncoder(Path binary, Path root, CctvScope scope, String cameraId, String cameraName,
            String cameraLocation, SqliteRecordingCatalog catalog, int fps, Duration segmentLength) throws IOException {
        // Child output is discarded so its pipes cannot fill and stall it; I/O steps get 12
        // seconds.
        this(binary, root, scope, cameraId, cameraName, cameraLocation, catalog, fps, segmentLength,
                command -> new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start(), Duration.ofSeconds(12));
    }

    MacRecordingSegmentEncoder(Path binary, Path root, CctvScope scope, String cameraId, String cameraName,
            String cameraLocation, SqliteRecordingCatalog catalog, int fps, Duration segmentLength,
            Launcher launcher, Duration ioTimeout) throws IOException {
        this.binary = Objects.requireNonNull(binary);
        // Made canonical once, so the later startsWith checks compare real paths.
        this.root = root.toRealPath();
        this.scope = Objects.requireNonNull(scope);
        this.cameraId = Objects.requireNonNull(cameraId);
        this.cameraName = Objects.requireNonNull(cameraName);
        this.cameraLocation = Objects.requireNonNull(cameraLocation);
        this.catalog = Objects.requireNonNull(catalog);
        this.launcher = Objects.requireNonNull(launcher);
        // Accepts 1 to 30 fps, and only positive segment lengths and timeouts.
        if (fps < 1 || fps > 30 || segmentLength.isZero() || segmentLength.isNegative()
                || ioTimeout.isZero() || ioTimeout.isNegative()) throw new IllegalArgumentException("Invalid recording timing");
        this.fps = fps;
        this.segmentLength = segmentLength;
        // A timeout under one millisecond would become 0 here, so it is raised to 1.
        this.ioTimeoutMillis = Math.max(1, ioTimeout.toMillis());
    }

    void frame(BufferedImage image, Instant observedAt) throws Exception {
        Objects.requireNonNull(image); Objects.requireNonNull(observedAt);
        if (closed || failed || aborted.get()) throw stopped();
        // Width and height must be at least 2, because the even trim drops one pixel from odd
        // sizes.
        if (image.getWidth() < 2 || image.getHeight() < 2 || image.getWidth() > 4096 || image.getHeight() > 2160) throw new IOException("This camera\u2019s picture size is not supported for recording on this Mac.");
        // Frames older than the last one are dropped silently; a frame with the same timestamp is
        // still accepted.
        if (lastFrame != null && observedAt.isBefore(lastFrame)) return;
        try {
            if (process == null) {
                open(image, observedAt);
            } else {
                // Sizes are compared after the even trim: a 641x481 frame matches a segment opened
                // at 640x480.
                if (Duration.between(started, observedAt).compareTo(segmentLength) >= 0
                        || Duration.between(lastFrame, observedAt).compareTo(MAX_FRAME_GAP) > 0
                        || width != image.getWidth() - image.getWidth() % 2
                        || height != image.getHeight() - image.getHeight() % 2) {
                    // The current segment must be finished first, because open() overwrites
                    // process, partial and segmentId.
                    finish(); open(image, observedAt);
                }
            }
            Process active = process;
            Duration elapsed = Duration.between(started, observedAt);
            // Slot is elapsed time times fps, rounded down: at 10 fps, 1.25 s gives 10 + 2 = 12.
            long slot = elapsed.getSeconds() * fps + (long) elapsed.getNano() * fps / 1_000_000_000L;
            bounded(active, () -> {
                byte[] current = jpeg(even(image));
                // Repeat the previous picture for slots that had no frame, keeping a constant frame rate.
                while (nextFrameSlot < slot) { input.write(previousFrame); nextFrameSlot++; }
                // A second frame in the same slot is not written, but it still becomes the picture
                // used for padding.
                if (nextFrameSlot == slot) { input.write(current); nextFrameSlot++; }
                // Flushing inside bounded() lets the watchdog kill a child whose pipe has stopped
                // draining.
                input.flush(); previousFrame = current;
            });
            // A child killed by the watchdog or by abort() during the write shows up here as a
            // failure.
            if (!active.isAlive() || aborted.get()) throw stopped();
            lastFrame = observedAt;
        } catch (Exception error) { failed = true; abort(); release(); throw safeFailure(error); }
    }

    private void open(BufferedImage image, Instant observedAt) throws Exception {
        if (aborted.get()) throw stopped();
        // Layout store-hash/camera-hash/yyyy/MM/dd plus the file name gives six path parts, the
        // shape MacRecordingRetention.validatedRelative accepts.
        Path day = root.resolve("store-" + CctvFileNames.scopeHash(scope.storeId()))
                .resolve("camera-" + CctvFileNames.cameraHash(cameraId)).resolve(DATE.format(observedAt));
        Path cursor = root;
        // Folders are created one level at a time, checking first that the current level resolves
        // inside root and is not a symlink.
        for (Path part : root.relativize(day)) {
            if (!cursor.toRealPath().startsWith(root) || Files.isSymbolicLink(cursor)) throw new IOException("Recording folder changed");
            cursor = cursor.resolve(part);
            // An existing entry counts only as a real directory that is not a symlink.
            try { Files.createDirectory(cursor); } catch (FileAlreadyExistsException ignored) {
                if (!Files.isDirectory(cursor, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Recording folder changed");
            }
        }
        // The loop checks only parents before descending, so the day folder itself is checked
        // here.
        if (!day.toRealPath().startsWith(root) || Files.isSymbolicLink(day)) throw new IOException("Recording folder changed");
        segmentId = UUID.randomUUID().toString();
        partial = day.resolve(segmentId + ".partial.mkv");
        // createFile fails if the name exists; the random UUID name is readable only by the owner.
        Files.createFile(partial, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        started = observedAt; lastFrame = observedAt; nextFrameSlot = 0; previousFrame = null; width = image.getWidth() - image.getWidth() % 2; height = image.getHeight() - image.getHeight() % 2;
        Process child;
        // Any failure to start the process is reported as the encoder binary being missing.
        try { child = launcher.start(command(binary, partial, fps)); } catch (IOException unavailable) { throw MacMediaBinary.missing(); }
        // The child is published before aborted is checked again, so an abort() racing with the
        // start is not lost.
        owned.set(child); process = child;
        if (aborted.get()) { kill(child); throw stopped(); }
        input = new BufferedOutputStream(child.getOutputStream(), 262144);
    }

    /**
     * Reads concatenated JPEGs from stdin at fps, drops audio, and writes hardware H.264 at 1200k
     * with a keyframe every five seconds (fps 10 gives -g 50).
     */
    static List<String> command(Path binary, Path partial, int fps) { return List.of(
            binary.toString(), "-hide_banner", "-nostdin", "-loglevel", "error", "-f", "image2pipe",
            "-framerate", Integer.toString(fps), "-vcodec", "mjpeg", "-i", "pipe:0", "-an",
            "-c:v", "h264_videotoolbox", "-pix_fmt", "nv12", "-g", Integer.toString(fps * 5),
            "-b:v", "1200k", "-f", "matroska", "-y", partial.toString()); }

    private void finish() throws Exception {
        Process ending = process; if (ending == null) return;
        try {
            if (aborted.get() || failed) throw stopped();
            OutputStream closing = input;
            // Closing stdin ends the input; the exit wait shares the same watchdog deadline.
            bounded(ending, () -> { if (closing != null) closing.close(); if (!ending.waitFor(ioTimeoutMillis, TimeUnit.MILLISECONDS)) throw new IOException("Recording finalization timed out"); });
            input = null;
            // A nonzero exit or output under 1024 bytes counts as a failed segment.
            if (aborted.get() || ending.exitValue() != 0 || !Files.isRegularFile(partial) || Files.size(partial) < 1024) throw stopped();
            // The data is forced to disk before the final name appears and before the catalog
            // points at it.
            try (FileChannel file = FileChannel.open(partial, StandardOpenOption.WRITE)) { file.force(true); }
            // An atomic move means a .mkv name never shows a half-written file.
            Path complete = partial.resolveSibling(segmentId + ".mkv"); Files.move(partial, complete, StandardCopyOption.ATOMIC_MOVE);
            catalog.complete(segmentId, scope, cameraId, cameraName, cameraLocation, started, lastFrame, root, complete, width, height, fps, "COMPLETE");
            lastCompletedAt = lastFrame; partial = null;
        } finally { release(); }
    }

    /**
     * The watchdog kills the child only if it is still the registered one, so a late timer leaves
     * a newer segment alone.
     */
    private void bounded(Process child, Work work) throws Exception {
        AtomicBoolean expired = new AtomicBoolean();
        ScheduledFuture<?> deadline = WATCHDOG.schedule(() -> { expired.set(true); if (owned.get() == child && child.isAlive()) kill(child); }, ioTimeoutMillis, TimeUnit.MILLISECONDS);
        // Work that returns after the deadline still fails, because the child was already killed.
        try { work.run(); if (expired.get() || aborted.get()) throw stopped(); }
        finally { deadline.cancel(false); }
    }

    private void release() {
        Process child = process; process = null; input = null; previousFrame = null;
        if (child == null) return;
        if (child.isAlive()) kill(child);
        // The interrupt flag is cleared so waitFor can block, then restored in the finally block.
        boolean interrupted = Thread.interrupted(); long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        // Waits up to two seconds in 50 ms steps for the killed child to exit.
        try { while (child.isAlive() && System.nanoTime() < until) { try { child.waitFor(50, TimeUnit.MILLISECONDS); } catch (InterruptedException stillOwned) { interrupted = true; } } }
        finally { owned.compareAndSet(child, null); if (interrupted) Thread.currentThread().interrupt(); }
    }

    private static void kill(Process child) { if (child.isAlive()) child.toHandle().destroyForcibly(); }
    /**
     * Every failure surfaces as the same generic message.
     */
    private static IOException stopped() { return new IOException("This recording could not be saved. Check free space and folder access, then retry recording. Live view can continue."); }
    /**
     * Only MacMediaBinary.Failure is passed through; an interruption also sets the thread's flag
     * again.
     */
    private static IOException safeFailure(Exception error) { if (error instanceof InterruptedException) Thread.currentThread().interrupt(); return error instanceof MacMediaBinary.Failure failure ? failure : stopped(); }
    /**
     * Returns the input only if it is already even-sized TYPE_INT_RGB; otherwise it redraws it
     * scaled to the trimmed size, such as 641x481 to 640x480.
     */
    private static BufferedImage even(BufferedImage image) { int w = image.getWidth() - image.getWidth() % 2, h = image.getHeight() - image.getHeight() % 2; if (w == image.getWidth() && h == image.getHeight() && image.getType() == BufferedImage.TYPE_INT_RGB) return image; BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); Graphics2D graphics = result.createGraphics(); try { graphics.drawImage(image, 0, 0, w, h, null); } finally { graphics.dispose(); } return result; }
    /**
     * Uses a new JPEG writer at quality 0.72 for each frame and disposes of it afterwards.
     */
    private static byte[] jpeg(BufferedImage image) throws IOException { ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next(); try { ImageWriteParam settings = writer.getDefaultWriteParam(); settings.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); settings.setCompressionQuality(.72f); var bytes = new ByteArrayOutputStream(131_072); try (var stream = new MemoryCacheImageOutputStream(bytes)) { writer.setOutput(stream); writer.write(null, new IIOImage(image, null, null), settings); } return bytes.toByteArray(); } finally { writer.dispose(); } }
    private static ScheduledThreadPoolExecutor timer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> { Thread t = new Thread(r, "mac-recording-encoder-deadline"); t.setDaemon(true); return t; });
        // Cancelled deadlines leave the queue at once instead of waiting until they fall due.
        executor.setRemoveOnCancelPolicy(true); return executor;
    }
    /**
     * End time of the last cataloged segment, null until one completes.
     */
    Instant lastCompletedAt() { return lastCompletedAt; }
    /**
     * Callable from any thread; it sets the flag and kills the registered child without touching
     * non-atomic state.
     */
    void abort() { aborted.set(true); Process child = owned.get(); if (child != null) kill(child); }
    /**
     * Runs only once; it finishes the open segment unless the encoder is aborted or failed, in
     * which case the child is killed and nothing is cataloged.
     */
    @Override public void close() throws Exception { if (closed) return; closed = true; try { if (aborted.get() || failed) { release(); return; } finish(); } catch (Exception error) { failed = true; abort(); release(); throw safeFailure(error); } }
    /**
     * Process start is injected so the second constructor can substitute how the child is
     * launched.
     */
    @FunctionalInterface interface Launcher { Process start(List<String> command) throws IOException; }
    @FunctionalInterface private interface Work { void run() throws Exception; }
}
