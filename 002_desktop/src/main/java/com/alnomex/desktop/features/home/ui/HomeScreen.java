/*
 * Builds the home workspace panel: a navigation sidebar, a sales overview with masked figure
 * tiles, and a recent-sales and pending-orders activity area. The constructor and each setter
 * store their inputs and call rebuild, which recreates the sidebar buttons and the top column from
 * the current fields. While it builds, rebuild refills the figures and navigation lists that
 * updateFigures and the compact Menu popup read later. loaded and failed update the shared
 * overview, failure and loading state before rebuilding, and orders creates the two activity
 * panels that layoutActivity arranges. A resize listener switches between short, compact and full
 * layouts, and every rebuild masks the figures again.
 */
package com.alnomex.desktop.features.home.ui;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/** Landing workspace: navigation sidebar, masked sales overview and store activity.
 * <p>
 * Management roles see every sales period, other roles see today only, and a blank
 * role sees no sales period. */
public final class HomeScreen extends JPanel {
    /**
     * Text shown in every figure label whenever revealed is false, so amounts stay hidden until
     * the user asks for them.
     */
    private static final String MASK = "*****";

    /**
     * Colours are looked up once, when the class is initialised, and shared by all instances.
     */
    private static final Color CANVAS = Theme.color(ColorToken.HOME_CANVAS);
    private static final Color SECONDARY = Theme.color(ColorToken.HOME_TEXT_SECONDARY);
    private static final Color EDGE = Theme.color(ColorToken.HOME_EDGE);
    private static final Color NAVY = Theme.color(ColorToken.HOME_NAVIGATION);
    private static final Color NAV_TEXT = Theme.color(ColorToken.HOME_NAVIGATION_TEXT);
    private static final Color NAV_MUTED = Theme.color(ColorToken.HOME_NAVIGATION_MUTED);

    /**
     * Not final because context() and loaded() replace them; rebuild reads both each time it runs.
     */
    private StoreProfile store;
    private AccessPolicy access;
    private final String cashier;
    private final String warning;
    private final boolean hasCart;
    /**
     * Number of sales paused on this computer; the sidebar note appears only when it is above
     * zero.
     */
    private final int paused;
    /**
     * Actions passed to the constructor; any that arrives null gives a disabled sidebar button,
     * because nav turns a null action into a disabled entry.
     */
    private final Runnable sell;
    private final Runnable salesHistory;
    private final Runnable products;
    private final Runnable history;
    private final Runnable printers;
    private final Runnable switchStore;
    private final Runnable refresh;
    /**
     * Optional actions supplied after construction through setters; while one is null its sidebar
     * entry is left out entirely rather than disabled.
     */
    private Runnable mediaLibrary;
    private Runnable securityCameras;
    private Runnable storeSettings;
    private Runnable receiptSettings;
    private Runnable pendingOrders;
    private Runnable customers;
    private Runnable categories;
    /**
     * Starts empty so the Dining POS group stays hidden until dining() supplies at least one
     * action.
     */
    private Map<MerchantDiningAccess.Destination, Runnable> diningActions = Map.of();
    /**
     * Whether the dining submenu is open; it survives rebuilds because only the group button
     * changes it.
     */
    private boolean diningExpanded;

    /**
     * Both lists are cleared at the start of rebuild and refilled as metric() and nav() create
     * components, so they only ever hold the components currently on screen.
     */
    private final List<JLabel> figures = new ArrayList<>();
    private final List<JButton> navigation = new ArrayList<>();
    /**
     * The sidebar panel itself is kept; rebuild swaps its contents. main holds the rebuilt top
     * column at NORTH and activity in its centre.
     */
    private final JPanel sidebar = new Theme.Rounded(NAVY, null, 24);
    private final JPanel main = Theme.panel(new BorderLayout(0, 16));
    private final JPanel activity = Theme.panel(new BorderLayout());
    private final JPanel navigationBody = new WorkspaceUi.WidthPanel();
    private final JScrollPane navigationScroll = Theme.scroll(navigationBody);
    /**
     * Both stay null until orders() is called, and are always set together; until then
     * layoutActivity shows placeholder text.
     */
    private HomeActivity recent;
    private HomeActivity pending;
    private SalesOverview overview;
    /**
     * Blank hides the licence banner.
     */
    private String licenceStatus = "";
    private boolean revealed;
    /**
     * True until loaded() or failed() runs; while set, the status line says the summary is
     * updating and Show figures is disabled.
     */
    private boolean loading = true;
    /**
     * compact follows a width below 1120 and shortWindow a height below 540; both are changed only
     * by the resize listener.
     */
    private boolean compact;
    private boolean shortWindow;
    /**
     * Blank means no error row; otherwise the message is shown with a Retry action.
     */
    private String failure = "";
    /**
     * Recreated by each rebuild and null before the first one, which is why updateFigures checks
     * it.
     */
    private JButton visibility;
    /**
     * Created once and kept across rebuilds; it is visible only in compact mode, where it stands
     * in for the hidden sidebar.
     */
    private final JButton menu = WorkspaceUi.action("Menu ▾", "homeNavigation", false, this::menu);

    /**
     * Stores every input, places the scrollable sidebar and the main area, builds the screen once,
     * and then listens for size changes that cross a threshold.
     */
    public HomeScreen(StoreProfile store, AccessPolicy access, String cashier, boolean hasCart,
                      int paused, Runnable sell, Runnable salesHistory, Runnable products, Runnable history,
                      Runnable printers, Runnable switchStore, Runnable refresh, String warning) {
        super(new BorderLayout(20, 0));
        setBackground(CANVAS);
        setBorder(Theme.pad(20, 24));
        this.store = store;
        this.access = access;
        this.cashier = cashier;
        this.hasCart = hasCart;
        this.paused = paused;
        this.sell = sell;
        this.salesHistory = salesHistory;
        this.products = products;
        this.history = history;
        this.printers = printers;
        this.switchStore = switchStore;
        this.refresh = refresh;
        this.warning = warning;
        sidebar.setLayout(new BorderLayout());
        sidebar.setBorder(Theme.pad(14, 8));
        // The sidebar sits inside a width-tracking panel inside a scroll pane, so a long
        // navigation list scrolls vertically instead of being clipped.
        navigationBody.add(sidebar, BorderLayout.CENTER);
        // The FlatLaf style string gives the scrollbar track and thumb the home canvas colours.
        navigationScroll.getVerticalScrollBar().putClientProperty("FlatLaf.style",
                "track: " + Theme.style(ColorToken.HOME_CANVAS)
                        + "; thumb: " + Theme.style(ColorToken.HOME_SCROLL_THUMB)
                        + "; hoverThumbColor: " + Theme.style(ColorToken.HOME_SCROLL_THUMB_HOVER)
                        + "; pressedThumbColor: " + Theme.style(ColorToken.HOME_SCROLL_THUMB_PRESSED));
        // The preferred width fixes the WEST column at 190 pixels; the 400 height only matters
        // until the layout stretches it.
        navigationScroll.setPreferredSize(new Dimension(190, 400));
        add(navigationScroll, BorderLayout.WEST);
        add(main);
        // This first build runs with loading still true and no overview, so the tiles show the
        // mask and the status reads as updating.
        rebuild();
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // Acts only when a change crosses the 540 threshold: for example, shrinking from
                // 600 to 500 pixels high sets shortWindow, rebuilds with 60-pixel tiles and
                // tighter gaps, and shrinks both activity panels.
                boolean nextShort = getHeight() < 540;
                if (nextShort != shortWindow) {
                    shortWindow = nextShort;
                    rebuild();
                    // orders() may not have run yet; pending is set in the same call as recent, so
                    // checking one covers both.
                    if (recent != null) {
                        recent.compactHeight(shortWindow);
                        pending.compactHeight(shortWindow);
                    }
                }
                // Crossing 1120 pixels wide only swaps the sidebar for the Menu button and
                // rearranges the activity area; the top column does not depend on width, so no
                // rebuild is needed.
                boolean next = getWidth() < 1120;
                if (next != compact) {
                    compact = next;
                    navigationScroll.setVisible(!compact);
                    menu.setVisible(compact);
                    layoutActivity();
                    revalidate();
                }
            }
        });
    }

    /**
     * Each setter stores its action and rebuilds so the sidebar shows the new entry at once; the
     * rebuild also masks the figures.
     */
    public void mediaLibrary(Runnable open) {
        mediaLibrary = open;
        rebuild();
    }

    public void securityCameras(Runnable open) {
        securityCameras = open;
        rebuild();
    }

    public void categories(Runnable open) {
        categories = open;
        rebuild();
    }

    public void customers(Runnable open) {
        customers = open;
        rebuild();
    }

    /**
     * The map is copied, so later changes to the caller's map have no effect; Map.copyOf throws
     * NullPointerException on a null map, key or value.
     */
    public void dining(Map<MerchantDiningAccess.Destination, Runnable> actions) {
        diningActions = Map.copyOf(actions);
        rebuild();
    }
    public void settings(Runnable profile, Runnable receipt) {
        storeSettings = profile;
        receiptSettings = receipt;
        rebuild();
    }

    /**
     * A null value becomes blank, and trimming means a whitespace-only status also hides the
     * banner.
     */
    public void licenceStatus(String value) {
        licenceStatus = value == null ? "" : value.trim();
        rebuild();
    }
    /**
     * Builds both activity panels with the shared service and expired handler. The order opener,
     * and for the recent panel the sales history link, are passed only when the current access
     * allows sales history, and null otherwise. Access is read only here, so context() and
     * loaded() do not recreate these panels.
     */
    public void orders(HomeOperations service, Runnable pendingPage, Consumer<String> openOrder,
                       Function<Exception, Boolean> expired) {
        pendingOrders = pendingPage;
        Consumer<String> permitted = access.salesHistory() ? openOrder : null;
        recent = new HomeActivity(service, false, false, permitted,
                access.salesHistory() ? salesHistory : null, expired);
        pending = new HomeActivity(service, true, false, permitted, pendingPage, expired);
        layoutActivity();
    }

    /** Replaces the store and access shown by the screen and rebuilds it. */
    public void context(HomeOperations.Context context) {
        store = context.store();
        access = context.access();
        rebuild();
    }

    /** Applies the context, sales summary and error of a completed load. */
    public void loaded(HomeOperations.Context context, SalesOverview summary, String error) {
        // error must not be null here, since isBlank is called on it.
        store = context.store();
        access = context.access();
        overview = summary;
        failure = error;
        // With no error but a summary that holds no values, a fallback message is shown so the
        // user sees why every figure is unavailable.
        if (error.isBlank() && summary != null && !summary.hasValues()) {
            failure = "Sales figures aren't available in this summary. You can still open your workspaces.";
        }
        loading = false;
        // Fresh data always arrives masked, even if the previous figures were revealed.
        revealed = false;
        rebuild();
    }

    public void failed(String error) {
        // Clearing the overview makes every revealed figure read Unavailable and keeps Show
        // figures disabled after the rebuild.
        overview = null;
        failure = error;
        loading = false;
        revealed = false;
        rebuild();
    }

    /** Masks the sales figures again. */
    public void conceal() {
        // Only relabels the existing figures; it does not rebuild the screen.
        revealed = false;
        updateFigures();
    }

    @Override public void removeNotify() {
        // Masks the figures whenever the panel leaves the component hierarchy, so they are hidden
        // again if it is shown later.
        conceal();
        super.removeNotify();
    }

    /**
     * Recreates the whole visible screen from the current fields. It builds a new navigation
     * column and swaps it into the sidebar, then builds the top column: heading, optional licence
     * banner, sales heading, period tiles, optional error and warning. That column replaces the
     * previous one in main. Finally updateFigures fills the new labels, masked because revealed is
     * reset here.
     */
    private void rebuild() {
        // The old buttons and labels are about to be discarded; keeping them would make
        // updateFigures and menu() act on components no longer shown.
        figures.clear();
        navigation.clear();
        revealed = false;
        JPanel nav = Theme.column();
        nav.setBorder(Theme.pad(4, 0));
        Theme.add(nav, Theme.label("YOUR WORKSPACE", 10, NAV_MUTED, true));
        Theme.gap(nav, 12);
        // The empty action keeps the Overview entry enabled, since nav disables any entry whose
        // action is null, while clicking it does nothing on this screen.
        JButton overviewButton = nav(nav, "Overview", "homeOverview", false, () -> { }, "grid");
        overviewButton.putClientProperty("FlatLaf.style",
                "arc: 14; background: " + Theme.style(ColorToken.HOME_OVERVIEW)
                        + "; foreground: " + Theme.style(ColorToken.NAVIGATION_TEXT)
                        + "; borderColor: " + Theme.style(ColorToken.HOME_OVERVIEW_BORDER)
                        + "; hoverBackground: " + Theme.style(ColorToken.HOME_OVERVIEW_HOVER)
                        + "; hoverForeground: " + Theme.style(ColorToken.NAVIGATION_TEXT)
                        + "; pressedBackground: " + Theme.style(ColorToken.HOME_OVERVIEW_PRESSED)
                        + "; focusedBackground: " + Theme.style(ColorToken.HOME_OVERVIEW)
                        + "; focusedBorderColor: " + Theme.style(ColorToken.HOME_OVERVIEW_FOCUS));
        overviewButton.setIcon(new Theme.Glyph("grid", 17, ColorToken.HOME_OVERVIEW_ICON));
        // The label changes when a cart exists, and without retail access the null action leaves
        // the entry disabled under a different component name.
        nav(nav, hasCart ? "Continue Retail" : "Retail POS",
                access.retail() ? "startSelling" : "retailUnavailable",
                true, access.retail() ? sell : null, "bag");
        // Dining permissions are evaluated in cloud usage mode; the group appears only when
        // actions were supplied and the menu permission holds.
        MerchantDiningAccess diningAccess = new MerchantDiningAccess(access, UsageMode.CLOUD);
        if (!diningActions.isEmpty() && diningAccess.menu()) {
            // Toggling rebuilds the whole screen, which also masks any revealed figures.
            JButton group = nav(nav, "Dining POS " + (diningExpanded ? "▴" : "▾"),
                    "homeDining", false, () -> { diningExpanded = !diningExpanded; rebuild(); }, "dining");
            // Marks the group so menu() turns it into a submenu instead of a plain item.
            group.putClientProperty("diningNavigationGroup", Boolean.TRUE);
            group.setIcon(new Theme.Glyph("dining", 17, Theme.color(ColorToken.DINING_ON_NAVIGATION)));
            if (diningExpanded) {
                JPanel children = new Theme.Rounded(ColorToken.HOME_NAVIGATION_SUBMENU, null, 14);
                children.setName("homeDiningChildren");
                children.setLayout(new BoxLayout(children, BoxLayout.Y_AXIS));
                children.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 2, 0, 0,
                                Theme.color(ColorToken.DINING_ON_NAVIGATION)),
                        Theme.pad(4, 0)));
                // Destinations appear in enum order, each only when it is both allowed and has an
                // action. Lower-casing with Locale.ROOT keeps component names such as
                // homeDining-sale the same under any default locale.
                for (MerchantDiningAccess.Destination destination : MerchantDiningAccess.Destination.values()) {
                    if (diningAccess.allows(destination) && diningActions.containsKey(destination)) {
                        nav(children, destination.title(),
                                "homeDining-" + destination.name().toLowerCase(Locale.ROOT), false,
                                diningActions.get(destination), diningIcon(destination), true);
                    }
                }
                Theme.add(nav, children);
                Theme.gap(nav, 8);
            }
        }
        // Sales History and Products always appear and are disabled without permission, whereas
        // Categories and Customers are left out unless both their action and their permission are
        // present.
        nav(nav, "Sales History", "startSalesHistory", false,
                access.salesHistory() ? salesHistory : null, "receipt");
        nav(nav, "Products & Labels", "homeProducts", false,
                access.products() ? products : null, "box");
        if (categories != null && access.categories()) {
            nav(nav, "Categories", "homeCategories", false, categories, "grid");
        }
        if (customers != null && access.customerWorkspace()) {
            nav(nav, "Customers", "homeCustomers", false, customers, "grid");
        }
        if (paused > 0) {
            Theme.add(nav, Theme.label(paused + " paused sales on this computer", 10, NAV_MUTED, false));
            Theme.gap(nav, 8);
        }
        Theme.gap(nav, 8);
        Theme.add(nav, Theme.label("TOOLS", 10, NAV_MUTED, true));
        Theme.gap(nav, 10);
        // Security cameras depends only on its action being set; no access check is applied here.
        if (securityCameras != null) {
            nav(nav, "Security cameras", "homeSecurityCameras", false, securityCameras, "eye");
        }
        if (mediaLibrary != null && access.mediaLibrary()) {
            nav(nav, "Media Library", "homeMediaLibrary", false, mediaLibrary, "grid");
        }
        if (access.history()) {
            nav(nav, "Register history", "homeHistory", false, history, "receipt");
        }
        nav(nav, "Printers", "managePrinters", false, printers, "printer");
        // The YOUR STORE heading appears only when at least one of the two settings actions is
        // set.
        if (storeSettings != null || receiptSettings != null) {
            Theme.gap(nav, 12);
            Theme.add(nav, Theme.label("YOUR STORE", 10, NAV_MUTED, true));
            Theme.gap(nav, 10);
            if (storeSettings != null) {
                nav(nav, "Store details", "homeStoreSettings", false, storeSettings, "bag");
            }
            if (receiptSettings != null) {
                nav(nav, "Receipt settings", "homeReceiptSettings", false, receiptSettings, "receipt");
            }
        }
        Theme.gap(nav, 12);
        nav(nav, "Change store", "switchStore", false, switchStore, "grid");
        // Removing the old column first keeps only the freshly built navigation in the sidebar.
        sidebar.removeAll();
        sidebar.add(nav, BorderLayout.NORTH);

        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JPanel identity = Theme.column();
        Theme.add(identity, Theme.label("Overview", 28, Theme.INK, true));
        Theme.gap(identity, 6);
        JLabel who = Theme.label(store.name() + "  ·  " + cashier, 12, SECONDARY, false);
        who.setName("homeIdentity");
        who.setToolTipText(store.name() + " · " + cashier);
        Theme.add(identity, who);
        heading.add(identity);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        menu.setVisible(compact);
        actions.add(menu);
        // Masks the figures before asking the caller to reload.
        JButton reload = WorkspaceUi.action("Refresh", "refreshAccess", false,
                () -> { conceal(); refresh.run(); });
        reload.setIcon(new Theme.Glyph("refresh", 16, SECONDARY));
        reload.setPreferredSize(new Dimension(114, 42));
        actions.add(reload);
        heading.add(actions, BorderLayout.EAST);
        block(top, heading, 58);
        Theme.gap(top, shortWindow ? 8 : 12);

        // The banner appears only while a non-blank licence status is set.
        if (!licenceStatus.isBlank()) {
            Theme.Rounded trial = new Theme.Rounded(
                    ColorToken.INFO_BACKGROUND, ColorToken.INFO_BORDER, 14);
            trial.setLayout(new BorderLayout(10, 0));
            trial.setBorder(Theme.pad(8, 12));
            JLabel trialText = Theme.label(licenceStatus, 11,
                    Theme.color(ColorToken.INFO), true);
            trialText.setName("homeTrialStatus");
            trial.add(new JLabel(new Theme.Glyph("spark", 16, Theme.BLUE)),
                    BorderLayout.WEST);
            trial.add(trialText);
            block(top, trial, 36);
            Theme.gap(top, shortWindow ? 8 : 10);
        }

        JPanel salesHeading = Theme.panel(new BorderLayout(12, 0));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label("Sales overview", 16, Theme.INK, true));
        Theme.gap(words, 5);
        // Loading takes precedence, then a successful load with an overview: for example loading
        // false, failure blank and an overview present gives "Updated " plus the formatted fetch
        // time; any other case reads Summary unavailable.
        String freshness = loading ? "Updating your summary…"
                : failure.isBlank() && overview != null
                ? "Updated " + DisplayDates.dateTime(overview.fetchedAt()) : "Summary unavailable";
        JLabel status = Theme.label(freshness + "  ·  " + Money.unit(store.currency()),
                11, SECONDARY, false);
        status.setName("salesStatus");
        LoadingIndicator.setBusy(status, loading);
        Theme.add(words, status);
        salesHeading.add(words);
        // Toggles only the reveal flag and relabels the figures; nothing is rebuilt.
        visibility = WorkspaceUi.action("Show figures", "toggleFigures", false,
                () -> { revealed = !revealed; updateFigures(); });
        visibility.setPreferredSize(new Dimension(150, 40));
        // Enabled only after a load that produced an overview with values, so a failed or empty
        // summary can never be revealed.
        visibility.setEnabled(!loading && overview != null && overview.hasValues());
        salesHeading.add(visibility, BorderLayout.EAST);
        // The row is never shorter than the text column's preferred height, so the status line is
        // not clipped.
        block(top, salesHeading, Math.max(shortWindow ? 36 : 42, words.getPreferredSize().height));
        Theme.gap(top, shortWindow ? 8 : 10);

        // The blank-role check is made first, so a blank role gets no tiles even when management()
        // is true.
        List<SalesOverview.Period> periods = access.role().isBlank() ? List.of()
                : access.management() ? List.of(SalesOverview.Period.values())
                : List.of(SalesOverview.Period.TODAY);
        // Four columns at 640 pixels wide or more, fewer below that; tiles are 60 pixels high in a
        // short window and 96 otherwise.
        ResponsiveTiles metrics = new ResponsiveTiles(4, 640,
                shortWindow ? 60 : 96, 10);
        periods.forEach(period -> metrics.add(metric(period)));
        // A single period gets a fixed 280-pixel tile at the left with an explanation beside it,
        // instead of a tile stretched across the full width.
        if (periods.size() == 1) {
            JPanel daily = Theme.panel(new BorderLayout(16, 0));
            metrics.setPreferredSize(new Dimension(280, shortWindow ? 60 : 96));
            daily.add(metrics, BorderLayout.WEST);
            JTextArea scope = WorkspaceUi.copy(
                    "Daily view\nOnly today's summary is available for your role.",
                    12, SECONDARY);
            scope.setBorder(Theme.pad(shortWindow ? 8 : 26, 0));
            daily.add(scope);
            block(top, daily, shortWindow ? 60 : 96);
        } else if (!periods.isEmpty()) {
            Theme.add(top, metrics);
        } else {
            block(top, WorkspaceUi.copy("Your store role could not be verified. Refresh to check your access.", 13, SECONDARY), 40);
        }
        if (!failure.isBlank()) {
            Theme.gap(top, 8);
            JPanel error = Theme.panel(new BorderLayout(12, 0));
            JTextArea text = WorkspaceUi.copy(failure, 12, Theme.color(ColorToken.WARNING));
            text.setName("salesError");
            error.add(text);
            error.add(WorkspaceUi.action("Retry", "retryOverview", false,
                    () -> { conceal(); refresh.run(); }), BorderLayout.EAST);
            block(top, error, 42);
        }
        if (!warning.isBlank()) {
            Theme.gap(top, 8);
            block(top, WorkspaceUi.copy(warning, 12, Theme.color(ColorToken.WARNING)), 30);
        }
        // Adding a new component at NORTH would not remove the old one from main, so the previous
        // top column is looked up through the layout and removed first.
        Component previous = ((BorderLayout) main.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        if (previous != null) main.remove(previous);
        main.add(top, BorderLayout.NORTH);
        // The activity area is added on the first rebuild only and then stays in place.
        if (activity.getParent() != main) main.add(activity);
        // Until the activity panels exist, this refreshes the placeholder text so it matches the
        // current loading and failure state; once they exist, rebuild leaves them alone.
        if (recent == null) layoutActivity();
        // Runs after the new labels exist so each starts with the mask text and an accessible
        // name.
        updateFigures();
        revalidate();
        repaint();
    }

    private JButton nav(JPanel parent, String text, String name, boolean primary,
                        Runnable run, String icon) {
        return nav(parent, text, name, primary, run, icon, false);
    }

    /**
     * A null action becomes a no-op listener, a disabled button and an explanatory tooltip. Dining
     * children get the submenu background, a 22-pixel left inset for indentation, a non-bold font
     * and a 2-pixel gap instead of 8.
     */
    private JButton nav(JPanel parent, String text, String name, boolean primary,
                        Runnable run, String icon, boolean child) {
        JButton button = WorkspaceUi.action(text, name, primary, run == null ? () -> { } : run);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setFont(Theme.font(12, !child));
        button.setEnabled(run != null);
        // The glyph name is kept on the button so menu() can give the matching popup item the same
        // icon.
        button.putClientProperty("homeNavigationGlyph", icon);
        button.setMargin(child ? new Insets(11, 22, 11, 6) : new Insets(11, 10, 11, 10));
        if (child) button.putClientProperty("diningNavigationChild", Boolean.TRUE);
        String background = Theme.style(child ? ColorToken.HOME_NAVIGATION_SUBMENU
                : ColorToken.HOME_NAVIGATION);
        button.setIcon(new Theme.Glyph(icon, 17,
                primary ? Theme.color(ColorToken.NAVIGATION_TEXT) : NAV_TEXT));
        // An unbounded maximum width with a fixed 44-pixel height lets the button fill the
        // column's width without growing taller.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        button.setPreferredSize(new Dimension(184, 44));
        button.putClientProperty("FlatLaf.style", primary
                ? "arc: 14; background: " + Theme.style(ColorToken.HOME_PRIMARY)
                + "; foreground: " + Theme.style(ColorToken.NAVIGATION_TEXT)
                + "; borderColor: " + Theme.style(ColorToken.HOME_PRIMARY_BORDER)
                + "; hoverBackground: " + Theme.style(ColorToken.HOME_PRIMARY_HOVER)
                + "; hoverForeground: " + Theme.style(ColorToken.NAVIGATION_TEXT)
                + "; pressedBackground: " + Theme.style(ColorToken.HOME_PRIMARY_PRESSED)
                + "; focusedBackground: " + Theme.style(ColorToken.HOME_PRIMARY)
                + "; focusedBorderColor: " + Theme.style(ColorToken.HOME_OVERVIEW_FOCUS)
                + "; disabledBackground: " + Theme.style(ColorToken.HOME_PRIMARY_DISABLED)
                + "; disabledText: " + Theme.style(ColorToken.HOME_PRIMARY_DISABLED_TEXT)
                + "; disabledBorderColor: " + Theme.style(ColorToken.HOME_PRIMARY_DISABLED)
                : "arc: 14; background: " + background
                + "; foreground: " + Theme.style(ColorToken.HOME_NAVIGATION_TEXT)
                + "; borderColor: " + background
                + "; hoverBackground: " + Theme.style(ColorToken.HOME_NAV_HOVER)
                + "; hoverForeground: " + Theme.style(ColorToken.NAVIGATION_TEXT)
                + "; pressedBackground: " + Theme.style(ColorToken.HOME_NAV_PRESSED)
                + "; focusedBackground: " + Theme.style(ColorToken.HOME_NAV_HOVER)
                + "; focusedBorderColor: " + Theme.style(ColorToken.HOME_OVERVIEW_FOCUS)
                + "; disabledBackground: " + background
                + "; disabledText: " + Theme.style(ColorToken.HOME_PRIMARY_DISABLED_TEXT)
                + "; disabledBorderColor: " + background);
        if (run == null) {
            button.setToolTipText("This action is not available in the current workspace.");
        }
        Theme.add(parent, button);
        Theme.gap(parent, child ? 2 : 8);
        navigation.add(button);
        return button;
    }

    private static String diningIcon(MerchantDiningAccess.Destination destination) {
        // The switch expression covers every destination, so adding a destination without an icon
        // stops compilation.
        return switch (destination) {
            case SALE -> "register";
            case SESSIONS -> "receipt";
            case TABLES -> "table";
            case STAFF -> "people";
        };
    }
    /**
     * Builds a fresh popup on every click from the current navigation buttons, so it always
     * matches the latest rebuild. Dining child buttons are skipped because the group becomes a
     * submenu listing the allowed destinations whether or not the sidebar group is expanded. Every
     * other item copies its button's enabled state and triggers it with doClick, so actions and
     * permissions are decided in one place.
     */
    private void menu() {
        JPopupMenu popup = new JPopupMenu();
        for (JButton button : navigation) {
            if (Boolean.TRUE.equals(button.getClientProperty("diningNavigationChild"))) {
                continue;
            }
            if (Boolean.TRUE.equals(button.getClientProperty("diningNavigationGroup"))) {
                JMenu group = new JMenu("Dining POS");
                group.setName("homeDiningMenu");
                group.setFont(Theme.font(13, true));
                group.setIcon(new Theme.Glyph("dining", 17, Theme.color(ColorToken.DINING_TEXT)));
                // The item is at least 235 by 38 pixels, or larger if its own preferred size needs
                // more room.
                group.setPreferredSize(new Dimension(
                        Math.max(235, group.getPreferredSize().width),
                        Math.max(38, group.getPreferredSize().height)));
                // Applies the same cloud-mode permission rule that rebuild uses for the sidebar
                // group.
                MerchantDiningAccess grants = new MerchantDiningAccess(access, UsageMode.CLOUD);
                for (MerchantDiningAccess.Destination destination : MerchantDiningAccess.Destination.values()) {
                    if (grants.allows(destination) && diningActions.containsKey(destination)) {
                        JMenuItem child = new JMenuItem(destination.title(),
                                new Theme.Glyph(diningIcon(destination), 17, SECONDARY));
                        child.setName("homeDining-" + destination.name().toLowerCase(Locale.ROOT));
                        child.setFont(Theme.font(13, true));
                        child.setPreferredSize(new Dimension(
                                Math.max(235, child.getPreferredSize().width),
                                Math.max(38, child.getPreferredSize().height)));
                        child.addActionListener(event -> diningActions.get(destination).run());
                        group.add(child);
                    }
                }
                popup.add(group);
                continue;
            }
            JMenuItem item = new JMenuItem(button.getText(),
                    new Theme.Glyph((String) button.getClientProperty("homeNavigationGlyph"), 17, SECONDARY));
            item.setEnabled(button.isEnabled());
            item.setFont(Theme.font(13, true));
            item.setPreferredSize(new Dimension(235, 38));
            item.addActionListener(event -> button.doClick());
            popup.add(item);
        }
        // Opens the popup directly below the Menu button.
        popup.show(menu, 0, menu.getHeight());
    }

    /**
     * Chooses one of three arrangements: placeholder text before orders() has run, tabs in compact
     * mode, and a side-by-side pair otherwise.
     */
    private void layoutActivity() {
        activity.removeAll();
        if (recent != null) {
            recent.compactHeight(shortWindow);
            pending.compactHeight(shortWindow);
        }
        if (recent == null) {
            // The placeholder reads Opening while loading, Loading after a successful load, and
            // asks for a refresh after a failure.
            activity.add(WorkspaceUi.copy(loading ? "Opening your store activity…"
                    : failure.isBlank() ? "Loading your store activity…"
                    : "Refresh to load your store activity.", 13, SECONDARY));
        } else if (compact) {
            JTabbedPane tabs = new JTabbedPane();
            tabs.setName("homeActivityTabs");
            tabs.addTab("Recent Sales", recent);
            tabs.addTab("Pending Orders", pending);
            activity.add(tabs);
        } else {
            JPanel pair = new JPanel(new GridBagLayout());
            pair.setOpaque(false);
            JPanel recentSlot = Theme.panel(new BorderLayout());
            JPanel pendingSlot = Theme.panel(new BorderLayout());
            // Zero preferred and minimum sizes make GridBag share all the width by weight: for
            // example, 1000 pixels minus the 14-pixel gap gives about 611 pixels to recent sales
            // and 375 to pending orders.
            for (JPanel slot : new JPanel[]{recentSlot, pendingSlot}) {
                slot.setPreferredSize(new Dimension(0, 0));
                slot.setMinimumSize(new Dimension(0, 0));
            }
            recentSlot.add(recent);
            pendingSlot.add(pending);
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;
            c.weightx = .62;
            c.gridx = 0;
            c.insets = new Insets(0, 0, 0, 14);
            pair.add(recentSlot, c);
            c.gridx = 1;
            c.weightx = .38;
            c.insets = new Insets(0, 0, 0, 0);
            pair.add(pendingSlot, c);
            activity.add(pair);
        }
        activity.revalidate();
        activity.repaint();
    }

    /**
     * Builds one period card; the today card uses its own highlight colours. Its figure label is
     * registered in figures and tagged with its period so updateFigures can find the matching
     * metric.
     */
    private JComponent metric(SalesOverview.Period period) {
        boolean today = period == SalesOverview.Period.TODAY;
        Theme.Rounded card = new Theme.Rounded(
                today ? Theme.color(ColorToken.HOME_TODAY) : Theme.color(ColorToken.CARD),
                today ? Theme.color(ColorToken.HOME_TODAY_BORDER) : EDGE, 18);
        card.setLayout(new BorderLayout(0, 5));
        card.setBorder(Theme.pad(shortWindow ? 7 : 12, 14));
        JPanel top = Theme.panel(new BorderLayout());
        top.add(Theme.label(period.title, 13, today ? Theme.BLUE : Theme.INK, true));
        top.add(Theme.label(Money.symbol(store.currency()), 10, today ? Theme.BLUE : SECONDARY, true), BorderLayout.EAST);
        card.add(top, BorderLayout.NORTH);
        // The figure label shrinks its own font to fit the card.
        JLabel amount = new FittedFigure();
        amount.setName("sales-" + period.key);
        amount.putClientProperty("period", period);
        amount.setForeground(Theme.INK);
        card.add(amount);
        figures.add(amount);
        // The caption is dropped in a short window so the card fits its 60-pixel height.
        if (!shortWindow) {
            card.add(Theme.label(period.caption, 11, SECONDARY, false), BorderLayout.SOUTH);
        }
        return card;
    }

    /**
     * For each figure, finds the metric of the same period in the current overview. Masked labels
     * show the mask text; revealed labels show Unavailable when the overview, metric or amount is
     * missing, and otherwise the amount formatted in the overview currency. The tooltip appears
     * only for a real revealed amount. The accessible name carries the same text, so a screen
     * reader also hears the mask while figures are hidden.
     */
    private void updateFigures() {
        for (JLabel figure : figures) {
            SalesOverview.Period period = (SalesOverview.Period) figure.getClientProperty("period");
            SalesOverview.Metric metric = overview == null ? null : overview.metrics().stream()
                    .filter(m -> m.period() == period).findFirst().orElse(null);
            String value = !revealed ? MASK : metric == null || metric.amount() == null ? "Unavailable"
                    : Money.fixed(metric.amount(), overview.currency());
            figure.setText(value);
            figure.setToolTipText(revealed && metric != null && metric.amount() != null ? value : null);
            figure.getAccessibleContext().setAccessibleName(
                    period.title + " sales, " + store.currency() + ", " + value);
        }
        if (visibility != null) {
            visibility.setText(revealed ? "Hide figures" : "Show figures");
            visibility.setIcon(new Theme.Glyph(revealed ? "eye-off" : "eye", 18, SECONDARY));
            visibility.getAccessibleContext().setAccessibleDescription(revealed
                    ? "Hide the permitted sales figures" : "Reveal only the sales figures available to your role");
        }
    }

    /**
     * Pins the child to a fixed height while letting it stretch to any width; the preferred width
     * of 600 is only nominal.
     */
    private static void block(JPanel body, JComponent child, int height) {
        child.setPreferredSize(new Dimension(600, height));
        child.setMinimumSize(new Dimension(0, height));
        child.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        Theme.add(body, child);
    }

    /** Label that shrinks its font, down to a minimum size, until the text fits its bounds. */
    private static final class FittedFigure extends JLabel {
        private static final int STANDARD_SIZE = 24;
        private static final int MINIMUM_SIZE = 14;

        FittedFigure() {
            // Disables Swing's HTML rendering, so text starting with an html tag is shown
            // literally.
            putClientProperty("html.disable", true);
            setFont(Theme.font(STANDARD_SIZE, true));
        }

        @Override public void setText(String value) {
            // Refits using the current size, since a longer string may need a smaller font.
            super.setText(value);
            fit(getWidth(), getHeight());
        }

        @Override public void setBounds(int x, int y, int width, int height) {
            // Fitting happens before the bounds are applied, so the new size is already reflected
            // in the font when the label is laid out.
            fit(width, height);
            super.setBounds(x, y, width, height);
        }

        /**
         * Steps down from 24 points until both the text width and the line height fit inside the
         * insets, stopping at 14. For example, with 100 pixels available and text 130 pixels wide
         * at 24 points, the size drops one point at a time until the text fits. While there is no
         * width yet, the font simply returns to 24 points.
         */
        private void fit(int width, int height) {
            Insets insets = getInsets();
            int available = width - insets.left - insets.right;
            int size = STANDARD_SIZE;
            if (available > 0) {
                while (size > MINIMUM_SIZE && (getFontMetrics(Theme.font(size, true))
                        .stringWidth(getText() == null ? "" : getText()) > available
                        || height > 0 && getFontMetrics(Theme.font(size, true)).getHeight()
                        > height - insets.top - insets.bottom)) {
                    size--;
                }
            }
            setFont(Theme.font(size, true));
        }
    }

    /** Lays out equal-height tiles in columns, using fewer columns below a width breakpoint. */
    private static final class ResponsiveTiles extends JPanel {
        private final int wideColumns;
        private final int breakpoint;
        private final int tileHeight;
        private final int gap;

        ResponsiveTiles(int columns, int breakpoint, int height, int gap) {
            wideColumns = columns;
            this.breakpoint = breakpoint;
            tileHeight = height;
            this.gap = gap;
            setOpaque(false);
            // No layout manager: doLayout places the tiles itself.
            setLayout(null);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent event) {
                    // The column count depends on the width, so a resize can change the preferred
                    // height and must trigger a new layout.
                    revalidate();
                }
            });
        }

        /**
         * For example, four tiles at 700 pixels wide use 4 columns, and at 500 pixels use 2. A
         * single tile always uses 1 column, and the floor of 1 avoids division by zero in rows()
         * when the panel is empty.
         */
        int columns() {
            return Math.max(1, Math.min(getComponentCount(),
                    getWidth() >= breakpoint ? wideColumns : wideColumns == 4 ? 2 : 1));
        }

        int rows() {
            // Ceiling division: 4 tiles in 2 columns give (4 + 1) / 2 = 2 rows, and 3 tiles in 2
            // columns also give 2.
            return (getComponentCount() + columns() - 1) / columns();
        }

        int height() {
            // Stacked tiles of a three-column layout get a taller fixed height; otherwise the
            // configured tile height is used.
            return wideColumns == 3 && columns() == 1 ? 176 : tileHeight;
        }

        @Override public Dimension getPreferredSize() {
            // An explicitly set preferred size wins, as in the single-period case; otherwise two
            // rows of 96-pixel tiles with a 10-pixel gap give 202 pixels.
            return isPreferredSizeSet() ? super.getPreferredSize()
                    : new Dimension(600, rows() * height() + Math.max(0, rows() - 1) * gap);
        }

        @Override public Dimension getMaximumSize() {
            // Width may grow freely, but the height is pinned to the preferred height so a column
            // layout does not stretch the tiles.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override public Dimension getMinimumSize() {
            return new Dimension(0, getPreferredSize().height);
        }

        /**
         * Each tile gets an equal share of the width after gaps: at 700 pixels with 4 columns and
         * 10-pixel gaps, that is (700 - 30) / 4 = 167 pixels. Tile i goes to column i % columns
         * and row i / columns.
         */
        @Override public void doLayout() {
            int columns = columns();
            int width = Math.max(0, (getWidth() - (columns - 1) * gap) / columns);
            for (int i = 0; i < getComponentCount(); i++) {
                JComponent tile = (JComponent) getComponent(i);
                // Three-column tiles get less vertical padding when stacked in one column.
                if (wideColumns == 3) {
                    tile.setBorder(Theme.pad(columns == 1 ? 16 : 20, 20));
                }
                tile.setBounds(i % columns * (width + gap), i / columns * (height() + gap), width, height());
            }
        }
    }
}
