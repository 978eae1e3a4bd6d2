/*
 * Swing panel that lists register shifts, switching between active shifts and closed history, with
 * optional staff-or-outlet and date-range filters and paging. Every reload goes through load,
 * which copies the applied query with the requested page and runs service.list in the background
 * through WorkspaceUi.read. It then renders one card per returned row, or a single state card for
 * loading, empty or failed results. A generation counter shared by load and close lets late
 * responses be dropped after a newer load or after disposal. Filter choices are fetched the first
 * time the filter panel opens, and callers should call close when the screen is discarded.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public final class RegisterHistoryScreen extends JPanel {
  /**
   * Combo entry for the staff-or-outlet filter; kind is "all", "outlet" or "staff" and decides
   * which query field the id goes into in filter. toString returns the title so the combo box
   * shows it.
   */
  private record Scope(String kind, String id, String title) {
    @Override
    public String toString() {
      return title;
    }
  }

  private final RegisterOperations service;
  /**
   * Called with a load failure; when it returns true, the failure handlers stop without showing
   * their own error.
   */
  private final Function<Exception, Boolean> expired;
  /**
   * May be null; then cards get no Open details button and are not clickable.
   */
  private final Consumer<String> openDetail;
  private final JPanel list = Theme.column();
  private final JTextArea status = RecordUi.copy("", 12, RegisterUi.SECONDARY);
  private final JButton active;
  private final JButton closed;
  private final JButton previous;
  private final JButton next;
  private final JButton refresh;
  private final JButton apply;
  private final JComboBox<Scope> scope = Theme.comboBox();
  private final JTextField from = new JTextField(10);
  private final JTextField to = new JTextField(10);
  private final JPanel filterPanel = Theme.column();
  /**
   * Row with a warning and a retry button, made visible only after filter choices fail to load.
   */
  private final JPanel choiceError = Theme.panel(new BorderLayout(10, 0));
  private final JButton filterToggle =
      WorkspaceUi.action("Filters", "toggleRegisterFilters", false, this::toggleFilters);
  /**
   * Action for the back button; backToHome also shows or hides the button to match, and the button
   * does nothing while this is null.
   */
  private Runnable home;
  private final JButton back =
      WorkspaceUi.action(
          "← Back",
          "registersBack",
          false,
          () -> {
            if (home != null) home.run();
          });

  public void backToHome(Runnable action) {
    home = action;
    back.setVisible(action != null);
  }

  private int page;
  /**
   * Generation counter: each load and close increments it, and a response whose captured
   * generation differs is discarded.
   */
  private int request;
  private boolean onlyOpen = true;
  private boolean disposed;
  /**
   * True while a list load is in flight; cards ignore clicks to open details meanwhile.
   */
  private boolean busy;
  /**
   * choicesRequested makes the first opening of the panel fetch choices once; it is reset after a
   * failure so the next opening retries. choicesLoading keeps two fetches from overlapping.
   */
  private boolean choicesRequested;
  private boolean choicesLoading;
  /**
   * Last applied filter; its page is always 0, and load substitutes the page being fetched.
   */
  private RegisterOperations.Query query;
  private WorkspaceUi.ReadTask readTask;

  public RegisterHistoryScreen(
      RegisterOperations service, Function<Exception, Boolean> expired) {
    this(service, expired, null);
  }

  public RegisterHistoryScreen(
      RegisterOperations service,
      Function<Exception, Boolean> expired,
      Consumer<String> openDetail) {
    super(new BorderLayout(0, 8));
    this.service = service;
    this.expired = expired;
    this.openDetail = openDetail;
    setName("registerHistory");
    setOpaque(false);
    setBorder(Theme.pad(12, 18));

    JPanel top = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(12, 0));
    back.setVisible(false);
    RegisterUi.compact(back);
    heading.add(RegisterUi.left(back), BorderLayout.WEST);
    heading.add(Theme.label("Registers", 20, Theme.INK, true));
    JPanel toolbar = RegisterUi.card(6);
    JPanel tools = Theme.column();
    active = WorkspaceUi.action("Active shifts", "registersActive", true, () -> select(true));
    closed =
        WorkspaceUi.action("Closed history", "registersClosed", false, () -> select(false));
    refresh = WorkspaceUi.action("Refresh", "refreshHistory", false, () -> load(page));
    refresh.setIcon(new Theme.Glyph("refresh", 16, RegisterUi.SECONDARY));
    RegisterUi.compact(active);
    RegisterUi.compact(closed);
    RegisterUi.compact(refresh);
    RegisterUi.compact(filterToggle);
    // Filter controls exist only when the service reports filtering is available; otherwise the
    // toggle is hidden and filterPanel stays empty.
    filterToggle.setVisible(service.filteringAvailable());
    heading.add(RegisterUi.left(refresh), BorderLayout.EAST);
    Theme.add(top, heading);
    Theme.gap(top, 8);
    JPanel tabs = Theme.panel(new BorderLayout(10, 0));
    tabs.add(RegisterUi.left(active, closed));
    tabs.add(RegisterUi.left(filterToggle), BorderLayout.EAST);
    Theme.add(tools, tabs);
    scope.setName("registerScope");
    scope.setFont(Theme.font(12, false));
    scope.addItem(new Scope("all", "", "All staff & outlets"));
    scope.setPreferredSize(new Dimension(205, 40));
    from.setName("registerFrom");
    to.setName("registerTo");
    from.putClientProperty("JTextField.placeholderText", "YYYY-MM-DD");
    to.putClientProperty("JTextField.placeholderText", "YYYY-MM-DD");
    from.setPreferredSize(new Dimension(128, 40));
    to.setPreferredSize(new Dimension(128, 40));
    apply = WorkspaceUi.action("Apply", "applyRegisterFilters", false, this::filter);
    RegisterUi.compact(apply);
    JButton reset =
        WorkspaceUi.action(
            "Clear",
            "clearRegisterFilters",
            false,
            () -> {
              // Index 0 is the All entry, which loadChoices always rebuilds first; filter then
              // applies the cleared state.
              scope.setSelectedIndex(0);
              from.setText("");
              to.setText("");
              filter();
            });
    RegisterUi.compact(reset);
    if (service.filteringAvailable()) {
      Theme.add(
          filterPanel,
          RegisterUi.flow(
              8,
              RegisterUi.field("STAFF OR OUTLET", scope),
              RegisterUi.field("OPENED FROM", from),
              RegisterUi.field("TO", to),
              apply,
              reset));
      choiceError.add(
          RecordUi.copy(
              "Staff and outlet choices could not load. You can still browse shifts or filter by"
                  + " dates.",
              12,
              RegisterUi.AMBER));
      choiceError.add(
          WorkspaceUi.action(
              "Retry choices", "retryRegisterChoices", false, this::loadChoices),
          BorderLayout.EAST);
      choiceError.setVisible(false);
      Theme.add(filterPanel, choiceError);
      filterPanel.setVisible(false);
      Theme.add(tools, filterPanel);
    }
    toolbar.add(tools);
    Theme.add(top, toolbar);
    add(top, BorderLayout.NORTH);
    JPanel center = Theme.panel(new BorderLayout());
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(list, BorderLayout.NORTH);
    center.add(Theme.scroll(holder));
    add(center);
    JPanel footer = Theme.panel(new BorderLayout(8, 0));
    status.setName("registerHistoryStatus");
    footer.add(LoadingIndicator.beside(status));
    previous =
        WorkspaceUi.action("← Previous", "historyPrevious", false, () -> load(page - 1));
    next = WorkspaceUi.action("Next →", "historyNext", false, () -> load(page + 1));
    RegisterUi.compact(previous);
    RegisterUi.compact(next);
    footer.add(RegisterUi.left(previous, next), BorderLayout.EAST);
    add(footer, BorderLayout.SOUTH);
    // Initial query: active shifts, no scope, no dates.
    query =
        new RegisterOperations.Query(
            0, true, "", "", null, null);
    load(0);
  }

  private void select(boolean value) {
    // Clicking the tab that is already selected does not reload.
    if (onlyOpen == value) return;
    onlyOpen = value;
    filter();
    // filter returns early on invalid dates without replacing query, so this restores the previous
    // tab. For example, with only a start date entered, clicking Closed history leaves onlyOpen
    // true and the Active tab styled.
    onlyOpen = query.onlyOpen();
    styleTabs();
  }

  private void styleTabs() {
    active.putClientProperty("FlatLaf.style", Theme.buttonStyle(onlyOpen));
    closed.putClientProperty("FlatLaf.style", Theme.buttonStyle(!onlyOpen));
  }

  private void toggleFilters() {
    filterPanel.setVisible(!filterPanel.isVisible());
    // Choices are fetched only when the panel becomes visible and no fetch has been requested yet.
    if (filterPanel.isVisible() && !choicesRequested) loadChoices();
    revalidate();
    repaint();
  }

  private void loadChoices() {
    if (disposed || choicesLoading) return;
    choicesRequested = true;
    choicesLoading = true;
    // Scope is disabled while choices load so the selection cannot change while the list is
    // rebuilt.
    scope.setEnabled(false);
    WorkspaceUi.background(
        service::filterChoices,
        data -> {
          if (disposed) return;
          choicesLoading = false;
          scope.setEnabled(true);
          // The current selection is captured before the items are cleared and is selected again
          // by matching kind and id. A scope chosen from an earlier list therefore survives a
          // reload if it still exists.
          Scope selected = (Scope) scope.getSelectedItem();
          scope.removeAllItems();
          scope.addItem(new Scope("all", "", "All staff & outlets"));
          choiceError.setVisible(false);
          for (JsonNode row : data.path("outlets"))
            scope.addItem(
                new Scope(
                    "outlet",
                    row.path("id").asText(),
                    "Outlet · " + RegisterUi.text(row, "name", "Unnamed outlet")));
          for (JsonNode row : data.path("staff"))
            scope.addItem(
                new Scope(
                    "staff",
                    row.path("id").asText(),
                    "Staff · " + RegisterUi.text(row, "name", "Unnamed staff")));
          if (selected != null)
            for (int i = 0; i < scope.getItemCount(); i++)
              if (scope.getItemAt(i).kind().equals(selected.kind())
                  && scope.getItemAt(i).id().equals(selected.id())) scope.setSelectedIndex(i);
          // Counts applied filters from query rather than from the combo: one for an outlet or
          // staff id, and one for a date range, since filter only stores both dates or neither. A
          // staff filter with dates gives Filters (2).
          int filters =
              (query.outletId().isBlank() && query.staffId().isBlank() ? 0 : 1)
                  + (query.from() == null ? 0 : 1);
          RecordUi.buttonText(
              filterToggle, filters == 0 ? "Filters" : "Filters (" + filters + ")");
          RegisterUi.compact(filterToggle);
          revalidate();
        },
        ex -> {
          if (disposed) return;
          choicesLoading = false;
          // Cleared so that reopening the panel or pressing Retry choices fetches again.
          choicesRequested = false;
          scope.setEnabled(true);
          if (expired.apply(ex)) return;
          choiceError.setVisible(true);
          RecordUi.buttonText(filterToggle, "Filters · retry choices");
          RegisterUi.compact(filterToggle);
          revalidate();
        });
  }

  private void filter() {
    try {
      // LocalDate.parse expects ISO year-month-day text after trimming; a bad value throws
      // DateTimeParseException, handled at the end.
      LocalDate start =
          from.getText().isBlank() ? null : LocalDate.parse(from.getText().trim());
      LocalDate end = to.getText().isBlank() ? null : LocalDate.parse(to.getText().trim());
      // True when exactly one date is given; a start date with an empty end is rejected and query
      // keeps its previous value.
      if (start == null != (end == null)) {
        status.setText("Choose both a start and end date, or leave both empty.");
        return;
      }
      // Equal dates pass, so a single-day range is allowed.
      if (start != null && end != null && start.isAfter(end)) {
        status.setText("The start date must be on or before the end date.");
        return;
      }
      Scope selected = (Scope) scope.getSelectedItem();
      query =
          new RegisterOperations.Query(
              0,
              onlyOpen,
              selected != null && selected.kind().equals("outlet") ? selected.id() : "",
              selected != null && selected.kind().equals("staff") ? selected.id() : "",
              start,
              end);
      // Same count as in loadChoices, but read from the selection and dates being applied now.
      int filters =
          (selected != null && !selected.kind().equals("all") ? 1 : 0) + (start == null ? 0 : 1);
      RecordUi.buttonText(
          filterToggle, filters == 0 ? "Filters" : "Filters (" + filters + ")");
      RegisterUi.compact(filterToggle);
      // The panel closes only on a successful apply; on validation errors it stays open with the
      // message in status.
      filterPanel.setVisible(false);
      revalidate();
      load(0);
    } catch (DateTimeParseException e) {
      status.setText("Use dates like 2026-09-19, or leave the dates empty.");
    }
  }

  private void load(int value) {
    // Negative pages are ignored, so Previous on page 0 does nothing.
    if (disposed || value < 0) return;
    // Cancelling the previous task, together with the generation check in the callbacks, keeps
    // only the latest request's result.
    if (readTask != null) readTask.cancel();
    int generation = ++request;
    page = value;
    busy = true;
    // Refresh and Apply come back after either outcome, but Previous and Next are re-enabled only
    // by a successful response.
    previous.setEnabled(false);
    next.setEnabled(false);
    refresh.setEnabled(false);
    apply.setEnabled(false);
    // The tab and query are copied here so the response is rendered for what was asked, even if
    // filters change before it arrives.
    boolean activeQuery = query.onlyOpen();
    RegisterOperations.Query requested =
        new RegisterOperations.Query(
            value,
            activeQuery,
            query.outletId(),
            query.staffId(),
            query.from(),
            query.to());
    status.setText("Loading registers…");
    showState("Loading your registers", "Getting the latest shift records…", false);
    readTask =
        WorkspaceUi.read(
            status,
            () -> service.list(requested),
            data -> {
              // A newer request or disposal makes this response stale.
              if (disposed || generation != request) return;
              busy = false;
              refresh.setEnabled(true);
              apply.setEnabled(true);
              page = value;
              list.removeAll();
              // rows picks the array for the tab; anything other than an array is shown as an
              // incomplete response.
              JsonNode entries = rows(data, activeQuery);
              if (!entries.isArray()) {
                showState(
                    "We could not read these registers",
                    "Try again to load the latest records.",
                    true);
                status.setText("Register response was incomplete.");
                return;
              }
              // The empty state replaces the list, and the loop below then adds nothing.
              if (entries.isEmpty()) {
                showState(
                    activeQuery ? "No active shifts found" : "No closed shifts found",
                    activeQuery
                        ? "A register appears here after a staff member starts a shift in Retail POS."
                            + " Try clearing your filters."
                        : "Closed registers appear here with their final sales and cash counts. Try"
                            + " another date range or clear your filters.",
                    false);
              }
              for (JsonNode row : entries) {
                Theme.add(list, record(row));
                Theme.gap(list, 10);
              }
              // Closed history is always paged; active shifts are paged only when the response
              // says so. On page 0 with total_pages 3, status shows Page 1 of 3, Previous is
              // disabled, and Next is enabled because 1 < 3.
              boolean paginated = !activeQuery || data.path("paginated").asBoolean();
              // A missing or zero total_pages still counts as one page.
              int pages = Math.max(1, data.path("total_pages").asInt(1));
              status.setText(
                  paginated
                      ? "Page " + (page + 1) + " of " + pages + " · " + entries.size() + " shifts shown"
                      : entries.size() + " active shifts");
              previous.setVisible(paginated);
              next.setVisible(paginated);
              previous.setEnabled(paginated && page > 0);
              next.setEnabled(paginated && page + 1 < pages);
              list.revalidate();
              list.repaint();
            },
            ex -> {
              if (disposed || generation != request) return;
              busy = false;
              refresh.setEnabled(true);
              apply.setEnabled(true);
              // When the expired handler returns true, no error text or retry card is shown here.
              if (expired.apply(ex)) return;
              status.setText(WorkspaceUi.error(ex));
              showState(
                  "Registers could not load",
                  "We couldn't load your shifts. Refresh to try again.",
                  true);
            });
  }

  /**
   * Builds one card per row: the name and location with a status badge, the opening and closing
   * times, the sales total and count, and a footer with the close-out difference or the register
   * number.
   */
  private JPanel record(JsonNode row) {
    String id = Json.text(row, "id");
    // Rows without currency_code fall back to the service's default currency.
    String currency = RegisterUi.text(row, "currency_code", service.currency());
    JPanel card = RegisterUi.card(12);
    card.setName("register-card-" + id);
    JPanel content = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(10, 0));
    JPanel identity = Theme.column();
    JLabel staff =
        Theme.label(
            RegisterUi.text(row, "staff_name", "Register #" + id), 15, Theme.INK, true);
    staff.setToolTipText(staff.getText());
    Theme.add(identity, staff);
    Theme.gap(identity, 4);
    JLabel location =
        Theme.label(RegisterUi.location(row), 12, RegisterUi.SECONDARY, false);
    location.setToolTipText(location.getText());
    Theme.add(identity, location);
    heading.add(identity);
    heading.add(RegisterUi.natural(RegisterUi.badge(row)), BorderLayout.EAST);
    Theme.add(content, heading);
    Theme.gap(content, 12);

    JPanel facts = Theme.panel(new BorderLayout(12, 0));
    JPanel time = Theme.column();
    Theme.add(
        time, Theme.label("Opened " + date(row.path("opening_date")), 12, RegisterUi.SECONDARY, false));
    Theme.gap(time, 4);
    Theme.add(
        time,
        Theme.label(
            "closed".equals(RegisterUi.status(row))
                ? "Closed " + date(row.path("closing_date"))
                : "open".equals(RegisterUi.status(row))
                    ? "Shift in progress"
                    : "Status unavailable",
            12,
            "open".equals(RegisterUi.status(row)) ? Theme.GREEN : RegisterUi.SECONDARY,
            false));
    facts.add(time);
    JPanel sales = Theme.column();
    // live_totals_available counts as true when absent; when false, the card shows a Live sales
    // placeholder and points to details instead of totals.
    boolean liveTotals = row.path("live_totals_available").asBoolean(true);
    Theme.add(
        sales,
        Theme.label(
            liveTotals ? RegisterUi.money(row, "sales_total", currency) : "Live sales",
            liveTotals ? 20 : 15,
            liveTotals ? Theme.INK : Theme.BLUE,
            true));
    Theme.gap(sales, 4);
    Theme.add(
        sales,
        Theme.label(
            !liveTotals
                ? "See totals in details"
                : row.hasNonNull("sales_count")
                    ? row.path("sales_count").asText() + " sales"
                    : "Sales count unavailable",
            11,
            RegisterUi.SECONDARY,
            false));
    facts.add(sales, BorderLayout.EAST);
    Theme.add(content, facts);
    Theme.gap(content, 12);
    JPanel bottom = Theme.panel(new BorderLayout(8, 0));
    bottom.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE));
    String discrepancy = "";
    // A positive difference is reported as short and a negative one as over: 5 gives Short by 5 in
    // red, and -5 gives Over by 5 in the secondary colour. Open shifts or a missing difference
    // fall back to the register number.
    BigDecimal amount = RegisterUi.totalDifference(row);
    if ("closed".equals(RegisterUi.status(row)) && amount != null)
      discrepancy =
          amount.signum() == 0
              ? "Balanced at close"
              : (amount.signum() > 0 ? "Short by " : "Over by ")
                  + Money.format(amount.abs(), currency);
    JLabel summary =
        Theme.label(
            discrepancy.isBlank() ? "Register #" + id : discrepancy,
            12,
            discrepancy.startsWith("Short") ? RegisterUi.RED : RegisterUi.SECONDARY,
            false);
    bottom.add(summary);
    // The button and the whole-card click are both skipped when there is no consumer or no id, and
    // both ignore clicks while a load is busy or after close.
    if (openDetail != null && !id.isBlank()) {
      JButton view =
          WorkspaceUi.action(
              "Open details →",
              "register-" + id,
              false,
              () -> {
                if (!busy && !disposed) openDetail.accept(id);
              });
      RegisterUi.compact(view);
      bottom.add(RegisterUi.left(view), BorderLayout.EAST);
    }
    Theme.add(content, bottom);
    card.add(content);
    if (openDetail != null && !id.isBlank())
      RegisterUi.clickable(
          card,
          () -> {
            if (!busy && !disposed) openDetail.accept(id);
          });
    // Unbounded width with the height fixed at the preferred size keeps the card from growing
    // taller when the list has spare room.
    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height));
    return card;
  }

  /**
   * Replaces the whole list with one message card; with retry it adds Try again, which reloads the
   * current page.
   */
  private void showState(String title, String description, boolean retry) {
    list.removeAll();
    JPanel state = RegisterUi.card(24);
    JPanel body = Theme.column();
    Theme.add(
        body, RegisterUi.icon(retry ? "refresh" : "receipt", retry ? RegisterUi.AMBER : Theme.BLUE));
    Theme.gap(body, 16);
    Theme.add(body, Theme.label(title, 20, Theme.INK, true));
    Theme.gap(body, 8);
    Theme.add(body, RecordUi.copy(description, 13, RegisterUi.SECONDARY));
    if (retry) {
      Theme.gap(body, 16);
      Theme.add(
          body,
          WorkspaceUi.action("Try again", "retryRegisters", true, () -> load(page)));
    }
    state.add(body);
    Theme.add(list, state);
    list.revalidate();
    list.repaint();
  }

  /**
   * Missing, null or blank values read as Date unavailable instead of being passed to the
   * formatter.
   */
  public static String date(JsonNode value) {
    return value.isMissingNode() || value.isNull() || value.asText().isBlank()
        ? "Date unavailable"
        : DisplayDates.dateTime(value);
  }

  /**
   * The active tab prefers active_registers and falls back to content when that is not an array;
   * the closed tab reads content either way. load handles a result that is not an array.
   */
  static JsonNode rows(JsonNode data, boolean onlyOpen) {
    JsonNode preferred = data.path(onlyOpen ? "active_registers" : "content");
    return preferred.isArray() ? preferred : data.path("content");
  }

  /**
   * Reloads the page last requested, keeping the applied filters.
   */
  public void refresh() {
    load(page);
  }

  public void close() {
    disposed = true;
    // Bumping the generation makes any in-flight list response fail the check in load; loadChoices
    // callbacks check disposed instead.
    request++;
    if (readTask != null) readTask.cancel();
  }
}
