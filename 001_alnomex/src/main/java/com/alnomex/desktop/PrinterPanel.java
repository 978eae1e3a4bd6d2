/*
 * Shows a printer chooser with a settings area that can be shown or hidden, and keeps both in step
 * with the printers found on this computer and the settings kept in LocalStore. The settings are
 * print density, label direction, and right and down shifts in millimetres. The constructor builds
 * the controls and queues refresh on the event thread. refresh runs printing.discover() on a
 * SwingWorker, rebuilds the chooser and selects a suggested printer, whose listener loads that
 * printer's saved settings into the controls and hands them to applySize. User edits call the
 * changed callback, while the selecting flag silences those callbacks during updates made by code;
 * settings() reads the controls plus the size supplier, and save() stores them under the selected
 * printer's name.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.DefaultFormatter;

final class PrinterPanel extends JPanel {
    /**
     * Holds a null entry first, drawn as the choose-a-printer prompt, followed by the discovered
     * devices; a null selection means no printer, which disables the settings area and makes
     * save() do nothing.
     */
    private final JComboBox<LabelPrinting.Device> printers = Theme.comboBox();
    private final LabelPrinting printing;
    private final LocalStore local;
    private final Runnable changed;
    private final Consumer<PrinterSettings> applySize;
    /**
     * Supplies the current label stock size; only indexes 0 and 1 are read, and they become the
     * first two PrinterSettings values.
     */
    private final Supplier<int[]> size;
    /**
     * Null when MacPrinterSettings reports it is unavailable; the preferences button and the
     * no-printer message then take the other branch.
     */
    private final MacPrinterSettings mac;
    /**
     * Caption of the setup toggle, swapped between paper alignment and hide settings, so
     * re-rendering on a language change keeps the current state.
     */
    private UiText setupText = ui("paperAlignment");
    private UiText status = ui("findingInstalledPrinters");
    private final JButton refresh = Theme.button("", false);
    private final JButton setup = Theme.button("", false);
    private final JButton gettingStarted = button(ui("setUpAPrinter"), false);
    private final JButton preferences = button(ui("printerPreferences"), false);
    /**
     * Index 0 means 203 dpi and index 1 means 300; settings() and every loader map through the
     * index, not the item text.
     */
    private final JComboBox<String> resolution = Theme.comboBox(new String[]{"203", "300"});
    /**
     * Index 1 means upside down, index 0 normal.
     */
    private final JComboBox<String> orientation = Theme.comboBox(new String[]{"NORMAL", "UPSIDE_DOWN"});
    private final JSpinner right = offset("printRight");
    private final JSpinner down = offset("printDown");
    private final JPanel details = Theme.column();
    /**
     * True from construction until a discovery finishes, keeping the chooser and refresh button
     * disabled and ready() false.
     */
    private boolean loading = true;
    /**
     * Raised while code changes the controls itself, so their listeners skip changed and the
     * chooser listener skips loading saved settings.
     */
    private boolean selecting;
    private boolean busy;
    /**
     * Stops a second macOS settings open while the first background open is still running.
     */
    private boolean macSettingsOpening;
    /**
     * Generation counter for discovery runs; each refresh takes the next number, and a finished
     * run applies its result only if no later refresh has started.
     */
    private int discovery;
    /**
     * Optional source of the printer name to select when the current one is not kept; when unset,
     * refresh asks LocalStore instead.
     */
    private Supplier<String> preferredPrinter;

    PrinterPanel(
            LabelPrinting printing,
            LocalStore local,
            Supplier<int[]> size,
            Consumer<PrinterSettings> applySize,
            Runnable changed,
            Runnable openSetup) {
        // Passes macOS printer settings only when MacPrinterSettings reports them available,
        // otherwise null.
        this(printing, local, size, applySize, changed, openSetup, MacPrinterSettings.available() ? new MacPrinterSettings() : null);
    }

    PrinterPanel(
            LabelPrinting printing,
            LocalStore local,
            Supplier<int[]> size,
            Consumer<PrinterSettings> applySize,
            Runnable changed,
            Runnable openSetup,
            MacPrinterSettings mac) {
        super(new BorderLayout(0, 10));
        setOpaque(false);
        this.printing = printing;
        this.local = local;
        this.size = size;
        this.applySize = applySize;
        this.changed = changed;
        this.mac = mac;
        var row = Theme.panel(new BorderLayout(8, 0));
        printers.setName("printers");
        printers.setPreferredSize(new Dimension(180, 39));
        Theme.labels(printers, device -> device == null ? ui("chooseAPrinter").render() : device.toString());
        Theme.tooltips(printers, device -> device == null ? ui("selectAnInstalledLabelPrinter").render() : device.toString());
        // Repaints on a language change so the prompt and item labels render again in the new
        // language.
        LocalizedText.bind(printers, "items", printers::repaint);
        row.add(printers);
        var actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        refresh.setName("refreshPrinters");
        LocalizedText.tooltip(refresh, "desktop.printerPanel.refreshInstalledPrinters");
        refresh.setIcon(new Theme.Glyph("refresh", 17, Theme.MUTED));
        refresh.setMargin(new Insets(8, 8, 8, 8));
        refresh.setPreferredSize(new Dimension(39, 39));
        actions.add(refresh);
        setup.setName("printerSetup");
        LocalizedText.text(setup, () -> setupText.render());
        setup.setMargin(new Insets(9, 12, 9, 12));
        setup.setPreferredSize(new Dimension(162, 39));
        actions.add(setup);
        row.add(actions, BorderLayout.EAST);
        add(row, BorderLayout.NORTH);
        var settings = Theme.panel(new GridLayout(2, 2, 12, 10));
        resolution.setName("printerDpi");
        orientation.setName("printerOrientation");
        Theme.labels(resolution, value -> "300".equals(value) ? ui("300DpiFine").render() : ui("203DpiStandard").render());
        Theme.labels(orientation, value -> "UPSIDE_DOWN".equals(value) ? ui("upsideDown").render() : ui("normal").render());
        LocalizedText.bind(resolution, "items", resolution::repaint);
        LocalizedText.bind(orientation, "items", orientation::repaint);
        settings.add(field(ui("printQuality"), resolution));
        settings.add(field(ui("labelDirection"), orientation));
        settings.add(field(ui("shiftRightMm"), right));
        settings.add(field(ui("shiftDownMm"), down));
        Theme.add(details, settings);
        Theme.gap(details, 10);
        var buttons = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        preferences.setName("printerPreferences");
        LocalizedText.bind(preferences, "tooltip", () -> preferences.setToolTipText(ui(mac == null
                ? "chooseLabelStockAndGapFeedInTheWindowsPrinter"
                : "openPrintersScannersToCheckThisPrinterSSettings").render()));
        buttons.add(preferences);
        buttons.add(Box.createHorizontalStrut(8));
        var save = button(ui("saveSettings"), false);
        save.setName("savePrinter");
        buttons.add(save);
        Theme.add(details, buttons);
        Theme.gap(details, 10);
        var hint = LocalizedText.copy(
                ui("measureOneLabelExcludingTheGapUseANegativeShift"), 11, Theme.MUTED, false);
        Theme.add(details, hint);
        add(details);
        // Settings start hidden; the setup button toggles them.
        details.setVisible(false);
        gettingStarted.setName("printerGettingStarted");
        gettingStarted.setIcon(new Theme.Glyph("download", 16, Theme.BLUE));
        gettingStarted.addActionListener(event -> openSetup.run());
        add(gettingStarted, BorderLayout.SOUTH);
        // Flips the details area, sets the caption to match, and revalidates so the layout grows
        // or shrinks before changed is called.
        setup.addActionListener(event -> {
            details.setVisible(!details.isVisible());
            setupText = ui(details.isVisible() ? "hideSettings" : "paperAlignment");
            setup.setText(setupText.render());
            revalidate();
            changed.run();
        });
        refresh.addActionListener(event -> refresh());
        printers.addActionListener(event -> {
            // Selections made by discovery while selecting is raised are skipped here.
            if (selecting) return;
            var selected = device();
            if (selected != null) {
                // Raised while loading saved values so the control listeners don't report each one
                // as a user edit.
                selecting = true;
                // Looks up settings saved under the device name, passing the device dpi; a saved
                // dpi of 300 selects index 1, any other selects 203.
                var saved = local.printerSettings(selected.name(), selected.dpi());
                resolution.setSelectedIndex(saved.dpi() == 300 ? 1 : 0);
                orientation.setSelectedIndex(saved.upsideDown() ? 1 : 0);
                right.setValue(saved.rightMm());
                down.setValue(saved.downMm());
                applySize.accept(saved);
                selecting = false;
                status = UiText.literal(selected.status() + " · " + selected.name());
            } else {
                status = ui("chooseThePrinterHoldingYourLabels");
            }
            // Reapplies enablement with the unchanged busy flag, so the settings area follows
            // whether a printer is now chosen.
            setBusy(busy);
            changed.run();
        });
        // User edits notify changed; values set by code while selecting is raised do not.
        for (JComboBox<?> chooser : List.of(resolution, orientation)) chooser.addActionListener(event -> {
            if (!selecting) changed.run();
        });
        right.addChangeListener(event -> {if (!selecting) changed.run();});
        down.addChangeListener(event -> {if (!selecting) changed.run();});
        // An IOException from LocalStore becomes a could-not-save status instead of propagating.
        save.addActionListener(event -> {
            try {
                save();
                status = ui("paperAndAlignmentSavedForThisPrinter");
            } catch (IOException error) {
                status = ui("couldNotSaveSettingsOnThisComputer");
            }
            changed.run();
        });
        preferences.addActionListener(event -> {
            // Without a selected printer the button does nothing.
            if (device() == null) return;
            if (mac != null) {
                // On macOS the open runs off the event thread; the button stays disabled and
                // further clicks are ignored until done() clears the flag.
                if (macSettingsOpening) return;
                macSettingsOpening = true;
                preferences.setEnabled(false);
                status = ui("checkYourPrinterInSystemSettingsPrintersScannersThenReturn");
                changed.run();
                new SwingWorker<Void, Void>() {
                    protected Void doInBackground() throws IOException {
                        mac.open();
                        return null;
                    }

                    protected void done() {
                        macSettingsOpening = false;
                        // Once the panel is no longer displayable, only the flag is reset.
                        if (!isDisplayable()) {
                            return;
                        }
                        // get() rethrows any failure from mac.open(), and the status then falls
                        // back to manual directions.
                        try {
                            get();
                        } catch (Exception ignored) {
                            status = ui("openAppleMenuSystemSettingsPrintersScannersCheckYourPrinter");
                        }
                        // Re-enables only when not busy and a printer is still selected.
                        preferences.setEnabled(!busy && device() != null);
                        changed.run();
                    }
                }.execute();
                return;
            }
            // On other platforms the printer preferences open directly on the event thread, and an
            // IOException message is shown as the status verbatim.
            try {
                LabelPrinting.preferences(device());
                status = ui("matchTheLoadedLabelSizeAndFeedThenReturnHere");
            } catch (IOException error) {
                status = UiText.literal(error.getMessage());
            }
            changed.run();
        });
        // Discovery starts after construction finishes, on a later turn of the event thread.
        SwingUtilities.invokeLater(this::refresh);
    }

    /**
     * Keeps the current selection, and its unsaved live settings, if the same printer is found
     * again.
     */
    void refresh() {
        refresh(true);
    }

    /**
     * Drops the current selection and live edits, selecting the preferred printer with its saved
     * settings.
     */
    void reloadSaved() {
        refresh(false);
    }

    void defaultPrinter(Supplier<String> preferred) {
        preferredPrinter = preferred;
    }

    /**
     * Does nothing while busy; otherwise takes a new discovery number, marks loading and shows the
     * searching status before the worker starts.
     */
    private void refresh(boolean preserveCurrent) {
        if (busy) return;
        var current = discovery + 1;
        discovery = current;
        loading = true;
        status = ui("findingInstalledPrinters");
        // Keep the current selection when asked to; otherwise fall back to the preferred printer.
        var remembered = preserveCurrent && device() != null ? device().name()
                : preferredPrinter == null ? local.preferredPrinter() : preferredPrinter.get();
        // Live settings of the current selection, restored if the same printer is found again.
        var current_settings = preserveCurrent && device() != null ? settings() : null;
        // loading is now true, so this disables the chooser and refresh while the search runs.
        setBusy(busy);
        changed.run();
        new SwingWorker<List<LabelPrinting.Device>, Void>() {
            // Runs on a worker thread and touches no Swing state.
            protected List<LabelPrinting.Device> doInBackground() {
                return printing.discover();
            }

            protected void done() {
                // Ignore results of an outdated search or of a closed panel.
                if (current != discovery || !isDisplayable()) return;
                try {
                    var devices = get();
                    // The model swap and null selection happen with selecting raised, so the
                    // chooser listener neither loads settings nor changes status for this passing
                    // empty selection.
                    selecting = true;
                    var model = new DefaultComboBoxModel<LabelPrinting.Device>();
                    model.addElement(null);
                    devices.forEach(model::addElement);
                    printers.setModel(model);
                    printers.setSelectedItem(null);
                    selecting = false;
                    // Clearing both flags first lets the next selection run the chooser listener
                    // normally, loading saved settings for the suggested device and enabling the
                    // chooser.
                    loading = false;
                    // LabelPrinting.suggested picks among the found devices using the remembered
                    // name; a null result leaves the prompt selected.
                    printers.setSelectedItem(LabelPrinting.suggested(devices, remembered));
                    // Only when the same name came back: for example, unsaved edits of 300 dpi and
                    // 1.5 mm right survive a refresh instead of the stored values.
                    if (current_settings != null && device() != null && device().name().equals(remembered)) {
                        selecting = true;
                        // Selecting the printer loaded its saved settings; put the
                        // previous live settings back on top of them.
                        resolution.setSelectedIndex(current_settings.dpi() == 300 ? 1 : 0);
                        orientation.setSelectedIndex(current_settings.upsideDown() ? 1 : 0);
                        right.setValue(current_settings.rightMm());
                        down.setValue(current_settings.downMm());
                        applySize.accept(current_settings);
                        selecting = false;
                    }
                    // With nothing selected, a remembered but missing printer is named, an empty
                    // list gives a platform-specific message, and otherwise the user is asked to
                    // choose.
                    if (device() == null) status = !remembered.isBlank()
                            ? ui("savedPrinterUnavailableReconnectItOrChooseAnotherPrinter",
                            Map.of("value1", remembered))
                            : devices.isEmpty()
                            ? ui(mac == null ? "noPrintersFoundConnectYourPrinterInstallItsDriverThen"
                            : "noPrintersFoundAddYourPrinterInSystemSettingsPrinters")
                            : ui("chooseThePrinterHoldingYourLabels");
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    status = ui("printerSearchInterruptedRefreshToTryAgain");
                } catch (ExecutionException error) {
                    status = ui("couldNotReadThePrinterListCheckThePrintService");
                } finally {
                    // Runs on every path, so neither flag stays raised and the controls are
                    // re-enabled.
                    selecting = false;
                    loading = false;
                    setBusy(busy);
                    changed.run();
                }
            }
        }.execute();
    }

    /**
     * Null when the prompt entry is selected.
     */
    LabelPrinting.Device device() {
        return (LabelPrinting.Device) printers.getSelectedItem();
    }

    String status() {
        return status.render();
    }

    /**
     * Returns the status unrendered; status() gives the rendered string.
     */
    UiText statusText() {
        return status;
    }

    /**
     * False while discovery runs, with no printer, or when the device reports it is not accepting
     * jobs.
     */
    boolean ready() {
        return !loading && device() != null && device().accepting();
    }

    /**
     * Built from the live controls, not storage: resolution index 1, orientation index 0 and
     * spinners at 1.5 and -0.5 give 300 dpi, not upside down, shifts 1.5 and -0.5, after the two
     * size values.
     */
    PrinterSettings settings() {
        var paper = size.get();
        return new PrinterSettings(
                paper[0], paper[1],
                resolution.getSelectedIndex() == 1 ? 300 : 203,
                orientation.getSelectedIndex() == 1,
                ((Number) right.getValue()).doubleValue(),
                ((Number) down.getValue()).doubleValue());
    }

    /**
     * Ignored during updates made by code or with no printer chosen.
     */
    void stockChanged() {
        if (selecting || device() == null) return;
        var stock = size.get();
        // Settings saved for this stock, or defaults without any shift.
        var saved = local.stockSettings(PrinterPurpose.LABELS, device().name(), stock[0], stock[1], device().dpi())
                .orElse(new PrinterSettings(stock[0], stock[1], device().dpi(), false, 0.0, 0.0));
        // A device dpi other than 300 maps to index 0, that is 203; this path does not call
        // applySize.
        resolution.setSelectedIndex(saved.dpi() == 300 ? 1 : 0);
        orientation.setSelectedIndex(saved.upsideDown() ? 1 : 0);
        right.setValue(saved.rightMm());
        down.setValue(saved.downMm());
        changed.run();
    }

    /**
     * Writes the live settings under the selected printer's name; an IOException from LocalStore
     * reaches the caller.
     */
    void save() throws IOException {
        if (device() != null) local.savePrinter(device().name(), settings());
    }

    /**
     * Stores the busy flag and derives each control's enabled state from busy, loading and the
     * selection; internal code calls it with the current flag after changing state.
     */
    void setBusy(boolean busy) {
        this.busy = busy;
        // The refresh button's loading indicator follows loading, not busy.
        LoadingIndicator.setBusy(refresh, loading);
        printers.setEnabled(!busy && !loading);
        refresh.setEnabled(!busy && !loading);
        setup.setEnabled(!busy);
        gettingStarted.setEnabled(!busy);
        // The settings area, including save and preferences, is enabled only with a printer and
        // when not busy.
        enable(details, !busy && device() != null);
        // Comes after the recursive enable so an ongoing macOS open keeps preferences disabled.
        if (mac != null && macSettingsOpening) preferences.setEnabled(false);
    }

    /**
     * Recurses into nested containers, so controls inside field panels and spinner editors change
     * too.
     */
    private static void enable(Container container, boolean enabled) {
        for (var child : container.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof Container nested) enable(nested, enabled);
        }
    }

    /**
     * Puts a label linked with setLabelFor above the control and fixes the control's preferred
     * size at 100 by 35.
     */
    private static JPanel field(UiText text, JComponent child) {
        var p = Theme.panel(new BorderLayout(0, 5));
        var label = LocalizedText.text(Theme.label("", 10, Theme.INK, true), text);
        label.setLabelFor(child);
        p.add(label, BorderLayout.NORTH);
        child.setPreferredSize(new Dimension(100, 35));
        p.add(child);
        return p;
    }

    /**
     * Millimetre offset from -10 to 10 in steps of 0.1, starting at 0 and shown with one decimal.
     */
    private static JSpinner offset(String name) {
        var spinner = new JSpinner(new SpinnerNumberModel(0.0, -10.0, 10.0, 0.1));
        spinner.setName(name);
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0"));
        var editor =
                ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        // Leaving the field commits valid text or reverts invalid text; committing on each valid
        // edit updates the spinner value, and fires its change listener, while typing.
        editor.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        ((DefaultFormatter) editor.getFormatter()).setCommitsOnValidEdit(true);
        return spinner;
    }

    /**
     * Button whose text follows language changes.
     */
    private static JButton button(UiText text, boolean primary) {
        return LocalizedText.text(Theme.button("", primary), text);
    }

    /**
     * Every key shares the desktop.printerPanel prefix.
     */
    private static UiText ui(String key) {
        return UiText.key("desktop.printerPanel." + key);
    }

    /**
     * Same prefix, with arguments such as value1 filled into the message.
     */
    private static UiText ui(String key, Map<String, ?> arguments) {
        return UiText.key("desktop.printerPanel." + key, arguments);
    }
}
