/*
 * Performs a merchant-requested switch of one store between the Cloud and Standalone operating
 * models, keeping the local connection profile and Cloud's store record in step. prepare checks
 * the profile, the grant and the destination, and returns a Candidate stamped with the time.
 * select must use that Candidate within two minutes: it records the intent as pending, asks Cloud
 * to apply the model and then commits locally. recover, cancelUnapplied and returnToSaved each
 * settle a pending intent from a fresh Cloud readback. Every repository write is passed a guard
 * that rechecks the grant, pending work and the two-minute window.
 */
package com.alnomex.desktop.connection.config;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.connection.probe.ServerDescriptor;
import com.alnomex.desktop.connection.probe.ServerObservation;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class MerchantConnectionAdministration {
    @FunctionalInterface
    public interface LocalProbe {
        /**
         * A null result means no ready server was observed, and requireDestination treats it as
         * not ready.
         */
        ServerObservation test(ConnectionTarget target, long revision) throws IOException, InterruptedException;
    }

    @FunctionalInterface
    public interface DestinationAccess {
        /**
         * Implementations signal refusal by throwing; the method is called for both Cloud and
         * local targets.
         */
        void requireAuthorized(ConnectionTarget target, long storeId, String actorId)
                throws IOException, InterruptedException;

        /** Prepares and returns this computer's installed destination. */
        default ConnectionTarget prepareInstalledServer(long storeId, String cloudActorId, UUID operationId)
                throws IOException, InterruptedException {
            // Unless overridden, this always throws, so a Standalone switch with a null target
            // cannot be completed through confirmedCommit.
            throw new IOException("Prepare this computer's local-server setup assets before selecting Standalone.");
        }
    }

    public interface Authorization {
        /**
         * Obtains a fresh grant for the store, while requireCurrent throws once a grant is no
         * longer current. Both are called repeatedly between network steps.
         */
        Grant refresh(long storeId) throws IOException, InterruptedException;

        void requireCurrent(Grant grant) throws IOException;
    }

    /**
     * The Cloud token is read directly through the private field by the enclosing class, and
     * toString keeps it out of logs.
     */
    public static final class Grant {
        private final AccessSnapshot access;
        private final String cloudToken;

        public Grant(AccessSnapshot access, String cloudToken) {
            this.access = Objects.requireNonNull(access);
            if (cloudToken == null || cloudToken.isBlank()) {
                throw new IllegalArgumentException("Current Cloud authorization is required.");
            }
            this.cloudToken = cloudToken;
        }

        public AccessSnapshot access() { return access; }

        @Override
        public String toString() { return "Merchant authorization [credentials omitted]"; }
    }

    public static class Guidance extends IOException implements LocalizedProblem {
        private final UiText uiText;

        private Guidance(UiText uiText) {
            // The exception message is rendered in English for logs, while uiText() keeps the key
            // for localized display.
            super(uiText.render(java.util.Locale.ENGLISH));
            this.uiText = uiText;
        }

        @Override
        public UiText uiText() { return uiText; }
    }

    public static final class ReadbackRequired extends Guidance {
        /**
         * Thrown when an intent is already pending; the user must check its status through recover
         * before starting another switch.
         */
        private ReadbackRequired() {
            super(UiText.key("connection.config.merchantConnectionAdministration.aConnectionChangeIsAwaitingConfirmationSelectCheckStatusBefore"));
        }
    }

    public static final class RetryRequired extends Guidance {
        private final OperatingModel currentModel;

        /**
         * Used by recover when Cloud still reports a model other than the desired one and the
         * caller did not allow a resend; it carries Cloud's current model.
         */
        private RetryRequired(OperatingModel currentModel) {
            super(UiText.key(currentModel == OperatingModel.CLOUD
                    ? "connection.retryCloud"
                    : "connection.retryStandalone"));
            this.currentModel = currentModel;
        }

        public OperatingModel currentModel() { return currentModel; }
    }

    public static final class AppliedChangeRequiresCompletion extends Guidance {
        private final OperatingModel savedModel;

        /**
         * savedModel is the model the store held before the switch, computed as the opposite of
         * the desired model. The cause's localized text is reused when it has one.
         */
        private AppliedChangeRequiresCompletion(OperatingModel savedModel, IOException cause) {
            super(cause instanceof LocalizedProblem localized
                    ? localized.uiText()
                    : UiText.key("connection.config.merchantConnectionAdministration.cloudAppliedTheSavedChangeButThisWorkstationCouldNotFinish"));
            this.savedModel = savedModel;
            initCause(cause);
        }

        public OperatingModel savedModel() { return savedModel; }
    }

    public static final class Candidate {
        private final MerchantSwitchIntent intent;
        private final Instant testedAt;

        /**
         * The constructor is private, so only prepare creates candidates, and testedAt starts the
         * two-minute freshness window.
         */
        private Candidate(MerchantSwitchIntent intent, Instant testedAt) {
            this.intent = intent;
            this.testedAt = testedAt;
        }

        public MerchantSwitchIntent intent() { return intent; }
        public Instant testedAt() { return testedAt; }
    }

    private final ConnectionProfileRepository repository;
    private final StoreOperatingModelApi api;
    private final Clock clock;
    private final LocalProbe probe;

    public MerchantConnectionAdministration(ConnectionProfileRepository repository,
                                            StoreOperatingModelApi api,
                                            Clock clock) {
        this(repository, api, clock, (target, revision) -> {
            // The default probe inspects the server installed on this Windows computer. It returns
            // an observation only when that server is ready and its target equals the requested
            // one, otherwise null.
            var installed = KnownLocalHost.onThisWindowsComputer().inspect(target.storeId(), revision);
            return installed.ready() && target.equals(installed.target()) ? installed.observation() : null;
        });
    }

    public MerchantConnectionAdministration(ConnectionProfileRepository repository,
                                            StoreOperatingModelApi api,
                                            Clock clock,
                                            LocalProbe probe) {
        this.repository = Objects.requireNonNull(repository);
        this.api = Objects.requireNonNull(api);
        this.clock = Objects.requireNonNull(clock);
        this.probe = Objects.requireNonNull(probe);
    }

    public Optional<MerchantSwitchIntent> pending() throws IOException {
        return repository.pendingMerchantSwitch();
    }

    public Candidate prepare(long storeId,
                             ConnectionTarget target,
                             Authorization authorization,
                             DestinationAccess destination) throws IOException, InterruptedException {
        // A missing profile means workstation setup is not finished.
        ConnectionProfile current = repository.read().orElseThrow(() -> new Guidance(
                UiText.key("connection.config.merchantConnectionAdministration.completeWorkstationSetupFirst")));
        if (!current.merchantSwitchAllowed()) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.thisLocalNetworkIsManagedByAlnomexStaffUseNetwork"));
        }
        // Only one switch may be pending at a time.
        if (pending().isPresent()) {
            throw new ReadbackRequired();
        }
        Grant grant = authorization.refresh(storeId);
        // Both a null target and a LOCAL target map to STANDALONE. A null target means the
        // installed server is prepared later, in confirmedCommit.
        ConnectionDeployment deployment = target != null && target.kind() == ConnectionTarget.ServerKind.CLOUD
                ? ConnectionDeployment.CLOUD : ConnectionDeployment.STANDALONE;
        // The intent records the current profile revision, so later steps can detect a concurrent
        // profile change.
        MerchantSwitchIntent intent = new MerchantSwitchIntent(
                UUID.randomUUID(), current.revision(), grant.access().actorId(), storeId, target, deployment);
        requireGrant(intent, grant);
        authorization.requireCurrent(grant);
        // The && short-circuit keeps the storeId comparison, which unboxes the value, away from
        // Cloud targets, whose storeId is null.
        if (current.target().kind() == ConnectionTarget.ServerKind.LOCAL
                && current.target().storeId() != storeId) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.theCurrentInstalledConnectionBelongsToAnotherStoreItsData"));
        }
        // A null target never equals the current target, so a request for the installed server
        // always passes this check.
        if (current.deployment() == deployment && current.target().equals(target)) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.thisConnectionIsAlreadySelected"));
        }
        if (target != null) {
            requireDestination(intent, destination);
        }
        // The profile is re-read after the network checks; a revision bump (for example 7 to 8) or
        // a revoked switch permission aborts.
        authorization.requireCurrent(grant);
        ConnectionProfile latest = repository.read().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.reloadThisWorkstationSConnection")));
        if (latest.revision() != current.revision() || !latest.merchantSwitchAllowed()) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.theConnectionChangedReloadAndCheckItAgain"));
        }
        return new Candidate(intent, clock.instant());
    }

    public ConfigurationWriteResult select(Candidate candidate,
                                           Authorization authorization,
                                           DestinationAccess destination,
                                           ConnectionAdministration.PendingWorkGuard pendingWork)
            throws IOException, InterruptedException {
        Objects.requireNonNull(candidate);
        // Freshness is checked before any network call, so a stale Candidate fails fast.
        requireFresh(candidate.testedAt);
        MerchantSwitchIntent intent = candidate.intent;
        Grant grant = refreshed(intent, authorization);
        if (intent.target() != null) {
            requireDestination(intent, destination);
        }
        var guard = guard(intent, candidate.testedAt, grant, authorization, pendingWork);
        // A false result is treated as an existing pending change that needs readback first.
        if (!repository.beginMerchantSwitch(intent, guard)) {
            throw new ReadbackRequired();
        }
        return sendAndCommit(intent, candidate.testedAt, grant, authorization, destination, pendingWork);
    }

    public ConfigurationWriteResult recover(Authorization authorization,
                                            DestinationAccess destination,
                                            ConnectionAdministration.PendingWorkGuard pendingWork,
                                            boolean retryIfDifferent)
            throws IOException, InterruptedException {
        MerchantSwitchIntent intent = pending().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.noPendingStoreModeSwitchRemainsReloadTheSavedConnection")));
        Grant grant = refreshed(intent, authorization);
        // Recovery starts a new two-minute window from now instead of reusing the Candidate's
        // time.
        Instant testedAt = clock.instant();
        var guard = guard(intent, testedAt, grant, authorization, pendingWork);
        repository.requirePendingMerchantSwitch(intent, guard);
        StoreProfile store = api.read(Long.toString(intent.storeId()), grant.cloudToken);
        // Passing false checks only that the store record is consistent, not that it already
        // matches the desired model.
        requireStore(intent, store, false);
        // If Cloud still differs from the desired model, the intent is resent only when the caller
        // allows it; otherwise RetryRequired reports Cloud's current model.
        if (store.operatingModel() != intent.desiredModel()) {
            if (!retryIfDifferent) {
                throw new RetryRequired(store.operatingModel());
            }
            if (intent.target() != null) {
                requireDestination(intent, destination);
            }
            // The pending intent is checked again after the destination checks, just before
            // resending.
            repository.requirePendingMerchantSwitch(intent, guard);
            return sendAndCommit(intent, testedAt, grant, authorization, destination, pendingWork);
        }
        // If Cloud already shows the desired model, only the local commit remains.
        return confirmedOrRecoverable(intent, testedAt, store, authorization, destination, pendingWork);
    }

    /** Clears a pending switch only after fresh Cloud evidence proves it was never applied. */
    public ConnectionProfile cancelUnapplied(Authorization authorization,
                                             ConnectionAdministration.PendingWorkGuard pendingWork)
            throws IOException, InterruptedException {
        MerchantSwitchIntent intent = pending().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.noPendingStoreModeSwitchRemainsReloadTheSavedConnection")));
        ConnectionProfile current = repository.read().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.reloadThisWorkstationSConnection")));
        Grant grant = refreshed(intent, authorization);
        Instant testedAt = clock.instant();
        var guard = guard(intent, testedAt, grant, authorization, pendingWork);
        repository.requirePendingMerchantSwitch(intent, guard);
        StoreProfile store = api.read(Long.toString(intent.storeId()), grant.cloudToken);
        requireStore(intent, store, false);
        // The saved model is derived from the profile's current deployment, not from Cloud.
        OperatingModel savedModel = current.deployment() == ConnectionDeployment.CLOUD
                ? OperatingModel.CLOUD : OperatingModel.STANDALONE;
        // Cancelling is allowed only when Cloud still shows the saved model and that model differs
        // from the desired one. For example, with saved CLOUD and desired STANDALONE, cancelling
        // proceeds if Cloud reports CLOUD and throws if it reports STANDALONE.
        if (store.operatingModel() != savedModel || store.operatingModel() == intent.desiredModel()) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.cloudAlreadyAppliedTheSavedConnectionChangeFinishItOn"));
        }
        repository.cancelUnappliedMerchantSwitch(intent, guard);
        return repository.read().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.reloadThisWorkstationSConnection")));
    }

    /**
     * Restores Cloud's effective mode from fresh Cloud evidence, then clears only that proven
     * mode switch.
     */
    public ConnectionProfile returnToSaved(Authorization authorization,
                                           DestinationAccess destination,
                                           ConnectionAdministration.PendingWorkGuard pendingWork)
            throws IOException, InterruptedException {
        MerchantSwitchIntent intent = pending().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.noPendingStoreModeSwitchRemainsReloadTheSavedConnection")));
        ConnectionProfile current = repository.read().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.reloadThisWorkstationSConnection")));
        OperatingModel savedModel = current.deployment() == ConnectionDeployment.CLOUD
                ? OperatingModel.CLOUD : OperatingModel.STANDALONE;
        Grant grant = refreshed(intent, authorization);
        Instant testedAt = clock.instant();
        var guard = guard(intent, testedAt, grant, authorization, pendingWork);
        repository.requirePendingMerchantSwitch(intent, guard);
        StoreProfile store = api.read(Long.toString(intent.storeId()), grant.cloudToken);
        requireStore(intent, store, false);
        // If Cloud already shows the saved model, no select is sent and only the final readback
        // below runs. If Cloud shows the desired model, the saved model is selected again; any
        // other model is refused.
        if (store.operatingModel() != savedModel) {
            if (store.operatingModel() != intent.desiredModel()) {
                throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.cloudDidNotConfirmThisStoreSSelectedMode"));
            }
            if (savedModel == OperatingModel.STANDALONE) {
                // The restored intent keeps the operation id and revision but points at the
                // currently saved target. This makes requireDestination probe the existing local
                // server.
                MerchantSwitchIntent restored = new MerchantSwitchIntent(
                        intent.operationId(), intent.expectedRevision(), intent.actorId(),
                        intent.storeId(), current.target(), ConnectionDeployment.STANDALONE);
                requireDestination(restored, destination);
            }
            repository.requirePendingMerchantSwitch(intent, guard);
            store = api.select(Long.toString(intent.storeId()), savedModel, grant.cloudToken);
            if (store.operatingModel() != savedModel) {
                throw new StoreOperatingModelApi.UncertainSelection(
                        new IOException("Cloud did not confirm the restored store mode."));
            }
        }
        // The grant and time are renewed after the possibly slow select, so the final guard's
        // window starts from this readback.
        grant = refreshed(intent, authorization);
        testedAt = clock.instant();
        // The switch is cleared only after a separate readback confirms that the saved model is in
        // effect.
        StoreProfile finalStore = api.read(Long.toString(intent.storeId()), grant.cloudToken);
        requireStore(intent, finalStore, false);
        if (finalStore.operatingModel() != savedModel) {
            throw new StoreOperatingModelApi.UncertainSelection(
                    new IOException("Cloud did not confirm the restored store mode."));
        }
        repository.cancelUnappliedMerchantSwitch(intent, guard(intent, testedAt, grant, authorization, pendingWork));
        return repository.read().orElseThrow(()
                -> new Guidance(UiText.key("connection.config.merchantConnectionAdministration.reloadThisWorkstationSConnection")));
    }

    private ConfigurationWriteResult sendAndCommit(MerchantSwitchIntent intent,
                                                   Instant testedAt,
                                                   Grant grant,
                                                   Authorization authorization,
                                                   DestinationAccess destination,
                                                   ConnectionAdministration.PendingWorkGuard pendingWork)
            throws IOException, InterruptedException {
        StoreProfile store;
        try {
            store = api.select(Long.toString(intent.storeId()), intent.desiredModel(), grant.cloudToken);
        } catch (ApiException rejected) {
            // Only a definitive rejection clears the pending intent. A failure to clear it is
            // attached as suppressed, and the original rejection is still thrown. Non-definitive
            // failures leave the intent pending for recover.
            if (rejected.definitive()) {
                try {
                    repository.cancelRejectedMerchantSwitch(
                            intent, guard(intent, testedAt, grant, authorization, pendingWork));
                } catch (IOException retained) {
                    rejected.addSuppressed(retained);
                }
            }
            throw rejected;
        }
        return confirmedOrRecoverable(intent, testedAt, store, authorization, destination, pendingWork);
    }

    private ConfigurationWriteResult confirmedOrRecoverable(MerchantSwitchIntent intent,
                                                            Instant testedAt,
                                                            StoreProfile store,
                                                            Authorization authorization,
                                                            DestinationAccess destination,
                                                            ConnectionAdministration.PendingWorkGuard pendingWork)
            throws IOException, InterruptedException {
        // Once Cloud has accepted the change, any local IOException, including Guidance, is
        // rethrown as AppliedChangeRequiresCompletion. An exception that is already of that type
        // passes through unchanged.
        try {
            return confirmedCommit(intent, testedAt, store, authorization, destination, pendingWork);
        } catch (AppliedChangeRequiresCompletion recoverable) {
            throw recoverable;
        } catch (IOException local) {
            throw new AppliedChangeRequiresCompletion(
                    intent.desiredModel() == OperatingModel.CLOUD
                            ? OperatingModel.STANDALONE : OperatingModel.CLOUD,
                    local);
        }
    }

    private ConfigurationWriteResult confirmedCommit(MerchantSwitchIntent intent,
                                                     Instant testedAt,
                                                     StoreProfile store,
                                                     Authorization authorization,
                                                     DestinationAccess destination,
                                                     ConnectionAdministration.PendingWorkGuard pendingWork)
            throws IOException, InterruptedException {
        // Passing true requires Cloud to report the desired model before anything is written
        // locally.
        requireStore(intent, store, true);
        Grant current = refreshed(intent, authorization);
        // For a null target, the installed server is prepared and bound into the intent. The grant
        // and the window are then renewed, because preparation may take long. The destination and
        // Cloud's model are checked again before the binding is persisted against the unbound
        // intent.
        if (intent.target() == null) {
            ConnectionTarget installed = destination.prepareInstalledServer(
                    intent.storeId(), intent.actorId(), intent.operationId());
            MerchantSwitchIntent bound = intent.withInstalledTarget(installed);
            current = refreshed(intent, authorization);
            testedAt = clock.instant();
            requireDestination(bound, destination);
            requireStore(intent, api.read(Long.toString(intent.storeId()), current.cloudToken), true);
            repository.bindMerchantDestination(
                    intent, bound, guard(intent, testedAt, current, authorization, pendingWork));
            intent = bound;
        }
        // The destination is checked once more right before the commit, including a bound target
        // that was just verified.
        requireDestination(intent, destination);
        return repository.commitMerchantSwitch(
                intent, guard(intent, testedAt, current, authorization, pendingWork));
    }

    private Grant refreshed(MerchantSwitchIntent intent, Authorization authorization)
            throws IOException, InterruptedException {
        // Every refresh is checked against the intent's actor and store, and then for currency.
        Grant grant = authorization.refresh(intent.storeId());
        requireGrant(intent, grant);
        authorization.requireCurrent(grant);
        return grant;
    }

    private ConnectionProfileRepository.MerchantGuard guard(MerchantSwitchIntent intent,
                                                            Instant testedAt,
                                                            Grant grant,
                                                            Authorization authorization,
                                                            ConnectionAdministration.PendingWorkGuard pendingWork) {
        Objects.requireNonNull(pendingWork);
        // When invoked, the guard rechecks freshness and the grant both before and after
        // pendingWork.requireClear. A slow pending-work check therefore cannot let the grant or
        // the window lapse unnoticed.
        return () -> {
            requireFresh(testedAt);
            requireGrant(intent, grant);
            authorization.requireCurrent(grant);
            pendingWork.requireClear();
            authorization.requireCurrent(grant);
            requireFresh(testedAt);
            return grant.access();
        };
    }

    private static void requireGrant(MerchantSwitchIntent intent, Grant grant) throws Guidance {
        // The grant must match the intent's actor and store. Any "server" role is refused, and at
        // least one of "admin" or "super_admin" is required. For example, roles {admin, server}
        // fail.
        if (grant == null || !intent.actorId().equals(grant.access().actorId())
                || !Long.toString(intent.storeId()).equals(grant.access().storeId())
                || grant.access().roles().contains("server")
                || grant.access().roles().stream().noneMatch(Set.of("admin", "super_admin")::contains)) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.signInOnlineAsTheSameStoreAdminOrSuper"));
        }
    }

    private void requireDestination(MerchantSwitchIntent intent, DestinationAccess destination)
            throws IOException, InterruptedException {
        // A local target must be observed with the same target, the same profile revision, the
        // LOCAL kind, the same server id and READY readiness. Cloud targets skip the probe but are
        // still authorized through destination.
        if (intent.target().kind() == ConnectionTarget.ServerKind.LOCAL) {
            ServerObservation observed = probe.test(intent.target(), intent.expectedRevision());
            if (observed == null || !intent.target().equals(observed.target())
                    || observed.profileRevision() != intent.expectedRevision()
                    || observed.descriptor().kind() != ConnectionTarget.ServerKind.LOCAL
                    || !intent.target().serverId().equals(observed.descriptor().serverId())
                    || observed.descriptor().readiness() != ServerDescriptor.Readiness.READY) {
                throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.theInstalledServerIsNotReadyForThisStoreKeep"));
            }
        }
        Objects.requireNonNull(destination).requireAuthorized(
                intent.target(), intent.storeId(), intent.actorId());
    }

    private void requireFresh(Instant testedAt) throws Guidance {
        Instant now = clock.instant();
        // The valid window is [testedAt, testedAt + 2 minutes). With testedAt at 10:00:00,
        // 10:01:59 passes and 10:02:00 fails. A clock that moved backwards also fails.
        if (now.isBefore(testedAt) || !now.isBefore(testedAt.plus(Duration.ofMinutes(2)))) {
            throw new Guidance(UiText.key("connection.config.merchantConnectionAdministration.checkTheDestinationAgainBeforeContinuingThisSwitch"));
        }
    }

    private static void requireStore(MerchantSwitchIntent intent, StoreProfile store, boolean desired)
            throws IOException {
        // Because && binds tighter than ||, the STANDALONE-with-NOT_REQUIRED pair is a single
        // clause that marks an inconsistent record. The last clause applies only when desired is
        // true.
        if (store == null || !Long.toString(intent.storeId()).equals(store.id())
                || store.operatingModel() == null
                || store.standaloneSetupStatus() == null
                || store.operatingModel() == OperatingModel.STANDALONE
                && store.standaloneSetupStatus() == StandaloneSetupStatus.NOT_REQUIRED
                || desired && store.operatingModel() != intent.desiredModel()) {
            throw new StoreOperatingModelApi.UncertainSelection(
                    new IOException("Cloud did not confirm this store's selected mode."));
        }
    }
}
