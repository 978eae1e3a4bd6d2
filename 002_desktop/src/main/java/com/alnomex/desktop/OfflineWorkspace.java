/*
 * Hosts an offline store's workspace: a header with appearance, store and Home buttons sits above
 * one body page that is swapped among home, checkout, products, categories, sales, customers,
 * settings, registers, printers, labels and camera screens. Each navigation method checks
 * canNavigate, then builds or reuses a screen and hands it to display. display closes a camera
 * page being left, bumps generation and replaces the body. Background loads capture generation
 * when requested and drop their result if it has changed since or the workspace is closed. Screens
 * held in fields are closed when replaced, when home clears management pages, and in close, which
 * also releases the camera runtime.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.categories.ui.CategoriesWorkspace;
import com.alnomex.desktop.features.cctv.infrastructure.CctvPlatforms;
import com.alnomex.desktop.features.cctv.infrastructure.FileCameraConfigurationRepository;
import com.alnomex.desktop.features.cctv.infrastructure.LocalCctvRuntime;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.ui.CctvWorkspace;
import com.alnomex.desktop.features.customers.ui.CustomersWorkspace;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.local.LocalHome;
import com.alnomex.desktop.features.home.ui.HomeScreen;
import com.alnomex.desktop.features.home.ui.PendingOrdersScreen;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.ui.ProductsScreen;
import com.alnomex.desktop.features.registers.ui.RegisterWorkspace;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.application.SaleDrafts;
import com.alnomex.desktop.features.retail.local.LocalRetail;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.features.sales.ui.SalesWorkspace;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.features.settings.ui.StoreSettingsScreen;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.StoreNavigationButton;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * AutoCloseable so the owner can tear down every held screen, the product image loader and the
 * camera runtime when it leaves the offline store.
 */
final class OfflineWorkspace extends JPanel implements AutoCloseable {

    private final OfflineSession session;
    private final LocalStore preferences;
    private final LabelPrinting printing;
    private final DriverInstaller installer;
    private final Runnable changeStore;
    /**
     * Receives true when the checkout page is shown and false when any other navigation page
     * opens.
     */
    private final Consumer<Boolean> focus;
    private final ProductImages images;
    private final JPanel body = Theme.panel(new BorderLayout());
    private final JPanel header = new JPanel(new BorderLayout(16, 0));
    private final LocalHome activity;
    /**
     * Kept across navigation so an in-progress sale survives trips home; only settingsSaved (with
     * an empty cart) and close discard it.
     */
    private PosScreen retail;
    private ProductsScreen products;
    private CategoriesWorkspace categories;
    private SalesWorkspace sales;
    private CustomersWorkspace customers;
    private PendingOrdersScreen pendingOrders;
    private StoreSettingsScreen storeSettings;
    private ReceiptSettingsScreen receiptSettings;
    private RegisterWorkspace registers;
    private CctvWorkspace cctv;
    private final LocalCctvRuntime cctvRuntime;
    /**
     * True only for the constructor that builds the runtime itself; close then also shuts the
     * runtime down, not just releases it.
     */
    private final boolean ownsCctvRuntime;
    private final Consumer<StoreProfile> storeChanged;
    private final JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    /**
     * Bumped by display and close; background callbacks compare it with the value captured at
     * request time and ignore stale results.
     */
    private int generation;
    /**
     * Set once by close and checked by asynchronous callbacks so they never touch a torn-down
     * workspace.
     */
    private boolean closed;

    OfflineWorkspace(
            OfflineSession session,
            LocalStore preferences,
            LabelPrinting printing,
            DriverInstaller installer,
            Runnable changeStore,
            Consumer<Boolean> focus,
            Consumer<StoreProfile> storeChanged) {
        // Builds a camera runtime from the preferences' camera directory and marks it as owned by
        // this workspace.
        this(session, preferences, printing, installer, changeStore, focus, storeChanged, CctvPlatforms.runtime(preferences.cctvDirectory()), true);
    }

    OfflineWorkspace(
            OfflineSession session,
            LocalStore preferences,
            LabelPrinting printing,
            DriverInstaller installer,
            Runnable changeStore,
            Consumer<Boolean> focus,
            Consumer<StoreProfile> storeChanged,
            LocalCctvRuntime cctvRuntime) {
        // Uses a caller-supplied runtime; close releases it but leaves closing it to the caller.
        this(session, preferences, printing, installer, changeStore, focus, storeChanged, cctvRuntime, false);
    }

    private OfflineWorkspace(
            OfflineSession session,
            LocalStore preferences,
            LabelPrinting printing,
            DriverInstaller installer,
            Runnable changeStore,
            Consumer<Boolean> focus,
            Consumer<StoreProfile> storeChanged,
            LocalCctvRuntime cctvRuntime,
            boolean ownsCctvRuntime) {
        super(new BorderLayout());
        setBackground(Theme.BG);
        this.session = session;
        this.preferences = preferences;
        this.printing = printing;
        this.installer = installer;
        this.changeStore = changeStore;
        this.focus = focus;
        this.storeChanged = storeChanged;
        this.cctvRuntime = cctvRuntime;
        this.ownsCctvRuntime = ownsCctvRuntime;
        // Fields are assigned before navigation, warmCctv and home run, because all three read
        // session, preferences and the callbacks.
        this.images = new ProductImages(session.images());
        this.activity = session.services.home();
        header.setBackground(Theme.color(ColorToken.CARD));
        header.setBorder(Theme.pad(15, 24));
        header.add(Theme.brand(false));
        // getName() is still null here, so the store button starts hidden until home displays the
        // page named offlineHome.
        navigation();
        header.add(actions, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(body);
        // Starts loading saved camera settings before the first page is shown.
        warmCctv();
        home();
    }

    /**
     * Gate for switching stores; stricter than canNavigate only in asking checkout canSwitchStore
     * instead of canLeave.
     */
    boolean canLeave() {
        return idle() && (retail == null || retail.canSwitchStore());
    }

    private boolean canNavigate() {
        return idle() && (retail == null || retail.canLeave());
    }

    /**
     * True when no print job is busy and every held screen agrees to be left; a null screen counts
     * as agreeing. The camera and pending-order pages are not consulted.
     */
    private boolean idle() {
        return !printing.busy()
                && (products == null || products.canLeave())
                && (sales == null || sales.canLeave())
                && (customers == null || customers.canLeave())
                && (storeSettings == null || storeSettings.canLeave())
                && (receiptSettings == null || receiptSettings.canLeave())
                && (registers == null || registers.canLeave())
                && (categories == null || categories.canLeave());
    }

    /**
     * Rebuilds the action buttons from scratch so that, after settingsSaved, the store button
     * carries the new store name.
     */
    private void navigation() {
        actions.removeAll();
        actions.add(new AppearanceSwitchButton());
        StoreNavigationButton storeButton = new StoreNavigationButton(session.store.name(), "Offline", () -> {
            // The store switch only runs when no open screen or print job objects.
            if (canLeave()) {
                changeStore.run();
            }
        });
        storeButton.setVisible("offlineHome".equals(getName()));
        actions.add(storeButton);
        actions.add(WorkspaceUi.action("Home", "offlineHome", false, this::home));
        actions.revalidate();
        actions.repaint();
    }

    /**
     * Leaving a camera page closes it; redisplaying the camera page itself keeps it open.
     */
    private void display(JPanel page, String name) {
        if (page != cctv) {
            closeCctv();
        }
        // Invalidates background results requested for the previous page.
        generation++;
        // Checkout takes the whole window, so the header is hidden only for the retail screen.
        header.setVisible(page != retail);
        for (Component action : actions.getComponents()) {
            // The store button is shown only on the home page; other pages keep just the
            // appearance and Home buttons.
            if (action instanceof StoreNavigationButton) {
                action.setVisible("offlineHome".equals(name));
            }
        }
        // The body always holds exactly one page, which is why other methods read getComponent(0)
        // as the page being left.
        body.removeAll();
        body.add(page);
        setName(name);
        revalidate();
        repaint();
    }

    /**
     * Builds a centred message page. A null detail becomes "Please try again.", busy drives the
     * spinner beside the detail, and a Retry button is added only when retry is non-null; loading
     * pages pass busy true and no retry, error pages the reverse.
     */
    private static JPanel statePanel(String title, String detail, boolean busy, Runnable retry) {
        JPanel centered = Theme.panel(new GridBagLayout());
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(title, 24, Theme.INK, true));
        Theme.gap(words, 12);
        var description = Theme.label(detail == null ? "Please try again." : detail, 13, Theme.MUTED, false);
        Theme.add(words, LoadingIndicator.beside(description));
        LoadingIndicator.setBusy(description, busy);
        if (retry != null) {
            Theme.gap(words, 16);
            Theme.add(words, WorkspaceUi.action("Retry", "offlineRetry", true, retry));
        }
        centered.add(words);
        return centered;
    }

    /**
     * Target of the header Home button and most screens' back actions; it always builds a fresh
     * HomeScreen so draft counts and the overview are current.
     */
    private void home() {
        if (!canNavigate()) {
            return;
        }
        focus.accept(false);
        // Products and every management screen are closed here, but checkout is kept so its cart
        // is not lost.
        if (products != null) {
            products.close();
            products = null;
        }
        closeManagement();
        // A current sale is reported when checkout holds a cart or the saved drafts have a current
        // draft; paused is the number of paused drafts.
        boolean current = retail != null && retail.hasCart();
        int paused = 0;
        String warning = "";
        try {
            SaleDrafts.State drafts = session.drafts().state();
            current |= drafts.current() != null;
            paused = drafts.paused().size();
        } catch (Exception error) {
            warning = error.getMessage();
        }
        HomeScreen home = new HomeScreen(session.store, session.access, session.operator,
                current, paused, this::retail, () -> sales(null),
                () -> products(false), this::registers, this::printers,
                () -> {
                    if (canLeave()) {
                        changeStore.run();
                    }
                },
                this::home, warning);
        // Only certificates whose id starts with "trial-" get the countdown banner.
        if (session.certificateId.startsWith("trial-")) {
            home.licenceStatus(trialStatus(session.clock.instant(), session.licenceValidUntil));
        }
        home.categories(this::categories);
        home.securityCameras(this::securityCameras);
        home.mediaLibrary(() -> products(true));
        home.customers(this::customers);
        home.orders(activity, this::pending, this::sales, error -> false);
        // A null handler is passed for each settings page the operator's access does not allow.
        home.settings(session.access.storeSettings() ? this::storeSettings : null,
                session.access.receiptSettings() ? this::receiptSettings : null);
        display(home, "offlineHome");
        // Captured after display, which has already incremented generation for this page.
        int request = generation;
        WorkspaceUi.background(activity::overview,
                result -> {
                    if (!closed && request == generation) {
                        home.loaded(new HomeOperations.Context(session.store, session.access), result, "");
                    }
                },
                error -> {
                    if (!closed && request == generation) {
                        home.failed(error.getMessage());
                    }
                });
    }

    /**
     * Reports remaining trial time rounded up to whole days. At or after validUntil the trial has
     * ended. For 90000 seconds left: (90000 + 86399) / 86400 = 2, giving "2 days left"; exactly
     * 86400 seconds gives 1 day; under a second rounds to 0 and Math.max lifts it to 1.
     */
    static String trialStatus(java.time.Instant now, java.time.Instant validUntil) {
        if (!now.isBefore(validUntil)) {
            return "Standalone trial ended  ·  Return to saved Stores to continue";
        }
        long seconds = java.time.Duration.between(now, validUntil).getSeconds();
        long days = Math.max(1, (seconds + 24 * 60 * 60 - 1) / (24 * 60 * 60));
        return "Standalone trial  ·  " + days + " day" + (days == 1 ? "" : "s") + " left  ·  Ends "
                + com.alnomex.desktop.shared.format.DisplayDates.dateTime(validUntil);
    }

    /**
     * Any earlier camera page is closed first; display keeps the new one open because it is the
     * current cctv page.
     */
    private void securityCameras() {
        if (canNavigate()) {
            focus.accept(false);
            closeCctv();
            cctv = new CctvWorkspace(new CctvScope(session.store.id(), session.store.name()),
                    this::home, preferences.cctvDirectory(), cctvRuntime, session.access.management());
            display(cctv, "offlineSecurityCameras");
        }
    }

    /**
     * Loads saved camera configuration asynchronously. The repository is closed when loading
     * completes, whether it succeeded or not, and the runtime is configured only if the workspace
     * is still open, loading succeeded and a saved configuration is present.
     */
    private void warmCctv() {
        CctvScope scope = new CctvScope(session.store.id(), session.store.name());
        FileCameraConfigurationRepository repository =
                new FileCameraConfigurationRepository(preferences.cctvDirectory());
        repository.load(scope)
                .whenComplete((saved, failure) -> {
                    repository.close();
                    if (!closed && failure == null && saved != null && !saved.isEmpty()) {
                        cctvRuntime.configure(scope, 1L, saved.orElseThrow());
                    }
                });
    }

    /**
     * Closing and nulling together keep display and close from closing the same camera page twice.
     */
    private void closeCctv() {
        if (cctv != null) {
            cctv.close();
            cctv = null;
        }
    }

    /**
     * library true opens the media library view under the page name offlineMedia; otherwise the
     * product list. A previous products screen is closed before its replacement is built.
     */
    private void products(boolean library) {
        if (!canNavigate()) {
            return;
        }
        focus.accept(false);
        if (products != null) {
            products.close();
        }
        products = new ProductsScreen(session.products(), session.store, session.access,
                images, this::showLabel, this::home, error -> {
        }, library);
        // Category edits made from products are forwarded to an open checkout so its category list
        // stays in step.
        products.categories(session.categories(), () -> {
            if (retail != null) {
                retail.categoriesChanged();
            }
        });
        display(products, library ? "offlineMedia" : "offlineProducts");
    }

    /**
     * Requires category access. When product access is also granted, choosing a category opens a
     * products screen filtered to that category id, whose back action returns to categories rather
     * than home.
     */
    private void categories() {
        if (!canNavigate() || !session.access.categories()) {
            return;
        }
        focus.accept(false);
        if (categories != null) {
            categories.close();
        }
        categories = new CategoriesWorkspace(session.categories(), images, this::home,
                session.access.products() ? category -> {
                    products = new ProductsScreen(session.products(), session.store, session.access,
                            images, this::showLabel, () -> {
                        // Going back is refused while the products screen has work it will not
                        // abandon; otherwise it is closed before categories are redisplayed and
                        // told they were returned to.
                        if (products != null && !products.canLeave()) {
                            return;
                        }
                        if (products != null) {
                            products.close();
                            products = null;
                        }
                        display(categories, "offlineCategories");
                        categories.returned();
                    }, error -> {
                    }, false, category.id());
                    products.categories(session.categories(), () -> {
                        if (retail != null) {
                            retail.categoriesChanged();
                        }
                    });
                    display(products, "offlineProducts");
                } : null,
                () -> {
                    if (retail != null) {
                        retail.categoriesChanged();
                    }
                }, error -> {
        });
        display(categories, "offlineCategories");
    }

    /**
     * Requires retail access. An existing checkout is refreshed with Theme.ensureCurrent and shown
     * again; otherwise a loading page appears while operations, context and drafts load in the
     * background.
     */
    private void retail() {
        if (!canNavigate() || !session.access.retail()) {
            return;
        }
        if (retail != null) {
            Theme.ensureCurrent(retail);
            display(retail, "offlineRetail");
            focus.accept(true);
            return;
        }
        JPanel loading = Theme.panel(new BorderLayout());
        loading.add(statePanel("Opening checkout", "Loading your saved store and current sale.", true, null));
        display(loading, "offlineOpeningRetail");
        int request = generation;
        WorkspaceUi.background(() -> {
            LocalRetail operations = session.retail();
            // Array order is fixed: operations, context, drafts; the success callback casts by
            // these indexes.
            return new Object[] { operations, operations.context(), session.drafts() };
        }, loaded -> {
            if (closed || request != generation) {
                return;
            }
            // One receipt output is shared by the checkout screen and its tools so both print
            // through the same path.
            LocalRetailReceipts receiptOutput = session.receipts(preferences, printing);
            retail = new PosScreen((RetailOperations) loaded[0],
                    (RetailContext) loaded[1], session.operator,
                    (SaleDrafts) loaded[2], session.images(),
                    receiptOutput, this::printers, this::home, error -> false,
                    preferences.posTypePreference(session.store.id()));
            retail.registerHistory(this::registers);
            retail.tools(new LocalPosTools(session, preferences, printing, installer,
                    (RetailOperations) loaded[0], receiptOutput, retail::showToolPrinterSetup));
            display(retail, "offlineRetail");
            focus.accept(true);
        }, error -> {
            if (!closed && request == generation) {
                // The error page's Retry button reruns retail, which shows the loading page again.
                display(statePanel("Checkout needs attention", error.getMessage(),
                        false, this::retail), "offlineRetailError");
            }
        });
    }

    /**
     * Opens the label designer over the current page; going back redisplays that page under the
     * name offlineProducts and tells the products screen it was returned to.
     */
    private void showLabel(ProductCard product, ProductImages.Thumbnail source) {
        // Captured before display replaces the body.
        JPanel previous = (JPanel) body.getComponent(0);
        LabelScreen screen = new LabelScreen(product, session.store, printing, preferences, () -> {
            display(previous, "offlineProducts");
            if (products != null) {
                products.returnedFromLabel();
            }
        }, busy -> {
        }, ignored -> printers());
        images.load(source.url(), screen.thumbnail);
        display(screen, "offlineLabel");
    }

    /**
     * A new pending-orders screen is built each time; it is not closed when replaced.
     */
    private void pending() {
        if (!canNavigate()) {
            return;
        }
        focus.accept(false);
        pendingOrders = new PendingOrdersScreen(activity,
                new HomeOperations.Context(session.store, session.access),
                this::sales, error -> false);
        pendingOrders.backToHome(this::home);
        display(pendingOrders, "offlinePending");
    }

    /**
     * Shared builder for sales screens, also handed to the customers workspace so it opens sales
     * the same way; id and origin are passed straight through.
     */
    private SalesWorkspace salesWorkspace(String id, Runnable origin) {
        StoreServices.Sales services = session.services.sales();
        return new SalesWorkspace(services.operations(),
                new SavedOrderPrinting(services.printing(), preferences, printing, this::printers, error -> false),
                session.images(), error -> false, id, origin);
    }

    /**
     * Requires sales-history access. A null id opens the full history with a back-to-home action;
     * a non-null id opens that sale with an origin action that returns to the page it was opened
     * from.
     */
    private void sales(String id) {
        if (!canNavigate() || !session.access.salesHistory()) {
            return;
        }
        focus.accept(false);
        // Previous page and its name are read before display replaces them.
        JPanel previous = (JPanel) body.getComponent(0);
        String previousName = getName();
        if (sales != null) {
            sales.close();
        }
        sales = salesWorkspace(id, id == null ? null : () -> {
            if (sales != null) {
                sales.close();
                sales = null;
            }
            // Returning to home calls home() instead of redisplaying the old HomeScreen, so a
            // fresh home with current counts is built.
            if (previous instanceof HomeScreen) {
                home();
            } else {
                display(previous, previousName);
            }
        });
        if (id == null) {
            sales.backToHome(this::home);
        }
        display(sales, "offlineSales");
    }

    /**
     * Requires customer access. The directory loads in the background; the old customers screen is
     * closed only once new operations arrive and the request is still current.
     */
    private void customers() {
        if (!canNavigate() || !session.access.customerWorkspace()) {
            return;
        }
        focus.accept(false);
        display(statePanel("Opening customers", "Loading your saved customer directory.", true, null),
                "offlineOpeningCustomers");
        int request = generation;
        WorkspaceUi.background(session::customers, operations -> {
            if (closed || request != generation) {
                return;
            }
            if (customers != null) {
                customers.close();
            }
            customers = new CustomersWorkspace(operations, this::salesWorkspace,
                    error -> false, this::home);
            display(customers, "offlineCustomers");
        }, error -> {
            if (!closed && request == generation) {
                display(statePanel("Customers need attention", error.getMessage(),
                        false, this::customers), "offlineCustomersError");
            }
        });
    }

    /**
     * Requires store-settings access; saving goes through settingsSaved.
     */
    private void storeSettings() {
        if (!canNavigate() || !session.access.storeSettings()) {
            return;
        }
        focus.accept(false);
        storeSettings = new StoreSettingsScreen(session.services.storeSettings(), session.images(),
                this::settingsSaved, error -> false);
        storeSettings.backToHome(this::home);
        display(storeSettings, "offlineStoreSettings");
    }

    private void receiptSettings() {
        if (!canNavigate() || !session.access.receiptSettings()) {
            return;
        }
        focus.accept(false);
        receiptSettings = new ReceiptSettingsScreen(session.services.receiptSettings(),
                this::settingsSaved, error -> false);
        receiptSettings.backToHome(this::home);
        // The test-print action prints the previewed receipt on the chosen paper through the
        // shared printing service.
        receiptSettings.testPrinter((preview, paper) -> ReceiptSettingsPrinting.print(
                printing, preferences, preview, paper));
        display(receiptSettings, "offlineReceiptSettings");
    }

    /**
     * Opens receipt settings from a printer page and returns to that page instead of home. The
     * same access and navigation checks as receiptSettings are made first, so receiptSettings() is
     * sure to create the editor read on the next lines.
     */
    private void printerReceiptSettings(JPanel previous, ReceiptSettingsScreen.TestPrinter tester,
            String paper) {
        if (!session.access.receiptSettings() || printing.busy() || !canNavigate()) {
            return;
        }
        // Read before receiptSettings() displays the editor and renames this panel.
        String returnName = getName();
        receiptSettings();
        ReceiptSettingsScreen editor = receiptSettings;
        editor.testPrinter(tester);
        editor.previewPaper(paper);
        // Replaces the default back-to-home action: the editor is closed and the printer page
        // restored only if the editor agrees to be left.
        editor.backToHome(() -> {
            if (!editor.canLeave()) {
                return;
            }
            editor.close();
            receiptSettings = null;
            display(previous, returnName);
        });
    }

    /**
     * Applies saved store settings: updates the session's store, refreshes services, rebuilds the
     * header so the store button shows the new name, and notifies the owner.
     */
    private void settingsSaved(StoreSettingsOperations.Snapshot saved) {
        session.store = saved.store();
        session.services.refreshStore();
        navigation();
        storeChanged.accept(saved.store());
        if (retail != null) {
            retail.receiptSettingsChanged();
        }
        // A checkout with no cart is discarded so the next visit builds one with the new settings;
        // one with a cart is kept and only told receipt settings changed.
        if (retail != null && !retail.hasCart()) {
            retail.close();
            retail = null;
        }
    }

    /**
     * A previous register screen is closed before its replacement is built; register changes are
     * forwarded to an open checkout.
     */
    private void registers() {
        if (!canNavigate()) {
            return;
        }
        focus.accept(false);
        if (registers != null) {
            registers.close();
        }
        registers = new RegisterWorkspace(session.services.registers(), error -> false,
                RegisterSlipPrinting.offline(session, preferences, printing));
        registers.onChanged(() -> {
            if (retail != null) {
                retail.registerContextChanged();
            }
        });
        registers.backToHome(this::home);
        display(registers, "offlineRegisters");
    }

    /**
     * Skipped while a print job is busy. The current page and name are remembered so the printers
     * screen can return to them.
     */
    private void printers() {
        if (printing.busy()) {
            return;
        }
        JPanel previous = (JPanel) body.getComponent(0);
        String previousName = getName();
        // A one-element array lets the detail callback refer to the printers screen while it is
        // still being constructed.
        PrintersScreen[] screen = new PrintersScreen[1];
        screen[0] = new PrintersScreen(preferences, printing,
                session.store.name(), false, () -> null,
                () -> UiText.literal("Offline · Print from this computer"),
                (purpose, printer) -> printerDetails(screen[0], purpose, printer),
                name -> {
                }, () -> {
            // After the printer screen closes, every open screen that prints is told to reload its
            // printer choice. A checkout discarded meanwhile is reopened rather than redisplayed.
            if (previous instanceof PosScreen && previous != retail) {
                retail();
            } else {
                display(previous, previousName);
            }
            // A label page returned to reloads its printer list as well.
            if (previous instanceof LabelScreen label) {
                label.refreshPrinters(true);
            }
            if (sales != null) {
                sales.printersChanged();
            }
            if (customers != null) {
                customers.printersChanged();
            }
            if (retail != null) {
                retail.printersChanged();
            }
        }, true);
        if (session.access.receiptSettings()) {
            // The paper preview is the preferred receipt printer's configured width plus " mm",
            // for example width 80 becomes "80 mm".
            screen[0].receiptSettings(() -> printerReceiptSettings(screen[0],
                    (preview, paper) -> ReceiptSettingsPrinting.print(printing, preferences, preview, paper),
                    preferences.printerSettings(PrinterPurpose.RECEIPTS,
                            preferences.preferredPrinter(PrinterPurpose.RECEIPTS), 203)
                            .widthMm() + " mm"));
        }
        display(screen[0], "offlinePrinters");
    }

    /**
     * Opens setup for one printer with a test label renderer built from the chosen width, height
     * and dpi. On return the printers screen is shown again and refreshed when nothing was saved
     * (saved is null), or given the saved settings otherwise.
     */
    private void printerDetails(PrintersScreen previous, PrinterPurpose purpose, String printer) {
        var setup = PrinterSetupScreens.create(printing, preferences, installer, settings -> LabelRenderer.render(
                "Printer setup test", "AlnoMex.com", new LabelItem("Standard product",
                        "000012345678", "", ""), new LabelRenderer.Options(
                        settings.widthMm(), settings.heightMm(), true, false, false, true,
                        false), settings.dpi()), saved -> {
                            display(previous, "offlinePrinters");
                            if (saved == null) {
                                previous.refresh();
                            } else {
                                previous.saved(saved);
                            }
                        }, busy -> {
                        }, purpose, printer);
        // Receipt settings opened from setup return to the setup page and use its test printer and
        // paper.
        if (session.access.receiptSettings()) {
            setup.receiptSettings(() -> printerReceiptSettings(setup,
                    setup.receiptTestPrinter(), setup.receiptPaper()));
        }
        display(setup, "offlinePrinterSetup");
    }

    /**
     * Closes and clears every management screen; products, checkout and cameras are handled by
     * their callers, and pending orders are only dropped.
     */
    private void closeManagement() {
        if (categories != null) {
            categories.close();
            categories = null;
        }
        if (sales != null) {
            sales.close();
            sales = null;
        }
        if (customers != null) {
            customers.close();
            customers = null;
        }
        if (storeSettings != null) {
            storeSettings.close();
            storeSettings = null;
        }
        if (receiptSettings != null) {
            receiptSettings.close();
            receiptSettings = null;
        }
        if (registers != null) {
            registers.close();
            registers = null;
        }
        pendingOrders = null;
    }

    @Override
    public void close() {
        // The flag and generation bump come first so any background result still in flight is
        // ignored after teardown starts.
        closed = true;
        generation++;
        closeCctv();
        if (retail != null) {
            retail.close();
        }
        if (products != null) {
            products.close();
        }
        closeManagement();
        images.close();
        // The runtime is always released; only an owned runtime is then closed, on a separate
        // named thread once the release completes.
        cctvRuntime.release().whenComplete((ignored, error) -> {
            if (ownsCctvRuntime) {
                new Thread(cctvRuntime::close, "close-offline-cctv-runtime").start();
            }
        });
        removeAll();
    }
}
