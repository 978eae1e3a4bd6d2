/*
 * Keeps each network camera's stream URI and credential references as a small JSON document in the
 * Mac keychain, one entry per camera under a per-scope "connections" service. Writes, reads and
 * listings run through the keychain's submit executor, so callers get completion stages, and the
 * plaintext bytes are zeroed after every write and read. Any stored entry that fails a size,
 * format or identity check is reported as the same invalid-connection failure.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

final class MacNetworkCameraConnectionStore implements NetworkCameraConnectionStore {
    private final MacCameraKeychain keychain;

    MacNetworkCameraConnectionStore(Path profileDirectory) {
        keychain = new MacCameraKeychain(profileDirectory);
    }

    MacNetworkCameraConnectionStore(Path profileDirectory, MacCameraKeychain.Backend backend) {
        keychain = new MacCameraKeychain(profileDirectory, backend);
    }

    /**
     * Account names hide the raw id behind MacCameraKeychain.hash. Because requireId runs before
     * submit, a bad id throws at once instead of failing the returned stage.
     */
    private static String account(String id) {
        MacCameraCredentialStore.requireId(id);
        return "camera-" + MacCameraKeychain.hash(id);
    }

    @Override
    public CompletionStage<Void> save(CctvScope scope, Connection value) {
        Objects.requireNonNull(value);
        String service = keychain.service(scope, "connections");
        String account = account(value.cameraId());
        return keychain.submit(() -> {
            // These limits are checked inside the task, so oversized input fails the stage. The
            // URI may have at most 16,384 ASCII characters and the encoded JSON at most 65,536
            // bytes, the same bounds that read enforces.
            if (value.streamUri().toASCIIString().length() > 16_384) throw invalid();
            byte[] clear = Json.MAPPER.writeValueAsBytes(Map.of(
                    "version", 1,
                    "camera", value.cameraId(),
                    "uri", value.streamUri().toASCIIString(),
                    "credential", value.credentialReference(),
                    "retired", value.retiredCredentialReference()));
            try {
                if (clear.length > 65_536) throw invalid();
                keychain.backend.put(service, account, clear);
                return null;
            } finally {
                Arrays.fill(clear, (byte) 0);
            }
        });
    }

    @Override
    public CompletionStage<Optional<Connection>> load(CctvScope scope, String cameraId) {
        String service = keychain.service(scope, "connections");
        String account = account(cameraId);
        return keychain.submit(() -> read(service, account).map(value -> {
            // read only proves that the stored id hashes to this account, so this exact comparison
            // rejects an entry holding a different id. The error is wrapped unchecked because the
            // mapping lambda cannot throw IOException.
            if (!value.cameraId().equals(cameraId)) throw new CompletionException(invalid());
            return value;
        }));
    }

    @Override
    public CompletionStage<List<Connection>> list(CctvScope scope) {
        String service = keychain.service(scope, "connections");
        return keychain.submit(() -> {
            List<String> names = keychain.backend.accounts(service);
            // A listing with more than 64 entries fails outright, and one account name outside the
            // camera-plus-64-hex form fails the whole list. Entries that vanish between accounts()
            // and get() are skipped.
            if (names.size() > 64) throw new IOException("There are too many saved camera connections to read safely");
            List<Connection> values = new ArrayList<>();
            for (String name : names) {
                if (!name.matches("camera-[a-f0-9]{64}")) throw invalid();
                read(service, name).ifPresent(values::add);
            }
            return List.copyOf(values);
        });
    }

    private Optional<Connection> read(String service, String account) throws IOException {
        Optional<byte[]> found = keychain.backend.get(service, account);
        if (found.isEmpty()) return Optional.empty();
        byte[] clear = found.orElseThrow();
        try {
            // Missing fields read as empty strings. A parse error, trailing token, wrong version,
            // malformed URI or failed id check all land in the catch and become invalid().
            if (clear.length < 1 || clear.length > 65_536) throw invalid();
            JsonNode data = Json.MAPPER.reader()
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(clear);
            if (data == null || !data.isObject() || data.path("version").asInt() != 1) throw invalid();
            String id = data.path("camera").asText();
            String uri = data.path("uri").asText();
            if (!account(id).equals(account) || uri.length() > 16_384) throw invalid();
            Connection value = new Connection(id, URI.create(uri),
                    data.path("credential").asText(), data.path("retired").asText());
            return Optional.of(value);
        } catch (Exception error) {
            throw invalid();
        } finally {
            Arrays.fill(clear, (byte) 0);
        }
    }

    @Override
    public CompletionStage<Void> remove(CctvScope scope, String cameraId) {
        return keychain.remove(keychain.service(scope, "connections"), account(cameraId));
    }

    @Override
    public void close() {
        keychain.close();
    }

    private static IOException invalid() {
        return new MacCameraKeychain.SafeFailure("Saved camera connection is invalid. Connect the camera again.");
    }
}
