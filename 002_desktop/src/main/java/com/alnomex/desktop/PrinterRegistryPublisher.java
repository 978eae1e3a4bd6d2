package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Lists this Print Station's shared outputs in the store's printer directory, each with the public
 * half of its own encryption key, so store devices can find them and send encrypted requests to the
 * loopback endpoint. Keys live in RegistryPrintKeys; a key published for a day is replaced by its
 * pending successor on the next round. Rounds run in the background, at start, on reconnect and
 * every ten minutes; outputs no longer shared are switched off in the directory.
 */
final class PrinterRegistryPublisher implements AutoCloseable {
    /** The store's printer directory as the cloud API serves it. */
    interface Api {
        JsonNode list(CloudStore store) throws IOException, InterruptedException;

        JsonNode post(CloudStore store, ObjectNode value) throws IOException, InterruptedException;

        JsonNode put(CloudStore store, String id, ObjectNode value) throws IOException, InterruptedException;
    }

    static final long ROUND_MINUTES = 10;
    final RegistryPrintKeys keys;
    private final SharedPrintAgent agent;
    private final Api api;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "alnomex-printer-registry");
        thread.setDaemon(true);
        return thread;
    });
    private CloudStore store;
    private ScheduledFuture<?> rounds;
    private Set<String> published = Set.of();
    private String status = "Preparing printer discovery…";

    PrinterRegistryPublisher(SharedPrintAgent agent, LocalStore local, Api api) throws IOException {
        this.agent = agent;
        this.api = api;
        this.keys = new RegistryPrintKeys(local.sharedPrintingDirectory().resolve("registry"));
    }

    /** Publishes for the store now and then every ten minutes, replacing any earlier schedule. */
    synchronized void start(CloudStore value) {
        store = value;
        schedule();
    }

    synchronized void reconnect() {
        if (store != null) schedule();
    }

    synchronized String status() { return status; }

    synchronized boolean published(String profileId) { return published.contains(profileId); }

    /** Stops publishing until started again; devices then get the station's paused reply. */
    synchronized void pause() {
        if (rounds != null) rounds.cancel(false);
        rounds = null;
        published = Set.of();
        status = "Printer discovery is paused.";
    }

    @Override public synchronized void close() {
        pause();
        worker.shutdownNow();
    }

    private void schedule() {
        if (rounds != null) rounds.cancel(false);
        try {
            rounds = worker.scheduleWithFixedDelay(this::round, 0, ROUND_MINUTES, TimeUnit.MINUTES);
        } catch (RejectedExecutionException closed) {
            rounds = null;
        }
    }

    private void round() {
        CloudStore target;
        synchronized (this) { target = store; }
        try {
            Set<String> done = publish(target);
            synchronized (this) {
                if (rounds != null) { published = done; status = done.isEmpty()
                        ? "No shared printers to publish." : "Printers are listed for store devices."; }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException ex) {
            synchronized (this) { status = "Printer discovery could not be updated. " + ex.getMessage(); }
        }
    }

    /** One round: returns the ids of the outputs now listed with a confirmed key. */
    Set<String> publish(CloudStore target) throws IOException, InterruptedException {
        String host = agent.stationId(), address = agent.address();
        JsonNode listed = api.list(target);
        List<String> selected = agent.selectedOutputIds();
        Set<String> done = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (LocalStore.PrinterOutput output : agent.outputs()) {
            String purpose = output.wirePurpose(), profile = output.id();
            boolean shared = agent.enabled() && !address.isBlank() && agent.allows(purpose)
                    && (selected.isEmpty() || selected.contains(profile));
            JsonNode existing = find(listed, host, profile, purpose);
            if (existing != null) seen.add(existing.path("id").asText());
            if (!shared) {
                if (existing != null && existing.path("enabled").asBoolean())
                    api.put(target, existing.path("id").asText(), Json.MAPPER.createObjectNode().put("enabled", false));
                continue;
            }
            JsonNode key = RegistryPrintKeys.candidate(keys.prepare(target.id(), purpose, profile));
            ObjectNode body = Json.MAPPER.createObjectNode().put("name", agent.name() + " · " + output.printer())
                    .put("local_url", address).put("enabled", true);
            if (existing == null || !key.path("id").asText().equals(existing.path("key_id").asText())) {
                body.put("key_id", key.path("id").asText()).set("public_key", RegistryPrintKeys.publicJwk(key));
            }
            JsonNode registered;
            if (existing == null) {
                body.put("host_id", host).put("profile_id", profile).put("purpose", purpose);
                registered = api.post(target, body);
            } else {
                if (body.has("key_id")) body.put("previous_key_id", existing.path("key_id").asText());
                registered = api.put(target, existing.path("id").asText(), body);
            }
            keys.confirm(target.id(), purpose, profile, registered);
            done.add(profile);
        }
        for (JsonNode printer : listed) {
            if (host.equals(printer.path("host_id").asText()) && printer.path("enabled").asBoolean()
                    && !seen.contains(printer.path("id").asText()))
                api.put(target, printer.path("id").asText(), Json.MAPPER.createObjectNode().put("enabled", false));
        }
        return Set.copyOf(done);
    }

    private static JsonNode find(JsonNode listed, String host, String profile, String purpose) {
        for (JsonNode printer : listed) {
            if (host.equals(printer.path("host_id").asText()) && profile.equals(printer.path("profile_id").asText())
                    && purpose.equals(printer.path("purpose").asText())) return printer;
        }
        return null;
    }
}
