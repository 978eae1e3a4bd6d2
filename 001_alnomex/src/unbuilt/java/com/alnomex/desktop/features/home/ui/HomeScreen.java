/*
 * Builds the store home dashboard as a Swing panel. It has a navigation sidebar whose entries are
 * enabled or left out according to the access policy and the callbacks supplied, a heading with
 * identity, backup state and refresh, masked sales metric cards, and recent and pending activity
 * lists. The constructor and each setter store their inputs and call rebuild, which recreates the
 * sidebar and the top of the main column and then fills the figures through updateFigures. A
 * resize listener switches between short and tall spacing and between the wide layout and a
 * compact one, where the sidebar is hidden and a menu button mirrors the navigation buttons in a
 * popup. rebuild, loaded, failed, refresh, retry and removal from the hierarchy all reset the
 * figures to the mask; only backups restores the previous visibility after rebuilding.
 */
package com.alnomex.desktop.features.home.ui;

import static com.alnomex.desktop.shared.ui.ColorToken.*;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.features.backup.ui.BackupPresentation;
import com.alnomex.desktop.features.backup.ui.BackupProtectionDialog;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
import javax.swing.text.DefaultCaret;

public final class HomeScreen extends JPanel {
  /**
   * Shown in place of every sales figure while revealed is false, and also used for the figure's
   * accessible name in that state.
   */
  private static final String MASK = "*****";
  private static final Color CANVAS = Theme.color(HOME_CANVAS);
  private static final Color SECONDARY = Theme.color(HOME_TEXT_SECONDARY);
  private static final Color EDGE = Theme.color(HOME_EDGE);
  private static final Color NAVY = Theme.color(HOME_NAVIGATION);
  private static final Color NAV_TEXT = Theme.color(HOME_NAVIGATION_TEXT);
  private static final Color NAV_MUTED = Theme.color(HOME_NAVIGATION_MUTED);

  /**
   * Not final because context and loaded replace the store and access policy after construction.
   */
  private StoreProfile store;
  private AccessPolicy access;
  private final String cashier, warning;
  private final boolean hasCart;
  /**
   * Count of paused sales; any value above zero adds a sidebar note, and the singular message key
   * is used only when it is exactly 1.
   */
  private final int paused;
  /**
   * Fixed callbacks. A null retail, sales history, products, printers or history runnable leaves
   * its button disabled, while a null switchStore omits the change-store entry entirely.
   */
  private final Runnable sell, salesHistory, products, history, printers, switchStore, refresh;
  /**
   * These optional callbacks start null and are filled in by setters after construction; while
   * null, rebuild leaves their sidebar entries out.
   */
  private Runnable mediaLibrary;
  private Runnable storeSettings;
  private Runnable receiptSettings;
  private Runnable pendingOrders;
  private Runnable customers;
  private Runnable categories;
  private Runnable backupSettings;
  /**
   * Stays null until backups is called; only then does the heading get a backup protection button.
   */
  private BackupOperations.Status backupStatus;
  /**
   * An empty map hides the dining group in both the sidebar and the compact popup menu.
   */
  private Map<MerchantDiningAccess.Destination, Runnable> diningActions = Map.of();
  private boolean diningExpanded;
  /**
   * Labels made by metric during the latest rebuild. They are cleared at the start of each rebuild
   * so updateFigures only writes to cards that are on screen.
   */
  private final List<JLabel> figures = new ArrayList<>();
  /**
   * Sidebar buttons in their display order, which menu() walks to build the compact popup in the
   * same order.
   */
  private final List<JButton> navigation = new ArrayList<>();
  private final JPanel sidebar =
      new Theme.Rounded(
          NAVY, null, 24);
  private final JPanel main = Theme.panel(new BorderLayout(0, 16));
  private final JPanel activity = Theme.panel(new BorderLayout());
  private final JPanel navigationBody = new WorkspaceUi.WidthPanel();
  private final JScrollPane navigationScroll = Theme.scroll(navigationBody);
  /**
   * Both stay null until orders is called, which always sets them together; code that checks
   * recent for null relies on this to use pending too.
   */
  private HomeActivity recent, pending;
  private SalesOverview overview;
  private String licenceStatus = "";
  /**
   * loading starts true until loaded or failed. compact means a width under 1120 pixels, and
   * shortWindow means a height under 540 pixels.
   */
  private boolean revealed, loading = true, compact, shortWindow;
  /**
   * An empty literal means no error; the error banner is shown only when this renders non-blank.
   */
  private UiText failure = UiText.literal("");
  private JButton visibility;
  /**
   * Visible only in compact mode, where it opens the popup copy of the sidebar.
   */
  private final JButton menu =
      LocalizedText.action(text("menu"), "homeNavigation", false, this::menu);

  public HomeScreen(
      StoreProfile store,
      AccessPolicy access,
      String cashier,
      boolean hasCart,
      int paused,
      Runnable sell,
      Runnable salesHistory,
      Runnable products,
      Runnable history,
      Runnable printers,
      Runnable switchStore,
      Runnable refresh,
      String warning) {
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
    navigationBody.add(sidebar, BorderLayout.CENTER);
    navigationScroll.setName("homeNavigationScroll");
    navigationScroll.setBorder(BorderFactory.createEmptyBorder());
    // FlatLaf style string that gives the sidebar scrollbar a track in the canvas colour and
    // themed thumb colours for its normal, hover and pressed states.
    navigationScroll
        .getVerticalScrollBar()
        .putClientProperty(
            "FlatLaf.style",
            "track: "
                + Theme.style(HOME_CANVAS)
                + "; thumb: "
                + Theme.style(HOME_SCROLL_THUMB)
                + "; hoverThumbColor: "
                + Theme.style(HOME_SCROLL_THUMB_HOVER)
                + "; pressedThumbColor: "
                + Theme.style(HOME_SCROLL_THUMB_PRESSED));
    // The 190 pixel preferred width fixes the sidebar column's width inside the WEST slot of the
    // BorderLayout.
    navigationScroll.setPreferredSize(new Dimension(190, 400));
    add(navigationScroll, BorderLayout.WEST);
    add(main);
    // Every constructor field is already assigned here, which rebuild needs because it reads
    // store, access, cashier and warning directly.
    rebuild();
    addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            // A change in height class needs a full rebuild, because paddings, gaps, tile heights
            // and card captions all depend on shortWindow.
            boolean shortNext = getHeight() < 540;
            if (shortNext != shortWindow) {
              shortWindow = shortNext;
              rebuild();
              if (recent != null) {
                recent.compactHeight(shortWindow);
                pending.compactHeight(shortWindow);
              }
            }
            // A change in width class needs no rebuild: hiding the sidebar, showing the menu
            // button and moving the activity lists between tabs and columns is enough.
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
    // Registers updateFigures with LocalizedText under the "figures" key. The figure texts are set
    // as plain strings, so that binding is what can recompute them.
    LocalizedText.bind(this, "figures", this::updateFigures);
  }

  /**
   * Each setter rebuilds at once so that the new entry appears in the sidebar, or disappears when
   * the callback is null.
   */
  public void mediaLibrary(Runnable mediaLibrary) {
    this.mediaLibrary = mediaLibrary;
    rebuild();
  }

  public void categories(Runnable categories) {
    this.categories = categories;
    rebuild();
  }

  public void customers(Runnable customers) {
    this.customers = customers;
    rebuild();
  }

  public void dining(Map<MerchantDiningAccess.Destination, Runnable> actions) {
    // Map.copyOf makes an unmodifiable copy, so later changes to the caller's map have no effect,
    // and it throws on null keys or values.
    diningActions = Map.copyOf(actions);
    rebuild();
  }

  public void settings(Runnable storeSettings, Runnable receiptSettings) {
    this.storeSettings = storeSettings;
    this.receiptSettings = receiptSettings;
    rebuild();
  }

  /**
   * rebuild always masks the figures, so the reveal state is saved first and put back afterwards.
   * The status must be non-null.
   */
  public void backups(BackupOperations.Status status, Runnable backupSettings) {
    boolean keepFigures = revealed;
    this.backupStatus = Objects.requireNonNull(status);
    this.backupSettings = backupSettings;
    rebuild();
    // A backup status change keeps the current visibility of the sales figures.
    revealed = keepFigures;
    updateFigures();
  }

  public void licenceStatus(String licenceStatus) {
    // A null status becomes empty and any other is trimmed; a blank result hides the licence
    // banner.
    this.licenceStatus = licenceStatus == null ? "" : licenceStatus.trim();
    rebuild();
  }

  /**
   * Creates the two activity lists once the data service is available. Order links are passed only
   * when access allows sales history, and the recent list gets the sales history page only under
   * the same grant. The access policy in effect at call time decides both.
   */
  public void orders(
      HomeOperations service,
      Runnable pendingPage,
      Consumer<String> openOrder,
      Function<Exception, Boolean> expired) {
    this.pendingOrders = pendingPage;
    Consumer<String> permitted = access.salesHistory() ? openOrder : null;
    recent =
        new HomeActivity(
            service, false, false, permitted, access.salesHistory() ? salesHistory : null, expired);
    // The pending list always receives the pending orders page, regardless of the sales history
    // grant.
    pending = new HomeActivity(service, true, false, permitted, pendingPage, expired);
    layoutActivity();
  }

  /**
   * Updates only store and access; the sales overview, loading flag and failure text stay as they
   * were.
   */
  public void context(HomeOperations.Context context) {
    store = context.store();
    access = context.access();
    rebuild();
  }

  /**
   * error must be non-null, because isBlank is called on it. A successful summary with no values
   * is shown as a fixed explanatory message instead of an empty error. loading ends and the new
   * figures start masked.
   */
  public void loaded(HomeOperations.Context context, SalesOverview summary, String error) {
    store = context.store();
    access = context.access();
    overview = summary;
    failure = UiText.literal(error);
    if (error.isBlank() && summary != null && !summary.hasValues()) {
      failure = text("salesFiguresArenTAvailableInThisSummaryYouCan");
    }
    loading = false;
    revealed = false;
    rebuild();
  }

  public void failed(String error) {
    failed(UiText.literal(error));
  }

  /**
   * Clears the overview, so revealed figures would read as unavailable, and the visibility toggle
   * is disabled by rebuild because overview is null.
   */
  public void failed(UiText error) {
    overview = null;
    failure = Objects.requireNonNull(error);
    loading = false;
    revealed = false;
    rebuild();
  }

  public void conceal() {
    revealed = false;
    updateFigures();
  }

  /**
   * Masks the figures whenever the panel leaves the component hierarchy, so they are hidden again
   * when it is next shown.
   */
  @Override
  public void removeNotify() {
    conceal();
    super.removeNotify();
  }

  /**
   * Recreates the sidebar content and the top part of the main column from the current fields. The
   * activity panel is reused and only gets its placeholder refreshed when no lists exist yet. It
   * can run many times, for example on each setter call or each dining toggle.
   */
  private void rebuild() {
    setBorder(Theme.pad(shortWindow ? 8 : 20, 24));
    ((BorderLayout) main.getLayout()).setVgap(shortWindow ? 8 : 16);
    figures.clear();
    navigation.clear();
    // Every rebuild starts masked; callers that want to keep the reveal state must restore it
    // afterwards, as backups does.
    revealed = false;
    JPanel nav = Theme.column();
    nav.setBorder(Theme.pad(4, 0));
    Theme.add(
        nav, LocalizedText.label("home.homeScreen.yourWorkspace", 10, NAV_MUTED, true));
    Theme.gap(nav, 12);
    // The overview entry is a no-op because this screen is already the overview. It is restyled
    // below so it stands out from the other entries as the current one.
    JButton overviewButton =
        nav(nav, UiText.key("home.homeScreen.overview"), "homeOverview", false, () -> {}, "grid");
    overviewButton.putClientProperty(
        "FlatLaf.style",
        "arc: 14; background: "
            + Theme.style(HOME_OVERVIEW)
            + "; foreground: "
            + Theme.style(NAVIGATION_TEXT)
            + "; borderColor: "
            + Theme.style(HOME_OVERVIEW_BORDER)
            + "; hoverBackground: "
            + Theme.style(HOME_OVERVIEW_HOVER)
            + "; hoverForeground: "
            + Theme.style(NAVIGATION_TEXT)
            + "; pressedBackground: "
            + Theme.style(HOME_OVERVIEW_PRESSED)
            + "; focusedBackground: "
            + Theme.style(HOME_OVERVIEW)
            + "; focusedBorderColor: "
            + Theme.style(HOME_OVERVIEW_FOCUS));
    overviewButton.setIcon(new Theme.Glyph("grid", 17, HOME_OVERVIEW_ICON));
    // Retail's caption depends on whether a cart is in progress. Without the retail grant it gets
    // a different component name and a null action, which leaves it disabled.
    nav(
        nav,
        text(hasCart ? "continueRetail" : "retailPos"),
        access.retail() ? "startSelling" : "retailUnavailable",
        true,
        access.retail() ? sell : null,
        "bag");
    var diningAccess = new MerchantDiningAccess(access);
    // The dining group appears only when actions have been supplied and the access policy grants
    // its menu.
    if (!diningActions.isEmpty() && diningAccess.menu()) {
      var group =
          nav(
              nav,
              UiText.key(
                  "home.homeScreen.diningPos.9829da9b",
                  Map.of("value1", diningExpanded ? "▴" : "▾")),
              "homeDining",
              false,
              () -> {
                // Toggling rebuilds the whole sidebar so the child panel is added or removed.
                diningExpanded = !diningExpanded;
                rebuild();
              },
              "dining");
      // This marker lets menu() turn the group into a submenu instead of a plain item.
      group.putClientProperty("diningNavigationGroup", Boolean.TRUE);
      group.setIcon(new Theme.Glyph("dining", 17, Theme.color(DINING_ON_NAVIGATION)));
      if (diningExpanded) {
        var children = new Theme.Rounded(HOME_NAVIGATION_SUBMENU, null, 14);
        children.setName("homeDiningChildren");
        children.setLayout(new BoxLayout(children, BoxLayout.Y_AXIS));
        children.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 2, 0, 0, Theme.color(DINING_ON_NAVIGATION)),
                Theme.pad(4, 0)));
        // Children follow the enum order and need both an access grant and a supplied action. A
        // destination missing either is skipped.
        for (var destination : MerchantDiningAccess.Destination.values()) {
          if (diningAccess.allows(destination) && diningActions.containsKey(destination)) {
            nav(
                children,
                diningTitle(destination),
                "homeDining-" + destination.name().toLowerCase(Locale.ROOT),
                false,
                diningActions.get(destination),
                diningIcon(destination),
                true);
          }
        }
        Theme.add(nav, children);
        Theme.gap(nav, 8);
      }
    }
    nav(
        nav,
        UiText.key("home.homeScreen.salesHistory"),
        "startSalesHistory",
        false,
        access.salesHistory() ? salesHistory : null,
        "receipt");
    nav(
        nav,
        UiText.key("home.homeScreen.productsLabels"),
        "homeProducts",
        false,
        access.products() ? products : null,
        "box");
    // Categories, customers and media library each need both a callback and an access grant before
    // they appear.
    if (categories != null && access.categories())
      nav(
          nav,
          UiText.key("home.homeScreen.categories"),
          "homeCategories",
          false,
          categories,
          "grid");
    if (customers != null && access.customerWorkspace())
      nav(
          nav,
          UiText.key("home.homeScreen.customers"),
          "homeCustomers",
          false,
          customers,
          "grid");
    // The paused note chooses the singular key for one sale and the plural key otherwise, passing
    // the count as value1.
    if (paused > 0) {
      Theme.add(
          nav,
          LocalizedText.wrappedLabel(
              UiText.key(
                  "home.homeScreen." + (paused == 1 ? "pausedSaleOnThisComputer" : "pausedSalesOnThisComputer"),
                  Map.of("value1", paused)),
              10,
              NAV_MUTED,
              false));
      Theme.gap(nav, 8);
    }
    Theme.gap(nav, 8);
    Theme.add(nav, LocalizedText.label("home.homeScreen.tools", 10, NAV_MUTED, true));
    Theme.gap(nav, 10);
    if (mediaLibrary != null && access.mediaLibrary())
      nav(
          nav,
          UiText.key("home.homeScreen.mediaLibrary"),
          "homeMediaLibrary",
          false,
          mediaLibrary,
          "grid");
    if (access.history())
      nav(
          nav,
          UiText.key("home.homeScreen.registerHistory"),
          "homeHistory",
          false,
          history,
          "receipt");
    nav(nav, UiText.key("home.homeScreen.printers"), "managePrinters", false, printers, "printer");
    // The "your store" section and its heading appear only if at least one settings or backup
    // callback was supplied.
    if (storeSettings != null || receiptSettings != null || backupSettings != null) {
      Theme.gap(nav, 12);
      Theme.add(nav, LocalizedText.label("home.homeScreen.yourStore", 10, NAV_MUTED, true));
      Theme.gap(nav, 10);
      if (storeSettings != null)
        nav(
            nav,
            UiText.key("home.homeScreen.storeDetails"),
            "homeStoreSettings",
            false,
            storeSettings,
            "bag");
      if (receiptSettings != null)
        nav(
            nav,
            UiText.key("home.homeScreen.receiptSettings"),
            "homeReceiptSettings",
            false,
            receiptSettings,
            "receipt");
      if (backupSettings != null) {
        nav(nav, UiText.key("backup.backupUi.title"), "homeBackups", false, backupSettings, "cloud");
      }
    }
    // A null switchStore callback removes the change-store entry instead of showing it disabled.
    if (switchStore != null) {
      Theme.gap(nav, 12);
      nav(
          nav,
          UiText.key("home.homeScreen.changeStore"),
          "switchStore",
          false,
          switchStore,
          "grid");
    }
    // The old navigation column is dropped before the new one is added, so only the new buttons
    // remain in the sidebar.
    sidebar.removeAll();
    sidebar.add(nav, BorderLayout.NORTH);

    JPanel top = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(12, 0));
    JPanel identity = Theme.column();
    Theme.add(
        identity,
        LocalizedText.label("home.homeScreen.overview", 28, Theme.INK, true));
    Theme.gap(identity, 6);
    JLabel who = Theme.label(store.name() + "  ·  " + cashier, 12, SECONDARY, false);
    who.setName("homeIdentity");
    who.setToolTipText(store.name() + " · " + cashier);
    Theme.add(identity, who);
    heading.add(identity);
    JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    menu.setVisible(compact);
    actions.add(menu);
    if (backupStatus != null) {
      // Opens the protection dialog with the status and settings callback current at build time; a
      // later backups call rebuilds this button with new values.
      JButton protection =
          LocalizedText.action(
              BackupPresentation.stateTitle(backupStatus),
              "backupProtection",
              false,
              () ->
                  BackupProtectionDialog.show(this, store, backupStatus, backupSettings));
      protection.setIcon(
          new Theme.Glyph(
              BackupPresentation.stateIcon(backupStatus),
              16,
              BackupPresentation.stateColor(backupStatus)));
      protection.setToolTipText(BackupPresentation.stateTitle(backupStatus).render());
      actions.add(protection);
    }
    // Masks the figures before asking the host to refresh, so new data never appears already
    // revealed.
    JButton reload =
        LocalizedText.action(
            text("refresh"),
            "refreshAccess",
            false,
            () -> {
              conceal();
              refresh.run();
            });
    reload.setIcon(new Theme.Glyph("refresh", 16, SECONDARY));
    reload.setPreferredSize(new Dimension(114, 44));
    actions.add(reload);
    heading.add(actions, BorderLayout.EAST);
    // The heading slot is at least 58 pixels tall and grows if its contents ask for more.
    block(top, heading, Math.max(58, heading.getPreferredSize().height));
    Theme.gap(top, shortWindow ? 8 : 12);

    // The licence banner is shown only for a non-blank status text.
    if (!licenceStatus.isBlank()) {
      var trial = new Theme.Rounded(INFO_BACKGROUND, INFO_BORDER, 14);
      trial.setLayout(new BorderLayout(10, 0));
      trial.setBorder(Theme.pad(8, 12));
      var trialText =
          LocalizedText.wrappedLabel(
              UiText.literal(licenceStatus), 11, Theme.color(INFO), true);
      trialText.setName("homeTrialStatus");
      trial.add(new JLabel(new Theme.Glyph("spark", 16, Theme.BLUE)), BorderLayout.WEST);
      trial.add(trialText);
      block(top, trial, 36);
      Theme.gap(top, shortWindow ? 8 : 10);
    }

    JPanel salesHeading = Theme.panel(new BorderLayout(12, 0));
    JPanel words = Theme.column();
    Theme.add(
        words,
        LocalizedText.label("home.homeScreen.salesOverview", 16, Theme.INK, true));
    Theme.gap(words, 5);
    // The status text is produced by a supplier, freshness plus the currency unit, so it is
    // recomputed by LocalizedText instead of being fixed at build time.
    JLabel status =
        LocalizedText.text(Theme.label("", 11, SECONDARY, false), () -> freshness() + "  ·  " + Money.unit(store.currency()));
    status.setName("salesStatus");
    LoadingIndicator.setBusy(status, loading);
    Theme.add(words, status);
    salesHeading.add(words);
    // Created with no text; updateFigures at the end of rebuild gives it its caption and icon for
    // the current state.
    visibility = WorkspaceUi.action("", "toggleFigures", false, () -> {
      revealed = !revealed;
      updateFigures();
    });
    visibility.setPreferredSize(new Dimension(150, 44));
    // Revealing is possible only after loading, with an overview that has values.
    visibility.setEnabled(!loading && overview != null && overview.hasValues());
    salesHeading.add(visibility, BorderLayout.EAST);
    block(top, salesHeading, Math.max(shortWindow ? 36 : 42, words.getPreferredSize().height));
    Theme.gap(top, shortWindow ? 8 : 10);

    // A blank role shows no periods, a management role shows every period, and any other role
    // shows today only.
    List<SalesOverview.Period> periods =
        access.role().isBlank()
            ? List.of()
            : access.management()
                ? List.of(SalesOverview.Period.values())
                : List.of(SalesOverview.Period.TODAY);
    // Four columns from 640 pixels wide, tiles 96 pixels tall, or 60 in a short window, with 10
    // pixel gaps.
    ResponsiveTiles metrics = new ResponsiveTiles(4, 640, shortWindow ? 60 : 96, 10);
    periods.forEach(period -> metrics.add(metric(period)));
    // A single card gets a fixed 280 pixel width and shares its row with a note about the
    // daily-only view, instead of stretching across the full width.
    if (periods.size() == 1) {
      JPanel daily = Theme.panel(new BorderLayout(16, 0));
      metrics.setPreferredSize(new Dimension(280, shortWindow ? 60 : 96));
      daily.add(metrics, BorderLayout.WEST);
      var scope =
          passiveCopy(
              text("dailyViewOnlyTodaySSummaryIsAvailableForYour"), 12, SECONDARY);
      scope.setName("homeDailyScope");
      scope.setBorder(Theme.pad(shortWindow ? 8 : 26, 0));
      daily.add(scope);
      block(top, daily, shortWindow ? 60 : 96);
    } else if (!periods.isEmpty()) Theme.add(top, metrics);
    else
      block(
          top,
          passiveCopy(
              text("yourStoreRoleCouldNotBeVerifiedRefreshToCheck"), 13, SECONDARY),
          40);
    // The error banner's retry masks the figures and runs the same refresh callback as the heading
    // button.
    if (!failure.render().isBlank()) {
      Theme.gap(top, 8);
      JPanel error = Theme.panel(new BorderLayout(12, 0));
      var text = passiveCopy(failure, 12, Theme.color(ColorToken.WARNING));
      text.setName("salesError");
      error.add(text);
      error.add(
          LocalizedText.action(
              text("retry"),
              "retryOverview",
              false,
              () -> {
                conceal();
                refresh.run();
              }),
          BorderLayout.EAST);
      block(top, error, 44);
    }
    // warning must be non-null; a blank value shows no notice.
    if (!warning.isBlank()) {
      Theme.gap(top, 8);
      var notice = passiveCopy(UiText.literal(warning), 12, Theme.color(ColorToken.WARNING));
      notice.setName("homeWarning");
      block(top, notice, 30);
    }
    // The previous top panel is removed explicitly, because adding a new NORTH component would
    // otherwise leave the old one as an extra child of main.
    java.awt.Component previous = ((BorderLayout) main.getLayout()).getLayoutComponent(BorderLayout.NORTH);
    if (previous != null) main.remove(previous);
    main.add(top, BorderLayout.NORTH);
    // The activity panel is added to main only the first time; later rebuilds keep it in place.
    if (activity.getParent() != main) main.add(activity);
    // While no activity lists exist, the placeholder text is refreshed to match the current
    // loading and failure state.
    if (recent == null) layoutActivity();
    updateFigures();
    revalidate();
    repaint();
  }

  /**
   * Renders the localized text for the button now and hands the UiText to
   * LocalizedText.wrappedButtonText together with the built button.
   */
  private JButton nav(
      JPanel parent,
      UiText text,
      String name,
      boolean primary,
      Runnable run,
      String icon) {
    return LocalizedText.wrappedButtonText(nav(parent, text.render(), name, primary, run, icon), text);
  }

  private JButton nav(
      JPanel parent,
      UiText text,
      String name,
      boolean primary,
      Runnable run,
      String icon,
      boolean child) {
    return LocalizedText.wrappedButtonText(
        nav(parent, text.render(), name, primary, run, icon, child), text);
  }

  private JButton nav(
      JPanel parent, String text, String name, boolean primary, Runnable run, String icon) {
    return nav(parent, text, name, primary, run, icon, false);
  }

  /**
   * Builds one sidebar button, adds it to the parent column with a trailing gap, and records it
   * for the compact menu. A null action yields a disabled button with an explanatory tooltip.
   */
  private JButton nav(
      JPanel parent,
      String text,
      String name,
      boolean primary,
      Runnable run,
      String icon,
      boolean child) {
    // A null action is swapped for a no-op, and the button is also disabled.
    JButton button = WorkspaceUi.action(text, name, primary, run == null ? () -> {} : run);
    button.setHorizontalAlignment(SwingConstants.LEFT);
    button.setFont(Theme.font(12, !child));
    button.setEnabled(run != null);
    // The glyph name is stored on the button so menu() can draw the same icon on its popup item.
    button.putClientProperty("homeNavigationGlyph", icon);
    // Child entries get a 22 pixel left margin, which indents them inside the dining group.
    button.setMargin(child ? new java.awt.Insets(11, 22, 11, 6) : new java.awt.Insets(11, 10, 11, 10));
    if (child) button.putClientProperty("diningNavigationChild", Boolean.TRUE);
    // Children take the submenu colour as their background, border and disabled colour so they
    // blend into the rounded child panel.
    String background = Theme.style(child ? HOME_NAVIGATION_SUBMENU : HOME_NAVIGATION);
    button.setIcon(new Theme.Glyph(icon, 17, primary ? Theme.color(NAVIGATION_TEXT) : NAV_TEXT));
    // An unbounded maximum width with a fixed 44 pixel height lets the column stretch buttons
    // sideways without making them taller.
    button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    button.setPreferredSize(new Dimension(184, 44));
    button.putClientProperty(
        "FlatLaf.style",
        primary
            ? "arc: 14; background: "
                + Theme.style(HOME_PRIMARY)
                + "; foreground: "
                + Theme.style(NAVIGATION_TEXT)
                + "; borderColor: "
                + Theme.style(HOME_PRIMARY_BORDER)
                + "; hoverBackground: "
                + Theme.style(HOME_PRIMARY_HOVER)
                + "; hoverForeground: "
                + Theme.style(NAVIGATION_TEXT)
                + "; pressedBackground: "
                + Theme.style(HOME_PRIMARY_PRESSED)
                + "; focusedBackground: "
                + Theme.style(HOME_PRIMARY)
                + "; focusedBorderColor: "
                + Theme.style(HOME_OVERVIEW_FOCUS)
                + "; disabledBackground: "
                + Theme.style(HOME_PRIMARY_DISABLED)
                + "; disabledText: "
                + Theme.style(HOME_PRIMARY_DISABLED_TEXT)
                + "; disabledBorderColor: "
                + Theme.style(HOME_PRIMARY_DISABLED)
            : "arc: 14; background: "
                + background
                + "; foreground: "
                + Theme.style(HOME_NAVIGATION_TEXT)
                + "; borderColor: "
                + background
                + "; hoverBackground: "
                + Theme.style(HOME_NAV_HOVER)
                + "; hoverForeground: "
                + Theme.style(NAVIGATION_TEXT)
                + "; pressedBackground: "
                + Theme.style(HOME_NAV_PRESSED)
                + "; focusedBackground: "
                + Theme.style(HOME_NAV_HOVER)
                + "; focusedBorderColor: "
                + Theme.style(HOME_OVERVIEW_FOCUS)
                + "; disabledBackground: "
                + background
                + "; disabledText: "
                + Theme.style(HOME_PRIMARY_DISABLED_TEXT)
                + "; disabledBorderColor: "
                + background);
    if (run == null)
      LocalizedText.tooltip(
          button,
          "home.homeScreen.thisActionIsNotAvailableInTheCurrentWorkspace");
    Theme.add(parent, button);
    // Children are spaced 2 pixels apart, and top-level entries 8.
    Theme.gap(parent, child ? 2 : 8);
    navigation.add(button);
    return button;
  }

  /**
   * The switch expression must cover every destination, so adding a destination to the enum
   * requires a case here and in diningTitle.
   */
  private static String diningIcon(MerchantDiningAccess.Destination destination) {
    return switch (destination) {
      case SALE -> "register";
      case SESSIONS -> "receipt";
      case TABLES -> "table";
      case STAFF -> "people";
    };
  }

  private static UiText diningTitle(MerchantDiningAccess.Destination destination) {
    return switch (destination) {
      case SALE -> UiText.key("identity.merchantDiningAccess.newDiningSale");
      case SESSIONS -> UiText.key("identity.merchantDiningAccess.diningSessions");
      case TABLES -> UiText.key("identity.merchantDiningAccess.tablesAreas");
      case STAFF -> UiText.key("identity.merchantDiningAccess.serviceStaff");
    };
  }

  /**
   * Builds the compact popup from the recorded sidebar buttons. Dining children are skipped and
   * the dining group becomes a submenu rebuilt from access and the actions, so it lists all
   * permitted destinations whether the sidebar group is expanded or not. Every other button
   * becomes an item with its caption, icon, name and enabled state.
   */
  private void menu() {
    var popup = new JPopupMenu();
    for (var button : navigation) {
      if (Boolean.TRUE.equals(button.getClientProperty("diningNavigationChild"))) continue;
      if (Boolean.TRUE.equals(button.getClientProperty("diningNavigationGroup"))) {
        var group = LocalizedText.text(new JMenu(), text("diningPos"));
        group.setName("homeDiningMenu");
        group.setFont(Theme.font(13, true));
        group.setIcon(new Theme.Glyph("dining", 17, Theme.color(DINING_TEXT)));
        group.setPreferredSize(
            new Dimension(
                Math.max(235, group.getPreferredSize().width),
                Math.max(38, group.getPreferredSize().height)));
        // Grants are recomputed from the current access policy, using the same filter as the
        // sidebar children.
        var grants = new MerchantDiningAccess(access);
        for (var destination : MerchantDiningAccess.Destination.values()) {
          if (grants.allows(destination) && diningActions.containsKey(destination)) {
            var child =
                LocalizedText.text(
                    new JMenuItem(
                        "",
                        new Theme.Glyph(diningIcon(destination), 17, SECONDARY)),
                    diningTitle(destination));
            child.setName("homeDining-" + destination.name().toLowerCase(Locale.ROOT));
            child.setFont(Theme.font(13, true));
            child.setPreferredSize(
                new Dimension(
                    Math.max(235, child.getPreferredSize().width),
                    Math.max(38, child.getPreferredSize().height)));
            // The submenu item runs the dining action directly, since there is no sidebar button
            // to click when the group is collapsed.
            child.addActionListener(e -> diningActions.get(destination).run());
            group.add(child);
          }
        }
        popup.add(group);
        continue;
      }
      // Prefers the "localizedCaption" client property when it holds a string, and otherwise falls
      // back to the button's current text.
      String caption =
          button.getClientProperty("localizedCaption") instanceof String plain
              ? plain
              : button.getText();
      JMenuItem item =
          new JMenuItem(
              caption,
              new Theme.Glyph(
                  (String) button.getClientProperty("homeNavigationGlyph"), 17, SECONDARY));
      item.setName(button.getName());
      item.setEnabled(button.isEnabled());
      item.setFont(Theme.font(13, true));
      item.setPreferredSize(
          new Dimension(Math.max(235, item.getPreferredSize().width), 44));
      // Clicking the mirrored item clicks the real button, so both go through the same action, and
      // disabled items stay inert.
      item.addActionListener(e -> button.doClick());
      popup.add(item);
    }
    // Opens the popup directly below the menu button, aligned to its left edge.
    popup.show(menu, 0, menu.getHeight());
  }

  /**
   * Places the activity lists for the current mode: a placeholder when none exist, tabs in compact
   * mode, and two weighted columns otherwise.
   */
  private void layoutActivity() {
    activity.removeAll();
    if (recent != null) {
      recent.compactHeight(shortWindow);
      pending.compactHeight(shortWindow);
    }
    if (recent == null) {
      // Placeholder choice: while loading it says activity is opening, after a clean load it says
      // activity is loading, and after a failure it asks for a refresh.
      activity.add(
          passiveCopy(
              text(
                  loading
                      ? "openingYourStoreActivity"
                      : failure.render().isBlank()
                          ? "loadingYourStoreActivity"
                          : "refreshToLoadYourStoreActivity"),
              13,
              SECONDARY));
    } else if (compact) {
      // Tabs start with empty titles; the bound runnable looks each list up by component and sets
      // its localized title only when the list is still present.
      var tabs = new JTabbedPane();
      tabs.setName("homeActivityTabs");
      tabs.addTab("", recent);
      tabs.addTab("", pending);
      LocalizedText.bind(
          tabs,
          "titles",
          () -> {
            int recentIndex = tabs.indexOfComponent(recent);
            int pendingIndex = tabs.indexOfComponent(pending);
            if (recentIndex >= 0) {
              tabs.setTitleAt(recentIndex, text("recentSales").render());
            }
            if (pendingIndex >= 0) {
              tabs.setTitleAt(pendingIndex, text("pendingOrders").render());
            }
          });
      activity.add(tabs);
    } else {
      JPanel pair = new JPanel(new GridBagLayout());
      pair.setOpaque(false);
      // Zero sizes leave the split between both lists to the grid weights alone.
      JPanel recentSlot = Theme.panel(new BorderLayout());
      JPanel pendingSlot = Theme.panel(new BorderLayout());
      // Zero preferred and minimum sizes leave the split between both lists to the grid weights
      // alone.
      for (JPanel slot : new JPanel[] {recentSlot, pendingSlot}) {
        slot.setPreferredSize(new Dimension(0, 0));
        slot.setMinimumSize(new Dimension(0, 0));
      }
      recentSlot.add(recent);
      pendingSlot.add(pending);
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1;
      // The recent list takes 62% of the width and the pending list 38%. For example, 1014 pixels
      // minus the 14 pixel inset leaves 1000, split into about 620 and 380.
      c.weightx = 0.62;
      c.gridx = 0;
      c.insets = new java.awt.Insets(0, 0, 0, 14);
      pair.add(recentSlot, c);
      c.gridx = 1;
      c.weightx = 0.38;
      c.insets = new java.awt.Insets(0, 0, 0, 0);
      pair.add(pendingSlot, c);
      activity.add(pair);
    }
    activity.revalidate();
    activity.repaint();
  }

  /**
   * Builds one period card. The today card uses highlight colours, and the amount label is
   * registered in figures, tagged with its period, for updateFigures.
   */
  private JComponent metric(SalesOverview.Period period) {
    boolean today = period == SalesOverview.Period.TODAY;
    Theme.Rounded card =
        new Theme.Rounded(
            today ? Theme.color(HOME_TODAY) : Theme.color(CARD),
            today ? Theme.color(HOME_TODAY_BORDER) : EDGE,
            18);
    card.setLayout(new BorderLayout(0, 5));
    card.setBorder(Theme.pad(shortWindow ? 7 : 12, 14));
    JPanel top = Theme.panel(new BorderLayout());
    top.add(
        LocalizedText.wrappedLabel(
            periodTitle(period), 13, today ? Theme.BLUE : Theme.INK, true));
    top.add(Theme.label(Money.symbol(store.currency()), 10, today ? Theme.BLUE : SECONDARY, true), BorderLayout.EAST);
    card.add(top, BorderLayout.NORTH);
    // FittedFigure shrinks its font so long amounts stay inside narrow cards.
    JLabel amount = new FittedFigure();
    amount.setName("sales-" + period.key);
    amount.putClientProperty("period", period);
    amount.setForeground(Theme.INK);
    card.add(amount);
    figures.add(amount);
    // The caption is dropped in short windows to fit the 60 pixel tiles.
    if (!shortWindow) card.add(LocalizedText.wrappedLabel(periodCaption(period), 11, SECONDARY, false), BorderLayout.SOUTH);
    return card;
  }

  /**
   * Writes the text, tooltip and accessible name of every current figure, then updates the
   * toggle's caption, icon and description to match revealed.
   */
  private void updateFigures() {
    for (JLabel figure : figures) {
      SalesOverview.Period period = (SalesOverview.Period) figure.getClientProperty("period");
      // Uses the first metric whose period matches. The result is null when there is no overview
      // or no metric for that period.
      SalesOverview.Metric metric =
          overview == null
              ? null
              : overview.metrics().stream()
                  .filter(m -> m.period() == period)
                  .findFirst()
                  .orElse(null);
      // Three outcomes: the mask while hidden, the amount formatted in the overview's currency, or
      // the localized "unavailable" text when the metric or its amount is missing.
      String value =
          !revealed
              ? MASK
              : metric != null && metric.amount() != null
                  ? Money.fixed(metric.amount(), overview.currency())
                  : text("unavailable").render();
      figure.setText(value);
      // The tooltip repeats a real amount only; masked or unavailable figures have no tooltip.
      figure.setToolTipText(
          revealed && metric != null && metric.amount() != null ? value : null);
      // The accessible name embeds the displayed value, so a masked figure is read out with the
      // mask, never the amount.
      figure
          .getAccessibleContext()
          .setAccessibleName(
              UiText.key(
                      "home.homeScreen.sales",
                      Map.of(
                          "value1", periodTitle(period).render(),
                          "value2", store.currency(),
                          "value3", value))
                  .render());
    }
    // Skipped while the visibility toggle has not been created yet.
    if (visibility != null) {
      visibility.setText(text(revealed ? "hideFigures" : "showFigures").render());
      visibility.setIcon(new Theme.Glyph(revealed ? "eye-off" : "eye", 18, SECONDARY));
      visibility
          .getAccessibleContext()
          .setAccessibleDescription(
              text(
                      revealed
                          ? "hideThePermittedSalesFigures"
                          : "revealOnlyTheSalesFiguresAvailableToYourRole")
                  .render());
    }
  }

  /**
   * Prefixes a message suffix with the home screen's key namespace.
   */
  private static UiText text(String suffix) {
    return UiText.key("home.homeScreen." + suffix);
  }

  private static UiText periodTitle(SalesOverview.Period period) {
    return UiText.key(
        "home.salesOverview."
            + switch (period) {
              case TODAY -> "today";
              case MONTH -> "thisMonth";
              case YEAR -> "thisYear";
              case TOTAL -> "allTime";
            });
  }

  private static UiText periodCaption(SalesOverview.Period period) {
    return UiText.key(
        "home.salesOverview."
            + switch (period) {
              case TODAY -> "dailySales";
              case MONTH -> "monthToDate";
              case YEAR -> "yearToDate";
              case TOTAL -> "sinceYourStoreOpened";
            });
  }

  /**
   * While loading it reports an update in progress. With a clean load and an overview it reports
   * when the data was fetched, formatted in the system time zone with a 24-hour pattern for French
   * and a 12-hour pattern otherwise, or "date not recorded" when there is no timestamp. Any other
   * case reports the summary as unavailable.
   */
  private String freshness() {
    if (loading) return text("updatingYourSummary").render();
    if (failure.render().isBlank() && overview != null) {
      String date =
          overview.fetchedAt() == null
              ? Messages.text("shared.format.displayDates.dateNotRecorded")
              : DateTimeFormatter.ofPattern(
                      AppLocale.language().equals("fr") ? "d MMM uuuu, HH:mm" : "d MMM uuuu, h:mm a",
                      AppLocale.locale())
                  .format(overview.fetchedAt().atZone(ZoneId.systemDefault()));
      return UiText.key("home.homeScreen.updated", Map.of("value1", date)).render();
    }
    return text("summaryUnavailable").render();
  }

  /**
   * Builds a read-only text area for messages. Its caret is replaced with one that never updates,
   * keeping the original blink rate, and it revalidates on resize so wrapped text can recompute
   * its height.
   */
  private static JTextArea passiveCopy(UiText text, int size, Color color) {
    var area = LocalizedText.copy(text, size, color, false);
    // A caret that never updates keeps text changes from scrolling the surrounding view.
    DefaultCaret caret = new DefaultCaret();
    caret.setBlinkRate(area.getCaret().getBlinkRate());
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    area.setCaret(caret);
    area.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            area.revalidate();
          }
        });
    return area;
  }

  /**
   * Wraps a child in a slot with a fixed height, the larger of the given minimum and the child's
   * preferred height, and a flexible width. In the column it then stretches sideways but never
   * vertically.
   */
  private static void block(JPanel body, JComponent child, int height) {
    JPanel slot =
        new JPanel(new BorderLayout()) {
          @Override
          public Dimension getPreferredSize() {
            return new Dimension(
                600, Math.max(height, child.getPreferredSize().height));
          }

          @Override
          public Dimension getMinimumSize() {
            return new Dimension(0, getPreferredSize().height);
          }

          @Override
          public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
          }
        };
    slot.setOpaque(false);
    slot.add(child);
    Theme.add(body, slot);
  }

  /**
   * An amount label that steps its bold font down from 24 to no less than 14 until the text fits
   * both its width and its height.
   */
  private static final class FittedFigure extends JLabel {
    private static final int STANDARD_SIZE = 24;
    private static final int MINIMUM_SIZE = 14;

    FittedFigure() {
      // Disables HTML rendering so an amount starting with an HTML tag is shown as literal text.
      putClientProperty("html.disable", true);
      setFont(Theme.font(STANDARD_SIZE, true));
    }

    @Override
    public void setText(String text) {
      super.setText(text);
      // Refits against the current bounds every time the text changes.
      fit(getWidth(), getHeight());
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
      // Refitting before the bounds are applied means the font already suits the new size when the
      // label is laid out and painted.
      fit(width, height);
      super.setBounds(x, y, width, height);
    }

    /**
     * Before the label has any width, available is not positive and the font is reset to 24; a
     * height of zero skips the height test. For example, with 90 usable pixels, an amount that is
     * too wide at 24 is tried at 23, 22 and so on until it fits or reaches 14.
     */
    private void fit(int width, int height) {
      var insets = getInsets();
      int available = width - insets.left - insets.right;
      int size = STANDARD_SIZE;
      if (available > 0)
        while (size > MINIMUM_SIZE
            && (getFontMetrics(Theme.font(size, true))
                        .stringWidth(getText() == null ? "" : getText())
                    > available
                || height > 0
                    && getFontMetrics(Theme.font(size, true)).getHeight()
                        > height - insets.top - insets.bottom)) size--;
      setFont(Theme.font(size, true));
    }
  }

  /**
   * A panel with no layout manager that places its tiles in an equal-width grid. The column count
   * depends on a width breakpoint, and the row height is the tallest need among the tiles.
   */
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
      setLayout(null);
      setAlignmentX(LEFT_ALIGNMENT);
      // Lay the tiles out again whenever the panel is resized.
      addComponentListener(
          new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              revalidate();
            }
          });
    }

    /**
     * At or above the breakpoint it uses wideColumns, and below it uses 2 when wideColumns is 4 or
     * 1 otherwise. The result never exceeds the tile count and is never below 1; for example, a
     * single tile in a 700 pixel panel gives 1 column.
     */
    int columns() {
      return Math.max(
          1,
          Math.min(
              getComponentCount(),
              getWidth() >= breakpoint ? wideColumns : wideColumns == 4 ? 2 : 1));
    }

    int rows() {
      // Ceiling division: 4 tiles in 2 columns give 2 rows, 3 tiles in 2 columns also give 2, and
      // no tiles give 0.
      return (getComponentCount() + columns() - 1) / columns();
    }

    /**
     * Starts from the configured tile height, or 176 for a three-column grid folded into one
     * column. It then raises the height to each card's need: insets, one 14 point bold line for
     * the amount, and the heading and caption heights plus the layout gap for each.
     */
    int height() {
      int measured = wideColumns == 3 && columns() == 1 ? 176 : tileHeight;
      // Tiles grow to fit the tallest card, including its wrapped labels.
      for (var component : getComponents()) {
        if (component instanceof JPanel tile
            && tile.getLayout() instanceof BorderLayout layout) {
          var insets = tile.getInsets();
          int needed =
              insets.top
                  + insets.bottom
                  + getFontMetrics(Theme.font(14, true)).getHeight();
          for (String edge : new String[] {BorderLayout.NORTH, BorderLayout.SOUTH}) {
            var label = layout.getLayoutComponent(edge);
            if (label != null) needed += label.getPreferredSize().height + layout.getVgap();
          }
          measured = Math.max(measured, needed);
        }
      }
      return measured;
    }

    @Override
    public Dimension getPreferredSize() {
      // An explicitly set size, as in the single-period row, wins. Otherwise 4 tiles in 2 rows of
      // 96 with a 10 pixel gap ask for 2 × 96 + 10 = 202 pixels of height.
      return isPreferredSizeSet()
          ? super.getPreferredSize()
          : new Dimension(600, rows() * height() + Math.max(0, rows() - 1) * gap);
    }

    @Override
    public Dimension getMaximumSize() {
      return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    public Dimension getMinimumSize() {
      return new Dimension(0, getPreferredSize().height);
    }

    @Override
    public void doLayout() {
      int columns = columns();
      int width = Math.max(0, (getWidth() - (columns - 1) * gap) / columns);
      for (int i = 0; i < getComponentCount(); i++) {
        var tile = (javax.swing.JComponent) getComponent(i);
        // Only three-column grids get their padding adjusted here: 16 pixels top and bottom in a
        // single column and 20 otherwise.
        if (wideColumns == 3) tile.setBorder(Theme.pad(columns == 1 ? 16 : 20, 20));
        tile.setBounds(
            i % columns * (width + gap), i / columns * (height() + gap), width, height());
      }
    }
  }
}
