/*
 * Part of the main desktop window: it swaps the frame's content between the home screen, backups,
 * store settings, store connection, receipt settings and dining tables for the active store. Most
 * show methods follow the same order. They check that open workspaces can be left, bump
 * `generation`, stop search, drop focus, close the workspace they replace, then build a shell
 * panel and install it with `content`. Background calls go through `async` with the `generation`
 * value captured as a scope, and `pollHomeBackup` compares that scope before each step.
 * `activeStore`, `access` and `workspaceSession` are shared by every screen, and most methods
 * return early while they are null.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.features.backup.ui.BackupCloudReconnectDialog;
import com.alnomex.desktop.features.backup.ui.BackupRestoreScreen;
import com.alnomex.desktop.features.categories.ui.CategoriesWorkspace;
import com.alnomex.desktop.features.customers.ui.CustomersWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningSessionsWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningStaffWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningTablesWorkspace;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.ui.HomeScreen;
import com.alnomex.desktop.features.products.ui.ProductsScreen;
import com.alnomex.desktop.features.registers.ui.RegisterWorkspace;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.features.sales.ui.SalesWorkspace;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.features.settings.ui.StoreSettingsScreen;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

final class AppFrame extends JFrame {
    private final WorkstationPlatform platform;
    private final WorkstationPlatform.InstalledHostPreparation ownerPreparation;
    private final AlnoMexApi api;
    /**
     * Supplies the recovery scope for the retail draft store that `showHome` reads.
     */
    private AlnoMexApi workspaceApi;
    /**
     * Session that reads and refreshes store context. Methods copy it into a local before starting
     * async work, so callbacks keep the session that was current when the work began.
     */
    private SessionAccess workspaceSession;
    /**
     * Set by the store connection screen through its saving callback.
     */
    private boolean connectionSaving;
    private final LocalStore local;
    private final LabelPrinting printing;
    private final SavedConnectionStartup.Connection connection;
    private final AlnoMexApi signupApi;
    private final Runnable connectionChanged;
    private StoreConnectionScreen storeConnectionWorkspace;
    /**
     * Volatile because `showHome` reads it inside an async callback. When it is present, it is
     * reconciled with the store, actor and access after each home context read.
     */
    private volatile SharedPrintAgent sharedPrinting;
    private String email = "";
    /**
     * Null means no store is selected. The navigation methods below return without changing the
     * screen while it is null.
     */
    private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * Starts as an empty object node, so `Json.text` lookups of `first_name` and `email` always
     * have a node to read before an account is loaded.
     */
    private JsonNode account = Json.MAPPER.createObjectNode();
    private AccessPolicy access;
    private PosScreen selling;
    private SalesWorkspace salesWorkspace;
    private RegisterWorkspace registerWorkspace;
    private ProductsScreen productWorkspace;
    private CategoriesWorkspace categoryWorkspace;
    private DiningTablesWorkspace diningTablesWorkspace;
    private DiningSessionsWorkspace diningSessionsWorkspace;
    private DiningStaffWorkspace diningStaffWorkspace;
    private StoreSettingsScreen storeSettingsWorkspace;
    private ReceiptSettingsScreen receiptSettingsWorkspace;
    private BackupRestoreScreen backupWorkspace;
    /**
     * Incremented on each navigation. Async work and backup polling capture it as `scope`, and
     * `pollHomeBackup` stops once the two values differ.
     */
    private int generation;
    private JButton previous;
    private CustomersWorkspace customersWorkspace;

    /**
     * Each check can cancel navigation, and the checks run in a fixed order. Customers close once
     * their check passes, both settings screens close only after both pass, and backups, sales and
     * products follow. The rest close only after the store and POS checks also pass.
     */
    private void showHome(String warning) {
        if (diningSessionsWorkspace != null && !diningSessionsWorkspace.canLeave()) return;
        if (diningStaffWorkspace != null && !diningStaffWorkspace.canLeave()) return;
        if (diningTablesWorkspace != null && !diningTablesWorkspace.canLeave()) return;
        if (registerWorkspace != null && !registerWorkspace.canLeave()) return;
        if (categoryWorkspace != null && !categoryWorkspace.canLeave()) return;
        if (customersWorkspace != null && !customersWorkspace.canLeave()) return;
        closeCustomers();
        if (storeSettingsWorkspace != null && !storeSettingsWorkspace.canLeave()) return;
        if (receiptSettingsWorkspace != null && !receiptSettingsWorkspace.canLeave()) return;
        closeSettings();
        if (!canLeaveRestore()) return;
        closeBackups();
        if (salesWorkspace != null && !salesWorkspace.canLeave()) return;
        closeSalesWorkspace();
        if (productWorkspace != null && !productWorkspace.canLeave()) return;
        if (productWorkspace != null) {
            productWorkspace.close();
            productWorkspace = null;
        }
        if (activeStore == null) return;
        if (selling != null && !selling.canLeave()) return;
        closeRegisterWorkspace();
        closeCategories();
        closeDiningTables();
        // Invalidates work scheduled by the previous screen before the home screen starts its own.
        generation++;
        stopSearch();
        leaveFocus();
        // Service staff get a restricted session and their own home. If restricting fails with an
        // IOException, the recovery screen is shown and the normal home is never built.
        if (serviceStaffWorkspace != null) {
            try {
                serviceStaffWorkspace.restrict(workspaceSession,
                        new SessionAccess.Context(activeStore, access));
            } catch (IOException failure) {
                showServiceStaffRecovery(failure, failure.getMessage());
                return;
            }
            showServiceStaffHome(warning);
            return;
        }
        // The home reports a current sale if either the live POS has a cart or the saved retail
        // draft has a current entry. Paused counts only saved drafts. A draft read failure
        // replaces the warning text rather than aborting the home screen.
        boolean current = selling != null && selling.hasCart();
        int paused = 0;
        try {
            DraftStore saved = new DraftStore(local.draftsDirectory(),
                    workspaceApi.recoveryScope(), email, activeStore.id(), "retail");
            current = current || saved.state().current() != null;
            paused = saved.state().paused().size();
        } catch (IOException ex) {
            warning = ex.getMessage();
        }
        JPanel root = shell(UiText.key("desktop.appFrame.home"));
        HomeScreen home = new HomeScreen(activeStore.profile(), access,
                Json.text(account, "first_name", email), current, paused,
                this::showSelling, this::showSalesHistory, () -> showProducts(""),
                this::showHistory,
                this::showPrinterSetup,
                connectionPolicy().storeSwitchAllowed() ? this::loadStores : null,
                this::refreshHomeAccess, warning);
        home.categories(this::showCategories);
        home.mediaLibrary(() -> showProductWorkspace(true));
        home.customers(this::showCustomers);
        // Each of the four dining destinations maps to its show method. The Runnable casts give
        // `Map.of` one value type.
        home.dining(Map.of(
                MerchantDiningAccess.Destination.SALE, (Runnable) this::showDiningSale,
                MerchantDiningAccess.Destination.SESSIONS, (Runnable) this::showDiningSessions,
                MerchantDiningAccess.Destination.TABLES, (Runnable) this::showDiningTables,
                MerchantDiningAccess.Destination.STAFF, (Runnable) this::showDiningStaff));
        root.add(home);
        content(root, "home");
        getRootPane().setDefaultButton(null);
        // Snapshot the scope, store id and session now, so the callbacks below work against the
        // values of this navigation even if the fields change later.
        int scope = generation;
        String storeId = activeStore.id();
        SessionAccess currentSession = workspaceSession;
        // Only standalone stores show backup status. The home first shows a checking state, then
        // replaces it with the fetched status and starts polling while that status is active.
        if (activeStore.profile().operatingModel()
                == com.alnomex.desktop.app.OperatingModel.STANDALONE) {
            BackupOperations backups = cloudRuntime().services().backups();
            home.backups(
                    BackupOperations.Status.checking(access.management()),
                    access.management() ? this::showBackups : null);
            async(scope, backups::status, value -> {
                observeBackup(backups, value);
                home.backups(value,
                        access.management() && value.canManage()
                                ? this::showBackups : null);
                pollHomeBackup(scope, home, backups, value, 0);
            }, backupFailure -> {
                // An expired failure belongs to an earlier screen and is dropped. Any other
                // failure marks the checking state offline.
                if (!expired(backupFailure)) {
                    home.backups(
                            BackupOperations.Status.checking(
                                    access.management()).offline(),
                            access.management() ? this::showBackups : null);
                }
            });
        }
        // Reloads the store context. On success it updates shared state, reconciles shared
        // printing, then loads the sales overview in a nested async call under the same scope.
        async(scope, () -> currentSession.read(storeId), context -> {
            updateCloudContext(context);
            if (sharedPrinting != null) {
                long stationPauseRevision = sharedPrinting.reconcile(
                        activeStore.id(), currentSession.actor(), access);
                // A negative revision means there is nothing to persist. Zero or more is written
                // as the printer session pause.
                if (stationPauseRevision >= 0) {
                    persistPrinterSessionPause(sharedPrinting, stationPauseRevision);
                }
            }
            // The home context is built from the freshly read context rather than from the
            // possibly older `activeStore`.
            HomeOperations.Context snapshot = new HomeOperations.Context(
                    context.store().profile(), context.access());
            HomeOperations orders = cloudRuntime().services().home();
            home.context(snapshot);
            home.settings(access.storeSettings() ? this::showStoreSettings : null,
                    access.receiptSettings() ? this::showReceiptSettings : null);
            home.orders(orders, this::showPendingOrders,
                    id -> showActivityOrder(id, () -> showHome("")), this::expired);
            async(scope, orders::overview,
                    summary -> home.loaded(snapshot, summary, ""),
                    summaryFailure -> {
                        if (expired(summaryFailure)) return;
                        // A 403 gets a role-specific message. Any other overview failure gets the
                        // generic retry message.
                        home.failed(UiText.key(
                                summaryFailure instanceof ApiException apiError
                                        && apiError.status == 403
                                                ? "desktop.appFrame.theSalesSummaryIsNotAvailableForYourRole"
                                                : "desktop.appFrame.weCouldnTRefreshYourSalesSummaryPleaseTryAgain"));
                    });
        }, storeFailure -> {
            if (expired(storeFailure)) return;
            // A 403 on the store read sends the user back to the store list instead of showing a
            // failure on this home.
            if (storeFailure instanceof ApiException apiError && apiError.status == 403) {
                loadStores();
                return;
            }
            home.failed(UiText.key("desktop.appFrame.weCouldnTRefreshThisStorePleaseTryAgain"));
        });
    }

    /**
     * Polling stops when the scope no longer matches `generation`, the home is no longer
     * displayable, the status is not active, or 120 attempts have run. Each attempt waits 3000 ms,
     * so a status that stays active is polled for about 120 × 3 s = 360 s before polling gives up.
     */
    private void pollHomeBackup(int scope, HomeScreen home, BackupOperations backups,
                                 BackupOperations.Status status, int attempt) {
        if (scope != generation || !home.isDisplayable() || !status.active()
                || attempt >= 120) return;
        // One-shot timer: repeats are disabled and the handler also stops it. The scope and
        // displayability are checked again because the user may navigate away during the 3 s wait.
        Timer timer = new Timer(3000, event -> {
            ((Timer) event.getSource()).stop();
            if (scope != generation || !home.isDisplayable()) return;
            async(scope, backups::status, value -> {
                observeBackup(backups, value);
                home.backups(value, access != null && access.management()
                                && value.canManage() ? this::showBackups : null);
                // Each successful fetch schedules the next attempt with the counter raised by one.
                // A failure shows the last status as offline and schedules nothing further.
                pollHomeBackup(scope, home, backups, value, attempt + 1);
            }, failure -> {
                if (!expired(failure)) {
                    home.backups(status.offline(), access != null
                            && access.management() ? this::showBackups : null);
                }
            });
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Closes and clears the store connection, receipt settings and store settings screens without
     * asking them. Callers run the `canLeave` checks first.
     */
    private void closeSettings() {
        if (storeConnectionWorkspace != null) {
            storeConnectionWorkspace.close();
            storeConnectionWorkspace = null;
        }
        if (receiptSettingsWorkspace != null) {
            receiptSettingsWorkspace.close();
            receiptSettingsWorkspace = null;
        }
        if (storeSettingsWorkspace != null) {
            storeSettingsWorkspace.close();
            storeSettingsWorkspace = null;
        }
    }

    private void closeBackups() {
        if (backupWorkspace != null) {
            backupWorkspace.close();
            backupWorkspace = null;
        }
    }

    /**
     * Backups are open only to management in standalone stores. The reconnect action is null
     * unless `backupCloudReconnectAvailable` allows it at the moment the screen opens.
     */
    private void showBackups() {
        if (activeStore == null || access == null || !access.management()
                || activeStore.profile().operatingModel()
                        != OperatingModel.STANDALONE) return;
        generation++;
        stopSearch();
        leaveFocus();
        closeBackups();
        BackupOperations operations = cloudRuntime().services().backups();
        Runnable reconnect = backupCloudReconnectAvailable()
                ? this::showBackupCloudReconnect : null;
        backupWorkspace = new BackupRestoreScreen(operations, activeStore.profile(),
                true, () -> showHome(""), this::expired,
                status -> observeBackup(operations, status), this::canLeaveRestore,
                reconnect);
        JPanel root = shell(UiText.key("backup.backupUi.title"), true);
        root.add(backupWorkspace);
        content(root, "backups");
        getRootPane().setDefaultButton(null);
    }

    /**
     * True only for a standalone deployment with owner preparation and host management available.
     * The connection target must also be local, on this computer, and match the installation that
     * `api` targets. Finally, in store mode, the session's cloud actor for this store must equal
     * the store context's `cloud_owner_id`. Any exception while reading the actor id counts as
     * unavailable.
     */
    private boolean backupCloudReconnectAvailable() {
        if (activeStore == null || access == null || workspaceSession == null
                || connection == null || connection.profile() == null
                || !connection.profile().deployment().equals(ConnectionDeployment.STANDALONE)
                || !ownerPreparation.available() || !platform.hostManagementAvailable()) return false;
        var target = connection.profile().target();
        if (target.kind() != ConnectionTarget.ServerKind.LOCAL
                || !target.ownComputer() || !WorkstationPlatform.matchesInstallation(
                target, api.connectionTarget())) return false;
        try {
            String owner = workspaceSession.cloudActorId(activeStore.id());
            return access.storeMode() && owner.equals(
                    Json.text(activeStore.context(), "cloud_owner_id"));
        } catch (Exception unavailable) {
            return false;
        }
    }

    private void showBackupCloudReconnect() {
        // Availability is checked again because the conditions may have changed since the backup
        // screen offered the action.
        if (!backupCloudReconnectAvailable() || activeStore == null
                || connection == null || connection.profile() == null
                || workspaceSession == null) return;
        // Store, target, operation id, session, email and usable screen size are captured when the
        // dialog opens. The reconnect callback therefore uses these values even if the frame's
        // fields change while the dialog is up.
        StoreProfile store = activeStore.profile();
        ConnectionTarget expected = connection.profile().target();
        UUID operation = connection.profile().operationId();
        SessionAccess current = workspaceSession;
        String email = Json.text(account, "email");
        Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
        // The dialog passes the cloud and local credentials to `BackupCloudReconnect`. On success,
        // the login screen is shown with the success message.
        BackupCloudReconnectDialog.show(this, email,
                (cloudEmail, cloudPassword, localPassword) -> BackupCloudReconnect.reconnect(
                        BackupCloudReconnect.using(signupApi),
                        BackupCloudReconnect.using(current), store, expected,
                        operation, ownerPreparation, cloudEmail, cloudPassword,
                        localPassword, screen),
                () -> showLogin(UiText.key("backup.backupUi.reconnectSuccess")));
    }

    /**
     * Requires the store settings permission. The connection settings entry is added only in store
     * mode, with a saved connection, a change callback and platform support.
     */
    private void showStoreSettings() {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.storeSettings()) return;
        generation++;
        stopSearch();
        leaveFocus();
        closeSettings();
        storeSettingsWorkspace = CloudWorkspaces.storeSettings(cloudRuntime(),
                this::settingsSaved, this::expired);
        storeSettingsWorkspace.backToHome(() -> showHome(""));
        if (access.storeMode() && connection != null && connectionChanged != null
                && platform.storeConnectionAvailable()) {
            storeSettingsWorkspace.connectionSettings(this::showStoreConnection);
        }
        JPanel root = shell(UiText.key("desktop.appFrame.storeDetails"), true);
        root.add(storeSettingsWorkspace);
        content(root, "storeSettings");
        getRootPane().setDefaultButton(null);
    }

    /**
     * The null check on `storeConnectionWorkspace` keeps a second connection screen from opening
     * while one is already shown.
     */
    private void showStoreConnection() {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.storeMode() || connection == null || connectionChanged == null
                || storeConnectionWorkspace != null) return;
        openStoreConnection(workspaceSession, activeStore.id());
    }

    /**
     * Stores the current content pane and default button so that closing the connection screen can
     * put them back unchanged. If the controller cannot be created, an IOException shows a message
     * dialog and leaves the screen as it was.
     */
    private void openStoreConnection(SessionAccess authority, String storeId) {
        if (connection == null || connectionChanged == null
                || storeConnectionWorkspace != null) return;
        JPanel previous = (JPanel) getContentPane();
        JButton previousDefault = getRootPane().getDefaultButton();
        StoreConnectionController controller;
        try {
            controller = new StoreConnectionController(authority, storeId, local,
                    () -> usableScreen(getGraphicsConfiguration()).getSize(),
                    platform);
        } catch (IOException denied) {
            JOptionPane.showMessageDialog(this, friendly(denied));
            return;
        }
        // On close, the field is cleared so the screen can be opened again. The saved pane gets
        // the current theme reapplied before it is reinstalled and revalidated.
        storeConnectionWorkspace = new StoreConnectionScreen(controller, () -> {
            storeConnectionWorkspace = null;
            Theme.ensureCurrent(previous);
            setContentPane(previous);
            getRootPane().setDefaultButton(previousDefault);
            revalidate();
            repaint();
        }, saved -> connectionChanged.run(), value -> connectionSaving = value,
                this::canLeaveWorkspace);
        JPanel root = shell(UiText.key("desktop.appFrame.storeConnection"), true);
        root.add(storeConnectionWorkspace);
        content(root, "storeConnection");
        getRootPane().setDefaultButton(null);
    }

    private void showReceiptSettings() {
        showReceiptSettings(false);
    }

    /**
     * `preserveCheckout` is passed through to `settingsSaved`, so saving from this screen either
     * keeps or closes the open POS.
     */
    private void showReceiptSettings(boolean preserveCheckout) {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.receiptSettings()) return;
        generation++;
        stopSearch();
        leaveFocus();
        closeSettings();
        receiptSettingsWorkspace = CloudWorkspaces.receiptSettings(cloudRuntime(),
                context -> settingsSaved(context, preserveCheckout), this::expired);
        receiptSettingsWorkspace.backToHome(() -> showHome(""));
        receiptSettingsWorkspace.testPrinter(
                ReceiptSettingsPrinting.scoped(workstationPrinters(), workspaceSession));
        ReceiptSettingsScreen editor = receiptSettingsWorkspace;
        // Swaps in a destination chooser for sample receipts. Returning reinstalls the receipt
        // settings pane under its `receiptSettings` name and runs the editor's callback. The two
        // selection callbacks do nothing here, and local setup is turned off.
        editor.printerChooser(returned -> {
            JPanel previous = (JPanel) getContentPane();
            JPanel choiceRoot = shell(UiText.key("desktop.appFrame.receiptSettingsPrintDestinations"), true);
            PrinterDestinationsScreen chooser = new PrinterDestinationsScreen(workstationPrinters(),
                    activeStore.name(), PrinterPurpose.RECEIPTS, () -> {
                        content(previous, "receiptSettings");
                        returned.run();
                    }, ignored -> {
                    }, ignored -> {
                    });
            chooser.receiptDocuments("RECEIPT_SAMPLE", "Receipt samples");
            chooser.localSetupAvailable(false);
            chooser.returnLabel("← Sample receipt");
            choiceRoot.add(chooser);
            content(choiceRoot, "samplePrinterChoice");
        });
        JPanel root = shell(UiText.key("desktop.appFrame.receiptSettings"), true);
        root.add(receiptSettingsWorkspace);
        content(root, "receiptSettings");
        getRootPane().setDefaultButton(null);
    }

    /**
     * Opens receipt settings without closing the POS, then overrides the tester and preview paper.
     * It does nothing while printing is busy or the receipt settings permission is missing.
     */
    private void printerReceiptSettings(JPanel previous,
                                        ReceiptSettingsScreen.TestPrinter tester,
                                        String paper) {
        if (access == null || !access.receiptSettings() || printing.busy()) return;
        showReceiptSettings(true);
        ReceiptSettingsScreen editor = receiptSettingsWorkspace;
        editor.testPrinter(tester);
        editor.previewPaper(paper);
        // Back returns to the caller's panel, reusing its component name as the content key,
        // instead of going home. It does this only after the editor agrees to leave.
        editor.backToHome(() -> {
            if (!editor.canLeave()) return;
            editor.close();
            receiptSettingsWorkspace = null;
            content(previous, previous.getName());
        });
    }

    private void settingsSaved(SessionAccess.Context context) {
        settingsSaved(context, false);
    }

    /**
     * When checkout is preserved, the live POS is told receipt settings changed. Otherwise the POS
     * is closed and cleared, so the next visit builds it again from the updated context.
     */
    private void settingsSaved(SessionAccess.Context context, boolean preserveCheckout) {
        updateCloudContext(context);
        if (preserveCheckout && selling != null) selling.receiptSettingsChanged();
        if (!preserveCheckout && selling != null) {
            selling.close();
            selling = null;
        }
        // Copies the store and email so the background save writes the values from this moment.
        // The save's result and failure are both ignored.
        CloudStore saved = activeStore;
        String actorEmail = email;
        WorkspaceUi.background(() -> {
            local.save(actorEmail, saved);
            return true;
        }, ignored -> {
        }, ignored -> {
        });
        // Printing is restarted last, after the context and local save have been started.
        startRegisteredPrinting();
    }

    /**
     * Refused while the POS cannot be left. A checking panel covers the home until the refresh
     * finishes.
     */
    private void refreshHomeAccess() {
        if (activeStore == null || workspaceSession == null) return;
        if (selling != null && !selling.canLeave()) return;
        int scope = ++generation;
        stopSearch();
        String storeId = activeStore.id();
        SessionAccess currentSession = workspaceSession;
        JPanel root = shell(UiText.key("desktop.appFrame.home"));
        root.add(statePanel(ui("checkingYourWorkspace"),
                ui("refreshingStoreSettingsAndYourAccess"), true, null),
                BorderLayout.CENTER);
        content(root, "refreshingAccess");
        getRootPane().setDefaultButton(null);
        // On success the POS is closed, because its access may have changed, and home is rebuilt.
        // A 403 returns to the store list, and other failures rebuild home with a friendly
        // warning.
        async(scope, () -> currentSession.refresh(storeId), context -> {
            updateCloudContext(context);
            if (selling != null) {
                selling.close();
                selling = null;
            }
            showHome("");
        }, ex -> {
            if (expired(ex)) return;
            if (ex instanceof ApiException apiError && apiError.status == 403) {
                loadStores();
                return;
            }
            showHome(friendly(ex));
        });
    }

    /**
     * Not offered to service staff. The `canLeaveWorkspace(false)` check must pass before any
     * state is torn down.
     */
    private void showDiningTables() {
        if (activeStore == null || workspaceSession == null || serviceStaffWorkspace != null
                || access == null || !canLeaveWorkspace(false)) return;
        int scope = ++generation;
        stopSearch();
        leaveFocus();
        closeDiningTables();
        String storeId = activeStore.id();
        SessionAccess current = workspaceSession;
        JPanel loading = shell(ui("tablesAreas"), true);
        loading.add(statePanel(ui("openingTablesAreas"),
                ui("checkingYourStoreAccess"), true, null));
        content(loading, "openingDiningTables");
        // The session copied above refreshes the store. The result goes to `diningTablesLoaded`
        // with that same session, and failures go to `diningTablesFailed`.
        async(scope, () -> current.refresh(storeId),
                context -> diningTablesLoaded(current, context),
                this::diningTablesFailed);
    }

}
