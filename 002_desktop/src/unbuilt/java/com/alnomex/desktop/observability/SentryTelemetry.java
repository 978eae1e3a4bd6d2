/*
 * Sets up local diagnostics and, unless turned off, Sentry error reporting, then provides capture
 * helpers and per-flow traces that log each step locally and send failures remotely. initialize
 * must run first: it opens the local log and takes the DSN from a system property, then the
 * environment, then a built-in default. enabled becomes true only after Sentry.init returns
 * without error. capture and Trace.failure always log locally but send to Sentry only when enabled
 * and the error is non-null. A Trace keeps a random id and a start time, so all its steps share
 * one flow id and report elapsed milliseconds.
 */
package com.alnomex.desktop.observability;

import com.alnomex.desktop.branding.Branding;

import io.sentry.Sentry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SentryTelemetry {

    /**
     * Volatile because capture and Trace.failure read it from whatever thread they run on.
     */
    private static volatile boolean enabled;

    private SentryTelemetry() {
    }

    public static void initialize(Path dataDirectory) {
        LocalDiagnostics.initialize(dataDirectory);
        // The system property wins; the environment variable is only its fallback.
        String dsn = System.getProperty("alnomex.sentryDsn", System.getenv("ALNOMEX_SENTRY_DSN"));
        if (dsn == null || dsn.isBlank())
            dsn = "https://<public-key>@o0.ingest.sentry.io/0";
        // With "off", the local uncaught handler is still installed so crashes are logged to the
        // file.
        if ("off".equalsIgnoreCase(dsn)) {
            LocalDiagnostics.installUncaughtHandler();
            return;
        }
        try {
            Path cache = dataDirectory.resolve("sentry");
            Files.createDirectories(cache);
            String environment = System.getProperty("alnomex.sentryEnvironment", "production");
            String configuredDsn = dsn;
            // Default PII sending is turned off, and Sentry gets a cache directory under the data
            // directory.
            Sentry.init(options -> {
                options.setDsn(configuredDsn);
                options.setRelease(Branding.NAME + "@" + Branding.VERSION);
                options.setEnvironment(environment);
                options.setSendDefaultPii(false);
                options.setEnableUncaughtExceptionHandler(true);
                options.setCacheDirPath(cache.toString());
            });
            enabled = true;
        } catch (Exception ignored) {
        }
        // Installed after Sentry.init, so a default handler set by Sentry becomes the chained
        // previous handler.
        LocalDiagnostics.installUncaughtHandler();
    }

    public static void capture(Throwable error, String area, String stage) {
        LocalDiagnostics.event(area, stage, "failure", null, 0, error);
        if (!enabled || error == null) return;
        try {
            Sentry.captureException(error, scope -> {
                scope.setTag("area", area);
                scope.setTag("stage", stage);
            });
        } catch (RuntimeException ignored) {
        }
    }

    public static void smokeTest() {
        // Runs only when the system property alnomex.sentrySmokeTest is "true"; the flush waits up
        // to 5,000 ms.
        if (!enabled || !Boolean.getBoolean("alnomex.sentrySmokeTest")) return;
        capture(new IllegalStateException("AlnoMex Sentry smoke test"),
                "diagnostics", "operator_smoke_test");
        Sentry.flush(5_000);
    }

    public static Trace trace(String area) {
        return new Trace(area);
    }

    public static final class Trace {

        private final String area;
        private final String id = UUID.randomUUID().toString();
        private final Instant started = Instant.now();
        /**
         * Capped at 48 entries; later stages are still logged locally but do not appear in
         * flow_trace.
         */
        private final List<String> steps = new ArrayList<>();

        private Trace(String area) {
            this.area = area;
            step("started");
        }

        public String id() { return id; }

        /**
         * Synchronized so steps is not changed by two threads at once.
         */
        public synchronized void step(String stage) {
            if (steps.size() < 48) steps.add(stage);
            LocalDiagnostics.event(area, stage, "step", id,
                    Duration.between(started, Instant.now()).toMillis(), null);
        }

        public synchronized void failure(Throwable error, String stage) {
            if (steps.size() < 48) steps.add(stage + ":failed");
            LocalDiagnostics.event(area, stage, "failure", id,
                    Duration.between(started, Instant.now()).toMillis(), error);
            if (!enabled || error == null) return;
            String trace = String.join(" > ", steps);
            try {
                Sentry.captureException(error, scope -> {
                    scope.setTag("flow", area);
                    scope.setTag("flow_id", id);
                    scope.setTag("stage", stage);
                    // A trace longer than 7,000 characters keeps its last 7,000, the most recent
                    // stages.
                    scope.setExtra("flow_trace", trace.length() > 7_000
                            ? trace.substring(trace.length() - 7_000) : trace);
                    scope.setExtra("flow_duration_ms",
                            Long.toString(Duration.between(started, Instant.now()).toMillis()));
                });
            } catch (RuntimeException ignored) {
            }
        }

        public synchronized void success(String stage) {
            if (steps.size() < 48) steps.add(stage + ":ok");
            LocalDiagnostics.event(area, stage, "success", id,
                    Duration.between(started, Instant.now()).toMillis(), null);
        }
    }
}
