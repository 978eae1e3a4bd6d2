/*
 * Handles host LAN control requests under the control path, taking them only from loopback clients
 * and returning null for any other path. Each request passes a fixed sequence of checks: exact
 * route, no query or fragment, GET for the status route and POST for the others, a single Bearer
 * header checked by the proof, then body rules for that route. The validated values go to the
 * matching Operations call, and its result is wrapped in a success envelope. A failed check throws
 * ApiFailure with a status code and message.
 */
package com.alnomex.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Exact, authenticated host LAN controls, reachable only from the loopback interface. */
final class HostLanControl implements LoopbackApiServer.TransportAccess {
    /**
     * Exact status route for GET. Each action route is this path plus a suffix and uses POST.
     */
    static final String PATH = "/marketplace/v1/server/control/lan";

    /**
     * An implementation that does not override maintain, decide or rename answers those routes
     * with 409 and its message.
     */
    interface Operations {
        ObjectNode status() throws Exception;
        ObjectNode enable(String address) throws Exception;
        default ObjectNode maintain(String address, long revision) throws Exception {
            throw new ApiFailure(409, "Server maintenance is unavailable.");
        }
        ObjectNode offer() throws Exception;
        ObjectNode revoke(UUID terminalId) throws Exception;
        default ObjectNode decide(UUID requestId, boolean approve, String workstationName) throws Exception {
            throw new ApiFailure(409, "Connection approvals are unavailable.");
        }
        default ObjectNode rename(UUID terminalId, String workstationName) throws Exception {
            throw new ApiFailure(409, "Workstation names are unavailable.");
        }
    }

    private final FixedCloudAdminProof proof;
    private final Operations operations;
    /**
     * Duplicate keys such as {"address":"a","address":"b"} and trailing content such as {}{} both
     * raise JsonProcessingException, which body() turns into 400.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    HostLanControl(FixedCloudAdminProof proof, Operations operations) {
        this.proof = proof;
        this.operations = operations;
    }

    @Override public OperationalApi.Reply intercept(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        // The prefix test comes before the loopback test. A non-loopback client gets 404 only for
        // paths under the control prefix; other paths return null unchecked.
        if (!path.startsWith("/marketplace/v1/server/control")) return null;
        if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            throw new ApiFailure(404, "Host control is available only on the host computer.");
        }
        // Routes match exactly, so a trailing slash or a different case gets 404.
        if (!path.equals(PATH) && !path.equals(PATH + "/enable") && !path.equals(PATH + "/maintain")
                && !path.equals(PATH + "/pairing-offer") && !path.equals(PATH + "/revoke")
                && !path.equals(PATH + "/approve") && !path.equals(PATH + "/deny")
                && !path.equals(PATH + "/rename")) {
            throw new ApiFailure(404, "This host action is not available.");
        }
        if (exchange.getRequestURI().getRawQuery() != null || exchange.getRequestURI().getRawFragment() != null) {
            throw new ApiFailure(400, "Host setup accepts no query or fragment.");
        }
        boolean read = path.equals(PATH);
        // For example, GET on /enable or POST on the bare status path gives 405.
        if (!(read ? "GET" : "POST").equals(exchange.getRequestMethod())) {
            throw new ApiFailure(405, "Use the specified host setup method.");
        }
        List<String> headers = exchange.getRequestHeaders().get("Authorization");
        // Exactly one Authorization header is allowed, with a case-sensitive "Bearer " prefix. The
        // cap of 16391 characters is the 7-character prefix plus 16384 characters of token.
        if (headers == null || headers.size() != 1 || !headers.get(0).startsWith("Bearer ")
                || headers.get(0).length() > 16391) {
            throw new ApiFailure(403, "Fresh App Admin sign-in is required.");
        }
        char[] proofChars = headers.get(0).substring(7).toCharArray();
        // The proof is checked before any body is read and before any operation runs.
        proof.verify(proofChars);
        ObjectNode data;
        if (read) {
            noBody(exchange);
            data = operations.status();
        } else if (path.endsWith("/pairing-offer")) {
            noBody(exchange);
            data = operations.offer();
        } else {
            ObjectNode body = body(exchange);
            if (path.endsWith("/enable")) {
                // The size check plus the textual check mean "address" must be the only key.
                if (body.size() != 1 || !body.path("address").isTextual()) {
                    throw new ApiFailure(400, "Select a LAN address on this host.");
                }
                data = operations.enable(body.path("address").asText());
            } else if (path.endsWith("/maintain")) {
                // revision must be an integral number that fits a long and is at least 0. For
                // example, 3.0 is not integral and 2^70 cannot convert, so both get 400.
                if (body.size() != 2 || !body.path("address").isTextual()
                        || !body.path("revision").isIntegralNumber() || !body.path("revision").canConvertToLong()
                        || body.path("revision").longValue() < 0) {
                    throw new ApiFailure(400, "Reopen the server page and select its network address.");
                }
                data = operations.maintain(body.path("address").asText(), body.path("revision").longValue());
            } else if (path.endsWith("/approve") || path.endsWith("/deny")) {
                boolean approve = path.endsWith("/approve");
                // approve needs exactly request_id and workstation_name, while deny needs only
                // request_id. Deny passes a null name to decide.
                if (!body.path("request_id").isTextual()
                        || body.size() != (approve ? 2 : 1)
                        || (approve && !body.path("workstation_name").isTextual())) {
                    throw new ApiFailure(400, "Select a connection request and review its workstation name.");
                }
                data = operations.decide(uuid(body.path("request_id").asText()), approve,
                        approve ? body.path("workstation_name").asText() : null);
            } else if (path.endsWith("/rename")) {
                if (body.size() != 2 || !body.path("terminal_id").isTextual()
                        || !body.path("workstation_name").isTextual()) {
                    throw new ApiFailure(400, "Select a workstation and enter its name.");
                }
                data = operations.rename(uuid(body.path("terminal_id").asText()),
                        body.path("workstation_name").asText());
            } else {
                // Only /revoke reaches this branch. Its id is parsed with UUID.fromString
                // directly, without the round-trip comparison in uuid().
                if (body.size() != 1 || !body.path("terminal_id").isTextual()) {
                    throw new ApiFailure(400, "Select a registered workstation.");
                }
                UUID terminal;
                try {
                    terminal = UUID.fromString(body.path("terminal_id").asText());
                } catch (IllegalArgumentException invalid) {
                    throw new ApiFailure(400, "Select a valid workstation.");
                }
                data = operations.revoke(terminal);
            }
        }
        // The reply body is {"status":"success","code":200,"data":…} with the operation's result
        // under data.
        return new OperationalApi.Reply(200, (ObjectNode) jsonMapper.createObjectNode()
                .put("status", "success").put("code", 200).set("data", data), false);
    }

    /**
     * The input must be in canonical lowercase form. For example, "1-1-1-1-1" parses but prints as
     * "00000001-0001-0001-0001-000000000001", so it is rejected. Uppercase hex is also rejected
     * because toString prints lowercase.
     */
    private static UUID uuid(String value) throws ApiFailure {
        try {
            UUID id = UUID.fromString(value);
            if (!id.toString().equals(value)) throw new IllegalArgumentException();
            return id;
        } catch (IllegalArgumentException invalid) {
            throw new ApiFailure(400, "Select a valid connection identity.");
        }
    }

    /**
     * Does nothing; every check for these routes happens in intercept.
     */
    @Override public void require(HttpExchange exchange) {}

    private ObjectNode body(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // Only the media type before the first semicolon is compared, so "application/json;
        // charset=utf-8" is accepted.
        if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
            throw new ApiFailure(415, "Use a JSON host setup request.");
        }
        // Reading at most 4097 bytes detects an oversized body without reading all of it. A body
        // of exactly 4096 bytes still passes.
        byte[] bytes = exchange.getRequestBody().readNBytes(4097);
        try {
            if (bytes.length > 4096) throw new ApiFailure(413, "The host setup request is too large.");
            JsonNode node = jsonMapper.readTree(bytes);
            if (!(node instanceof ObjectNode object)) throw new ApiFailure(400, "Review the host setup request.");
            return object;
        } catch (JsonProcessingException invalid) {
            throw new ApiFailure(400, "The host setup JSON is invalid.");
        } finally {
            // Zeroing in finally clears the buffer on every exit, including the 413 and
            // parse-error paths.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static void noBody(HttpExchange exchange) throws ApiFailure {
        List<String> length = exchange.getRequestHeaders().get("Content-Length");
        // The request passes when there is no Transfer-Encoding header and Content-Length is
        // absent or a single "0". "00" or two Content-Length headers are rejected.
        if (!exchange.getRequestHeaders().containsKey("Transfer-Encoding")
                && (length == null || length.size() == 1 && "0".equals(length.get(0)))) return;
        throw new ApiFailure(400, "This host action accepts no body.");
    }
}
