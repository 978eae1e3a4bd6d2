/*
 * Builds the Swing editor for one product draft: a header with a back action, a rail of section
 * names that switches a CardLayout of scrollable section cards, and a footer with Cancel and Save.
 * The controls write their values straight into the JSON nodes of the shared ProductDocument, so
 * the draft always holds the latest edits, and Save only hands that same draft to the save
 * callback. The owner supplies callbacks for picking and retrying images, choosing related
 * products, saving and cancelling. It talks back to the form through refreshGallery,
 * retryingImages, busy, showError, categoryCreation and categoryCreated. Permission flags from
 * AccessPolicy and the store's contract type decide which controls start enabled.
 */
package com.alnomex.desktop.features.products.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.StyledEditorKit;

/**
 * One form is built for one draft. Sections are built eagerly in the constructor, and only the
 * gallery, the variants body and the variant detail cards are rebuilt afterwards.
 */
final class ProductForm extends JPanel {
  /**
   * Package-visible so the owner can read the edited document. The form mutates this object in
   * place rather than copying it.
   */
  final ProductDocument draft;
  private final AccessPolicy access;
  private final StoreProfile store;
  private final ProductImages images;
  /**
   * The picker gets the form itself rather than the draft, so the caller can reach package methods
   * such as refreshGallery after it changes the image selection.
   */
  private final Consumer<ProductForm> pick;
  private final Consumer<ProductForm> relatedPicker;
  private final Runnable cancel;
  private final Consumer<ProductDocument> save;
  /**
   * Card names are the section titles, plus "variantDetails<index>" for the per-combination cards
   * added by variantDetails.
   */
  private final CardLayout cards = new CardLayout();
  private final JPanel sections = Theme.panel(cards);
  private final JPanel gallery = Theme.column();
  private final JLabel message =
      Theme.label("Changes are saved only when you choose Save product.", 12, Theme.MUTED, false);
  private final JButton saveButton;
  /**
   * Maps the name passed to text or number to its input. It is used by updateInventoryAccess. When
   * variants are rebuilt, the names are registered again and the later put replaces the earlier
   * entry.
   */
  private final Map<String, JComponent> controls = new HashMap<>();
  private JButton chooseImages;
  private JButton retryImages;
  /**
   * While true, Retry images and Save are disabled and submit refuses to run.
   */
  private boolean retryingImages;
  private JButton createCategory;
  private JComboBox<Choice> categoryChoice;
  private JTable combinationTable;
  private final JPanel variantsBody = Theme.column();
  /**
   * Set only through busy(boolean). It blocks submit and canLeave, and it disables the image
   * buttons when the gallery is rebuilt.
   */
  private boolean busy;
  /**
   * Becomes true only through the Adjust stock button and is never reset in this class. It is what
   * lets an existing product's quantity field become editable.
   */
  private boolean stockUnlocked;
  private JCheckBox inventoryTracking;
  private JButton stockAdjust;

  /**
   * The order of the closing steps matters. retryImages exists only after details() has run,
   * refreshGallery and updateInventoryAccess need the controls the section builders registered,
   * and restrictBasic walks the finished tree so it can reach every named control.
   */
  ProductForm(
      ProductDocument draft,
      StoreProfile store,
      AccessPolicy access,
      ProductImages images,
      Consumer<ProductForm> pick,
      Consumer<ProductForm> relatedPicker,
      Consumer<ProductForm> retry,
      Consumer<ProductDocument> save,
      Runnable cancel) {
    super(new BorderLayout(20, 16));
    setOpaque(false);
    setName("productEditor");
    this.draft = draft;
    this.store = store;
    this.access = access;
    this.images = images;
    this.pick = pick;
    this.relatedPicker = relatedPicker;
    this.save = save;
    this.cancel = cancel;

    var heading = Theme.panel(new BorderLayout(12, 0));
    var copy = Theme.column();
    // draft.creating chooses between the "new" and "edit" wording here, in the subtitle and on the
    // save button. An edited product shows its stored title as the subtitle.
    Theme.add(copy, Theme.label(draft.creating ? "New product" : "Edit product", 28, Theme.INK, true));
    Theme.gap(copy, 5);
    Theme.add(
        copy,
        Theme.label(
            draft.creating ? "Build a product your customers will love." : draft.source.path("title").asText(),
            13,
            Theme.MUTED,
            false));
    heading.add(copy);
    heading.add(WorkspaceUi.action("← Back", "backFromProductEditor", false, this::cancel), BorderLayout.WEST);
    add(heading, BorderLayout.NORTH);

    // Each entry is both a rail label and the CardLayout key of its card. Renaming one changes
    // both, and variantDetails navigates back using the literal "Variants".
    String[] sectionNames = {
      "Details & images",
      "Pricing & VAT",
      "Inventory",
      "Variants",
      "Organisation",
      "Shipping",
      "More settings"
    };
    var navigation = new JList<>(sectionNames);
    navigation.setName("productSections");
    navigation.setFixedCellHeight(48);
    navigation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    navigation.setFont(Theme.font(13, true));
    navigation.setBackground(Theme.color(ColorToken.PRODUCT_NAVIGATION));
    navigation.setSelectionBackground(Theme.color(ColorToken.HOME_TODAY));
    navigation.setSelectionForeground(Theme.BLUE);
    navigation.setBorder(Theme.pad(8, 8));
    var rail = Theme.scroll(navigation);
    rail.setPreferredSize(new java.awt.Dimension(174, 200));

    var body = Theme.panel(new BorderLayout(18, 0));
    body.add(rail, BorderLayout.WEST);
    body.add(sections);
    add(body);

    section(sectionNames[0], details());
    section(sectionNames[1], pricing());
    section(sectionNames[2], inventory());
    section(sectionNames[3], variants());
    section(sectionNames[4], organisation());
    section(sectionNames[5], shipping());
    section(sectionNames[6], advanced());

    navigation.addListSelectionListener(
        event -> {
          // Waiting until the selection stops adjusting avoids switching cards on every
          // intermediate event while the user drags across the list.
          if (!event.getValueIsAdjusting()) {
            cards.show(sections, navigation.getSelectedValue());
          }
        });
    // Selecting index 0 fires the listener above, so the first card is shown at start.
    navigation.setSelectedIndex(0);
    addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent event) {
            // The rail shrinks below 850 px of form width. For example, a width of 800 gives a 148
            // px rail and a width of 900 gives 174 px.
            rail.setPreferredSize(new java.awt.Dimension(getWidth() < 850 ? 148 : 174, 200));
            body.revalidate();
          }
        });

    var footer = new Theme.Rounded(ColorToken.CARD, ColorToken.MEDIA_TILE_EDGE, 16);
    footer.setLayout(new BorderLayout(12, 0));
    footer.setBorder(Theme.pad(12, 16));
    message.setName("productSaveMessage");
    footer.add(message);
    var actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.add(WorkspaceUi.action("Cancel", "cancelProduct", false, this::cancel));
    saveButton =
        WorkspaceUi.action(draft.creating ? "Create product" : "Save product", "saveProduct", true, this::submit);
    actions.add(saveButton);
    footer.add(actions, BorderLayout.EAST);
    add(footer, BorderLayout.SOUTH);

    // details() created the Retry button with a no-op action. The real handler is attached here
    // because the retry callback is only a constructor parameter.
    retryImages.addActionListener(event -> retry.accept(this));
    refreshGallery();
    updateInventoryAccess();
    // The basic plan disables advanced fields and the reorder point after all sections exist.
    if ("basic".equals(store.contractType())) {
      restrictBasic(sections);
    }
  }

  private void section(String name, JPanel body) {
    // The holder follows the viewport width; the card sits in its north slot at its natural height.
    var width = new WorkspaceUi.WidthPanel();
    body.setOpaque(true);
    body.setBackground(Theme.color(ColorToken.CARD));
    body.setBorder(
        javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createLineBorder(Theme.color(ColorToken.PRODUCT_SECTION_EDGE)),
            Theme.pad(22, 24)));
    width.add(body, BorderLayout.NORTH);
    var scroll = Theme.scroll(width);
    // The "section-" prefix is what variantDetails searches for when it replaces an earlier detail
    // card that has the same name.
    scroll.setName("section-" + name);
    scroll.getViewport().setBackground(Theme.color(ColorToken.CARD));
    sections.add(scroll, name);
  }

  /**
   * The returned column is the section body itself. Each builder keeps appending fields to it
   * after the title, the subtitle and the gaps.
   */
  private JPanel heading(String title, String subtitle) {
    var panel = Theme.column();
    Theme.add(panel, Theme.label(title, 20, Theme.INK, true));
    Theme.gap(panel, 8);
    var text = WorkspaceUi.copy(subtitle, 13, Theme.MUTED);
    text.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 52));
    Theme.add(panel, text);
    Theme.gap(panel, 22);
    return panel;
  }

  /**
   * The details card pairs the name and rich-text description on the left with the image gallery
   * on the right, and it switches to a stacked layout on narrow widths.
   */
  private JPanel details() {
    var panel = heading(
        "Make a great first impression",
        "A clear name, useful description and good images help your team find the right product.");
    field(panel, "Product name *", text(draft.value, "title", "title", true), null);
    var description = new javax.swing.JTextPane();
    description.setName("product-description");
    description.setContentType("text/html");
    // The original node is kept, possibly null, so an untouched description can be restored
    // exactly as loaded.
    var originalDescription = draft.value.get("description");
    var original = originalDescription == null ? "" : originalDescription.asText("");
    // Keep only simple formatting tags, stripped of their attributes.
    original = original.replaceAll("(?is)<(?!/?(?:p|b|strong|i|em|u|ul|ol|li|br|h[1-6])\\b)[^>]*>", "")
        .replaceAll("(?is)<(/?)(p|b|strong|i|em|u|ul|ol|li|br|h[1-6])[^>]*>", "<$1$2>");
    description.setText(original);
    description.setCaretPosition(0);
    description.setBorder(Theme.pad(12, 12));
    // The baseline is read back after setText, so the pane's own re-serialisation of the HTML is
    // not mistaken for a user edit.
    var baseline = descriptionMarkup(description);
    description
        .getDocument()
        .addDocumentListener(
            WorkspaceUi.listener(
                () -> {
                  var current = descriptionMarkup(description);
                  // While the markup is unchanged, keep the original value instead of the
                  // normalised markup.
                  if (baseline.equals(current)) {
                    if (originalDescription == null) {
                      draft.value.remove("description");
                    } else {
                      draft.value.set("description", originalDescription);
                    }
                  } else {
                    // Only the body contents extracted by descriptionMarkup are stored, not the
                    // full HTML document the pane produces.
                    draft.value.put("description", current);
                  }
                }));
    var richTextPanel = Theme.panel(new BorderLayout());
    var toolbar = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 4));
    var bold = Theme.button("Bold", false);
    // The StyledEditorKit actions find their target editor from focus, so they format the
    // description when it was the last focused editor pane.
    bold.addActionListener(new StyledEditorKit.BoldAction());
    toolbar.add(bold);
    var italic = Theme.button("Italic", false);
    italic.addActionListener(new StyledEditorKit.ItalicAction());
    toolbar.add(italic);
    richTextPanel.add(toolbar, BorderLayout.NORTH);
    var descriptionScroll = new JScrollPane(description);
    descriptionScroll.setPreferredSize(new java.awt.Dimension(420, 120));
    richTextPanel.add(descriptionScroll);
    var descriptionColumn = Theme.column();
    field(descriptionColumn, "Description", richTextPanel, "Describe the materials, size or anything customers should know.");

    var imageColumn = Theme.column();
    Theme.add(imageColumn, Theme.label("Product images", 15, Theme.INK, true));
    Theme.gap(imageColumn, 8);
    Theme.add(imageColumn, gallery);
    Theme.gap(imageColumn, 12);
    // The availability check is repeated inside the action, so the picker is not opened when the
    // gallery could not be loaded.
    chooseImages = WorkspaceUi.action("Choose images", "chooseProductImages", false, () -> {
      if (draft.galleryAvailable()) {
        pick.accept(this);
      }
    });
    retryImages = WorkspaceUi.action("Retry images", "retryProductImages", false, () -> {});
    Theme.add(imageColumn, chooseImages);
    Theme.gap(imageColumn, 8);
    Theme.add(imageColumn, retryImages);
    Theme.gap(imageColumn, 18);

    var split = Theme.panel(new BorderLayout(24, 18));
    split.add(descriptionColumn);
    imageColumn.setPreferredSize(new java.awt.Dimension(270, 250));
    split.add(imageColumn, BorderLayout.EAST);
    split.addComponentListener(
        new ComponentAdapter() {
          // The value stays null until the first resize, so the first layout always applies and
          // later resizes rebuild only when the stacked mode flips.
          private Boolean narrow;

          @Override
          public void componentResized(ComponentEvent event) {
            // For example, at 700 px the image column moves above the description. At 800 px it
            // sits to the right.
            var shouldStack = split.getWidth() < 730;
            if (narrow != null && narrow.booleanValue() == shouldStack) {
              return;
            }
            narrow = shouldStack;
            split.removeAll();
            if (shouldStack) {
              split.add(imageColumn, BorderLayout.NORTH);
              split.add(descriptionColumn);
            } else {
              split.add(descriptionColumn);
              split.add(imageColumn, BorderLayout.EAST);
            }
            split.revalidate();
          }
        });
    Theme.add(panel, split);
    return panel;
  }

  /**
   * Rebuilds the gallery from the draft. The visible images are the loaded gallery minus the media
   * ids in removals, followed by the pending additions. This method is also called after each
   * Remove click.
   */
  void refreshGallery() {
    gallery.removeAll();
    chooseImages.setEnabled(draft.galleryAvailable() && !busy);
    // The Retry button is shown only when the gallery failed to load, and it stays disabled while
    // saving or while a retry is running.
    retryImages.setVisible(!draft.galleryAvailable());
    retryImages.setEnabled(!busy && !retryingImages);
    LoadingIndicator.setBusy(retryImages, retryingImages);
    // In the failed case only the warning is shown and the method returns early, so no Remove
    // tiles exist that could mark images for removal.
    if (!draft.galleryAvailable()) {
      var warning =
          WorkspaceUi.copy(
              "Images could not be loaded. You can still edit and save other details. Existing images will be kept.",
              13,
              Theme.color(ColorToken.WARNING));
      warning.setName("productImagesUnavailable");
      warning.setPreferredSize(new java.awt.Dimension(250, 104));
      Theme.add(gallery, warning);
      gallery.revalidate();
      gallery.repaint();
      return;
    }
    var row = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 4));
    var visible = new ArrayList<JsonNode>();
    for (var image : draft.gallery) {
      if (!draft.removals.contains(image.path("media_id").asText())) {
        visible.add(image);
      }
    }
    visible.addAll(draft.additions.values());
    for (var image : visible) {
      var id = image.path("media_id").asText();
      var tile = Theme.panel(new BorderLayout(0, 6));
      var thumbnail = new ProductImages.Thumbnail(image.path("file_name").asText("Product image"));
      thumbnail.setPreferredSize(new java.awt.Dimension(124, 104));
      // The thumbnail is filled from the image URL by ProductImages. The tile is added at once,
      // whatever the load result.
      images.load(image.path("url").asText(), thumbnail);
      tile.add(thumbnail);
      tile.add(
          WorkspaceUi.action(
              "Remove",
              "removeImage-" + id,
              false,
              () -> {
                // An image added in this session is simply dropped from the additions. An already
                // saved image is instead recorded in removals by its media id.
                if (draft.additions.containsKey(id)) {
                  draft.additions.remove(id);
                } else {
                  draft.removals.add(id);
                }
                refreshGallery();
              }),
          BorderLayout.SOUTH);
      row.add(tile);
    }
    // The empty placeholder appears when there are no visible images, including when every image
    // has been removed.
    if (visible.isEmpty()) {
      var empty = new Theme.Rounded(ColorToken.PRODUCT_EMPTY, ColorToken.PRODUCT_EMPTY_EDGE, 14);
      empty.setLayout(new BorderLayout(0, 12));
      empty.setBorder(Theme.pad(18, 16));
      empty.add(new JLabel(new Theme.Glyph("grid", 32, ColorToken.PRODUCT_EMPTY_ICON)), BorderLayout.NORTH);
      empty.add(
          WorkspaceUi.copy("Choose images from your library, or upload new photos.", 13, Theme.MUTED));
      empty.setPreferredSize(new java.awt.Dimension(250, 142));
      empty.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 142));
      Theme.add(gallery, empty);
    } else {
      var scroll = Theme.scroll(row);
      scroll.setPreferredSize(new java.awt.Dimension(400, 166));
      scroll.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 180));
      scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      Theme.add(gallery, scroll);
    }
    gallery.revalidate();
    gallery.repaint();
  }

  /**
   * The owner toggles this around an image retry. Save is disabled as well, but the gallery is not
   * rebuilt here; refreshGallery does that separately.
   */
  void retryingImages(boolean active) {
    retryingImages = active;
    retryImages.setEnabled(!active && !busy);
    LoadingIndicator.setBusy(retryImages, active);
    saveButton.setEnabled(!busy && !active);
  }

  boolean retryingImages() {
    return retryingImages;
  }

  /**
   * Price inputs follow the productPrices permission, except the VAT exemption checkbox, which
   * stays enabled for every role.
   */
  private JPanel pricing() {
    var panel = heading(
        "Pricing & VAT",
        Money.unit(store.currency()) + " · Selling prices appear on your selected sales channels.");
    if (!access.productPrices()) {
      notice(panel, "Your role can view these prices but cannot change them.");
    }
    field(panel, "Selling price", number(draft.value, "retail_price", "retail_price", access.productPrices()), null);
    // The permission flag is passed through, so revealing the cost never changes whether it can be
    // edited.
    field(panel, "Cost price", sensitiveCost(), "Cost starts hidden. Showing it does not change your permission to edit it.");
    field(
        panel,
        "On sale",
        check(draft.value, "on_sales", "Use a promotional price", access.productPrices()),
        null);
    field(panel, "Sale price", number(draft.value, "sales_price", "sales_price", access.productPrices()), null);
    field(
        panel,
        "VAT",
        check(draft.value, "exempt_vat", "This product is exempt from VAT", true),
        "Tax calculation follows the store's current VAT settings.");
    field(
        panel,
        "Flexible pricing",
        check(
            draft.value,
            "dynamic_pricing",
            "Allow a price within a range",
            access.productPrices()),
        null);
    field(panel, "Minimum price", number(draft.value, "min_purchase", "min_purchase", access.productPrices()), null);
    // The hint describes zero as meaning no upper limit. The field itself stores whatever number
    // putNumber parses.
    field(
        panel,
        "Maximum price",
        number(draft.value, "max_purchase", "max_purchase", access.productPrices()),
        "Set to zero for no upper price limit.");
    return panel;
  }

  private JComponent sensitiveCost() {
    return sensitiveCost(draft.value, "supplier_price", access.productPrices());
  }

  /**
   * The value is always written to the "supplier_price" key of the given node. The name only sets
   * the component name and the key in the controls map, such as "comb-2-supplier_price" for a
   * combination.
   */
  private JComponent sensitiveCost(ObjectNode value, String name, boolean editable) {
    var row = Theme.panel(new BorderLayout(8, 0));
    var field = number(value, "supplier_price", name, editable);
    var hidden = Theme.label("*****", 17, Theme.INK, true);
    // CardLayout shows the first card added, so the cost starts masked behind asterisks.
    var holder = Theme.panel(new CardLayout());
    holder.add(hidden, "masked");
    holder.add(field, "value");
    row.add(holder);
    var reveal = WorkspaceUi.action("Show", "revealProductCost", false, () -> {});
    reveal.setIcon(new Theme.Glyph("eye", 16, Theme.MUTED));
    // A one-element array gives the action lambda mutable state, because captured locals must be
    // effectively final.
    var visible = new boolean[] {false};
    reveal.addActionListener(
        event -> {
          visible[0] = !visible[0];
          ((CardLayout) holder.getLayout()).show(holder, visible[0] ? "value" : "masked");
          reveal.setText(visible[0] ? "Hide" : "Show");
        });
    row.add(reveal, BorderLayout.EAST);
    return row;
  }

  /**
   * The inventory card reads and writes the nested "inventory" object, which is cast without
   * checking. Supplier and warehouse ids live on the product itself.
   */
  private JPanel inventory() {
    var panel = heading("Inventory", "Keep track of what is available, with identifiers that work with your scanner.");
    var inventory = (ObjectNode) draft.value.path("inventory");
    inventoryTracking = check(inventory, "track_quantity", "Track available quantity", access.productStock());
    field(panel, "Stock tracking", inventoryTracking, null);
    // Quantity is editable only while creating. For an existing product it stays locked until
    // Adjust stock is pressed, and updateInventoryAccess then decides.
    var quantity = number(
        inventory, "quantity", "quantity", draft.creating && access.productStock());
    field(
        panel,
        draft.creating ? "Starting quantity" : "Quantity in stock",
        quantity,
        "For bulk packs, this is shared stock in individual units. For other variants, adjust stock in Variants.");
    if (!draft.creating) {
      // Unlocking re-runs updateInventoryAccess, then focuses the quantity and selects its text so
      // typing replaces the current value.
      var adjust = WorkspaceUi.action("Adjust stock", "adjustProductStock", false, () -> {
        stockUnlocked = true;
        updateInventoryAccess();
        quantity.requestFocusInWindow();
        quantity.selectAll();
      });
      stockAdjust = adjust;
      adjust.setEnabled(access.productStock());
      Theme.add(panel, adjust);
      Theme.gap(panel, 14);
    }
    // The adjustment reason field exists only for existing products. When creating,
    // updateInventoryAccess finds no control under that name and skips it.
    if (!draft.creating) {
      field(
          panel,
          "Stock adjustment reason",
          text(draft.value, "adjustment_reason", "adjustment_reason", access.productStock()),
          "Required when changing quantity. The adjustment is recorded with the product update.");
    }
    field(
        panel,
        "Low-stock alert at",
        number(inventory, "reorder_point", "reorder_point", access.productStock()),
        null);
    // Stored as text rather than through putNumber, so values like 00123 keep their leading
    // zeroes.
    field(panel, "Barcode", text(inventory, "barcode", "barcode", true), "Keep leading zeroes. Scanning here only fills this field.");
    // SKU is editable only while creating.
    field(
        panel,
        "SKU",
        text(inventory, "sku", "sku", draft.creating),
        draft.creating
            ? "Leave blank to use the store's generated identifier."
            : "SKU is assigned at creation and cannot be changed here.");
    field(panel, "Supplier", choices(draft.value, "supplier_id", "suppliers", true), null);
    field(panel, "Warehouse", choices(draft.value, "warehouse_id", "warehouses", true), null);
    return panel;
  }

  /**
   * Decides the stock controls' enabled state, and it is re-run whenever variants, the stock mode
   * or has_variants change. For example, an existing product without variants and with stock
   * access has the reorder point and the reason enabled, but the quantity stays disabled until
   * stockUnlocked. With standard variants, perVariant is true and every stock control is disabled.
   */
  private void updateInventoryAccess() {
    var perVariant = draft.value.path("has_variants").asBoolean() && !draft.bulk();
    var editable = access.productStock() && !perVariant;
    if (inventoryTracking != null) {
      inventoryTracking.setEnabled(editable);
    }
    for (var name : java.util.List.of("quantity", "reorder_point", "adjustment_reason")) {
      var control = controls.get(name);
      if (control != null) {
        // The reorder point is also kept disabled on the basic plan, matching restrictBasic.
        control.setEnabled(editable && (!name.equals("quantity") || draft.creating || stockUnlocked) && (!name.equals("reorder_point") || !"basic".equals(store.contractType())));
      }
    }
    if (stockAdjust != null) {
      stockAdjust.setEnabled(editable);
    }
  }

  private JPanel variants() {
    var panel = heading(
        "Variants",
        "Sell different sizes, colours or packs without creating a separate product for each one.");
    Theme.add(panel, variantsBody);
    refreshVariants();
    return panel;
  }

  /**
   * Clears and rebuilds the whole variants body from the draft after each structural change:
   * adding or removing a group, building combinations, or toggling has_variants text. Row indices,
   * component names and controls entries are regenerated each time.
   */
  private void refreshVariants() {
    variantsBody.removeAll();
    // Changing variants needs both price and stock permissions. Without them, every control here
    // is read-only, but the existing data stays in the draft.
    var editable = access.productPrices() && access.productStock();
    if (!editable) {
      notice(variantsBody, "Changing variant options requires price and stock access. Existing variants will be preserved.");
    }
    Theme.add(variantsBody, check(draft.value, "has_variants", "This product has variants", editable));
    Theme.gap(variantsBody, 14);
    var groups = (ArrayNode) draft.value.path("variants");
    for (var index = 0; index < groups.size(); index++) {
      var group = (ObjectNode) groups.get(index);
      var row = Theme.panel(new BorderLayout(8, 0));
      var fields = Theme.panel(new java.awt.GridLayout(1, 2, 8, 0));
      var name = text(group, "name", "variantName-" + index, editable);
      name.putClientProperty("JTextField.placeholderText", "Option name, e.g. Size");
      fields.add(name);
      var options = new JTextField();
      options.setName("variantOptions-" + index);
      var existingOptions = new ArrayList<String>();
      group.path("options").forEach(value -> existingOptions.add(value.asText()));
      options.setText(String.join(", ", existingOptions));
      options.setEnabled(editable);
      options.setPreferredSize(new java.awt.Dimension(240, 46));
      options.putClientProperty("JTextField.placeholderText", "Small, Medium, Large");
      options.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
        // putArray replaces the options array on every change with the comma-separated text. For
        // example, "Small, , Large " becomes ["Small","Large"].
        var values = group.putArray("options");
        Arrays.stream(options.getText().split(",")).map(String::trim).filter(value -> !value.isBlank()).forEach(values::add);
      }));
      fields.add(options);
      row.add(fields);
      // The index is copied into a final local for the lambda. The rebuild after removal renumbers
      // the remaining rows.
      final var removeIndex = index;
      var remove = WorkspaceUi.action("Remove", "removeVariant-" + index, false, () -> {
        if (confirm("Remove this option group? Combinations are updated when you choose Build combinations.")) {
          groups.remove(removeIndex);
          refreshVariants();
        }
      });
      remove.setEnabled(editable);
      row.add(remove, BorderLayout.EAST);
      Theme.add(variantsBody, row);
      Theme.gap(variantsBody, 10);
    }
    var actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    var add = WorkspaceUi.action("Add option", "addVariantOption", false, () -> {
      // A new group starts unnamed, active, with standard stock and no options. buildCombinations
      // rejects it until it has a name and options.
      groups.addObject().put("name", "").put("active", true).put("variant_type", "standard").putArray("options");
      refreshVariants();
    });
    // At most three option groups are allowed, and none can be added in bulk mode.
    add.setEnabled(editable && groups.size() < 3 && !draft.bulk());
    actions.add(add);
    var mode = Theme.comboBox(new String[] {"Separate stock for each variant", "Bulk packs · shared stock"});
    mode.setName("variantStockMode");
    mode.setSelectedIndex(draft.bulk() ? 1 : 0);
    // The stock mode can be chosen only while creating a product.
    mode.setEnabled(editable && draft.creating);
    mode.addActionListener(event -> {
      // Bulk stock allows only one option group; keep separate stock otherwise.
      if (groups.size() > 1 && mode.getSelectedIndex() == 1) {
        mode.setSelectedIndex(0);
        notice(variantsBody, "Bulk products can have only one option group.");
        return;
      }
      // The chosen mode is written as variant_type on every group. The Add option button and the
      // inventory controls are re-evaluated afterwards.
      for (var group : groups) {
        ((ObjectNode) group).put("variant_type", mode.getSelectedIndex() == 1 ? "bulk" : "standard");
      }
      add.setEnabled(editable && groups.size() < 3 && !draft.bulk());
      updateInventoryAccess();
    });
    actions.add(mode);
    Theme.add(variantsBody, actions);
    Theme.gap(variantsBody, 12);
    // Validation failures from buildCombinations surface through showError, and the body is
    // rebuilt only on success. A cancelled confirmation also returns normally, so the body is
    // rebuilt unchanged.
    var build = WorkspaceUi.action("Build combinations", "buildCombinations", false, () -> {
      try {
        buildCombinations();
        refreshVariants();
      } catch (Exception exception) {
        showError(exception.getMessage());
      }
    });
    build.setEnabled(editable);
    Theme.add(variantsBody, build);
    Theme.gap(variantsBody, 18);

    var combinations = (ArrayNode) draft.value.path("variant_combinations");
    if (!combinations.isEmpty()) {
      var columns = new String[] {
        "Combination", "Selling price", "Sale price", "On sale", "Stock", "Barcode", "Units / pack", "Active"
      };
      // This array runs parallel to columns: column i shows and edits the combination field
      // fields[i].
      var fields = new String[] {
        "name", "retail_price", "sales_price", "on_sales", "qty", "barcode", "sku_quantity", "active"
      };
      AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
          return combinations.size();
        }

        @Override
        public int getColumnCount() {
          return columns.length;
        }

        @Override
        public String getColumnName(int column) {
          return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
          return column == 3 || column == 7 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
          // Stock is per row in standard mode and units per pack only in bulk mode, so exactly one
          // of columns 4 and 6 can be edited at a time, given stock access.
          return switch (column) {
            case 1, 2, 3 -> access.productPrices();
            case 4 -> access.productStock() && !draft.bulk();
            case 5, 7 -> access.editProducts();
            case 6 -> access.productStock() && draft.bulk();
            default -> false;
          };
        }

        @Override
        public Object getValueAt(int row, int column) {
          var node = combinations.get(row).path(fields[column]);
          return column == 3 || column == 7 ? node.asBoolean() : node.asText("");
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
          var item = (ObjectNode) combinations.get(row);
          // Booleans are stored as JSON booleans, and the barcode as text to keep leading zeroes.
          // Every other column goes through putNumber, so invalid numbers are kept as raw text.
          if (column == 3 || column == 7) {
            item.put(fields[column], Boolean.TRUE.equals(value));
          } else if (column == 5) {
            item.put(fields[column], String.valueOf(value));
          } else {
            putNumber(item, fields[column], String.valueOf(value));
          }
          fireTableCellUpdated(row, column);
        }
      };
      combinationTable = new JTable(model);
      combinationTable.setName("productCombinations");
      combinationTable.setRowHeight(46);
      // With auto-resize off, the columns keep their preferred widths and the table scrolls
      // sideways, which the hint below mentions.
      combinationTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      combinationTable.setShowGrid(false);
      combinationTable.setIntercellSpacing(new java.awt.Dimension(8, 3));
      combinationTable.getTableHeader().setFont(Theme.font(12, true));
      combinationTable.getTableHeader().setPreferredSize(new java.awt.Dimension(800, 40));
      for (var column = 0; column < columns.length; column++) {
        combinationTable
            .getColumnModel()
            .getColumn(column)
            .setPreferredWidth(column == 0 ? 165 : column == 5 ? 150 : 110);
      }
      var table = new JScrollPane(combinationTable);
      TouchScrollSupport.install(table);
      // The height fits the rows up to a 400 px cap. For example, 3 rows give 3 × 46 + 62 = 200
      // px, and 10 rows give 522, capped at 400.
      table.setPreferredSize(new java.awt.Dimension(650, Math.min(400, combinations.size() * 46 + 62)));
      table.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 440));
      Theme.add(variantsBody, table);
      Theme.gap(variantsBody, 12);
      Theme.add(
          variantsBody,
          WorkspaceUi.copy(
              "Scroll across for barcode and pack settings. Existing names and SKUs keep their identities. Cost and additional variant settings can be edited below.",
              12,
              Theme.MUTED));
      // One More button per combination opens its detail card. Each button captures that row's
      // node, so its edits go into the same object the table shows.
      for (var index = 0; index < combinations.size(); index++) {
        final var final_index = index;
        final var item = (ObjectNode) combinations.get(index);
        var detail = WorkspaceUi.action(
            "More · " + item.path("name").asText(),
            "variantDetails-" + index,
            false,
            () -> variantDetails(item, final_index, editable));
        Theme.add(variantsBody, detail);
        Theme.gap(variantsBody, 6);
      }
    }
    updateInventoryAccess();
    variantsBody.revalidate();
    variantsBody.repaint();
  }

  /**
   * Builds a card for one combination's extra settings and shows it. The card is registered as
   * "variantDetails<index>" after any older card with that name has been removed. Its controls
   * write directly to the given combination node.
   */
  private void variantDetails(ObjectNode item, int index, boolean editable) {
    var panel = heading(
        item.path("name").asText(),
        "Additional settings for this variant. Changes stay in the product draft until Save product.");
    Theme.add(panel, WorkspaceUi.action("← All variants", "backToVariants", false, () -> cards.show(sections, "Variants")));
    Theme.gap(panel, 16);
    field(
        panel,
        "Cost price",
        sensitiveCost(item, "comb-" + index + "-supplier_price", access.productPrices()),
        null);
    // The label is the key with underscores turned into spaces. The SKU can be edited only while
    // creating, the reason and the reorder point follow stock access, and the minimum and maximum
    // follow price access.
    for (var key : java.util.List.of(
        "reorder_point", "sku", "adjustment_reason", "min_purchase", "max_purchase")) {
      field(
          panel,
          key.replace('_', ' '),
          key.equals("sku") || key.equals("adjustment_reason")
              ? text(item, key, "comb-" + index + "-" + key, key.equals("sku") ? draft.creating : access.productStock())
              : number(item, key, "comb-" + index + "-" + key, key.equals("reorder_point") ? access.productStock() : access.productPrices()),
          null);
    }
    field(
        panel,
        "Track stock",
        check(
            item,
            "track_quantity",
            "Track this variant's quantity",
            access.productStock() && !draft.bulk()),
        null);
    field(
        panel,
        "Flexible price",
        check(item, "dynamic_pricing", "Allow a price range", access.productPrices()),
        null);
    var name = "variantDetails" + index;
    // Removing the previous card first means that reopening a combination replaces its card rather
    // than stacking duplicates.
    for (var existing : sections.getComponents()) {
      if (("section-" + name).equals(existing.getName())) {
        sections.remove(existing);
      }
    }
    section(name, panel);
    cards.show(sections, name);
  }

  /**
   * Expands the option groups into a cross product of names joined with "/". For example, Size [S,
   * M] then Colour [Red, Blue] gives S/Red, M/Red, S/Blue, M/Blue. Existing combinations with the
   * same name, ignoring case, keep their data, and new ones get defaults. Invalid input throws
   * IllegalArgumentException before the draft is touched.
   */
  private void buildCombinations() {
    var groups = (ArrayNode) draft.value.path("variants");
    var existing = (ArrayNode) draft.value.path("variant_combinations");
    // Starting from one empty prefix lets the first group's options become bare names, with no
    // leading slash.
    var names = new ArrayList<String>(java.util.List.of(""));
    var seen = new java.util.HashSet<String>();
    if (groups.isEmpty()) {
      throw new IllegalArgumentException("Add at least one option group.");
    }
    for (var group : groups) {
      var groupName = group.path("name").asText().trim();
      // Group names must be non-blank and unique, ignoring case. For example, "Size" and "size"
      // are rejected together.
      if (groupName.isBlank() || !seen.add(groupName.toLowerCase(java.util.Locale.ROOT))) {
        throw new IllegalArgumentException("Each option group needs a different name.");
      }
      var expanded = new ArrayList<String>();
      var optionNames = new java.util.HashSet<String>();
      for (var option : group.path("options")) {
        var value = option.asText().trim();
        // The slash is reserved as the separator between options, so an option containing it could
        // not be told apart from two options.
        if (value.isBlank() || value.contains("/") || !optionNames.add(value.toLowerCase(java.util.Locale.ROOT))) {
          throw new IllegalArgumentException("Use different option names, without / characters.");
        }
        for (var prefix : names) {
          expanded.add(prefix.isEmpty() ? value : prefix + "/" + value);
        }
      }
      // The check runs after each group, on the running product. For example, 10 × 10 × 2 = 200
      // combinations fails at the third group.
      if (expanded.isEmpty() || expanded.size() > 150) {
        throw new IllegalArgumentException("Use between 1 and 150 combinations.");
      }
      names = expanded;
    }
    var textual = new java.util.HashSet<String>();
    names.forEach(name -> textual.add(name.toLowerCase(java.util.Locale.ROOT)));
    var removesExisting = false;
    // Any existing combination whose name is not produced again would be dropped, so the user is
    // asked first. Cancelling returns with no change to the draft.
    for (var oldItem : existing) {
      if (!textual.contains(oldItem.path("name").asText().toLowerCase(java.util.Locale.ROOT))) {
        removesExisting = true;
      }
    }
    if (removesExisting && !confirm("Some existing combinations will be removed when this product is saved. Continue?")) {
      return;
    }
    var result = Json.MAPPER.createArrayNode();
    for (var name : names) {
      ObjectNode match = null;
      // The loop does not stop at the first match, so when names repeat, the last matching entry
      // wins. A deep copy keeps all its fields without sharing the node with the old array.
      for (var item : existing) {
        if (name.equalsIgnoreCase(item.path("name").asText())) {
          match = item.deepCopy();
        }
      }
      if (match == null) {
        // New combinations start untracked with no stock and copy the product's prices.
        match = Json.MAPPER
                .createObjectNode()
                .put("name", name)
                .put("qty", 0)
                .put("sku_quantity", 1)
                .put("track_quantity", false)
                .put("active", true)
                .put("on_sales", false)
                .put("barcode", "")
                .put("sku", "")
                .put("reorder_point", 0);
        // New combinations take the product's selling, cost and sale prices as their starting
        // values.
        for (var priceField : java.util.List.of("retail_price", "supplier_price", "sales_price")) {
          match.set(priceField, draft.value.path(priceField));
        }
      }
      result.add(match);
    }
    // The result replaces the whole combination array, and has_variants is switched on.
    draft.value.set("variant_combinations", result);
    draft.value.put("has_variants", true);
  }

  private JPanel organisation() {
    var panel = heading("Organisation & selling", "Choose where this product belongs and where customers can buy it.");
    // When extras failed to load, the choice boxes built below are disabled and only show the
    // saved selection.
    if (!draft.extrasAvailable) {
      notice(
          panel,
          "Some choices could not be loaded. Saved selections are kept; reopen the product to retry these choices.");
    }
    var status = Theme.comboBox(new String[] {"Disabled · keep off sale", "Active · available on selected channels"});
    status.setName("product-status");
    // Any status other than "ACTIVE" is shown as Disabled. It is written back only when the box
    // fires an action.
    status.setSelectedIndex("ACTIVE".equals(draft.value.path("status").asText()) ? 1 : 0);
    status.addActionListener(
        event -> draft.value.put("status", status.getSelectedIndex() == 1 ? "ACTIVE" : "DISABLED"));
    field(panel, "Availability", status, null);
    categoryChoice = choices(draft.value, "category_id", "categories", true);
    var category = Theme.panel(new BorderLayout(8, 0));
    category.add(categoryChoice);
    // Hidden until the owner calls categoryCreation, which also supplies the real action.
    createCategory = WorkspaceUi.action("New category", "newProductCategory", false, () -> {});
    createCategory.setVisible(false);
    category.add(createCategory, BorderLayout.EAST);
    field(panel, "Category", category, null);
    field(panel, "Brand", choices(draft.value, "brand_id", "brands", true), null);
    field(panel, "Collections", multi("collections"), null);
    field(
        panel,
        "Sales channels",
        multi("sales_channels"),
        "An active product appears only on its selected channels.");
    field(
        panel,
        "Product tags",
        tags(),
        "Choose the store’s tags for storefront groups such as Featured or Bestsellers.");
    return panel;
  }

  /**
   * Toggles for the store's standard tags, stored on the product as one comma-separated string.
   */
  private JComponent tags() {
    var grid = Theme.panel(new java.awt.GridLayout(0, 2, 8, 8));
    var selected = new LinkedHashSet<String>();
    // The set is seeded from the full stored string. Tags that are not among the standard ones
    // therefore stay selected and are written back unchanged, and insertion order is kept.
    Arrays.stream(draft.value.path("tags").asText("").split(","))
        .map(String::trim)
        .filter(value -> !value.isBlank())
        .forEach(selected::add);
    for (var value : draft.extras.path("standard_tags")) {
      var tag = value.asText();
      var toggle = new JToggleButton(tag.replace('_', ' '), selected.contains(tag));
      toggle.setName("product-tag-" + tag);
      toggle.setFont(Theme.font(12, true));
      toggle.setPreferredSize(new java.awt.Dimension(180, 42));
      toggle.putClientProperty(
          "FlatLaf.style",
          "arc: 12; selectedBackground: "
              + Theme.style(ColorToken.ACTION_PRIMARY)
              + "; selectedForeground: "
              + Theme.style(ColorToken.ACTION_ON_PRIMARY));
      toggle.addActionListener(
          event -> {
            if (toggle.isSelected()) {
              selected.add(tag);
            } else {
              selected.remove(tag);
            }
            // The whole string is rewritten on each toggle. For example, selecting A then B gives
            // "A,B", and deselecting A leaves "B".
            draft.value.put("tags", String.join(",", selected));
          });
      grid.add(toggle);
    }
    if (grid.getComponentCount() == 0) {
      grid.add(Theme.label("No tags available for this store.", 12, Theme.MUTED, false));
    }
    return grid;
  }

  /**
   * Shipping fields are editable for every role. The unit boxes fall back to built-in lists only
   * when the store supplies none.
   */
  private JPanel shipping() {
    var panel = heading("Shipping", "Shipping details help the storefront give customers the right information.");
    field(
        panel,
        "Delivery",
        check(draft.value, "free_delivery", "Offer free delivery", true),
        null);
    field(panel, "Weight", number(draft.value, "weight", "weight", true), null);
    field(panel, "Weight unit", enumChoice("weight_unit", "weight_units", java.util.List.of("kg", "g")), null);
    field(panel, "Delivery time · minimum", number(draft.value, "shipping_duration_min", "shipping_duration_min", true), null);
    field(panel, "Delivery time · maximum", number(draft.value, "shipping_duration_max", "shipping_duration_max", true), null);
    field(
        panel,
        "Delivery time unit",
        enumChoice("shipping_duration_metric", "shipping_duration_metrics", java.util.List.of("days")),
        null);
    return panel;
  }

  /**
   * On the basic plan these fields are disabled both here and again by restrictBasic. The checkout
   * message stays editable.
   */
  private JPanel advanced() {
    var panel = heading("More product settings", "Optional details for the storefront and your team.");
    var enabled = !"basic".equals(store.contractType());
    if (!enabled) {
      notice(
          panel,
          "Your current plan does not include advanced options. Existing values will be preserved.");
    }
    for (var key : java.util.List.of(
        "code",
        "seo_title",
        "seo_desc",
        "seo_tags",
        "checkout_message",
        "expiry_date",
        "manufacturing_date",
        "demo_link")) {
      field(
          panel,
          switch (key) {
            case "code" -> "Product code";
            case "seo_title" -> "Search engine title";
            case "seo_desc" -> "Search engine description";
            case "seo_tags" -> "Search keywords";
            default -> key.replace('_', ' ');
          },
          text(draft.value, key, key, enabled || key.equals("checkout_message")),
          key.endsWith("date") ? "Use YYYY-MM-DD, or keep the existing date." : null);
    }
    field(
        panel,
        "Expiry tracking",
        check(draft.value, "has_expiry", "This item has an expiry date", enabled),
        null);
    // An empty fallback means these boxes offer only "Not set" and the current value when the
    // store provides no options.
    field(panel, "Gender", enumChoice("gender", "genders", java.util.List.of()), null);
    field(panel, "Age group", enumChoice("age_group", "age_groups", java.util.List.of()), null);
    field(panel, "Demo link type", enumChoice("demo_link_type", "demo_link_types", java.util.List.of("youtube", "vimeo", "url", "uploaded")), null);
    field(
        panel,
        "Specifications",
        specifications(true),
        "Name and value pairs shown with the product. Existing metadata stays attached to each specification.");
    var chooseRelated = WorkspaceUi.action(
        "Choose related products", "chooseRelatedProducts", false, () -> relatedPicker.accept(this));
    chooseRelated.setEnabled(enabled);
    Theme.add(panel, chooseRelated);
    Theme.gap(panel, 10);
    Theme.add(
        panel,
        WorkspaceUi.copy(
            "Related products, embedded demos, checkout forms and downloadable metadata stay attached when editing other fields.",
            13,
            Theme.MUTED));
    return panel;
  }

  /**
   * An editable table of label and value pairs. When the draft has no specifications array, a new
   * detached array is used and attached to the draft only on the first edit, add or remove.
   */
  private JComponent specifications(boolean editable) {
    var source = draft.value.path("specifications");
    var rows = source.isArray() ? (ArrayNode) source : Json.MAPPER.createArrayNode();
    final var rowsRef = rows;
    AbstractTableModel model = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return rowsRef.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public String getColumnName(int column) {
        return column == 0 ? "Specification" : "Value";
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        return editable;
      }

      @Override
      public Object getValueAt(int row, int column) {
        var item = rowsRef.get(row);
        return item.path(column == 0 ? "label" : "val").asText();
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        var item = (ObjectNode) rowsRef.get(row);
        item.put(column == 0 ? "label" : "val", String.valueOf(value));
        // The first time a row gets a label, the label is also copied into "name" when that field
        // is missing or null. Later renames leave an existing name unchanged.
        if (column == 0 && !item.hasNonNull("name")) {
          item.put("name", String.valueOf(value));
        }
        draft.value.set("specifications", rowsRef);
        fireTableCellUpdated(row, column);
      }
    };
    var table = new JTable(model);
    table.setName("productSpecifications");
    table.setRowHeight(44);
    // Ending the edit when focus leaves the table commits the typed value. submit still calls
    // commitTables for a cell that is being edited when Save is chosen.
    table.putClientProperty("terminateEditOnFocusLost", true);
    var scroll = new JScrollPane(table);
    TouchScrollSupport.install(scroll);
    scroll.setPreferredSize(new java.awt.Dimension(430, 190));
    var panel = Theme.panel(new BorderLayout(0, 8));
    panel.add(scroll);
    var actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    var add = WorkspaceUi.action("Add specification", "addSpecification", false, () -> {
      rowsRef.addObject().put("label", "").put("val", "").put("data_type", "string").put("input_type", "text");
      draft.value.set("specifications", rowsRef);
      model.fireTableDataChanged();
    });
    add.setEnabled(editable);
    actions.add(add);
    var remove = WorkspaceUi.action("Remove selected", "removeSpecification", false, () -> {
      // With no row sorter, the selected view row is the model row, so it indexes the array
      // directly.
      int selected = table.getSelectedRow();
      if (selected >= 0) {
        rowsRef.remove(selected);
        draft.value.set("specifications", rowsRef);
        model.fireTableDataChanged();
      }
    });
    remove.setEnabled(editable);
    actions.add(remove);
    panel.add(actions, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Builds a single-choice box from a list in draft.extras. The first entry, "None", clears the
   * field. The nested Json.text calls pass each later key as the fallback for the earlier one,
   * ending with the id.
   */
  private JComboBox<Choice> choices(ObjectNode target, String field, String source, boolean enabled) {
    var items = new ArrayList<Choice>();
    items.add(new Choice("", "None"));
    for (var item : draft.extras.path(source)) {
      items.add(new Choice(item.path("id").asText(), Json.text(item, "name", Json.text(item, "title", Json.text(item, "type", item.path("id").asText())))));
    }
    var current = target.path(field).asText("");
    // A saved id that is missing from the loaded list is kept as an extra entry, so the current
    // value still shows and is not lost.
    if (!current.isBlank() && items.stream().noneMatch(item -> item.id.equals(current))) {
      items.add(new Choice(current, "Current selection · " + current));
    }
    var box = Theme.comboBox(items.toArray(Choice[]::new));
    box.setName("product-" + field);
    items.stream()
        .filter(item -> item.id.equals(current))
        .findFirst()
        .ifPresent(box::setSelectedItem);
    // The box is disabled whenever extras failed to load, whatever the caller passes.
    box.setEnabled(enabled && draft.extrasAvailable);
    box.addActionListener(
        event -> {
          var selected = (Choice) box.getSelectedItem();
          // Blank means null. Any other id is stored as a JSON number, parsed with Long.parseLong.
          if (selected.id.isBlank()) {
            target.putNull(field);
          } else {
            target.put(field, Long.parseLong(selected.id));
          }
        });
    return box;
  }

  /**
   * One checkbox per entry in draft.extras under the same key. The selected ids are written back
   * as an array of numbers.
   */
  private JComponent multi(String field) {
    var content = Theme.column();
    var selected = new LinkedHashSet<String>();
    draft.value.path(field).forEach(value -> selected.add(value.asText()));
    for (var item : draft.extras.path(field)) {
      var id = item.path("id").asText();
      var check = new JCheckBox(Json.text(item, "name", Json.text(item, "title", Json.text(item, "type", id))), selected.contains(id));
      check.setName("product-" + field + "-" + id);
      check.setOpaque(false);
      check.setPreferredSize(new java.awt.Dimension(400, 40));
      check.addActionListener(
          event -> {
            if (check.isSelected()) {
              selected.add(id);
            } else {
              selected.remove(id);
            }
            var values = draft.value.putArray(field);
            // The array is rebuilt from the set in insertion order: previously saved ids first,
            // then newly checked ones.
            selected.forEach(value -> values.add(Long.parseLong(value)));
          });
      Theme.add(content, check);
    }
    return content;
  }

  /**
   * Builds a box for a text-valued field. Entries may be plain strings or objects with code, value
   * or name keys. The stored value is the id, and "Not set" clears it to null.
   */
  private JComboBox<Choice> enumChoice(String field, String source, java.util.List<String> fallback) {
    var items = new ArrayList<Choice>();
    items.add(new Choice("", "Not set"));
    for (var item : draft.extras.path(source)) {
      var value = item.isValueNode()
          ? item.asText()
          : Json.text(item, "code", Json.text(item, "value", Json.text(item, "name")));
      items.add(
          new Choice(
              value,
              item.isValueNode()
                  ? value
                  : Json.text(item, "name", Json.text(item, "label", value))));
    }
    // The fallback list is used only when the store supplied no entries at all, so the box holds
    // just "Not set".
    if (items.size() == 1) {
      fallback.forEach(value -> items.add(new Choice(value, value)));
    }
    var current = draft.value.path(field).asText("");
    if (!current.isBlank() && items.stream().noneMatch(item -> item.id.equals(current))) {
      items.add(new Choice(current, current));
    }
    var box = Theme.comboBox(items.toArray(Choice[]::new));
    box.setName("product-" + field);
    items.stream().filter(item -> item.id.equals(current)).findFirst().ifPresent(box::setSelectedItem);
    // Like choices, it is disabled whenever extras failed to load.
    box.setEnabled(draft.extrasAvailable);
    box.addActionListener(
        event -> {
          var value = ((Choice) box.getSelectedItem()).id;
          if (value.isBlank()) {
            draft.value.putNull(field);
          } else {
            draft.value.put(field, value);
          }
        });
    return box;
  }

  /**
   * Shows the New category button and makes it run the given callback. Every listener on the
   * button is removed first, so repeated calls leave only the latest callback.
   */
  void categoryCreation(Runnable create) {
    createCategory.setVisible(true);
    for (var listener : createCategory.getActionListeners()) {
      createCategory.removeActionListener(listener);
    }
    createCategory.addActionListener(event -> create.run());
  }

  /**
   * Adds the new category to the box and selects it. Selecting it fires the box's action listener,
   * which writes category_id to the draft. It is also appended to the cached extras when those are
   * an ObjectNode holding a categories array.
   */
  void categoryCreated(CategoryRecord category) {
    var choice = new Choice(category.id(), category.name());
    categoryChoice.addItem(choice);
    categoryChoice.setSelectedItem(choice);
    if (draft.extras instanceof ObjectNode extras
        && extras.path("categories") instanceof ArrayNode categories) {
      categories.add(category.data());
    }
  }

  /**
   * toString returns the title, so combo boxes display the title while code compares the id.
   * Record equality lets setSelectedItem match an equal choice.
   */
  record Choice(String id, String title) {
    @Override
    public String toString() {
      return title;
    }
  }

  /**
   * Creates a text input bound to node[field] and registers it in controls under name. Every
   * change the listener reports overwrites the field with the raw text.
   */
  private JTextField text(ObjectNode node, String field, String name, boolean enabled) {
    var input = new JTextField(node.path(field).asText(""));
    input.setName("product-" + name);
    input.setEnabled(enabled);
    input.setPreferredSize(new java.awt.Dimension(360, 46));
    controls.put(name, input);
    input.getDocument().addDocumentListener(WorkspaceUi.listener(() -> node.put(field, input.getText())));
    return input;
  }

  /**
   * Like text, except each change goes through putNumber.
   */
  private JTextField number(ObjectNode node, String field, String name, boolean enabled) {
    var input = new JTextField(node.path(field).asText(""));
    input.setName("product-" + name);
    input.setEnabled(enabled);
    input.setPreferredSize(new java.awt.Dimension(360, 46));
    controls.put(name, input);
    input
        .getDocument()
        .addDocumentListener(WorkspaceUi.listener(() -> putNumber(node, field, input.getText())));
    return input;
  }

  /**
   * Blank input stores null. Text that BigDecimal accepts after trimming stores a number, so "
   * 12.50 " becomes 12.50. Anything else, such as "12,5", is stored as the raw string.
   */
  static void putNumber(ObjectNode node, String field, String value) {
    if (value.isBlank()) {
      node.putNull(field);
    } else {
      try {
        node.put(field, new BigDecimal(value.trim()));
      } catch (NumberFormatException exception) {
        node.put(field, value);
      }
    }
  }

  /**
   * Creates a checkbox bound to a boolean field. Its state comes from node[field], with a missing
   * field reading as false.
   */
  private JCheckBox check(ObjectNode node, String field, String text, boolean enabled) {
    var checkBox = new JCheckBox(text, node.path(field).asBoolean(false));
    checkBox.setName("product-" + field);
    checkBox.setOpaque(false);
    checkBox.setEnabled(enabled);
    checkBox.setPreferredSize(new java.awt.Dimension(380, 44));
    checkBox.addActionListener(
        event -> {
          // Unticking has_variants while combinations exist asks first. Cancelling re-ticks the
          // box and returns before the draft is changed.
          if (field.equals("has_variants")
              && !checkBox.isSelected()
              && !node.path("variant_combinations").isEmpty()
              && !confirm("Saving without variants removes the current combinations. Continue?")) {
            checkBox.setSelected(true);
            return;
          }
          node.put(field, checkBox.isSelected());
          if (field.equals("has_variants")) {
            updateInventoryAccess();
          }
        });
    return checkBox;
  }

  /**
   * Adds the label, the control and an optional hint, with fixed gaps. setLabelFor links the label
   * to the control for mnemonics and accessibility.
   */
  private static void field(JPanel panel, String label, JComponent component, String help) {
    var title = Theme.label(label, 13, Theme.INK, true);
    title.setLabelFor(component);
    Theme.add(panel, title);
    Theme.gap(panel, 7);
    // Limit the height to one control row, or the preferred height when that is taller.
    component.setMaximumSize(
        new java.awt.Dimension(Integer.MAX_VALUE, Math.max(46, component.getPreferredSize().height)));
    Theme.add(panel, component);
    if (help != null) {
      Theme.gap(panel, 6);
      var hint = WorkspaceUi.copy(help, 12, Theme.MUTED);
      hint.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 55));
      Theme.add(panel, hint);
    }
    Theme.gap(panel, 20);
  }

  private static void notice(JPanel panel, String text) {
    var warning = WorkspaceUi.copy(text, 13, Theme.color(ColorToken.WARNING));
    warning.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 65));
    Theme.add(panel, warning);
    Theme.gap(panel, 16);
  }

  /**
   * Walks the whole component tree and disables every control named "product-<field>" whose field
   * is in ProductDocument.ADVANCED, plus the reorder point. It relies on the names given by text,
   * number, check and the choice builders.
   */
  private static void restrictBasic(java.awt.Container container) {
    for (var child : container.getComponents()) {
      var name = child.getName();
      if (name != null
          && name.startsWith("product-")
          && (ProductDocument.ADVANCED.contains(name.substring("product-".length())) || name.equals("product-reorder_point"))) {
        child.setEnabled(false);
      }
      if (child instanceof java.awt.Container nested) {
        restrictBasic(nested);
      }
    }
  }

  /**
   * True only when the user presses OK. Closing the dialog counts as cancel.
   */
  private boolean confirm(String text) {
    return JOptionPane.showConfirmDialog(this, text, "Product changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
        == JOptionPane.OK_OPTION;
  }

  /**
   * Before saving, every table with a cell being edited must accept its pending value. A rejected
   * value stops the save, and it does nothing while busy or retrying images.
   */
  private void submit() {
    if (busy || retryingImages || !commitTables(sections)) {
      return;
    }
    save.accept(draft);
  }

  /**
   * Recurses through every nested container. It returns false as soon as any table's editor
   * refuses to stop editing, leaving that editor open.
   */
  private static boolean commitTables(java.awt.Container container) {
    for (var component : container.getComponents()) {
      if (component instanceof JTable table
          && table.isEditing()
          && !table.getCellEditor().stopCellEditing()) {
        return false;
      }
      if (component instanceof java.awt.Container child && !commitTables(child)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The owner calls this around a save. It swaps the button text and footer message, and it
   * disables or restores all section controls.
   */
  void busy(boolean busy) {
    this.busy = busy;
    LoadingIndicator.setBusy(saveButton, busy);
    saveButton.setEnabled(!busy);
    saveButton.setText(busy ? "Saving…" : draft.creating ? "Create product" : "Save product");
    setControlsEnabled(sections, !busy);
    message.setText(busy ? "Saving your product. Keep this window open." : "Changes remain in this draft until saved.");
  }

  /**
   * On disable, each JComponent's current enabled state is stored in a client property before it
   * is disabled. On enable, only components with a stored value are restored, so controls that
   * were already disabled stay disabled.
   */
  private static void setControlsEnabled(java.awt.Container container, boolean enabled) {
    for (var component : container.getComponents()) {
      if (component instanceof JComponent control) {
        if (!enabled) {
          control.putClientProperty("enabledBeforeSave", control.isEnabled());
        } else if (control.getClientProperty("enabledBeforeSave") instanceof Boolean previous) {
          control.setEnabled(previous);
          control.putClientProperty("enabledBeforeSave", null);
        }
      }
      if (!enabled) {
        component.setEnabled(false);
      }
      if (component instanceof java.awt.Container child) {
        setControlsEnabled(child, enabled);
      }
    }
  }

  /**
   * The error is shown both in the footer, in the danger colour with a tooltip, and in a modal
   * dialog. busy(false) later replaces the text.
   */
  void showError(String error) {
    message.setText(error);
    message.setToolTipText(error);
    message.setForeground(Theme.color(ColorToken.DANGER));
    JOptionPane.showMessageDialog(
        this,
        WorkspaceUi.copy(error, 14, Theme.INK),
        "Check product details",
        JOptionPane.WARNING_MESSAGE);
  }

  /**
   * getText on an HTML pane returns a whole document, so only the trimmed text between <body> and
   * </body> is kept. Without both tags in order, the full text is returned.
   */
  private static String descriptionMarkup(javax.swing.JTextPane editor) {
    var document = editor.getText();
    var bodyStart = document.indexOf("<body>");
    var bodyEnd = document.indexOf("</body>");
    return bodyStart >= 0 && bodyEnd > bodyStart
        ? document.substring(bodyStart + "<body>".length(), bodyEnd).trim()
        : document;
  }

  /**
   * Leaving is refused while a save is running. Otherwise, a draft reporting no changes can be
   * left at once, and a changed one only after the user confirms with Yes.
   */
  boolean canLeave() {
    if (busy) {
      return false;
    }
    return !draft.dirty()
        || JOptionPane.showConfirmDialog(
                this,
                "Leave this product and discard unsaved changes?",
                "Unsaved product",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE)
            == JOptionPane.YES_OPTION;
  }

  /**
   * The Back and Cancel buttons call this method. The owner's cancel callback in the field of the
   * same name runs only after canLeave agrees.
   */
  private void cancel() {
    if (canLeave()) {
      cancel.run();
    }
  }
}
