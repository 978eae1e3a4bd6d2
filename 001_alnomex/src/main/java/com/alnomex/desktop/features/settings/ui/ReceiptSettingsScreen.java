/*
 * Shows a receipt-settings editor next to a live sample preview, and optionally prints a test
 * receipt. A background load or reload stores a snapshot, and build() turns ReceiptConfig.FIELDS
 * into one tab of inputs per section. Every edit is compared with that snapshot to decide whether
 * saving is allowed. A debounced render asks the service for sample page images, and save() sends
 * the draft and rebuilds the form from the returned snapshot. A busy flag plus two generation
 * counters let only the newest load, save or preview result reach the screen, and close()
 * invalidates everything still pending.
 */
package com.alnomex.desktop.features.settings.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.ui.DocumentPrintPanel;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.format.Money;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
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
 * A JPanel that owns background work and a timer, so whoever shows it must call close() when it is
 * discarded; after that, every pending callback drops its result.
 */
public final class ReceiptSettingsScreen extends JPanel implements AutoCloseable {
  /**
   * Prefix for this screen's localisation keys; ui(...) prepends it, while config(...) uses the
   * settings.receiptConfig. namespace instead.
   */
  private static final String PREFIX = "settings.receiptSettingsScreen.";

  private final ReceiptSettingsOperations service;
  /**
   * Receives the saved snapshot's context after each successful save.
   */
  private final Consumer<StoreSettingsOperations.Snapshot> changed;
  /**
   * Called with each failure and used as a flag: true means the error was already dealt with
   * elsewhere, and failure() then shows nothing.
   */
  private final Function<Exception, Boolean> expired;
  /**
   * Maps each field key to its input in the order build() created them. draft() reads values from
   * here and controls() sets enablement from here, so it must match the form that is currently
   * shown.
   */
  private final Map<String, JComponent> inputs = new LinkedHashMap<>();
  private final JPanel body = Theme.panel(new BorderLayout(14, 0));
  private final JPanel editor = Theme.panel(new BorderLayout());
  private final JPanel preview = Theme.panel(new BorderLayout(0, 8));
  /**
   * Column that render() refills with one caption and one PreviewPage per sample image.
   */
  private final JPanel pages = Theme.column();
  private final JLabel headingTitle =
      LocalizedText.text(
          Theme.label("", 23, Theme.INK, true),
          ui("receiptSettings"));
  private final JLabel headingCaption =
      LocalizedText.text(
          Theme.label("", 12, Theme.MUTED, false),
          ui("shapeEveryReceiptWithoutChangingHowCheckoutWorks"));
  private final JTextArea message = WorkspaceUi.copy("", 12, Theme.MUTED);
  private final JTextArea previewMessage = WorkspaceUi.copy("", 12, Theme.MUTED);
  private final JTabbedPane sectionTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
  /**
   * The three paper sizes offered for the preview and test print. Exactly "A4" switches render()
   * to per-page captions, and any other value is treated as a continuous roll.
   */
  private final JComboBox<String> paper = Theme.comboBox(new String[] {"80 mm", "58 mm", "A4"});
  /**
   * Holds the editor and the preview as two tabs, but only while layoutBody() decides the screen
   * is compact.
   */
  private final JTabbedPane compactTabs = new JTabbedPane();
  private final JButton save =
      LocalizedText.action(
          ui("saveReceiptSettings"),
          "saveReceiptSettings",
          true,
          this::save);
  /**
   * Reload first goes through canLeave(), so unsaved edits are dropped only after the user
   * confirms. It then calls load(true), which uses service.reload() instead of service.load().
   */
  private final JButton reload =
      LocalizedText.action(
          ui("reload"),
          "reloadReceiptSettings",
          false,
          () -> {
            if (canLeave()) {
              load(true);
            }
          });
  /**
   * Fires once, 250 ms after the last restart() (repeats are turned off in the constructor). A
   * burst of keystrokes therefore produces a single preview render.
   */
  private final Timer debounce = new Timer(250, e -> render());
  private ReceiptSettingsOperations.Snapshot snapshot;
  private boolean closed;
  /**
   * True while a load, save or sample print is running. controls() disables the inputs and buttons
   * while it is set, and load/save/testReceipt return early.
   */
  private boolean busy;
  /**
   * True only inside build(). Listeners fired while inputs are being created and filled must not
   * count as edits or schedule previews.
   */
  private boolean loading;
  /**
   * Current layout mode; layoutBody() rebuilds the body only when this flips.
   */
  private boolean compact;
  /**
   * Incremented for each load or save and on close. Each callback compares it with the value it
   * captured and ignores its result if a newer request or a close came after it.
   */
  private int generation;
  /**
   * Same idea as generation, but for preview renders. schedulePreview(), render() and close() all
   * bump it, so only the newest render may repaint pages.
   */
  private int previewGeneration;
  /**
   * Kept so the localisation binding set in the constructor can re-render the current message when
   * the language changes.
   */
  private UiText messageText =
      ui("loadingYourReceiptSettings");
  private UiText previewText =
      ui("loadingSample");
  private TestPrinter testPrinter;
  private Consumer<Runnable> printerChooser;
  private DocumentPrintPanel samplePrint;

  @FunctionalInterface
  public interface TestPrinter {
    String print(ReceiptSettingsOperations.Preview preview, String paperSize) throws Exception;

    /**
     * The default implementation exposes the preview's own images as the pages and always reports
     * itself printable. Its print() calls back into this printer's print with the same preview and
     * paper size.
     */
    default ReceiptOutput.Prepared prepare(ReceiptSettingsOperations.Preview preview, String paperSize)
        throws Exception {
      return new ReceiptOutput.Prepared() {
        @Override
        public java.util.List<BufferedImage> pages() {
          return preview.pages();
        }

        @Override
        public boolean printable() {
          return true;
        }

        @Override
        public UiText descriptionText() {
          return ui("sampleReceiptReady");
        }

        @Override
        public String description() {
          return descriptionText().render();
        }

        @Override
        public String print() throws Exception {
          return TestPrinter.this.print(preview, paperSize);
        }
      };
    }
  }

  /**
   * Stores the action behind the sample panel's printer-choice button. That action is given a
   * callback that reloads the sample panel if it is still open.
   */
  public void printerChooser(Consumer<Runnable> action) {
    printerChooser = action;
  }
  private final JButton testReceipt =
      LocalizedText.action(ui("testReceipt"), "testCustomReceipt", false, this::testReceipt);
  private Runnable home;

  /**
   * Passing null hides the test-receipt button. controls() is then rerun so the button's enabled
   * state matches the new printer.
   */
  public void testPrinter(TestPrinter printer) {
    testPrinter = printer;
    testReceipt.setVisible(printer != null);
    controls();
  }

  /**
   * Selecting a paper size fires the combo's action listener, which schedules a fresh preview.
   */
  public void previewPaper(String value) {
    paper.setSelectedItem(value);
  }

  private void testReceipt() {
    // The draft is validated on this thread first, so invalid input is reported without starting
    // any background work.
    if (busy || snapshot == null || testPrinter == null) return;
    var draft = draft();
    String selectedPaper = (String) paper.getSelectedItem();
    // The snapshot, draft and paper size are captured now, so edits made while the job runs do not
    // change what is printed.
    var expected = snapshot;
    try {
      ReceiptConfig.validate(draft);
    } catch (IllegalArgumentException e) {
      failure(e);
      return;
    }
    busy = true;
    controls();
    message(ui("preparingYourSampleReceipt"));
    // Captured so that replacing or clearing testPrinter during the job cannot change which
    // printer the running job uses.
    TestPrinter requested = testPrinter;
    // Kept as a Callable rather than just its result, so the sample panel can prepare the sample
    // again later, for example after a printer is chosen.
    java.util.concurrent.Callable<ReceiptOutput.Prepared> prepare =
        () -> requested.prepare(service.preview(expected, draft, selectedPaper), selectedPaper);
    WorkspaceUi.background(
        message,
        () -> {
          ReceiptOutput.Prepared sample = prepare.call();
          // A sample that needs review comes back as the Prepared object so it can be shown.
          // Otherwise printText() is returned as the result, which sends the sample straight away.
          return sample.reviewRequired() ? sample : sample.printText();
        },
        result -> {
          // Unlike load and save, this job is not tied to a generation; only close() discards its
          // result.
          if (closed) return;
          busy = false;
          controls();
          // The result is told apart by type: a Prepared opens the sample panel, a UiText becomes
          // the footer message, and anything else is shown as its String.valueOf text.
          if (result instanceof ReceiptOutput.Prepared sample) {
            showSample(sample, prepare);
            return;
          }
          if (result instanceof UiText text) {
            message(text);
            return;
          }
          message(UiText.literal(String.valueOf(result)));
        },
        ex -> {
          if (closed) return;
          busy = false;
          controls();
          failure(ex);
        });
  }

  /**
   * Takes over the whole screen with a DocumentPrintPanel and puts the editor layout back when
   * that panel closes. The local editor panel here is only a temporary holder and is not the
   * editor field.
   */
  private void showSample(
      ReceiptOutput.Prepared prepared, java.util.concurrent.Callable<ReceiptOutput.Prepared> prepare) {
    var editor = Theme.panel(new BorderLayout(0, 8));
    var layout = (BorderLayout) getLayout();
    // Adding each child to the holder removes it from this screen, and its BorderLayout constraint
    // is copied along with it. Afterwards the screen is empty and samplePrint becomes its only
    // child.
    for (var component : getComponents()) editor.add(component, layout.getConstraints(component));
    var presentation =
        new DocumentPrintPanel.Presentation(
            ui("printSampleReceipt"),
            ui("receiptSettings.35a00693"),
            ui("printSample"),
            ui("sampleReceipt"),
            ui("preparingSampleReceipt"),
            ui("sendingSampleReceipt"),
            "sampleReceipt",
            "printSampleReceipt",
            false);
    samplePrint =
        new DocumentPrintPanel(
            presentation,
            ui("yourCurrentReceiptDesign"),
            prepared,
            prepare,
            () -> {
              samplePrint = null;
              removeAll();
              var restore = (BorderLayout) editor.getLayout();
              for (var component : editor.getComponents()) add(component, restore.getConstraints(component));
              message(ui(dirty() ? "unsavedReceiptChanges" : "savedReceiptSettings"));
              revalidate();
              repaint();
            },
            printerChooser == null ? null : () -> printerChooser.accept(() -> {
              if (samplePrint != null) samplePrint.reload();
            }),
            value -> {
              busy = value;
              controls();
            },
            ex -> expired.apply(ex));
    add(samplePrint);
    revalidate();
    repaint();
  }

  /**
   * Hidden until backToHome provides an action, and does nothing if that action is null.
   */
  private final JButton back =
      LocalizedText.action(ui("back"), "receiptSettingsBack", false,
      () -> { if (home != null) home.run(); });

  public void backToHome(Runnable action) {
    home = action;
    back.setVisible(action != null);
  }

  /**
   * Builds the heading, the tabbed editor, the preview column and the footer, then starts the
   * first load immediately. The form has no inputs until that load succeeds.
   */
  public ReceiptSettingsScreen(
      ReceiptSettingsOperations service,
      Consumer<StoreSettingsOperations.Snapshot> changed,
      Function<Exception, Boolean> expired) {
    super(new BorderLayout(0, 8));
    this.service = service;
    this.changed = changed;
    this.expired = expired;
    setName("receiptSettingsScreen");
    setBackground(RecordUi.CANVAS);
    setBorder(Theme.pad(8, 16));
    // The message areas are bound to suppliers rather than fixed text, so a language change
    // re-renders whichever UiText is current.
    LocalizedText.text(message, () -> messageText.render());
    LocalizedText.text(previewMessage, () -> previewText.render());

    var heading = Theme.panel(new BorderLayout(12, 0));
    var identity = Theme.panel(new BorderLayout(12, 0));
    var words = Theme.column();
    Theme.add(words, headingTitle);
    Theme.gap(words, 1);
    Theme.add(words, headingCaption);
    back.setVisible(false);
    identity.add(back, BorderLayout.WEST);
    identity.add(words);
    heading.add(identity);
    heading.add(reload, BorderLayout.EAST);
    add(heading, BorderLayout.NORTH);

    sectionTabs.setName("receiptSection");
    sectionTabs.setFont(Theme.font(13, true));
    sectionTabs.putClientProperty("JTabbedPane.tabHeight", 40);
    sectionTabs.putClientProperty("JTabbedPane.tabType", "card");
    sectionTabs.putClientProperty("JTabbedPane.showTabSeparators", true);
    editor.add(sectionTabs);

    var previewHeader = Theme.panel(new BorderLayout(10, 0));
    var previewActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    previewHeader.add(LocalizedText.text(Theme.label("", 10, Theme.MUTED, true), ui("livePreview")));
    paper.setName("receiptPreviewPaper");
    // The combo stores the fixed English size strings but displays localised labels through
    // paperText.
    Theme.labels(paper, value -> paperText(String.valueOf(value)).render());
    LocalizedText.bind(paper, "items", () -> {
      paper.repaint();
      paper.getAccessibleContext().setAccessibleName(ui("paperSize").render());
    });
    paper.setPreferredSize(new Dimension(104, 40));
    // Every paper change, whether made by the user or through previewPaper, schedules a new
    // preview.
    paper.addActionListener(e -> schedulePreview());
    // Stays hidden until testPrinter(...) installs a printer.
    testReceipt.setVisible(false);
    testReceipt.setPreferredSize(new Dimension(testReceipt.getPreferredSize().width, 40));
    previewActions.add(testReceipt);
    var paperLabel = LocalizedText.text(Theme.label("", 11, Theme.MUTED, true), ui("paperSize"));
    previewActions.add(paperLabel);
    previewActions.add(paper);
    previewHeader.add(previewActions, BorderLayout.EAST);
    previewMessage.setName("receiptPreviewMessage");
    preview.add(previewHeader, BorderLayout.NORTH);
    var previewHolder = new WorkspaceUi.WidthPanel();
    previewHolder.setOpaque(true);
    previewHolder.setBackground(Theme.color(ColorToken.RECEIPT_PREVIEW));
    previewHolder.setBorder(Theme.pad(12, 12));
    previewHolder.add(pages, BorderLayout.NORTH);
    var previewScroll = Theme.scroll(previewHolder);
    previewScroll.setName("receiptPreviewScroll");
    previewScroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
    preview.add(previewScroll);
    preview.add(LoadingIndicator.beside(previewMessage), BorderLayout.SOUTH);
    // Fixed preferred width for the preview column in wide mode. PreviewPage reads the real width
    // at paint time.
    preview.setPreferredSize(new Dimension(385, 400));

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

    // Without this the timer would fire every 250 ms and re-render the preview continuously.
    debounce.setRepeats(false);
    // Resizing may switch between compact and wide layouts, and it also changes the width preview
    // pages scale to.
    addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            layoutBody();
          }
        });
    load();
  }

  /**
   * Below 1040 px the editor and preview become two tabs, and the heading caption is hidden below
   * 820 px. For example, a width of 1000 gives compact tabs with no caption, while 1200 gives
   * side-by-side panels with the caption.
   */
  private void layoutBody() {
    boolean nextCompact = getWidth() < 1040;
    headingCaption.setVisible(getWidth() >= 820);
    // When the mode is unchanged only the pages are revalidated, so each PreviewPage recomputes
    // its size from the preview's new width.
    if (nextCompact == compact) {
      pages.revalidate();
      return;
    }
    compact = nextCompact;
    setBorder(Theme.pad(8, compact ? 10 : 16));
    body.removeAll();
    compactTabs.removeAll();
    if (compact) {
      compactTabs.setName("receiptCompactTabs");
      compactTabs.setFont(Theme.font(13, true));
      compactTabs.putClientProperty("JTabbedPane.tabHeight", 40);
      compactTabs.addTab(ui("editReceipt").render(), editor);
      compactTabs.addTab(ui("preview").render(), preview);
      LocalizedText.bind(compactTabs, "titles", () -> {
        if (compactTabs.getTabCount() == 2) {
          compactTabs.setTitleAt(0, ui("editReceipt").render());
          compactTabs.setTitleAt(1, ui("preview").render());
        }
      });
      body.add(compactTabs);
    } else {
      body.add(editor);
      body.add(preview, BorderLayout.EAST);
    }
    body.revalidate();
    body.repaint();
    // Deferred so that the preview has its final width from the new layout before the pages
    // measure themselves against it.
    SwingUtilities.invokeLater(
        () -> {
          pages.revalidate();
          preview.revalidate();
          preview.repaint();
        });
  }

  private void load() {
    load(false);
  }

  /**
   * refresh picks service.reload() over service.load(). On success the snapshot is stored, the
   * form is rebuilt, the store name is shown and a preview is scheduled.
   */
  private void load(boolean refresh) {
    // Calls that arrive during other work or after close are ignored rather than queued.
    if (busy || closed) return;
    busy = true;
    controls();
    message(ui("loadingYourReceiptSettings"));
    // Captured for the callbacks: a newer load or save, or a close, makes this result stale.
    int request = ++generation;
    WorkspaceUi.background(
        message,
        () -> refresh ? service.reload() : service.load(),
        result -> {
      if (closed || request != generation) return;
      snapshot = result;
      busy = false;
      build();
      message(ui("savedSettingsFor", java.util.Map.of("value1", result.context().store().name())));
      controls();
      schedulePreview();
      // Prepares artwork in a second background job and re-renders the preview once it finishes.
      // Its failure is ignored, so the first preview simply stays as it was.
      WorkspaceUi.background(
          () -> {
            service.prepareArtwork();
            return true;
          },
          ignored -> {
            if (!closed && request == generation) schedulePreview();
          },
          ignored -> {});
    }, ex -> {
      if (closed || request != generation) return;
      busy = false;
      controls();
      failure(ex);
    });
  }

  /**
   * Rebuilds every tab from the current snapshot, one per section in ReceiptConfig.SECTIONS. Field
   * values are read with Jackson path(), which gives false or empty text for keys the snapshot
   * lacks.
   */
  private void build() {
    loading = true;
    inputs.clear();
    // Keeps the user's tab across a rebuild. -1 (no tabs yet) becomes 0, and the later min()
    // clamps to the last tab if fewer sections exist.
    int selected = Math.max(0, sectionTabs.getSelectedIndex());
    sectionTabs.removeAll();
    for (String section : ReceiptConfig.SECTIONS) {
      var panel = Theme.column();
      panel.setName("receiptSettingsTouchForm");
      panel.setBorder(Theme.pad(14, 18));
      WorkspaceUi.reserveTouchScrollLane(panel);
      Theme.add(panel, LocalizedText.copy(sectionDescription(section), 12, Theme.MUTED, false));
      Theme.gap(panel, 14);
      for (ReceiptConfig.Field field : ReceiptConfig.FIELDS)
        if (field.section().equals(section)) {
          JComponent input;
          // Flags become a checkbox with the title as its own text, CHOICE fields a combo,
          // LONG_TEXT a three-row wrapping area, and everything else a single-line field. Every
          // non-flag input gets a label above it.
          if (field.kind() == ReceiptConfig.Kind.FLAG) {
            var check = new JCheckBox("", snapshot.values().path(field.key()).asBoolean());
            check.setOpaque(false);
            check.setFont(Theme.font(14, true));
            LocalizedText.wrappedToggleText(check, fieldText(field));
            check.addActionListener(e -> edited());
            input = check;
          } else {
            var label = LocalizedText.wrappedLabel(fieldText(field), 12, Theme.INK, true, 420);
            Theme.add(panel, label);
            Theme.gap(panel, 5);
            if (field.kind() == ReceiptConfig.Kind.CHOICE) {
              var combo = Theme.comboBox(field.choices().toArray(String[]::new));
              combo.setSelectedItem(snapshot.values().path(field.key()).asText());
              label.setLabelFor(combo);
              Theme.labels(combo, value -> choiceText(field, String.valueOf(value)).render());
              LocalizedText.bind(combo, "items", combo::repaint);
              if (field.key().equals("receipt_font_family")
                  || field.key().equals("receipt_margin_mm")) {
                LocalizedText.tooltip(combo, PREFIX + "savedForThisStoreS58MmAnd80Mm");
              }
              combo.addActionListener(e -> edited());
              input = combo;
            } else {
              JTextComponent text =
                  field.kind() == ReceiptConfig.Kind.LONG_TEXT ? new JTextArea(3, 24) : new JTextField();
              text.setText(snapshot.values().path(field.key()).asText());
              text.setFont(Theme.font(14, false));
              label.setLabelFor(text);
              if (text instanceof JTextArea area) {
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setBorder(
                    BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(RecordUi.EDGE), Theme.pad(9, 10)));
              }
              text.getDocument().addDocumentListener(WorkspaceUi.listener(this::edited));
              input = text;
            }
            // Long text gets 80 px and other inputs 42 px. Maximum width is unbounded so inputs
            // stretch sideways, while the height stays fixed.
            int height = field.kind() == ReceiptConfig.Kind.LONG_TEXT ? 80 : 42;
            input.setPreferredSize(new Dimension(320, height));
            input.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
          }
          // Inputs are registered under their field key, which draft() later uses as the JSON
          // property name.
          input.setName("receipt-" + field.key());
          inputs.put(field.key(), input);
          Theme.add(panel, input);
          Theme.gap(panel, 12);
        }
      var holder = new WorkspaceUi.WidthPanel();
      holder.setBackground(Theme.color(ColorToken.CARD));
      holder.setOpaque(true);
      holder.add(panel, BorderLayout.NORTH);
      var scroll = Theme.scroll(holder);
      scroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE));
      var title = sectionTabTitle(section);
      sectionTabs.addTab(title.render(), scroll);
      // Rebinds the tab title on language changes. The current index is looked up each time, so a
      // tab that has since been removed is skipped.
      LocalizedText.bind(scroll, "tabTitle", () -> {
        int index = sectionTabs.indexOfComponent(scroll);
        if (index >= 0) sectionTabs.setTitleAt(index, title.render());
      });
    }
    sectionTabs.setSelectedIndex(Math.min(selected, sectionTabs.getTabCount() - 1));
    loading = false;
    sectionTabs.revalidate();
    sectionTabs.repaint();
    sectionTabs.requestFocusInWindow();
    // Deferred until after layout so that every section tab starts scrolled to the top.
    SwingUtilities.invokeLater(() -> {
      for (var component : sectionTabs.getComponents()) {
        if (component instanceof JScrollPane scroll) {
          scroll.getViewport().setViewPosition(new Point());
        }
      }
    });
  }

  /**
   * Starts from a deep copy, so the snapshot itself is never modified and keys without an input
   * keep their loaded values. Checkboxes write booleans, combos the String.valueOf of the
   * selection, and text inputs their raw text.
   */
  private ObjectNode draft() {
    var updated = snapshot.values().deepCopy();
    inputs.forEach(
        (key, component) -> {
          if (component instanceof JCheckBox check) updated.put(key, check.isSelected());
          else if (component instanceof JComboBox<?> combo)
            updated.put(key, String.valueOf(combo.getSelectedItem()));
          else updated.put(key, ((JTextComponent) component).getText());
        });
    return updated;
  }

  /**
   * Compares whole JSON trees, so typing a character and deleting it again leaves the form clean,
   * and save disabled.
   */
  private boolean dirty() {
    return snapshot != null && !snapshot.values().equals(draft());
  }

  /**
   * Runs on every checkbox, combo or text change. It updates enablement, the saved/unsaved message
   * and the preview, except while build() is filling the form.
   */
  private void edited() {
    if (loading) return;
    controls();
    message(ui(dirty() ? "unsavedReceiptChanges" : "savedReceiptSettings"));
    schedulePreview();
  }

  /**
   * Save needs an idle screen, a loaded snapshot, no pending reload demand from the service and at
   * least one change. Each input is enabled only when the screen is idle and its "show" checkbox,
   * if that exists as an input, is ticked.
   */
  private void controls() {
    testReceipt.setEnabled(!busy && snapshot != null && testPrinter != null);
    paper.setEnabled(!busy);
    save.setEnabled(!busy && snapshot != null && !service.reloadRequired() && dirty());
    reload.setEnabled(!busy);
    inputs.forEach(
        (key, component) -> {
          String toggle = toggleFor(key);
          boolean parent = !busy;
          // A computed toggle key that has no input gives null here, so the field then depends
          // only on busy.
          if (!toggle.isBlank() && inputs.get(toggle) instanceof JCheckBox check)
            parent &= check.isSelected();
          component.setEnabled(parent);
        });
  }

  // Key of the "show" checkbox that enables the given field, or blank when it has none.
  private static String toggleFor(String key) {
    // Show keys themselves never depend on another checkbox. For example, contact_phone maps to
    // contact_show_phone, legal_return_policy to legal_show_return_policy, and footer_qr_code_type
    // to footer_show_qr_code.
    if (key.contains("_show_")) return "";
    if (key.equals("header_business_tagline")) return "header_show_tagline";
    if (key.equals("header_registration_number")) return "header_show_registration_number";
    if (key.equals("header_custom_title")) return "header_show_custom_title";
    if (key.startsWith("contact_"))
      return "contact_show_" + (key.equals("contact_social_handle") ? "social" : key.substring(8));
    if (key.startsWith("legal_")) return "legal_show_" + key.substring(6);
    if (key.startsWith("footer_"))
      return key.equals("footer_qr_code_type") ? "footer_show_qr_code" : "footer_show_" + key.substring(7);
    return "";
  }

  /**
   * Bumping the counter here makes any render already in flight drop its result. restart() then
   * pushes the actual render to 250 ms after the latest call.
   */
  private void schedulePreview() {
    if (closed || snapshot == null || loading) return;
    previewGeneration++;
    previewMessage(ui("updatingSample"));
    debounce.restart();
  }

  private void render() {
    if (closed || snapshot == null) return;
    // Incremented again at the start of the render, so a schedulePreview arriving before this
    // render finishes outdates it.
    int request = ++previewGeneration;
    // The draft and paper size are captured on the timer thread before the background call, so
    // later edits cannot change this render.
    var draft = draft();
    String selectedPaper = (String) paper.getSelectedItem();
    previewMessage(ui("updatingSample"));
    WorkspaceUi.background(
        previewMessage,
        () -> service.preview(snapshot, draft, selectedPaper),
        document -> {
          if (closed || request != previewGeneration) return;
          // Pages are replaced, not appended. Each image gets a caption, a gap and then the scaled
          // page.
          pages.removeAll();
          int pageNumber = 0;
          for (var image : document.pages()) {
            // Only A4 counts pages: with three images the captions read page 1 of 3, 2 of 3 and 3
            // of 3. Roll sizes repeat the continuous-receipt caption and never advance pageNumber.
            var caption =
                selectedPaper.equals("A4")
                    ? ui(
                        "pageOf",
                        java.util.Map.of(
                            "value1", ++pageNumber,
                            "value2", document.pages().size()))
                    : ui("continuousReceipt", java.util.Map.of("value1", paperText(selectedPaper)));
            Theme.add(pages, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false), caption));
            Theme.gap(pages, 8);
            var page = new PreviewPage(image);
            pages.add(page);
            Theme.gap(pages, 16);
          }
          // A blank notice becomes an empty placeholder, so the status line adds no notice
          // sentence.
          var notice = noticeText(document.notice());
          previewMessage(
              ui(
                  "sampleSaleSelectTestReceiptToPrint",
                  java.util.Map.of(
                      "value1",
                      notice.render().isBlank() ? UiText.literal("") : ui("noticeLine", java.util.Map.of("value1", notice)))));
          pages.revalidate();
          pages.repaint();
        },
        ex -> {
          if (closed || request != previewGeneration) return;
          previewMessage(
              ui(
                  "preview.66ef13b2",
                  java.util.Map.of("value1", WorkspaceUi.error(ex))));
        });
  }

  /**
   * Validates locally before any network call. The service then gets the snapshot the draft was
   * based on together with the draft itself.
   */
  private void save() {
    if (busy || snapshot == null || service.reloadRequired()) return;
    var draft = draft();
    try {
      ReceiptConfig.validate(draft);
    } catch (IllegalArgumentException e) {
      failure(e);
      return;
    }
    var expected = snapshot;
    busy = true;
    controls();
    message(ui("saving"));
    int request = ++generation;
    WorkspaceUi.background(
        message, () -> service.save(expected, draft), result -> {
      if (closed || request != generation) return;
      // The returned snapshot becomes the new baseline, so build() repopulates the form from it
      // and dirty() is false again.
      snapshot = result;
      busy = false;
      build();
      controls();
      // Other screens hear about the change only after a confirmed save.
      changed.accept(result.context());
      message(ui("receiptSettingsSaved"));
      schedulePreview();
    }, ex -> {
      if (closed || request != generation) return;
      busy = false;
      controls();
      failure(ex);
    });
  }

  /**
   * The text message() shows instead of anything else while the service demands a reload and
   * nothing is running. failure() may replace it with a more specific error.
   */
  private UiText reloadNotice =
      UiText.key("desktop.receiptSettingsService.theReceiptSettingsSaveIsUnconfirmedReloadBeforeTryingAgain");

  /**
   * Nothing is shown when expired handles the error. When a reload is required, errors other than
   * validation errors and HTTP 409 show the unconfirmed-save text, and all other errors go through
   * errorText.
   */
  private void failure(Exception ex) {
    if (!expired.apply(ex)) {
      UiText text = service.reloadRequired()
          && !(ex instanceof IllegalArgumentException)
          && !(ex instanceof ApiException api && api.status == 409)
          ? UiText.key("desktop.receiptSettingsService.theReceiptSettingsSaveIsUnconfirmedReloadBeforeTryingAgain")
          : errorText(ex);
      // The reload notice is updated for non-validation errors, and for validation messages about
      // a field changed elsewhere. Ordinary validation messages leave the current notice in place.
      if (service.reloadRequired()
          && (!(ex instanceof IllegalArgumentException)
              || String.valueOf(ex.getMessage())
                  .endsWith(" changed elsewhere. Reload before saving."))) {
        reloadNotice = text;
      }
      // When a reload is required and the screen is idle, message() shows reloadNotice, which is
      // why it is updated first.
      message(text);
      // Set after message(), because message() clears the tooltip.
      message.setToolTipText(text.render());
    }
  }

  /**
   * Leaving is refused while work is running. Otherwise it is allowed when nothing changed, or
   * when the user picks Yes in a dialog whose default choice is No.
   */
  public boolean canLeave() {
    return !busy
        && (!dirty()
        || JOptionPane.showOptionDialog(
                this,
                ui("discardUnsavedReceiptSettings").render(),
                ui("unsavedChanges").render(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new String[] {
                  ui("yes").render(),
                  ui("no").render()
                },
                ui("no").render())
            == JOptionPane.YES_OPTION);
  }

  @Override
  public void close() {
    // The generation bumps make every pending load, save and preview callback drop its result.
    // closed also blocks new loads and preview scheduling.
    closed = true;
    generation++;
    previewGeneration++;
    debounce.stop();
    if (samplePrint != null) samplePrint.close();
  }

  /**
   * Maps each section name to its description key. Any section not listed here falls to the last
   * key.
   */
  private static UiText sectionDescription(String section) {
    return ui(
        switch (section) {
          case "Branding & header" -> "makeEachReceiptRecognisablyYoursTheLogoComesFromStore";
          case "Contact details" -> "chooseTheContactInformationYourCustomersNeed";
          case "Items & totals" -> "chooseYourReceiptFontMarginsAndCurrencyPositionTheseAre";
          case "Policies" -> "keepTheSmallPrintUsefulClearAndRelevantToYour";
          default -> "leaveAThoughtfulClosingMessageAndAUsefulLinkTo";
        });
  }

  private static UiText sectionTabTitle(String section) {
    return switch (section) {
      case "Branding & header" -> ui("brandHeader");
      case "Contact details" -> ui("contact");
      case "Items & totals" -> ui("contentLayout");
      case "Policies" -> UiText.key("settings.receiptConfig.policies");
      default -> UiText.key("settings.receiptConfig.footerQr");
    };
  }

  /**
   * The requested text is replaced by reloadNotice whenever the service needs a reload and nothing
   * is busy, so that warning cannot be overwritten by routine messages.
   */
  private void message(UiText value) {
    if (service.reloadRequired() && !busy) value = reloadNotice;
    messageText = value;
    message.setText(value.render());
    message.setToolTipText(null);
  }

  private void previewMessage(UiText value) {
    previewText = value;
    previewMessage.setText(value.render());
  }

  /**
   * Every value other than the two roll widths maps to the A4 label.
   */
  private static UiText paperText(String value) {
    return ui(
        switch (value) {
          case "80 mm" -> "80Mm";
          case "58 mm" -> "58Mm";
          default -> "a4";
        });
  }

  /**
   * Builds the localised label for a combo value. Currency-position labels include the store's
   * currency symbol, and values not covered by a switch below are shown as they are.
   */
  private UiText choiceText(ReceiptConfig.Field field, String value) {
    if (field.key().equals("content_currency_position")) {
      // Reads snapshot, which is set before any combo exists because combos are only created by
      // build().
      String symbol = Money.symbol(snapshot.context().store().currency());
      return ui(value.equals("after") ? "afterAmount100000" : "beforeAmount100000",
          java.util.Map.of("value1", symbol));
    }
    if (field.key().equals("receipt_font_family")) {
      return switch (value) {
        case "Receipt mono" -> ui("receiptMonoRecommended");
        case "Clean sans" -> config("cleanSans");
        case "Arial" -> config("arial");
        case "Classic serif" -> config("classicSerif");
        case "Consolas", "Courier New" -> ui("fixedWidthReceiptStyle", java.util.Map.of("value1", value));
        default -> UiText.literal(value);
      };
    }
    if (field.key().equals("header_header_position")) {
      return config(switch (value) {
        case "left" -> "left";
        case "right" -> "right";
        default -> "center";
      });
    }
    if (field.key().equals("footer_qr_code_type")) {
      return config(switch (value) {
        case "social" -> "social.3e860f41";
        case "feedback" -> "feedback";
        default -> "website.747a8f39";
      });
    }
    return UiText.literal(value);
  }

  /**
   * Keys not in this table fall back to the field's own title as literal text.
   */
  private static UiText fieldText(ReceiptConfig.Field field) {
    String key = switch (field.key()) {
      case "header_show_logo" -> "showStoreLogo";
      case "header_business_name" -> "businessName";
      case "header_header_position" -> "headerAlignment";
      case "header_show_tagline" -> "showTagline";
      case "header_business_tagline" -> "tagline";
      case "header_show_registration_number" -> "showRegistrationNumber";
      case "header_registration_number" -> "registrationNumber";
      case "header_show_custom_title" -> "showCustomHeading";
      case "header_custom_title" -> "customHeading";
      case "contact_show_address" -> "showAddress";
      case "contact_address" -> "address";
      case "contact_show_phone" -> "showPhone";
      case "contact_phone" -> "phone";
      case "contact_show_email" -> "showEmail";
      case "contact_email" -> "email";
      case "contact_show_website" -> "showWebsite";
      case "contact_website" -> "website";
      case "contact_show_social" -> "showSocial";
      case "contact_social_handle" -> "social";
      case "receipt_font_family" -> "supermarketReceiptFonts";
      case "receipt_margin_mm" -> "receiptMarginsMm";
      case "content_currency_position" -> "currencySymbolPosition";
      case "content_show_product_codes" -> "showProductCodes";
      case "content_show_product_descriptions" -> "showProductDescriptions";
      case "content_show_service_charge" -> "showServiceCharge";
      case "content_show_tax_breakdown" -> "showTaxBreakdown";
      case "content_show_discounts" -> "showDiscounts";
      case "content_show_subtotals" -> "showSubtotals";
      case "legal_show_terms_and_conditions" -> "showTermsAndConditions";
      case "legal_terms_and_conditions" -> "termsAndConditions";
      case "legal_show_return_policy" -> "showReturnPolicy";
      case "legal_return_policy" -> "returnPolicy";
      case "legal_show_warranty_info" -> "showWarrantyInfo";
      case "legal_warranty_info" -> "warrantyInfo";
      case "legal_show_tax_reg_numbers" -> "showTaxRegNumbers";
      case "legal_tax_reg_numbers" -> "taxRegNumbers";
      case "footer_show_thank_you_message" -> "showThankYouMessage";
      case "footer_thank_you_message" -> "thankYouMessage";
      case "footer_show_promotional_text" -> "showPromotionalText";
      case "footer_promotional_text" -> "promotionalText";
      case "footer_show_qr_code" -> "includeQrCode";
      case "footer_qr_code_type" -> "qrDestination";
      default -> null;
    };
    return key == null ? UiText.literal(field.title()) : config(key);
  }

  /**
   * Only these two exact service notices are translated; any other notice is shown unchanged.
   */
  private static UiText noticeText(String message) {
    return switch (message) {
      case "Feedback QR has no configured destination. Choose Website or a full social link to print a working code." ->
          config("feedbackQrHasNoConfiguredDestinationChooseWebsiteOrA");
      case "Add a full website or social URL to print the QR code." ->
          config("addAFullWebsiteOrSocialUrlToPrintThe");
      default -> UiText.literal(message);
    };
  }

  /**
   * Turns English error messages into localised text by matching fixed patterns, and looks up the
   * field title inside a message so the field name is localised too. For example, "Keep Return
   * policy within 300 characters." gives the field for "Return policy" and the limit "300".
   */
  private static UiText errorText(Exception ex) {
    if (ex instanceof ApiException api && api.status == 409)
      return UiText.key("settings.receiptConfig.versionConflict");
    String message = WorkspaceUi.error(ex);
    if (message.isBlank()) return UiText.literal("");
    String suffix = " changed elsewhere. Reload before saving.";
    if (message.endsWith(suffix)) {
      return config(
          "changedElsewhereReloadBeforeSaving",
          java.util.Map.of(
              "value1",
              fieldByTitle(message.substring(0, message.length() - suffix.length()))));
    }
    String prefix = "Choose whether to enable ";
    // This one-character suffix is reused for both "Choose ..." patterns below.
    suffix = ".";
    if (message.startsWith(prefix) && message.endsWith(suffix)) {
      return config(
          "chooseWhetherToEnable",
          java.util.Map.of(
              "value1",
              fieldByTitle(
                  message.substring(prefix.length(), message.length() - suffix.length()))));
    }
    prefix = "Choose a supported ";
    if (message.startsWith(prefix) && message.endsWith(suffix)) {
      return config(
          "chooseASupported",
          java.util.Map.of(
              "value1",
              fieldByTitle(
                  message.substring(prefix.length(), message.length() - suffix.length()))));
    }
    prefix = "Keep ";
    String middle = " within ";
    int split = message.indexOf(middle);
    // split > prefix.length() requires a non-empty title between "Keep " and " within ".
    if (message.startsWith(prefix) && split > prefix.length() && message.endsWith(" characters.")) {
      return config(
          "keepWithinCharacters",
          java.util.Map.of(
              "value1",
              fieldByTitle(message.substring(prefix.length(), split)),
              "value2",
              message.substring(
                  split + middle.length(), message.length() - " characters.".length())));
    }
    return switch (message) {
      case "Enter the business name for your receipts." ->
          config("enterTheBusinessNameForYourReceipts");
      case "Receipt settings could not be read. Reload before saving." ->
          UiText.key("desktop.receiptSettingsService.receiptSettingsCouldNotBeReadReloadBeforeSaving");
      case "The receipt settings save is unconfirmed. Reload before trying again." ->
          UiText.key("desktop.receiptSettingsService.theReceiptSettingsSaveIsUnconfirmedReloadBeforeTryingAgain");
      case "The saved receipt settings have no record ID. Reload or open the web settings." ->
          UiText.key("desktop.receiptSettingsService.theSavedReceiptSettingsHaveNoRecordIdReloadOr");
      default -> UiText.literal(message);
    };
  }

  /**
   * Matches titles case-insensitively after trimming and takes the first field that matches. An
   * unknown title is shown literally.
   */
  private static UiText fieldByTitle(String title) {
    return ReceiptConfig.FIELDS.stream()
        .filter(field -> field.title().equalsIgnoreCase(title.trim()))
        .findFirst()
        .map(ReceiptSettingsScreen::fieldText)
        .orElseGet(() -> UiText.literal(title));
  }

  private static UiText config(String key) {
    return UiText.key("settings.receiptConfig." + key);
  }

  private static UiText config(String key, java.util.Map<String, ?> values) {
    return UiText.key("settings.receiptConfig." + key, values);
  }

  private static UiText ui(String key) {
    return UiText.key(PREFIX + key);
  }

  private static UiText ui(String key, java.util.Map<String, ?> values) {
    return UiText.key(PREFIX + key, values);
  }

  /**
   * Draws one sample page scaled to the preview's width while keeping the image's aspect ratio.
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
      // The width cap is 520 for compact A4, 360 for compact roll paper and 300 in wide mode. With
      // a 385 px preview, available is 359, so width is 300, and a 576x1600 image gives a height
      // of 833.
      int cap = compact ? "A4".equals(paper.getSelectedItem()) ? 520 : 360 : 300;
      int available = preview.getWidth() > 0 ? preview.getWidth() - 26 : cap;
      int width = Math.max(100, Math.min(cap, available));
      return new Dimension(width, (int) Math.round(width * (double) image.getHeight() / image.getWidth()));
    }

    @Override
    public Dimension getMaximumSize() {
      var preferred = getPreferredSize();
      // Width is left unbounded and height is capped at the preferred height, so the column can
      // widen the page but not stretch it vertically.
      return new Dimension(Integer.MAX_VALUE, preferred.height);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      var paper = getPreferredSize();
      // The page is drawn no wider than the component and centred horizontally. At 359 px wide and
      // a 300 px page it starts at x = 29.
      int width = Math.min(paper.width, getWidth());
      int height = (int) Math.round(width * (double) image.getHeight() / image.getWidth());
      graphics.drawImage(image, (getWidth() - width) / 2, 0, width, height, null);
    }
  }
}
