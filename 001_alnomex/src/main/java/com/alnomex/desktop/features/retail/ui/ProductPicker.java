/*
 * A modal Swing dialog that gathers one sale line: a variant, a quantity and a unit price. The
 * variant comes from a combo box, or from rows of toggle buttons when the choices are grouped.
 * Every constructor funnels into the full one, which builds the layout and wires listeners.
 * Picking a variant runs select(), which fills the price and the status texts and then calls
 * update() to recompute the line total and enable Add. Add checks the line by adding it to a copy
 * of the sale, stores a Selection and disposes; choose() shows the dialog and returns that result.
 * preselect, if used, must run before choose.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Picks a product variant, quantity and unit price to add as one sale line. Selecting a variant
 * fills in its price, using this sale's override for that item when one exists.
 */
public final class ProductPicker extends JDialog {
  /**
   * Every localization key built by ui() and problem() starts with this prefix, so a suffix such
   * as "cancel" reads "retail.productPicker.cancel".
   */
  private static final String PREFIX = "retail.productPicker.";

  /**
   * Carries a UiText so LocalizedProblem.text can show it in the user's language, while the
   * exception message holds the English render. Because it extends IllegalArgumentException,
   * update() catches a bad price as an invalid state instead of letting it escape.
   */
  private static final class PresentationProblem extends IllegalArgumentException
      implements LocalizedProblem {
    private final UiText text;

    private PresentationProblem(UiText text) {
      super(text.render(Locale.ENGLISH));
      this.text = text;
    }

    @Override
    public UiText uiText() {
      return text;
    }
  }

  /** The product and quantity selected for insertion. */
  public record Selection(Sale.Item item, int quantity, boolean priceOverride) {}

  /**
   * In grouped mode this combo is built but never added to the form, and selectedItem() reads the
   * option slots instead.
   */
  private final JComboBox<Sale.Item> variants;
  private final Sale.ProductChoices choices;
  /**
   * One slot per variant group, in group order, null until an option in that group is clicked;
   * refreshSelectionStatus counts the nulls left.
   */
  private final List<String> selectedOptions;
  /**
   * Toggle buttons per group, indexed like choices.groups(), so preselect and the first-focus
   * logic can find the button for a group and option index.
   */
  private final List<List<JToggleButton>> optionButtons = new ArrayList<>();
  /**
   * Quantity is limited to 1..99,999 in steps of 1; the minus and plus buttons clamp to the same
   * bounds.
   */
  private final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, 99_999, 1));
  private final JTextField price = new JTextField();
  private final JLabel stock = Theme.label("", 12, Theme.MUTED, false);
  private final JLabel lineTotal = Theme.label("", 20, Theme.INK, true);
  private final JTextArea variantStatus = WorkspaceUi.copy("", 12, Theme.MUTED);
  private final JTextArea error = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
  /**
   * Assigned late in the constructor; update() does nothing while this is still null.
   */
  private final JButton add;
  private final Sale sale;
  private final String currency;
  /**
   * Read once from the access policy; decides whether the price field is editable and which hint
   * text is shown.
   */
  private final boolean canPrice;
  /**
   * Stays null unless Add succeeds, so choose() returns null when the dialog is cancelled or
   * closed.
   */
  private Selection result;

  /**
   * Convenience form with the default heading, action and total keys; list-based overloads wrap
   * the items through legacy().
   */
  public ProductPicker(
      Component owner, String title, List<Sale.Item> items,
      Sale sale, AccessPolicy access, String currency) {
    this(
        owner,
        title,
        items,
        sale,
        access,
        currency,
        ui("addToCurrentSale"),
        ui("addToSale"),
        ui("addingToSale"));
  }

  public ProductPicker(
      Component owner, String title, Sale.ProductChoices choices,
      Sale sale, AccessPolicy access, String currency) {
    this(
        owner,
        title,
        choices,
        sale,
        access,
        currency,
        ui("addToCurrentSale"),
        ui("addToSale"),
        ui("addingToSale"));
  }

  /**
   * Plain strings are wrapped as literal UiText, so they are shown as given rather than looked up
   * as keys.
   */
  public ProductPicker(
      Component owner, String title, List<Sale.Item> items,
      Sale sale, AccessPolicy access, String currency,
      String headingText, String actionText) {
    this(
        owner,
        title,
        items,
        sale,
        access,
        currency,
        UiText.literal(headingText),
        UiText.literal(actionText),
        ui("addingToSale"));
  }

  public ProductPicker(
      Component owner, String title, List<Sale.Item> items,
      Sale sale, AccessPolicy access, String currency,
      String headingText, String actionText, String totalText) {
    this(
        owner,
        title,
        items,
        sale,
        access,
        currency,
        UiText.literal(headingText),
        UiText.literal(actionText),
        UiText.literal(totalText));
  }

  public ProductPicker(
      Component owner, String title, List<Sale.Item> items,
      Sale sale, AccessPolicy access, String currency,
      UiText headingText, UiText actionText, UiText totalText) {
    this(
        owner,
        title,
        legacy(items),
        sale,
        access,
        currency,
        headingText,
        actionText,
        totalText);
  }

  /**
   * Main constructor: builds heading, form and footer, registers listeners, runs select() once,
   * then sizes and centres the dialog.
   */
  public ProductPicker(
      Component owner, String title, Sale.ProductChoices choices,
      Sale sale, AccessPolicy access, String currency,
      UiText headingText, UiText actionText, UiText totalText) {
    // Application-modal on the owner's window, so setVisible(true) in choose() blocks until
    // dispose() is called.
    super(SwingUtilities.getWindowAncestor(owner), "", ModalityType.APPLICATION_MODAL);
    this.choices = choices;
    this.sale = sale;
    this.currency = currency;
    this.canPrice = access.permits("update_product_price");
    // Starts with one null slot per group, matching the group count that resolve() and
    // refreshSelectionStatus expect.
    this.selectedOptions = new ArrayList<>(Collections.nCopies(choices.groups().size(), null));
    setName("productPicker");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    var items = choices.items();
    var root = new JPanel(new BorderLayout(0, 14));
    root.setBackground(Theme.BG);
    root.setBorder(Theme.pad(20, 20));
    var heading = Theme.column();
    Theme.add(heading, PosIdentity.heading(owner, LocalizedText.text(
        Theme.label("", 24, Theme.INK, true),
        headingText)));
    Theme.gap(heading, 4);
    var name = LocalizedText.copy(UiText.literal(title), 16, Theme.INK, true);
    // Titles longer than 45 characters get two text rows so they can wrap instead of being cut.
    name.setRows(title.length() > 45 ? 2 : 1);
    Theme.add(heading, name);
    root.add(heading, BorderLayout.NORTH);

    var form = Theme.column();
    variants = Theme.comboBox(
        items.toArray(Sale.Item[]::new),
        item -> item == null
            ? ui("chooseAVariant").render()
            : (item.variantName().isBlank() ? ui("standardOption").render() : item.variantName())
                + "  ·  " + Money.format(item.price(), currency));
    variants.setName("pickerVariant");
    // With several items, or grouped choices, the combo's automatic first selection is cleared so
    // the user must choose; a single ungrouped item stays selected and select() fills its price.
    if (items.size() > 1 || choices.grouped()) variants.setSelectedIndex(-1);
    if (choices.grouped()) {
      variantGroups(form);
    } else if (items.size() > 1 || !items.isEmpty() && !items.get(0).variantId().isBlank()) {
      Theme.add(form, LocalizedText.label(PREFIX + "variant", 13, Theme.INK, true));
      Theme.gap(form, 8);
      field(form, variants, 46);
      Theme.gap(form, 18);
    }

    var inputs = Theme.panel(new GridLayout(1, 2, 20, 0));
    var qty = Theme.column();
    Theme.add(qty, LocalizedText.label(PREFIX + "quantity", 13, Theme.INK, true));
    Theme.gap(qty, 8);
    quantity.setName("pickerQuantity");
    var editor = new JSpinner.NumberEditor(quantity, "0");
    quantity.setEditor(editor);
    editor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
    editor.getTextField().setFont(Theme.font(20, true));
    var stepper = Theme.panel(new BorderLayout(6, 0));
    // Commits typed text first so the step starts from what the user typed; if the text doesn't
    // parse, the old model value is stepped instead.
    var minus = WorkspaceUi.action("−", "pickerMinus", false, () -> {
      commitQuantity();
      quantity.setValue(Math.max(1, (Integer) quantity.getValue() - 1));
    });
    minus.setPreferredSize(new Dimension(46, 46));
    var plus = WorkspaceUi.action("+", "pickerPlus", false, () -> {
      commitQuantity();
      quantity.setValue(Math.min(99_999, (Integer) quantity.getValue() + 1));
    });
    plus.setPreferredSize(new Dimension(46, 46));
    minus.setMargin(new Insets(4, 4, 4, 4));
    plus.setMargin(new Insets(4, 4, 4, 4));
    stepper.add(minus, BorderLayout.WEST);
    stepper.add(quantity);
    stepper.add(plus, BorderLayout.EAST);
    field(qty, stepper, 48);
    inputs.add(qty);

    var pricing = Theme.column();
    Theme.add(pricing, LocalizedText.text(
        Theme.label("", 13, Theme.INK, true),
        ui("unitPrice", java.util.Map.of("value1", Money.symbol(currency)))));
    Theme.gap(pricing, 8);
    price.setName("pickerPrice");
    // Without price permission the field is read-only, but select() still writes the catalogue or
    // override price into it.
    price.setEditable(canPrice);
    price.setFont(Theme.font(20, true));
    field(pricing, price, 48);
    inputs.add(pricing);
    field(form, inputs, 76);
    Theme.gap(form, 8);
    Theme.add(form, stock);
    Theme.gap(form, 10);
    var hint = LocalizedText.copy(
        ui(canPrice
            ? "priceChangesApplyToThisSaleOnlyIncludingThisItem"
            : "theUnitPriceFollowsYourStoreSCatalogue"),
        12,
        Theme.MUTED,
        false);
    Theme.add(form, hint);
    var holder = new WorkspaceUi.WidthPanel();
    holder.add(form, BorderLayout.NORTH);
    var body = Theme.scroll(holder);
    body.setName("pickerBodyScroll");
    body.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    TouchScrollSupport.install(body);
    root.add(body, BorderLayout.CENTER);

    var actions = Theme.panel(new GridLayout(1, 2, 12, 0));
    actions.add(LocalizedText.action(ui("cancel"), "cancelPicker", false, this::dispose));
    // Order matters: commit the quantity, require a resolved item, parse the price, then trial-add
    // the priced line to a copy of the sale so any rule it enforces shows up as an error here.
    // Only after all of these succeed is result set and the dialog closed.
    add = LocalizedText.action(actionText, "addPickedProduct", true, () -> {
      try {
        quantity.commitEdit();
        var base = selectedItem();
        if (base == null) throw problem(
            choices.grouped() ? "chooseEveryVariantOptionFirst" : "chooseAVariantFirst");
        var overridden = parsePrice();
        int count = (Integer) quantity.getValue();
        var line = base.withPrice(overridden);
        Sale projected = sale.copy();
        projected.add(line, count);
        // compareTo ignores scale, so a typed 4.5 against a base of 4.50 gives 0 and priceOverride
        // is false; 4.75 gives true.
        result = new Selection(line, count, overridden.compareTo(base.price()) != 0);
        dispose();
      } catch (ParseException ex) {
        setError(ui("enterAWholeNumberQuantity"));
      } catch (Exception ex) {
        setError(LocalizedProblem.text(ex));
      }
    });
    actions.add(add);
    var total = new Theme.Rounded(ColorToken.POS_PICKER_TOTAL, ColorToken.POS_BALANCE_EDGE, 14);
    total.setLayout(new BorderLayout());
    total.setBorder(Theme.pad(5, 12));
    var totalCopy = Theme.column();
    Theme.add(
        totalCopy,
        LocalizedText.text(
            Theme.label("", 11, Theme.INK, true),
            totalText));
    Theme.add(totalCopy, lineTotal);
    total.add(totalCopy);
    total.setPreferredSize(new Dimension(190, 52));
    var actionBar = Theme.panel(new BorderLayout(12, 0));
    actionBar.add(total, BorderLayout.WEST);
    actionBar.add(actions, BorderLayout.CENTER);
    var footer = Theme.column();
    error.setRows(2);
    error.setVisible(false);
    Theme.add(footer, error);
    Theme.gap(footer, 6);
    field(footer, actionBar, 52);
    root.add(footer, BorderLayout.SOUTH);
    setContentPane(root);

    // Listeners are registered only after every component exists, so select() and update() never
    // run against a half-built dialog.
    variants.addActionListener(event -> select());
    quantity.addChangeListener(event -> update());
    price.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent event) {update();}
      @Override public void removeUpdate(DocumentEvent event) {update();}
      @Override public void changedUpdate(DocumentEvent event) {update();}
    });
    // The bound action re-renders the title, the combo's entries and the status and stock texts
    // that are not set through LocalizedText label helpers.
    LocalizedText.bind(root, "picker-presentation", () -> {
      setTitle(headingText.render());
      variants.repaint();
      refreshSelectionStatus();
      refreshStock();
    });
    getRootPane().setDefaultButton(add);
    WorkspaceUi.shortcut(getRootPane(), "ESCAPE", "cancel", this::dispose);
    // Initial pass: fills the price for a preselected single item, or leaves it blank, and sets
    // the total and Add state.
    select();

    // Width is the target width, raised to the minimum and lowered to the screen, and follows the
    // owner only between those limits. For grouped choices with an owner 900 wide, ownerWidth 876
    // gives min(600, 876) = 600; with an owner 500 wide, ownerWidth 476 is raised to 520.
    var bounds = ScreenBounds.usable(owner.getGraphicsConfiguration());
    pack();
    var parent = SwingUtilities.getWindowAncestor(owner);
    int targetWidth = choices.grouped() ? 600 : 560;
    int minimumWidth = choices.grouped() ? 520 : 480;
    int ownerWidth = parent == null ? bounds.width - 24 : parent.getWidth() - 24;
    int width = Math.min(targetWidth, Math.min(bounds.width - 24, Math.max(minimumWidth, ownerWidth)));
    var insets = getInsets();
    var rootInsets = root.getInsets();
    // The heading is laid out at the final content width first so a wrapping title reports its
    // real height before heights are summed.
    heading.setSize(
        Math.max(1, width - insets.left - insets.right
            - rootInsets.left - rootInsets.right),
        heading.getPreferredSize().height);
    heading.doLayout();
    int preferredHeight = heading.getPreferredSize().height
        + form.getPreferredSize().height + footer.getPreferredSize().height
        + rootInsets.top + rootInsets.bottom + insets.top + insets.bottom + 28;
    // Height is capped by both the screen and the parent window minus 24, but that cap is never
    // taken below 300.
    int safeHeight = Math.min(bounds.height - 24,
        parent == null ? bounds.height - 24 : parent.getHeight() - 24);
    setSize(width, Math.min(preferredHeight, Math.max(300, safeHeight)));
    DialogPlacement.center(this, owner);
    // Deferred to a later event so focus is requested once the dialog exists: the first option of
    // the first group when the grouped choice is incomplete, the combo when several ungrouped
    // items exist, otherwise the quantity text with its content selected so typing replaces it.
    SwingUtilities.invokeLater(() -> {
      if (choices.grouped() && selectedItem() == null
          && !optionButtons.isEmpty() && !optionButtons.get(0).isEmpty()) {
        optionButtons.get(0).get(0).requestFocusInWindow();
      } else if (!choices.grouped() && items.size() > 1) {
        variants.requestFocusInWindow();
      } else {
        editor.getTextField().requestFocusInWindow();
        editor.getTextField().selectAll();
      }
    });
  }

  /**
   * Used by the stepper buttons; a parse failure is dropped so the button still steps the last
   * valid value.
   */
  private void commitQuantity() {
    try {
      quantity.commitEdit();
    } catch (ParseException ignored) {
      // Leave the committed model value unchanged.
    }
  }

  /**
   * Trims and parses the field as BigDecimal, rejecting negatives and more than two decimals:
   * "2.50" passes, "2.505" has scale 3 and fails, and "" fails the parse with
   * enterAValidUnitPrice.
   */
  private BigDecimal parsePrice() {
    final BigDecimal value;
    try {
      value = new BigDecimal(price.getText().trim());
    } catch (NumberFormatException ex) {
      throw problem("enterAValidUnitPrice");
    }
    if (value.signum() < 0 || value.scale() > 2) {
      throw problem("useANonNegativePriceWithUpToTwoDecimal");
    }
    return value;
  }

  /**
   * Prefers this sale's override for the item's key over the catalogue price; with no item the
   * field is blanked, so update() fails the parse, shows a dash and disables Add.
   */
  private void select() {
    var item = selectedItem();
    price.setText(item == null ? "" : Money.input(sale.priceOverrides.getOrDefault(
        item.key(), item.price())));
    refreshSelectionStatus();
    refreshStock();
    update();
  }

  /**
   * In grouped mode resolve() gets the current slots, including nulls; refreshSelectionStatus
   * treats a null result with no empty slots as an unavailable combination.
   */
  private Sale.Item selectedItem() {
    return choices.grouped()
        ? choices.resolve(selectedOptions)
        : (Sale.Item) variants.getSelectedItem();
  }

  /**
   * Tracked items show available divided by stockUnits; untracked items and the no-selection state
   * get their own fixed messages.
   */
  private void refreshStock() {
    var item = selectedItem();
    LocalizedText.text(stock, item == null
        ? ui("selectAnOptionToSeeItsPriceAndStock")
        : item.tracked()
            ? ui("availableStockUnits", java.util.Map.of(
                "value1", item.available() / item.stockUnits()))
            : ui("stockQuantityIsNotTracked"));
  }

  /**
   * Only grouped choices show this status: the count of open groups, an unavailable-combination
   * warning in the danger colour, or a ready message.
   */
  private void refreshSelectionStatus() {
    if (!choices.grouped()) return;
    var remaining = selectedOptions.stream().filter(Objects::isNull).count();
    if (remaining > 0) {
      variantStatus.setForeground(Theme.MUTED);
      LocalizedText.text(
          variantStatus,
          ui(remaining == 1 ? "chooseOneMoreOption" : "chooseMoreOptions", java.util.Map.of("value1", remaining)));
    } else if (selectedItem() == null) {
      variantStatus.setForeground(Theme.color(ColorToken.DANGER));
      LocalizedText.text(variantStatus, ui("combinationUnavailable"));
    } else {
      variantStatus.setForeground(Theme.MUTED);
      LocalizedText.text(variantStatus, ui("variantSelectionReady"));
    }
  }

  /**
   * Add is enabled only when an item resolves and the price parses. Success also clears any old
   * error so a corrected entry removes the message; a PresentationProblem from parsePrice lands in
   * the catch, showing a dash.
   */
  private void update() {
    if (add == null) return;
    var item = selectedItem();
    add.setEnabled(item != null);
    try {
      lineTotal.setText(Money.format(
          parsePrice().multiply(BigDecimal.valueOf((Integer) quantity.getValue())),
          currency));
      setError(UiText.literal(""));
    } catch (IllegalArgumentException ignored) {
      lineTotal.setText("—");
      add.setEnabled(false);
    }
  }

  /**
   * The error area is hidden whenever the rendered text is blank, and its parent is revalidated so
   * the footer grows or shrinks to fit.
   */
  private void setError(UiText text) {
    LocalizedText.text(error, text);
    error.setVisible(!text.render().isBlank());
    if (error.getParent() != null) error.getParent().revalidate();
  }

  private static PresentationProblem problem(String suffix) {
    return new PresentationProblem(ui(suffix));
  }

  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, java.util.Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }

  /** Shows the modal picker and returns the committed selection, or null if it was canceled. */
  public Selection choose() {
    // Blocks here because the dialog is modal; result is read only after Add or cancel disposes
    // it.
    setVisible(true);
    return result;
  }

  /**
   * Package-private and chainable, for use before choose(). Ungrouped choices select the item in
   * the combo. Grouped ones look up, for each group, the item's option whose variant equals the
   * group name, and only options found in that group's list fill a slot and mark a button.
   */
  ProductPicker preselect(Sale.Item item) {
    if (item == null) return this;
    if (!choices.grouped()) {
      variants.setSelectedItem(item);
    } else {
      for (int index = 0; index < choices.groups().size(); index++) {
        var group = choices.groups().get(index);
        String selected = null;
        for (var option : item.options()) {
          if (group.name().equals(option.variant())) {
            selected = option.option();
            break;
          }
        }
        int at = selected == null ? -1 : group.options().indexOf(selected);
        if (at >= 0) {
          selectedOptions.set(index, selected);
          // setSelected does not fire the button's action listener, so the slot is set directly
          // above and select() runs once at the end.
          optionButtons.get(index).get(at).setSelected(true);
        }
      }
    }
    select();
    return this;
  }

  /**
   * Builds one labelled row of exclusive toggle buttons per group, then the status line.
   * selectedIndex is an effectively final copy of the loop index for use in the click handler.
   */
  private void variantGroups(JPanel form) {
    for (int groupIndex = 0; groupIndex < choices.groups().size(); groupIndex++) {
      var group = choices.groups().get(groupIndex);
      int selectedIndex = groupIndex;
      var heading = LocalizedText.copy(UiText.literal(group.name()), 13, Theme.INK, true);
      heading.setRows(group.name().length() > 22 ? 2 : 1);
      heading.setName("pickerVariantGroup-" + groupIndex);
      heading.setBorder(Theme.pad(5, 0));
      heading.setPreferredSize(new Dimension(VariantGroupRow.LABEL_WIDTH, 52));
      var options = Theme.panel(new WrapLayout(8, 4));
      var exclusive = new javax.swing.ButtonGroup();
      var buttons = new ArrayList<JToggleButton>();
      for (int optionIndex = 0; optionIndex < group.options().size(); optionIndex++) {
        var option = group.options().get(optionIndex);
        var button = RetailUiTheme.selectableControl(new JToggleButton(option));
        button.setName("pickerVariantOption-" + groupIndex + "-" + optionIndex);
        button.setFont(Theme.font(12, true));
        button.setToolTipText(option);
        button.getAccessibleContext().setAccessibleName(group.name() + ": " + option);
        // Button width is text width plus 32, clamped to 96..300: a 50-pixel label gives 82,
        // raised to 96.
        int natural = button.getFontMetrics(button.getFont()).stringWidth(option) + 32;
        button.setPreferredSize(
            new Dimension(Math.min(300, Math.max(96, natural)), 44));
        button.addActionListener(event -> {
          selectedOptions.set(selectedIndex, option);
          select();
        });
        exclusive.add(button);
        options.add(button);
        buttons.add(button);
      }
      // Stored as an immutable copy so later code can index buttons but not change the list.
      optionButtons.add(List.copyOf(buttons));
      Theme.add(form, new VariantGroupRow(heading, options));
      // Groups are 6 pixels apart; the last gets 4 before the status line.
      Theme.gap(form, groupIndex + 1 < choices.groups().size() ? 6 : 4);
    }
    variantStatus.setName("pickerVariantStatus");
    variantStatus.setRows(1);
    Theme.add(form, variantStatus);
    Theme.gap(form, 12);
  }

  /**
   * Wraps a flat item list with empty groups and an empty map so the list constructors can reuse
   * the ProductChoices path.
   */
  private static Sale.ProductChoices legacy(List<Sale.Item> items) {
    return new Sale.ProductChoices(items, List.of(), Map.of());
  }

  /**
   * Fixes the component's height while letting its width stretch to the column; 300 is only the
   * preferred starting width.
   */
  private static void field(JPanel parent, JComponent component, int height) {
    component.setPreferredSize(new Dimension(300, height));
    component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    Theme.add(parent, component);
  }

  /**
   * Null-layout row with a fixed 154-pixel label column and the options panel in the rest, after a
   * 14-pixel gap.
   */
  private static final class VariantGroupRow extends JPanel {
    private static final int LABEL_WIDTH = 154;
    private static final int GAP = 14;
    private static final int FALLBACK_WIDTH = 480;

    private final JComponent label;
    private final JPanel options;

    VariantGroupRow(JComponent label, JPanel options) {
      this.label = label;
      this.options = options;
      setOpaque(false);
      setLayout(null);
      add(label);
      add(options);
    }

    /**
     * Before the row has a width it assumes 480. The options panel is given the leftover width and
     * a very tall height so WrapLayout measures rows against that width: 480 − 154 − 14 leaves
     * 312, never below 96.
     */
    @Override public Dimension getPreferredSize() {
      int width = getWidth() > 0 ? getWidth() : FALLBACK_WIDTH;
      int optionWidth = Math.max(96, width - LABEL_WIDTH - GAP);
      options.setSize(optionWidth, Short.MAX_VALUE);
      return new Dimension(
          width,
          Math.max(52, options.getPreferredSize().height));
    }

    /**
     * The row can shrink to 320 wide but never below the height its options need at the current
     * width.
     */
    @Override public Dimension getMinimumSize() {
      Dimension preferred = getPreferredSize();
      return new Dimension(320, preferred.height);
    }

    @Override public Dimension getMaximumSize() {
      Dimension preferred = getPreferredSize();
      return new Dimension(Integer.MAX_VALUE, preferred.height);
    }

    /**
     * Clamps both children to the row's own width, so a row narrower than 168 pixels gives the
     * options panel zero width rather than a negative one.
     */
    @Override public void doLayout() {
      int optionX = Math.min(getWidth(), LABEL_WIDTH + GAP);
      label.setBounds(0, 0, Math.min(LABEL_WIDTH, getWidth()), getHeight());
      options.setBounds(optionX, 0, Math.max(0, getWidth() - optionX), getHeight());
      options.doLayout();
    }
  }

  /**
   * FlowLayout variant whose preferred and minimum sizes account for wrapping, so containers give
   * it enough height for every row.
   */
  private static final class WrapLayout extends FlowLayout {
    WrapLayout(int horizontal, int vertical) {
      super(LEFT, horizontal, vertical);
    }

    @Override public Dimension preferredLayoutSize(Container target) {
      return size(target);
    }

    @Override public Dimension minimumLayoutSize(Container target) {
      return size(target);
    }

    /**
     * Uses the first ancestor with a positive width, or 560 if none has one. Items are packed left
     * to right within the limit, starting a new row when the next would overflow. With limit 312 −
     * 16 = 296 and 96-pixel buttons and gap 8, two fit (200) but a third makes 304, so three
     * 44-high buttons take two rows: 44 + 4 + 44 + 8 = 100.
     */
    private Dimension size(Container target) {
      synchronized (target.getTreeLock()) {
        int width = target.getWidth();
        var parent = target;
        while (width <= 0 && parent.getParent() != null) {
          parent = parent.getParent();
          width = parent.getWidth();
        }
        if (width <= 0) width = 560;
        var insets = target.getInsets();
        int limit = Math.max(1, width - insets.left - insets.right - 2 * getHgap());
        int rowWidth = 0;
        int rowHeight = 0;
        int height = 0;
        int used = 0;
        for (Component child : target.getComponents()) {
          if (!child.isVisible()) continue;
          var preferred = child.getPreferredSize();
          if (rowWidth > 0 && rowWidth + getHgap() + preferred.width > limit) {
            height += rowHeight + getVgap();
            used = Math.max(used, rowWidth);
            rowWidth = 0;
            rowHeight = 0;
          }
          rowWidth += (rowWidth == 0 ? 0 : getHgap()) + preferred.width;
          rowHeight = Math.max(rowHeight, preferred.height);
        }
        return new Dimension(
            Math.max(used, rowWidth) + insets.left + insets.right + 2 * getHgap(),
            height + rowHeight + insets.top + insets.bottom + 2 * getVgap());
      }
    }
  }
}
