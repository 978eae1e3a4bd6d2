/*
 * Checks how SavedConnectionStartup picks the connection when the app starts. On the first start
 * it reports initial setup, and seeding a completed cloud setup saves a cloud profile that the
 * next start opens as it is. For a saved local store server, startup starts that service through a
 * callback before probing it with ServerConnectionTester. It opens only while the server answers
 * with its saved identity and fails once the server is gone.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.SignupFlowScreen;
import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.ConnectionProfileRepository;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.probe.ConnectionProbeException;
import com.alnomex.desktop.connection.probe.ServerConnectionTester;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.server.HttpsHostFixture;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedConnectionStartupTest {
    @TempDir Path directory;

    /**
     * Each call makes a new repository on the same database file, so every open reads saved state
     * the way a fresh start would.
     */
    private ConnectionProfileRepository repository() {
        return new ConnectionProfileRepository(directory.resolve("connection/connection.db"), Clock.systemUTC());
    }

    @Test
    void firstCloudStoreIsSavedAndOpensAgainOnTheNextStart() throws Exception {
        // The probe here returns null for every target.
        SavedConnectionStartup.Connection first = new SavedConnectionStartup(repository(), (target, revision) -> null).open();
        assertTrue(first.initialSetup());
        // Seeding the completed cloud signup is what saves the profile that the next start reads.
        first.seedCompletedCloudSetup(new SignupFlowScreen.Completion("owner@example.test", OperatingModel.CLOUD, "42"));

        ConnectionProfile saved = new SavedConnectionStartup(repository(), (target, revision) -> null).open().profile();
        assertEquals(ConnectionTarget.cloud(), saved.target());
        assertEquals(ConnectionDeployment.CLOUD, saved.deployment());
        assertEquals(first.profile(), saved);
    }

    @Test
    void savedStoreServerOpensOnlyWhileItAnswersAsThatServer() throws Exception {
        UUID serverId = UUID.randomUUID();
        List<ConnectionTarget> started = new ArrayList<>();
        try (HttpsHostFixture server = HttpsHostFixture.info(serverId, directory)) {
            // The target records the fixture's origin, the server id it answers with, store 42 and
            // the fixture's pin.
            ConnectionTarget target = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, server.origin, serverId,
                    42L, server.pin, "This computer's AlnoMex server");
            repository().initialize(UUID.randomUUID(), UUID.randomUUID(), target, ConnectionDeployment.STANDALONE);
            // started::add records every target the startup starts, which makes the call order
            // testable.
            SavedConnectionStartup startup = new SavedConnectionStartup(repository(), new ServerConnectionTester()::test,
                    null, started::add, () -> UiText.literal(""));
            assertEquals(target, startup.open().profile().target());
            // The service on this computer is started before it is asked.
            assertEquals(List.of(target), started);
            // Closing the fixture makes the next open throw ConnectionProbeException instead of
            // returning the saved profile.
            server.close();
            assertThrows(ConnectionProbeException.class, startup::open);
        }
    }
}
