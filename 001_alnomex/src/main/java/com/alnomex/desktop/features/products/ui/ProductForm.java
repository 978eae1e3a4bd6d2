/*
 * Edits one product in a Swing panel by writing every change straight into the JSON object
 * `draft.value`, with no separate copy kept in this class. The constructor builds a header, a
 * navigation list of seven section names and a CardLayout; each section builder adds controls made
 * by `text`, `number`, `check`, `choices`, `multi` and `enumChoice`, which write on every edit.
 * `text` and `number` also register their fields in `controls`, which `updateInventoryAccess` uses
 * to enable or disable the inventory fields. The owner drives the save: `submit` commits open
 * table edits and hands the draft to `save`, then the owner calls `busy`, `showError`,
 * `retryingImages` and `refreshGallery` to report progress. Image, category and related-product
 * flows go out through callbacks that receive this form.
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
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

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
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.StyledEditorKit;

final class ProductForm extends JPanel {
    /**
     * Prepended by `ui(...)` to every localized key; the bold/italic buttons and the placeholders
     * use it directly.
     */
    private static final String PREFIX = "products.productForm.";
    /**
     * Package-visible so the owner can read and save it; all controls mutate `draft.value` in
     * place as the user types.
     */
    final ProductDocument draft;
    private final AccessPolicy access;
    private final StoreProfile store;
    private final ProductImages images;
    /**
     * Called with this form when "Choose images" is pressed, but only while
     * `draft.galleryAvailable()` is true.
     */
    private final Consumer<ProductForm> pick;
    private final Consumer<ProductForm> relatedPicker;
    private final Runnable cancel;
    private final Consumer<ProductDocument> save;
    /**
     * Each section is a card named by its English section name; `variantDetails` adds extra cards
     * named `variantDetails<i>`.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel sections = Theme.panel(cards);
    private final JPanel gallery = Theme.column();
    private final JLabel message = Theme.label("", 12, Theme.MUTED, false);
    private final JButton saveButton;
    /**
     * Keyed by the `name` argument of `text`/`number`; a later field with the same name replaces
     * the earlier entry. `updateInventoryAccess` looks up "quantity", "reorder_point" and
     * "adjustment_reason" here.
     */
    private final Map<String, JComponent> controls = new HashMap<>();
    private JButton chooseImages;
    private JButton retryImages;
    /**
     * True while the owner retries loading images; blocks `submit` and disables the retry and save
     * buttons.
     */
    private boolean retryingImages;
    private JButton createCategory;
    private JComboBox<Choice> categoryChoice;
    private JTable combinationTable;
    private final JPanel variantsBody = Theme.column();
    /**
     * Set by `busy(boolean)` during a save; blocks `submit`, `canLeave` and image picking.
     */
    private boolean busy;
    /**
     * Set only by the "Adjust stock" button; nothing in this class sets it back, so the quantity
     * field stays unlockable for the life of the form.
     */
    private boolean stockUnlocked;
    private JCheckBox inventoryTracking;
    private JButton stockAdjust;
    /**
     * The footer text is rendered from this field by a localized binding, so reassigning it in
     * `busy` or `showError` also changes what a later language refresh shows.
     */
    private UiText messageText
            = ui("changesAreSavedOnlyWhenYouChooseSaveProduct");

    /**
     * `retry` is not stored; the constructor wires it to the retry button once `details()` has
     * created that button.
     */
    ProductForm(ProductDocument draft, StoreProfile store, AccessPolicy access,
                ProductImages images, Consumer<ProductForm> pick,
                Consumer<ProductForm> relatedPicker,
                Consumer<ProductForm> retry,
                Consumer<ProductDocument> save, Runnable cancel) {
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
        // Both bindings call `messageText.render()` lazily instead of capturing a string, so they
        // follow later reassignments of the field.
        LocalizedText.text(message, () -> messageText.render());
        LocalizedText.bind(message, "tooltip", () -> message.setToolTipText(
                messageText.render()));
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(Theme.label("", 28, Theme.INK, true),
                ui(draft.creating ? "newProduct" : "editProduct")));
        Theme.gap(words, 5);
        // A new product shows a fixed localized subtitle; an existing one shows its source title
        // as a plain label that does not change with the language.
        Theme.add(words, draft.creating ? LocalizedText.text(Theme.label("", 13, Theme.MUTED,
                        false),
                ui("buildAProductYourCustomersWillLove"))
                : Theme.label(draft.source.path("title").asText(), 13,
                Theme.MUTED, false));
        heading.add(words);
        heading.add(LocalizedText.action(ui("back"), "backFromProductEditor",
                false, this::cancel), BorderLayout.WEST);
        add(heading, BorderLayout.NORTH);
        // These English strings are the JList values and the CardLayout keys at the same time;
        // `sectionText` maps them to localized keys for display, and `variantDetails` shows the
        // "Variants" card by this exact name, so a rename must change all three places.
        String[] names = {"Details & images", "Pricing & VAT", "Inventory",
                "Variants", "Organisation", "Shipping", "More settings"};
        JList<String> navigation = new JList<>(names);
        navigation.setName("productSections");
        navigation.setFixedCellHeight(48);
        navigation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Paints the localized text for each entry instead of the raw English key.
        navigation.setCellRenderer((list, value, index, selected, focus) -> {
            JLabel row = (JLabel) new DefaultListCellRenderer()
                    .getListCellRendererComponent(list,
                            sectionText(value).render(), index, selected,
                            focus);
            row.setBorder(Theme.pad(0, 10));
            return row;
        });
        // The renderer reads `render()` on every paint, so a repaint is enough to switch language.
        LocalizedText.bind(navigation, "items", navigation::repaint);
        navigation.setFont(Theme.font(13, true));
        navigation.setBackground(Theme.color(ColorToken.PRODUCT_NAVIGATION));
        navigation.setSelectionBackground(Theme.color(ColorToken.HOME_TODAY));
        navigation.setSelectionForeground(Theme.BLUE);
        navigation.setBorder(Theme.pad(8, 8));
        JScrollPane rail = Theme.scroll(navigation);
        rail.setPreferredSize(new Dimension(174, 200));
        JPanel editor = Theme.panel(new BorderLayout(18, 0));
        editor.add(rail, BorderLayout.WEST);
        editor.add(sections);
        add(editor);
        section(names[0], details());
        section(names[1], pricing());
        section(names[2], inventory());
        section(names[3], variants());
        section(names[4], organisation());
        section(names[5], shipping());
        section(names[6], advanced());
        // Adjusting events are skipped so the card changes once per selection. Selecting index 0
        // below fires this listener and shows the first card.
        navigation.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                cards.show(sections, navigation.getSelectedValue());
            }
        });
        navigation.setSelectedIndex(0);
        // Below 850 px of form width the navigation rail shrinks from 174 to 148 px.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                rail.setPreferredSize(new Dimension(
                        getWidth() < 850 ? 148 : 174, 200));
                editor.revalidate();
            }
        });
        Theme.Rounded footer = new Theme.Rounded(ColorToken.CARD, ColorToken.MEDIA_TILE_EDGE, 16);
        footer.setLayout(new BorderLayout(12, 0));
        footer.setBorder(Theme.pad(12, 16));
        message.setName("productSaveMessage");
        footer.add(message);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(LocalizedText.action(ui("cancel"), "cancelProduct", false, this::cancel));
        // The label is "Create product" for a new draft and "Save product" otherwise; `busy` swaps
        // it to "Saving" and back.
        saveButton = LocalizedText.action(ui(draft.creating ? "createProduct"
                : "saveProduct"), "saveProduct", true, this::submit);
        actions.add(saveButton);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        // The retry button was created in `details()` with an empty action, so the real handler is
        // attached here.
        retryImages.addActionListener(e -> retry.accept(this));
        // Gallery and inventory states are computed once here after all sections exist; later
        // changes call them again.
        refreshGallery();
        updateInventoryAccess();
        // Runs after every section is built, so `restrictBasic` can walk the whole component tree.
        // `busy(true)` later records these disabled states, so a save does not re-enable them.
        if ("basic".equals(store.contractType())) {
            restrictBasic(sections);
        }
    }

    /**
     * The body is added with the NORTH constraint so it keeps its preferred height inside the
     * scroll pane. The scroll pane is named "section-" + name, which `variantDetails` uses to find
     * and replace an older card.
     */
    private void section(String name, JPanel body) {
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        body.setOpaque(true);
        body.setBackground(Theme.color(ColorToken.CARD));
        body.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.color(
                        ColorToken.PRODUCT_SECTION_EDGE)),
                Theme.pad(22, 24)));
        holder.add(body, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(holder);
        scroll.setName("section-" + name);
        scroll.getViewport().setBackground(Theme.color(ColorToken.CARD));
        sections.add(scroll, name);
    }

    /**
     * Every section builder starts from this column and then adds its fields below the title and
     * subtitle.
     */
    private JPanel heading(UiText title, UiText subtitle) {
        JPanel p = Theme.column();
        Theme.add(p, LocalizedText.text(Theme.label("", 20, Theme.INK, true), title));
        Theme.gap(p, 8);
        Theme.add(p, LocalizedText.copy(subtitle, 13, Theme.MUTED, false));
        Theme.gap(p, 22);
        return p;
    }

    private JPanel details() {
        JPanel p = heading(ui("makeAGreatFirstImpression"),
                ui("aClearNameUsefulDescriptionAndGoodImagesHelpYour"));
        field(p, ui("productName"), text(draft.value, "title", "title", true),
                null);
        JTextPane description = new JTextPane();
        description.setName("product-description");
        description.setContentType("text/html");
        // Null when the draft has no description, which the listener below uses to remove the key
        // again instead of writing one.
        JsonNode originalValue = draft.value.get("description");
        String original = originalValue == null ? ""
                : originalValue.asText("");
        // The first pattern removes every tag except p, b, strong, i, em, u, ul, ol, li, br and
        // h1–h6. The second rewrites the kept tags without attributes, so `<p class="x">Hi
        // <span>there</span></p>` becomes `<p>Hi there</p>`.
        description.setText(original
                .replaceAll(
                        "(?is)<(?!/?(?:p|b|strong|i|em|u|ul|ol|li|br|h[1-6])\\b)[^>]*>",
                        "")
                .replaceAll(
                        "(?is)<(/?)(p|b|strong|i|em|u|ul|ol|li|br|h[1-6])[^>]*>",
                        "<$1$2>"));
        description.setCaretPosition(0);
        description.setBorder(Theme.pad(12, 12));
        // JTextPane rewrites HTML into its own form, so edits are compared with the pane's first
        // output rather than the stored string. If the text returns to that output, the original
        // JSON value (or its absence) is restored instead of the rewritten markup.
        String initialMarkup = descriptionMarkup(description);
        description.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            String markup = descriptionMarkup(description);
            if (initialMarkup.equals(markup)) {
                if (originalValue == null) {
                    draft.value.remove("description");
                } else {
                    draft.value.set("description", originalValue);
                }
            } else {
                draft.value.put("description", markup);
            }
        }));
        JPanel rich = Theme.panel(new BorderLayout());
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        // StyledEditorKit actions apply to the focused text pane, so these buttons act on the
        // description editor.
        JButton bold = LocalizedText.button(PREFIX + "bold", false);
        bold.addActionListener(new StyledEditorKit.BoldAction());
        tools.add(bold);
        JButton italic = LocalizedText.button(PREFIX + "italic", false);
        italic.addActionListener(new StyledEditorKit.ItalicAction());
        tools.add(italic);
        rich.add(tools, BorderLayout.NORTH);
        JScrollPane sc = new JScrollPane(description);
        sc.setPreferredSize(new Dimension(420, 120));
        rich.add(sc);
        JPanel descriptionBox = Theme.column();
        field(descriptionBox, ui("description"), rich,
                ui("describeTheMaterialsSizeOrAnythingCustomersShouldKnow"));
        JPanel imageBox = Theme.column();
        Theme.add(imageBox, LocalizedText.text(Theme.label("", 15, Theme.INK, true),
                ui("productImages")));
        Theme.gap(imageBox, 8);
        Theme.add(imageBox, gallery);
        Theme.gap(imageBox, 12);
        // The check repeats the button's enabled state so the picker never opens while the gallery
        // is unavailable.
        chooseImages = LocalizedText.action(ui("chooseImages"),
                "chooseProductImages", false,
                () -> {
                    if (draft.galleryAvailable()) {
                        pick.accept(this);
                    }
                });
        // Starts with an empty action; the constructor adds the listener that calls the owner's
        // retry callback.
        retryImages = LocalizedText.action(ui("retryImages"),
                "retryProductImages", false, () -> {
                });
        Theme.add(imageBox, chooseImages);
        Theme.gap(imageBox, 8);
        Theme.add(imageBox, retryImages);
        Theme.gap(imageBox, 18);
        JPanel split = Theme.panel(new BorderLayout(24, 18));
        split.add(descriptionBox);
        imageBox.setPreferredSize(new Dimension(270, 250));
        split.add(imageBox, BorderLayout.EAST);
        // Below 730 px of width the image box moves above the description. `narrow` is null until
        // the first resize, so the first event always lays out, and later events re-layout only
        // when the width crosses the threshold.
        split.addComponentListener(new ComponentAdapter() {
            private Boolean narrow;

            @Override
            public void componentResized(ComponentEvent e) {
                boolean small = split.getWidth() < 730;
                if (narrow != null && narrow == small) {
                    return;
                }
                narrow = small;
                split.removeAll();
                if (small) {
                    split.add(imageBox, BorderLayout.NORTH);
                    split.add(descriptionBox);
                } else {
                    split.add(descriptionBox);
                    split.add(imageBox, BorderLayout.EAST);
                }
                split.revalidate();
            }
        });
        Theme.add(p, split);
        return p;
    }

    /**
     * Rebuilds the gallery from the draft each time; called after every add or remove and by the
     * owner after loading or retrying images. The list shown is the loaded gallery minus
     * `removals`, plus `additions`: gallery A, B, C with removals {B} and additions {D} shows A,
     * C, D.
     */
    void refreshGallery() {
        gallery.removeAll();
        chooseImages.setEnabled(draft.galleryAvailable() && !busy);
        // The retry button is shown only while the gallery failed to load; choosing images is
        // disabled in that case and during a save.
        retryImages.setVisible(!draft.galleryAvailable());
        retryImages.setEnabled(!busy && !retryingImages);
        LoadingIndicator.setBusy(retryImages, retryingImages);
        // Without a loaded gallery only a warning is shown, so no removals or additions can be
        // made from here.
        if (!draft.galleryAvailable()) {
            JTextArea note = LocalizedText.copy(
                    ui("imagesCouldNotBeLoadedYouCanStillEditAnd"),
                    13, Theme.color(ColorToken.WARNING), false);
            note.setName("productImagesUnavailable");
            note.setPreferredSize(new Dimension(250, 104));
            Theme.add(gallery, note);
            gallery.revalidate();
            gallery.repaint();
            return;
        }
        JPanel tiles = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        List<JsonNode> current = new ArrayList<>();
        for (JsonNode m : draft.gallery) {
            if (!draft.removals.contains(m.path("media_id").asText())) {
                current.add(m);
            }
        }
        current.addAll(draft.additions.values());
        for (JsonNode media : current) {
            String id = media.path("media_id").asText();
            JPanel tile = Theme.panel(new BorderLayout(0, 6));
            // Uses the media's file name as the thumbnail caption, falling back to the localized
            // "Product image" text.
            ProductImages.Thumbnail image = new ProductImages.Thumbnail(
                    media.path("file_name").asText(
                            ui("productImage").render()));
            image.setPreferredSize(new Dimension(124, 104));
            images.load(media.path("url").asText(), image);
            tile.add(image);
            tile.add(LocalizedText.action(ui("remove"),
                    "removeImage-" + id, false,
                    () -> {
                        // A newly added image is simply dropped from `additions`; an existing one
                        // has its id recorded in `removals`, so `draft.gallery` itself is never
                        // changed here.
                        if (draft.additions.containsKey(id)) {
                            draft.additions.remove(id);
                        } else {
                            draft.removals.add(id);
                        }
                        refreshGallery();
                    }), BorderLayout.SOUTH);
            tiles.add(tile);
        }
        // Shows a placeholder card when every image was removed or none exist; otherwise the tiles
        // sit in a horizontally scrolling row.
        if (current.isEmpty()) {
            Theme.Rounded empty = new Theme.Rounded(ColorToken.PRODUCT_EMPTY, ColorToken.PRODUCT_EMPTY_EDGE, 14);
            empty.setLayout(new BorderLayout(0, 12));
            empty.setBorder(Theme.pad(18, 16));
            empty.add(new JLabel(new Theme.Glyph("grid", 32,
                    ColorToken.PRODUCT_EMPTY_ICON)), BorderLayout.NORTH);
            empty.add(LocalizedText.copy(
                    ui("chooseImagesFromYourLibraryOrUploadNewPhotos"),
                    13, Theme.MUTED, false));
            empty.setPreferredSize(new Dimension(250, 142));
            empty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 142));
            Theme.add(gallery, empty);
        } else {
            JScrollPane row = Theme.scroll(tiles);
            row.setPreferredSize(new Dimension(400, 166));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));
            row.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            Theme.add(gallery, row);
        }
        gallery.revalidate();
        gallery.repaint();
    }

    /**
     * Called by the owner around an image retry. Save stays disabled while either a retry or a
     * save is running.
     */
    void retryingImages(boolean value) {
        retryingImages = value;
        retryImages.setEnabled(!value && !busy);
        LoadingIndicator.setBusy(retryImages, value);
        saveButton.setEnabled(!busy && !value);
    }

    boolean retryingImages() {
        return retryingImages;
    }

    /**
     * Price fields follow `access.productPrices()`; the VAT exemption checkbox is always enabled.
     */
    private JPanel pricing() {
        JPanel p = heading(ui("pricingVat"),
                ui("setSellingPricesAndVatTreatment",
                        Map.of("value1",
                                Money.unit(store.currency()))));
        if (!access.productPrices()) {
            notice(p, ui("yourRoleCanViewThesePricesButCannotChangeThem"));
        }
        field(p, ui("sellingPrice"),
                number(draft.value, "retail_price", "retail_price",
                        access.productPrices()), null);
        field(p, ui("costPrice"), sensitiveCost(),
                ui("costStartsHiddenShowingItDoesNotChangeYourPermission"));
        field(p, ui("onSale"), check(draft.value, "on_sales",
                ui("useAPromotionalPrice"), access.productPrices()), null);
        field(p, ui("salePrice"), number(draft.value, "sales_price",
                "sales_price", access.productPrices()), null);
        field(p, ui("vat"),
                check(draft.value, "exempt_vat",
                        ui("thisProductIsExemptFromVat"),
                        true),
                ui("taxCalculationFollowsTheStoreSCurrentVatSettings"));
        field(p, ui("flexiblePricing"), check(draft.value, "dynamic_pricing",
                ui("allowAPriceWithinARange"), access.productPrices()),
                null);
        field(p, ui("minimumPrice"),
                number(draft.value, "min_purchase", "min_purchase",
                        access.productPrices()), null);
        field(p, ui("maximumPrice"),
                number(draft.value, "max_purchase", "max_purchase",
                        access.productPrices()),
                ui("setToZeroForNoUpperPriceLimit"));
        return p;
    }

    /**
     * The product-level cost always uses the "supplier_price" key of `draft.value`.
     */
    private JComponent sensitiveCost() {
        return sensitiveCost(draft.value, "supplier_price",
                access.productPrices());
    }

    /**
     * The JSON key is always "supplier_price"; `name` only sets the component name, so variant
     * cost fields stay distinct in `controls`. The value starts hidden behind a "*****" card.
     */
    private JComponent sensitiveCost(ObjectNode value, String name,
                                     boolean editable) {
        JPanel wrap = Theme.panel(new BorderLayout(8, 0));
        JTextField cost = number(value, "supplier_price", name, editable);
        JLabel masked = Theme.label("*****", 17, Theme.INK, true);
        JPanel field = Theme.panel(new CardLayout());
        field.add(masked, "masked");
        field.add(cost, "value");
        wrap.add(field);
        // Created with an empty action; the toggle listener below does the work.
        JButton reveal = LocalizedText.action(ui("show"),
                "revealProductCost", false, () -> {
                });
        reveal.setIcon(new Theme.Glyph("eye", 16, Theme.MUTED));
        // A one-element array gives the lambda a mutable flag that keeps the visible state between
        // clicks.
        boolean[] visible = {false};
        reveal.addActionListener(e -> {
            visible[0] = !visible[0];
            ((CardLayout) field.getLayout()).show(field, visible[0]
                    ? "value" : "masked");
            LocalizedText.text(reveal, ui(visible[0] ? "hide" : "show"));
        });
        wrap.add(reveal, BorderLayout.EAST);
        return wrap;
    }

    /**
     * `draft.value` must contain an "inventory" object: `path` returns a missing node for an
     * absent key, and the cast would throw.
     */
    private JPanel inventory() {
        JPanel p = heading(ui("inventory"),
                ui("keepTrackOfWhatIsAvailableWithIdentifiersThatWork"));
        ObjectNode inventory = (ObjectNode) draft.value.path("inventory");
        inventoryTracking = check(inventory, "track_quantity",
                ui("trackAvailableQuantity"),
                access.productStock());
        field(p, ui("stockTracking"), inventoryTracking, null);
        // Quantity is typed directly only when creating; for an existing product
        // `updateInventoryAccess` enables it only after "Adjust stock".
        JTextField quantity = number(inventory, "quantity", "quantity",
                draft.creating && access.productStock());
        field(p, ui(draft.creating ? "startingQuantity"
                : "quantityInStock"), quantity,
                ui("forBulkPacksThisIsSharedStockInIndividualUnits"));
        if (!draft.creating) {
            // Exists only for existing products. It unlocks the quantity field, then focuses and
            // selects its text so the user can type over it.
            JButton adjust = LocalizedText.action(ui("adjustStock"),
                    "adjustProductStock", false, () -> {
                stockUnlocked = true;
                updateInventoryAccess();
                quantity.requestFocusInWindow();
                quantity.selectAll();
            });
            stockAdjust = adjust;
            adjust.setEnabled(access.productStock());
            Theme.add(p, adjust);
            Theme.gap(p, 14);
        }
        // The adjustment reason is offered only for existing products, next to the quantity it
        // explains.
        if (!draft.creating) field(p, ui("stockAdjustmentReason"),
                text(draft.value, "adjustment_reason", "adjustment_reason",
                        access.productStock()),
                ui("requiredWhenChangingQuantityTheAdjustmentIsRecordedWithThe"));
        field(p, ui("lowStockAlertAt"),
                number(inventory, "reorder_point", "reorder_point",
                        access.productStock()), null);
        field(p, ui("barcode"),
                text(inventory, "barcode", "barcode", true),
                ui("keepLeadingZeroesScanningHereOnlyFillsThisField"));
        // SKU is editable only at creation; the hint tells the user why it is locked afterwards.
        field(p, ui("sku"), text(inventory, "sku", "sku", draft.creating),
                ui(draft.creating
                        ? "leaveBlankToUseTheStoreSGeneratedIdentifier"
                        : "skuIsAssignedAtCreationAndCannotBeChangedHere"));
        field(p, ui("supplier"), choices(draft.value, "supplier_id",
                "suppliers", true), null);
        field(p, ui("warehouse"), choices(draft.value, "warehouse_id",
                "warehouses", true), null);
        return p;
    }

    /**
     * With `has_variants` set and a non-bulk mode, stock is held per combination, so the
     * product-level stock controls are disabled. Quantity also needs creation or an unlocked
     * adjustment, and reorder point is off for a "basic" contract. Example: an existing product
     * without variants, with stock access and not yet unlocked, gets tracking, reorder point and
     * reason enabled but quantity disabled.
     */
    private void updateInventoryAccess() {
        boolean ordinary = draft.value.path("has_variants").asBoolean() && !draft.bulk();
        boolean allowed = access.productStock() && !ordinary;
        if (inventoryTracking != null) inventoryTracking.setEnabled(allowed);
        for (String field : List.of("quantity", "reorder_point", "adjustment_reason")) {
            JComponent c = controls.get(field);
            if (c != null) c.setEnabled(allowed && (!field.equals("quantity") || draft.creating || stockUnlocked)
                    && (!field.equals("reorder_point") || !"basic".equals(store.contractType())));
        }
        if (stockAdjust != null) stockAdjust.setEnabled(allowed);
    }

    /**
     * `variantsBody` is a field so `refreshVariants` can rebuild it in place after each change.
     */
    private JPanel variants() {
        JPanel p = heading(ui("variants"),
                ui("sellDifferentSizesColoursOrPacksWithoutCreatingASeparate"));
        Theme.add(p, variantsBody);
        refreshVariants();
        return p;
    }

    /**
     * Clears and rebuilds the whole variants area from `draft.value` on every call, so controls
     * always match the JSON. Changing groups needs both price and stock permission.
     */
    private void refreshVariants() {
        variantsBody.removeAll();
        boolean allowed = access.productPrices() && access.productStock();
        if (!allowed) {
            notice(variantsBody, ui("changingVariantOptionsRequiresPriceAndStockAccessExistingVariants"));
        }
        Theme.add(variantsBody, check(draft.value, "has_variants",
                ui("thisProductHasVariants"),
                allowed));
        Theme.gap(variantsBody, 14);
        // Requires `draft.value` to hold a "variants" array; the cast would throw on a missing
        // node.
        ArrayNode groups = (ArrayNode) draft.value.path("variants");
        for (int i = 0; i < groups.size(); i++) {
            ObjectNode group = (ObjectNode) groups.get(i);
            JPanel row = Theme.panel(new BorderLayout(8, 0));
            JPanel fields = Theme.panel(new GridLayout(1, 2, 8, 0));
            JTextField name = text(group, "name", "variantName-" + i,
                    allowed);
            LocalizedText.placeholder(name,
                    PREFIX + "optionNameEGSize");
            fields.add(name);
            JTextField options = new JTextField();
            options.setName("variantOptions-" + i);
            // The options are shown comma-joined, and every keystroke replaces the group's options
            // array. Typing "S, M,,L" stores ["S","M","L"].
            List<String> values = new ArrayList<>();
            group.path("options").forEach(v -> values.add(v.asText()));
            options.setText(String.join(", ", values));
            options.setEnabled(allowed);
            options.setPreferredSize(new Dimension(240, 46));
            LocalizedText.placeholder(options,
                    PREFIX + "smallMediumLarge");
            options.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
                ArrayNode a = group.putArray("options");
                Arrays.stream(options.getText().split(",")).map(String::trim)
                        .filter(s -> !s.isBlank()).forEach(a::add);
            }));
            fields.add(options);
            row.add(fields);
            // Copied into a final local so the remove lambda captures this row's position.
            final int index = i;
            JButton remove = LocalizedText.action(ui("remove"),
                    "removeVariant-" + i, false, () -> {
                        if (confirm(ui("removeThisOptionGroupCombinationsAreUpdatedWhenYouChoose"))) {
                            // Only the group is removed; existing combinations stay as they are
                            // until "Build combinations" is run again.
                            groups.remove(index);
                            refreshVariants();
                        }
                    });
            remove.setEnabled(allowed);
            row.add(remove, BorderLayout.EAST);
            Theme.add(variantsBody, row);
            Theme.gap(variantsBody, 10);
        }
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JButton add = LocalizedText.action(ui("addOption"),
                "addVariantOption", false, () -> {
                    // A new group starts with an empty name, active, standard type and no options.
                    groups.addObject().put("name", "").put("active", true).put("variant_type", "standard").putArray("options");
                    refreshVariants();
                });
        // At most three option groups, and none can be added in bulk mode.
        add.setEnabled(allowed && groups.size() < 3 && !draft.bulk());
        actions.add(add);
        JComboBox<String> kind = Theme.comboBox(new String[]{"standard", "bulk"});
        Theme.labels(kind, value -> ui("bulk".equals(value)
                ? "bulkPacksSharedStock" : "separateStockForEachVariant")
                .render());
        LocalizedText.bind(kind, "items", kind::repaint);
        kind.setName("variantStockMode");
        // The stock mode follows `draft.bulk()` and can be changed only while creating.
        kind.setSelectedIndex(draft.bulk() ? 1 : 0);
        kind.setEnabled(allowed && draft.creating);
        kind.addActionListener(e -> {
            // Bulk mode allows a single group. Resetting the index fires this listener again with
            // index 0, which writes "standard" to every group before this call returns.
            if (groups.size() > 1 && kind.getSelectedIndex() == 1) {
                kind.setSelectedIndex(0);
                notice(variantsBody, ui("bulkProductsCanHaveOnlyOneOptionGroup"));
                return;
            }
            // The mode is written to every group as its "variant_type", then the add button and
            // inventory access are recomputed from `draft.bulk()`.
            for (JsonNode g : groups) ((ObjectNode) g).put("variant_type",
                    kind.getSelectedIndex() == 1 ? "bulk" : "standard");
            add.setEnabled(allowed && groups.size() < 3 && !draft.bulk());
            updateInventoryAccess();
        });
        actions.add(kind);
        Theme.add(variantsBody, actions);
        Theme.gap(variantsBody, 12);
        // Validation failures from `buildCombinations` are thrown as exceptions and shown through
        // `modelError`; on failure the draft is left unchanged.
        JButton generate = LocalizedText.action(ui("buildCombinations"),
                "buildCombinations", false, () -> {
                    try {
                        buildCombinations();
                        refreshVariants();
                    } catch (Exception ex) {
                        showError(modelError(ex.getMessage()));
                    }
                });
        generate.setEnabled(allowed);
        Theme.add(variantsBody, generate);
        Theme.gap(variantsBody, 18);
        // Requires a "variant_combinations" array in `draft.value`. The table and buttons appear
        // only when at least one combination exists.
        ArrayNode combinations = (ArrayNode) draft.value.path("variant_combinations");
        if (!combinations.isEmpty()) {
            UiText[] labels = {ui("combination"), ui("sellingPrice"),
                    ui("salePrice"), ui("onSale"), ui("stock"),
                    ui("barcode"), ui("unitsPack"), ui("active")};
            // Column order of `keys` matches `labels`; columns 3 and 7 hold booleans and the rest
            // are shown as text.
            String[] keys = {"name", "retail_price", "sales_price", "on_sales", "qty", "barcode", "sku_quantity", "active"};
            AbstractTableModel model = new AbstractTableModel() {
                @Override
                public int getRowCount() {
                    return combinations.size();
                }

                @Override
                public int getColumnCount() {
                    return labels.length;
                }

                @Override
                public String getColumnName(int c) {
                    return labels[c].render();
                }

                @Override
                public Class<?> getColumnClass(int c) {
                    return c == 3 || c == 7 ? Boolean.class : String.class;
                }

                @Override
                public boolean isCellEditable(int r, int c) {
                    // Prices need price permission. Stock quantity is editable only in standard
                    // mode and units-per-pack only in bulk mode. Barcode and active need general
                    // edit permission.
                    return switch (c) {
                        case 1, 2, 3 -> access.productPrices();
                        case 4 -> access.productStock() && !draft.bulk();
                        case 6 -> access.productStock() && draft.bulk();
                        case 5, 7 -> access.editProducts();
                        default -> false;
                    };
                }

                @Override
                public Object getValueAt(int r, int c) {
                    JsonNode n = combinations.get(r).path(keys[c]);
                    return c == 3 || c == 7 ? n.asBoolean() : n.asText("");
                }

                @Override
                public void setValueAt(Object v, int r, int c) {
                    ObjectNode n = (ObjectNode) combinations.get(r);
                    // Booleans are stored as JSON booleans, and the barcode as text so leading
                    // zeroes stay. Every other column goes through `putNumber`.
                    if (c == 3 || c == 7) n.put(keys[c], Boolean.TRUE.equals(v));
                    else if (c == 5) n.put(keys[c], String.valueOf(v));
                    else putNumber(n, keys[c], String.valueOf(v));
                    fireTableCellUpdated(r, c);
                }
            };
            combinationTable = new JTable(model);
            combinationTable.setName("productCombinations");
            combinationTable.setRowHeight(46);
            combinationTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            combinationTable.setShowGrid(false);
            combinationTable.setIntercellSpacing(new Dimension(8, 3));
            combinationTable.getTableHeader().setFont(Theme.font(12, true));
            combinationTable.getTableHeader().setPreferredSize(new Dimension(800, 40));
            // The combination column is 165 px, barcode 150 px and the rest 110 px; auto-resize is
            // off, so the table scrolls sideways.
            for (int c = 0; c < labels.length; c++) combinationTable.getColumnModel().getColumn(c).setPreferredWidth(
                    c == 0 ? 165 : c == 5 ? 150 : 110);
            localizedHeaders(combinationTable, labels);
            JScrollPane table = new JScrollPane(combinationTable);
            TouchScrollSupport.install(table);
            // Height is 46 px per row plus 62 px for the header, capped at 400: three rows give
            // 200 px, eight rows 430 px, which is capped to 400.
            table.setPreferredSize(new Dimension(650, Math.min(400, combinations.size() * 46 + 62)));
            table.setMaximumSize(new Dimension(Integer.MAX_VALUE, 440));
            Theme.add(variantsBody, table);
            Theme.gap(variantsBody, 12);
            Theme.add(variantsBody, LocalizedText.copy(ui("scrollAcrossForBarcodeAndPackSettingsExistingNamesAnd"), 12, Theme.MUTED, false));
            // Each combination gets a "More" button that opens its detail card.
            for (int i = 0; i < combinations.size(); i++) {
                ObjectNode c = (ObjectNode) combinations.get(i);
                final int idx = i;
                JButton edit = LocalizedText.action(
                        ui("more", Map.of("value1", c.path("name").asText())),
                        "variantDetails-" + i, false,
                        () -> variantDetails(c, idx, allowed));
                Theme.add(variantsBody, edit);
                Theme.gap(variantsBody, 6);
            }
        }
        updateInventoryAccess();
        variantsBody.revalidate();
        variantsBody.repaint();
    }

    /**
     * Builds a detail card for combination `i` that edits its JSON object directly, and replaces
     * any earlier card of the same name so repeated opens do not pile up.
     */
    private void variantDetails(ObjectNode c, int i, boolean allowed) {
        JPanel p = heading(UiText.literal(c.path("name").asText()),
                ui("additionalSettingsForThisVariantChangesStayInTheProduct"));
        Theme.add(p, LocalizedText.action(ui("allVariants"),
                "backToVariants", false,
                () -> cards.show(sections, "Variants")));
        Theme.gap(p, 16);
        field(p, ui("costPrice"), sensitiveCost(c,
                "comb-" + i + "-supplier_price", access.productPrices()), null);
        // sku and adjustment_reason are text fields; the other keys are numbers. SKU follows
        // creation, reason and reorder point need stock permission, and min/max need price
        // permission. The default branch passes the key unchanged, so sku and max_purchase look up
        // their own names.
        for (String key : List.of("reorder_point", "sku", "adjustment_reason", "min_purchase", "max_purchase")) {
            field(p, ui(switch (key) {
                        case "reorder_point" -> "reorderPoint";
                        case "adjustment_reason" -> "adjustmentReason";
                        case "min_purchase" -> "minPurchase";
                        default -> key;
                    }),
                    key.equals("sku") || key.equals("adjustment_reason") ? text(c, key, "comb-" + i + "-" + key,
                            key.equals("sku") ? draft.creating : access.productStock())
                            : number(c, key, "comb-" + i + "-" + key,
                            key.equals("reorder_point") ? access.productStock() : access.productPrices()), null);
        }
        field(p, ui("trackStock"),
                check(c, "track_quantity", ui("trackThisVariantSQuantity"),
                        access.productStock() && !draft.bulk()), null);
        field(p, ui("flexiblePrice"),
                check(c, "dynamic_pricing", ui("allowAPriceRange"),
                        access.productPrices()), null);
        // Matches the "section-" + name naming used by `section`, so an older card for the same
        // index is found and removed first.
        String name = "variantDetails" + i;
        for (Component existing : sections.getComponents()) {
            if (("section-" + name).equals(existing.getName())) {
                sections.remove(existing);
            }
        }
        section(name, p);
        cards.show(sections, name);
    }

    /**
     * Builds the cross product of all option groups into `variant_combinations`, starting from one
     * empty prefix. Groups Size [S, M] then Colour [Red, Blue] give S, M after the first group and
     * S/Red, M/Red, S/Blue, M/Blue after the second, because options form the outer loop.
     * `modelError` matches these exception messages exactly, so both places must change together.
     */
    private void buildCombinations() {
        ArrayNode groups = (ArrayNode) draft.value.path("variants");
        ArrayNode old = (ArrayNode) draft.value.path("variant_combinations");
        List<String> names = new ArrayList<>(List.of(""));
        Set<String> groupNames = new HashSet<>();
        if (groups.isEmpty()) {
            throw new IllegalArgumentException("Add at least one option group.");
        }
        for (JsonNode g : groups) {
            String name = g.path("name").asText().trim();
            // Group names must be non-blank and unique ignoring case; "Size" and "size" are
            // rejected.
            if (name.isBlank() || !groupNames.add(
                    name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        "Each option group needs a different name.");
            }
            List<String> next = new ArrayList<>();
            Set<String> optionNames = new HashSet<>();
            for (JsonNode option : g.path("options")) {
                String v = option.asText().trim();
                // "/" joins option names in combination names, so it is forbidden inside an
                // option. Duplicates are checked ignoring case within one group.
                if (v.isBlank() || v.contains(
                        "/") || !optionNames.add(
                        v.toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException(
                            "Use different option names, without / characters.");
                }
                for (String prefix : names) next.add(prefix.isEmpty() ? v
                        : prefix + "/" + v);
            }
            // Checked after each group: 10 × 10 passes with 100, but a third group of two reaches
            // 200 and is rejected. A group with no options gives 0 and is rejected too.
            if (next.isEmpty() || next.size() > 150) {
                throw new IllegalArgumentException(
                        "Use between 1 and 150 combinations.");
            }
            names = next;
        }
        // Any stored combination whose name is no longer produced triggers a confirmation.
        // Cancelling returns before anything is written, so the draft is untouched.
        Set<String> wanted = new HashSet<>();
        names.forEach(n -> wanted.add(n.toLowerCase(Locale.ROOT)));
        boolean removes = false;
        for (JsonNode c : old) {
            if (!wanted.contains(c.path("name").asText().toLowerCase(
                    Locale.ROOT))) {
                removes = true;
            }
        }
        if (removes && !confirm(ui("someExistingCombinationsWillBeRemovedWhenThisProductIs"))) {
            return;
        }
        ArrayNode result = Json.MAPPER.createArrayNode();
        for (String name : names) {
            ObjectNode found = null;
            // Matches ignore case, and a match keeps a deep copy of the old entry, including its
            // original name casing and all settings. If several old entries match, the last one
            // wins.
            for (JsonNode c : old) if (name.equalsIgnoreCase(c.path("name").asText())) found = ((ObjectNode) c).deepCopy();
            if (found == null) {
                // New combinations start untracked, active, not on sale, with zero stock and one
                // unit per pack. Their prices are copied from the product-level fields.
                found = Json.MAPPER.createObjectNode().put("name", name).put("qty", 0).put("sku_quantity", 1)
                        .put("track_quantity", false).put("active", true).put("on_sales", false).put("barcode", "")
                        .put("sku", "").put("reorder_point", 0);
                for (String field : List.of("retail_price", "supplier_price", "sales_price")) found.set(field, draft.value.path(field));
            }
            result.add(found);
        }
        // Replaces the whole array and forces `has_variants` on; the caller's `refreshVariants`
        // then rebuilds the checkbox and table from it.
        draft.value.set("variant_combinations", result);
        draft.value.put("has_variants", true);
    }

    private JPanel organisation() {
        JPanel p = heading(ui("organisationSelling"),
                ui("setAvailabilityAndOrganiseThisProduct"));
        // Choices load from `draft.extras`; when they failed, the lists are disabled but saved ids
        // still show through their "current selection" entries.
        if (!draft.extrasAvailable) {
            notice(p, ui("someChoicesCouldNotBeLoadedSavedSelectionsAreKept"));
        }
        // Any stored status other than "ACTIVE" shows as disabled, and a selection writes back
        // only "ACTIVE" or "DISABLED".
        JComboBox<String> status = Theme.comboBox(new String[]{"DISABLED",
                "ACTIVE"});
        Theme.labels(status, value -> ui("ACTIVE".equals(value)
                ? "activeAvailableForSale"
                : "disabledKeepOffSale").render());
        LocalizedText.bind(status, "items", status::repaint);
        status.setName("product-status");
        status.setSelectedIndex("ACTIVE".equals(
                draft.value.path("status").asText()) ? 1 : 0);
        status.addActionListener(e -> draft.value.put("status",
                status.getSelectedIndex() == 1 ? "ACTIVE" : "DISABLED"));
        field(p, ui("availability"), status, null);
        // Kept in a field so `categoryCreated` can add and select a new category later.
        categoryChoice = choices(draft.value, "category_id", "categories",
                true);
        JPanel categoryRow = Theme.panel(new BorderLayout(8, 0));
        categoryRow.add(categoryChoice);
        // Hidden with an empty action until the owner calls `categoryCreation`.
        createCategory = LocalizedText.action(ui("newCategory"),
                "newProductCategory", false, () -> {
                });
        createCategory.setVisible(false);
        categoryRow.add(createCategory, BorderLayout.EAST);
        field(p, ui("category"), categoryRow, null);
        field(p, ui("brand"), choices(draft.value, "brand_id", "brands",
                true), null);
        field(p, ui("collections"), multi("collections"), null);
        field(p, ui("salesChannels"), multi("sales_channels"),
                ui("chooseSalesChannelsForThisProduct"));
        field(p, ui("productTags"), tags(),
                ui("chooseTheStoreSTagsForStorefrontGroupsSuchAs"));
        return p;
    }

    /**
     * Tags are stored as one comma-separated string. Stored tags that are not among the store's
     * standard tags stay in `selected` and are written back unchanged. LinkedHashSet keeps their
     * stored order and appends newly chosen tags.
     */
    private JComponent tags() {
        JPanel panel = Theme.panel(new GridLayout(0, 2, 8, 8));
        Set<String> selected = new LinkedHashSet<>();
        Arrays.stream(draft.value.path("tags").asText("").split(","))
                .map(String::trim).filter(s -> !s.isBlank()).forEach(selected::add);
        for (JsonNode tag : draft.extras.path("standard_tags")) {
            String value = tag.asText();
            // Underscores are shown as spaces, but the raw value is what gets stored.
            JToggleButton button = new JToggleButton(value.replace('_', ' '),
                    selected.contains(value));
            button.setName("product-tag-" + value);
            button.setFont(Theme.font(12, true));
            button.setPreferredSize(new Dimension(180, 42));
            // FlatLaf reads this client property to style the rounded toggle in its selected
            // colours.
            button.putClientProperty("FlatLaf.style",
                    "arc: 12; selectedBackground: "
                            + Theme.style(ColorToken.ACTION_PRIMARY)
                            + "; selectedForeground: "
                            + Theme.style(
                            ColorToken.ACTION_ON_PRIMARY));
            button.addActionListener(e -> {
                if (button.isSelected()) {
                    selected.add(value);
                } else {
                    selected.remove(value);
                }
                draft.value.put("tags", String.join(",", selected));
            });
            panel.add(button);
        }
        if (panel.getComponentCount() == 0) {
            panel.add(LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
                    ui("noTagsAvailableForThisStore")));
        }
        return panel;
    }

    /**
     * Every shipping field is always editable; only the unit lists depend on the loaded extras.
     */
    private JPanel shipping() {
        JPanel p = heading(ui("shipping"),
                ui("shippingDetailsHelpTheStorefrontGiveCustomersTheRightInformation"));
        field(p, ui("delivery"), check(draft.value, "free_delivery",
                ui("offerFreeDelivery"),
                true), null);
        field(p, ui("weight"), number(draft.value, "weight", "weight", true),
                null);
        // Falls back to kg and g when the store supplies no weight units.
        field(p, ui("weightUnit"), enumChoice("weight_unit", "weight_units",
                List.of("kg", "g")), null);
        field(p, ui("deliveryTimeMinimum"), number(draft.value,
                "shipping_duration_min", "shipping_duration_min", true), null);
        field(p, ui("deliveryTimeMaximum"), number(draft.value,
                "shipping_duration_max", "shipping_duration_max", true), null);
        field(p, ui("deliveryTimeUnit"), enumChoice(
                "shipping_duration_metric",
                "shipping_duration_metrics",
                List.of("days")), null);
        return p;
    }

    /**
     * On a "basic" contract every text field except the checkout message is disabled, along with
     * expiry tracking and related products. Their stored values are kept.
     */
    private JPanel advanced() {
        JPanel p = heading(ui("moreProductSettings"),
                ui("optionalDetailsForTheStorefrontAndYourTeam"));
        boolean enabled = !"basic".equals(store.contractType());
        if (!enabled) {
            notice(p, ui("yourCurrentPlanDoesNotIncludeAdvancedOptionsExistingValues"));
        }
        for (String key : List.of("code", "seo_title", "seo_desc", "seo_tags", "checkout_message", "expiry_date",
                "manufacturing_date", "demo_link")) {
            field(p, ui(switch (key) {
                        case "code" -> "productCode";
                        case "seo_title" -> "searchEngineTitle";
                        case "seo_desc" -> "searchEngineDescription";
                        case "seo_tags" -> "searchKeywords";
                        case "checkout_message" -> "checkoutMessage";
                        case "expiry_date" -> "expiryDate";
                        case "manufacturing_date" -> "manufacturingDate";
                        default -> "demoLink";
                    }),
                    text(draft.value, key, key,
                            enabled || key.equals(
                                    "checkout_message")),
                    key.endsWith("date") ? ui("useYyyyMmDdOrKeepTheExistingDate") : null);
        }
        field(p, ui("expiryTracking"),
                check(draft.value, "has_expiry",
                        ui("thisItemHasAnExpiryDate"), enabled), null);
        // Gender and age group have no fallback list, so without extras only "Not set" and any
        // stored value are offered.
        field(p, ui("gender"), enumChoice("gender", "genders", List.of()),
                null);
        field(p, ui("ageGroup"), enumChoice("age_group", "age_groups", List.of()), null);
        field(p, ui("demoLinkType"), enumChoice("demo_link_type",
                "demo_link_types",
                List.of("youtube", "vimeo", "url", "uploaded")), null);
        field(p, ui("specifications"), specifications(true),
                ui("nameAndValuePairsShownWithTheProductExistingMetadata"));
        JButton related = LocalizedText.action(ui("chooseRelatedProducts"),
                "chooseRelatedProducts", false,
                () -> relatedPicker.accept(this));
        related.setEnabled(enabled);
        Theme.add(p, related);
        Theme.gap(p, 10);
        Theme.add(p, LocalizedText.copy(
                ui("relatedProductsEmbeddedDemosCheckoutFormsAndDownloadableMetadataStay"),
                13, Theme.MUTED, false));
        return p;
    }

    /**
     * If the draft has no specifications array, a new detached array is used; it is attached to
     * `draft.value` only on the first edit, add or remove.
     */
    private JComponent specifications(boolean enabled) {
        ArrayNode rows = draft.value.path("specifications").isArray()
                ? (ArrayNode) draft.value.path("specifications")
                : Json.MAPPER.createArrayNode();
        UiText[] headers = {
                ui("specification"),
                ui("value")};
        AbstractTableModel model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int c) {
                return headers[c].render();
            }

            @Override
            public boolean isCellEditable(int r, int c) {
                return enabled;
            }

            @Override
            public Object getValueAt(int r, int c) {
                // Column 0 edits the row's "label" and column 1 its "val".
                return rows.get(r).path(c == 0 ? "label" : "val").asText();
            }

            @Override
            public void setValueAt(Object v, int r, int c) {
                ObjectNode row = (ObjectNode) rows.get(r);
                row.put(c == 0 ? "label" : "val", String.valueOf(v));
                // The first label typed becomes the row's "name" only when it has none, so
                // existing names are not overwritten.
                if (c == 0 && !row.hasNonNull("name")) {
                    row.put("name", String.valueOf(v));
                }
                draft.value.set("specifications", rows);
                fireTableCellUpdated(r, c);
            }
        };
        JTable table = new JTable(model);
        localizedHeaders(table, headers);
        table.setName("productSpecifications");
        table.setRowHeight(44);
        // Commits a cell edit when focus leaves the table, so moving to another control does not
        // lose the typed value.
        table.putClientProperty("terminateEditOnFocusLost",
                true);
        JScrollPane sc = new JScrollPane(table);
        TouchScrollSupport.install(sc);
        sc.setPreferredSize(new Dimension(430, 190));
        JPanel box = Theme.panel(new BorderLayout(0, 8));
        box.add(sc);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JButton add = LocalizedText.action(ui("addSpecification"),
                "addSpecification", false, () -> {
                    // New rows get an empty label and value with string data and text input types.
                    rows.addObject().put("label", "").put("val", "").put("data_type", "string").put("input_type", "text");
                    draft.value.set("specifications", rows);
                    model.fireTableDataChanged();
                });
        add.setEnabled(enabled);
        actions.add(add);
        JButton remove = LocalizedText.action(ui("removeSelected"),
                "removeSpecification", false, () -> {
                    // The table has no sorter, so the selected view row is also the index in the
                    // JSON array.
                    int r = table.getSelectedRow();
                    if (r >= 0) {
                        rows.remove(r);
                        draft.value.set("specifications", rows);
                        model.fireTableDataChanged();
                    }
                });
        remove.setEnabled(enabled);
        actions.add(remove);
        box.add(actions, BorderLayout.SOUTH);
        return box;
    }

    /**
     * Offers a "None" entry with an empty id, then the extras items titled by name, then title,
     * then type, then id. A stored id missing from the extras is added as a "current selection"
     * entry so it survives a failed load. The list is disabled whenever extras did not load.
     */
    private JComboBox<Choice> choices(ObjectNode target, String key,
                                      String source, boolean enabled) {
        List<Choice> list = new ArrayList<>();
        list.add(new Choice("", ui("none")));
        for (JsonNode n : draft.extras.path(source)) {
            list.add(new Choice(n.path("id").asText(), Json.text(n, "name", Json.text(n, "title", Json.text(n, "type",
                    n.path("id").asText())))));
        }
        String current = target.path(key).asText("");
        if (!current.isBlank() && list.stream().noneMatch(c -> c.id.equals(current))) {
            list.add(new Choice(current, ui("currentSelection",
                    Map.of("value1", current))));
        }
        JComboBox<Choice> box = Theme.comboBox(list.toArray(Choice[]::new));
        Theme.labels(box, value -> value instanceof Choice choice
                ? choice.title.render() : "");
        LocalizedText.bind(box, "items", box::repaint);
        box.setName("product-" + key);
        // The initial selection is set before the listener is attached, so opening the form writes
        // nothing.
        list.stream().filter(c -> c.id.equals(current)).findFirst().ifPresent(box::setSelectedItem);
        box.setEnabled(enabled && draft.extrasAvailable);
        box.addActionListener(e -> {
            Choice c = (Choice) box.getSelectedItem();
            // "None" stores JSON null; any other id is parsed as a long, so non-empty ids must be
            // numeric.
            if (c.id.isBlank()) target.putNull(key);
            else target.put(key, Long.parseLong(c.id));
        });
        return box;
    }

    /**
     * One checkbox per item in the extras list. Each toggle rewrites the whole array as longs in
     * set order, and stored ids missing from the extras stay in `selected` and are kept.
     */
    private JComponent multi(String key) {
        JPanel p = Theme.column();
        Set<String> selected = new LinkedHashSet<>();
        draft.value.path(key).forEach(value -> selected.add(value.asText()));
        for (JsonNode n : draft.extras.path(key)) {
            String id = n.path("id").asText();
            JCheckBox check = new JCheckBox(Json.text(n, "name", Json.text(n, "title", Json.text(n, "type", id))),
                    selected.contains(id));
            check.setName("product-" + key + "-" + id);
            check.setOpaque(false);
            check.setPreferredSize(new Dimension(400, 40));
            check.addActionListener(e -> {
                if (check.isSelected()) selected.add(id);
                else selected.remove(id);
                ArrayNode a = draft.value.putArray(key);
                selected.forEach(v -> a.add(Long.parseLong(v)));
            });
            Theme.add(p, check);
        }
        return p;
    }

    /**
     * Extras entries can be plain values or objects. For objects the code comes from code, value
     * or name, and the title from name, label or the code.
     */
    private JComboBox<Choice> enumChoice(String key, String source,
                                         List<String> fallback) {
        List<Choice> values = new ArrayList<>();
        values.add(new Choice("", ui("notSet")));
        for (JsonNode n : draft.extras.path(source)) {
            String code = n.isValueNode() ? n.asText() : Json.text(n, "code",
                    Json.text(n, "value", Json.text(n, "name")));
            values.add(new Choice(code, n.isValueNode() ? code
                    : Json.text(n, "name", Json.text(n, "label", code))));
        }
        // A size of 1 means only "Not set" was added, so the fallback codes are used only when the
        // store supplied none.
        if (values.size() == 1) fallback.forEach(s -> values.add(new Choice(s, s)));
        String current = draft.value.path(key).asText("");
        // An unknown stored value is added as its own choice so it stays selected and is written
        // back as is.
        if (!current.isBlank() && values.stream().noneMatch(c -> c.id.equals(current))) values.add(new Choice(current, current));
        JComboBox<Choice> box = Theme.comboBox(values.toArray(Choice[]::new));
        Theme.labels(box, value -> value instanceof Choice choice
                ? choice.title.render() : "");
        LocalizedText.bind(box, "items", box::repaint);
        box.setName("product-" + key);
        values.stream().filter(c -> c.id.equals(current)).findFirst().ifPresent(box::setSelectedItem);
        box.setEnabled(draft.extrasAvailable);
        box.addActionListener(e -> {
            String v = ((Choice) box.getSelectedItem()).id;
            if (v.isBlank()) draft.value.putNull(key);
            else draft.value.put(key, v);
        });
        return box;
    }

    /**
     * Called by the owner to enable in-place category creation. Every existing listener on the
     * button is removed first, so repeated calls do not stack handlers.
     */
    void categoryCreation(Runnable create) {
        createCategory.setVisible(true);
        for (ActionListener listener : createCategory.getActionListeners()) {
            createCategory.removeActionListener(listener);
        }
        createCategory.addActionListener(e -> create.run());
    }

    /**
     * Selecting the new choice fires the combo's listener, which writes the category id into the
     * draft. The record's data is also appended to the cached extras list when that list is a
     * mutable ArrayNode.
     */
    void categoryCreated(CategoryRecord category) {
        Choice choice = new Choice(category.id(), category.name());
        categoryChoice.addItem(choice);
        categoryChoice.setSelectedItem(choice);
        if (draft.extras instanceof ObjectNode extras && extras.path("categories")
                instanceof ArrayNode rows) rows.add(category.data());
    }

    /**
     * An empty id stands for "none" or "not set"; `toString` returns the rendered title for code
     * that displays the item directly.
     */
    record Choice(String id, UiText title) {
        Choice(String id, String title) {
            this(id, UiText.literal(title));
        }

        @Override
        public String toString() {
            return title.render();
        }
    }

    /**
     * Stores the raw text on every document change, including empty strings, and registers the
     * field in `controls` under `name`.
     */
    private JTextField text(ObjectNode node, String key, String name,
                            boolean enabled) {
        JTextField f = new JTextField(node.path(key).asText(""));
        f.setName("product-" + name);
        f.setEnabled(enabled);
        f.setPreferredSize(new Dimension(360, 46));
        controls.put(name, f);
        f.getDocument().addDocumentListener(WorkspaceUi.listener(() -> node.put(key, f.getText())));
        return f;
    }

    /**
     * Same as `text`, but values pass through `putNumber` so numeric input is stored as a JSON
     * number.
     */
    private JTextField number(ObjectNode node, String key, String name,
                              boolean enabled) {
        JTextField f = new JTextField(node.path(key).asText(""));
        f.setName("product-" + name);
        f.setEnabled(enabled);
        f.setPreferredSize(new Dimension(360, 46));
        controls.put(name, f);
        f.getDocument().addDocumentListener(WorkspaceUi.listener(() -> putNumber(node, key, f.getText())));
        return f;
    }

    /**
     * Blank input stores null, parseable input a BigDecimal, and anything else the raw string. For
     * example "12.50" stores 12.50, " 3 " stores 3, and "12,5" stays the string "12,5".
     */
    static void putNumber(ObjectNode node, String key, String raw) {
        if (raw.isBlank()) node.putNull(key);
        else try { node.put(key, new BigDecimal(raw.trim())); }
        catch (NumberFormatException ex) { node.put(key, raw); }
    }

    /**
     * The box starts from the stored boolean, false when absent, and writes its state on every
     * click.
     */
    private JCheckBox check(ObjectNode n, String key, UiText title,
                            boolean enabled) {
        JCheckBox c = LocalizedText.text(new JCheckBox("",
                n.path(key).asBoolean(false)), title);
        c.setName("product-" + key);
        c.setOpaque(false);
        c.setEnabled(enabled);
        LocalizedText.wrappedToggleText(c, title);
        c.addActionListener(e -> {
            // Unchecking `has_variants` while combinations exist asks first; on cancel the box is
            // re-checked and nothing is written.
            if (key.equals("has_variants") && !c.isSelected()
                    && !n.path("variant_combinations").isEmpty()
                    && !confirm(ui("savingWithoutVariantsRemovesTheCurrentCombinationsContinue"))) {
                c.setSelected(true);
                return;
            }
            n.put(key, c.isSelected());
            // Turning variants on or off changes where stock is held, so inventory access is
            // recomputed.
            if (key.equals("has_variants")) {
                updateInventoryAccess();
            }
        });
        return c;
    }

    /**
     * Adds a bold label, the control and an optional hint. The control may widen freely, but its
     * maximum height is its preferred height, at least 46 px.
     */
    private static void field(JPanel p, UiText title, JComponent field,
                              UiText hint) {
        JLabel l = LocalizedText.text(Theme.label("", 13, Theme.INK, true), title);
        l.setLabelFor(field);
        Theme.add(p, l);
        Theme.gap(p, 7);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                Math.max(46, field.getPreferredSize().height)));
        Theme.add(p, field);
        if (hint != null) {
            Theme.gap(p, 6);
            JTextArea help = LocalizedText.copy(hint, 12, Theme.MUTED,
                    false);
            Theme.add(p, help);
        }
        Theme.gap(p, 20);
    }

    /**
     * Warning text for permission, plan or load limits, placed where the next controls follow.
     */
    private static void notice(JPanel p, UiText message) {
        JTextArea note = LocalizedText.copy(message, 13, Theme.color(ColorToken.WARNING), false);
        Theme.add(p, note);
        Theme.gap(p, 16);
    }

    /**
     * Walks the whole tree and disables controls whose name, after the 8-character "product-"
     * prefix, is in `ProductDocument.ADVANCED`, plus the reorder point field.
     */
    private static void restrictBasic(Container parent) {
        for (Component c : parent.getComponents()) {
            String name = c.getName();
            if (name != null && name.startsWith("product-")
                    && (ProductDocument.ADVANCED.contains(name.substring(8))
                    || name.equals("product-reorder_point"))) c.setEnabled(false);
            if (c instanceof Container child) restrictBasic(child);
        }
    }

    /**
     * Returns true only for OK; closing the dialog counts as cancel.
     */
    private boolean confirm(UiText message) {
        return JOptionPane.showConfirmDialog(this,
                message.render(),
                ui("productChanges").render(),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * Does nothing while saving or retrying images. `commitTables` first pushes any open cell edit
     * into the JSON, and if an editor refuses its value the save is skipped.
     */
    private void submit() {
        if (busy || retryingImages || !commitTables(sections)) return;
        save.accept(draft);
    }

    /**
     * Recurses through all containers and stops at the first table whose active editor cannot stop
     * editing.
     */
    private static boolean commitTables(Container parent) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JTable table && table.isEditing() && !table.getCellEditor().stopCellEditing()) return false;
            if (c instanceof Container child && !commitTables(child)) return false;
        }
        return true;
    }

    /**
     * Called by the owner before and after a save. When the save ends, the footer says changes
     * remain in the draft until saved.
     */
    void busy(boolean value) {
        busy = value;
        LoadingIndicator.setBusy(saveButton, value);
        saveButton.setEnabled(!value);
        LocalizedText.text(saveButton, ui(value ? "saving"
                : draft.creating ? "createProduct" : "saveProduct"));
        setControlsEnabled(sections, !value);
        messageText = ui(value
                ? "savingYourProductKeepThisWindowOpen"
                : "changesRemainInThisDraftUntilSaved");
        message.setText(messageText.render());
    }

    /**
     * Disabling records each JComponent's current state in a client property; enabling restores
     * only components with a recorded state. A control disabled before the save, such as an
     * existing product's SKU, therefore stays disabled.
     */
    private static void setControlsEnabled(Container p, boolean enabled) {
        for (Component c : p.getComponents()) {
            if (c instanceof JComponent jc) {
                if (!enabled) {
                    jc.putClientProperty("enabledBeforeSave", jc.isEnabled());
                } else if (jc.getClientProperty("enabledBeforeSave") instanceof Boolean b) {
                    jc.setEnabled(b);
                    jc.putClientProperty("enabledBeforeSave", null);
                }
            }
            if (!enabled) c.setEnabled(false);
            if (c instanceof Container child) setControlsEnabled(child,
                    enabled);
        }
    }

    void showError(String value) {
        showError(UiText.literal(value));
    }

    /**
     * Shows the error in red in the footer and its tooltip, and also in a modal dialog.
     */
    void showError(UiText value) {
        messageText = value;
        message.setText(value.render());
        message.setToolTipText(value.render());
        message.setForeground(Theme.color(ColorToken.DANGER));
        JOptionPane.showMessageDialog(this,
                LocalizedText.copy(value, 14, Theme.INK, false),
                ui("checkProductDetails").render(),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * JTextPane returns a whole HTML document, so only the trimmed text between `<body>` and
     * `</body>` (6 characters for the opening tag) is kept. Without both tags the full text is
     * returned.
     */
    private static String descriptionMarkup(JTextPane description) {
        String html = description.getText();
        int a = html.indexOf("<body>");
        int b = html.indexOf("</body>");
        return a >= 0 && b > a ? html.substring(a + 6, b).trim() : html;
    }

    /**
     * Leaving is refused during a save; an unchanged draft leaves at once, and a changed one needs
     * a Yes.
     */
    boolean canLeave() {
        if (busy) return false;
        return !draft.dirty() || JOptionPane.showConfirmDialog(this,
                ui("leaveThisProductAndDiscardUnsavedChanges").render(),
                ui("unsavedProduct").render(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Re-renders the column headers whenever the language changes, then relayouts and repaints the
     * header.
     */
    private static void localizedHeaders(JTable table, UiText[] headers) {
        LocalizedText.bind(table.getTableHeader(), "headers", () -> {
            for (int i = 0; i < headers.length; i++) {
                table.getColumnModel().getColumn(i).setHeaderValue(headers[i].render());
            }
            table.getTableHeader().revalidate();
            table.getTableHeader().repaint();
        });
    }

    /**
     * Maps the exact messages thrown by `buildCombinations` to localized keys; any other message,
     * or null as an empty string, is shown literally.
     */
    private static UiText modelError(String value) {
        return switch (java.util.Objects.requireNonNullElse(value, "")) {
            case "Add at least one option group." ->
                    ui("addAtLeastOneOptionGroup");
            case "Each option group needs a different name." ->
                    ui("eachOptionGroupNeedsADifferentName");
            case "Use different option names, without / characters." ->
                    ui("useDifferentOptionNamesWithoutCharacters");
            case "Use between 1 and 150 combinations." ->
                    ui("useBetween1And150Combinations");
            default -> UiText.literal(java.util.Objects.requireNonNullElse(
                    value, ""));
        };
    }

    /**
     * Any name not listed, including "More settings", falls to the default key.
     */
    private static UiText sectionText(String value) {
        return ui(switch (value) {
            case "Details & images" -> "detailsImages";
            case "Pricing & VAT" -> "pricingVat";
            case "Inventory" -> "inventory";
            case "Variants" -> "variants";
            case "Organisation" -> "organisation";
            case "Shipping" -> "shipping";
            default -> "moreSettings";
        });
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Used by both the Back and Cancel buttons, so both honour the unsaved-changes prompt.
     */
    private void cancel() {
        if (canLeave()) {
            cancel.run();
        }
    }
}
