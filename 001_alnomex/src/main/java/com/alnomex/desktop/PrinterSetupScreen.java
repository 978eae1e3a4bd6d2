/*
 * Runs a three-step printer setup flow in Swing for either barcode labels or checkout receipts:
 * find a printer, get it connected or its driver installed, then pick the paper and send a test
 * print. The `step`, `purpose` and a set of flags (`busy`, `scanning`, `selecting`,
 * `awaitingPrinter`, `testSent`) hold the state. `render` rebuilds the form from that state after
 * each change. Slow work runs on `SwingWorker`s: printer discovery, driver preparation and
 * install, test printing and system actions. Their `done` callbacks write the results back on the
 * event thread and render again. A `generation` counter makes late scan results be dropped. The
 * `selecting` flag keeps listeners quiet while code changes the controls itself. When no
 * `MacPrinterSettings` is given, the flow checks the Windows driver inventory and can install a
 * driver package; otherwise it sends the user to the system printer settings.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Uses a `BorderLayout`: the title and step trail at the top, a scrollable workspace in the centre
 * holding the form card and the artwork card, and a footer at the bottom with the hint and the two
 * main action buttons.
 */
final class PrinterSetupScreen extends JPanel {
    /**
     * Lets lambdas that throw `IOException`, such as opening system settings or a browser, be
     * passed to `action`, which runs them on a worker thread and shows any failure as a message.
     */
    @FunctionalInterface
    private interface IoAction { void run() throws IOException; }

    /**
     * Paints the illustration beside the form. In step 2 with a valid sample, it draws the
     * rendered sample scaled to fit, with its size in millimetres. Otherwise it draws a vector
     * printer in a fixed 310×350 design space, and the detail on the paper depends on the purpose.
     */
    private final class Artwork extends JPanel {
        /**
         * Transparent so the rounded card behind it shows through; 330×430 is only the preferred
         * size, since the workspace layout sets the real bounds.
         */
        Artwork() { setOpaque(false); setPreferredSize(new Dimension(330, 430)); }
        @Override protected void paintComponent(Graphics graphics) {
            // Draws on a copy of the graphics context so the translate and scale below don't leak
            // into other painting; the copy is disposed at the end.
            super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            int w = getWidth(); int h = getHeight();
            g.setFont(Theme.font(10, true)); g.setColor(Theme.BLUE);
            // The headline is drawn at baseline y = 25 across the full component width, and its
            // text is chosen by the current purpose.
            centered(g, ui(purpose == PrinterPurpose.LABELS ? "smallLabelsBigPossibilities" : "aGoodSaleEndsWithAGoodReceipt").render(), w, 25);
            if (step == 2 && sample != null && sample.valid()) {
                // Math.min keeps the aspect ratio. For example, a 330×430 area and a 400×300 image
                // give min(288/400, 290/300) = 0.72, so it draws 288×216. A small image is scaled
                // up: a 100×100 image in the same area gets min(2.88, 2.9) = 2.88.
                BufferedImage image = sample.image(); double scale = Math.min((w - 42.0) / image.getWidth(), (h - 140.0) / image.getHeight());
                // Centres the image horizontally, and vertically too but 10 px higher, which
                // leaves room for the two caption lines drawn near the bottom.
                int iw = (int) (image.getWidth() * scale); int ih = (int) (image.getHeight() * scale); int x = (w - iw) / 2; int y = (h - ih) / 2 - 10;
                // The shadow is a rounded rectangle 4 px wider on each side and shifted 7 px down,
                // painted before the image so it peeks out below it.
                g.setColor(Theme.color(ColorToken.PRINTER_ART_SHADOW)); g.fillRoundRect(x - 4, y + 7, iw + 8, ih + 5, 12, 12);
                g.drawImage(image, x, y, iw, ih, null);
                // Labels show width × height, for example "40 × 30 mm"; receipts show only the
                // width, such as "80 mm", because a receipt's height is derived in `settings`.
                g.setFont(Theme.font(12, true)); g.setColor(Theme.INK); centered(g, settings().widthMm() + (purpose == PrinterPurpose.LABELS ? " × " + settings().heightMm() : "") + " mm", w, h - 57);
                g.setFont(Theme.font(11, false)); g.setColor(Theme.MUTED); centered(g, ui("previewEnlargedToFitYourScreen").render(), w, h - 34);
            } else {
                // Fits the 310×350 design space into the width minus 20 and the height minus 95,
                // then centres it and shifts it 15 px down. For 330×430 the scale is min(1,
                // 335/350) ≈ 0.957, so the x offset is (330 − 296.7) / 2 ≈ 16.6.
                double scale = Math.min((w - 20) / 310.0, (h - 95) / 350.0); g.translate((w - 310.0 * scale) / 2.0, (h - 350.0 * scale) / 2.0 + 15); g.scale(scale, scale);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_HALO)); g.fillOval(19, 55, 274, 274);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_GROUND)); g.fillOval(52, 278, 214, 25);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_BODY)); g.fillRoundRect(40, 125, 230, 158, 28, 28);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_BODY_HIGHLIGHT)); g.fillRoundRect(40, 103, 230, 109, 28, 28);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_SLOT)); g.fillRoundRect(58, 169, 195, 28, 9, 9);
                g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER)); g.fillRoundRect(82, 35, 149, 148, 7, 7);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_PAPER_LINE)); g.fillRect(92, 46, 129, 3);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_TEXT)); g.setFont(Theme.font(11, true)); g.drawString(ui("alnomexCom").render(), 103, 77);
                // Labels get a barcode glyph on the paper. Receipts get four text-like rows: a
                // short bar alternating 62 and 82 units wide (i % 2 * 20), plus a 15-unit "price"
                // bar at x = 195, spaced 15 units apart from y = 91.
                if (purpose == PrinterPurpose.LABELS) new Theme.Glyph("barcode", 104, ColorToken.PRINTER_ART_BARCODE).paintIcon(this, g, 104, 78);
                else { g.setColor(Theme.color(ColorToken.PRINTER_ART_DETAIL)); for (int i = 0; i < 4; i++) { g.fillRoundRect(102, 91 + i * 15, 62 + i % 2 * 20, 4, 2, 2); g.fillRect(195, 91 + i * 15, 15, 4); } }
                g.setColor(Theme.color(ColorToken.PRINTER_ART_READY)); g.fillOval(234, 224, 9, 9); g.setColor(Theme.color(ColorToken.PRINTER_ART_FOOT)); g.fillRoundRect(60, 246, 62, 7, 3, 3);
                // These coordinates are in design space, so the caption is centred across 310
                // rather than the component width. Step 0 gets its own caption; step 1, and step 2
                // without a valid sample, share the other one.
                g.setFont(Theme.font(12, true)); g.setColor(Theme.INK); centered(g, ui(step == 0 ? "yourPrinterYourWay" : "weLlTakeCareOfTheDetails").render(), 310, 329);
            }
            g.dispose();
        }
        /**
         * Centres horizontally by half the leftover width; text wider than `width` gets a negative
         * x and is clipped on both sides.
         */
        private void centered(Graphics2D g, String text, int width, int y) { g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, y); }
    }

    private final LabelPrinting printing;
    private final LocalStore local;
    private final DriverInstaller drivers;
    private final MacPrinterSettings mac; private final Consumer<PrinterPurpose> back;
    /**
     * `labelSample` builds the label preview for a set of settings. `lockNavigation` gets true
     * when a long job starts and false when it ends. `back` gets the saved purpose after a
     * successful save, or null when the user leaves without saving.
     */
    private final Consumer<Boolean> lockNavigation; private final Function<PrinterSettings, LabelRenderer.Result> labelSample;
    private final JPanel body = Theme.column(); private final JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 24);
    /**
     * `paperMeasurements` and `testFeedback` are created by `testOptions` on each step-2 render,
     * so they stay null until step 2 has been shown; the listeners check for null before touching
     * them.
     */
    private JPanel paperMeasurements; private JPanel testFeedback; private final Artwork artwork = new Artwork(); private final JLabel[] steps = new JLabel[3];
    /**
     * Captions are stored as `UiText` keys rather than strings, so the `LocalizedText` bindings
     * can render them again when the language changes.
     */
    private UiText primaryText = ui("continue"); private UiText secondaryText = ui("setUpLater"); private UiText testPrintText = ui("testOneLabel");
    private final JButton goBack = button(ui("back"), false); private final JButton primary = Theme.button("", true); private final JButton secondary = Theme.button("", false); private final JButton labels = button(ui("barcodeLabels"), false);
    private final JButton receipts = button(ui("checkoutReceipts"), false); private final JComboBox<LabelPrinting.Device> queues = Theme.comboBox();
    private final JComboBox<DriverCatalog.Model> models = Theme.comboBox(); private final JComboBox<DriverCatalog.Package> packages = Theme.comboBox();
    /**
     * The brand list is filled once from the catalog and never changes with the purpose; only
     * models, packages, queues and paper are refilled.
     */
    private final JComboBox<DriverCatalog.Brand> brands = Theme.comboBox(DriverCatalog.brands().toArray(DriverCatalog.Brand[]::new)); private final JComboBox<PrintingPresets.Preset> paper = Theme.comboBox();
    private final JButton testPrint = Theme.button("", false); private Runnable receiptCustomization;
    /**
     * Sets the action behind the receipt "customize" and preview buttons, then renders so the
     * step-2 buttons and captions pick it up.
     */
    void receiptSettings(Runnable action) { receiptCustomization = action; render(); }
    /**
     * Width 20–210 mm (default 40), height 15–297 mm (default 30). The dpi combo's index 0 means
     * 203 and index 1 means 300, and `apply`, `settings` and `restoreCustomStock` all rely on that
     * order.
     */
    private final JSpinner width = integer(40, 20, 210); private final JSpinner height = integer(30, 15, 297); private final JComboBox<String> dpi = Theme.comboBox(new String[]{"203", "300"});
    /**
     * Direction index 1 means upside down. Both offsets range −10.0 to 10.0 mm in 0.1 mm steps.
     */
    private final JComboBox<String> direction = Theme.comboBox(new String[]{"NORMAL", "UPSIDE_DOWN"}); private final JSpinner right = offset(); private final JSpinner down = offset();
    private UiText messageText = ui("checkingYourPrinters"); private UiText footerText = ui("yourPrintersOneSimpleSetup"); private final JTextArea message = copy("", 12, Theme.MUTED); private final JLabel footerHint = Theme.label("", 11, Theme.MUTED, false);
    private final JProgressBar progress = new JProgressBar(0, 100); private final Timer poll;
    /**
     * The driver inventory starts as unknown and is replaced only by the result of a finished
     * scan.
     */
    private WindowsPrinterDrivers.Snapshot inventory = WindowsPrinterDrivers.Snapshot.unknown(); private List<LabelPrinting.Device> devices = List.of(); private PrinterPurpose purpose = PrinterPurpose.LABELS;
    /**
     * `generation` is raised on every scan, on leave and when the panel stops being displayable; a
     * scan result whose captured value no longer matches is thrown away. `selecting` marks
     * code-driven control changes so their listeners do nothing.
     */
    private int step; private int generation; private boolean scanning; private boolean busy; private boolean selecting; private boolean testSent;
    /**
     * `installing` is volatile because the install worker sets it on its background thread while
     * the event thread reads it in `updateActions` and the cancel handler.
     */
    private boolean fineTune; private boolean alternatives; private boolean awaitingPrinter; private boolean modelChosen; private volatile boolean installing; private final String requestedPrinter; private String selectedName = ""; private String macRememberedPrinter = "";
    /**
     * `cancelled` is replaced with a fresh flag for each setup or test print, so a job keeps its
     * own token even after a later job starts. The tested fields are filled only by a test print
     * that was not cancelled, and `invalidateTest` clears them.
     */
    private long pollUntil; private AtomicBoolean cancelled = new AtomicBoolean(); private LabelRenderer.Result sample; private PrinterSettings testedSettings; private String testedPrinter = "";
    /**
     * Set when the screen opens for a named saved printer; the first scan that finds and selects
     * that printer jumps to step 2 and clears this flag.
     */
    private final PrinterPurpose requestedPurpose; private boolean openingSavedPrinter;

    /**
     * Opens the flow with no fixed purpose and an empty printer name; an empty string rather than
     * null is needed because the main constructor calls `isBlank` on it.
     */
    PrinterSetupScreen(LabelPrinting printing, LocalStore local, DriverInstaller drivers, Function<PrinterSettings, LabelRenderer.Result> labelSample,
                       Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation) { this(printing, local, drivers, labelSample, back, lockNavigation, null, ""); }
    /**
     * Passes a null `MacPrinterSettings`, which selects the driver-installing flow throughout the
     * screen.
     */
    PrinterSetupScreen(LabelPrinting printing, LocalStore local, DriverInstaller drivers, Function<PrinterSettings, LabelRenderer.Result> labelSample,
                       Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation, PrinterPurpose requestedPurpose, String requestedPrinter) {
        this(printing, local, drivers, labelSample, back, lockNavigation, requestedPurpose, requestedPrinter, null);
    }
    /**
     * A non-null `mac` switches the flow to one where models carry no driver matching, there is no
     * package list, and the user is sent to the system printer settings instead.
     */
    PrinterSetupScreen(LabelPrinting printing, LocalStore local, DriverInstaller drivers, Function<PrinterSettings, LabelRenderer.Result> labelSample,
                       Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation, PrinterPurpose requestedPurpose, String requestedPrinter, MacPrinterSettings mac) {
        super(new BorderLayout()); setOpaque(false); this.printing = printing; this.local = local; this.drivers = drivers;
        // `requestedPrinter` must not be null. When it is not blank, the first scan tries to open
        // straight onto that printer.
        this.mac = mac; this.requestedPurpose = requestedPurpose; this.requestedPrinter = requestedPrinter; openingSavedPrinter = !requestedPrinter.isBlank(); this.labelSample = labelSample; this.back = back; this.lockNavigation = lockNavigation;
        JPanel heading = Theme.panel(new BorderLayout(18, 12)); heading.setBorder(Theme.pad(18, 32));
        // Ignored while a job runs. From steps 1 and 2 it goes back one step, stops waiting for a
        // new printer and forgets the last test; from step 0 it leaves the screen unsaved.
        goBack.setName("setupBack"); goBack.addActionListener(e -> { if (busy) return; if (step > 0) { step--; awaitingPrinter = false; invalidateTest(); render(); } else leave(); });
        heading.add(goBack, BorderLayout.WEST); JPanel titles = Theme.column();
        // The title follows the requested purpose; with none requested, a generic title is shown
        // and the purpose toggle appears in the form.
        Theme.add(titles, LocalizedText.text(Theme.label("", 27, Theme.INK, true), requestedPurpose == null ? ui("setUpYourPrinter") : requestedPurpose == PrinterPurpose.RECEIPTS ? ui("setUpAReceiptPrinter") : ui("setUpABarcodePrinter"))); Theme.gap(titles, 5);
        Theme.add(titles, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), ui("fromConnectedToYourFirstPrintWeLlHelpWith"))); heading.add(titles);
        JPanel trail = Theme.panel(new FlowLayout(FlowLayout.CENTER, 24, 2));
        // `index` is a final copy so each lambda keeps its own step number; the supplier lets the
        // caption be rebuilt when the language changes. `render` also sets the text directly.
        for (int i = 0; i < 3; i++) { final int index = i; steps[i] = Theme.label("", 12, Theme.MUTED, true); LocalizedText.text(steps[i], () -> stepCaption(index)); trail.add(steps[i]); }
        heading.add(trail, BorderLayout.SOUTH); add(heading, BorderLayout.NORTH);

        card.setLayout(new BorderLayout()); card.setBorder(Theme.pad(26, 28)); card.add(body, BorderLayout.NORTH);
        // The test print button sits under the artwork so it stays next to the preview;
        // `updateActions` shows it only in step 2.
        JPanel artCard = new Theme.Rounded(ColorToken.SELECTION, null, 24); artCard.setLayout(new BorderLayout()); artCard.setBorder(Theme.pad(22, 20)); artCard.add(artwork); artCard.add(testPrint, BorderLayout.SOUTH);
        // `Workspace` places the form card and art card side by side on wide views and stacks them
        // on narrow ones.
        JScrollPane scroll = Theme.scroll(new Workspace(card, artCard)); scroll.setName("setupScroll"); add(scroll);

        JPanel footer = new JPanel(new BorderLayout(14, 0)); footer.setBackground(Theme.color(ColorToken.CARD)); footer.setBorder(Theme.pad(15, 32));
        footerHint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20)); footer.add(footerHint); JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // The suppliers read the current caption fields each time, so `updateActions` only has to
        // swap the `UiText` and set the text.
        primary.setName("setupContinue"); secondary.setName("setupSecondary"); LocalizedText.text(primary, () -> primaryText.render()); LocalizedText.text(secondary, () -> secondaryText.render()); LocalizedText.text(testPrint, () -> testPrintText.render());
        // A FlatLaf style string that gives the primary button the theme's primary action colours
        // in every state, including disabled.
        primary.putClientProperty("FlatLaf.style", "background: " + Theme.style(ColorToken.ACTION_PRIMARY) + "; foreground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY) + "; borderColor: " + Theme.style(ColorToken.ACTION_PRIMARY) + "; hoverBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_HOVER) + "; focusedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY) + "; pressedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_PRESSED) + "; disabledBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_DISABLED) + "; disabledText: " + Theme.style(ColorToken.TEXT_DISABLED));
        actions.add(secondary); actions.add(primary); footer.add(actions, BorderLayout.EAST); add(footer, BorderLayout.SOUTH);
        primary.addActionListener(e -> advance());
        // While a download or preparation runs, this acts as cancel: it sets the job's token and
        // cancels printing, and the worker then ends with a cancellation. During the installer
        // phase it does nothing, and `updateActions` disables it. When idle, it leaves without
        // saving.
        secondary.addActionListener(e -> { if (busy) { if (!installing) { cancelled.set(true); printing.cancel(); message(ui("cancellingPleaseWaitForTheCurrentStepToFinish")); } } else leave(); });
        labels.setName("setupLabels"); receipts.setName("setupReceipts"); labels.addActionListener(e -> purpose(PrinterPurpose.LABELS)); receipts.addActionListener(e -> purpose(PrinterPurpose.RECEIPTS));
        queues.setName("setupPrinters"); models.setName("setupModel"); packages.setName("setupPackage");
        // The queue list starts with a null entry, shown as "choose a printer", so the user can
        // pick no printer. Tooltips show the full name of long entries.
        for (JComboBox<?> combo : new JComboBox[]{queues, models, packages, brands, paper}) { Theme.labels(combo, value -> value == null ? ui("chooseAPrinter").render() : value.toString()); Theme.tooltips(combo, value -> value == null ? null : value.toString()); }
        // The combo items stay the raw "203"/"300" and direction names; only what the user sees is
        // localized.
        Theme.labels(dpi, value -> "300".equals(value) ? ui("300DpiFine").render() : ui("203DpiStandard").render());
        Theme.labels(direction, value -> "UPSIDE_DOWN".equals(value) ? ui("upsideDown").render() : ui("normal").render());
        PrintingPresets.decorate(paper); testPrint.setName("setupTestPrint");
        // For receipts with a customization action set, the button opens that screen instead of
        // printing directly.
        testPrint.addActionListener(e -> { if (purpose == PrinterPurpose.RECEIPTS && receiptCustomization != null) receiptCustomization.run(); else printTest(); });
        // Only user changes reach `chooseQueue`; refills done by the code run under `selecting`.
        queues.addActionListener(e -> { if (!selecting) chooseQueue(true); });
        models.addActionListener(e -> {
            // Choosing a model by hand marks it chosen, so later scans only auto-pick queues whose
            // driver matches it.
            if (selecting) return; modelChosen = true;
            LabelPrinting.Device device = device();
            // If the picked model names drivers and the selected queue's driver isn't one of them,
            // the queue is cleared under `selecting`, so the queue listener doesn't reload
            // settings.
            if (device != null && !model().driverNames().isEmpty() && !model().matches(driverName(device))) { selecting = true; queues.setSelectedItem(null); selectedName = ""; selecting = false; }
            // With no queue selected, the paper falls back to the model's default width and
            // height.
            selectPackages(); if (device() == null) applyModelSize();
            invalidateTest(); render();
        });
        packages.addActionListener(e -> { if (!selecting) render(); });
        width.setName("setupWidth"); height.setName("setupHeight"); paper.setName("setupPaper"); right.setName("setupRight"); down.setName("setupDown"); dpi.setName("setupDpi"); direction.setName("setupDirection");
        // A preset other than custom overwrites the paper settings. With a queue selected,
        // settings stored for that printer and size are used, or defaults at the printer's dpi;
        // with no queue, 203 dpi and no offsets. The width/height fields appear only for the
        // custom preset.
        paper.addActionListener(e -> { if (selecting) return; PrintingPresets.Preset preset = (PrintingPresets.Preset) paper.getSelectedItem(); if (preset != null && !preset.custom()) apply(device() == null ? new PrinterSettings(preset.width(), preset.height(), 203, false, 0, 0) : local.stockSettings(purpose, device().name(), preset.width(), preset.height(), device().dpi()).orElse(new PrinterSettings(preset.width(), preset.height(), device().dpi(), false, 0, 0))); invalidateTest(); message(UiText.literal("")); if (paperMeasurements != null) paperMeasurements.setVisible(preset != null && preset.custom()); updateSample(); updateActions(); body.revalidate(); body.repaint(); });
        // A width or height edit reloads the dpi, direction and offsets stored for the new size on
        // this printer. Any edit voids the last test, rebuilds the preview and updates the
        // buttons.
        for (JSpinner spinner : new JSpinner[]{width, height, right, down}) spinner.addChangeListener(e -> { if (!selecting) { if (spinner == width || spinner == height) restoreCustomStock(); invalidateTest(); updateSample(); updateActions(); } });
        for (JComboBox<?> combo : new JComboBox[]{dpi, direction}) combo.addActionListener(e -> { if (!selecting) { invalidateTest(); updateSample(); updateActions(); } });
        // The bindings repaint the dpi and direction combos and the artwork when the language
        // changes, since their text is rendered at paint time.
        message.setName("setupMessage"); LocalizedText.text(message, () -> messageText.render()); LocalizedText.text(footerHint, () -> footerText.render()); LocalizedText.bind(dpi, "items", dpi::repaint); LocalizedText.bind(direction, "items", direction::repaint); LocalizedText.bind(artwork, "paint", artwork::repaint);
        progress.setName("setupProgress"); progress.setStringPainted(true); progress.setVisible(false);
        // Every 3 s, while the screen is showing, waiting for a printer, idle and before the
        // deadline set by `awaitPrinter`, it rescans quietly without the "checking" message.
        poll = new Timer(3000, e -> { if (isShowing() && awaitingPrinter && !busy && !scanning && System.currentTimeMillis() < pollUntil) refresh(false); });
        // Becoming displayable starts polling. Being removed stops it, raises `generation` so a
        // pending scan is dropped, cancels the current job's token and stops any print in
        // progress.
        addHierarchyListener(e -> { if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) { if (isDisplayable()) poll.start(); else { poll.stop(); generation++; cancelled.set(true); if (printing.busy()) printing.cancel(); } } });
        LocalStore.SetupCheckpoint checkpoint = local.setupCheckpoint();
        // Purpose priority: the requested purpose, then the one saved in a setup checkpoint, then
        // labels. `purpose` also starts the first scan.
        purpose(requestedPurpose != null ? requestedPurpose : checkpoint == null ? PrinterPurpose.LABELS : checkpoint.purpose());
        // A checkpoint is written just before a driver install, so reopening the Windows flow with
        // a matching or open purpose and no named printer restores the model the user was
        // installing.
        if (mac == null && checkpoint != null && (requestedPurpose == null || requestedPurpose == checkpoint.purpose()) && requestedPrinter.isBlank()) {
            selecting = true;
            // The loop doesn't stop at the first match; if ids repeat, the last matching model
            // stays selected.
            for (int i = 0; i < models.getItemCount(); i++) if (models.getItemAt(i).id().equals(checkpoint.model())) { models.setSelectedIndex(i); modelChosen = true; }
            selecting = false; selectPackages(); applyModelSize(); render();
        }
    }

    /**
     * Switching purpose is ignored while a job runs. Otherwise it resets to step 0 and clears the
     * chosen model, queue, test and the "other drivers" and fine-tune panels.
     */
    private void purpose(PrinterPurpose value) {
        if (busy) return; purpose = value; step = 0;
        modelChosen = false; awaitingPrinter = false; selectedName = ""; alternatives = false; fineTune = false; invalidateTest();
        // In the macOS flow, the printer to reselect after scanning is the named one if given,
        // else the one saved as preferred for this purpose.
        if (mac != null) macRememberedPrinter = !requestedPrinter.isBlank() ? requestedPrinter : local.preferredPrinter(value);
        // The model and paper lists are swapped under `selecting` so their listeners don't fire.
        // The macOS flow always selects the last model in the list.
        selecting = true; models.setModel(new DefaultComboBoxModel<>(DriverCatalog.models(value).toArray(DriverCatalog.Model[]::new))); if (mac != null) models.setSelectedIndex(models.getItemCount() - 1); queues.setSelectedItem(null);
        paper.setModel(new DefaultComboBoxModel<>(PrintingPresets.forPurpose(value).toArray(PrintingPresets.Preset[]::new))); selecting = false; selectPackages(); applyModelSize();
        // The scan is queued with `invokeLater`, so it starts after the current event finishes,
        // for example after the constructor returns.
        render(); SwingUtilities.invokeLater(() -> refresh(true));
    }

    private DriverCatalog.Model model() { return (DriverCatalog.Model) models.getSelectedItem(); }
    private DriverCatalog.Package pkg() { return (DriverCatalog.Package) packages.getSelectedItem(); }
    private LabelPrinting.Device device() { return (LabelPrinting.Device) queues.getSelectedItem(); }
    /**
     * Uses the driver the inventory reports for this queue, and falls back to the queue name when
     * the inventory has no entry, for example before the first scan or when it is unknown.
     */
    private String driverName(LabelPrinting.Device device) { String actual = inventory.driverFor(device.name()); return actual.isEmpty() ? device.name() : actual; }
    /**
     * Lists the model's recommended package first, then the legacy receipt package for models that
     * take it. That package is preselected only when its installer is already present. The macOS
     * flow leaves the list empty.
     */
    private void selectPackages() { selecting = true; packages.removeAllItems(); if (mac != null) { selecting = false; return; } if (model().recommended() != null) packages.addItem(model().recommended()); if (DriverCatalog.legacyReceipt(model())) { packages.addItem(DriverCatalog.RECEIPT_V82); if (drivers.hasInstaller(DriverCatalog.RECEIPT_V82)) packages.setSelectedItem(DriverCatalog.RECEIPT_V82); } selecting = false; }
    private void chooseQueue(boolean redraw) {
        // In the macOS flow, the remembered printer follows the user's pick. A programmatic clear
        // (redraw false with no device) keeps the old name so the next scan can reselect it.
        if (mac != null && (device() != null || redraw)) macRememberedPrinter = device() == null ? "" : device().name();
        // Picks the first catalog model that matches the queue's driver, else the last model.
        // Settings load only when the queue name changes: saved settings for this printer, else
        // the model width, 30 mm (labels) or 100 mm (receipts) high, at the queue's dpi.
        // Reselecting the same queue keeps any edits.
        if (device() != null) { Optional<DriverCatalog.Model> match = DriverCatalog.models(purpose).stream().filter(m -> mac == null && m.matches(driverName(device()))).findFirst(); selecting = true; if (match.isPresent()) models.setSelectedItem(match.get()); else models.setSelectedIndex(models.getItemCount() - 1); selecting = false; selectPackages(); if (!selectedName.equals(device().name())) { selectedName = device().name(); apply(local.savedPrinterSettings(purpose, selectedName, device().dpi()).orElseGet(() -> new PrinterSettings(model().width(), purpose == PrinterPurpose.LABELS ? 30 : 100, device().dpi(), false, 0, 0))); invalidateTest(); } } else { if (mac == null || redraw) selectedName = ""; invalidateTest(); }
        // With redraw set, the message shows the queue status and connection, or setup guidance
        // when no queue is chosen.
        if (redraw) { message(device() == null ? ui("chooseAnInstalledPrinterOrFollowTheSetupGuidanceBelow") : ui("printerStatusAndConnection", Map.of("value1", UiText.literal(device().status()), "value2", mac == null ? inventory.connectionText(device().name()) : UiText.literal(device().name())))); render(); }
    }
    /**
     * Used by receipt settings to caption the paper, for example "80 mm".
     */
    String receiptPaper() { return settings().widthMm() + " mm"; }
    /**
     * Captures the selected queue and the current settings now, so later edits on this screen
     * don't change what this test printer uses.
     */
    ReceiptSettingsScreen.TestPrinter receiptTestPrinter() { LabelPrinting.Device selected = device(); PrinterSettings configured = settings(); return (preview, paper) -> ReceiptSettingsPrinting.print(printing, selected, configured, preview, paper); }
    /**
     * Width and height stay as typed; only dpi, direction and offsets come from the stored stock
     * for that size. Receipts always look up height 100, whatever the derived height.
     */
    private void restoreCustomStock() { if (device() == null) return; int w = (Integer) width.getValue(), h = purpose == PrinterPurpose.RECEIPTS ? 100 : (Integer) height.getValue(); PrinterSettings stock = local.stockSettings(purpose, device().name(), w, h, device().dpi()).orElse(new PrinterSettings(w, h, device().dpi(), false, 0, 0)); selecting = true; dpi.setSelectedIndex(stock.dpi() == 300 ? 1 : 0); direction.setSelectedIndex(stock.upsideDown() ? 1 : 0); right.setValue(stock.rightMm()); down.setValue(stock.downMm()); selecting = false; }
    /**
     * Resets the paper to the model's defaults: its width and dpi, with 30 mm height for labels or
     * 100 mm for receipts.
     */
    private void applyModelSize() { apply(new PrinterSettings(model().width(), purpose == PrinterPurpose.LABELS ? 30 : 100, model().dpi(), false, 0, 0)); }
    /**
     * Writes every paper control under `selecting`, then selects the preset matching the width and
     * height. Any dpi other than 300 shows as 203.
     */
    private void apply(PrinterSettings s) { selecting = true; width.setValue(s.widthMm()); height.setValue(s.heightMm()); dpi.setSelectedIndex(s.dpi() == 300 ? 1 : 0); direction.setSelectedIndex(s.upsideDown() ? 1 : 0); right.setValue(s.rightMm()); down.setValue(s.downMm()); paper.setSelectedItem(PrintingPresets.match(purpose, s.widthMm(), s.heightMm())); selecting = false; }
    /**
     * Receipts ignore the height spinner: width 200 or more gives 297 mm, anything narrower gives
     * 100 mm. For example, 80 gives 80×100 and 210 gives 210×297.
     */
    private PrinterSettings settings() { return new PrinterSettings((Integer) width.getValue(), purpose == PrinterPurpose.RECEIPTS ? (Integer) width.getValue() >= 200 ? 297 : 100 : (Integer) height.getValue(), dpi.getSelectedIndex() == 1 ? 300 : 203, direction.getSelectedIndex() == 1, ((Number) right.getValue()).doubleValue(), ((Number) down.getValue()).doubleValue()); }
    /**
     * Clears the last test result and hides its feedback panel. Any change to the printer or paper
     * calls this, so the feedback always refers to the current setup.
     */
    private void invalidateTest() { testSent = false; testedSettings = null; testedPrinter = ""; if (testFeedback != null) testFeedback.setVisible(false); }

    private void refresh(boolean announce) {
        // Only one scan runs at a time, and none while a job is busy. `scope` records this scan's
        // generation for the stale-result check in `done`.
        if (busy || scanning) return; scanning = true; int scope = ++generation;
        if (announce) message(ui(mac == null ? "checkingInstalledPrintersAndPrinterSoftware" : "checkingPrintersInstalledOnThisMac")); updateActions();
        // When the scan finishes, the remembered name is, in order: macOS's remembered printer,
        // the selected queue, the named printer, or the saved preferred one. If a model was
        // picked, or the flow is past step 0 or waiting, a queue with the wrong driver is
        // rejected. With nothing remembered, or while waiting, a queue is auto-picked only if
        // exactly one candidate matches. Finding the named printer, or an accepting printer while
        // waiting, jumps to step 2.
        new SwingWorker<WindowsPrinterDrivers.Snapshot, Void>() {
            private List<LabelPrinting.Device> found;
            // Discovery and the driver inventory both run off the event thread. The macOS flow
            // skips the inventory and keeps it unknown. `found` is read only after the task has
            // finished.
            @Override protected WindowsPrinterDrivers.Snapshot doInBackground() { found = printing.discover(); return mac == null ? drivers.inventory() : WindowsPrinterDrivers.Snapshot.unknown(); }
            // Results from an outdated scan, or for a screen that is gone, are dropped.
            @Override protected void done() { if (scope != generation || !isDisplayable()) { scanning = false; return; } try { inventory = get(); devices = found; String remembered = mac != null ? macRememberedPrinter : device() == null ? !requestedPrinter.isBlank() ? requestedPrinter : local.preferredPrinter(purpose) : device().name(); selecting = true; queues.removeAllItems(); queues.addItem(null); devices.forEach(queues::addItem); LabelPrinting.Device selected = devices.stream().filter(d -> d.name().equals(remembered)).findFirst().orElse(null); boolean specific = mac == null && (modelChosen || step > 0 || awaitingPrinter) && !model().driverNames().isEmpty(); if (specific && selected != null && !model().matches(driverName(selected))) selected = null; if (selected == null && (remembered.isBlank() || awaitingPrinter)) { List<LabelPrinting.Device> candidates = devices.stream().filter(d -> specific ? model().matches(driverName(d)) : mac != null || DriverCatalog.models(purpose).stream().anyMatch(m -> m.matches(driverName(d)))).toList(); if (candidates.size() == 1) selected = candidates.get(0); } queues.setSelectedItem(selected); selecting = false; chooseQueue(false); if (openingSavedPrinter && selected != null && selected.name().equals(requestedPrinter)) { step = 2; openingSavedPrinter = false; } if (awaitingPrinter && selected != null && selected.accepting()) { step = 2; awaitingPrinter = false; } message(device() != null ? UiText.literal(device().status() + " · " + device().name()) : !remembered.isBlank() && !awaitingPrinter ? ui("reconnectItOrSelectAnotherPrinter", Map.of("value1", ui(mac == null ? "savedPrinterUnavailable" : "selectedPrinterUnavailable"), "value2", remembered)) : mac != null ? ui(devices.isEmpty() ? "noPrintersAreInstalledOnThisMacAddYourPrinter" : "chooseTheInstalledPrinterYouWantToUse") : inventory.check(model().driverNames()).state() == WindowsPrinterDrivers.State.INSTALLED ? ui("yourDriverIsAlreadyInstalledConnectYourPrinterOrAdd") : ui(devices.isEmpty() ? "connectAndSwitchOnYourPrinterConfirmTheModelBelow" : "chooseThePrinterYouWantToUseOrConfirmIts")); } catch (Exception ex) { inventory = WindowsPrinterDrivers.Snapshot.unknown(); message(ui("weCouldnTReadThePrinterListCheckThePrint")); } finally { selecting = false; scanning = false; render(); } }
        }.execute();
    }

    /**
     * The form is cleared and rebuilt on every call; the shared controls (combos, spinners,
     * message) are added back rather than recreated, so their selections survive.
     */
    private void render() {
        if (mac != null) for (JComponent control : new JComponent[]{queues, brands, paper, width, height, dpi, direction, right, down}) Theme.ensureCurrent(control);
        body.removeAll();
        // The current step is blue, completed steps are green and later steps are muted.
        for (int i = 0; i < 3; i++) { steps[i].setText(stepCaption(i)); steps[i].setForeground(i == step ? Theme.BLUE : i < step ? Theme.GREEN : Theme.MUTED); }
        JPanel roles = Theme.panel(new GridLayout(1, 2, 8, 0)); roles.add(labels); roles.add(receipts);
        labels.setIcon(new Theme.Glyph("barcode", 17, purpose == PrinterPurpose.LABELS ? Theme.BLUE : Theme.MUTED)); receipts.setIcon(new Theme.Glyph("receipt", 17, purpose == PrinterPurpose.RECEIPTS ? Theme.BLUE : Theme.MUTED));
        labels.setForeground(purpose == PrinterPurpose.LABELS ? Theme.BLUE : Theme.MUTED); receipts.setForeground(purpose == PrinterPurpose.RECEIPTS ? Theme.BLUE : Theme.MUTED);
        // The labels/receipts toggle appears only when no purpose was requested.
        if (requestedPurpose == null) { Theme.add(body, roles); Theme.gap(body, 24); }
        Theme.add(body, LocalizedText.text(Theme.label("", 23, Theme.INK, true), ui(step == 0 ? "letSFindYourPrinter" : step == 1 ? "aLittleSetupThenYouReSet" : "chooseYourPaper"))); Theme.gap(body, 8);
        // The heading and intro text depend on the step, and the intro also on the macOS or
        // Windows flow and, in step 2, on the purpose.
        Theme.add(body, copy(ui(step == 0 ? mac != null ? "chooseAPrinterInstalledOnThisMacOrAddOne" : "useAnInstalledPrinterOrChooseTheModelYouD" : step == 1 ? mac != null ? "addThePrinterInMacosThenReturnHereToChoose" : "weLlKeepWorkingDriversAndHelpWithAnythingThat" : purpose == PrinterPurpose.LABELS ? "pickTheSizeThatMatchesYourLabelsATestPrint" : "chooseYourReceiptRollCustomizeTheDetailsAndPreviewA"), 13, Theme.MUTED)); Theme.gap(body, 18);
        if (step == 0) first(); else if (step == 1) { if (mac != null) macConnection(); else software(); } else testOptions();
        Theme.gap(body, 14); Theme.add(body, message);
        // The progress bar appears only during a job that showed it, and `updateActions` hides it
        // again once the installer phase begins.
        if (busy && progress.isVisible()) { Theme.gap(body, 10); Theme.add(body, progress); }
        // `updateSample` runs before `updateActions` because the test-print button's enabled state
        // depends on whether the new sample is valid.
        updateSample(); updateActions(); body.revalidate(); revalidate(); repaint();
    }

    private void first() {
        // Check again is disabled while scanning or busy, so it can't start a second scan;
        // `refresh` would ignore one anyway.
        JPanel selection = Theme.panel(new BorderLayout(8, 0)); selection.add(queues); JButton check = button(ui("checkAgain"), false); check.setName("setupRefresh"); check.setEnabled(!scanning && !busy); check.addActionListener(e -> refresh(true)); selection.add(check, BorderLayout.EAST);
        Theme.add(body, field(ui("installedPrinter"), selection)); Theme.gap(body, 16);
        // The macOS flow offers the system settings button. The Windows flow shows the model
        // picker only when no installed queue is selected, because a selected queue already sets
        // the model.
        if (mac != null) { Theme.add(body, copy(ui("connectAndSwitchOnYourPrinterIfItIsMissing"), 11, Theme.MUTED)); Theme.gap(body, 10); Theme.add(body, macSettingsButton()); }
        else { if (device() == null) { Theme.add(body, field(ui("printerModelSeries"), models)); Theme.gap(body, 10); } Theme.add(body, copy(ui("canTSeeYourPrinterSelectItsModelWeLl"), 11, Theme.MUTED)); }
    }

    private JButton macSettingsButton() {
        // Shows guidance first, then opens system settings on a worker; the action is dropped
        // while busy.
        JButton settings = button(ui("openPrintersScanners"), false); settings.setName("setupSystemSettings"); settings.setEnabled(!busy); settings.addActionListener(e -> { message(ui("addOrCheckYourPrinterInSystemSettingsPrintersScanners")); action(mac::open); }); return settings;
    }

    private void macConnection() {
        Theme.add(body, copy(ui("useUsbOrThePrinterSSupportedNetworkConnectionIn"), 12, Theme.MUTED)); Theme.gap(body, 12);
        Theme.add(body, copy(ui("useAirprintIfYourModelSupportsItOtherwiseCheckThe"), 12, Theme.MUTED)); Theme.gap(body, 12);
        // The queue picker is shown here only once a scan has found at least one printer.
        if (!devices.isEmpty()) { Theme.add(body, field(ui("installedPrinter"), queues)); Theme.gap(body, 12); }
        Theme.add(body, macSettingsButton()); Theme.gap(body, 10); JButton check = button(ui("checkAgain"), false); check.setName("setupRefresh"); check.setEnabled(!busy && !scanning); check.addActionListener(e -> refresh(true)); Theme.add(body, check);
        // Opens the download page of the brand currently selected in the manufacturer combo.
        Theme.gap(body, 12); Theme.add(body, field(ui("manufacturer"), brands)); Theme.gap(body, 8); JButton site = button(ui("openManufacturerSWebsite"), false); site.setName("setupManufacturerDownload"); site.setEnabled(!busy); site.addActionListener(e -> action(() -> drivers.browse(((DriverCatalog.Brand) brands.getSelectedItem()).url()))); Theme.add(body, site);
    }

    private void software() {
        // The driver counts as present when a queue is selected or the inventory reports the
        // model's driver installed. It is "uncertain" only when the inventory is unknown and
        // nothing says it is present.
        boolean present = device() != null || inventory.check(model().driverNames()).state() == WindowsPrinterDrivers.State.INSTALLED;
        boolean uncertain = !inventory.known() && !present;
        Theme.Rounded summary = new Theme.Rounded(present ? ColorToken.SUCCESS_BACKGROUND : ColorToken.CANVAS, null, 16); summary.setLayout(new BorderLayout(12, 0)); summary.setBorder(Theme.pad(16, 16));
        summary.add(new JLabel(new Theme.Glyph(present ? "check" : "download", 24, present ? Theme.GREEN : Theme.BLUE)), BorderLayout.WEST); JPanel lines = Theme.column();
        // The heading picks, in order: installed, can't tell, no recommended package (find it
        // yourself), or software needed.
        Theme.add(lines, LocalizedText.text(Theme.label("", 14, Theme.INK, true), ui(present ? "yourPrinterSoftwareIsAlreadyInstalled" : uncertain ? "checkYourPrinterSoftware" : model().recommended() == null ? "findYourPrinterSSoftware" : "yourPrinterNeedsItsSoftware"))); Theme.gap(lines, 5);
        Theme.add(lines, copy(ui(present ? "connectYourPrinterAndSelectItsQueueToContinue" : model().recommended() == null ? "chooseYourManufacturerBelowInstallItsDriverThenCheckAgain" : "weLlPrepareTheSelectedDriverAndOpenItsSetup"), 11, Theme.MUTED)); summary.add(lines);
        Theme.add(body, summary); Theme.gap(body, 16);
        if (!devices.isEmpty()) { Theme.add(body, field(ui("installedPrinter"), queues)); Theme.gap(body, 12); }
        // The package section appears only when a package is listed and the driver isn't present
        // yet. A single package is shown as a plain label instead of a combo.
        if (pkg() != null && !present) {
            if (packages.getItemCount() > 1) { Theme.add(body, field(ui("printerSoftware"), packages)); Theme.gap(body, 8); }
            else { Theme.add(body, Theme.label(pkg().toString(), 13, Theme.INK, true)); Theme.gap(body, 8); }
            // The download size is shown in whole megabytes (decimal); for example, 12,400,000
            // bytes rounds to 12.
            Theme.add(body, copy(pkg().downloadable() ? ui("officialXprinterDownloadAboutMbWindowsMayAskYouTo", Map.of("value1", Math.round(pkg().bytes() / 1_000_000.0))) : ui("useYourOriginalV82InstallerOrAnIncludedCopy"), 11, Theme.MUTED));
            // Importing an installer file follows the same `canInstall` rule as the primary
            // button, so it is offered only in the cases where `setup` will run.
            JButton file = button(ui("useAnInstallerFileInstead"), false); file.setName("setupImport"); file.setEnabled(!busy && !scanning && canInstall()); file.addActionListener(e -> chooseFile()); Theme.gap(body, 8); Theme.add(body, file);
        }
        if (!drivers.windows()) { Theme.gap(body, 8); Theme.add(body, copy(ui("windowsDriverInstallationIsAvailableInTheWindowsAppUse"), 11, Theme.MUTED)); }
        else if (!inventory.known() && device() == null) { Theme.gap(body, 8); Theme.add(body, copy(ui("weCouldnTCheckInstalledDriversSetupWillWaitUntil"), 11, Theme.color(ColorToken.WARNING))); }
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0)); JButton check = button(ui("checkAgain"), false); check.setName("setupRefresh"); check.setEnabled(!busy && !scanning); check.addActionListener(e -> refresh(true)); tools.add(check);
        JButton preferences = button(ui("windowsPrinterSettings"), false); preferences.setName("setupSystemSettings"); preferences.setEnabled(!busy); preferences.addActionListener(e -> action(drivers::settings)); tools.add(preferences); Theme.gap(body, 12); Theme.add(body, tools);
        // Toggles the manufacturer downloads section and renders again to show or hide it.
        JButton other = button(ui(alternatives ? "hideOtherDriverOptions" : "otherDriverOptions"), false); other.setName("setupOtherDrivers"); other.setEnabled(!busy); other.addActionListener(e -> { alternatives = !alternatives; render(); }); Theme.gap(body, 10); Theme.add(body, other);
        // The section is forced open when the model has no recommended package. The URL is read
        // before `awaitPrinter` starts polling for two minutes, then the browser opens on a
        // worker.
        if (alternatives || model().recommended() == null) { Theme.gap(body, 12); Theme.add(body, field(ui("manufacturer"), brands)); Theme.gap(body, 8); JButton site = button(ui("openOfficialDownloads"), false); site.setName("setupManufacturerDownload"); site.setEnabled(!busy); site.addActionListener(e -> { URI url = ((DriverCatalog.Brand) brands.getSelectedItem()).url(); awaitPrinter(); action(() -> drivers.browse(url)); }); Theme.add(body, site); Theme.gap(body, 5); Theme.add(body, copy(ui("chooseYourExactModelOnTheManufacturerSWebsiteReturn"), 11, Theme.MUTED)); }
    }

    private void testOptions() {
        // Shows the queue's connection details in the Windows flow, or just its name on macOS.
        if (device() != null) { Theme.add(body, copy(mac == null ? inventory.connectionText(device().name()) : UiText.literal(device().name()), 11, Theme.MUTED)); Theme.gap(body, 10); }
        Theme.add(body, field(ui(purpose == PrinterPurpose.LABELS ? "labelSize" : "receiptTemplate"), paper)); Theme.gap(body, 12);
        // The caption follows the purpose and whether a receipt customization screen is set, and
        // is kept in `testPrintText` so it relocalizes.
        testPrintText = ui(purpose == PrinterPurpose.LABELS ? "testOneLabel" : receiptCustomization != null ? "previewTestReceipt" : "testReceipt"); testPrint.setText(testPrintText.render());
        if (purpose == PrinterPurpose.RECEIPTS && receiptCustomization != null) { JButton customize = button(ui("customizeReceipt"), false); customize.setName("setupReceiptSettings"); customize.setEnabled(!busy); customize.addActionListener(e -> { if (!busy) receiptCustomization.run(); }); Theme.add(body, customize); Theme.gap(body, 10); }
        // Recreated on each render. Receipts show only a width field because their height is
        // derived. It stays visible only for the custom preset, so a preset must be selected here.
        paperMeasurements = Theme.panel(new GridLayout(1, purpose == PrinterPurpose.LABELS ? 2 : 1, 12, 0)); paperMeasurements.add(field(ui("widthMm"), width)); if (purpose == PrinterPurpose.LABELS) paperMeasurements.add(field(ui("heightMm"), height)); paperMeasurements.setVisible(((PrintingPresets.Preset) paper.getSelectedItem()).custom()); Theme.add(body, paperMeasurements); Theme.gap(body, 12);
        Theme.add(body, copy(ui(purpose == PrinterPurpose.LABELS ? "chooseTheSizeLoadedInYourPrinter" : "receiptLengthAdjustsToTheOrderPrintContinuouslyWithOne"), 11, Theme.MUTED)); Theme.gap(body, 10);
        JButton tune = button(ui(fineTune ? "hideFineTuning" : "fineTunePaperAlignment"), false); tune.setName("setupFineTune"); tune.setEnabled(!busy); tune.addActionListener(e -> { fineTune = !fineTune; render(); }); Theme.add(body, tune);
        // The alignment controls appear only with fine-tuning on. The preferences button needs a
        // selected queue and opens either the macOS printer settings or that queue's driver
        // preferences.
        if (fineTune) { Theme.gap(body, 12); JPanel settings = Theme.panel(new GridLayout(2, 2, 12, 10)); settings.add(field(ui("printQuality"), dpi)); settings.add(field(ui("direction"), direction)); settings.add(field(ui("shiftRightMm"), right)); settings.add(field(ui("shiftDownMm"), down)); Theme.add(body, settings); Theme.gap(body, 10); JButton preferences = button(ui("printerPreferences"), false); preferences.setName("setupPreferences"); preferences.setEnabled(!busy && device() != null); preferences.addActionListener(e -> action(() -> { if (mac != null) mac.open(); else LabelPrinting.preferences(device()); })); Theme.add(body, preferences); }
        // Its visibility follows `testSent`, and `invalidateTest` hides it again after any change.
        testFeedback = Theme.column(); Theme.add(body, testFeedback); testFeedback.setVisible(testSent);
        // After a test print, it asks the user to check the result. "Nothing printed" voids the
        // test, opens fine-tuning and shows troubleshooting for the connection in use.
        if (testSent) { Theme.gap(testFeedback, 14); Theme.add(testFeedback, copy(ui(purpose == PrinterPurpose.LABELS ? "checkTheLabelSEdgesAndTextAndScanIts" : "checkBothEdgesAndTheTextOnTheSampleLooks"), 12, Theme.GREEN)); JButton nothing = button(ui("nothingPrintedAdjust"), false); nothing.setName("setupNothingPrinted"); nothing.addActionListener(e -> { invalidateTest(); fineTune = true; message(mac != null ? ui("checkPowerTheConnectionAndPendingJobsInPrintersScanners") : ui("checkPowerTheConnectionAndPendingWindowsPrintJobsMatch", Map.of("value1", device() == null ? UiText.literal("") : inventory.connectionText(device().name())))); render(); }); Theme.gap(testFeedback, 8); Theme.add(testFeedback, nothing); }
    }

    /**
     * Installing needs every condition: the Windows flow, a supported package, no queue selected
     * yet, and an inventory that positively reports the driver missing (unknown doesn't count).
     */
    private boolean canInstall() { return mac == null && pkg() != null && drivers.supported(pkg()) && device() == null && inventory.check(model().driverNames()).state() == WindowsPrinterDrivers.State.MISSING; }
    private void updateActions() {
        // Printer pickers are also frozen while scanning, because a scan refills the queue list;
        // paper controls only lock during jobs.
        goBack.setEnabled(!busy); labels.setEnabled(!busy); receipts.setEnabled(!busy); queues.setEnabled(!busy && !scanning); models.setEnabled(!busy && !scanning); packages.setEnabled(!busy && !scanning); brands.setEnabled(!busy);
        for (Component component : new Component[]{paper, width, height, dpi, direction, right, down}) component.setEnabled(!busy);
        // The caption reads cancel while busy, else set up later. The button is disabled only during the installer phase.
        secondary.setEnabled(!busy || !installing); secondaryText = ui(busy ? "cancel" : "setUpLater"); secondary.setText(secondaryText.render());
        // The primary caption follows the steps. For example, in step 1 with no queue,
        // installable, no installer on disk and a package that can't be downloaded, it reads
        // "choose V82 + start setup". In step 1 without an installable package it becomes "check
        // for printer".
        primaryText = ui(busy ? installing ? "completePrinterSetup" : "working" : step == 0 ? "continue" : step == 1 ? device() != null ? "continueToPaperPreview" : canInstall() ? drivers.hasInstaller(pkg()) ? "startPrinterSetup" : pkg().downloadable() ? "downloadStartSetup" : "chooseV82StartSetup" : "checkForPrinter" : "savePrinter");
        primary.setText(primaryText.render());
        // In step 2, saving needs a selected queue that accepts jobs. Test printing also needs a
        // valid sample, and its button is visible only in step 2.
        primary.setEnabled(!busy && !scanning && (step != 2 || device() != null && device().accepting())); testPrint.setVisible(step == 2); testPrint.setEnabled(!busy && !scanning && device() != null && device().accepting() && sample != null && sample.valid());
        footerText = ui(scanning ? "checkingYourPrinters" : purpose == PrinterPurpose.LABELS ? "forBarcodeLabels" : "forCheckoutReceipts"); footerHint.setText(footerText.render()); LoadingIndicator.setBusy(footerHint, scanning); LoadingIndicator.setBusy(primary, busy); progress.setIndeterminate(false);
        // Once the installer phase starts, the progress bar is hidden even though the job is still
        // busy.
        if (installing) progress.setVisible(false);
    }

    private void updateSample() {
        // The old error is kept so the message is cleared only if it still shows that error, and
        // other messages aren't wiped.
        String previousError = sample == null ? "" : sample.error();
        // Building the pages checks that the sample fits the paper; a failure ends up in the catch below.
        try { PrinterSettings s = settings(); sample = purpose == PrinterPurpose.RECEIPTS ? ReceiptTest.render(s) : labelSample.apply(s); if (s.widthMm() > model().maxWidth()) sample = new LabelRenderer.Result(null, ui("thisPaperIsWiderThanTheSelectedPrinterCheckThe").render(), false); if (sample.valid()) new LabelPages(sample, s, 1, LabelPages.paper(s), purpose == PrinterPurpose.LABELS); if (step == 2 && !sample.valid()) message(UiText.literal(sample.error())); else if (!previousError.isEmpty() && message.getText().equals(previousError)) message(UiText.literal("")); }
        catch (Exception ex) { sample = new LabelRenderer.Result(null, ex.getMessage() == null ? ui("checkThePaperAndAlignment").render() : ex.getMessage(), false); if (step == 2) message(UiText.literal(sample.error())); }
        // Repaints the artwork every time, since step 2 draws the sample image.
        artwork.repaint();
    }

    /**
     * Step 0 skips to step 2 when the chosen queue accepts jobs, else goes to step 1. Step 1
     * continues with an accepting queue, reports a paused one, installs when possible (asking for
     * a file when the package can't be downloaded and no installer is present), or rescans. Step 2
     * saves.
     */
    private void advance() { if (busy || scanning) return; if (step == 0) { step = device() != null && device().accepting() ? 2 : 1; render(); } else if (step == 1) { if (device() != null) { if (!device().accepting()) { message(ui("thisPrinterIsPausedOrUnavailableCheckItsConnectionAnd")); return; } step = 2; render(); } else if (canInstall()) { if (!drivers.hasInstaller(pkg()) && !pkg().downloadable()) chooseFile(); else setup(null); } else refresh(true); } else finish(); }
    /**
     * Accepts only .exe and .msi files, and does nothing if the dialog is cancelled.
     */
    private void chooseFile() { if (busy || !canInstall()) return; JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle(ui("choose", Map.of("value1", pkg())).render()); chooser.setFileFilter(new FileNameExtensionFilter(ui("windowsDriverInstaller").render(), "exe", "msi")); if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) setup(chooser.getSelectedFile().toPath()); }

    private void setup(Path imported) {
        if (!canInstall() || busy) return;
        // The checkpoint is written first, so if the install needs a restart or the app closes,
        // the constructor can restore this model. If it can't be saved, setup doesn't start.
        try { local.saveSetupCheckpoint(purpose, model().id()); } catch (IOException ex) { message(ui("setupProgressCouldnTBeSavedOnThisComputerCheck")); return; }
        // The model and package are fixed before the worker starts, so later UI changes can't
        // alter what is installed. `token` is the flag the cancel button will set.
        final DriverCatalog.Model chosen = model(); final DriverCatalog.Package software = pkg(); cancelled = new AtomicBoolean(); final AtomicBoolean token = cancelled; busy = true; installing = false; progress.setVisible(true); progress.setValue(0); progress.setString(ui("preparing").render()); lockNavigation.accept(true); message(ui("preparingYourPrinterSoftware")); render();
        new SwingWorker<DriverInstaller.Installed, DriverInstaller.Progress>() {
            // Cancellation is checked only after preparation; from then on `installing` disables
            // cancel. The progress text is published in English and matched back to its key by
            // `progressText`.
            @Override protected DriverInstaller.Installed doInBackground() throws Exception { Path file = drivers.prepare(software, imported, token, update -> publish(update)); if (token.get()) throw new CancellationException(); installing = true; publish(new DriverInstaller.Progress(ui("completeTheXprinterSetupWindowChooseTheMatchingReceiptSeries").render(Locale.ENGLISH), 0, 0)); return drivers.install(chosen, software, file); }
            // Only the newest progress update is shown. The percent is received × 100 / total, for
            // example 6 MB of 24 MB gives 25. A total of 0 shows 0 and a "checking" caption.
            @Override protected void process(List<DriverInstaller.Progress> chunks) { if (!isDisplayable()) return; DriverInstaller.Progress p = chunks.get(chunks.size() - 1); message(progressText(p.message())); PrinterSetupScreen.this.progress.setValue(p.total() == 0 ? 0 : (int) (p.received() * 100 / p.total())); PrinterSetupScreen.this.progress.setString(p.total() == 0 ? ui("checking").render() : String.format(Locale.ROOT, ui("1f1fMb").render(), p.received() / 1_000_000.0, p.total() / 1_000_000.0)); updateActions(); }
            @Override protected void done() {
                UiText result;
                // Every outcome except a restart starts the two-minute wait for the new printer to
                // appear.
                try { DriverInstaller.Installed outcome = get(); result = switch (outcome) { case ALREADY_PRESENT -> ui("yourDriverIsAlreadyInstalledNoInstallationWasNeeded"); case SETUP_FINISHED -> ui("setupClosedCheckingForYourPrinter"); case RESTART_NEEDED -> ui("windowsNeedsARestartToFinishSetupRestartWhenYou"); }; if (outcome != DriverInstaller.Installed.RESTART_NEEDED) awaitPrinter(); }
                catch (Exception ex) { result = error(ex); }
                // The flags are cleared before `render` so the controls unlock, and then a quiet
                // scan starts at once if a printer is awaited.
                installing = false; busy = false; PrinterSetupScreen.this.progress.setVisible(false); lockNavigation.accept(false); message(result); render(); if (awaitingPrinter && isDisplayable()) refresh(false);
            }
        }.execute();
    }

    /**
     * Opens a 120-second window in which the 3-second poll may rescan, about 40 scans at most.
     */
    private void awaitPrinter() { awaitingPrinter = true; pollUntil = System.currentTimeMillis() + 120_000; }
    private void printTest() {
        // Does nothing without a queue, with an invalid sample, or while the printing service is
        // busy.
        if (device() == null || sample == null || !sample.valid() || printing.busy()) return;
        // The settings and printer name are captured now so the test result records exactly what
        // was printed, even if the user edits during the job.
        PrinterSettings settings = settings(); String printerName = device().name(); cancelled = new AtomicBoolean();
        LabelPrinting.Request request = new LabelPrinting.Request(device(), sample, settings, 1, cancelled, purpose); busy = true; lockNavigation.accept(true); message(ui("sendingOneTestPrint")); render();
        new SwingWorker<LabelPrinting.Outcome, Void>() {
            @Override protected LabelPrinting.Outcome doInBackground() throws Exception { return printing.print(request); }
            // A cancelled print leaves the test unsent. A failure voids any earlier test. Either
            // way, busy and the navigation lock are released in `finally`.
            @Override protected void done() { try { LabelPrinting.Outcome result = get(); testSent = !result.cancelled(); if (testSent) { testedSettings = settings; testedPrinter = printerName; } message(UiText.literal(result.message())); } catch (Exception ex) { invalidateTest(); message(error(ex)); } finally { busy = false; lockNavigation.accept(false); render(); } }
        }.execute();
    }

    /**
     * Saves the printer settings, then clears the setup checkpoint and hands the purpose back. A
     * failed save keeps the screen open with an error.
     */
    private void finish() { if (busy || device() == null) return; try { local.savePrinter(purpose, device().name(), settings()); local.clearSetupCheckpoint(); leave(purpose); } catch (IOException ex) { message(ui("printerSettingsCouldNotBeSavedPleaseTryAgain")); } }
    private void leave() { leave(null); }
    /**
     * Ignored while busy. Raising `generation` discards any scan still in flight after the screen
     * is left.
     */
    private void leave(PrinterPurpose saved) { if (!busy) { generation++; poll.stop(); back.accept(saved); } }
    /**
     * Shows only failures; success changes nothing on screen. It is ignored while busy.
     */
    private void action(IoAction task) { if (busy) return; new SwingWorker<Void, Void>() { @Override protected Void doInBackground() throws Exception { task.run(); return null; } @Override protected void done() { try { get(); } catch (Exception ex) { message(error(ex)); } } }.execute(); }
    /**
     * Completed steps show a check mark in place of their number; for example, in step 2 the third
     * caption begins "3" and the first two begin "✓".
     */
    private String stepCaption(int index) { return (index < step ? "✓" : String.valueOf(index + 1)) + "  " + ui(new String[]{"printer", "connection", "paperPreview"}[index]).render(); }
    private void message(UiText text) { messageText = text; message.setText(text.render()); }
    // Installer progress arrives as plain English or French text; map known messages back to their keys.
    private static UiText progressText(String value) { for (String suffix : List.of("checkingSavedPrinterSoftware", "checkingTheDownload", "downloadingPrinterSoftware", "completeTheXprinterSetupWindowChooseTheMatchingReceiptSeries")) { UiText text = ui(suffix); if (value.equals(text.render(Locale.ENGLISH)) || value.equals(text.render(Locale.FRENCH))) return text; } return UiText.literal(value); }
    /**
     * Looks at the innermost cause. A cancellation gives the "you can continue later" text, and a
     * cause with no message gives a generic setup error.
     */
    private static UiText error(Exception ex) { Throwable cause = ex; while (cause.getCause() != null) cause = cause.getCause(); return cause instanceof CancellationException ? ui("cancelledYouCanContinueSetupWheneverYouReReady") : cause.getMessage() == null ? ui("weCouldnTFinishThisPrinterSetupStepCheckThe") : LocalizedProblem.text(cause); }
    /**
     * The caption is tied to its input for accessibility. Inputs get a 240×43 preferred size and
     * the whole field's height is capped at 67 px.
     */
    private static JPanel field(UiText title, Component input) { JPanel field = Theme.panel(new BorderLayout(0, 7)); JLabel caption = LocalizedText.text(Theme.label("", 11, Theme.INK, true), title); caption.setLabelFor(input); field.add(caption, BorderLayout.NORTH); input.setPreferredSize(new Dimension(240, 43)); field.add(input); field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 67)); return field; }
    private static JButton button(UiText text, boolean primary) { return LocalizedText.text(Theme.button("", primary), text); }
    private static JTextArea copy(UiText text, int size, Color color) { return LocalizedText.copy(text, size, color, false); }
    /**
     * A wrapping, read-only text block, 42 px high for 12 pt and larger text and 36 px for smaller
     * sizes.
     */
    private static JTextArea copy(String text, int size, Color color) { JTextArea area = new JTextArea(text); area.setFont(Theme.font(size, false)); area.setForeground(color); area.setOpaque(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setEditable(false); area.setFocusable(false); area.setPreferredSize(new Dimension(230, size >= 12 ? 42 : 36)); area.setMaximumSize(new Dimension(Integer.MAX_VALUE, size >= 12 ? 42 : 36)); return area; }
    private static JSpinner integer(int value, int min, int max) { return spinner(new SpinnerNumberModel(value, min, max, 1), "0"); }
    private static JSpinner offset() { return spinner(new SpinnerNumberModel(0.0, -10.0, 10.0, 0.1), "0.0"); }
    /**
     * Committing on each valid edit makes the change listeners run while the user types; on focus
     * loss an invalid entry reverts.
     */
    private static JSpinner spinner(SpinnerNumberModel model, String format) { JSpinner spinner = new JSpinner(model); spinner.setEditor(new JSpinner.NumberEditor(spinner, format)); JFormattedTextField input = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField(); input.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT); ((DefaultFormatter) input.getFormatter()).setCommitsOnValidEdit(true); return spinner; }
    /**
     * All keys share the "desktop.printerSetupScreen." prefix, so the suffixes used here are
     * short.
     */
    private static UiText ui(String suffix) { return UiText.key("desktop.printerSetupScreen." + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) { return UiText.key("desktop.printerSetupScreen." + suffix, values); }

    /**
     * Uses no layout manager and positions its two cards in `doLayout`; `Scrollable` makes it
     * follow the viewport width and scroll only vertically.
     */
    private static final class Workspace extends JPanel implements Scrollable {
        private final JComponent form; private final JComponent art;
        Workspace(JComponent form, JComponent art) { super(null); setOpaque(false); this.form = form; this.art = art; add(form); add(art); }
        /**
         * Content width is the view width minus 48, clamped to 300–1080 and centred. From 960 px
         * wide, the form takes 57% and the art the rest after a 22 px gap. For example, at 1000
         * px: 952 wide, form 542, art x = 588, 388 wide. Narrower views stack a 350-high art card
         * under the form.
         */
        @Override public void doLayout() { int width = Math.max(300, Math.min(1080, getWidth() - 48)), x = (getWidth() - width) / 2; boolean wide = getWidth() >= 960; int left = wide ? (int) (width * .57) : width; int height = Math.max(450, form.getPreferredSize().height); form.setBounds(x, 4, left, height); art.setBounds(wide ? x + left + 22 : x, wide ? 4 : height + 24, wide ? width - left - 22 : width, wide ? height : 350); }
        /**
         * Height is the form's height (at least 450) plus 28 side by side, or plus 374 stacked
         * (350 art + 24 gap).
         */
        @Override public Dimension getPreferredSize() { int h = Math.max(450, form.getPreferredSize().height); return new Dimension(800, h + (getWidth() >= 960 ? 28 : 374)); }
        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(1000, 500); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 24; }
        /**
         * Pages by the visible height minus 40 so a little context stays on screen, but never less
         * than 24 px.
         */
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return Math.max(24, r.height - 40); }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
