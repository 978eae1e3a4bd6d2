/*
 * Activates Offline mode for one store on this computer by walking a fixed sequence of server
 * calls and local database steps. It first checks that the workspace still matches the signed-in
 * environment and actor, then trusts the licence issuer's Ed25519 key and opens a setup transfer
 * with the activation key. If the local database is already READY, it reuses the saved manifest
 * hash; otherwise it downloads and imports the snapshot, fetches missing images, verifies them and
 * caches category reference data. It then asks the server to activate, verifies the signed grant
 * for this device and completes the local activation. The `request` helper unwraps each response's
 * `data` field and zeroes each serialized body.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.categories.local.CategoryReferenceData;
import com.alnomex.desktop.identity.LocalPassword;
import com.alnomex.desktop.infrastructure.http.HttpImageSource;
import com.alnomex.desktop.infrastructure.local.DatabaseSecret;
import com.alnomex.desktop.infrastructure.local.LocalActivation;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalOperators;
import com.alnomex.desktop.infrastructure.local.LocalPreparation;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalSnapshotImport;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.infrastructure.local.StoreLayout;
import com.alnomex.desktop.operatingmode.activation.OfflineSetupOperations;
import com.alnomex.desktop.operatingmode.licensing.OfflineGrantVerifier;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds only the injected collaborators; every per-activation value (setup id, device, token,
 * manifest) lives in locals, so a failed run leaves no state behind on this object.
 */
final class CloudOfflineSetup implements OfflineSetupOperations {
    private final AlnoMexApi api;
    private final SessionAccess session;
    private final OfflineStoreDirectory directory;
    private final WorkspaceKey workspace;
    private final Clock clock;

    CloudOfflineSetup(
            AlnoMexApi api,
            SessionAccess session,
            OfflineStoreDirectory directory,
            WorkspaceKey workspace,
            Clock clock) {
        this.api = api;
        this.session = session;
        this.directory = directory;
        this.workspace = workspace;
        this.clock = clock;
    }

    /**
     * Synchronized on this instance, so two activations through the same object run one after the
     * other instead of interleaving transfer calls and database writes; progress moves through
     * CHECKING, DOWNLOADING, VERIFYING and ACTIVATING, with non-zero counts only while images are
     * saved.
     */
    @Override
    public synchronized Ready activate(
            char[] key,
            char[] operatorPassword,
            Consumer<Progress> progress) throws Exception {
        // The workspace is bound to one environment and one actor, so if either has changed since
        // setup began, this fails before any network call or local file is touched.
        if (!api.environment().equals(workspace.environment())
                || !session.actor().equals(workspace.actorId())) {
            throw new IOException("Your setup account has changed. Sign in again.");
        }
        // The setup id from the directory is reused as `transfer_id` in every call, so rerunning
        // after an interruption continues the same server transfer.
        String setup = directory.setupId(workspace);
        String device = directory.device();
        progress.accept(new Progress(Step.CHECKING,
                "Verifying the store owner and Offline key…", 0, 0));
        AlnoMexApi.Session account = session.activationSession();
        String base = "/marketplace/v1/stores/" + workspace.storeId() + "/offline";
        // Rejects an issuer that reports another environment or an algorithm other than Ed25519;
        // its key is stored before the grant is checked further down, because `directory.verifier`
        // for this environment is used there.
        JsonNode issuerResponse = request("GET", base + "/issuer", account.token(), null);
        if (!workspace.environment().equals(issuerResponse.path("environment").asText())
                || !"Ed25519".equals(issuerResponse.path("algorithm").asText())) {
            throw new IOException("The licence issuer does not match this AlnoMex.com environment.");
        }
        directory.trustIssuer(
                workspace.environment(),
                issuerResponse.path("key_id").asText(),
                issuerResponse.path("public_key").asText());

        // `transfer` is the shared body for the snapshot and activate calls; only the `start` copy
        // carries the activation key, and the finally block removes it from that node whether or
        // not the POST succeeds.
        ObjectNode transfer = Json.MAPPER.createObjectNode()
                .put("transfer_id", setup)
                .put("device_id", device);
        ObjectNode start = transfer.deepCopy();
        start.put("activation_key", new String(key));
        try {
            request("POST", base + "/setup", account.token(), start);
        } finally {
            start.remove("activation_key");
        }
        String transferBase = base + "/setup/" + setup;
        // The existence of the key file and the database file decides between reading and creating
        // each; both resources are closed by try-with-resources when activation returns or throws.
        StoreLayout layout = directory.layout(workspace);
        try (DatabaseSecret secret = Files.exists(layout.keyFile())
                ? LocalBusinessKeys.read(layout)
                : LocalBusinessKeys.create(layout);
                StoreDatabase local = Files.exists(layout.databaseFile())
                        ? StoreDatabase.open(layout, secret)
                        : StoreDatabase.create(layout, secret)) {
            // Reads the lifecycle from the single workspace row (id=1); READY means an earlier run
            // already imported and prepared this store's data.
            String lifecycle = local.transaction(connection -> LocalRows.one(
                    connection,
                    "SELECT lifecycle FROM desktop.workspace WHERE id=1").path("lifecycle").asText());
            String manifest;
            // Resume path: the operator password must unlock the existing local operators, and the
            // manifest comes from the completed transfer record; a missing record throws without
            // removing local data.
            if ("READY".equals(lifecycle)) {
                new LocalOperators(local, clock).unlock(workspace, operatorPassword);
                manifest = local.transaction(connection -> {
                    ObjectNode record = LocalRows.one(connection,
                            "SELECT manifest_hash FROM desktop.transfer WHERE transfer_id=? AND state='COMPLETE'",
                            setup);
                    if (record == null) {
                        throw new IOException("The saved setup confirmation is missing. Your data has been kept.");
                    }
                    return record.path("manifest_hash").asText();
                });
            } else {
                // Fresh path: the base64 payload is decoded, imported against the server's
                // manifest hash, and the decoded bytes are then overwritten with zeros.
                progress.accept(new Progress(Step.DOWNLOADING,
                        "Downloading the saved store. An interruption can be resumed.", 0, 0));
                JsonNode snapshot = request("POST", transferBase + "/snapshot", account.token(), transfer);
                byte[] payload = Base64.getDecoder().decode(snapshot.path("payload").asText());
                manifest = snapshot.path("manifest_sha256").asText();
                LocalSnapshotImport importer = new LocalSnapshotImport(local, workspace, clock);
                JsonNode imported = importer.importData(setup, payload, manifest);
                Arrays.fill(payload, (byte) 0);

                // Images are fetched before `verifyMedia`, which checks them for this setup; the
                // category cache is best-effort, and `LocalPreparation.verify` runs last in its
                // own transaction.
                downloadMedia(local, imported, transferBase, device, account.token(), progress);
                progress.accept(new Progress(Step.VERIFYING,
                        "Checking the saved records and images…", 0, 0));
                importer.verifyMedia(setup);
                cacheCategoryReference(local, account.token());
                local.transaction(connection -> {
                    LocalPreparation.verify(connection, workspace);
                    return null;
                });
            }

            progress.accept(new Progress(Step.ACTIVATING,
                    "Confirming this computer's Offline activation…", 0, 0));
            // Activation sends the manifest hash from whichever branch ran, and the returned grant
            // is verified against this workspace and device before `LocalActivation.complete`
            // stores it with the owner as operator.
            JsonNode activation = request("POST", transferBase + "/activate", account.token(),
                    transfer.deepCopy().put("manifest_sha256", manifest));
            String grant = activation.path("signed_grant").asText();
            OfflineGrantVerifier verifier = directory.verifier(workspace.environment());
            OfflineGrantVerifier.Grant verified = verifier.verify(grant, workspace,
                    device);
            // The owner's first name becomes the operator name, with "Store owner" as the fallback
            // text.
            String operatorName = Json.text(account.account(), "first_name", "Store owner");
            String operatorEmail = Json.text(account.account(), "email");
            StoreProfile store = new LocalActivation(local, workspace, device, verifier, clock)
                    .complete(setup, grant,
                            new LocalOperators.Operator(workspace.actorId(), operatorEmail, operatorName),
                            LocalPassword.create(operatorPassword));
            directory.remember(workspace, store, operatorName);
            // The grant's `validUntil` is returned with the store profile so the caller knows how
            // long Offline use stays valid.
            return new Ready(store, verified.validUntil());
        }
    }

    /**
     * Best-effort: an IOException while fetching global categories returns quietly, and a response
     * without a `categories` array saves nothing; other exceptions, including a failing save,
     * still propagate.
     */
    private void cacheCategoryReference(StoreDatabase local, String token) throws Exception {
        JsonNode response;
        try {
            response = request("GET", "/marketplace/v1/public/global/categories", token, null);
        } catch (IOException ignored) {
            return;
        }
        JsonNode categories = response.path("categories");
        if (categories.isArray()) {
            local.transaction(connection -> {
                CategoryReferenceData.save(connection, categories);
                return null;
            });
        }
    }

    private void downloadMedia(
            StoreDatabase local,
            JsonNode imported,
            String transfer,
            String device,
            String token,
            Consumer<Progress> progress) throws Exception {
        // When the imported data lists no media, no download list is requested.
        if (imported.path("media").isEmpty()) {
            return;
        }
        JsonNode response = request("GET", transfer + "/media?device_id=" + device, token, null);
        if (!response.isArray()) {
            throw new IOException("The store image download list could not be read.");
        }
        // Links are keyed as "service:id"; for example service "products" with id "42" becomes
        // "products:42". A repeated key keeps the last URL, because `HashMap.put` overwrites.
        Map<String, String> urls = new HashMap<>();
        for (JsonNode media : response) {
            urls.put(media.path("service").asText() + ":" + media.path("id").asText(),
                    media.path("url").asText());
        }
        LocalMedia store = new LocalMedia(local);
        HttpImageSource images = new HttpImageSource(api.network());
        int index = 0;
        // Images already stored locally are skipped, so a resumed setup downloads only the missing
        // ones; each download is capped at 20 × 1024 × 1024 = 20,971,520 bytes and staged outside
        // a transaction before `attach` links it inside one.
        for (JsonNode media : imported.path("media")) {
            String service = media.path("service").asText();
            String id = media.path("id").asText();
            if (!local.transaction(connection -> store.available(connection, service, id))) {
                String url = urls.get(service + ":" + id);
                if (url == null || url.isBlank()) {
                    throw new IOException("A store image is missing its download link. Retry setup.");
                }
                HttpImageSource.Download image = images.download(url, 20 * 1024 * 1024);
                LocalMedia.Blob blob = store.stage(image.bytes(), image.contentType());
                local.transaction(connection -> {
                    store.attach(connection, service, id, blob);
                    return null;
                });
            }
            // The counter also advances for skipped images, so with 3 media entries the messages
            // read "1 of 3", "2 of 3", "3 of 3" whatever each one's local state.
            index++;
            progress.accept(new Progress(Step.DOWNLOADING,
                    "Saving store images · " + index + " of " + imported.path("media").size(),
                    index, imported.path("media").size()));
        }
    }

    /**
     * Serializes the body (a null body sends a null payload), returns the response's `data` node,
     * and overwrites the serialized bytes with zeros in finally, whether the call succeeds or
     * throws.
     */
    private JsonNode request(
            String method,
            String path,
            String token,
            ObjectNode body) throws Exception {
        byte[] payload = body == null ? null : Json.MAPPER.writeValueAsBytes(body);
        try {
            return api.request(method, path, token, payload, null).path("data");
        } finally {
            if (payload != null) {
                Arrays.fill(payload, (byte) 0);
            }
        }
    }
}
