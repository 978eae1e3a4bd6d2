/*
 * Closes a dining session by collecting payments for the session balance and submitting a
 * settlement on a background task. The payment is either one payment for the whole balance, built
 * from the main fields, or a list of split payments added one at a time through child dialogs.
 * render rebuilds what is visible from the current bill, the split toggle and the payment list,
 * and runs after each change. review checks the input and asks for confirmation before calling
 * operations.settle. A submission that fails with an uncertain outcome sets the dialog to pending,
 * and from then on the check action, which calls operations.resume, is the only way forward.
 */
package com.alnomex.desktop.features.dining.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.application.DiningSessionsOperations;
import com.alnomex.desktop.features.dining.model.DiningSettlement;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

/**
 * Drives one settlement for one bill. Success is handed to the completed callback, and every
 * failure exception is passed to expired.
 */
final class DiningSettlementDialog {
    private static final String PREFIX = "dining.diningSettlementDialog.";

    private final DiningSessionsOperations operations;
    /**
     * Called with each failure exception from background work; its Boolean result is not read
     * here.
     */
    private final Function<Exception, Boolean> expired;
    /**
     * Receives the saved RecoveryRecord from settle or resume, after the form has been disposed.
     */
    private final Consumer<RecoveryRecord> completed;
    private final Component owner;
    /**
     * Split-mode entries in the order they were added; the remove buttons built by render index
     * into this list.
     */
    private final List<DiningSettlement.Payment> payments = new ArrayList<>();
    private final RecordUi.Dialog form;
    private final JCheckBox split = new JCheckBox();
    private final JCheckBox received = new JCheckBox();
    private final JPanel allocations = Theme.column(), single = Theme.column();
    private final JLabel balance = Theme.label("", 15, Theme.INK, true);
    private final JLabel remaining = Theme.label("", 13, Theme.INK, true);
    /**
     * Shown in place of the received checkbox when the balance is zero or negative.
     */
    private final JTextArea zeroNote = LocalizedText.copy(ui("noOutstandingBalanceClosingThisSessionReleasesItsTableNo"), 13, Theme.MUTED, false);
    private final PaymentFields fields;
    private final JButton review, refresh, check, add;
    /**
     * Replaced by refresh; every balance and currency read goes through this field, so render must
     * run after it changes.
     */
    private DiningSessionsOperations.Bill bill;
    /**
     * The UiText values are kept next to the labels so the LocalizedText bindings can render them
     * again in the current language.
     */
    private UiText balanceText = UiText.literal(""), remainingText = UiText.literal(""), messageText = UiText.literal("");
    /**
     * Once failed sets pending to true, addPayment, review and refresh return early; only a later
     * failed result can clear it. receivedError makes the first toggle of the received checkbox
     * clear its error outline and message.
     */
    private boolean pending, receivedError;

    /**
     * Builds the body from top to bottom: balance, split toggle, single fields, split rows,
     * remaining label and add button, followed by the received checkbox. The footer gets refresh,
     * a hidden check and review, and the constructor ends with render so visibility matches the
     * bill.
     */
    DiningSettlementDialog(Component owner, DiningSessionsOperations operations, DiningSessionsOperations.Bill bill,
                           Function<Exception, Boolean> expired, Consumer<RecoveryRecord> completed) {
        this.operations = operations;
        this.bill = bill;
        this.expired = expired;
        this.completed = completed;
        this.owner = owner;
        form = new RecordUi.Dialog(owner, ui("closeDiningSession"),
            ui("session", Map.of("value1", bill.session().table(), "value2", bill.session().id())),
            "diningSettlementDialog");
        DiningSessionDialogs.compact(form, owner);
        LocalizedText.text(balance, () -> balanceText.render());
        LocalizedText.text(remaining, () -> remainingText.render());
        LocalizedText.text(form.message, () -> messageText.render());
        Theme.add(form.body, balance);
        Theme.gap(form.body, 10);
        split.setOpaque(false);
        split.setName("diningSplitPayment");
        split.setFont(Theme.font(13, true));
        LocalizedText.wrappedToggleText(split, ui("splitPayment"));
        Theme.add(form.body, split);
        Theme.gap(form.body, 10);
        // A null remaining leaves out the amount field, because single mode always pays the full
        // balance.
        fields = new PaymentFields(bill.banks(), null);
        single.add(fields.panel);
        Theme.add(form.body, single);
        Theme.add(form.body, allocations);
        Theme.add(form.body, remaining);
        add = LocalizedText.action(ui("addPayment"), "addDiningPayment", false, this::addPayment);
        Theme.add(form.body, add);
        Theme.gap(form.body, 8);
        received.setOpaque(false);
        received.setName("diningPaymentReceived");
        received.setFont(Theme.font(12, false));
        LocalizedText.wrappedToggleText(received, ui("iConfirmThesePaymentsWereReceived"));
        received.addActionListener(e -> {
            if (receivedError) {
                receivedError = false;
                received.putClientProperty("JComponent.outline", null);
                message(UiText.literal(""));
            }
        });
        zeroNote.setName("diningZeroNote");
        refresh = LocalizedText.action(ui("refreshBill"), "refreshDiningBill", false, this::refresh);
        form.footer.add(refresh);
        check = LocalizedText.action(ui("checkRequest"), "checkDiningSettlement", false, this::check);
        check.setVisible(false);
        form.footer.add(check);
        review = LocalizedText.action(ui("reviewClosure"), "reviewDiningSettlement", true, this::review);
        form.footer.add(review);
        split.addActionListener(e -> {
            render();
            fit();
        });
        // invokeLater runs fit only after the listeners for this event have run, including the one
        // in PaymentFields that shows or hides the bank row.
        fields.method.addActionListener(e -> SwingUtilities.invokeLater(this::fit));
        render();
    }

    /**
     * Sizes the dialog to its content before making it visible.
     */
    void show(Component owner) {
        fit();
        form.setVisible(true);
    }

    /**
     * Reports the pending flag set by failed.
     */
    boolean needsRecovery() { return pending; }

    private void fit() {
        DiningSessionDialogs.fitContent(form, owner);
    }

    /**
     * A positive balance shows the center payment area; a zero or negative balance hides it and
     * puts the zero note in the south panel instead. The split rows are rebuilt from payments on
     * every call.
     */
    private void render() {
        boolean payable = bill.session().balance().signum() > 0;
        // The cast and the lookups expect the content pane's BorderLayout to hold both a center
        // and a south component.
        BorderLayout layout = (BorderLayout) form.getContentPane().getLayout();
        layout.getLayoutComponent(BorderLayout.CENTER).setVisible(payable);
        Container bottom = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
        // Removing both first keeps exactly one of them in the south container, so repeated
        // renders do not pile up children.
        bottom.remove(received);
        bottom.remove(zeroNote);
        bottom.add(payable ? received : zeroNote, BorderLayout.CENTER);
        balance(payable ? ui("balance", Map.of("value1", bill.session().currency(), "value2", Money.input(bill.session().balance()))) : ui("noOutstandingBalance"));
        split.setVisible(payable);
        received.setVisible(payable);
        single.setVisible(payable && !split.isSelected());
        allocations.setVisible(payable && split.isSelected());
        add.setVisible(payable && split.isSelected());
        remaining.setVisible(payable && split.isSelected());
        allocations.removeAll();
        for (int index = 0; index < payments.size(); index++) {
            // A final copy of the index is needed for the lambda. Each removal calls render again,
            // so row indices stay aligned with the list.
            final int position = index;
            DiningSettlement.Payment payment = payments.get(index);
            JPanel row = Theme.panel(new BorderLayout(8, 0));
            row.add(LocalizedText.text(RecordUi.copy("", 13, Theme.INK),
                () -> modeText(payment.mode()).render() + " · " + Money.input(payment.amount()) + " " + bill.session().currency()));
            row.add(LocalizedText.action(ui("remove"), "removeDiningPayment-" + index, false, () -> {
                payments.remove(position);
                render();
                fit();
            }), BorderLayout.EAST);
            Theme.add(allocations, row);
            Theme.gap(allocations, 5);
        }
        // For example, a balance of 50.00 with payments of 20.00 and 10.00 leaves 20.00. The add
        // button stays disabled at zero or below.
        BigDecimal rest = remainder();
        remaining(ui("remaining", Map.of("value1", Money.input(rest), "value2", bill.session().currency())));
        add.setEnabled(!pending && rest.signum() > 0);
        zeroNote.setVisible(!payable);
        form.body.revalidate();
        form.body.repaint();
    }

    /**
     * Subtracts the sum of all payment amounts from the balance; with an empty list it returns the
     * full balance.
     */
    private BigDecimal remainder() {
        return bill.session().balance().subtract(payments.stream().map(DiningSettlement.Payment::amount)
            .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * Opens a child dialog with the amount prefilled from the current remainder. The child closes
     * only after the payment has been accepted into the list.
     */
    private void addPayment() {
        if (form.busy() || pending) {
            return;
        }
        RecordUi.Dialog child = new RecordUi.Dialog(form.body, ui("addPayment"),
            ui("remaining", Map.of("value1", Money.input(remainder()), "value2", bill.session().currency())),
            "diningSplitDialog");
        DiningSessionDialogs.compact(child, form.body);
        PaymentFields input = new PaymentFields(bill.banks(), remainder());
        Theme.add(child.body, input.panel);
        input.method.addActionListener(e -> SwingUtilities.invokeLater(() ->
            DiningSessionDialogs.fitContent(child, form.body)));
        JButton add = LocalizedText.action(ui("addPayment"), "saveDiningSplitPayment", true, () -> {
            try {
                // amount() throws a ValidationException for text that is not a number. Otherwise
                // the typed amount and the remainder go through DiningSettlement.exactRemainder
                // before the payment is built.
                DiningSettlement.Payment value = input.value(DiningSettlement.exactRemainder(input.amount(), remainder()));
                // With a remainder of 20.00, an entry of 25.00 is rejected here and the child
                // dialog stays open.
                if (value.amount().compareTo(remainder()) > 0) {
                    throw new ValidationException(ui("thisPaymentExceedsTheRemainingBalance"));
                }
                input.validate(value);
                // render runs before the child is disposed, so the main form already lists the new
                // row and shows the new remainder.
                payments.add(value);
                render();
                child.dispose();
                fit();
            } catch (IllegalArgumentException error) {
                LocalizedText.text(child.message, validationText(error));
            }
        });
        child.footer.add(add);
        child.getRootPane().setDefaultButton(add);
        DiningSessionDialogs.fitContent(child, form.body);
        child.setVisible(true);
    }

    /**
     * Zero or negative balance proposes no payments. Split mode submits a snapshot of the list.
     * Otherwise one payment for the whole balance is built from the main fields.
     */
    private List<DiningSettlement.Payment> proposed() {
        if (bill.session().balance().signum() <= 0) {
            return List.of();
        }
        if (split.isSelected()) {
            return List.copyOf(payments);
        }
        // The single payment is always built for the full balance, and validate can throw from
        // here.
        DiningSettlement.Payment payment = fields.value(bill.session().balance());
        fields.validate(payment);
        return List.of(payment);
    }

    /**
     * Checks the input and then opens a confirmation dialog; the settlement is submitted only from
     * that dialog's close button.
     */
    private void review() {
        if (form.busy() || pending) {
            return;
        }
        try {
            // proposed runs first, so errors in the fields are reported before a missing received
            // confirmation.
            List<DiningSettlement.Payment> proposed = proposed();
            if (bill.session().balance().signum() > 0 && !received.isSelected()) {
                receivedError = true;
                throw PaymentFields.invalid(received, ui("confirmThatThePaymentsWereReceived"));
            }
            // The return value is not used; an IllegalArgumentException thrown here lands in the
            // catch below and is shown as the form message.
            DiningSettlement.payments(bill.session(), bill.banks(), proposed, received.isSelected());
            UiText question = bill.session().balance().signum() > 0
                ? ui("recordReceivedPaymentsCloseAndRelease",
                Map.of("value1", Money.input(bill.session().balance()), "value2", bill.session().currency(), "value3", bill.session().table()))
                : ui("closeWithoutPaymentAndRelease", Map.of("value1", bill.session().table()));
            RecordUi.Dialog confirm = new RecordUi.Dialog(form.body, ui("confirmSessionClosure"), question, "confirmDiningSettlement");
            LocalizedText.text(confirm.cancel, ui("keepOpen"));
            JButton close = LocalizedText.action(ui("closeSession"), "submitDiningSettlement", true, () -> {
            });
            confirm.footer.add(close);
            close.addActionListener(e -> {
                if (confirm.busy()) {
                    return;
                }
                // The received state is captured at click time and passed to settle.
                boolean confirmedReceived = received.isSelected();
                // Both dialogs are marked busy, so a second click here, and the main form's
                // guarded actions, return early.
                confirm.busy(true);
                close.setEnabled(false);
                form.busy(true);
                LocalizedText.text(confirm.message, ui("confirmingClosure"));
                // attempt catches exceptions from settle, so the first callback sees both success
                // and error results. The second callback handles failures reported by
                // WorkspaceUi.background itself.
                WorkspaceUi.background(() -> attempt(() -> operations.settle(bill, proposed, confirmedReceived)), result -> {
                    form.busy(false);
                    confirm.busy(false);
                    confirm.dispose();
                    // On error the confirmation dialog is already gone, and failed updates the
                    // main form.
                    if (result.error() == null) {
                        form.dispose();
                        completed.accept(result.saved());
                    } else {
                        failed(result);
                    }
                }, failure -> {
                    // This path keeps the confirmation dialog open and enables close again so the
                    // user can retry.
                    form.busy(false);
                    confirm.busy(false);
                    close.setEnabled(true);
                    LocalizedText.text(confirm.message, messageText(failure));
                    expired.apply(failure);
                });
            });
            DiningSessionDialogs.confirmation(confirm, form.body);
        } catch (IllegalArgumentException error) {
            message(validationText(error));
        }
    }

    /**
     * Lets settle and resume share attempt.
     */
    private interface Work { RecoveryRecord run() throws Exception; }
    /**
     * Exactly one of saved or error is set. pending only matters when there is an error.
     */
    private record Attempt(RecoveryRecord saved, Exception error, boolean pending) {}

    // A failed attempt counts as pending while a recovery record exists or the check itself fails.
    private Attempt attempt(Work work) {
        try {
            return new Attempt(work.run(), null, false);
        } catch (Exception error) {
            try {
                return new Attempt(null, error, operations.pending() != null);
            } catch (Exception ignored) {
                return new Attempt(null, error, true);
            }
        }
    }

    /**
     * When the result is pending, the message warns the user to check before collecting payment
     * again. Review and refresh are hidden, check is shown, and every component under the body is
     * disabled. Cancel stays enabled either way.
     */
    private void failed(Attempt result) {
        pending = result.pending();
        message(pending
            ? ui("failureCheckBeforeCollectingAgain", Map.of("value1", messageText(result.error())))
            : messageText(result.error()));
        review.setVisible(!pending);
        refresh.setVisible(!pending);
        check.setVisible(pending);
        setEnabled(form.body, !pending);
        // This runs after the recursive setEnabled, which would otherwise leave add enabled
        // whenever the dialog is not pending, even with nothing left to pay.
        add.setEnabled(!pending && remainder().signum() > 0);
        received.setEnabled(!pending);
        form.cancel.setEnabled(true);
        expired.apply(result.error());
    }

    /**
     * Retries through operations.resume. Success completes just as settle does, and another
     * failure goes through failed, which clears pending if operations.pending() returns null.
     */
    private void check() {
        if (form.busy()) {
            return;
        }
        form.busy(true);
        check.setEnabled(false);
        // Unlike the other actions, check does not return early when the dialog is pending.
        WorkspaceUi.background(() -> attempt(operations::resume), result -> {
            form.busy(false);
            check.setEnabled(true);
            if (result.error() == null) {
                form.dispose();
                completed.accept(result.saved());
            } else {
                failed(result);
            }
        }, error -> {
            form.busy(false);
            check.setEnabled(true);
            message(messageText(error));
            expired.apply(error);
        });
    }

    /**
     * Reloads the bill by session id. Split payments and typed field values are kept; only the
     * bank list and the rendered amounts change.
     */
    private void refresh() {
        if (form.busy() || pending) {
            return;
        }
        form.busy(true);
        review.setEnabled(false);
        refresh.setEnabled(false);
        WorkspaceUi.background(() -> operations.prepare(bill.session().id()), fresh -> {
            bill = fresh;
            // The current bank selection is kept if its id is still in the fresh list. Payments
            // already in the split list keep their earlier bank ids.
            fields.banks(fresh.banks());
            form.busy(false);
            review.setEnabled(true);
            refresh.setEnabled(true);
            render();
            message(ui("billRefreshedReviewRetainedPaymentDetailsBeforeClosing"));
            fit();
        }, error -> {
            form.busy(false);
            review.setEnabled(true);
            refresh.setEnabled(true);
            message(messageText(error));
            expired.apply(error);
        });
    }

    /**
     * A null message gives the generic retry text; anything else is translated by validationText.
     */
    private static UiText messageText(Exception e) {
        return e.getMessage() == null ? ui("thisActionCouldNotBeConfirmedRetry") : validationText(e);
    }

    /**
     * Walks the whole component tree recursively, so nested fields and buttons change as well.
     */
    private static void setEnabled(Container container, boolean value) {
        for (Component c : container.getComponents()) {
            c.setEnabled(value);
            if (c instanceof Container child) {
                setEnabled(child, value);
            }
        }
    }

    /**
     * Inputs for a single payment. They are used once for the main single-payment form, without an
     * amount field, and once for each split child dialog, with one.
     */
    private static final class PaymentFields {
        final JPanel panel = Theme.column(), bankRow = Theme.column();
        final JComboBox<DiningSettlement.Mode> method = new JComboBox<>(DiningSettlement.Mode.values());
        final JComboBox<Bank> bank = new JComboBox<>();
        /**
         * The date defaults to today's ISO date, which is the format that LocalDate.parse in value
         * expects.
         */
        final JTextField date = new JTextField(LocalDate.now().toString()), reference = new JTextField(), amount = new JTextField();

        PaymentFields(List<JsonNode> banks, java.math.BigDecimal remaining) {
            method.setName("diningPaymentMethod");
            bank.setName("diningPaymentBank");
            date.setName("diningPaymentDate");
            reference.setName("diningPaymentReference");
            amount.setName("diningPaymentAmount");
            Theme.labels(method, value -> modeText((DiningSettlement.Mode) value).render());
            LocalizedText.bind(method, "items", method::repaint);
            LocalizedText.bind(bank, "items", bank::repaint);
            field(panel, ui("paymentMethod"), method);
            // Without the amount field, amount() would parse empty text and throw; single mode
            // never calls it.
            if (remaining != null) {
                amount.setText(Money.input(remaining));
                field(panel, ui("amount"), amount);
            }
            field(bankRow, ui("receivingBankAccount"), bank);
            Theme.add(panel, bankRow);
            banks(banks);
            field(panel, ui("paymentDateYyyyMmDd"), date);
            field(panel, ui("referenceOptional"), reference);
            for (JTextField input : List.of(date, reference, amount)) {
                input.getDocument().addDocumentListener(WorkspaceUi.listener(
                    () -> input.putClientProperty("JComponent.outline", null)));
            }
            bank.addActionListener(e -> bank.putClientProperty("JComponent.outline", null));
            // Switching to a method that needs no bank resets the bank choice to the placeholder
            // at index 0.
            method.addActionListener(e -> {
                if (!mode().bankRequired()) {
                    bank.setSelectedIndex(0);
                }
                bankRow.setVisible(mode().bankRequired());
                panel.revalidate();
            });
            bankRow.setVisible(false);
        }

        DiningSettlement.Mode mode() { return (DiningSettlement.Mode) method.getSelectedItem(); }

        /**
         * Rebuilds the combo with the placeholder at index 0 and selects again the entry whose id
         * matches the previous selection. A bank without bank_name falls back to the localized
         * bank label.
         */
        void banks(List<JsonNode> banks) {
            String selected = bank.getSelectedItem() instanceof Bank b ? b.id() : "";
            bank.removeAllItems();
            bank.addItem(new Bank("", ui("chooseAnAccount")));
            for (JsonNode value : banks) {
                Bank item = new Bank(value.path("id").asText(), UiText.literal(value.path("bank").path("bank_name")
                    .asText(ui("bank").render()) + " · " + value.path("account_name").asText("")
                    + " · " + value.path("account_no").asText("")));
                bank.addItem(item);
                if (item.id().equals(selected)) {
                    bank.setSelectedItem(item);
                }
            }
        }

        /**
         * Trims the text before parsing, so " 12.50 " gives 12.50. Text that is not a number
         * outlines the field and throws a ValidationException.
         */
        java.math.BigDecimal amount() {
            try {
                return new java.math.BigDecimal(amount.getText().trim());
            } catch (NumberFormatException e) {
                throw invalid(amount, ui("enterAValidPaymentAmount"));
            }
        }

        /**
         * bankId is null whenever the method needs no bank. The reference is passed as typed,
         * without trimming.
         */
        DiningSettlement.Payment value(java.math.BigDecimal value) {
            LocalDate selected;
            try {
                selected = LocalDate.parse(date.getText().trim());
            } catch (Exception e) {
                throw invalid(date, ui("useAValidPaymentDateYyyyMmDd"));
            }
            String bankId = mode().bankRequired() && bank.getSelectedItem() instanceof Bank b ? b.id() : null;
            return new DiningSettlement.Payment(mode(), value, bankId, selected, reference.getText());
        }

        /**
         * Checks the bank, then that the date lies from 1 January 2000 through today, then that
         * the amount is positive; only the first failure is thrown.
         */
        void validate(DiningSettlement.Payment value) {
            if (value.mode().bankRequired() && (value.bankId() == null || value.bankId().isBlank())) {
                throw invalid(bank, ui("chooseAReceivingBankAccount"));
            }
            if (value.date().isBefore(LocalDate.of(2000, 1, 1)) || value.date().isAfter(LocalDate.now())) {
                throw invalid(date, ui("useAPaymentDateFrom1January2000ThroughToday"));
            }
            if (value.amount().signum() <= 0) {
                throw invalid(amount, ui("enterAPositivePaymentAmount"));
            }
        }

        /**
         * Outlines the field at once and moves focus and scrolling to it on a later event. It
         * returns the exception instead of throwing it, so callers write throw invalid(...).
         */
        static IllegalArgumentException invalid(JComponent field, UiText message) {
            field.putClientProperty("JComponent.outline", "error");
            SwingUtilities.invokeLater(() -> {
                if (field.isShowing()) {
                    field.requestFocusInWindow();
                    field.scrollRectToVisible(new Rectangle(field.getSize()));
                }
            });
            return new ValidationException(message);
        }

        /**
         * JComboBox shows items through toString, so toString renders the localized name.
         */
        private record Bank(String id, UiText name) {
            @Override public String toString() { return name.render(); }
        }
    }

    /**
     * Adds a label, a 7-pixel gap, the input at a fixed height of 44, and then a 15-pixel gap.
     */
    private static void field(JPanel form, UiText title, JComponent input) {
        Theme.add(form, LocalizedText.text(Theme.label("", 12, Theme.INK, true), title));
        Theme.gap(form, 7);
        input.setPreferredSize(new Dimension(360, 44));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(form, input);
        Theme.gap(form, 15);
    }

    /**
     * A switch expression over the enum with no default, so a new Mode that is not listed here
     * will not compile.
     */
    private static UiText modeText(DiningSettlement.Mode mode) {
        return UiText.key("retail.paymentScreen." + switch (mode) {
            case CASH -> "cash";
            case BANK_TRANSFER -> "transfer";
            case USSD -> "ussd";
            case CHEQUE -> "cheque";
            case MOBILE_MONEY -> "mobileMoney";
            case OTHERS -> "others";
        });
    }

    /**
     * The UiText is kept so the message can render again in the current language; the super
     * message is rendered once at construction.
     */
    private static final class ValidationException extends IllegalArgumentException {
        final UiText text;
        ValidationException(UiText text) { super(text.render()); this.text = text; }
    }

    /**
     * Maps known English messages to keys under dining.diningSettlement, so "Enter a positive
     * payment amount." becomes the enterAPositivePaymentAmount key. Unknown text is shown
     * literally.
     */
    private static UiText validationText(Exception error) {
        if (error instanceof ValidationException validation) {
            return validation.text;
        }
        String value = error.getMessage();
        if (value == null) {
            return ui("thisActionCouldNotBeConfirmedRetry");
        }
        return switch (value) {
            case "Choose a payment method." -> settlement("chooseAPaymentMethod");
            case "Choose a receiving bank account." -> ui("chooseAReceivingBankAccount");
            case "Choose an available receiving bank account." -> settlement("chooseAnAvailableReceivingBankAccount");
            case "Use a payment date from 1 January 2000 through today." -> settlement("useAPaymentDateFrom1January2000ThroughToday");
            case "Enter a positive payment amount." -> settlement("enterAPositivePaymentAmount");
            case "Apply exactly the remaining session balance." -> settlement("applyExactlyTheRemainingSessionBalance");
            case "Confirm that the payments were received." -> settlement("confirmThatThePaymentsWereReceived");
            case "Review the payment details." -> settlement("reviewThePaymentDetails");
            case "A nonzero session has no orders. Refresh its details." -> settlement("aNonzeroSessionHasNoOrdersRefreshItsDetails");
            case "An order amount is unavailable or needs review." -> settlement("anOrderAmountIsUnavailableOrNeedsReview");
            case "An order's amounts do not reconcile. Refresh the session." -> settlement("anOrderSAmountsDoNotReconcileRefreshTheSession");
            case "The session amounts do not reconcile. Refresh its details." -> settlement("theSessionAmountsDoNotReconcileRefreshItsDetails");
            case "The complete session amounts are unavailable. Refresh its details." -> settlement("theCompleteSessionAmountsAreUnavailableRefreshItsDetails");
            case "The complete session orders are unavailable." -> settlement("theCompleteSessionOrdersAreUnavailable");
            case "The order balances changed. Refresh the session before closing." -> settlement("theOrderBalancesChangedRefreshTheSessionBeforeClosing");
            case "The order totals changed. Refresh the session before closing." -> settlement("theOrderTotalsChangedRefreshTheSessionBeforeClosing");
            case "The orders must use one verified currency before closing." -> settlement("theOrdersMustUseOneVerifiedCurrencyBeforeClosing");
            case "This session is no longer running. Refresh its details." -> settlement("thisSessionIsNoLongerRunningRefreshItsDetails");
            case "This session needs a review of its amounts before closing." -> settlement("thisSessionNeedsAReviewOfItsAmountsBeforeClosing");
            default -> UiText.literal(value);
        };
    }

    /**
     * Each setter stores the UiText for later re-rendering and sets the label text immediately.
     */
    private void balance(UiText text) {
        balanceText = text;
        balance.setText(text.render());
    }

    private void remaining(UiText text) {
        remainingText = text;
        remaining.setText(text.render());
    }

    private void message(UiText text) {
        messageText = text;
        form.message.setText(text.render());
    }

    /**
     * Resolves keys under this dialog's prefix; settlement resolves keys shared under
     * dining.diningSettlement.
     */
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
    private static UiText settlement(String suffix) { return UiText.key("dining.diningSettlement." + suffix); }
}
