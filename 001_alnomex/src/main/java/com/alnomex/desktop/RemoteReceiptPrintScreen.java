/*
 * Shows a preview of an order's receipt and sends one copy to a receipt printer shared by a remote
 * print station, or checks and clears a print job still awaiting confirmation. The constructor
 * builds the layout, lists stations, may preselect a saved remote receipt destination, then calls
 * reload, which loads the receipt snapshot and the station's printers in the background. render
 * turns the snapshot into a payload and page images and sets the status text; submit sends it or
 * checks a pending job, and resolve clears one. The busy, adjusting and generation fields
 * coordinate these steps, and a pending receipt for the store blocks new prints.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.ui.DocumentPrintView;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Serves as its own DocumentPrintView: component returns this panel, busy reports whether a
 * background task is running, and close stops late results from updating the screen.
 */
final class RemoteReceiptPrintScreen extends JPanel implements DocumentPrintView {
private static final String PREFIX = "desktop.remoteReceiptPrintScreen.";
private final RemotePrintStations remote;
private final String storeId;
private final OrderPrintSource source;
private final OrderRecord initial;
/**
 * Given the failure from each load, send or status check so the caller can react to an expired
 * session; its Boolean result is not used here.
 */
private final Function<Exception, Boolean> expired;
private final JComboBox<RemotePrintStations.Destination> stations = Theme.comboBox();
private final JComboBox<RemotePrintStations.ReceiptOutput> printers = Theme.comboBox();
private final JPanel pages = Theme.column();
private final JTextArea message = WorkspaceUi.copy("", 12, Theme.MUTED);
/**
 * The current UiText values are kept so the suppliers bound below can render them again when the
 * language changes, not just the text set last.
 */
private UiText stateText = ui("preparingReceipt"), messageText = UiText.literal(""), paperText = UiText.literal("");
private final JLabel state = Theme.label("", 13, Theme.INK, true);
private final JTextArea paper = WorkspaceUi.copy("", 12, Theme.MUTED);
private final JButton back, refresh, print, check, resolve;
private OrderPrintSource.Snapshot snapshot;
/**
 * Projected order JSON for the current preview; it stays null whenever no printable preview
 * exists, and the print button needs it to be non-null.
 */
private ObjectNode payload;
private Locale documentLocale;
/**
 * busy blocks overlapping actions, closed silences callbacks after close, and adjusting stops the
 * combo listeners from reacting to changes the code makes itself.
 */
private boolean busy, closed, adjusting;
/**
 * Raised by every started reload and by close, so a background result whose ticket no longer
 * matches is dropped.
 */
private int generation;
/**
 * Destination to restore or save; reload uses its output id only when it belongs to the selected
 * station.
 */
private PrintDestination preferred;

RemoteReceiptPrintScreen(RemotePrintStations remote, String storeId, OrderPrintSource source, OrderRecord order,
    Runnable returned, Function<Exception, Boolean> expired) { this(remote, storeId, source, order, returned, expired, null); }
RemoteReceiptPrintScreen(RemotePrintStations remote, String storeId, OrderPrintSource source, OrderRecord order,
        Runnable returned, Function<Exception, Boolean> expired, WorkstationPrinters defaults) {
    super(new BorderLayout(0, 12));
    this.remote = remote; this.storeId = storeId; this.source = source; initial = order; this.expired = expired;
    setName("remoteReceiptScreen");
    setOpaque(false);
    setBorder(Theme.pad(12, 20));
    JPanel header = Theme.panel(new BorderLayout(12, 0));
    // Return is ignored while a task runs, so the screen cannot be left mid-request; the Escape
    // shortcut below uses the same guard.
    back = LocalizedText.action(ui("orderDetails"), "remoteReceiptBack", false, () -> { if (!busy) returned.run(); });
    header.add(back, BorderLayout.WEST);
    JPanel title = Theme.column();
    Theme.add(title, LocalizedText.text(Theme.label("", 20, Theme.INK, true), ui("printReceiptRemotely")));
    Theme.add(title, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
            ui("oneCopy", Map.of("value1", order.reference()))));
    header.add(title);
    add(header, BorderLayout.NORTH);

    JPanel fields = Theme.column();
    stations.setName("remoteReceiptStation"); printers.setName("remoteReceiptPrinter");
    // A null item, for example after selecting index -1, shows a prompt instead of a station name.
    Theme.labels(stations, value -> value instanceof RemotePrintStations.Destination d ? d.stationName()
        : ui("selectAStation").render());
    Theme.labels(printers, value -> value instanceof RemotePrintStations.ReceiptOutput p
        ? p.name() + (p.available() ? "" : ui("unavailable").render()) : ui("selectAReceiptPrinter").render());
    LocalizedText.bind(stations, "items", stations::repaint); LocalizedText.bind(printers, "items", printers::repaint);
    RecordUi.field(fields, ui("printStation"), stations); RecordUi.field(fields, ui("receiptPrinter"), printers);
    Theme.add(fields, paper); Theme.gap(fields, 12);
    LocalizedText.text(state, () -> stateText.render());
    LocalizedText.text(message, () -> messageText.render());
    LocalizedText.text(paper, () -> paperText.render());
    JPanel feedback = Theme.column(); Theme.add(feedback, state); Theme.add(feedback, LoadingIndicator.beside(message));
    Theme.add(fields, feedback); Theme.gap(fields, 12);
    refresh = LocalizedText.action(ui("refreshPrinters"), "remoteReceiptRefresh", false, this::reload);
    JPanel settings = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
    settings.setLayout(new BorderLayout()); settings.setBorder(Theme.pad(14, 14));
    JPanel fieldHolder = new WorkspaceUi.WidthPanel(); fieldHolder.add(fields, BorderLayout.NORTH);
    settings.add(Theme.scroll(fieldHolder)); settings.setPreferredSize(new Dimension(320, 100));
    JPanel pageHolder = new WorkspaceUi.WidthPanel(); pageHolder.add(pages, BorderLayout.NORTH);
    JScrollPane preview = Theme.scroll(pageHolder); preview.setName("remoteReceiptPreview");
    JPanel body = Theme.panel(new BorderLayout(12, 0)); JTabbedPane tabs = new JTabbedPane(); tabs.setName("remoteReceiptTabs");
    // Side by side when wide enough, otherwise as tabs.
    boolean[] wide = new boolean[1]; Runnable layout = () -> {
        // Rebuilds only on the first run, when body is empty, or when the width crosses 900 px.
        // For example, resizing from 1000 to 950 keeps the side-by-side layout untouched.
        boolean next = getWidth() >= 900; if (body.getComponentCount() > 0 && next == wide[0]) return;
        wide[0] = next; tabs.removeAll(); body.removeAll();
        if (next) { body.add(settings, BorderLayout.WEST); body.add(preview); }
        else { tabs.addTab(ui("printer").render(), settings); tabs.addTab(ui("receiptPreview").render(), preview); body.add(tabs); }
        body.revalidate(); body.repaint(); };
    // Tab titles are rebuilt on a language change only while the narrow tabbed layout is in use.
    LocalizedText.bind(tabs, "titles", () -> { if (tabs.getTabCount() > 1) { tabs.setTitleAt(0, ui("printer").render());
        tabs.setTitleAt(1, ui("receiptPreview").render()); } }); add(body);
    addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e) { layout.run(); } });
    layout.run();
    JPanel footer = Theme.panel(new BorderLayout(12, 6));
    print = LocalizedText.action(ui("printReceipt"), "remoteReceiptPrint", true, () -> submit(false));
    print.setIcon(new Theme.Glyph("printer", 16, ColorToken.ACTION_ON_PRIMARY));
    check = LocalizedText.action(ui("checkPrintStatus"), "remoteReceiptCheck", false, () -> submit(true));
    resolve = LocalizedText.action(ui("resolvePendingJob"), "remoteReceiptResolve", false, this::resolve);
    JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.add(refresh); actions.add(resolve); actions.add(check); actions.add(print);
    footer.add(actions, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH);
    // Stations are added before the listeners below are attached, so filling the list and
    // preselecting do not start extra reloads.
    for (RemotePrintStations.Destination station : remote.list(storeId)) stations.addItem(station);
    if (defaults != null) try {
        // Only a saved receipt destination of the remote kind is used. If its station is no longer
        // listed, the selection stays cleared and reload asks for a station. A failure reading the
        // defaults also clears the selection.
        preferred = defaults.selected(PrinterPurpose.RECEIPTS).filter(p -> p.kind() == PrintDestination.Kind.REMOTE).orElse(null);
        if (preferred != null) { stations.setSelectedIndex(-1);
            for (int i = 0; i < stations.getItemCount(); i++) if (stations.getItemAt(i).stationId().equals(preferred.stationId())) stations.setSelectedIndex(i); }
    } catch (IOException failure) { stations.setSelectedIndex(-1); }
    // A station picked by the user discards the saved printer choice, because that output id
    // belongs to the old station.
    stations.addActionListener(e -> { if (!adjusting) { preferred = null; reload(); } });
    printers.addActionListener(e -> { if (!adjusting) { rememberSelection(); render(); } });
    WorkspaceUi.shortcut(this, "ESCAPE", "remoteReceiptReturn", () -> { if (!busy) returned.run(); });
    reload();
}
public JPanel component() { return this; } public boolean busy() { return busy; } public void close() { closed = true; generation++; }
/**
 * While a pending receipt exists, the station and printer lists are locked and Print is hidden.
 * Check and Resolve appear only if the pending job is a receipt. Print also needs a payload and a
 * selected printer that reports itself available.
 */
private void controls() {
    boolean pending = remote.pendingReceipt(storeId) != null;
    back.setEnabled(!busy); refresh.setEnabled(!busy && stations.getItemCount() > 0); stations.setEnabled(!busy && !pending);
    printers.setEnabled(!busy && !pending && printers.getItemCount() > 0); print.setVisible(!pending);
    print.setEnabled(!busy && !pending && payload != null && printers.getSelectedItem() instanceof RemotePrintStations.ReceiptOutput p && p.available());
    boolean accessible = pendingAccessible(remote.pendingReceipt(storeId)); check.setVisible(pending && accessible); resolve.setVisible(pending && accessible);
    check.setEnabled(!busy); resolve.setEnabled(!busy); }
public void reload() {
    // Clears the old preview first so nothing stale can be printed while loading; adjusting stops
    // removeAllItems from triggering the printer listener and render.
    if (busy || closed) return; payload = null; pages.removeAll(); pages.revalidate(); pages.repaint(); paper(UiText.literal("")); adjusting = true;
    printers.removeAllItems(); adjusting = false;
    if (!(stations.getSelectedItem() instanceof RemotePrintStations.Destination station)) { state(ui("chooseAPrintStation"));
        message(ui("yourSavedStationIsUnavailableOrNoStationIsSelected")); controls(); return; }
    // Takes the remembered output id only if it came from this station, so an id is never matched
    // against another station's printers.
    String wanted = preferred != null && preferred.stationId().equals(station.stationId()) ? preferred.outputId() : null;
    busy = true; controls(); state(ui("preparingReceipt")); message(ui("loadingTheSavedReceiptAndTheStationSPrintSettings"));
    // Results of a superseded load are ignored.
    int ticket = ++generation;
    // Loads the receipt snapshot and the station's receipt outputs together off the UI thread;
    // both must succeed before anything is shown.
    WorkspaceUi.background(message, () -> new Prepared(source.loadReceipt(initial), remote.receiptOutputs(storeId, station.stationId())), result -> {
        if (closed || ticket != generation) return; snapshot = result.snapshot(); adjusting = true; result.outputs().forEach(printers::addItem);
        // Clears the selection before matching, so if the remembered id is gone no printer is
        // selected and render says the earlier printer is unavailable.
        if (wanted != null) { printers.setSelectedIndex(-1); for (int i = 0; i < printers.getItemCount(); i++)
            if (printers.getItemAt(i).id().equals(wanted)) printers.setSelectedIndex(i); }
        // busy is cleared before render, because render returns at once while busy is set.
        adjusting = false; rememberSelection(); busy = false; render(); }, error -> {
        if (closed || ticket != generation) return; busy = false; state(ui("receiptUnavailable"));
        // An error message with this prefix gets a hint naming the station; any other error shows
        // its own text.
        message(error.getMessage() != null && error.getMessage().startsWith("Update AlnoMex Workstation")
            ? ui("updateAndRestartAlnomexWorkstationOnReopenPrintStationThere",
                Map.of("value1", station.stationName())) : problem(error)); controls(); expired.apply(error);
    }); }
private record Prepared(OrderPrintSource.Snapshot snapshot, List<RemotePrintStations.ReceiptOutput> outputs) {}
/**
 * Saves the current station and printer as a remote receipt destination; it does nothing unless
 * both are selected.
 */
private void rememberSelection() { if (stations.getSelectedItem() instanceof RemotePrintStations.Destination station
    && printers.getSelectedItem() instanceof RemotePrintStations.ReceiptOutput output) preferred = new PrintDestination(
        PrinterPurpose.RECEIPTS, PrintDestination.Kind.REMOTE, station.stationId(), output.id(), station.stationName(),
        output.name()); }
private void render() {
    if (busy || closed) return; payload = null; documentLocale = null; pages.removeAll();
    // Without a snapshot or a selected printer, no payload is built, so Print stays disabled.
    if (snapshot != null && printers.getSelectedItem() instanceof RemotePrintStations.ReceiptOutput output) try {
        payload = RemoteReceiptDocument.project(snapshot.order());
        var document = SaleReceipt.render(RemoteReceiptDocument.validate(payload), RemoteReceiptBranding.restore(output.context().path("branding")),
            output.context().path("config"), output.paper(), 20, 8_000_000L); documentLocale = document.locale();
        // Each page is scaled to at most 340 px wide, keeping its aspect ratio. For example, a
        // 576x1200 image becomes 340 by round(1200*340/576) = 708 px.
        for (BufferedImage image : document.pages()) { int width = Math.min(340, image.getWidth());
            JLabel page = new JLabel(new ImageIcon(image.getScaledInstance(width, (int) Math.round((double) image.getHeight()
                * width / image.getWidth()), Image.SCALE_SMOOTH))); page.setAlignmentX(CENTER_ALIGNMENT); pages.add(page); Theme.gap(pages, 10); }
        paper(ui("mmRollDpiUsesTheStationSReceiptStyleAnd",
            Map.of("value1", output.paper().widthMm(), "value2", output.paper().dpi())));
        state(ui(output.available() ? "readyToPrint" : "printerUnavailable")); message(ui(output.available() ? "reviewTheReceiptThenSendOneCopy" : "checkThePrinterAtTheStationThenRefresh"));
    } catch (Exception error) { payload = null; state(ui("checkReceiptDetails")); message(problem(error)); }
    else { state(ui(printers.getItemCount() == 0 ? "noReceiptPrintersShared" : "chooseAReceiptPrinter"));
        message(ui(printers.getItemCount() == 0 ? "approveAReceiptPrinterForThisWorkstationAtThePrint" : "thePreviouslySelectedPrinterIsNotAvailableSelectAPrinter")); }
    // A pending job overrides the state and message set above, so the user is told to check it
    // first.
    ObjectNode pending = remote.pendingReceipt(storeId);
    if (pending != null) { state(ui("aReceiptNeedsAStatusCheck")); message(ui("checkThisJobBeforePrintingAnotherReceipt", Map.of("value1", pendingDescription(pending)))); }
    pages.revalidate(); pages.repaint(); controls(); }
private void submit(boolean recovery) {
    // A normal print goes ahead only while the Print button is enabled, which implies payload and
    // therefore snapshot are non-null. A recovery check skips this test.
    if (busy || closed || !recovery && !print.isEnabled()) return;
    RemotePrintStations.ReceiptOutput output = (RemotePrintStations.ReceiptOutput) printers.getSelectedItem();
    // The values are captured on the UI thread before the task starts, since a later render
    // replaces payload.
    ObjectNode order = payload == null ? null : payload.deepCopy(); OrderRecord original = snapshot == null ? null : snapshot.order();
    busy = true; controls(); state(ui(recovery ? "checkingPrintStatus" : "sendingReceipt"));
    message(ui("waitingForThePrintStation"));
    WorkspaceUi.background(message, () -> {
        if (recovery) { ObjectNode pending = remote.pendingReceipt(storeId);
            if (pending == null) throw new java.io.IOException(ui("thereIsNoReceiptAwaitingAStatusCheck").render());
            if (!pendingAccessible(pending)) throw new java.io.IOException(pendingDescription(pending).render());
            // Recovery reloads the pending job's own order, which may differ from the one on
            // screen, and discards the result before asking for the job status.
            source.currentReceipt(pending.path("document").path("order").path("id").asText()); return remote.checkReceipt(storeId); }
        // Refuses to print if the stored order data no longer matches the snapshot the preview was
        // built from.
        if (!source.currentReceipt(original.id()).data.equals(original.data)) throw new java.io.IOException(ui("thisOrderChangedReturnToItsDetailsAndReopenThe").render());
        return remote.printReceipt(storeId, output, order, "RECEIPT", "", 1, documentLocale); }, result -> {
        // render runs first so the refreshed controls and pending notice are in place, then the
        // outcome text replaces its state.
        busy = false; render(); state(result.state().equals("SENT_TO_PRINTER") ? ui("sentToThePrinter") : ui("printStatus", Map.of("value1", stateText(result.state()))));
        ObjectNode pending = remote.pendingReceipt(storeId); message(pending == null ? result.messageText()
            : ui("pendingResult", Map.of("value1", pendingDescription(pending), "value2", result.messageText())));
    }, error -> { busy = false; render(); state(ui(remote.pendingReceipt(storeId) == null ? "receiptWasNotSent" : "printResultNotConfirmed"));
        message(problem(error)); expired.apply(error); }); }
private void resolve() {
    // Does nothing unless a pending receipt exists and the user confirms in the dialog; the job is
    // cleared by its jobId.
    if (busy) return; ObjectNode pending = remote.pendingReceipt(storeId); if (pending == null || !pendingAccessible(pending)) return;
    if (!RemotePrintConfirmation.acknowledge(this, ui("resolvePendingReceipt"),
            ui("checkThisJobAtThePrintStationBeforeContinuingClearing",
                    Map.of("value1", pendingDescription(pending))))) return;
    busy = true; controls();
    WorkspaceUi.background(() -> { remote.resolveReceipt(storeId, pending.path("document").path("jobId").asText()); return true; }, ignored -> {
        busy = false; render(); state(ui("pendingStatusCleared"));
        message(ui("anyReceiptAlreadyQueuedIsUnchangedCheckTheStationBefore")); }, error -> { busy = false; render(); message(problem(error)); }); }
private UiText pendingDescription(ObjectNode pending) {
    // A pending job for another document kind is described only generically.
    if (!pendingAccessible(pending)) return ui("anotherDocumentOrSignInHasAPendingPrintJob");
    UiText station = pending.path("stationName").asText().isBlank() ? ui("previousStation") : UiText.literal(pending.path("stationName").asText());
    UiText printer = pending.path("outputName").asText().isBlank() ? ui("previousPrinter") : UiText.literal(pending.path("outputName").asText());
    String reference = pending.path("document").path("order").path("reference").asText();
    // value3 adds a note only when the pending receipt's reference differs from the order shown
    // here.
    return ui("pendingReceipt", Map.of("value1", reference,
            "value2", ui("stationAndPrinter", Map.of("value1", station, "value2", printer)),
            "value3", reference.equals(initial.reference()) ? UiText.literal("") : ui("differentFromTheReceiptShown")));
}
private static boolean pendingAccessible(ObjectNode pending) {
    // No pending job counts as accessible, and a job with no documentKind is treated as a receipt.
    return pending == null || pending.path("document").path("documentKind").asText("RECEIPT").equals("RECEIPT");
}
private void state(UiText text) { stateText = text; state.setText(text.render()); }
private void message(UiText text) { messageText = text; message.setText(text.render()); }
private void paper(UiText text) { paperText = text; paper.setText(text.render()); }
/**
 * Uses the localized text when the error provides one; otherwise uses its message, or an empty
 * literal when the message is null.
 */
private static UiText problem(Throwable error) { return error instanceof LocalizedProblem localized ? localized.uiText() : UiText.literal(Objects.requireNonNullElse(error.getMessage(), "")); }
private static UiText stateText(String state) { return switch (state) { case "QUEUED" -> ui("queued"); case "SUBMITTING" -> ui("submitting");
  case "NEEDS_REVIEW" -> ui("needsReview"); case "FAILED" -> ui("failed"); case "EXPIRED" -> ui("expired"); case "CANCELLED" -> ui("cancelled");
  // Unknown states are shown readably; for example, ON_HOLD becomes "on hold".
  default -> UiText.literal(state.toLowerCase(Locale.ROOT).replace('_', ' ')); }; }
/**
 * Every key is scoped under PREFIX, so callers pass only the suffix.
 */
private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
}
