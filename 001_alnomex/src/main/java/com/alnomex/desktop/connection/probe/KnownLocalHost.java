package com.alnomex.desktop.connection.probe;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The store server installed at a fixed folder of this computer. Its setup publishes
 * public/connection.json; an inspection reads that file and then asks the server itself.
 */
public final class KnownLocalHost {
    /** What an inspection found, from nothing installed to a ready server. */
    public enum State { ABSENT, INCOMPLETE, WRONG_STORE, UNAVAILABLE, SETUP_REQUIRED, TRIAL_EXPIRED, READY }

    /**
     * The target is read from the installation and is null when none could be read. The
     * observation is present whenever the server answered.
     */
    public record Inspection(
            State state, ConnectionTarget target, ServerObservation observation, long trialExpiresAt, long localOwnerId) {
        public boolean ready() {
            return state == State.READY && target != null && observation != null;
        }
    }

    @FunctionalInterface
    interface Probe {
        ServerObservation test(ConnectionTarget target, long revision) throws IOException, InterruptedException;
    }

    private final Path root;
    private final Probe probe;

    KnownLocalHost(Path root, Probe probe) {
        this.root = root.toAbsolutePath().normalize();
        this.probe = probe;
    }

    public static KnownLocalHost fixedInstallation(Path root) {
        return new KnownLocalHost(root, new ServerConnectionTester()::test);
    }

    /** The installation folder under LOCALAPPDATA that the Windows setup uses. */
    public static KnownLocalHost onThisWindowsComputer() throws IOException {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            throw new ConnectionProbeException("This computer has no folder for an installed store server.");
        }
        return fixedInstallation(Path.of(localAppData, "AlnoMex.com", "LocalServer"));
    }

    /** Inspects the installation and requires that it serves the given store. */
    public Inspection inspect(long storeId, long revision) throws InterruptedException {
        return inspect(Long.valueOf(storeId), revision);
    }

    /** Inspects whichever store the installation serves. */
    public Inspection inspectInstalled(long revision) throws InterruptedException {
        return inspect(null, revision);
    }

    private Inspection inspect(Long storeId, long revision) throws InterruptedException {
        Path published = root.resolve("public/connection.json");
        // A link in place of the published file counts as no installation.
        if (!Files.isRegularFile(published, LinkOption.NOFOLLOW_LINKS)) {
            boolean started = Files.exists(root.resolve("setup-intent.json"), LinkOption.NOFOLLOW_LINKS);
            return new Inspection(started ? State.INCOMPLETE : State.ABSENT, null, null, 0, 0);
        }
        ConnectionTarget target;
        JsonNode connection;
        try (InputStream input = Files.newInputStream(published, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(64 * 1024 + 1);
            if (bytes.length > 64 * 1024) throw new IOException("The published connection is too large.");
            connection = Json.MAPPER.readTree(bytes);
            target = new ConnectionTarget(
                    ConnectionTarget.ServerKind.LOCAL,
                    URI.create(connection.path("apiBaseUrl").asText()),
                    UUID.fromString(connection.path("serverId").asText()),
                    connection.path("storeId").asLong(),
                    connection.path("certificateSha256").asText(),
                    "This computer's AlnoMex server");
        } catch (IOException | RuntimeException unreadable) {
            return new Inspection(State.INCOMPLETE, null, null, 0, 0);
        }
        long trialExpiresAt = connection.path("trialExpiresAt").asLong();
        long localOwnerId = connection.path("localOwnerId").asLong();
        if (storeId != null && !storeId.equals(target.storeId())) {
            return new Inspection(State.WRONG_STORE, target, null, trialExpiresAt, localOwnerId);
        }
        ServerObservation observation;
        try {
            observation = probe.test(target, revision);
        } catch (IOException unreachable) {
            return new Inspection(State.UNAVAILABLE, target, null, trialExpiresAt, localOwnerId);
        }
        State state = State.valueOf(observation.descriptor().readiness().name());
        return new Inspection(state, target, observation, trialExpiresAt, localOwnerId);
    }
}
