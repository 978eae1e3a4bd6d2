/*
 * Builds the Swing dialog that records how a dining session's balance was paid and then closes the
 * session. The constructor lays out the form. render switches between single-payment,
 * split-payment and zero-balance states. review checks the entries and opens a confirmation whose
 * Close button runs operations.settle in the background through attempt. When that fails, failed
 * asks whether the request is still unresolved and, if so, locks the form so that only check
 * (operations.resume) and cancel are usable. refresh swaps in a newly prepared bill and keeps the
 * payments already entered. The bill, the payments list and the pending flag are shared by all of
 * these steps.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.application.DiningSessionsOperations;
import com.alnomex.desktop.features.dining.model.DiningSettlement;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The settlement record and confirmed closure dialog. */
final class DiningSettlementDialog {
  private final DiningSessionsOperations operations;
  /**
   * Called with every failure after its message is shown; the Boolean it returns is not used here.
   */
  private final Function<Exception, Boolean> expired;
  /**
   * Receives the saved record after settle or resume succeeds, once the form has been disposed.
   */
  private final Consumer<RecoveryRecord> completed;
  /**
   * Not final because refresh replaces it; render, remainder, proposed and review all read the
   * current bill.
   */
  private DiningSessionsOperations.Bill bill;
  private final RecordUi.Dialog form;
  private final JCheckBox split = new JCheckBox("Split payment");
  private final JCheckBox received = new JCheckBox("I confirm these payments were received");
  /**
   * allocations lists the split payments, while single holds the one set of fields used when split
   * is off.
   */
  private final JPanel allocations = Theme.column(), single = Theme.column();
  private final JLabel balance = Theme.label("", 15, Theme.INK, true), remaining = Theme.label("", 13, Theme.INK, true);
  private final JTextArea zeroNote = RecordUi.copy(
      "No outstanding balance.\nClosing this session releases its table. No payment will be recorded.",
      13,
      Theme.MUTED);
  private final Component owner;
  /**
   * Split allocations in the order they were added; they are read only while split is selected,
   * and they survive both toggling split and refreshing the bill.
   */
  private final List<DiningSettlement.Payment> payments = new ArrayList<>();
  private final PaymentFields fields;
  private final JButton review, refresh, check, add;
  /**
   * pending is set by failed when a settlement request remains unresolved, and it blocks review,
   * refresh and addPayment. receivedError lets the next click on the checkbox clear the outline
   * and message that review set.
   */
  private boolean pending, receivedError;

  /**
   * Creates the settlement dialog.
   *
   * @param owner parent for dialogs and fitting
   * @param operations settlement operation boundary
   * @param bill prepared bill
   * @param expired failure handler
   * @param completed completion handler
   */
  DiningSettlementDialog(
      Component owner, DiningSessionsOperations operations, DiningSessionsOperations.Bill bill,
      Function<Exception, Boolean> expired, Consumer<RecoveryRecord> completed) {
    this.operations = operations;
    this.bill = bill;
    this.expired = expired;
    this.completed = completed;
    this.owner = owner;
    form = new RecordUi.Dialog(
        owner,
        "Close dining session",
        bill.session().table() + " · Session #" + bill.session().id(),
        "diningSettlementDialog");
    DiningSessionDialogs.compact(form, owner);
    Theme.add(form.body, balance);
    Theme.gap(form.body, 10);
    split.setOpaque(false);
    split.setName("diningSplitPayment");
    split.setFont(Theme.font(13, true));
    Theme.add(form.body, split);
    Theme.gap(form.body, 10);
    // A null remaining leaves out the amount field, because a single payment always takes the full
    // balance in proposed.
    fields = new PaymentFields(bill.banks(), null);
    single.add(fields.panel);
    Theme.add(form.body, single);
    Theme.add(form.body, allocations);
    Theme.add(form.body, remaining);
    add = WorkspaceUi.action("Add payment", "addDiningPayment", false, this::addPayment);
    Theme.add(form.body, add);
    Theme.gap(form.body, 8);
    received.setOpaque(false);
    received.setName("diningPaymentReceived");
    received.setFont(Theme.font(12, false));
    received.addActionListener(e -> {
      // Clears only after review flagged the checkbox, so ordinary toggles leave other form
      // messages alone.
      if (receivedError) {
        receivedError = false;
        received.putClientProperty("JComponent.outline", null);
        form.message.setText("");
      }
    });
    zeroNote.setName("diningZeroNote");
    refresh = WorkspaceUi.action("Refresh bill", "refreshDiningBill", false, this::refresh);
    form.footer.add(refresh);
    check = WorkspaceUi.action("Check request", "checkDiningSettlement", false, this::check);
    // Hidden until failed switches the form into recovery mode.
    check.setVisible(false);
    form.footer.add(check);
    review = WorkspaceUi.action("Review closure", "reviewDiningSettlement", true, this::review);
    form.footer.add(review);
    split.addActionListener(e -> {
      render();
      fit();
    });
    fields.method.addActionListener(e -> {
      // Deferred so that fit measures the form after PaymentFields' own method listener has shown
      // or hidden the bank row.
      SwingUtilities.invokeLater(this::fit);
    });
    render();
  }

  /**
   * Fits and displays the dialog.
   *
   * @param owner parent component; fitting uses the constructor's owner
   */
  void show(Component owner) {
    fit();
    form.setVisible(true);
  }

  /**
   * Returns whether one settlement request remains unresolved.
   *
   * @return whether recovery is active
   */
  boolean needsRecovery() {
    return pending;
  }

  /** Fits the dialog to its current form content. */
  private void fit() {
    DiningSessionDialogs.fitContent(form, owner);
  }

  /** Renders allocations, confirmation, and the zero-balance closure state. */
  private void render() {
    // Only a strictly positive balance is payable; a zero or negative balance shows the
    // zero-balance note instead.
    var payable = bill.session().balance().signum() > 0;
    // The casts require the dialog's content pane to use a BorderLayout with components in CENTER
    // and SOUTH; the south container hosts either the checkbox or the note.
    var layout = (BorderLayout) form.getContentPane().getLayout();
    layout.getLayoutComponent(BorderLayout.CENTER).setVisible(payable);
    var bottom = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
    // Both are removed before one is added, so repeated renders never stack them in the south
    // container.
    bottom.remove(received);
    bottom.remove(zeroNote);
    bottom.add(payable ? received : zeroNote, BorderLayout.CENTER);
    balance.setText(payable
        ? "Balance · " + bill.session().currency() + " " + Money.input(bill.session().balance())
        : "No outstanding balance");
    split.setVisible(payable);
    received.setVisible(payable);
    single.setVisible(payable && !split.isSelected());
    allocations.setVisible(payable && split.isSelected());
    add.setVisible(payable && split.isSelected());
    remaining.setVisible(payable && split.isSelected());
    // Rows are rebuilt from payments on every render, and each Remove button captures its index at
    // build time. This holds because every removal re-renders: removing index 0 of three rebuilds
    // the remaining two with indexes 0 and 1.
    allocations.removeAll();
    for (var i = 0; i < payments.size(); i++) {
      var position = i;
      var payment = payments.get(i);
      var row = Theme.panel(new BorderLayout(8, 0));
      row.add(RecordUi.copy(
          payment.mode() + " · " + Money.input(payment.amount()) + " " + bill.session().currency(),
          13,
          Theme.INK));
      row.add(WorkspaceUi.action("Remove", "removeDiningPayment-" + i, false, () -> {
        payments.remove(position);
        render();
        fit();
      }), BorderLayout.EAST);
      Theme.add(allocations, row);
      Theme.gap(allocations, 5);
    }
    // With a balance of 50 and payments of 30 and 20, rest is 0 and Add payment is disabled.
    var rest = remainder();
    remaining.setText("Remaining · " + Money.input(rest) + " " + bill.session().currency());
    add.setEnabled(!pending && rest.signum() > 0);
    zeroNote.setVisible(!payable);
    form.body.revalidate();
    form.body.repaint();
  }

  /**
   * Returns the unallocated balance.
   *
   * @return balance minus the allocated payments
   */
  private BigDecimal remainder() {
    // Summing from zero means an empty list leaves the full balance as the remainder.
    return bill.session()
        .balance()
        .subtract(
            payments.stream().map(DiningSettlement.Payment::amount).reduce(BigDecimal.ZERO, BigDecimal::add));
  }

  /** Opens a payment-allocation entry. */
  private void addPayment() {
    if (form.busy() || pending) return;
    var child = new RecordUi.Dialog(
        form.body,
        "Add payment",
        "Remaining · " + Money.input(remainder()) + " " + bill.session().currency(),
        "diningSplitDialog");
    DiningSessionDialogs.compact(child, form.body);
    // The child's amount field is prefilled with the current remainder.
    var input = new PaymentFields(bill.banks(), remainder());
    Theme.add(child.body, input.panel);
    input.method.addActionListener(
        e -> SwingUtilities.invokeLater(() -> DiningSessionDialogs.fitContent(child, form.body)));
    var add = WorkspaceUi.action("Add payment", "saveDiningSplitPayment", true, () -> {
      try {
        // The typed amount and the current remainder both go to exactRemainder, and the result is
        // then capped: with 40 remaining, a typed 45 is rejected.
        var value = input.value(DiningSettlement.exactRemainder(input.amount(), remainder()));
        if (value.amount().compareTo(remainder()) > 0)
          throw new IllegalArgumentException("This payment exceeds the remaining balance.");
        // Any validation error is shown in the child dialog, which stays open so the entry can be
        // corrected.
        input.validate(value);
        payments.add(value);
        render();
        child.dispose();
        fit();
      } catch (IllegalArgumentException error) {
        child.message.setText(error.getMessage());
      }
    });
    child.footer.add(add);
    child.getRootPane().setDefaultButton(add);
    DiningSessionDialogs.fitContent(child, form.body);
    child.setVisible(true);
  }

  /**
   * Returns the current settlement allocations.
   *
   * @return validated payment plan
   */
  private List<DiningSettlement.Payment> proposed() {
    // At zero or negative balance no payment fields are read, so empty or invalid fields cannot
    // block the closure.
    if (bill.session().balance().signum() <= 0) return List.of();
    // Copied so that later edits to payments cannot change a plan already passed to the
    // confirmation.
    if (split.isSelected()) return List.copyOf(payments);
    // In single mode the amount is always the whole balance.
    var payment = fields.value(bill.session().balance());
    fields.validate(payment);
    return List.of(payment);
  }

  /** Validates explicit confirmations and opens the final review. */
  private void review() {
    if (form.busy() || pending) return;
    try {
      var proposed = proposed();
      // Checked after proposed, so errors in the payment fields are reported before the missing
      // confirmation.
      if (bill.session().balance().signum() > 0 && !received.isSelected()) {
        receivedError = true;
        throw PaymentFields.invalid(received, "Confirm that the payments were received.");
      }
      // Its result is not used; any IllegalArgumentException it throws lands in the catch below
      // and is shown on the form.
      DiningSettlement.payments(bill.session(), bill.banks(), proposed, received.isSelected());
      var confirm = new RecordUi.Dialog(
          form.body,
          "Confirm session closure",
          (bill.session().balance().signum() > 0
              ? "Record "
                  + Money.input(bill.session().balance())
                  + " "
                  + bill.session().currency()
                  + " in received payments, close this session and release "
              : "Close this session without recording a payment and release ") + bill.session().table()
              + "?",
          "confirmDiningSettlement");
      RecordUi.buttonText(confirm.cancel, "Keep open");
      // Starts with an empty handler; the real listener is added next because it needs to
      // reference close and confirm.
      var close = WorkspaceUi.action("Close session", "submitDiningSettlement", true, () -> {});
      confirm.footer.add(close);
      close.addActionListener(e -> {
        if (confirm.busy()) return;
        // The checkbox is read on the event thread at click time, not inside the background work.
        var confirmedReceived = received.isSelected();
        confirm.busy(true);
        close.setEnabled(false);
        form.busy(true);
        confirm.message.setText("Confirming closure…");
        // attempt turns a settle exception into an Attempt, so the result callback handles both
        // outcomes; the failure callback gets only exceptions that escape attempt.
        WorkspaceUi.background(
            () -> attempt(() -> operations.settle(bill, proposed, confirmedReceived)),
            result -> {
              form.busy(false);
              confirm.busy(false);
              // The confirmation closes on either outcome, and errors are then reported on the
              // main form through failed.
              confirm.dispose();
              if (result.error() == null) {
                form.dispose();
                completed.accept(result.saved());
              } else failed(result);
            },
            failure -> {
              form.busy(false);
              confirm.busy(false);
              close.setEnabled(true);
              confirm.message.setText(message(failure));
              expired.apply(failure);
            });
      });
      DiningSessionDialogs.confirmation(confirm, form.body);
    } catch (IllegalArgumentException error) {
      form.message.setText(error.getMessage());
    }
  }

  /**
   * Lets settle and resume share attempt's error handling.
   */
  private interface Work {
    RecoveryRecord run() throws Exception;
  }

  /**
   * Holds the saved record on success; on failure it holds the error and whether a request is
   * still unresolved.
   */
  private record Attempt(RecoveryRecord saved, Exception error, boolean pending) {}

  private Attempt attempt(Work work) {
    try {
      return new Attempt(work.run(), null, false);
    } catch (Exception error) {
      // A non-null operations.pending() marks the request as unresolved. If that lookup itself
      // throws, the request is treated as pending, so the user must check it rather than collect
      // again.
      try { return new Attempt(null, error, operations.pending() != null); } catch (Exception ignored) { return new Attempt(null, error, true); }
    }
  }

  /**
   * When pending, this hides review and refresh, shows check, disables the whole body recursively
   * and leaves cancel enabled; when not pending, it restores those controls.
   */
  private void failed(Attempt result) {
    pending = result.pending();
    form.message.setText(message(result.error()) + (pending ? " Check this request before collecting again." : ""));
    review.setVisible(!pending);
    refresh.setVisible(!pending);
    check.setVisible(pending);
    setEnabled(form.body, !pending);
    // Recomputed after setEnabled, which re-enables add whether or not any balance remains.
    add.setEnabled(!pending && remainder().signum() > 0);
    received.setEnabled(!pending);
    form.cancel.setEnabled(true);
    expired.apply(result.error());
  }

  /**
   * Resumes the unresolved request and shares the settle path's success and failure handling.
   */
  private void check() {
    if (form.busy()) return;
    form.busy(true);
    check.setEnabled(false);
    WorkspaceUi.background(
        () -> attempt(operations::resume),
        result -> {
          form.busy(false);
          check.setEnabled(true);
          if (result.error() == null) {
            form.dispose();
            completed.accept(result.saved());
          } else failed(result);
        },
        error -> {
          form.busy(false);
          check.setEnabled(true);
          form.message.setText(message(error));
          expired.apply(error);
        });
  }

  /**
   * Prepares the bill again for the same session id. Payment fields and split allocations stay as
   * entered, and the bank list is rebuilt keeping the selection by id.
   */
  private void refresh() {
    if (form.busy() || pending) return;
    form.busy(true);
    review.setEnabled(false);
    refresh.setEnabled(false);
    WorkspaceUi.background(
        () -> operations.prepare(bill.session().id()),
        fresh -> {
          bill = fresh;
          fields.banks(fresh.banks());
          form.busy(false);
          review.setEnabled(true);
          refresh.setEnabled(true);
          render();
          form.message.setText("Bill refreshed. Review retained payment details before closing.");
          fit();
        },
        error -> {
          form.busy(false);
          review.setEnabled(true);
          refresh.setEnabled(true);
          form.message.setText(message(error));
          expired.apply(error);
        });
  }

  private static String message(Exception e) {
    // Supplies fallback text for exceptions that have no message.
    return e.getMessage() == null ? "This action could not be confirmed. Retry." : e.getMessage();
  }

  /**
   * Walks nested containers so that fields inside panels are covered as well.
   */
  private static void setEnabled(Container container, boolean value) {
    for (var c : container.getComponents()) {
      c.setEnabled(value);
      if (c instanceof Container child) setEnabled(child, value);
    }
  }

  private static final class PaymentFields {
    /**
     * bankRow is shown only for modes that require a bank.
     */
    final JPanel panel = Theme.column(), bankRow = Theme.column();
    final JComboBox<DiningSettlement.Mode> method = new JComboBox<>(DiningSettlement.Mode.values());
    final JComboBox<Bank> bank = new JComboBox<>();
    final JTextField date = new JTextField(java.time.LocalDate.now().toString()),
        reference = new JTextField(),
        amount = new JTextField();

    private record Bank(String id, String name) {
      @Override
      public String toString() {
        return name;
      }
    }

    /**
     * A non-null remaining adds an amount field prefilled with that value; a null one omits the
     * field.
     */
    PaymentFields(List<JsonNode> banks, BigDecimal remaining) {
      method.setName("diningPaymentMethod");
      bank.setName("diningPaymentBank");
      date.setName("diningPaymentDate");
      reference.setName("diningPaymentReference");
      amount.setName("diningPaymentAmount");
      RecordUi.field(panel, "Payment method", method);
      if (remaining != null) {
        amount.setText(Money.input(remaining));
        RecordUi.field(panel, "Amount", amount);
      }
      RecordUi.field(bankRow, "Receiving bank account", bank);
      Theme.add(panel, bankRow);
      banks(banks);
      RecordUi.field(panel, "Payment date (YYYY-MM-DD)", date);
      RecordUi.field(panel, "Reference (optional)", reference);
      // Any edit clears the error outline that invalid set.
      for (var input : List.of(date, reference, amount))
        input.getDocument().addDocumentListener(
            WorkspaceUi.listener(() -> input.putClientProperty("JComponent.outline", null)));
      bank.addActionListener(e -> bank.putClientProperty("JComponent.outline", null));
      method.addActionListener(e -> {
        // Switching to a mode without a bank resets the bank box to its placeholder.
        if (!mode().bankRequired()) bank.setSelectedIndex(0);
        bankRow.setVisible(mode().bankRequired());
        panel.revalidate();
      });
      // Starts hidden and is shown only once a method change selects a mode that requires a bank.
      bankRow.setVisible(false);
    }

    DiningSettlement.Mode mode() {
      return (DiningSettlement.Mode) method.getSelectedItem();
    }

    void banks(List<JsonNode> banks) {
      // Remembers the selected id, or an empty string when nothing is selected, so the selection
      // can be restored after reloading.
      var selected = bank.getSelectedItem() instanceof Bank b ? b.id() : "";
      bank.removeAllItems();
      // The placeholder has a blank id, which validate rejects when a bank is required.
      bank.addItem(new Bank("", "Choose an account"));
      for (var value : banks) {
        // Missing JSON fields fall back to "Bank" for the bank name and to empty text for the
        // account name and number.
        var item = new Bank(
            value.path("id").asText(),
            value.path("bank").path("bank_name").asText("Bank") + " · "
                + value.path("account_name").asText("") + " · "
                + value.path("account_no").asText(""));
        bank.addItem(item);
        // The previous choice is restored only if its id is still listed; otherwise the
        // placeholder stays selected.
        if (item.id().equals(selected)) bank.setSelectedItem(item);
      }
    }

    BigDecimal amount() {
      try {
        // Surrounding spaces are trimmed; blank or non-numeric text becomes a field error.
        return new BigDecimal(amount.getText().trim());
      } catch (NumberFormatException e) {
        throw invalid(amount, "Enter a valid payment amount.");
      }
    }

    DiningSettlement.Payment value(BigDecimal value) {
      java.time.LocalDate selected;
      // Any parse failure is reported as an invalid date on the date field.
      try { selected = java.time.LocalDate.parse(date.getText().trim()); } catch (Exception e) { throw invalid(date, "Use a valid payment date (YYYY-MM-DD)."); }
      // A bank id is taken only for modes that require one; the placeholder yields a blank id that
      // validate then rejects.
      var bankId = mode().bankRequired() && bank.getSelectedItem() instanceof Bank b ? b.id() : null;
      return new DiningSettlement.Payment(mode(), value, bankId, selected, reference.getText());
    }

    void validate(DiningSettlement.Payment value) {
      if (value.mode().bankRequired() && (value.bankId() == null || value.bankId().isBlank()))
        throw invalid(bank, "Choose a receiving bank account.");
      // Rejects dates before the lower bound in this condition and any date after today.
      if (value.date().isBefore(java.time.LocalDate.of(2000, 1, 1)) || value.date().isAfter(java.time.LocalDate.now()))
        throw invalid(date, "Use a payment date from 1 January 2000 through today.");
      if (value.amount().signum() <= 0) throw invalid(amount, "Enter a positive payment amount.");
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalid(...). The
     * outline is set at once, while focus and scrolling are deferred and apply only if the field
     * is showing.
     */
    static IllegalArgumentException invalid(JComponent field, String message) {
      field.putClientProperty("JComponent.outline", "error");
      SwingUtilities.invokeLater(
          () -> {
            if (field.isShowing()) {
              field.requestFocusInWindow();
              field.scrollRectToVisible(new Rectangle(field.getSize()));
            }
          });
      return new IllegalArgumentException(message);
    }
  }
}
