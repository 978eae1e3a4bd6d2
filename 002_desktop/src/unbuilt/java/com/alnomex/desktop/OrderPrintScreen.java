/*
 * Swing screen that previews and prints a saved order document, and for quotations saves its pages
 * as PNG images. reload fetches the order snapshot, the discovered printers and the saved printer
 * outputs in the background. render turns the chosen options into rendered pages. print re-reads
 * the order and sends the rendered document only when the settings and the order data still match.
 * A generation counter discards stale background results. The busy, loading, adjusting and closed
 * flags gate which actions run, and controls() syncs the enabled and visible states to them.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.ui.DocumentPrintView;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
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

final class OrderPrintScreen extends JPanel implements DocumentPrintView {
    private final OrderPrintSource service;
    private final String orderId;
    /**
     * Order handed in by the caller. The first reload uses it once and then clears it, so later
     * reloads fetch by id.
     */
    private OrderRecord initialSnapshot;
    private final LocalStore local;
	    private final LabelPrinting printing;
	    /**
	     * Receives each load or print failure. Its Boolean result is ignored here.
	     */
	    private final Function<Exception, Boolean> expired;
	    /**
	     * Everything one reload fetched: the order snapshot with branding, config and banks, the
	     * discovered devices and the saved printer outputs. render and print read one instance, so
	     * they never mix data from two loads.
	     */
	    private record Prepared(OrderPrintSource.Snapshot source, List<LabelPrinting.Device> devices,
	            List<LocalStore.PrinterOutput> outputs) { }
	    private final JComboBox<LabelPrinting.Device> printer = Theme.comboBox();
	    /**
	     * "Saved paper" means using the width saved for the chosen printer; see options().
	     */
	    private final JComboBox<String> paper = Theme.comboBox(new String[]{
	            "Saved paper", "58 mm", "80 mm", "A4"});
    private final JCheckBox address = new JCheckBox("Include delivery address");
    private final JCheckBox due = new JCheckBox("Add invoice due date");
    private final JCheckBox accounts = new JCheckBox("Include bank accounts");
    /**
     * Defaults to seven days after the screen was built. It is parsed as YYYY-MM-DD only when the
     * due box is ticked.
     */
    private final JTextField dueDate = new JTextField(LocalDate.now().plusDays(7).toString());
    private final DefaultListModel<String> bankModel = new DefaultListModel<>();
    private final JList<String> banks = new JList<>(bankModel);
    /**
     * Allows 1 to 20 copies in steps of 1.
     */
    private final JSpinner copies = new JSpinner(new SpinnerNumberModel(1, 1, 20, 1));
    private final JTextArea message = RecordUi.copy("Preparing the saved document…", 13, RecordUi.SECONDARY);
    private final JPanel pages = Theme.column();
    private final JPanel dueField = Theme.column();
    private final JScrollPane bankScroll = Theme.scroll(banks);
    private final JButton submit;
    private final JButton refresh;
    private final JButton setup;
    private final JButton back;
	    /**
	     * document holds the last successful render. It is null while settings are invalid, a
	     * render is pending or loading failed, and print requires it to be non-null.
	     */
	    private Prepared prepared; private OrderDocument.Document document;
	    /**
	     * Options that produced document. print compares the current options against them to catch
	     * edits made after the preview.
	     */
	    private OrderDocument.Options renderedOptions;
	    /**
	     * generation increments on each reload, render and close. A background callback acts only
	     * if its captured value still equals it, so only the newest request wins. busy marks a
	     * print or export in progress.
	     */
	    private int generation; private boolean busy;
	    /**
	     * adjusting stops the listeners from rendering while the code itself rewrites the combo
	     * and list contents.
	     */
	    private boolean loading, adjusting, closed;

    OrderPrintScreen(SalesHistoryService service, OrderRecord initialOrder, LocalStore local,
	            LabelPrinting printing, Runnable returnToOrder, Runnable setup,
	            Function<Exception, Boolean> expired) {
	        // Wraps the sales history service as a cloud-backed print source.
	        this(new CloudOrderPrintSource(service), initialOrder, local, printing, returnToOrder, setup, expired);
	    }

    OrderPrintScreen(OrderPrintSource service, OrderRecord initialOrder, LocalStore local,
            LabelPrinting printing, Runnable returnToOrder, Runnable setup,
            Function<Exception, Boolean> expired) {
        super(new BorderLayout(0, 18));
        this.service=service; orderId=initialOrder.id(); this.local=local;
        this.initialSnapshot=new OrderRecord(initialOrder.data); this.printing=printing; this.expired=expired;
        setOpaque(false); setName("orderPrintScreen"); setBorder(Theme.pad(18, 26));

        JPanel heading = Theme.panel(new BorderLayout(20, 0));
        // For quotations the back label points to the sale, and below, the whole heading is hidden
        // and the padding removed.
        back = WorkspaceUi.action(initialOrder.documentType().equals("QUOTATION")
                        ? "← Back to sale" : "← Order details", "backFromOrderPrint", false, () -> {
                    // Back is ignored during a print or export.
                    if (!busy) returnToOrder.run();
                });
        heading.add(back, BorderLayout.WEST);
        heading.add(Theme.label("Print " + initialOrder.documentName().toLowerCase(Locale.ROOT),
                27, Theme.INK, true));
        add(heading, BorderLayout.NORTH);
        if (initialOrder.documentType().equals("QUOTATION")) {
            heading.setVisible(false); setBorder(Theme.pad(0, 0));
        }

        JPanel controls = Theme.column();
		        printer.setName("orderPrintDevice"); paper.setName("orderPrintPaper"); copies.setName("orderPrintCopies");
		        RecordUi.field(controls, "Printer", printer);
        RecordUi.field(controls, "Paper", paper);
        RecordUi.field(controls, "Copies", copies);
        for (JCheckBox c : new JCheckBox[]{address, due, accounts}) { c.setOpaque(false); c.setFont(Theme.font(13, true)); }
        address.setName("orderPrintAddress"); due.setName("orderPrintDue");
        accounts.setName("orderPrintAccounts"); dueDate.setName("orderPrintDueDate"); banks.setName("orderPrintBanks");
        banks.setVisibleRowCount(3);
        Theme.add(controls, address); Theme.gap(controls, 12);
        Theme.add(controls, due); Theme.gap(controls, 7); RecordUi.field(dueField, "Due date · YYYY-MM-DD", dueDate); Theme.add(controls, dueField);
        Theme.add(controls, accounts); Theme.gap(controls, 7); bankScroll.setPreferredSize(new Dimension(280, 95));
        bankScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 95)); Theme.add(controls, bankScroll);
        Theme.gap(controls, 12);

        submit = WorkspaceUi.action("Print document", "printOrderDocument", true, this::print);
        refresh = WorkspaceUi.action("Update preview", "refreshOrderPreview", false, this::render);
	        // This button is always created, but without a setup action it is hidden and left out
	        // of the button row.
	        this.setup = WorkspaceUi.action("Printer setup", "orderPrinterSetup", false, () -> {
	            if (!busy && setup != null) setup.run();
	        });
	        this.setup.setVisible(setup != null);
	        JPanel actions = Theme.column();
	        if (initialOrder.documentType().equals("QUOTATION")) {
	            // Only quotations get the image export action.
	            JButton save = WorkspaceUi.action("Save image to share", "saveQuoteImage",
	                    false, this::exportImages);
	            save.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
	            Theme.add(actions, save); Theme.gap(actions, 8);
	        }
	        submit.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46)); Theme.add(actions, submit); Theme.gap(actions, 8);
	        JPanel secondary = Theme.panel(new GridLayout(1, setup == null ? 1 : 2, 8, 0));
	        secondary.add(refresh); if (setup != null) secondary.add(this.setup); secondary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
		        Theme.add(actions, secondary); Theme.gap(actions, 8);
		        JButton web = WorkspaceUi.action("Open in web", "orderPrintWeb", false, () ->
		                RecordUi.browse("https://admin.shop-console.example/order/" + ProductService.q(orderId),
		                        message::setText));
		        // The web link is offered only when the source reports cloud().
		        if (service.cloud()) {
		            Theme.add(actions, web); Theme.gap(actions, 8);
		        }
		        message.setRows(3);
	        Theme.add(actions, LoadingIndicator.beside(message));

        JPanel controlHolder = new WorkspaceUi.WidthPanel(); controlHolder.add(controls, BorderLayout.NORTH);
        JScrollPane controlScroll = Theme.scroll(controlHolder);
        JPanel settings = RecordUi.card(18);
        settings.setPreferredSize(new Dimension(345, 100)); settings.add(controlScroll); settings.add(actions, BorderLayout.SOUTH);
        JPanel previewHolder = new WorkspaceUi.WidthPanel(); previewHolder.add(pages, BorderLayout.NORTH);
        JScrollPane preview = Theme.scroll(previewHolder);
        JPanel body = Theme.panel(new BorderLayout(24, 0)); JTabbedPane compact = new JTabbedPane();
        // Held in an array so the layout lambda can change the flag it captures.
        boolean[] wide = {false};
        // Side-by-side settings and preview when wide enough, tabs otherwise.
        Runnable layout = () -> {
            boolean desired = getWidth() >= 820;
            // Skips rebuilding when the mode is unchanged, but the first run always builds because
            // body is still empty. Example: widths 900 then 1000 build once, while 900 then 700
            // switches to tabs.
            if (desired == wide[0] && body.getComponentCount() > 0) return;
            // A component has only one parent, so both containers are emptied before settings and
            // preview move.
            wide[0] = desired; compact.removeAll(); body.removeAll();
            if (desired) { body.add(settings, BorderLayout.WEST); body.add(preview); }
            else { compact.addTab("Print settings", settings); compact.addTab("Preview", preview); body.add(compact); }
            body.revalidate(); body.repaint();
        };
        add(body); addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e){ layout.run(); } });
        layout.run();

        printer.addActionListener(e -> { if (!adjusting) render(); });
		        // Paper choice changes which devices qualify (A4 admits non-label printers), so
		        // the printer list is rebuilt before rendering.
		        paper.addActionListener(e -> { if (!adjusting) { populatePrinters(); render(); } });
        address.addActionListener(e -> render());
        due.addActionListener(e -> { dueDate.setEnabled(due.isSelected()); render(); });
        accounts.addActionListener(e -> { banks.setEnabled(accounts.isSelected()); render(); });
        banks.addListSelectionListener(e -> { if (!e.getValueIsAdjusting() && !adjusting) render(); });
        dueDate.addActionListener(e -> render());
        WorkspaceUi.shortcut(this, "ESCAPE", "backToOrder", () -> { if (!busy) returnToOrder.run(); });
        reload();
    }

    @Override public boolean busy() { return busy; }
    @Override public JPanel component() { return this; }

    @Override public void reload() {
        // Ignored when closed or during a print or export. Otherwise, bumping generation
        // invalidates any pending load or render.
        if (closed || busy) return; loading = true; controls(); int request = ++generation;
        message.setText("Preparing your saved document and printer…");
	        // The supplied snapshot is used by the first reload only.
	        OrderRecord supplied = initialSnapshot; initialSnapshot = null;
	        WorkspaceUi.background(message, () -> new Prepared(supplied == null ? service.load(orderId) : service.load(supplied),
		                printing.discover(), local.printerOutputs()), result -> {
            if (closed || request != generation) return;
	            // Bank selections carry across reloads by matching display text rather than index.
	            List<String> selectedBanks = banks.getSelectedValuesList();
	            // adjusting stays true until the rebuild ends, so changes to the list and combo
	            // fire no renders, and a single render follows.
	            prepared = result; loading = false; adjusting = true; bankModel.clear();
	            for (JsonNode bank : result.source().banks()) bankModel.addElement(Json.text(bank.path("bank"), "bank_name", "Bank") + " · " + Json.text(bank, "account_no"));
	            for (int i = 0; i < bankModel.size(); i++) if (selectedBanks.contains(bankModel.get(i))) banks.addSelectionInterval(i, i);
	            // Due date and bank accounts apply only to invoices and quotations. For other
	            // documents both boxes are cleared.
	            boolean invoice = result.source().order().documentType().matches("INVOICE|QUOTATION");
	            due.setEnabled(invoice); dueDate.setEnabled(invoice && due.isSelected());
	            accounts.setEnabled(invoice && !bankModel.isEmpty()); banks.setEnabled(accounts.isSelected());
	            if (!invoice) { due.setSelected(false); accounts.setSelected(false); }
            address.setEnabled(result.source().order().data.path("delivery_address").isObject());
	            populatePrinters();
	            adjusting = false; render();
        }, ex -> { if (!closed && request == generation) { loading = false; document = null; message.setText(ex.getMessage()); controls(); expired.apply(ex); } });
    }

	    private void populatePrinters() {
	        // Saves and restores adjusting, so a call made during reload leaves the flag set.
	        if (prepared == null) return; boolean was = adjusting; adjusting = true;
	        // Keeps the current device by name, or on the first fill falls back to the preferred
	        // receipts printer.
	        Object selected = printer.getSelectedItem(); String saved = selected instanceof LabelPrinting.Device device
	                ? device.name() : local.preferredPrinter(PrinterPurpose.RECEIPTS); printer.removeAllItems();
	        Set<String> receipts = new HashSet<>(); Set<String> labels = new HashSet<>();
		        // Collects printer names saved for receipts and, separately, those saved for any
		        // other purpose.
		        for (LocalStore.PrinterOutput output : prepared.outputs()) (output.purpose() == PrinterPurpose.RECEIPTS ? receipts : labels).add(output.printer());
	        boolean a4 = "A4".equals(paper.getSelectedItem());
	        // Receipt printers always qualify; on A4, any device not set up or detected as a label printer does too.
	        for (LabelPrinting.Device device : prepared.devices()) {
	            // Example: a device saved only for labels is skipped on any paper. A device that
	            // is neither saved nor label-like appears only on A4.
	            if (!receipts.contains(device.name()) && (!a4 || labels.contains(device.name()) || device.labelLikely())) continue;
	            printer.addItem(device);
	        }
	        // If no name matches, the selection stays wherever the combo placed it while items
	        // were added.
	        for (int i = 0; i < printer.getItemCount(); i++) if (printer.getItemAt(i).name().equals(saved)) printer.setSelectedIndex(i);
	        adjusting = was;
	    }

    private OrderDocument.Options options() {
        LabelPrinting.Device selected = (LabelPrinting.Device) printer.getSelectedItem();
		        // With no device selected, settings come from the preferred receipts printer at
		        // 203 dpi.
		        String name = selected == null ? local.preferredPrinter(PrinterPurpose.RECEIPTS) : selected.name();
		        PrinterSettings saved = local.printerSettings(PrinterPurpose.RECEIPTS, name, selected == null ? 203 : selected.dpi());
        String choice = (String) paper.getSelectedItem();
        // Roll paper keeps the saved settings but overrides the width with 58 or 80 mm, or with
        // the saved width under "Saved paper". Example: a saved 80 mm roll with 58 mm chosen gives
        // a 58 mm roll.
        OrderDocument.Paper stock = choice.equals("A4") ? OrderDocument.Paper.a4() : OrderDocument.Paper.roll(saved,
                choice.equals("58 mm") ? 58 : choice.equals("80 mm") ? 80 : saved.widthMm());
        // Rejects stock narrower than 58 mm or shorter than 80 mm, for example a saved 40 mm roll
        // under "Saved paper".
        if (stock.widthMm() < 58 || stock.heightMm() < 80) throw new IllegalArgumentException("Set up a 58 or 80 mm receipt printer, or choose A4.");
	        List<JsonNode> selectedBanks = new ArrayList<>();
	        // List indices map straight to the source banks because bankModel was filled in the
	        // same order during reload.
	        if (accounts.isSelected()) for (int index : banks.getSelectedIndices()) selectedBanks.add(prepared.source().banks().get(index));
	        if (accounts.isSelected() && selectedBanks.isEmpty()) throw new IllegalArgumentException("Select at least one bank account, or turn off bank accounts.");
	        // A malformed due date throws DateTimeParseException here, which render turns into a
	        // format hint.
	        return new OrderDocument.Options(stock, due.isSelected() ? LocalDate.parse(dueDate.getText().trim()) : null,
	                address.isSelected(), selectedBanks);
    }

    private void render() {
        // No render while closed, printing, not yet loaded, already loading or adjusting.
        if (closed || busy || prepared == null || loading || adjusting) return;
        final OrderDocument.Options options;
        // Invalid options clear the document, so printing stays disabled until a valid render
        // exists.
        try { options = options(); }
        catch (Exception ex) { document=null; message.setText(ex instanceof DateTimeParseException ?
                "Use a valid due date in YYYY-MM-DD format." : ex.getMessage()); controls(); return; }
        document = null;
        // Captures prepared, so the background job renders the data loaded at the moment of the
        // request.
        loading = true; controls(); int request = ++generation; Prepared source = prepared;
        message.setText("Updating the print preview…");
        WorkspaceUi.background(message, () -> OrderDocument.render(source.source().order(), source.source().branding(), source.source().config(), options), rendered -> {
            if (closed || request != generation) return;
            loading = false; document = rendered; renderedOptions = options; pages.removeAll();
            for (var image : rendered.pages()) {
                // Preview width is capped at 480 px for paper wider than 100 mm and 360 px
                // otherwise, never enlarging. Height keeps the aspect ratio. Example: a 1000×3000
                // page on an 80 mm roll shows at 360×1080.
                int width = Math.min(rendered.paper().widthMm() > 100 ? 480 : 360, image.getWidth());
                JLabel page = new JLabel(new ImageIcon(image.getScaledInstance(width, (int)Math.round((double)image.getHeight()*width/image.getWidth()), Image.SCALE_SMOOTH)));
                page.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE)); page.setAlignmentX(0.5f); pages.add(page); Theme.gap(pages, 16);
	            }
	            // The source's bank issue text, when not blank, is appended on its own line.
	            message.setText((printer.getSelectedItem() == null ? "Preview ready. A saved receipt printer is required to print."
	                    : "Ready · " + rendered.pages().size() + " page(s)")
	                    + (source.source().bankIssue().isBlank() ? "" : "\n" + source.source().bankIssue())); pages.revalidate();
            pages.repaint(); controls();
        }, error -> { if (!closed && request == generation) { loading = false; document = null; pages.removeAll(); pages.revalidate(); pages.repaint(); message.setText(error.getMessage()); controls(); } });
    }

	    private void controls() {
	        // Print needs an idle screen, a rendered document and a selected printer.
	        submit.setEnabled(!busy && !loading && document != null && printer.getSelectedItem() != null);
	        refresh.setEnabled(!busy && !loading && prepared != null); setup.setEnabled(!busy);
	        back.setEnabled(!busy);
	        printer.setEnabled(!busy && !loading); paper.setEnabled(!busy && !loading); copies.setEnabled(!busy);
	        boolean ready = !busy && !loading && prepared != null;
	        // hasInvoice drives visibility and holds while busy, so the invoice fields stay shown
	        // during a job. invoice also requires the screen to be ready before they are enabled.
	        boolean hasInvoice = prepared != null && prepared.source().order().documentType().matches("INVOICE|QUOTATION");
	        boolean invoice = ready && hasInvoice;
	        address.setEnabled(ready && prepared.source().order().data.path("delivery_address").isObject());
	        due.setVisible(hasInvoice);
	        accounts.setVisible(hasInvoice);
	        dueField.setVisible(hasInvoice && due.isSelected());
	        bankScroll.setVisible(hasInvoice && accounts.isSelected());
	        due.setEnabled(invoice); dueDate.setEnabled(invoice && due.isSelected());
	        accounts.setEnabled(invoice && !bankModel.isEmpty()); banks.setEnabled(invoice && accounts.isSelected());
	    }

    private void exportImages() {
        // Writes the pages already rendered; no new render is made.
        if (busy || loading || document == null) return;
        JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle("Save quotation images");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path folder = chooser.getSelectedFile().toPath();
        // The page list is copied before the background job. Files share a timestamp stem plus a
        // 1-based page number, such as stem-1.png and stem-2.png.
        List<BufferedImage> images = List.copyOf(document.pages()); String stem = "Shopfront-quote-"
                + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        busy = true; controls();
        WorkspaceUi.background(message, () -> {
            for (int i = 0; i < images.size(); i++) {
                Path output = folder.resolve(stem + "-" + (i + 1) + ".png");
                // CREATE_NEW fails if the file already exists, so nothing is overwritten. The
                // failure reaches the error callback, and pages already written remain.
                try (OutputStream stream = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                    ImageIO.write(images.get(i), "png", stream);
                }
            }
            return folder.toString();
        }, saved -> {
            busy = false; controls(); message.setText("Quotation saved in " + saved
                    + ". Attach the image to your message.");
        }, ex -> { busy = false; controls(); message.setText(ex.getMessage()); });
    }

    private void print() {
        // The pattern binds device only when a Device is selected.
        if (busy || loading || document == null || !(printer.getSelectedItem() instanceof LabelPrinting.Device device)) return;
        try {
            // If the settings changed since the preview, or cannot be read, printing is refused so
            // the user reviews exactly what will print.
            if (!options().equals(renderedOptions)) {
                render();
                message.setText("Review the updated preview, then click Print.");
                return;
            }
        } catch (Exception ex) {
            message.setText("Update the preview to check your print settings.");
            return;
        }
	        // Captures the document, order and copy count before the background job, so UI changes
	        // made during the print don't affect it.
	        OrderDocument.Document output = document; OrderRecord source = prepared.source().order(); int quantity = (Integer) copies.getValue();
        busy = true; controls(); message.setText("Checking the saved order before printing…");
	        WorkspaceUi.background(message, () -> {
	            // Re-fetches the order. Any change to its data since loading aborts with an
	            // IOException instead of printing stale details.
	            OrderRecord fresh = service.current(orderId);
	            if (!fresh.data.equals(source.data)) throw new IOException("This order changed. Reopen Print to use its latest details.");
	            return printing.printOrder(device, output, quantity);
	        },
            outcome -> { busy = false; controls(); message.setText(outcome.message()); if (!outcome.cancelled()) submit.setText("Print again"); },
            error -> { busy = false; controls(); message.setText(error.getMessage()); expired.apply(error); });
    }

    /**
     * Bumping generation makes every pending callback drop its result, and the cleared fields
     * block any later render or print.
     */
    @Override public void close() { closed = true; generation++; document = null; prepared = null; pages.removeAll(); }
}
