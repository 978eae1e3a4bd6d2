package com.alnomex.desktop;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Keeps one store's live-update connection open. The connection details come from the cache or the
 * API; when they cannot be read, or the server refuses a subscription, they are read again after a
 * growing delay of 5 seconds up to 5 minutes. Ordinary drops are retried by the Pusher client.
 */
final class CloudMessagingListener implements AutoCloseable {
    private final CloudMessagingApi api;
    private final PusherBootstrapCache cache;
    private final PusherTransport.Factory transports;
    private final PusherEventRouter events;
    private final Consumer<PusherTransport.Status> status;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "alnomex-live-updates");
        thread.setDaemon(true);
        return thread;
    });
    private PusherTransport transport;
    private boolean closed;
    private int failures;

    CloudMessagingListener(CloudMessagingApi api, PusherBootstrapCache cache, PusherTransport.Factory transports,
                           PusherEventRouter events, Consumer<PusherTransport.Status> status) {
        this.api = api;
        this.cache = cache;
        this.transports = transports;
        this.events = events;
        this.status = status;
    }

    void start() {
        retry(0);
    }

    private void connect() {
        synchronized (this) {
            if (closed) return;
            if (transport != null) { transport.close(); transport = null; }
        }
        status.accept(PusherTransport.Status.CONNECTING);
        try {
            PusherBootstrap bootstrap = cache.load(api);
            PusherTransport opened = transports.open(bootstrap,
                    (socket, channel) -> api.authorize(bootstrap, socket, channel), events, this::changed);
            synchronized (this) {
                if (!closed) { transport = opened; return; }
            }
            opened.close();
        } catch (Exception ex) {
            status.accept(PusherTransport.Status.ERROR);
            retry(delay());
        }
    }

    private void changed(PusherTransport.Status value) {
        synchronized (this) {
            if (closed) return;
            if (value == PusherTransport.Status.SUBSCRIBED) failures = 0;
        }
        status.accept(value);
        if (value == PusherTransport.Status.AUTHENTICATION_FAILED) {
            // The rooms may have changed since the details were saved, so they are read again.
            cache.invalidate(api.storeId());
            retry(delay());
        }
    }

    private synchronized long delay() {
        return Math.min(300_000L, 5_000L << Math.min(failures++, 6));
    }

    private void retry(long delayMillis) {
        try {
            worker.schedule(this::connect, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closedAlready) {
            // Closed meanwhile.
        }
    }

    @Override public void close() {
        PusherTransport open;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = transport;
            transport = null;
        }
        worker.shutdownNow();
        events.close();
        if (open != null) open.close();
    }
}
