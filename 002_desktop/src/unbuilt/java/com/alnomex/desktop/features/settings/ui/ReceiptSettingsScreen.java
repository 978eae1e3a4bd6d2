/*
 * Edits one store's receipt settings and shows a live rendered preview beside or behind the form.
 * load() fetches a snapshot in the background, build() turns the ReceiptConfig registry into one
 * tab of inputs per section, and every edit flows through edited() into controls() and the 250 ms
 * debounced render(). draft() overlays the inputs on the snapshot's saved values, and both save()
 * and the test print validate that draft before handing it to the service. The counters generation
 * and previewGeneration make late background results from superseded requests, or from a closed
 * screen, be dropped. layoutBody() moves the editor and preview panels between a side-by-side
 * layout and a two-tab layout as the width changes.
 */
package com.alnomex.desktop.features.settings.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Receipt settings form driven by the receipt field registry, with a
 * debounced live preview that the application service renders.
 */
public final class ReceiptSettingsScreen extends JPanel implements AutoCloseable {
    private final ReceiptSettingsOperations service;
    private final Consumer<StoreSettingsOperations.Snapshot> changed;
    private final Function<Exception, Boolean> expired;
    /**
     * Maps each registry field key to its input control. The LinkedHashMap keeps registry order,
     * and draft() and controls() read every control from it.
     */
    private final Map<String, JComponent> inputs = new LinkedHashMap<>();
    private final JPanel body = Theme.panel(new BorderLayout(14, 0));
    private final JPanel editor = Theme.panel(new BorderLayout());
    private final JPanel preview = Theme.panel(new BorderLayout(0, 8));
    private final JPanel pages = Theme.column();
    private final JLabel headingTitle =
            Theme.label("Receipt settings", 23, Theme.INK, true);
    private final JLabel headingCaption = Theme.label(
            "Shape every receipt without changing how checkout works.",
            12,
            Theme.MUTED,
            false);
    private final JTextArea message =
            WorkspaceUi.copy("Loading your receipt settings…", 12, Theme.MUTED);
    private final JTextArea previewMessage = WorkspaceUi.copy("Loading sample…", 12, Theme.MUTED);
    /**
     * Holds one scrollable form per registry section and is rebuilt on every build().
     */
    private final JTabbedPane sectionTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    private final JComboBox<String> paper = Theme.comboBox(new String[] {"80 mm", "58 mm", "A4"});
    /**
     * Used only in the compact layout, where it holds the editor and preview as two tabs.
     */
    private final JTabbedPane compactTabs = new JTabbedPane();
    private final JButton save =
            WorkspaceUi.action("Save receipt settings", "saveReceiptSettings", true, this::save);
    private final JButton reload = WorkspaceUi.action("Reload", "reloadReceiptSettings", false, () -> {
        if (canLeave()) load(true);
    });
    /**
     * One-shot timer (repeats are turned off in the constructor). restart() pushes the render back
     * 250 ms, so a burst of keystrokes yields a single preview.
     */
    private final Timer debounce = new Timer(250, e -> render());
    /**
     * Last snapshot loaded or saved. It stays null until the first load succeeds, and until then
     * saving, test printing and previews are refused.
     */
    private ReceiptSettingsOperations.Snapshot snapshot;
    private boolean closed;
    /**
     * Set while a load, save or test print is in flight. controls() then disables every input and
     * button except the back button.
     */
    private boolean busy;
    /**
     * Set only while build() fills the inputs, so the change events that fires do not count as
     * edits or trigger previews.
     */
    private boolean loading;
    private boolean compact;
    /**
     * Bumped by each load or save and by close(). A callback whose captured value no longer
     * matches is ignored.
     */
    private int generation;
    /**
     * Bumped by each schedule, each render and close(). Only the newest render may replace the
     * preview pages.
     */
    private int previewGeneration;
    private TestPrinter testPrinter;
    private final JButton testReceipt = WorkspaceUi.action(
            "Test receipt",
            "testCustomReceipt",
            false,
            this::testReceipt);
    private Runnable home;

    /** Shows the test receipt button only while a printer is set. */
    public void testPrinter(TestPrinter printer) {
        // A null printer hides the button, and controls() also keeps it disabled in that case.
        testPrinter = printer;
        testReceipt.setVisible(printer != null);
        controls();
    }

    public void previewPaper(String value) {
        // Changing the selection goes through the combo box's action listener, which schedules a
        // new preview.
        paper.setSelectedItem(value);
    }

    private void testReceipt() {
        // The draft, paper size and snapshot are captured up front, so edits made while printing
        // do not change what is sent.
        if (busy || snapshot == null || testPrinter == null) return;
        ObjectNode config = draft();
        String selected = (String) paper.getSelectedItem();
        var expected = snapshot;
        try {
            // Validation runs before busy is set, so an invalid draft only reports the error and
            // leaves the controls as they were.
            ReceiptConfig.validate(config);
        } catch (IllegalArgumentException ex) {
            failure(ex);
            return;
        }
        busy = true;
        controls();
        message.setText("Sending your sample receipt...");
        WorkspaceUi.background(
                message,
                () -> testPrinter.print(service.preview(expected, config, selected), selected),
                result -> {
                    if (closed) return;
                    busy = false;
                    controls();
                    message.setText(result);
                },
                failed -> {
                    if (closed) return;
                    busy = false;
                    controls();
                    failure(failed);
                });
    }

    private final JButton back =
            WorkspaceUi.action("← Back", "receiptSettingsBack", false, () -> {
                if (home != null) home.run();
            });

    /** Shows the back button only while a return action is set. */
    public void backToHome(Runnable action) {
        home = action;
        back.setVisible(action != null);
    }

    public ReceiptSettingsScreen(
            ReceiptSettingsOperations service,
            Consumer<StoreSettingsOperations.Snapshot> changed,
            Function<Exception, Boolean> expired) {
        // Layout is heading (NORTH), body (centre) and footer with status and save button (SOUTH).
        super(new BorderLayout(0, 8));
        this.service = service;
        this.changed = changed;
        this.expired = expired;
        setName("receiptSettingsScreen");
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(8, 16));
        var heading = Theme.panel(new BorderLayout(12, 0));
        // The back button sits beside the title.
        var identity = Theme.panel(new BorderLayout(12, 0));
        var words = Theme.column();
        Theme.add(words, headingTitle);
        Theme.gap(words, 1);
        Theme.add(words, headingCaption);
        // Stays hidden until backToHome supplies an action.
        back.setVisible(false);
        identity.add(back, BorderLayout.WEST);
        identity.add(words);
        heading.add(identity);
        heading.add(reload, BorderLayout.EAST);
        add(heading, BorderLayout.NORTH);

        sectionTabs.setName("receiptSection");
        sectionTabs.setFont(Theme.font(13, true));
        // These client properties are keys read by FlatLaf-style look and feels. Other look and
        // feels ignore them.
        sectionTabs.putClientProperty("JTabbedPane.tabHeight", 40);
        sectionTabs.putClientProperty("JTabbedPane.tabType", "card");
        sectionTabs.putClientProperty("JTabbedPane.showTabSeparators", true);
        editor.add(sectionTabs);
        var previewHeader = Theme.panel(new BorderLayout(10, 0));
        var previewActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        previewHeader.add(Theme.label("LIVE PREVIEW", 10, Theme.MUTED, true));
        paper.setName("receiptPreviewPaper");
        paper.getAccessibleContext().setAccessibleName("Paper size");
        paper.setPreferredSize(new Dimension(104, 40));
        paper.addActionListener(e -> schedulePreview());
        testReceipt.setVisible(false);
        testReceipt.setPreferredSize(new Dimension(
                testReceipt.getPreferredSize().width, 40));
        previewActions.add(testReceipt);
        previewActions.add(Theme.label("Paper size", 11, Theme.MUTED, true));
        previewActions.add(paper);
        previewHeader.add(previewActions, BorderLayout.EAST);
        previewMessage.setName("receiptPreviewMessage");
        preview.add(previewHeader, BorderLayout.NORTH);
        // Pages are added at NORTH so they stack from the top instead of stretching to fill the
        // scroll viewport.
        var previewHolder = new WorkspaceUi.WidthPanel();
        previewHolder.setOpaque(true);
        previewHolder.setBackground(Theme.color(ColorToken.RECEIPT_PREVIEW));
        previewHolder.setBorder(Theme.pad(12, 12));
        previewHolder.add(pages, BorderLayout.NORTH);
        var scroll = Theme.scroll(previewHolder);
        scroll.setName("receiptPreviewScroll");
        scroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
        preview.add(scroll);
        preview.add(LoadingIndicator.beside(previewMessage), BorderLayout.SOUTH);
        preview.setPreferredSize(new Dimension(385, 400));
        // Starts in the wide layout, matching compact=false, so layoutBody() only rebuilds once
        // the width drops below its threshold.
        body.add(editor);
        body.add(preview, BorderLayout.EAST);
        add(body);

        var footer = Theme.panel(new BorderLayout(16, 0));
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, RecordUi.EDGE));
        var status = Theme.panel(new BorderLayout());
        status.setBorder(Theme.pad(3, 0));
        message.setName("receiptSettingsMessage");
        status.add(LoadingIndicator.beside(message));
        footer.add(status);
        footer.add(save, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        debounce.setRepeats(false);
        // Every resize re-evaluates the layout, and the preview pages revalidate because their
        // preferred size follows the preview's width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                layoutBody();
            }
        });
        // The first load starts as soon as the screen is constructed.
        load();
    }

    /** Switch between the side-by-side and touch-friendly tabbed layouts. */
    private void layoutBody() {
        // Below 1040 px the tabbed layout is used. Separately, the caption is hidden below 820 px,
        // so between 820 and 1039 px the layout is compact but the caption still shows.
        boolean narrow = getWidth() < 1040;
        headingCaption.setVisible(getWidth() >= 820);
        // No layout change is needed, but the pages still revalidate, since PreviewPage sizes
        // itself from the current preview width.
        if (narrow == compact) {
            pages.revalidate();
            return;
        }
        compact = narrow;
        setBorder(Theme.pad(8, compact ? 10 : 16));
        // editor and preview are re-parented, and a Swing component has only one parent. Clearing
        // both containers first keeps either of them from keeping a stale child.
        body.removeAll();
        compactTabs.removeAll();
        if (compact) {
            compactTabs.setName("receiptCompactTabs");
            compactTabs.setFont(Theme.font(13, true));
            compactTabs.putClientProperty("JTabbedPane.tabHeight", 40);
            compactTabs.addTab("Edit receipt", editor);
            compactTabs.addTab("Preview", preview);
            body.add(compactTabs);
        } else {
            body.add(editor);
            body.add(preview, BorderLayout.EAST);
        }
        body.revalidate();
        body.repaint();
        // Deferred so the pages measure the preview after the new layout has given it a width.
        SwingUtilities.invokeLater(() -> {
            pages.revalidate();
            preview.revalidate();
            preview.repaint();
        });
    }

    private void load() {
        load(false);
    }

    private void load(boolean refresh) {
        // A request already in flight wins, so a second load, or a load during a save, is ignored
        // instead of queued.
        if (busy || closed) return;
        busy = true;
        controls();
        message.setText("Loading your receipt settings…");
        int request = ++generation;
        WorkspaceUi.background(
                message,
                () -> refresh ? service.reload() : service.load(),
                value -> {
                    if (closed || request != generation) return;
                    snapshot = value;
                    busy = false;
                    // build() runs after busy is cleared and before controls(), so the new inputs
                    // get their enabled state at once.
                    build();
                    message.setText("Saved settings for " + value.context().store().name());
                    controls();
                    schedulePreview();
                    // Artwork is prepared after the form is shown. If this load is still current
                    // when it finishes, the preview is rendered again, and any failure is ignored.
                    WorkspaceUi.background(
                            () -> { service.prepareArtwork(); return true; },
                            done -> { if (!closed && request == generation) schedulePreview(); },
                            ignored -> {});
                },
                ex -> {
                    if (closed || request != generation) return;
                    busy = false;
                    controls();
                    failure(ex);
                });
    }

    private void build() {
        loading = true;
        inputs.clear();
        // getSelectedIndex() is -1 before the first build. Clamping it to 0 keeps the later
        // setSelectedIndex valid, and it also keeps the same section open after a reload or save.
        int selected = Math.max(0, sectionTabs.getSelectedIndex());
        sectionTabs.removeAll();
        for (String title : ReceiptConfig.SECTIONS) {
            var form = Theme.column();
            form.setName("receiptSettingsTouchForm");
            form.setBorder(Theme.pad(14, 18));
            WorkspaceUi.reserveTouchScrollLane(form);
            var description = WorkspaceUi.copy(sectionDescription(title), 12, Theme.MUTED);
            Theme.add(form, description);
            Theme.gap(form, 14);
            for (var field : ReceiptConfig.FIELDS) {
                // Each section tab shows only the registry fields whose section matches its title,
                // in registry order.
                if (!field.section().equals(title)) continue;
                JComponent input;
                // Flags carry their title on the checkbox itself, so only the other kinds get a
                // separate label above the control.
                if (field.kind() == ReceiptConfig.Kind.FLAG) {
                    var checkbox =
                            new JCheckBox(field.title(), snapshot.values().path(field.key()).asBoolean());
                    checkbox.setOpaque(false);
                    checkbox.setFont(Theme.font(14, true));
                    checkbox.setPreferredSize(new Dimension(320, 38));
                    checkbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
                    checkbox.addActionListener(e -> edited());
                    input = checkbox;
                } else {
                    Theme.add(form, Theme.label(field.title(), 12, Theme.INK, true));
                    Theme.gap(form, 5);
                    if (field.kind() == ReceiptConfig.Kind.CHOICE) {
                        var choice = Theme.comboBox(field.choices().toArray(String[]::new));
                        choice.setSelectedItem(snapshot.values().path(field.key()).asText());
                        if (field.key().equals("content_currency_position")) {
                            var currency = snapshot.context().store().currency();
                            String symbol = Money.symbol(currency);
                            // Only the list labels change. The model still holds the raw choice,
                            // so draft() saves "after" or any other value unchanged, and every
                            // value except "after" is shown as placed before the amount.
                            choice.setRenderer(new DefaultListCellRenderer() {
                                @Override
                                public Component getListCellRendererComponent(
                                        JList<?> list, Object value, int index, boolean selected, boolean focus) {
                                    var label = (JLabel) super.getListCellRendererComponent(
                                            list, value, index, selected, focus);
                                    label.setText("after".equals(value)
                                            ? "After amount · 1,000.00 " + symbol
                                            : "Before amount · " + symbol + "1,000.00");
                                    return label;
                                }
                            });
                        }
                        if (field.key().equals("receipt_font_family")
                                || field.key().equals("receipt_margin_mm")) {
                            choice.setToolTipText("Saved for this store's 58 mm and 80 mm receipts. "
                                    + "A4 keeps its document layout.");
                        }
                        if (field.key().equals("receipt_font_family")) {
                            // Display text only: the raw font name is still what draft() saves.
                            Theme.labels(choice, value -> "Receipt mono".equals(value)
                                    ? "Receipt mono — Recommended"
                                    : ("Consolas".equals(value) || "Courier New".equals(value))
                                            ? String.valueOf((Object) value) + " — Fixed-width receipt style"
                                            : String.valueOf((Object) value));
                        }
                        choice.addActionListener(e -> edited());
                        input = choice;
                    } else {
                        JTextComponent text = field.kind() == ReceiptConfig.Kind.LONG_TEXT
                                ? new JTextArea(3, 24)
                                : new JTextField();
                        text.setText(snapshot.values().path(field.key()).asText());
                        text.setFont(Theme.font(14, false));
                        if (text instanceof JTextArea area) {
                            area.setLineWrap(true);
                            area.setWrapStyleWord(true);
                            area.setBorder(BorderFactory.createCompoundBorder(
                                    BorderFactory.createLineBorder(RecordUi.EDGE),
                                    Theme.pad(9, 10)));
                        }
                        text.getDocument().addDocumentListener(WorkspaceUi.listener(this::edited));
                        input = text;
                    }
                    // Long text fields get 80 px and every other non-flag input gets 42 px. The
                    // preferred height is also used as the maximum, so the column never stretches
                    // a control vertically.
                    int height = field.kind() == ReceiptConfig.Kind.LONG_TEXT ? 80 : 42;
                    // Keep the touch target height stable in text,
                    // combo-box and multiline controls.
                    input.setPreferredSize(new Dimension(320, height));
                    input.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
                }
                // The component name is built from the field key, which gives each registry field
                // a stable name to look it up by.
                input.setName("receipt-" + field.key());
                inputs.put(field.key(), input);
                Theme.add(form, input);
                Theme.gap(form, 12);
            }
            var holder = new WorkspaceUi.WidthPanel();
            holder.setBackground(Theme.color(ColorToken.CARD));
            holder.setOpaque(true);
            holder.add(form, BorderLayout.NORTH);
            var scroll = Theme.scroll(holder);
            scroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
            sectionTabs.addTab(sectionTabTitle(title), scroll);
        }
        // Clamps the earlier index to the new tab count, for example index 4 with 3 tabs selects
        // index 2.
        sectionTabs.setSelectedIndex(Math.min(selected, sectionTabs.getTabCount() - 1));
        // Cleared before focus and layout calls, so later real edits are handled again.
        loading = false;
        sectionTabs.revalidate();
        sectionTabs.repaint();
        sectionTabs.requestFocusInWindow();
        // Deferred until after layout, so every section's scroll pane starts at the top instead of
        // keeping its old offset.
        SwingUtilities.invokeLater(() -> {
            for (Component child : sectionTabs.getComponents()) {
                if (child instanceof JScrollPane scrollPane) {
                    scrollPane.getViewport().setViewPosition(new Point());
                }
            }
        });
    }

    private ObjectNode draft() {
        // Starts from a deep copy, so keys that have no input keep their saved values and the
        // snapshot itself is never changed.
        ObjectNode values = snapshot.values().deepCopy();
        inputs.forEach((key, input) -> {
            if (input instanceof JCheckBox checkbox) values.put(key, checkbox.isSelected());
            else if (input instanceof JComboBox<?> choice) values.put(key, String.valueOf(choice.getSelectedItem()));
            else values.put(key, ((JTextComponent) input).getText());
        });
        return values;
    }

    private boolean dirty() {
        // False before the first load. Otherwise the saved values are compared node by node with a
        // fresh draft, so changing a field and then changing it back counts as clean again.
        return snapshot != null && !snapshot.values().equals(draft());
    }

    private void edited() {
        // Ignores the change events that build() causes while it fills the controls.
        if (loading) return;
        controls();
        message.setText(dirty() ? "Unsaved receipt changes" : "Saved receipt settings");
        schedulePreview();
    }

    private void controls() {
        testReceipt.setEnabled(!busy && snapshot != null && testPrinter != null);
        paper.setEnabled(!busy);
        // Save is enabled only when nothing is in flight, a snapshot exists and the draft differs
        // from it.
        save.setEnabled(!busy && snapshot != null && dirty());
        reload.setEnabled(!busy);
        inputs.forEach((key, input) -> {
            String flag = toggleFor(key);
            boolean enabled = !busy;
            // A dependent field is enabled only while its show-toggle checkbox exists and is
            // ticked. Because edited() calls this method, ticking the toggle enables the field at
            // once.
            if (!flag.isBlank() && inputs.get(flag) instanceof JCheckBox checkbox) {
                enabled &= checkbox.isSelected();
            }
            input.setEnabled(enabled);
        });
    }

    /**
     * Maps a field key to the key of the checkbox that gates it, or "" when nothing gates it.
     * Examples: contact_phone gives contact_show_phone, contact_social_handle gives
     * contact_show_social, legal_terms gives legal_show_terms, footer_qr_code_type gives
     * footer_show_qr_code.
     */
    private static String toggleFor(String key) {
        // Toggle keys themselves are never gated.
        if (key.contains("_show_")) return "";
        if (key.equals("header_business_tagline")) return "header_show_tagline";
        if (key.equals("header_registration_number")) return "header_show_registration_number";
        if (key.equals("header_custom_title")) return "header_show_custom_title";
        if (key.startsWith("contact_")) {
            // substring(8) drops "contact_", and substring(6) and substring(7) below drop "legal_"
            // and "footer_", leaving the suffix that names the toggle.
            return "contact_show_" + (key.equals("contact_social_handle") ? "social" : key.substring(8));
        }
        if (key.startsWith("legal_")) return "legal_show_" + key.substring(6);
        if (key.startsWith("footer_")) {
            return key.equals("footer_qr_code_type")
                    ? "footer_show_qr_code"
                    : "footer_show_" + key.substring(7);
        }
        return "";
    }

    private void schedulePreview() {
        if (closed || snapshot == null || loading) return;
        // Bumping the counter here also makes any render already in flight stale, so its result is
        // dropped once the timer's newer render starts.
        previewGeneration++;
        previewMessage.setText("Updating sample…");
        debounce.restart();
    }

    private void render() {
        if (closed || snapshot == null) return;
        // Captures the draft and paper size now. The background work uses these copies while the
        // user keeps editing.
        int request = ++previewGeneration;
        var config = draft();
        var selected = (String) paper.getSelectedItem();
        previewMessage.setText("Updating sample…");
        WorkspaceUi.background(previewMessage,
                () -> service.preview(snapshot, config, selected),
                document -> {
                    if (closed || request != previewGeneration) return;
                    pages.removeAll();
                    int at = 0;
                    // Each rendered page becomes a caption plus an image. A4 captions read like
                    // "Page 2 of 3", and roll paper reads "Continuous receipt · 80 mm".
                    for (var page : document.pages()) {
                        Theme.add(pages, Theme.label(selected.equals("A4")
                                ? "Page " + (++at) + " of " + document.pages().size()
                                : "Continuous receipt · " + selected,
                                11, Theme.MUTED, false));
                        Theme.gap(pages, 8);
                        pages.add(new PreviewPage(page));
                        Theme.gap(pages, 16);
                    }
                    // A non-blank notice from the service is added on its own line under the
                    // standard hint.
                    previewMessage.setText("Sample sale · select Test receipt to print"
                            + (document.notice().isBlank() ? "" : "\n" + document.notice()));
                    pages.revalidate();
                    pages.repaint();
                },
                ex -> {
                    if (!closed && request == previewGeneration) {
                        previewMessage.setText("Preview: " + WorkspaceUi.error(ex));
                    }
                });
    }

    private void save() {
        // Validation happens before busy is set, so an invalid draft only reports the error.
        if (busy || snapshot == null) return;
        var draft = draft();
        try {
            ReceiptConfig.validate(draft);
        } catch (IllegalArgumentException ex) {
            failure(ex);
            return;
        }
        // The save is sent together with the snapshot the draft was based on.
        var expected = snapshot;
        busy = true;
        controls();
        message.setText("Saving…");
        int request = ++generation;
        WorkspaceUi.background(message, () -> service.save(expected, draft), value -> {
            if (closed || request != generation) return;
            // The returned snapshot becomes the new baseline, so after build() the draft equals it
            // and dirty() is false.
            snapshot = value;
            busy = false;
            build();
            controls();
            // Passes the updated store context to the owner's change listener.
            changed.accept(value.context());
            message.setText("Receipt settings saved.");
            schedulePreview();
        }, failed -> {
            if (closed || request != generation) return;
            busy = false;
            controls();
            failure(failed);
        });
    }

    /**
     * Any section other than the four named ones falls through to the closing-message text.
     */
    private static String sectionDescription(String section) {
        return switch (section) {
            case "Branding & header" -> "Make each receipt recognisably yours. The logo comes from Store details.";
            case "Contact details" -> "Choose the contact information your customers need.";
            case "Items & totals" -> "Choose your receipt font, margins and currency position. These are saved for this store; A4 keeps its document layout.";
            case "Policies" -> "Keep the small print useful, clear and relevant to your business.";
            default -> "Leave a thoughtful closing message and a useful link to your business.";
        };
    }

    private static String sectionTabTitle(String section) {
        return switch (section) {
            case "Branding & header" -> "Brand & header";
            case "Contact details" -> "Contact";
            case "Items & totals" -> "Content & layout";
            default -> section;
        };
    }

    private void failure(Exception ex) {
        // When the expired handler returns true, the message area is left unchanged.
        if (!expired.apply(ex)) {
            message.setText(WorkspaceUi.error(ex));
            message.setToolTipText(WorkspaceUi.error(ex));
        }
    }

    /**
     * Refuses while a request is in flight, allows leaving freely when nothing is unsaved, and
     * otherwise asks for confirmation with "No" as the default.
     */
    public boolean canLeave() {
        return !busy
                && (!dirty()
                        || JOptionPane.showOptionDialog(
                                        this,
                                        "Discard unsaved receipt settings?",
                                        "Unsaved changes",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.WARNING_MESSAGE,
                                        null,
                                        new String[] {"Yes", "No"},
                                        "No")
                                == JOptionPane.YES_OPTION);
    }

    @Override
    public void close() {
        // Bumping both counters makes every pending load, save and preview callback fail its
        // check, and stopping the timer prevents a last render.
        closed = true;
        generation++;
        previewGeneration++;
        debounce.stop();
    }

    /** Prints the current draft to the configured receipt printer. */
    @FunctionalInterface
    public interface TestPrinter {
        /**
         * Receives the rendered preview and the chosen paper size, and returns the status text the
         * screen shows.
         */
        String print(
                ReceiptSettingsOperations.Preview preview,
                String paper)
                throws Exception;
    }

    /**
     * Paints one rendered page scaled to fit the preview column while keeping the image's aspect
     * ratio.
     */
    private final class PreviewPage extends JPanel {
        private final BufferedImage image;

        PreviewPage(BufferedImage image) {
            this.image = image;
            setOpaque(false);
            setAlignmentX(0.5f);
        }

        @Override
        public Dimension getPreferredSize() {
            // The width cap is 520 px for A4 in the compact layout, 360 px for other paper in the
            // compact layout, and 300 px in the wide layout.
            int cap = compact
                    ? (("A4".equals(paper.getSelectedItem()) ? 520 : 360)) : 300;
            int available = preview.getWidth() > 0
                    ? preview.getWidth() - 26
                    : cap;
            // The width is kept between 100 px and the cap. For example, a 385 px wide preview has
            // 359 px available, the wide cap gives 300 px, and a 600x1500 image then gets a height
            // of 750.
            int width = Math.max(100, Math.min(cap, available));
            return new Dimension(width, (int) Math.round(width * (double) image.getHeight() / image.getWidth()));
        }

        @Override
        public Dimension getMaximumSize() {
            var preferred = getPreferredSize();
            // Width is unbounded but height is fixed, so the column layout can center the page
            // without stretching it.
            return new Dimension(Integer.MAX_VALUE, preferred.height);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            var paper = getPreferredSize();
            // The page is never drawn wider than the panel. It is centered horizontally, so in a
            // 340 px panel a 300 px page starts at x=20.
            int width = Math.min(paper.width, getWidth());
            int height = (int) Math.round(width * (double) image.getHeight() / image.getWidth());
            graphics.drawImage(image, (getWidth() - width) / 2, 0, width, height, null);
        }
    }
}
