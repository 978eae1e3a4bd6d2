/*
 * Shows one register shift loaded from RegisterOperations.detail, lets a permitted user count cash
 * and close an open shift, lets a permitted user recalculate or reconcile a closed shift, and can
 * print either kind. Each background request (load, print and the mutations behind close,
 * recalculate and reconcile) sets busy and takes a fresh generation number. Its callbacks are
 * dropped if the screen was closed or a newer request started. Results that carry a new snapshot
 * replace it, rebuild the rows with render and refresh the buttons with controls. Each cash edit
 * reruns updateDifferences and controls, and amounts() serves both as the live validator and as
 * the source of the figures sent on close.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.registers.application.RegisterSlipOutput;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/// A register detail screen that can close live shifts and review closed shifts.
final class RegisterDetailsScreen extends JPanel implements AutoCloseable {
    /**
     * Both ui helpers prepend this, so every localized key used here lives under this namespace.
     */
    private static final String PREFIX = "registers.registerDetailsScreen.";
    private final RegisterOperations service;
    private final String id;
    /**
     * Receives background failures; load uses a false result, when nothing has loaded yet, to show
     * the retry card instead of leaving the loading card.
     */
    private final Function<Exception, Boolean> errors;
    /**
     * Fired once through notifyClosed when the shift is seen to go from open to closed, and also
     * directly after any failed close attempt.
     */
    private final Runnable changed;
    private final JPanel rows = Theme.column();
    /**
     * Footer status text; it is set only through message(), so messageText always matches what is
     * rendered when the language changes.
     */
    private final JTextArea message = RecordUi.copy("", 12, RegisterUi.SECONDARY);
    private UiText messageText = ui("loadingTheRegister");
    private final JButton save;
    private final JButton back, reload, recalculate, reconcile, print;
    /**
     * When null, the print button is hidden and print() returns at once.
     */
    private final RegisterSlipOutput printer;
    /**
     * Used only when a prepared slip requires review; without it, print shows the prepared print
     * text as a footer message.
     */
    private final BiConsumer<JsonNode, ReceiptOutput.Prepared> preview;
    /**
     * Cash count fields keyed by payment_mode, filled only for cash rows of an editable shift and
     * rebuilt on each render.
     */
    private final Map<String, JTextField> received = new LinkedHashMap<>();
    /**
     * Difference label for each cash field, keyed like received; updateDifferences skips any mode
     * that is missing from either map.
     */
    private final Map<String, JLabel> differences = new LinkedHashMap<>();
    /**
     * The note, reviewed and countSummary widgets exist only when render built the editable
     * sections, and each render resets them to null, so every user checks for null first.
     */
    private JTextArea note;
    private JCheckBox reviewed;
    private JLabel countSummary;
    private UiText countSummaryText = ui("enterTheCashCountToCheckTheDifference");
    /**
     * Latest shift from the server; while null, open(), isClosed() and allowed() are all false.
     */
    private JsonNode snapshot;
    /**
     * busy blocks overlapping requests and disables controls; dirty marks unsaved count, tick or
     * note edits for canLeave; adjusting mutes the field listeners while render builds rows;
     * closeNotified limits notifyClosed to one run; closed is set by close().
     */
    private boolean busy, closed, dirty, adjusting, closeNotified;
    /**
     * Incremented by every request and by close(); a callback whose captured value no longer
     * matches is stale and returns without touching state.
     */
    private int generation;
    /**
     * Kept only so close() can cancel a load that is still running.
     */
    private WorkspaceUi.ReadTask read;

    /**
     * Uses a no-op changed callback, no printer and no preview.
     */
    RegisterDetailsScreen(RegisterOperations service, String id, Runnable returnToList, Function<Exception, Boolean> errors) {
        this(service, id, returnToList, errors, () -> {});
    }

    RegisterDetailsScreen(
            RegisterOperations service,
            String id,
            Runnable returnToList,
            Function<Exception, Boolean> errors,
            Runnable changed
    ) {
        this(service, id, returnToList, errors, changed, null);
    }

    RegisterDetailsScreen(
            RegisterOperations service,
            String id,
            Runnable returnToList,
            Function<Exception, Boolean> errors,
            Runnable changed,
            RegisterSlipOutput printer
    ) {
        this(service, id, returnToList, errors, changed, printer, null);
    }

    /**
     * Builds the header with back, refresh and print, the scrolling rows area and the footer with
     * status and actions, shows a loading card, then starts the first load.
     */
    RegisterDetailsScreen(
            RegisterOperations service,
            String id,
            Runnable returnToList,
            Function<Exception, Boolean> errors,
            Runnable changed,
            RegisterSlipOutput printer,
            BiConsumer<JsonNode, ReceiptOutput.Prepared> preview
    ) {
        super(new BorderLayout(0, 8));
        this.service = service;
        this.id = id;
        this.errors = errors;
        this.changed = changed;
        this.printer = printer;
        this.preview = preview;
        setName("registerDetails");
        setOpaque(false);
        setBorder(Theme.pad(12, 18));
        JPanel top = Theme.panel(new BorderLayout(12, 0));
        back = LocalizedText.action(ui("registers"), "registerBack", false, returnToList);
        RegisterUi.compact(back);
        top.add(RegisterUi.left(back), BorderLayout.WEST);
        JPanel heading = Theme.column();
        Theme.add(heading, LocalizedText.text(Theme.label("", 20, Theme.INK, true), ui("shiftDetails")));
        Theme.add(heading, LocalizedText.text(Theme.label("", 11, RegisterUi.SECONDARY, false), ui("register", Map.of("value1", id))));
        top.add(heading);
        // Refresh goes through canLeave, so it does nothing while busy and asks before discarding
        // unsaved counts.
        reload = LocalizedText.action(ui("refresh"), "reloadRegister", false, () -> {if (canLeave()) load();});
        RegisterUi.compact(reload);
        print = LocalizedText.action(ui("print"), "printRegister", true, this::print);
        RegisterUi.compact(print); print.setVisible(printer != null);
        // The tooltip is rebuilt through this binding, so it follows language changes like the
        // localized labels.
        LocalizedText.bind(print, "tooltip", () -> print.setToolTipText(ui("printTheDisplayedRegisterUsingYourSavedReceiptPrinterUnsaved").render()));
        top.add(RegisterUi.left(reload, print), BorderLayout.EAST); add(top, BorderLayout.NORTH);
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH); add(Theme.scroll(holder));
        JPanel footer = Theme.panel(new BorderLayout(12, 0)); footer.setName("registerDetailFooter");
        footer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, RecordUi.EDGE), Theme.pad(6, 0)));
        message.setName("registerDetailStatus");
        LocalizedText.text(message, () -> messageText.render());
        footer.add(LoadingIndicator.beside(message));
        recalculate = LocalizedText.action(ui("recalculateTotals"), "recalculateRegister", false, this::recalculate);
        reconcile = LocalizedText.action(ui("reviewDifference"), "reconcileRegister", false, this::reconcile);
        save = LocalizedText.action(ui("reviewCloseShift"), "closeRegister", true, this::save);
        RegisterUi.compact(recalculate); RegisterUi.compact(reconcile); RegisterUi.compact(save);
        footer.add(RegisterUi.left(recalculate, reconcile, save), BorderLayout.EAST); add(footer, BorderLayout.SOUTH);
        // This placeholder stays until load's success callback rebuilds rows through render, or
        // its error path swaps in the retry card.
        showState(ui("loadingShiftDetails"), ui("gettingTheLatestSalesAndPaymentTotals"), false);
        load();
    }

    /**
     * Status is compared exactly; any other or missing status makes both open() and isClosed()
     * false, which render shows as an unavailable state.
     */
    private boolean open() {return snapshot != null && "open".equals(RegisterUi.status(snapshot));}
    private boolean isClosed() {return snapshot != null && "closed".equals(RegisterUi.status(snapshot));}
    /**
     * Server permission flags; a missing or non-boolean flag counts as not allowed.
     */
    private boolean allowed(String key) {return snapshot != null && snapshot.path(key).asBoolean(false);}
    /**
     * Falls back to the service default both before the first load and when the snapshot has no
     * currency_code.
     */
    private String currency() {return snapshot == null ? service.currency() : RegisterUi.text(snapshot, "currency_code", service.currency());}

    private void load() {
        // Does nothing if closed or already busy; the generation captured here lets both callbacks
        // ignore results arriving after close() or after a newer request.
        if (closed || busy) return; busy = true; controls(); int request = ++generation;
        read = WorkspaceUi.read(message, () -> service.detail(id), value -> {
            // wasOpen is read before the snapshot is replaced, so a refresh that finds the shift
            // already closed elsewhere still fires notifyClosed.
            if (closed || request != generation) return; boolean wasOpen = open();
            // dirty is cleared because render throws away any typed counts and note.
            snapshot = value; busy = false; dirty = false; render(); controls();
            if (wasOpen && isClosed()) notifyClosed();
        }, error -> {
            if (closed || request != generation) return; busy = false;
            controls(); message(WorkspaceUi.errorText(error));
            // The retry card replaces the rows only when errors did not handle the failure and no
            // earlier snapshot exists; otherwise the last rows stay and only the footer shows the
            // error.
            if (!errors.apply(error) && snapshot == null) showState(ui("shiftDetailsCouldNotLoad"), ui("weCouldnTLoadThisShiftSDetailsRefreshTo"), true);
        });
    }

    private void render() {
        // Clearing the maps and nulling the closing widgets keeps later code from reading
        // components of the previous render; adjusting stays true until the rows are built.
        adjusting = true; rows.removeAll(); received.clear(); differences.clear(); note = null; reviewed = null; countSummary = null;
        // editable decides whether cash fields, the count summary and the closing form are built:
        // only for an open shift with can_close.
        boolean editable = open() && allowed("can_close");
        JPanel overview = RegisterUi.card(10); JPanel identity = Theme.column(); JPanel heading = Theme.panel(new BorderLayout(12,0));
        JPanel person = Theme.column(); Theme.add(person, LocalizedText.text(Theme.label("", 16, Theme.INK, true), merchant(snapshot, "staff_name", ui("register", Map.of("value1", id))))); Theme.gap(person, 3);
        Theme.add(person, LocalizedText.copy(RegisterUi.locationText(snapshot), 12, RegisterUi.SECONDARY, false)); heading.add(person);
        heading.add(RegisterUi.natural(RegisterUi.badge(snapshot)), BorderLayout.EAST); Theme.add(identity, heading); Theme.gap(identity, 6);
        JPanel dates = Theme.panel(new RegisterUi.WrapLayout(8, 2)); dates.add(LocalizedText.text(Theme.label("", 11, RegisterUi.SECONDARY, false), ui("opened", Map.of("value1", RegisterHistoryScreen.dateText(snapshot.path("opening_date"))))));
        if (isClosed()) dates.add(LocalizedText.text(Theme.label("", 11, RegisterUi.SECONDARY, false), ui("closed", Map.of("value1", RegisterHistoryScreen.dateText(snapshot.path("closing_date"))))));
        else if (open()) dates.add(LocalizedText.text(Theme.label("", 11, Theme.GREEN, true), ui("acceptingSales")));
        Theme.add(identity, dates); overview.add(identity); Theme.add(rows, overview); Theme.gap(rows, 10);
        RegisterUi.MetricGrid totals = new RegisterUi.MetricGrid(); totals.add(RegisterUi.metric(ui("salesTotal"), RegisterUi.money(snapshot, "sales_total", currency()), Theme.BLUE));
        totals.add(RegisterUi.metric(ui("outstanding"), RegisterUi.money(snapshot, "outstanding", currency()), Theme.INK));
        totals.add(RegisterUi.metric(ui("openingFloat"), RegisterUi.money(snapshot, "opening_float", currency()), Theme.INK)); Theme.add(rows, totals); Theme.gap(rows, 12);
        if (!open() && !isClosed()) {JPanel unknown = RegisterUi.card(18); unknown.add(LocalizedText.copy(ui("thisRegisterSStatusIsUnavailableRefreshTheRecordBefore"), 13, RegisterUi.AMBER, false)); Theme.add(rows, unknown); Theme.gap(rows, 14);}
        JPanel payments = RegisterUi.card(12); JPanel body = Theme.column(); JPanel paymentHeading = Theme.panel(new BorderLayout(10, 0));
        // Heading key is picked in the order editable, open, closed, then unknown status; the
        // description below follows the same order.
        paymentHeading.add(LocalizedText.text(Theme.label("", 17, Theme.INK, true), ui(editable ? "countYourCash" : open() ? "paymentsThisShift" : isClosed() ? "closingBreakdown" : "paymentBreakdown")));
        paymentHeading.add(new JLabel(new Theme.Glyph("receipt", 22, Theme.BLUE)), BorderLayout.EAST); Theme.add(body, paymentHeading); Theme.gap(body, 6);
        UiText description = ui(editable ? "countCashFromSalesOnlyExcludingTheOpeningFloatAbove" : open() ? "expectedAmountsReflectRecordedPaymentsCashIsCountedWhenThis" : isClosed() ? "compareTheExpectedPaymentsWithTheAmountsRecordedAtClose" : "availablePaymentTotalsForThisRegisterRefreshToConfirmIts");
        Theme.add(body, LocalizedText.copy(description, 12, RegisterUi.SECONDARY, false)); Theme.gap(body, 8);
        // Summaries are copied to a list so cash rows can lead when editable: the sort key is
        // false for cash, false sorts before true, and List.sort is stable, so the other rows keep
        // server order.
        JsonNode summaries = snapshot.path("sales_summaries"); List<JsonNode> displayPayments = new ArrayList<>(); summaries.forEach(displayPayments::add);
        // Cash rows come first so they can be counted.
        if (editable) displayPayments.sort(Comparator.comparing(summary -> !RegisterAmounts.isCash(Json.text(summary, "payment_mode"))));
        for (JsonNode summary : displayPayments) Theme.add(body, payment(summary, editable));
        // Tells an empty array (no payments this shift) apart from a missing or non-array field
        // (breakdown unavailable).
        if (!summaries.isArray() || summaries.isEmpty()) Theme.add(body, LocalizedText.copy(ui(summaries.isArray() ? "noSuccessfulPaymentsWereRecordedForThisShift" : "paymentBreakdownIsUnavailableRefreshThisRegisterToTryAgain"), 13, RegisterUi.SECONDARY, false));
        // The count summary is created only for editable shifts and starts with the prompt text;
        // updateDifferences returns early whenever it is null.
        if (editable) {Theme.gap(body, 12); countSummaryText = ui("enterTheCashCountToCheckTheDifference"); countSummary = LocalizedText.text(Theme.label("", 13, RegisterUi.SECONDARY, true), () -> countSummaryText.render()); countSummary.setName("registerCountDifference"); Theme.add(body, countSummary);}
        payments.add(body); Theme.add(rows, payments); Theme.gap(rows, 14);
        // Adds at most one of the closing form, the closed shift note or the read-only notice; an
        // unknown status adds none.
        if (editable) renderClosing(); else if (isClosed()) renderClosedNote(); else if (open()) {JPanel permission = RegisterUi.card(16); permission.add(LocalizedText.copy(merchant(snapshot, "closing_unavailable_reason", ui("thisIsALiveReadOnlyViewAStaffMember")), 13, RegisterUi.SECONDARY, false)); Theme.add(rows, permission);}
        // Runs after adjusting is cleared, to fill every difference label and the count summary
        // from the fresh, empty fields.
        adjusting = false; updateDifferences();
        // For editable shifts the callers then run controls(), which overwrites this message with
        // its own validation or ready text.
        message(ui(editable ? "countCashReviewTheAmountsThenCloseThisShift" : open() ? "liveShiftRefreshToLoadTheLatestRecordedSales" : isClosed() ? "closedShiftSavedCountsRemainAvailableForReview" : "registerStateUnavailableRefreshToTryAgain"));
        rows.revalidate(); rows.repaint();
    }

    private JPanel payment(JsonNode summary, boolean editable) {
        String mode = Json.text(summary, "payment_mode"); boolean cash = RegisterAmounts.isCash(mode);
        JPanel row = Theme.panel(new BorderLayout(0, 6)); row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(8, 0)));
        // A blank payment_mode gets a generic label rather than a method name.
        JPanel title = Theme.panel(new BorderLayout(8, 0)); title.add(LocalizedText.text(Theme.label("", 15, Theme.INK, true), mode.isBlank() ? ui("paymentTypeUnavailable") : OrderRecord.paymentMethodText(mode)));
        if (editable && !cash) title.add(LocalizedText.text(RecordUi.badge("", Theme.GREEN), ui("automatic")), BorderLayout.EAST); else if (editable) title.add(LocalizedText.text(RecordUi.badge("", Theme.BLUE), ui("countCash")), BorderLayout.EAST);
        row.add(title, BorderLayout.NORTH);
        JPanel values = RegisterUi.flow(18, RegisterUi.field(ui("expected"), Theme.label(RegisterUi.money(summary, "expected_amount", currency()), 16, Theme.INK, true)));
        // Each field is named by its position in received. Edits outside render mark the screen
        // dirty, untick reviewed so the count must be confirmed again, and refresh the differences
        // and the buttons. The label's bound text comes from differenceForInput for language
        // changes, while updateDifferences sets it directly on edits.
        if (editable && cash) {JTextField input = new JTextField(11); input.setName("received-" + received.size()); input.setFont(Theme.font(15, true)); input.setPreferredSize(new Dimension(165, 44)); input.putClientProperty("JTextField.placeholderText", "0.00"); LocalizedText.bind(input, "accessibility", () -> input.getAccessibleContext().setAccessibleName(ui("cashSalesCountedExcludingOpeningFloat", Map.of("value1", mode)).render())); received.put(mode, input); input.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {if (!adjusting) {dirty = true; if (reviewed != null) reviewed.setSelected(false); updateDifferences(); controls();}})); values.add(RegisterUi.field(ui("cashSalesCounted"), input)); JLabel difference = LocalizedText.text(Theme.label("", 13, RegisterUi.SECONDARY, true), () -> differenceForInput(input)); differences.put(mode, difference); values.add(RegisterUi.field(ui("difference"), difference));}
        else if (editable) values.add(RegisterUi.field(ui("recordedAutomatically"), Theme.label(RegisterUi.money(summary, "expected_amount", currency()), 16, Theme.GREEN, true)));
        else if (isClosed()) {
            // Closed shifts show the saved amount_received and the saved difference instead of
            // input fields.
            values.add(RegisterUi.field(ui("recorded"), Theme.label(RegisterUi.money(summary, "amount_received", currency()), 16, Theme.INK, true)));
            JLabel difference = LocalizedText.text(Theme.label("", 13, differenceColor(summary), true), savedDifferenceText(summary)); values.add(RegisterUi.field(ui("difference"), difference));
        }
        row.add(values); return row;
    }

    private String savedDifference(JsonNode summary) {return savedDifferenceText(summary).render();}
    /**
     * A null difference from RegisterAmounts shows as unavailable instead of a figure.
     */
    private UiText savedDifferenceText(JsonNode summary) {BigDecimal value = RegisterAmounts.difference(summary); return value == null ? ui("unavailable") : differenceText(value);}
    /**
     * Sign matches differenceText: positive means short (red), negative over (amber), zero
     * balanced (green), and unavailable stays secondary.
     */
    private Color differenceColor(JsonNode summary) {BigDecimal value = RegisterAmounts.difference(summary); return value == null ? RegisterUi.SECONDARY : value.signum() > 0 ? RegisterUi.RED : value.signum() < 0 ? RegisterUi.AMBER : Theme.GREEN;}
    private String difference(BigDecimal shortage) {return differenceText(shortage).render();}
    /**
     * The argument is expected minus counted. For example, expected 100.00 and counted 95.50 give
     * 4.50, shown as short 4.50; counted 102.00 gives -2.00, shown as over 2.00 using the absolute
     * value.
     */
    private UiText differenceText(BigDecimal shortage) {return shortage.signum() == 0 ? ui("balanced") : ui(shortage.signum() > 0 ? "short" : "over", Map.of("value1", Money.format(shortage.abs(), currency())));}

    private String differenceForInput(JTextField input) {
        // Uses the same rule as amounts(): negatives and more than two decimals after stripping
        // trailing zeros fail, so 12.50 and 12.500 pass but 12.505 does not. Any exception shows
        // notCounted for blank text or checkAmount otherwise.
        try {BigDecimal value = new BigDecimal(input.getText().trim()); if (value.signum() < 0 || value.stripTrailingZeros().scale() > 2) throw new NumberFormatException(); return differenceText(Json.number(findSummary(input).path("expected_amount")).subtract(value).setScale(2, RoundingMode.HALF_UP)).render();}
        catch (Exception ignored) {return ui(input.getText().isBlank() ? "notCounted" : "checkAmount").render();}
    }

    private JsonNode findSummary(JTextField input) {
        // Finds the summary by comparing the field itself with received's entry for each mode; if
        // none matches, a MissingNode is returned.
        for (JsonNode summary : snapshot.path("sales_summaries")) if (input == received.get(Json.text(summary, "payment_mode"))) return summary;
        return MissingNode.getInstance();
    }

    private void renderClosing() {
        JPanel closing = RegisterUi.card(12); JPanel body = Theme.column(); Theme.add(body, LocalizedText.text(Theme.label("", 16, Theme.INK, true), ui("finishThisShift"))); Theme.gap(body, 8);
        // Note edits mark the screen dirty and recheck the buttons, but unlike cash edits they
        // leave the reviewed tick alone.
        Theme.add(body, LocalizedText.text(Theme.label("", 12, RegisterUi.SECONDARY, true), ui("closingNoteOptional"))); Theme.gap(body, 6); note = new JTextArea(2, 24); note.setName("registerClosingNote"); note.setLineWrap(true); note.setWrapStyleWord(true); note.setFont(Theme.font(13, false)); note.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.LINE), Theme.pad(9, 10))); note.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {if (!adjusting) {dirty = true; controls();}})); Theme.add(body, note); Theme.gap(body, 12);
        // Ticking or unticking marks the screen dirty and reruns controls, which enables closing
        // only while ticked.
        reviewed = LocalizedText.text(new JCheckBox(), ui("iHaveCheckedTheCashCountAndPaymentTotals")); reviewed.setName("registerReviewed"); reviewed.setFont(Theme.font(12, true)); reviewed.setOpaque(false); reviewed.addActionListener(e -> {dirty = true; controls();}); Theme.add(body, reviewed); closing.add(body); Theme.add(rows, closing);
    }

    private void renderClosedNote() {
        JPanel closedCard = RegisterUi.card(18); JPanel body = Theme.column(); Theme.add(body, LocalizedText.text(Theme.label("", 17, Theme.INK, true), ui("shiftRecord"))); Theme.gap(body, 8); Theme.add(body, LocalizedText.copy(merchant(snapshot, "closing_note", ui("noClosingNoteWasAdded")), 13, RegisterUi.SECONDARY, false));
        // The amber reconcile hint appears only when the server grants can_reconcile.
        if (allowed("can_reconcile")) {Theme.gap(body, 10); Theme.add(body, LocalizedText.copy(ui("aDifferenceWasRecordedAtCloseReviewThePaymentAmounts"), 13, RegisterUi.AMBER, false));}
        closedCard.add(body); Theme.add(rows, closedCard);
    }

    /**
     * Builds the closing amounts in summary order: non-cash modes take their expected_amount and
     * cash modes take the typed count. The IllegalArgumentException texts must stay identical to
     * the cases in validationText, which turns them into localized messages. The final map comes
     * from RegisterAmounts.received applied to the snapshot and these values.
     */
    private Map<String, BigDecimal> amounts() {
        LinkedHashMap<String, BigDecimal> amounts = new LinkedHashMap<>();
        for (JsonNode summary : snapshot.path("sales_summaries")) {
            String mode = Json.text(summary, "payment_mode");
            // Checked before the cash test, so any row missing its expected total blocks closing.
            if (!summary.hasNonNull("expected_amount")) throw new IllegalArgumentException("Expected payment totals are missing. Refresh the register before closing.");
            if (!RegisterAmounts.isCash(mode)) {amounts.put(mode, Json.number(summary.path("expected_amount"))); continue;}
            // A cash mode without a field in received reads as blank and fails the next check.
            JTextField input = received.get(mode); String text = input == null ? "" : input.getText().trim();
            if (text.isBlank()) throw new IllegalArgumentException("Enter the cash sales count, excluding the opening float.");
            final BigDecimal value;
            try {value = new BigDecimal(text);} catch (NumberFormatException ex) {throw new IllegalArgumentException("Enter a valid cash amount, for example 12500.00.");}
            // For example, 12500.00 and 0 are accepted, while -1 or 1.234 are rejected.
            if (value.signum() < 0 || value.stripTrailingZeros().scale() > 2) throw new IllegalArgumentException("Use a positive cash amount or zero, with up to two decimal places.");
            amounts.put(mode, value);
        }
        return RegisterAmounts.received(snapshot, amounts);
    }

    private void updateDifferences() {
        // Does nothing for shifts that are not editable. total sums the shortages of valid cash
        // rows, and complete turns false as soon as any field is blank or invalid.
        if (snapshot == null || countSummary == null) return; boolean complete = true; BigDecimal total = BigDecimal.ZERO;
        for (JsonNode summary : snapshot.path("sales_summaries")) {
            String mode = Json.text(summary, "payment_mode"); JTextField input = received.get(mode); JLabel label = differences.get(mode); if (input == null || label == null) continue;
            // Example with two cash modes: expected 100.00 counted 90.00 gives 10.00 short, and
            // expected 50.00 counted 55.00 gives 5.00 over, so the total is 5.00 short and red.
            try {BigDecimal value = new BigDecimal(input.getText().trim()); if (value.signum() < 0 || value.stripTrailingZeros().scale() > 2) throw new NumberFormatException(); BigDecimal shortage = Json.number(summary.path("expected_amount")).subtract(value).setScale(2, RoundingMode.HALF_UP); total = total.add(shortage); label.setText(differenceText(shortage).render()); label.setForeground(shortage.signum() > 0 ? RegisterUi.RED : shortage.signum() < 0 ? RegisterUi.AMBER : Theme.GREEN);}
            catch (NumberFormatException ex) {complete = false; label.setText(ui(input.getText().isBlank() ? "notCounted" : "checkAmount").render()); label.setForeground(RegisterUi.SECONDARY);}
        }
        // Three outcomes: some field incomplete, complete with no cash fields at all, or the net
        // total across all cash rows.
        countSummaryText = complete ? received.isEmpty() ? ui("nonCashPaymentsAreMatchedAutomatically") : ui("cashCount", Map.of("value1", differenceText(total))) : ui("enterTheCashCountToCheckTheDifference");
        countSummary.setText(countSummaryText.render()); countSummary.setForeground(!complete ? RegisterUi.SECONDARY : total.signum() > 0 ? RegisterUi.RED : total.signum() < 0 ? RegisterUi.AMBER : Theme.GREEN); rows.revalidate();
    }

    private void controls() {
        back.setEnabled(!busy); reload.setEnabled(!busy); boolean editable = open() && allowed("can_close");
        // Printing needs a printer and a known open or closed status.
        print.setEnabled(!busy && printer != null && (open() || isClosed()));
        // Recalculate and reconcile are shown only for closed shifts holding the matching server
        // flag; while visible, they are disabled only when busy.
        recalculate.setVisible(isClosed() && allowed("can_recalculate")); recalculate.setEnabled(!busy);
        reconcile.setVisible(isClosed() && allowed("can_reconcile")); reconcile.setEnabled(!busy); save.setVisible(editable);
        boolean valid = false; UiText invalid = null;
        // amounts() runs here purely as a check, and its map is discarded. A missing or non-array
        // sales_summaries still leaves valid false, and a note over 255 characters replaces the
        // message with its own.
        if (editable) try { amounts(); valid = snapshot.path("sales_summaries").isArray(); if (note != null && note.getText().length() > 255) {valid = false; invalid = ui("keepTheClosingNoteWithin255Characters");} } catch (IllegalArgumentException problem) {invalid = validationText(problem.getMessage());}
        save.setEnabled(!busy && valid && reviewed != null && reviewed.isSelected());
        // Whenever the shift is editable and idle, this overwrites the footer: validation problem
        // first, then the tick prompt, then the ready text.
        if (editable && !busy) message(invalid != null ? invalid : ui(reviewed != null && !reviewed.isSelected() ? "reviewThePaymentTotalsAndTickTheConfirmationBelowScroll" : "amountsCheckedReviewAndCloseThisShiftWhenReady"));
        // Fields are frozen while any request runs, so counts cannot change under a close that is
        // being saved.
        received.values().forEach(input -> input.setEnabled(!busy)); if (note != null) note.setEnabled(!busy); if (reviewed != null) reviewed.setEnabled(!busy);
    }

    private void print() {
        // The deep copy lets preparation and preview use the shift as it was when Print was
        // pressed, even if a later load replaces snapshot. Taking a new generation makes any older
        // pending callback stale.
        if (closed || busy || printer == null || !(open() || isClosed())) return; JsonNode savedSnapshot = snapshot.deepCopy(); int request = ++generation; busy = true; controls();
        message(ui("preparingTheSavedRegisterReport"));
        WorkspaceUi.background(print, () -> {
            ReceiptOutput.Prepared prepared = printer.prepare(savedSnapshot);
            // The preview path is taken only when review is required and a preview handler exists;
            // otherwise the prepared print text becomes the footer message.
            return prepared.reviewRequired() && preview != null ? new PrintResult(prepared, null) : new PrintResult(null, prepared.printText());
        }, outcome -> {
            if (closed || request != generation) return; busy = false; controls();
            // The footer is cleared before the preview opens, using the same copied snapshot.
            if (outcome.prepared() != null) {message(UiText.literal("")); preview.accept(savedSnapshot, outcome.prepared());}
            else message(outcome.message());
        }, error -> {if (closed || request != generation) return; busy = false; controls(); message(WorkspaceUi.errorText(error)); errors.apply(error);});
    }

    /**
     * Built in print with one of its two components null, which picks preview or message.
     */
    private record PrintResult(ReceiptOutput.Prepared prepared, UiText message) {}

    private void recalculate() {
        if (busy || !isClosed() || !allowed("can_recalculate")) return;
        // Passing null amounts makes the dialog list the saved recorded amounts and saved
        // differences.
        if (!confirm(ui("recalculateShiftTotals"), ui("recalculateSalesAndExpectedPaymentsFromSavedTransactionsExistingRecorded"), "recalculateRegisterReview", ui("recalculate"), "confirmRecalculateRegister", null)) return;
        // notifyClose is false because the shift is already closed.
        mutate(ui("recalculatingRegisterTotals"), () -> service.recalculate(id), false);
    }

    private void reconcile() {
        if (busy || !isClosed() || !allowed("can_reconcile")) return;
        // The one-element array lets the button lambda record the choice, which is read once
        // dialog.show returns.
        RecordUi.Dialog dialog = new RecordUi.Dialog(this, ui("confirmShortageRecovery"), ui("compareEachPaymentSExpectedAndRecordedAmountsContinueOnly"), "reconcileRegisterReview"); boolean[] confirmed = {false};
        for (JsonNode summary : snapshot.path("sales_summaries")) {JPanel line = RegisterUi.card(14); JPanel body = Theme.column(); Theme.add(body, LocalizedText.text(Theme.label("", 15, Theme.INK, true), OrderRecord.paymentMethodText(Json.text(summary, "payment_mode")))); Theme.gap(body, 7); Theme.add(body, LocalizedText.copy(ui("expectedRecorded", Map.of("value1", RegisterUi.money(summary, "expected_amount", currency()), "value2", RegisterUi.money(summary, "amount_received", currency()))), 13, RegisterUi.SECONDARY, false)); Theme.gap(body, 7); Theme.add(body, LocalizedText.text(Theme.label("", 14, differenceColor(summary), true), savedDifferenceText(summary))); line.add(body); Theme.add(dialog.body, line); Theme.gap(dialog.body, 10);}
        Theme.add(dialog.body, LocalizedText.copy(ui("confirmingReplacesEveryRecordedReceivedAmountWithItsExpectedTotal"), 12, RegisterUi.AMBER, false));
        dialog.footer.add(LocalizedText.action(ui("confirmShortageRecovered"), "confirmReconcileRegister", true, () -> {confirmed[0] = true; dialog.close();})); dialog.show(this, 520);
        // The mutation runs only if the confirm button was pressed, not on cancel.
        if (confirmed[0]) mutate(ui("savingTheRecoveredAmounts"), () -> service.reconcile(id, true), false);
    }

    private void save() {
        // Rechecks the save button's conditions, then validates again; a validation failure shows
        // the localized message and nothing is sent.
        if (busy || !open() || !allowed("can_close") || reviewed == null || !reviewed.isSelected()) return; Map<String, BigDecimal> amounts; try {amounts = amounts();} catch (IllegalArgumentException ex) {message(validationText(ex.getMessage())); return;}
        if (!confirm(ui("closeThisShift"), ui("reviewTheAmountsBelowClosingSavesTheseCountsAndEnds"), "closeRegisterReview", ui("closeRegister"), "confirmCloseRegister", amounts)) return;
        // note is set here because reviewed and note are created together in renderClosing. The
        // deep copy is sent as the expected state with the trimmed note, and notifyClose is true
        // so a closed result fires changed.
        JsonNode expected = snapshot.deepCopy(); String closingNote = note.getText().trim(); mutate(ui("savingTheClosingRecord"), () -> service.close(expected, amounts, closingNote), true);
    }

    /**
     * Used by both save and recalculate. With amounts null, each row shows the saved
     * amount_received and saved difference. Otherwise it shows the counted value and expected
     * minus counted. Returns true only if the action button was pressed.
     */
    private boolean confirm(UiText title, UiText description, String name, UiText action, String actionName, Map<String, BigDecimal> amounts) {
        RecordUi.Dialog dialog = new RecordUi.Dialog(this, title, description, name); boolean[] confirmed = {false};
        JPanel identity = RegisterUi.card(14); JPanel words = Theme.column(); Theme.add(words, LocalizedText.text(Theme.label("", 17, Theme.INK, true), merchant(snapshot, "staff_name", ui("register", Map.of("value1", id))))); Theme.gap(words, 5); Theme.add(words, LocalizedText.copy(RegisterUi.locationText(snapshot), 12, RegisterUi.SECONDARY, false)); identity.add(words); Theme.add(dialog.body, identity); Theme.gap(dialog.body, 12);
        // When the shift has no payments, the close flow alone adds a note about the outstanding
        // amount.
        if (snapshot.path("sales_summaries").isArray() && snapshot.path("sales_summaries").isEmpty()) {Theme.add(dialog.body, LocalizedText.copy(ui("noSuccessfulPaymentsWereRecordedForThisShift"), 13, RegisterUi.SECONDARY, false)); Theme.gap(dialog.body, 8); if (amounts != null) Theme.add(dialog.body, LocalizedText.copy(ui("outstandingClosingTheShiftDoesNotMarkTheseOrdersAs", Map.of("value1", RegisterUi.money(snapshot, "outstanding", currency()))), 13, RegisterUi.SECONDARY, false));}
        for (JsonNode summary : snapshot.path("sales_summaries")) {String mode = Json.text(summary, "payment_mode"); JPanel line = Theme.column(); Theme.add(line, LocalizedText.text(Theme.label("", 13, Theme.INK, true), OrderRecord.paymentMethodText(mode))); Theme.gap(line, 5); String recorded = amounts == null ? RegisterUi.money(summary, "amount_received", currency()) : Money.format(amounts.get(mode), currency()); String diff = amounts == null ? savedDifference(summary) : difference(Json.number(summary.path("expected_amount")).subtract(amounts.get(mode))); Theme.add(line, LocalizedText.copy(ui("expectedCounted", Map.of("value1", RegisterUi.money(summary, "expected_amount", currency()), "value2", recorded, "value3", diff)), 13, RegisterUi.SECONDARY, false)); Theme.add(dialog.body, line); Theme.gap(dialog.body, 12);}
        // In the close flow the cancel button is relabelled so the user keeps counting.
        if (amounts != null) LocalizedText.text(dialog.cancel, ui("keepCounting"));
        dialog.footer.add(LocalizedText.action(action, actionName, true, () -> {confirmed[0] = true; dialog.close();})); dialog.show(this, 510); return confirmed[0];
    }

    /**
     * Success replaces the snapshot and re-renders, discarding typed counts; failure keeps the
     * current rows and fields, so the user can retry without counting again.
     */
    private void mutate(UiText progress, Callable<JsonNode> action, boolean notifyClose) {
        busy = true; controls(); message(progress); int request = ++generation;
        WorkspaceUi.background(message, action, value -> {
            if (closed || request != generation) return; snapshot = value; busy = false; dirty = false; render(); controls();
            if (notifyClose && isClosed()) notifyClosed();
        }, error -> {
            if (closed || request != generation) return; busy = false; controls();
            // An IOException during close gets a specific message saying the counts are kept;
            // other errors use the generic text.
            message(notifyClose && error instanceof IOException ? ui("closingCouldNotBeConfirmedYourCountsAreRetainedRefresh") : WorkspaceUi.errorText(error));
            // After any failed close, changed runs directly, bypassing closeNotified, and its
            // runtime exceptions are ignored so errors.apply still runs.
            if (notifyClose) try {changed.run();} catch (RuntimeException ignored) {}
            errors.apply(error);
        });
    }

    private void notifyClosed() {
        // Guards against firing changed twice when both load and mutate observe the closed status.
        if (closeNotified) return; closeNotified = true;
        // If changed throws, the footer tells the user to reopen retail POS instead of letting the
        // exception escape.
        try {changed.run();}
        catch (RuntimeException notificationError) {message(ui("shiftClosedReopenRetailPosToRefreshItsRegisterStatus"));}
    }

    private void showState(UiText title, UiText description, boolean retry) {
        // Replaces every row with one card; the retry button calls load directly, without going
        // through canLeave.
        rows.removeAll(); JPanel card = RegisterUi.card(22); JPanel body = Theme.column(); Theme.add(body, RegisterUi.icon(retry ? "refresh" : "receipt", Theme.BLUE)); Theme.gap(body, 14); Theme.add(body, LocalizedText.text(Theme.label("", 20, Theme.INK, true), title)); Theme.gap(body, 8); Theme.add(body, LocalizedText.copy(description, 13, RegisterUi.SECONDARY, false));
        if (retry) {Theme.gap(body, 14); Theme.add(body, LocalizedText.action(ui("tryAgain"), "retryRegister", true, this::load));} card.add(body); Theme.add(rows, card); rows.revalidate(); rows.repaint();
    }

    /**
     * False whenever a request is running; with unsaved edits it asks, and it is true without
     * asking when nothing is dirty.
     */
    boolean canLeave() {return !busy && (!dirty || JOptionPane.showConfirmDialog(this, ui("discardTheUnsavedCashCountAndClosingNote").render(), ui("unsavedRegisterCounts").render(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);}
    private void message(UiText text) {messageText = text; message.setText(text.render());}
    /**
     * A blank field uses the localized fallback; otherwise the server text is shown as is, without
     * translation.
     */
    private static UiText merchant(JsonNode node, String field, UiText fallback) {String value = Json.text(node, field); return value.isBlank() ? fallback : UiText.literal(value);}
    /**
     * Maps the exact English texts thrown by amounts() to localized keys; any other text is shown
     * literally.
     */
    private static UiText validationText(String text) {return switch (text) {case "Expected payment totals are missing. Refresh the register before closing." -> ui("expectedPaymentTotalsAreMissingRefreshTheRegisterBeforeClosing"); case "Enter the cash sales count, excluding the opening float." -> ui("enterTheCashSalesCountExcludingTheOpeningFloat"); case "Enter a valid cash amount, for example 12500.00." -> ui("enterAValidCashAmountForExample1250000"); case "Use a positive cash amount or zero, with up to two decimal places." -> ui("useAPositiveCashAmountOrZeroWithUpTo"); default -> UiText.literal(text);};}
    private static UiText ui(String suffix) {return UiText.key(PREFIX + suffix);}
    private static UiText ui(String suffix, Map<String, ?> values) {return UiText.key(PREFIX + suffix, values);}

    /**
     * Setting closed and bumping generation makes every pending callback return early; only the
     * load task is cancelled, and print or mutation tasks finish with their results ignored.
     */
    @Override public void close() {closed = true; generation++; if (read != null) read.cancel();}
}
