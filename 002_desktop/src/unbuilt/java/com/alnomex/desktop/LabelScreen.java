/*
 * Builds the barcode label screen: the user picks a product variant, a label count, a paper preset
 * or a custom millimetre size, and which fields appear on the label. Every option change goes
 * through updatePreview, which renders the label with LabelRenderer, checks that LabelPages
 * accepts it, and stores the outcome in rendered for the Preview panel and the print buttons.
 * submit sends that stored render through LabelPrinting on a SwingWorker. The fields sending and
 * currentRequest link the UI thread to the worker: submit sets them, and done() clears them and
 * restores the controls. Content toggles are saved as a bitmask per store and paper size through
 * LocalStore.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatter;

/**
 * Label design screen: options beside a live preview, with print actions anchored in a
 * common footer.
 */
final class LabelScreen extends JPanel {
    private final ProductCard product;
    private final StoreProfile store;
    final ProductImages.Thumbnail thumbnail;
    private final JComboBox<LabelItem> variant;
    /**
     * Label count, starting at 1 and limited to 1–9999. It only changes the footer summary and the
     * copy count of a full print; a test print always sends one label.
     */
    private final JSpinner quantity = spinner("labelQuantity", 1, 1, 9999);
    /**
     * A preset whose width or height is 0 makes paperSize and updatePreview read that dimension
     * from the width and height spinners. The printer-panel callback also treats the last item as
     * the fallback when no other preset matches a saved size.
     */
    private final JComboBox<PrintingPresets.Preset> paper =
            Theme.comboBox(PrintingPresets.forPurpose(PrinterPurpose.LABELS)
                    .toArray(PrintingPresets.Preset[]::new));
    /**
     * Custom size in millimetres, 40 × 30 by default. The spinners only count when the selected
     * preset has zero in the matching dimension.
     */
    private final JSpinner width = spinner("labelWidth", 40, 20, 150);
    private final JSpinner height = spinner("labelHeight", 30, 15, 150);
    /**
     * Defaults given here are replaced by loadOptions in the constructor. Their bits in the stored
     * mask are name 1, price 2, sku 4, numbers 8 and storeName 16.
     */
    private final JCheckBox name = check("Product name", "includeName", true);
    private final JCheckBox price = check("Price", "includePrice", true);
    private final JCheckBox sku = check("SKU", "includeSku", false);
    private final JCheckBox numbers = check("Barcode number", "includeNumbers", true);
    private final JCheckBox storeName = check("Store name", "includeStore", false);
    private final JLabel dimensions = Theme.label("", 12, Theme.MUTED, false);
    private final JLabel summary = Theme.label("", 15, Theme.INK, true);
    private final JLabel identifier = Theme.label("", 11, Theme.MUTED, false);
    private final JLabel state = Theme.label("", 12, Theme.GREEN, true);
    private final JTextArea notice = copy("", 12, Theme.MUTED);
    private final Preview preview = new Preview();
    /**
     * Holds the width and height spinners. The paper listener shows it only when the selected
     * preset has zero width.
     */
    private final JPanel custom = Theme.panel(new GridLayout(1, 2, 12, 0));
    private final Workspace workspace;
    private final LabelPrinting printing;
    private final LocalStore local;
    private final PrinterPanel printerPanel;
    private final JButton print = Theme.button("Print labels", true);
    private final JButton test = Theme.button("Test one label", false);
    private final JButton cancel = Theme.button("Cancel", false);
    private final JButton goBack;
    private final JLabel printerStatus = Theme.label("Finding installed printers…", 11, Theme.MUTED, false);
    private final Consumer<Boolean> lockNavigation;
    /**
     * Last result built by updatePreview. submit refuses to print while this is null or invalid.
     */
    private LabelRenderer.Result rendered;
    /**
     * True from submit until the worker's done(). While set, updatePreview leaves the print
     * buttons and printer status alone.
     */
    private boolean sending;
    /**
     * Created on the first submit and reused for every later print from this screen.
     */
    private SentryTelemetry.Trace barcodeTrace;
    /**
     * The request in flight. Both the cancel button and the hierarchy listener set its cancelled
     * flag, and done() sets it back to null.
     */
    private LabelPrinting.Request currentRequest;
    /**
     * The whole options column. submit disables it recursively and done() re-enables it.
     */
    private final JPanel fields;

    /**
     * Lays out the heading, the options card, the preview card and the footer in order, wires the
     * listeners, then loads the stored toggles and renders once. back runs from the Products
     * button, lockNavigation gets true while printing and false afterwards, and openSetup receives
     * this screen.
     */
    LabelScreen(ProductCard product, StoreProfile store, LabelPrinting printing,
            LocalStore local, Runnable back, Consumer<Boolean> lockNavigation,
            java.util.function.Consumer<LabelScreen> openSetup) {
        super(new BorderLayout(0, 0));
        setOpaque(false);
        this.product = product;
        this.store = store;
        this.printing = printing;
        this.local = local;
        this.lockNavigation = lockNavigation;
        // Cancel an in-flight print when the screen is removed.
        addHierarchyListener(event -> {
            // Only the change that makes the screen non-displayable counts. Other hierarchy
            // changes, and removal while nothing is printing, do nothing.
            if ((event.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
                    && !isDisplayable() && currentRequest != null) {
                currentRequest.cancelled().set(true);
                printing.cancel();
            }
        });
        JPanel heading = Theme.panel(new BorderLayout(20, 0));
        heading.setBorder(new EmptyBorder(8, 20, 8, 20));
        goBack = Theme.button("←  Products", false);
        goBack.setName("backToProducts");
        goBack.addActionListener(event -> back.run());
        heading.add(goBack, BorderLayout.WEST);
        JPanel title = Theme.column();
        Theme.add(title, Theme.label("Print barcode", 23, Theme.INK, true));
        Theme.gap(title, 2);
        Theme.add(title, Theme.label("A few details. A label that feels like yours.", 12, Theme.MUTED, false));
        heading.add(title);
        add(heading, BorderLayout.NORTH);
        Theme.Rounded options = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 22);
        options.setLayout(new BorderLayout());
        options.setBorder(Theme.pad(22, 24));
        fields = Theme.column();
        JPanel identity = Theme.panel(new BorderLayout(12, 0));
        thumbnail = new ProductImages.Thumbnail(product.title());
        thumbnail.setPreferredSize(new Dimension(60, 64));
        identity.add(thumbnail, BorderLayout.WEST);
        JPanel info = Theme.column();
        Theme.gap(info, 4);
        Theme.add(info, Theme.label("YOUR PRODUCT", 9, Theme.BLUE, true));
        Theme.gap(info, 7);
        JLabel productTitle = Theme.label(product.title(), 15, Theme.INK, true);
        productTitle.setToolTipText(product.title());
        productTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        Theme.add(info, productTitle);
        Theme.gap(info, 5);
        JLabel storeLabel = Theme.label(store.name(), 11, Theme.MUTED, false);
        storeLabel.setToolTipText(store.name());
        storeLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 19));
        Theme.add(info, storeLabel);
        identity.add(info);
        fixed(identity, 64);
        Theme.add(fields, identity);
        Theme.gap(fields, 20);
        // Built from the product's label items. It is enabled only with two or more items, so a
        // single variant shows but cannot change. With no items the selection is null, which
        // updatePreview reports as "No active variants".
        variant = Theme.comboBox(product.labels().toArray(LabelItem[]::new));
        variant.setName("labelVariant");
        variant.setEnabled(product.labels().size() > 1);
        Theme.tooltips(variant, value -> value == null ? "No active variants" : value.toString());
        Theme.add(fields, field("Variant", variant));
        Theme.gap(fields, 14);
        JPanel stock = Theme.panel(new GridLayout(2, 1, 0, 10));
        stock.add(field("Number of labels", quantity));
        paper.setName("labelPaper");
        PrintingPresets.decorate(paper);
        stock.add(field("Label size", paper));
        fixed(stock, 134);
        Theme.add(fields, stock);
        JLabel templateHint = Theme.label("Choose the size loaded in your printer.", 10, Theme.MUTED, false);
        templateHint.setToolTipText("Changes apply to this print. Save settings to remember them.");
        Theme.add(fields, templateHint);
        custom.add(field("Width · mm", width));
        custom.add(field("Height · mm", height));
        custom.setBorder(new EmptyBorder(12, 0, 0, 0));
        fixed(custom, 77);
        Theme.add(fields, custom);
        // Starts hidden. Only the paper listener changes its visibility afterwards.
        custom.setVisible(false);
        Theme.gap(fields, 18);
        JSeparator line = new JSeparator();
        line.setForeground(Theme.LINE);
        fixed(line, 1);
        Theme.add(fields, line);
        Theme.gap(fields, 17);
        Theme.add(fields, Theme.label("Make it yours", 15, Theme.INK, true));
        Theme.gap(fields, 5);
        Theme.add(fields, Theme.label("Choose what appears on each label.", 11, Theme.MUTED, false));
        Theme.gap(fields, 9);
        // Zero rows with two columns lets the grid add rows as needed, so the five toggles fill
        // three rows.
        JPanel toggles = Theme.panel(new GridLayout(0, 2, 4, 3));
        for (JCheckBox toggle : new JCheckBox[]{name, price, numbers, sku, storeName}) toggles.add(toggle);
        fixed(toggles, 93);
        Theme.add(fields, toggles);
        Theme.gap(fields, 12);
        identifier.setName("labelIdentifier");
        identifier.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        Theme.add(fields, identifier);
        options.add(fields, BorderLayout.NORTH);
        Theme.Rounded previewCard = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 22);
        previewCard.setLayout(new BorderLayout());
        previewCard.setBorder(Theme.pad(20, 22));
        JPanel previewHeader = Theme.panel(new BorderLayout());
        JPanel previewTitle = Theme.column();
        Theme.add(previewTitle, Theme.label("A little preview", 18, Theme.INK, true));
        Theme.gap(previewTitle, 6);
        Theme.add(previewTitle, dimensions);
        previewHeader.add(previewTitle);
        JLabel live = Theme.label("●  LIVE", 10, Theme.GREEN, true);
        previewHeader.add(live, BorderLayout.EAST);
        previewHeader.setBorder(new EmptyBorder(0, 0, 12, 0));
        // Receives paperSize to read the current stock size, a callback that applies saved
        // settings, updatePreview to run on printer changes, and an action that opens setup for
        // this screen.
        this.printerPanel = new PrinterPanel(printing, local,
                LabelScreen.this::paperSize,
                saved -> {
                    width.setValue(saved.widthMm());
                    height.setValue(saved.heightMm());
                    int selected = paper.getItemCount() - 1;
                    for (int i = 0; i < paper.getItemCount() - 1; i++) {
                        if (paper.getItemAt(i).width() == saved.widthMm()
                                && paper.getItemAt(i).height() == saved.heightMm()) {
                            selected = i;
                        }
                    }
                    paper.setSelectedIndex(selected);
                }, LabelScreen.this::updatePreview,
                () -> openSetup.accept(LabelScreen.this));
        JPanel previewTop = Theme.panel(new BorderLayout(0, 0));
        previewTop.add(previewHeader, BorderLayout.NORTH);
        printerPanel.setBorder(new EmptyBorder(0, 0, 14, 0));
        previewTop.add(printerPanel);
        previewCard.add(previewTop, BorderLayout.NORTH);
        preview.setName("labelPreview");
        previewCard.add(preview);
        JPanel previewBottom = Theme.column();
        previewBottom.setBorder(new EmptyBorder(17, 0, 0, 0));
        state.setName("labelState");
        Theme.add(previewBottom, state);
        Theme.gap(previewBottom, 6);
        notice.setName("labelNotice");
        notice.setPreferredSize(new Dimension(200, 36));
        notice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        Theme.add(previewBottom, notice);
        previewCard.add(previewBottom, BorderLayout.SOUTH);
        workspace = new Workspace(options, previewCard);
        JScrollPane scrolling = Theme.scroll(workspace);
        scrolling.setName("labelScroll");
        add(scrolling);
        JPanel footer = new JPanel(new BorderLayout(20, 0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(Theme.pad(8, 20));
        JPanel footerText = Theme.column();
        summary.setName("labelSummary");
        Theme.add(footerText, summary);
        Theme.gap(footerText, 5);
        printerStatus.setName("printerStatus");
        printerStatus.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        Theme.add(footerText, printerStatus);
        footer.add(footerText);
        print.setName("printLabels");
        print.setEnabled(false);
        print.setIcon(new Theme.Glyph("barcode", 18, ColorToken.ACTION_ON_PRIMARY));
        test.setName("testLabel");
        test.setEnabled(false);
        cancel.setName("cancelPrint");
        cancel.setVisible(false);
        JPanel printActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        printActions.add(cancel);
        printActions.add(test);
        printActions.add(print);
        footer.add(printActions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        // Both buttons go through submit; true asks for a single test label.
        print.addActionListener(event -> submit(false));
        test.addActionListener(event -> submit(true));
        // Disabling the button stops a second cancel. done() hides it once the worker finishes.
        cancel.addActionListener(event -> {
            // Cancellation stops the main queue; a copy already at the driver may still print.
            if (currentRequest != null) currentRequest.cancelled().set(true);
            printing.cancel();
            cancel.setEnabled(false);
            printerStatus.setText("Cancelling… Some queued labels may still print.");
        });
        variant.addActionListener(event -> updatePreview());
        // A paper change can reveal or hide the custom fields, loads the toggles stored for the
        // new size, and revalidates because the options column changes height.
        paper.addActionListener(event -> {
            PrintingPresets.Preset selected = (PrintingPresets.Preset) paper.getSelectedItem();
            custom.setVisible(selected.width() == 0);
            if (printerPanel != null) printerPanel.stockChanged();
            loadOptions();
            workspace.revalidate();
            updatePreview();
        });
        // Quantity needs no option reload; it only changes the summary line.
        quantity.addChangeListener(event -> updatePreview());
        // Width and height are part of the storage key, so editing them reloads toggles just as a
        // preset change does.
        for (JSpinner number : new JSpinner[]{width, height}) number.addChangeListener(event -> {
            if (printerPanel != null) printerPanel.stockChanged();
            loadOptions();
            updatePreview();
        });
        // Saves after rendering so the mask matches what the preview shows. loadOptions uses
        // setSelected, which fires no action event, so loading never triggers a save.
        for (JCheckBox toggle : new JCheckBox[]{name, price, sku, numbers, storeName})
            toggle.addActionListener(event -> {
                updatePreview();
                saveOptions();
            });
        // Toggles must be loaded first so that the first render uses the stored choices.
        loadOptions();
        updatePreview();
    }

    /**
     * true asks the printer panel to reload saved settings; false only refreshes it.
     */
    void refreshPrinters(boolean reloadSaved) {
        if (reloadSaved) {
            printerPanel.reloadSaved();
        } else {
            printerPanel.refresh();
        }
    }

    /**
     * Renders the current product, variant and toggles at the size and dpi from the given settings
     * instead of the selected paper. It does not touch rendered or the preview.
     */
    LabelRenderer.Result setupSample(PrinterSettings settings) {
        return LabelRenderer.render(product.title(), store.name(), (LabelItem) variant.getSelectedItem(),
                new LabelRenderer.Options(settings.widthMm(), settings.heightMm(), name.isSelected(),
                        price.isSelected(), sku.isSelected(), numbers.isSelected(), storeName.isSelected()),
                settings.dpi());
    }

    /** Rebuild the preview and print state after any option change. */
    private void updatePreview() {
        // Callbacks can fire before the constructor has built the printer panel and workspace.
        if (printerPanel == null || workspace == null) return;
        // Width and height resolve separately. For example, a 0 × 0 preset with spinners at 50 and
        // 25 gives 50 × 25, while a 40 × 30 preset ignores the spinners.
        PrintingPresets.Preset selected = (PrintingPresets.Preset) paper.getSelectedItem();
        int w = selected.width() == 0 ? (Integer) width.getValue() : selected.width();
        int h = selected.height() == 0 ? (Integer) height.getValue() : selected.height();
        LabelItem item = (LabelItem) variant.getSelectedItem();
        // With no variant selected, both price and sku are disabled.
        price.setEnabled(item != null && !item.price().isBlank());
        sku.setEnabled(item != null && !item.sku().isBlank());
        PrinterSettings settings = printerPanel.settings();
        LabelRenderer.Result result = LabelRenderer.render(product.title(), store.name(), item,
                new LabelRenderer.Options(w, h, name.isSelected(), price.isSelected(),
                        sku.isSelected(), numbers.isSelected(), storeName.isSelected()),
                settings.dpi());
        // LabelPages is built only as a check and then dropped. If it throws, the result becomes
        // invalid and carries the exception message, so the preview shows its placeholder and
        // printing stays off.
        if (result.valid()) {
            try {
                new LabelPages(result, settings, 1, LabelPages.paper(settings));
            } catch (PrinterException unsafe) {
                result = new LabelRenderer.Result(null, unsafe.getMessage(), false);
            }
        }
        // All preview inputs are set before repaint so the painter never mixes an old size with a
        // new image.
        rendered = result;
        preview.result = result;
        preview.settings = settings;
        preview.widthMm = w;
        preview.heightMm = h;
        preview.repaint();
        dimensions.setText(w + " × " + h + " mm  ·  Preview fits your window");
        int copies = (Integer) quantity.getValue();
        // For example, 1 copy at 40 × 30 reads "1 label · 40 × 30 mm" and 12 copies read "12
        // labels · 40 × 30 mm".
        summary.setText(copies + (copies == 1 ? " label" : " labels") + "  ·  " + w + " × " + h + " mm");
        identifier.setText(item == null ? "No active variants" : "Barcode  ·  " + item.barcode());
        identifier.setToolTipText(identifier.getText());
        state.setText(result.valid()
                ? "Your label is taking shape"
                : "Check your label options");
        state.setForeground(result.valid() ? Theme.GREEN : Theme.color(ColorToken.WARNING));
        // A compact barcode (module 1) takes priority over the shortened-name message. An invalid
        // result shows its error text.
        notice.setText(result.valid()
                ? (result.module() == 1 ? "Compact barcode fitted to your paper. Test one label and check it with your scanner."
                        : result.shortened()
                        ? "Long names are shortened to fit. The barcode value stays complete."
                        : "Start with one test label to check alignment and scan the barcode.")
                : result.error());
        // While a print is running, submit and done() own the buttons and status. done() clears
        // sending before calling back here.
        if (!sending) {
            printerStatus.setText(printerPanel.status());
            printerStatus.setToolTipText(printerPanel.status());
            print.setEnabled(result.valid() && printerPanel.ready());
            test.setEnabled(print.isEnabled());
            // A valid label with a printer that isn't ready gets a muted state. The text depends
            // on whether a device is chosen at all.
            if (result.valid() && !printerPanel.ready()) {
                state.setText(printerPanel.device() == null ? "Your label is ready for a printer" : "Check your printer");
                state.setForeground(Theme.MUTED);
                notice.setText(printerPanel.status());
            }
        }
        // Notice text and the custom fields change the card heights, so the workspace lays out
        // again.
        workspace.revalidate();
    }

    // Content choices are remembered per store and label size.
    private void loadOptions() {
        // The mask is keyed by store id and the resolved width and height. For example, mask 11 (1
        // + 2 + 8) turns on name, price and numbers and turns off sku and store name.
        int[] dimensions = paperSize();
        int mask = local.labelOptions(store.id(), dimensions[0], dimensions[1]);
        name.setSelected((mask & 1) != 0);
        price.setSelected((mask & 2) != 0);
        sku.setSelected((mask & 4) != 0);
        numbers.setSelected((mask & 8) != 0);
        storeName.setSelected((mask & 16) != 0);
    }

    private void saveOptions() {
        int[] dimensions = paperSize();
        // The inverse of loadOptions, using the same bit for each toggle.
        int mask = (name.isSelected() ? 1 : 0) | (price.isSelected() ? 2 : 0)
                | (sku.isSelected() ? 4 : 0) | (numbers.isSelected() ? 8 : 0)
                | (storeName.isSelected() ? 16 : 0);
        try {
            local.saveLabelOptions(store.id(), dimensions[0], dimensions[1], mask);
        } catch (IOException storageFailure) {
            // The message goes to the footer status, which the next updatePreview replaces.
            printerStatus.setText("Label choices could not be saved on this computer.");
        }
    }

    /**
     * Returns {width, height} in millimetres, resolved the same way as in updatePreview.
     */
    private int[] paperSize() {
        PrintingPresets.Preset selected = (PrintingPresets.Preset) paper.getSelectedItem();
        return new int[]{
                selected.width() == 0 ? (Integer) width.getValue() : selected.width(),
                selected.height() == 0 ? (Integer) height.getValue() : selected.height()};
    }

    /** Validate the current options again, lock controls, and print off the UI thread. */
    private void submit(boolean one) {
        // Also ignores clicks while LabelPrinting reports busy. rendered is the result of the last
        // updatePreview, so the request matches the preview on screen.
        if (sending || printing.busy() || rendered == null || !rendered.valid() || !printerPanel.ready()) return;
        if (barcodeTrace == null) barcodeTrace = SentryTelemetry.trace("barcode_print");
        barcodeTrace.step(one ? "barcode:test_requested" : "barcode:print_requested");
        LabelPrinting.Request request = new LabelPrinting.Request(printerPanel.device(), rendered,
                printerPanel.settings(), one ? 1 : (Integer) quantity.getValue());
        // Stored before the worker starts so that cancel and the hierarchy listener can reach it.
        currentRequest = request;
        sending = true;
        goBack.setEnabled(false);
        lockNavigation.accept(true);
        printerPanel.setBusy(true);
        // Locks every option control so the render being printed cannot change mid-job.
        enable(fields, false);
        print.setEnabled(false);
        test.setEnabled(false);
        cancel.setVisible(true);
        cancel.setEnabled(true);
        printerStatus.setText(one ? "Sending one test label…" : "Sending your labels…");
        // The returned action stops the loading animation and is run first in done().
        java.lang.Runnable finishLoading = LoadingIndicator.start(printerStatus);
        new SwingWorker<LabelPrinting.Outcome, Void>() {
            // Runs on the worker thread. Anything thrown here reaches done() as an
            // ExecutionException from get().
            @Override protected LabelPrinting.Outcome doInBackground() throws Exception {
                return printing.print(request);
            }
            // Runs on the Swing event thread. currentRequest is cleared first. If the screen is
            // gone, the rest is skipped, including the navigation unlock.
            @Override protected void done() {
                finishLoading.run();
                currentRequest = null;
                if (!isDisplayable()) return;
                sending = false;
                goBack.setEnabled(true);
                lockNavigation.accept(false);
                printerPanel.setBusy(false);
                enable(fields, true);
                // enable(fields, true) has just enabled the variant box, so its rule of two or
                // more items is applied again.
                variant.setEnabled(product.labels().size() > 1);
                cancel.setVisible(false);
                // Runs with sending false, so buttons and status are rebuilt from the printer
                // state. The outcome message below then replaces the status and notice.
                updatePreview();
                try {
                    // get() returns at once because the worker has finished.
                    LabelPrinting.Outcome outcome = get();
                    if (barcodeTrace != null) barcodeTrace.success(
                            outcome.cancelled() ? "barcode:cancelled" : "barcode:spooled");
                    printerStatus.setText(outcome.message());
                    printerStatus.setToolTipText(outcome.message());
                    notice.setText(outcome.message());
                    state.setText(outcome.cancelled() ? "Print job cancelled" : "Sent to the printer queue");
                    state.setForeground(outcome.cancelled() ? Theme.MUTED : Theme.GREEN);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that get() cleared.
                    Thread.currentThread().interrupt();
                    notice.setText("Printing interrupted. Check the queue before trying again.");
                } catch (ExecutionException failed) {
                    if (barcodeTrace != null) barcodeTrace.failure(failed.getCause(),
                            one ? "barcode:test" : "barcode:print");
                    String message = failed.getCause().getMessage();
                    notice.setText(message);
                    printerStatus.setText("Check your printer and try a test label.");
                    state.setText("Printing needs your attention");
                    state.setForeground(Theme.color(ColorToken.WARNING));
                }
            }
        }.execute();
    }

    /**
     * Walks every descendant, so the inner parts of spinners and combo boxes change along with
     * their parents.
     */
    private static void enable(Container parent, boolean enabled) {
        for (Component child : parent.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof Container nested) enable(nested, enabled);
        }
    }

    private static JCheckBox check(String text, String name, boolean selected) {
        JCheckBox c = new JCheckBox(text, selected);
        c.setName(name);
        c.setOpaque(false);
        c.setFont(Theme.font(12, false));
        return c;
    }

    /**
     * Integer editor with format "0", so there are no grouping separators. Committing on each
     * valid edit fires change listeners while the user types, and invalid text is reverted when
     * focus leaves.
     */
    private static JSpinner spinner(String name, int value, int min, int max) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
        s.setName(name);
        s.setEditor(new JSpinner.NumberEditor(s, "0"));
        JFormattedTextField input =
                ((JSpinner.DefaultEditor) s.getEditor()).getTextField();
        input.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        input.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        ((DefaultFormatter) input.getFormatter()).setCommitsOnValidEdit(true);
        return s;
    }
    /** A caption above a control, both at fixed heights. */
    private static JPanel field(String text, JComponent control) {
        JPanel p = Theme.column();
        JLabel label = Theme.label(text, 11, Theme.INK, true);
        label.setLabelFor(control);
        Theme.add(p, label);
        Theme.gap(p, 8);
        fixed(control, 40);
        Theme.add(p, control);
        fixed(p, 65);
        return p;
    }

    /**
     * Pins the height in all three size hints and leaves the width free to stretch up to
     * Integer.MAX_VALUE.
     */
    private static void fixed(JComponent c, int height) {
        (c).setPreferredSize(new Dimension(100, height));
        (c).setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        (c).setMinimumSize(new Dimension(0, height));
    }

    /**
     * A read-only, non-focusable text area that wraps at word boundaries and acts as a multi-line
     * label.
     */
    private static JTextArea copy(String text, int size, Color color) {
        JTextArea area = new JTextArea(text);
        area.setFont(Theme.font(size, false));
        area.setForeground(color);
        area.setOpaque(false);
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return area;
    }

    /** Scrollable workspace that stacks options above the preview on narrow windows. */
    private static final class Workspace extends JPanel implements Scrollable {
        private final JPanel options;
        private final JPanel preview;

        Workspace(JPanel options, JPanel preview) {
            super(null);
            setOpaque(false);
            this.options = options;
            this.preview = preview;
            add(options);
            add(preview);
        }

        private int availableWidth() {
            // Inside a scroll pane the viewport width is used, because this panel's own width may
            // not have been updated yet during layout.
            return getParent() instanceof JViewport v ? v.getWidth() : getWidth();
        }

        /**
         * Below 980 px of available width the cards stack vertically.
         */
        private boolean stacked() { return availableWidth() < 980; }

        private int optionHeight() { return options.getPreferredSize().height; }

        @Override
        public Dimension getPreferredSize() {
            // The preview is given at least 480 px. For example, options at 700 px give 700 + 480
            // + 42 = 1222 when stacked (a 22 px gap plus a 20 px bottom margin) and max(700, 480)
            // + 20 = 720 side by side. The width of 800 is nominal because the viewport width is
            // tracked.
            int previewHeight = Math.max(480, preview.getPreferredSize().height);
            return new Dimension(800, stacked()
                    ? optionHeight() + previewHeight + 42
                    : Math.max(optionHeight(), previewHeight) + 20);
        }
        @Override
        public void doLayout() {
            // Leaves a 32 px margin on each side.
            int w = getWidth() - 64;
            if (stacked()) {
                int h = optionHeight();
                options.setBounds(32, 0, w, h);
                preview.setBounds(32, h + 22, w, Math.max(480, preview.getPreferredSize().height));
            } else {
                // The options card takes 36% of the inner width, up to 410 px. For example, a 1200
                // px viewport gives w = 1136 and left = 408, with the preview at x 462 and 706 px
                // wide. At 1300 px the options card is capped at 410.
                int left = Math.min(410, (int) (w * 0.36));
                int h = getHeight() - 20;
                options.setBounds(32, 0, left, h);
                preview.setBounds(32 + left + 22, 0, w - left - 22, h);
            }
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 24; }

        /**
         * One page minus 40 px, so consecutive pages overlap by 40 px.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return visibleRect.height - 40; }

        /**
         * Following the viewport width means the workspace never scrolls horizontally.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        /**
         * Stretches to fill a taller viewport. Otherwise it keeps its preferred height and scrolls
         * vertically.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport viewport && viewport.getHeight() > getPreferredSize().height;
        }
    }

    /** Scaled preview of one label with the printer offsets and orientation applied. */
    private static final class Preview extends JComponent {
        /**
         * Written by updatePreview just before repaint.
         */
        LabelRenderer.Result result;
        PrinterSettings settings;
        int widthMm, heightMm;

        @Override public Dimension getPreferredSize() { return new Dimension(100, 240); }
        @Override protected void paintComponent(Graphics graphics) {
            // Works on a copy that is disposed at the end, so rendering hints and clips do not
            // leak to other painting.
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.quality(g);
            int w = getWidth();
            int h = getHeight();
            g.setColor(Theme.color(ColorToken.PRINT_PREVIEW));
            g.fillRoundRect(0, 0, w, h, 18, 18);
            g.setColor(Theme.color(ColorToken.PRINT_PREVIEW_EDGE));
            // Background dot grid on an 18 px pitch, starting 17 px in.
            for (int x = 17; x < w; x += 18) for (int y = 17; y < h; y += 18) g.fillOval(x, y, 2, 2);
            if (result == null || !result.valid()) {
                new Theme.Glyph("barcode", 44, ColorToken.PRINT_PREVIEW_PLACEHOLDER)
                        .paintIcon(this, g, w / 2 - 22, h / 2 - 44);
                g.setFont(Theme.font(14, true));
                g.setColor(Theme.INK);
                String text = "Adjust the options to see your label";
                g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h / 2 + 25);
            } else {
                // Keeps 100 px across and 86 px down for margins and measurement text while
                // keeping the aspect ratio. For example, a 400 × 300 panel and a 320 × 240 image
                // give min(300/320, 214/240) ≈ 0.892, so the label is drawn at 285 × 214.
                double scale = Math.min((w - 100.0) / result.image().getWidth(),
                        (h - 86.0) / result.image().getHeight());
                int iw = (int) (result.image().getWidth() * scale);
                int ih = (int) (result.image().getHeight() * scale);
                int x = (w - iw) / 2;
                int y = (h - ih) / 2;
                // Nine translucent rounded rectangles, each 1 px smaller than the last and shifted
                // 4 px down, build up a soft shadow.
                for (int i = 9; i > 0; i--) {
                    g.setColor(Theme.alpha(Theme.INK, 3));
                    g.fillRoundRect(x - i, y + 4 - i, iw + i * 2, ih + i * 2, 10, 10);
                }
                // Nearest-neighbour scaling keeps barcode bars sharp instead of blurring their
                // edges.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER));
                g.fillRect(x, y, iw, ih);
                // Draw within the exact paper rectangle so preview offsets cannot wander
                // onto the canvas.
                Graphics2D paper = (Graphics2D) g.create();
                paper.clipRect(x, y, iw, ih);
                paper.translate(x, y);
                // Converts the printer offsets from millimetres to preview pixels using the drawn
                // scale. For example, 2 mm right on a 40 mm label drawn 285 px wide moves about 14
                // px. Offsets are applied before the rotation, so they keep their on-screen
                // direction.
                paper.translate(settings.rightMm() * iw / widthMm, settings.downMm() * ih / heightMm);
                if (settings.upsideDown()) {
                    // Moving to the far corner before rotating by π turns the image 180° inside
                    // the same rectangle.
                    paper.translate(iw, ih);
                    paper.rotate(Math.PI);
                }
                paper.drawImage(result.image(), 0, 0, iw, ih, null);
                paper.dispose();
                g.setColor(Theme.color(ColorToken.PRINT_PREVIEW_MEASURE));
                // A width ruler 17 px above the label with end ticks, the width in millimetres
                // above it, and a size caption 27 px below the label.
                g.drawLine(x, y - 17, x + iw, y - 17);
                g.drawLine(x, y - 21, x, y - 13);
                g.drawLine(x + iw, y - 21, x + iw, y - 13);
                g.setFont(Theme.font(10, false));
                g.setColor(Theme.MUTED);
                String measurement = widthMm + " mm";
                g.drawString(measurement, (w - g.getFontMetrics().stringWidth(measurement)) / 2, y - 25);
                String bottom = "ONE LABEL  ·  " + widthMm + " × " + heightMm + " mm";
                g.setFont(Theme.font(9, true));
                g.drawString(bottom, (w - g.getFontMetrics().stringWidth(bottom)) / 2, y + ih + 27);
            }
            g.dispose();
        }
    }
}
