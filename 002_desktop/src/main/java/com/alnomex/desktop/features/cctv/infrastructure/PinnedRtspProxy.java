/*
 * Relays RTSP between a local player and one camera by listening on a free loopback port and
 * connecting each accepted client to a camera address resolved once, in the constructor. The
 * constructor checks the stream URI, resolves the host, opens the server socket, builds localUri
 * and starts a daemon accept thread. Each client gets a fresh upstream socket and two daemon
 * threads copying bytes in each direction. Every open socket sits in a shared concurrent set, so
 * close can shut all of them after stopping the accept loop.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays a camera's RTSP connection through a port on this computer's loopback address. The
 * camera's host name is resolved once, here, so the video player can only ever reach the address
 * that was resolved, whatever the name resolves to later.
 */
final class PinnedRtspProxy implements AutoCloseable {
    private final InetSocketAddress camera;
    private final ServerSocket server;
    private final URI localUri;
    /**
     * Holds client and upstream sockets while they are open; quietly removes each one as it closes
     * it.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so the accept thread sees the flag that close sets.
     */
    private volatile boolean closed;

    PinnedRtspProxy(URI stream) throws IOException {
        if (stream == null || !"rtsp".equals(String.valueOf(stream.getScheme()).toLowerCase(Locale.ROOT))
                || stream.getHost() == null || stream.getUserInfo() != null) {
            throw new IOException("Saved camera stream is invalid");
        }
        camera = new InetSocketAddress(InetAddress.getByName(stream.getHost()),
                stream.getPort() > 0 ? stream.getPort() : 554);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, with a backlog of 8.
        server = new ServerSocket(0, 8, loopback);
        String path = stream.getRawPath() == null ? "" : stream.getRawPath();
        String query = stream.getRawQuery() == null ? "" : "?" + stream.getRawQuery();
        // Only the scheme, host and port change; the raw path and query are kept, so the player
        // asks the camera for the same stream.
        localUri = URI.create("rtsp://" + loopback.getHostAddress() + ":" + server.getLocalPort() + path + query);
        Thread acceptor = new Thread(this::accept, "cctv-rtsp-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The address the video player opens instead of the camera's. */
    URI localUri() {
        return localUri;
    }

    private void accept() {
        while (!closed) {
            try {
                // close shuts the server socket, which makes accept throw. The closed flag turns
                // that into an exit, while other accept errors just retry.
                Socket client = server.accept();
                sockets.add(client);
                Socket upstream = new Socket();
                sockets.add(upstream);
                try {
                    // A camera that cannot be reached within 5 seconds drops only this client, and
                    // the loop keeps accepting.
                    upstream.connect(camera, 5_000);
                } catch (IOException offline) {
                    quietly(client);
                    quietly(upstream);
                    continue;
                }
                pump(client, upstream);
                pump(upstream, client);
            } catch (IOException stopped) {
                if (closed) return;
            }
        }
    }

    /**
     * When either direction ends, both sockets are closed, which also ends the opposite thread's
     * blocked read.
     */
    private void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16 * 1024];
            try (InputStream input = from.getInputStream(); OutputStream output = to.getOutputStream()) {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    // Flushing after each read forwards data as soon as it arrives instead of
                    // waiting for a buffer to fill.
                    output.flush();
                }
            } catch (IOException ended) {
                // Either side closed; the other side is closed below.
            } finally {
                quietly(from);
                quietly(to);
            }
        }, "cctv-rtsp-relay");
        thread.setDaemon(true);
        thread.start();
    }

    private void quietly(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // Iterates over a copy because quietly removes sockets from the set while closing them.
        for (Socket socket : Set.copyOf(sockets)) quietly(socket);
    }
}
