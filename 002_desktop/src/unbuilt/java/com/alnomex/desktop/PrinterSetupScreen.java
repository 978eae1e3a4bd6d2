/*
 * A three-step Swing wizard that finds a printer queue, matches it to a catalog model, helps get
 * driver software onto Windows (or sends macOS users to system settings), then picks paper,
 * previews a sample, optionally sends a test print and saves the printer. Every change to state
 * ends in render(), which rebuilds the form body for the current step and refreshes buttons
 * through updateActions() and the preview through updateSample(). Programmatic changes to combos
 * and spinners are wrapped in the selecting flag so their listeners do not react. Scans, driver
 * installs, test prints and system actions run in SwingWorkers. The generation counter lets a
 * finished scan notice that it is stale, and busy keeps navigation locked until a background job
 * reports back.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.settings.ui.ReceiptSettingsScreen;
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

/** Guided printer setup: printer and model selection, driver preparation, paper choice and a test print. */
final class PrinterSetupScreen extends JPanel {
    /**
     * Used to discover queues, print test jobs, cancel work in progress and report whether a job
     * is running.
     */
    private final LabelPrinting printing;
    /**
     * Holds the setup checkpoint, the preferred printer per purpose, and saved or per-stock
     * printer settings; finish() writes the chosen printer here.
     */
    private final LocalStore local;
    /**
     * Reads the Windows driver inventory, prepares and runs installers, and opens manufacturer
     * pages or system printer settings.
     */
    private final DriverInstaller drivers;
    /**
     * When non-null, the screen follows the macOS flow: no driver inventory, the last model entry
     * is always selected, and the chosen queue is tracked in macRememberedPrinter.
     */
    private final MacPrinterSettings mac;
    /**
     * Receives the purpose that was saved by finish(), or null when the user leaves without
     * saving.
     */
    private final Consumer<PrinterPurpose> back;
    /**
     * Called with true when an install or test print starts and with false when it ends, so the
     * host can block navigation meanwhile.
     */
    private final Consumer<Boolean> lockNavigation;
    /**
     * Renders the label preview for the current settings; receipt previews use ReceiptTest
     * instead.
     */
    private final Function<PrinterSettings, LabelRenderer.Result> labelSample;
    /**
     * Null lets the user switch between labels and receipts; otherwise the purpose is fixed, the
     * role buttons are hidden and the title names the purpose.
     */
    private final PrinterPurpose requestedPurpose;
    /**
     * Blank means no printer was requested; otherwise the first scan that finds this queue jumps
     * straight to the paper step.
     */
    private final String requestedPrinter;

    /**
     * True only until a scan has found the requested printer, so the jump to step 2 happens once
     * and later rescans leave the step alone.
     */
    private boolean openingSavedPrinter;

    /**
     * Emptied and refilled by every render(), so any component added to it must be added again on
     * each pass.
     */
    private final JPanel body = Theme.column();
    private final JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 24);
    /**
     * Both are recreated by testOptions() on each render of step 2 and stay null until then, so
     * every use checks for null first.
     */
    private JPanel paperMeasurements, testFeedback;
    private final Artwork artwork = new Artwork();
    private final JLabel[] steps = new JLabel[3];
    private final JButton goBack = Theme.button("←  Back", false);
    private final JButton primary = Theme.button("Continue", true);
    private final JButton secondary = Theme.button("Set up later", false);
    private final JButton labels = Theme.button("Barcode labels", false);
    private final JButton receipts = Theme.button("Checkout receipts", false);
    private final JComboBox<LabelPrinting.Device> queues = Theme.comboBox();
    private final JComboBox<DriverCatalog.Model> models = Theme.comboBox();
    private final JComboBox<DriverCatalog.Package> packages = Theme.comboBox();
    /**
     * The brand list is fixed at construction and used only for the manufacturer download link.
     */
    private final JComboBox<DriverCatalog.Brand> brands = Theme.comboBox(
        DriverCatalog.brands().toArray(DriverCatalog.Brand[]::new));
    private final JComboBox<PrintingPresets.Preset> paper = Theme.comboBox();
    /**
     * Optional hook set by receiptSettings(); for receipts, when it is present, the test button
     * opens customization instead of printing directly.
     */
    private Runnable receiptCustomization;
    private final JButton testPrint = Theme.button("Test one label", false);

    /**
     * Stores the customization hook and re-renders so the step 2 receipt buttons pick it up.
     */
    void receiptSettings(Runnable action) {
        receiptCustomization = action;
        render();
    }
    /**
     * Sizes in millimetres: width runs 20–210 starting at 40, height runs 15–297 starting at 30.
     */
    private final JSpinner width = integer(40, 20, 210), height = integer(30, 15, 297);
    /**
     * Index 0 stands for 203 dpi and index 1 for 300 dpi; apply() and settings() convert between
     * the index and the number.
     */
    private final JComboBox<String> dpi = Theme.comboBox(new String[]{"203 dpi · Standard", "300 dpi · Fine"});
    private final JComboBox<String> direction = Theme.comboBox(new String[]{"Normal", "Upside down"});
    /**
     * Alignment offsets in millimetres, from -10 to 10 in steps of 0.1.
     */
    private final JSpinner right = offset(), down = offset();
    /**
     * The single status line shared by scans, installs, test prints and preview errors; several
     * steps clear it only when it still shows their own text.
     */
    private final JTextArea message = copy("Checking your printers…", 12, Theme.MUTED);
    private final JLabel footerHint = Theme.label("Your printers. One simple setup.", 11, Theme.MUTED, false);
    private final JProgressBar progress = new JProgressBar(0, 100);
    /**
     * Every 3 seconds it rescans while the screen waits for a newly installed printer; the
     * hierarchy listener starts and stops it.
     */
    private final Timer poll;

    /**
     * Driver inventory from the last scan; it stays unknown on macOS and after a failed scan.
     */
    private WindowsPrinterDrivers.Snapshot inventory = WindowsPrinterDrivers.Snapshot.unknown();
    private List<LabelPrinting.Device> devices = List.of();
    private PrinterPurpose purpose = PrinterPurpose.LABELS;
    /**
     * Wizard position: 0 printer, 1 connection or software, 2 paper and preview.
     */
    private int step;
    /**
     * Raised by each scan, by leave(), and when the screen stops being displayable; a scan's
     * done() throws its results away if the value has moved since it started.
     */
    private int generation;
    /**
     * selecting silences listeners during programmatic updates; busy covers installs and test
     * prints; awaitingPrinter drives polling and the automatic jump to step 2 once a printer
     * appears.
     */
    private boolean scanning, busy, selecting, testSent, fineTune, alternatives, awaitingPrinter, modelChosen;
    /**
     * Written on the worker thread just before the installer runs and read on the event thread,
     * which makes Cancel unavailable from that point on.
     */
    private volatile boolean installing;
    /**
     * selectedName is the queue whose saved settings were last applied, so rescans of the same
     * queue do not overwrite edits in progress.
     */
    private String selectedName = "", macRememberedPrinter = "";
    /**
     * Time in epoch milliseconds after which the poll timer stops rescanning.
     */
    private long pollUntil;
    /**
     * Replaced at the start of each install or test print, so a cancel reaches only the token that
     * the current job captured.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * The most recent preview result; updateSample() replaces it, and the test button and artwork
     * read it.
     */
    private LabelRenderer.Result sample;
    /**
     * Recorded after a test print that was not cancelled, and cleared by invalidateTest() whenever
     * a setting changes.
     */
    private PrinterSettings testedSettings;
    private String testedPrinter = "";

    /**
     * Opens with no fixed purpose and no requested printer; the blank string matters because the
     * main constructor calls isBlank() on it.
     */
    PrinterSetupScreen(
        LabelPrinting printing, LocalStore local, DriverInstaller drivers,
        Function<PrinterSettings, LabelRenderer.Result> labelSample,
        Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation) {
        this(printing, local, drivers, labelSample, back, lockNavigation, null, "");
    }

    /**
     * Passes a null MacPrinterSettings, which selects the Windows flow.
     */
    PrinterSetupScreen(
        LabelPrinting printing, LocalStore local, DriverInstaller drivers,
        Function<PrinterSettings, LabelRenderer.Result> labelSample,
        Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation, PrinterPurpose requestedPurpose,
        String requestedPrinter) {
        this(printing, local, drivers, labelSample, back, lockNavigation, requestedPurpose, requestedPrinter, null);
    }

    /**
     * Builds the heading, the scrolling workspace and the footer, wires all listeners, then sets
     * the purpose and, when allowed, restores a saved checkpoint.
     */
    PrinterSetupScreen(
        LabelPrinting printing, LocalStore local, DriverInstaller drivers,
        Function<PrinterSettings, LabelRenderer.Result> labelSample,
        Consumer<PrinterPurpose> back, Consumer<Boolean> lockNavigation, PrinterPurpose requestedPurpose,
        String requestedPrinter, MacPrinterSettings mac) {
        super(new BorderLayout());
        setOpaque(false);
        this.printing = printing;
        this.local = local;
        this.drivers = drivers;
        this.mac = mac;
        this.requestedPurpose = requestedPurpose;
        this.requestedPrinter = requestedPrinter;
        openingSavedPrinter = !requestedPrinter.isBlank();
        this.labelSample = labelSample;
        this.back = back;
        this.lockNavigation = lockNavigation;

        JPanel heading = Theme.panel(new BorderLayout(18, 12));
        heading.setBorder(Theme.pad(18, 32));
        goBack.setName("setupBack");
        // Back moves one step back and clears the awaited-printer state and the test result; at
        // step 0 it leaves the screen. It does nothing while busy.
        goBack.addActionListener(e -> {
            if (busy) return;
            if (step > 0) {
                step--;
                // Without this, the poll or the next scan would push the user forward to step 2
                // again straight after they stepped back.
                awaitingPrinter = false;
                invalidateTest();
                render();
            } else leave();
        });
        heading.add(goBack, BorderLayout.WEST);
        JPanel titles = Theme.column();
        Theme.add(titles, Theme.label(requestedPurpose == null ? "Set up your printer" : requestedPurpose == PrinterPurpose.RECEIPTS ? "Set up a receipt printer" : "Set up a barcode printer", 27, Theme.INK, true));
        Theme.gap(titles, 5);
        Theme.add(titles, Theme.label("From connected to your first print. We’ll help with the details.", 12, Theme.MUTED, false));
        heading.add(titles);
        // FlowLayout alignment 1 is CENTER; the footer below uses 2 (RIGHT), and the tools row
        // uses 0 (LEFT).
        JPanel trail = Theme.panel(new FlowLayout(1, 24, 2));
        for (int i = 0; i < 3; i++) {
            steps[i] = Theme.label("", 12, Theme.MUTED, true); trail.add(steps[i]);
        }
        heading.add(trail, BorderLayout.SOUTH);
        add(heading, BorderLayout.NORTH);

        card.setLayout(new BorderLayout());
        card.setBorder(Theme.pad(26, 28));
        card.add(body, BorderLayout.NORTH);
        JPanel artCard = new Theme.Rounded(ColorToken.SELECTION, null, 24);
        artCard.setLayout(new BorderLayout());
        artCard.setBorder(Theme.pad(22, 20));
        artCard.add(artwork);
        artCard.add(testPrint, BorderLayout.SOUTH);
        // Workspace puts the form card and the artwork card side by side on wide viewports and
        // stacks them on narrow ones.
        JScrollPane scroll = Theme.scroll(new Workspace(card, artCard));
        scroll.setName("setupScroll");
        add(scroll);

        JPanel footer = new JPanel(new BorderLayout(14, 0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(Theme.pad(15, 32));
        footerHint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        footer.add(footerHint);
        JPanel actions = Theme.panel(new FlowLayout(2, 8, 0));
        primary.setName("setupContinue");
        secondary.setName("setupSecondary");
        // FlatLaf reads this client property to restyle the primary button in every state from the
        // theme tokens.
        primary.putClientProperty("FlatLaf.style",
            "background: " + Theme.style(ColorToken.ACTION_PRIMARY)
                + "; foreground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY)
                + "; borderColor: " + Theme.style(ColorToken.ACTION_PRIMARY)
                + "; hoverBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_HOVER)
                + "; focusedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY)
                + "; pressedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_PRESSED)
                + "; disabledBackground: " + Theme.style(ColorToken.ACTION_PRIMARY_DISABLED)
                + "; disabledText: " + Theme.style(ColorToken.TEXT_DISABLED));
        actions.add(secondary);
        actions.add(primary);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        primary.addActionListener(e -> advance());
        // While busy and before the installer has started, this sets the shared cancel token and
        // asks printing to cancel; once installing, clicks are ignored; when idle it leaves the
        // screen.
        secondary.addActionListener(e -> {
            if (busy) {
                if (!installing) {
                    cancelled.set(true);
                    printing.cancel();
                    message.setText("Cancelling… Please wait for the current step to finish.");
                }
            }
            else leave();
        });
        labels.setName("setupLabels");
        receipts.setName("setupReceipts");
        labels.addActionListener(e -> purpose(PrinterPurpose.LABELS));
        receipts.addActionListener(e -> purpose(PrinterPurpose.RECEIPTS));

        queues.setName("setupPrinters"); models.setName("setupModel"); packages.setName("setupPackage");
        // The placeholder text applies to null items; only the queue list adds a null entry, which
        // stands for "no printer chosen".
        for (JComboBox<?> combo : new JComboBox[]{queues, models, packages, brands, paper, dpi, direction}) {
            Theme.labels(combo, value -> value == null ? "Choose a printer…" : value.toString());
            Theme.tooltips(combo, value -> value == null ? null : value.toString());
        }
        PrintingPresets.decorate(paper);
        testPrint.setName("setupTestPrint");
        // For receipts with a customization hook, the hook handles previewing and printing;
        // otherwise a single test print is sent.
        testPrint.addActionListener(e -> {
            if (purpose == PrinterPurpose.RECEIPTS && receiptCustomization != null) receiptCustomization.run();
            else printTest();
        });

        queues.addActionListener(e -> { if (!selecting) chooseQueue(true); });
        // A model the user picks wins over the current queue: if that queue's driver does not
        // match a model with known driver names, the queue is cleared without firing chooseQueue.
        // Without a queue, the model's default size is applied.
        models.addActionListener(e -> {
            if (selecting) return;
            modelChosen = true;
            LabelPrinting.Device device = device();
            if (device != null && !model().driverNames().isEmpty() && !model().matches(driverName(device))) {
                selecting = true;
                queues.setSelectedItem(null);
                selectedName = "";
                selecting = false;
            }
            selectPackages();
            if (device() == null) applyModelSize();
            invalidateTest();
            render();
        });
        packages.addActionListener(e -> { if (!selecting) render(); });
        width.setName("setupWidth"); height.setName("setupHeight"); paper.setName("setupPaper");
        right.setName("setupRight"); down.setName("setupDown"); dpi.setName("setupDpi");
        direction.setName("setupDirection");
        // A fixed preset applies its size. With a queue, any stored stock alignment for that
        // printer and size is used, or else defaults at the queue's dpi; without a queue, 203 dpi
        // is assumed. A custom preset keeps the spinner values and shows the measurement fields.
        paper.addActionListener(e -> {
            if (selecting) return;
            PrintingPresets.Preset preset = (PrintingPresets.Preset) paper.getSelectedItem();
            if (preset != null && !preset.custom()) {
                apply(device() == null
                    ? new PrinterSettings(preset.width(), preset.height(), 203, false, 0, 0)
                    : local.stockSettings(purpose, device().name(), preset.width(), preset.height(), device().dpi())
                        .orElse(new PrinterSettings(preset.width(), preset.height(), device().dpi(), false, 0, 0)));
            }
            invalidateTest();
            message.setText("");
            if (paperMeasurements != null) paperMeasurements.setVisible(preset != null && preset.custom());
            updateSample(); updateActions(); body.revalidate(); body.repaint();
        });
        // Changing the width or height reloads any stored alignment for that stock size, so
        // offsets follow the paper; offset edits only invalidate the test and refresh the preview.
        for (JSpinner spinner : new JSpinner[]{width, height, right, down}) {
            spinner.addChangeListener(e -> {
                if (selecting) return;
                if (spinner == width || spinner == height) restoreCustomStock();
                invalidateTest(); updateSample(); updateActions();
            });
        }
        for (JComboBox<?> combo : new JComboBox[]{dpi, direction}) {
            combo.addActionListener(e -> {
                if (selecting) return;
                invalidateTest(); updateSample(); updateActions();
            });
        }

        message.setName("setupMessage");
        progress.setName("setupProgress");
        progress.setStringPainted(true);
        progress.setVisible(false);
        // Rescans quietly only while the screen is showing, waiting for a printer, idle, and
        // within the deadline that awaitPrinter() set.
        poll = new Timer(3000, e -> {
            if (isShowing() && awaitingPrinter && !busy && !scanning && System.currentTimeMillis() < pollUntil) refresh(false);
        });
        // When the screen is removed, polling stops, any in-flight scan is made stale, and running
        // work is cancelled.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                if (isDisplayable()) poll.start();
                else {
                    poll.stop();
                    generation++;
                    cancelled.set(true);
                    if (printing.busy()) printing.cancel();
                }
            }
        });

        // The checkpoint is restored only on Windows, only when its purpose matches or none was
        // requested, and only when no specific printer was requested; the model whose id matches
        // is reselected so setup can resume after a restart.
        LocalStore.SetupCheckpoint checkpoint = local.setupCheckpoint();
        purpose(requestedPurpose != null ? requestedPurpose : (checkpoint == null ? PrinterPurpose.LABELS : checkpoint.purpose()));
        if (mac == null && checkpoint != null
            && (requestedPurpose == null || requestedPurpose == checkpoint.purpose())
            && requestedPrinter.isBlank()) {
            selecting = true;
            for (int i = 0; i < models.getItemCount(); i++) {
                if (models.getItemAt(i).id().equals(checkpoint.model())) {
                    models.setSelectedIndex(i); modelChosen = true;
                }
            }
            selecting = false;
            selectPackages();
            applyModelSize();
            render();
        }
    }

    /**
     * Switches the purpose and resets the wizard to step 0 with fresh model and paper lists. It is
     * ignored while busy. The scan is queued with invokeLater so it starts after the code that is
     * currently running, including the rest of the constructor.
     */
    private void purpose(PrinterPurpose value) {
        if (busy) return;
        purpose = value;
        step = 0; modelChosen = false; awaitingPrinter = false; selectedName = ""; alternatives = fineTune = false;
        invalidateTest();
        if (mac != null) macRememberedPrinter = !requestedPrinter.isBlank() ? requestedPrinter : local.preferredPrinter(value);
        selecting = true;
        models.setModel(new DefaultComboBoxModel<>(DriverCatalog.models(value).toArray(DriverCatalog.Model[]::new)));
        // On macOS the model is always the last catalog entry, because no driver inventory exists
        // to match against.
        if (mac != null) models.setSelectedIndex(models.getItemCount() - 1);
        queues.setSelectedItem(null);
        paper.setModel(new DefaultComboBoxModel<>(PrintingPresets.forPurpose(value).toArray(PrintingPresets.Preset[]::new)));
        selecting = false;
        selectPackages();
        applyModelSize();
        render();
        SwingUtilities.invokeLater(() -> refresh(true));
    }

    private DriverCatalog.Model model() { return (DriverCatalog.Model) models.getSelectedItem(); }
    private DriverCatalog.Package pkg() { return (DriverCatalog.Package) packages.getSelectedItem(); }
    private LabelPrinting.Device device() { return (LabelPrinting.Device) queues.getSelectedItem(); }
    /**
     * Uses the driver name from the inventory for the queue; when the inventory returns an empty
     * string, it falls back to the queue name, so a queue called after its model can still match.
     */
    private String driverName(LabelPrinting.Device device) {
        String actual = inventory.driverFor(device.name());
        return actual.isEmpty() ? device.name() : actual;
    }

    /**
     * Rebuilds the package list with the model's recommended package, plus the legacy V8.2 receipt
     * package when it applies. V8.2 is preselected when a local installer for it exists. On macOS
     * the list stays empty, so pkg() returns null.
     */
    private void selectPackages() {
        selecting = true;
        packages.removeAllItems();
        if (mac != null) { selecting = false; return; }
        if (model().recommended() != null) packages.addItem(model().recommended());
        if (DriverCatalog.legacyReceipt(model())) {
            packages.addItem(DriverCatalog.RECEIPT_V82);
            if (drivers.hasInstaller(DriverCatalog.RECEIPT_V82)) packages.setSelectedItem(DriverCatalog.RECEIPT_V82);
        }
        selecting = false;
    }

    /**
     * Keeps the model in step with the chosen queue: the first catalog model whose driver matches
     * is selected, otherwise the last entry. Saved settings are applied only when the queue name
     * changes. With no saved settings the defaults are the model width, 30 mm for labels or 100 mm
     * for receipts, and the queue's dpi.
     */
    private void chooseQueue(boolean redraw) {
        // On macOS an explicit user change (redraw) updates the remembered name even to empty,
        // while a scan that finds no device leaves it unchanged so a later scan can reselect it.
        if (mac != null && (device() != null || redraw)) macRememberedPrinter = device() == null ? "" : device().name();
        if (device() != null) {
            Optional<DriverCatalog.Model> match = DriverCatalog.models(purpose).stream()
                .filter(m -> mac == null && m.matches(driverName(device()))).findFirst();
            selecting = true;
            if (match.isPresent()) models.setSelectedItem(match.get());
            else models.setSelectedIndex(models.getItemCount() - 1);
            selecting = false;
            selectPackages();
            if (!selectedName.equals(device().name())) {
                selectedName = device().name();
                apply(local.savedPrinterSettings(purpose, selectedName, device().dpi())
                    .orElseGet(() -> new PrinterSettings(
                        model().width(), purpose == PrinterPurpose.LABELS ? 30 : 100,
                        device().dpi(), false, 0, 0)));
                invalidateTest();
            }
        } else {
            // On macOS a scan without a device keeps selectedName, so the same queue is not
            // treated as new when it reappears.
            if (mac == null || redraw) selectedName = "";
            invalidateTest();
        }
        if (redraw) {
            message.setText(device() == null
                ? "Choose an installed printer or follow the setup guidance below."
                : device().status() + " · " + (mac == null ? inventory.connection(device().name()) : device().name()));
            render();
        }
    }

    /**
     * Reports the configured width, for example "80 mm".
     */
    String receiptPaper() {
        return settings().widthMm() + " mm";
    }

    /**
     * The device and settings are captured now, so later edits on this screen do not change the
     * printer that is returned.
     */
    ReceiptSettingsScreen.TestPrinter receiptTestPrinter() {
        LabelPrinting.Device selected = device();
        PrinterSettings configured = settings();
        return (preview, paper) -> ReceiptSettingsPrinting.print(printing, selected, configured, preview, paper);
    }

    /**
     * Looks up stored stock alignment for the new size and loads dpi, direction and offsets
     * without firing listeners; receipts always use 100 mm as the height key.
     */
    private void restoreCustomStock() {
        if (device() == null) return;
        int w = (Integer) width.getValue();
        int h = purpose == PrinterPurpose.RECEIPTS ? 100 : (Integer) height.getValue();
        PrinterSettings stock = local.stockSettings(purpose, device().name(), w, h, device().dpi())
            .orElse(new PrinterSettings(w, h, device().dpi(), false, 0, 0));
        selecting = true;
        dpi.setSelectedIndex(stock.dpi() == 300 ? 1 : 0);
        direction.setSelectedIndex(stock.upsideDown() ? 1 : 0);
        right.setValue(stock.rightMm());
        down.setValue(stock.downMm());
        selecting = false;
    }

    private void applyModelSize() {
        apply(new PrinterSettings(
            model().width(), purpose == PrinterPurpose.LABELS ? 30 : 100,
            model().dpi(), false, 0, 0));
    }

    /**
     * Loads every control from the settings under selecting, then selects the paper preset that
     * matches the size.
     */
    private void apply(PrinterSettings s) {
        selecting = true;
        width.setValue(s.widthMm()); height.setValue(s.heightMm());
        dpi.setSelectedIndex(s.dpi() == 300 ? 1 : 0);
        direction.setSelectedIndex(s.upsideDown() ? 1 : 0);
        right.setValue(s.rightMm()); down.setValue(s.downMm());
        paper.setSelectedItem(PrintingPresets.match(purpose, s.widthMm(), s.heightMm()));
        selecting = false;
    }

    /**
     * For receipts the height is derived rather than read: a width of 200 mm or more gives 297 mm,
     * anything narrower gives 100 mm (80 gives 100, 210 gives 297).
     */
    private PrinterSettings settings() {
        return new PrinterSettings((Integer) width.getValue(),
            purpose == PrinterPurpose.RECEIPTS
                ? ((Integer) width.getValue() >= 200 ? 297 : 100)
                : (Integer) height.getValue(),
            dpi.getSelectedIndex() == 1 ? 300 : 203,
            direction.getSelectedIndex() == 1, ((Number) right.getValue()).doubleValue(),
            ((Number) down.getValue()).doubleValue());
    }

    private void invalidateTest() {
        testSent = false; testedSettings = null; testedPrinter = "";
        if (testFeedback != null) testFeedback.setVisible(false);
    }

    /**
     * Scans in the background for queues and, on Windows, the driver inventory. Calls made while
     * busy or already scanning are dropped. The generation value captured here lets done() ignore
     * results that arrive after a newer scan, a leave, or removal of the screen.
     */
    private void refresh(boolean announce) {
        if (busy || scanning) return;
        scanning = true;
        int scope = ++generation;
        if (announce) message.setText(mac == null
            ? "Checking installed printers and printer software…"
            : "Checking printers installed on this Mac…");
        updateActions();
        new SwingWorker<WindowsPrinterDrivers.Snapshot, Void>() {
            private List<LabelPrinting.Device> found;
            protected WindowsPrinterDrivers.Snapshot doInBackground() {
                found = printing.discover();
                return mac == null ? drivers.inventory() : WindowsPrinterDrivers.Snapshot.unknown();
            }
            protected void done() {
                // Stale or detached results are dropped; only the scanning flag is reset.
                if (scope != generation || !isDisplayable()) { scanning = false; return; }
                try {
                    inventory = get(); devices = found;
                    // The printer to reselect: on macOS the remembered name; on Windows the
                    // current queue, or else the requested printer, or else the preferred printer
                    // for the purpose.
                    String remembered = mac != null ? macRememberedPrinter : device() == null
                        ? (!requestedPrinter.isBlank() ? requestedPrinter : local.preferredPrinter(purpose)) : device().name();
                    selecting = true;
                    // The list is rebuilt with a null placeholder first, so "no printer" always
                    // stays selectable.
                    queues.removeAllItems();
                    queues.addItem(null);
                    devices.forEach(queues::addItem);
                    LabelPrinting.Device selected = devices.stream()
                        .filter(d -> d.name().equals(remembered)).findFirst().orElse(null);
                    // Once the user has committed to a model (chosen it, gone past step 0, or is
                    // waiting for an install), a remembered queue whose driver does not match that
                    // model is dropped.
                    boolean specific = mac == null && (modelChosen || step > 0 || awaitingPrinter)
                        && !model().driverNames().isEmpty();
                    if (specific && selected != null && !model().matches(driverName(selected))) selected = null;
                    // Auto-selection happens only when nothing was remembered or an install is
                    // awaited, and only when exactly one queue qualifies; with two matching
                    // queues, neither is chosen.
                    if (selected == null && (remembered.isBlank() || awaitingPrinter)) {
                        List<LabelPrinting.Device> candidates = devices.stream()
                            .filter(d -> specific ? model().matches(driverName(d))
                                : mac != null || DriverCatalog.models(purpose).stream().anyMatch(m -> m.matches(driverName(d))))
                            .toList();
                        if (candidates.size() == 1) selected = candidates.get(0);
                    }
                    queues.setSelectedItem(selected);
                    selecting = false;
                    // Applies saved settings for the selected queue without rendering; the finally
                    // block renders once.
                    chooseQueue(false);
                    if (openingSavedPrinter && selected != null && selected.name().equals(requestedPrinter)) {
                        step = 2;
                        openingSavedPrinter = false;
                    }
                    // A printer that appears and accepts jobs after an install moves the wizard
                    // straight to the paper step and ends the waiting.
                    if (awaitingPrinter && selected != null && selected.accepting()) { step = 2; awaitingPrinter = false; }
                    message.setText(device() != null ? device().status() + " · " + device().name()
                        : (!remembered.isBlank() && !awaitingPrinter)
                        ? ((mac == null ? "Saved printer unavailable: " : "Selected printer unavailable: ")
                            + remembered + ". Reconnect it or select another printer.")
                        : mac != null ? (devices.isEmpty()
                            ? "No printers are installed on this Mac. Add your printer in Printers & Scanners, then check again."
                            : "Choose the installed printer you want to use.")
                        : inventory.check(model().driverNames()).state() == WindowsPrinterDrivers.State.INSTALLED
                        ? "Your driver is already installed. Connect your printer or add its queue, then check again."
                        : devices.isEmpty()
                        ? "Connect and switch on your printer. Confirm the model below to continue."
                        : "Choose the printer you want to use, or confirm its model below.");
                } catch (Exception ex) {
                    inventory = WindowsPrinterDrivers.Snapshot.unknown();
                    message.setText("We couldn’t read the printer list. Check the print service, then check again.");
                } finally { selecting = false; scanning = false; render(); }
            }
        }.execute();
    }

    /**
     * Redraws the step trail and rebuilds the body for the current step. With step 1, the trail
     * reads "✓  Printer" in green, "2  Connection" in blue and "3  Paper & preview" muted.
     */
    private void render() {
        // On macOS, make sure the setup controls use the current theme before they are painted.
        if (mac != null) {
            for (JComponent control : new JComponent[]{
                    queues, brands, paper, width, height, dpi, direction, right, down}) Theme.ensureCurrent(control);
        }
        body.removeAll();
        for (int i = 0; i < 3; i++) {
            steps[i].setText((i < step ? "✓" : String.valueOf(i + 1)) + "  "
                + (new String[]{"Printer", "Connection", "Paper & preview"})[i]);
            steps[i].setForeground(i == step ? Theme.BLUE : i < step ? Theme.GREEN : Theme.MUTED);
        }
        JPanel roles = Theme.panel(new GridLayout(1, 2, 8, 0));
        roles.add(labels); roles.add(receipts);
        labels.setIcon(new Theme.Glyph("barcode", 17, purpose == PrinterPurpose.LABELS ? Theme.BLUE : Theme.MUTED));
        receipts.setIcon(new Theme.Glyph("receipt", 17, purpose == PrinterPurpose.RECEIPTS ? Theme.BLUE : Theme.MUTED));
        labels.setForeground(purpose == PrinterPurpose.LABELS ? Theme.BLUE : Theme.MUTED);
        receipts.setForeground(purpose == PrinterPurpose.RECEIPTS ? Theme.BLUE : Theme.MUTED);
        // The role switch appears only when the purpose is not fixed by the caller.
        if (requestedPurpose == null) {
            Theme.add(body, roles); Theme.gap(body, 24);
        }
        Theme.add(body, Theme.label(
            step == 0 ? "Let’s find your printer." : step == 1 ? "A little setup. Then you’re set." : "Choose your paper.",
            23, Theme.INK, true));
        Theme.gap(body, 8);
        Theme.add(body, copy(step == 0
                ? (mac != null ? "Choose a printer installed on this Mac, or add one in Printers & Scanners."
                    : "Use an installed printer, or choose the model you’d like to connect.")
                : step == 1
                ? (mac != null ? "Add the printer in macOS, then return here to choose its paper and preview."
                    : "We’ll keep working drivers and help with anything that’s missing.")
                : purpose == PrinterPurpose.LABELS
                ? "Pick the size that matches your labels. A test print is optional."
                : "Choose your receipt roll. Customize the details and preview a sample whenever you need.",
            13, Theme.MUTED));
        Theme.gap(body, 18);
        if (step == 0) first();
        else if (step == 1) { if (mac != null) macConnection(); else software(); }
        else testOptions();
        Theme.gap(body, 14); Theme.add(body, message);
        // The progress bar is only made visible by setup(), so it appears only during driver
        // preparation.
        if (busy && progress.isVisible()) { Theme.gap(body, 10); Theme.add(body, progress); }
        updateSample(); updateActions(); body.revalidate(); revalidate(); repaint();
    }

    /**
     * Step 0 offers the queue list with a rescan button; on Windows the model picker is shown only
     * while no queue is selected.
     */
    private void first() {
        JPanel selection = Theme.panel(new BorderLayout(8, 0));
        selection.add(queues);
        JButton check = Theme.button("Check again", false);
        check.setName("setupRefresh");
        check.setEnabled(!scanning && !busy);
        check.addActionListener(e -> refresh(true));
        selection.add(check, BorderLayout.EAST);
        Theme.add(body, field("Installed printer", selection));
        Theme.gap(body, 16);
        if (mac != null) {
            Theme.add(body, copy("Connect and switch on your printer. If it is missing here, "
                + "add it in System Settings → Printers & Scanners, then choose Check again.", 11, Theme.MUTED));
            Theme.gap(body, 10);
            Theme.add(body, macSettingsButton());
        } else {
            if (device() == null) { Theme.add(body, field("Printer model / series", models)); Theme.gap(body, 10); }
            Theme.add(body, copy("Can’t see your printer? Select its model. We’ll check the software before suggesting an installation.", 11, Theme.MUTED));
        }
    }

    /**
     * Builds the button that opens macOS Printers & Scanners in the background and tells the user
     * to return and check again.
     */
    private JButton macSettingsButton() {
        JButton settings = Theme.button("Open Printers & Scanners", false);
        settings.setName("setupSystemSettings");
        settings.setEnabled(!busy);
        settings.addActionListener(e -> {
            message.setText("Add or check your printer in System Settings → Printers & Scanners. "
                + "Return here and choose Check again.");
            action(mac::open);
        });
        return settings;
    }

    /**
     * Step 1 on macOS gives connection guidance, a queue picker once any queues exist, a rescan,
     * and a manufacturer link.
     */
    private void macConnection() {
        Theme.add(body, copy("Use USB or the printer’s supported network connection. In Printers & "
            + "Scanners, choose Add Printer, Scanner or Fax and select your printer.", 12, Theme.MUTED));
        Theme.gap(body, 12);
        Theme.add(body, copy("Use AirPrint if your model supports it. Otherwise, check the "
            + "manufacturer’s website for software that supports your exact printer and macOS version.", 12, Theme.MUTED));
        Theme.gap(body, 12);
        if (!devices.isEmpty()) { Theme.add(body, field("Installed printer", queues)); Theme.gap(body, 12); }
        Theme.add(body, macSettingsButton());
        Theme.gap(body, 10);
        JButton check = Theme.button("Check again", false);
        check.setName("setupRefresh");
        check.setEnabled(!busy && !scanning);
        check.addActionListener(e -> refresh(true));
        Theme.add(body, check);
        Theme.gap(body, 12);
        Theme.add(body, field("Manufacturer", brands));
        Theme.gap(body, 8);
        JButton site = Theme.button("Open manufacturer’s website ↗", false);
        site.setName("setupManufacturerDownload");
        site.setEnabled(!busy);
        site.addActionListener(e -> action(() -> drivers.browse(((DriverCatalog.Brand) brands.getSelectedItem()).url())));
        Theme.add(body, site);
    }

    /**
     * Software counts as present when a queue is selected or the inventory reports the model's
     * driver installed. It is uncertain when the inventory is unknown and nothing is present.
     * Package details and the installer-file option appear only while the software is not present.
     */
    private void software() {
        boolean present = device() != null || inventory.check(model().driverNames()).state() == WindowsPrinterDrivers.State.INSTALLED;
        boolean uncertain = !inventory.known() && !present;
        Theme.Rounded summary = new Theme.Rounded(present ? ColorToken.SUCCESS_BACKGROUND : ColorToken.CANVAS, null, 16);
        summary.setLayout(new BorderLayout(12, 0));
        summary.setBorder(Theme.pad(16, 16));
        summary.add(new JLabel(new Theme.Glyph(present ? "check" : "download", 24, present ? Theme.GREEN : Theme.BLUE)), BorderLayout.WEST);
        JPanel lines = Theme.column();
        Theme.add(lines, Theme.label(present ? "Your printer software is already installed"
            : uncertain ? "Check your printer software"
            : model().recommended() == null ? "Find your printer’s software"
            : "Your printer needs its software", 14, Theme.INK, true));
        Theme.gap(lines, 5);
        Theme.add(lines, copy(present ? "Connect your printer and select its queue to continue."
            : model().recommended() == null
            ? "Choose your manufacturer below. Install its driver, then check again here."
            : "We’ll prepare the selected driver and open its setup for you.", 11, Theme.MUTED));
        summary.add(lines);
        Theme.add(body, summary);
        Theme.gap(body, 16);
        if (!devices.isEmpty()) { Theme.add(body, field("Installed printer", queues)); Theme.gap(body, 12); }

        if (pkg() != null && !present) {
            if (packages.getItemCount() > 1) { Theme.add(body, field("Printer software", packages)); Theme.gap(body, 8); }
            else { Theme.add(body, Theme.label(pkg().toString(), 13, Theme.INK, true)); Theme.gap(body, 8); }
            Theme.add(body, copy(pkg().downloadable()
                ? "Official Xprinter download · About " + Math.round(pkg().bytes() / 1_000_000.0)
                    + " MB. Windows may ask you to allow changes. Review the terms in the setup window."
                : "Use your original V8.2 installer or an included copy. Choose this version if it already works well with your receipt printer.", 11, Theme.MUTED));
            JButton file = Theme.button("Use an installer file instead", false);
            file.setName("setupImport");
            // Importing an installer file is allowed only under the same conditions that
            // canInstall() checks for a normal install.
            file.setEnabled(!busy && !scanning && canInstall());
            file.addActionListener(e -> chooseFile());
            Theme.gap(body, 8); Theme.add(body, file);
        }
        if (!drivers.windows()) {
            Theme.gap(body, 8);
            Theme.add(body, copy("Windows driver installation is available in the Windows app. Use an installed printer on this computer, or visit the manufacturer’s downloads.", 11, Theme.MUTED));
        } else if (!inventory.known() && device() == null) {
            Theme.gap(body, 8);
            Theme.add(body, copy("We couldn’t check installed drivers. Setup will wait until Windows can complete the check.", 11, Theme.color(ColorToken.WARNING)));
        }
        JPanel tools = Theme.panel(new FlowLayout(0, 6, 0));
        JButton check = Theme.button("Check again", false);
        check.setName("setupRefresh");
        check.setEnabled(!busy && !scanning);
        check.addActionListener(e -> refresh(true));
        tools.add(check);
        JButton preferences = Theme.button("Windows printer settings", false);
        preferences.setName("setupSystemSettings");
        preferences.setEnabled(!busy);
        preferences.addActionListener(e -> action(drivers::settings));
        tools.add(preferences);
        Theme.gap(body, 12); Theme.add(body, tools);

        JButton other = Theme.button(alternatives ? "Hide other driver options" : "Other driver options", false);
        other.setName("setupOtherDrivers"); other.setEnabled(!busy);
        other.addActionListener(e -> { alternatives = !alternatives; render(); });
        Theme.gap(body, 10); Theme.add(body, other);
        // The manufacturer link appears when the user asks for other options or when the model has
        // no recommended package. Using it starts the two-minute wait, so the poll looks for the
        // new queue.
        if (alternatives || model().recommended() == null) {
            Theme.gap(body, 12);
            Theme.add(body, field("Manufacturer", brands));
            Theme.gap(body, 8);
            JButton site = Theme.button("Open official downloads ↗", false);
            site.setName("setupManufacturerDownload"); site.setEnabled(!busy);
            site.addActionListener(e -> {
                URI url = ((DriverCatalog.Brand) brands.getSelectedItem()).url();
                awaitPrinter();
                action(() -> drivers.browse(url));
            });
            Theme.add(body, site);
            Theme.gap(body, 5);
            Theme.add(body, copy("Choose your exact model on the manufacturer’s website. Return here after setup; we’ll check for your printer.", 11, Theme.MUTED));
        }
    }

    /**
     * Step 2 rebuilds the paper picker, the measurement fields, optional fine-tuning and test
     * feedback on every render, replacing paperMeasurements and testFeedback.
     */
    private void testOptions() {
        if (device() != null) {
            Theme.add(body, copy(mac == null ? inventory.connection(device().name()) : device().name(), 11, Theme.MUTED));
            Theme.gap(body, 10);
        }
        Theme.add(body, field(purpose == PrinterPurpose.LABELS ? "Label size" : "Receipt template", paper));
        Theme.gap(body, 12);
        testPrint.setText(purpose == PrinterPurpose.LABELS ? "Test one label"
            : receiptCustomization != null ? "Preview & test receipt" : "Test receipt");

        if (purpose == PrinterPurpose.RECEIPTS && receiptCustomization != null) {
            JButton customize = Theme.button("Customize receipt", false);
            customize.setName("setupReceiptSettings");
            customize.setEnabled(!busy);
            customize.addActionListener(e -> { if (!busy) receiptCustomization.run(); });
            Theme.add(body, customize); Theme.gap(body, 10);
        }
        paperMeasurements = Theme.panel(new GridLayout(1, purpose == PrinterPurpose.LABELS ? 2 : 1, 12, 0));
        paperMeasurements.add(field("Width · mm", width));
        if (purpose == PrinterPurpose.LABELS) paperMeasurements.add(field("Height · mm", height));
        // Manual width and height fields are shown only while the custom preset is selected;
        // receipts show the width field only.
        paperMeasurements.setVisible(((PrintingPresets.Preset) paper.getSelectedItem()).custom());
        Theme.add(body, paperMeasurements);
        Theme.gap(body, 12);
        Theme.add(body, copy(purpose == PrinterPurpose.LABELS ? "Choose the size loaded in your printer."
            : "Receipt length adjusts to the order. Print continuously, with one cut at the end when supported by your printer.", 11, Theme.MUTED));
        Theme.gap(body, 10);

        JButton tune = Theme.button(fineTune ? "Hide fine-tuning" : "Fine-tune paper & alignment", false);
        tune.setName("setupFineTune");
        tune.setEnabled(!busy);
        tune.addActionListener(e -> { fineTune = !fineTune; render(); });
        Theme.add(body, tune);
        if (fineTune) {
            Theme.gap(body, 12);
            JPanel settings = Theme.panel(new GridLayout(2, 2, 12, 10));
            settings.add(field("Print quality", dpi));
            settings.add(field("Direction", direction));
            settings.add(field("Shift right · mm", right));
            settings.add(field("Shift down · mm", down));
            Theme.add(body, settings);
            Theme.gap(body, 10);
            JButton preferences = Theme.button("Printer preferences", false);
            preferences.setName("setupPreferences");
            // Printer preferences need a selected queue; on macOS they open system settings
            // instead.
            preferences.setEnabled(!busy && device() != null);
            preferences.addActionListener(e -> action(() -> {
                if (mac != null) mac.open();
                else LabelPrinting.preferences(device());
            }));
            Theme.add(body, preferences);
        }

        testFeedback = Theme.column();
        Theme.add(body, testFeedback);
        testFeedback.setVisible(testSent);
        if (testSent) {
            Theme.gap(testFeedback, 14);
            Theme.add(testFeedback, copy(purpose == PrinterPurpose.LABELS
                ? "Check the label’s edges and text, and scan its barcode. Looks good? Save this printer."
                : "Check both edges and the text on the sample. Looks good? Save this receipt printer.", 12, Theme.GREEN));
            JButton nothing = Theme.button("Nothing printed / adjust", false);
            nothing.setName("setupNothingPrinted");
            // Discards the test result, opens fine-tuning and shows troubleshooting, prefixed on
            // Windows with the queue's connection details.
            nothing.addActionListener(e -> {
                invalidateTest(); fineTune = true;
                message.setText((mac != null
                    ? "Check power, the connection and pending jobs in Printers & Scanners. "
                    + "Match the loaded paper and check the queue before printing again."
                    : (device() == null ? "" : inventory.connection(device().name()) + "\n")
                    + "Check power, the connection and pending Windows print jobs. Match the loaded paper in Printer preferences. Print again only when you’re ready."));
                render();
            });
            Theme.gap(testFeedback, 8); Theme.add(testFeedback, nothing);
        }
    }

    /**
     * Installing is allowed only on Windows, with a supported package, no queue selected, and an
     * inventory that reports the driver as MISSING; an unknown inventory never allows an install.
     */
    private boolean canInstall() {
        return mac == null && pkg() != null && drivers.supported(pkg()) && device() == null
            && inventory.check(model().driverNames()).state() == WindowsPrinterDrivers.State.MISSING;
    }

    /**
     * Enables controls and labels the buttons from busy, scanning, installing, step and the
     * current selection. It runs after every render and every progress update.
     */
    private void updateActions() {
        goBack.setEnabled(!busy);
        labels.setEnabled(!busy); receipts.setEnabled(!busy);
        queues.setEnabled(!busy && !scanning); models.setEnabled(!busy && !scanning);
        packages.setEnabled(!busy && !scanning); brands.setEnabled(!busy);
        for (Component component : new Component[]{paper, width, height, dpi, direction, right, down}) component.setEnabled(!busy);
        // Cancel stays available during preparation and is disabled once the installer itself is
        // running.
        secondary.setEnabled(!busy || !installing);
        secondary.setText(busy ? "Cancel" : "Set up later");
        // At step 1 the label tells the user what Continue will do: go on to paper, start a local
        // installer, download first, ask for the V8.2 file, or just rescan.
        primary.setText(busy ? (installing ? "Complete printer setup…" : "Working…")
            : step == 0 ? "Continue"
            : step == 1 ? (device() != null ? "Continue to paper & preview"
                : canInstall() ? (drivers.hasInstaller(pkg()) ? "Start printer setup"
                : pkg().downloadable() ? "Download & start setup" : "Choose V8.2 & start setup")
                : "Check for printer") : "Save printer");
        // Saving at step 2 needs a selected queue that is accepting jobs.
        primary.setEnabled(!busy && !scanning && (step != 2 || device() != null && device().accepting()));
        testPrint.setVisible(step == 2);
        testPrint.setEnabled(!busy && !scanning && device() != null && device().accepting() && sample != null && sample.valid());
        footerHint.setText(scanning ? "Checking your printers…"
            : purpose == PrinterPurpose.LABELS ? "For barcode labels" : "For checkout receipts");
        LoadingIndicator.setBusy(footerHint, scanning);
        LoadingIndicator.setBusy(primary, busy);
        progress.setIndeterminate(false);
        // While the installer window runs, no byte progress exists, so the bar is hidden.
        if (installing) progress.setVisible(false);
    }

    /**
     * Re-renders the preview from the current settings and rejects paper wider than the model
     * allows. Errors are shown on the status line only at step 2, and an earlier preview error is
     * cleared only if the status line still shows it. Any exception becomes an invalid sample with
     * its message.
     */
    private void updateSample() {
        String previousError = sample == null ? "" : sample.error();
        try {
            PrinterSettings s = settings();
            sample = purpose == PrinterPurpose.RECEIPTS ? ReceiptTest.render(s) : labelSample.apply(s);
            if (s.widthMm() > model().maxWidth()) {
                sample = new LabelRenderer.Result(null,
                    "This paper is wider than the selected printer. Check the model and loaded stock.", false);
            }
            // Lay out the pages as a real print would, so layout errors surface before printing.
            if (sample.valid()) new LabelPages(sample, s, 1, LabelPages.paper(s), purpose == PrinterPurpose.LABELS);
            if (step == 2 && !sample.valid()) message.setText(sample.error());
            else if (!previousError.isEmpty() && message.getText().equals(previousError)) message.setText("");
        } catch (Exception ex) {
            sample = new LabelRenderer.Result(null, ex.getMessage() == null ? "Check the paper and alignment." : ex.getMessage(), false);
            if (step == 2) message.setText(sample.error());
        }
        artwork.repaint();
    }

    /**
     * Continue: step 0 goes straight to step 2 when the selected queue accepts jobs, otherwise to
     * step 1. Step 1 needs an accepting queue, or else starts an install when allowed, or else
     * rescans. Step 2 saves.
     */
    private void advance() {
        if (busy || scanning) return;
        if (step == 0) { step = device() != null && device().accepting() ? 2 : 1; render(); }
        else if (step == 1) {
            if (device() != null) {
                if (!device().accepting()) {
                    message.setText("This printer is paused or unavailable. Check its connection and queue, then check again.");
                    return;
                }
                step = 2; render();
            } else if (canInstall()) {
                // Without a local installer or a download, the user must supply the installer
                // file.
                if (!drivers.hasInstaller(pkg()) && !pkg().downloadable()) chooseFile();
                else setup(null);
            }
            else refresh(true);
        } else finish();
    }

    /**
     * Lets the user choose an .exe or .msi for the current package; cancelling the dialog does
     * nothing.
     */
    private void chooseFile() {
        if (busy || !canInstall()) return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose " + pkg());
        chooser.setFileFilter(new FileNameExtensionFilter("Windows driver installer", "exe", "msi"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) setup(chooser.getSelectedFile().toPath());
    }

    /**
     * Runs the driver install in two background phases: preparing the installer (download, copy or
     * import), then running it. A saved checkpoint comes first so the constructor can resume the
     * model after a restart; if it cannot be saved, nothing starts.
     */
    private void setup(Path imported) {
        if (!canInstall() || busy) return;
        try { local.saveSetupCheckpoint(purpose, model().id()); }
        catch (IOException ex) {
            message.setText("Setup progress couldn’t be saved on this computer. Check available disk space and try again.");
            return;
        }
        // The model and package are captured before the worker starts, so changes on screen cannot
        // alter what gets installed.
        DriverCatalog.Model chosen = model();
        DriverCatalog.Package software = pkg();
        cancelled = new AtomicBoolean();
        AtomicBoolean token = cancelled;
        busy = true; installing = false;
        progress.setVisible(true); progress.setValue(0); progress.setString("Preparing…");
        lockNavigation.accept(true);
        message.setText("Preparing your printer software…");
        render();
        new SwingWorker<DriverInstaller.Installed, DriverInstaller.Progress>() {
            @Override protected DriverInstaller.Installed doInBackground() throws Exception {
                Path file = drivers.prepare(software, imported, token, p -> publish(p));
                // Cancellation is honoured only between the phases; once installing is true,
                // Cancel is disabled.
                if (token.get()) throw new CancellationException();
                installing = true;
                publish(new DriverInstaller.Progress("Complete the Xprinter setup window. Choose the matching receipt series or label model and USB port.", 0, 0));
                return drivers.install(chosen, software, file);
            }
            // Only the newest update counts. Example: 24,000,000 of 48,000,000 bytes gives 50 %
            // and "24.0 / 48.0 MB"; a total of 0 shows "Checking…" at 0 %.
            @Override protected void process(List<DriverInstaller.Progress> chunks) {
                if (!isDisplayable()) return;
                DriverInstaller.Progress p = chunks.get(chunks.size() - 1);
                message.setText(p.message());
                progress.setValue(p.total() == 0 ? 0 : (int) (p.received() * 100 / p.total()));
                progress.setString(p.total() == 0 ? "Checking…" : String.format(Locale.ROOT, "%.1f / %.1f MB", p.received() / 1_000_000.0, p.total() / 1_000_000.0));
                updateActions();
            }
            @Override protected void done() {
                String result;
                try {
                    DriverInstaller.Installed outcome = get();
                    result = switch (outcome) {
                        case ALREADY_PRESENT -> "Your driver is already installed. No installation was needed.";
                        case SETUP_FINISHED -> "Setup closed. Checking for your printer…";
                        case RESTART_NEEDED -> "Windows needs a restart to finish setup. Restart when you’re ready, then return here.";
                    };
                    // Unless a restart is needed, the screen starts waiting for the new printer,
                    // and the refresh below checks straight away.
                    if (outcome != DriverInstaller.Installed.RESTART_NEEDED) awaitPrinter();
                } catch (Exception ex) { result = error(ex); }
                installing = false; busy = false; progress.setVisible(false); lockNavigation.accept(false);
                message.setText(result); render();
                if (awaitingPrinter && isDisplayable()) refresh(false);
            }
        }.execute();
    }

    /**
     * Opens a two-minute window in which the poll timer keeps rescanning.
     */
    private void awaitPrinter() {
        awaitingPrinter = true;
        pollUntil = System.currentTimeMillis() + 120000;
    }

    /**
     * Sends one print of the current sample to the selected queue, using a fresh cancel token. It
     * does nothing without a queue or a valid sample, or while printing is already busy. The
     * settings and printer name are captured so the result can be recorded against what was
     * actually printed.
     */
    private void printTest() {
        if (device() == null || sample == null || !sample.valid() || printing.busy()) return;
        PrinterSettings settings = settings();
        String printerName = device().name();
        cancelled = new AtomicBoolean();
        LabelPrinting.Request request = new LabelPrinting.Request(device(), sample, settings, 1, cancelled, purpose);
        busy = true; lockNavigation.accept(true);
        message.setText("Sending one test print…"); render();
        new SwingWorker<LabelPrinting.Outcome, Void>() {
            @Override protected LabelPrinting.Outcome doInBackground() throws Exception { return printing.print(request); }
            @Override protected void done() {
                try {
                    LabelPrinting.Outcome result = get();
                    // A cancelled job does not count as a test that was sent.
                    testSent = !result.cancelled();
                    if (testSent) { testedSettings = settings; testedPrinter = printerName; }
                    message.setText(result.message());
                } catch (Exception ex) { invalidateTest(); message.setText(error(ex)); }
                finally { busy = false; lockNavigation.accept(false); render(); }
            }
        }.execute();
    }

    /**
     * Saves the queue and settings for the purpose, clears the install checkpoint and leaves; if
     * saving fails the user stays on the screen with a message.
     */
    private void finish() {
        if (busy || device() == null) return;
        try {
            local.savePrinter(purpose, device().name(), settings());
            local.clearSetupCheckpoint();
            leave(purpose);
        } catch (IOException ex) { message.setText("Printer settings could not be saved. Please try again."); }
    }

    /**
     * Leaving without saving reports null to the host.
     */
    private void leave() { leave(null); }

    /**
     * Raising the generation and stopping the poll make any pending scan discard its result once
     * the screen is gone.
     */
    private void leave(PrinterPurpose saved) {
        if (busy) return;
        generation++;
        poll.stop();
        back.accept(saved);
    }

    /**
     * Runs a system action off the event thread and shows any failure on the status line; it does
     * not set busy and is skipped while busy.
     */
    private void action(IoAction task) {
        if (busy) return;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception { task.run(); return null; }
            @Override protected void done() {
                try { get(); }
                catch (Exception ex) { message.setText(error(ex)); }
            }
        }.execute();
    }

    @FunctionalInterface private interface IoAction { void run() throws IOException; }

    /**
     * Uses the innermost cause: a cancellation gets a friendly message, and a cause without a
     * message gets a generic one.
     */
    private static String error(Exception ex) {
        Throwable cause = ex;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause instanceof CancellationException ? "Cancelled. You can continue setup whenever you’re ready."
            : cause.getMessage() == null
            ? "We couldn't finish this printer setup step. Check the details on this screen before trying again."
            : cause.getMessage();
    }

    /**
     * Wraps an input with a caption linked through setLabelFor. The input is given a 240×43
     * preferred size, and the field's height is capped at 67.
     */
    private static JPanel field(String title, Component input) {
        JPanel field = Theme.panel(new BorderLayout(0, 7));
        JLabel caption = Theme.label(title, 11, Theme.INK, true);
        caption.setLabelFor(input);
        field.add(caption, BorderLayout.NORTH);
        input.setPreferredSize(new Dimension(240, 43));
        field.add(input);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 67));
        return field;
    }

    /**
     * A wrapped, read-only, unfocusable text area used as a paragraph; its height is 42 for sizes
     * of 12 or more and 36 for smaller ones.
     */
    private static JTextArea copy(String text, int size, Color color) {
        JTextArea area = new JTextArea(text);
        area.setFont(Theme.font(size, false)); area.setForeground(color); area.setOpaque(false);
        area.setLineWrap(true); area.setWrapStyleWord(true); area.setEditable(false); area.setFocusable(false);
        area.setPreferredSize(new Dimension(230, size >= 12 ? 42 : 36));
        area.setMaximumSize(new Dimension(Integer.MAX_VALUE, size >= 12 ? 42 : 36));
        return area;
    }

    private static JSpinner integer(int value, int min, int max) {
        return spinner(new SpinnerNumberModel(value, min, max, 1), "0");
    }
    private static JSpinner offset() {
        return spinner(new SpinnerNumberModel(0.0, -10.0, 10.0, 0.1), "0.0");
    }
    /**
     * Committing on each valid edit fires change listeners while the user types; an invalid entry
     * reverts when focus is lost.
     */
    private static JSpinner spinner(SpinnerNumberModel model, String format) {
        JSpinner spinner = new JSpinner(model);
        spinner.setEditor(new JSpinner.NumberEditor(spinner, format));
        JFormattedTextField input = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        input.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        ((DefaultFormatter) input.getFormatter()).setCommitsOnValidEdit(true);
        return spinner;
    }

    /**
     * Draws the preview image at step 2 when the sample is valid, and a drawn printer illustration
     * otherwise.
     */
    private final class Artwork extends JPanel {
        Artwork() { setOpaque(false); setPreferredSize(new Dimension(330, 430)); }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            int w = getWidth(), h = getHeight();
            g.setFont(Theme.font(10, true)); g.setColor(Theme.BLUE);
            centered(g, purpose == PrinterPurpose.LABELS ? "SMALL LABELS. BIG POSSIBILITIES." : "A GOOD SALE ENDS WITH A GOOD RECEIPT.", w, 25);
            if (step == 2 && sample != null && sample.valid()) {
                BufferedImage image = sample.image();
                // Fits the image within a 21-pixel side margin and 140 pixels of vertical room. In
                // a 330×430 panel, a 640×480 image scales by min(288/640, 290/480) = 0.45 to
                // 288×216.
                double scale = Math.min((w - 42.0) / image.getWidth(), (h - 140.0) / image.getHeight());
                int iw = (int) (image.getWidth() * scale), ih = (int) (image.getHeight() * scale);
                int x = (w - iw) / 2, y = (h - ih) / 2 - 10;
                g.setColor(Theme.color(ColorToken.PRINTER_ART_SHADOW));
                g.fillRoundRect(x - 4, y + 7, iw + 8, ih + 5, 12, 12);
                g.drawImage(image, x, y, iw, ih, null);
                g.setFont(Theme.font(12, true)); g.setColor(Theme.INK);
                centered(g, settings().widthMm() + (purpose == PrinterPurpose.LABELS ? " × " + settings().heightMm() : "") + " mm", w, h - 57);
                g.setFont(Theme.font(11, false)); g.setColor(Theme.MUTED);
                centered(g, "Preview enlarged to fit your screen", w, h - 34);
            } else {
                // The illustration is designed in a 310×350 box, scaled uniformly to fit, and
                // centred slightly below the middle.
                double scale = Math.min((w - 20) / 310.0, (h - 95) / 350.0);
                g.translate((w - 310 * scale) / 2, (h - 350 * scale) / 2 + 15); g.scale(scale, scale);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_HALO)); g.fillOval(19, 55, 274, 274);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_GROUND)); g.fillOval(52, 278, 214, 25);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_BODY)); g.fillRoundRect(40, 125, 230, 158, 28, 28);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_BODY_HIGHLIGHT)); g.fillRoundRect(40, 103, 230, 109, 28, 28);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_SLOT)); g.fillRoundRect(58, 169, 195, 28, 9, 9);
                g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER)); g.fillRoundRect(82, 35, 149, 148, 7, 7);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_PAPER_LINE)); g.fillRect(92, 46, 129, 3);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_TEXT)); g.setFont(Theme.font(11, true));
                g.drawString("shopfront.example", 103, 77);
                if (purpose == PrinterPurpose.LABELS) new Theme.Glyph("barcode", 104, ColorToken.PRINTER_ART_BARCODE).paintIcon(this, g, 104, 78);
                else {
                    g.setColor(Theme.color(ColorToken.PRINTER_ART_DETAIL));
                    for (int i = 0; i < 4; i++) {
                        g.fillRoundRect(102, 91 + i * 15, 62 + i % 2 * 20, 4, 2, 2);
                        g.fillRect(195, 91 + i * 15, 15, 4);
                    }
                }
                g.setColor(Theme.color(ColorToken.PRINTER_ART_READY)); g.fillOval(234, 224, 9, 9);
                g.setColor(Theme.color(ColorToken.PRINTER_ART_FOOT)); g.fillRoundRect(60, 246, 62, 7, 3, 3);
                g.setFont(Theme.font(12, true)); g.setColor(Theme.INK);
                centered(g, step == 0 ? "Your printer. Your way." : "We’ll take care of the details.", 310, 329);
            }
            g.dispose();
        }
        /**
         * Centres the text horizontally within the given width at baseline y.
         */
        private void centered(Graphics2D g, String text, int width, int y) {
            g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, y);
        }
    }

    /**
     * Lays out the form and the artwork by hand. The content width is the viewport minus 48,
     * clamped to 300–1080. From 960 pixels up, the form takes 57 % and the artwork sits beside it;
     * below that, the artwork stacks underneath, 350 pixels high.
     */
    private static final class Workspace extends JPanel implements Scrollable {
        private final JComponent form, art;
        Workspace(JComponent form, JComponent art) {
            super(null); setOpaque(false); this.form = form; this.art = art; add(form); add(art);
        }
        @Override public void doLayout() {
            int width = Math.max(300, Math.min(1080, getWidth() - 48));
            int x = (getWidth() - width) / 2;
            boolean wide = getWidth() >= 960;
            // At a 1200-pixel viewport: width 1080, x 60, form 615 wide, artwork at x 697 and 443
            // wide.
            int left = wide ? (int) (width * .57) : width;
            int height = Math.max(450, form.getPreferredSize().height);
            form.setBounds(x, 4, left, height);
            art.setBounds(wide ? x + left + 22 : x, wide ? 4 : height + 24,
                wide ? width - left - 22 : width, wide ? height : 350);
        }
        @Override public Dimension getPreferredSize() {
            int h = Math.max(450, form.getPreferredSize().height);
            // Adds 28 pixels when side by side, and 374 (350 of artwork plus a 24 gap) when
            // stacked, so the scroll pane can reach the bottom.
            return new Dimension(800, h + (getWidth() >= 960 ? 28 : 374));
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(1000, 500); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return Math.max(24, r.height - 40); }
        /**
         * Tracking the viewport width removes horizontal scrolling; the height is left free so the
         * form scrolls vertically.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
