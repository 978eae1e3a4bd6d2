/*
 * Tests how KnownLocalHost locates the server installed under a fixed folder and asks it about
 * itself. The state moves from ABSENT with no folder to INCOMPLETE when only the setup intent
 * exists. Once the published connection file points at a running host, the state becomes
 * SETUP_REQUIRED or WRONG_STORE, depending on the store asked for. After the host stops, the state
 * is UNAVAILABLE, although the target is still read from the file. A second test shows that
 * ServerConnectionTester rejects a host whose server id differs from the confirmed one.
 */
package com.alnomex.desktop.connection.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.server.HttpsHostFixture;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnownLocalHostTest {
    @TempDir Path directory;

    @Test
    void installedServerIsReadFromItsPublishedConnectionAndAskedItself() throws Exception {
        UUID serverId = UUID.randomUUID();
        Path root = directory.resolve("LocalServer");
        KnownLocalHost host = KnownLocalHost.fixedInstallation(root);
        // Nothing exists under the root yet, so the inspection reports ABSENT.
        assertEquals(KnownLocalHost.State.ABSENT, host.inspectInstalled(0).state());
        Files.createDirectories(root.resolve("public"));
        Files.writeString(root.resolve("setup-intent.json"), "{}");
        // A public folder and a setup intent without a published connection file count as
        // INCOMPLETE.
        assertEquals(KnownLocalHost.State.INCOMPLETE, host.inspectInstalled(0).state());

        try (HttpsHostFixture server = HttpsHostFixture.info(serverId, directory)) {
            // The published connection names the running host's origin, server id, store 42 and
            // certificate pin, which are the fields the inspection turns into a target.
            Files.writeString(root.resolve("public/connection.json"), "{\"apiBaseUrl\":\"" + server.origin
                    + "\",\"serverId\":\"" + serverId + "\",\"storeId\":42,\"certificateSha256\":\"" + server.pin
                    + "\",\"localOwnerId\":5,\"trialExpiresAt\":1900000000000}");
            // Asking for store 42 with profile revision 3 contacts the host, and the observation
            // keeps that revision and the same target.
            KnownLocalHost.Inspection found = host.inspect(42, 3);
            // A host without its store answers but is not ready for business.
            assertEquals(KnownLocalHost.State.SETUP_REQUIRED, found.state());
            assertFalse(found.ready());
            assertEquals(server.origin, found.target().apiBase());
            assertEquals(serverId, found.observation().descriptor().serverId());
            assertEquals(3, found.observation().profileRevision());
            assertEquals(found.target(), found.observation().target());
            // Asking for store 43 while the file publishes 42 gives WRONG_STORE.
            assertEquals(KnownLocalHost.State.WRONG_STORE, host.inspect(43, 3).state());
        }
        // The host has closed, so the file still yields a target for store 42, but there is no
        // observation.
        KnownLocalHost.Inspection stopped = host.inspectInstalled(3);
        assertEquals(KnownLocalHost.State.UNAVAILABLE, stopped.state());
        assertEquals(42L, stopped.target().storeId());
        assertNull(stopped.observation());
    }

    @Test
    void testerRefusesAnotherServerAtTheConfirmedAddress() throws Exception {
        try (HttpsHostFixture server = HttpsHostFixture.info(UUID.randomUUID(), directory)) {
            // The address and pin match the running host, but the server id is a fresh random one,
            // so the host's reported id cannot match.
            ConnectionTarget confirmed = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL,
                    URI.create(server.origin.toString()), UUID.randomUUID(), 42L, server.pin, "Store server");
            assertEquals("The server at this address is not the confirmed server.", assertThrows(
                    ConnectionProbeException.class, () -> new ServerConnectionTester().test(confirmed, 1)).getMessage());
        }
    }
}
