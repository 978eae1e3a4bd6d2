/*
 * Builds the Swing screen that designs and prints barcode labels for one product: an options
 * column (variant, label count, paper preset, custom size, content toggles), a live preview card
 * with the printer panel, and a footer with print, test and cancel buttons. Every control change
 * runs through updatePreview, which renders the label, checks that it paginates onto the chosen
 * paper, and then sets the texts and button states. The content toggles are stored per store and
 * label size as a bit mask. submit runs one print job on a SwingWorker, using the sending flag and
 * currentRequest to lock the screen until the job finishes. When a remote printer is set up,
 * openRemote swaps the whole screen for a RemoteLabelPrintScreen and restores the saved children
 * when that screen closes.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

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

final class LabelScreen extends JPanel {
  /**
   * Prepended by both ui helpers, so every text key on this screen lives under one namespace.
   */
  private static final String PREFIX = "desktop.labelScreen.";
  private final ProductCard product;
  private final StoreProfile store;
  final ProductImages.Thumbnail thumbnail;
  private final JComboBox<LabelItem> variant;
  /**
   * Label count, starting at 1 and limited to 1–9999; submit sends this many copies unless a
   * single test label is requested.
   */
  private final JSpinner quantity = spinner("labelQuantity", 1, 1, 9999);
  /**
   * A preset whose width is 0 stands for a custom size and shows the width/height spinners. The
   * saved-settings callback below uses the last preset as the fallback when no preset matches
   * exactly.
   */
  private final JComboBox<PrintingPresets.Preset> paper =
      Theme.comboBox(
          PrintingPresets.forPurpose(PrinterPurpose.LABELS)
              .toArray(PrintingPresets.Preset[]::new));
  /**
   * Custom width in mm (20–150) and, on the next line, height (15–150); they are only read when
   * the selected preset reports 0 for that dimension.
   */
  private final JSpinner width = spinner("labelWidth", 40, 20, 150);
  private final JSpinner height = spinner("labelHeight", 30, 15, 150);
  /**
   * These starting selections are overwritten by loadOptions at the end of the constructor, so the
   * stored mask wins whenever one exists.
   */
  private final JCheckBox name = check(ui("productName"), "includeName", true);
  private final JCheckBox price = check(ui("price"), "includePrice", true);
  private final JCheckBox sku = check(ui("sku"), "includeSku", false);
  private final JCheckBox numbers = check(ui("barcodeNumber"), "includeNumbers", true);
  private final JCheckBox storeName = check(ui("storeName"), "includeStore", false);
  private final JLabel dimensions = Theme.label("", 12, Theme.MUTED, false);
  private final JLabel summary = Theme.label("", 15, Theme.INK, true);
  private final JLabel identifier = Theme.label("", 11, Theme.MUTED, false);
  private final JLabel state = Theme.label("", 12, Theme.GREEN, true);
  /**
   * Each UiText keeps the unrendered text behind its label, so the LocalizedText bindings set up
   * in the constructor can render it again when the language changes.
   */
  private UiText dimensionsText = UiText.literal("");
  private UiText summaryText = UiText.literal("");
  private UiText identifierText = UiText.literal("");
  private UiText stateText = UiText.literal("");
  private UiText noticeText = UiText.literal("");
  private UiText printerStatusText = ui("findingInstalledPrinters");
  private UiText printText = ui("printLabels");
  private final JTextArea notice = WorkspaceUi.copy("", 12, Theme.MUTED);
  private final Preview preview = new Preview();
  private final JPanel custom = Theme.panel(new GridLayout(1, 2, 12, 0));
  private final Workspace workspace;
  private final LabelPrinting printing;
  private final LocalStore local;
  private final PrinterPanel printerPanel;
  private final JButton print = Theme.button("", true);
  private final JButton test = button(ui("testOneLabel"), false);
  private final JButton cancel = button(ui("cancel"), false);
  private final JButton goBack;
  private final JLabel printerStatus = Theme.label("", 11, Theme.MUTED, false);
  private final Consumer<Boolean> lockNavigation;
  /**
   * The last result from updatePreview; submit prints exactly this render and refuses to print
   * when it is null or invalid.
   */
  private LabelRenderer.Result rendered;
  /**
   * True from submit until the worker's done callback; it blocks a second submit and stops
   * updatePreview from overwriting the status and button states of a running job.
   */
  private boolean sending;
  /**
   * Created on the first local submit and reused afterwards, so all prints from this screen report
   * to one trace.
   */
  private SentryTelemetry.Trace barcodeTrace;
  /**
   * Non-null only while a local job is in flight; its cancelled flag is shared with the print job
   * so both cancel paths can stop it.
   */
  private LabelPrinting.Request currentRequest;

  LabelScreen(
      ProductCard product,
      StoreProfile store,
      LabelPrinting printing,
      LocalStore local,
      Runnable back,
      Consumer<Boolean> lockNavigation,
      Consumer<LabelScreen> openSetup) {
    // BorderLayout is required: heading in NORTH, scroll in the centre, footer in SOUTH, and the
    // remote hand-off casts getLayout() to BorderLayout to save each child's constraint.
    super(new BorderLayout());
    setOpaque(false);
    this.product = product;
    this.store = store;
    this.printing = printing;
    this.local = local;
    this.lockNavigation = lockNavigation;
    // Cancel a running print job when the screen is taken down.
    addHierarchyListener(
        event -> {
          if ((event.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
              && !isDisplayable()
              && currentRequest != null) {
            currentRequest.cancelled().set(true);
            printing.cancel();
          }
        });
    JPanel heading = Theme.panel(new BorderLayout(20, 0));
    heading.setBorder(new EmptyBorder(8, 20, 8, 20));
    goBack = button(ui("products"), false);
    goBack.setName("backToProducts");
    goBack.addActionListener(event -> back.run());
    heading.add(goBack, BorderLayout.WEST);
    JPanel title = Theme.column();
    Theme.add(
        title,
        LocalizedText.text(Theme.label("", 23, Theme.INK, true), ui("printBarcode")));
    Theme.gap(title, 2);
    Theme.add(
        title,
        LocalizedText.text(
            Theme.label("", 12, Theme.MUTED, false), ui("aFewDetailsALabelThatFeelsLikeYours")));
    heading.add(title);
    add(heading, BorderLayout.NORTH);

    Theme.Rounded options =
        new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 22);
    options.setLayout(new BorderLayout());
    options.setBorder(Theme.pad(22, 24));
    // The final field is declared further down but assigned here. The whole column is disabled and
    // re-enabled as one unit around a print job.
    fields = Theme.column();
    JPanel identity = Theme.panel(new BorderLayout(12, 0));
    thumbnail = new ProductImages.Thumbnail(product.title());
    thumbnail.setPreferredSize(new Dimension(60, 64));
    identity.add(thumbnail, BorderLayout.WEST);
    JPanel info = Theme.column();
    Theme.gap(info, 4);
    Theme.add(
        info,
        LocalizedText.text(
            Theme.label("", 9, Theme.BLUE, true), ui("yourProduct")));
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
    // fixed pins heights so the column keeps its rows compact instead of stretching them.
    fixed(identity, 64);
    Theme.add(fields, identity);
    Theme.gap(fields, 20);
    variant = Theme.comboBox(product.labels().toArray(LabelItem[]::new));
    variant.setName("labelVariant");
    // A single variant leaves nothing to choose, so the combo is disabled unless the product has
    // more than one label.
    variant.setEnabled(product.labels().size() > 1);
    // An empty combo yields a null value, which shows the no-active-variants text as its tooltip.
    Theme.tooltips(variant, value -> value == null ? ui("noActiveVariants").render() : value.toString());
    Theme.add(fields, field(ui("variant"), variant));
    Theme.gap(fields, 14);
    JPanel stock = Theme.panel(new GridLayout(2, 1, 0, 10));
    stock.add(field(ui("numberOfLabels"), quantity));
    paper.setName("labelPaper");
    PrintingPresets.decorate(paper);
    stock.add(field(ui("labelSize"), paper));
    fixed(stock, 134);
    Theme.add(fields, stock);
    JLabel templateHint =
        LocalizedText.text(
            Theme.label("", 10, Theme.MUTED, false), ui("chooseTheSizeLoadedInYourPrinter"));
    LocalizedText.bind(
        templateHint,
        "tooltip",
        () -> templateHint.setToolTipText(ui("changesApplyToThisPrintSaveSettingsToRememberThem").render()));
    Theme.add(fields, templateHint);
    custom.add(field(ui("widthMm"), width));
    custom.add(field(ui("heightMm"), height));
    custom.setBorder(new EmptyBorder(12, 0, 0, 0));
    fixed(custom, 77);
    Theme.add(fields, custom);
    // Hidden until a preset with width 0 is selected; the paper listener toggles it.
    custom.setVisible(false);
    Theme.gap(fields, 18);
    JSeparator line = new JSeparator();
    line.setForeground(Theme.LINE);
    fixed(line, 1);
    Theme.add(fields, line);
    Theme.gap(fields, 17);
    Theme.add(
        fields, LocalizedText.text(Theme.label("", 15, Theme.INK, true), ui("makeItYours")));
    Theme.gap(fields, 5);
    Theme.add(
        fields,
        LocalizedText.text(
            Theme.label("", 11, Theme.MUTED, false), ui("chooseWhatAppearsOnEachLabel")));
    Theme.gap(fields, 9);
    // Zero rows with two columns lets the grid grow as needed: the five toggles fill three rows.
    JPanel toggles = Theme.panel(new GridLayout(0, 2, 4, 3));
    for (JCheckBox value : new JCheckBox[] {name, price, numbers, sku, storeName})
      toggles.add(value);
    fixed(toggles, 93);
    Theme.add(fields, toggles);
    Theme.gap(fields, 12);
    identifier.setName("labelIdentifier");
    identifier.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
    Theme.add(fields, identifier);
    options.add(fields, BorderLayout.NORTH);

    Theme.Rounded previewCard =
        new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 22);
    previewCard.setLayout(new BorderLayout());
    previewCard.setBorder(Theme.pad(20, 22));
    JPanel previewHeader = Theme.panel(new BorderLayout());
    JPanel previewTitle = Theme.column();
    Theme.add(
        previewTitle,
        LocalizedText.text(Theme.label("", 18, Theme.INK, true), ui("aLittlePreview")));
    Theme.gap(previewTitle, 6);
    Theme.add(previewTitle, dimensions);
    previewHeader.add(previewTitle);
    JLabel live =
        LocalizedText.text(
            Theme.label("", 10, Theme.GREEN, true), ui("live"));
    // The live badge stays at index 0 of destinationActions; remotePrinting removes everything
    // after it before adding its own button.
    destinationActions.add(live);
    previewHeader.add(destinationActions, BorderLayout.EAST);
    previewHeader.setBorder(new EmptyBorder(0, 0, 12, 0));
    // The printer panel reads the current paper size through paperSize and calls back here with
    // saved settings. That callback copies the saved width and height into the spinners, then
    // selects the last preset whose size matches exactly (a 40×30 saved size selects the 40×30
    // preset), or the final preset when none matches.
    printerPanel =
        new PrinterPanel(
            printing,
            local,
            this::paperSize,
            saved -> {
              width.setValue(saved.widthMm());
              height.setValue(saved.heightMm());
          int selected = paper.getItemCount() - 1;
          for (int i = 0; i < paper.getItemCount() - 1; i++)
            if (paper.getItemAt(i).width() == saved.widthMm()
                && paper.getItemAt(i).height() == saved.heightMm()) selected = i;
          paper.setSelectedIndex(selected);
        },
            this::updatePreview,
            () -> openSetup.accept(this));
    JPanel previewTop = Theme.panel(new BorderLayout(0, 0));
    previewTop.add(previewHeader, BorderLayout.NORTH);
    printerPanel.setBorder(new EmptyBorder(0, 0, 14, 0));
    previewTop.add(printerPanel);
    previewCard.add(previewTop, BorderLayout.NORTH);
    preview.setName("labelPreview");
    previewCard.add(preview);
    JPanel previewBottom = Theme.column();
    previewBottom.setBorder(new EmptyBorder(17, 0, 0, 0));
    // These suppliers read the current UiText fields, so a language change redraws whatever
    // message was last set through the setters below.
    LocalizedText.text(dimensions, () -> dimensionsText.render());
    LocalizedText.text(summary, () -> summaryText.render());
    LocalizedText.text(identifier, () -> identifierText.render());
    LocalizedText.text(state, () -> stateText.render());
    LocalizedText.text(notice, () -> noticeText.render());
    LocalizedText.text(printerStatus, () -> printerStatusText.render());
    LocalizedText.bind(printerStatus, "tooltip", () -> printerStatus.setToolTipText(printerStatusText.render()));
    LocalizedText.text(print, () -> printText.render());
    LocalizedText.bind(preview, "paint", preview::repaint);
    state.setName("labelState");
    Theme.add(previewBottom, state);
    Theme.gap(previewBottom, 6);
    notice.setName("labelNotice");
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
    // Print and test start disabled; updatePreview enables them only when the render is valid and
    // a printer is ready.
    print.setEnabled(false);
    print.setIcon(new Theme.Glyph("barcode", 18, ColorToken.ACTION_ON_PRIMARY));
    test.setName("testLabel");
    test.setEnabled(false);
    cancel.setName("cancelPrint");
    // Hidden until submit starts a job, and hidden again in done.
    cancel.setVisible(false);
    JPanel printActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    printActions.add(cancel);
    printActions.add(test);
    printActions.add(print);
    footer.add(printActions, BorderLayout.EAST);
    add(footer, BorderLayout.SOUTH);

    print.addActionListener(event -> submit(false));
    test.addActionListener(event -> submit(true));
    cancel.addActionListener(
        event -> {
          // The shared flag is set before asking the printing service to cancel, and the button is
          // disabled so cancel is sent only once; labels already queued may still come out, which
          // the status text warns about.
          if (currentRequest != null) currentRequest.cancelled().set(true);
          printing.cancel();
          cancel.setEnabled(false);
          printerStatus(ui("cancellingSomeQueuedLabelsMayStillPrint"));
        });
    variant.addActionListener(event -> updatePreview());
    paper.addActionListener(
        event -> {
          PrintingPresets.Preset selected = (PrintingPresets.Preset) paper.getSelectedItem();
          // Switching presets shows the custom spinners only for a zero-width preset, then reloads
          // the toggles stored for the new size before re-rendering.
          custom.setVisible(selected.width() == 0);
          if (printerPanel != null) printerPanel.stockChanged();
          loadOptions();
          workspace.revalidate();
          updatePreview();
        });
    quantity.addChangeListener(event -> updatePreview());
    // A size change reloads the toggle mask for the new width×height and informs the printer
    // panel, just as a preset change does.
    for (JSpinner number : new JSpinner[] {width, height})
      number.addChangeListener(
          event -> {
            if (printerPanel != null) printerPanel.stockChanged();
            loadOptions();
            updatePreview();
          });
    // A toggle change re-renders first and then saves the mask under the current size, so each
    // size keeps its own content choices.
    for (JCheckBox toggle : new JCheckBox[] {name, price, sku, numbers, storeName})
      toggle.addActionListener(
          event -> {
            updatePreview();
            saveOptions();
          });
    // Runs after all listeners exist so the stored mask replaces the default selections, then
    // draws the first preview.
    loadOptions();
    updatePreview();
  }

  /**
   * Reads the saved default destination again before the printer panel reloads, because
   * readDefault decides whether that panel is visible at all.
   */
  void refreshPrinters(boolean reloadSaved) {
    readDefault();
    if (reloadSaved) printerPanel.reloadSaved();
    else printerPanel.refresh();
  }

  boolean remoteBusy() {
    return remoteView != null && remoteView.busy();
  }

  void remotePrinting(RemotePrintStations remote) {
    remotePrinting(remote, null);
  }

  /**
   * A null remote removes the remote action; non-null defaults make the panel prefer the saved
   * native printer's name, falling back to the locally preferred printer.
   */
  void remotePrinting(RemotePrintStations remote, WorkstationPrinters defaults) {
    remoteAvailable = remote != null;
    destinationDefaults = defaults;
    readDefault();
    if (defaults != null)
      printerPanel.defaultPrinter(
          () ->
              labelDefault != null && labelDefault.kind() == PrintDestination.Kind.NATIVE
                  ? labelDefault.printerName()
                  : local.preferredPrinter());
    while (destinationActions.getComponentCount() > 1) destinationActions.remove(1);
    if (remote == null) {
      openRemote = null;
      destinationActions.revalidate();
      destinationActions.repaint();
      updatePreview();
      return;
    }
    openRemote =
        count -> {
          LabelItem selected = (LabelItem) variant.getSelectedItem();
          if (sending || selected == null) return;
          BorderLayout layout = (BorderLayout) getLayout();
          // Saves each child with its BorderLayout constraint, in order, so the close callback can
          // put the heading, scroll and footer back exactly as they were.
          LinkedHashMap<Component, Object> retained = new LinkedHashMap<>();
          for (Component child : getComponents()) retained.put(child, layout.getConstraints(child));
          int[] size = paperSize();
          // The remote screen receives a snapshot of the current size and toggles; later edits on
          // this screen do not reach it.
          LabelRenderer.Options options =
              new LabelRenderer.Options(
                  size[0],
                  size[1],
                  name.isSelected(),
                  price.isSelected(),
                  sku.isSelected(),
                  numbers.isSelected(),
                  storeName.isSelected());
          remoteView =
              new RemoteLabelPrintScreen(
                  remote,
                  store,
                  product.title(),
                  selected,
                  options,
                  count,
                  () -> {
                    // Close callback: removes the remote view, re-adds the saved children with
                    // their constraints, and refreshes the preview so its buttons reflect the
                    // current state.
                    removeAll();
                    retained.forEach(this::add);
                    remoteView = null;
                    revalidate();
                    repaint();
                    updatePreview();
                  },
                  lockNavigation,
                  defaults);
          // The whole screen content is replaced by the remote view rather than overlaid.
          removeAll();
          add(remoteView);
          revalidate();
          repaint();
        };
    JButton choose =
        LocalizedText.action(
        ui("remotePrinter"),
        "chooseRemoteLabelPrinter",
        false,
        () -> openRemote.accept((Integer) quantity.getValue()));
    destinationActions.add(choose);
    destinationActions.revalidate();
    updatePreview();
  }

  private final JPanel fields;
  private final JPanel destinationActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
  private WorkstationPrinters destinationDefaults;
  private PrintDestination labelDefault;
  private UiText defaultFailure = UiText.literal("");
  private boolean remoteAvailable;
  private IntConsumer openRemote;
  private RemoteLabelPrintScreen remoteView;

  /**
   * Does nothing until remotePrinting has supplied the destination defaults. A native default
   * whose outputId is no longer among the local printer outputs, or a read failure, becomes the
   * failure text. A remote default with no remote connection fails only if no earlier failure was
   * recorded. The printer panel is shown only for no default or a native one.
   */
  private void readDefault() {
    if (destinationDefaults == null) return;
    defaultFailure = UiText.literal("");
    try {
      labelDefault = destinationDefaults.selected(PrinterPurpose.LABELS).orElse(null);
      if (labelDefault != null
          && labelDefault.kind() == PrintDestination.Kind.NATIVE
          && local.printerOutputs().stream()
              .noneMatch(printer -> printer.id().equals(labelDefault.outputId())))
        defaultFailure = ui("theSavedBarcodePrinterIsNoLongerConfiguredChooseA");
    } catch (IOException failure) {
      defaultFailure = ui("yourSavedPrinterChoiceCouldNotBeReadOpenHome");
    }
    if (defaultFailure.render().isBlank() && remoteDefault() && !remoteAvailable)
      defaultFailure = ui("thisPrintStationConnectionCouldNotBeOpenedCheckHome");
    printerPanel.setVisible(
        labelDefault == null || labelDefault.kind() == PrintDestination.Kind.NATIVE);
  }

  private boolean remoteDefault() {
    return labelDefault != null && labelDefault.kind() == PrintDestination.Kind.REMOTE;
  }

  /**
   * Renders the selected variant with the current toggles, but takes the size and dpi from the
   * given settings instead of the paper selection.
   */
  LabelRenderer.Result setupSample(PrinterSettings settings) {
    return LabelRenderer.render(
        product.title(),
        store.name(),
        (LabelItem) variant.getSelectedItem(),
        new LabelRenderer.Options(
            settings.widthMm(),
            settings.heightMm(),
            name.isSelected(),
            price.isSelected(),
            sku.isSelected(),
            numbers.isSelected(),
            storeName.isSelected()),
        settings.dpi());
  }

  private void updatePreview() {
    // Listeners can fire during construction before these fields are set, and this guard makes
    // those early calls harmless.
    if (printerPanel == null || workspace == null) return;
    PrintingPresets.Preset selected = (PrintingPresets.Preset) paper.getSelectedItem();
    // Same size rule as paperSize: a preset dimension of 0 means the custom spinner value.
    int w = selected.width() == 0 ? (Integer) width.getValue() : selected.width();
    int h = selected.height() == 0 ? (Integer) height.getValue() : selected.height();
    LabelItem item = (LabelItem) variant.getSelectedItem();
    // The price and SKU toggles can only be used when the variant actually has that value.
    price.setEnabled(item != null && !item.price().isBlank());
    sku.setEnabled(item != null && !item.sku().isBlank());
    PrinterSettings settings = printerPanel.settings();
    LabelRenderer.Result result =
        LabelRenderer.render(
            product.title(),
            store.name(),
            item,
            new LabelRenderer.Options(
                w,
                h,
                name.isSelected(),
                price.isSelected(),
                sku.isSelected(),
                numbers.isSelected(),
                storeName.isSelected()),
            settings.dpi());
    // A trial pagination of one copy checks that the render fits the printer's paper; a
    // PrinterException becomes an invalid result carrying its message, so the preview and buttons
    // treat it like a render error.
    if (result.valid())
      try {
        new LabelPages(result, settings, 1, LabelPages.paper(settings));
      } catch (PrinterException ex) {
        result = new LabelRenderer.Result(null, ex.getMessage(), false);
      }
    rendered = result;
    preview.result = result;
    preview.settings = settings;
    preview.widthMm = w;
    preview.heightMm = h;
    preview.repaint();
    dimensions(ui("mmPreviewFitsYourWindow", Map.of("value1", w, "value2", h)));
    int copies = (Integer) quantity.getValue();
    // Builds the footer summary; for 12 copies on 40×30 it passes 12, the plural labels text, 40
    // and 30, and the singular form is used only when copies is exactly 1.
    summary(
        ui("mm", Map.of("value1", copies, "value2", ui(copies == 1 ? "label" : "labels"), "value3", w, "value4", h)));
    identifier(item == null ? ui("noActiveVariants") : ui("barcode", Map.of("value1", item.barcode())));
    identifier.setToolTipText(identifierText.render());
    state(ui(result.valid() ? "yourLabelIsTakingShape" : "checkYourLabelOptions"));
    state.setForeground(result.valid() ? Theme.GREEN : Theme.color(ColorToken.WARNING));
    // Chooses among three notices for a valid render: module 1 gets the compact-barcode advice,
    // otherwise a shortened render gets the long-names notice, otherwise the test-label
    // suggestion; an invalid render shows its error text.
    notice(result.valid()
        ? ui(result.module() == 1
                    ? "compactBarcodeFittedToYourPaperTestOneLabelAnd"
                    : result.shortened()
                        ? "longNamesAreShortenedToFitTheBarcodeValueStays"
                        : "startWithOneTestLabelToCheckAlignmentAndScan")
        : UiText.literal(result.error()));
    if (!sending) {
      printerStatus(printerPanel.statusText());
      print.setEnabled(result.valid() && printerPanel.ready());
      test.setEnabled(print.isEnabled());
      // A valid label with no ready printer reads as ready-for-a-printer when no device is chosen,
      // and as check-your-printer otherwise.
      if (result.valid() && !printerPanel.ready()) {
        state(ui(printerPanel.device() == null ? "yourLabelIsReadyForAPrinter" : "checkYourPrinter"));
        state.setForeground(Theme.MUTED);
        notice(printerPanel.statusText());
      }
      printText = ui(remoteDefault() ? "reviewRemotePrint" : "printLabels");
      print.setText(printText.render());
      // A remote default overrides the local printer state: print opens the remote review and
      // needs only a variant and an open remote action.
      if (remoteDefault()) {
        printerStatus(UiText.literal(labelDefault.label()));
        print.setEnabled(item != null && openRemote != null);
        test.setEnabled(print.isEnabled());
        state(ui("remotePrinterSelected"));
        notice(ui("reviewYourLabelOnTheStationSPaperBeforeSending"));
      }
      // Checked last so a saved-printer failure overrides every earlier message and disables both
      // buttons.
      if (!defaultFailure.render().isBlank()) {
        printerStatus(ui(remoteDefault() ? "printStationUnavailable" : "checkYourSavedPrinter"));
        state(ui("checkYourPrinterConnection"));
        state.setForeground(Theme.color(ColorToken.WARNING));
        notice(defaultFailure);
        print.setEnabled(false);
        test.setEnabled(false);
      }
    }
    workspace.revalidate();
  }

  /**
   * Reads the mask stored for this store and size. For example, mask 11 (1+2+8) turns on name,
   * price and barcode number and turns off SKU and store name.
   */
  private void loadOptions() {
    int[] dimensions = paperSize();
    // Bit flags: name, price, SKU, barcode number, store name.
    int mask = local.labelOptions(store.id(), dimensions[0], dimensions[1]);
    name.setSelected((mask & 1) != 0);
    price.setSelected((mask & 2) != 0);
    sku.setSelected((mask & 4) != 0);
    numbers.setSelected((mask & 8) != 0);
    storeName.setSelected((mask & 16) != 0);
  }

  private void saveOptions() {
    int[] dimensions = paperSize();
    // Inverse of loadOptions: name plus barcode number alone gives 1|8 = 9.
    int mask =
        (name.isSelected() ? 1 : 0)
            | (price.isSelected() ? 2 : 0)
            | (sku.isSelected() ? 4 : 0)
            | (numbers.isSelected() ? 8 : 0)
            | (storeName.isSelected() ? 16 : 0);
    try {
      local.saveLabelOptions(store.id(), dimensions[0], dimensions[1], mask);
    } catch (IOException ex) {
      // A failed save only shows a status message; the toggles stay as the user set them.
      printerStatus(ui("labelChoicesCouldNotBeSavedOnThisComputer"));
    }
  }

  /**
   * Returns {width, height} in mm, taking each preset dimension unless it is 0, when the custom
   * spinner value is used instead.
   */
  private int[] paperSize() {
    PrintingPresets.Preset selected = (PrintingPresets.Preset) paper.getSelectedItem();
    return new int[] {
      selected.width() == 0 ? (Integer) width.getValue() : selected.width(),
      selected.height() == 0 ? (Integer) height.getValue() : selected.height()
    };
  }

  /**
   * one selects a single test copy instead of the chosen count. A pending saved-printer failure
   * blocks both local and remote sends.
   */
  private void submit(boolean one) {
    if (sending || !defaultFailure.render().isBlank()) return;
    if (remoteDefault()) {
      // A remote default never prints locally; it opens the remote screen with 1 or the chosen
      // count.
      if (openRemote != null) openRemote.accept(one ? 1 : (Integer) quantity.getValue());
      return;
    }
    // Local prints also need an idle printing service, a valid render and a ready printer panel.
    if (sending || printing.busy() || rendered == null || !rendered.valid() || !printerPanel.ready()) return;
    if (barcodeTrace == null) barcodeTrace = SentryTelemetry.trace("barcode_print");
    barcodeTrace.step(one ? "barcode:test_requested" : "barcode:print_requested");
    LabelPrinting.Request request =
        new LabelPrinting.Request(
            printerPanel.device(),
            rendered,
            printerPanel.settings(),
            one ? 1 : (Integer) quantity.getValue());
    // The screen is locked before the worker starts: back navigation, app navigation, the printer
    // panel, the options column and both buttons, leaving only cancel active.
    currentRequest = request;
    sending = true;
    goBack.setEnabled(false);
    lockNavigation.accept(true);
    printerPanel.setBusy(true);
    enable(fields, false);
    print.setEnabled(false);
    test.setEnabled(false);
    cancel.setVisible(true);
    cancel.setEnabled(true);
    printerStatus(ui(one ? "sendingOneTestLabel" : "sendingYourLabels"));
    // Returns a runnable that stops the indicator, which done calls first.
    Runnable finishLoading = LoadingIndicator.start(printerStatus);
    // print runs in doInBackground off the event thread; done runs back on the event thread, where
    // touching the components is allowed.
    new SwingWorker<LabelPrinting.Outcome, Void>() {
      protected LabelPrinting.Outcome doInBackground() throws Exception {
        return printing.print(request);
      }

      protected void done() {
        finishLoading.run();
          currentRequest = null;
          // If the screen was taken down, the hierarchy listener already cancelled the job, so the
          // UI is not restored.
          if (!isDisplayable()) return;
              sending = false;
              goBack.setEnabled(true);
              lockNavigation.accept(false);
              printerPanel.setBusy(false);
              enable(fields, true);
              // enable(fields, true) turned the variant combo back on, so its rule of needing more
              // than one variant is applied again.
              variant.setEnabled(product.labels().size() > 1);
              cancel.setVisible(false);
              // Refreshes the normal status first so the outcome messages written below replace
              // it.
              updatePreview();
        try {
          // get rethrows any exception from print as an ExecutionException, handled below with its
          // cause's message.
          LabelPrinting.Outcome outcome = get();
          if (barcodeTrace != null)
            barcodeTrace.success(outcome.cancelled() ? "barcode:cancelled" : "barcode:spooled");
          printerStatus(UiText.literal(outcome.message()));
          notice(UiText.literal(outcome.message()));
          state(ui(outcome.cancelled() ? "printJobCancelled" : "sentToThePrinterQueue"));
          state.setForeground(outcome.cancelled() ? Theme.MUTED : Theme.GREEN);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag that get cleared.
          Thread.currentThread().interrupt();
          notice(ui("printingInterruptedCheckTheQueueBeforeTryingAgain"));
        } catch (ExecutionException ex) {
          if (barcodeTrace != null)
            barcodeTrace.failure(ex.getCause(), one ? "barcode:test" : "barcode:print");
          String message = ex.getCause().getMessage();
          notice(UiText.literal(message));
          printerStatus(ui("checkYourPrinterAndTryATestLabel"));
          state(ui("printingNeedsYourAttention"));
          state.setForeground(Theme.color(ColorToken.WARNING));
        }
      }
    }.execute();
  }

  /**
   * Recursively sets the enabled state of every descendant, not only the direct children.
   */
  private static void enable(Container parent, boolean enabled) {
    for (Component child : parent.getComponents()) {
      child.setEnabled(enabled);
      if (child instanceof Container c) enable(c, enabled);
    }
  }

  private static JCheckBox check(UiText text, String name, boolean selected) {
    JCheckBox c = LocalizedText.text(new JCheckBox("", selected), text);
    c.setName(name);
    c.setOpaque(false);
    c.setFont(Theme.font(12, false));
    return c;
  }

  /**
   * The "0" pattern shows plain digits without grouping; committing on every valid edit updates
   * the value while typing, so change listeners re-render as the user types, and leaving focus
   * reverts invalid text.
   */
  private static JSpinner spinner(String name, int value, int min, int max) {
    JSpinner s = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
    s.setName(name);
    s.setEditor(new JSpinner.NumberEditor(s, "0"));
    JFormattedTextField input =
        ((JSpinner.DefaultEditor) s.getEditor()).getTextField();
    input.setHorizontalAlignment(JFormattedTextField.LEFT);
    input.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
    ((DefaultFormatter) input.getFormatter()).setCommitsOnValidEdit(true);
    return s;
  }

  /**
   * Builds a caption, an 8 px gap and a 40 px control, pinned to 65 px in total; setLabelFor links
   * the caption to the control.
   */
  private static JPanel field(UiText text, JComponent control) {
    JPanel p = Theme.column();
    JLabel label = LocalizedText.text(Theme.label("", 11, Theme.INK, true), text);
    label.setLabelFor(control);
    Theme.add(p, label);
    Theme.gap(p, 8);
    fixed(control, 40);
    Theme.add(p, control);
    fixed(p, 65);
    return p;
  }

  /**
   * Fixes the height while letting the width stretch; the preferred width of 100 is only nominal.
   */
  private static void fixed(JComponent c, int height) {
    c.setPreferredSize(new Dimension(100, height));
    c.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    c.setMinimumSize(new Dimension(0, height));
  }

  private static JButton button(UiText text, boolean primary) {
    return LocalizedText.text(Theme.button("", primary), text);
  }

  /**
   * These setters store the UiText as well as showing it, so a later language change re-renders
   * the same message.
   */
  private void dimensions(UiText text) {
    dimensionsText = text;
    dimensions.setText(text.render());
  }

  private void summary(UiText text) {
    summaryText = text;
    summary.setText(text.render());
  }

  private void identifier(UiText text) {
    identifierText = text;
    identifier.setText(text.render());
  }

  private void state(UiText text) {
    stateText = text;
    state.setText(text.render());
  }

  private void notice(UiText text) {
    noticeText = text;
    notice.setText(text.render());
  }

  private void printerStatus(UiText text) {
    printerStatusText = text;
    printerStatus.setText(text.render());
    printerStatus.setToolTipText(text.render());
  }

  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }

  /**
   * Uses no layout manager and places the two cards itself: side by side when the viewport is at
   * least 980 px wide, otherwise options above the preview.
   */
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
      // Measures the viewport rather than itself, so the stacking decision follows the window
      // width.
      return getParent() instanceof JViewport v ? v.getWidth() : getWidth();
    }

    private boolean stacked() {
      return availableWidth() < 980;
    }

    private int optionHeight() {
      return options.getPreferredSize().height;
    }

    @Override
    public Dimension getPreferredSize() {
      // The preview card is never given less than 480 px. Stacked height adds the 22 px gap and 20
      // px of margin; side by side uses the taller card plus 20.
      int previewHeight = Math.max(480, preview.getPreferredSize().height);
      return new Dimension(
          800,
          stacked() ? optionHeight() + previewHeight + 42 : Math.max(optionHeight(), previewHeight) + 20);
    }

    @Override
    public void doLayout() {
      // Leaves 32 px margins on both sides. Side by side, the options take 36% of the width up to
      // 410: at 1200 px, w = 1136, the options get 408 and the preview starts at 462 with width
      // 706.
      int w = getWidth() - 64;
      if (stacked()) {
        int h = optionHeight();
        options.setBounds(32, 0, w, h);
        preview.setBounds(32, h + 22, w, Math.max(480, preview.getPreferredSize().height));
      } else {
        int left = Math.min(410, (int) (w * 0.36));
        int h = getHeight() - 20;
        options.setBounds(32, 0, left, h);
        preview.setBounds(32 + left + 22, 0, w - left - 22, h);
      }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
      return 24;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
      // Scrolls one viewport less 40 px, so some context stays visible after a page step.
      return r.height - 40;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      // Stretches to the viewport height only when the viewport is taller than the content;
      // otherwise it keeps its preferred height and scrolls.
      return getParent() instanceof JViewport v && v.getHeight() > getPreferredSize().height;
    }
  }

  /**
   * A dumb painter: updatePreview assigns all four fields and then calls repaint.
   */
  private static final class Preview extends JComponent {
    LabelRenderer.Result result;
    PrinterSettings settings;
    int widthMm;
    int heightMm;

    @Override
    public Dimension getPreferredSize() {
      return new Dimension(100, 240);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      Theme.quality(g);
      int w = getWidth();
      int h = getHeight();
      g.setColor(Theme.color(ColorToken.PRINT_PREVIEW));
      g.fillRoundRect(0, 0, w, h, 18, 18);
      g.setColor(Theme.color(ColorToken.PRINT_PREVIEW_EDGE));
      // Draws a dot grid every 18 px starting at 17, behind the label.
      for (int x = 17; x < w; x += 18) for (int y = 17; y < h; y += 18) g.fillOval(x, y, 2, 2);
      if (result != null && result.valid()) {
        // Fits the label inside the component with 100 px horizontal and 86 px vertical margins
        // while keeping its aspect ratio: a 320×240 image in 400×300 uses min(0.9375, 0.892), so
        // about 285×214.
        double scale =
            Math.min(
                (w - 100.0) / result.image().getWidth(), (h - 86.0) / result.image().getHeight());
        int iw = (int) (result.image().getWidth() * scale);
        int ih = (int) (result.image().getHeight() * scale);
        int x = (w - iw) / 2;
        int y = (h - ih) / 2;
        // Nine widening translucent rectangles, each shifted 4 px down, build up a soft drop
        // shadow.
        for (int i = 9; i > 0; i--) {
          g.setColor(Theme.alpha(Theme.INK, 3));
          g.fillRoundRect(x - i, y + 4 - i, iw + i * 2, ih + i * 2, 10, 10);
        }
        // Nearest-neighbour scaling keeps the barcode bars hard-edged instead of blurring them.
        g.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setColor(Theme.fixed(FixedColorToken.DOCUMENT_PAPER));
        g.fillRect(x, y, iw, ih);
        Graphics2D paper = (Graphics2D) g.create();
        paper.clipRect(x, y, iw, ih);
        paper.translate(x, y);
        // Converts the printer's mm offsets to preview pixels in proportion to the drawn label: a
        // 2 mm right shift on a 40 mm label drawn 285 px wide moves it about 14 px.
        paper.translate(settings.rightMm() * iw / widthMm, settings.downMm() * ih / heightMm);
        // Rotates 180° about the label's far corner so the upside-down output is previewed inside
        // the same box.
        if (settings.upsideDown()) {
          paper.translate(iw, ih);
          paper.rotate(Math.PI);
        }
        paper.drawImage(result.image(), 0, 0, iw, ih, null);
        paper.dispose();
        g.setColor(Theme.color(ColorToken.PRINT_PREVIEW_MEASURE));
        // Draws a dimension line with end ticks 17 px above the label; the width in mm is written
        // above it.
        g.drawLine(x, y - 17, x + iw, y - 17);
        g.drawLine(x, y - 21, x, y - 13);
        g.drawLine(x + iw, y - 21, x + iw, y - 13);
        g.setFont(Theme.font(10, false));
        g.setColor(Theme.MUTED);
        String measurement = widthMm + " mm";
        g.drawString(measurement, (w - g.getFontMetrics().stringWidth(measurement)) / 2, y - 25);
        String bottom = ui("oneLabelMm", Map.of("value1", widthMm, "value2", heightMm)).render();
        g.setFont(Theme.font(9, true));
        g.drawString(bottom, (w - g.getFontMetrics().stringWidth(bottom)) / 2, y + ih + 27);
      } else {
        // Shown whenever there is no valid render, including before the first updatePreview.
        new Theme.Glyph("barcode", 44, ColorToken.PRINT_PREVIEW_PLACEHOLDER)
            .paintIcon(this, g, w / 2 - 22, h / 2 - 44);
        g.setFont(Theme.font(14, true));
        g.setColor(Theme.INK);
        String text = ui("adjustTheOptionsToSeeYourLabel").render();
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h / 2 + 25);
      }
      g.dispose();
    }
  }
}
