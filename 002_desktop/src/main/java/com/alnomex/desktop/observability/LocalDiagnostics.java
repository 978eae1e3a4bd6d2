/*
 * Writes one-line diagnostic records to rotating local log files through a bounded queue that a
 * single background thread drains. Static initialize creates one shared instance, and event
 * forwards to it. record builds each line from allow-listed area, stage and outcome values, an
 * optional flow id and up to four levels of the error chain, then enqueues a publish task. When
 * the queue is full the record is counted as dropped, and a summary line is written before the
 * next task runs. close only sets a flag: the writer drains the remaining tasks and then closes
 * the file handler, which awaitClosed waits for.
 */
package com.alnomex.desktop.observability;

import com.alnomex.desktop.infrastructure.http.ApiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LocalDiagnostics implements AutoCloseable {

    /**
     * Area names outside this set are written as "other", so free-form caller text never reaches
     * the log.
     */
    private static final Set<String> AREAS = Set.of("startup", "diagnostics", "uncaught",
            "register_open", "register_refresh", "register_ui",
            "register_status", "register_status_ui", "pos_checkout",
            "receipt_print", "barcode_print");

    /**
     * Stages not listed here are checked against the two patterns in safeStage, and anything else
     * is written as "other".
     */
    private static final Set<String> STAGES = Set.of(
            "started", "initialized", "open_data", "operator_smoke_test",
            "uncaught_exception", "already_open", "pending_recovery",
            "opening_request", "response_recovery", "opened", "validate",
            "local_validation", "context", "command", "prepare", "confirm",
            "publish_result", "store_read", "active", "inactive", "loaded",
            "load", "active:ok", "inactive:ok", "loaded:ok",
            "load:failed", "cancelled_home", "barcode:test_requested",
            "barcode:print_requested", "barcode:cancelled",
            "barcode:spooled", "barcode:test", "barcode:print",
            "receipt:screen", "receipt:prepare_requested",
            "receipt:prepare", "receipt:print_requested", "receipt:spooled",
            "receipt:print", "receipt:available", "cart:item_added",
            "checkout:opened", "checkout:prepare", "checkout:submit",
            "checkout:order_created");

    /**
     * Shared instance set once by initialize and read without locking by event, flushActive and
     * the shutdown hook; while it is null, events are discarded.
     */
    private static volatile LocalDiagnostics active;

    /**
     * The capacity of 256 bounds memory use; record never blocks, and offers that fail are counted
     * in dropped instead.
     */
    private final ArrayBlockingQueue<Runnable> pending = new ArrayBlockingQueue<>(256);
    private final AtomicLong dropped = new AtomicLong();
    private final Thread writer;
    /**
     * Volatile so the writer loop sees a close made from another thread; record also checks it to
     * stop enqueuing.
     */
    private volatile boolean closed;
    /**
     * Assigned and used only on the writer thread, including inside the queued tasks.
     */
    private FileHandler handler;

    private LocalDiagnostics(Path directory, int limit, int count) {
        // All file output happens on this single writer thread; callers only enqueue tasks.
        writer = new Thread(() -> {
            try {
                Files.createDirectories(directory);
                // The %g in the pattern is replaced by the rotation generation; each file holds up
                // to limit bytes, count files rotate, and append keeps earlier runs' output.
                handler = new FileHandler(directory.resolve("desktop.%g.log").toString(),
                        limit, count, true);
                handler.setEncoding("UTF-8");
                // Emits only the message and a line separator, because record already puts the
                // timestamp at the front of the text.
                handler.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        return record.getMessage() + System.lineSeparator();
                    }
                });
                // Keeps looping after close until the queue is empty, so entries enqueued before
                // close are still written; the 100 ms poll lets an idle writer notice the flag.
                while (!closed || !pending.isEmpty()) {
                    Runnable task = pending.poll(100, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        // getAndSet reports each run of drops once, e.g. three failed offers make
                        // the next task write dropped_events=3 before its own line.
                        long skipped = dropped.getAndSet(0);
                        if (skipped > 0) handler.publish(new LogRecord(Level.INFO,
                                Instant.now() + " area=diagnostics stage=queue_overflow dropped_events=" + skipped));
                        task.run();
                    }
                }
            } catch (IOException | SecurityException ignored) {
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } finally {
                if (handler != null) handler.close();
            }
        }, "alnomex-local-diagnostics");
        // Daemon so the writer does not keep the JVM alive; the shutdown hook gives it time to
        // drain.
        writer.setDaemon(true);
        writer.start();
    }

    static LocalDiagnostics open(Path directory, int limit, int count) {
        return new LocalDiagnostics(directory, limit, count);
    }

    /**
     * Synchronized with the null check so repeated calls do nothing; logs rotate over 4 files of 1
     * MiB each.
     */
    static synchronized void initialize(Path dataDirectory) {
        if (active != null) return;
        active = open(dataDirectory.resolve("logs"), 1_048_576, 4);
        event("startup", "initialized", "event", null, 0, null);
        // Closes and then waits up to one second for the writer to finish, since a daemon thread
        // would otherwise be stopped at exit with entries still queued.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LocalDiagnostics target = active;
            if (target != null) {
                target.close();
                try {
                    target.awaitClosed(1_000);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "alnomex-diagnostics-shutdown"));
    }

    static void installUncaughtHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Skips re-wrapping when the default handler is already ours, so repeated calls do not log
        // each crash twice.
        if (previous instanceof DiagnosticExceptionHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new DiagnosticExceptionHandler(previous));
    }

    private record DiagnosticExceptionHandler(Thread.UncaughtExceptionHandler previous)
            implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            event("uncaught", "uncaught_exception", "failure", null, 0, error);
            // Chains to the earlier handler after logging, so its behaviour is kept.
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }

    static void event(String area, String stage, String outcome, String flow,
                      long elapsed, Throwable error) {
        LocalDiagnostics target = active;
        if (target != null) target.record(area, stage, outcome, flow, elapsed, error);
    }

    /**
     * Every free-form input is allow-listed, pattern-checked or replaced; e.g. outcome "oops"
     * becomes "event", and elapsed -5 becomes 0.
     */
    void record(String area, String stage, String outcome, String flow,
                long elapsed, Throwable error) {
        if (closed) return;
        StringBuilder line = new StringBuilder(Instant.now().toString())
                .append(" area=").append(AREAS.contains(area == null ? "" : area) ? area : "other")
                .append(" stage=").append(safeStage(stage))
                .append(" outcome=").append(Set.of("event", "step", "success", "failure")
                        .contains(outcome == null ? "" : outcome) ? outcome : "event")
                .append(" elapsed_ms=").append(Math.max(0, elapsed));
        // Only a 36-character string of lowercase hex digits and hyphens, the shape UUID.toString
        // produces, is kept; any other flow is left out.
        if (flow != null && flow.matches("[a-f0-9-]{36}")) line.append(" flow=").append(flow);
        // Walk at most four levels of the cause chain, stopping on self-referencing causes.
        int cause = 0;
        // The first level is labelled error= and deeper ones cause=; the exception message is
        // never written, only its category.
        for (Throwable cursor = error; cursor != null && cause < 4; cause++) {
            line.append(cause == 0 ? " error=" : " cause=").append(cursor.getClass().getName());
            line.append(" category=").append(category(cursor));
            if (cursor instanceof ApiException api) line.append(" http_status=").append(api.status);
            Throwable[] suppressed = cursor.getSuppressed();
            // At most two suppressed exceptions per level are listed, with class, category and
            // status but without their frames or causes.
            for (int index = 0; index < Math.min(2, suppressed.length); index++) {
                line.append(" suppressed=").append(suppressed[index].getClass().getName())
                        .append(" category=").append(category(suppressed[index]));
                if (suppressed[index] instanceof ApiException api) {
                    line.append(" http_status=").append(api.status);
                }
            }
            int frames = 0;
            // Keeps up to 8 frames from com.alnomex. or java. classes. Names over 200
            // characters or with other characters are skipped and do not count toward the 8.
            for (StackTraceElement frame : cursor.getStackTrace()) {
                if (frames >= 8) break;
                if (!frame.getClassName().startsWith("com.alnomex.")
                        && !frame.getClassName().startsWith("java.")) continue;
                String location = frame.getClassName() + "." + frame.getMethodName();
                if (location.length() > 200 || !location.matches("[a-zA-Z0-9_.$<>]+")) continue;
                line.append(" at=").append(location).append(':').append(frame.getLineNumber());
                frames++;
            }
            Throwable next = cursor.getCause();
            // Catches only a cause that points at itself; longer cycles end at the four-level cap.
            if (next == cursor) break;
            cursor = next;
        }
        // Each line is capped at 8,000 characters.
        String text = line.substring(0, Math.min(line.length(), 8_000));
        // The text is captured as a final string so the task only publishes it on the writer
        // thread.
        if (!pending.offer(() -> handler.publish(new LogRecord(Level.INFO, text)))) {
            dropped.incrementAndGet();
        }
    }

    /**
     * e.g. "cart:changed:12_items" becomes "cart:changed", dropping the count, while
     * "opening_request_ms=350" is kept whole.
     */
    private static String safeStage(String stage) {
        if (stage == null) return "other";
        if (STAGES.contains(stage)) return stage;
        if (stage.matches("opening_request_ms=[0-9]{1,12}")) return stage;
        if (stage.matches("cart:changed:[0-9]{1,7}_items")) return "cart:changed";
        return "other";
    }

    /**
     * The message check runs first, so any exception whose message contains "connection reset" is
     * categorised connection_reset whatever its type; only the first 512 characters are lowercased
     * and searched.
     */
    private static String category(Throwable error) {
        String message = error.getMessage();
        String normalized = message == null ? ""
                : message.substring(0, Math.min(512, message.length()))
                .toLowerCase(Locale.ROOT);
        if (normalized.contains("connection reset")) return "connection_reset";
        if (error instanceof SocketTimeoutException
                || error instanceof HttpTimeoutException) {
            return "timeout";
        }
        if (error instanceof ConnectException) return "connect_failed";
        if (error instanceof UnknownHostException) return "dns_failed";
        if (error instanceof InterruptedException) return "interrupted";
        return "exception";
    }

    /**
     * Waits up to timeoutMillis to enqueue and again up to timeoutMillis for the writer, so the
     * worst case is about twice the timeout; returns false if either wait runs out.
     */
    boolean flush(long timeoutMillis) throws InterruptedException {
        CountDownLatch flushed = new CountDownLatch(1);
        if (!pending.offer(() -> {
            handler.flush();
            flushed.countDown();
        }, timeoutMillis, TimeUnit.MILLISECONDS)) return false;
        return flushed.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    static boolean flushActive(long timeoutMillis) throws InterruptedException {
        LocalDiagnostics target = active;
        return target != null && target.flush(timeoutMillis);
    }

    /**
     * Returns true once the writer thread has ended; close must be called first, or the loop keeps
     * running.
     */
    boolean awaitClosed(long timeoutMillis) throws InterruptedException {
        writer.join(timeoutMillis);
        return !writer.isAlive();
    }

    @Override
    public void close() {
        // Does not block or flush; pair it with awaitClosed to wait for queued entries to be
        // written.
        closed = true;
    }
}
