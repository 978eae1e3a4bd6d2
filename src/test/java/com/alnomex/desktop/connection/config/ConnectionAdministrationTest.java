/*
 * Drives ConnectionAdministration end to end against a local HTTPS host. A target is first tested
 * into a candidate. Applying that candidate with an expired staff session is refused before
 * anything is stored, while a current session saves the profile and calls the injected callback to
 * switch the store's operating model. A second test and apply, back to the cloud target, checks
 * that the stored revision advances and that the callback is called again in order.
 */
package com.alnomex.desktop.connection.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.connection.control.AdminSessionFixture;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.connection.probe.ServerDescriptor;
import com.alnomex.server.HttpsHostFixture;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionAdministrationTest {
    @TempDir Path directory;

    @Test
    void testedStoreServerIsSavedAsThisWorkstationsConnection() throws Exception {
        UUID serverId = UUID.randomUUID();
        List<String> modes = new ArrayList<>();
        ConnectionProfileRepository repository =
                new ConnectionProfileRepository(directory.resolve("connection.db"), Clock.systemUTC());
        ConnectionAdministration administration = new ConnectionAdministration(repository, Clock.systemUTC(),
                (admin, store, model) -> modes.add(store + " " + model));
        NetworkAdminSession admin = AdminSessionFixture.session(
                HttpsHostFixture.adminToken("admin@example.test"), Instant.now().plus(Duration.ofMinutes(5)));
        try (HttpsHostFixture server = HttpsHostFixture.info(serverId, directory)) {
            ConnectionTarget target = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, server.origin, serverId,
                    42L, server.pin, "Store LAN server");
            // Testing against profile revision 0 gives a candidate whose observation carries the
            // host's descriptor. This host reports that setup is still required, and the candidate
            // can still be applied below.
            ConnectionAdministration.Candidate candidate = administration.test(target, 0);
            assertEquals(ServerDescriptor.Readiness.SETUP_REQUIRED,
                    candidate.observation().orElseThrow().descriptor().readiness());
            NetworkAdminSession expired = AdminSessionFixture.session(
                    HttpsHostFixture.adminToken("admin@example.test"), Instant.now().minusSeconds(1));
            // The session expired one second ago, so apply throws Guidance, and the repository
            // stays empty.
            assertThrows(ConnectionAdministration.Guidance.class, () -> administration.apply(expired, candidate, () -> { }));
            assertTrue(repository.read().isEmpty());
            administration.apply(admin, candidate, () -> { });

            // A second repository opened on the same file shows that the profile was written to
            // disk and not only kept in memory.
            ConnectionProfile saved = new ConnectionProfileRepository(directory.resolve("connection.db"),
                    Clock.systemUTC()).read().orElseThrow();
            assertEquals(target, saved.target());
            // Saving into an empty repository gives revision 1, which is the revision the next
            // test call is made against.
            assertEquals(1, saved.revision());
            assertEquals(ConnectionDeployment.LAN, saved.deployment());
            assertEquals(candidate.initialTerminalId(), saved.terminalId());
            // The store server's own store is switched to Standalone before the profile is saved.
            assertEquals(List.of("42 " + OperatingModel.STANDALONE), modes);

            // The cloud target is tested against revision 1, the saved profile's revision.
            // Applying it raises the stored revision to 2 and adds a CLOUD switch for the same
            // store after the earlier Standalone one.
            ConnectionAdministration.Candidate back = administration.test(ConnectionTarget.cloud(), 1);
            administration.apply(admin, back, () -> { });
            assertEquals(List.of("42 " + OperatingModel.STANDALONE, "42 " + OperatingModel.CLOUD), modes);
            assertEquals(2, repository.read().orElseThrow().revision());
        }
    }
}
