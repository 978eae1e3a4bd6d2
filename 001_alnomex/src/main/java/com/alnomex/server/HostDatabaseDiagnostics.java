package com.alnomex.server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Database failure records for status and support exports. They name the stage and the kind of
 * failure only; messages and paths inside exceptions stay out, because they may carry secrets.
 */
final class HostDatabaseDiagnostics {
    static final String FILE = "diagnostics/last-database-failure.json";

    private HostDatabaseDiagnostics() {}

    static ObjectNode failure(String stage, Exception failure) {
        ObjectNode value = HostInstallation.JSON.createObjectNode().put("stage", stage)
                .put("type", failure.getClass().getSimpleName()).put("at", Instant.now().toString());
        Throwable cause = failure.getCause();
        if (cause != null) value.put("cause_type", cause.getClass().getSimpleName());
        return value;
    }

    /** Best effort: a failure that cannot be saved is still reported by status. */
    static void retainFailure(Path root, ObjectNode failure) {
        try {
            Files.createDirectories(root.resolve("diagnostics"));
            HostInstallation.replace(root.resolve(FILE), HostInstallation.JSON.writeValueAsBytes(failure));
        } catch (Exception ignored) {
            // The in-memory failure remains the current diagnosis.
        }
    }

    /** The status with the time, uptime and which host files are present. */
    static ObjectNode export(ObjectNode status, Path root, String service, long startedNanos, HostPlatform platform) {
        ObjectNode value = status.deepCopy().put("generated_at", Instant.now().toString())
                .put("service_name", service)
                .put("uptime_seconds", TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedNanos));
        ObjectNode files = value.putObject("files");
        for (Path file : List.of(root.resolve(HostInstallation.INTENT), root.resolve(HostInstallation.CONNECTION),
                root.resolve(HostDatabase.FILE), root.resolve(HostInstallation.KEYS), platform.secretsFile(root),
                root.resolve("mysql/data"), platform.mysqlExecutable(root)))
            files.put(file.getFileName().toString(), Files.exists(file, LinkOption.NOFOLLOW_LINKS));
        try {
            Path retained = root.resolve(FILE);
            if (Files.exists(retained, LinkOption.NOFOLLOW_LINKS))
                value.set("retained_failure", HostInstallation.JSON.readTree(HostInstallation.read(retained, 16 * 1024)));
        } catch (Exception unreadable) {
            value.put("retained_failure_unreadable", true);
        }
        return value;
    }
}
