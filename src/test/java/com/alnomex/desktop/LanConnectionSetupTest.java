/*
 * Checks that a setup code offered by the LAN host carries everything another workstation needs to
 * join that server. An HTTPS host fixture acts as the server's control side and returns a fixed
 * offer. A LocalServer folder with public/connection.json points the workstation at that fixture.
 * The operations inspect the host, ask it for an offer and encode it, and decode turns the code
 * back into the target, the offer id and the pairing code.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.control.AdminSessionFixture;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.server.HttpsHostFixture;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanConnectionSetupTest {
    /**
     * JUnit injects a fresh folder per test; it holds the fixture's files, the LocalServer folder
     * and the local data.
     */
    @TempDir Path directory;

    @Test
    void setupCodeShownOnTheHostNamesThatServerForOtherWorkstations() throws Exception {
        UUID serverId = UUID.randomUUID();
        UUID offerId = UUID.randomUUID();
        // The address, port, offer id and pairing code set here are what the decoded join must
        // reproduce. The expiry is 30 minutes ahead.
        ObjectNode offer = Json.MAPPER.createObjectNode().put("address", "192.168.1.20").put("port", 17849)
                .put("offer_id", offerId.toString()).put("pairing_code", "Kq3v9ZbT1xWm7Hd2")
                .put("expires_at", Instant.now().plus(Duration.ofMinutes(30)).toEpochMilli());
        try (HttpsHostFixture server = HttpsHostFixture.hostControl(serverId, directory,
                Json.MAPPER.createObjectNode(), offer.put("certificate_sha256", "ab".repeat(32)))) {
            // Both KnownLocalHost.fixedInstallation and the platform fixture are given this folder
            // as the installation root.
            Path root = directory.resolve("LocalServer");
            Files.createDirectories(root.resolve("public"));
            // connection.json names the fixture's origin, the server id, store 42 and the
            // fixture's certificate pin, so the operations reach this fixture.
            Files.writeString(root.resolve("public/connection.json"), "{\"apiBaseUrl\":\"" + server.origin
                    + "\",\"serverId\":\"" + serverId + "\",\"storeId\":42,\"certificateSha256\":\"" + server.pin + "\"}");
            LanConnectionSetup.Operations lan = LanConnectionSetup.production(new LocalStore(directory.resolve("data")),
                    WorkstationPlatform.fixture(WorkstationPlatform.Kind.OTHER, "test", new Unprepared(),
                            KnownLocalHost.fixedInstallation(root), target -> { }, new WorkstationPlatform.NetworkAccess() {
                                // Installation checks and port allowing do nothing here, so no
                                // firewall change is attempted.
                                @Override public void verifyInstallation() { }
                                @Override public void allow(String port) { }
                            }, true, root));
            // An admin token that stays valid for five more minutes.
            NetworkAdminSession admin = AdminSessionFixture.session(
                    HttpsHostFixture.adminToken("admin@example.test"), Instant.now().plus(Duration.ofMinutes(5)));

            // The result of inspect is passed straight to offer; the returned string is the setup
            // code.
            String code = lan.offer(admin, lan.inspect(admin, 0), 0);
            // Join is AutoCloseable and is closed once the checks are done.
            try (LanConnectionSetup.Join join = LanConnectionSetup.decode(code)) {
                // The target uses the address and port from the offer, not the fixture's origin,
                // together with the server id and store 42 from connection.json.
                assertEquals(new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, URI.create("https://192.168.1.20:17849"),
                        serverId, 42L, "ab".repeat(32), "Store LAN server"), join.target());
                assertEquals(offerId, join.offer());
                assertArrayEquals("Kq3v9ZbT1xWm7Hd2".toCharArray(), join.code());
            }
            // A code is refused once it is altered.
            assertThrows(LanHostControlClient.Guidance.class, () -> LanConnectionSetup.decode(code + "x"));
        }
    }

    /**
     * Both preparation methods throw UnsupportedOperationException, so the test fails if setup
     * tries to prepare a host.
     */
    private static final class Unprepared implements WorkstationPlatform.InstalledHostPreparation {
        @Override
        public Ready prepare(OnboardingGateway.Account account, OnboardingGateway.StoreCommit store,
                OnboardingGateway.AccessCommit access, Owner owner, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionTarget prepareInstalled(String account, long runtimeVersion, UUID provisioning, char[] passphrase) {
            throw new UnsupportedOperationException();
        }
    }
}
