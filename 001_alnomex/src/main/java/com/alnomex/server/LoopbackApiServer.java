/*
 * Serves a JSON HTTP API on a listener that must be loopback, unless it uses TLS, a
 * LanTransportAccess policy and a store. Each request goes through dispatch. A semaphore caps
 * concurrent handling at eight. The info route answers GET with identity and readiness data. Other
 * routes pass optional transport interception and admission, a data-generation header check, and
 * then the currently attached store's API. The attached store can be swapped or drained at
 * runtime: in-flight store requests are counted under a shared lock so a drain can wait for them,
 * and the old store is restored if they outlast the deadline.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class LoopbackApiServer implements AutoCloseable {
    /**
     * If intercept returns a non-null reply, dispatch sends it as is and skips admission and the
     * store. Otherwise require is called, and it rejects a request by throwing, which dispatch
     * turns into an error response.
     */
    interface TransportAccess {
        OperationalApi.Reply intercept(HttpExchange exchange) throws Exception;

        void require(HttpExchange exchange) throws Exception;
    }

    private final HttpServer http;
    private final ThreadPoolExecutor workers;

    public static final String INFO_PATH = "/marketplace/v1/server/info";

    private final ServerIdentity identity;
    private final Object admission = new Object();
    /**
     * Pairing the store with the API built over it lets one volatile read yield a consistent pair;
     * attach replaces it whole and a drain sets it to null.
     */
    private record Business(OperationalStore store, OperationalApi api) {}
    private volatile Business business;
    /**
     * Counts requests that admitted a Business and have not released it; guarded by admission
     * rather than this, and a drain waits for it to reach zero.
     */
    private int businessRequests;
    private final TransportAccess transportAccess;
    private final FixedCloudOwnerProof restoreProof;
    private final URI mediaPeer;
    private volatile Supplier<Map<String, Object>> maintenanceObservation = Map::of;
    /**
     * A null or blank generation skips the header check in dispatch and keeps data_generation out
     * of the info reply.
     */
    private volatile Supplier<String> dataGeneration = () -> "";
    private final ObjectMapper json = new ObjectMapper();
    /**
     * At most eight exchanges are processed at once; a further one gets 503 immediately instead of
     * waiting.
     */
    private final Semaphore active = new Semaphore(8);
    private boolean closed;

    public LoopbackApiServer(ServerIdentity identity, int port) throws IOException {
        this(identity, port, null);
    }

    LoopbackApiServer(ServerIdentity identity, int port, OperationalStore store) throws IOException {
        this(identity, listener(port), store);
    }

    LoopbackApiServer(ServerIdentity identity, HttpServer listener, OperationalStore store) throws IOException {
        this(identity, listener, store, null);
    }

    LoopbackApiServer(ServerIdentity identity, HttpServer listener, OperationalStore store,
                      TransportAccess access) throws IOException {
        this(identity, listener, store, access, null);
    }

    LoopbackApiServer(ServerIdentity identity, HttpServer listener, OperationalStore store,
                      TransportAccess access, FixedCloudOwnerProof restoreProof) throws IOException {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.transportAccess = access;
        this.restoreProof = restoreProof;
        // The listener must already be bound to a concrete address.
        if (listener == null || listener.getAddress().getAddress() == null) {
            throw new IllegalArgumentException("An explicit loopback listener is required.");
        }
        // A non-loopback bind is accepted only with all three of: an HttpsServer, a
        // LanTransportAccess, and a non-null store; for example a plain HttpServer on a LAN
        // address is rejected.
        if (!listener.getAddress().getAddress().isLoopbackAddress() &&
                (!(listener instanceof HttpsServer) || !(access instanceof LanTransportAccess) || store == null)) {
            throw new IllegalArgumentException("A LAN listener requires TLS, a provisioned store and terminal admission.");
        }
        this.http = listener;
        try {
            // Built from the listener's scheme, numeric host and actual port with path "/"; the
            // same URI is handed to every OperationalApi created here.
            this.mediaPeer = new URI(listener instanceof HttpsServer ? "https" : "http", null,
                    listener.getAddress().getAddress().getHostAddress(),
                    listener.getAddress().getPort(), "/", null, null);
            this.business = store == null ? null
                    : new Business(store, new OperationalApi(store, mediaPeer, restoreProof));
        } catch (URISyntaxException invalid) {
            throw new IOException("The configured media listener address is invalid.", invalid);
        }
        AtomicInteger sequence = new AtomicInteger();
        // Eight fixed threads and a 64-slot queue. When the queue is full, CallerRunsPolicy runs
        // the task on the submitting thread, which slows accepting. Non-daemon threads keep the
        // JVM alive until close shuts the pool down.
        workers = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(64), task -> {
                    Thread thread = new Thread(task, "alnomex-http-" +
                            sequence.incrementAndGet());
                    thread.setDaemon(false);
                    return thread;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
        http.setExecutor(workers);
        // A single context at "/" routes every path to dispatch, which does its own routing.
        http.createContext("/", this::dispatch);
    }

    public synchronized void start() {
        if (closed) throw new IllegalStateException("Server is closed");
        http.start();
    }

    public URI baseUri() {
        String host = http.getAddress().getAddress().isLoopbackAddress() ? "127.0.0.1" : mediaPeer.getHost();
        return URI.create((http instanceof HttpsServer ? "https" : "http") +
                "://" + host + ":" + http.getAddress().getPort());
    }

    /**
     * Restricting this to loopback keeps maintenance data out of info replies on a LAN listener.
     */
    void maintenanceObservation(Supplier<Map<String, Object>> observation) throws IOException {
        if (!http.getAddress().getAddress().isLoopbackAddress()) {
            throw new IOException("Maintenance observation is available only on the own-host listener.");
        }
        maintenanceObservation = Objects.requireNonNull(observation);
    }

    void dataGeneration(Supplier<String> generation) {
        dataGeneration = Objects.requireNonNull(generation);
    }

    synchronized URI configuredBusinessMediaPeer() {
        return business == null ? null : business.api().configuredMediaPeer();
    }

    /**
     * A null store means a drain with the default deadline. Attaching the store already attached
     * does nothing. Switching stores while requests on the old one are still counted fails rather
     * than waits.
     */
    synchronized void attach(OperationalStore store) throws IOException {
        if (closed) throw new IOException("The listener is closed.");
        if (store == null) {
            drainBusiness();
            return;
        }
        synchronized (admission) {
            if (business != null && business.store() == store) {
                return;
            }
            if (businessRequests != 0) {
                throw new IOException("The previous store operations are still finishing.");
            }
            business = new Business(store, new OperationalApi(store, mediaPeer, restoreProof));
        }
    }

    synchronized void drainBusiness() throws IOException {
        drainBusiness(Duration.ofSeconds(20));
    }

    /**
     * The timeout must be above zero and at most 20 seconds. Business is cleared first, so new
     * requests see no store while in-flight ones finish. The wait releases admission but keeps
     * this locked, so attach, start and close block meanwhile. Example: two requests in flight and
     * a 5 s timeout; each release wakes this loop, and if one is still running after 5 s the
     * previous Business is restored and an IOException is thrown.
     */
    synchronized void drainBusiness(Duration timeout) throws IOException {
        if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(Duration.ofSeconds(20)) > 0) {
            throw new IllegalArgumentException("Invalid maintenance deadline.");
        }
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (admission) {
            Business previous = business;
            business = null;
            try {
                while (businessRequests != 0) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        throw new IOException("Store operations are still finishing. " +
                                "The database was kept open; retry shortly.");
                    }
                    try {
                        TimeUnit.NANOSECONDS.timedWait(admission, remaining);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Server maintenance was interrupted. " +
                                "The database was kept open.");
                    }
                }
            } catch (IOException unfinished) {
                business = previous;
                throw unfinished;
            }
        }
    }

    /**
     * Reading and counting under one lock means a drain cannot clear business between a request
     * seeing the store and being counted.
     */
    private Business admitBusiness() {
        final Business current;
        synchronized (admission) {
            current = business;
            if (current != null) businessRequests++;
        }
        return current;
    }

    /**
     * A null Business was never counted. notifyAll wakes a draining thread so it can recheck the
     * count.
     */
    private void releaseBusiness(Business current) {
        if (current == null) return;
        synchronized (admission) {
            businessRequests--;
            admission.notifyAll();
        }
    }

    private static HttpServer listener(int port) throws IOException {
        if (port < 0 || port > 65535) throw new IllegalArgumentException("Port must be between 0 and 65535");
        TransportLimits.install();
        return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 32);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            // The busy path returns before the inner try, so no permit is released for a permit
            // that was never taken.
            if (!active.tryAcquire()) { error(exchange, 503, "SERVER_BUSY", "Server is busy. Retry later."); return; }
            try {
                URI request = exchange.getRequestURI();
                // Other routes are checked in a fixed order: interception, require, generation
                // header, store admission, binary handling, then JSON handling.
                if (!INFO_PATH.equals(request.getRawPath())) {
                    Business current = null;
                    try {
                        OperationalApi.Reply media = transportAccess == null ? null
                                : transportAccess.intercept(exchange);
                        // Intercepted replies bypass the generation check and store admission
                        // entirely.
                        if (media != null) {
                            exchange.getResponseHeaders().set("Idempotency-Replayed",
                                    Boolean.toString(media.replayed()));
                            respond(exchange, media.status(), media.body());
                            return;
                        }
                        if (transportAccess != null) transportAccess.require(exchange);
                        String requiredGeneration = dataGeneration.get();
                        // Once a generation is set, a request must carry exactly one
                        // X-AlnoMex-Data-Generation header equal to it; a missing, repeated or
                        // different value gets 409.
                        if (requiredGeneration != null && !requiredGeneration.isBlank()) {
                            List<String> supplied =
                                    exchange.getRequestHeaders().get("X-AlnoMex-Data-Generation");
                            if (supplied == null || supplied.size() != 1 ||
                                    !requiredGeneration.equals(supplied.get(0))) {
                                error(exchange, 409, "STALE_DATA_GENERATION",
                                        "This workstation must reopen the restored store before continuing.");
                                return;
                            }
                        }
                        // Admission comes after every check, so rejected requests never hold up a
                        // drain.
                        current = admitBusiness();
                        if (current == null) {
                            // With no store, a plain server answers 404, while one with transport
                            // access reports 503 as an outage.
                            error(exchange, transportAccess == null ? 404 : 503,
                                    transportAccess == null ? "NOT_FOUND" : "SERVER_UNAVAILABLE",
                                    transportAccess == null ? "This route is not available."
                                            : "The local database is unavailable. Ask onsite support to check the server.");
                            return;
                        }
                        // A true result means binary already wrote the response, so no JSON reply
                        // follows.
                        if (current.api().binary(exchange)) {
                            return;
                        }
                        OperationalApi.Reply reply = current.api().handle(exchange);
                        exchange.getResponseHeaders().set("Idempotency-Replayed",
                                Boolean.toString(reply.replayed()));
                        respond(exchange, reply.status(), reply.body());
                    } catch (ApiFailure rejected) {
                        error(exchange, rejected.status, "REQUEST_REJECTED", rejected.getMessage());
                    } catch (IllegalArgumentException invalid) {
                        error(exchange, 400, "INVALID_REQUEST", "Review the request fields.");
                    } catch (Exception unavailable) {
                        error(exchange, 503, "SERVER_UNAVAILABLE",
                                "The store operation could not be completed. Check its status before retrying.");
                    } finally {
                        // Runs on every outcome so the count drops even when handling fails;
                        // current is still null if the failure came before admission.
                        releaseBusiness(current);
                    }
                    return;
                }
                // Only GET is served here; HEAD also gets 405.
                if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Allow", "GET");
                    error(exchange, 405, "METHOD_NOT_ALLOWED", "Use GET for this route.");
                    return;
                }
                // Any query, fragment or sign of a request body makes the request invalid.
                if (request.getRawQuery() != null || request.getRawFragment() != null || hasBody(exchange)) {
                    error(exchange, 400, "INVALID_REQUEST", "This route accepts no query, fragment or request body.");
                    return;
                }
                // Holding admission keeps the store from being drained while identityData reads
                // it.
                Business current = admitBusiness();
                try {
                    LinkedHashMap<String, Object> observation =
                            new LinkedHashMap<>(current == null
                                    ? identity.data() : current.store().identityData(identity));
                    String generation = dataGeneration.get();
                    // Only a generation in lowercase 8-4-4-4-12 hex form is published.
                    if (generation != null && generation.matches(
                            "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                        observation.put("data_generation", generation);
                    }
                    // Maintenance entries are added after the identity and generation data, so
                    // they overwrite any key of the same name.
                    observation.putAll(maintenanceObservation.get());
                    // Readiness is marked UNAVAILABLE only on a server with transport access and
                    // no attached store.
                    if (current == null && transportAccess != null) {
                        observation.put("readiness", "UNAVAILABLE");
                    }
                    respond(exchange, 200, Map.of("status", "success", "code", 200,
                            "data", observation));
                } catch (Exception unavailable) {
                    error(exchange, 503, "SERVER_UNAVAILABLE",
                            "The host's current readiness could not be checked.");
                } finally {
                    releaseBusiness(current);
                }
            } finally { active.release(); }
        }
    }

    /**
     * Any Transfer-Encoding header counts as a body. A Content-Length counts unless it is a single
     * value of exactly "0"; for example two "0" headers count as a body.
     */
    private static boolean hasBody(HttpExchange exchange) {
        if (exchange.getRequestHeaders().containsKey("Transfer-Encoding")) {
            return true;
        }
        List<String> lengths = exchange.getRequestHeaders().get("Content-Length");
        return lengths != null && (lengths.size() != 1 || !"0".equals(lengths.get(0)));
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        // Each error reply asks the client to close the connection, so it is not reused
        // afterwards.
        exchange.getResponseHeaders().set("Connection", "close");
        respond(exchange, status, Map.of("status", "error", "code", status, "error_code", code,
                "message", message));
    }

    private void respond(HttpExchange exchange, int status, Object payload) throws IOException {
        byte[] body = json.writeValueAsBytes(payload);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        // HEAD replies carry the headers with length -1 and no body, though the payload is still
        // serialized.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        http.stop(0);
        workers.shutdownNow();
    }
}
