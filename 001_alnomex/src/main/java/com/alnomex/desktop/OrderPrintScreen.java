/*
 * A Swing panel that prints a saved order document. It loads the order, bank accounts and printer
 * information as background work, turns the chosen paper, due date, delivery address and bank
 * accounts into a rendered preview, and prints that preview to a local device or sends it to a
 * remote print station. The constructor builds the controls and calls reload. Reload fills a
 * Prepared value and then calls render, which builds Options and renders the pages. Print first
 * checks that the options still match the preview. The generation counter and the busy, loading,
 * adjusting and closed flags are shared by all of these steps: they drop stale background results
 * and block overlapping work. controls() recomputes which widgets are enabled or visible after
 * each change.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.ui.ReceiptRecoveryActions;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.ui.DocumentPrintView;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/** Order document options, paper and printer selection, preview, and deliberate print. */
final class OrderPrintScreen extends JPanel implements DocumentPrintView {
    /**
     * Every UiText key used by this screen is built by appending a suffix to this prefix in the ui
     * helpers.
     */
    private static final String PREFIX = "desktop.orderPrintScreen.";
    private final OrderPrintSource service;
    private final String orderId;
    /**
     * True only when the document type is exactly INVOICE or QUOTATION, because matches tests the
     * whole string. When false, the printer chooser is hidden and reload refuses a remote receipt
     * destination.
     */
    private final boolean optionsDocument;
    /**
     * Used by the first reload only, which then sets it to null, so every later reload loads the
     * order by its id.
     */
    private OrderRecord initialSnapshot;
    private final LocalStore local;
    private final LabelPrinting printing;
    private final WorkstationPrinters destinations;
    private final Function<Exception, Boolean> expired;
    private final JComboBox<LabelPrinting.Device> printer = Theme.comboBox();
    /**
     * These item strings act as keys: options() and populatePrinters compare them literally, and
     * paperText maps them to localized labels for display only.
     */
    private final JComboBox<String> paper = Theme.comboBox(
            new String[]{"Saved paper", "58 mm", "80 mm", "A4"});
    private final JCheckBox address = new JCheckBox(), due = new JCheckBox(),
            accounts = new JCheckBox();
    /**
     * Defaults to seven days after construction in ISO yyyy-MM-dd form, which is the form
     * LocalDate.parse in options() accepts.
     */
    private final JTextField dueDate = new JTextField(LocalDate.now().plusDays(7).toString());
    private final DefaultListModel<String> bankModel = new DefaultListModel<>();
    private final JList<String> banks = new JList<>(bankModel);
    /**
     * Copies range from 1 to 20 in steps of 1, so print always reads an Integer in that range.
     */
    private final JSpinner copies = new JSpinner(new SpinnerNumberModel(1, 1, 20, 1));
    /**
     * The UiText is kept rather than the rendered string so the bound message area and the submit
     * button can be re-rendered when the locale changes.
     */
    private UiText messageText = ui("preparingTheSavedDocument");
    private UiText submitText = ui("printDocument");
    private final JTextArea message = RecordUi.copy("", 13, RecordUi.SECONDARY);
    private final JPanel pages = Theme.column();
    private final JPanel dueField = Theme.column();
    private final JScrollPane bankScroll = Theme.scroll(banks);
    private final JButton submit, refresh, setup, back, choose;
    private final JPanel nativePrinter = Theme.column();
    private final JTextArea remotePrinter =
            WorkspaceUi.copy("", 12, Theme.MUTED);
    private final ReceiptRecoveryActions recovery;
    /**
     * The projected payload from the last remote render. It stays null when printing locally and
     * is passed unchanged to the remote print call.
     */
    private ObjectNode remotePayload;
    /**
     * Not null only while the destination picker replaces this panel's content; busy() also asks
     * it whether it can close.
     */
    private PrinterDestinationsScreen picker;
    private Prepared prepared;
    private OrderDocument.Document document;
    /**
     * Records the options behind the current preview. Print compares fresh options against it to
     * catch edits that have not been previewed yet.
     */
    private OrderDocument.Options renderedOptions;
    /**
     * Incremented by reload, render and close. Each background callback compares the value it
     * captured and ignores its result once the value has moved on.
     */
    private int generation;
    /**
     * busy covers printing, exporting and recovery work; loading covers background reload and
     * render; adjusting stops listener-driven renders while lists are refilled; closed is set once
     * by close().
     */
    private boolean busy, loading, adjusting, closed;

    /**
     * Holds everything reload gathers. When remote is not null the receipt destination is a remote
     * station, devices is empty, and paper comes from the station.
     */
    private record Prepared(OrderPrintSource.Snapshot source, List<LabelPrinting.Device> devices,
            List<LocalStore.PrinterOutput> outputs, String preferredPrinter,
            PrintDestination choice, RemotePrintStations.ReceiptOutput remote) {}

    /**
     * payload is null when the document was rendered for local printing.
     */
    private record Rendered(OrderDocument.Document document, ObjectNode payload) {}

    /**
     * Wraps the sales history service as the order source and supplies no workstation
     * destinations, so only local printers are offered.
     */
    OrderPrintScreen(SalesHistoryService service, OrderRecord initialOrder, LocalStore local,
                     LabelPrinting printing, Runnable returnToOrder, Runnable setup,
                     Function<Exception, Boolean> expired) {
        this(new CloudOrderPrintSource(service), initialOrder, local, printing, returnToOrder, setup, expired);
    }

    OrderPrintScreen(OrderPrintSource service, OrderRecord initialOrder, LocalStore local,
                     LabelPrinting printing, Runnable returnToOrder, Runnable setup,
                     Function<Exception, Boolean> expired) {
        this(service, initialOrder, local, printing, returnToOrder, setup, expired, null);
    }

    OrderPrintScreen(OrderPrintSource service, OrderRecord initialOrder, LocalStore local,
                     LabelPrinting printing, Runnable returnToOrder, Runnable setup,
                     Function<Exception, Boolean> expired, WorkstationPrinters destinations) {
        super(new BorderLayout(0, 10));
        this.service = service;
        orderId = initialOrder.id();
        this.local = local;
        // Copies the initial order data; the first reload loads from this copy instead of fetching
        // by id.
        initialSnapshot = new OrderRecord(initialOrder.data);
        this.printing = printing;
        this.expired = expired;
        this.destinations = destinations;
        optionsDocument = initialOrder.documentType().matches("INVOICE|QUOTATION");
        setOpaque(false);
        setName("orderPrintScreen");
        setBorder(Theme.pad(12, 18));
        JPanel heading = Theme.panel(new BorderLayout(20, 0));
        // The back action and the Escape shortcut both return only while nothing is busy, so a
        // running print or export cannot be left half done.
        back = LocalizedText.action(
                ui(initialOrder.documentType().equals("QUOTATION") ? "backToSale" : "orderDetails"),
                "backFromOrderPrint", false, () -> { if (!busy) returnToOrder.run(); });
        heading.add(back, BorderLayout.WEST);
        heading.add(LocalizedText.text(
                Theme.label("", 20, Theme.INK, true),
                ui("print", Map.of("value1", documentName(initialOrder.documentType())))));
        add(heading, BorderLayout.NORTH);
        // For quotations the title row is hidden and the outer padding removed.
        if (initialOrder.documentType().equals("QUOTATION")) { heading.setVisible(false); setBorder(Theme.pad(0, 0)); }
        JPanel controls = Theme.column();
        printer.setName("orderPrintDevice");
        paper.setName("orderPrintPaper");
        copies.setName("orderPrintCopies");
        // The combo shows localized labels, but its items stay the fixed strings, so a change of
        // locale only needs a repaint.
        Theme.labels(paper, value -> paperText(String.valueOf(value)).render());
        LocalizedText.bind(paper, "items", paper::repaint);
        RecordUi.field(nativePrinter, ui("printer"), printer); Theme.add(controls, nativePrinter);
        Theme.add(controls, remotePrinter);
        RecordUi.field(controls, ui("paper"), paper);
        RecordUi.field(controls, ui("copies"), copies);
        for (JCheckBox c : new JCheckBox[]{address, due, accounts}) {
            c.setOpaque(false); c.setFont(Theme.font(13, true));
        }
        LocalizedText.text(address, ui("includeDeliveryAddress"));
        LocalizedText.text(due, ui("addDueDate"));
        LocalizedText.text(accounts, ui("includeBankAccounts"));
        address.setName("orderPrintAddress");
        due.setName("orderPrintDue");
        accounts.setName("orderPrintAccounts");
        dueDate.setName("orderPrintDueDate");
        banks.setName("orderPrintBanks");
        banks.setVisibleRowCount(3);
        Theme.add(controls, address); Theme.gap(controls, 12);
        Theme.add(controls, due); Theme.gap(controls, 7);
        RecordUi.field(dueField, ui("dueDateYyyyMmDd"), dueDate); Theme.add(controls, dueField);
        Theme.add(controls, accounts); Theme.gap(controls, 7);
        bankScroll.setPreferredSize(new Dimension(280, 95));
        bankScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 95));
        Theme.add(controls, bankScroll); Theme.gap(controls, 12);
        submit = WorkspaceUi.action("", "printOrderDocument", true, this::print);
        LocalizedText.text(submit, () -> submitText.render());
        // With local printing and data already loaded, only the preview is rebuilt. With a remote
        // target or no loaded data, everything is reloaded so the destination and station are
        // checked again.
        refresh = LocalizedText.action(ui("updatePreview"), "refreshOrderPreview", false, () -> {
            if (prepared != null && prepared.remote() == null) render(); else reload();
        });
        // this.setup is the button and setup is the Runnable argument; the button does nothing
        // while busy or when no runnable was given.
        this.setup = LocalizedText.action(ui("printerSetup"), "orderPrinterSetup", false,
                () -> { if (!busy && setup != null) setup.run(); });
        this.setup.setVisible(setup != null);
        choose = LocalizedText.action(ui("choosePrinter"), "orderChoosePrinter", false, () -> choosePrinter(setup));
        // The chooser only appears when workstation destinations exist and the document is an
        // invoice or quotation.
        choose.setVisible(destinations != null && optionsDocument);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        if (initialOrder.documentType().equals("QUOTATION")) {
            JButton save = LocalizedText.action(ui("saveImageToShare"), "saveQuoteImage", false, this::exportImages);
            Theme.add(controls, save); Theme.gap(controls, 8);
        }
        // The action row holds either the printer chooser or the local setup button, never both,
        // followed by refresh and submit.
        if (destinations != null && optionsDocument) actions.add(choose);
        else if (setup != null) actions.add(this.setup);
        actions.add(refresh); actions.add(submit);
        JButton web = LocalizedText.action(ui("openInWeb"),
                "orderPrintWeb", false, () -> RecordUi.browse(
                        "https://admin.shopfront.example/order/" + ProductService.q(orderId),
                        this::message));
        // The web link is offered only when the order source reports that a web document exists.
        if (service.webDocumentAvailable()) { Theme.add(controls, web); Theme.gap(controls, 8); }
        // The recovery strip gets only pending-job operations from recoveryDocument. Its busy
        // callback sets the shared busy flag and refreshes controls, so the rest of the screen
        // locks while recovery runs.
        recovery = new ReceiptRecoveryActions(this::recoveryDocument, message,
                value -> { busy = value; controls(); }, this::controls, expired::apply);
        JPanel footer = Theme.panel(new BorderLayout(0, 6));
        JPanel feedback = Theme.column();
        Theme.add(feedback, LoadingIndicator.beside(message));
        Theme.add(feedback, recovery);
        footer.add(feedback);
        footer.add(actions, BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        JPanel controlHolder = new WorkspaceUi.WidthPanel(); controlHolder.add(controls, BorderLayout.NORTH);
        JScrollPane controlScroll = Theme.scroll(controlHolder);
        JPanel settings = RecordUi.card(12);
        settings.setPreferredSize(new Dimension(310, 100));
        settings.add(controlScroll);
        JPanel previewHolder = new WorkspaceUi.WidthPanel(); previewHolder.add(pages, BorderLayout.NORTH);
        JScrollPane preview = Theme.scroll(previewHolder);
        JPanel body = Theme.panel(new BorderLayout(12, 0));
        JTabbedPane compact = new JTabbedPane();
        compact.setName("orderPrintTabs");
        // Single-element arrays let the layout lambda keep mutable state between calls.
        boolean[] isWide = {false};
        int[] selectedTab = {0};
        // Side by side when wide enough, otherwise settings and preview as tabs.
        Runnable layout = () -> {
            // At 820 pixels or more, settings and preview sit side by side; below that they become
            // two tabs.
            boolean wide = getWidth() >= 820;
            // The body is rebuilt only when the mode flips, or on the first call when it is still
            // empty.
            if (wide == isWide[0] && body.getComponentCount() > 0) return;
            // The selected tab is saved before removeAll, so returning to narrow mode reopens the
            // tab the user last had.
            if (compact.getSelectedIndex() >= 0) selectedTab[0] = compact.getSelectedIndex();
            isWide[0] = wide;
            compact.removeAll(); body.removeAll();
            if (wide) {
                body.add(settings, BorderLayout.WEST);
                body.add(preview);
            } else {
                compact.addTab(ui("printSettings").render(), settings);
                compact.addTab(ui("preview").render(), preview);
                compact.setSelectedIndex(selectedTab[0]);
                body.add(compact);
            }
            body.revalidate(); body.repaint();
        };
        LocalizedText.bind(compact, "titles", () -> {
            // Titles are rewritten only when the tabs exist, that is in narrow mode.
            if (compact.getTabCount() > 1) {
                compact.setTitleAt(0, ui("printSettings").render());
                compact.setTitleAt(1, ui("preview").render());
            }
        });
        LocalizedText.text(message, () -> messageText.render());
        add(body);
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { layout.run(); }
        });
        // The first call runs before the panel has a width, so it starts in tab mode until the
        // first resize.
        layout.run();
        // While adjusting is set, these combo events come from reload or populatePrinters and are
        // ignored.
        printer.addActionListener(e -> { if (!adjusting) render(); });
        // A paper change refills the printer list because A4 admits more devices than roll paper.
        paper.addActionListener(e -> { if (!adjusting) { populatePrinters(); render(); } });
        address.addActionListener(e -> render());
        // The date field re-renders on Enter only; typing alone does not update the preview.
        due.addActionListener(e -> { dueDate.setEnabled(due.isSelected()); render(); });
        accounts.addActionListener(e -> { banks.setEnabled(accounts.isSelected()); render(); });
        banks.addListSelectionListener(e -> {
            // Selection events during a drag, or while the list is being refilled, do not trigger
            // a render.
            if (!e.getValueIsAdjusting() && !adjusting) render();
        });
        dueDate.addActionListener(e -> render());
        WorkspaceUi.shortcut(this, "ESCAPE", "backToOrder",
                () -> { if (!busy) returnToOrder.run(); });
        reload();
    }

    @Override public boolean busy() { return busy || picker != null && !picker.canClose(); }
    @Override public JPanel component() { return this; }

    @Override public void reload() {
        // Ignored once closed or while busy, so it cannot replace data underneath a print in
        // progress.
        if (closed || busy) return;
        loading = true;
        controls();
        // This request number lets the callbacks below tell whether a newer reload, render or
        // close has happened since.
        int request = ++generation;
        message(ui("preparingYourSavedDocumentAndPrinter"));
        // The supplied snapshot is consumed so it is used at most once.
        OrderRecord supplied = initialSnapshot;
        initialSnapshot = null;
        // WorkspaceUi.background receives the loading work, a success handler and a failure
        // handler; the work returns a Prepared.
        WorkspaceUi.background(message, () -> {
            PrintDestination choice = destinations == null ? null
                    : destinations.selected(PrinterPurpose.RECEIPTS).orElse(null);
            // A non-options document whose receipt destination is remote stops here with a message
            // telling the user to reopen from the order.
            if (!optionsDocument && choice != null && choice.kind() == PrintDestination.Kind.REMOTE)
                throw new IOException(ui("yourReceiptPrinterChangedReturnToTheOrderAndOpen").render());
            RemotePrintStations.ReceiptOutput remote = choice != null
                    && choice.kind() == PrintDestination.Kind.REMOTE
                    ? destinations.inspect(choice).receipt() : null;
            // The remote output must accept the ORDER_OPTIONS kind, otherwise requireKind stops
            // the load.
            if (remote != null) remote.requireKind("ORDER_OPTIONS");
            // Without workstation destinations, the locally saved receipt printer is preferred.
            // With destinations but none selected, the preference is empty. Otherwise the chosen
            // destination's printer name is used.
            String preferred = destinations == null
                    ? local.preferredPrinter(PrinterPurpose.RECEIPTS)
                    : choice == null ? ""
                            : choice.printerName();
            // Local devices are discovered only for local printing; a remote target gets an empty
            // device list.
            return new Prepared(supplied == null
                    ? service.load(orderId) : service.load(supplied), remote == null
                    ? printing.discover() : List.of(), local.printerOutputs(), preferred,
                    choice, remote);
        }, result -> {
            // A result from an outdated request or a closed screen is discarded.
            if (closed || request != generation) return;
            // Bank selections are remembered by display text and restored after the list is
            // rebuilt, so equal labels are all reselected.
            List<String> selectedBanks = banks.getSelectedValuesList();
            // The printer list is cleared only when the destination changed; otherwise
            // populatePrinters keeps the current device by name.
            boolean changedChoice = prepared == null
                    || !Objects.equals(prepared.choice(), result.choice());
            prepared = result;
            loading = false;
            // Set while lists and checkboxes are rebuilt so none of their listeners render
            // part-way through.
            adjusting = true;
            if (changedChoice) printer.removeAllItems();
            bankModel.clear();
            nativePrinter.setVisible(result.remote() == null);
            remotePrinter.setVisible(result.remote() != null);
            remotePrinter.setText(result.choice() == null ? "" : result.choice().label());
            // Each row reads "bank name · account number", using the localized bank text when no
            // bank name is present.
            for (JsonNode bank : result.source().banks())
                bankModel.addElement(Json.text(bank.path("bank"), "bank_name", ui("bank").render()) + " \u00b7 "
                        + Json.text(bank, "account_no"));
            for (int i = 0; i < bankModel.size(); i++)
                if (selectedBanks.contains(bankModel.get(i))) banks.addSelectionInterval(i, i);
            boolean invoice = result.source().order().documentType().matches("INVOICE|QUOTATION");
            due.setEnabled(invoice);
            dueDate.setEnabled(invoice && due.isSelected());
            accounts.setEnabled(invoice && !bankModel.isEmpty());
            banks.setEnabled(accounts.isSelected());
            // Non-invoice documents have the due date and bank options cleared so they cannot
            // reach Options.
            if (!invoice) { due.setSelected(false); accounts.setSelected(false); }
            address.setEnabled(result.source().order().data.path("delivery_address").isObject());
            populatePrinters();
            adjusting = false;
            // One render runs after all fields are consistent, instead of one per field change.
            render();
        }, ex -> {
            // A failed load clears the preview and the loaded data, shows the problem, and passes
            // the exception to the expired callback.
            if (closed || request != generation) return;
            loading = false;
            prepared = null;
            document = null;
            remotePayload = null;
            pages.removeAll();
            pages.revalidate();
            pages.repaint();
            message(LocalizedProblem.text(ex));
            controls();
            expired.apply(ex);
        });
    }

    private void populatePrinters() {
        if (prepared == null) return;
        // The previous adjusting value is restored at the end so this can run inside reload's own
        // adjusting block.
        boolean wasAdjusting = adjusting;
        adjusting = true;
        // The current device keeps its place by name; when nothing is selected, the preferred
        // printer from reload is used.
        String selected = printer.getSelectedItem() instanceof LabelPrinting.Device d ? d.name()
                : prepared.preferredPrinter();
        printer.removeAllItems();
        Set<String> receipts = new HashSet<>();
        Set<String> labels = new HashSet<>();
        // Any output whose purpose is not RECEIPTS counts as a label printer here.
        for (LocalStore.PrinterOutput output : prepared.outputs())
            (output.purpose() == PrinterPurpose.RECEIPTS ? receipts : labels).add(output.printer());
        boolean a4 = "A4".equals(paper.getSelectedItem());
        // Receipt printers always; on A4 also any printer not used for labels.
        for (LabelPrinting.Device device : prepared.devices())
            if (receipts.contains(device.name()) || (a4 && !labels.contains(device.name())
                    && !device.labelLikely())) printer.addItem(device);
        // With workstation destinations, the selection is cleared first, so a missing preferred
        // name leaves no device selected. Otherwise the combo keeps whatever JComboBox selected
        // when the first item was added.
        if (destinations != null && !selected.isBlank()) printer.setSelectedIndex(-1);
        // Every item is scanned, so if two devices share a name the last one wins.
        for (int i = 0; i < printer.getItemCount(); i++)
            if (printer.getItemAt(i).name().equals(selected)) printer.setSelectedIndex(i);
        adjusting = wasAdjusting;
    }

    private OrderDocument.Options options() {
        // This is null when no device is selected; options then fall back to the preferred receipt
        // printer's settings.
        LabelPrinting.Device selected = (LabelPrinting.Device) printer.getSelectedItem();
        String name = selected == null ? local.preferredPrinter(PrinterPurpose.RECEIPTS)
                : selected.name();
        // Remote targets use the station's paper; local ones use the receipt settings saved for
        // that printer, with a device DPI of 203 when no device is selected.
        PrinterSettings saved = prepared.remote() != null ? prepared.remote().paper()
                : local.printerSettings(PrinterPurpose.RECEIPTS, name,
                        selected == null ? 203 : selected.dpi());
        String choice = (String) paper.getSelectedItem();
        // Example: "58 mm" gives a 58 mm roll using the saved settings, "A4" ignores them, and
        // "Saved paper" with a saved width of 76 gives a 76 mm roll.
        OrderDocument.Paper stock = prepared.remote() != null
                ? RemoteOrderDocument.paper(choice, saved)
                : choice.equals("A4") ? OrderDocument.Paper.a4()
                : OrderDocument.Paper.roll(saved, choice.equals("58 mm") ? 58
                        : choice.equals("80 mm") ? 80 : saved.widthMm());
        // Stock narrower than 58 mm or shorter than 80 mm is rejected; render catches the
        // exception and shows its message instead of a preview.
        if (stock.widthMm() < 58 || stock.heightMm() < 80)
            throw new IllegalArgumentException(ui("setUpA58Or80MmReceiptPrinterOr").render());
        List<JsonNode> selectedBanks = new ArrayList<>();
        if (accounts.isSelected()) {
            // Selected indices map into the source's bank list because reload added rows in that
            // same order.
            for (int index : banks.getSelectedIndices())
                selectedBanks.add(prepared.source().banks().get(index));
            // Bank accounts turned on with none selected is an error rather than an empty section.
            if (selectedBanks.isEmpty()) throw new IllegalArgumentException(ui("selectAtLeastOneBankAccountOrTurnOffBank").render());
        }
        // A malformed date makes LocalDate.parse throw DateTimeParseException, which render turns
        // into the due-date format message.
        return new OrderDocument.Options(stock, due.isSelected() ? LocalDate.parse(dueDate.getText().trim()) : null,
                address.isSelected(), selectedBanks);
    }

    private void render() {
        // Every listener funnels here, and these guards drop renders during loading, refilling or
        // busy work.
        if (closed || busy || prepared == null || loading || adjusting) return;
        OrderDocument.Options options;
        try { options = options(); }
        catch (Exception ex) {
            // The document is cleared so printing is disabled, but the older preview pages stay on
            // screen next to the error.
            document = null; message(ex instanceof DateTimeParseException ? ui("useAValidDueDateInYyyyMmDdFormat")
                    : LocalizedProblem.text(ex)); controls(); return;
        }
        document = null;
        remotePayload = null;
        loading = true; controls();
        // A new generation makes any older reload or render result be ignored.
        int request = ++generation;
        // The loaded data, paper choice and locale are captured on the calling side, so the
        // document uses the settings in force when it was requested.
        Prepared source = prepared;
        String paperChoice = (String) paper.getSelectedItem();
        Locale documentLocale = AppLocale.locale();
        message(ui("updatingThePrintPreview"));
        WorkspaceUi.background(message, () -> AppLocale.withLocale(documentLocale, () -> {
            // Local rendering uses the order's own branding and config. Remote rendering projects
            // the order into a payload and renders it with the station's branding, config and
            // paper, keeping the payload for printing.
            if (source.remote() == null)
                return new Rendered(OrderDocument.render(source.source().order(),
                        source.source().branding(), source.source().config(), options), null);
            ObjectNode payload = RemoteOrderDocument.project(source.source().order(), options, paperChoice);
            RemotePrintStations.ReceiptOutput output = source.remote();
            return new Rendered(RemoteOrderDocument.render(payload,
                    RemoteReceiptBranding.restore(output.context().path("branding")),
                    output.context().path("config"), output.paper()), payload);
        }), result -> {
                    OrderDocument.Document rendered = result.document();
                    // Stale or post-close results are dropped before any state changes.
                    if (closed || request != generation) return;
                    loading = false; document = rendered; remotePayload = result.payload();
                    renderedOptions = options;
                    pages.removeAll();
                    for (BufferedImage image : rendered.pages()) {
                        // Previews are 480 px wide for paper over 100 mm and 360 px otherwise,
                        // never wider than the image. A 1654×2339 A4 page becomes 480×679, since
                        // 2339×480/1654 is about 678.8.
                        int width = Math.min(rendered.paper().widthMm() > 100 ? 480 : 360,
                                image.getWidth());
                        JLabel page = new JLabel(new ImageIcon(image.getScaledInstance(width,
                                (int) Math.round((double) image.getHeight() * width / image.getWidth()),
                                Image.SCALE_SMOOTH)));
                        page.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
                        page.setAlignmentX(0.5F);
                        pages.add(page); Theme.gap(pages, 16);
                    }
                    // When printing locally with no device chosen, the message asks for a printer
                    // instead of reporting the page count.
                    UiText ready = printer.getSelectedItem() == null && source.remote() == null
                            ? ui("previewReadyChooseAPrinterToPrintThisDocument")
                            : ui("readyPageS", Map.of("value1", rendered.pages().size()));
                    // Any bank loading issue is appended to the ready message.
                    message(source.source().bankIssue().isBlank() ? ready
                            : ui("messageWithDetail", Map.of("value1", ready,
                                    "value2", source.source().bankIssue())));
                    // A pending remote job replaces the message; the wording depends on whether
                    // this screen's actor and document own that job.
                    if (pending() != null) message(ui(ownPending(pending())
                            ? "aPreviousDocumentNeedsAPrintStatusCheckBeforeYou"
                            : "anotherDocumentOrSignInHasAPendingPrintJob"));
                    pages.revalidate(); pages.repaint(); controls();
                }, ex -> {
                    if (closed || request != generation) return;
                    // A failed render leaves an empty preview and no printable document.
                    loading = false; document = null; pages.removeAll();
                    pages.revalidate(); pages.repaint(); message(LocalizedProblem.text(ex)); controls();
                });
    }

    private void controls() {
        // While a remote job is pending, the print button is hidden entirely, not just disabled.
        boolean pending = pending() != null;
        submit.setVisible(!pending);
        // Printing needs a rendered document and either a local device or a remote target.
        submit.setEnabled(!busy && !loading && !pending && document != null
                && (printer.getSelectedItem() != null
                || prepared != null && prepared.remote() != null));
        refresh.setEnabled(!busy && !loading); setup.setEnabled(!busy);
        back.setEnabled(!busy);
        choose.setEnabled(!busy && !loading);
        recovery.refresh(busy || loading);
        printer.setEnabled(!busy && !loading); paper.setEnabled(!busy && !loading); copies.setEnabled(!busy);
        // The invoice options stay visible for invoices and quotations during loading, but are
        // enabled only when loaded and idle.
        boolean ready = !busy && !loading && prepared != null;
        boolean hasInvoice = prepared != null && prepared.source().order().documentType()
                .matches("INVOICE|QUOTATION");
        boolean invoice = ready && hasInvoice;
        // The address option is usable only when the order data carries a delivery_address object.
        address.setEnabled(ready && prepared.source().order().data.path("delivery_address").isObject());
        due.setVisible(hasInvoice); accounts.setVisible(hasInvoice);
        dueField.setVisible(hasInvoice && due.isSelected());
        bankScroll.setVisible(hasInvoice && accounts.isSelected());
        due.setEnabled(invoice); dueDate.setEnabled(invoice && due.isSelected());
        accounts.setEnabled(invoice && !bankModel.isEmpty());
        banks.setEnabled(invoice && accounts.isSelected());
    }

    private void exportImages() {
        // Only an idle screen with a rendered document can export.
        if (busy || loading || document == null) return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(ui("saveQuotationImages").render());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path folder = chooser.getSelectedFile().toPath();
        // The pages are copied before the background write, so later renders cannot change what is
        // saved.
        List<BufferedImage> images = List.copyOf(document.pages());
        // The file stem includes a timestamp to the second, and each page is saved as stem-1.png,
        // stem-2.png and so on in the chosen folder.
        String stem = ui("alnomexQuote", Map.of("value1",
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()))).render();
        // Busy locks the screen while files are written.
        busy = true; controls();
        WorkspaceUi.background(message, () -> {
            for (int i = 0; i < images.size(); i++) {
                Path output = folder.resolve(stem + "-" + (i + 1) + ".png");
                // CREATE_NEW fails on an existing file instead of overwriting it; pages written
                // before a failure stay on disk and the error is shown.
                try (OutputStream stream = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                    ImageIO.write(images.get(i), "png", stream);
                }
            }
            return folder.toString();
        }, saved -> { busy = false; controls(); message(ui("quotationSavedInAttachTheImageToYourMessage", Map.of("value1", saved))); }, ex -> { busy = false; controls(); message(LocalizedProblem.text(ex)); });
    }

    private void print() {
        // Printing is refused while busy or loading, with no document, or while a remote job is
        // pending.
        if (busy || loading || document == null || pending() != null) return;
        LabelPrinting.Device device = (LabelPrinting.Device) printer.getSelectedItem();
        if (device == null && prepared.remote() == null) return;
        try {
            // Settings edited after the last preview trigger a fresh render, and the user must
            // click again. Settings that fail to build ask for a preview update instead.
            if (!options().equals(renderedOptions)) {
                render();
                message(ui("reviewTheUpdatedPreviewThenClickPrint")); return;
            }
        } catch (Exception ex) {
            message(ui("updateThePreviewToCheckYourPrintSettings")); return;
        }
        // Document, order, copies, target and payload are captured so the background work uses
        // exactly what was previewed.
        OrderDocument.Document output = document;
        OrderRecord source = prepared.source().order();
        int quantity = (Integer) copies.getValue();
        Prepared target = prepared;
        ObjectNode payload = remotePayload;
        busy = true; controls(); message(ui("checkingTheSavedOrderBeforePrinting"));
        WorkspaceUi.background(message, () -> {
            // The destination is checked again, then the order is fetched fresh; any change to its
            // data since loading stops the print.
            checkDestination(target);
            OrderRecord fresh = service.current(orderId);
            if (!fresh.data.equals(source.data))
                throw new IOException(ui("thisOrderChangedReopenPrintToUseItsLatestDetails").render());
            // Remote printing sends the projected payload under ORDER_OPTIONS with the actor, copy
            // count and document locale, and reports the station's state; it is never treated as
            // cancelled.
            if (target.remote() != null) {
                RemotePrintStations.TestResult result = destinations.remote.printReceipt(
                        destinations.storeId, target.remote(), payload, "ORDER_OPTIONS",
                        service.actor(), quantity, output.locale());
                return new PrintResult(false, ui("printStatus", Map.of("value1",
                        printState(result.state()), "value2", result.messageText())));
            }
            // Local printing reports the outcome's message and whether the user cancelled.
            LabelPrinting.Outcome outcome = printing.printOrder(device, output, quantity);
            return new PrintResult(outcome.cancelled(), UiText.literal(outcome.message()));
        }, outcome -> {
            busy = false;
            controls(); message(outcome.message());
            // A cancelled print keeps the button text; otherwise the button now reads print again.
            if (outcome.cancelled()) return;
            submitText = ui("printAgain");
            submit.setText(submitText.render());
        },
                ex -> { busy = false; controls(); message(LocalizedProblem.text(ex)); expired.apply(ex); });
    }

    /**
     * Throws when a remote receipt job is pending or when the selected receipt destination differs
     * from the one reload used. Without workstation destinations nothing is checked.
     */
    private void checkDestination(Prepared expected) throws IOException {
        if (destinations == null) return;
        if (destinations.remote != null && destinations.remote.pendingReceipt(destinations.storeId) != null)
            throw new IOException(ui("aRemoteReceiptNeedsAStatusCheckReturnToThe")
                    .render());
        if (!Objects.equals(expected.choice(),
                destinations.selected(PrinterPurpose.RECEIPTS).orElse(null)))
            throw new IOException(ui("yourPrinterChangedChooseThePrinterAgainAndReviewThe")
                    .render());
    }

    /**
     * A pending remote receipt job for this store, or null when no remote stations are configured.
     */
    private ObjectNode pending() {
        return destinations != null && destinations.remote != null
                ? destinations.remote.pendingReceipt(destinations.storeId) : null;
    }

    /**
     * True only for an ORDER_OPTIONS job requested by the current actor, where either both this
     * screen's id and the job's order id are "quotation" or neither is. Example: this id
     * "quotation" with job order "ord-1" gives false.
     */
    private boolean ownPending(ObjectNode pending) {
        return pending != null && "ORDER_OPTIONS".equals(pending.path("document").path("documentKind").asText())
                && service.actor().equals(pending.path("requestingActorId").asText())
                && ("quotation".equals(orderId) == "quotation".equals(
                        pending.path("document").path("order").path("id").asText()));
    }

    /**
     * Gives the recovery strip pending-job handling only: no pages, nothing printable, and print
     * unsupported.
     */
    private ReceiptOutput.Prepared recoveryDocument() {
        return new ReceiptOutput.Prepared() {
            @Override public List<BufferedImage> pages() { return List.of(); }
            @Override public boolean printable() { return false; }
            @Override public String description() { return ""; }
            @Override public String print() { throw new UnsupportedOperationException(); }
            @Override public boolean pendingAccessible() { return ownPending(OrderPrintScreen.this.pending()); }
            // Builds the job id, order reference and station name shown by recovery from the
            // pending job.
            @Override public ReceiptOutput.Pending pending() {
                ObjectNode p = OrderPrintScreen.this.pending();
                return p == null ? null : new ReceiptOutput.Pending(p.path("document").path("jobId").asText(),
                        p.path("document").path("order").path("reference").asText(),
                        p.path("stationName").asText());
            }
            // Only the job's owner may check it; the job's order is loaded first, so a failure
            // there stops the check before the station is asked.
            @Override public UiText checkPendingText() throws Exception {
                ObjectNode p = OrderPrintScreen.this.pending();
                if (!ownPending(p)) {
                    throw new IOException(ui("openTheOriginalDocumentAndSignInToCheckThis").render());
                }
                service.current(p.path("document").path("order").path("id").asText());
                RemotePrintStations.TestResult result = destinations.remote.checkReceipt(destinations.storeId);
                return ui("printStatus", Map.of("value1", printState(result.state()), "value2", result.messageText()));
            }
            @Override public String checkPending() throws Exception { return checkPendingText().render(); }
            // Same ownership rule and order load as checking, then the job with the given id is
            // resolved at the station.
            @Override public void resolvePending(String id) throws Exception {
                ObjectNode p = OrderPrintScreen.this.pending();
                if (!ownPending(p)) {
                    throw new IOException(ui("openTheOriginalDocumentAndSignInToResolveThis").render());
                }
                service.current(p.path("document").path("order").path("id").asText());
                destinations.remote.resolveReceipt(destinations.storeId, id);
            }
        };
    }

    /**
     * Keeps the UiText so the bound message area can re-render it on a locale change.
     */
    private void message(UiText text) { messageText = text; message.setText(text.render()); }

    /**
     * Maps the fixed paper item strings to localized labels; any other value is shown as it is.
     */
    private static UiText paperText(String value) { return switch (value) {
        case "Saved paper" -> ui("savedPaper"); case "58 mm" -> ui("58Mm");
        case "80 mm" -> ui("80Mm"); case "A4" -> ui("a4"); default -> UiText.literal(value);
    }; }

    /**
     * States are matched case-insensitively onto the remote receipt screen's keys. An unknown
     * state is shown through OrderRecord.title instead.
     */
    private static UiText printState(String state) { String suffix = switch (state.toUpperCase(Locale.ROOT)) {
        case "SENT_TO_PRINTER" -> "sentToPrinter";
        case "QUEUED" -> "queued";
        case "FAILED" -> "failed";
        case "EXPIRED" -> "expired";
        case "CANCELLED" -> "cancelled";
        case "NEEDS_REVIEW" -> "needsReview";
        default -> null;
    }; return suffix == null ? UiText.literal(OrderRecord.title(state))
            : UiText.key("desktop.remoteReceiptPrintScreen." + suffix); }

    /**
     * Known document types use localized names; any other type shows its title in lower case.
     */
    private static UiText documentName(String type) { return switch (type) {
        case "RECEIPT" -> ui("receipt"); case "INVOICE" -> ui("invoice");
        case "QUOTATION" -> ui("quotation");
        case "BOOKING_CONFIRMATION" -> ui("bookingConfirmation");
        default -> UiText.literal(OrderRecord.title(type).toLowerCase(Locale.ROOT));
    }; }

    /**
     * Moves the current content into a holder panel with the same BorderLayout constraints and
     * shows the picker in its place. Returning closes the picker, moves the content back and
     * reloads so the new destination takes effect.
     */
    private void choosePrinter(Runnable setupLocal) {
        if (busy || loading || destinations == null) return;
        JPanel retained = Theme.panel(new BorderLayout(0, 10));
        BorderLayout layout = (BorderLayout) getLayout();
        // Adding each child to the holder removes it from this panel, so this panel is empty
        // before the picker is added.
        for (Component c : getComponents()) retained.add(c, layout.getConstraints(c));
        picker = new PrinterDestinationsScreen(destinations, prepared == null ? ui("thisStore")
                        : UiText.literal(prepared.source().branding().defaults().name()),
                PrinterPurpose.RECEIPTS, () -> { if (picker != null) picker.close(); picker = null; removeAll();
                    BorderLayout old = (BorderLayout) retained.getLayout();
                    for (Component child : retained.getComponents()) add(child,
                            old.getConstraints(child));
                    revalidate(); repaint(); reload();
                }, ignored -> { if (setupLocal != null) setupLocal.run(); }, ignored -> {});
        picker.receiptDocuments("ORDER_OPTIONS", ui("documents"));
        picker.localSetupAvailable(setupLocal != null);
        picker.returnLabel(ui("printOptions"));
        add(picker);
        revalidate(); repaint();
    }

    /**
     * Bumping generation makes in-flight results be ignored, and closed stops any further reload
     * or render.
     */
    @Override public void close() { closed = true; generation++; if (picker != null) picker.close();
        document = null; prepared = null; pages.removeAll(); }

    /**
     * cancelled can only be true for local prints; remote results always pass false.
     */
    private record PrintResult(boolean cancelled, UiText message) {}

    /**
     * Keys are PREFIX plus the suffix; the second form adds values that fill the message.
     */
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
