/*
 * Runs the desktop window's store-selection flow: it loads the signed-in account's stores, shows a
 * picker or opens the single configured store, and swaps in a new store workspace once entry
 * succeeds. loadStores saves the screen to return to, raises the generation counter that scopes
 * background results and fetches stores. showStores or showConfiguredStore then call openStore,
 * which prepares entry in the background, handles pending connection changes and standalone,
 * retail-only and first-connection cases, and commits through StoreEntryCoordinator. The
 * generation, selectingStore and the saved return panel and button are state shared across these
 * methods. Store creation and owner standalone setup both hand off to SignupFlowScreen and reload
 * stores when it finishes.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OnboardingPublicService;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.SignupFlowScreen;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreChoice;
import com.alnomex.desktop.app.StoreEntryCoordinator;
import com.alnomex.desktop.app.StorePickerScreen;
import com.alnomex.desktop.app.WorkspaceDescriptor;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

final class AppFrame extends JFrame {
    private final WorkstationPlatform platform;
    private final WorkstationPlatform.InstalledHostPreparation ownerPreparation;
    private final AlnoMexApi api;
    private AlnoMexApi workspaceApi;
    private SessionAccess workspaceSession;
    /**
     * Holds the most recent report context. A newer observeEffectiveAccess call replaces it, so
     * the compareAndSet of an older background task no longer matches.
     */
    private final AtomicReference<EffectiveAccessReportContext> effectiveAccessReportContext = new AtomicReference<>();
    private final LocalStore local;
    private final LabelPrinting printing;
    private final OnboardingPublicService onboardingPublic;
    private final SavedConnectionStartup.Connection connection;
    private final AlnoMexApi signupApi;
    private final Runnable connectionChanged;
    /**
     * Read right after startRegisteredPrinting; while it is false, pusher printing is marked
     * settled at once.
     */
    private volatile boolean sharedPrintingOpening;
    private final PusherPrintReadiness pusherPrinting = new PusherPrintReadiness();
    private ProductImages images;
    private String email = "";
    private String userToken;
    private List<CloudStore> stores = List.of();
    private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * Set through the slip screen's busy callback, which also turns off navigation on a host that
     * supports it.
     */
    private boolean serverPrinterBusy;
    private ServiceStaffSlipScreen serverSlip;
    private JsonNode account = Json.MAPPER.createObjectNode();
    private AccessPolicy access;
    private SessionAccess sessionAccess;
    private final StoreEntryCoordinator storeEntry = new StoreEntryCoordinator();
    private final WorkspaceRuntimeManager workspaceRuntimes = new WorkspaceRuntimeManager();
    private JPanel storeReturnPanel;
    private JButton storeReturnDefault;
    /**
     * True from the first loadStores call until a store is committed or the switch is cancelled.
     * While true, a retry keeps the return panel saved by that first call.
     */
    private boolean selectingStore;
    /**
     * Each screen change takes a new value as its scope for async work, and cancelling also raises
     * it. Work started under an older number therefore no longer carries the current value.
     */
    private int generation;
    private JButton previous;

    /**
     * Identifies the API, session and store whose effective access was last observed.
     */
    private record EffectiveAccessReportContext(
            AlnoMexApi api,
            SessionAccess session,
            String storeId) {
    }

    /**
     * Refused when the workspace may not be left. The current pane is kept so the slip's close
     * action can restore that page.
     */
    private void showServerSlip(JsonNode order, ServiceStaffWorkspaceContext staff) {
        if (!canLeaveWorkspace(false)) return;
        var previous = (javax.swing.JPanel) getContentPane();
        ServiceStaffWorkspaceReads reads = serverReads();
        // The receipts fetch the order again by its id each time the slip asks to prepare, rather
        // than reusing the order passed in.
        CloudRetailReceipts receipts = new CloudRetailReceipts(
                workspaceApi, workspaceSession, activeStore.id(), local, printing, staff,
                workstationPrinters());
        // Closes an earlier slip so only one is open at a time.
        if (serverSlip != null) serverSlip.close();
        serverSlip = new ServiceStaffSlipScreen(order,
                () -> receipts.prepare(reads.order(order.path("id").asText())),
                () -> restoreServerPage(previous), this::showPrinterSetup,
                busy -> { serverPrinterBusy = busy;
                    if (getContentPane() instanceof ServiceStaffNavigation host) host.navigationEnabled(!busy); },
                this::expired);
        var root = shell(UiText.key("desktop.appFrame.orderSlip"), true);
        root.add(serverSlip);
        content(root, "serverSlip");
        // Clears the default button so Enter cannot fire a button from the replaced screen.
        getRootPane().setDefaultButton(null);
    }

    private void loadStores() {
        if (sessionAccess == null) return;
        // Only the first entry into selection records where to return. A retry from the picker
        // re-enters with selectingStore already true and keeps that return point.
        if (!selectingStore) {
            if (!canLeaveWorkspace()) return;
            // With no active store there is nothing to go back to, so the null panel also removes
            // the cancel action offered below.
            storeReturnPanel = activeStore == null ? null : (javax.swing.JPanel) getContentPane();
            storeReturnDefault = getRootPane().getDefaultButton();
            selectingStore = true;
        }
        // Drops any store entry still in progress before starting a fresh load.
        storeEntry.cancel();
        int scope = ++generation;
        var root = shell(connectionPolicy().storeSwitchAllowed() ? UiText.key("desktop.appFrame.yourStores") : UiText.key("desktop.appFrame.yourStore"));
        var loading = Theme.panel(new BorderLayout());
        loading.add(storeLoadingPanel(connectionPolicy().storeSwitchAllowed()
                ? UiText.key("desktop.appFrame.findingYourStores")
                : UiText.key("desktop.appFrame.openingYourStore"),
                UiText.key("desktop.appFrame.checkingYourAccountSAccess"),
                storeReturnPanel == null ? null : this::cancelStoreSwitch),
                BorderLayout.CENTER);
        root.add(loading, BorderLayout.CENTER);
        content(root, "loadingStores");
        getRootPane().setDefaultButton(null);
        // The session is captured so the fetch uses the session current at this moment, even if
        // the field changes later.
        var currentSession = sessionAccess;
        async(scope, currentSession::stores, result -> {
            stores = result;
            showStores();
        }, ex -> storesFailed(loading, ex));
    }

    private void cancelStoreSwitch() {
        // Cancelling only works during a selection that has a screen to return to.
        if (!selectingStore || storeReturnPanel == null) return;
        storeEntry.cancel();
        // Raising the generation moves it past the scope of any store load or entry still running.
        generation++;
        var previous = storeReturnPanel;
        var defaultButton = storeReturnDefault;
        selectingStore = false;
        storeReturnPanel = null;
        storeReturnDefault = null;
        // The saved panel is restored under its own name. A restored home page is then refreshed
        // through showHome.
        content(previous, previous.getName());
        getRootPane().setDefaultButton(defaultButton);
        if ("home".equals(previous.getName())) showHome("");
    }

    private void showStores() {
        // When switching is not allowed, the picker is skipped and the configured store opens
        // directly.
        if (!connectionPolicy().storeSwitchAllowed()) {
            showConfiguredStore();
            return;
        }
        int scope = ++generation;
        var root = shell(UiText.key("desktop.appFrame.chooseAStore"));
        // The active store is preselected. With none, the store remembered locally for this email
        // is used.
        String preferred = activeStore == null ? local.preferredStore(email) : activeStore.id();
        var choices = stores.stream().map(CloudStore::profile)
                .map(store -> StoreChoice.from(store, Money.unit(store.currency()))).toList();
        // A one-slot array lets the choice callback refer to the picker before the constructor has
        // returned.
        StorePickerScreen[] screen = new StorePickerScreen[1];
        screen[0] = new StorePickerScreen(choices, preferred,
                choice -> openStore(choice.id(), scope, screen[0], screen[0].defaultButton(),
                        screen[0]::failed),
                storeReturnPanel == null ? null : this::cancelStoreSwitch, this::loadStores);
        screen[0].createStore(this::showStoreCreation);
        root.add(screen[0]);
        content(root, "stores");
        getRootPane().setDefaultButton(screen[0].defaultButton());
    }

    private void showConfiguredStore() {
        int scope = ++generation;
        var root = shell(UiText.key("desktop.appFrame.yourStore"));
        var body = Theme.panel(new BorderLayout());
        body.add(statePanel(UiText.key("desktop.appFrame.openingYourStore"),
                UiText.key("desktop.appFrame.checkingYourAccountSAccess"), true, null));
        root.add(body);
        content(root, "openingConfiguredStore");
        getRootPane().setDefaultButton(null);
        // On failure the loading state is replaced by an error with a retry, which reloads stores,
        // and a sign-out action.
        Consumer<UiText> failed = message -> {
            body.removeAll();
            body.add(statePanel(UiText.key("desktop.appFrame.weCouldnTOpenYourStore"), message, false, this::loadStores));
            var actions = Theme.panel(new FlowLayout(FlowLayout.CENTER));
            actions.add(LocalizedText.action(UiText.key("desktop.appFrame.signOut"), "localEntrySignOut", false, () -> showLogin("")));
            body.add(actions, BorderLayout.SOUTH);
            body.revalidate();
            body.repaint();
        };
        openStore(connectionPolicy().storeId(), scope, null, null, failed);
    }

    private void openStore(String storeId, int scope, StorePickerScreen picker, JComponent indicator,
            Consumer<UiText> failed) {
        // Picking the store that is already active just returns to it. The configured-store path
        // passes no picker and always goes on to open.
        if (activeStore != null && storeId.equals(activeStore.id()) && picker != null) {
            cancelStoreSwitch();
            return;
        }
        var target = new WorkspaceKey(api.environment(),
                sessionAccess.actor(), storeId);
        // The attempt token marks this entry; every later callback checks it so a superseded
        // attempt changes nothing.
        var attempt = storeEntry.begin(target);
        var currentSession = sessionAccess;
        if (picker != null) picker.busy();
        async(indicator, scope, () -> prepareCloudEntry(currentSession, storeId), prepared -> {
            if (!storeEntry.isCurrent(attempt)) return;
            var loaded = prepared.selected();
            // A saved connection change blocks normal entry. For example, a pending store 42 with
            // storeId "42" continues that connection, while storeId "7" fails with a message
            // naming store 42.
            if (prepared.pendingSwitch() != null) {
                storeEntry.cancel();
                if (!storeId.equals(Long.toString(prepared.pendingSwitch().storeId()))) {
                    failed.accept(pendingConnectionMessage(stores, prepared.pendingSwitch().storeId()));
                    return;
                }
                openStoreConnection(currentSession, storeId);
                return;
            }
            // Standalone stores under a cloud policy either open their saved connection, when it
            // is past initial setup, or resume the owner's local setup. Under any other policy
            // they open only when setup is COMPLETE.
            if (loaded.store().profile().operatingModel() == OperatingModel.STANDALONE) {
                if (connectionPolicy().cloud()) {
                    storeEntry.cancel();
                    if (connection != null && !connection.initialSetup()) {
                        openStoreConnection(currentSession, storeId);
                    } else {
                        resumeOwnerStandaloneSetup(loaded, failed);
                    }
                    return;
                }
                if (loaded.store().profile().standaloneSetupStatus() != StandaloneSetupStatus.COMPLETE) {
                    storeEntry.cancel();
                    failed.accept(UiText.key("desktop.appFrame.thisStoreSLocalSetupIsIncompleteAskItsOwner"));
                    return;
                }
            }
            // Without service-staff context, a non-retail store is blocked and the picker is shown
            // again.
            if (prepared.staff() == null && nonRetail(loaded.store().profile())) {
                storeEntry.cancel();
                retailOnlyBlocked(loaded.store().profile(), this::showStores);
                return;
            }
            // Builds the next workspace runtime, images, access, API and session as a candidate,
            // and makes them live only if the coordinator commits this attempt.
            Runnable enter = () -> {
                if (!canLeaveRestore()) {
                    storeEntry.cancel();
                    return;
                }
                var descriptor = new WorkspaceDescriptor(target, api.environmentProfile());
                AlnoMexApi nextApi = api.forWorkspace(target);
                SessionAccess nextSession = sessionAccess.forWorkspace(nextApi);
                WorkspaceRuntime candidate = WorkspaceRuntime.cloud(
                        descriptor, nextApi, nextSession, loaded, local);
                ProductImages candidateImages = new ProductImages(candidate.services().images());
                boolean committed;
                try {
                    // The service-staff restriction is resolved before the swap. The checked
                    // IOException from restrict is rethrown unchecked, and the catch below then
                    // discards the candidate.
                    AccessPolicy nextAccess;
                    try {
                        nextAccess = prepared.staff() == null ? loaded.access()
                                : prepared.staff().restrict(nextSession, loaded).access();
                    } catch (IOException restrictFailure) {
                        throw new IllegalStateException(restrictFailure);
                    }
                    // The swap callback stops the old workspace, installs the candidate and then
                    // sets every workspace field, so all of them change together inside the
                    // commit.
                    committed = storeEntry.commit(attempt, descriptor, () -> {
                        workspaceRuntimes.commit(candidate, () -> {
                            stopStoreWorkspace();
                            images = candidateImages;
                        });
                        activeStore = loaded.store();
                        access = nextAccess;
                        workspaceApi = nextApi;
                        workspaceSession = nextSession;
                        serviceStaffWorkspace = prepared.staff();
                        installSessionRecovery(workspaceApi, workspaceSession, loaded.store().id());
                    });
                } catch (RuntimeException failure) {
                    // On any runtime failure, including a wrapped restrict failure, the
                    // candidate's images and runtime are released before the exception is
                    // rethrown.
                    candidateImages.close();
                    candidate.discard();
                    throw failure;
                }
                // A commit that was refused, such as one from a superseded attempt, releases the
                // candidate the same way without an error.
                if (!committed) {
                    candidateImages.close();
                    candidate.discard();
                    return;
                }
                // Leaving selection mode keeps a later loadStores from returning to the replaced
                // workspace.
                selectingStore = false;
                storeReturnPanel = null;
                storeReturnDefault = null;
                showHome("");
                observeEffectiveAccess(workspaceApi, workspaceSession, activeStore);
                // Printing readiness is reset to opening before registered printing starts and is
                // settled at once only when no shared printing is opening.
                pusherPrinting.opening();
                startRegisteredPrinting();
                if (!sharedPrintingOpening) pusherPrinting.settled(true);
                startCloudMessaging();
                // The email is captured before the background save, and save results and failures
                // are ignored.
                String actorEmail = email;
                WorkspaceUi.background(() -> {
                    local.save(actorEmail, loaded.store());
                    return null;
                }, ignored -> {}, saveFailure -> {});
            };
            // On a first connection, the verified store is saved as the seed first and the
            // workspace is entered only after that. A failure offers a way back to the stores.
            if (connection != null && connection.initialSetup()) {
                saveFirstConnection(() -> {
                    connection.seedVerifiedCloud(loaded.store().profile());
                    return null;
                }, enter, () -> failed.accept(UiText.key("desktop.appFrame.chooseAStoreToTrySavingTheFirstConnectionAgain")),
                        UiText.key("desktop.appFrame.backToStores"));
            } else enter.run();
        }, ex -> {
            // Late failures from a superseded attempt are dropped, and an expired session is
            // handled before any message is shown.
            if (!storeEntry.isCurrent(attempt)) return;
            storeEntry.cancel();
            if (expired(ex)) return;
            try {
                // Service staff, or any non-merchant under a cloud policy, get the staff recovery
                // screen. If this profile lookup itself fails, the generic message below is shown
                // instead.
                var kind = currentSession.profile(storeId).kind();
                if (kind == WorkspaceProfileResolver.Kind.SERVICE_STAFF
                        || connectionPolicy().cloud()
                        && kind != WorkspaceProfileResolver.Kind.MERCHANT) {
                    showServiceStaffRecovery(ex, friendly(ex));
                    return;
                }
            } catch (IOException ignored) {
            }
            failed.accept(friendlyText(ex));
        });
    }

    private void observeEffectiveAccess(AlnoMexApi selectedApi,
            SessionAccess selectedSession, CloudStore selectedStore) {
        // Does nothing when any input is missing or the environment does not support the
        // comparison.
        if (selectedApi == null || selectedSession == null || selectedStore == null
                || !EffectiveAccessComparison.supported(selectedApi.environment())) return;
        // Carries the observed comparison back from the background task until its report may be sent.
        record Observation(EffectiveAccessReportContext context, String token, Runnable report) {
        }
        var context = new EffectiveAccessReportContext(
                selectedApi, selectedSession, selectedStore.id());
        // The context is stored before the background work so that the newest call is the one that
        // can be claimed.
        effectiveAccessReportContext.set(context);
        WorkspaceUi.background(() -> {
            AlnoMexApi.Session account = selectedSession.accountSnapshot();
            return new Observation(context, account.token(),
                    EffectiveAccessComparison.observe(selectedApi, account, selectedStore)::report);
        }, observed -> CompletableFuture.runAsync(() -> {
            if (selectedSession.claimCurrentAccountToken(observed.token(),
                    () -> effectiveAccessReportContext.compareAndSet(observed.context(), null))) {
                observed.report().run();
            }
        }), ignored -> {});
    }

    /**
     * For example, pending id 42 with a store whose id is "42" and whose name is "Main" gives the
     * message naming Main. A blank name or no match gives the generic message.
     */
    static UiText pendingConnectionMessage(List<CloudStore> stores, long pendingStoreId) {
        return stores.stream()
                .filter(store -> Long.toString(pendingStoreId).equals(store.id()))
                .map(CloudStore::name).filter(name -> name != null && !name.isBlank()).findFirst()
                .map(name -> UiText.key("desktop.appFrame.finishTheSavedConnectionChangeForStoreFirst",
                        Map.of("value1", name)))
                .orElseGet(() -> UiText.key("desktop.appFrame.finishTheSavedConnectionChangeBeforeOpeningAnotherStore"));
    }

    private void showStoreCreation() {
        // Needs signup to be allowed, a session, an account and a non-blank user token.
        if (!connectionPolicy().signupAllowed()) return;
        if (sessionAccess == null || account == null || userToken == null || userToken.isBlank()) return;
        // An unverified email sends the user to the pending-verification screen instead of store
        // setup.
        if (!account.path("email_verified").asBoolean(false)) {
            showPendingVerification(new AlnoMexApi.Session(userToken, account));
            return;
        }
        try {
            // The usable screen size is read once here and supplied to the gateway as a fixed
            // value.
            var screen = usableScreen(getGraphicsConfiguration()).getSize();
            var gateway = new ProductionOnboardingGateway(signupApi, () -> screen);
            String first = Json.text(account, "first_name", "Store owner");
            String last = Json.text(account, "last_name");
            String phone = Json.text(account, "phone");
            String accountEmail = Json.text(account, "email", email);
            String display = (first + " " + last).trim();
            var verified = new OnboardingGateway.Account(
                    Json.text(account, "id"), accountEmail, display, userToken, true);
            // Both the address callback and setup completion go back to reloading stores.
            var signup = new SignupFlowScreen(accountEmail, address -> loadStores(),
                    onboardingPublic, gateway, ownerPreparation,
                    result -> completeCloudSetup(result, this::loadStores), true);
            signup.resumeVerified(verified, new StandalonePreparation.Owner(
                    first, last, phone, ZoneId.systemDefault().getId()));
            content(signup, "signupStoreResume");
            getRootPane().setDefaultButton(signup.defaultButton());
        } catch (Exception failure) {
            var root = shell(UiText.key("desktop.appFrame.createAStore"));
            root.add(statePanel(UiText.key("desktop.appFrame.storeSetupCouldNotOpen"), friendlyText(failure), false,
                    this::showStores));
            content(root, "storeCreationError");
        }
    }

    private void resumeOwnerStandaloneSetup(SessionAccess.Context selected,
            Consumer<UiText> failed) {
        // Finishing setup needs a saved connection, a change callback and owner preparation on
        // this installation; otherwise a message names the platform.
        if (connection == null || connectionChanged == null || !ownerPreparation.available()) {
            failed.accept(UiText.key("desktop.appFrame.installTheCompleteAlnomexWorkstationPackageForToFinishThis",
                    Map.of("value1", platform.name())));
            return;
        }
        String actor = Json.text(account, "id");
        // Only an account in store mode whose id equals the store's owner_id may continue.
        if (!selected.access().storeMode()
                || !actor.equals(Json.text(selected.store().context(), "owner_id"))) {
            failed.accept(UiText.key("desktop.appFrame.theStoreOwnerMustFinishThisComputerSLocalSetup"));
            return;
        }
        var screen = usableScreen(getGraphicsConfiguration()).getSize();
        String first = Json.text(account, "first_name", "Store owner");
        String last = Json.text(account, "last_name");
        String phone = Json.text(account, "phone");
        String address = Json.text(account, "email", email);
        var verified = new OnboardingGateway.Account(actor, address,
                (first + " " + last).trim(), userToken, true);
        var signup = new SignupFlowScreen(address, ignored -> loadStores(),
                onboardingPublic, new ProductionOnboardingGateway(signupApi, () -> screen),
                ownerPreparation, result -> completeCloudSetup(result, this::loadStores),
                true);
        // Setup resumes at the standalone step with the selected store's profile as the commit,
        // using the account's names, phone and the system time zone.
        signup.resumeStandalone(verified,
                new OnboardingGateway.StoreCommit(selected.store().profile()),
                new StandalonePreparation.Owner(first, last, phone,
                        ZoneId.systemDefault().getId()));
        content(signup, "signupStandaloneResume");
        getRootPane().setDefaultButton(signup.defaultButton());
    }

}
