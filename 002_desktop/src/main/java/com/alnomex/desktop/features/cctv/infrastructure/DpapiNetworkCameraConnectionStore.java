/*
 * Saves each network camera's connection as a small versioned JSON document, sealed and stored
 * through the same Vault type as the sign-ins. There is one file per camera, named from a hash of
 * its id, so save overwrites, load reads one file, list reads every file in the store folder and
 * remove deletes one. Every malformed, mismatched or undecodable record surfaces as the same
 * invalid-connection failure.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Keeps each saved network camera's stream address and sign-in reference on this PC, sealed with
 * Windows data protection like the sign-ins themselves.
 */
final class DpapiNetworkCameraConnectionStore implements NetworkCameraConnectionStore {
    private final DpapiCameraCredentialStore.Vault vault;

    DpapiNetworkCameraConnectionStore(Path directory) {
        this(directory, DpapiCameraCredentialStore.Sealing.DPAPI);
    }

    DpapiNetworkCameraConnectionStore(Path directory, DpapiCameraCredentialStore.Sealing sealing) {
        // This is a separate Vault with its own thread, so connection operations are ordered among
        // themselves but not against credential operations.
        vault = new DpapiCameraCredentialStore.Vault(directory, sealing, "cctv-network-connections");
    }

    /** File names come from a hash of the camera id, never the id itself. */
    private static String name(String cameraId) {
        MacCameraCredentialStore.requireId(cameraId);
        return "camera-" + CctvFileNames.cameraHash(cameraId);
    }

    @Override
    public CompletionStage<Void> save(CctvScope scope, Connection value) {
        Objects.requireNonNull(value);
        // The name is built before queuing, so a bad camera id fails on the caller's thread.
        String name = name(value.cameraId());
        return vault.submit(() -> {
            // The check runs on the worker, so a stream address longer than 16,384 characters
            // arrives as a failed stage.
            if (value.streamUri().toASCIIString().length() > 16_384) throw invalid();
            // Map.of refuses null values. The Connection constructor already requires the first
            // three fields and turns a null retired reference into "", so none reach this call.
            byte[] clear = Json.MAPPER.writeValueAsBytes(Map.of(
                    "version", 1,
                    "camera", value.cameraId(),
                    "uri", value.streamUri().toASCIIString(),
                    "credential", value.credentialReference(),
                    "retired", value.retiredCredentialReference()));
            try {
                vault.write(scope, name, clear);
                return null;
            } finally {
                Arrays.fill(clear, (byte) 0);
            }
        });
    }

    @Override
    public CompletionStage<Optional<Connection>> load(CctvScope scope, String cameraId) {
        String name = name(cameraId);
        return vault.submit(() -> read(scope, name));
    }

    @Override
    public CompletionStage<List<Connection>> list(CctvScope scope) {
        return vault.submit(() -> {
            List<Connection> values = new ArrayList<>();
            for (String name : vault.names(scope)) {
                // A file with an unexpected name fails the whole listing instead of being skipped.
                if (!name.matches("camera-[a-f0-9]{32}")) throw invalid();
                read(scope, name).ifPresent(values::add);
            }
            return List.copyOf(values);
        });
    }

    private Optional<Connection> read(CctvScope scope, String name) throws Exception {
        Optional<byte[]> found = vault.read(scope, name);
        if (found.isEmpty()) return Optional.empty();
        byte[] clear = found.orElseThrow();
        try {
            // Trailing content after the JSON object makes the record invalid instead of being
            // ignored.
            JsonNode data = Json.MAPPER.reader()
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(clear);
            // A missing version reads as 0, so only records that say exactly 1 pass.
            if (data == null || !data.isObject() || data.path("version").asInt() != 1) throw invalid();
            String id = data.path("camera").asText();
            // A record copied under another camera's name is refused.
            if (!name(id).equals(name)) throw invalid();
            // A missing credential or retired field reads as "". A URI that cannot be parsed
            // throws and falls into the catch below.
            return Optional.of(new Connection(id, URI.create(data.path("uri").asText()),
                    data.path("credential").asText(), data.path("retired").asText()));
        } catch (Exception error) {
            throw invalid();
        } finally {
            Arrays.fill(clear, (byte) 0);
        }
    }

    @Override
    public CompletionStage<Void> remove(CctvScope scope, String cameraId) {
        String name = name(cameraId);
        return vault.submit(() -> {
            vault.delete(scope, name);
            return null;
        });
    }

    @Override
    public void close() {
        vault.close();
    }

    private static IOException invalid() {
        // Because SafeFailure is an IOException, Vault.submit passes this message through with the
        // AUTHENTICATION reason.
        return new MacCameraKeychain.SafeFailure("Saved camera connection is invalid. Connect the camera again.");
    }
}
