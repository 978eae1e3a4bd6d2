/*
 * Sends failures and flow traces to Sentry and also records each of these events in
 * LocalDiagnostics. initialize must run first, because it sets the shared enabled flag only when
 * Sentry starts. Later calls send to Sentry only while that flag is set, and they swallow runtime
 * errors from the SDK. Trace keeps a capped list of named steps for one flow and attaches it to a
 * failure report. effectiveAccessComparison sends sampled, sanitized comparison counts under fixed
 * fingerprints.
 */
package com.alnomex.desktop.observability;

import com.alnomex.desktop.branding.Branding;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class SentryTelemetry {
    /**
     * Volatile because initialize writes it and capture calls read it from any thread.
     */
    private static volatile boolean enabled;
    private SentryTelemetry() { }

    public static void initialize(Path dataDirectory) {
        LocalDiagnostics.initialize(dataDirectory);
        // The system property takes priority over the environment variable. A missing or blank
        // value falls back to the built-in DSN, and "off" in any letter case turns Sentry off.
        String dsn = System.getProperty("alnomex.sentryDsn", System.getenv("ALNOMEX_SENTRY_DSN"));
        if (dsn == null || dsn.isBlank()) dsn = "https://PUBLIC_KEY@o0.ingest.sentry.io/0";
        if ("off".equalsIgnoreCase(dsn)) { LocalDiagnostics.installUncaughtHandler(); return; }
        try {
            Path cache = dataDirectory.resolve("sentry"); Files.createDirectories(cache);
            // A separate copy is needed because dsn is reassigned above, and the lambda can only
            // capture an effectively final variable.
            String configuredDsn = dsn;
            String environment = System.getProperty("alnomex.sentryEnvironment", "production");
            Sentry.init(options -> { options.setDsn(configuredDsn); options.setRelease(Branding.NAME + "@" + Branding.VERSION); options.setEnvironment(environment); options.setSendDefaultPii(false); options.setEnableUncaughtExceptionHandler(true); options.setCacheDirPath(cache.toString()); });
            enabled = true;
        } catch (Exception ignored) { }
        // Installed on every path, after Sentry.init has registered its own uncaught exception
        // handler.
        LocalDiagnostics.installUncaughtHandler();
    }

    public static void capture(Throwable error, String area, String stage) {
        // Logged locally before the checks, so a null error or a disabled Sentry still leaves a
        // local record.
        LocalDiagnostics.event(area, stage, "failure", null, 0, error);
        if (!enabled || error == null) return;
        try { Sentry.captureException(error, scope -> { scope.setTag("area", area); scope.setTag("stage", stage); }); }
        catch (RuntimeException ignored) { }
    }

    public static void smokeTest() {
        // Runs only with a working Sentry and -Dalnomex.sentrySmokeTest=true. The flush blocks for
        // up to five seconds while queued events are sent.
        if (!enabled || !Boolean.getBoolean("alnomex.sentrySmokeTest")) return;
        capture(new IllegalStateException("AlnoMex Sentry smoke test"), "diagnostics", "operator_smoke_test");
        Sentry.flush(5_000);
    }

    public static Trace trace(String area) { return new Trace(area); }

    public static void effectiveAccessComparison(String outcome, String reason, int compared, int v1Allowed, int v2Allowed, Collection<String> onlyV1, Collection<String> onlyV2) {
        // Any other outcome is dropped without even a local event.
        if (!List.of("match", "mismatch", "unavailable").contains(outcome)) return;
        LocalDiagnostics.event("effective_access_comparison", outcome, "observation", null, 0, null);
        // About one match in ten reaches Sentry, while mismatch and unavailable are sent every
        // time when enabled.
        if (!enabled || (outcome.equals("match") && ThreadLocalRandom.current().nextDouble() >= 0.10)) return;
        // Only uppercase letters, digits and underscores pass. For example, "TIMEOUT_2" is kept,
        // but "timeout" becomes UNKNOWN.
        String safeReason = reason != null && reason.matches("[A-Z0-9_]+") ? reason : "UNKNOWN";
        // TreeSet sorts and removes duplicates, so ["b","a","b"] becomes "a,b" and equal sets give
        // equal strings.
        String first = String.join(",", new TreeSet<>(onlyV1)); String second = String.join(",", new TreeSet<>(onlyV2));
        try { Sentry.withScope(scope -> {
            // Clearing the scope removes tags and data inherited from the surrounding scope before
            // this event is built.
            scope.clear(); scope.setTag("feature", "effective_access_comparison"); scope.setTag("outcome", outcome);
            // Unavailable events are grouped by reason, while match and mismatch each fall into a
            // single group whatever identifiers differ.
            scope.setFingerprint(List.of("effective_access_comparison", outcome, outcome.equals("unavailable") ? safeReason : "semantic"));
            Map<String, Object> context = new LinkedHashMap<>(); context.put("outcome", outcome);
            // Negative counts are clamped to zero.
            if (outcome.equals("unavailable")) context.put("reason", safeReason); else { context.put("compared_count", Math.max(0, compared)); context.put("v1_allowed_count", Math.max(0, v1Allowed)); context.put("v2_allowed_count", Math.max(0, v2Allowed)); context.put("v1_only", first); context.put("v2_only", second); }
            scope.setContexts("effective_access_comparison", context);
            Sentry.captureMessage("effective_access_comparison_" + outcome, outcome.equals("match") ? SentryLevel.INFO : SentryLevel.WARNING);
        }); } catch (RuntimeException ignored) { }
    }

    public static final class Trace {
        /**
         * Each Trace gets a random id and a start time. steps is capped at 48 entries; names past
         * the cap are still logged locally but are left out of the Sentry trace.
         */
        private final String area; private final String id = UUID.randomUUID().toString(); private final Instant started = Instant.now(); private final List<String> steps = new ArrayList<>();
        private Trace(String area) { this.area = area; step("started"); }
        public String id() { return id; }
        /**
         * Elapsed time is counted in milliseconds from construction. The methods are synchronized
         * so concurrent calls cannot corrupt the ArrayList.
         */
        public synchronized void step(String name) { if (steps.size() < 48) steps.add(name); LocalDiagnostics.event(area, name, "step", id, Duration.between(started, Instant.now()).toMillis(), null); }
        public synchronized void success(String name) { if (steps.size() < 48) steps.add(name + ":ok"); LocalDiagnostics.event(area, name, "success", id, Duration.between(started, Instant.now()).toMillis(), null); }
        public synchronized void failure(Throwable error, String stage) {
            if (steps.size() < 48) steps.add(stage + ":failed"); LocalDiagnostics.event(area, stage, "failure", id, Duration.between(started, Instant.now()).toMillis(), error);
            if (!enabled || error == null) return;
            String trace = String.join(" > ", steps);
            // Keeping the last 7,000 characters keeps the most recent steps, ending with the
            // failed stage.
            try { Sentry.captureException(error, scope -> { scope.setTag("flow", area); scope.setTag("flow_id", id); scope.setTag("stage", stage); scope.setExtra("flow_trace", trace.length() > 7_000 ? trace.substring(trace.length() - 7_000) : trace); scope.setExtra("flow_duration_ms", Long.toString(Duration.between(started, Instant.now()).toMillis())); }); }
            catch (RuntimeException ignored) { }
        }
    }
}
