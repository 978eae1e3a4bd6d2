/*
 * Checks that a complete standalone store, the expected local target on this computer, the
 * workspace owner and a freshly signed-in cloud account all agree before re-preparing the
 * installation for cloud backup, and then checks the repaired target. The two using methods adapt
 * AlnoMexApi and SessionAccess to the narrow interfaces that reconnect consumes. reconnect runs
 * its checks in a fixed order: local store state, target and operation, workspace ownership, cloud
 * login and account, cloud store, then preparation and its result. Any failed check throws the
 * same 403 ApiException, and both password arrays are zeroed in every case.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.UUID;

final class BackupCloudReconnect {
    private BackupCloudReconnect() {
    }

    /**
     * Forwards both calls unchanged to the given API.
     */
    static CloudApi using(AlnoMexApi api) {
        return new CloudApi() {
            @Override
            public AlnoMexApi.Session loginSession(
                    String email,
                    char[] password,
                    Dimension screen
            ) throws Exception {
                return api.loginSession(
                        email,
                        password,
                        screen
                );
            }

            @Override
            public CloudStore storeForUser(
                    String storeId,
                    String token
            ) throws Exception {
                return api.storeForUser(
                        storeId,
                        token
                );
            }
        };
    }

    /**
     * The store owner comes from "cloud_owner_id" in the selected store's context, and the
     * management right comes from the selection's storeMode flag.
     */
    static WorkspaceOwner using(SessionAccess session) {
        return new WorkspaceOwner() {
            @Override
            public String cloudActorId(
                    String storeId
            ) throws Exception {
                return session.cloudActorId(
                        storeId
                );
            }

            @Override
            public String storeOwnerId(
                    String storeId
            ) throws Exception {
                var selection =
                        session.selection(
                                storeId
                        );

                return Json.text(
                        selection.store().context(),
                        "cloud_owner_id"
                );
            }

            @Override
            public boolean canManageStore(
                    String storeId
            ) throws Exception {
                return session.selection(
                        storeId
                ).access().storeMode();
            }
        };
    }

    static ConnectionTarget reconnect(
            CloudApi cloud,
            WorkspaceOwner workspace,
            StoreProfile store,
            ConnectionTarget expectedTarget,
            UUID operation,
            WorkstationPlatform.InstalledHostPreparation preparation,
            String email,
            char[] cloudPassword,
            char[] localPassword,
            Dimension screen
    ) throws Exception {
        try {
            // A null store, a store that is not standalone, or a standalone store whose setup is
            // incomplete is rejected before any other lookup.
            if (
                    store == null
                            || store.operatingModel()
                            != OperatingModel.STANDALONE
                            || store.standaloneSetupStatus()
                            != StandaloneSetupStatus.COMPLETE
            ) {
                throw denied();
            }

            // The target must be local and on this computer, and its store id written as a decimal
            // must equal store.id(); for example, 42 must match "42". The operation must be
            // present and not the nil UUID, and the preparation must be present and available.
            if (
                    expectedTarget == null
                            || expectedTarget.kind()
                            != ConnectionTarget.ServerKind.LOCAL
                            || !expectedTarget.ownComputer()
                            || !Long.toString(
                                    expectedTarget.storeId()
                            ).equals(
                                    store.id()
                            )
                            || operation == null
                            || operation.equals(
                            new UUID(0, 0)
                    )
                            || preparation == null
                            || !preparation.available()
            ) {
                throw denied();
            }

            // This actor id is the identity every later check compares against.
            String ownerId =
                    workspace.cloudActorId(
                            store.id()
                    );

            if (
                    !workspace.canManageStore(
                            store.id()
                    )
                            || !ownerId.equals(
                            workspace.storeOwnerId(
                                    store.id()
                            )
                    )
            ) {
                throw denied();
            }

            // The cloud login happens only after every local check has passed, so a denied store
            // never sends credentials.
            AlnoMexApi.Session verified =
                    cloud.loginSession(
                            email,
                            cloudPassword,
                            screen
                    );

            JsonNode account =
                    verified.account();

            // A missing "email_verified" counts as false, and the account "id" must equal the
            // workspace actor id.
            if (
                    !account.path(
                                    "email_verified"
                            )
                            .asBoolean(
                                    false
                            )
                            || !ownerId.equals(
                            Json.text(
                                    account,
                                    "id"
                            )
                    )
            ) {
                throw denied();
            }

            // The store is fetched with the token from this login, and the cloud copy must match
            // the same owner and also be standalone with complete setup.
            CloudStore cloudStore =
                    cloud.storeForUser(
                            store.id(),
                            verified.token()
                    );

            if (
                    !ownerId.equals(
                            Json.text(
                                    cloudStore.context(),
                                    "owner_id"
                            )
                    )
                            || cloudStore.profile()
                            .operatingModel()
                            != OperatingModel.STANDALONE
                            || cloudStore.profile()
                            .standaloneSetupStatus()
                            != StandaloneSetupStatus.COMPLETE
            ) {
                throw denied();
            }

            // Parsing store.id() cannot fail here, because the earlier check already required it
            // to equal a Long's decimal form.
            ConnectionTarget repaired =
                    preparation.prepareInstalled(
                            verified.token(),
                            Long.parseLong(
                                    store.id()
                            ),
                            operation,
                            localPassword
                    );

            // The result is checked even after preparation has run: it must match the expected
            // installation, carry the same store id and be on this computer.
            if (
                    !WorkstationPlatform.matchesInstallation(
                            expectedTarget,
                            repaired
                    )
                            || repaired.storeId() == null
                            || repaired.storeId()
                            .longValue()
                            != Long.parseLong(
                                    store.id()
                            )
                            || !repaired.ownComputer()
            ) {
                throw denied();
            }

            return repaired;
        } finally {
            // The callers' password arrays are cleared whether reconnect succeeds or throws, so
            // callers cannot reuse them afterwards.
            if (cloudPassword != null) {
                Arrays.fill(
                        cloudPassword,
                        '\0'
                );
            }

            if (localPassword != null) {
                Arrays.fill(
                        localPassword,
                        '\0'
                );
            }
        }
    }

    /**
     * Every failed check yields this same 403 message, so callers cannot tell which condition
     * failed.
     */
    private static ApiException denied() {
        return new ApiException(
                403,
                "The original owner and this computer could not be verified for Cloud backup reconnection."
        );
    }

    interface CloudApi {
        AlnoMexApi.Session loginSession(
                String email,
                char[] password,
                Dimension screen
        ) throws Exception;

        CloudStore storeForUser(
                String storeId,
                String token
        ) throws Exception;
    }

    interface WorkspaceOwner {
        String cloudActorId(
                String storeId
        ) throws Exception;

        String storeOwnerId(
                String storeId
        ) throws Exception;

        boolean canManageStore(
                String storeId
        ) throws Exception;
    }
}
