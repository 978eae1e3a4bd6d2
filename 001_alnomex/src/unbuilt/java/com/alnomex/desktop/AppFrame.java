/*
 * Main desktop window that carries a workstation from login into a selected store's workspace and
 * tears everything down when it closes. Every constructor chains into the last one, which checks
 * that the startup connection and the operational client match, sets up remote print stations and
 * the driver network source, and sizes the window from the usable screen. It then installs the
 * close listener, shows the login screen and starts a printer retry timer. Screens are swapped in
 * through content(). When a service-staff workspace is active, content() wraps pages in a
 * ServiceStaffNavigation host and caches top-level pages, which openServerDestination reuses
 * instead of rebuilding.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OnboardingPublicService;
import com.alnomex.desktop.app.StoreEntryCoordinator;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.config.MerchantSwitchIntent;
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
import com.alnomex.desktop.features.sales.ui.SalesWorkspace;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.features.settings.ui.StoreSettingsScreen;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class AppFrame extends JFrame {
    /**
     * Groups the client, session and store id so they can be published or cleared as one value
     * through an AtomicReference; the close handler resets it to null.
     */
    private record EffectiveAccessReportContext(AlnoMexApi api, SessionAccess session, String storeId) {}
    /**
     * The staff field is null unless the store profile is a service-staff kind, and pendingSwitch
     * is null when the frame has no startup connection.
     */
    private record CloudEntry(SessionAccess.Context selected, ServiceStaffWorkspaceContext staff,
            MerchantSwitchIntent pendingSwitch) {}
    private static final String TEXT_PREFIX = "desktop.appFrame.";
    private final WorkstationPlatform platform;
    private final WorkstationPlatform.InstalledHostPreparation ownerPreparation;
    /**
     * When workspaceApi is set it replaces api as the driver installer's network source; both it
     * and workspaceSession are reset to null on window close.
     */
    private final AlnoMexApi api; private AlnoMexApi workspaceApi; private SessionAccess workspaceSession; private final AtomicReference<EffectiveAccessReportContext> effectiveAccessReportContext = new AtomicReference<>(); private JDialog sessionRecovery;
    /**
     * Set while the close confirmation dialog is open so that a second close request during that
     * time is ignored.
     */
    private boolean confirmingClose;
    /**
     * While true, window close requests are ignored entirely.
     */
    private boolean connectionSaving;
    private final LocalStore local;
    private final LabelPrinting printing;
    private final DriverInstaller driverInstaller;
    private final OnboardingPublicService onboardingPublic;
    private final SavedConnectionStartup.Connection connection;
    private final AlnoMexApi signupApi;
    private final Runnable connectionChanged;
    private NetworkCenter networkCenter;
    private StoreConnectionScreen storeConnectionWorkspace;
    /**
     * Volatile because it is read outside a single thread; the close handler copies it to a local
     * before using it.
     */
    private volatile SharedPrintAgent sharedPrinting;
    private final PrinterSessionPause printerSessionPause = new PrinterSessionPause();
    private final RemotePrintStations remotePrintStations;
    private final UiText remotePrintStationsFailure;
    private volatile boolean sharedPrintingOpening;
    private final PusherPrintReadiness pusherPrinting = new PusherPrintReadiness();
    /**
     * An empty literal means no printer startup failure, and the retry timer treats blank rendered
     * text as nothing to retry.
     */
    private UiText printerStartupFailure = UiText.literal("");
    private final PusherBootstrapCache pusherBootstrap = new PusherBootstrapCache();
    private final DesktopNotificationCenter notifications;
    private CloudMessagingListener cloudMessaging;
    private volatile PusherTransport.Status cloudMessagingStatus = PusherTransport.Status.DISCONNECTED;
    /**
     * Refreshes the recovery scope before reading the selection and profile, so both are taken
     * after the refresh. An unavailable profile aborts with its guidance text, and the
     * service-staff context is resolved only for SERVICE_STAFF profiles.
     */
    private CloudEntry prepareCloudEntry(SessionAccess current, String storeId) throws Exception {
        api.refreshRecoveryScope();
        var selected = current.selection(storeId);
        var profile = current.profile(storeId);
        if (!profile.available()) throw new ServiceStaffAccessException(profile.guidance());
        var prepared = new CloudEntry(selected,
                profile.kind() == WorkspaceProfileResolver.Kind.SERVICE_STAFF ? ServiceStaffWorkspaceContext.resolve(api, current, selected) : null,
                connection == null ? null : (MerchantSwitchIntent) connection.pendingSwitch().orElse(null));
        return prepared;
    }
    /**
     * Fires every 30 seconds and calls startRegisteredPrinting only while a failure message is
     * present. It is started at the end of the constructor and stopped when the window closes.
     */
    private final Timer printerStartupRetry = new Timer(30_000, event -> { if (!printerStartupFailure.render().isBlank()) startRegisteredPrinting(); });
    private ProductImages images;
    private String email = "", userToken; private final DesktopUpdatePolicyCache updatePolicies; private final WorkstationUpdateDialog.Factory requiredUpdates; private WorkstationUpdateDialog requiredUpdate; private List<CloudStore> stores = List.of();
    private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * serverPages caches service-staff pages by screen name. serverHosts is an identity map, so
     * the selling page keeps a single navigation wrapper across visits. serverDestination
     * remembers the last tab, so detail and slip screens stay under the tab they were opened from.
     */
    private final Map<String, JPanel> serverPages = new HashMap<>(); private final Map<JPanel, ServiceStaffNavigation> serverHosts = new IdentityHashMap<>(); private String serverDestination = "home"; private boolean serverPrinterBusy; private ServiceStaffSlipScreen serverSlip; private DiningTablesWorkspace serverTables;
    private JsonNode account = Json.MAPPER.createObjectNode();
    private AccessPolicy access;
    private SessionAccess sessionAccess;
    private final StoreEntryCoordinator storeEntry = new StoreEntryCoordinator();
    private final WorkspaceRuntimeManager workspaceRuntimes = new WorkspaceRuntimeManager();
    private JPanel storeReturnPanel;
    private JButton storeReturnDefault;
    private boolean selectingStore;
    private PosScreen selling;
    private SalesWorkspace salesWorkspace;
    private RegisterWorkspace registerWorkspace;
    private boolean registerContextStale;
    private ProductsScreen productWorkspace; private CategoriesWorkspace categoryWorkspace; private DiningTablesWorkspace diningTablesWorkspace; private DiningSessionsWorkspace diningSessionsWorkspace; private DiningStaffWorkspace diningStaffWorkspace;
    private StoreSettingsScreen storeSettingsWorkspace;
    private ReceiptSettingsScreen receiptSettingsWorkspace;
    private BackupRestoreScreen backupWorkspace;
    private BackupOperations.RestoreJob observedRestore;
    private BackupOperations observedRestoreOperations;
    private String observedRestoreStoreId = "";
    private boolean restoreStatusUnavailable;
    private boolean restoreGenerationCheck;
    /**
     * Restore guard updates are handed to SwingUtilities.invokeLater, so publishRestoreGuard runs
     * on the event dispatch thread.
     */
    private final RestoreGuardMonitor restoreGuard = new RestoreGuardMonitor(this::publishRestoreGuard, SwingUtilities::invokeLater);
    private Rectangle normalBounds; private int generation, productRequest; private Timer searchTimer; private JPanel productArea; private JTextField search; private JLabel count, pageLabel, syncLabel; private JButton previous, next; private int currentPage, totalPages;
    private CustomersWorkspace customersWorkspace;
    /**
     * The saved profile is null when there is no startup connection; the policy is still built
     * from the client's connection target.
     */
    private WorkstationConnectionPolicy connectionPolicy() {
        return WorkstationConnectionPolicy.from(connection == null ? null : connection.profile(), api.connectionTarget());
    }

    /**
     * Convenience constructors fill in defaults step by step: a new LabelPrinting, a
     * DriverInstaller on the local driver cache, the live onboarding service, no saved connection,
     * no change callback, the production platform and WorkstationUpdateDialog::required.
     */
    AppFrame(AlnoMexApi api, LocalStore local) { this(api, local, new LabelPrinting()); }
    static AppFrame configured(SavedConnectionStartup.Connection connection, LocalStore local) {
        return configured(connection, local, null);
    }
    static AppFrame configured(SavedConnectionStartup.Connection connection, LocalStore local, Runnable connectionChanged) {
        return configured(connection, local, connectionChanged, WorkstationPlatform.production());
    }
    /**
     * Unlike the plain constructors, this factory takes its client from the saved connection and
     * uses the fixed-cloud onboarding service instead of the live one.
     */
    static AppFrame configured(
            SavedConnectionStartup.Connection connection,
            LocalStore local,
            Runnable connectionChanged,
            WorkstationPlatform platform) {
        return new AppFrame(
                connection.api(),
                local,
                new LabelPrinting(),
                new DriverInstaller(local.driverCache()),
                OnboardingPublicService.fixedCloud(),
                connection,
                connectionChanged,
                platform);
    }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing) { this(api, local, printing, new DriverInstaller(local.driverCache())); }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing, DriverInstaller driverInstaller) { this(api, local, printing, driverInstaller, OnboardingPublicService.live()); }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing, DriverInstaller driverInstaller, OnboardingPublicService onboardingPublic) { this(api, local, printing, driverInstaller, onboardingPublic, null); }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing, DriverInstaller driverInstaller, OnboardingPublicService onboardingPublic, SavedConnectionStartup.Connection connection) {
        this(api, local, printing, driverInstaller, onboardingPublic, connection, null);
    }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing, DriverInstaller driverInstaller, OnboardingPublicService onboardingPublic, SavedConnectionStartup.Connection connection, Runnable connectionChanged) {
        this(api, local, printing, driverInstaller, onboardingPublic, connection, connectionChanged, WorkstationPlatform.production());
    }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing, DriverInstaller driverInstaller, OnboardingPublicService onboardingPublic, SavedConnectionStartup.Connection connection, Runnable connectionChanged, WorkstationPlatform platform) {
        this(api, local, printing, driverInstaller, onboardingPublic, connection, connectionChanged, platform, WorkstationUpdateDialog::required);
    }
    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing, DriverInstaller driverInstaller, OnboardingPublicService onboardingPublic, SavedConnectionStartup.Connection connection, Runnable connectionChanged, WorkstationPlatform platform, WorkstationUpdateDialog.Factory requiredUpdates) {
        super(Branding.NAME);
        // Compares by reference, so the connection must carry the very same client instance that
        // is passed in as api.
        if (connection != null && connection.api() != api) {
            throw new IllegalArgumentException("Startup and operational connections must match.");
        }
        this.platform = Objects.requireNonNull(platform);
        this.ownerPreparation = platform.preparation();
        this.api = api;
        this.local = local;
        this.requiredUpdates = Objects.requireNonNull(requiredUpdates);
        this.updatePolicies = new DesktopUpdatePolicyCache(local.desktopUpdatePolicies());
        this.printing = printing;
        this.driverInstaller = driverInstaller;
        this.onboardingPublic = onboardingPublic;
        this.connection = connection;
        // Without a saved connection, signup goes through the operational client; with one, a
        // separate client is built on the cloud origin.
        this.signupApi = connection == null ? api : new AlnoMexApi(ConnectionTarget.CLOUD_ORIGIN.toString());
        this.connectionChanged = connectionChanged;
        UiText remoteFailure = UiText.literal("");
        RemotePrintStations remote = null;
        // A failure to open the shared printing directory is kept as display text instead of being
        // thrown, and remotePrintStations then stays null.
        try {
            remote = new RemotePrintStations(local.sharedPrintingDirectory());
        } catch (IOException failure) {
            remoteFailure = LocalizedProblem.text(failure);
        }
        this.remotePrintStations = remote;
        this.remotePrintStationsFailure = remoteFailure;
        images = new ProductImages(api.imageSource());
        // The supplier is evaluated on each use, so the installer follows workspaceApi once it is
        // set and falls back to api after it is cleared.
        driverInstaller.network(() -> workspaceApi == null ? api.network() : workspaceApi.network());
        // Closing is left to the windowClosing listener, so the window is disposed only after
        // confirmation.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setIconImages(Branding.icons());
        // Example: on a usable area of 1366x728 the bounds become 1366x728, and the minimum size
        // set below becomes 720x540.
        Rectangle usable = usableScreen(getGraphicsConfiguration());
        setBounds(windowBounds(usable));
        setMaximumSize(new Dimension(1440, 960));
        // The minimum size never exceeds the usable screen area.
        setMinimumSize(new Dimension(Math.min(720, usable.width), Math.min(540, usable.height)));
        notifications = new DesktopNotificationCenter(this);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // The try/finally resets confirmingClose even if the dialog or canLeaveWorkspace
                // throws, so later close requests are not blocked forever.
                if (confirmingClose || connectionSaving) return;
                confirmingClose = true;
                try {
                    // The window is disposed only when the user confirms and the current workspace
                    // agrees to be left.
                    if (CloseAppDialog.confirm(getRootPane()) && canLeaveWorkspace()) dispose();
                } finally {
                    confirmingClose = false;
                }
            }

            @Override
            public void windowClosed(WindowEvent event) {
                // Teardown runs once after dispose: background services, timers, workspaces and
                // cached sessions are closed, and state is reset.
                if (networkCenter != null) networkCenter.close();
                closeCategories();
                closeDiningTables();
                stopCloudMessaging();
                pusherBootstrap.clear();
                notifications.close();
                printerStartupRetry.stop();
                restoreGuard.close();
                observedRestore = null;
                if (sharedPrinting != null) {
                    // The agent is quiesced on this thread, but its session pause is closed on a
                    // separate named thread so the close is not held up by I/O; an IOException
                    // there is dropped.
                    SharedPrintAgent agent = sharedPrinting;
                    agent.quiesce();
                    Thread closer = new Thread(() -> {
                        try {
                            printerSessionPause.close(agent);
                        } catch (IOException ignored) {
                        }
                    }, "close-print-agent");
                    closer.start();
                }
                updatePolicies.invalidate();
                if (requiredUpdate != null) {
                    requiredUpdate.dispose();
                    requiredUpdate = null;
                }
                // Increments the same generation counter that navigation increments, and drops the
                // token, the active store and the store list.
                generation++; userToken = null; activeStore = null; stores = List.of();
                if (searchTimer != null) searchTimer.stop();
                if (selling != null) selling.close();
                closeSalesWorkspace();
                closeRegisterWorkspace();
                closeCustomers();
                if (productWorkspace != null) productWorkspace.close();
                closeSettings();
                images.close();
                printing.cancel();
                workspaceRuntimes.clear(() -> {});
                effectiveAccessReportContext.set(null);
                workspaceApi = null; workspaceSession = null;
                if (sessionAccess != null) sessionAccess.clear();
            }
        });
        // The startup warning from the saved connection is shown on the login screen; without a
        // connection the text is empty.
        showLogin(connection == null ? UiText.literal("") : connection.startupWarningText());
        printerStartupRetry.start();
    }/** Returns the usable screen area for the given graphics configuration. */
    static Rectangle usableScreen(GraphicsConfiguration fallback) {
        return ScreenBounds.usable(fallback);
    }
    /** Centers a window of at most 1440x960 inside the usable area. */
    static Rectangle windowBounds(Rectangle usable) {
        // Example: for a usable area at (0,0) of 1920x1080, the size is 1440x960 at x =
        // (1920-1440)/2 = 240 and y = (1080-960)/2 = 60. A smaller screen is used in full, at its
        // own origin.
        int width = Math.min(1440, usable.width);
        int height = Math.min(960, usable.height);
        return new Rectangle(usable.x + (usable.width - width) / 2, usable.y + (usable.height - height) / 2, width, height);
    }
    private void content(JPanel panel, String screen) {
        // Service-staff handling is skipped while a store is being selected, so the store picker
        // is shown without navigation chrome.
        if (serviceStaffWorkspace != null && !selectingStore) {
            // A panel that is already a navigation host keeps its own destination. Detail and slip
            // screens inherit the last destination, and screens not listed map to null and are
            // shown unwrapped.
            String destination = panel instanceof ServiceStaffNavigation host ? host.destination() : switch (screen) {
                case "home" -> "home"; case "sell" -> "order"; case "server-sessions" -> "sessions"; case "server-orders" -> "orders"; case "server-tables" -> "tables"; case "server-register" -> "register"; case "serverMore" -> "more"; case "printers", "printerSetup", "printStationDevices", "printerDefaults" -> "printing"; case "serverDetail", "serverSlip" -> serverDestination; default -> null;
            };
            if (destination != null) {
                serverDestination = destination;
                if (!(panel instanceof ServiceStaffNavigation)) {
                    JPanel page = panel;
                    // Only the selling page reuses a cached wrapper through the identity map; any
                    // other page gets a new wrapper on each call.
                    panel = page == selling ? serverHosts.computeIfAbsent(page, key -> new ServiceStaffNavigation(key, destination, serverActions())) : new ServiceStaffNavigation(page, destination, serverActions());
                }
                // Only the six top-level screens are cached, and openServerDestination shows these
                // again without rebuilding them.
                if (List.of("home", "server-sessions", "server-orders", "server-tables", "server-register", "serverMore").contains(screen)) serverPages.put(screen, panel);
                Theme.ensureCurrent(panel);
                // Navigation is disabled while the printer is busy so the user cannot leave
                // mid-print.
                if (panel instanceof ServiceStaffNavigation host) host.navigationEnabled(!serverPrinterBusy);
            }
        }
        // Each content pane is named after its screen key.
        panel.setName(screen);
        setContentPane(panel);
        revalidate();
        repaint();
    }
    /**
     * Registers the eight tab routes, adds "switch" only when the connection policy allows store
     * switching, and guards "logout" with canLeaveWorkspace. Map.copyOf makes the result
     * unmodifiable.
     */
    private Map<String, Runnable> serverActions() {
        Map<String, Runnable> actions = new HashMap<>();
        for (String route : List.of("home", "order", "sessions", "more", "tables", "orders", "register", "printing")) actions.put(route, () -> openServerDestination(route));
        if (connectionPolicy().storeSwitchAllowed()) actions.put("switch", this::loadStores);
        actions.put("logout", () -> { if (canLeaveWorkspace()) showLogin(""); });
        return Map.copyOf(actions);
    }

    private void openServerDestination(String route) {
        // Does nothing without a service-staff workspace, or when the current screen refuses to be
        // left.
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false)) return;
        // Staff restrictions are applied again on every tab change. An IOException opens the
        // recovery flow and stops navigation.
        try { serviceStaffWorkspace.restrict(workspaceSession, new SessionAccess.Context(activeStore, access)); } catch (IOException failure) { showServiceStaffRecovery(failure, failure.getMessage()); return; }
        // Example: "sessions" maps to "server-sessions", "more" to "serverMore" and "home" stays
        // "home"; "order" maps to "server-order", which is never cached, so it always reaches
        // showSelling.
        String screen = switch (route) { case "home" -> "home"; case "more" -> "serverMore"; default -> "server-" + route; };
        JPanel retained = serverPages.get(screen);
        // A cached page is shown again as is, after the same generation bump, search stop and
        // focus release that a fresh build does.
        if (retained != null) { generation++; stopSearch(); leaveFocus(); content(retained, screen); getRootPane().setDefaultButton(null); return; }
        switch (route) {
            case "home" -> showHome("");
            case "order" -> showSelling();
            case "printing" -> showPrinterSetup();
            case "more" -> { generation++; stopSearch(); leaveFocus(); var root = shell(UiText.key("desktop.appFrame.more"), true); root.add(ServiceStaffNavigation.more(serverActions())); content(root, "serverMore"); getRootPane().setDefaultButton(null); }
            // A new tables workspace is built only when no cached page exists; content() then
            // caches it under "server-tables", and clearServerPages closes it.
            case "tables" -> { generation++; stopSearch(); leaveFocus(); serverTables = new DiningTablesWorkspace(new ServiceStaffTables(serverReads()), this::expired, false); var root = shell(UiText.key("desktop.appFrame.tablesAreas"), true); root.add(serverTables); content(root, "server-tables"); getRootPane().setDefaultButton(null); }
            default -> showServerList(route, 0);
        }
    }

    /**
     * Closes the live tables and slip screens before dropping both caches, then resets the
     * destination to "home" and clears the printer-busy flag.
     */
    private void clearServerPages() {
        if (serverTables != null) { serverTables.close(); serverTables = null; }
        if (serverSlip != null) { serverSlip.close(); serverSlip = null; }
        serverPages.clear(); serverHosts.clear(); serverDestination = "home"; serverPrinterBusy = false;
    }
    /**
     * Overload whose extra condition is always true.
     */
    private <T> void serverRead(Callable<T> request, Consumer<T> success, Consumer<Exception> failure) {
        serverRead(request, success, failure, () -> true);
    }

}
