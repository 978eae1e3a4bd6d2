/*
 * Exercises LanHostControlClient against local HTTPS hosts. The first test pairs a terminal using
 * a one-time offer. A wrong pairing secret is refused with 403, and the correct one returns a
 * credential. Without that credential a store request gets 401, and with TerminalHttpClient it
 * passes the terminal check. The second test shows that host status calls need an open staff
 * session whose token the host accepts. A closed session fails locally, and a token whose header
 * claims no signature algorithm is refused by the host with 403 and sign-in guidance.
 */
package com.alnomex.desktop.connection.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.transport.ConnectionHttpClients;
import com.alnomex.desktop.connection.transport.TerminalHttpClient;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.server.HttpsHostFixture;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanHostControlClientTest {
    @TempDir Path directory;
    private final LanHostControlClient client = new LanHostControlClient();

    @Test
    void pairedWorkstationSendsItsCredentialWithEveryStoreRequest() throws Exception {
        UUID serverId = UUID.randomUUID();
        UUID terminal = UUID.randomUUID();
        // This host serves store 42, matching the store id in the target below.
        try (HttpsHostFixture server = HttpsHostFixture.lan(serverId, 42, directory)) {
            ConnectionTarget target = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, server.origin, serverId,
                    42L, server.pin, "Store LAN server");
            // The offer holds this pairing secret, and pair must present the same characters to
            // obtain a credential.
            UUID offer = server.offer("Kq9l6YsM2iOv8Jr9".toCharArray());
            // This secret differs from the offered one only in its last character. The host
            // refuses it, and Guidance exposes the HTTP status.
            LanHostControlClient.Guidance refused = assertThrows(LanHostControlClient.Guidance.class,
                    () -> client.pair(target, 1, terminal, offer, "Kq3v9ZbT1xWm7Hd0".toCharArray()));
            assertEquals(403, refused.status());

            // The correct secret returns the terminal credential as a char array, which
            // TerminalHttpClient sends with each request.
            char[] credential = client.pair(target, 1, terminal, offer, "Kq9l6YsM2iOv8Jr9".toCharArray());
            // The client is bound to the target's certificate pin, so TLS to the fixture's own
            // certificate succeeds without a public certificate chain.
            HttpClient pinned = ConnectionHttpClients.forTarget(target);
            HttpRequest stores = HttpRequest.newBuilder(server.origin.resolve("/marketplace/v1/user/start")).GET().build();
            // A request sent without the terminal id and credential is rejected at the terminal
            // check with 401.
            assertEquals(401, pinned.send(stores, HttpResponse.BodyHandlers.discarding()).statusCode());
            // Admitted past the terminal check; this host has no store open behind it.
            assertEquals(503, new TerminalHttpClient(pinned, target, terminal, credential)
                    .send(stores, HttpResponse.BodyHandlers.discarding()).statusCode());
        }
    }

    @Test
    void hostControlsNeedAnActiveStaffSessionTheHostAccepts() throws Exception {
        UUID serverId = UUID.randomUUID();
        // The host-control fixture reports configured as true in its status body.
        try (HttpsHostFixture server = HttpsHostFixture.hostControl(serverId, directory,
                Json.MAPPER.createObjectNode().put("configured", true), Json.MAPPER.createObjectNode())) {
            ConnectionTarget target = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, server.origin, serverId,
                    42L, server.pin, "This computer's AlnoMex server");
            NetworkAdminSession admin = AdminSessionFixture.session(
                    HttpsHostFixture.adminToken("admin@example.test"), Instant.now().plus(Duration.ofMinutes(5)));
            // A current session's token reaches the host, and the status JSON is returned as a
            // node.
            assertTrue(client.status(target, 1, admin).path("configured").asBoolean());
            admin.close();
            // After close the same session object is rejected with AdminAccessException, a
            // different type from the Guidance that the host's 403 produces below.
            assertThrows(AdminAccessException.class, () -> client.status(target, 1, admin));

            // The same token, but claiming no signature algorithm, is refused by the host.
            String token = HttpsHostFixture.adminToken("admin@example.test");
            // The first segment of the token is replaced by a base64url header with no padding
            // that names no algorithm. The substring from the first dot keeps the original payload
            // and signature, so only the header changes.
            NetworkAdminSession unverified = AdminSessionFixture.session(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
                    + token.substring(token.indexOf('.')), Instant.now().plus(Duration.ofMinutes(5)));
            LanHostControlClient.Guidance refused = assertThrows(LanHostControlClient.Guidance.class,
                    () -> client.status(target, 1, unverified));
            // The host answers 403, and Guidance carries both that status and the sign-in message.
            assertEquals(403, refused.status());
            assertEquals("Fresh AlnoMex App Admin sign-in is required for host network setup.", refused.getMessage());
        }
    }
}
