/*
 * Turns a live camera stream into decoded images by launching ffmpeg against a local proxy,
 * feeding it a concat script on stdin and cutting JPEG frames out of its stdout. A reader thread
 * writes the script, then decodes frames into a one-slot queue that next() drains. A shared
 * watchdog stops the session if no frame arrives within the timeout. Every ending, whether
 * close(), a stream failure or the watchdog, goes through requestStop once, which tears down the
 * process and proxy on a separate thread. awaitRelease then waits for the process, the reader and
 * that teardown to finish.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraCredentials;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Decodes a camera stream into frames with ffmpeg, reading through a local proxy. */
final class MacNetworkVideoSession implements MacNetworkLiveCameraService.Video {
    /**
     * Caps both the bytes skipped while hunting for a frame start and the size of one frame at 4
     * MiB (4,194,304 bytes), so a garbage or endless stream fails instead of growing memory.
     */
    private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;
    /**
     * Shared by every session for the frame watchdog and the delayed forced kill; the threads are
     * daemons so these timers never keep the JVM alive.
     */
    private static final ScheduledExecutorService REAPER = Executors.newScheduledThreadPool(2, task -> {
        Thread watchdog = new Thread(task, "mac-video-watchdog");
        watchdog.setDaemon(true);
        return watchdog;
    });

    private final Process process;
    private final AutoCloseable proxy;
    /**
     * Capacity one: the reader replaces any unread frame, so next() gets the latest image and a
     * slow consumer never stalls the reader.
     */
    private final ArrayBlockingQueue<BufferedImage> frames = new ArrayBlockingQueue<>(1);
    /**
     * Set once by requestStop; read by the reader loop, the watchdog and next().
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Counted down by the closer thread after the proxy is closed; awaitRelease waits on it.
     */
    private final CountDownLatch cleanupDone = new CountDownLatch(1);
    private final Thread reader;
    private final ScheduledFuture<?> watchdog;
    private final long timeoutNanos;
    /**
     * Set by the reader or the watchdog before they stop the session, so next() reports the cause
     * instead of a bare EOFException.
     */
    private volatile IOException failure;
    /**
     * Starts at construction, so the wait for the first frame also counts against the timeout.
     */
    private volatile long lastFrame = System.nanoTime();

    static final class Failure extends IOException { Failure(String message) { super(message); } }

    @FunctionalInterface
    interface Launcher { Process start(List<String> command) throws IOException; }

    /** Starts ffmpeg against the local proxy address; the proxy is closed if the launch fails. */
    static MacNetworkVideoSession open(URI stream, CameraCredentials credentials) throws Exception {
        Path ffmpeg = MacMediaBinary.ffmpeg();
        PinnedRtspProxy proxy = new PinnedRtspProxy(stream);
        // Any failure from launch, including the missing-binary error, closes the proxy before
        // rethrowing; on success the session owns the proxy and closes it in requestStop.
        try {
            return launch(ffmpeg, proxy.localUri(), credentials, proxy, Duration.ofSeconds(12),
                    command -> new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start());
        } catch (Exception closing) { proxy.close(); throw closing; }
    }

    /** Passes the credential-carrying manifest over a pipe and never places it in argv. */
    static MacNetworkVideoSession launch(Path ffmpeg, URI rtspUri, CameraCredentials credentials,
            AutoCloseable proxy, Duration timeout, Launcher launcher) throws Exception {
        // The manifest holds the credentials; it is combined with two option lines into one
        // descriptor and then wiped here.
        byte[] manifest = WindowsNetworkLiveCameraService.manifest(rtspUri, credentials);
        // Two concat-script option lines for the stream: RTSP over TCP and an rw_timeout of
        // 8,000,000 microseconds, which is 8 seconds.
        byte[] options = ("option rtsp_transport tcp\noption rw_timeout 8000000\n")
                .getBytes(StandardCharsets.US_ASCII);
        // Copies the manifest with room for the options at its end; e.g. a 200-byte manifest plus
        // the 52 option bytes gives a 252-byte descriptor.
        byte[] descriptor = Arrays.copyOf(manifest, manifest.length + options.length);
        System.arraycopy(options, 0, descriptor, manifest.length, options.length);
        Arrays.fill(manifest, (byte) 0);
        try {
            Process process;
            // A launch IOException is replaced by the error MacMediaBinary.missing() builds, so
            // callers get one message for a binary that cannot be started.
            try { process = launcher.start(command(ffmpeg)); }
            catch (IOException missingApproved) { throw MacMediaBinary.missing(); }
            // The constructor clones the descriptor, so wiping it in the finally block here cannot
            // race with the reader thread writing it.
            return new MacNetworkVideoSession(process, proxy, descriptor, timeout);
        } finally { Arrays.fill(descriptor, (byte) 0); }
    }

    /**
     * ffmpeg reads the concat script from stdin (pipe:0) and may only use the pipe, TCP, RTP and
     * RTSP protocols. It drops audio, reduces video to 8 frames per second fitted within 960x540,
     * and writes MJPEG images back to back on stdout (pipe:1) for readFrame to split.
     */
    static List<String> command(Path ffmpeg) {
        return List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error",
                "-protocol_whitelist", "pipe,tcp,rtp,rtsp", "-f", "concat", "-safe", "0",
                "-i", "pipe:0", "-an", "-vf", "fps=8,scale=960:540:force_original_aspect_ratio=decrease",
                "-f", "image2pipe", "-vcodec", "mjpeg", "-q:v", "5", "pipe:1");
    }

    private MacNetworkVideoSession(Process process, AutoCloseable proxy, byte[] descriptor,
            Duration timeout) {
        this.process = process;
        this.proxy = proxy;
        this.timeoutNanos = timeout.toNanos();
        // A private copy for the reader thread, since launch wipes the caller's array once this
        // constructor returns.
        byte[] copy = descriptor.clone();
        this.reader = new Thread(() -> {
            try {
                // Closing stdin after one write ends the script for ffmpeg; the copy is wiped
                // whether or not the write succeeds.
                try (OutputStream input = process.getOutputStream()) {
                    input.write(copy); input.flush();
                } finally { Arrays.fill(copy, (byte) 0); }
                try (InputStream output = new BufferedInputStream(process.getInputStream())) {
                    while (!stopped.get()) {
                        BufferedImage frame = readFrame(output);
                        // A null frame means stdout ended before a complete image, which is
                        // handled like any other stream failure.
                        if (frame == null) throw new EOFException();
                        lastFrame = System.nanoTime();
                        // Only this thread adds to the queue, so after poll removes any stale
                        // frame the offer always finds room.
                        frames.poll(); frames.offer(frame);
                    }
                }
            } catch (Exception closing) {
                // When the session is already stopping through close() or the watchdog, the
                // exception is expected and no failure is recorded, which leaves any watchdog
                // message in place.
                if (!stopped.get()) failure = new Failure("The camera video connection ended. Check its power and network, then retry.");
            } finally { Arrays.fill(copy, (byte) 0); requestStop(); }
        }, "mac-network-video-frames");
        reader.setDaemon(true);
        // Checks every 100 ms how long ago the last frame arrived; e.g. with the 12-second
        // timeout, a camera whose last frame came 12.1 s ago is failed on the next check.
        watchdog = REAPER.scheduleWithFixedDelay(() -> {
            if (!stopped.get() && System.nanoTime() - lastFrame > timeoutNanos) {
                failure = new Failure("The camera has not sent a picture. Check its connection and Local Network access in System Settings, then retry.");
                requestStop();
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        // Started only after watchdog is assigned, so a requestStop from the reader can cancel it.
        reader.start();
    }

    /**
     * Polls in 100 ms slices so a failure or stop is noticed even when no frame arrives; failure
     * is checked before stopped so a recorded cause wins over EOFException.
     */
    @Override public BufferedImage next() throws Exception {
        while (true) {
            if (failure != null) throw failure;
            if (stopped.get()) throw new EOFException();
            BufferedImage frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null) return frame;
        }
    }

    /**
     * Returns without waiting because the teardown runs in the background; callers that need the
     * process gone use awaitRelease.
     */
    @Override public void close() { requestStop(); }

    private void requestStop() {
        // Only the first caller goes on; later calls from close(), the reader or the watchdog
        // return at once.
        if (!stopped.compareAndSet(false, true)) return;
        if (watchdog != null) watchdog.cancel(false);
        // Backs up the graceful destroy below: if ffmpeg is still alive 300 ms later it is killed
        // forcibly.
        REAPER.schedule(() -> { if (process.isAlive()) process.destroyForcibly(); }, 300, TimeUnit.MILLISECONDS);
        // Teardown runs on its own thread so the caller never blocks on destroying the process or
        // closing the proxy. The proxy is closed even if destroy throws, and cleanupDone is
        // counted down last in every case.
        Thread closer = new Thread(() -> {
            try { process.destroy(); }
            finally {
                try { proxy.close(); }
                catch (Exception ignored) { } finally { cleanupDone.countDown(); }
            }
        }, "mac-network-video-close");
        closer.setDaemon(true); closer.start();
        // Drops any queued frame so next() sees the stop promptly.
        frames.clear();
    }

    @Override
    public boolean awaitRelease(Duration timeout) {
        // Clears the interrupt flag so the timed waits below are not cut short, and restores it on
        // exit if it was set or an interrupt arrived meanwhile.
        boolean interrupted = Thread.interrupted();
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            // Waits in turn for ffmpeg, the reader thread and the closer thread, returning false
            // if the deadline passes first.
            while (process.isAlive() || reader.isAlive() || cleanupDone.getCount() != 0) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return false;
                try {
                    if (process.isAlive()) {
                        // Each wait lasts at most 50 ms and at least 1 ms; e.g. with 30 ms
                        // remaining it waits 30 ms, while 0.4 ms rounds down to 0 and waits 1 ms.
                        process.waitFor(Math.min(50, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining))), TimeUnit.MILLISECONDS);
                    } else if (reader.isAlive()) {
                        reader.join(Math.min(50, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining))));
                    } else {
                        cleanupDone.await(Math.min(50, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining))), TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException retry) { interrupted = true; }
            }
            return true;
        } finally { if (interrupted) Thread.currentThread().interrupt(); }
    }

    /**
     * Opens a session, takes one frame and always closes the session, waiting up to 2 seconds for
     * its release; the credentials are closed after that.
     */
    static BufferedImage firstFrame(URI rtspUri, char[] username, char[] password) throws Exception {
        try (CameraCredentials credentials = new CameraCredentials(username, password)) {
            MacNetworkVideoSession session = open(rtspUri, credentials);
            try { return session.next(); } finally { session.close(); session.awaitRelease(Duration.ofSeconds(2)); }
        }
    }

    /**
     * Splits a byte stream into JPEG images by marker: bytes before FF D8 are skipped, and the
     * frame ends at the first FF D9 after it. For example, the input 00 FF D8 counts three bytes
     * toward the skip limit and then starts a frame. EOF before FF D9 returns null.
     */
    static BufferedImage readFrame(InputStream input) throws IOException {
        ByteArrayOutputStream frame = null; int previous = -1; int value;
        int skippedBeforeFrame = 0;
        while ((value = input.read()) >= 0) {
            // Checked on every byte, so an interrupted reading thread stops even while data keeps
            // arriving.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (frame == null) {
                if (++skippedBeforeFrame > MAX_FRAME_BYTES) throw new IOException("Invalid camera frame");
                if (previous == 0xFF && value == 0xD8) { frame = new ByteArrayOutputStream(180_000); frame.write(0xFF); frame.write(0xD8); }
            } else {
                frame.write(value);
                if (frame.size() > MAX_FRAME_BYTES) throw new IOException("Oversized camera frame");
                if (previous == 0xFF && value == 0xD9) return decode(frame.toByteArray());
            }
            previous = value;
        }
        return null;
    }

    /**
     * Uses the first ImageIO reader that recognises the bytes and reads the dimensions from the
     * header before decoding any pixels, so images over 1920x1080 (2,073,600 pixels) are rejected
     * early.
     */
    private static BufferedImage decode(byte[] bytes) throws IOException {
        try (ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException("Invalid camera frame");
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // The long multiplication keeps a huge width times height from overflowing int
                // before the comparison.
                if (width < 1 || height < 1 || (long) width * height > 1920L * 1080L) {
                    throw new IOException("Oversized camera frame");
                }
                BufferedImage image = reader.read(0);
                if (image == null) throw new IOException("Invalid camera frame");
                return image;
            } finally { reader.dispose(); }
        }
    }
}
