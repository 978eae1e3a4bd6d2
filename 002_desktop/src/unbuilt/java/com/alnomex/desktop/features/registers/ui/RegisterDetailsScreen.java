/*
 * Shows one cash register shift and runs its closing actions: load, print, close, recalculate and
 * reconcile. The constructor builds a fixed header and footer and starts load(). Each server reply
 * replaces the snapshot, and render() then rebuilds the scrollable rows from it. After every state
 * change controls() enables buttons from the busy flag, the status and permission flags, and how
 * far the cash counts check out. Background calls all go through one generation counter, so
 * replies that arrive after close() or after a newer request are ignored.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Displays the register snapshot and mediates every closing action. */
final class RegisterDetailsScreen extends JPanel implements AutoCloseable {
  /**
   * Shown through amounts() when any payment summary has no expected_amount, which blocks closing
   * until the register is reloaded.
   */
  private static final String INVALID_TOTALS = "Expected payment totals are missing. Refresh the register before closing.";
  private final RegisterOperations service;
  private final String id;
  /**
   * Error handler from the host; its boolean result tells load() whether the error was handled
   * elsewhere, and only when it was not and nothing has loaded does the retry state appear.
   */
  private final Function<Exception, Boolean> errors;
  /**
   * Runs once per shift when this screen sees the register move to closed, and again after any
   * failed close attempt.
   */
  private final Runnable changed;
  private final JPanel rows = Theme.column();
  private final JTextArea message = RecordUi.copy("Loading the register…", 12, RegisterUi.SECONDARY);
  private final JButton save;
  private final JButton back;
  private final JButton reload;
  private final JButton recalculate;
  private final JButton reconcile;
  private final JButton print;
  private final RegisterSlipOutput printer;
  /**
   * Cash input fields keyed by payment mode, filled by payment() during render() and cleared at
   * the start of each render; insertion order follows the displayed rows.
   */
  private final Map<String, JTextField> received = new LinkedHashMap<>();
  /**
   * Difference labels keyed by the same payment modes as received, so updateDifferences() can pair
   * each input with its label.
   */
  private final Map<String, JLabel> differences = new LinkedHashMap<>();
  /**
   * note, reviewed and countSummary exist only while the editable closing form is shown, and
   * render() resets them to null; code that uses them checks for null first.
   */
  private JTextArea note;
  private JCheckBox reviewed;
  private JLabel countSummary;
  /**
   * Last server copy of the register; null until the first successful load, and most display
   * helpers treat null as neither open nor closed.
   */
  private JsonNode snapshot;
  /**
   * True while a read, print or change is in flight; it disables navigation and editing and makes
   * the action methods return early.
   */
  private boolean busy;
  private boolean closed;
  /**
   * Set by edits to counts, the note or the checkbox and cleared after each fresh snapshot;
   * canLeave() asks before discarding when it is set.
   */
  private boolean dirty;
  /**
   * Raised while render() rebuilds fields so their document listeners do not mark the screen dirty
   * or recompute mid-build.
   */
  private boolean adjusting;
  /**
   * Guards notifyClosed() so the changed callback fires at most once even if both a close reply
   * and a later reload see the closed state.
   */
  private boolean closeNotified;
  /**
   * Incremented by each load, print, change and close(); every callback captures its own value and
   * returns when it no longer matches, so only the newest request updates the screen.
   */
  private int generation;
  private WorkspaceUi.ReadTask read;

  /**
   * Convenience constructor with a no-op change callback and no printer, which hides the Print
   * button.
   */
  RegisterDetailsScreen(RegisterOperations service,
                        String id,
                        Runnable returnToList,
                        Function<Exception, Boolean> errors) {
    this(service, id, returnToList, errors, () -> { });
  }

  RegisterDetailsScreen(RegisterOperations service,
                        String id,
                        Runnable returnToList,
                        Function<Exception, Boolean> errors,
                        Runnable changed) {
    this(service, id, returnToList, errors, changed, null);
  }

  RegisterDetailsScreen(RegisterOperations service,
                        String id,
                        Runnable returnToList,
                        Function<Exception, Boolean> errors,
                        Runnable changed,
                        RegisterSlipOutput printer) {
    // Builds the header, scroll area and footer in order, then shows the loading card and starts
    // the first load, so the screen is busy from construction.
    super(new BorderLayout(0, 8));
    this.service = service;
    this.id = id;
    this.errors = errors;
    this.changed = changed;
    this.printer = printer;
    setName("registerDetails");
    setOpaque(false);
    setBorder(Theme.pad(12, 18));

    JPanel top = Theme.panel(new BorderLayout(12, 0));
    back = WorkspaceUi.action("← Registers", "registerBack", false, returnToList);
    RegisterUi.compact(back);
    top.add(RegisterUi.left(back), BorderLayout.WEST);
    JPanel heading = Theme.column();
    Theme.add(heading, Theme.label("Shift details", 20, Theme.INK, true));
    Theme.add(heading, Theme.label("Register #" + id, 11, RegisterUi.SECONDARY, false));
    top.add(heading);
    // Refresh goes through canLeave(), so it waits while busy and asks before discarding unsaved
    // counts.
    reload = WorkspaceUi.action("Refresh", "reloadRegister", false, () -> {
      if (canLeave()) {
        load();
      }
    });
    RegisterUi.compact(reload);
    print = WorkspaceUi.action("Print", "printRegister", true, this::print);
    RegisterUi.compact(print);
    print.setVisible(printer != null);
    print.setToolTipText("Print the displayed register using your saved receipt printer. Unsaved cash counts are not included.");
    top.add(RegisterUi.left(reload, print), BorderLayout.EAST);
    add(top, BorderLayout.NORTH);

    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(rows, BorderLayout.NORTH);
    add(Theme.scroll(holder));

    JPanel footer = Theme.panel(new BorderLayout(12, 0));
    footer.setName("registerDetailFooter");
    footer.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, RecordUi.EDGE), Theme.pad(6, 0)));
    message.setName("registerDetailStatus");
    footer.add(LoadingIndicator.beside(message));
    recalculate = WorkspaceUi.action("Recalculate totals", "recalculateRegister", false, this::recalculate);
    reconcile = WorkspaceUi.action("Review difference", "reconcileRegister", false, this::reconcile);
    save = WorkspaceUi.action("Review & close shift", "closeRegister", true, this::save);
    RegisterUi.compact(recalculate);
    RegisterUi.compact(reconcile);
    RegisterUi.compact(save);
    footer.add(RegisterUi.left(recalculate, reconcile, save), BorderLayout.EAST);
    add(footer, BorderLayout.SOUTH);
    showState("Loading shift details", "Getting the latest sales and payment totals…", false);
    load();
  }

  /**
   * Status checks compare the text from RegisterUi.status with "open" and "closed"; any other
   * value, or no snapshot, leaves the screen in a read-only unknown state.
   */
  private boolean open() { return snapshot != null && "open".equals(RegisterUi.status(snapshot)); }

  private boolean isClosed() { return snapshot != null && "closed".equals(RegisterUi.status(snapshot)); }

  /**
   * Missing permission flags or non-boolean values count as false, so actions stay hidden unless
   * the server grants them.
   */
  private boolean allowed(String key) { return snapshot != null && snapshot.path(key).asBoolean(false); }

  /**
   * Uses the snapshot's currency_code, with the service currency as default; before the first load
   * only the service value is available.
   */
  private String currency() {
    return snapshot == null ? service.currency() : RegisterUi.text(snapshot, "currency_code", service.currency());
  }

  /**
   * Fetches the register detail in the background; a second call while busy or after close() is
   * ignored.
   */
  private void load() {
    if (closed || busy) {
      return;
    }
    busy = true;
    controls();
    int request = ++generation;
    read = WorkspaceUi.read(
        message,
        () -> service.detail(id),
        value -> {
          if (closed || request != generation) {
            return;
          }
          // wasOpen is read before the snapshot is replaced so a shift closed elsewhere can be
          // detected and reported once through notifyClosed().
          boolean wasOpen = open();
          snapshot = value;
          busy = false;
          // A fresh snapshot replaces any typed counts, because render() rebuilds every field
          // empty.
          dirty = false;
          render();
          controls();
          if (wasOpen && isClosed()) {
            notifyClosed();
          }
        },
        error -> {
          if (closed || request != generation) {
            return;
          }
          busy = false;
          controls();
          message.setText(WorkspaceUi.error(error));
          // The full-card failure state only replaces the content when nothing was ever loaded; an
          // existing snapshot stays on screen with the error in the status line.
          if (!errors.apply(error) && snapshot == null) {
            showState("Shift details could not load",
                "We couldn't load this shift's details. Refresh to try again.", true);
          }
        });
  }

  /**
   * Rebuilds the whole detail view from the snapshot; the counting form appears only when the
   * shift is open and can_close is true, otherwise read-only views follow the status.
   */
  private void render() {
    adjusting = true;
    rows.removeAll();
    received.clear();
    differences.clear();
    note = null;
    reviewed = null;
    countSummary = null;
    boolean editable = open() && allowed("can_close");

    JPanel overview = RegisterUi.card(10);
    JPanel identity = Theme.column();
    JPanel heading = Theme.panel(new BorderLayout(12, 0));
    JPanel person = Theme.column();
    Theme.add(person, Theme.label(
        RegisterUi.text(snapshot, "staff_name", "Register #" + id), 16, Theme.INK, true));
    Theme.gap(person, 3);
    Theme.add(person, RecordUi.copy(RegisterUi.location(snapshot), 12, RegisterUi.SECONDARY));
    heading.add(person);
    heading.add(RegisterUi.natural(RegisterUi.badge(snapshot)), BorderLayout.EAST);
    Theme.add(identity, heading);
    Theme.gap(identity, 6);
    JPanel dates = Theme.panel(new RegisterUi.WrapLayout(8, 2));
    dates.add(Theme.label(
        "Opened " + RegisterHistoryScreen.date(snapshot.path("opening_date")), 11,
        RegisterUi.SECONDARY, false));
    if (isClosed()) {
      dates.add(Theme.label(
          "Closed " + RegisterHistoryScreen.date(snapshot.path("closing_date")), 11,
          RegisterUi.SECONDARY, false));
    } else if (open()) {
      dates.add(Theme.label("Accepting sales", 11, Theme.GREEN, true));
    }
    Theme.add(identity, dates);
    overview.add(identity);
    Theme.add(rows, overview);
    Theme.gap(rows, 10);

    RegisterUi.MetricGrid totals = new RegisterUi.MetricGrid();
    totals.add(RegisterUi.metric("Sales total", RegisterUi.money(snapshot, "sales_total", currency()),
        Theme.BLUE));
    totals.add(RegisterUi.metric("Outstanding", RegisterUi.money(snapshot, "outstanding", currency()),
        Theme.INK));
    totals.add(RegisterUi.metric("Opening float",
        RegisterUi.money(snapshot, "opening_float", currency()), Theme.INK));
    Theme.add(rows, totals);
    Theme.gap(rows, 12);

    // Neither open nor closed means an unexpected or missing status; a warning card appears and no
    // closing form or action button is offered.
    if (!open() && !isClosed()) {
      JPanel unknown = RegisterUi.card(18);
      unknown.add(RecordUi.copy(
          "This register's status is unavailable. Refresh the record before attempting any closing action.",
          13, RegisterUi.AMBER));
      Theme.add(rows, unknown);
      Theme.gap(rows, 14);
    }

    JPanel payments = RegisterUi.card(12);
    JPanel body = Theme.column();
    JPanel paymentHeading = Theme.panel(new BorderLayout(10, 0));
    paymentHeading.add(Theme.label(
        editable ? "Count your cash" : open() ? "Payments this shift"
            : isClosed() ? "Closing breakdown" : "Payment breakdown", 17, Theme.INK, true));
    paymentHeading.add(new JLabel(new Theme.Glyph("receipt", 22, Theme.BLUE)), BorderLayout.EAST);
    Theme.add(body, paymentHeading);
    Theme.gap(body, 6);
    String description = editable
        ? "Count cash from sales only, excluding the opening float above. Non-cash amounts are matched automatically."
        : open() ? "Expected amounts reflect recorded payments. Cash is counted when this shift is closed."
        : isClosed() ? "Compare the expected payments with the amounts recorded at close."
        : "Available payment totals for this register. Refresh to confirm its status.";
    Theme.add(body, RecordUi.copy(description, 12, RegisterUi.SECONDARY));
    Theme.gap(body, 8);
    // A missing sales_summaries node iterates as empty, so the loop adds no rows and the message
    // below tells a missing list apart from an empty array.
    JsonNode summaries = snapshot.path("sales_summaries");
    List<JsonNode> displayPayments = new ArrayList<>();
    summaries.forEach(displayPayments::add);
    // Sorting by the negated cash test puts cash rows first because false orders before true, and
    // the sort keeps the server order inside each group.
    if (editable) {
      displayPayments.sort(Comparator.comparing(item ->
          !RegisterAmounts.isCash(Json.text(item, "payment_mode"))));
    }
    for (JsonNode summary : displayPayments) {
      Theme.add(body, payment(summary, editable));
    }
    if (!summaries.isArray() || summaries.isEmpty()) {
      Theme.add(body, RecordUi.copy(summaries.isArray()
              ? "No successful payments were recorded for this shift."
              : "Payment breakdown is unavailable. Refresh this register to try again.",
          13, RegisterUi.SECONDARY));
    }
    if (editable) {
      Theme.gap(body, 12);
      countSummary = Theme.label(
          "Enter the cash count to check the difference.", 13, RegisterUi.SECONDARY, true);
      countSummary.setName("registerCountDifference");
      Theme.add(body, countSummary);
    }
    payments.add(body);
    Theme.add(rows, payments);
    Theme.gap(rows, 14);

    if (editable) {
      renderClosing();
    } else if (isClosed()) {
      renderClosedNote();
    } else if (open()) {
      JPanel permission = RegisterUi.card(16);
      permission.add(RecordUi.copy(
          RegisterUi.text(snapshot, "closing_unavailable_reason",
              "This is a live, read-only view. A staff member with permission to close this register can complete the cash count."),
          13, RegisterUi.SECONDARY));
      Theme.add(rows, permission);
    }
    // adjusting is cleared before updateDifferences() so later edits behave normally; the first
    // difference pass runs on empty fields and shows "Not counted".
    adjusting = false;
    updateDifferences();
    message.setText(editable
        ? "Count cash, review the amounts, then close this shift."
        : open() ? "Live shift · Refresh to load the latest recorded sales."
        : isClosed() ? "Closed shift · Saved counts remain available for review."
        : "Register state unavailable · Refresh to try again.");
    rows.revalidate();
    rows.repaint();
  }

  /**
   * Builds one payment row: editable cash modes get an input and a live difference label, editable
   * non-cash modes show the expected amount as recorded, and closed shifts show the saved amount
   * and saved difference.
   */
  private JPanel payment(JsonNode summary, boolean editable) {
    String mode = Json.text(summary, "payment_mode");
    boolean cash = RegisterAmounts.isCash(mode);
    JPanel row = Theme.panel(new BorderLayout(0, 6));
    row.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(8, 0)));
    JPanel title = Theme.panel(new BorderLayout(8, 0));
    title.add(Theme.label(
        mode.isBlank() ? "Payment type unavailable" : mode, 15, Theme.INK, true));
    if (editable && !cash) {
      title.add(RecordUi.badge("AUTOMATIC", Theme.GREEN), BorderLayout.EAST);
    } else if (editable) {
      title.add(RecordUi.badge("COUNT CASH", Theme.BLUE), BorderLayout.EAST);
    }
    row.add(title, BorderLayout.NORTH);
    JPanel values = RegisterUi.flow(18,
        RegisterUi.field("EXPECTED", Theme.label(
            RegisterUi.money(summary, "expected_amount", currency()), 16, Theme.INK, true)));
    if (editable && cash) {
      JTextField input = new JTextField(11);
      // Field names use the running count of cash inputs, so the first cash row is received-0, the
      // next received-1, and so on.
      input.setName("received-" + received.size());
      input.setFont(Theme.font(15, true));
      input.setPreferredSize(new Dimension(165, 44));
      input.putClientProperty("JTextField.placeholderText", "0.00");
      input.getAccessibleContext().setAccessibleName(mode + " cash sales counted, excluding opening float");
      received.put(mode, input);
      // Any edit to a count clears the review tick, so the user must confirm again after changing
      // amounts.
      input.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
        if (!adjusting) {
          dirty = true;
          if (reviewed != null) {
            reviewed.setSelected(false);
          }
          updateDifferences();
          controls();
        }
      }));
      values.add(RegisterUi.field("CASH SALES COUNTED", input));
      JLabel difference = Theme.label("Not counted", 13, RegisterUi.SECONDARY, true);
      differences.put(mode, difference);
      values.add(RegisterUi.field("DIFFERENCE", difference));
    } else if (editable) {
      values.add(RegisterUi.field("RECORDED AUTOMATICALLY", Theme.label(
          RegisterUi.money(summary, "expected_amount", currency()), 16, Theme.GREEN, true)));
    } else if (isClosed()) {
      values.add(RegisterUi.field("RECORDED", Theme.label(
          RegisterUi.money(summary, "amount_received", currency()), 16, Theme.INK, true)));
      JLabel difference = Theme.label(savedDifference(summary), 13, differenceColor(summary), true);
      values.add(RegisterUi.field("DIFFERENCE", difference));
    }
    row.add(values);
    return row;
  }

  /**
   * Uses the difference computed by RegisterAmounts from the saved summary; "Unavailable" covers
   * summaries where that helper returns null.
   */
  private String savedDifference(JsonNode summary) {
    BigDecimal value = RegisterAmounts.difference(summary);
    return value == null ? "Unavailable" : difference(value);
  }

  /**
   * Same sign rule as the live count: positive is a shortage in red, negative an overage in amber,
   * zero balanced in green, null muted.
   */
  private Color differenceColor(JsonNode summary) {
    BigDecimal value = RegisterAmounts.difference(summary);
    return value == null ? RegisterUi.SECONDARY : value.signum() > 0 ? RegisterUi.RED
        : value.signum() < 0 ? RegisterUi.AMBER : Theme.GREEN;
  }

  /**
   * The argument is expected minus counted: expected 100.00 and counted 97.50 give 2.50, shown as
   * "Short" with the formatted absolute amount; counted 101.00 gives −1.00, shown as "Over" 1.00.
   */
  private String difference(BigDecimal shortage) {
    return shortage.signum() == 0 ? "Balanced" : (shortage.signum() > 0 ? "Short " : "Over ")
        + Money.format(shortage.abs(), currency());
  }

  /**
   * Adds the optional note and the review checkbox; both are kept in fields so controls() and
   * save() can read them.
   */
  private void renderClosing() {
    JPanel closing = RegisterUi.card(12);
    JPanel body = Theme.column();
    Theme.add(body, Theme.label("Finish this shift", 16, Theme.INK, true));
    Theme.gap(body, 8);
    Theme.add(body, Theme.label("Closing note · optional", 12, RegisterUi.SECONDARY, true));
    Theme.gap(body, 6);
    note = new JTextArea(2, 24);
    note.setName("registerClosingNote");
    note.setLineWrap(true);
    note.setWrapStyleWord(true);
    note.setFont(Theme.font(13, false));
    note.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Theme.LINE), Theme.pad(9, 10)));
    note.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
      if (!adjusting) {
        dirty = true;
        controls();
      }
    }));
    Theme.add(body, note);
    Theme.gap(body, 12);
    reviewed = new JCheckBox("I have checked the cash count and payment totals.");
    reviewed.setName("registerReviewed");
    reviewed.setFont(Theme.font(12, true));
    reviewed.setOpaque(false);
    // Ticking or unticking counts as an unsaved change and re-runs controls(), which is the only
    // path that enables the close button.
    reviewed.addActionListener(e -> {
      dirty = true;
      controls();
    });
    Theme.add(body, reviewed);
    closing.add(body);
    Theme.add(rows, closing);
  }

  private void renderClosedNote() {
    JPanel closedCard = RegisterUi.card(18);
    JPanel body = Theme.column();
    Theme.add(body, Theme.label("Shift record", 17, Theme.INK, true));
    Theme.gap(body, 8);
    Theme.add(body, RecordUi.copy(RegisterUi.text(snapshot, "closing_note", "No closing note was added."),
        13, RegisterUi.SECONDARY));
    // The reconcile warning depends only on the server's can_reconcile flag, not on the
    // differences shown.
    if (allowed("can_reconcile")) {
      Theme.gap(body, 10);
      Theme.add(body, RecordUi.copy(
          "A difference was recorded at close. Review the payment amounts with the staff member before resolving it.",
          13, RegisterUi.AMBER));
    }
    closedCard.add(body);
    Theme.add(rows, closedCard);
  }

  /**
   * Builds the received amount for every payment mode, or throws IllegalArgumentException with a
   * message for the user; controls() uses it to check the form, and save() uses it as the amounts
   * to close with.
   */
  private Map<String, BigDecimal> amounts() {
    LinkedHashMap<String, BigDecimal> amounts = new LinkedHashMap<>();
    for (JsonNode summary : snapshot.path("sales_summaries")) {
      String mode = Json.text(summary, "payment_mode");
      // Every summary needs an expected amount, cash or not, before any count is read.
      if (!summary.hasNonNull("expected_amount")) {
        throw new IllegalArgumentException(INVALID_TOTALS);
      }
      // Non-cash modes are taken as received in full at their expected amount.
      if (!RegisterAmounts.isCash(mode)) {
        amounts.put(mode, Json.number(summary.path("expected_amount")));
        continue;
      }
      JTextField input = received.get(mode);
      // A cash mode with no input field is treated like a blank count and rejected.
      String text = input == null ? "" : input.getText().trim();
      if (text.isBlank()) {
        throw new IllegalArgumentException("Enter the cash sales count, excluding the opening float.");
      }
      BigDecimal value;
      try {
        value = new BigDecimal(text);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Enter a valid cash amount, for example 12500.00.");
      }
      // Accepts zero or a positive amount with at most two decimals after trailing zeros are
      // dropped: "12.50" and "12.500" pass, "12.345" and "-1" fail.
      if (value.signum() < 0 || value.stripTrailingZeros().scale() > 2) {
        throw new IllegalArgumentException("Use a positive cash amount or zero, with up to two decimal places.");
      }
      amounts.put(mode, value);
    }
    // The per-mode map is passed to RegisterAmounts.received together with the snapshot, and that
    // result is what gets returned.
    return RegisterAmounts.received(snapshot, amounts);
  }

  /**
   * Recomputes each cash difference and the overall count line from the current inputs; it does
   * nothing unless the editable form with its summary label is on screen.
   */
  private void updateDifferences() {
    if (snapshot == null || countSummary == null) {
      return;
    }
    boolean complete = true;
    BigDecimal total = BigDecimal.ZERO;
    for (JsonNode summary : snapshot.path("sales_summaries")) {
      String mode = Json.text(summary, "payment_mode");
      JTextField input = received.get(mode);
      JLabel label = differences.get(mode);
      if (input == null || label == null) {
        continue;
      }
      try {
        // A blank field fails parsing here, which sends it to the catch block as "Not counted"
        // instead of an error.
        BigDecimal value = new BigDecimal(input.getText().trim());
        if (value.signum() < 0 || value.stripTrailingZeros().scale() > 2) {
          throw new NumberFormatException();
        }
        // Shortage is expected minus counted, rounded half-up to cents: expected 250.00 and
        // counted 240.005 is rejected above, while 240.00 gives 10.00 short.
        BigDecimal shortage = Json.number(summary.path("expected_amount")).subtract(value)
            .setScale(2, RoundingMode.HALF_UP);
        total = total.add(shortage);
        label.setText(difference(shortage));
        label.setForeground(shortage.signum() > 0 ? RegisterUi.RED
            : shortage.signum() < 0 ? RegisterUi.AMBER : Theme.GREEN);
      } catch (NumberFormatException ignored) {
        // One unparsable or invalid cash field makes the summary fall back to the prompt, even
        // when other cash rows are valid.
        complete = false;
        label.setText(input.getText().isBlank() ? "Not counted" : "Check amount");
        label.setForeground(RegisterUi.SECONDARY);
      }
    }
    // With no cash rows the count is trivially complete and only non-cash matching is mentioned;
    // otherwise the summed shortage across cash modes is shown.
    countSummary.setText(complete
        ? received.isEmpty() ? "Non-cash payments are matched automatically."
        : "Cash count · " + difference(total)
        : "Enter the cash count to check the difference.");
    countSummary.setForeground(!complete ? RegisterUi.SECONDARY : total.signum() > 0 ? RegisterUi.RED
        : total.signum() < 0 ? RegisterUi.AMBER : Theme.GREEN);
    rows.revalidate();
  }

  /**
   * Recomputes every button and field state from busy, snapshot status, permissions and form
   * checks; call it after any change to those.
   */
  private void controls() {
    back.setEnabled(!busy);
    reload.setEnabled(!busy);
    boolean editable = open() && allowed("can_close");
    print.setEnabled(!busy && printer != null && (open() || isClosed()));
    recalculate.setVisible(isClosed() && allowed("can_recalculate"));
    recalculate.setEnabled(!busy);
    reconcile.setVisible(isClosed() && allowed("can_reconcile"));
    reconcile.setEnabled(!busy);
    save.setVisible(editable);
    boolean valid = false;
    String invalid = null;
    if (editable) {
      try {
        // Called only for its check; a validation failure is caught below and its message becomes
        // the status line.
        amounts();
        // amounts() accepts a missing summaries list because the loop sees no entries, so closing
        // also requires the node to be an array.
        valid = snapshot.path("sales_summaries").isArray();
        if (note != null && note.getText().length() > 255) {
          valid = false;
          invalid = "Keep the closing note within 255 characters.";
        }
      } catch (IllegalArgumentException problem) {
        invalid = problem.getMessage();
      }
    }
    // Closing needs four things: nothing in flight, valid amounts, a note within 255 characters
    // and a ticked review box.
    save.setEnabled(!busy && valid && reviewed != null && reviewed.isSelected());
    if (editable && !busy) {
      // The status text is set here only for the editable form and when idle, so progress and
      // error messages from other paths are not overwritten while busy.
      message.setText(invalid != null ? invalid
          : reviewed != null && !reviewed.isSelected()
              ? "Review the payment totals and tick the confirmation below. Scroll down if needed."
              : "Amounts checked. Review and close this shift when ready.");
    }
    received.values().forEach(input -> input.setEnabled(!busy));
    if (note != null) {
      note.setEnabled(!busy);
    }
    if (reviewed != null) {
      reviewed.setEnabled(!busy);
    }
  }

  /**
   * Prints a deep copy of the current snapshot, so a reload during printing does not change what
   * is printed; counts that were typed but not saved are not part of it.
   */
  private void print() {
    if (closed || busy || printer == null || !(open() || isClosed())) {
      return;
    }
    JsonNode savedSnapshot = snapshot.deepCopy();
    // Taking a new generation means a later request or close() makes this print's reply be
    // ignored.
    int request = ++generation;
    busy = true;
    controls();
    message.setText("Sending register slip to your saved receipt printer…");
    WorkspaceUi.background(print,
        () -> printer.print(savedSnapshot),
        outcome -> {
          if (closed || request != generation) {
            return;
          }
          busy = false;
          controls();
          message.setText(outcome);
        },
        error -> {
          if (closed || request != generation) {
            return;
          }
          busy = false;
          controls();
          message.setText(WorkspaceUi.error(error));
          errors.apply(error);
        });
  }

  /**
   * Only closed registers with can_recalculate are recalculated, and only after the confirmation
   * dialog; passing null amounts makes that dialog show the saved counts.
   */
  private void recalculate() {
    if (busy || !isClosed() || !allowed("can_recalculate")) {
      return;
    }
    if (!confirm("Recalculate shift totals",
        "Recalculate sales and expected payments from saved transactions. Existing recorded counts are retained; newly found payment groups start with zero received. Review the payment breakdown afterwards.",
        "recalculateRegisterReview",
        "Recalculate", "confirmRecalculateRegister", null)) {
      return;
    }
    mutate("Recalculating register totals…", () -> service.recalculate(id), false);
  }

  /**
   * Lists each payment's saved expected and recorded values and reconciles only if the confirm
   * button set the flag before the dialog closed.
   */
  private void reconcile() {
    if (busy || !isClosed() || !allowed("can_reconcile")) {
      return;
    }
    RecordUi.Dialog dialog = new RecordUi.Dialog(
        this,
        "Confirm shortage recovery",
        "Compare each payment's expected and recorded amounts. Continue only after the shortage has been recovered or the difference resolved with the staff member.",
        "reconcileRegisterReview");
    // A one-element array gives the button's lambda a mutable flag that is read after dialog.show
    // returns.
    boolean[] confirmed = { false };
    for (JsonNode summary : snapshot.path("sales_summaries")) {
      JPanel line = RegisterUi.card(14);
      JPanel body = Theme.column();
      Theme.add(body, Theme.label(Json.text(summary, "payment_mode"), 15, Theme.INK, true));
      Theme.gap(body, 7);
      Theme.add(body, RecordUi.copy(
          "Expected " + RegisterUi.money(summary, "expected_amount", currency())
              + " · Recorded " + RegisterUi.money(summary, "amount_received", currency()),
          13, RegisterUi.SECONDARY));
      Theme.gap(body, 7);
      Theme.add(body, Theme.label(savedDifference(summary), 14,
          differenceColor(summary), true));
      line.add(body);
      Theme.add(dialog.body, line);
      Theme.gap(dialog.body, 10);
    }
    Theme.add(dialog.body, RecordUi.copy(
        "Confirming replaces every recorded received amount with its expected total and clears the current differences. The previous cash counts will no longer appear in this closing record.",
        12, RegisterUi.AMBER));
    dialog.footer.add(WorkspaceUi.action("Confirm shortage recovered", "confirmReconcileRegister",
        true, () -> { confirmed[0] = true; dialog.close(); }));
    dialog.show(this, 520);
    if (confirmed[0]) {
      mutate("Saving the recovered amounts…", () -> service.reconcile(id, true), false);
    }
  }

  /**
   * Re-checks the same rules that enable the button, validates the counts again, asks for
   * confirmation with those counts, then sends the close.
   */
  private void save() {
    if (busy || !open() || !allowed("can_close") || reviewed == null || !reviewed.isSelected()) {
      return;
    }
    Map<String, BigDecimal> amounts;
    try {
      amounts = amounts();
    } catch (IllegalArgumentException ex) {
      message.setText(ex.getMessage());
      return;
    }
    if (!confirm("Close this shift?",
        "Review the amounts below. Closing saves these counts and ends this shift. A new shift is needed for further sales.",
        "closeRegisterReview", "Close register", "confirmCloseRegister", amounts)) {
      return;
    }
    // The snapshot is deep-copied before the background call, so the request uses the totals that
    // were on screen when the user confirmed.
    JsonNode expected = snapshot.deepCopy();
    // note is non-null here because reviewed is only created together with it in renderClosing().
    String closingNote = note.getText().trim();
    mutate("Saving the closing record…", () -> service.close(expected, amounts, closingNote), true);
  }

  /**
   * Shows a modal summary and returns true only when the action button was pressed; null amounts
   * show saved values and differences, while a map shows counted values with differences computed
   * from it.
   */
  private boolean confirm(String title, String description, String name, String action,
      String actionName, Map<String, BigDecimal> amounts) {
    RecordUi.Dialog dialog = new RecordUi.Dialog(this, title, description, name);
    boolean[] confirmed = { false };
    JPanel identity = RegisterUi.card(14);
    JPanel words = Theme.column();
    Theme.add(words, Theme.label(RegisterUi.text(snapshot, "staff_name", "Register #" + id),
        17, Theme.INK, true));
    Theme.gap(words, 5);
    Theme.add(words, RecordUi.copy(RegisterUi.location(snapshot), 12, RegisterUi.SECONDARY));
    identity.add(words);
    Theme.add(dialog.body, identity);
    Theme.gap(dialog.body, 12);
    // An empty summaries array gets an explicit message; during a close the outstanding total is
    // also shown.
    if (snapshot.path("sales_summaries").isArray() && snapshot.path("sales_summaries").isEmpty()) {
      Theme.add(dialog.body, RecordUi.copy(
          "No successful payments were recorded for this shift.", 13, RegisterUi.SECONDARY));
      Theme.gap(dialog.body, 8);
      if (amounts != null) {
        Theme.add(dialog.body, RecordUi.copy("Outstanding: "
                + RegisterUi.money(snapshot, "outstanding", currency())
                + ". Closing the shift does not mark these orders as paid.", 13,
            RegisterUi.SECONDARY));
      }
    }
    for (JsonNode summary : snapshot.path("sales_summaries")) {
      String mode = Json.text(summary, "payment_mode");
      JPanel line = Theme.column();
      Theme.add(line, Theme.label(mode, 13, Theme.INK, true));
      Theme.gap(line, 5);
      String recorded = amounts == null ? RegisterUi.money(summary, "amount_received", currency())
          : Money.format(amounts.get(mode), currency());
      // Unlike updateDifferences this difference is not rounded; the counts here already passed
      // the two-decimal check in amounts().
      String diff = amounts == null ? savedDifference(summary)
          : difference(Json.number(summary.path("expected_amount")).subtract(amounts.get(mode)));
      Theme.add(line, RecordUi.copy(
          "Expected " + RegisterUi.money(summary, "expected_amount", currency())
              + " · Counted " + recorded + " · " + diff,
          13, RegisterUi.SECONDARY));
      Theme.add(dialog.body, line);
      Theme.gap(dialog.body, 12);
    }
    if (amounts != null) {
      RecordUi.buttonText(dialog.cancel, "Keep counting");
    }
    dialog.footer.add(WorkspaceUi.action(action, actionName, true, () -> {
      confirmed[0] = true;
      dialog.close();
    }));
    dialog.show(this, 510);
    return confirmed[0];
  }

  /**
   * Shared path for close, recalculate and reconcile: marks the screen busy, runs the server call
   * in the background, and either shows the returned snapshot or reports the error.
   */
  private void mutate(String progress, Callable<JsonNode> action,
      boolean notifyClose) {
    busy = true;
    controls();
    message.setText(progress);
    int request = ++generation;
    WorkspaceUi.background(message, action, value -> {
      if (closed || request != generation) {
        return;
      }
      snapshot = value;
      busy = false;
      dirty = false;
      render();
      controls();
      // After a close, the changed callback fires only if the returned snapshot really has the
      // closed status.
      if (notifyClose && isClosed()) {
        notifyClosed();
      }
    }, error -> {
      if (closed || request != generation) {
        return;
      }
      busy = false;
      controls();
      // With a close, an IOException leaves it unknown whether the server saved it, so the message
      // asks for a refresh instead of a retry.
      message.setText(notifyClose && error instanceof IOException
          ? "Closing could not be confirmed. Your counts are retained. Refresh this record to check its saved status before trying again."
          : WorkspaceUi.error(error));
      if (notifyClose) {
        // Because a failed close may still have been saved, the host is told to refresh anyway;
        // exceptions from that callback are swallowed so the error is still reported below.
        try {
          changed.run();
        } catch (RuntimeException ignored) {
        }
      }
      errors.apply(error);
    });
  }

  /**
   * Runs the changed callback at most once; if it throws, the status line tells the user to
   * refresh elsewhere.
   */
  private void notifyClosed() {
    if (closeNotified) {
      return;
    }
    closeNotified = true;
    try {
      changed.run();
    } catch (RuntimeException notificationError) {
      message.setText("Shift closed. Reopen Retail POS to refresh its register status.");
    }
  }

  /**
   * Replaces the content with a single status card; with retry set, it adds a button that calls
   * load() again.
   */
  private void showState(String title, String description, boolean retry) {
    rows.removeAll();
    JPanel card = RegisterUi.card(22);
    JPanel body = Theme.column();
    Theme.add(body, RegisterUi.icon(retry ? "refresh" : "receipt", Theme.BLUE));
    Theme.gap(body, 14);
    Theme.add(body, Theme.label(title, 20, Theme.INK, true));
    Theme.gap(body, 8);
    Theme.add(body, RecordUi.copy(description, 13, RegisterUi.SECONDARY));
    if (retry) {
      Theme.gap(body, 14);
      Theme.add(body, WorkspaceUi.action("Try again", "retryRegister", true, this::load));
    }
    card.add(body);
    Theme.add(rows, card);
    rows.revalidate();
    rows.repaint();
  }

  /**
   * The host calls this before navigating away; it is false while busy, and it prompts only when
   * unsaved edits exist.
   */
  boolean canLeave() {
    return !busy
        && (!dirty || JOptionPane.showConfirmDialog(
        this,
        "Discard the unsaved cash count and closing note?",
        "Unsaved register counts",
        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
  }

  /**
   * Marks the screen closed and advances the generation so any pending callbacks return without
   * touching the UI, then cancels the running read if one exists.
   */
  @Override public void close() {
    closed = true;
    generation++;
    if (read != null) {
      read.cancel();
    }
  }

}
