/*
 * Loads the saved Offline licence for a workspace and lets the owner renew it online. validate
 * signs in through the cloud API and checks that the account is the workspace's actor. It then
 * fetches the issuer key for the environment and trusts it, posts the device, transfer and
 * certificate ids, and hands the returned signed grant to LocalLicence.replace, returning that
 * call's Instant. Details are fixed at construction from the saved status. close() closes the
 * database once, and any later validate call fails.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.infrastructure.local.LocalLicence;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.operatingmode.licensing.LicenceValidationOperations;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;

final class OfflineLicenceValidation implements LicenceValidationOperations {
    private final StoreDatabase database;
    private final OfflineStoreDirectory directory;
    private final WorkspaceKey workspace;
    private final LocalLicence licence;
    /**
     * Status snapshot from construction; validate replaces this snapshot rather than a fresh read.
     */
    private final LocalLicence.Status saved;
    private final Details details;
    private boolean closed;

    OfflineLicenceValidation(StoreDatabase database, OfflineStoreDirectory directory,
            WorkspaceKey workspace, Clock clock) throws Exception {
        this.database = database;
        this.directory = directory;
        this.workspace = workspace;
        this.licence = new LocalLicence(database, workspace, directory.device(),
                directory.verifier(workspace.environment()), clock);
        this.saved = licence.status();
        // The expired flag is true when now is at or after validUntil; a validUntil equal to now
        // counts as expired. It is computed once, so it stays the same while this object lives.
        this.details = new Details(saved.store().name(), saved.operator(), saved.loginName(),
                saved.grant().validUntil(), !clock.instant().isBefore(saved.grant().validUntil()));
    }

    @Override public Details details() {
        return details;
    }

    /**
     * Synchronized with close(), so close waits for a running validation and a closed object
     * refuses new ones.
     */
    @Override public synchronized Instant validate(String email, char[] onlinePassword,
            Dimension screen) throws Exception {
        if (closed) throw new IOException("This licence page has closed.");
        AlnoMexApi network = new AlnoMexApi(workspace.environment())
                .forWorkspace(workspace, UsageMode.CLOUD);
        try {
            AlnoMexApi.Session session = network.loginSession(email, onlinePassword, screen);
            // The signed-in account's id must equal the workspace actor id, so any other account
            // fails before a licence request is made.
            if (!workspace.actorId().equals(Json.text(session.account(), "id"))) {
                throw new IOException("Sign in with the registered owner account used to activate "
                        + "this Offline store.");
            }
            String basePath = "/marketplace/v1/stores/" + workspace.storeId() + "/offline";
            JsonNode issuer = network.request("GET", basePath + "/issuer", session.token(), null,
                    null).path("data");
            // The issuer must report this workspace's environment and the Ed25519 algorithm, or
            // nothing is trusted.
            if (!workspace.environment().equals(issuer.path("environment").asText())
                    || !"Ed25519".equals(issuer.path("algorithm").asText())) {
                throw new IOException(
                        "The licence issuer does not match this AlnoMex.com environment.");
            }
            // The key is trusted before the grant is requested, because the verifier passed to
            // replace is built from the directory afterwards.
            directory.trustIssuer(workspace.environment(), issuer.path("key_id").asText(),
                    issuer.path("public_key").asText());
            ObjectNode request = Json.MAPPER.createObjectNode()
                    .put("device_id", directory.device())
                    .put("transfer_id", saved.grant().baselineId())
                    .put("certificate_id", saved.grant().certificateId());
            byte[] body = Json.MAPPER.writeValueAsBytes(request);
            try {
                JsonNode data = network.request("POST", basePath + "/validate",
                        session.token(), body, null).path("data");
                return licence.replace(saved, data.path("signed_grant").asText(),
                        directory.verifier(workspace.environment()));
            } finally {
                // The request bytes are zeroed after the call, whether it returns or throws.
                Arrays.fill(body, (byte) 0);
            }
        } finally {
            // Runs on every exit: the caller's password array is left zeroed, and the network
            // client is closed.
            Arrays.fill(onlinePassword, '\0');
            network.network().close();
        }
    }

    @Override public synchronized void close() throws Exception {
        // A repeated close does nothing, so the database is closed once.
        if (closed) return;
        closed = true;
        database.close();
    }
}
