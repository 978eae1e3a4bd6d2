package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.OnboardingPublicService;
import com.alnomex.desktop.app.SignupFlowScreen;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.app.StoreChoice;
import com.alnomex.desktop.app.StoreEntryCoordinator;
import com.alnomex.desktop.app.StorePickerScreen;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.TrialEndedScreen;
import com.alnomex.desktop.app.WorkspaceDescriptor;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.ui.CategoriesWorkspace;
import com.alnomex.desktop.features.home.ui.HomeScreen;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.ui.ProductsScreen;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.operatingmode.NetworkScope;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.operatingmode.activation.OfflineSetupScreen;
import com.alnomex.desktop.operatingmode.activation.OfflineUnlockScreen;
import com.alnomex.desktop.operatingmode.licensing.LicenceValidationScreen;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.time.Clock;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Only sharedPrinting, sharedPrintingOpening, cloudMessagingStatus and cctvWarmStore are volatile,
 * so reads of them from callbacks on other threads see the latest write; every other field is read
 * and written from Swing event callbacks and from SwingWorker.done, which runs on the event
 * thread.
 */
final class AppFrame extends JFrame {
    /**
     * Standalone preparation handed to the Cloud signup, pending-verification and store-creation
     * flows. Any attempt by those flows to prepare a Standalone store wipes the password and fails
     * with IllegalStateException. Only showStandaloneResume passes a working
     * DesktopStandalonePreparation instead.
     */
    private static final StandalonePreparation CLOUD_SIGNUP_GUARD = (account, store, access, owner, password) -> {
        // The password is zeroed before the throw, so the characters do not stay in the caller's
        // array after the failure.
        if (password != null) Arrays.fill(password, '\0');
        throw new IllegalStateException("Standalone Store creation is not available yet.");
    };
    /**
     * Base connection, used before any store is chosen: sign-in, signup, store lists, the
     * environment key for saved offline stores, and the source from which forWorkspace derives a
     * per-store API.
     */
    private final AlnoMexApi api;
    /**
     * Per-store API of the committed Cloud workspace, or null when none is open. recoverSession
     * and the recovery dialog compare against it by identity and ignore callbacks from an API that
     * has since been replaced.
     */
    private AlnoMexApi workspaceApi;
    /**
     * Session scoped to workspaceApi. It is distinct from sessionAccess, which belongs to the
     * account sign-in and outlives store switches.
     */
    private SessionAccess workspaceSession;
    /**
     * The single open "Sign in to continue" dialog. recoverSession refuses to open a second one,
     * and the dialog's windowClosed listener clears this field.
     */
    private javax.swing.JDialog sessionRecovery;
    /**
     * Set while the close-confirmation dialog is open, so a second windowClosing event during that
     * dialog is ignored rather than stacking another prompt.
     */
    private boolean confirmingClose;
    private final OfflineStoreDirectory offlineDirectory;
    /**
     * Session returned by unlocking a saved Standalone store. closeOffline clears it together with
     * offlineNetwork.
     */
    private OfflineSession offlineSession;
    private OfflineWorkspace offlineWorkspace;
    /**
     * Offline entry screens (setup, unlock, licence). Each one is asked canLeave before About,
     * sign-out or a store change, and closeOfflineEntry closes and clears all three.
     */
    private OfflineSetupScreen offlineSetup;
    private OfflineUnlockScreen<OfflineStoreDirectory.SavedStore> offlineUnlock;
    private LicenceValidationScreen offlineLicence;
    /**
     * Per-workspace API built only for offline setup. closeOfflineEntry closes its network when
     * setup ends.
     */
    private AlnoMexApi setupApi;
    /**
     * Network of the embedded Standalone runtime. The driver installer prefers it over any Cloud
     * network while it is set.
     */
    private NetworkScope offlineNetwork;
    private final LocalStore local;
    private final LabelPrinting printing;
    private final DriverInstaller driverInstaller;
    private final OnboardingPublicService onboardingPublic;
    /**
     * Print Station agent, created lazily by startRegisteredPrinting and then kept across store
     * switches. On store changes it is reconciled or paused rather than replaced. The messaging
     * print service reads it from its own supplier.
     */
    private volatile SharedPrintAgent sharedPrinting;
    /**
     * Records and saves session-change pauses of the Print Station, and also performs the agent's
     * final close on window shutdown.
     */
    private final PrinterSessionPause printerSessionPause = new PrinterSessionPause();
    /**
     * Stations on other computers, or null when their local directory could not be opened;
     * remotePrintStationsFailure then holds the message that the Printers screen shows instead.
     */
    private final RemotePrintStations remotePrintStations;
    private final String remotePrintStationsFailure;
    /**
     * True while a startRegisteredPrinting background job is running. The method returns early
     * while it is set, so two startups never overlap.
     */
    private volatile boolean sharedPrintingOpening;
    /**
     * Readiness gate for messaging-driven print jobs. opening() is called before a startup,
     * settled(true or false) after it ends, and the print service asks available(sharedPrinting)
     * before printing.
     */
    private final PusherPrintReadiness pusherPrinting = new PusherPrintReadiness();
    /**
     * Last Print Station startup or pause-save error, shown on the Printers screen. When it is
     * non-blank, the retry timer calls startRegisteredPrinting again.
     */
    private String printerStartupFailure = "";
    /**
     * Bootstrap data reused by the messaging listener. It is cleared on sign-out and on window
     * close so the next account does not reuse it.
     */
    private final PusherBootstrapCache pusherBootstrap = new PusherBootstrapCache();
    private final DesktopNotificationCenter notifications;
    private CloudMessagingListener cloudMessaging;
    /**
     * Latest connection state reported by the messaging listener's status callback.
     * stopCloudMessaging resets it to DISCONNECTED.
     */
    private volatile PusherTransport.Status cloudMessagingStatus =
            PusherTransport.Status.DISCONNECTED;
    /**
     * Fires every 30 000 ms from construction until window close. It retries printer startup only
     * when the last attempt recorded a failure; an empty failure means nothing to retry.
     */
    private final javax.swing.Timer printerStartupRetry = new javax.swing.Timer(30_000, event -> {
        if (!printerStartupFailure.isBlank()) startRegisteredPrinting();
    });
    /**
     * Image loader bound to the current store's image source. A store commit replaces it with the
     * candidate's loader, and store stop or sign-out closes it.
     */
    private ProductImages images;
    /**
     * Last address entered or confirmed. It prefills the login and signup forms and is the actor
     * key for drafts and local.save.
     */
    private String email = "";
    /**
     * Token from the last successful sign-in. Store creation and Standalone resume refuse to start
     * without it.
     */
    private String userToken;
    private java.util.List<CloudStore> stores = java.util.List.of();
    /**
     * Committed Cloud store. Null means no Cloud workspace is open, and most show methods return
     * early in that case.
     */
    private CloudStore activeStore;
    /**
     * Non-null when the committed store was entered as Service Staff. This switches content to
     * navigation wrapping, Home to ServiceStaffHomePanel, and narrows access on every context
     * update.
     */
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * Top-level Service Staff pages kept by screen name, so that going back to Home, Sessions,
     * Orders, Tables, Register or More shows the existing page instead of rebuilding and reloading
     * it.
     */
    private final java.util.Map<String, javax.swing.JPanel> serverPages = new java.util.HashMap<>();
    /**
     * Maps the POS screen to the one navigation wrapper built for it. Returning to the POS then
     * reuses that wrapper instead of wrapping it again. Panels are keys by reference, hence the
     * identity map.
     */
    private final java.util.Map<javax.swing.JPanel, ServiceStaffNavigation> serverHosts =
            new java.util.IdentityHashMap<>();
    /**
     * Destination highlighted in Service Staff navigation. A detail page reuses it, so the tab
     * that opened the detail stays selected.
     */
    private String serverDestination = "home";
    /**
     * Set while Service Staff printer setup reports itself busy. canLeaveWorkspace then refuses
     * every navigation.
     */
    private boolean serverPrinterBusy;
    private com.alnomex.desktop.features.dining.ui.DiningTablesWorkspace serverTables;
    /**
     * Account JSON of the signed-in user. It is reset to an empty object on sign-out, so Json.text
     * lookups fall back to their defaults.
     */
    private JsonNode account = Json.MAPPER.createObjectNode();
    /**
     * Effective permissions for activeStore. For Service Staff it is always the restricted result,
     * never the raw store access.
     */
    private AccessPolicy access;
    /**
     * Account-level session from the sign-in form. It lists stores and derives per-store sessions,
     * and is null when signed out or awaiting email verification.
     */
    private SessionAccess sessionAccess;
    /**
     * Hands out store-entry attempts. A commit runs its swap only while its attempt is still
     * current, so a slower earlier selection cannot replace a newer one.
     */
    private final StoreEntryCoordinator storeEntry = new StoreEntryCoordinator();
    /**
     * Holds the committed runtime for each data source (CLOUD, EMBEDDED). clear and commit take a
     * teardown that runs for the runtime being dropped.
     */
    private final WorkspaceRuntimeManager workspaceRuntimes = new WorkspaceRuntimeManager();
    /**
     * Screen and default button to restore when a store switch is cancelled. Both are null when no
     * store was open at the time the picker was entered.
     */
    private javax.swing.JPanel storeReturnPanel;
    private javax.swing.JButton storeReturnDefault;
    /**
     * True from entering the picker until a store is committed or the switch is cancelled. While
     * it is set, content skips Service Staff wrapping and shell shows no store navigation.
     */
    private boolean selecting;
    /**
     * Retail or Service Staff POS, reused across visits until a sign-out, store stop or settings
     * change closes it.
     */
    private PosScreen selling;
    private com.alnomex.desktop.features.sales.ui.SalesWorkspace salesWorkspace;
    private com.alnomex.desktop.features.registers.ui.RegisterWorkspace registerWorkspace;
    /**
     * Set when register history changes while no POS exists. The next showSelling reloads the
     * store context before opening checkout.
     */
    private boolean registerContextStale;
    private ProductsScreen productWorkspace;
    private CategoriesWorkspace categoryWorkspace;
    private com.alnomex.desktop.features.dining.ui.DiningTablesWorkspace diningTablesWorkspace;
    private com.alnomex.desktop.features.dining.ui.DiningSessionsWorkspace diningSessionsWorkspace;
    private com.alnomex.desktop.features.dining.ui.DiningStaffWorkspace diningStaffWorkspace;
    private com.alnomex.desktop.features.settings.ui.StoreSettingsScreen storeSettingsWorkspace;
    private ReceiptSettingsScreen receiptSettingsWorkspace;
    private com.alnomex.desktop.features.cctv.ui.CctvWorkspace cctvWorkspace;
    private final com.alnomex.desktop.features.cctv.infrastructure.LocalCctvRuntime cctvRuntime;
    private final AutoCloseable cctvPhotoFrames;
    /**
     * Ticket for camera warm-up. Every warm and every release increments it, and a configuration
     * load finishing under an older ticket is ignored.
     */
    private final AtomicLong cctvLifecycle = new AtomicLong();
    /**
     * Store whose saved camera configuration was last warmed, so repeated Home visits for the same
     * store do not reload it. It is empty after a release.
     */
    private volatile String cctvWarmStore = "";
    /**
     * Window bounds saved before POS focus mode enlarged the frame, or null when not in focus
     * mode.
     */
    private Rectangle normalBounds;
    /**
     * Navigation counter. Async work captures it when it starts and discards its result unless it
     * still matches when the work completes.
     */
    private int generation;
    /**
     * Bumped by stopSearch so product searches already in flight can tell that they are stale.
     */
    private int productRequest;
    private javax.swing.Timer searchTimer;
    private JPanel productArea;
    private JTextField search;
    private JLabel count;
    private JLabel pageLabel;
    private JLabel syncLabel;
    private JButton previous;
    private JButton next;
    private int currentPage;
    private int totalPages;
    private com.alnomex.desktop.features.customers.ui.CustomersWorkspace customersWorkspace;

    /**
     * Runs off the event thread through async. It resolves the selected store context and the
     * actor's profile for it. An unavailable profile fails with ServiceStaffAccessException
     * carrying the resolver's guidance, which the failure path in showStores shows on the recovery
     * screen.
     */
    private CloudEntry prepareCloudEntry(SessionAccess current, String storeId) throws Exception {
        SessionAccess.Context selected = current.selection(storeId);
        WorkspaceProfileResolver.Profile profile = current.profile(storeId);
        if (!profile.available()) {
            throw new ServiceStaffAccessException(profile.guidance());
        }
        // Only the SERVICE_STAFF profile kind resolves a staff context, and it does so against the
        // base api. Merchants get null, and showStores uses that null to decide whether the
        // retail-only check applies.
        return new CloudEntry(selected,
                profile.kind() == WorkspaceProfileResolver.Kind.SERVICE_STAFF
                        ? ServiceStaffWorkspaceContext.resolve(api, current, selected) : null);
    }

    AppFrame(AlnoMexApi api, LocalStore local) {
        // Convenience chain: each shorter constructor fills in default collaborators and ends at
        // the five-argument constructor.
        this(api, local, new LabelPrinting());
    }

    /**
     * The frame for a connection saved on this workstation, using that connection's API and the
     * fixed Cloud onboarding service. This frame has no connection screens, so it does not call
     * back when the connection changes.
     */
    static AppFrame configured(SavedConnectionStartup.Connection connection, LocalStore local,
                               Runnable connectionChanged, WorkstationPlatform platform) {
        return new AppFrame(connection.api(), local, new LabelPrinting(),
                new DriverInstaller(local.driverCache()), OnboardingPublicService.fixedCloud());
    }

    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing) {
        this(api, local, printing, new DriverInstaller(local.driverCache()));
    }

    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing,
             DriverInstaller driverInstaller) {
        // Defaults onboarding to the live public service; configured passes fixedCloud instead.
        this(api, local, printing, driverInstaller, OnboardingPublicService.live());
    }

    AppFrame(AlnoMexApi api, LocalStore local, LabelPrinting printing,
             DriverInstaller driverInstaller, OnboardingPublicService onboardingPublic) {
        // Field setup runs in dependency order. The CCTV runtime exists before the shared
        // photo-frame bridge that reads from it, and the sign-in screen is built last, once every
        // collaborator it touches is set.
        super(Branding.NAME);
        this.api = api;
        this.local = local;
        this.printing = printing;
        this.driverInstaller = driverInstaller;
        this.onboardingPublic = onboardingPublic;
        cctvRuntime = com.alnomex.desktop.features.cctv.infrastructure.CctvPlatforms
                .runtime(local.cctvDirectory());
        // Shares one camera photo stream between features. The returned handle is closed in
        // windowClosed before the runtime itself is closed.
        cctvPhotoFrames = com.alnomex.desktop.features.media.application.SharedCameraFrames
                .install(cctvRuntime::openPhotoStream);
        RemotePrintStations remote;
        String remoteFailure = "";
        // A Print Station directory that cannot be opened does not stop the window from opening.
        // The IOException message is kept and shown on the Printers screen in place of remote
        // stations.
        try {
            remote = new RemotePrintStations(local.sharedPrintingDirectory());
        } catch (java.io.IOException failure) {
            remote = null;
            remoteFailure = failure.getMessage();
        }
        remotePrintStations = remote;
        remotePrintStationsFailure = remoteFailure;
        offlineDirectory = new OfflineStoreDirectory(local.offlineDirectory());
        images = new ProductImages(api.imageSource());
        // The supplier is evaluated every time it is called, so the driver installer follows later
        // store changes. It picks the offline network if one is open, otherwise the committed
        // Cloud API, otherwise the base api.
        driverInstaller.network(() -> offlineNetwork != null ? offlineNetwork
                : workspaceApi == null ? api.network() : workspaceApi.network());
        // Closing does nothing by default, so windowClosing can confirm and check open workspaces
        // before calling dispose itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setIconImages(Branding.icons());
        final java.awt.Rectangle usable = usableScreen(getGraphicsConfiguration());
        setBounds(windowBounds(usable));
        setMaximumSize(new Dimension(1440, 960));
        // The minimum is 720x540 but never larger than the screen. For example, a 640x480 usable
        // area gives a 640x480 minimum rather than a window that cannot fit.
        setMinimumSize(new Dimension(
                Math.min(720, usable.width),
                Math.min(540, usable.height)));
        notifications = new DesktopNotificationCenter(this);
        java.awt.event.WindowAdapter shutdown = new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // Guards against reentry. A second close request while the confirmation dialog is
                // showing returns at once.
                if (confirmingClose) return;
                confirmingClose = true;
                try {
                    // dispose runs only when the user confirms and every open workspace agrees to
                    // be left; windowClosed then performs the teardown.
                    if (CloseAppDialog.confirm(getRootPane())
                            && canLeaveWorkspace()) {
                        dispose();
                    }
                } finally {
                    confirmingClose = false;
                }
            }

            @Override
            public void windowClosed(WindowEvent event) {
                // Teardown after dispose. Offline state, entry screens and workspaces close first,
                // then cameras, messaging and printing, then the Cloud session state.
                closeOffline();
                closeOfflineEntry();
                closeCategories();
                closeDiningTables();
                closeCctvWorkspace();
                // The photo-frame handle is closed on the event thread, ignoring failures. The
                // camera runtime is closed on its own thread so a slow shutdown does not block the
                // closing window.
                try { cctvPhotoFrames.close(); } catch (Exception ignored) { }
                new Thread(cctvRuntime::close, "close-cctv-runtime").start();
                stopCloudMessaging();
                pusherBootstrap.clear();
                notifications.close();
                printerStartupRetry.stop();
                // The agent is quiesced on the event thread first, then closed through
                // printerSessionPause on a named background thread; an IOException from that close
                // is dropped.
                if (sharedPrinting != null) {
                    SharedPrintAgent agent = sharedPrinting;
                    agent.quiesce();
                    new Thread(() -> {
                        try { printerSessionPause.close(agent); }
                        catch (java.io.IOException ignored) { }
                    }, "close-print-agent").start();
                }
                // Bumping generation here makes any async callback that is still pending discard
                // its result.
                generation++; userToken = null; activeStore = null; stores = java.util.List.of();
                if (searchTimer != null) searchTimer.stop();
                if (selling != null) selling.close();
                closeSalesWorkspace(); closeRegisterWorkspace(); closeCustomers();
                if (productWorkspace != null) productWorkspace.close();
                closeSettings();
                images.close(); printing.cancel(); workspaceRuntimes.clear(DataSource.CLOUD, () -> {}); workspaceApi = null; workspaceSession = null;
                if (sessionAccess != null) sessionAccess.clear();
            }
        };
        addWindowListener(shutdown);
        // Sign-in is the first screen. The retry timer starts afterwards and stays inert until a
        // printer startup failure is recorded.
        showLogin("");
        printerStartupRetry.start();
    }

    static Rectangle usableScreen(GraphicsConfiguration configuration) {
        // Screen area usable on the window's current display, as computed by ScreenBounds.
        return ScreenBounds.usable(configuration);
    }

    /**
     * Centres a window of at most 1440x960 in the usable area. For a 1920x1040 area: width 1440,
     * height 960, x 240, y 40. For a 1280x680 area the window fills it exactly.
     */
    static Rectangle windowBounds(Rectangle usable) {
        int width = Math.min(1440, usable.width);
        int height = Math.min(960, usable.height);
        return new Rectangle(usable.x + (usable.width - width) / 2,
                usable.y + (usable.height - height) / 2, width, height);
    }

    /**
     * Single place where the visible screen changes. Every screen change passes through here so
     * camera cleanup, Service Staff wrapping and the screen name stay consistent.
     */
    private void content(JPanel panel, String name) {
        // Camera views hold live streams, so switching to any other panel closes the camera
        // workspace first.
        if (panel != cctvWorkspace) closeCctvWorkspace();
        // Wrapping applies only to a committed Service Staff workspace outside the picker flow.
        // Screens shown during store selection stay unwrapped.
        if (serviceStaffWorkspace != null && !selecting) {
            // A panel that is already a navigation host reports its own destination. Other panels
            // map by screen name, and names not listed map to null and are shown unwrapped.
            String destination = panel instanceof ServiceStaffNavigation host
                    ? host.destination()
                    : switch (name) {
                        case "home" -> "home";
                        case "sell" -> "order";
                        case "server-sessions" -> "sessions";
                        case "server-orders" -> "orders";
                        case "server-tables" -> "tables";
                        case "server-register" -> "register";
                        case "serverMore" -> "more";
                        // All three printer screens highlight the same printing tab.
                        case "printers", "printerSetup", "printStationDevices" -> "printing";
                        // A detail page keeps whichever tab opened it, for example "orders" when
                        // coming from My orders.
                        case "serverDetail" -> serverDestination;
                        default -> null;
                    };
            if (destination != null) {
                serverDestination = destination;
                if (!(panel instanceof ServiceStaffNavigation)) {
                    JPanel page = panel;
                    // The POS panel is long-lived, so it gets one wrapper cached in serverHosts.
                    // Every other page gets a fresh wrapper with a fresh copy of the actions.
                    panel = page == selling
                            ? serverHosts.computeIfAbsent(page,
                                    value -> new ServiceStaffNavigation(value, destination, serverActions()))
                            : new ServiceStaffNavigation(
                                    page, destination, serverActions());
                }
                // Only the six top-level screens are retained. Detail and printer pages are
                // rebuilt on every visit.
                if (java.util.List.of("home", "server-sessions", "server-orders",
                        "server-tables", "server-register", "serverMore").contains(name)) {
                    serverPages.put(name, panel);
                }
                Theme.ensureCurrent(panel);
            }
        }
        // The name is stored on the content pane because later code reads
        // getContentPane().getName() to return to a screen, as in showAbout, showPrinterSetup and
        // cancelStoreSwitch.
        panel.setName(name);
        setContentPane(panel);
        revalidate();
        repaint();
    }

    /**
     * Builds the immutable action map given to Service Staff navigation: the eight destinations,
     * plus switch (store picker) and logout (which asks canLeaveWorkspace before signing out).
     */
    private java.util.Map<String, Runnable> serverActions() {
        java.util.Map<String, Runnable> actions = new java.util.HashMap<>();
        for (String destination : java.util.List.of("home", "order", "sessions", "more",
                "tables", "orders", "register", "printing")) {
            actions.put(destination, () -> openServerDestination(destination));
        }
        actions.put("switch", this::loadStores);
        actions.put("logout", () -> { if (canLeaveWorkspace()) showLogin(""); });
        return java.util.Map.copyOf(actions);
    }

    /**
     * canLeaveWorkspace(false) asks the POS canLeave rather than canSwitchStore, since the store
     * stays the same.
     */
    private void openServerDestination(String destination) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false)) return;
        // Access is re-checked before every staff navigation. An IOException here shows the
        // recovery screen instead of the destination.
        try {
            serviceStaffWorkspace.restrict(workspaceSession,
                    new SessionAccess.Context(activeStore, access));
        } catch (java.io.IOException failure) {
            showServiceStaffRecovery(failure, failure.getMessage());
            return;
        }
        // Maps a destination to the screen name under which it is retained, for example "orders"
        // to "server-orders" and "more" to "serverMore".
        String screen = switch (destination) {
            case "home" -> "home";
            case "more" -> "serverMore";
            default -> "server-" + destination;
        };
        JPanel retained = serverPages.get(screen);
        // A retained page is shown as it is, with no reload. generation is still bumped so work
        // belonging to the page being left is discarded.
        if (retained != null) {
            generation++; stopSearch(); leaveFocus();
            content(retained, screen);
            getRootPane().setDefaultButton(null);
            return;
        }
        switch (destination) {
            case "home" -> showHome("");
            case "order" -> showSelling();
            case "printing" -> showPrinterSetup();
            case "more" -> {
                generation++; stopSearch(); leaveFocus();
                JPanel root = shell("More", true);
                root.add(ServiceStaffNavigation.more(serverActions()));
                content(root, "serverMore");
                getRootPane().setDefaultButton(null);
            }
            // Staff tables use a read-only ServiceStaffTables source built from serverReads, and
            // each first visit creates a new DiningTablesWorkspace.
            case "tables" -> {
                generation++; stopSearch(); leaveFocus();
                serverTables = new com.alnomex.desktop.features.dining.ui
                        .DiningTablesWorkspace(new ServiceStaffTables(serverReads()), this::expired, false);
                JPanel root = shell("Tables & areas", true);
                root.add(serverTables);
                content(root, "server-tables");
                getRootPane().setDefaultButton(null);
            }
            // Reached for "orders", "sessions" and "register"; showServerList handles the loading
            // and paging for these.
            default -> showServerList(destination, 0);
        }
    }

    /**
     * Closes staff tables and forgets every retained page and wrapper, so the next Service Staff
     * store starts at Home with nothing carried over. Printer busy is reset too.
     */
    private void clearServerPages() {
        if (serverTables != null) {
            serverTables.close();
            serverTables = null;
        }
        serverPages.clear();
        serverHosts.clear();
        serverDestination = "home";
        serverPrinterBusy = false;
    }

    /**
     * Shorthand for a staff read that is never superseded by a newer request of its own.
     */
    private <T> void serverRead(java.util.concurrent.Callable<T> task,
                                java.util.function.Consumer<T> success,
                                java.util.function.Consumer<Exception> failure) {
        serverRead(task, success, failure, () -> true);
    }

    /**
     * Captures the staff context when the read starts. The success or failure callback runs only
     * if that same context is still active, the window is still displayable, and currentRequest
     * still reports true. Otherwise the result is dropped silently.
     */
    private <T> void serverRead(java.util.concurrent.Callable<T> task,
                                java.util.function.Consumer<T> success,
                                java.util.function.Consumer<Exception> failure,
                                java.util.function.BooleanSupplier currentRequest) {
        var owner = serviceStaffWorkspace;
        WorkspaceUi.background(task, value -> {
            if (owner == serviceStaffWorkspace && isDisplayable() && currentRequest.getAsBoolean()) {
                success.accept(value);
            }
        }, error -> {
            if (owner == serviceStaffWorkspace && isDisplayable() && currentRequest.getAsBoolean()) {
                failure.accept(error);
            }
        });
    }

    /**
     * Stops the search debounce timer and bumps productRequest, so any product search still
     * running sees that it is stale.
     */
    private void stopSearch() { if (searchTimer != null) searchTimer.stop(); productRequest++; }

    /**
     * Full sign-out followed by the sign-in form. It also serves as the reset step for the
     * Standalone path, which calls it before listing saved stores.
     */
    private void showLogin(String message) {
        closeDiningTables();
        clearServerPages();
        serviceStaffWorkspace = null;
        releaseCctvRuntime();
        registerContextStale = false;
        stopCloudMessaging();
        pusherBootstrap.clear();
        notifications.clear();
        // A recovery dialog belongs to the session being dropped, so it is disposed here rather
        // than left open.
        if (sessionRecovery != null) { sessionRecovery.dispose(); sessionRecovery = null; }
        closeCategories(); closeOffline(); closeOfflineEntry(); storeEntry.clear(); selecting = false; storeReturnPanel = null; storeReturnDefault = null;
        closeCustomers(); closeSettings(); closeSalesWorkspace(); closeRegisterWorkspace();
        // The Print Station pause is recorded while the old session's agent is still known, before
        // the store state below is cleared.
        pausePrinterStationForSessionChange();
        if (productWorkspace != null) { productWorkspace.close(); productWorkspace = null; }
        // Bumping generation before clearing the session makes every pending callback from the old
        // account discard its result.
        generation++; stopSearch(); userToken = null; stores = java.util.List.of(); activeStore = null; images.close();
        account = Json.MAPPER.createObjectNode(); access = null;
        if (selling != null) { selling.close(); selling = null; }
        // Clears the Cloud runtime with a no-op teardown, because the workspaces were already
        // closed one by one above.
        workspaceRuntimes.clear(DataSource.CLOUD, () -> {});
        workspaceApi = null;
        workspaceSession = null;
        ReceiptAssets.clear();
        // sessionAccess is cleared and then set to null unconditionally.
        if (sessionAccess != null) sessionAccess.clear(); sessionAccess = null;
        leaveFocus();
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.color(ColorToken.PAGE));
        JPanel hero = new JPanel(new BorderLayout(0, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Paints on a copy of the Graphics so the quality hints and paint changes do not
                // leak back to the caller.
                Graphics2D g = (Graphics2D) graphics.create();
                Theme.quality(g);
                g.setPaint(new GradientPaint(0, 0, Theme.color(ColorToken.NAVIGATION), getWidth(), getHeight(),
                        Theme.color(ColorToken.LOGIN_HERO_END)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Theme.color(ColorToken.LOGIN_HERO_DECORATION));
                for (int i = 0; i < 4; i++) {
                    // Four outlines anchored near the top-right corner, each shifted 60 px further
                    // up and left and 120 px larger. At i=0 the oval starts at (width-250, -150)
                    // with size 430.
                    g.drawOval(getWidth() - 250 - i * 60, -150 - i * 60, 430 + i * 120, 430 + i * 120);
                }
                g.dispose();
            }
        };
        hero.setOpaque(false);
        hero.setBorder(Theme.pad(38, 36));
        hero.add(Theme.brand(true), BorderLayout.NORTH);
        JPanel heroCenter = Theme.column();
        Theme.gap(heroCenter, 65);
        Theme.add(heroCenter, Theme.label("YOUR COUNTER, CONNECTED.", 10, Theme.color(ColorToken.LOGIN_EYEBROW), true));
        Theme.gap(heroCenter, 20);
        Theme.add(heroCenter, Theme.label("A good day", 40, Theme.color(ColorToken.NAVIGATION_TEXT), true));
        Theme.add(heroCenter, Theme.label("starts here.", 40, Theme.color(ColorToken.NAVIGATION_TEXT), true));
        Theme.gap(heroCenter, 20);
        Theme.add(heroCenter, Theme.label("Products, checkout and registers. All together.", 14, Theme.color(ColorToken.LOGIN_SUBTITLE), false));
        Theme.gap(heroCenter, 15);
        LabelArtwork art = new LabelArtwork();
        art.setAlignmentX(0);
        heroCenter.add(art);
        heroCenter.add(javax.swing.Box.createVerticalGlue());
        hero.add(heroCenter, BorderLayout.CENTER);
        JPanel note = Theme.column();
        Theme.add(note, Theme.label("LESS SETUP. MORE SELLING.", 10, Theme.color(ColorToken.LOGIN_NOTE_EYEBROW), true));
        Theme.gap(note, 9);
        Theme.add(note, Theme.label("Made for the way you run your store.", 13, Theme.color(ColorToken.LOGIN_NOTE_TEXT), false));
        hero.add(note, BorderLayout.SOUTH);
        root.add(hero, BorderLayout.WEST);
        JPanel right = Theme.panel(new BorderLayout());
        right.setBorder(Theme.pad(20, 34));
        JPanel smallBrand = Theme.brand(false);
        JPanel loginNavigation = Theme.panel(new BorderLayout(12, 0));
        loginNavigation.add(smallBrand, BorderLayout.WEST);
        loginNavigation.add(new AppearanceSwitchButton(), BorderLayout.EAST);
        right.add(loginNavigation, BorderLayout.NORTH);
        JPanel form = Theme.column();
        JLabel symbol = new JLabel(Branding.logo(38, true));
        Theme.add(form, symbol);
        Theme.gap(form, 10);
        Theme.add(form, Theme.label("Welcome back.", 32, Theme.INK, true));
        Theme.gap(form, 7);
        Theme.add(form, Theme.label("Your store. Your products. Let's get you in.", 14, Theme.MUTED, false));
        Theme.gap(form, 13);
        Theme.add(form, Theme.label("OPEN A STORE FROM", 10, Theme.MUTED, true));
        Theme.gap(form, 7);
        Theme.Rounded entryChoice = new Theme.Rounded(ColorToken.SOFT_SURFACE, ColorToken.BORDER_SOFT, 16);
        entryChoice.setLayout(new GridLayout(1, 2, 6, 0));
        entryChoice.setBorder(Theme.pad(5, 5));
        JButton cloudEntry = Theme.button("Cloud account", false);
        cloudEntry.setName("loginCloud");
        cloudEntry.setToolTipText("Sign in to a Cloud store");
        cloudEntry.putClientProperty("FlatLaf.style",
                "background: " + Theme.style(ColorToken.SELECTION) + "; foreground: "
                        + Theme.style(ColorToken.ACTION_PRIMARY) + "; borderColor: "
                        + Theme.style(ColorToken.LOGIN_CHOICE_BORDER) + "; focusedBackground: "
                        + Theme.style(ColorToken.SELECTION) + "; focusedForeground: "
                        + Theme.style(ColorToken.ACTION_PRIMARY) + "; hoverBackground: "
                        + Theme.style(ColorToken.LOGIN_CHOICE_HOVER));
        JButton openOffline = Theme.button("This computer", false);
        openOffline.setName("loginOffline");
        openOffline.setToolTipText("Open a Standalone store saved on this computer");
        openOffline.addActionListener(event -> showOfflineStores());
        entryChoice.add(cloudEntry);
        entryChoice.add(openOffline);
        entryChoice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 45));
        entryChoice.setPreferredSize(new Dimension(370, 45));
        Theme.add(form, entryChoice);
        Theme.gap(form, 16);
        Theme.add(form, Theme.label("Email address", 13, Theme.INK, true));
        Theme.gap(form, 9);
        JTextField emailField = new JTextField(email);
        emailField.setName("email");
        emailField.putClientProperty("JTextField.placeholderText", "you@yourstore.com");
        emailField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        emailField.setPreferredSize(new Dimension(370, 48));
        Theme.add(form, emailField);
        Theme.gap(form, 13);
        JLabel passwordLabel = Theme.label("Password", 13, Theme.INK, true);
        Theme.add(form, passwordLabel);
        Theme.gap(form, 9);
        JPasswordField passwordField = new JPasswordField();
        passwordField.setName("password");
        passwordField.putClientProperty("JTextField.placeholderText", "Enter your password");
        passwordField.putClientProperty("FlatLaf.style", "showRevealButton: true");
        passwordField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        passwordField.setPreferredSize(new Dimension(370, 48));
        passwordLabel.setLabelFor(passwordField);
        Theme.add(form, passwordField);
        Theme.gap(form, 11);
        JTextArea error = message(message, Theme.color(ColorToken.DANGER));
        error.setName("loginMessage");
        error.setPreferredSize(new Dimension(370, 46));
        error.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        error.setVisible(!message.isBlank());
        Theme.add(form, error);
        java.util.function.Consumer<String> loginMessage =
                value -> { error.setText(value); error.setVisible(!value.isBlank()); form.revalidate(); };
        JButton signIn = Theme.button("Sign in to your store", true);
        signIn.setName("signIn");
        signIn.setIcon(new Theme.Glyph("arrow", 18, ColorToken.ACTION_ON_PRIMARY));
        signIn.setHorizontalTextPosition(SwingConstants.LEFT);
        signIn.setIconTextGap(18);
        signIn.setPreferredSize(new Dimension(370, 49));
        signIn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 49));
        Theme.add(form, signIn);
        Theme.gap(form, 9);
        JPanel secure = Theme.panel(new FlowLayout(FlowLayout.CENTER, 7, 0));
        secure.add(new JLabel(new Theme.Glyph("lock", 14, Theme.MUTED)));
        secure.add(Theme.label("Use your existing tillhouse.example account", 11, Theme.MUTED, false));
        Theme.add(form, secure);
        Theme.gap(form, 8);
        // The saved-store tooltip loads in the background. The captured generation keeps a late
        // answer from changing a login form that has already been replaced.
        int offlineScope = generation;
        WorkspaceUi.background(() ->
                offlineDirectory.stores(api.environment()), saved -> {
            // For example, one saved store gives "Open 1 saved Standalone store", and three give
            // "Open 3 saved Standalone stores".
            if (offlineScope == generation) openOffline.setToolTipText(saved.isEmpty()
                    ? "No Standalone store is saved on this computer yet"
                    : "Open " + saved.size() + " saved Standalone "
                            + (saved.size() == 1 ? "store" : "stores"));
        }, failure -> {
            if (offlineScope == generation) openOffline.setToolTipText(
                    "Check the Standalone stores saved on this computer");
        });
        Theme.gap(form, 12);
        Theme.Rounded discover = new Theme.Rounded(ColorToken.SOFT_SURFACE, ColorToken.BORDER_SOFT, 20);
        discover.setLayout(new BorderLayout(0, 9));
        discover.setBorder(Theme.pad(12, 15));
        JPanel introduction = Theme.column();
        Theme.add(introduction, Theme.label("New to tillhouse.example?", 13, Theme.INK, true));
        Theme.gap(introduction, 5);
        Theme.add(introduction, Theme.label(
                "Create a Cloud store here. Standalone setup is coming soon.", 11, Theme.MUTED, false));
        discover.add(introduction, BorderLayout.NORTH);
        JPanel links = Theme.panel(new GridLayout(1, 2, 10, 0));
        JButton about = Theme.button("About", false);
        about.setName("loginAbout");
        about.addActionListener(event -> showAbout());
        links.add(about);
        JButton signup = Theme.button("Create account", false);
        signup.setName("loginSignup");
        signup.setToolTipText("Create your account and store in Tillhouse Desktop");
        signup.setIcon(new Theme.Glyph("arrow", 14, Theme.BLUE));
        signup.setHorizontalTextPosition(SwingConstants.LEFT);
        signup.setIconTextGap(7);
        signup.putClientProperty("FlatLaf.style",
                "background: " + Theme.style(ColorToken.CARD) + "; foreground: "
                        + Theme.style(ColorToken.ACTION_PRIMARY) + "; borderColor: "
                        + Theme.style(ColorToken.LOGIN_SIGNUP_BORDER) + "; hoverBackground: "
                        + Theme.style(ColorToken.SELECTION));
        // The typed address is carried into signup, so that form starts prefilled.
        signup.addActionListener(event -> {
            email = emailField.getText().trim();
            showSignup();
        });
        links.add(signup);
        discover.add(links, BorderLayout.CENTER);
        discover.setMaximumSize(new Dimension(370, discover.getPreferredSize().height));
        Theme.add(form, discover);
        JPanel center = Theme.panel(new GridBagLayout());
        center.add(form);
        right.add(Theme.scroll(center), BorderLayout.CENTER);
        JLabel footer = Theme.label(
                "tillhouse.example    ·    Powering ambitious businesses", 11, Theme.MUTED, false);
        footer.setHorizontalAlignment(SwingConstants.CENTER);
        right.add(footer, BorderLayout.SOUTH);
        root.add(right, BorderLayout.CENTER);
        // Responsive layout. At 1050 px wide or more, the hero panel shows at 47% of the width
        // (for example, 676 px of 1440); narrower windows hide it and show the small brand
        // instead.
        root.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent event) {
                boolean wide = root.getWidth() >= 1050;
                hero.setVisible(wide);
                smallBrand.setVisible(!wide);
                symbol.setVisible(wide);
                hero.setPreferredSize(new Dimension((int) (root.getWidth() * .47), 100));
                root.revalidate();
            }
        });
        // Shared by the button and the password field's Enter key. The isEnabled guard prevents a
        // second submit while a sign-in is already running.
        Runnable login = () -> {
            if (!signIn.isEnabled()) return;
            String address = emailField.getText().trim();
            char[] password = passwordField.getPassword();
            if (!address.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") || password.length == 0) {
                Arrays.fill(password, '\0');
                loginMessage.accept("Enter your email address and password to continue.");
                return;
            }
            email = address;
            loginMessage.accept("");
            // Every control on the form is disabled until the request ends, so neither the form
            // nor the entry mode can change during it.
            signIn.setEnabled(false);
            signIn.setText("Signing you in…");
            about.setEnabled(false);
            signup.setEnabled(false);
            cloudEntry.setEnabled(false);
            openOffline.setEnabled(false);
            emailField.setEnabled(false);
            passwordField.setEnabled(false);
            int scope = generation;
            Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
            // The button is the loading source, so it shows progress until the worker completes.
            // The screen size goes along with the login request.
            async(signIn, scope, () -> api.loginSession(address, password, screen), session -> {
                passwordField.setText("");
                userToken = session.token();
                account = session.account();
                // Only an explicit false email_verified diverts to verification. A missing or
                // non-boolean field lets sign-in continue to the store list.
                if (account.path("email_verified").isBoolean()
                        && !account.path("email_verified").asBoolean()) {
                    showPendingVerification(session);
                    return;
                }
                sessionAccess = new SessionAccess(api, session);
                loadStores();
            }, exception -> {
                // On failure the password is wiped, the message is mapped through friendly, and
                // every control is re-enabled with focus back in the password field.
                Arrays.fill(password, '\0');
                loginMessage.accept(friendly(exception));
                passwordField.setText("");
                signIn.setEnabled(true);
                signIn.setText("Sign in to your store");
                about.setEnabled(true);
                signup.setEnabled(true);
                cloudEntry.setEnabled(true);
                openOffline.setEnabled(true);
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                passwordField.requestFocusInWindow();
            });
        };
        signIn.addActionListener(event -> login.run());
        passwordField.addActionListener(event -> login.run());
        // Enter in the email field moves focus to the password field rather than submitting.
        emailField.addActionListener(event -> passwordField.requestFocusInWindow());
        getRootPane().setDefaultButton(signIn);
        content(root, "login");
        // Focus is requested after the new content pane has been laid out; requesting it earlier
        // can fail.
        SwingUtilities.invokeLater(emailField::requestFocusInWindow);
    }

    /**
     * Public signup. Back returns to sign-in with the chosen address. A finished Standalone signup
     * opens that store's unlock screen; a finished Cloud signup returns to sign-in with a ready
     * message.
     */
    private void showSignup() {
        Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
        // The screen size is captured once and handed to the gateway as a supplier.
        ProductionOnboardingGateway gateway = new ProductionOnboardingGateway(api, () -> screen);
        SignupFlowScreen signup = new SignupFlowScreen(email, address -> {
            email = address;
            showLogin("");
        }, onboardingPublic, gateway, CLOUD_SIGNUP_GUARD, result -> {
            email = result.email();
            if (result.operatingModel()
                    == com.alnomex.desktop.app.OperatingModel.STANDALONE) {
                showOfflineStores(result.storeId());
            } else {
                showLogin("Your Cloud Store is ready. Sign in to open it.");
            }
        }, true);
        content(signup, "signup");
        getRootPane().setDefaultButton(signup.defaultButton());
    }

    /**
     * Resumes signup for an account whose email is not yet verified. sessionAccess is dropped
     * first, so this account cannot reach store lists until it signs in again after verifying.
     */
    private void showPendingVerification(AlnoMexApi.Session pending) {
        sessionAccess = null;
        stores = java.util.List.of();
        selecting = false;
        Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
        ProductionOnboardingGateway gateway = new ProductionOnboardingGateway(api, () -> screen);
        JsonNode info = pending.account();
        String accountEmail = Json.text(info, "email", email);
        String first = Json.text(info, "first_name", "Store owner");
        String last = Json.text(info, "last_name");
        String phone = Json.text(info, "phone");
        String display = (first + " " + last).trim();
        // The Account record carries the unverified session token, and its false flag marks it
        // unverified; resumePending continues from that state.
        var unverified = new com.alnomex.desktop.app.OnboardingGateway.Account(
                Json.text(info, "id"), accountEmail, display, pending.token(), false);
        SignupFlowScreen signup = new SignupFlowScreen(accountEmail, address -> {
            email = address;
            showLogin("Sign in when you are ready to continue.");
        }, onboardingPublic, gateway, CLOUD_SIGNUP_GUARD, result -> {
            email = result.email();
            if (result.operatingModel()
                    == com.alnomex.desktop.app.OperatingModel.STANDALONE) {
                showOfflineStores(result.storeId());
            } else {
                showLogin("Your Cloud Store is ready. Sign in to open it.");
            }
        }, true);
        signup.resumePending(unverified, new StandalonePreparation.Owner(
                first, last, phone, java.time.ZoneId.systemDefault().getId()));
        content(signup, "signupVerificationResume");
        getRootPane().setDefaultButton(signup.defaultButton());
    }

    private JPanel shell(String context) {
        return shell(context, false);
    }

    /**
     * Builds the standard page frame: a header with branding and actions in NORTH, and the caller
     * adds its body to the returned panel. compactWorkspace gives a tighter header and hides the
     * context label.
     */
    private JPanel shell(String context, boolean compactWorkspace) {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        // The dining identity (POS badge and styling) applies to committed Service Staff pages and
        // to the Service Staff recovery screen, even though selecting can still be true there.
        boolean diningIdentity = serviceStaffWorkspace != null && !selecting
                || "Service Staff access".equals(context);
        JPanel branding = Theme.brand(false);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 14, 0));
        // Before each layout, the store navigation button is shrunk so the header fits, but never
        // below 140 px and never above its natural width.
        JPanel header = new JPanel(new BorderLayout(20, 0)) {
            @Override
            public void doLayout() {
                if (diningIdentity) {
                    for (Component child : actions.getComponents()) {
                        if (!(child instanceof com.alnomex.desktop.shared.ui.StoreNavigationButton button)) {
                            continue;
                        }
                        // The natural size is cached in a client property so later layouts measure
                        // from the original size, not from the width already shrunk.
                        Dimension natural = (Dimension) button
                                .getClientProperty("shellNaturalSize");
                        if (natural == null) {
                            natural = button.getPreferredSize();
                            button.putClientProperty("shellNaturalSize", natural);
                        }
                        int gap = ((FlowLayout) actions.getLayout()).getHgap();
                        // Adds up the width taken by the other visible actions plus one gap per
                        // action. The button itself contributes only its gap.
                        int other = actions.getInsets().left + actions.getInsets().right + gap;
                        for (Component action : actions.getComponents()) {
                            if (action.isVisible()) {
                                other += gap
                                        + (action == button
                                                ? 0 : action.getPreferredSize().width);
                            }
                        }
                        // Space left for the button: header width, minus insets, minus the 20 px
                        // BorderLayout gap, minus branding, minus the other actions. For example,
                        // 900 - 20 - 200 - 300 = 380; a natural width of 420 becomes 380, and 100
                        // available would become 140.
                        int available = getWidth() - getInsets().left - getInsets().right
                                - 20 - branding.getPreferredSize().width - other;
                        Dimension fitted = new Dimension(
                                Math.min(natural.width, Math.max(140, available)),
                                natural.height);
                        // The preferred size is reset only when it changes, which avoids an
                        // endless invalidate-and-layout loop.
                        if (!fitted.equals(button.getPreferredSize())) {
                            button.setPreferredSize(fitted);
                            actions.invalidate();
                        }
                    }
                }
                super.doLayout();
            }
        };
        header.setBackground(Theme.color(ColorToken.CARD));
        // Vertical padding: compact 6/6, Home 16/14, others 24/22. Side padding is 20 when compact
        // and 32 otherwise. The resize listener below recomputes these values.
        header.setBorder(new javax.swing.border.EmptyBorder(compactWorkspace ? 6
                        : "Home".equals(context) ? 16 : 24,
                compactWorkspace ? 20 : 32,
                compactWorkspace ? 6 : "Home".equals(context) ? 14 : 22,
                compactWorkspace ? 20 : 32));
        if (diningIdentity) {
            com.alnomex.desktop.shared.ui.PosIdentity.context(root, true);
            branding.removeAll();
            branding.add(new JLabel(Branding.logo(28, true)));
            branding.add(com.alnomex.desktop.shared.ui.PosIdentity.badge(true));
        }
        header.add(branding, BorderLayout.WEST);
        JLabel state = Theme.label(context, 12, Theme.MUTED, false);
        state.setVisible(!compactWorkspace);
        actions.add(state);
        actions.add(new AppearanceSwitchButton());
        // The store switcher appears only on Home, for a committed store, outside the picker. It
        // shows the active entry's mode, defaulting to CLOUD.
        if (activeStore != null && !selecting && "Home".equals(context)) {
            UsageMode mode = storeEntry.active() == null
                    ? UsageMode.CLOUD : storeEntry.active().mode();
            actions.add(new com.alnomex.desktop.shared.ui
                    .StoreNavigationButton(activeStore.name(), mode.label(), this::loadStores));
        }
        // About and the picker show no navigation. A store page away from Home gets a Home button;
        // otherwise About is shown, plus Sign out when an account session exists.
        if (!"About".equals(context) && !selecting) {
            if (activeStore != null && !"Home".equals(context)) {
                JButton home = Theme.button("←  Home", false);
                home.setName("home");
                home.addActionListener(event -> showHome(""));
                actions.add(home);
            } else {
                JButton about = Theme.button("About", false);
                about.setName("about");
                about.addActionListener(event -> showAbout());
                actions.add(about);
                if (sessionAccess != null) {
                    JButton signOut = Theme.button("Sign out", false);
                    signOut.setName("signOut");
                    signOut.addActionListener(event -> { if (canLeaveWorkspace()) showLogin(""); });
                    actions.add(signOut);
                }
            }
        }
        header.add(actions, BorderLayout.EAST);
        root.add(header, BorderLayout.NORTH);
        root.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent event) {
                // On a window shorter than 740 px, the padding tightens to 14/12. The context
                // label shows only at 1250 px width or more. Branding items after the logo hide
                // below 1000 px unless the dining identity is active.
                int side = compactWorkspace ? 20 : 32;
                header.setBorder(new javax.swing.border.EmptyBorder(compactWorkspace ? 6
                                : getHeight() < 740 ? 14
                                        : "Home".equals(context) ? 16 : 24,
                        side, compactWorkspace ? 6
                                : getHeight() < 740 ? 12
                                        : "Home".equals(context) ? 14 : 22,
                        side));
                state.setVisible(!compactWorkspace && root.getWidth() >= 1250);
                for (int i = 1; i < branding.getComponentCount(); i++) {
                    branding.getComponent(i).setVisible(diningIdentity || root.getWidth() >= 1000);
                }
                header.revalidate();
            }
        });
        return root;
    }

    /**
     * Refuses to open while any offline entry screen is busy. Otherwise it remembers the current
     * pane and default button, so Back restores them exactly without rebuilding.
     */
    private void showAbout() {
        if (offlineSetup != null && !offlineSetup.canLeave()
                || offlineUnlock != null && !offlineUnlock.canLeave()
                || offlineLicence != null && !offlineLicence.canLeave()) {
            return;
        }
        JPanel previous = (JPanel) getContentPane();
        JButton defaultButton = getRootPane().getDefaultButton();
        JPanel root = shell("About");
        root.add(new AboutScreen(() -> {
            content(previous, previous.getName());
            getRootPane().setDefaultButton(defaultButton);
        }), BorderLayout.CENTER);
        getRootPane().setDefaultButton(null);
        content(root, "aboutPage");
    }

    private boolean canLeaveWorkspace() {
        return canLeaveWorkspace(true);
    }

    /**
     * Every open workspace must agree to be left. changingStore selects the POS check:
     * canSwitchStore when the store will change, canLeave for navigation within the same store. A
     * busy staff printer setup blocks all of it.
     */
    private boolean canLeaveWorkspace(boolean changingStore) {
        return (serviceStaffWorkspace == null || !serverPrinterBusy) && (offlineSetup == null || offlineSetup.canLeave())
                && (offlineUnlock == null || offlineUnlock.canLeave())
                && (offlineLicence == null || offlineLicence.canLeave())
                && (offlineWorkspace == null || offlineWorkspace.canLeave())
                && (selling == null
                || (changingStore ? selling.canSwitchStore() : selling.canLeave()))
                && (salesWorkspace == null || salesWorkspace.canLeave())
                && (registerWorkspace == null || registerWorkspace.canLeave())
                && (productWorkspace == null || productWorkspace.canLeave())
                && (categoryWorkspace == null || categoryWorkspace.canLeave())
                && (diningTablesWorkspace == null || diningTablesWorkspace.canLeave())
                && (diningSessionsWorkspace == null || diningSessionsWorkspace.canLeave())
                && (diningStaffWorkspace == null || diningStaffWorkspace.canLeave())
                && (serverTables == null || serverTables.canLeave())
                && (storeSettingsWorkspace == null || storeSettingsWorkspace.canLeave())
                && (receiptSettingsWorkspace == null || receiptSettingsWorkspace.canLeave())
                && (customersWorkspace == null || customersWorkspace.canLeave());
    }

    private void closeCategories() {
        if (categoryWorkspace != null) {
            categoryWorkspace.close();
            categoryWorkspace = null;
        }
    }

    /**
     * Closes all three merchant dining workspaces. Staff tables are separate and are closed by
     * clearServerPages.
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
     * Tears down everything tied to one store but keeps the account session. It runs as the
     * teardown handed to workspaceRuntimes, so it executes exactly when a Cloud runtime is dropped
     * or replaced.
     */
    private void stopStoreWorkspace() {
        closeDiningTables();
        clearServerPages();
        serviceStaffWorkspace = null;
        releaseCctvRuntime();
        registerContextStale = false;
        stopCloudMessaging();
        notifications.clear();
        if (sessionRecovery != null) { sessionRecovery.dispose(); sessionRecovery = null; }
        closeCategories();
        ReceiptAssets.clear();
        // The Print Station is paused before the POS and other workspaces close.
        pausePrinterStationForSessionChange();
        if (selling != null) { selling.close(); selling = null; }
        if (productWorkspace != null) { productWorkspace.close(); productWorkspace = null; }
        closeCustomers(); closeSalesWorkspace(); closeSettings(); closeRegisterWorkspace();
        images.close(); stopSearch();
    }

    private void closeStoreWorkspace() {
        // Clears the committed Cloud runtime, running stopStoreWorkspace as its teardown, and
        // forgets the per-store API and session.
        workspaceRuntimes.clear(DataSource.CLOUD, this::stopStoreWorkspace);
        workspaceApi = null;
        workspaceSession = null;
    }

    private WorkspaceRuntime cloudRuntime() {
        return workspaceRuntimes.require(DataSource.CLOUD);
    }

    /**
     * Applies a freshly read store context. The runtime is refreshed, then store and access are
     * copied. For Service Staff, access is replaced by the restricted policy.
     */
    private void updateCloudContext(SessionAccess.Context context) {
        cloudRuntime().refresh(context);
        activeStore = context.store();
        access = context.access();
        if (serviceStaffWorkspace != null) {
            try {
                access = serviceStaffWorkspace.restrict(workspaceSession, context).access();
            } catch (java.io.IOException cause) {
                // If restriction fails, access falls back to a policy for the same actor and store
                // with empty permission collections and a false flag, and the recovery screen
                // opens.
                access = new AccessPolicy(new com.alnomex.desktop.identity.AccessSnapshot(
                        workspaceSession.actor(), context.store().id(), java.util.List.of(),
                        java.util.Set.of(), java.util.Set.of(), false));
                showServiceStaffRecovery(cause, cause.getMessage());
            }
        }
    }

    /**
     * Recovery page for Service Staff access problems. It uses the compact shell and offers Retry
     * (reload stores), Switch store, and Sign out.
     */
    private void showServiceStaffRecovery(Exception failure, String message) {
        generation++;
        stopSearch();
        leaveFocus();
        JPanel root = shell("Service Staff access", true);
        JPanel body = Theme.panel(new java.awt.BorderLayout(0, 12));
        body.setBorder(Theme.pad(18, 24));
        // Treated as a connection problem when WorkspaceUi reports an interruption or when any of
        // the first five links in the cause chain is an HttpTimeoutException; the depth cap bounds
        // the walk.
        boolean connection = WorkspaceUi.connectionInterrupted(failure);
        int depth = 0;
        for (Throwable current = failure; current != null && depth < 5;
                current = current.getCause(), depth++) {
            if (current instanceof java.net.http.HttpTimeoutException) {
                connection = true;
                break;
            }
        }
        JPanel guidance = Theme.column();
        Theme.add(guidance, Theme.label(connection
                ? "We couldn't check your access"
                : "Your access needs attention", 22, Theme.INK, true));
        Theme.gap(guidance, 12);
        // Connection problems get retry guidance. A ServiceStaffAccessException message is shown
        // as it is. Any other message has manager guidance appended.
        String detail = connection
                ? "The connection was interrupted. Check your connection, then retry to open your store."
                : failure instanceof ServiceStaffAccessException
                ? message
                : message + "\n\nAsk a manager to confirm your Service Staff login email and accepted store access.";
        Theme.add(guidance, WorkspaceUi
                .copy(detail, 14, Theme.MUTED));
        var width = new WorkspaceUi.WidthPanel();
        width.add(guidance, java.awt.BorderLayout.NORTH);
        body.add(Theme.scroll(width));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actions.add(WorkspaceUi.action(
                "Retry", "retryServerAccess", true, this::loadStores));
        actions.add(WorkspaceUi.action(
                "Switch store", "switchServerStore", false, this::showStores));
        actions.add(WorkspaceUi.action(
                "Sign out", "logoutServer", false,
                () -> { if (canLeaveWorkspace()) showLogin(""); }));
        body.add(actions, java.awt.BorderLayout.SOUTH);
        root.add(body);
        content(root, "serverRecovery");
        getRootPane().setDefaultButton(null);
    }

    /**
     * A retained Home page is reused only when there is no warning to show. A warning forces a
     * rebuild so it appears on the page.
     */
    private void showServiceStaffHome(String warning) {
        if (warning.isBlank() && serverPages.containsKey("home")) {
            content(serverPages.get("home"), "home");
            getRootPane().setDefaultButton(null);
            return;
        }
        ++generation;
        stopSearch();
        leaveFocus();
        JPanel root = shell("Home", true);
        JsonNode person = serviceStaffWorkspace.identity().customer();
        var reads = serverReads();
        // The one-element array lets the reload lambda refer to the panel before it is
        // constructed; the panel receives reload itself as its refresh action.
        final ServiceStaffHomePanel[] view = new ServiceStaffHomePanel[1];
        // Each reload takes a new ticket, so results from an earlier reload compare unequal and
        // are dropped through serverRead's currentRequest check.
        final int[] refreshVersion = {0};
        Runnable reload = () -> {
            int ticket = ++refreshVersion[0];
            java.util.function.BooleanSupplier current =
                    () -> ticket == refreshVersion[0];
            // Five independent reads (sessions, register readiness, tables, order count, printer)
            // are each started without waiting for the others. Each fills its own part of the
            // panel, and an expired session suppresses the error text.
            view[0].loading();
            serverRead(reads::sessions, view[0]::loaded,
                    error -> {
                        if (!expired(error)) {
                            view[0].failed(serverReadFailure(error));
                        }
                    }, current);
            view[0].signalsLoading();
            serverRead(reads::readiness, view[0]::registerLoaded,
                    error -> {
                        if (!expired(error)) {
                            view[0].signalFailed("register", serverReadFailure(error));
                        }
                    }, current);
            serverRead(reads::tables, view[0]::tablesLoaded,
                    error -> {
                        if (!expired(error)) {
                            view[0].signalFailed("tables", serverReadFailure(error));
                        }
                    }, current);
            serverRead(reads::orderCount, view[0]::orderCountLoaded,
                    error -> {
                        if (!expired(error)) {
                            view[0].signalFailed("orders", serverReadFailure(error));
                        }
                    }, current);
            // Printer status: a saved receipt printer that is found gives "Ready · name".
            // Otherwise a blank preferred receipt printer asks to choose one, and a non-blank
            // preference that cannot be found is flagged as needing attention.
            serverRead(() -> SavedReceiptPrinter.find(local, printing)
                    .map(saved -> "Ready · " + saved.device().name())
                    .orElse(local.preferredPrinter(PrinterPurpose.RECEIPTS).isBlank()
                            ? "Choose an order-slip printer"
                            : "Saved printer needs attention"),
                    view[0]::printerLoaded,
                    error -> view[0].signalFailed("printing",
                            "Printer status unavailable"), current);
        };
        // A session chosen on Home opens its detail, and Back from there returns to the staff
        // Home.
        view[0] = new ServiceStaffHomePanel(
                OrderRecord.name(person, "Server"), activeStore.name(),
                warning, serverActions(), reload,
                id -> showServerDetail("sessions", id,
                        () -> showServiceStaffHome("")),
                value -> serverRecordSummary("sessions", value));
        root.add(view[0]);
        content(root, "home");
        getRootPane().setDefaultButton(null);
        reload.run();
    }

    /**
     * Bundles the current per-store API, session and staff context for the read calls. Each screen
     * takes its own bundle when it is built.
     */
    private ServiceStaffWorkspaceReads serverReads() {
        return new ServiceStaffWorkspaceReads(
                workspaceApi, workspaceSession, serviceStaffWorkspace);
    }

    /**
     * Staff access errors and definitive OperationExceptions keep their own message through
     * friendly. Anything else becomes either connection advice or a generic retry message.
     */
    private String serverReadFailure(Exception failure) {
        if (failure instanceof ServiceStaffAccessException
                || (failure instanceof OperationException operation && operation.definitive())) {
            return friendly(failure);
        }
        boolean connection = WorkspaceUi
                .connectionInterrupted(failure);
        int depth = 0;
        for (Throwable current = failure; current != null && depth < 5;
                current = current.getCause(), depth++) {
            if (current instanceof java.net.http.HttpTimeoutException) {
                connection = true;
                break;
            }
        }
        return connection
                ? "The connection was interrupted. Check your connection and try again."
                : "This information is unavailable right now. Try again.";
    }

    private void showServerList(String destination, int page) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false)) return;
        // Tables has its own workspace, so the request is sent to openServerDestination.
        if ("tables".equals(destination)) {
            openServerDestination("tables");
            return;
        }
        generation++;
        stopSearch();
        leaveFocus();
        // Title by destination: "orders" gives My orders, "sessions" My sessions, anything else My
        // register.
        String title = destination.equals("orders") ? "My orders" :
                destination.equals("sessions") ? "My sessions" : "My register";
        JPanel root = shell(title, true);
        var reads = serverReads();
        if (destination.equals("orders") || destination.equals("sessions")) {
            // The activity panel pages through its loader. Orders are fetched page by page, while
            // sessions come as one list wrapped in a single Page with its flag set to true.
            root.add(new ServiceStaffActivityPanel(
                    destination, activeStore.currency(), (requestedPage, success, failure) ->
                    serverRead(() -> destination.equals("orders")
                                    ? reads.orders(requestedPage)
                                    : new ServiceStaffWorkspaceReads.Page(reads.sessions(), true),
                            success, error -> { if (!expired(error)) failure.accept(error); }),
                    id -> showServerDetail(destination, id, () -> openServerDestination(destination)),
                    this::serverReadFailure));
            content(root, "server-" + destination);
            getRootPane().setDefaultButton(null);
        } else {
            JPanel body = Theme.panel(new java.awt.BorderLayout(0, 10));
            body.setBorder(Theme.pad(14, 20));
            root.add(body);
            // The register page shows a loading state first and then swaps in the result or a
            // retryable failure. A Refresh action rebuilds the whole page from page 0.
            body.add(statePanel("Loading my register",
                    "Checking your current workspace.", true, null));
            content(root, "server-register");
            getRootPane().setDefaultButton(null);
            serverRead(reads::register, result -> {
                body.removeAll();
                JPanel heading = Theme.panel(new java.awt.BorderLayout(12, 0));
                heading.add(Theme.label(title, 22, Theme.INK, true));
                heading.add(WorkspaceUi.action(
                        "Refresh", "refreshServerList", false,
                        () -> showServerList(destination, 0)),
                        java.awt.BorderLayout.EAST);
                body.add(heading, java.awt.BorderLayout.NORTH);
                body.add(new ServiceStaffRegisterPanel(result, activeStore.currency()));
                body.revalidate();
                body.repaint();
            }, error -> {
                if (!expired(error)) {
                    body.removeAll();
                    body.add(statePanel("Could not load my register",
                            serverReadFailure(error), false,
                            () -> showServerList(destination, 0)));
                    body.revalidate();
                    body.repaint();
                }
            });
        }
    }

    /**
     * Returns to an earlier wrapped page after re-checking staff access. A failed check shows
     * recovery instead.
     */
    private void restoreServerPage(javax.swing.JPanel host) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false)) return;
        try {
            serviceStaffWorkspace.restrict(workspaceSession,
                    new SessionAccess.Context(activeStore, access));
        } catch (java.io.IOException failure) {
            showServiceStaffRecovery(failure, failure.getMessage());
            return;
        }
        generation++;
        stopSearch();
        leaveFocus();
        content(host, host.getName());
        getRootPane().setDefaultButton(null);
    }

    /**
     * Detail view for an order or a session. Loads go through serverRead, so they are dropped if
     * the staff context changes while they run.
     */
    private void showServerDetail(String kind, String id, Runnable back) {
        if (serviceStaffWorkspace == null || !canLeaveWorkspace(false)) return;
        generation++;
        JPanel root = shell(kind.equals("orders") ? "Order details" : "Session details", true);
        var reads = serverReads();
        var staff = serviceStaffWorkspace;
        javax.swing.JPanel[] host = new javax.swing.JPanel[] { null };
        root.add(new ServiceStaffDetailPanel(
                kind, id, activeStore.currency(), staff.actorId(),
                (success, failure) -> serverRead(() -> kind.equals("orders")
                        ? reads.order(id) : reads.session(id), success,
                        error -> { if (!expired(error)) failure.accept(error); }),
                orderId -> showServerDetail("orders", orderId, () -> restoreServerPage(host[0])),
                order -> showServerSlip(order, staff), back, this::serverReadFailure));
        content(root, "serverDetail");
        // content has wrapped root in a navigation host, so the wrapper is read back from the
        // content pane and kept for the return path above.
        host[0] = (javax.swing.JPanel) getContentPane();
        getRootPane().setDefaultButton(null);
    }

    private javax.swing.JTextArea serverCopy(String text, int size, Color color) {
        javax.swing.JTextArea copy = com.alnomex.desktop.shared.ui.RecordUi
                .copy(text, size, color);
        copy.setColumns(24);
        return copy;
    }

    /**
     * Record card: a bold heading, an optional muted description, and a View button on the right
     * only when an action is given.
     */
    private javax.swing.JPanel serverRecord(String title, String description,
                                            String actionName, Runnable action) {
        JPanel record = com.alnomex.desktop.shared.ui.RecordUi.card(12);
        JPanel text = Theme.column();
        javax.swing.JTextArea heading = serverCopy(title, 15, Theme.INK);
        heading.setFont(Theme.font(15, true));
        Theme.add(text, heading);
        if (!description.isBlank()) {
            Theme.gap(text, 5);
            Theme.add(text, serverCopy(description, 13, Theme.MUTED));
        }
        record.add(text);
        if (action != null) {
            JPanel actions = Theme.panel(new java.awt.BorderLayout());
            actions.add(WorkspaceUi.action(
                    "View", actionName, false, action), java.awt.BorderLayout.NORTH);
            record.add(actions, java.awt.BorderLayout.EAST);
        }
        return record;
    }

    private String serverStatus(JsonNode value) {
        // Underscores become spaces, the text is lowercased, and the first letter is capitalised:
        // "PARTIALLY_PAID" becomes "Partially paid". A missing or blank status gives "Status
        // unavailable".
        String raw = value.path("status").asText("").replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
        return raw.isBlank() ? "Status unavailable"
                : Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    private String serverAmount(JsonNode order, String... names) {
        // Uses the record's own currency_code, falling back to the active store's currency.
        return serverAmountInCurrency(order,
                order.path("currency_code").asText(activeStore.currency()), names);
    }

    private String serverAmountInCurrency(JsonNode order, String currency, String... names) {
        // Takes the first matching field among the names given. An empty or non-numeric value
        // shows as "—" rather than failing the whole summary.
        JsonNode found = com.alnomex.desktop.shared.format.DisplayDates.first(order, names);
        try {
            return Money.format(new java.math.BigDecimal(found.asText()), currency);
        } catch (NumberFormatException ignored) {
            return "—";
        }
    }

    /**
     * One-line summary joined with " · ". For orders: status, total and balance, for example "Open
     * · Total 12.50 · Balance 0.00" in the record's currency. Sessions, tables and register add
     * their own fields.
     */
    private String serverRecordSummary(String kind, JsonNode record) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (record.hasNonNull("status")) parts.add(serverStatus(record));
        if (kind.equals("orders")) {
            parts.add("Total " + serverAmount(record, "total"));
            parts.add("Balance " + serverAmount(record, "balance", "outstanding"));
        }
        if (kind.equals("sessions")) {
            if (record.hasNonNull("start_time")) {
                parts.add("Started " + com.alnomex.desktop.shared.format.DisplayDates
                        .dateTime(record.path("start_time")));
            }
            if (record.hasNonNull("total_balance")) {
                parts.add("Balance " + serverAmount(record, "total_balance"));
            }
        }
        if (kind.equals("tables")) {
            for (String field : java.util.List.of("name", "location_name")) {
                if (!record.path(field).asText("").isBlank()) parts.add(record.path(field).asText());
            }
            // The camelCase location name is used only when location_name is null or absent, so
            // the location is not listed twice.
            if (!record.hasNonNull("location_name") && !record.path("locationName").asText("").isBlank()) {
                parts.add(record.path("locationName").asText());
            }
            // Seat count reads seat_capacity first and falls back to seatCapacity. A blank value
            // adds nothing.
            String seats = record.path("seat_capacity").asText(record.path("seatCapacity").asText(""));
            if (!seats.isBlank()) parts.add(seats + " seats");
        }
        if (kind.equals("register")) {
            if (record.hasNonNull("opening_date")) {
                parts.add("Opened " + com.alnomex.desktop.shared.format.DisplayDates
                        .dateTime(record.path("opening_date")));
            }
            // Field names become labels: "opening_float" becomes "Opening float" followed by the
            // formatted amount.
            for (String field : java.util.List.of("sales_total", "outstanding", "opening_float")) {
                if (record.hasNonNull(field)) {
                    String label = field.replace('_', ' ');
                    parts.add(Character.toUpperCase(label.charAt(0)) + label.substring(1) + " "
                            + serverAmount(record, field));
                }
            }
            // One entry per payment method that has an expected amount, formatted in the
            // register's currency.
            for (JsonNode method : record.path("sales_summaries")) {
                if (method.hasNonNull("expected_amount")) {
                    parts.add(method.path("payment_mode").asText("Payment") + " expected "
                            + serverAmountInCurrency(method,
                            record.path("currency_code").asText(activeStore.currency()),
                            "expected_amount"));
                }
            }
        }
        return String.join(" · ", parts);
    }

    /**
     * Prepares the unpaid order slip in the background under the current generation, then shows a
     * modal preview of its page images. Printing runs in the background from the preview.
     */
    private void showServerSlip(JsonNode order,
                                ServiceStaffWorkspaceContext staff) {
        int scope = generation;
        var receipts = new CloudRetailReceipts(
                workspaceApi, workspaceSession, activeStore.id(), local, printing, staff);
        async(scope, () -> receipts.prepare(order), document -> {
            JPanel body = Theme.column();
            for (java.awt.image.BufferedImage page : document.pages()) {
                Theme.add(body, new JLabel(new ImageIcon(page)));
            }
            JPanel root = Theme.panel(new java.awt.BorderLayout(0, 8));
            root.add(Theme.scroll(body));
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            JPanel identity = Theme.panel(new java.awt.BorderLayout());
            identity.setBorder(Theme.pad(8, 12));
            identity.add(com.alnomex.desktop.shared.ui.PosIdentity.heading(Theme.label(
                    "Unpaid order slip", 18, Theme.INK, true), true));
            root.add(identity, java.awt.BorderLayout.NORTH);
            actions.add(Theme.label(document.description(), 12, Theme.MUTED, false));
            var print = WorkspaceUi.action(
                    "Print order slip", "printServerSlip", true,
                    () -> WorkspaceUi.background(document::print,
                            message -> javax.swing.JOptionPane.showMessageDialog(this, message),
                            error -> javax.swing.JOptionPane.showMessageDialog(this,
                                    error instanceof java.awt.print.PrinterException
                                            ? error.getMessage() : friendly(error))));
            // The print button follows the prepared document's printable flag.
            print.setEnabled(document.printable());
            actions.add(print);
            root.add(actions, java.awt.BorderLayout.SOUTH);
            javax.swing.JDialog preview = new javax.swing.JDialog(this,
                    "Unpaid order slip", true);
            preview.setContentPane(root);
            preview.setSize(640, 620);
            preview.setLocationRelativeTo(this);
            preview.setVisible(true);
        }, error -> {
            if (!expired(error)) {
                javax.swing.JOptionPane.showMessageDialog(this,
                        serverSlipPreparationFailure(error));
            }
        });
    }

    /**
     * A non-blank IllegalArgumentException message is shown as it is. Other failures are prefixed
     * and classified by serverReadFailure.
     */
    private String serverSlipPreparationFailure(Exception error) {
        if (error instanceof IllegalArgumentException && error.getMessage() != null
                && !error.getMessage().isBlank()) {
            return error.getMessage();
        }
        return "Could not prepare the order slip. " + serverReadFailure(error);
    }

    /**
     * The first entry into the picker remembers where to return, but only when a store is open.
     * Retries while already selecting keep the original return point.
     */
    private void loadStores() {
        if (sessionAccess == null) return;
        if (!selecting) {
            if (!canLeaveWorkspace()) return;
            storeReturnPanel = activeStore == null ? null : (JPanel) getContentPane();
            storeReturnDefault = getRootPane().getDefaultButton();
            selecting = true;
        }
        // Any store entry still in progress is abandoned, so its commit can no longer succeed.
        storeEntry.cancel();
        int scope = ++generation;
        JPanel root = shell("Your stores");
        JPanel loading = Theme.panel(new BorderLayout());
        loading.add(statePanel("Finding your stores",
                "Your current workspace stays saved while we check your account.", true, null));
        // While a store is open, the loading page offers Back to your store.
        if (storeReturnPanel != null) {
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.CENTER));
            actions.setBorder(Theme.pad(14, 24));
            actions.add(WorkspaceUi.action(
                    "Back to your store", "cancelStoreSwitch", false, this::cancelStoreSwitch));
            loading.add(actions, BorderLayout.SOUTH);
        }
        root.add(loading, BorderLayout.CENTER);
        content(root, "loadingStores");
        getRootPane().setDefaultButton(null);
        SessionAccess currentSession = sessionAccess;
        async(scope, currentSession::stores, result -> { stores = result; showStores(); }, ex -> {
            if (expired(ex)) return;
            // The failure replaces only the centre state panel; the back action in SOUTH stays.
            loading.remove(((BorderLayout) loading.getLayout()).getLayoutComponent(BorderLayout.CENTER));
            loading.add(statePanel("We couldn't load your stores", friendly(ex), false, this::loadStores), BorderLayout.CENTER);
            loading.revalidate(); loading.repaint();
        });
    }

    /**
     * Restores the screen saved when selection began, along with its default button. Home is
     * rebuilt afterwards so its figures are current.
     */
    private void cancelStoreSwitch() {
        if (!selecting || storeReturnPanel == null) return;
        storeEntry.cancel();
        generation++;
        JPanel previous = storeReturnPanel;
        JButton defaultButton = storeReturnDefault;
        selecting = false;
        storeReturnPanel = null; storeReturnDefault = null;
        content(previous, previous.getName()); getRootPane().setDefaultButton(defaultButton);
        if ("home".equals(previous.getName())) showHome("");
    }

    private void showStores() {
        int scope = ++generation;
        JPanel root = shell("Choose a store");
        // Preselects the active store, or, when none is open, the store last saved locally for
        // this email.
        String preferred = activeStore == null ? local.preferredStore(email) : activeStore.id();
        var choices = stores.stream().map(CloudStore::profile).map(store -> {
            boolean standalone = store.operatingModel()
                    == com.alnomex.desktop.app.OperatingModel.STANDALONE;
            boolean pending = standalone && store.standaloneSetupStatus()
                    == com.alnomex.desktop.app.StandaloneSetupStatus.PENDING;
            // Subtitle example: a pending Standalone store with a blank domain, id 42 and its
            // currency gives "Finish Standalone setup   ·   Store #42   ·   " followed by the
            // currency unit.
            return new StoreChoice(store.id(), store.name(),
                    (pending ? "Finish Standalone setup   ·   "
                            : standalone ? "Standalone Store   ·   " : "")
                            + (store.domain().isBlank() ? "Store #" + store.id() : store.domain())
                            + "   ·   " + Money.unit(store.currency()),
                    standalone ? UsageMode.OFFLINE : UsageMode.CLOUD,
                    standalone ? "Standalone" : "Cloud",
                    pending ? "Finish setup"
                            : standalone ? "Open saved Store" : "Open Store");
        }).toList();
        StorePickerScreen[] screen = new StorePickerScreen[1];
        screen[0] = new StorePickerScreen(choices, preferred, choice -> {
            // Choosing the store that is already open cancels the switch instead of re-entering
            // it.
            if (activeStore != null && choice.id().equals(activeStore.id())) {
                cancelStoreSwitch();
                return;
            }
            // Standalone choices do not open through Cloud. A pending setup resumes. Otherwise the
            // store must already be saved on this computer for the same store id and actor before
            // its unlock screen opens.
            if (choice.mode() == UsageMode.OFFLINE) {
                CloudStore standalone = stores.stream()
                        .filter(value -> choice.id().equals(value.id())).findFirst().orElse(null);
                if (standalone != null && standalone.profile().standaloneSetupStatus()
                        == com.alnomex.desktop.app.StandaloneSetupStatus.PENDING) {
                    showStandaloneResume(standalone);
                } else if (standalone != null) {
                    screen[0].busy();
                    String actor = sessionAccess.actor();
                    WorkspaceUi.background(() -> offlineDirectory
                                    .stores(api.environment()).stream().anyMatch(saved ->
                                            choice.id().equals(saved.workspace().storeId())
                                                    && actor.equals(saved.workspace().actorId())),
                            savedHere -> {
                                // A captured scope check drops the answer if the picker was left
                                // while the saved stores were being read.
                                if (scope != generation) return;
                                if (savedHere) {
                                    showOfflineStores(choice.id());
                                } else {
                                    screen[0].failed("This Standalone Store belongs to a different computer, or its saved data cannot be opened here. Use the computer where you first set it up.");
                                }
                            }, failure -> {
                                if (scope == generation) screen[0].failed(friendly(failure));
                            });
                }
                return;
            }
            WorkspaceKey target = new WorkspaceKey(
                    api.environment(), sessionAccess.actor(), choice.id());
            var attempt = storeEntry.begin(target);
            SessionAccess currentSession = sessionAccess;
            screen[0].busy();
            // The attempt begins before the async call, and the default button shows loading until
            // preparation finishes.
            async(screen[0].defaultButton(), scope, () -> prepareCloudEntry(currentSession, choice.id()), prepared -> {
                var loaded = prepared.selected();
                // Merchants may open only retail stores. Staff entries skip this check.
                if (prepared.staff() == null && nonRetail(loaded.store().profile())) {
                    storeEntry.cancel();
                    retailOnlyBlocked(loaded.store().profile(), this::showStores);
                    return;
                }
                // The candidate runtime, session and images are all built before the commit, so a
                // failure leaves the current workspace untouched.
                WorkspaceDescriptor descriptor = WorkspaceDescriptor.cloud(target);
                AlnoMexApi nextApi = api.forWorkspace(target, UsageMode.CLOUD);
                SessionAccess nextSession = sessionAccess.forWorkspace(nextApi);
                WorkspaceRuntime candidate = WorkspaceRuntime.cloud(descriptor, nextApi, nextSession, loaded, local);
                ProductImages candidateImages = new ProductImages(candidate.services().images());
                boolean committed;
                try {
                    // Service Staff access is narrowed before the swap. A restrict failure is
                    // rethrown unchecked, and the catch below then closes the candidate images
                    // and discards the runtime before rethrowing.
                    AccessPolicy nextAccess;
                    // Service Staff access is narrowed against the new session. An IOException is
                    // wrapped unchecked so the catch below cleans up the candidate.
                    try {
                        nextAccess = prepared.staff() == null ? loaded.access()
                                : prepared.staff().restrict(nextSession, loaded).access();
                    } catch (java.io.IOException failure) {
                        throw new IllegalStateException(failure);
                    }
                    // The swap runs only if the attempt is still current. The old runtime's
                    // teardown (stopStoreWorkspace) runs before the new images, store, access, API
                    // and session are installed, and recovery hooks are installed last.
                    committed = storeEntry.commit(attempt, descriptor, () -> {
                        workspaceRuntimes.commit(candidate, () -> {
                            stopStoreWorkspace();
                            images = candidateImages;
                        });
                        activeStore = loaded.store();
                        access = nextAccess;
                        workspaceApi = nextApi; workspaceSession = nextSession;
                        serviceStaffWorkspace = prepared.staff();
                        installSessionRecovery(workspaceApi, workspaceSession, loaded.store().id());
                    });
                } catch (RuntimeException failure) { candidateImages.close(); candidate.discard(); throw failure; }
                // A superseded attempt returns false, and the unused candidate is closed instead
                // of leaking.
                if (!committed) { candidateImages.close(); candidate.discard(); return; }
                selecting = false;
                storeReturnPanel = null; storeReturnDefault = null;
                showHome("");
                // The readiness gate is opened before the Print Station starts. If
                // startRegisteredPrinting returned without launching a job (the flag is still
                // false), readiness is settled at once as true.
                pusherPrinting.opening();
                startRegisteredPrinting();
                if (!sharedPrintingOpening) pusherPrinting.settled(true);
                startCloudMessaging();
                String actorEmail = email;
                // The chosen store is remembered locally in the background for the picker's
                // preselection. Failures are ignored.
                WorkspaceUi.background(() -> {
                    local.save(actorEmail, loaded.store());
                    return null;
                }, ignored -> { }, ignored -> { });
            }, ex -> {
                // A failure from a superseded attempt is ignored. For the current attempt, expired
                // sessions are handled first, then non-merchant profiles get the staff recovery
                // screen.
                if (!storeEntry.isCurrent(attempt)) return;
                storeEntry.cancel();
                if (expired(ex)) return;
                try {
                    if (currentSession.profile(choice.id()).kind()
                            != WorkspaceProfileResolver.Kind.MERCHANT) {
                        showServiceStaffRecovery(ex, friendly(ex));
                        return;
                    }
                } catch (java.io.IOException ignored) {
                    // Preserve the actionable server message below.
                }
                screen[0].failed(friendly(ex));
            });
        }, storeReturnPanel == null ? null : this::cancelStoreSwitch, this::loadStores);
        screen[0].createStore(this::showStoreCreation);
        screen[0].offlineSetup(choice -> showOfflineSetup(choice, screen[0]));
        root.add(screen[0]);
        content(root, "stores");
        getRootPane().setDefaultButton(screen[0].defaultButton());
    }

    /**
     * Creates another store for the signed-in account. An unverified account is sent to
     * verification first, and any setup failure shows a panel that returns to the picker.
     */
    private void showStoreCreation() {
        if (sessionAccess == null || account == null || userToken == null || userToken.isBlank()) return;
        if (!account.path("email_verified").asBoolean(false)) {
            showPendingVerification(new AlnoMexApi.Session(userToken, account));
            return;
        }
        try {
            Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
            ProductionOnboardingGateway gateway = new ProductionOnboardingGateway(api, () -> screen);
            String first = Json.text(account, "first_name", "Store owner");
            String last = Json.text(account, "last_name");
            String phone = Json.text(account, "phone");
            String accountEmail = Json.text(account, "email", email);
            String display = (first + " " + last).trim();
            var verified = new com.alnomex.desktop.app.OnboardingGateway.Account(
                    Json.text(account, "id"), accountEmail, display, userToken, true);
            SignupFlowScreen signup = new SignupFlowScreen(accountEmail,
                    address -> loadStores(), onboardingPublic, gateway, CLOUD_SIGNUP_GUARD,
                    result -> {
                        if (result.operatingModel()
                                == com.alnomex.desktop.app.OperatingModel.STANDALONE) {
                            showOfflineStores(result.storeId());
                        } else {
                            loadStores();
                        }
                    }, true);
            signup.resumeVerified(verified, new StandalonePreparation.Owner(
                    first, last, phone, java.time.ZoneId.systemDefault().getId()));
            content(signup, "signupStoreResume");
            getRootPane().setDefaultButton(signup.defaultButton());
        } catch (Exception cause) {
            JPanel root = shell("Create a Store");
            root.add(statePanel("Store setup could not open", friendly(cause), false,
                    this::showStores));
            content(root, "storeCreationError");
        }
    }

    /**
     * Finishes a pending Standalone store. Unlike the other signup paths, it passes a working
     * preparation with a provisioner and a trial issuer, both on a UTC clock.
     */
    private void showStandaloneResume(CloudStore pending) {
        if (sessionAccess == null || account == null || userToken == null || userToken.isBlank()) {
            return;
        }
        if (!account.path("email_verified").asBoolean(false)) {
            showPendingVerification(new AlnoMexApi.Session(userToken, account));
            return;
        }
        try {
            Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
            Clock clock = Clock.systemUTC();
            ProductionOnboardingGateway gateway = new ProductionOnboardingGateway(api, () -> screen);
            LocalStandaloneTrialIssuer trialIssuer = new LocalStandaloneTrialIssuer(
                    local.offlineDirectory(), offlineDirectory, clock);
            DesktopStandalonePreparation desktopPreparation = new DesktopStandalonePreparation(
                    api, new StandaloneStoreProvisioner(
                    offlineDirectory, clock), trialIssuer);
            String first = Json.text(account, "first_name", "Store owner");
            String last = Json.text(account, "last_name");
            String phone = Json.text(account, "phone");
            String accountEmail = Json.text(account, "email", email);
            String display = (first + " " + last).trim();
            var verified = new com.alnomex.desktop.app.OnboardingGateway.Account(
                    Json.text(account, "id"), accountEmail, display, userToken, true);
            SignupFlowScreen signup = new SignupFlowScreen(accountEmail,
                    address -> loadStores(), onboardingPublic, gateway, desktopPreparation,
                    result -> showOfflineStores(result.storeId()), true);
            signup.resumeStandalone(verified,
                    new com.alnomex.desktop.app.OnboardingGateway.StoreCommit(pending.profile()),
                    new StandalonePreparation.Owner(first, last, phone,
                            java.time.ZoneId.systemDefault().getId()));
            content(signup, "signupStandaloneResume");
            getRootPane().setDefaultButton(signup.defaultButton());
        } catch (Exception cause) {
            JPanel root = shell("Finish Standalone setup");
            root.add(statePanel("This Store needs local setup", friendly(cause), false,
                    this::showStores));
            content(root, "standaloneResumeError");
        }
    }

    /**
     * Sets up offline use for a Cloud store. Refreshing the store context must succeed before
     * anything is torn down, so a failure leaves the picker in place with its message.
     */
    private void showOfflineSetup(StoreChoice choice, StorePickerScreen picker) {
        if (sessionAccess == null || !canLeaveWorkspace()) return;
        int scope = generation;
        picker.busy();
        SessionAccess current = sessionAccess;
        async(scope, () -> current.refresh(choice.id()), context -> {
            // The Cloud workspace is closed and selecting is set, so the setup shell shows no
            // store navigation. Finishing opens the saved stores, and cancelling returns to the
            // picker.
            closeStoreWorkspace();
            activeStore = null;
            workspaceApi = null;
            workspaceSession = null;
            storeReturnPanel = null; storeReturnDefault = null; selecting = true;
            WorkspaceKey key = new WorkspaceKey(api.environment(), current.actor(), choice.id());
            setupApi = api.forWorkspace(key, UsageMode.CLOUD);
            CloudOfflineSetup operations = new CloudOfflineSetup(
                    setupApi, current.forWorkspace(setupApi), offlineDirectory, key, Clock.systemUTC());
            offlineSetup = new OfflineSetupScreen(context.store().profile(), operations,
                    ready -> {
                        closeOfflineEntry();
                        showOfflineStores();
                    }, () -> {
                closeOfflineEntry();
                showStores();
            });
            JPanel root = shell("Set up Offline");
            root.add(offlineSetup);
            content(root, "offlineSetup");
            getRootPane().setDefaultButton(offlineSetup.defaultButton());
        }, failure -> {
            if (!expired(failure)) picker.failed(friendly(failure));
        });
    }

    private void showOfflineStores() { showOfflineStores(null); }

    /**
     * Unlock screen for Standalone stores saved on this computer, optionally limited to one store
     * id. It refuses if the open offline workspace cannot be left, and otherwise signs out of
     * Cloud first through showLogin.
     */
    private void showOfflineStores(String focusStoreId) {
        if (offlineWorkspace != null && !offlineWorkspace.canLeave()) return;
        showLogin("");
        int scope = ++generation;
        JPanel root = shell("Standalone stores");
        root.add(statePanel("Stores on this computer",
                "Finding Standalone stores saved on this computer.", true, null));
        content(root, "offlineStoresLoading");
        WorkspaceUi.background(() -> offlineDirectory.stores(api.environment()), allSaved -> {
            if (scope != generation) return;
            var saved = focusStoreId == null ? allSaved : allSaved.stream()
                    .filter(value -> focusStoreId.equals(value.workspace().storeId())).toList();
            // With nothing saved (or not the focused store), it falls back to sign-in with
            // guidance.
            if (saved.isEmpty()) {
                showLogin("No Standalone Store is ready on this computer yet. "
                        + "Create an account, or sign in with internet access to finish setting one up.");
                return;
            }
            offlineUnlock = new OfflineUnlockScreen<>(saved, (store, password) ->
                    WorkspaceUi.background(() -> {
                        // The password is zeroed in finally whether the unlock succeeds or fails.
                        try { return offlineDirectory.unlock(store, password, Clock.systemUTC()); }
                        finally { Arrays.fill(password, '\0'); }
                    }, opened -> {
                        // A store unlocked after the user moved on is closed in the background
                        // instead of being shown.
                        if (scope != generation) {
                            WorkspaceUi.background(() -> {
                                opened.close();
                                return null;
                            }, ignored -> { }, ignored -> { });
                            return;
                        }
                        // Standalone stores are limited to retail too. Others are closed and
                        // blocked with a way back to the list.
                        if (nonRetail(opened.store)) {
                            closeOfflineEntry();
                            WorkspaceUi.background(() -> {
                                opened.close();
                                return null;
                            }, ignored -> { }, ignored -> { });
                            retailOnlyBlocked(opened.store, this::showOfflineStores);
                            return;
                        }
                        closeOfflineEntry();
                        WorkspaceDescriptor descriptor =
                                WorkspaceDescriptor.embeddedOffline(store.workspace(), opened.ownership);
                        WorkspaceRuntime candidate = WorkspaceRuntime.embedded(descriptor, opened);
                        // The embedded runtime is committed through the same attempt-and-commit
                        // steps as Cloud stores. A refused or failed commit discards the
                        // candidate.
                        var attempt = storeEntry.begin(store.workspace());
                        boolean committed;
                        try {
                            committed = storeEntry.commit(attempt, descriptor,
                                    () -> workspaceRuntimes.commit(candidate, () -> { }));
                        } catch (RuntimeException failure) { candidate.discard(); throw failure; }
                        if (!committed) { candidate.discard(); return; }
                        offlineSession = opened;
                        offlineNetwork = candidate.embedded().network();
                        offlineWorkspace = new OfflineWorkspace(opened, local, printing,
                                driverInstaller, this::showOfflineStores,
                                focused -> {
                                    if (focused) enterFocus(); else leaveFocus();
                                }, profile -> WorkspaceUi.background(() -> {
                                    offlineDirectory.remember(opened.authority.workspace(),
                                            profile, opened.operator);
                                    return null;
                                }, ignored -> { }, failure -> System.getLogger(AppFrame.class.getName())
                                        .log(System.Logger.Level.WARNING,
                                                "Offline store shortcut could not be refreshed. Saved business data is unchanged.")),
                                cctvRuntime);
                        content(offlineWorkspace, "offlineWorkspace");
                        getRootPane().setDefaultButton(null);
                    }, failure -> {
                        if (scope == generation && offlineUnlock != null) {
                            // An expired trial replaces the unlock screen with the trial-ended
                            // screen. Other errors stay on the unlock screen.
                            if (failure instanceof OfflineStoreDirectory.StandaloneTrialExpired) {
                                closeOfflineEntry();
                                showStandaloneTrialEnded();
                            } else {
                                offlineUnlock.failed(friendly(failure));
                            }
                        }
                    }), () -> showLogin(""));
            // Licence validation follows the same steps: the password is wiped, a stale result is
            // closed, and otherwise the licence screen replaces the unlock screen.
            offlineUnlock.licenceValidation((store, password) ->
                    WorkspaceUi.background(() -> {
                        try { return offlineDirectory.licence(store, password, Clock.systemUTC()); }
                        finally { Arrays.fill(password, '\0'); }
                    }, licence -> {
                        if (scope != generation) {
                            WorkspaceUi.background(() -> {
                                licence.close();
                                return null;
                            }, ignored -> { }, ignored -> { });
                            return;
                        }
                        closeOfflineEntry();
                        offlineLicence = new com.alnomex.desktop.operatingmode.licensing
                                .LicenceValidationScreen(licence, this::showOfflineStores);
                        JPanel licenceRoot = shell("Standalone licence");
                        licenceRoot.add(offlineLicence);
                        content(licenceRoot, "offlineLicence");
                        getRootPane().setDefaultButton(offlineLicence.defaultButton());
                    }, failure -> {
                        if (scope == generation && offlineUnlock != null) {
                            offlineUnlock.failed(friendly(failure));
                        }
                    }));
            JPanel page = shell("Standalone stores");
            page.add(offlineUnlock);
            content(page, "offlineUnlock");
            getRootPane().setDefaultButton(offlineUnlock.defaultButton());
        }, failure -> { if (scope == generation) showLogin(friendly(failure)); });
    }

    /**
     * Shown when a Standalone trial has expired. Its actions return to the saved stores or to
     * sign-in.
     */
    private void showStandaloneTrialEnded() {
        var screen = new TrialEndedScreen(
                TrialEndedScreen.Mode.STANDALONE, false, () -> { },
                this::showOfflineStores, () -> showLogin(""));
        content(screen, "standaloneTrialEnded");
        getRootPane().setDefaultButton(null);
    }

    /**
     * Closes whichever offline entry screens are open and the setup network, then nulls each one
     * so the canLeave checks stop consulting them.
     */
    private void closeOfflineEntry() {
        if (offlineSetup != null) { offlineSetup.close(); offlineSetup = null; }
        if (offlineUnlock != null) { offlineUnlock.close(); offlineUnlock = null; }
        if (offlineLicence != null) { offlineLicence.close(); offlineLicence = null; }
        if (setupApi != null) { setupApi.network().close(); setupApi = null; }
    }

    /**
     * Clears the embedded runtime, closing the offline workspace as its teardown, and forgets the
     * offline session and network.
     */
    private void closeOffline() {
        workspaceRuntimes.clear(DataSource.EMBEDDED, () -> {
            if (offlineWorkspace != null) { offlineWorkspace.close(); offlineWorkspace = null; }
        });
        offlineNetwork = null; offlineSession = null;
    }

    /**
     * Workspaces are asked in turn whether they may be left, and some are closed as soon as their
     * own check passes. The first refusal returns without changing the screen.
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
        if (salesWorkspace != null && !salesWorkspace.canLeave()) return;
        closeSalesWorkspace();
        if (productWorkspace != null && !productWorkspace.canLeave()) return;
        if (productWorkspace != null) { productWorkspace.close(); productWorkspace = null; }
        if (activeStore == null) return;
        if (selling != null && !selling.canLeave()) return;
        closeRegisterWorkspace();
        closeCategories();
        closeDiningTables();
        generation++; stopSearch(); leaveFocus();
        // Service Staff access is re-checked, and staff get their own Home; a failed check shows
        // recovery.
        if (serviceStaffWorkspace != null) {
            try {
                serviceStaffWorkspace.restrict(workspaceSession,
                        new SessionAccess.Context(activeStore, access));
            } catch (java.io.IOException failure) {
                showServiceStaffRecovery(failure, failure.getMessage());
                return;
            }
            showServiceStaffHome(warning);
            return;
        }
        // The Home card reports an unfinished sale when the POS has a cart or a saved draft
        // exists, plus the paused-draft count. A draft read failure becomes the page warning.
        boolean current = selling != null && selling.hasCart();
        int paused = 0;
        try {
            DraftStore saved = new DraftStore(local.draftsDirectory(),
                    workspaceApi.environment(), email, activeStore.id(), "retail");
            current = current || saved.state().current() != null;
            paused = saved.state().paused().size();
        } catch (java.io.IOException problem) { warning = problem.getMessage(); }
        JPanel root = shell("Home");
        HomeScreen home = new HomeScreen(activeStore.profile(), access, Json.text(account, "first_name", email),
                current, paused, this::showSelling, this::showSalesHistory, () -> showProducts(""),
                this::showHistory, this::showPrinterSetup, this::loadStores, this::refreshHomeAccess, warning);
        home.categories(this::showCategories);
        home.securityCameras(this::showSecurityCameras);
        home.mediaLibrary(() -> showProductWorkspace(true));
        home.customers(this::showCustomers);
        home.dining(java.util.Map.of(
                MerchantDiningAccess.Destination.SALE, this::showDiningSale,
                MerchantDiningAccess.Destination.SESSIONS, this::showDiningSessions,
                MerchantDiningAccess.Destination.TABLES, this::showDiningTables,
                MerchantDiningAccess.Destination.STAFF, this::showDiningStaff));
        root.add(home); content(root, "home"); getRootPane().setDefaultButton(null);
        int scope = generation;
        String storeId = activeStore.id();
        SessionAccess currentSession = workspaceSession;
        // Home is shown at once, then the store context is re-read in the background to refresh
        // access, warm cameras, reconcile the Print Station and load the sales overview.
        async(scope, () -> currentSession.read(storeId), context -> {
            updateCloudContext(context); warmCctvRuntime(activeStore);
            if (sharedPrinting != null) {
                long stationPauseRevision = sharedPrinting.reconcile(
                        activeStore.id(), currentSession.actor(), access);
                // A non-negative revision from reconcile means the station was paused for this
                // store or actor change, and that pause is saved.
                if (stationPauseRevision >= 0) {
                    persistPrinterSessionPause(sharedPrinting, stationPauseRevision);
                }
            }
            var snapshot = new com.alnomex.desktop.features.home.application.HomeOperations.Context(
                    context.store().profile(), context.access());
            var orders = cloudRuntime().services().home();
            home.context(snapshot);
            home.settings(access.storeSettings() ? this::showStoreSettings : null,
                    access.receiptSettings() ? this::showReceiptSettings : null);
            home.orders(orders, this::showPendingOrders, id -> showActivityOrder(id, () -> showHome("")),
                    this::expired);
            async(scope, orders::overview, summary -> home.loaded(snapshot, summary, ""), failure -> {
                if (expired(failure)) return;
                // HTTP 403 on the overview gets a role-specific message; other failures ask the
                // user to retry.
                home.failed(failure instanceof ApiException api && api.status == 403
                        ? "The sales summary is not available for your role."
                        : "We couldn't refresh your sales summary. Please try again.");
            });
        }, error -> {
            if (expired(error)) return;
            // A 403 on the store read means access to this store was lost, so the picker reloads.
            if (error instanceof ApiException api && api.status == 403) loadStores();
            else home.failed("We couldn't refresh this store. Please try again.");
        });
    }

    /**
     * Camera workspace for the active store. Management access decides whether it is opened with
     * management rights.
     */
    private void showSecurityCameras() {
        if (activeStore == null) return;
        if (!canLeaveWorkspace()) return;
        generation++; stopSearch(); leaveFocus(); closeCctvWorkspace();
        cctvWorkspace = new com.alnomex.desktop.features.cctv.ui.CctvWorkspace(
                new com.alnomex.desktop.features.cctv.model.CctvScope(activeStore.id(), activeStore.name()),
                () -> showHome(""), local.cctvDirectory(), cctvRuntime,
                access != null && access.management());
        content(cctvWorkspace, "securityCameras"); getRootPane().setDefaultButton(null);
    }

    /**
     * Resumes saved camera recording for a store once per store. The ticket makes a load that
     * finishes after a later release or warm do nothing.
     */
    private void warmCctvRuntime(CloudStore store) {
        if (store == null || store.id().equals(cctvWarmStore)) return;
        long ticket = cctvLifecycle.incrementAndGet();
        cctvWarmStore = store.id();
        var scope = new com.alnomex.desktop.features.cctv.model.CctvScope(
                store.id(), store.name());
        var repository = new com.alnomex.desktop.features.cctv.infrastructure
                .FileCameraConfigurationRepository(local.cctvDirectory());
        repository.load(scope).whenComplete((saved, failure) -> {
            repository.close();
            if (ticket != cctvLifecycle.get() || failure != null
                    || saved == null || saved.isEmpty()) return;
            // Configures the runtime with the saved configuration; the 1 is passed as it stands. A
            // failure only logs, and the store stays usable.
            cctvRuntime.configure(scope, 1, saved.orElseThrow()).whenComplete((status, error) -> {
                if (error != null) System.getLogger(AppFrame.class.getName()).log(
                        System.Logger.Level.WARNING,
                        "Saved camera recording could not resume; live store work remains available.");
            });
        });
    }

    /**
     * Invalidates pending warm-ups, forgets the warmed store, and releases the runtime while
     * swallowing release failures.
     */
    private void releaseCctvRuntime() {
        cctvLifecycle.incrementAndGet();
        cctvWarmStore = "";
        cctvRuntime.release().exceptionally(failure -> null);
    }

    private void closeCctvWorkspace() {
        if (cctvWorkspace != null) { cctvWorkspace.close(); cctvWorkspace = null; }
    }

    private void closeSettings() {
        if (receiptSettingsWorkspace != null) {
            receiptSettingsWorkspace.close();
            receiptSettingsWorkspace = null;
        }
        if (storeSettingsWorkspace != null) {
            storeSettingsWorkspace.close();
            storeSettingsWorkspace = null;
        }
    }

    /**
     * Store details editor, opened only with storeSettings access. Saving goes through
     * settingsSaved.
     */
    private void showStoreSettings() {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.storeSettings()) return;
        generation++; stopSearch(); leaveFocus(); closeSettings();
        storeSettingsWorkspace = CloudWorkspaces.storeSettings(
                cloudRuntime(), this::settingsSaved, this::expired);
        storeSettingsWorkspace.backToHome(() -> showHome(""));
        JPanel root = shell("Store details", true);
        root.add(storeSettingsWorkspace); content(root, "storeSettings");
        getRootPane().setDefaultButton(null);
    }

    private void showReceiptSettings() {
        showReceiptSettings(false);
    }

    /**
     * returnToCheckout is passed through to settingsSaved so a save made from checkout updates the
     * open POS instead of closing it.
     */
    private void showReceiptSettings(boolean returnToCheckout) {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.receiptSettings()) return;
        generation++; stopSearch(); leaveFocus(); closeSettings();
        receiptSettingsWorkspace = CloudWorkspaces.receiptSettings(
                cloudRuntime(), context -> settingsSaved(context, returnToCheckout), this::expired);
        receiptSettingsWorkspace.backToHome(() -> showHome(""));
        // The printer test prints through the shared label printing and the locally saved printer
        // settings.
        receiptSettingsWorkspace.testPrinter((settings, request) ->
                ReceiptSettingsPrinting.print(printing, local, settings, request));
        JPanel root = shell("Receipt settings", true);
        root.add(receiptSettingsWorkspace); content(root, "receiptSettings");
        getRootPane().setDefaultButton(null);
    }

    /**
     * Opens receipt settings from a Printers page. The editor's Back is replaced so that leaving
     * returns to that printer page instead of Home. It is refused while printing is busy.
     */
    private void printerReceiptSettings(JPanel previous,
                                        com.alnomex.desktop.features.settings.ui
                                                .ReceiptSettingsScreen.TestPrinter tester,
                                        String paper) {
        if (access == null || !access.receiptSettings()
                || printing.busy()) return;
        showReceiptSettings(true);
        var editor = receiptSettingsWorkspace;
        editor.testPrinter(tester);
        editor.previewPaper(paper);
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
     * From checkout the POS is told that receipt settings changed. Otherwise the POS is closed so
     * its next opening uses the new settings. The store is saved locally and printing restarted so
     * the Print Station picks up the change.
     */
    private void settingsSaved(SessionAccess.Context context, boolean returnToCheckout) {
        updateCloudContext(context);
        if (returnToCheckout && selling != null) {
            selling.receiptSettingsChanged();
        }
        if (!returnToCheckout && selling != null) {
            selling.close();
            selling = null;
        }
        CloudStore saved = activeStore;
        String actorEmail = email;
        WorkspaceUi.background(() -> {
            local.save(actorEmail, saved);
            return true;
        }, ignored -> { }, ignored -> { });
        startRegisteredPrinting();
    }

    /**
     * Refreshes store settings and access from the server. It refuses while the POS cannot be
     * left. A 403 returns to the picker; other failures show Home with the error.
     */
    private void refreshHomeAccess() {
        if (activeStore == null || workspaceSession == null) return;
        if (selling != null && !selling.canLeave()) return;
        int scope = ++generation; stopSearch(); String storeId = activeStore.id();
        SessionAccess currentSession = workspaceSession;
        JPanel root = shell("Home"); root.add(statePanel("Checking your workspace",
                "Refreshing store settings and your access.", true, null), BorderLayout.CENTER);
        content(root, "refreshingAccess"); getRootPane().setDefaultButton(null);
        async(scope, () -> currentSession.refresh(storeId), context -> {
            updateCloudContext(context);
            if (selling != null) { selling.close(); selling = null; }
            showHome("");
        }, ex -> {
            if (expired(ex)) return;
            if (ex instanceof ApiException api && api.status == 403) loadStores();
            else showHome(friendly(ex));
        });
    }

    /**
     * Merchant dining workspaces (tables, sessions, staff) all follow the same steps: a refresh of
     * the store context, a dining access check, then building the Cloud-backed workspace, with
     * retryable panels for denial, open failure or check failure.
     */
    private void showDiningTables() {
        if (activeStore == null || workspaceSession == null || serviceStaffWorkspace != null
                || access == null || !canLeaveWorkspace(false)) return;
        int scope = ++generation; stopSearch(); leaveFocus(); closeDiningTables();
        String storeId = activeStore.id(); SessionAccess current = workspaceSession;
        JPanel loading = shell("Tables & areas", true);
        loading.add(statePanel("Opening Tables & areas", "Checking your store access.", true, null));
        content(loading, "openingDiningTables");
        async(scope, () -> current.refresh(storeId), fresh -> {
            updateCloudContext(fresh);
            var gates = new com.alnomex.desktop.identity.MerchantDiningAccess(
                    access, UsageMode.CLOUD);
            // Dining access is judged from the freshly refreshed access, not from the value held
            // before the refresh.
            if (!gates.allows(com.alnomex.desktop.identity.MerchantDiningAccess
                    .Destination.TABLES)) {
                JPanel denied = shell("Tables & areas", true);
                denied.add(statePanel("Tables & areas is unavailable",
                        "Ask a manager to review your Dining access, then retry.", false,
                        this::showDiningTables));
                content(denied, "diningTablesUnavailable");
                return;
            }
            try {
                var operations = new CloudDiningSetup(workspaceApi, current, activeStore, local);
                diningTablesWorkspace = new com.alnomex.desktop.features.dining
                        .ui.DiningTablesWorkspace(operations, this::expired);
                JPanel root = shell("Tables & areas", true);
                root.add(diningTablesWorkspace);
                content(root, "diningTables");
                getRootPane().setDefaultButton(null);
            } catch (java.io.IOException error) {
                JPanel failed = shell("Tables & areas", true);
                failed.add(statePanel("Tables & areas could not open", friendly(error),
                        false, this::showDiningTables));
                content(failed, "diningTablesUnavailable");
            }
        }, failure -> {
            if (!expired(failure)) {
                JPanel failed = shell("Tables & areas", true);
                failed.add(statePanel("Tables & areas could not be checked",
                        friendly(failure), false, this::showDiningTables));
                content(failed, "diningTablesUnavailable");
            }
        });
    }

    private void showDiningSessions() {
        if (activeStore == null || workspaceSession == null || serviceStaffWorkspace != null
                || access == null || !canLeaveWorkspace(false)) return;
        int scope = ++generation; stopSearch(); leaveFocus(); closeDiningTables();
        String storeId = activeStore.id(); SessionAccess current = workspaceSession;
        JPanel loading = shell("Dining sessions", true);
        loading.add(statePanel("Opening Dining sessions", "Checking your store access.", true, null));
        content(loading, "openingDiningSessions");
        async(scope, () -> current.refresh(storeId), fresh -> {
            updateCloudContext(fresh);
            var gates = new com.alnomex.desktop.identity.MerchantDiningAccess(
                    access, UsageMode.CLOUD);
            if (!gates.allows(com.alnomex.desktop.identity.MerchantDiningAccess
                    .Destination.SESSIONS)) {
                JPanel denied = shell("Dining sessions", true);
                denied.add(statePanel("Dining sessions is unavailable",
                        "Ask a manager to review your Dining access, then retry.", false,
                        this::showDiningSessions));
                content(denied, "diningSessionsUnavailable");
                return;
            }
            try {
                var operations = new CloudDiningSessions(workspaceApi, current, activeStore, local);
                var receipts = new CloudDiningSessionReceipts(
                        workspaceApi, current, local, printing, operations);
                diningSessionsWorkspace = new com.alnomex.desktop.features.dining
                        .ui.DiningSessionsWorkspace(operations, receipts, this::expired);
                JPanel root = shell("Dining sessions", true);
                root.add(diningSessionsWorkspace);
                content(root, "diningSessions");
                getRootPane().setDefaultButton(null);
            } catch (java.io.IOException error) {
                JPanel failed = shell("Dining sessions", true);
                failed.add(statePanel("Dining sessions could not open", friendly(error),
                        false, this::showDiningSessions));
                content(failed, "diningSessionsUnavailable");
            }
        }, failure -> {
            if (!expired(failure)) {
                JPanel failed = shell("Dining sessions", true);
                failed.add(statePanel("Dining sessions could not be checked",
                        friendly(failure), false, this::showDiningSessions));
                content(failed, "diningSessionsUnavailable");
            }
        });
    }

    private void showDiningStaff() {
        if (activeStore == null || workspaceSession == null || serviceStaffWorkspace != null
                || access == null || !canLeaveWorkspace(false)) return;
        int scope = ++generation; stopSearch(); leaveFocus(); closeDiningTables();
        String storeId = activeStore.id(); SessionAccess current = workspaceSession;
        JPanel loading = shell("Service staff", true);
        loading.add(statePanel("Opening Service staff", "Checking your store access.", true, null));
        content(loading, "openingDiningStaff");
        async(scope, () -> current.refresh(storeId), fresh -> {
            updateCloudContext(fresh);
            var gates = new com.alnomex.desktop.identity.MerchantDiningAccess(
                    access, UsageMode.CLOUD);
            if (!gates.allows(com.alnomex.desktop.identity.MerchantDiningAccess
                    .Destination.STAFF)) {
                JPanel denied = shell("Service staff", true);
                denied.add(statePanel("Service staff is unavailable",
                        "Ask a manager to review your Dining access, then retry.", false,
                        this::showDiningStaff));
                content(denied, "diningStaffUnavailable");
                return;
            }
            try {
                var operations = new CloudDiningStaff(workspaceApi, current, activeStore, local);
                diningStaffWorkspace = new com.alnomex.desktop.features.dining
                        .ui.DiningStaffWorkspace(operations, this::expired);
                JPanel root = shell("Service staff", true);
                root.add(diningStaffWorkspace);
                content(root, "diningStaff");
                getRootPane().setDefaultButton(null);
            } catch (java.io.IOException error) {
                JPanel failed = shell("Service staff", true);
                failed.add(statePanel("Service staff could not open", friendly(error),
                        false, this::showDiningStaff));
                content(failed, "diningStaffUnavailable");
            }
        }, failure -> {
            if (!expired(failure)) {
                JPanel failed = shell("Service staff", true);
                failed.add(statePanel("Service staff could not be checked",
                        friendly(failure), false, this::showDiningStaff));
                content(failed, "diningStaffUnavailable");
            }
        });
    }

    /**
     * Checks Dining ordering against fresh access before opening the POS in DINING mode.
     * orderingIssue explains a refusal.
     */
    private void showDiningSale() {
        if (activeStore == null || workspaceSession == null || serviceStaffWorkspace != null
                || access == null || !canLeaveWorkspace()) return;
        int scope = ++generation; stopSearch(); String storeId = activeStore.id();
        SessionAccess current = workspaceSession;
        JPanel root = shell("Dining POS", true);
        root.add(statePanel("Opening Dining POS", "Checking your store and checkout access.", true, null));
        content(root, "openingDiningSale");
        async(scope, () -> current.refresh(storeId), fresh -> {
            updateCloudContext(fresh);
            var checked = new com.alnomex.desktop.identity.MerchantDiningAccess(access,
                    UsageMode.CLOUD);
            if (!checked.order()) {
                JPanel unavailable = shell("Dining POS", true);
                unavailable.add(statePanel("Dining POS needs attention", checked.orderingIssue(),
                        false, this::showDiningSale));
                content(unavailable, "diningSaleUnavailable");
                return;
            }
            showSelling(PosType.DINING);
        }, failure -> {
            if (!expired(failure)) {
                JPanel unavailable = shell("Dining POS", true);
                unavailable.add(statePanel("Dining POS could not be checked", friendly(failure),
                        false, this::showDiningSale));
                content(unavailable, "diningSaleUnavailable");
            }
        });
    }

    private void showSelling() { showSelling(null); }

    /**
     * Dining checkout and retail each have their own permission. Without the required one, the
     * call does nothing.
     */
    private void showSelling(PosType channel) {
        if (access == null || (channel == PosType.DINING
                ? !com.alnomex.desktop.identity.MerchantDiningAccess.checkout(access)
                : !access.retail())) return;
        // After a register change made elsewhere, the context is refreshed first, the flag is
        // cleared, and the method calls itself again with the same channel. A refresh failure
        // returns Home with guidance.
        if (registerContextStale) {
            int scope = ++generation;
            stopSearch();
            String title = channel == PosType.DINING ? "Dining POS" : "Retail POS";
            JPanel loading = shell(title);
            loading.add(statePanel("Checking your register",
                    "Loading the saved shift status before checkout.", true, null));
            content(loading, "refreshingRegister");
            SessionAccess current = workspaceSession;
            String selectedStore = activeStore.id();
            async(scope, () -> current.refresh(selectedStore), fresh -> {
                updateCloudContext(fresh);
                registerContextStale = false;
                showSelling(channel);
            }, failure -> {
                if (!expired(failure)) {
                    showHome("Register status could not refresh. Try opening "
                            + title + " again.");
                }
            });
            return;
        }
        generation++; stopSearch();
        if (selling == null) {
            // The POS is built once per store: retail for merchants, server for staff. An
            // IOException from building it is shown as a Home warning.
            try {
                selling = serviceStaffWorkspace == null
                        ? CloudWorkspaces.retail(
                        cloudRuntime(), email, printing, this::showPrinterSetup,
                        () -> showHome(""), this::expired)
                        : CloudWorkspaces.server(
                        cloudRuntime(), serviceStaffWorkspace, email, printing,
                        this::showPrinterSetup, () -> showHome(""), this::expired);
            } catch (java.io.IOException failure) { showHome(failure.getMessage()); return; }
            selling.registerHistory(this::showHistory);
            // For staff, opening their register from the POS drops the retained register page so
            // it is reloaded.
            if (serviceStaffWorkspace != null) selling.ownRegister(() -> {
                serverPages.remove("server-register");
                openServerDestination("register");
            });
        } else { Theme.ensureCurrent(selling); selling.refreshCatalogue(); }
        // Checkout enlarges the window into focus mode before the POS is shown, and the channel is
        // selected afterwards.
        enterFocus(); content(selling, "sell"); getRootPane().setDefaultButton(null); selling.focusSearch();
        if (channel != null) selling.selectPosType(channel);
    }

    private void closeSalesWorkspace() {
        if (salesWorkspace != null) { salesWorkspace.close(); salesWorkspace = null; }
    }

    private void closeRegisterWorkspace() {
        if (registerWorkspace != null) { registerWorkspace.close(); registerWorkspace = null; }
    }

    private void closeCustomers() {
        if (customersWorkspace != null) { customersWorkspace.close(); customersWorkspace = null; }
    }

    /**
     * Customer records can open an order in a sales workspace built for that order id, returning
     * through the given back action.
     */
    private void showCustomers() {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.customerWorkspace()) return;
        generation++; stopSearch(); leaveFocus(); closeCustomers();
        var runtime = cloudRuntime();
        customersWorkspace = new com.alnomex.desktop.features.customers.ui.CustomersWorkspace(
                runtime.cloudServices().customers(),
                (orderId, back) -> CloudWorkspaces.sales(
                        runtime, printing, this::showPrinterSetup,
                        this::expired, orderId, back), this::expired,
                () -> showHome(""));
        JPanel root = shell("Customers", true);
        root.add(customersWorkspace); content(root, "customers");
        getRootPane().setDefaultButton(null);
    }

    private void showSalesHistory() {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.salesHistory()) return;
        generation++; stopSearch(); leaveFocus(); closeSalesWorkspace();
        salesWorkspace = CloudWorkspaces.sales(
                cloudRuntime(), printing, this::showPrinterSetup, this::expired);
        salesWorkspace.backToHome(() -> showHome(""));
        JPanel root = shell("Sales History", true);
        root.add(salesWorkspace); content(root, "salesHistory");
        getRootPane().setDefaultButton(null);
    }

    /**
     * Opens one order from Home. The back action closes the sales workspace before running the
     * caller's back.
     */
    private void showActivityOrder(String id, Runnable back) {
        if (activeStore == null || workspaceSession == null || access == null
                || !access.salesHistory()) return;
        generation++; stopSearch(); leaveFocus(); closeSalesWorkspace();
        salesWorkspace = CloudWorkspaces.sales(
                cloudRuntime(), printing, this::showPrinterSetup, this::expired, id, () -> {
                    closeSalesWorkspace();
                    back.run();
                });
        JPanel root = shell("Order details");
        root.add(salesWorkspace); content(root, "orderFromHome");
        getRootPane().setDefaultButton(null);
    }

    /**
     * Pending orders require some non-blank role. The loading state is replaced once the store
     * context has been re-read.
     */
    private void showPendingOrders() {
        if (activeStore == null || workspaceSession == null || access == null
                || access.role().isBlank()) return;
        int scope = ++generation;
        stopSearch(); leaveFocus(); closeSalesWorkspace();
        JPanel root = shell("Pending Orders", true);
        root.add(statePanel("Opening pending orders", "Checking your store access.",
                true, null));
        content(root, "pendingOrders");
        String id = activeStore.id();
        SessionAccess pendingSession = workspaceSession;
        async(scope, () -> pendingSession.read(id), context -> {
            updateCloudContext(context);
            var pendingLayout = (BorderLayout) root.getLayout();
            var loading = pendingLayout.getLayoutComponent(BorderLayout.CENTER);
            if (loading != null) {
                root.remove(loading);
            }
            var pending = new com.alnomex.desktop.features.home.ui.PendingOrdersScreen(
                    cloudRuntime().services().home(),
                    new com.alnomex.desktop.features.home.application.HomeOperations.Context(
                            context.store().profile(), context.access()), orderId -> showActivityOrder(
                            orderId, () -> {
                                generation++;
                                content(root, "pendingOrders");
                            }), this::expired);
            pending.backToHome(() -> showHome(""));
            root.add(pending);
            root.revalidate();
            root.repaint();
        }, error -> { if (!expired(error)) showHome(friendly(error)); });
    }

    /**
     * Register history. Changes made here notify an open POS directly, or otherwise mark the
     * register context stale for the next checkout.
     */
    private void showHistory() {
        if (activeStore==null || workspaceSession==null || access==null || !access.history()) return;
        if ((selling!=null && !selling.canLeave())
                || (registerWorkspace != null && !registerWorkspace.canLeave())) return;
        closeRegisterWorkspace(); generation++; stopSearch(); leaveFocus();
        JPanel root = shell("Register history");
        registerWorkspace = new com.alnomex.desktop.features.registers.ui
                .RegisterWorkspace(
                cloudRuntime().services().registers(), this::expired,
                RegisterSlipPrinting.cloud(workspaceApi, activeStore, local, printing));
        registerWorkspace.onChanged(() -> {
            if (selling != null) selling.registerContextChanged();
            else registerContextStale = true;
        });
        registerWorkspace.backToHome(() -> showHome(""));
        root.add(registerWorkspace); content(root, "history");
        getRootPane().setDefaultButton(null);
    }

    /**
     * Same centring as windowBounds but capped at 1920x1080. For a 2560x1400 area the result is x
     * 320, y 160, 1920x1080.
     */
    static Rectangle sellingBounds(Rectangle usable) {
        int width = Math.min(1920, usable.width);
        int height = Math.min(1080, usable.height);
        return new Rectangle(usable.x + (usable.width - width) / 2,
                usable.y + (usable.height - height) / 2, width, height);
    }

    private void enterFocus() {
        // Bounds are saved only on first entry, so repeated checkout visits keep the original
        // window size for restoring.
        if (normalBounds == null) normalBounds = getBounds();
        setMaximumSize(new Dimension(1920, 1080));
        setBounds(sellingBounds(usableScreen(getGraphicsConfiguration())));
    }

    /**
     * Restores the saved bounds clipped to the current screen. If clipping leaves less than
     * 720x540 (for example after the window was moved to another display), the default centred
     * size is used instead.
     */
    private void leaveFocus() {
        if (normalBounds == null) return;
        Rectangle available = usableScreen(getGraphicsConfiguration());
        Rectangle restored = normalBounds.intersection(available);
        setMaximumSize(new Dimension(1440, 960));
        setBounds(restored.width >= 720
                && restored.height >= 540 ? restored : windowBounds(available));
        normalBounds = null;
    }

    /**
     * Categories workspace. With products access, a category opens a product list filtered to it,
     * whose Back returns to the same categories panel in a new shell.
     */
    private void showCategories() {
        if (activeStore==null || !access.categories() || !canLeaveWorkspace()) return;
        closeCategories(); generation++; stopSearch(); leaveFocus();
        try {
            CategoryOperations operations = cloudRuntime().services().categories();
            categoryWorkspace = new CategoriesWorkspace(operations, images, () -> showHome(""),
                    access.products() ? (category -> {
                        try {
                            productWorkspace = new ProductsScreen(
                                    cloudRuntime().services().products(), activeStore.profile(), access, images, this::showLabel,
                                    () -> {
                                        if (productWorkspace != null && !productWorkspace.canLeave()) {
                                            return;
                                        }
                                        if (productWorkspace != null) {
                                            productWorkspace.close();
                                            productWorkspace = null;
                                        }
                                        JPanel returnRoot = shell("Categories", true);
                                        returnRoot.add(categoryWorkspace);
                                        content(returnRoot, "categories");
                                        categoryWorkspace.returned();
                                    }, failure -> expired(failure), false, category.id());
                            productWorkspace.categories(operations, () -> {
                                if (selling != null) {
                                    selling.categoriesChanged();
                                }
                            });
                            JPanel productRoot = shell("Products", true);
                            productRoot.add(productWorkspace);
                            content(productRoot, "products");
                        } catch (java.io.IOException productLoadFailure) {
                            javax.swing.JOptionPane.showMessageDialog(
                                    this, productLoadFailure.getMessage());
                        }
                    }) : null, () -> {
                if (selling != null) {
                    selling.categoriesChanged();
                }
            }, failure -> expired(failure));
            JPanel root = shell("Categories", true);
            root.add(categoryWorkspace);
            content(root, "categories");
            getRootPane().setDefaultButton(null);
        } catch (java.io.IOException failure) {
            showHome("Categories could not be opened. " + failure.getMessage());
        }
    }

    private void showProducts(String message) { showProductWorkspace(false); }

    /**
     * Products or the media library over the same ProductsScreen. The media flag picks the title
     * and screen name. Category changes notify the POS.
     */
    private void showProductWorkspace(boolean media) {
        if (activeStore == null) return;
        if (productWorkspace != null && !productWorkspace.canLeave()) return;
        if (productWorkspace != null) productWorkspace.close(); generation++; stopSearch(); leaveFocus();
        try {
            StoreServices services = cloudRuntime().services();
            productWorkspace = new ProductsScreen(services.products(), activeStore.profile(),
                    access, images, this::showLabel, () -> showHome(""), failure -> expired(failure), media);
            productWorkspace.categories(services.categories(), () -> {
                if (selling != null) selling.categoriesChanged();
            });
            JPanel root = shell(media ? "Media Library" : "Products", true);
            root.add(productWorkspace); content(root, media ? "mediaLibrary" : "products");
            getRootPane().setDefaultButton(null);
        } catch (java.io.IOException failure) {
            showHome("Product recovery could not be opened. " + failure.getMessage());
        }
    }

    /**
     * Label workspace for one product. Back returns to the catalogue panel that was showing. The
     * current thumbnail shows at once, and a fresh image URL is then fetched for it.
     */
    private void showLabel(ProductCard product, ProductImages.Thumbnail image) {
        JPanel catalogue = (JPanel) getContentPane();
        if (searchTimer != null) searchTimer.stop();
        int scope = generation;
        CloudStore store = activeStore;
        JPanel root = shell("Label workspace", true);
        LabelScreen screen = new LabelScreen(product, store.profile(), printing, local,
                () -> { content(catalogue, "products"); if (productWorkspace != null) productWorkspace.returnedFromLabel(); },
                busy -> enableSignOut(root, !busy), label -> showPrinterSetup());
        root.add(screen); getRootPane().setDefaultButton(null); content(root, "label");
        images.load(image.url(), screen.thumbnail);
        async(scope, () -> workspaceApi.images(store, java.util.List.of(product)), urls -> {
            // The fresh image applies only while the label screen is still showing. The media id's
            // URL is preferred over the product id's.
            if (getContentPane() == root) images.load(
                    urls.getOrDefault(product.mediaId(), urls.get(product.id())), screen.thumbnail);
        }, ignored -> { });
    }

    /**
     * Printers hub. It is refused while printing is busy, when already on a printer page, or
     * without a store. Back returns to the previous screen and tells the label screen, sales,
     * customers and POS that printers changed.
     */
    private void showPrinterSetup() {
        if (printing.busy() || "printers".equals(getContentPane().getName())
                || "printerSetup".equals(getContentPane().getName())
                || activeStore == null) return;
        JPanel previous = (JPanel) getContentPane();
        String previousName = previous.getName();
        LabelScreen label = labelIn(previous);
        JPanel root = shell("Printers");
        hidePrinterLink(root);
        PrintersScreen[] screen = new PrintersScreen[1];
        screen[0] = new PrintersScreen(local, printing, activeStore.name(), access.management(),
                () -> sharedPrinting, () -> UiText.literal(printerStartupFailure), (purpose, printer) ->
                showPrinterDetails(root, screen[0], purpose, printer, label), this::enablePrinterStation, () -> {
                    if ("home".equals(previousName)) {
                        showHome("");
                    } else {
                        content(previous, previousName);
                    }
                    if (label != null) {
                        label.refreshPrinters(true);
                    }
                    if ("salesHistory".equals(previousName) && salesWorkspace != null) {
                        salesWorkspace.printersChanged();
                    }
                    if ("customers".equals(previousName) && customersWorkspace != null) {
                        customersWorkspace.printersChanged();
                    }
                    if (selling != null) {
                        selling.printersChanged();
                    }
                });
        screen[0].manageDevices(() -> showPrintStationDevices(root, screen[0]));
        if (remotePrintStations != null) {
            screen[0].remoteStations(remotePrintStations, activeStore.id());
        } else if (!remotePrintStationsFailure.isBlank()) {
            screen[0].remoteStationsUnavailable(remotePrintStationsFailure);
        }
        if (access.receiptSettings()) {
            // The receipt-settings shortcut previews paper at the saved receipt printer's width,
            // reading settings at 203 dpi, for example "80 mm".
            screen[0].receiptSettings(() -> printerReceiptSettings(root, (settings, request) ->
                    ReceiptSettingsPrinting.print(
                            printing, local, settings, request),
                    local.printerSettings(PrinterPurpose.RECEIPTS,
                            local.preferredPrinter(PrinterPurpose.RECEIPTS), 203).widthMm() + " mm"));
        }
        root.add(screen[0]); getRootPane().setDefaultButton(null); content(root, "printers");
        // Opening Printers also attempts a Print Station start if none exists yet.
        if (sharedPrinting == null) startRegisteredPrinting();
    }

    /**
     * Devices connected to the Print Station. Without an enabled station it returns to the
     * Printers page and refreshes it.
     */
    private void showPrintStationDevices(JPanel printersWorkspace, PrintersScreen printers) {
        SharedPrintAgent station = sharedPrinting;
        if (station == null || !station.enabled()) {
            content(printersWorkspace, "printers");
            printers.refresh();
            return;
        }
        Runnable back = () -> {
            content(printersWorkspace, "printers");
            printers.refresh();
            getRootPane().setDefaultButton(null);
        };
        JPanel root = shell("Printers / Connected devices");
        hidePrinterLink(root);
        root.add(new PrintStationDevicesScreen(station, printers.stationOutputs(), back));
        getRootPane().setDefaultButton(null);
        content(root, "printStationDevices");
    }

    /**
     * Receipt or barcode printer setup. The test sample comes from the open label screen or, when
     * there is none, a generic test label.
     */
    private void showPrinterDetails(JPanel workspace, PrintersScreen printers, PrinterPurpose purpose,
                                    String printer, LabelScreen label) {
        JPanel root = shell("Printers / "
                + (purpose == PrinterPurpose.RECEIPTS ? "Receipt setup" : "Barcode setup"));
        hidePrinterLink(root);
        // While setup is busy, sign-out and home are disabled, and for staff the navigation is
        // locked through serverPrinterBusy. After a save, an enabled station reconnects or a
        // missing station is started.
        PrinterSetupScreen screen = PrinterSetupScreens.create(printing, local,
                driverInstaller, options -> label == null
                        ? LabelRenderer.render("Printer setup test", "tillhouse.example",
                        new com.alnomex.desktop.features.products.model.LabelItem(
                                "Standard product", "000012345678", "", ""),
                        new LabelRenderer.Options(options.widthMm(), options.heightMm(), true, false,
                                false, true, false), options.dpi()) : label.setupSample(options), saved -> {
                content(workspace, "printers");
                if (saved != null) { if (sharedPrinting != null && sharedPrinting.enabled()) sharedPrinting.reconnect(); else if (sharedPrinting == null) startRegisteredPrinting(); printers.saved(saved); } else printers.refresh();
        }, busy -> { enableSignOut(root, !busy); if (serviceStaffWorkspace != null) { serverPrinterBusy = busy; var currentPane = getContentPane(); if (currentPane instanceof ServiceStaffNavigation host) host.navigationEnabled(!busy); } }, purpose, printer);
        if (access.receiptSettings()) screen.receiptSettings(
                () -> printerReceiptSettings(root, screen.receiptTestPrinter(),
                        screen.receiptPaper()));
        root.add(screen);
        getRootPane().setDefaultButton(null); content(root, "printerSetup");
    }

    /**
     * Explicit enabling from Printers passes the chosen station name and outputs.
     */
    private void enablePrinterStation(PrintStationDialogs.Setup setup) {
        startRegisteredPrinting(setup.name(), setup.outputIds());
    }

    private void startRegisteredPrinting() {
        startRegisteredPrinting(null, null);
    }

    /**
     * Starts or reconfigures the Print Station. A null name means an automatic start, which
     * respects the agent's autoStart setting. It needs a management-capable committed store and at
     * least one local printer output.
     */
    private void startRegisteredPrinting(String explicitName, java.util.List<String> explicitOutputIds) {
        if (sharedPrintingOpening || activeStore == null || workspaceSession == null
                || access == null || !access.management()) return;
        if (explicitName == null && sharedPrinting != null && !sharedPrinting.autoStart()) return;
        try {
            if (local.printerOutputs().isEmpty()) return;
        } catch (java.io.IOException failure) {
            printerStartupFailure = failure.getMessage();
            return;
        }
        SessionAccess current = workspaceSession; AlnoMexApi printingApi = workspaceApi;
        CloudStore store = activeStore; AccessPolicy policy = access;
        String actorName = Json.text(account, "first_name", email);
        SharedPrintAgent previous = sharedPrinting;
        pusherPrinting.opening();
        sharedPrintingOpening = true;
        printerStartupFailure = "";
        // The background job returns Object[] {agent, configured flag, failure message}. A new
        // agent created here is closed if the job throws.
        WorkspaceUi.background(() -> {
            SharedPrintAgent agent = previous == null
                    ? new SharedPrintAgent(local, printing) : previous;
            try {
                boolean enable = explicitName != null || agent.autoStart();
                // An agent bound to another store is paused by the user rather than reconfigured.
                if (enable && !agent.storeId().isBlank()
                        && !agent.storeId().equals(store.id())) {
                    agent.userPause();
                    return new Object[] { agent, false, "This Print Station belongs to another store. Reset its identity before enabling it here." };
                }
                // On automatic starts, a change of signed-in actor pauses the station until it is
                // enabled explicitly.
                if (explicitName == null && enable
                        && agent.pauseAutomaticActorChange(store.id(), current.actor())) {
                    return new Object[] { agent, false, "The signed-in account changed. Enable the Print Station explicitly from Printers." };
                }
                java.util.List<String> selectedOutputs = explicitOutputIds == null
                        ? agent.selectedOutputIds() : explicitOutputIds;
                // Invoice configuration is fetched only when a selected output prints receipts and
                // the access allows retail or dining; otherwise an empty object is used.
                boolean receiptAgent = local.printerOutputs().stream().anyMatch(output ->
                        selectedOutputs.contains(output.id())
                                && output.purpose() == PrinterPurpose.RECEIPTS);
                JsonNode config = enable && receiptAgent && (policy.retail() || policy.dining())
                        ? printingApi.invoiceConfig(store) : Json.MAPPER.createObjectNode();
                boolean configured = true;
                String failureMessage = "";
                if (enable) {
                    // The configuration is applied at the agent's current revision. An IOException
                    // pauses the agent and reports the failure without failing the job.
                    long revision = agent.configurationRevision();
                    String stationName = explicitName == null ? agent.name() : explicitName;
                    try {
                        if (explicitOutputIds == null) {
                            agent.configureAt(revision, store, policy, current.actor(),
                                    actorName, stationName, config);
                        } else {
                            agent.configureAt(revision, store, policy, current.actor(),
                                    actorName, stationName, config,
                                    CloudReceiptConfig.branding(store), explicitOutputIds);
                        }
                    } catch (java.io.IOException failure) {
                        configured = false;
                        agent.pause();
                        failureMessage = failure.getMessage();
                    }
                }
                return new Object[] { agent, configured, failureMessage };
            } catch (Exception failure) {
                if (previous == null) agent.close();
                throw failure;
            }
        }, prepared -> {
            SharedPrintAgent agent = (SharedPrintAgent) prepared[0];
            // If the store, session or window changed while the job ran, the result is not
            // installed. A newly created agent is closed in the background, and startup is retried
            // for the current state.
            if (workspaceSession != current || activeStore == null
                    || !activeStore.id().equals(store.id()) || !isDisplayable()) {
                if (previous == null) {
                    WorkspaceUi.background(() -> {
                        agent.close();
                        return null;
                    }, ignored -> restartCurrentPrinterStartup(),
                            ignored -> restartCurrentPrinterStartup());
                } else {
                    restartCurrentPrinterStartup();
                }
                return;
            }
            boolean configured = (Boolean) prepared[1];
            printerStartupFailure = (String) prepared[2];
            sharedPrinting = agent;
            sharedPrintingOpening = false;
            pusherPrinting.settled(configured);
        }, failure -> {
            if (workspaceSession == current && activeStore != null
                    && activeStore.id().equals(store.id()) && isDisplayable()) {
                printerStartupFailure = "The Print Station could not start. Try again from Printers. "
                        + failure.getMessage();
                sharedPrintingOpening = false;
                pusherPrinting.settled(false);
            } else {
                restartCurrentPrinterStartup();
            }
        });
    }

    /**
     * Clears the opening flag so the startup guard allows a new attempt. If no job launched,
     * readiness settles as true.
     */
    private void restartCurrentPrinterStartup() {
        pusherPrinting.opening();
        sharedPrintingOpening = false;
        startRegisteredPrinting();
        if (!sharedPrintingOpening) pusherPrinting.settled(true);
    }

    /**
     * Records a pause for the current session change, if an agent exists.
     */
    private void pausePrinterStationForSessionChange() {
        SharedPrintAgent agent = sharedPrinting;
        if (agent == null) return;
        persistPrinterSessionPause(agent, agent.sessionPause());
    }

    /**
     * The pause is recorded at once and saved in the background. A save failure becomes the
     * startup message, asking for an app restart before enabling again.
     */
    private void persistPrinterSessionPause(SharedPrintAgent agent, long revision) {
        printerSessionPause.begin(agent, revision);
        WorkspaceUi.background(() -> {
            printerSessionPause.persist(agent);
            return null;
        }, ignored -> { }, failure -> printerStartupFailure =
                "The Print Station pause could not be saved. Close and reopen the app before enabling it again. "
                        + failure.getMessage());
    }

    /**
     * Any previous listener is stopped first. Notices are posted only while the fence reports the
     * session active, and print events check readiness against the current agent.
     */
    private void startCloudMessaging() {
        stopCloudMessaging();
        if (activeStore == null || workspaceApi == null || workspaceSession == null) return;
        var messaging = new AlnoMexMessagingApi(
                workspaceApi, workspaceSession, activeStore);
        var fence = new PusherSessionFence();
        var events = new PusherEventRouter(new PusherPrintService(
                messaging, () -> pusherPrinting.available(sharedPrinting)), notice ->
                notifications.post(notice, fence::active), fence);
        cloudMessaging = new CloudMessagingListener(messaging, pusherBootstrap,
                OfficialPusherTransport::new, events, status ->
                cloudMessagingStatus = status);
        cloudMessaging.start();
    }

    /**
     * The field is cleared before closing, so nothing reachable from this frame refers to the
     * closing listener.
     */
    private void stopCloudMessaging() {
        var current = cloudMessaging;
        cloudMessaging = null;
        if (current != null) {
            current.close();
        }
        cloudMessagingStatus = PusherTransport.Status.DISCONNECTED;
    }

    /**
     * Depth-first search for a label screen inside the given container.
     */
    private static LabelScreen labelIn(Container container) {
        if (container instanceof LabelScreen label) return label;
        for (Component child : container.getComponents()) {
            if (child instanceof Container nested) {
                LabelScreen found = labelIn(nested);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Hides every component named "managePrinters", since the Printers pages link to themselves
     * otherwise.
     */
    private static void hidePrinterLink(Container container) {
        for (Component child : container.getComponents()) {
            if ("managePrinters".equals(child.getName())) child.setVisible(false);
            else if (child instanceof Container nested) hidePrinterLink(nested);
        }
    }

    /**
     * Enables or disables the named navigation controls anywhere in the tree; other components are
     * only descended into.
     */
    private static void enableSignOut(Container container, boolean enabled) {
        for (Component child : container.getComponents()) {
            if ("signOut".equals(child.getName()) || "home".equals(child.getName())
                    || "managePrinters".equals(child.getName())
                    || "globalStoreSwitch".equals(child.getName())) child.setEnabled(enabled);
            else if (child instanceof Container nested) enableSignOut(nested, enabled);
        }
    }

    /** The store whose effective access is being compared, with the API and session it was read through. */
    record EffectiveAccessReportContext(AlnoMexApi api, SessionAccess session, String storeId) {
    }

    /**
     * Read-only wrapped text whose preferred height follows its content at the current width, or
     * at 370 px before the first layout. The rows setting is a minimum height, and the reported
     * width stays at 370.
     */
    static JTextArea connectionContext(String text) {
        JTextArea context = new JTextArea(text) {
            @Override public Dimension getPreferredSize() {
                int width = getWidth() > 0 ? getWidth() : 370;
                java.awt.Insets insets = getInsets();
                javax.swing.text.View view = getUI().getRootView(this);
                view.setSize(Math.max(1, width - insets.left - insets.right), Float.MAX_VALUE);
                int height = (int) Math.ceil(view.getPreferredSpan(javax.swing.text.View.Y_AXIS))
                        + insets.top + insets.bottom;
                if (getRows() > 0) {
                    height = Math.max(height, getRows()
                            * getFontMetrics(getFont()).getHeight()
                            + insets.top + insets.bottom);
                }
                return new Dimension(370, height);
            }

            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        context.setFont(Theme.font(12, false));
        context.setForeground(Theme.MUTED);
        context.setOpaque(false);
        context.setEditable(false);
        context.setLineWrap(true);
        context.setWrapStyleWord(true);
        context.setFocusable(false);
        context.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        return context;
    }

    /**
     * Plain read-only wrapping text used for messages and state bodies.
     */
    private static javax.swing.JTextArea message(String value, Color color) {
        javax.swing.JTextArea text = new javax.swing.JTextArea(value);
        text.setFont(Theme.font(12, false)); text.setForeground(color); text.setEditable(false);
        text.setOpaque(false); text.setLineWrap(true); text.setWrapStyleWord(true); text.setFocusable(false); text.setBorder(null);
        return text;
    }

    /**
     * Centred state page: the logo when loading, an empty-state icon otherwise, a heading with a
     * busy marker, the detail text, and Try again when a retry is given.
     */
    private JPanel statePanel(String heading, String detail, boolean loadingState, Runnable retry) {
        JPanel panel = Theme.panel(new GridBagLayout());
        JPanel column = Theme.column();
        JLabel icon = new JLabel(loadingState ? Branding.logo(42, true)
                : new Theme.Glyph("box", 42, ColorToken.EMPTY_STATE_ICON));
        icon.setAlignmentX(.5f); column.add(icon); Theme.gap(column, 23);
        JLabel title = Theme.label(heading, 23, Theme.INK, true); title.setAlignmentX(.5f);
        com.alnomex.desktop.shared.ui.LoadingIndicator.setBusy(title, loadingState); column.add(title); Theme.gap(column, 12);
        javax.swing.JTextArea body = message(detail, Theme.MUTED); body.setPreferredSize(new Dimension(410, 45));
        body.setMaximumSize(new Dimension(410, 65)); body.setAlignmentX(.5f); column.add(body);
        if (retry != null) { Theme.gap(column, 15); JButton button = Theme.button("Try again", true); button.setName("retry"); button.setAlignmentX(.5f); button.addActionListener(event -> retry.run()); column.add(button); }
        panel.add(column); return panel;
    }

    /**
     * A missing or blank store type counts as retail, and the comparison ignores case and
     * surrounding spaces, so " Retail " is retail.
     */
    private static boolean nonRetail(StoreProfile profile) {
        String value = profile == null ? null : profile.type();
        return value != null && !value.isBlank() && !"retail".equalsIgnoreCase(value.trim());
    }

    /**
     * Underscores become spaces, and each word's first letter is uppercased: "food_truck" becomes
     * "Food Truck". Other letters keep their case.
     */
    private static String niceStoreType(String raw) {
        if (raw == null || raw.isBlank()) return "a different kind of business";
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (char c : raw.replace('_', ' ').trim().toCharArray()) {
            if (Character.isWhitespace(c)) { upper = true; out.append(c); }
            else { out.append(upper ? Character.toUpperCase(c) : c); upper = false; }
        }
        return out.toString();
    }

    private JPanel retailOnlyPanel(String name, String type, Runnable switchStore) {
        JPanel panel = Theme.panel(new GridBagLayout());
        JPanel column = Theme.column();
        JLabel icon = new JLabel(new Theme.Glyph("bag", 42, ColorToken.EMPTY_STATE_ICON));
        icon.setAlignmentX(.5f); column.add(icon); Theme.gap(column, 23);
        JLabel title = Theme.label("This app is for Retail stores", 23, Theme.INK, true);
        title.setAlignmentX(.5f); column.add(title); Theme.gap(column, 12);
        javax.swing.JTextArea body = message("“" + name + "” is set up as a " + niceStoreType(type)
                + " store. Tillhouse Desktop currently supports Retail stores only — choose a different store, or manage this one from the tillhouse.example dashboard.", Theme.MUTED);
        body.setPreferredSize(new Dimension(410, 65));
        body.setMaximumSize(new Dimension(410, 90)); body.setAlignmentX(.5f); column.add(body);
        Theme.gap(column, 15); JButton button = Theme.button("Choose another store", true);
        button.setName("switchStore");
        button.setAlignmentX(.5f); button.addActionListener(event -> switchStore.run()); column.add(button);
        panel.add(column); return panel;
    }

    /**
     * Retail-only notice with a store-switch action. During a switch it also offers Back to your
     * store.
     */
    private void retailOnlyBlocked(StoreProfile profile, Runnable switchStore) {
        JPanel root = shell("Store");
        JPanel content = Theme.panel(new BorderLayout());
        content.add(retailOnlyPanel(profile == null ? "This store" : profile.name(),
                profile == null ? null : profile.type(), switchStore));
        if (storeReturnPanel != null) {
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.CENTER));
            actions.setBorder(Theme.pad(14, 24));
            actions.add(WorkspaceUi.action(
                    "Back to your store", "cancelStoreSwitch", false, this::cancelStoreSwitch));
            content.add(actions, BorderLayout.SOUTH);
        }
        root.add(content);
        content(root, "retailOnlyBlocked");
        getRootPane().setDefaultButton(null);
    }

    /**
     * HTTP 401 with a committed Cloud workspace opens re-sign-in when needed and returns false, so
     * the caller still handles the error. A 401 without one signs out and returns true. Other
     * errors return false.
     */
    private boolean expired(Exception ex) {
        if (ex instanceof ApiException api && api.status == 401) {
            if (workspaceApi != null && workspaceSession != null && activeStore != null) {
                if (workspaceSession.authenticationRequired()) {
                    recoverSession(workspaceApi, workspaceSession, activeStore.id());
                }
                return false;
            }
            showLogin("Your session has expired. Sign in again to continue."); return true;
        }
        return false;
    }

    /**
     * Both hooks forward to the event thread. An unauthorized response triggers recovery only when
     * the session confirms that it rejected that token.
     */
    private void installSessionRecovery(AlnoMexApi source, SessionAccess session, String storeId) {
        session.onRecoveryNeeded(() -> SwingUtilities.invokeLater(
                () -> recoverSession(source, session, storeId)));
        source.onUnauthorized(token -> {
            if (session.rejected(token)) {
                SwingUtilities.invokeLater(() -> recoverSession(source, session, storeId));
            }
        });
    }

    /**
     * Re-sign-in dialog. It is ignored for a replaced API, a closed network, a session that no
     * longer needs it, or a disposed window, and at most one is open at a time.
     */
    private void recoverSession(AlnoMexApi source, SessionAccess session, String storeId) {
        if (source != workspaceApi || source.network().closed()
                || !session.authenticationRequired() || !isDisplayable()) return;
        if (sessionRecovery != null && sessionRecovery.isDisplayable()) return;
        // The owner is the active window if this frame owns it. Otherwise it is the last showing
        // modal dialog owned by this frame, falling back to the frame itself.
        java.awt.Window owner = java.awt.KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getActiveWindow();
        if (!owns(owner)) {
            owner = this;
            for (java.awt.Window candidate : java.awt.Window.getWindows()) {
                if (candidate instanceof javax.swing.JDialog dialog && owns(dialog)
                        && dialog.isShowing() && dialog.isModal()) owner = dialog;
            }
        }
        // Modeless, so unfinished work stays reachable while the user signs in again.
        javax.swing.JDialog dialog = new javax.swing.JDialog(owner, "Sign in to continue",
                java.awt.Dialog.ModalityType.MODELESS);
        sessionRecovery = dialog;
        dialog.setName("sessionRecovery");
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel content = Theme.column();
        var message = WorkspaceUi.copy(
                "Your session has expired. Sign in with the same account to continue. "
                        + "Your unfinished work stays open; no action will be repeated automatically.",
                14, Theme.INK);
        message.setColumns(36);
        message.setRows(4);
        Theme.add(content, message);
        Theme.gap(content, 14);
        javax.swing.JPasswordField password = new javax.swing.JPasswordField();
        password.setName("sessionRecoveryPassword");
        password.setPreferredSize(new Dimension(360, 44));
        Theme.add(content, Theme.label("Password · " + email, 13, Theme.INK, true));
        Theme.gap(content, 6);
        Theme.add(content, password);
        Theme.gap(content, 14);
        var feedback = WorkspaceUi.copy("", 13, Theme.MUTED);
        feedback.setName("sessionRecoveryMessage");
        feedback.setRows(3);
        feedback.setColumns(36);
        // The button starts with an empty action. The listener added below does the sign-in.
        var signIn = WorkspaceUi.action(
                "Sign in", "sessionRecoverySubmit", true, () -> {
                });
        JPanel status = Theme.panel(new java.awt.BorderLayout(0, 10));
        status.add(com.alnomex.desktop.shared.ui.LoadingIndicator.beside(feedback));
        status.add(signIn, java.awt.BorderLayout.SOUTH);
        JPanel root = Theme.panel(new java.awt.BorderLayout(0, 12));
        root.setBorder(Theme.pad(22, 22));
        root.add(content, java.awt.BorderLayout.NORTH);
        root.add(status, java.awt.BorderLayout.SOUTH);
        signIn.addActionListener(event -> {
            // The password is read and the field cleared at once, and the character array is
            // zeroed after the request in either outcome.
            char[] secret = password.getPassword();
            password.setText("");
            password.setEnabled(false);
            signIn.setEnabled(false);
            feedback.setText("Signing in…");
            WorkspaceUi.background(feedback, () -> {
                try {
                    return session.signInAgain(email, secret, getSize(), storeId);
                } finally {
                    java.util.Arrays.fill(secret, '\0');
                }
            }, context -> {
                // A result arriving after the workspace changed only closes the dialog. Success
                // applies the renewed context.
                if (source != workspaceApi || source.network().closed()) {
                    dialog.dispose();
                    return;
                }
                updateCloudContext(context);
                dialog.dispose();
            }, error -> {
                if (source != workspaceApi || source.network().closed()) {
                    dialog.dispose();
                    return;
                }
                password.setEnabled(true);
                signIn.setEnabled(true);
                feedback.setText(friendly(error));
                dialog.pack();
            });
        });
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent event) {
                if (sessionRecovery == dialog) sessionRecovery = null;
            }
        });
        dialog.setContentPane(root);
        dialog.getRootPane().setDefaultButton(signIn);
        dialog.pack();
        DialogPlacement.center(dialog, this);
        dialog.setVisible(true);
        password.requestFocusInWindow();
    }

    /**
     * True when the window is this frame or has it somewhere up its owner chain.
     */
    private boolean owns(java.awt.Window owner) {
        for (java.awt.Window current = owner; current != null; current = current.getOwner()) {
            if (current == this) return true;
        }
        return false;
    }

    /**
     * Staff access, operation and API errors keep their message. HttpTimeoutException is checked
     * before the IOException case, since it is an IOException subtype, and gets a timeout message.
     */
    private static String friendly(Exception ex) {
        if (ex instanceof ServiceStaffAccessException) {
            return ex.getMessage();
        }
        if (ex instanceof OperationException) {
            return ex.getMessage();
        }
        if (ex instanceof java.net.http.HttpTimeoutException) {
            return "We didn't receive a response in time. Check your connection.";
        }
        if (ex instanceof ApiException) return ex.getMessage();
        if (ex instanceof IOException) return "We couldn't confirm the result of this action.";
        return "Something interrupted this action. Its result hasn't been confirmed.";
    }

    private <T> void async(int scope, Callable<T> work, Consumer<T> success, Consumer<Exception> failure) {
        async(null, scope, work, success, failure);
    }

    /**
     * Runs the work on a SwingWorker. done runs on the event thread, releases the loading marker,
     * and delivers only when scope still equals generation and the window is displayable.
     * Cancellation is ignored, and an execution failure reports its cause.
     */
    private <T> void async(JComponent loadingSource, int scope, Callable<T> work,
                           Consumer<T> success, Consumer<Exception> failure) {
        Runnable release = loadingSource == null
                ? (() -> { }) : com.alnomex.desktop.shared.ui.LoadingIndicator.start(loadingSource);
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return work.call(); }
            @Override protected void done() {
                release.run();
                if (scope != generation || !isDisplayable()) return;
                try { success.accept(get()); }
                catch (CancellationException ignored) { }
                catch (InterruptedException problem) { Thread.currentThread().interrupt(); }
                catch (ExecutionException problem) {
                    Throwable cause = problem.getCause();
                    failure.accept(cause instanceof Exception value ? value : problem);
                }
            }
        }.execute();
    }

    /**
     * Result of prepareCloudEntry: the selected context and, for Service Staff only, the staff
     * context.
     */
    private record CloudEntry(SessionAccess.Context selected, ServiceStaffWorkspaceContext staff) {}

    /**
     * Card grid laid out by absolute bounds. Cards keep their parts in client properties
     * ("thumbnail", "details", "footer", "print") so doLayout can rearrange them.
     */
    private static final class ProductGrid extends JPanel implements Scrollable {
        static final int GAP = 18;
        private int lastColumns;

        ProductGrid() { setOpaque(false); setLayout(null); addComponentListener(new java.awt.event.ComponentAdapter() { @Override public void componentResized(java.awt.event.ComponentEvent event) { if (lastColumns != columns()) { lastColumns = columns(); revalidate(); } } }); }

        private boolean compact() { Window window = SwingUtilities.getWindowAncestor(this); return window != null && window.getHeight() < 740; }
        private int height() { return compact() ? 130 : 342; }
        /**
         * Columns are (width + 18) / 248, clamped to 1..4, so 1000 px gives 4 and 700 px gives 2.
         * A window shorter than 740 px gives one compact column with 130 px rows instead of 342.
         */
        private int columns() { return compact() ? 1 : Math.max(1, Math.min(4, (getWidth() + GAP) / 248)); }

        /**
         * A card is rebuilt only when the compact mode changes, tracked in its "compact" property.
         * Every card is then placed: with 1000 px and 4 columns each is (1000 - 54) / 4 = 236 px
         * wide.
         */
        @Override public void doLayout() {
            int columns = columns(); int width = (getWidth() - (columns - 1) * GAP) / columns;
            boolean compact = compact();
            for (int i = 0; i < getComponentCount(); i++) {
                JPanel card = (JPanel) getComponent(i);
                if (!Boolean.valueOf(compact).equals(card.getClientProperty("compact"))) {
                    card.putClientProperty("compact", compact);
                    JComponent thumbnail = (JComponent) card.getClientProperty("thumbnail"); JPanel details = (JPanel) card.getClientProperty("details");
                    JPanel footer = (JPanel) card.getClientProperty("footer"); JButton print = (JButton) card.getClientProperty("print");
                    card.removeAll(); footer.removeAll(); card.setBorder(new javax.swing.border.EmptyBorder(12, 12, compact ? 12 : 0, 12));
                    thumbnail.setPreferredSize(compact ? new Dimension(106, 106) : new Dimension(220, 160));
                    details.setBorder(compact ? new javax.swing.border.EmptyBorder(3, 18, 3, 12) : new javax.swing.border.EmptyBorder(15, 3, 10, 3));
                    footer.setLayout(compact ? new GridBagLayout() : new BorderLayout()); footer.add(print);
                    card.add(thumbnail, compact ? BorderLayout.WEST : BorderLayout.NORTH); card.add(details, BorderLayout.CENTER);
                    card.add(footer, compact ? BorderLayout.EAST : BorderLayout.SOUTH); card.revalidate();
                }
                card.setBounds((i % columns) * (width + GAP), (i / columns) * (height() + GAP), width, height());
            }
        }
        /**
         * Rows are rounded up. Five cards in 4 columns make 2 rows, giving a height of 2 x (342 +
         * 18) - 18 = 702.
         */
        @Override public Dimension getPreferredSize() { int rows = (getComponentCount() + columns() - 1) / columns(); return new Dimension(500, Math.max(0, rows * (height() + GAP) - GAP)); }
        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(1000, 500); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 24; }
        /**
         * Paging scrolls a viewport height minus 50, and never less than 100. Width tracks the
         * viewport, so only vertical scrolling occurs.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return Math.max(100, visible.height - 50); }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
