/*
 * Sends host-control and workstation-pairing requests to a store server and turns each reply into
 * its data object or a Guidance failure. The LAN and database controls go through control, which
 * refuses targets that are not this computer and attaches a copy of the admin token. pair and
 * connectionRequest call send directly with no token. send posts JSON, reads a bounded reply,
 * requires HTTP 200 with status "success" and an object data, and zeroes the request and reply
 * bytes afterwards.
 */
package com.alnomex.desktop.connection.control;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.transport.ConnectionHttpClients;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Talks to a store server over its pinned transport: the host controls (LAN and database), which
 * the server answers only on its own computer and only with a fresh App Admin token, and the public
 * workstation pairing and connection-request routes.
 */
public final class LanHostControlClient {
    private static final String CONTROL = "/marketplace/v1/server/control/";
    private static final String LAN = CONTROL + "lan";
    private static final String PAIR = "/marketplace/v1/server/workstations/pair";
    private static final String REQUESTS = "/marketplace/v1/server/workstations/requests";
    /**
     * The reply limit is 262144 bytes; send reads one byte more, so a 262145-byte result marks the
     * reply as oversized and it is never parsed instead of being cut short.
     */
    private static final int MAX_BYTES = 256 * 1024;

    /** A failure meant for the user. status() is the server's HTTP status, or 0 when none came back. */
    public static final class Guidance extends IOException implements LocalizedProblem {
        /**
         * Zero for the public constructors; only send's non-200 and unparsable-reply paths record
         * a real HTTP status.
         */
        private final int status;
        private final UiText text;

        public Guidance(String message) {
            this(0, UiText.literal(message));
        }

        public Guidance(UiText text) {
            this(0, text);
        }

        Guidance(int status, UiText text) {
            // The exception message is the English rendering, while uiText keeps the localizable
            // text for display.
            super(text.render(Locale.ENGLISH));
            this.status = status;
            this.text = text;
        }

        public int status() {
            return status;
        }

        @Override
        public UiText uiText() {
            return text;
        }
    }

    public JsonNode status(ConnectionTarget target, long revision, NetworkAdminSession admin) throws IOException, InterruptedException {
        return control(target, revision, admin, "GET", LAN, null);
    }

    public JsonNode enable(ConnectionTarget target, long revision, NetworkAdminSession admin, String address)
            throws IOException, InterruptedException {
        return control(target, revision, admin, "POST", LAN + "/enable", Json.MAPPER.createObjectNode().put("address", address));
    }

    public JsonNode maintain(ConnectionTarget target, long revision, NetworkAdminSession admin, String address,
            long serverRevision) throws IOException, InterruptedException {
        // serverRevision travels in the body; the revision argument only passes through send's
        // negative check.
        return control(target, revision, admin, "POST", LAN + "/maintain",
                Json.MAPPER.createObjectNode().put("address", address).put("revision", serverRevision));
    }

    public JsonNode offer(ConnectionTarget target, long revision, NetworkAdminSession admin) throws IOException, InterruptedException {
        return control(target, revision, admin, "POST", LAN + "/pairing-offer", null);
    }

    public JsonNode revoke(ConnectionTarget target, long revision, NetworkAdminSession admin, UUID terminalId)
            throws IOException, InterruptedException {
        return control(target, revision, admin, "POST", LAN + "/revoke",
                Json.MAPPER.createObjectNode().put("terminal_id", terminalId.toString()));
    }

    /** Approves a request under the given name, or denies it when approve is false. */
    public JsonNode decide(ConnectionTarget target, long revision, NetworkAdminSession admin, UUID requestId,
            boolean approve, String workstationName) throws IOException, InterruptedException {
        // request_id is always sent, while workstation_name is added only on approval, and the
        // path picks /approve or /deny to match.
        ObjectNode body = Json.MAPPER.createObjectNode().put("request_id", requestId.toString());
        if (approve) body.put("workstation_name", workstationName);
        return control(target, revision, admin, "POST", LAN + (approve ? "/approve" : "/deny"), body);
    }

    public JsonNode rename(ConnectionTarget target, long revision, NetworkAdminSession admin, UUID terminalId,
            String workstationName) throws IOException, InterruptedException {
        return control(target, revision, admin, "POST", LAN + "/rename", Json.MAPPER.createObjectNode()
                .put("terminal_id", terminalId.toString()).put("workstation_name", workstationName));
    }

    /** Reads the database status for an empty action, and runs the named action ("/test", "/restart", ...) otherwise. */
    public JsonNode database(ConnectionTarget target, long revision, NetworkAdminSession admin, String action)
            throws IOException, InterruptedException {
        // The action is appended straight after "database", so "" gives GET .../control/database
        // and "/test" gives POST .../control/database/test.
        return control(target, revision, admin, action.isEmpty() ? "GET" : "POST", CONTROL + "database" + action, null);
    }

    /**
     * Redeems a setup code for this terminal and returns its credential, which the caller owns and
     * erases. The code array is erased here.
     */
    public char[] pair(ConnectionTarget target, long revision, UUID terminalId, UUID offerId, char[] code)
            throws IOException, InterruptedException {
        ObjectNode body = Json.MAPPER.createObjectNode().put("offer_id", offerId.toString())
                .put("code", new String(code)).put("terminal_id", terminalId.toString());
        // The array is zeroed once the body holds the code and before any network call, so it is
        // erased even when send throws.
        Arrays.fill(code, '\0');
        JsonNode data;
        try {
            data = send(target, revision, "POST", PAIR, null, body);
        } finally {
            // The code leaves the body whether send returns or throws.
            body.remove("code");
        }
        try {
            String credential = data.path("terminal_credential").asText();
            // The reply must echo this target's server and store ids and this terminal's id, and
            // the credential must be exactly 43 characters from A-Z, a-z, 0-9, '_' and '-'. A
            // missing field reads as "" or 0 and so fails these checks.
            if (!target.serverId().toString().equals(data.path("server_id").asText())
                    || data.path("store_id").asLong() != target.storeId()
                    || !terminalId.toString().equals(data.path("terminal_id").asText())
                    || !credential.matches("[A-Za-z0-9_-]{43}")) {
                throw new Guidance("We couldn\u2019t verify this server\u2019s pairing reply. Request a fresh setup code.");
            }
            return credential.toCharArray();
        } finally {
            // The credential is stripped from the parsed tree on both outcomes, leaving the
            // returned char array as its only holder.
            if (data instanceof ObjectNode object) object.remove("terminal_credential");
        }
    }

    /** Sends one connection-request action ("" creates the request) and returns the reply's data. */
    public JsonNode connectionRequest(ConnectionTarget target, String action, ObjectNode body)
            throws IOException, InterruptedException {
        // Revision 0 always passes send's check, and no Authorization header is sent.
        return send(target, 0, "POST", REQUESTS + action, null, body);
    }

    private JsonNode control(ConnectionTarget target, long revision, NetworkAdminSession admin, String method,
            String path, ObjectNode body) throws IOException, InterruptedException {
        // The server answers host controls only on its own computer.
        if (!target.ownComputer()) {
            throw new Guidance("Server management is available only on the server\u2019s own computer.");
        }
        // A fresh copy is taken for each call; an expired or closed session throws here, before
        // any request is built.
        char[] token = admin.tokenForHostValidation();
        try {
            return send(target, revision, method, path, token, body);
        } finally {
            // The copy is zeroed whatever send does.
            Arrays.fill(token, '\0');
        }
    }

    private JsonNode send(ConnectionTarget target, long revision, String method, String path, char[] token,
            ObjectNode body) throws IOException, InterruptedException {
        // Revision 0 stands for "nothing saved yet"; a negative one is never a saved revision.
        if (revision < 0) {
            throw new Guidance("Reload this workstation\u2019s connection before continuing.");
        }
        byte[] bytes = body == null ? null : Json.MAPPER.writeValueAsBytes(body);
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(target.apiBase().resolve(path))
                    .timeout(Duration.ofSeconds(20)).header("Accept", "application/json");
            if (token != null) request.header("Authorization", "Bearer " + new String(token));
            if (bytes != null) request.header("Content-Type", "application/json; charset=utf-8");
            request.method(method, bytes == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(bytes));
            HttpResponse<InputStream> response;
            byte[] reply;
            try {
                response = ConnectionHttpClients.forTarget(target)
                        .send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream stream = response.body()) {
                    reply = stream.readNBytes(MAX_BYTES + 1);
                }
            } catch (IOException | GeneralSecurityException unreachable) {
                throw new Guidance("We couldn\u2019t reach the store server securely. Check that it is running, then try again.");
            }
            try {
                // Trailing content after the first JSON value fails the parse; an oversized reply
                // skips parsing and leaves parsed null.
                JsonNode parsed = reply.length > MAX_BYTES ? null : Json.MAPPER.reader()
                        .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(reply);
                if (response.statusCode() != 200) {
                    String message = parsed == null ? "" : parsed.path("message").asText();
                    // The server's message is shown only when it is non-blank and at most 1000
                    // characters. For example, a 409 whose message is 1500 characters long becomes
                    // "The store server refused this request (HTTP 409).".
                    throw new Guidance(response.statusCode(), UiText.literal(message.isBlank() || message.length() > 1000
                            ? "The store server refused this request (HTTP " + response.statusCode() + ")." : message));
                }
                // A 200 reply still fails when status is not "success" or data is missing or not
                // an object.
                if (parsed == null || !"success".equals(parsed.path("status").asText()) || !parsed.path("data").isObject()) {
                    throw new Guidance("The store server\u2019s reply could not be read.");
                }
                return parsed.path("data");
            } catch (Guidance guidance) {
                // Guidance is itself an IOException, so it is rethrown here before the next catch
                // would replace its message and status.
                throw guidance;
            } catch (IOException unreadable) {
                // Parse errors keep the response status, including on non-200 replies whose body
                // is not valid JSON.
                throw new Guidance(response.statusCode(), UiText.literal("The store server\u2019s reply could not be read."));
            } finally {
                // The raw reply bytes are zeroed after parsing on every path.
                Arrays.fill(reply, (byte) 0);
            }
        } finally {
            // The serialized request body, which for pair contains the setup code, is zeroed on
            // every outcome.
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }
}
