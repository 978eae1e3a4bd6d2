/*
 * Builds the retail screen that lists dining sessions, shows one session's orders in a side
 * drawer, and prints a combined receipt for the orders a user picks. load() fetches the session
 * list through pos.commands, keeps a copy in sessions, and render() filters that copy on the
 * client by search text and status. open() swaps the whole panel for a WorkstationDrawer,
 * readDetails() fills it, and a SessionDrawer builds the order cards, the checkboxes and the print
 * flow. Counter tickets drop stale background replies. The drawerOpen and printing flags decide
 * when loading, opening, navigating back and closing are allowed.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * The panel's single child is either page (the list view) or a WorkstationDrawer built around
 * page; showDrawer and closeDrawer swap between the two.
 */
final class DiningSessionsScreen extends JPanel {
  /**
   * Key namespace joined to every suffix passed to the ui(...) helpers at the bottom of the class.
   */
  private static final String PREFIX = "retail.diningSessionsScreen.";

  private final PosScreen pos;
  private final JPanel page = Theme.panel(new BorderLayout(0, 10));
  private final JPanel rows = Theme.column();
  /**
   * Footer status line; its shown text comes from statusText, so it must be changed through
   * status(...) rather than setText.
   */
  private final JTextArea status = copy("", 12, Theme.MUTED);
  private final JTextField search = new JTextField();
  /**
   * The item strings are only display keys for filterText; render() filters by selected index,
   * where 1 keeps ACTIVE, 2 keeps CLOSED, 3 keeps every other status, and 0 keeps all.
   */
  private final JComboBox<String> filter =
      new JComboBox<>(new String[] {"All sessions", "Running", "Closed", "Other"});
  private final JButton refresh;
  private final JScrollPane list;
  /**
   * Last successfully loaded session array; it is replaced only when a list request succeeds, so a
   * failed refresh leaves the previous data in memory.
   */
  private JsonNode sessions = Json.MAPPER.createArrayNode();
  /**
   * Incremented by each load(); a reply is applied only if its ticket still equals this value.
   */
  private int listRequest;
  /**
   * Ticket for the drawer's detail fetch; closeDrawer also increments it so that replies arriving
   * after a close are ignored.
   */
  private int detailRequest;
  /**
   * True once sessions holds the result of the latest load; the search and filter listeners skip
   * render() while it is false so they do not replace the loading placeholder.
   */
  private boolean loaded;
  /**
   * Set while the drawer is shown; load(), open() and the back action do nothing while it is true.
   */
  private boolean drawerOpen;
  /**
   * Set during receipt preparation and printing; closeDrawer refuses to close while it is true.
   */
  private boolean printing;
  /**
   * Component that had keyboard focus when the drawer opened; focus goes back to it after the
   * drawer closes.
   */
  private Component returnFocus;
  /**
   * Receipt preview currently shown inside the drawer, or null; the Escape binding and
   * printersChanged both act on it only when it is present.
   */
  private CombinedDiningPrintPanel preview;
  private UiText statusText = ui("loadingSessions");

  /**
   * Forwards a printer change only to an open preview; with no preview there is nothing to reload.
   */
  void printersChanged() {
    if (preview != null) {
      preview.reload();
    }
  }

  /**
   * Builds the header, the search and filter tools, the scrolling list and the footer status, and
   * then starts the first load.
   */
  DiningSessionsScreen(PosScreen pos, Runnable back) {
    super(new BorderLayout());
    this.pos = pos;
    setName("diningSessionsScreen");

    // The status area reads statusText through a supplier, so it shows whatever status(...) stored
    // last.
    LocalizedText.text(status, () -> statusText.render());
    // The combo box shows localized labels for its English item strings by mapping each value
    // through filterText.
    Theme.labels(filter, value -> filterText(String.valueOf(value)).render());
    LocalizedText.bind(filter, "items", filter::repaint);
    page.setBackground(Theme.color(ColorToken.HOME_CANVAS));
    page.setOpaque(true);
    page.setBorder(Theme.pad(10, 14));
    add(page);

    JPanel top = Theme.panel(new BorderLayout(0, 10));
    JPanel heading = Theme.panel(new BorderLayout(10, 0));
    JButton goBack =
        LocalizedText.action(
            ui("backToPos"),
            "backFromDiningSessions",
            false,
            () -> {
              // The back action is ignored while a drawer is open, so the screen cannot be left
              // with a drawer or a print still active.
              if (!drawerOpen) back.run();
            });
    heading.add(goBack, BorderLayout.WEST);

    heading.add(
        PosIdentity.heading(
            LocalizedText.label(PREFIX + "diningSessions", 20, Theme.INK, true), true),
        BorderLayout.CENTER);
    // Refresh runs load(), which disables this button until the request finishes.
    refresh =
        LocalizedText.action(
            ui("refresh"), "refreshDiningSessions", false, this::load);
    heading.add(refresh, BorderLayout.EAST);
    top.add(heading, BorderLayout.NORTH);

    JPanel tools = Theme.panel(new BorderLayout(8, 0));
    search.setName("searchDiningSessions");
    LocalizedText.placeholder(
        search,
        PREFIX
            + "searchLoadedSessionsByTableServerOrCustomer");
    search.putClientProperty(
        "JTextField.leadingIcon", new Theme.Glyph("search", 17, Theme.MUTED));
    search.putClientProperty("JTextField.showClearButton", true);
    search.setPreferredSize(new Dimension(280, 44));
    LocalizedText.bind(
        search,
        "accessible",
        () -> search.getAccessibleContext().setAccessibleName(ui("searchLoadedDiningSessions").render()));
    filter.setName("filterDiningSessions");
    filter.setPreferredSize(new Dimension(155, 44));
    LocalizedText.bind(
        filter,
        "accessible",
        () -> filter.getAccessibleContext().setAccessibleName(ui("sessionStatus").render()));
    tools.add(search);
    tools.add(filter, BorderLayout.EAST);
    top.add(tools);
    page.add(top, BorderLayout.NORTH);

    list = scrollRows(rows);
    list.setName("diningSessionsList");
    page.add(list);
    page.add(LoadingIndicator.beside(status), BorderLayout.SOUTH);

    // Search and filter changes re-run render() against the data already loaded and do not fetch
    // again.
    search.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
      if (loaded) render();
    }));
    filter.addActionListener(e -> {
      if (loaded) render();
    });
    // The first fetch starts from the constructor, so the list begins in its loading state.
    load();
  }

  /**
   * Takes a new ticket, clears the rows, shows a loading placeholder and then fetches sessions in
   * the background. Suppose Refresh is pressed twice: the tickets are 1 and 2, and when the reply
   * for ticket 1 comes back currentList(1) is false, so only the reply for ticket 2 is applied. On
   * failure the rows show an error and a Try again button that calls load() again.
   */
  private void load() {
    if (drawerOpen) return;
    final int ticket = ++listRequest;
    loaded = false;
    refresh.setEnabled(false);
    rows.removeAll();
    status.setForeground(Theme.MUTED);
    status(ui("loadingDiningSessions"));
    empty(rows, ui("gettingYourSessions"), ui("loadingTableCustomerAndServerDetails"));
    redraw(rows);
    WorkspaceUi.background(status, pos.commands::diningSessions, data -> {
      if (!currentList(ticket)) return;
      refresh.setEnabled(true);
      // A deep copy is stored so that later render() calls work on this screen's own tree.
      sessions = data.deepCopy();
      loaded = true;
      render();
    }, ex -> {
      if (!currentList(ticket)) return;
      refresh.setEnabled(true);
      // rows is cleared again because the loading placeholder added earlier is still there.
      rows.removeAll();
      empty(rows, ui("sessionsCouldNotBeLoaded"), ui("checkYourConnectionAndTryAgain"));
      Theme.add(rows, LocalizedText.action(
          ui("tryAgain"),
          "retryDiningSessions",
          true,
          this::load));
      status(ui("sessionsUnavailable"));
      // Expired-session handling is handed to pos; the error panel above is shown whatever that
      // call returns.
      pos.handleExpired(ex);
      redraw(rows);
    });
  }

  /**
   * A reply is current only if no newer load started and pos still reports this screen as current,
   * so late replies after navigating away are dropped.
   */
  private boolean currentList(int ticket) {
    return ticket == listRequest && pos.isCurrent(this);
  }

  /**
   * Rebuilds the rows from sessions using the filter index and the lowercased search text. An
   * empty query matches every session, because contains("") is true. A session whose status is
   * "active" becomes ACTIVE and appears under Running; a blank status becomes "" and appears only
   * under Other and All.
   */
  private void render() {
    rows.removeAll();
    String query = search.getText().trim().toLowerCase(Locale.ROOT);
    int shown = 0;
    for (JsonNode session : sessions) {
      String state = DiningSessionPresentation.text(session, "status").toUpperCase(Locale.ROOT);
      boolean matches =
          switch (filter.getSelectedIndex()) {
            case 1 -> "ACTIVE".equals(state);
            case 2 -> "CLOSED".equals(state);
            case 3 -> !List.of("ACTIVE", "CLOSED").contains(state);
            default -> true;
          };
      if (matches && DiningSessionPresentation.searchable(session).contains(query)) {
        Theme.add(rows, sessionRow(session));
        Theme.gap(rows, 8);
        shown++;
      }
    }
    // The two empty states are different: no sessions loaded at all, or sessions loaded but none
    // passing the search and filter. shown can only be 0 in both branches, so rows holds nothing
    // else.
    if (sessions.isEmpty())
      empty(rows, ui("noDiningSessionsYet"),
          ui("sessionsStartedDuringDiningCheckoutWillAppearHere"));
    else if (shown == 0)
      empty(rows, ui("noMatchingSessions"),
          ui("tryAnotherTableServerOrCustomerOrChooseAllSessions"));
    // Reports shown against loaded, for example value1 = 3 and value2 = 10 when three of ten
    // sessions pass the search and filter.
    status(ui(
        "ofLoadedSessionsSearchAndFiltersApplyToThisList",
        Map.of("value1", shown, "value2", sessions.size())));
    redraw(rows);
  }

  /**
   * Builds one session card with the table title, a status badge, server and customer, an optional
   * location, an optional amounts strip, a timing line, and View and Receipt buttons. The card and
   * its buttons are named with the session id.
   */
  private JComponent sessionRow(JsonNode session) {
    JPanel card = card();
    String id = DiningSessionPresentation.text(session, "id");
    card.setName("diningSessionHistory-" + id);
    JPanel content = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(10, 0));
    JTextArea title = localizedCopy(DiningSessionPresentation.tableText(session), 16, Theme.INK);
    title.setFont(Theme.font(16, true));
    heading.add(title, BorderLayout.CENTER);
    // The badge is drawn in the highlighted dining style only when the status, uppercased, equals
    // ACTIVE.
    heading.add(badge(
        DiningSessionPresentation.statusText(session),
        "ACTIVE".equals(DiningSessionPresentation.text(session, "status").toUpperCase(Locale.ROOT))),
        BorderLayout.EAST);
    Theme.add(content, heading);
    Theme.gap(content, 5);
    Theme.add(content, localizedCopy(
        ui(
            "serverCustomer",
            Map.of(
                "value1", DiningSessionPresentation.personText(session.path("server")),
                "value2", DiningSessionPresentation.personText(session.path("customer")))),
        12,
        Theme.MUTED));

    String location = DiningSessionPresentation.text(session.path("table"), "location_name");
    if (!location.isBlank()) {
      Theme.gap(content, 3);
      Theme.add(content, copy(location, 11, Theme.MUTED));
    }
    // The amounts strip is added only when the lookup over these total and payment field names
    // returns something other than a null node.
    if (!DiningSessionPresentation.value(session, "total_amount", "totalAmount", "total", "total_paid", "total_balance").isNull()) {
      Theme.gap(content, 7);
      Theme.add(content, amounts(session, true));
    }
    card.add(content);
    JPanel bottom = Theme.panel(new BorderLayout(12, 0));
    JTextArea timing = copy("", 11, Theme.MUTED);
    // Timing text is produced by a supplier, so it is recomputed each time LocalizedText renders
    // it rather than fixed when the card is built.
    LocalizedText.text(timing, () -> sessionTiming(session, id));
    bottom.add(timing, BorderLayout.CENTER);
    JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    // View opens the drawer in detail mode; the Receipt button below opens the same drawer
    // straight into receipt selection.
    JButton view =
        LocalizedText.action(
            ui("viewSession"),
            "diningSessionDetails-" + id,
            false,
            () -> open(session, false));
    LocalizedText.tooltip(view, PREFIX + "viewOrdersItemsAndBalances");
    actions.add(view);
    actions.add(LocalizedText.action(
        ui("receipt"),
        "diningSessionPrint-" + id,
        false,
        () -> open(session, true)));
    bottom.add(actions, BorderLayout.EAST);
    card.add(bottom, BorderLayout.SOUTH);
    return card;
  }

  /**
   * Session-level strip whose fallback currency is the store currency.
   */
  private JPanel amounts(JsonNode row, boolean session) {
    return amounts(row, session, pos.store.currency());
  }

  /**
   * Builds a three-column strip of Total, Paid and Balance due. With session true it reads the
   * session field names and checks for mixed currencies. With false it reads order field names and
   * uses the fallback passed in. When mixed is true, the three values become placeholders, because
   * one currency total cannot be shown.
   */
  private JPanel amounts(JsonNode row, boolean session, String fallback) {
    JPanel strip = Theme.panel(new GridLayout(1, 3, 10, 0));
    String currency =
        session
            ? DiningSessionPresentation.sessionCurrency(row, fallback)
            : DiningSessionPresentation.currency(row, fallback);
    // Mixed currencies are checked only for sessions; order strips always show their own amounts.
    boolean mixed = session && DiningSessionPresentation.mixed(row, pos.store.currency());
    strip.add(metric(
        ui("total"),
        mixed
            ? ui("multipleCurrencies")
            : DiningSessionPresentation.amountText(
                row, currency, session ? "total_amount" : "total", "totalAmount", "total_amount"),
        false));
    strip.add(metric(
        ui("paid"),
        mixed
            ? ui("seeOrders")
            : DiningSessionPresentation.amountText(row, currency, "total_paid", "totalPaid", "paid"),
        false));
    strip.add(metric(
        ui("balanceDue"),
        mixed
            ? ui("seeOrders")
            : DiningSessionPresentation.amountText(
                row, currency, session ? "total_balance" : "balance", "totalBalance", "total_balance"),
        true));
    return strip;
  }

  /**
   * Remembers the focused component, sets drawerOpen, disables every control on page, takes a new
   * detail ticket, shows the drawer with a loading line, and then fetches the session. A second
   * call while the drawer is open returns at once.
   */
  private void open(JsonNode summary, boolean receiptMode) {
    if (drawerOpen) return;
    returnFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    drawerOpen = true;
    setControls(page, false);
    int ticket = ++detailRequest;
    JPanel content = Theme.panel(new BorderLayout(0, 8));
    content.setName("diningSessionDrawerContent");
    JTextArea progress =
        localizedCopy(
            ui("loadingOrdersAndSessionDetails"),
            13,
            Theme.MUTED);
    content.add(LoadingIndicator.beside(progress), BorderLayout.NORTH);
    showDrawer(content);
    readDetails(summary, receiptMode, content, progress, ticket);
  }

  /**
   * Fetches the full session by the summary's id. The reply is used only if it is a JSON object
   * whose id matches the summary id; any other shape goes to the same failure panel as an
   * exception.
   */
  private void readDetails(
      JsonNode summary,
      boolean receiptMode,
      JPanel content,
      JTextArea progress,
      int ticket) {
    WorkspaceUi.background(
        progress,
        () -> pos.commands.diningSession(DiningSessionPresentation.text(summary, "id")),
        detail -> {
          if (!currentDetail(ticket)) return;
          // The id check keeps a reply for a different session from filling this drawer.
          if (detail.isObject() && DiningSessionPresentation.text(summary, "id").equals(DiningSessionPresentation.text(detail, "id"))) {
            // The SessionDrawer instance is not stored; it fills content and stays reachable
            // through the listeners it installs.
            new SessionDrawer(content, detail.deepCopy(), receiptMode);
            redraw(content);
          } else {
            detailFailure(summary, receiptMode, content, ticket);
          }
        },
        ex -> {
          if (!currentDetail(ticket)) return;
          // When handleExpired reports that it dealt with the error, no failure panel is built
          // here.
          if (!pos.handleExpired(ex)) detailFailure(summary, receiptMode, content, ticket);
        });
  }

  /**
   * A detail reply counts only while the drawer is open, its ticket is the latest and the screen
   * is current. For example: open (ticket 1), close (detailRequest becomes 2), open again (ticket
   * 3); a late reply for ticket 1 is dropped.
   */
  private boolean currentDetail(int ticket) {
    return drawerOpen && ticket == detailRequest && pos.isCurrent(this);
  }

  /**
   * Replaces the drawer content with an error and a Try again button. The retry reuses the same
   * ticket, which stays valid as long as the drawer has not been closed in the meantime.
   */
  private void detailFailure(JsonNode summary, boolean receiptMode, JPanel content, int ticket) {
    content.removeAll();
    JPanel message = Theme.column();
    empty(
        message,
        ui("sessionCouldNotBeLoaded"),
        ui("checkYourConnectionThenTryAgain"));
    Theme.add(message, LocalizedText.action(
        ui("tryAgain"),
        "retryDiningSessionDetails",
        true,
        () -> {
          content.removeAll();
          JTextArea progress =
              localizedCopy(
                  ui("loadingOrdersAndSessionDetails"),
                  13,
                  Theme.MUTED);
          content.add(LoadingIndicator.beside(progress), BorderLayout.NORTH);
          redraw(content);
          readDetails(summary, receiptMode, content, progress, ticket);
        }));
    content.add(message, BorderLayout.NORTH);
    redraw(content);
  }

  /**
   * Removes page from this panel and adds a WorkstationDrawer that receives page, a 740 width and
   * closeDrawer as its close action. It also binds Escape for the whole window while the drawer is
   * shown.
   */
  private void showDrawer(JPanel content) {
    removeAll();
    WorkstationDrawer drawer =
        new WorkstationDrawer(
            page,
            ui("sessionDetails"),
            ui("ordersItemsAndBalances"), content, 740,
            this::closeDrawer,
            true);
    drawer.setName("diningSessionDrawer");
    add(drawer);
    getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "dismissSessionDrawer");
    getActionMap().put("dismissSessionDrawer", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // When a receipt preview is showing, Escape steps back to order selection instead of
        // closing the drawer.
        if (preview != null) preview.returnToSelection();
        else closeDrawer();
      }
    });
    // The close button is found by component name so it can get a tooltip; if no such button
    // exists, the tooltip is skipped.
    Component close = findNamed(drawer, "closePosDrawer");
    if (close instanceof JButton button) {
      LocalizedText.tooltip(
          button,
          PREFIX + "closeAndReturnToSessionsEsc");
    }
    redraw(this);
  }

  /**
   * Does nothing while printing. Otherwise it disposes of any preview, removes the Escape binding,
   * bumps detailRequest so in-flight detail replies are ignored, puts page back and re-enables its
   * controls.
   */
  private void closeDrawer() {
    if (printing) return;
    if (preview != null) {
      preview.close();
      preview = null;
    }
    getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke("ESCAPE"));
    detailRequest++;
    drawerOpen = false;
    removeAll();
    add(page);
    setControls(page, true);
    // setControls enabled every button, Refresh included, so Refresh is disabled again here if a
    // list load is still running.
    refresh.setEnabled(loaded);
    redraw(this);
    // Focus is restored in a later event, after the current one finishes, so the restored
    // component tree is in place first.
    if (returnFocus != null) SwingUtilities.invokeLater(returnFocus::requestFocusInWindow);
  }

  /**
   * Searches the whole screen, not only the drawer, for the close button, and does nothing when it
   * is absent.
   */
  private void setDrawerCloseEnabled(boolean enabled) {
    Component button = findNamed(this, "closePosDrawer");
    if (button != null) button.setEnabled(enabled);
  }

  /**
   * Depth-first search that returns the first component with the given name, checking the root
   * first; returns null if nothing matches.
   */
  private static Component findNamed(Component root, String name) {
    if (name.equals(root.getName())) return root;
    if (root instanceof Container parent) {
      for (Component child : parent.getComponents()) {
        Component result = findNamed(child, name);
        if (result != null) return result;
      }
    }
    return null;
  }

  /**
   * Enables or disables only buttons (checkboxes included, as they extend AbstractButton), text
   * fields and combo boxes, recursing through every container; labels and text areas are left
   * alone.
   */
  private static void setControls(Component root, boolean enabled) {
    if (root instanceof AbstractButton
        || root instanceof JTextField
        || root instanceof JComboBox) root.setEnabled(enabled);
    if (root instanceof Container parent) {
      for (Component child : parent.getComponents()) setControls(child, enabled);
    }
  }

  /**
   * Drawer body for one loaded session. orders and choices are parallel lists: choices.get(i) is
   * the checkbox for orders.get(i), because orderCard adds one checkbox per order in the same loop
   * order. updateSelection, print and selectionCaption all depend on that pairing.
   */
  private final class SessionDrawer {
    private final JsonNode session;
    private final JPanel content;
    private final JPanel orderRows = Theme.column();
    private final JPanel footer = Theme.panel(new BorderLayout(0, 6));
    private final List<JsonNode> orders = new ArrayList<>();
    private final List<JCheckBox> choices = new ArrayList<>();
    private final JTextArea feedback = copy("", 12, Theme.MUTED);
    private final JTextArea selection = copy("", 12, Theme.INK);
    private final JButton print =
        LocalizedText.action(
            ui("printSelectedOrders"),
            "printCombinedDiningReceipt",
            true,
            this::print);
    private final JButton select =
        LocalizedText.action(
            ui("selectForReceipt"),
            "selectSessionReceipt",
            true,
            () -> mode(true));
    private final JButton cancel =
        LocalizedText.action(
            ui("backToDetails"),
            "cancelSessionReceipt",
            false,
            () -> mode(false));
    /**
     * Select all checkbox; it sets every choice, and updateSelection keeps it in sync when choices
     * change one by one.
     */
    private final JCheckBox all = new JCheckBox();
    private UiText feedbackText = UiText.literal("");
    /**
     * True while the checkboxes and print controls are visible; print can only be enabled in this
     * mode.
     */
    private boolean receiptMode;

    /**
     * Clears content and builds the summary card, the order list and the footer of controls and
     * messages, and then applies the starting mode.
     */
    SessionDrawer(JPanel content, JsonNode session, boolean receiptMode) {
      this.content = content;
      this.session = session;
      content.removeAll();
      JPanel body = Theme.column();
      JPanel summary = card();
      summary.setBorder(Theme.pad(10, 12));
      JPanel info = Theme.column();
      JPanel title = Theme.panel(new BorderLayout(8, 0));
      // Both message areas read from suppliers, so feedback shows feedbackText and selection
      // recomputes its caption whenever it renders.
      LocalizedText.text(feedback, () -> feedbackText.render());
      LocalizedText.text(selection, this::selectionCaption);
      LocalizedText.text(
          all,
          ui("selectAllOrders"));
      JTextArea table = localizedCopy(DiningSessionPresentation.tableText(session), 17, Theme.INK);
      table.setFont(Theme.font(17, true));
      title.add(table, BorderLayout.CENTER);
      title.add(badge(
          DiningSessionPresentation.statusText(session),
          "ACTIVE".equals(DiningSessionPresentation.text(session, "status").toUpperCase(Locale.ROOT))),
          BorderLayout.EAST);
      Theme.add(info, title);
      Theme.gap(info, 6);
      Theme.add(info, localizedCopy(
          ui(
              "sessionServerCustomer",
              Map.of(
                  "value1", DiningSessionPresentation.text(session, "id"),
                  "value2", DiningSessionPresentation.personText(session.path("server")),
                  "value3", DiningSessionPresentation.personText(session.path("customer")))),
          12,
          Theme.MUTED));
      Theme.gap(info, 7);
      Theme.add(info, amounts(session, true));
      Theme.gap(info, 7);
      JTextArea times = copy("", 11, Theme.MUTED);
      LocalizedText.text(times, () -> detailTiming(session));
      Theme.add(info, times);
      if (!DiningSessionPresentation.text(session, "note").isBlank()) {
        Theme.gap(info, 5);
        Theme.add(info, localizedCopy(
            ui("note", Map.of("value1", DiningSessionPresentation.text(session, "note"))),
            12,
            Theme.INK));
      }
      summary.add(info);
      Theme.add(body, summary);
      Theme.gap(body, 12);
      // A missing or non-array orders field iterates as nothing, which leaves orders empty.
      for (JsonNode order : session.path("orders")) orders.add(order);
      JPanel orderHeading = Theme.panel(new BorderLayout(8, 0));
      orderHeading.add(LocalizedText.text(Theme.label("", 15, Theme.INK, true),
          ui("orders", Map.of("value1", orders.size()))), BorderLayout.CENTER);
      all.setName("selectAllSessionOrders");
      all.setOpaque(false);
      all.setFont(Theme.font(12, true));
      // Select all copies its own state to every order checkbox and then recomputes the caption
      // and print state.
      all.addActionListener(e -> {
        choices.forEach(choice -> choice.setSelected(all.isSelected()));
        updateSelection();
      });
      Theme.add(body, orderHeading);
      Theme.gap(body, 6);
      for (JsonNode order : orders) {
        Theme.add(orderRows, orderCard(order));
        Theme.gap(orderRows, 8);
      }
      // An empty orders array and a missing orders field get different messages; only the second
      // tells the user to reopen the session.
      if (orders.isEmpty())
        empty(
            orderRows,
            ui(
                session.path("orders").isArray()
                    ? "noOrdersInThisSession"
                    : "ordersAreUnavailable"),
            ui(
                session.path("orders").isArray()
                    ? "ordersAddedToThisTableWillAppearHere"
                    : "closeAndReopenTheSessionToTryAgain"));
      Theme.add(body, orderRows);
      content.add(scrollRows(body));
      JPanel controls = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      controls.add(all);
      controls.add(select);
      controls.add(cancel);
      controls.add(print);
      JPanel messages = Theme.column();
      Theme.add(messages, selection);
      Theme.add(messages, LoadingIndicator.beside(feedback));
      footer.add(messages, BorderLayout.NORTH);
      footer.add(controls, BorderLayout.CENTER);
      content.add(footer, BorderLayout.SOUTH);
      // Receipt selection is unavailable when there are no orders.
      select.setEnabled(!orders.isEmpty());
      // Mode is applied last, after every control exists, so opening through the Receipt button
      // goes straight to selection.
      mode(receiptMode);
    }

    /**
     * Builds one order card: a checkbox selected by default so every order starts included, the
     * reference, a payment badge, meta text, an item preview, an amounts strip in the session
     * currency, and a hidden item breakdown with a toggle button.
     */
    private JPanel orderCard(JsonNode order) {
      JPanel card = card();
      JPanel body = Theme.column();
      String id = DiningSessionPresentation.text(order, "id");
      card.setName("sessionOrderCard-" + id);
      JCheckBox choice = new JCheckBox();
      choice.setName("sessionOrder-" + id);
      choice.setSelected(true);
      choice.setOpaque(false);
      choice.setPreferredSize(new Dimension(44, 44));
      LocalizedText.bind(
          choice,
          "accessible",
          () ->
              choice.getAccessibleContext()
                  .setAccessibleName(
                      ui(
                              "includeInReceipt",
                              Map.of("value1", DiningSessionPresentation.referenceText(order)))
                          .render()));
      choice.addActionListener(e -> updateSelection());
      choices.add(choice);
      JPanel header = Theme.panel(new BorderLayout(5, 0));
      header.add(choice, BorderLayout.WEST);
      JTextArea reference = localizedCopy(DiningSessionPresentation.referenceText(order), 14, Theme.INK);
      reference.setFont(Theme.font(14, true));
      header.add(reference, BorderLayout.CENTER);
      // The badge is highlighted only when the order's balance is a number equal to zero; a
      // missing balance is not highlighted.
      header.add(badge(
          DiningSessionPresentation.paymentText(order),
          Json.number(DiningSessionPresentation.value(order, "balance", "total_balance")) != null
              && Json.number(DiningSessionPresentation.value(order, "balance", "total_balance"))
                  .signum()
                  == 0),
          BorderLayout.EAST);
      Theme.add(body, header);
      JTextArea meta = copy("", 11, Theme.MUTED);
      LocalizedText.text(meta, () -> orderMeta(order));
      Theme.add(body, meta);
      Theme.gap(body, 6);
      JTextArea preview = copy("", 12, Theme.INK);
      LocalizedText.text(preview, () -> DiningSessionPresentation.itemPreview(order));
      Theme.add(body, preview);
      Theme.gap(body, 8);
      Theme.add(body, amounts(order, false, DiningSessionPresentation.sessionCurrency(session, pos.store.currency())));
      JPanel expanded = Theme.column();
      expanded.setName("sessionOrderItems-" + id);
      expanded.setVisible(false);
      populateItems(expanded, order);
      // The button is created with an empty action; the toggle below shows or hides the breakdown
      // and switches the label between view and hide.
      JButton view =
          LocalizedText.action(
              ui("viewItemsBreakdown"),
              "expandSessionOrder-" + id,
              false,
              () -> {});
      view.addActionListener(e -> {
        boolean show = !expanded.isVisible();
        expanded.setVisible(show);
        LocalizedText.text(
            view,
            ui(show ? "hideItemsBreakdown" : "viewItemsBreakdown"));
        redraw(orderRows);
      });
      Theme.gap(body, 8);
      Theme.add(body, view);
      Theme.gap(body, 5);
      Theme.add(body, expanded);
      card.add(body);
      return card;
    }

    /**
     * Fills the hidden breakdown with item rows, the listed charges, an order note and recorded
     * payments. All amounts use the order's currency, falling back to the session's currency and
     * then the store's.
     */
    private void populateItems(JPanel details, JsonNode order) {
      String code =
          DiningSessionPresentation.currency(
              order,
              DiningSessionPresentation.sessionCurrency(session, pos.store.currency()));
      // A non-array items field shows a notice, and the loop below then adds nothing.
      if (!order.path("items").isArray())
        Theme.add(
            details,
            localizedCopy(
                ui("itemDetailsWereNotSuppliedForThisOrder"),
                12,
                Theme.MUTED));
      for (JsonNode item : order.path("items")) {
        JPanel row = Theme.panel(new BorderLayout(10, 0));
        row.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.BORDER_CARD)), Theme.pad(8, 0)));
        JTextArea itemText = copy("", 12, Theme.INK);
        LocalizedText.text(
            itemText,
            () ->
                ui(
                        "unitPrice",
                        Map.of(
                            "value1", DiningSessionPresentation.quantity(item),
                            "value2", DiningSessionPresentation.itemNameText(item),
                            "value3", DiningSessionPresentation.amountText(item, code, "price", "unit_price")))
                    .render());
        row.add(itemText, BorderLayout.CENTER);
        // Lines whose total cannot be worked out show a not-recorded label instead of an amount.
        BigDecimal total = OrderRecord.lineTotal(item);
        row.add(
            LocalizedText.text(
                Theme.label("", 12, Theme.INK, true),
                total == null ? ui("notRecorded") : UiText.literal(Money.format(total, code))),
            BorderLayout.EAST);
        Theme.add(details, row);
        if (!DiningSessionPresentation.text(item, "note").isBlank())
          Theme.add(
              details,
              copy(DiningSessionPresentation.text(item, "note"), 11, Theme.MUTED));
      }
      // Each pair is a JSON field name and a label key suffix; only fields that are present and
      // non-null get a line.
      for (String[] charge :
          new String[][] {
            {"subtotal", "subtotal"},
            {"total_discount", "discount"},
            {"vat", "tax"},
            {"delivery_charge", "delivery"}
          }) {
        if (order.hasNonNull(charge[0])) {
          Theme.gap(details, 4);
          Theme.add(details, localizedCopy(
              ui(
                  "charge",
                  Map.of(
                      "value1", ui(charge[1]),
                      "value2", DiningSessionPresentation.amountText(order, code, charge[0]))),
              12,
              Theme.MUTED));
        }
      }
      if (!DiningSessionPresentation.text(order, "order_desc", "note").isBlank()) {
        Theme.gap(details, 6);
        Theme.add(details, localizedCopy(
            ui(
                "orderNote",
                Map.of("value1", DiningSessionPresentation.text(order, "order_desc", "note"))),
            12,
            Theme.INK));
      }
      // The payments heading appears if either payment key exists. If neither has any entries, a
      // note points the user to the paid amount.
      if (order.has("manual_payments") || order.has("online_payments")) {
        Theme.gap(details, 8);
        Theme.add(details, LocalizedText.label(
            PREFIX + "recordedPayments", 12, Theme.INK, true));
        int paymentCount = 0;
        for (String field : List.of("manual_payments", "online_payments")) {
          for (JsonNode payment : order.path(field)) {
            paymentCount++;
            Theme.gap(details, 5);
            String method = DiningSessionPresentation.text(payment, "payment_mode");
            UiText methodText =
                method.isBlank()
                    ? ui(field.equals("online_payments") ? "onlinePayment" : "payment")
                    : paymentMethodText(method);
            JTextArea paymentText = copy("", 12, Theme.MUTED);
            LocalizedText.text(paymentText, () -> paymentRow(payment, field, code, methodText));
            Theme.add(details, paymentText);
          }
        }
        if (paymentCount == 0) {
          Theme.gap(details, 5);
          Theme.add(details, localizedCopy(ui("noSeparatePaymentRecordsSuppliedSeeThePaidAmountAnd"), 11, Theme.MUTED));
        }
      }
    }

    /**
     * Shows or hides the selection controls for receipt mode and hides Select for receipt in that
     * mode. It also clears and hides feedback, and recomputes the selection caption and print
     * state.
     */
    private void mode(boolean receiptMode) {
      this.receiptMode = receiptMode;
      choices.forEach(choice -> choice.setVisible(receiptMode));
      all.setVisible(receiptMode);
      select.setVisible(!receiptMode);
      cancel.setVisible(receiptMode);
      print.setVisible(receiptMode);
      selection.setVisible(receiptMode);
      feedback(UiText.literal(""));
      feedback.setVisible(false);
      updateSelection();
      redraw(content);
    }

    /**
     * Counts the selected orders and enables Print only when every condition holds. Receipt mode
     * must be on, at least one order selected and nothing already printing. Each selected order
     * must have numeric total, paid and balance and an items array. All selected orders must share
     * one currency, equal to the store currency code. Example: two complete orders in the store
     * currency enable Print; adding one order in another currency gives two currencies and
     * disables it.
     */
    private void updateSelection() {
      int count = 0;
      BigDecimal total = BigDecimal.ZERO;
      boolean known = true;
      boolean complete = true;
      Set<String> currencies = new HashSet<>();
      for (int i = 0; i < choices.size(); i++) {
        if (choices.get(i).isSelected()) {
          count++;
          JsonNode order = orders.get(i);
          BigDecimal amount = Json.number(DiningSessionPresentation.value(order, "total", "total_amount"));
          if (amount == null) known = false;
          else total = total.add(amount);
          complete &=
              amount != null
                  && Json.number(DiningSessionPresentation.value(order, "total_paid", "paid")) != null
                  && Json.number(DiningSessionPresentation.value(order, "balance", "total_balance")) != null
                  && order.path("items").isArray();
          currencies.add(
              DiningSessionPresentation.currency(
                  order, DiningSessionPresentation.sessionCurrency(session, pos.store.currency())));
        }
      }
      // Select all shows checked only when every order is chosen and there is at least one order.
      all.setSelected(count == choices.size() && count > 0);
      selection.setText(selectionCaption());
      print.setEnabled(
          receiptMode
              && count > 0
              && complete
              && currencies.size() == 1
              && currencies.contains(Money.code(pos.store.currency()))
              && !printing);
    }

    /**
     * Prints the selected orders as one receipt. It deep-copies the session, replaces its orders
     * with copies of the chosen ones, sets printing, marks pos busy, and locks the drawer's
     * controls and close button before preparing the receipt in the background. A result that
     * needs review opens a preview; an unprintable result shows its description; anything else is
     * sent to the printer.
     */
    private void print() {
      if (printing || !print.isEnabled()) return;
      ArrayNode included = Json.MAPPER.createArrayNode();
      for (int i = 0; i < choices.size(); i++) {
        if (choices.get(i).isSelected()) included.add(orders.get(i).deepCopy());
      }
      // Returns without locking anything if no order is selected.
      if (included.isEmpty()) return;
      ObjectNode snapshot = (ObjectNode) session.deepCopy();
      snapshot.set("orders", included);
      printing = true;
      pos.operationBusy(true);
      setControls(content, false);
      setDrawerCloseEnabled(false);
      feedback.setVisible(true);
      feedback.setForeground(Theme.MUTED);
      feedback(ui("preparingCombinedReceipt"));
      redraw(content);
      WorkspaceUi.background(
          feedback,
          () -> pos.prepareDiningReceipt(snapshot),
          ready -> {
            if (ready.reviewRequired()) {
              // When review is required, printing is released here and the
              // CombinedDiningPrintPanel below takes over the busy state through its callback.
              printing = false;
              pos.operationBusy(false);
              setControls(content, true);
              setDrawerCloseEnabled(true);
              updateSelection();
              JPanel retained = Theme.panel(new BorderLayout());
              // Each child's BorderLayout constraint is read before it is removed, since the
              // layout forgets a component once it is removed; this lets the preview's back action
              // put them back in the same slots.
              BorderLayout layout = (BorderLayout) content.getLayout();
              for (Component child : content.getComponents()) {
                Object constraint = layout.getConstraints(child);
                content.remove(child);
                retained.add(child, constraint);
              }
              preview =
                  new CombinedDiningPrintPanel(
                      ui(
                              "session",
                              Map.of("value1", DiningSessionPresentation.text(session, "id")))
                          .render(),
                      ready,
                      () -> pos.prepareDiningReceipt(snapshot),
                      () -> {
                        preview = null;
                        content.removeAll();
                        BorderLayout retainedLayout = (BorderLayout) retained.getLayout();
                        for (Component child : retained.getComponents()) {
                          Object constraint = retainedLayout.getConstraints(child);
                          retained.remove(child);
                          content.add(child, constraint);
                        }
                        redraw(content);
                      },
                      pos.printerSetup,
                      value -> {
                        // The preview reports its own printing state, which drives the printing
                        // flag, pos busy and the drawer close button.
                        printing = value;
                        pos.operationBusy(value);
                        setDrawerCloseEnabled(!value);
                      },
                      pos::handleExpired);
              content.add(preview);
              redraw(content);
              return;
            }
            if (!ready.printable()) {
              printFailure(ready.descriptionText());
              return;
            }
            feedback(ui("sendingReceiptToPrinter"));
            WorkspaceUi.background(
                feedback,
                ready::printText,
                result -> {
                  // printing must be cleared before closeDrawer, which returns immediately while
                  // printing is true.
                  printing = false;
                  pos.operationBusy(false);
                  closeDrawer();
                  status(result);
                },
                ex ->
                    printFailure(
                        ui("printingCouldNotBeConfirmedCheckThePrinterQueueBefore")));
          },
          ex ->
              printFailure(
                  ui("theReceiptCouldNotBePreparedCheckYourConnectionAnd")));
    }

    /**
     * Wraps a plain message so both failure paths share the same reset.
     */
    private void printFailure(String message) {
      printFailure(UiText.literal(message));
    }

    /**
     * Undoes the lock set by print(): clears printing and busy, re-enables the controls and close
     * button, recomputes Print, and shows the message in the danger color.
     */
    private void printFailure(UiText message) {
      printing = false;
      pos.operationBusy(false);
      setControls(content, true);
      setDrawerCloseEnabled(true);
      updateSelection();
      feedback.setForeground(Theme.color(ColorToken.DANGER));
      feedback(message);
      redraw(content);
    }

    /**
     * Builds the footer caption from the same per-order checks as updateSelection. The sum shows a
     * multiple-currencies text, a not-recorded text, or the formatted total in the single currency
     * (the store currency when nothing is selected). Example: 2 of 3 orders with totals 10 and
     * 5.50 in the store currency give value1 = 2, value2 = 3 and a suffix of " · " plus 15.50
     * formatted.
     */
    private String selectionCaption() {
      int count = 0;
      BigDecimal total = BigDecimal.ZERO;
      boolean known = true;
      boolean complete = true;
      Set<String> currencies = new HashSet<>();
      for (int i = 0; i < choices.size(); i++) {
        if (choices.get(i).isSelected()) {
          count++;
          JsonNode order = orders.get(i);
          BigDecimal value = Json.number(DiningSessionPresentation.value(order, "total", "total_amount"));
          if (value == null) known = false;
          else total = total.add(value);
          complete &=
              value != null
                  && Json.number(DiningSessionPresentation.value(order, "total_paid", "paid")) != null
                  && Json.number(DiningSessionPresentation.value(order, "balance", "total_balance")) != null
                  && order.path("items").isArray();
          currencies.add(
              DiningSessionPresentation.currency(
                  order, DiningSessionPresentation.sessionCurrency(session, pos.store.currency())));
        }
      }
      UiText sum =
          currencies.size() > 1
              ? ui("multipleCurrencies")
              : !known
                  ? ui("someTotalsNotRecorded")
                  : UiText.literal(
                      Money.format(
                          total, currencies.isEmpty() ? pos.store.currency() : currencies.iterator().next()));
      String suffix =
          count == 0 ? ui("chooseAtLeastOneOrder").render() : " · " + sum.render();
      // Only one warning is added, in this order: mixed currencies, then incomplete details, then
      // a currency other than the store's.
      if (currencies.size() > 1) {
        suffix += ui("selectOrdersInOneCurrency").render();
      } else if (!complete) {
        suffix += ui("receiptDetailsAreIncompleteReopenThisSessionToRefresh").render();
      } else if (count > 0 && !currencies.contains(Money.code(pos.store.currency()))) {
        suffix += ui("combinedReceiptsRequireTheStoreCurrency").render();
      }
      return ui(
              "ofSelected",
              Map.of(
                  "value1", count,
                  "value2", orders.size(),
                  "value3", suffix))
          .render();
    }

    /**
     * Two-line payment text: the method, amount in the payment's own currency (falling back to
     * code) and status, then the payment date and, when present, its reference.
     */
    private String paymentRow(JsonNode payment, String field, String code, UiText method) {
      String reference = DiningSessionPresentation.text(payment, "reference", "customer_reference");
      return method.render()
          + " · "
          + DiningSessionPresentation.amount(payment, DiningSessionPresentation.currency(payment, code), "amount")
          + " · "
          + OrderRecord.titleText(DiningSessionPresentation.text(payment, "status")).render()
          + "\n"
          + DisplayDates.dateTime(DisplayDates.paymentDate(payment, field.equals("online_payments")))
          + (reference.isBlank() ? "" : " · " + reference);
    }

    /**
     * Stores the UiText so the bound feedback area renders the same text again later.
     */
    private void feedback(UiText text) {
      feedbackText = text;
      feedback.setText(feedbackText.render());
    }
  }

  /**
   * Rounded card with BorderLayout, so callers can put content in the center and extras at SOUTH.
   */
  private static JPanel card() {
    JPanel panel = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
    panel.setLayout(new BorderLayout(0, 8));
    panel.setBorder(Theme.pad(10, 12));
    return panel;
  }

  /**
   * Caption over a bold value; emphasis colors the value with the dining text color, as used for
   * Balance due.
   */
  private static JPanel metric(UiText title, UiText value, boolean emphasis) {
    JPanel p = Theme.column();
    Theme.add(p, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false), title));
    JTextArea amount = localizedCopy(value, 15, emphasis ? Theme.color(ColorToken.DINING_TEXT) : Theme.INK);
    amount.setFont(Theme.font(15, true));
    Theme.add(p, amount);
    return p;
  }

  /**
   * The rounded badge is wrapped in a right-aligned FlowLayout panel so it keeps its preferred
   * size when placed at BorderLayout.EAST.
   */
  private static JComponent badge(UiText text, boolean active) {
    JPanel badge =
        new Theme.Rounded(
            active ? ColorToken.DINING_TINT : ColorToken.SUBTLE_SURFACE,
            active ? ColorToken.DINING_BORDER : ColorToken.BORDER_CARD,
            9);
    badge.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    badge.setBorder(Theme.pad(5, 8));
    badge.add(LocalizedText.text(
        Theme.label("", 11, active ? Theme.color(ColorToken.DINING_TEXT) : Theme.MUTED, true),
        text));
    JPanel wrap = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    wrap.add(badge);
    return wrap;
  }

  /**
   * The rows go at NORTH inside the holder so they stack from the top instead of being stretched
   * over the viewport.
   */
  private static JScrollPane scrollRows(JPanel rows) {
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(rows, BorderLayout.NORTH);
    return Theme.scroll(holder);
  }

  /**
   * Adds a title and detail placeholder to target without clearing it, so callers remove old rows
   * first.
   */
  private static void empty(JPanel target, UiText title, UiText detail) {
    JPanel box = Theme.column();
    box.setBorder(Theme.pad(18, 10));
    Theme.add(box, LocalizedText.text(Theme.label("", 17, Theme.INK, true), title));
    Theme.gap(box, 6);
    Theme.add(box, localizedCopy(detail, 13, Theme.MUTED));
    Theme.add(target, box);
  }

  /**
   * Needed after adding or removing children: revalidate redoes the layout and repaint draws the
   * result.
   */
  private static void redraw(JComponent component) {
    component.revalidate();
    component.repaint();
  }

  /**
   * Text area whose text comes from a localized UiText instead of a fixed string.
   */
  private static JTextArea localizedCopy(UiText text, int size, Color color) {
    JTextArea area = copy("", size, color);
    return LocalizedText.text(area, text);
  }

  /**
   * Read-only copy area whose caret never moves on text updates and does nothing in
   * adjustVisibility. Setting text on areas inside a scroll pane therefore does not move the
   * viewport.
   */
  private static JTextArea copy(String text, int size, Color color) {
    JTextArea area = WorkspaceUi.copy(text, size, color);
    DefaultCaret caret =
        new DefaultCaret() {
          @Override
          protected void adjustVisibility(Rectangle rect) {
            // Keep the caret from scrolling the text.
          }
        };
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    area.setCaret(caret);
    return area;
  }

  /**
   * Card timing text: "#id", the order count when orders is an array, then a new line with the
   * opened date and, only when an end time exists, the closed date.
   */
  private String sessionTiming(JsonNode session, String id) {
    String value =
        "#"
            + id
            + (session.path("orders").isArray()
                ? " · " + DiningSessionPresentation.orderCount(session)
                : "")
            + "\n"
            + ui("opened", Map.of("value1", DiningSessionPresentation.date(session, "start_time", "startTime"))).render();
    if (!DiningSessionPresentation.text(session, "end_time", "endTime").isBlank()) {
      value += ui("closed.9e0110eb", Map.of("value1", DiningSessionPresentation.date(session, "end_time", "endTime"))).render();
    }
    return value;
  }

  /**
   * Drawer version of the timing text without the id and order count; the closed part is added
   * only when an end time is present.
   */
  private static String detailTiming(JsonNode session) {
    String value = ui("opened", Map.of("value1", DiningSessionPresentation.date(session, "start_time", "startTime"))).render();
    if (!DiningSessionPresentation.text(session, "end_time", "endTime").isBlank()) {
      value += ui("closed", Map.of("value1", DiningSessionPresentation.date(session, "end_time", "endTime"))).render();
    }
    return value;
  }

  /**
   * One-line order summary: date and status, then customer, item count and quantity, each added
   * only when present.
   */
  private static String orderMeta(JsonNode order) {
    String value =
        DiningSessionPresentation.date(order, "order_date", "createdAt", "created_at")
            + " · "
            + OrderRecord.titleText(DiningSessionPresentation.text(order, "status")).render();
    if (order.path("customer").isObject()) {
      value += ui("customer", Map.of("value1", DiningSessionPresentation.personText(order.path("customer")))).render();
    }
    if (!DiningSessionPresentation.text(order, "item_count").isBlank()) {
      value += ui("items", Map.of("value1", DiningSessionPresentation.text(order, "item_count"))).render();
    }
    if (!DiningSessionPresentation.text(order, "total_qty").isBlank()) {
      value += ui("qty", Map.of("value1", DiningSessionPresentation.text(order, "total_qty"))).render();
    }
    return value;
  }

  private static UiText paymentMethodText(String value) {
    return OrderRecord.paymentMethodText(value);
  }

  /**
   * Maps each fixed combo item string to its label key; any other value is shown as it is.
   */
  private static UiText filterText(String value) {
    return switch (value) {
      case "All sessions" -> ui("allSessions");
      case "Running" -> ui("running");
      case "Closed" -> ui("closed.c21ead06");
      case "Other" -> ui("other");
      default -> UiText.literal(value);
    };
  }

  /**
   * Keeps the UiText so the bound status area can render it again, then updates the text at once.
   */
  private void status(UiText text) {
    statusText = text;
    status.setText(statusText.render());
  }

  private void status(String text) {
    status(UiText.literal(text));
  }

  /**
   * Both helpers put PREFIX in front of the suffix, so keys are written relative to this screen's
   * namespace.
   */
  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }
}
