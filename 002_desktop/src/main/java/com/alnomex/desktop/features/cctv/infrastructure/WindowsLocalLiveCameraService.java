/*
 * Shows live video from cameras of this computer. Each open feed runs sessions on daemon threads,
 * and each session starts a helper Java process, accepts its loopback connection, checks that the
 * helper echoes a random token, sends OPEN with the camera id, then reads FRAME and ERROR messages
 * and turns them into snapshots. The service keeps its open feeds and a closed flag; each feed
 * keeps its current session and every session not yet stopped. A restart stops the current session
 * and starts another, and publish drops messages from any session that is no longer current.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Shows cameras of this computer. Each open camera is captured by its own helper process
 * ({@link WindowsCameraLiveChild}) that sends JPEG frames back over a loopback socket, so a
 * stuck camera driver never stalls the app.
 */
final class WindowsLocalLiveCameraService implements LiveCameraService {
    /**
     * Largest frame length accepted from the helper, 4 × 1024 × 1024 = 4,194,304 bytes; a declared
     * length outside 1 to this value ends the session before the bytes are read.
     */
    private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;
    private final Clock clock;
    /**
     * Feeds not yet closed: open adds each one and LocalFeed.close removes it, so the service's
     * close reaches every feed still running.
     */
    private final Set<LocalFeed> feeds = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because session threads read it through publish and start while another thread may
     * be closing the service.
     */
    private volatile boolean closed;

    WindowsLocalLiveCameraService() {
        this.clock = Clock.systemUTC();
    }

    @Override
    public Feed open(CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
        Objects.requireNonNull(scope);
        Objects.requireNonNull(updates);
        if (closed) throw new IllegalStateException("Live camera service is closed");
        // Only ids of "windows-" plus exactly 20 lowercase hex digits pass, so a network camera or
        // a malformed id is refused before any helper process starts; the id later travels as a
        // process argument.
        if (camera.source() != CameraProfile.Source.THIS_COMPUTER || !camera.id().matches("windows-[a-f0-9]{20}")) {
            throw new IllegalArgumentException("Choose a camera connected to this computer");
        }
        // The feed is registered before its first session starts, so a service close during
        // startup still stops it.
        LocalFeed feed = new LocalFeed(camera.id(), updates);
        feeds.add(feed);
        feed.start();
        return feed;
    }

    @Override
    public void close() {
        closed = true;
        // Iterates a copy because each feed's close removes it from feeds.
        for (LocalFeed feed : Set.copyOf(feeds)) feed.close();
    }

    private final class LocalFeed implements Feed {
        final String cameraId;
        final Consumer<LiveCameraSnapshot> updates;
        /**
         * Used as a set (each value is TRUE) of sessions not yet stopped, including older ones
         * still shutting down after a restart.
         */
        final Map<Session, Boolean> sessions = new ConcurrentHashMap<>();
        /**
         * The only session whose messages reach the listener; null between a restart's stop and
         * its new start, and after close.
         */
        volatile Session current;
        volatile boolean stopped;

        LocalFeed(String cameraId, Consumer<LiveCameraSnapshot> updates) {
            this.cameraId = cameraId;
            this.updates = updates;
        }

        @Override public String cameraId() { return cameraId; }

        synchronized void start() {
            // Doing nothing once the feed or service is closed keeps a late start from launching a
            // helper nobody will stop.
            if (stopped || closed) return;
            Session next = new Session(this);
            // Set before the thread starts, so the session's first CONNECTING message already
            // passes publish's current-session check.
            current = next;
            sessions.put(next, Boolean.TRUE);
            Thread thread = new Thread(next, "cctv-windows-live");
            thread.setDaemon(true);
            thread.start();
        }

        /** A fresh helper process replaces the old one. */
        @Override public synchronized void restart() {
            if (stopped || closed) return;
            Session old = current;
            // Cleared before the old session stops, so its failure messages during shutdown are
            // dropped; old.stop() runs on this thread and can wait up to 800 ms for the helper to
            // exit.
            current = null;
            if (old != null) old.stop();
            // A null sender passes publish's session check, so this notice is always delivered
            // while the feed is open.
            publish(null, LiveCameraSnapshot.State.RECONNECTING, null, "Reconnecting…");
            start();
        }

        @Override public synchronized void close() {
            stopped = true;
            feeds.remove(this);
            current = null;
            // Iterates a copy because each Session.stop removes itself from sessions.
            for (Session session : Set.copyOf(sessions.keySet())) session.stop();
        }

        void publish(Session from, LiveCameraSnapshot.State state, BufferedImage frame, String detail) {
            // Reads as stopped, or closed, or (a session sent it and it is not the current one);
            // only then is the snapshot dropped.
            if (stopped || closed || from != null && from != current) return;
            try {
                updates.accept(new LiveCameraSnapshot(state, frame, clock.instant(), detail));
            } catch (RuntimeException ignored) {
                // A failing listener does not stop the camera.
            }
        }
    }

    private static final class Session implements Runnable {
        final LocalFeed feed;
        volatile Process process;
        volatile Socket socket;
        volatile boolean stopping;

        Session(LocalFeed feed) {
            this.feed = feed;
        }

        @Override
        public void run() {
            feed.publish(this, LiveCameraSnapshot.State.CONNECTING, null, "Starting camera…");
            // The helper must send this random value back first, so any other local process that
            // connects to the port is refused.
            String token = UUID.randomUUID().toString();
            // Port 0 lets the system choose a free port, the backlog is 1, and only the loopback
            // address is bound. The 20 s timeout also bounds accept, so a helper that never
            // connects ends in the "has not sent a picture" message.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                server.setSoTimeout(20_000);
                Path java = Path.of(System.getProperty("java.home"), "bin", "java");
                // The helper runs on this JVM's own java executable and gets the port, the token
                // and the camera id as arguments; its output and errors are discarded, so nothing
                // here has to read them.
                process = new ProcessBuilder(java.toString(), "-cp",
                        WindowsLocalCameraDiscovery.SarxosEnumerator.helperClasspath(),
                        WindowsCameraLiveChild.class.getName(), Integer.toString(server.getLocalPort()),
                        token, feed.cameraId)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // stop may have run while the process was starting, when process was still null;
                // returning here lets the finally block call stop again, which now sees the
                // process and ends it.
                if (stopping) return;
                socket = server.accept();
                // Frames come at up to 8 a second; silence this long means the camera is stuck.
                socket.setSoTimeout(20_000);
                DataInputStream input = new DataInputStream(socket.getInputStream());
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                // readUTF reads a two-byte length followed by modified UTF-8.
                if (!token.equals(input.readUTF())) throw new IOException("Unexpected camera helper");
                synchronized (output) {
                    output.writeByte(WindowsCameraLiveChild.OPEN);
                    output.writeUTF(feed.cameraId);
                    output.flush();
                }
                // Each message is an unsigned byte code and a UTF camera id; a FRAME then holds
                // two longs, an int length and that many image bytes, and an ERROR holds a UTF
                // message.
                while (!stopping) {
                    int code = input.readUnsignedByte();
                    String id = input.readUTF();
                    if (code == WindowsCameraLiveChild.FRAME) {
                        // Both long fields are read only to keep the stream aligned; their values
                        // are not used.
                        input.readLong();
                        input.readLong();
                        int length = input.readInt();
                        if (length < 1 || length > MAX_FRAME_BYTES) throw new IOException("Oversized camera frame");
                        byte[] bytes = input.readNBytes(length);
                        // readNBytes returns fewer bytes only at end of stream, so a short count
                        // means the helper closed mid-frame.
                        if (bytes.length != length) throw new EOFException();
                        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                        // A frame ImageIO cannot decode, or one for another camera id, is skipped
                        // without ending the session.
                        if (image != null && id.equals(feed.cameraId)) {
                            feed.publish(this, LiveCameraSnapshot.State.LIVE, image, "Live");
                        }
                    } else if (code == WindowsCameraLiveChild.ERROR) {
                        // The helper's own text is shown and the session ends; the feed stays in
                        // ATTENTION until restart is called.
                        feed.publish(this, LiveCameraSnapshot.State.ATTENTION, null, input.readUTF());
                        return;
                    } else {
                        throw new IOException("Unexpected camera helper message");
                    }
                }
            } catch (SocketTimeoutException silent) {
                // A stop closes the socket and makes the blocked read fail, so failures seen while
                // stopping are not reported.
                if (!stopping) feed.publish(this, LiveCameraSnapshot.State.ATTENTION, null,
                        "The camera has not sent a picture. Check that no other app is using it, then retry.");
            } catch (Exception error) {
                if (!stopping) feed.publish(this, LiveCameraSnapshot.State.ATTENTION, null,
                        "Camera video is unavailable. Reconnect the camera, then retry.");
            } finally {
                // Runs on every way out of run, so the helper is asked to exit and ended if it
                // does not.
                stop();
            }
        }

        /** Asks the helper to exit, then makes sure it has. */
        void stop() {
            // Set first so the read loop and both catch blocks see it before the socket is closed
            // below.
            stopping = true;
            feed.sessions.remove(this);
            Socket open = socket;
            if (open != null) {
                try {
                    DataOutputStream output = new DataOutputStream(open.getOutputStream());
                    // EXIT is written through a fresh stream wrapper on the same socket.
                    output.writeByte(WindowsCameraLiveChild.EXIT);
                    output.flush();
                } catch (IOException ignored) {
                    // The helper is already gone.
                }
                try {
                    // Closing the socket also unblocks a read waiting in run on the session
                    // thread.
                    open.close();
                } catch (IOException ignored) {
                }
            }
            Process child = process;
            if (child != null) {
                try {
                    // Gives the helper 800 ms to leave after EXIT, then ends it forcibly.
                    if (!child.waitFor(800, TimeUnit.MILLISECONDS)) child.destroyForcibly();
                } catch (InterruptedException error) {
                    // On interrupt the helper is still ended, and the interrupt status is restored
                    // for the caller.
                    child.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
