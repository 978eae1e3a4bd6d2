/*
 * Runs the cashier's return workflow as a Swing panel beside an open sale: look up the original
 * order, pick return quantities, reasons, conditions and replacement products, record refunds or
 * collections, then submit through the return service. On construction a background check asks the
 * service for a locally saved return and offers to resume or match it. A successful lookup builds
 * a ReturnDraft and a three-tab form (items, settlement, prior returns). Every edit calls update,
 * which recomputes the draft totals, refreshes the summary and decides whether submit is enabled.
 * Shared flags (busy, saving, closed) and a generation counter keep background callbacks from
 * overlapping or from touching the screen after close. A submitted or resumed return replaces the
 * body with a result card whose acknowledge step leads back to the sale.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.application.ReturnOperations;
import com.alnomex.desktop.features.retail.model.ReturnDraft;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.retail.ui.ProductPicker;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Cashier workflow for completing or routing returns without leaving the sale. */
final class PosReturnsScreen extends JPanel implements AutoCloseable {
    /**
     * Prepended by both ui helpers to every message key, so ui("cash") looks up
     * "desktop.posReturnsScreen.cash".
     */
    private static final String PREFIX = "desktop.posReturnsScreen.";
    /**
     * Wraps one bank-account JSON object for the bank combo. An object with a blank id is the
     * placeholder entry and renders as the "choose bank account" prompt; addPayment rejects that
     * entry when a bank is required.
     */
    private record Bank(JsonNode value) {
        @Override public String toString() {
            return value.path("id").asText().isBlank() ? ui("chooseBankAccount").render()
                    : value.path("bank").path("bank_name").asText() + " · " + value.path("account_no").asText();
        }
    }
    /**
     * The service loads orders and submits returns, retail supplies bank accounts and product
     * search, back leaves the screen, and expired is handed failures from lookup and submit.
     */
    private final ReturnOperations service; private final RetailOperations retail;
    private final Runnable back; private final Function<Exception, Boolean> expired;
    /**
     * body is swapped between the recovery panel, the tabbed form and the result card; paymentRows
     * is rebuilt by renderPayments each time the payment list changes.
     */
    private final JPanel body = Theme.panel(new BorderLayout(0, 12)), paymentRows = Theme.column();
    private final JTextArea message = WorkspaceUi.copy("", 13, Theme.MUTED), notes = new JTextArea(2, 20);
    private final JTextField identifier = new JTextField(), amount = new JTextField(), reference = new JTextField();
    /**
     * Starts as today's ISO date, which is the format LocalDate.parse expects in addPayment.
     */
    private final JTextField date = new JTextField(LocalDate.now().toString()), intentReason = new JTextField();
    /**
     * Item order is load-bearing: the index doubles as the position in addPayment's modes array,
     * index 0 is the prompt, and the bank combo is enabled only for indices 2 to 6 (bank transfer
     * through mobile money).
     */
    private final JComboBox<String> method = Theme.comboBox(new String[]{"Choose payment method", "Cash",
            "Bank transfer", "Card", "USSD", "Cheque", "Mobile money", "Others"});
    private final JComboBox<Bank> bank = Theme.comboBox();
    /**
     * Index 1 maps to RESTOCKING_FEE and index 2 to NON_REFUNDABLE in the settlement listener;
     * index 0 means nothing is retained.
     */
    private final JComboBox<String> intent = Theme.comboBox(new String[]{
            "Choose reason if retaining a refund", "Restocking fee", "Non-refundable"});
    private final JCheckBox refundDelivery = new JCheckBox(), confirmed = new JCheckBox();
    private final JTextArea summary = WorkspaceUi.copy("", 14, Theme.INK);
    private final JButton submit;
    /**
     * Payments and refunds the cashier has entered for this draft; paid() sums them and submit
     * sends a copy in the payload. Cleared on each successful lookup.
     */
    private final List<ObjectNode> payments = new ArrayList<>();
    /**
     * Both are set by lookup; a null draft means no returnable order is loaded, and most handlers
     * return early in that case.
     */
    private ReturnOperations.Loaded loaded; private ReturnDraft draft;
    /**
     * busy blocks overlapping actions while a background call runs; saving marks a submit or
     * resume in flight; both feed canClose. closed silences late callbacks, validationError lets
     * the next edit restore the guidance text, and generation tags each lookup so stale replies
     * are dropped.
     */
    private boolean busy, saving, closed, validationError; private int generation;
    private JTabbedPane tabs;
    /**
     * Kept as UiText rather than plain strings so the locale bindings can re-render whatever
     * message or summary is currently showing.
     */
    private UiText messageText = ui("findTheOriginalOrderToSeeWhatCanBeReturned");
    private UiText summaryText = UiText.literal(""), summaryTooltip = UiText.literal("");

    PosReturnsScreen(ReturnOperations service, RetailOperations retail, Runnable back,
                     Function<Exception, Boolean> expired) {
        super(new BorderLayout(0, 14)); this.service = service; this.retail = retail;
        this.back = back; this.expired = expired; setOpaque(false); setName("posReturns");
        // The supplier reads messageText at render time, so a language switch redraws the current
        // message rather than the one shown at construction.
        LocalizedText.text(message, () -> messageText.render());
        LocalizedText.text(summary, () -> summaryText.render());
        LocalizedText.bind(summary, "tooltip", () -> summary.setToolTipText(summaryTooltip.render()));
        LocalizedText.wrappedToggleText(refundDelivery, ui("refundRemainingDeliveryFee"));
        LocalizedText.wrappedToggleText(confirmed, ui("iHaveReviewedThisReturnAndConfirmedAnyMoneyExchanged"));
        readable(method); readable(intent);
        LocalizedText.bind(bank, "items", bank::repaint);

        JPanel lookup = Theme.panel(new BorderLayout(10, 0));
        identifier.setName("returnOrderIdentifier");
        LocalizedText.placeholder(identifier, "desktop.posReturnsScreen.orderIdOrReference");
        lookup.add(identifier);
        // Trims before lookup; Enter in the identifier field clicks this same button, so both
        // paths share the busy and blank checks.
        JButton find = LocalizedText.action(ui("findOrder"), "findReturnOrder", true,
                () -> lookup(identifier.getText().trim()));
        lookup.add(find, BorderLayout.EAST);
        identifier.addActionListener(event -> find.doClick());
        // These listeners call clearValidation, which does nothing unless a validation error is
        // currently on screen.
        identifier.getDocument().addDocumentListener(WorkspaceUi.listener(this::clearValidation));
        listen(amount, this::clearValidation); listen(reference, this::clearValidation);
        listen(date, this::clearValidation); bank.addActionListener(event -> clearValidation());

        add(lookup, BorderLayout.NORTH); add(body);
        JPanel footer = Theme.column(); Theme.add(footer, summary); Theme.gap(footer, 8);
        Theme.add(footer, LoadingIndicator.beside(message)); Theme.gap(footer, 8);
        confirmed.setOpaque(false); confirmed.setName("confirmReturn"); Theme.add(footer, confirmed); Theme.gap(footer, 8);
        JPanel actions = Theme.panel(new GridLayout(1, 2, 10, 0));
        // Ignored while busy, so the cashier cannot leave while a load, save or acknowledge is
        // still running.
        actions.add(LocalizedText.action(ui("backToSale"), "returnBackToSale", false, () -> { if (!busy) back.run(); }));
        submit = LocalizedText.action(ui("reviewReturn"), "submitReturn", true, this::submit);
        // Caption comes from submitCaption so it follows both the selected tab and the locale.
        LocalizedText.text(submit, this::submitCaption);
        actions.add(submit); Theme.add(footer, actions); add(footer, BorderLayout.SOUTH);
        // Ticking the box calls update(false) so it does not clear itself; every other change goes
        // through update(), which clears it. Submit stays disabled until a draft has a quantity.
        confirmed.addActionListener(event -> update(false)); submit.setEnabled(false);
        // Asks the service for a saved local return. A complete one goes straight to the result
        // card. A resumable one replaces the body with a single resume action; otherwise the order
        // id is pre-filled and the cashier is told to look it up. Nothing happens if the screen
        // closed first.
        WorkspaceUi.background(message, service::pending, pending -> {
            if (closed || pending == null) return;
            if (pending.complete()) { result(pending.result()); return; }
            if (service.canResume()) {
                identifier.setText(pending.payload().path("order_id").asText());
                JPanel recovery = Theme.column();
                Theme.add(recovery, LocalizedText.copy(ui("aSavedLocalReturnNeedsToFinishResumeItOnce"), 14, Theme.INK, false));
                Theme.gap(recovery, 18); Theme.add(recovery, LocalizedText.action(ui("resumeSavedReturn"),
                    "resumeLocalReturn", true, () -> {
                    // Both flags are set so canClose refuses while the resume runs, and both are
                    // cleared in either outcome before the closed check.
                    if (busy) return; busy = true; saving = true;
                    WorkspaceUi.background(message, service::resume, saved -> {
                        busy = false; saving = false; if (!closed) result(saved);
                    }, ex -> { busy = false; saving = false; if (!closed) message(ex); });
                }));
                // Returns so the fallback prompt below is not shown over the recovery panel.
                body.removeAll(); body.add(recovery); body.revalidate(); body.repaint(); return;
            }
            identifier.setText(pending.payload().path("order_id").asText());
            message(ui("aPreviousReturnHasAnUnconfirmedResultFindThisOrder"));
        }, this::message);
    }

    /**
     * Loads the order and its prior returns in the background and, when the order can accept a
     * return, builds a fresh draft and form.
     */
    void lookup(String id) {
        if (busy || closed) return;
        // Flags the error so the next keystroke in the identifier puts the guidance message back.
        if (id.isBlank()) { validationError = true; message(ui("enterAnOrderIdOrReference")); return; }
        // Only asks before discarding when some line has a quantity above zero; cancelling keeps
        // the current draft untouched.
        if (draft != null && draft.lines.stream().anyMatch(line -> line.quantity > 0) && JOptionPane.showConfirmDialog(
                this, ui("discardThisReturnDraftAndLookUpAnotherOrder").render(),
                ui("unsavedReturn").render(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // Each lookup takes a new version; callbacks compare it with generation, so if lookup A
        // gets 1 and lookup B gets 2, A's late reply sees 2 and is ignored. close() also bumps
        // generation.
        busy = true; submit.setEnabled(false); int version = ++generation;
        message(ui("checkingOrderAndPriorReturns"));
        WorkspaceUi.background(message, () -> service.load(id), value -> {
            // Payments belong to the previous order, so they are cleared before anything else is
            // built.
            if (closed || version != generation) return; busy = false; loaded = value; payments.clear(); renderPayments();
            // For these statuses the body is emptied and draft set to null, which keeps update
            // from enabling submit.
            if (Set.of("STAGED", "CANCELLED", "DELETED").contains(value.order().path("status").asText())) {
                draft = null; body.removeAll(); message(ui("thisOrderCannotAcceptAReturn")); body.revalidate(); body.repaint(); return;
            }
            // The draft is given the VAT rate only when the order context applies VAT; otherwise
            // it computes with zero.
            BigDecimal rate = value.context().applyVat() ? value.context().vatRate() : BigDecimal.ZERO;
            draft = new ReturnDraft(value.order(), value.records(), rate);
            // A reference typed by the cashier is replaced by the loaded order's id before the
            // form is built.
            identifier.setText(value.order().path("id").asText()); render();
        }, ex -> {
            if (closed || version != generation) return; busy = false; message(ex);
            // Called after the message is shown, so the caller can react to the failure, for
            // example an expired session.
            expired.apply(ex);
        });
    }

    /**
     * Rebuilds the whole tabbed form from the current draft; called once per successful lookup.
     */
    private void render() {
        body.removeAll(); tabs = new JTabbedPane(); tabs.setName("returnSteps");
        tabs.putClientProperty("JTabbedPane.tabHeight", 44); tabs.setFont(Theme.font(13, true));
        JPanel items = Theme.column();
        items.setName("returnItemsTouchForm");
        /* Reserve room for the touch scrollbar so the form width stays stable. */
        WorkspaceUi.reserveTouchScrollLane(items);
        for (ReturnDraft.Line line : draft.lines) {
            // Lines with nothing left to return get no card, so fully returned items cannot be
            // selected again.
            if (line.remaining <= 0) continue;
            JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 14);
            card.setLayout(new BorderLayout(0, 10)); card.setBorder(Theme.pad(12, 14));
            JPanel title = Theme.panel(new BorderLayout());
            title.add(Theme.label(itemTitle(line.original), 15, Theme.INK, true));
            // The spinner bounds keep quantity between 0 and the line's remaining count; with 3
            // remaining only 0 to 3 can be chosen.
            JSpinner qty = new JSpinner(new SpinnerNumberModel(0, 0, line.remaining, 1));
            qty.setName("returnQty-" + line.id()); qty.setPreferredSize(new Dimension(94, 40));
            title.add(qty, BorderLayout.EAST); card.add(title, BorderLayout.NORTH);
            JPanel fields = Theme.column();
            Theme.add(fields, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
                ui("availableToReturnEach", Map.of("value1", line.remaining, "value2",
                    money(ReturnDraft.number(line.original, "price"))))));
            Theme.gap(fields, 8);
            JPanel choices = Theme.panel(new GridLayout(1, 3, 10, 0));
            // Items are stored as codes and labelled through readable/choice; index 0 is the
            // prompt and is written to the line as an empty string.
            JComboBox<String> reason = Theme.comboBox(new String[]{"Choose reason", "DEFECTIVE",
                "WRONG_ITEM", "CHANGED_MIND", "NOT_AS_DESCRIBED", "DAMAGED_IN_TRANSIT", "DUPLICATE_ORDER",
                "LATE_DELIVERY", "OTHER"});
            JComboBox<String> condition = Theme.comboBox(new String[]{"Choose condition",
                "NEW_UNOPENED", "OPENED", "USED", "DAMAGED", "MISSING_PARTS"});
            JCheckBox restock = new JCheckBox(); LocalizedText.wrappedToggleText(restock, ui("returnToStock"));
            restock.setOpaque(false);
            reason.setName("returnReason-" + line.id()); condition.setName("returnCondition-" + line.id());
            restock.setName("returnRestock-" + line.id());
            readable(reason); readable(condition); choices.add(reason); choices.add(condition); choices.add(restock); Theme.add(fields, choices);
            Theme.gap(fields, 8); JPanel replacements = Theme.column();
            JPanel details = Theme.panel(new BorderLayout(10, 0));
            JTextField note = new JTextField(); LocalizedText.placeholder(note, "desktop.posReturnsScreen.itemNoteOptional");
            details.add(note);
            JButton exchange = LocalizedText.action(ui("replacement"), "returnExchange-" + line.id(), false,
                () -> replacement(line, replacements));
            details.add(exchange, BorderLayout.EAST); Theme.add(fields, details);
            Theme.gap(fields, 7); Theme.add(fields, replacements); card.add(fields);
            // Writes the chosen quantity into the draft line. Going back to 0 drops this line's
            // replacements, and the reason, condition, restock and replacement controls are
            // enabled only while quantity is positive.
            qty.addChangeListener(event -> { line.quantity = (Integer) qty.getValue();
                if (line.quantity == 0) { line.exchanges.clear(); replacements.removeAll(); }
                for (Component c : choices.getComponents()) c.setEnabled(line.quantity > 0);
                exchange.setEnabled(line.quantity > 0); update(); });
            reason.addActionListener(event -> { line.reason = reason.getSelectedIndex() > 0 ? reason.getSelectedItem().toString() : ""; update(); });
            condition.addActionListener(event -> { line.condition = condition.getSelectedIndex() > 0 ? condition.getSelectedItem().toString() : ""; update(); });
            restock.addActionListener(event -> { line.restock = restock.isSelected(); update(); });
            // Notes update the line directly without calling update, so typing a note does not
            // clear the review confirmation.
            listen(note, () -> line.note = note.getText().trim());
            // Starts disabled to match the initial quantity of 0.
            for (Component c : choices.getComponents()) c.setEnabled(false); exchange.setEnabled(false);
            Theme.add(items, card); Theme.gap(items, 12);
        }
        if (items.getComponentCount() == 0) Theme.add(items, LocalizedText.copy(
                ui("noRemainingItemsCanBeReturnedOnThisOrder"), 14, Theme.MUTED, false));
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(items, BorderLayout.NORTH);
        tabs.addTab("", Theme.scroll(holder));
        tabs.addTab("", settlement()); tabs.addTab("", records());
        // Titles are bound so they re-render on a locale change; the third tab shows the count of
        // prior return records.
        LocalizedText.bind(tabs, "titles", () -> {
            tabs.setTitleAt(0, ui("1ItemsReplacements").render());
            tabs.setTitleAt(1, ui("2Settlement").render());
            tabs.setTitleAt(2, ui("priorReturns", Map.of("value1", loaded.records().size())).render());
        });
        // Switching tabs recomputes the caption and submit state and clears the confirmation.
        tabs.addChangeListener(event -> update());
        body.add(tabs); body.revalidate(); body.repaint();
        message(ui("chooseQuantitiesReasonsAndItemConditionYourCurrentSaleRemains")); update();
    }

    /**
     * The settlement controls are shared fields reused for every lookup, so listeners from an
     * earlier render are removed first; otherwise each lookup would add another copy and one
     * change would run update several times.
     */
    private JPanel settlement() {
        for (ActionListener listener : refundDelivery.getActionListeners()) refundDelivery.removeActionListener(listener);
        for (ActionListener listener : method.getActionListeners()) method.removeActionListener(listener);
        for (ActionListener listener : intent.getActionListeners()) intent.removeActionListener(listener);
        // Reset happens after the old listeners are gone, so it does not fire handlers against the
        // new draft.
        intent.setSelectedIndex(0);
        JPanel root = Theme.column(); root.setName("returnSettlementTouchForm"); root.setBorder(Theme.pad(14, 12));
        WorkspaceUi.reserveTouchScrollLane(root);
        refundDelivery.setOpaque(false); refundDelivery.setSelected(false);
        // Only users with management access see the delivery-fee refund option.
        refundDelivery.setVisible(loaded.context().access().management());
        Theme.add(root, refundDelivery); Theme.gap(root, 12);
        refundDelivery.addActionListener(event -> { draft.refundDelivery = refundDelivery.isSelected(); update(); });
        JPanel fields = Theme.panel(new GridLayout(2, 2, 12, 10));
        method.setSelectedIndex(0); method.setName("returnPaymentMethod"); fields.add(method);
        // Repopulated on each render with the placeholder first; if fetching accounts throws, the
        // combo keeps just the placeholder.
        bank.removeAllItems(); bank.addItem(new Bank(Json.MAPPER.createObjectNode()));
        try { for (JsonNode account : retail.banks()) bank.addItem(new Bank(account)); } catch (Exception ignored) {}
        bank.setName("returnBank"); fields.add(bank); amount.setText(""); amount.setName("returnPaymentAmount");
        LocalizedText.placeholder(amount, "desktop.posReturnsScreen.amountPaidRefunded"); fields.add(amount);
        // Fills in what is still open: payment limit minus paid, floored at zero, with two
        // decimals in the app locale. A limit of 5000 with 1500 entered gives 3500.00.
        fields.add(LocalizedText.action(ui("exactAmount"), "returnExactAmount", false,
            () -> amount.setText(inputAmount(draft.totals().paymentLimit().subtract(paid()).max(BigDecimal.ZERO)))));
        Theme.add(root, fields); Theme.gap(root, 12); JPanel metadata = Theme.panel(new GridLayout(1, 2, 12, 0));
        LocalizedText.placeholder(reference, "desktop.posReturnsScreen.paymentReferenceOptional"); metadata.add(reference);
        LocalizedText.tooltip(date, "desktop.posReturnsScreen.paymentDateYyyyMmDd"); metadata.add(date);
        Theme.add(root, metadata); Theme.gap(root, 10); Theme.add(root, LocalizedText.action(ui("addPaymentRefund"),
                "addReturnPayment", false, this::addPayment));
        Theme.gap(root, 10); Theme.add(root, paymentRows); Theme.gap(root, 12);
        Theme.add(root, LocalizedText.label("desktop.posReturnsScreen.ifYouAreRetainingSomeOrAllOfTheRefundable",
            13, Theme.INK, true)); Theme.gap(root, 7); Theme.add(root, intent);
        Theme.gap(root, 7); LocalizedText.placeholder(intentReason,
            "desktop.posReturnsScreen.reasonForRetainingTheAmount"); Theme.add(root, intentReason);
        Theme.gap(root, 12); Theme.add(root, LocalizedText.label("desktop.posReturnsScreen.returnNotesOptional", 13, Theme.INK, true));
        Theme.gap(root, 7); notes.setLineWrap(true); notes.setWrapStyleWord(true); Theme.add(root, Theme.scroll(notes));
        // Maps the retention choice into the draft as a code, or an empty string for the prompt,
        // then refreshes totals.
        intent.addActionListener(event -> { draft.refundIntent = intent.getSelectedIndex() == 1 ? "RESTOCKING_FEE"
                : intent.getSelectedIndex() == 2 ? "NON_REFUNDABLE" : ""; update(); });
        // Bank selection is only required for methods at indices 2 to 6; cash, others and the
        // prompt disable it.
        method.addActionListener(event -> { clearValidation(); bank.setEnabled(method.getSelectedIndex() > 1
                && method.getSelectedIndex() < 7); });
        // Starts disabled because the method was just reset to the prompt.
        bank.setEnabled(false);
        JPanel wrapper = new WorkspaceUi.WidthPanel(); wrapper.add(root, BorderLayout.NORTH);
        JPanel panel = Theme.panel(new BorderLayout()); panel.add(Theme.scroll(wrapper)); return panel;
    }

    /**
     * Validates the entry in order (amount, scale, method, limit, date, bank) and appends it; the
     * first failure throws a Validation that the catch below turns into an on-screen message.
     */
    private void addPayment() {
        if (busy || draft == null) return;
        try {
            BigDecimal value;
            // Parsed with the app locale, so the decimal separator follows the cashier's language
            // settings.
            try { value = LocalizedFormats.decimal(amount.getText(), AppLocale.locale()); }
            catch (IllegalArgumentException invalid) { throw validation("enterAValidAmount"); }
            // Rejects zero, negatives and more than two decimals, so "0" and "12.345" both fail.
            if (value.signum() <= 0 || value.scale() > 2) throw validation("enterAPositivePaymentAmountWithAtMostTwoDecimals");
            if (method.getSelectedIndex() == 0) throw validation("chooseAPaymentMethod");
            // The running total may not exceed the draft's payment limit: with a limit of 1000 and
            // 800 already entered, adding 300 makes 1100 and is refused.
            if (value.add(paid()).compareTo(draft.totals().paymentLimit()) > 0)
                throw validation("thisPaymentExceedsTheAmountRemaining");
            // Expects ISO yyyy-MM-dd after trimming; today is allowed, tomorrow is not.
            LocalDate day; try { day = LocalDate.parse(date.getText().trim()); }
            catch (DateTimeParseException invalid) { throw validation("enterAValidPaymentDate"); }
            if (day.isAfter(LocalDate.now())) throw validation("paymentDateCannotBeInTheFuture");
            // Indexed by the method combo's position; index 0 never reaches here because it was
            // rejected above.
            String[] modes = {"", "cash", "bank_transfer", "card", "ussd", "cheque", "mobile_money", "others"};
            ObjectNode payment = Json.MAPPER.createObjectNode().put("amount", value)
                    .put("mode", modes[method.getSelectedIndex()]).put("customer_reference", reference.getText().trim())
                    .put("payment_date", day.toString()).put("confirmed", true);
            // bank_id is attached only when the bank combo is enabled, which the method listener
            // ties to indices 2 to 6.
            if (bank.isEnabled()) {
                Bank account = (Bank) bank.getSelectedItem(); if (account == null || account.value().path("id").asText().isBlank())
                    throw validation("chooseTheBankAccount");
                payment.set("bank_id", account.value().path("id"));
            }
            // Date is kept for the next entry; resetting the method fires its listener, which
            // disables the bank combo again.
            payments.add(payment); amount.setText(""); method.setSelectedIndex(0); reference.setText("");
            renderPayments(); update();
        } catch (Exception ex) { validationError = true; message(problem(ex)); }
    }

    /**
     * Rebuilds every payment row from the list. Each remove button captures its index, and because
     * the rows are rebuilt after each removal the indices stay aligned with the list.
     */
    private void renderPayments() {
        paymentRows.removeAll();
        for (int i = 0; i < payments.size(); i++) {
            int index = i; JsonNode p = payments.get(i); JPanel row = Theme.panel(new BorderLayout());
            // The label is a supplier so the method name is re-translated on a locale change.
            row.add(LocalizedText.text(Theme.label("", 14, Theme.INK, true), () -> paymentLabel(p)));
            row.add(LocalizedText.action(ui("remove"), "removeReturnPayment-" + i, false, () -> { payments.remove(index); renderPayments(); update(); }), BorderLayout.EAST);
            Theme.add(paymentRows, row); Theme.gap(paymentRows, 8);
        }
        paymentRows.revalidate(); paymentRows.repaint();
    }

    /**
     * Lists each prior return with its status, refund, retained amount and notes. When the service
     * says a record may be this device's unconfirmed return, a button lets the cashier confirm it
     * instead of submitting again.
     */
    private JPanel records() {
        JPanel rows = Theme.column();
        for (JsonNode record : loaded.records()) {
            Theme.add(rows, LocalizedText.text(Theme.label("", 16, Theme.INK, true),
                    ui("return.255b25a3", Map.of("value1", record.path("id").asText(), "value2", returnStatus(record.path("status").asText())))));
            Theme.gap(rows, 6); Theme.add(rows, LocalizedText.copy(ui("refundedRetained", Map.of("value1",
                    money(ReturnDraft.number(record, "total_refund_amount")), "value2", money(ReturnDraft.number(record, "total_retained_amount")),
                    "value3", record.path("notes").asText())), 13, Theme.MUTED, false)); Theme.gap(rows, 8);
            // A failure from canMatch is shown as the message and the loop carries on with the
            // next record.
            try { if (service.canMatch(loaded.order().path("id").asText(), record)) {
                Theme.add(rows, LocalizedText.action(ui("confirmThisIsMyPendingReturn"),
                    "matchReturn-" + record.path("id").asText(), false, () -> {
                    // The busy check is part of the same condition, so no dialog appears while
                    // another action is running.
                    if (busy || JOptionPane.showConfirmDialog(this, ui("confirmThatReturnIsTheReturnYouAlreadyRecordedThis",
                            Map.of("value1", record.path("id").asText())).render(), ui("matchSavedReturn").render(),
                            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return; busy = true;
                    WorkspaceUi.background(message, () -> service.confirmRecorded(loaded.order().path("id").asText(),
                            record.path("id").asText()), saved -> { busy = false; if (!closed) result(saved); }, ex -> {
                        busy = false; if (!closed) message(ex); });
                })); } } catch (Exception ex) { message(ex); }
            Theme.gap(rows, 18);
        }
        if (loaded.records().isEmpty()) Theme.add(rows, LocalizedText.copy(ui("noPreviousReturnsForThisOrder"), 14, Theme.MUTED, false));
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH);
        JPanel panel = Theme.panel(new BorderLayout()); panel.add(Theme.scroll(holder)); return panel;
    }

    /**
     * Opens a modal product search for one draft line. Results list only products that have sale
     * items; choosing one runs the product picker with an empty Sale and the order's currency, and
     * the chosen item and quantity are added to the line's replacements.
     */
    private void replacement(ReturnDraft.Line line, JPanel rows) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("replacementSearchDialog");
        JPanel root = Theme.panel(new BorderLayout(0, 12));
        LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui("findReplacement").render())); root.setBorder(Theme.pad(20, 20));
        JTextField query = new JTextField(); LocalizedText.placeholder(query, "desktop.posReturnsScreen.searchReplacementProducts");
        JPanel top = Theme.panel(new BorderLayout(10, 0)); top.add(query); JPanel products = Theme.column();
        JLabel status = Theme.label("", 12, Theme.MUTED, false);
        // A one-element array so the search callbacks can swap the status text while the locale
        // binding keeps rendering whatever is current.
        UiText[] statusText = {ui("searchForAReplacementProduct")}; LocalizedText.text(status, () -> statusText[0].render());
        Runnable find = () -> WorkspaceUi.background(status, () -> retail.products(0, query.getText().trim()), data -> {
            // Results arriving after the dialog has been disposed are dropped.
            if (!dialog.isDisplayable()) return; products.removeAll();
            for (JsonNode product : data.path("content")) {
                List<Sale.Item> items = Sale.items(product); if (items.isEmpty()) continue;
                // Uses the product title, falling back to its name when the title is missing.
                JButton button = WorkspaceUi.action(product.path("title").asText(product.path("name").asText()),
                        "replacement-" + product.path("id").asText(), false, () -> {
                    ProductPicker.Selection selection = new ProductPicker(dialog, items.get(0).title(), items, new Sale(),
                            loaded.context().access(), loaded.order().path("currency_code").asText(),
                            UiText.key("desktop.posReturnsScreen.chooseAReplacement"),
                            UiText.key("desktop.posReturnsScreen.addReplacement"), UiText.key("retail.productPicker.addingToSale")).choose();
                    if (selection != null) { line.exchanges.add(new Sale.Line(selection.item(), selection.quantity()));
                        // Disposing the dialog ends the modal wait in replacement before the rows
                        // and totals are refreshed.
                        dialog.dispose(); renderExchanges(line, rows); update(); }
                });
                button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46)); Theme.add(products, button); Theme.gap(products, 7);
            }
            // The status switches to the selection hint after every successful search, even one
            // that listed nothing.
            products.revalidate(); products.repaint(); statusText[0] = ui("selectAProductAndItsVariantQuantity");
            status.setText(statusText[0].render());
        }, ex -> { statusText[0] = problem(ex); status.setText(statusText[0].render()); });
        top.add(LocalizedText.action(ui("search"), "findReplacement", true, find), BorderLayout.EAST);
        query.addActionListener(event -> find.run()); root.add(top, BorderLayout.NORTH);
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(products, BorderLayout.NORTH);
        root.add(Theme.scroll(holder)); root.add(status, BorderLayout.SOUTH); dialog.setContentPane(root);
        // Escape disposes the dialog; setVisible below blocks until then because the dialog is
        // application-modal.
        dialog.setSize(590, 490); DialogPlacement.center(dialog, this); WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "close", dialog::dispose);
        dialog.setVisible(true);
    }

    /**
     * Rebuilds one line's replacement rows, using the same capture-index-then-rebuild pattern as
     * renderPayments.
     */
    private void renderExchanges(ReturnDraft.Line line, JPanel rows) {
        rows.removeAll();
        for (int i = 0; i < line.exchanges.size(); i++) {
            int index = i; Sale.Line replacement = line.exchanges.get(i);
            JPanel row = Theme.panel(new BorderLayout());
            // Each row reads quantity × caption · total, e.g. "2 × Shirt · Red · ₦4,000.00".
            row.add(Theme.label(replacement.quantity() + " × " + replacement.item().caption()
                    + " · " + money(replacement.total()), 12, Theme.INK, true));
            row.add(LocalizedText.action(ui("remove"), "removeReplacement-" + line.id() + "-" + i, false,
                () -> { line.exchanges.remove(index); renderExchanges(line, rows); update(); }), BorderLayout.EAST);
            Theme.add(rows, row);
        }
        rows.revalidate(); rows.repaint();
    }

    /** Product name, with the variant appended unless the name already ends with it. */
    static String itemTitle(JsonNode item) {
        // "Shirt · Red" with variant "Red" stays as is; "Shirt" with "Red" becomes "Shirt · Red";
        // a missing product name falls back to the localized "product" text.
        String title = Json.text(item, "product_name", ui("product").render()), variant = Json.text(item, "combination_name");
        return variant.isBlank() || title.endsWith(" · " + variant) ? title : title + " · " + variant;
    }

    /**
     * Sums the "amount" of every entered payment; zero when none are entered.
     */
    private BigDecimal paid() { return payments.stream().map(p -> ReturnDraft.number(p, "amount")).reduce(BigDecimal.ZERO, BigDecimal::add); }
    /** Restores the guidance message once a field is edited after a validation error. */
    private void clearValidation() {
        if (!validationError) return;
        validationError = false;
        message(ui(draft == null ? "findTheOriginalOrderToSeeWhatCanBeReturned"
                : "chooseReturnDetailsThenReviewBeforeCompleting"));
    }
    /**
     * Uses the order's currency, or NGN when no order is loaded or the order has none.
     */
    private String money(BigDecimal value) { return Money.format(value, loaded == null ? "NGN" : loaded.order().path("currency_code").asText("NGN")); }
    /**
     * The default path clears the review confirmation, so any change to the draft forces the
     * cashier to review again.
     */
    private void update() { update(true); }
    /** Refreshes totals and the submit button, optionally clearing the review confirmation. */
    private void update(boolean resetConfirmation) {
        // Clearing happens before the early return, so it applies even with no draft or while
        // busy.
        if (resetConfirmation) confirmed.setSelected(false);
        if (draft == null || busy) return;
        ReturnDraft.Totals totals = draft.totals();
        // The summary shows returned goods plus tax, replacements plus tax, debt reduced, whether
        // the balance is to collect (delta above zero) or refundable (zero or below), the payment
        // limit and what is already entered.
        summaryText = ui("returnedReplacementsDebtReducedEntered",
                Map.of("value1", money(totals.returnedGoods().add(totals.returnedTax())),
                        "value2", money(totals.exchangeGoods().add(totals.exchangeTax())),
                        "value3", money(totals.debtOffset()),
                        "value4", ui(totals.delta().signum() > 0 ? "collect" : "refundable"),
                        "value5", money(totals.paymentLimit()), "value6", money(paid())));
        summary.setText(summaryText.render());
        summaryTooltip = ui("debtReducedDeliveryRefundPaymentsEntered",
                Map.of("value1", money(totals.debtOffset()), "value2", money(totals.delivery()),
                        "value3", money(paid())));
        // If the totals stop allowing a delivery refund, both the checkbox and the draft flag are
        // switched off so the payload cannot carry it.
        summary.setToolTipText(summaryTooltip.render()); refundDelivery.setEnabled(totals.deliveryEligible());
        if (!totals.deliveryEligible() && refundDelivery.isSelected()) { refundDelivery.setSelected(false); draft.refundDelivery = false; }
        submit.setText(submitCaption());
        // On the items tab the button only advances, so it needs just a quantity; on the other
        // tabs it also needs the confirmation box ticked.
        submit.setEnabled(draft.lines.stream().anyMatch(line -> line.quantity > 0)
                && (tabs.getSelectedIndex() == 0 || confirmed.isSelected()));
    }

    private void submit() {
        if (busy || draft == null) return;
        /* From the items tab the button only moves on to settlement. */
        if (tabs.getSelectedIndex() == 0) { tabs.setSelectedIndex(1); return; }
        // The button can be clicked from the keyboard path even when disabled logic lags, so
        // confirmation is checked again here.
        if (!confirmed.isSelected()) return;
        try {
            // Notes and the retention reason are copied into the draft only now, just before the
            // payload is built.
            draft.notes = notes.getText().trim(); draft.intentReason = intentReason.getText().trim();
            // The payload gets a snapshot of the payment list and the management flag; if building
            // it throws, the catch shows the message and busy is never set.
            ObjectNode payload = draft.payload(List.copyOf(payments), loaded.context().access().management());
            busy = true; saving = true; submit.setEnabled(false);
            message(ui("recordingTheReturnPleaseDoNotPayOrRefundAgain"));
            // saving is cleared before the closed check so canClose reflects the finished save
            // even after close. On failure the confirmation is cleared and update re-enables
            // submit for a retry.
            WorkspaceUi.background(message, () -> service.submit(loaded.order().path("id").asText(), payload),
                record -> { saving = false; if (closed) return; busy = false; result(record); },
                ex -> { saving = false; if (closed) return; busy = false; confirmed.setSelected(false); update(); message(ex); expired.apply(ex); });
        } catch (Exception ex) { message(ex); }
    }

    /**
     * Replaces the form with a result card. A PENDING status selects the approval wording and
     * muted colour; currency comes from the record, else from the loaded order, else empty.
     */
    private void result(JsonNode record) {
        boolean pending = "PENDING".equals(record.path("status").asText());
        String currency = Json.text(record, "currency_code", loaded == null ? "" : Json.text(loaded.order(), "currency_code"));
        body.removeAll(); JPanel center = Theme.panel(new GridBagLayout());
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 20);
        card.setLayout(new BorderLayout()); card.setBorder(Theme.pad(30, 30)); JPanel text = Theme.column();
        Theme.add(text, LocalizedText.text(Theme.label("", 12, pending ? Theme.MUTED : Theme.GREEN, true),
                ui("return", Map.of("value1", record.path("id").asText(), "value2", returnStatus(record.path("status").asText())))));
        Theme.gap(text, 14); Theme.add(text, LocalizedText.text(Theme.label("", 28, Theme.INK, true),
                ui(pending ? "sentForApproval" : "returnRecorded"))); Theme.gap(text, 12);
        Theme.add(text, LocalizedText.copy(ui(pending ? "aManagerNeedsToApproveThisReturnYouCanContinue"
                : "yourReturnIsSavedYourCurrentSaleIsReadyFor"), 14, Theme.MUTED, false));
        Theme.gap(text, 16);
        // Each triple is a JSON field with its pending and recorded label keys; a row is shown
        // only when that field is numeric, so a pending record with total_refund_amount 2000 shows
        // a "requested refund" row.
        for (String[] value : new String[][]{{"total_return_amount", pending ? "requestedReturnValue" : "returnedValue"},
                {"total_refund_amount", pending ? "requestedRefund" : "refundPaid"},
                {"total_retained_amount", pending ? "proposedRetainedFee" : "retainedFee"}}) {
            if (record.path(value[0]).isNumber()) { JPanel row = Theme.panel(new BorderLayout(16, 0));
                row.add(LocalizedText.label("desktop.posReturnsScreen." + value[1], 13, Theme.MUTED, false));
                JLabel amountLabel = Theme.label(Money.format(ReturnDraft.number(record, value[0]), currency), 15, Theme.INK, true);
                amountLabel.setName("returnResult-" + value[0]); row.add(amountLabel, BorderLayout.EAST);
                Theme.add(text, row);
                Theme.gap(text, 10); }
        }
        Theme.gap(text, 12); Theme.add(text, LocalizedText.action(ui("doneBackToSale"), "returnDone", true, () -> {
            if (busy) return; busy = true;
            // The acknowledgement runs in the background before leaving; on failure the message is
            // shown and the screen stays on the result card.
            WorkspaceUi.background(message, () -> { service.acknowledge(); return true; }, ok -> {
                busy = false; if (!closed) back.run(); }, ex -> { busy = false; message(ex); });
        }));
        card.add(text); card.setPreferredSize(new Dimension(560, 370)); center.add(card); body.add(center);
        // The parents are the lookup bar and the action row, hidden so only the result card's own
        // action remains.
        identifier.getParent().setVisible(false); submit.getParent().setVisible(false); confirmed.setVisible(false);
        summaryText = UiText.literal(""); summary.setText(""); message(UiText.literal("")); revalidate(); repaint();
    }

    /**
     * False while any background action or save is running, so the caller should keep the screen
     * open until it finishes.
     */
    boolean canClose() { return !busy && !saving; }
    /**
     * Marks the screen closed for callbacks that check it and bumps generation so any lookup in
     * flight is discarded.
     */
    @Override public void close() { closed = true; generation++; }

    /**
     * Before a draft exists the caption is "review return"; on the items tab it is "continue to
     * settlement"; otherwise management users complete the return and others submit it for
     * approval.
     */
    private String submitCaption() {
        if (draft == null || tabs == null) return ui("reviewReturn").render();
        return ui(tabs.getSelectedIndex() == 0 ? "continueToSettlement" : loaded.context().access().management()
                ? "completeReturn" : "submitForApproval").render();
    }

    private String paymentLabel(JsonNode payment) {
        return choice(payment.path("mode").asText()).render() + " · " + money(ReturnDraft.number(payment, "amount"));
    }

    /**
     * Combo items stay as English labels or codes, and only the renderer translates them, so the
     * index-based logic elsewhere is unaffected by locale.
     */
    private static void readable(JComboBox<String> combo) {
        Theme.labels(combo, value -> choice(String.valueOf(value)).render());
        LocalizedText.bind(combo, "items", combo::repaint);
    }

    /**
     * Accepts both combo labels and stored payment mode codes, so the same mapping labels the
     * method combo and the saved payment rows; anything unknown is shown via OrderRecord.title.
     */
    private static UiText choice(String value) { return switch (value) {
        case "Choose payment method" -> ui("choosePaymentMethod");
        case "Cash", "cash" -> ui("cash");
        case "Bank transfer", "bank_transfer" -> ui("bankTransfer.d69d587c");
        case "Card", "card" -> ui("card");
        case "USSD", "ussd" -> ui("ussd");
        case "Cheque", "cheque" -> ui("cheque");
        case "Mobile money", "mobile_money" -> ui("mobileMoney.449b602f");
        case "Others", "others" -> ui("others");
        case "Choose reason" -> ui("chooseReason");
        case "DEFECTIVE" -> ui("defective");
        case "WRONG_ITEM" -> ui("wrongItem");
        case "CHANGED_MIND" -> ui("changedMind");
        case "NOT_AS_DESCRIBED" -> ui("notAsDescribed");
        case "DAMAGED_IN_TRANSIT" -> ui("damagedInTransit");
        case "DUPLICATE_ORDER" -> ui("duplicateOrder");
        case "LATE_DELIVERY" -> ui("lateDelivery");
        case "OTHER" -> ui("other");
        case "Choose condition" -> ui("chooseCondition");
        case "NEW_UNOPENED" -> ui("newUnopened");
        case "OPENED" -> ui("opened");
        case "USED" -> ui("used");
        case "DAMAGED" -> ui("damaged");
        case "MISSING_PARTS" -> ui("missingParts");
        case "Choose reason if retaining a refund" -> ui("chooseReasonIfRetainingARefund");
        case "Restocking fee" -> ui("restockingFee");
        case "Non-refundable" -> ui("nonRefundable");
        default -> UiText.literal(OrderRecord.title(value)); }; }

    /**
     * Status codes known here get translated keys; any other status falls back to
     * OrderRecord.title.
     */
    private static UiText returnStatus(String value) { return switch (value) {
        case "PENDING" -> ui("pending"); case "APPROVED" -> ui("approved");
        case "CANCELLED" -> UiText.key("sales.orderRecord.cancelled");
        case "DELETED" -> UiText.key("sales.orderRecord.deleted");
        case "STAGED" -> UiText.key("sales.orderRecord.staged");
        default -> UiText.literal(OrderRecord.title(value)); }; }

    private static String inputAmount(BigDecimal value) { return LocalizedFormats.number(value, 2, AppLocale.locale()); }
    private void message(UiText text) { messageText = text; message.setText(messageText.render()); }
    private void message(Exception failure) { message(problem(failure)); }
    /**
     * A LocalizedProblem keeps its key so it re-renders on a locale change; other failures show
     * their raw message, or an empty string when there is none.
     */
    private static UiText problem(Exception failure) { return failure instanceof LocalizedProblem localized
            ? localized.uiText() : UiText.literal(Objects.requireNonNullElse(failure.getMessage(), "")); }
    private static Validation validation(String suffix) { return new Validation(ui(suffix)); }
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }

    /**
     * Thrown by addPayment's checks; its exception message is rendered once at construction, while
     * uiText keeps the key for later re-rendering.
     */
    private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
        private final UiText text; private Validation(UiText text) { super(text.render()); this.text = text; }
        @Override public UiText uiText() { return text; }
    }

    /**
     * Runs the action on every kind of document change, so typing, deleting and attribute changes
     * are all treated as edits.
     */
    private static void listen(JTextField field, Runnable action) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { action.run(); }
            @Override public void removeUpdate(DocumentEvent event) { action.run(); }
            @Override public void changedUpdate(DocumentEvent event) { action.run(); }
        });
    }
}
