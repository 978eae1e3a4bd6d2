/*
 * Decides whether the main window may leave its current workspace, guards against navigating away
 * while a backup restore is active, tears down the open store workspaces, and builds the
 * service-staff pages (home, activity lists, register, details and access recovery). Restore
 * tracking works in a cycle: observeBackup records which operations object and store id own an
 * active restore and hands them to restoreGuard, whose observations come back through
 * publishRestoreGuard. When a tracked restore stops being active, checkRestoredGeneration asks the
 * runtime whether the recovery scope changed. Each service-staff page increments generation before
 * swapping the content pane, loads its data asynchronously through serverRead, and turns failures
 * into text with serverReadFailure.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.features.backup.ui.BackupRestoreScreen;
import com.alnomex.desktop.features.categories.ui.CategoriesWorkspace;
import com.alnomex.desktop.features.customers.ui.CustomersWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningSessionsWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningStaffWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningTablesWorkspace;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.ui.ProductsScreen;
import com.alnomex.desktop.features.registers.ui.RegisterWorkspace;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.ui.SalesWorkspace;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.features.settings.ui.StoreSettingsScreen;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class AppFrame extends JFrame {
    private AlnoMexApi workspaceApi;
    private SessionAccess workspaceSession;
    /**
     * Set to null when the store workspace stops; nothing else here writes it.
     */
    private final AtomicReference<EffectiveAccessReportContext> effectiveAccessReportContext = new AtomicReference<>();
    private JDialog sessionRecovery;
    /**
     * While true, canLeaveWorkspace refuses every navigation.
     */
    private boolean connectionSaving;
    private NetworkCenter networkCenter;
    private StoreConnectionScreen storeConnectionWorkspace;
    private final DesktopNotificationCenter notifications;
    private ProductImages images;
    private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * Cached service-staff pages keyed by name; showServiceStaffHome reuses the "home" entry when
     * no register summary must be shown.
     */
    private final Map<String, JPanel> serverPages = new HashMap<>();
    /**
     * Only blocks leaving while a service-staff workspace exists; with serviceStaffWorkspace null
     * it is ignored.
     */
    private boolean serverPrinterBusy;
    private DiningTablesWorkspace serverTables;
    private AccessPolicy access;
    private final WorkspaceRuntimeManager workspaceRuntimes = new WorkspaceRuntimeManager();
    private PosScreen selling;
    private SalesWorkspace salesWorkspace;
    private RegisterWorkspace registerWorkspace;
    private boolean registerContextStale;
    private ProductsScreen productWorkspace;
    private CategoriesWorkspace categoryWorkspace;
    private DiningTablesWorkspace diningTablesWorkspace;
    private DiningSessionsWorkspace diningSessionsWorkspace;
    private DiningStaffWorkspace diningStaffWorkspace;
    private StoreSettingsScreen storeSettingsWorkspace;
    private ReceiptSettingsScreen receiptSettingsWorkspace;
    private BackupRestoreScreen backupWorkspace;
    /**
     * The restore currently being tracked, or null when none is active.
     */
    private BackupOperations.RestoreJob observedRestore;
    /**
     * Compared by identity (==) with incoming observations, so only the same operations object can
     * update a tracked restore.
     */
    private BackupOperations observedRestoreOperations;
    /**
     * Empty string whenever no restore is tracked, so equals() checks never see null.
     */
    private String observedRestoreStoreId = "";
    /**
     * Set when the guard cannot read status for the tracked restore; it keeps the exit block and
     * switches the warning text in canLeaveRestore.
     */
    private boolean restoreStatusUnavailable;
    /**
     * True while a recovery-scope check is running, so a second finished restore cannot start an
     * overlapping check.
     */
    private boolean restoreGenerationCheck;
    /**
     * The monitor is given publishRestoreGuard as its callback and SwingUtilities::invokeLater as
     * its second argument, so its observations can be posted to the Swing event thread.
     */
    private final RestoreGuardMonitor restoreGuard = new RestoreGuardMonitor(this::publishRestoreGuard,
            SwingUtilities::invokeLater);
    /**
     * Incremented each time a service-staff page or recovery screen replaces the content.
     */
    private int generation;
    private CustomersWorkspace customersWorkspace;

    /**
     * Returns false if any open part refuses. A null workspace counts as agreeing. changingStore
     * picks selling.canSwitchStore over selling.canLeave. Because && short-circuits,
     * canLeaveRestore (which may show a warning dialog) runs only after every earlier check has
     * passed, and customersWorkspace is asked last.
     */
    private boolean canLeaveWorkspace(boolean changingStore) {
        LabelScreen busy = labelIn(getContentPane());
        if (busy != null && busy.remoteBusy())
            return false;
        return !connectionSaving && (serviceStaffWorkspace == null || !serverPrinterBusy)
                && (selling == null || (changingStore ? selling.canSwitchStore() : selling.canLeave()))
                && (networkCenter == null || networkCenter.canLeave())
                && (salesWorkspace == null || salesWorkspace.canLeave())
                && (registerWorkspace == null || registerWorkspace.canLeave())
                && (productWorkspace == null || productWorkspace.canLeave())
                && (categoryWorkspace == null || categoryWorkspace.canLeave())
                && (diningTablesWorkspace == null || diningTablesWorkspace.canLeave())
                && (diningSessionsWorkspace == null || diningSessionsWorkspace.canLeave())
                && (diningStaffWorkspace == null || diningStaffWorkspace.canLeave())
                && (serverTables == null || serverTables.canLeave())
                && (storeSettingsWorkspace == null || storeSettingsWorkspace.canLeave())
                && (storeConnectionWorkspace == null || storeConnectionWorkspace.canLeave())
                && (receiptSettingsWorkspace == null || receiptSettingsWorkspace.canLeave()) && canLeaveRestore()
                && (customersWorkspace == null || customersWorkspace.canLeave());
    }

    /**
     * Without an active store there is no store id to key the observation by, so the status is
     * dropped.
     */
    private void observeBackup(BackupOperations operations, BackupOperations.Status status) {
        if (activeStore != null)
            observeBackup(activeStore.id(), operations, status);
    }

    /**
     * Observations that arrive after the window is disposed are dropped. An "unavailable"
     * observation only flags the restore it belongs to; any other observation goes through the
     * normal update.
     */
    private void publishRestoreGuard(RestoreGuardMonitor.Observation observation) {
        if (!isDisplayable())
            return;
        if (observation.unavailable()) {
            if (observation.operations() == observedRestoreOperations
                    && observation.storeId().equals(observedRestoreStoreId))
                restoreStatusUnavailable = true;
            return;
        }
        observeBackup(observation.storeId(), observation.operations(), observation.status());
    }

    private void observeBackup(String storeId, BackupOperations operations,
            BackupOperations.Status status) {
        // Records whether a restore was being tracked before this update; if the new status is no
        // longer active, that earlier restore has just finished.
        boolean finished = observedRestore != null && observedRestore.active();
        // While one restore is active, statuses from a different operations object or store are
        // ignored, so only one restore is ever tracked.
        if (observedRestore != null && observedRestore.active()
                && (operations != observedRestoreOperations || !storeId.equals(observedRestoreStoreId)))
            return;
        // A null status, or one without restore support, counts as "no restore".
        observedRestore = status != null && status.restoreAvailable() ? status.currentRestore() : null;
        // Any accepted status means status could be read again, so the unavailable flag clears.
        restoreStatusUnavailable = false;
        if (observedRestore != null && observedRestore.active()) {
            observedRestoreOperations = operations;
            observedRestoreStoreId = storeId;
            // Example: status for store S with an active restore starts tracking S here. A later
            // status for S that is not active falls to the else branch with finished true and
            // triggers checkRestoredGeneration(S).
            restoreGuard.observe(storeId, operations, status);
        } else {
            restoreGuard.stop();
            observedRestoreOperations = null;
            observedRestoreStoreId = "";
            if (finished)
                checkRestoredGeneration(storeId);
        }
    }

    /// After a restore of the active store finishes, asks the server whether the recovery scope changed and, if so
    /// or if that check fails, sends the user back to sign in.
    private void checkRestoredGeneration(String storeId) {
        var runtime = workspaceRuntimes.current();
        // Skipped when a check is already running, no runtime exists, or the finished restore
        // belongs to a store that is no longer active.
        if (restoreGenerationCheck || runtime == null || activeStore == null
                || !storeId.equals(activeStore.id()))
            return;
        restoreGenerationCheck = true;
        WorkspaceUi.background(runtime::recoveryScopeChangedOnServer, changed -> {
            restoreGenerationCheck = false;
            // The runtime identity check drops results that arrive after a sign-out or store
            // switch replaced the runtime; the flag is still reset first.
            if (workspaceRuntimes.current() != runtime)
                return;
            if (changed)
                showLogin(UiText.key("desktop.appFrame.storeRestoredSignInAgain"));
        }, failure -> {
            restoreGenerationCheck = false;
            if (workspaceRuntimes.current() == runtime)
                showLogin(UiText.key("desktop.appFrame.storeRestoreVerificationFailedSignInAgain"));
        });
    }

    /**
     * Returns tracking to the idle state without the post-restore check that observeBackup
     * performs.
     */
    private void stopRestoreGuard() {
        restoreGuard.stop();
        observedRestore = null;
        observedRestoreOperations = null;
        observedRestoreStoreId = "";
        restoreStatusUnavailable = false;
    }

    /**
     * Shows a warning and returns false whenever the monitor says the restore blocks exit. The
     * caller cannot proceed in that call either way.
     */
    private boolean canLeaveRestore() {
        if (!RestoreGuardMonitor.blocksExit(observedRestore, restoreStatusUnavailable))
            return true;
        RecordUi.Dialog warning = new RecordUi.Dialog(this, UiText.key("backup.backupUi.restoreInProgress"),
                UiText.key(restoreStatusUnavailable
                        ? "backup.backupUi.cannotLeaveWhileRestoreStatusUnavailable"
                        : "backup.backupUi.cannotLeaveDuringCutover"),
                "restoreApplicationGuardDialog");
        // Cancel is the default button, so Enter dismisses the warning.
        warning.getRootPane().setDefaultButton(warning.cancel);
        warning.pack();
        // The size is clamped to 500–560 wide and 260–420 high; a preferred 620×200 becomes
        // 560×260.
        RecordUi.fit(warning, this, Math.max(500,
                Math.min(560, warning.getPreferredSize().width)),
                Math.max(260, Math.min(420, warning.getPreferredSize().height)));
        warning.setVisible(true);
        return false;
    }

    /**
     * Nulling the field after close makes a repeated call a no-op and lets canLeaveWorkspace skip
     * it.
     */
    private void closeCategories() {
        if (categoryWorkspace != null) {
            categoryWorkspace.close();
            categoryWorkspace = null;
        }
    }


    /**
     * Closes the three dining workspaces; serverTables is not touched here.
     */
    private void closeDiningTables() {
        if (diningTablesWorkspace != null) {
            diningTablesWorkspace.close();
            diningTablesWorkspace = null;
        }
        if (diningSessionsWorkspace != null) {
            diningSessionsWorkspace.close();
            diningSessionsWorkspace = null;
        }
        if (diningStaffWorkspace != null) {
            diningStaffWorkspace.close();
            diningStaffWorkspace = null;
        }
    }

    /**
     * Releases everything tied to the current store session: access context, dining and server
     * pages, staff context, messaging, notifications, the recovery dialog, receipt assets, the
     * printer station and every open workspace. images.close() is called without a null check, so
     * images must be set before this runs.
     */
    private void stopStoreWorkspace() {
        effectiveAccessReportContext.set(null);
        closeDiningTables();
        clearServerPages();
        serviceStaffWorkspace = null;
        registerContextStale = false;
        stopCloudMessaging();
        notifications.clear();
        if (sessionRecovery != null) {
            sessionRecovery.dispose();
            sessionRecovery = null;
        }
        closeCategories();
        ReceiptAssets.clear();
        pausePrinterStationForSessionChange();
        if (selling != null) {
            selling.close();
            selling = null;
        }
        if (productWorkspace != null) {
            productWorkspace.close();
            productWorkspace = null;
        }
        closeCustomers();
        closeSalesWorkspace();
        closeSettings();
        closeBackups();
        closeRegisterWorkspace();
        images.close();
        stopSearch();
    }

    private void closeStoreWorkspace() {
        // The teardown is handed to workspaceRuntimes.clear; the API and session references are
        // dropped afterwards.
        workspaceRuntimes.clear(this::stopStoreWorkspace);
        workspaceApi = null;
        workspaceSession = null;
    }

    private WorkspaceRuntime cloudRuntime() {
        // updateCloudContext relies on this to obtain the live runtime before refreshing it.
        return workspaceRuntimes.require();
    }

    private void updateCloudContext(SessionAccess.Context context) {
        // The runtime is refreshed before activeStore and access change, so the fields reflect the
        // context the runtime accepted.
        cloudRuntime().refresh(context);
        activeStore = context.store();
        access = context.access();
        if (backupWorkspace != null)
            backupWorkspace.store(activeStore.profile());
        // A service-staff workspace narrows the access of the refreshed context.
        if (serviceStaffWorkspace != null) {
            try {
                // Only the access from the restricted context is kept; activeStore stays as the
                // unrestricted context's store.
                access = serviceStaffWorkspace.restrict(workspaceSession, context).access();
            } catch (IOException failed) {
                // Fall back to an access snapshot without permissions and show the recovery screen.
                access = new AccessPolicy(new AccessSnapshot(
                        workspaceSession.actor(), context.store().id(), List.of(), Set.of(), Set.of(), false));
                showServiceStaffRecovery(failed, failed.getMessage());
            }
        }
    }

    private void showServiceStaffRecovery(Exception cause, String detail) {
        // Clears search and focus, then replaces the content with a screen offering retry, an
        // optional store switch and sign-out.
        generation++;
        stopSearch();
        leaveFocus();
        JPanel root = shell(UiText.key("desktop.appFrame.serviceStaffAccess"), true);
        JPanel body = Theme.panel(new BorderLayout(0, 12));
        body.setBorder(Theme.pad(18, 24));
        boolean connection = WorkspaceUi.connectionInterrupted(cause);
        Throwable t = cause;
        // Scans the cause itself and up to four nested causes. An IOException wrapping an
        // HttpTimeoutException matches at i = 1 and is treated as a connection problem.
        for (int i = 0; t != null && i < 5; i++, t = t.getCause())
            if (t instanceof HttpTimeoutException)
                connection = true;
        JPanel notice = Theme.column();
        Theme.add(notice, LocalizedText.text(
                Theme.label("", 22, Theme.INK, true), ui(connection ? "weCouldnTCheckYourAccess"
                : "yourAccessNeedsAttention")));
        Theme.gap(notice, 12);
        // Connection problems get retry advice, a ServiceStaffAccessException shows its detail
        // verbatim, and anything else embeds the detail in a "confirm your login" message.
        UiText message = connection
                ? ui("theConnectionWasInterruptedCheckYourConnectionThenRetryTo")
                : cause instanceof ServiceStaffAccessException
                ? UiText.literal(detail)
                : ui("askAManagerToConfirmYourServiceStaffLoginEmail",
                Map.of("value1", detail));
        Theme.add(notice, LocalizedText.copy(message, 14, Theme.MUTED, false));
        WorkspaceUi.WidthPanel measured = new WorkspaceUi.WidthPanel();
        measured.add(notice, BorderLayout.NORTH);
        body.add(Theme.scroll(measured));
        JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        buttons.add(LocalizedText.action(ui("retry"), "retryServerAccess", true, this::loadStores));
        // The store-switch button is offered only when the connection policy allows switching
        // stores.
        if (connectionPolicy().storeSwitchAllowed())
            buttons.add(LocalizedText.action(ui("switchStore"), "switchServerStore", false, this::showStores));
        buttons.add(LocalizedText.action(ui("signOut"), "logoutServer", false, () -> {
            // Sign-out still goes through the leave checks and opens login with an empty message.
            if (canLeaveWorkspace())
                showLogin("");
        }));
        body.add(buttons, BorderLayout.SOUTH);
        root.add(body);
        content(root, "serverRecovery");
        // Leaves no default button, so Enter triggers none of the three actions.
        getRootPane().setDefaultButton(null);
    }

    private void showServiceStaffHome(String registerAccessSummary) {
        // A blank summary with a cached home page reuses that page without reloading its signals
        // or changing generation.
        if (registerAccessSummary.isBlank() && serverPages.containsKey("home")) {
            content(serverPages.get("home"), "home");
            getRootPane().setDefaultButton(null);
            return;
        }
        ++generation;
        stopSearch();
        leaveFocus();
        JPanel root = shell(UiText.key("desktop.appFrame.home"), true);
        JsonNode customer = serviceStaffWorkspace.identity().customer();
        ServiceStaffWorkspaceReads reads = serverReads();
        // The one-element array lets the reload lambda refer to the panel, which is constructed
        // after the lambda.
        ServiceStaffHomePanel[] home = new ServiceStaffHomePanel[1];
        // Each reload increments this counter. The signalsCurrent supplier from an earlier reload
        // then returns false; after two quick reloads, the first one's supplier reports stale.
        int[] signalGeneration = { 0 };
        Runnable reloadSignals = () -> {
            int currentGeneration = ++signalGeneration[0];
            BooleanSupplier signalsCurrent = () -> currentGeneration == signalGeneration[0];
            home[0].loading();
            // Failures are shown only when expired(...) is false; the same rule applies to each
            // signal below.
            serverRead(reads::sessions, home[0]::loaded, failed -> {
                if (!expired(failed))
                    home[0].failed(serverReadFailure(failed));
            }, signalsCurrent);
            home[0].signalsLoading();
            serverRead(reads::readiness, home[0]::registerLoaded, failed -> {
                if (!expired(failed))
                    home[0].signalFailed("register", serverReadFailure(failed));
            }, signalsCurrent);
            serverRead(reads::tables, home[0]::tablesLoaded, failed -> {
                if (!expired(failed))
                    home[0].signalFailed("tables", serverReadFailure(failed));
            }, signalsCurrent);
            serverRead(reads::orderCount, home[0]::orderCountLoaded, failed -> {
                if (!expired(failed))
                    home[0].signalFailed("orders", serverReadFailure(failed));
            }, signalsCurrent);
            // The printer signal reports the selected receipt printer. With none selected it
            // prompts for one. If inspect returns a receipt, requireKind("REQUISITION") must pass
            // before "ready" is reported.
            serverRead(() -> {
                WorkstationPrinters printers = workstationPrinters();
                PrintDestination selected = printers.selected(PrinterPurpose.RECEIPTS).orElse(null);
                if (selected == null)
                    return ui("chooseAnOrderSlipPrinter");
                WorkstationPrinters.Ready result = printers.inspect(selected);
                if (result.receipt() != null)
                    result.receipt().requireKind("REQUISITION");
                return ui("ready", Map.of("value1", selected.label()));
            }, home[0]::printerLoaded, failed -> home[0].signalFailed("printing", failed.getMessage() == null
                    ? ui("printerStatusUnavailable") : SharedPrintText.problem(failed)), signalsCurrent);
        };
        home[0] = new ServiceStaffHomePanel(
                OrderRecord.name(customer, ui("server").render()),
                activeStore.name(), registerAccessSummary, serverActions(), reloadSignals,
                id -> showServerDetail("sessions", id, () -> showServiceStaffHome("")),
                value -> ServiceStaffRecordUi.sessionSummaryText(value, activeStore.currency()));
        root.add(home[0]);
        content(root, "home");
        getRootPane().setDefaultButton(null);
        // Signals load only after the panel is installed, because the lambda dereferences home[0].
        reloadSignals.run();
    }

    /**
     * A new reads object is built on each call from the current API, session and staff context.
     */
    private ServiceStaffWorkspaceReads serverReads() {
        return new ServiceStaffWorkspaceReads(workspaceApi, workspaceSession,
                serviceStaffWorkspace);
    }

    private String serverReadFailure(Exception cause) {
        // Access errors and definitive OperationExceptions keep their own friendly text. Other
        // failures get only a connection-or-unavailable message, using the same five-level
        // HttpTimeoutException scan as the recovery screen.
        if (cause instanceof ServiceStaffAccessException
                || (cause instanceof OperationException service && service.definitive()))
            return friendly(cause);
        boolean connection = WorkspaceUi.connectionInterrupted(cause);
        Throwable t = cause;
        for (int i = 0; t != null && i < 5; i++, t = t.getCause())
            if (t instanceof HttpTimeoutException)
                connection = true;
        return connection
                ? ui("theConnectionWasInterruptedCheckYourConnectionAndTryAgain").render()
                : ui("thisInformationIsUnavailableRightNowTryAgain").render();
    }

    private void showServerList(String kind, int page) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false))
            return;
        // Tables open through their own destination, not a list page.
        if ("tables".equals(kind)) {
            openServerDestination("tables");
            return;
        }
        generation++;
        stopSearch();
        leaveFocus();
        // Any kind other than "orders" or "sessions" is titled and loaded as the register page.
        UiText title = ui(
                kind.equals("orders") ? "myOrders" : kind.equals("sessions") ? "mySessions"
                : "myRegister");
        JPanel root = shell(title, true);
        ServiceStaffWorkspaceReads reads = serverReads();
        if (kind.equals("orders") || kind.equals("sessions")) {
            root.add(new ServiceStaffActivityPanel(kind, activeStore.currency(),
                    (requestedPage, success, failure) -> serverRead(() -> kind.equals("orders")
                            ? reads.orders(requestedPage)
                            : new ServiceStaffWorkspaceReads.Page(reads.sessions(), true),
                            success, error -> {
                        if (!expired(error))
                            failure.accept(error);
                    }),
                    id -> showServerDetail(kind, id, () -> openServerDestination(kind)),
                    this::serverReadFailure));
            content(root, "server-" + kind);
            getRootPane().setDefaultButton(null);
            return;
        }
        JPanel body = Theme.panel(new BorderLayout(0, 10));
        body.setBorder(Theme.pad(14, 20));
        root.add(body);
        // A loading state is shown first. The callbacks below replace the whole body, and a
        // failure is shown only if expired(...) is false.
        body.add(statePanel(ui("loadingMyRegister"), ui("checkingYourCurrentWorkspace"), true, null));
        content(root, "server-register");
        getRootPane().setDefaultButton(null);
        serverRead(reads::register,
                result -> {
                    body.removeAll();
                    JPanel header = Theme.panel(new BorderLayout(12, 0));
                    header.add(LocalizedText.text(
                            Theme.label("", 22, Theme.INK, true), title));
                    header.add(LocalizedText.action(ui("refresh"), "refreshServerList", false,
                            () -> showServerList(kind, 0)), BorderLayout.EAST);
                    body.add(header, BorderLayout.NORTH);
                    body.add(new ServiceStaffRegisterPanel(result, activeStore.currency()));
                    body.revalidate();
                    body.repaint();
                }, failed -> {
                    if (!expired(failed)) {
                        body.removeAll();
                        body.add(statePanel(
                                ui("couldNotLoadMyRegister"),
                                UiText.literal(serverReadFailure(failed)), false,
                                () -> showServerList(kind, 0)));
                        body.revalidate();
                        body.repaint();
                    }
                });
    }

    private void restoreServerPage(JPanel page) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false))
            return;
        // Revalidate the service-staff scope before showing the saved page again.
        try {
            serviceStaffWorkspace.restrict(workspaceSession,
                    new SessionAccess.Context(activeStore, access));
        } catch (IOException failed) {
            showServiceStaffRecovery(failed, failed.getMessage());
            return;
        }
        generation++;
        stopSearch();
        leaveFocus();
        // The page's own component name is reused as its content key.
        content(page, page.getName());
        getRootPane().setDefaultButton(null);
    }

    private void showServerDetail(String kind, String id, Runnable back) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false))
            return;
        generation++;
        JPanel root = shell(ui(
                kind.equals("orders") ? "orderDetails" : "sessionDetails"), true);
        ServiceStaffWorkspaceReads reads = serverReads();
        // Captured so the slip action uses the staff context that existed when this page was
        // built.
        ServiceStaffWorkspaceContext staff = serviceStaffWorkspace;
        // Filled after content() with the installed content pane, so an order opened from this
        // detail can return to this exact page through restoreServerPage. The cast assumes the
        // content pane is a JPanel.
        JPanel[] detailPage = { null };
        root.add(new ServiceStaffDetailPanel(kind, id, activeStore.currency(), staff.actorId(),
                (success, failure) -> serverRead(
                        () -> kind.equals("orders") ? reads.order(id) : reads.session(id), success,
                        error -> {
                            if (!expired(error))
                                failure.accept(error);
                        }),
                orderId -> showServerDetail("orders", orderId, () -> restoreServerPage(detailPage[0])),
                order -> showServerSlip(order, staff), back, this::serverReadFailure));
        content(root, "serverDetail");
        detailPage[0] = (JPanel) getContentPane();
        getRootPane().setDefaultButton(null);
    }
}
