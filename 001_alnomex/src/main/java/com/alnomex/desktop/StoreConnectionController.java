/*
 * Carries out the store connection screen's actions, which move a store between a Cloud server and
 * a local server on this workstation. Version numbers of the origin and derived sessions are
 * captured at construction, and every step checks them, so the controller stops working once
 * either workspace moves on or close is called. Each public action first verifies the password
 * through signIn and zeroes the caller's array afterwards. It then hands the Authorization and
 * DestinationAccess callbacks below to MerchantConnectionAdministration, which calls back to
 * refresh grants and to check destinations. The local-server password is kept as a cloned char
 * array under secretLock, and it is cleared on a 401 and on close.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.connection.config.ConfigurationWriteResult;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.ConnectionProfileRepository;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.config.MerchantConnectionAdministration;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.connection.probe.ServerObservation;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Clock;
import java.util.Arrays;

final class StoreConnectionController implements StoreConnectionScreen.Operations {
    /**
     * The workspace versions captured here make requireOpen fail as soon as either session is
     * reused for another workspace.
     */
    private final SessionAccess source, origin; private final long originVersion, sourceVersion, storeId;
    private final ConnectionProfileRepository repository;
    private final MerchantConnectionAdministration administration;
    private final AlnoMexApi cloud = new AlnoMexApi(ConnectionTarget.CLOUD_ORIGIN.toString());
    private final WorkstationPlatform platform; private final WorkstationPlatform.InstalledHostPreparation setup;
    private final java.util.function.Supplier<Dimension> screen; private final ConnectionChangeGuard pendingWork;
    /**
     * secretLock guards localSecret. The volatile flags let close and a 401 from a local login be
     * seen by other threads without holding that lock.
     */
    private final Object secretLock = new Object(); private volatile boolean closed, localPasswordNeeded;
    /**
     * The Cloud session, Cloud store, source context and latest grant are filled in by signIn and
     * authorization.refresh, and close clears them.
     */
    private AlnoMexApi.Session cloudSession; private CloudStore cloudStore; private SessionAccess.Context sourceContext;
    private MerchantConnectionAdministration.Grant latestGrant; private char[] localSecret;

    StoreConnectionController(SessionAccess origin, String storeId, LocalStore store,
                              java.util.function.Supplier<Dimension> screen) throws IOException {
        this(origin, storeId, store, screen, WorkstationPlatform.production());
    }

    /**
     * The origin version is read before forConnectionProposal derives the source session. A
     * storeId that is not numeric fails in Long.parseLong with NumberFormatException, and no
     * partially built controller escapes.
     */
    StoreConnectionController(SessionAccess origin, String storeId, LocalStore store,
                              java.util.function.Supplier<Dimension> screen, WorkstationPlatform platform)
            throws IOException {
        this.origin = java.util.Objects.requireNonNull(origin);
        this.originVersion = origin.workspaceVersion();
        this.platform = java.util.Objects.requireNonNull(platform);
        this.setup = platform.preparation();
        source = origin.forConnectionProposal(storeId);
        this.storeId = Long.parseLong(storeId);
        sourceVersion = source.workspaceVersion();
        this.screen = screen;
        repository = new ConnectionProfileRepository(store.connectionDatabase(), Clock.systemUTC());
        administration = new MerchantConnectionAdministration(
                repository, new MarketplaceOperatingModelApi(), Clock.systemUTC(), (target, revision) ->
                observeDestination(platform, target, revision));
        pendingWork = new ConnectionChangeGuard(store.recoveryDirectory());
    }

    /**
     * Called before and after slow operations, so a screen left open across a store switch or a
     * close reports an error instead of acting on stale state.
     */
    private void requireOpen() throws IOException {
        if (closed || source.workspaceVersion() != sourceVersion || origin.workspaceVersion() != originVersion)
            throw new IOException("This store connection screen has ended. Reopen it from the current store.");
    }

    /**
     * Returns the observation only when the inspection is ready and reports the same target that
     * was asked for, and null otherwise. Failures while ensuring the service are wrapped, except
     * IO errors and interrupts.
     */
    static ServerObservation observeDestination(WorkstationPlatform platform, ConnectionTarget target,
                                                long configurationRevision) throws IOException, InterruptedException {
        if (platform.appManagedHost()) {
            try {
                platform.localService().ensure(target);
            } catch (IOException | InterruptedException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("This computer's store server could not start. Check Network Center.", e);
            }
        }
        KnownLocalHost.Inspection inspection = platform.inspect(target.storeId(), configurationRevision);
        return inspection.ready() && target.equals(inspection.target())
                ? inspection.observation() : null;
    }

    /**
     * Reads the source context, profile and local inspection, then checks again that the
     * controller is open, because close or a workspace change may have happened during those
     * reads.
     */
    @Override public StoreConnectionScreen.Status inspect() throws Exception {
        requireOpen();
        SessionAccess.Context context = source.read(Long.toString(storeId));
        ConnectionProfile profile = repository.read().orElseThrow(() -> new IOException("Finish this workstation's initial setup first."));
        KnownLocalHost.Inspection local = platform.inspect(storeId, profile.revision());
        requireOpen();
        return new StoreConnectionScreen.Status(profile, local,
                administration.pending().orElse(null), context.store().name(),
                source.accountEmail(Long.toString(storeId)), context.access().storeMode(),
                setup.available(), setup.unavailableText(),
                cloudSession != null, localPasswordNeeded, platform.appManagedHost());
    }

    /**
     * Has two modes. When a local password was requested, the input is only stored as the local
     * secret. Otherwise the Cloud account is verified, or an existing Cloud session is reused.
     */
    private void signIn(char[] password) throws Exception {
        requireOpen();
        if (localPasswordNeeded) {
            if (password.length < 4) throw new IOException("Enter the existing local account password.");
            // The password is cloned because every caller zeroes its own array in a finally block.
            synchronized (secretLock) { requireOpen(); clearSecret(); localSecret = password.clone(); localPasswordNeeded = false; }
            return;
        }
        // An empty password with an existing Cloud session skips a second login; any other input
        // shorter than 4 characters is rejected on the next line.
        if (cloudSession != null && password.length == 0) return;
        if (password.length < 4) throw new IOException("Enter your AlnoMex account password to verify access online.");
        AlnoMexApi.Session candidate = cloud.loginSession(source.accountEmail(Long.toString(storeId)), password, screen.get());
        // The logged-in Cloud account must match the store login's Cloud actor id and have a
        // verified email, or a 403 is raised.
        if (!source.cloudActorId(Long.toString(storeId)).equals(Json.text(candidate.account(), "id"))
                || !candidate.account().path("email_verified").asBoolean(false))
            throw new ApiException(403, "Use the verified Cloud account linked to your current store login.");
        synchronized (secretLock) {
            requireOpen();
            cloudSession = candidate;
            // The Cloud password becomes the local secret only when none is held, so a local
            // password entered earlier is not overwritten.
            if (localSecret == null) localSecret = password.clone();
        }
    }

    /**
     * Renews the Cloud session and the store token for each administration step, and rechecks
     * store-mode rights both in the source session and in Cloud.
     */
    private final MerchantConnectionAdministration.Authorization authorization =
            new MerchantConnectionAdministration.Authorization() {
        @Override
        public MerchantConnectionAdministration.Grant refresh(long requestedStoreId)
                throws IOException, InterruptedException {
            requireOpen();
            if (requestedStoreId != storeId || cloudSession == null)
                throw new IOException("Verify this store's Cloud account first.");
            sourceContext = source.refreshSelectedStore(Long.toString(storeId));
            if (!sourceContext.access().storeMode())
                throw new ApiException(403, "Only this store's admin or super admin can change its mode.");
            // A 401 drops the Cloud session, so the next signIn needs the password again instead
            // of accepting an empty one.
            try { cloudSession = cloud.refreshSession(cloudSession.token()); }
            catch (ApiException revoked) { if (revoked.status == 401) cloudSession = null; throw revoked; }
            if (!source.cloudActorId(Long.toString(storeId)).equals(Json.text(cloudSession.account(), "id")))
                throw new ApiException(403, "The Cloud account changed. Reopen Store connection.");
            cloudStore = cloud.storeForUser(Long.toString(storeId), cloudSession.token());
            AccessPolicy access = CloudAccess.policy(cloudSession.account(), cloudStore);
            if (!access.storeMode())
                throw new ApiException(403, "Your current Cloud role cannot change this store's mode.");
            // The new Grant object becomes the only one that requireCurrent accepts.
            latestGrant = new MerchantConnectionAdministration.Grant(access.snapshot(), cloudStore.token());
            requireCurrent(latestGrant);
            return latestGrant;
        }

        @Override
        public void requireCurrent(MerchantConnectionAdministration.Grant grant) throws IOException {
            requireOpen();
            // Identity comparison: any Grant other than the object from the last refresh is
            // rejected, even if its contents are equal.
            if (grant != latestGrant || sourceContext == null)
                throw new IOException("Verify the current store session again.");
            source.requireCommandCurrent(sourceContext, sourceVersion);
        }
    };

    /**
     * Checks that the store's local account can administer a local destination before the
     * destination is used, and prepares an installed server when none exists.
     */
    private final MerchantConnectionAdministration.DestinationAccess destination =
            new MerchantConnectionAdministration.DestinationAccess() {
        @Override
        public void requireAuthorized(ConnectionTarget target, long requestedStoreId, String actorId)
                throws IOException, InterruptedException {
            requireOpen();
            if (requestedStoreId != storeId || !source.cloudActorId(Long.toString(storeId)).equals(actorId))
                throw new IOException("The selected store or account changed.");
            // A Cloud target was already authorized through the Cloud session, so no local login
            // is needed.
            if (target.kind() == ConnectionTarget.ServerKind.CLOUD) return;
            char[] password;
            synchronized (secretLock) {
                // A copy is taken under the lock so it can be zeroed in finally without touching
                // the shared secret; an empty array is used when no secret is held.
                password = localSecret == null ? new char[0] : localSecret.clone();
            }
            AlnoMexApi api = null;
            try {
                api = new AlnoMexApi(target);
                AlnoMexApi.Session local = api.loginSession(
                        source.accountEmail(Long.toString(storeId)), password, screen.get());
                // The local account must be linked to the same Cloud actor that is performing the
                // change.
                if (!actorId.equals(Json.text(local.account(), "cloud_account_id")))
                    throw new ApiException(403, "The local account belongs to a different Cloud identity.");
                CloudStore current = api.storeForUser(Long.toString(storeId), local.token());
                if (!CloudAccess.policy(local.account(), current).storeMode())
                    throw new ApiException(403, "This local account cannot administer the selected store.");
                requireOpen();
            } catch (GeneralSecurityException cause) {
                throw new IOException("The installed server's trusted connection could not be opened.");
            } catch (ApiException cause) {
                // A rejected local password clears the stored secret and sets localPasswordNeeded,
                // so the next signIn stores the newly entered password as the local secret.
                if (cause.status == 401) {
                    localPasswordNeeded = true;
                    synchronized (secretLock) { clearSecret(); }
                    throw new ConnectionStartupException(UiText.key("desktop.storeConnectionController.yourOnlineAccountIsVerifiedEnterTheExistingLocalPassword"));
                }
                throw cause;
            } finally {
                // The password copy is always zeroed, and the local API's network is closed,
                // whether the checks passed or failed.
                java.util.Arrays.fill(password, '\0');
                if (api != null) api.network().close();
            }
        }

        @Override
        public ConnectionTarget prepareInstalledServer(
                long requestedStoreId, String actorId, java.util.UUID subjectId
        ) throws IOException, InterruptedException {
            requireOpen();
            // Only the Cloud account verified in this controller can prepare the computer, and
            // that account must be the actor passed in.
            if (requestedStoreId != storeId || cloudSession == null
                    || !actorId.equals(Json.text(cloudSession.account(), "id")))
                throw new IOException("Verify the original owner before preparing this computer.");
            char[] password;
            synchronized (secretLock) {
                password = localSecret == null ? new char[0] : localSecret.clone();
            }
            try {
                // An existing installed server for this store is reused; a new one is prepared
                // only when none is found, and only if setup is available on this platform.
                ConnectionTarget installed = recoverInstalledDestination(platform, repository, storeId);
                if (installed == null) {
                    if (!setup.available()) throw new ConnectionStartupException(setup.unavailableText());
                    installed = setup.prepareInstalled(
                            cloudSession.token(), storeId, subjectId, password);
                }
                CloudStore current = cloud.storeForUser(Long.toString(storeId), cloudSession.token());
                // If Cloud does not yet report standalone setup as COMPLETE, the completion call
                // must answer COMPLETE, or the step fails while the local server stays ready.
                if (current.profile().standaloneSetupStatus() != StandaloneSetupStatus.COMPLETE) {
                    JsonNode completed = cloud.request("POST",
                            "/marketplace/v1/stores/" + storeId + "/standalone-setup/complete",
                            current.token(), null);
                    if (!"COMPLETE".equals(completed.path("data").path(
                            "standalone_setup_status").asText()))
                        throw new IOException("The local server is ready, but Cloud setup completion was not confirmed. Check status before retrying.");
                }
                requireOpen();
                return installed;
            } catch (InterruptedException cancelled) {
                throw cancelled;
            } catch (IOException known) {
                throw known;
            } catch (Exception failed) {
                throw new IOException(platform.appManagedHost()
                        ? "Local setup could not finish. Try again, or check Database in Network Center."
                        : "Local setup was not confirmed. Its original data and free access have been kept. "
                        + "Retry when ready to approve " + platform.name() + " system access.");
            } finally {
                java.util.Arrays.fill(password, '\0');
            }
        }
    };

    /** Returns the installed local target for the requested store, or null when none is installed. */
    static ConnectionTarget recoverInstalledDestination(
            WorkstationPlatform platform, ConnectionProfileRepository repository, long requestedStoreId
    ) throws Exception {
        ConnectionProfile profile = repository.read().orElseThrow(() ->
                new ConnectionStartupException(UiText.key("desktop.storeConnectionController.finishThisWorkstationSInitialSetupFirst")));
        KnownLocalHost.Inspection inspection = platform.inspectInstalled(profile.revision());
        if (inspection.target() == null) return null;
        if (inspection.target().kind() != ConnectionTarget.ServerKind.LOCAL
                || inspection.target().storeId() == null
                || inspection.target().storeId() != requestedStoreId)
            throw new ConnectionStartupException(UiText.key("connection.config.merchantConnectionAdministration.theCurrentInstalledConnectionBelongsToAnotherStoreItsData"));
        // The installed server is opened, then checked again: it must be ready and report the same
        // target that the inspection returned.
        KnownLocalHost.Inspection opened = platform.openInstalled(profile.revision());
        if (!opened.ready() || opened.target() == null
                || !opened.target().equals(inspection.target()))
            throw new ConnectionStartupException(UiText.key("connection.config.merchantConnectionAdministration.theInstalledServerIsNotReadyForThisStoreKeep"));
        return opened.target();
    }

    /**
     * Picks the destination for the desired model. CLOUD always uses the Cloud target, and a ready
     * local server uses its own target. An unavailable managed server is started and inspected
     * again. An absent server leads to first-time setup with a null destination.
     */
    @Override public ConfigurationWriteResult select(OperatingModel desired, char[] password) throws Exception {
        try {
            signIn(password);
            StoreConnectionScreen.Status status = inspect();
            ConnectionTarget destination;
            if (desired == OperatingModel.CLOUD) {
                destination = ConnectionTarget.cloud();
            } else if (status.local().ready()) {
                destination = status.local().target();
            } else if (status.local().state() == KnownLocalHost.State.UNAVAILABLE
                    && status.local().target() != null && platform.appManagedHost()) {
                // Start this computer's managed store server, then check it again.
                platform.localService().ensure(status.local().target());
                KnownLocalHost.Inspection recovered = platform.inspect(storeId, status.profile().revision());
                if (!recovered.ready()) throw new IOException("This computer's store server is not ready. Check Database in Network Center.");
                destination = recovered.target();
            } else {
                // First-time setup requires an ABSENT local state and available setup. After a
                // fresh authorization, the store owner must be the current actor, and the store
                // must be Retail using NGN.
                if (status.local().state() != KnownLocalHost.State.ABSENT || !setup.available())
                    throw new IOException("This computer's local server is not available for this store. Check the displayed prerequisites.");
                authorization.refresh(storeId);
                if (!source.cloudActorId(Long.toString(storeId)).equals(cloudStore.context().path("owner_id").asText()))
                    throw new ApiException(403, "The store owner must perform the first local-server setup.");
                if (!"NGN".equals(cloudStore.currency()) || !"retail".equalsIgnoreCase(cloudStore.type()))
                    throw new IOException("Local setup currently supports Retail stores using NGN.");
                destination = null;
            }
            MerchantConnectionAdministration.Candidate candidate =
                    administration.prepare(storeId, destination, authorization, this.destination);
            // pendingWork::requireClear is passed as a gate that the administration can call
            // before it writes the selection.
            return administration.select(candidate, authorization, this.destination, pendingWork::requireClear);
        } finally { Arrays.fill(password, '\0');  }
    }
    /**
     * Signs in, then lets the administration resume or retry an interrupted switch using the same
     * callbacks.
     */
    @Override public ConfigurationWriteResult recover(char[] password, boolean retryFailedSwitch) throws Exception {
        try {
            signIn(password);
            return administration.recover(authorization, destination, pendingWork::requireClear, retryFailedSwitch);
        }
        finally { Arrays.fill(password, '\0'); }
    }

    /**
     * After the unapplied change is discarded, a fresh status is returned for the screen to show.
     */
    @Override public StoreConnectionScreen.Status cancelUnapplied(char[] password) throws Exception {
        try {
            signIn(password);
            administration.cancelUnapplied(authorization, pendingWork::requireClear);
            return inspect();
        } finally { Arrays.fill(password, '\0'); }
    }

    /**
     * Signs in, asks the administration to return to the saved connection, then returns a fresh
     * status.
     */
    @Override public StoreConnectionScreen.Status returnToSaved(char[] password) throws Exception {
        try {
            signIn(password);
            administration.returnToSaved(authorization, destination, pendingWork::requireClear);
            return inspect();
        } finally { Arrays.fill(password, '\0'); }
    }

    /**
     * Zeroes the secret before dropping the reference; callers hold secretLock.
     */
    private void clearSecret() { if (localSecret != null) Arrays.fill(localSecret, '\0'); localSecret = null; }

    /**
     * closed is set first, so requireOpen fails in calls still running. Sessions and grants are
     * then dropped, the secret is zeroed under its lock, and the source session and Cloud network
     * are released.
     */
    @Override public void close() {
        closed = true; cloudSession = null; cloudStore = null; latestGrant = null;
        synchronized (secretLock) {
            clearSecret();
        }
        source.clear();
        cloud.network().close();
    }
}
