/*
 * Reads the saved connection profile at startup and builds the API client for the target it names,
 * falling back to the cloud target when no profile is stored. For a LOCAL target, it first starts
 * the service when the server runs on this computer. It then requires a probe observation that
 * matches the saved target and revision. A LOCAL target on another computer gets a terminal HTTP
 * client built from a per-terminal secret; every other target gets the plain client. The returned
 * Connection holds the repository, the client and a profile that may be null. While the profile is
 * null, the seed methods write the first cloud or standalone profile.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.SignupFlowScreen;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.ConnectionProfileRepository;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.config.MerchantSwitchIntent;
import com.alnomex.desktop.connection.probe.ServerConnectionTester;
import com.alnomex.desktop.connection.probe.ServerObservation;
import com.alnomex.desktop.connection.transport.ConnectionHttpClients;
import com.alnomex.desktop.connection.transport.TerminalHttpClient;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

final class SavedConnectionStartup {
    private final ConnectionProfileRepository repository;
    private final LocalObservation observe;
    private final WorkstationTerminalCredentials credentials;
    private final LocalService service;
    private final CloudWarning cloudWarning;

    /**
     * Production wiring: uses the platform's real services and the files under the given data
     * directory.
     */
    SavedConnectionStartup(Path dataDirectory) {
        this(
                dataDirectory,
                WorkstationPlatform.production());
    }

    SavedConnectionStartup(
            Path dataDirectory,
            WorkstationPlatform platform) {
        // The profile database and the terminal credential store both sit under the "connection"
        // folder of the data directory. The probe, service starter and cloud warning are bound as
        // method references.
        this(
                new ConnectionProfileRepository(dataDirectory.resolve("connection/connection.db"), Clock.systemUTC()),
                new ServerConnectionTester()::test,
                new WorkstationTerminalCredentials(dataDirectory.resolve("connection/terminals")),
                platform.localService()::ensure,
                ConnectionAvailability::cloudWarningText);
    }

    /**
     * With no credential store, open() fails for a LOCAL target on another computer but works for
     * every other target.
     */
    SavedConnectionStartup(ConnectionProfileRepository repository, LocalObservation observe) {
        this(repository, observe, null);
    }

    SavedConnectionStartup(
            ConnectionProfileRepository repository,
            LocalObservation observe,
            WorkstationTerminalCredentials credentials) {
        // Supplies a service starter that does nothing and an empty cloud warning, so no local
        // service is started.
        this(repository, observe, credentials, target -> { }, () -> UiText.literal(""));
    }

    SavedConnectionStartup(
            ConnectionProfileRepository repository,
            LocalObservation observe,
            WorkstationTerminalCredentials credentials,
            LocalService service,
            CloudWarning cloudWarning) {
        this.repository = Objects.requireNonNull(repository);
        this.observe = Objects.requireNonNull(observe);
        // May be null; open() checks it only when it needs a terminal secret.
        this.credentials = credentials;
        this.service = Objects.requireNonNull(service);
        this.cloudWarning = Objects.requireNonNull(cloudWarning);
    }

    /**
     * Flow: load the profile, pick the target, then for LOCAL targets ensure the service and
     * confirm the server before choosing which client to build. Failures surface as
     * ConnectionStartupException with a localized message, or as whatever the repository, probe or
     * service throws.
     */
    Connection open() throws Exception {
        var saved = repository.read();
        var target = saved.map(ConnectionProfile::target).orElseGet(ConnectionTarget::cloud);
        if (target.kind() == ConnectionTarget.ServerKind.LOCAL) {
            // The service is started before probing, so the probe can reach a server on this
            // computer.
            if (target.ownComputer()) service.ensure(target);
            // orElseThrow raises if no profile is saved.
            var revision = saved.orElseThrow().revision();
            var observation = observe.test(target, revision);
            // All three checks must pass. For example, if the saved revision is 7 and the server
            // reports 6, startup stops instead of using a server that holds an older profile.
            if (observation == null
                    || !target.equals(observation.target())
                    || observation.profileRevision() != revision) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.savedConnectionStartup.theSavedServerConnectionCouldNotBeConfirmedTryAgain"));
            }
        }
        AlnoMexApi api;
        if (target.kind() == ConnectionTarget.ServerKind.LOCAL && !target.ownComputer()) {
            if (credentials == null) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.savedConnectionStartup.thisWorkstationNeedsItsProtectedLanPairingCredential"));
            }
            // The secret is looked up by target and the saved profile's terminal id.
            var secret = credentials.read(target, saved.orElseThrow().terminalId());
            try {
                api = new AlnoMexApi(
                        target,
                        new TerminalHttpClient(
                                ConnectionHttpClients.forTarget(target),
                                target,
                                saved.orElseThrow().terminalId(),
                                secret));
            } finally {
                // Zeroes the secret char array once the client has been built, and also when
                // building it throws.
                Arrays.fill(secret, '\0');
            }
        } else {
            api = new AlnoMexApi(target);
        }
        // Only CLOUD targets carry the startup warning; all others get an empty literal.
        return new Connection(
                repository,
                api,
                saved.orElse(null),
                target.kind() == ConnectionTarget.ServerKind.CLOUD ? cloudWarning.get() : UiText.literal(""));
    }

    @FunctionalInterface
    interface LocalObservation {
        /**
         * Returns the server's view of the target and profile revision; open() treats null as
         * unconfirmed.
         */
        ServerObservation test(ConnectionTarget target, long profileRevision) throws Exception;
    }

    @FunctionalInterface
    interface LocalService {
        void ensure(ConnectionTarget target) throws Exception;
    }

    @FunctionalInterface
    interface CloudWarning {
        UiText get();
    }

    /**
     * Holds the outcome of startup. Its profile stays null until one of the seed methods stores
     * the first profile.
     */
    static final class Connection {
        private final ConnectionProfileRepository repository;
        private final AlnoMexApi api;
        /**
         * Generated once per Connection, so repeated seed attempts on the same instance reuse the
         * same operation and terminal ids.
         */
        private final UUID seedOperation = UUID.randomUUID();
        private final UUID terminalId = UUID.randomUUID();
        /**
         * Volatile because profile(), initialSetup() and local() read it without the lock that the
         * seed methods hold while writing it.
         */
        private volatile ConnectionProfile profile;
        private final UiText startupWarning;

        private Connection(
                ConnectionProfileRepository repository,
                AlnoMexApi api,
                ConnectionProfile profile,
                String startupWarning) {
            this(repository, api, profile, UiText.literal(startupWarning));
        }

        private Connection(
                ConnectionProfileRepository repository,
                AlnoMexApi api,
                ConnectionProfile profile,
                UiText startupWarning) {
            this.repository = repository;
            this.api = api;
            this.profile = profile;
            this.startupWarning = Objects.requireNonNull(startupWarning);
        }
        AlnoMexApi api() { return api; }

        ConnectionProfile profile() { return profile; }
        /**
         * Always renders in English; use startupWarningText() for the localized form.
         */
        String startupWarning() { return startupWarning.render(Locale.ENGLISH); }
        UiText startupWarningText() { return startupWarning; }

        Optional<MerchantSwitchIntent> pendingSwitch() throws java.io.IOException {
            return repository.pendingMerchantSwitch();
        }

        /**
         * A null profile means this workstation has no saved connection yet.
         */
        boolean initialSetup() { return profile == null; }
        boolean local() { return profile != null && profile.target().kind() == ConnectionTarget.ServerKind.LOCAL; }

        String loginContext() {
            return loginContextText().render(Locale.ENGLISH);
        }

        /**
         * Before setup, returns a fixed prompt. After setup, picks a key by deployment and fills
         * "name" with the target's display name.
         */
        UiText loginContextText() {
            if (initialSetup()) {
                return UiText.key("desktop.savedConnectionStartup.openingACloudStoreSavesThisWorkstationSFirstConnection");
            }
            var key = switch (profile.deployment()) {
                case CLOUD -> "desktop.savedConnectionStartup.cloudConnection";
                case STANDALONE -> "desktop.savedConnectionStartup.standaloneConnection";
                case LAN -> "desktop.savedConnectionStartup.lanConnection";
            };
            return UiText.key(
                    key,
                    Map.of("name", UiText.literal(profile.target().displayName())));
        }

        /**
         * Synchronized so two seeds cannot both see a null profile and initialize twice.
         */
        synchronized void seedVerifiedCloud(StoreProfile verified) throws java.io.IOException {
            Objects.requireNonNull(verified);
            initializeCloud(verified.id(), verified.operatingModel());
        }

        synchronized void seedCompletedCloudSetup(SignupFlowScreen.Completion completed)
                throws java.io.IOException {
            Objects.requireNonNull(completed);
            initializeCloud(completed.storeId(), completed.operatingModel());
        }

        synchronized void seedCompletedStandaloneSetup(
                SignupFlowScreen.Completion completed,
                ConnectionTarget ready) throws IOException {
            Objects.requireNonNull(completed);
            Objects.requireNonNull(ready);
            // Unlike cloud seeding, an existing profile is an error here, not a silent no-op.
            if (profile != null) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.savedConnectionStartup.thisWorkstationAlreadyHasAConnectionChangeItThroughStore"));
            }
            // All four conditions are required. The setup must be standalone and target this
            // computer. Its store id must match the target's, for example "42" against storeId 42.
            // The client in use must point at the cloud origin.
            if (completed.operatingModel() != OperatingModel.STANDALONE
                    || !ready.ownComputer()
                    || !completed.storeId().equals(Long.toString(ready.storeId()))
                    || !ConnectionTarget.CLOUD_ORIGIN.toString().equals(api.environment())) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.savedConnectionStartup.completeThisStoreSOnlineOwnerSetupAndConfirmIts"));
            }
            // Stores the target with the STANDALONE deployment and keeps the repository's
            // resulting current profile.
            profile = repository.initialize(
                    seedOperation,
                    terminalId,
                    ready,
                    ConnectionDeployment.STANDALONE).currentProfile();
        }

        private void initializeCloud(String storeId, OperatingModel model) throws java.io.IOException {
            // Returns quietly if a profile already exists, so a later cloud seed leaves the saved
            // connection unchanged.
            if (profile != null) return;
            // Requires a non-blank store id, the CLOUD operating model and a client on the cloud
            // origin.
            if (storeId == null
                    || storeId.isBlank()
                    || model != OperatingModel.CLOUD
                    || !ConnectionTarget.CLOUD_ORIGIN.toString().equals(api.environment())) {
                throw new ConnectionStartupException(
                        UiText.key("desktop.savedConnectionStartup.finishACloudStoreSetupBeforeSavingItsFirstConnection"));
            }
            profile = repository.initialize(
                    seedOperation,
                    terminalId,
                    ConnectionTarget.cloud()).currentProfile();
        }
    }
}
