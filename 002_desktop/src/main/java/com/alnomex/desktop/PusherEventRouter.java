package com.alnomex.desktop;

import com.alnomex.desktop.shared.json.Json;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Turns live-update events into receipt prints on this computer's Print Station and tells the user
 * how each one went. Prints run one at a time on a worker thread, never on the Pusher thread.
 */
final class PusherEventRouter implements PusherTransport.Events, AutoCloseable {
    /** The only events bound on the store's channels. */
    static final List<String> EVENTS = List.of("print-request");

    private final PusherPrintService printing;
    private final Consumer<DesktopNotificationCenter.Notice> notices;
    private final PusherSessionFence fence;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "alnomex-live-print");
        thread.setDaemon(true);
        return thread;
    });

    PusherEventRouter(PusherPrintService printing, Consumer<DesktopNotificationCenter.Notice> notices,
                      PusherSessionFence fence) {
        this.printing = printing;
        this.notices = notices;
        this.fence = fence;
    }

    /** A malformed request is dropped; it names no job this station could answer for. */
    @Override public void received(String event, String data) {
        if (!fence.active() || !EVENTS.contains(event)) return;
        PusherPrintRequest request;
        try {
            request = PusherPrintRequest.from(Json.MAPPER.readTree(data));
        } catch (Exception malformed) {
            return;
        }
        schedule(request, 0);
    }

    /**
     * A request for another store or station is ignored. While this station is still opening, the
     * request waits, checked every second until its deadline.
     */
    private void route(PusherPrintRequest request) {
        if (!fence.active()) return;
        switch (printing.target(request)) {
            case WRONG -> { }
            case WAITING -> { if (request.deadline() > System.currentTimeMillis() + 1_000) schedule(request, 1_000); }
            case READY -> print(request);
        }
    }

    private void print(PusherPrintRequest request) {
        try {
            PusherPrintResult result = printing.submit(request, fence);
            notices.accept(new DesktopNotificationCenter.Notice("Receipt " + result.order().reference(),
                    result.message().isBlank() ? result.state() : result.message()));
        } catch (Exception ex) {
            notices.accept(new DesktopNotificationCenter.Notice("A requested receipt was not printed",
                    ex.getMessage() == null ? "Check the Print Station on this computer." : ex.getMessage()));
        }
    }

    private void schedule(PusherPrintRequest request, long delayMillis) {
        try {
            worker.schedule(() -> route(request), delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closed) {
            // The router was closed with its session; nothing is printed after that.
        }
    }

    /** Ends the session: the fence stops commits and notices, and waiting requests are dropped. */
    @Override public void close() {
        fence.close();
        worker.shutdownNow();
    }
}
