/*
 * Lets a user send one product's barcode labels to a remote print station and track the outcome.
 * The constructor picks a station, and refresh loads that station's label outputs off the UI
 * thread. render then builds a preview at the station's paper size, and controls enables buttons
 * from the busy flag and from any pending job that RemotePrintStations has saved for the store.
 * submit prints one job, runs a batch with pause support for more than 100 copies, or checks and
 * resumes a saved job, while resolve discards one. The pending job is read again on each call
 * rather than cached, and while it exists new printing stays blocked.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;

final class RemoteLabelPrintScreen extends JPanel {
    private final RemotePrintStations remote; private final StoreProfile store; private final String title; private final LabelItem item;
    private final LabelRenderer.Options options; private final Consumer<Boolean> navigation; private final JComboBox<RemotePrintStations.Destination> stations = Theme.comboBox();
    private final JComboBox<RemotePrintStations.LabelOutput> outputs = Theme.comboBox(); private final JSpinner quantity; private final JButton back; private final JButton refresh;
    /**
     * pauseRequested is an AtomicBoolean because the background batch call polls it through
     * pauseRequested::get while the UI thread sets it.
     */
    private final JButton print; private final JButton check; private final JButton resolve; private final JButton pause; private final AtomicBoolean pauseRequested = new AtomicBoolean(); private boolean batching;
    /**
     * callerQuantity keeps the spinner value that showSavedBatch overwrote with the saved batch
     * total, so render can put it back once no pending job remains.
     */
    private Integer callerQuantity; private UiText paperText = ui("chooseAPrinterToSeeItsLabelSize"); private UiText messageText = UiText.literal(""); private UiText statusText = UiText.literal(""); private UiText checkText = ui("checkPrintStatus"); private UiText resolveText = ui("resolvePendingJob"); private final JLabel paper = Theme.label("", 12, Theme.MUTED, false);
    private final JTextArea message = WorkspaceUi.copy("", 12, Theme.MUTED); private final Preview preview = new Preview(); private final JLabel description = Theme.label("", 12, Theme.MUTED, false);
    /**
     * adjusting silences the combo and spinner listeners during programmatic changes. generation
     * is a ticket number: when it is bumped, or closed is set, callbacks from earlier background
     * calls are dropped.
     */
    private final JLabel status = Theme.label("", 12, Theme.MUTED, true); private boolean busy; private boolean adjusting; private boolean closed; private int generation; private PrintDestination preferred;

    /**
     * Passes null workstation defaults, so no preferred remote printer is preselected.
     */
    RemoteLabelPrintScreen(RemotePrintStations remote, StoreProfile store, String title, LabelItem item,
            LabelRenderer.Options options, int count, Runnable returned, Consumer<Boolean> navigation) { this(remote, store, title, item, options, count, returned, navigation, null); }

    RemoteLabelPrintScreen(RemotePrintStations remote, StoreProfile store, String title, LabelItem item,
                           LabelRenderer.Options options, int count, Runnable returned, Consumer<Boolean> navigation, WorkstationPrinters defaults) {
        super(new BorderLayout(0, 12)); setOpaque(false); setName("remoteLabelScreen"); setBorder(Theme.pad(12, 20)); this.remote = remote; this.store = store; this.title = title;
        this.item = item; this.options = options; this.navigation = navigation;
        // The model allows 1 to 9999 in steps of 1, and SpinnerNumberModel throws
        // IllegalArgumentException if count lies outside that range.
        quantity = new JSpinner(new SpinnerNumberModel(count, 1, 9999, 1)); quantity.setName("remoteLabelQuantity"); quantity.setEditor(new JSpinner.NumberEditor(quantity, "0"));
        // Committing on each valid keystroke updates the value while typing, which fires the
        // change listener and re-renders the preview.
        DefaultFormatter formatter = (DefaultFormatter) ((JSpinner.DefaultEditor) quantity.getEditor()).getTextField().getFormatter(); formatter.setCommitsOnValidEdit(true);

        // Leaving sets closed and bumps generation so a load still in flight cannot repopulate
        // this screen, and it is ignored while busy.
        JPanel heading = Theme.panel(new BorderLayout(12, 0)); back = LocalizedText.action(ui("labelOptions"), "remoteLabelBack", false, () -> { if (!busy) { closed = true; generation++; returned.run(); } });
        heading.add(back, BorderLayout.WEST); JPanel words = Theme.column(); Theme.add(words, LocalizedText.text(Theme.label("", 20, Theme.INK, true), ui("printAtARemoteStation"))); description.setName("remoteLabelDescription"); description.setText(title + " · " + item.name()); Theme.add(words, description); heading.add(words); add(heading, BorderLayout.NORTH);

        JPanel work = Theme.panel(new BorderLayout(0, 10)); JPanel controls = Theme.column(); JPanel selectors = Theme.panel(new GridLayout(1, 2, 12, 0));
        // Null items render as placeholder prompts, and an unavailable output gets a suffix after
        // its name.
        stations.setName("remoteLabelStation"); outputs.setName("remoteLabelOutput"); Theme.labels(stations, value -> value instanceof RemotePrintStations.Destination d ? d.stationName() : ui("selectAStation").render()); Theme.labels(outputs, value -> value instanceof RemotePrintStations.LabelOutput o ? o.name() + (o.available() ? "" : ui("unavailable").render()) : ui("selectABarcodePrinter").render());
        LocalizedText.bind(stations, "items", stations::repaint); LocalizedText.bind(outputs, "items", outputs::repaint);
        selectors.add(field(ui("printStation"), stations)); selectors.add(field(ui("barcodePrinter"), outputs)); Theme.add(controls, selectors);

        JPanel tools = Theme.panel(new BorderLayout(10, 0)); tools.setBorder(Theme.pad(8, 0));
        JPanel copies = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0)); copies.add(LocalizedText.text(Theme.label("", 12, Theme.INK, true), ui("labels")));
        quantity.setPreferredSize(new Dimension(90, 44)); copies.add(quantity); copies.add(LocalizedText.text(Theme.label("", 11, Theme.MUTED, false), ui("19999Labels")));
        tools.add(copies); refresh = LocalizedText.action(ui("refreshPrinters"), "remoteLabelRefresh", false, this::refresh); tools.add(refresh, BorderLayout.EAST); Theme.add(controls, tools);
        Theme.add(controls, paper); work.add(controls, BorderLayout.NORTH); preview.setName("remoteLabelPreview"); work.add(preview); add(work);

        JPanel footer = Theme.panel(new BorderLayout(10, 8)); LocalizedText.text(paper, () -> paperText.render()); LocalizedText.text(status, () -> statusText.render()); LocalizedText.text(message, () -> messageText.render());
        LocalizedText.bind(preview, "paint", preview::repaint); JPanel feedback = Theme.column(); Theme.add(feedback, status); Theme.add(feedback, message); footer.add(feedback);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0)); check = LocalizedText.action(checkText, "remoteLabelCheck", false, () -> submit(true));
        LocalizedText.text(check, () -> checkText.render()); resolve = LocalizedText.action(resolveText, "remoteLabelResolve", false, this::resolve); LocalizedText.text(resolve, () -> resolveText.render());
        print = LocalizedText.action(ui("printLabels"), "remoteLabelPrint", true, () -> submit(false)); pause = LocalizedText.action(ui("pauseBatch"), "remoteLabelPause", false, this::pauseBatch); print.setIcon(new Theme.Glyph("barcode", 16, ColorToken.ACTION_ON_PRIMARY));
        actions.add(pause); actions.add(resolve); actions.add(check); actions.add(print); footer.add(actions, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH);

        // addItem auto-selects the first station, so each later match first clears the selection
        // with -1, leaving nothing selected when no station id matches.
        for (RemotePrintStations.Destination station : remote.list(store.id())) stations.addItem(station);
        // A remote labels printer saved on this workstation is preferred; a failure reading it
        // leaves no station selected.
        if (defaults != null) try {
            preferred = defaults.selected(PrinterPurpose.LABELS).filter(p -> p.kind() == PrintDestination.Kind.REMOTE).orElse(null);
            if (preferred != null) { stations.setSelectedIndex(-1); for (int i = 0; i < stations.getItemCount(); i++) if (stations.getItemAt(i).stationId().equals(preferred.stationId())) stations.setSelectedIndex(i); }
        } catch (IOException failure) { stations.setSelectedIndex(-1); }
        ObjectNode savedBatch = remote.pendingLabels(store.id());
        // A saved batch's station overrides the workstation default, so resuming talks to the same
        // station.
        if (savedBatch != null && savedBatch.has("batch")) { stations.setSelectedIndex(-1); for (int i = 0; i < stations.getItemCount(); i++) if (stations.getItemAt(i).stationId().equals(savedBatch.path("stationId").asText())) stations.setSelectedIndex(i); }
        // Listeners are attached only after the initial selection, so setup itself triggers no
        // extra refresh. A user-picked station drops preferred, so the old output id is not
        // reapplied to a different station.
        stations.addActionListener(e -> { if (!adjusting) { preferred = null; refresh(); } });
        outputs.addActionListener(e -> { if (!adjusting) { rememberSelection(); render(); } });
        quantity.addChangeListener(e -> { if (!adjusting) render(); });
        WorkspaceUi.shortcut(this, "ESCAPE", "remoteLabelReturn", () -> { if (!busy) back.doClick(); });
        // refresh marks the screen busy and starts loading, while showSavedBatch immediately shows
        // any saved batch's label, total and preview.
        refresh(); showSavedBatch();
    }

    /**
     * Lets the host ask whether a remote call is in progress, for example before leaving the
     * screen.
     */
    boolean busy() { return busy; }
    /**
     * Only raises the flag; the batch stops after its current request, so labels already queued
     * may still print.
     */
    private void pauseBatch() { pauseRequested.set(true); pause.setEnabled(false); message(ui("pausingAfterTheCurrentRequestLabelsAlreadyQueuedMayStill")); }
    /**
     * The maximum height is pinned to the preferred height so the caption-and-control pair does
     * not stretch vertically.
     */
    private static JPanel field(UiText caption, JComponent control) { JPanel result = Theme.panel(new BorderLayout(0, 5)); JLabel label = LocalizedText.text(Theme.label("", 11, Theme.INK, true), caption); label.setLabelFor(control); result.add(label, BorderLayout.NORTH); control.setPreferredSize(new Dimension(100, 44)); result.add(control); result.setMaximumSize(new Dimension(Integer.MAX_VALUE, result.getPreferredSize().height)); return result; }
    private RemotePrintStations.LabelOutput selected() { return (RemotePrintStations.LabelOutput) outputs.getSelectedItem(); }
    /**
     * The host's navigation callback receives the same flag, so it can lock its own navigation
     * while a call runs.
     */
    private void busy(boolean value) { busy = value; navigation.accept(value); controls(); }
    /**
     * With a pending job, Print is hidden and Check and Resolve appear; a saved batch relabels
     * them as resume and stop. Print also needs an available output, a valid preview and at most
     * 9999 copies.
     */
    private void controls() {
        // Both reads fetch the pending record again, so state changed by the background calls is
        // seen here.
        boolean pending = remote.pendingLabels(store.id()) != null;
        ObjectNode saved = remote.pendingLabels(store.id());
        boolean batch = saved != null && saved.has("batch");
        checkText = ui(batch ? "checkAndResume" : "checkPrintStatus");
        check.setText(checkText.render());
        resolveText = ui(batch ? "stopBatch" : "resolvePendingJob");
        resolve.setText(resolveText.render());
        pause.setVisible(busy && batching);
        pause.setEnabled(busy && batching && !pauseRequested.get());
        back.setEnabled(!busy); refresh.setEnabled(!busy && stations.getItemCount() > 0);
        stations.setEnabled(!busy && !pending); outputs.setEnabled(!busy && !pending && outputs.getItemCount() > 0); quantity.setEnabled(!busy && !pending);
        check.setVisible(pending); check.setEnabled(!busy); resolve.setVisible(pending); resolve.setEnabled(!busy); print.setVisible(!pending);
        print.setEnabled(!busy && !pending && selected() != null && selected().available() && preview.result != null && preview.result.valid() && (Integer) quantity.getValue() <= 9999);
    }

    /**
     * Clears the outputs and preview, then loads the selected station's outputs in the background.
     * The output chosen afterwards is the saved batch's outputId, or else the preferred output
     * when it belongs to this station.
     */
    private void refresh() {
        if (busy || closed) return; RemotePrintStations.Destination station = (RemotePrintStations.Destination) stations.getSelectedItem(); adjusting = true;
        // Removing items would fire the outputs listener, so adjusting is held true around it.
        outputs.removeAllItems(); adjusting = false; preview.result = null; preview.repaint();
        if (station == null) { status(ui("chooseAPrintStation")); message(ui("yourSavedStationIsUnavailableOrNoStationIsSelected")); controls(); return; }
        ObjectNode pending = remote.pendingLabels(store.id()); String desired = pending != null && pending.has("batch") ? pending.path("outputId").asText() : preferred != null && preferred.stationId().equals(station.stationId()) ? preferred.outputId() : null;
        // Results of a superseded refresh or of a closed screen are ignored.
        int ticket = ++generation; busy(true); status(ui("checking", java.util.Map.of("value1", station.stationName()))); message(UiText.literal("")); WorkspaceUi.background(() -> remote.labelOutputs(store.id(), station.stationId()),
                values -> { if (closed || generation != ticket) return; adjusting = true; values.forEach(outputs::addItem); if (desired != null) { outputs.setSelectedIndex(-1); for (int i = 0; i < outputs.getItemCount(); i++) if (outputs.getItemAt(i).id().equals(desired)) outputs.setSelectedIndex(i); } adjusting = false; rememberSelection(); busy(false); render(); if (values.isEmpty()) { status(ui("noBarcodePrintersShared")); message(ui("askThePrintStationOperatorToApproveABarcodePrinter")); } },
                error -> { if (!closed && generation == ticket) { busy(false); showSavedBatch(); status(ui("stationUnavailable")); message(problem(error)); controls(); } });
    }

    /**
     * Records the current station and output as the preferred labels destination, so a later
     * refresh on the same station reselects it.
     */
    private void rememberSelection() { if (stations.getSelectedItem() instanceof RemotePrintStations.Destination station && selected() != null) preferred = new PrintDestination(PrinterPurpose.LABELS, PrintDestination.Kind.REMOTE, station.stationId(), selected().id(), station.stationName(), selected().name()); }
    /**
     * Builds the preview and status text from the selected output. A pending job then overrides
     * both texts, and a saved batch swaps in its own preview.
     */
    private void render() {
        if (busy) return;
        // The caller's quantity comes back only after the saved batch is gone, so the batch total
        // is not mistaken for a fresh count.
        if (remote.pendingLabels(store.id()) == null && callerQuantity != null) { adjusting = true; quantity.setValue(callerQuantity); adjusting = false; callerQuantity = null; }
        description.setText(title + " · " + item.name()); RemotePrintStations.LabelOutput output = selected(); preview.result = null;
        if (output != null) {
            // Paper width, height and dpi come from the station's settings, not from the options
            // passed to this screen.
            PrinterSettings settings = output.paper(); paper(ui("mmDpiPaperAndAlignmentSetAtTheStation", Map.of("value1", settings.widthMm(), "value2", settings.heightMm(), "value3", settings.dpi())));
            try {
                // Called only to validate the price, which throws IllegalArgumentException for a
                // price that cannot be confirmed; the document itself is discarded.
                labelDocument(item, title, options, store.currency());
                // Stores and stations are compared by Money.code, and a mismatch is reported as a
                // label detail problem instead of printing a wrong price.
                if (!Money.code(store.currency()).equals(Money.code(output.currency()))) throw new IllegalArgumentException(ui("theStationCurrencyDiffersFromThisStoreCheckTheStation").render());
                preview.result = LabelRenderer.render(title, output.storeName(), item, new LabelRenderer.Options(settings.widthMm(), settings.heightMm(), options.name(), options.price(), options.sku(), options.numbers(), options.store()), settings.dpi());
                status(ui(!output.available() ? "printerUnavailable" : !preview.result.valid() ? "checkLabelDetails" : "readyToPrint"));
                // Above 100 copies the message notes the job can be paused, matching the point
                // where submit switches to batch printing.
                message(!preview.result.valid() ? UiText.literal(preview.result.error()) : (Integer) quantity.getValue() > 100 ? ui("barcodeLabelsYouCanPauseAndResumeThisBatch", Map.of("value1", item.barcode(), "value2", quantity.getValue())) : ui("barcodeLabelS", Map.of("value1", item.barcode(), "value2", quantity.getValue())));
            } catch (IllegalArgumentException ex) { status(ui("checkLabelDetails")); message(problem(ex)); }
        } else { status(ui(outputs.getItemCount() == 0 ? "noBarcodePrintersShared" : "chooseABarcodePrinter")); message(ui("selectASharedBarcodePrinterToContinue")); paper(ui("chooseAPrinterToSeeItsLabelSize")); }
        // A pending single job shows its title and quantity; a saved batch shows completed and
        // total counts instead.
        ObjectNode pending = remote.pendingLabels(store.id()); if (pending != null) { status(ui("aLabelJobNeedsAStatusCheck")); message(ui("labelSCheckThisJobBeforeSendingAnother", Map.of("value1", pending.path("document").path("label").path("title").asText(), "value2", pending.path("document").path("quantity").asInt()))); if (pending.has("batch")) { showSavedBatch(); status(ui("savedLabelBatch")); message(ui("checkAndResumeOrStopTheRemainingBatch", Map.of("value1", batchProgress(pending)))); } }
        preview.repaint(); controls();
    }

    /**
     * Rebuilds a preview from the saved JSON alone, with no station call: the saved label is
     * copied and given _profile paper data and _store name and currency for
     * SharedPrintDocument.label.
     */
    private void showSavedBatch() {
        ObjectNode pending = remote.pendingLabels(store.id());
        if (pending == null || !pending.has("batch")) return;
        JsonNode batch = pending.path("batch"); JsonNode savedLabel = pending.path("document").path("label"); JsonNode savedPaper = batch.path("paper");
        description.setText(savedLabel.path("title").asText() + " · " + savedLabel.path("variant").asText() + " · " + savedLabel.path("barcode").asText());
        // Stashed only once, so repeated calls do not overwrite the caller's count with the batch
        // total.
        if (callerQuantity == null) callerQuantity = (Integer) quantity.getValue();
        adjusting = true; quantity.setValue(batch.path("total").asInt()); adjusting = false;
        UiText printer = batch.path("printerName").asText().isBlank() ? ui("savedBarcodePrinter") : UiText.literal(batch.path("printerName").asText());
        paper(ui("mmSavedBatchPreview", Map.of("value1", printer, "value2", savedPaper.path("widthMm").asInt(), "value3", savedPaper.path("heightMm").asInt())));
        preview.result = null;
        // A saved width or height that is missing or zero leaves the preview empty instead of
        // rendering a zero-sized label.
        if (savedPaper.path("widthMm").asInt() > 0 && savedPaper.path("heightMm").asInt() > 0) {
            ObjectNode job = Json.MAPPER.createObjectNode();
            job.set("label", savedLabel.deepCopy());
            job.putObject("_profile").put("width", savedPaper.path("widthMm").asInt()).put("height", savedPaper.path("heightMm").asInt()).put("dpi", savedPaper.path("dpi").asInt());
            job.putObject("_store").put("name", batch.path("storeName").asText()).put("currency_code", batch.path("currency").asText());
            preview.result = SharedPrintDocument.label(job);
        }
        preview.repaint();
    }
    /**
     * After the user confirms, tells RemotePrintStations to clear the pending job, or for a batch
     * its remaining labels. Labels already at the station are not recalled.
     */
    private void resolve() {
        if (busy) return; ObjectNode pending = remote.pendingLabels(store.id()); if (pending == null) return;
        // The job id is read before the dialog opens, so the id that is cleared is the one the
        // dialog describes.
        String job = pending.path("document").path("jobId").asText();
        UiText detail = pending.has("batch") ? ui("theRemainingBatchWillBeDiscarded", Map.of("value1", batchProgress(pending))) : ui("labelS", Map.of("value1", pending.path("document").path("label").path("title").asText(), "value2", pending.path("document").path("quantity").asInt()));
        boolean answer = RemotePrintConfirmation.acknowledge(this, ui(pending.has("batch") ? "stopSavedLabelBatch" : "resolvePendingLabelJob"), ui("checkThisJobAtThePrintStationBeforeContinuingClearing.cd359f36", Map.of("value1", detail)));
        if (!answer) return; busy(true); WorkspaceUi.background(() -> { remote.resolveLabels(store.id(), job); return true; },
                ignored -> { busy(false); render(); status(ui("pendingStatusCleared")); message(ui("anyLabelsAlreadyQueuedAreUnchangedCheckTheStationBefore")); },
                error -> { busy(false); render(); message(problem(error)); });
    }
    /**
     * Recovery checks or resumes a saved job and sends no new document. Otherwise it prints,
     * refused unless Print is enabled. One of four remote calls runs in the background.
     */
    private void submit(boolean recovery) {
        if (busy || closed || (!recovery && !print.isEnabled())) return; ObjectNode document;
        // Building the document can fail on an unconfirmed price, and then nothing is sent.
        try { document = recovery ? null : labelDocument(item, title, options, store.currency()); } catch (IllegalArgumentException ex) { message(problem(ex)); return; }
        RemotePrintStations.LabelOutput output = selected(); int copies = (Integer) quantity.getValue(); ObjectNode saved = remote.pendingLabels(store.id());
        // A new print batches above 100 copies: 150 goes to printLabelBatch, 100 to printLabels.
        // Recovery batches only when the saved job has a batch. The pause flag is reset for each
        // run.
        batching = recovery ? saved != null && saved.has("batch") : copies > 100; pauseRequested.set(false); busy(true); status(ui(recovery ? "checkingPrintStatus" : "sendingLabels")); message(ui("waitingForThePrintStation"));
        // Progress arrives on the worker thread and is handed to the UI thread, where it is
        // dropped once the screen is closed or idle.
        Consumer<String> progress = value -> SwingUtilities.invokeLater(() -> { if (!closed && busy) status(progressText(value)); });
        WorkspaceUi.background(() -> batching ? recovery ? remote.resumeLabelBatch(store.id(), pauseRequested::get, progress) : remote.printLabelBatch(store.id(), output, document, copies, pauseRequested::get, progress) : recovery ? remote.checkLabels(store.id()) : remote.printLabels(store.id(), output, document, copies),
                result -> { batching = false; busy(false); render(); status(result.state().equals("SENT_TO_PRINTER") ? ui("sentToThePrinter") : ui("printStatus", java.util.Map.of("value1", stateText(result.state())))); message(result.messageText()); },
                error -> { batching = false; busy(false); render(); status(ui(remote.pendingLabels(store.id()) == null ? "labelsWereNotSent" : "printResultNotConfirmed")); message(problem(error)); });
    }

    /**
     * Produces the job JSON with title, variant, barcode, sku, optional numeric price and the
     * display options. A price is included only when shown and non-blank.
     */
    static ObjectNode labelDocument(LabelItem item, String title, LabelRenderer.Options options, String currency) {
        ObjectNode result = Json.MAPPER.createObjectNode().put("title", title).put("variant", item.name()).put("barcode", item.barcode()).put("sku", item.sku()); if (options.price() && !item.price().isBlank()) {
            String prefix = Money.symbol(currency);
            // Strips as many leading characters as the currency symbol is long; Math.min keeps a
            // price shorter than the symbol from overflowing substring.
            String digits = item.price().substring(Math.min(prefix.length(), item.price().length())).strip();
            try {
                BigDecimal amount = new BigDecimal(digits.replace(",", ""));
                // The parse is accepted only when formatting the amount back gives exactly the
                // item's price text and the amount is not negative. If the symbol were "$" and the
                // price "$1,234.50", the digits "1,234.50" parse to 1234.50, which must format
                // back to "$1,234.50".
                if (!Money.format(amount, currency).equals(item.price()) || amount.signum() < 0) throw new NumberFormatException();
                result.put("price", amount.toPlainString());
            } catch (NumberFormatException ex) { throw new IllegalArgumentException(ui("thisLabelSPriceCouldNotBeConfirmedReturnTo").render()); } }
        result.putObject("options").put("name", options.name()).put("price", options.price()).put("sku", options.sku()).put("numbers", options.numbers()).put("store", options.store()); return result;
    }

    /**
     * Paints the label image fitted within 40 pixels of horizontal and 30 of vertical margin, or a
     * placeholder text when there is no valid result.
     */
    private static final class Preview extends JComponent {
        LabelRenderer.Result result; Preview() { setPreferredSize(new Dimension(250, 180)); }
        @Override protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); g.setColor(Theme.color(ColorToken.PRINT_PREVIEW)); g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            // The smaller ratio keeps the aspect: a 250×180 component and a 500×300 image give
            // min(210/500, 150/300) = 0.42, so the image is drawn 210×126 and centered.
            if (result != null && result.valid()) { double scale = Math.min((getWidth() - 40D) / result.image().getWidth(), (getHeight() - 30D) / result.image().getHeight()); int w = (int) (result.image().getWidth() * scale); int h = (int) (result.image().getHeight() * scale); g.drawImage(result.image(), (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null); }
            else { g.setColor(Theme.MUTED); g.setFont(Theme.font(13, false)); String text = ui("labelPreview").render(); g.drawString(text, Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(text)) / 2), getHeight() / 2); } g.dispose(); } }

    /**
     * The UiText is stored as well as shown, so the LocalizedText bindings can re-render it when
     * the language changes.
     */
    private void paper(UiText text) { paperText = text; paper.setText(text.render()); }
    private void message(UiText text) { messageText = text; message.setText(text.render()); }
    private void status(UiText text) { statusText = text; status.setText(text.render()); }
    private static UiText batchProgress(ObjectNode pending) {
        JsonNode batch = pending.path("batch");
        return UiText.key("desktop.remotePrintStations.ofLabelsSentToThePrinter", java.util.Map.of("value1", batch.path("completed").asInt(), "value2", batch.path("total").asInt()));
    }
    /**
     * Turns the English progress line "N of M labels sent to the printer" into the localized key.
     * Any other text is shown as it came.
     */
    private static UiText progressText(String value) {
        Matcher match = Pattern.compile("(\\d+) of (\\d+) labels sent to the printer").matcher(value);
        return match.matches() ? UiText.key("desktop.remotePrintStations.ofLabelsSentToThePrinter", java.util.Map.of("value1", match.group(1), "value2", match.group(2))) : UiText.literal(value);
    }
    /**
     * Localized problems keep their own text; other errors show their message, or an empty line
     * when the message is null.
     */
    private static UiText problem(Throwable error) { return error instanceof LocalizedProblem localized ? localized.uiText() : UiText.literal(Objects.requireNonNullElse(error.getMessage(), "")); }
    /**
     * Unknown states are lower-cased with underscores turned to spaces, so NEW_STATE reads "new
     * state".
     */
    private static UiText stateText(String state) { return switch (state) { case "QUEUED" -> ui("queued"); case "SUBMITTING" -> ui("submitting"); case "NEEDS_REVIEW" -> ui("needsReview"); case "FAILED" -> ui("failed"); case "EXPIRED" -> ui("expired"); case "CANCELLED" -> ui("cancelled"); default -> UiText.literal(state.toLowerCase(Locale.ROOT).replace('_', ' ')); }; }
    private static final String PREFIX = "desktop.remoteLabelPrintScreen.";
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key(PREFIX + suffix, values); }
}
