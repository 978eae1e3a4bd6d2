/*
 * Sends one GET to a target's info route through the client that ConnectionHttpClients builds for
 * that target, then turns a success envelope into a ServerDescriptor wrapped in a
 * ServerObservation. Every failure becomes a ConnectionProbeException, which is an IOException: a
 * client that cannot be built, a transport error, a non-200 status, an oversized or malformed
 * body, unknown names or a server mismatch. KnownLocalHost reports any of these as UNAVAILABLE.
 */
package com.alnomex.desktop.connection.probe;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.transport.ConnectionHttpClients;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

/**
 * Asks a server for its info over the target's own transport, so a local server is reached only
 * through its pinned certificate, and checks that the answer comes from the same server.
 */
public final class ServerConnectionTester {
    static final String INFO_PATH = "/marketplace/v1/server/info";
    private static final int MAX_BYTES = 64 * 1024;

    public ServerObservation test(ConnectionTarget target, long profileRevision)
            throws IOException, InterruptedException {
        Objects.requireNonNull(target);
        HttpClient client;
        try {
            client = ConnectionHttpClients.forTarget(target);
        } catch (GeneralSecurityException unavailable) {
            throw new ConnectionProbeException("This server's secure connection could not be prepared.", unavailable);
        }
        HttpRequest request = HttpRequest.newBuilder(target.apiBase().resolve(INFO_PATH))
                .timeout(Duration.ofSeconds(10)).header("Accept", "application/json").GET().build();
        JsonNode info;
        int status;
        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            status = response.statusCode();
            byte[] body;
            try (InputStream stream = response.body()) {
                // Reading one byte past the limit shows whether the body is too large. If 65,537
                // bytes come back, info stays null and the answer is refused.
                body = stream.readNBytes(MAX_BYTES + 1);
            }
            // Trailing tokens after the first JSON value make readTree throw. Jackson's parse
            // errors are IOExceptions, so a malformed body gets the "couldn't reach" message
            // rather than the identity one.
            info = status == 200 && body.length <= MAX_BYTES ? Json.MAPPER.reader()
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(body) : null;
        } catch (IOException unreachable) {
            throw new ConnectionProbeException("We couldn't reach this server securely. Check its address and that it is running.", unreachable);
        }
        // path never returns null. A missing "data" is a MissingNode, which fails the isObject
        // check. A null data means the status was not 200 or the body was too large.
        JsonNode data = info == null ? null : info.path("data");
        if (data == null || !"success".equals(info.path("status").asText()) || !data.isObject()) {
            throw new ConnectionProbeException("This server did not confirm its identity (HTTP " + status + ").");
        }
        ServerDescriptor descriptor;
        try {
            // valueOf and UUID.fromString throw IllegalArgumentException on unknown or empty text,
            // for example a missing server_kind read as "". A server_id that is not a string
            // becomes null, which only a cloud target accepts.
            descriptor = new ServerDescriptor(
                    ConnectionTarget.ServerKind.valueOf(data.path("server_kind").asText()),
                    data.path("server_id").isTextual() ? UUID.fromString(data.path("server_id").asText()) : null,
                    ServerDescriptor.Readiness.valueOf(data.path("readiness").asText()));
        } catch (IllegalArgumentException unreadable) {
            throw new ConnectionProbeException("This server's description could not be read.", unreadable);
        }
        // A local target names one server; any other server at that address is refused.
        if (descriptor.kind() != target.kind()
                || target.kind() == ConnectionTarget.ServerKind.LOCAL && !target.serverId().equals(descriptor.serverId())) {
            throw new ConnectionProbeException("The server at this address is not the confirmed server.");
        }
        // The revision is passed through unchecked, so callers can tell which profile this answer
        // was made for.
        return new ServerObservation(target, profileRevision, descriptor);
    }
}
