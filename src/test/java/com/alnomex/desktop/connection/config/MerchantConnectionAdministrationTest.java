/*
 * Checks that a merchant can move a workstation from the cloud to the server installed on this
 * computer. The repository starts with a cloud profile, and the store API, authorization and
 * destination access are replaced with in-memory versions. A prepare call whose real tester finds
 * the host unready fails with guidance. A tester that reports READY lets prepare and select save
 * the local target as a Standalone deployment and select STANDALONE on the store. The test then
 * checks that no merchant switch is left pending.
 */
package com.alnomex.desktop.connection.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.connection.probe.ServerConnectionTester;
import com.alnomex.desktop.connection.probe.ServerDescriptor;
import com.alnomex.desktop.connection.probe.ServerObservation;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.server.HttpsHostFixture;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MerchantConnectionAdministrationTest {
    @TempDir Path directory;

    @Test
    void merchantMovesACloudWorkstationToThisComputersReadyServer() throws Exception {
        UUID serverId = UUID.randomUUID();
        ConnectionProfileRepository repository =
                new ConnectionProfileRepository(directory.resolve("connection.db"), Clock.systemUTC());
        // Two random ids and the cloud target give the workstation an existing cloud profile to
        // move away from.
        repository.initialize(UUID.randomUUID(), UUID.randomUUID(), ConnectionTarget.cloud());
        List<OperatingModel> selected = new ArrayList<>();
        // The store API records each selected model, and every read reflects the latest selection,
        // so the test can see exactly which model the administration chose.
        StoreOperatingModelApi cloud = new StoreOperatingModelApi() {
            @Override public StoreProfile select(String storeId, OperatingModel model, String token) {
                selected.add(model);
                return read(storeId, token);
            }

            @Override public StoreProfile read(String storeId, String token) {
                // With nothing selected yet the store reads as CLOUD with standalone setup
                // NOT_REQUIRED. After STANDALONE is selected it reads as STANDALONE with setup
                // COMPLETE.
                OperatingModel model = selected.isEmpty() ? OperatingModel.CLOUD : selected.get(selected.size() - 1);
                return new StoreProfile(storeId, "Corner shop", "EUR", "", "retail", "", "", "FR", model,
                        model == OperatingModel.CLOUD ? StandaloneSetupStatus.NOT_REQUIRED : StandaloneSetupStatus.COMPLETE);
            }
        };
        // Every refresh grants an admin role for the requested store with a fixed token, and
        // requireCurrent accepts any grant, so authorization never blocks the switch here.
        MerchantConnectionAdministration.Authorization owner = new MerchantConnectionAdministration.Authorization() {
            @Override public MerchantConnectionAdministration.Grant refresh(long storeId) {
                return new MerchantConnectionAdministration.Grant(new AccessSnapshot("9", Long.toString(storeId),
                        List.of("admin"), Set.of(), Set.of(), false), "cloud-token");
            }

            @Override public void requireCurrent(MerchantConnectionAdministration.Grant grant) { }
        };
        // The destination check accepts every target, store and actor.
        MerchantConnectionAdministration.DestinationAccess destination = (target, storeId, actorId) -> { };
        try (HttpsHostFixture server = HttpsHostFixture.info(serverId, directory)) {
            ConnectionTarget installed = new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, server.origin, serverId,
                    42L, server.pin, "This computer's AlnoMex server");
            // The installed server answers, but without its store it is not ready for the switch.
            MerchantConnectionAdministration unready = new MerchantConnectionAdministration(repository, cloud,
                    Clock.systemUTC(), new ServerConnectionTester()::test);
            // The real tester observes the host's SETUP_REQUIRED state, so prepare throws this
            // guidance. The selected list later holds only STANDALONE, which shows that this
            // refused prepare never selected a model.
            assertEquals("The installed server is not ready for this store. Keep the current connection and finish the server setup.", assertThrows(
                    MerchantConnectionAdministration.Guidance.class,
                    () -> unready.prepare(42, installed, owner, destination)).getMessage());

            // This tester returns a READY descriptor carrying the host's own server id and echoes
            // the target and revision it was given, so prepare accepts the installed server.
            MerchantConnectionAdministration administration = new MerchantConnectionAdministration(repository, cloud,
                    Clock.systemUTC(), (target, revision) -> new ServerObservation(target, revision,
                            new ServerDescriptor(ConnectionTarget.ServerKind.LOCAL, serverId, ServerDescriptor.Readiness.READY)));
            MerchantConnectionAdministration.Candidate candidate = administration.prepare(42, installed, owner, destination);
            // The no-op runnable is the fourth argument to select. The effects checked below are
            // the saved target, the deployment and the single model selection.
            administration.select(candidate, owner, destination, () -> { });

            ConnectionProfile saved = repository.read().orElseThrow();
            assertEquals(installed, saved.target());
            assertEquals(ConnectionDeployment.STANDALONE, saved.deployment());
            // Revision 2 follows the initialized cloud profile plus the one completed switch.
            assertEquals(2, saved.revision());
            assertEquals(List.of(OperatingModel.STANDALONE), selected);
            // After a completed select, the repository reports no merchant switch still pending.
            assertTrue(repository.pendingMerchantSwitch().isEmpty());
        }
    }
}
