package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;

/**
 * A print document whose sender has already been proven, together with the channel it came through
 * and the hash that makes a retried job ID idempotent. SharedPrintAgent accepts jobs only in this
 * form, so every route names how its sender was checked.
 */
record VerifiedRemotePrintSubmission(RemotePrintChannel channel, JsonNode document, String contentHash) {

    /** A request decrypted with a published registry key. */
    static VerifiedRemotePrintSubmission registry(String storeId, String purpose, String profileId,
                                                  JsonNode document) throws IOException {
        return new VerifiedRemotePrintSubmission(new RegistryRemotePrintChannel(storeId, purpose, profileId),
                document, hash(document));
    }

    /** A signed request from a paired device for one granted output. */
    static VerifiedRemotePrintSubmission pairedLocal(String client, String outputId, String purpose,
                                                     JsonNode document, String contentHash) {
        return new VerifiedRemotePrintSubmission(new PairedLocalPrintChannel(client, outputId, purpose),
                document, contentHash);
    }

    /** A browser request whose proof covered the exact body bytes. */
    static VerifiedRemotePrintSubmission paired(String client, JsonNode request, byte[] body) {
        return new VerifiedRemotePrintSubmission(new PairedBrowserPrintChannel(client), request,
                SharedPrintCrypto.hash(body));
    }

    /**
     * A receipt asked for over live updates, built from an order read back through the signed-in
     * account. It joins the registry queue of its receipt profile and commits only while the live
     * session is open.
     */
    static VerifiedRemotePrintSubmission pusher(String storeId, String hostId, String actorId, String profileId,
                                                PusherSessionFence fence, JsonNode document) throws IOException {
        return new VerifiedRemotePrintSubmission(new PusherChannel(storeId, hostId, actorId, profileId, fence),
                document, hash(document));
    }

    private static String hash(JsonNode document) throws IOException {
        return SharedPrintCrypto.hash(Json.MAPPER.writeValueAsBytes(document));
    }

    private record PusherChannel(String storeId, String hostId, String actorId, String profileId,
                                 PusherSessionFence fence) implements RemotePrintChannel {
        @Override public String name() { return "pusher"; }

        @Override public String queueClient() {
            return new RegistryRemotePrintChannel(storeId, "RECEIPT", profileId).queueClient();
        }

        @Override public String setupChangedMessage() { return "Printer setup changed. Send the receipt again."; }

        @Override public void authorize(ObjectNode station) throws SharedPrintAgent.Problem {
            if (!storeId.equals(station.path("store").path("id").asText())
                    || !hostId.equals(station.path("stationId").asText()))
                throw new SharedPrintAgent.Problem(403, "WRONG_PRINTER", "This print request belongs to another station.");
            if (!actorId.equals(station.path("actorId").asText()) || !station.path("receipts").asBoolean())
                throw new SharedPrintAgent.Problem(403, "PURPOSE_DENIED",
                        "This print purpose is not permitted for the station account.");
        }

        @Override public ObjectNode certify(JsonNode document, ObjectNode station, LocalStore local,
                                            ReceiptBranding branding) throws IOException {
            return SharedPrintDocument.validateAuthenticatedOrder(document, station, local, profileId, branding);
        }

        @Override public ObjectNode commit(Commit commit) throws IOException {
            return fence.commit(commit::run);
        }
    }
}
