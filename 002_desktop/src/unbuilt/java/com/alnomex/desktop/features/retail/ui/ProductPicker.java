/*
 * A modal dialog collects a variant, a quantity and a unit price for one item. choose() shows it
 * and returns a Selection, or null if it was closed without adding. The constructor builds the
 * heading, form and actions. Listeners on the variant combo, the quantity spinner and the price
 * text call select and update, which refill the price and stock text, recompute the line total and
 * enable or disable the add button. The add action validates input and trial-adds the item to a
 * copy of the sale before storing result and disposing. Because the dialog is application-modal,
 * setVisible in choose blocks until then.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for choosing a variant, quantity and unit price for a sale line.
 * The returned selection reports whether the unit price differs from the catalogue price.
 */
public final class ProductPicker extends JDialog {
    /**
     * priceOverride is true when the entered price compares unequal to the base item's price.
     * compareTo is used, so 4.5 and 4.50 count as equal.
     */
    public record Selection(Sale.Item item, int quantity, boolean priceOverride) {}

    /**
     * Stays null unless the add action succeeds. Cancel, Escape and closing the window all leave
     * it null.
     */
    private Selection result;
    private final JComboBox<Sale.Item> variants;
    private final JSpinner quantity =
            new JSpinner(new SpinnerNumberModel(1, 1, 99999, 1));
    private final JTextField price = new JTextField();
    private final JLabel stock = Theme.label("", 12, Theme.MUTED, false);
    private final JLabel lineTotal = Theme.label("", 27, Theme.INK, true);
    private final JTextArea error = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
    private final JButton add;
    private final Sale sale;
    private final String currency;
    /**
     * Taken from the "update_product_price" permission. It decides whether the price field is
     * editable and which hint is shown.
     */
    private final boolean canPrice;

    public ProductPicker(
            Component owner,
            String title,
            List<Sale.Item> items,
            Sale sale,
            AccessPolicy access,
            String currency) {
        this(owner, title, items, sale, access, currency, "Add to current sale", "Add to sale");
    }

    public ProductPicker(
            Component owner,
            String title,
            List<Sale.Item> items,
            Sale sale,
            AccessPolicy access,
            String currency,
            String headingText,
            String actionText) {
        this(owner, title, items, sale, access, currency, headingText, actionText, "Adding to sale");
    }

    public ProductPicker(
            Component owner,
            String title,
            List<Sale.Item> items,
            Sale sale,
            AccessPolicy access,
            String currency,
            String headingText,
            String actionText,
            String totalText) {
        // The window caption is headingText. The title argument is shown as the product name
        // beneath the heading.
        super(SwingUtilities.getWindowAncestor(owner), headingText,
                Dialog.ModalityType.APPLICATION_MODAL);
        this.sale = sale;
        this.currency = currency;
        canPrice = access.permits("update_product_price");
        setName("productPicker");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 20));
        root.setBackground(Theme.BG);
        root.setBorder(Theme.pad(24, 24));

        JPanel heading = Theme.column();
        Theme.add(heading, PosIdentity.heading(
                owner, Theme.label(headingText, 25, Theme.INK, true)));
        Theme.gap(heading, 7);
        JTextArea name = WorkspaceUi.copy(title, 16, Theme.INK);
        name.setFont(Theme.font(16, true));
        // Names longer than 45 characters get two text rows.
        name.setRows(title.length() > 45 ? 2 : 1);
        Theme.add(heading, name);
        root.add(heading, BorderLayout.NORTH);

        JPanel form = Theme.column();

        // A null entry shows a prompt, and a blank variant name shows "Standard option", followed
        // by the formatted catalogue price.
        variants = Theme.comboBox(items.toArray(Sale.Item[]::new), value -> {
            Sale.Item item = value;
            return item == null
                    ? "Choose a variant"
                    : (item.variantName().isBlank() ? "Standard option" : item.variantName())
                            + "  ·  " + Money.format(item.price(), currency);
        });
        variants.setName("pickerVariant");
        // With several items nothing is preselected, so the add button stays disabled until a
        // variant is chosen. A single item stays selected by default. items.get(0) below means the
        // list must not be empty.
        if (items.size() > 1) variants.setSelectedIndex(-1);
        // The variant section is shown only for several items, or for a single item with a
        // non-blank variant id.
        if (items.size() > 1 || !items.get(0).variantId().isBlank()) {
            Theme.add(form, Theme.label("Variant", 13, Theme.INK, true));
            Theme.gap(form, 8);
            field(form, variants, 46);
            Theme.gap(form, 18);
        }

        JPanel inputs = Theme.panel(new GridLayout(1, 2, 20, 0));
        JPanel qty = Theme.column();
        Theme.add(qty, Theme.label("Quantity", 13, Theme.INK, true));
        Theme.gap(qty, 8);
        quantity.setName("pickerQuantity");
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(quantity, "0");
        quantity.setEditor(editor);
        editor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        editor.getTextField().setFont(Theme.font(20, true));
        JPanel stepper = Theme.panel(new BorderLayout(6, 0));
        // Commits typed text first, so the step applies to what the user sees. The result is
        // clamped to 1..99999.
        JButton minus = WorkspaceUi.action("−", "pickerMinus", false, () -> {
            commitQuantity();
            quantity.setValue(Math.max(1, ((Integer) quantity.getValue()) - 1));
        });
        minus.setPreferredSize(new Dimension(46, 46));
        JButton plus = WorkspaceUi.action("+", "pickerPlus", false, () -> {
            commitQuantity();
            quantity.setValue(Math.min(99999, ((Integer) quantity.getValue()) + 1));
        });
        plus.setPreferredSize(new Dimension(46, 46));
        minus.setMargin(new Insets(4, 4, 4, 4));
        plus.setMargin(new Insets(4, 4, 4, 4));
        stepper.add(minus, BorderLayout.WEST);
        stepper.add(quantity);
        stepper.add(plus, BorderLayout.EAST);
        field(qty, stepper, 48);
        inputs.add(qty);

        JPanel pricing = Theme.column();
        Theme.add(pricing,
                Theme.label("Unit price (" + Money.symbol(currency) + ")", 13, Theme.INK,
                        true));
        Theme.gap(pricing, 8);
        price.setName("pickerPrice");
        // Without permission the field still shows the catalogue or override price but cannot be
        // edited.
        price.setEditable(canPrice);
        price.setFont(Theme.font(20, true));
        field(pricing, price, 48);
        inputs.add(pricing);
        field(form, inputs, 76);

        Theme.gap(form, 10);
        Theme.add(form, stock);
        Theme.gap(form, 14);
        JTextArea hint = WorkspaceUi.copy(canPrice
                        ? "Price changes apply to this sale only, including this item's existing cart row."
                        : "The unit price follows your store's catalogue.",
                12,
                Theme.MUTED);
        hint.setRows(2);
        Theme.add(form, hint);

        Theme.gap(form, 16);
        Theme.Rounded total = new Theme.Rounded(
                ColorToken.POS_PICKER_TOTAL,
                ColorToken.POS_BALANCE_EDGE,
                16);
        total.setLayout(new BorderLayout());
        total.setBorder(Theme.pad(16, 18));
        total.add(Theme.label(totalText, 13, Theme.INK, true));
        total.add(lineTotal, BorderLayout.EAST);
        field(form, total, 66);

        Theme.gap(form, 12);
        error.setRows(2);
        Theme.add(form, error);
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(form, BorderLayout.NORTH);
        root.add(Theme.scroll(holder));

        JPanel actions = Theme.panel(new GridLayout(1, 2, 12, 0));
        actions.add(WorkspaceUi.action("Cancel", "cancelPicker", false, this::dispose));
        add = WorkspaceUi.action(actionText, "addPickedProduct", true, () -> {
            try {
                // Throws ParseException for unparseable quantity text, which the catch maps to a
                // quantity message.
                quantity.commitEdit();
                Sale.Item base = (Sale.Item) variants.getSelectedItem();
                if (base == null) throw new IllegalArgumentException("Choose a variant first.");
                BigDecimal value = parsePrice();
                int count = (Integer) quantity.getValue();
                Sale.Item item = base.withPrice(value);
                // The item is added to a copy, so any exception from the sale's add rules is shown
                // as the error text without changing the real sale.
                Sale checked = sale.copy();
                checked.add(item, count);
                // Example: a base price of 4.50 with 4.5 typed gives compareTo 0, so priceOverride
                // is false.
                result = new Selection(item, count, value.compareTo(base.price()) != 0);
                dispose();
            } catch (Exception ex) {
                // Any other exception shows its own message, such as the price messages from
                // parsePrice.
                error.setText(ex instanceof ParseException
                        ? "Enter a whole-number quantity."
                        : ex.getMessage());
            }
        });
        actions.add(add);
        root.add(actions, BorderLayout.SOUTH);
        setContentPane(root);

        variants.addActionListener(e -> select());
        quantity.addChangeListener(e -> update());
        price.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {update();}
            public void removeUpdate(DocumentEvent e) {update();}
            public void changedUpdate(DocumentEvent e) {update();}
        });
        // Enter triggers the add action.
        getRootPane().setDefaultButton(add);
        WorkspaceUi.shortcut(
                getRootPane(),
                "ESCAPE",
                "cancel",
                this::dispose);
        // Fills the price, stock text and total for the preselected item, if any.
        select();
        Rectangle bounds = ScreenBounds.usable(owner.getGraphicsConfiguration());
        pack();
        int width = Math.min(560, bounds.width - 24);
        Insets outer = getInsets();
        Insets padding = root.getInsets();
        // The heading is laid out at the final content width, so a wrapped product name reports
        // its real height.
        heading.setSize(Math.max(
                1,
                width - outer.left - outer.right - padding.left - padding.right),
                heading.getPreferredSize().height);
        heading.doLayout();
        // The desired height is the sum of the sections' preferred heights, padding and frame
        // insets, plus 40 pixels of slack.
        int height = heading.getPreferredSize().height
                + form.getPreferredSize().height
                + actions.getPreferredSize().height
                + padding.top
                + padding.bottom
                + outer.top
                + outer.bottom
                + 40;
        Window parent = SwingUtilities.getWindowAncestor(owner);
        // Limited by the usable screen and the parent window, each less 24. Example: screen 700
        // and parent 650 give 626, so a desired 720 becomes 626.
        int available = Math.min(
                bounds.height - 24,
                parent == null ? bounds.height - 24 : parent.getHeight() - 24);
        // Never shorter than 300, even if the available height is less; the form scrolls inside
        // Theme.scroll.
        setSize(width, Math.min(height, Math.max(300, available)));
        DialogPlacement.center(this, owner);
        // Runs after the dialog opens. With a single item, focus goes to the quantity text with
        // its contents selected, so typing replaces the 1.
        SwingUtilities.invokeLater(() -> {
            if (items.size() > 1) variants.requestFocusInWindow();
            else {
                editor.getTextField().requestFocusInWindow();
                editor.getTextField().selectAll();
            }
        });
    }

    /**
     * Unlike the add action, the stepper buttons ignore parse errors and step from the last valid
     * value.
     */
    private void commitQuantity() {
        try {
            quantity.commitEdit();
        } catch (ParseException ignored) {
            // A partially typed value remains unchanged until the field is valid.
        }
    }

    /**
     * Parses the trimmed text as a BigDecimal. Empty or non-numeric text gives "Enter a valid unit
     * price."
     */
    private BigDecimal parsePrice() {
        BigDecimal value;
        try {
            value = new BigDecimal(price.getText().trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Enter a valid unit price.");
        }
        // Rejects negatives and more than two decimal places: "1.234" has scale 3 and fails, while
        // "1.50" passes.
        if (value.signum() < 0 || value.scale() > 2) {
            throw new IllegalArgumentException(
                    "Use a non-negative price with up to two decimal places.");
        }
        return value;
    }

    /**
     * The price is taken from this sale's priceOverrides for the item's key if present, else the
     * catalogue price, so an earlier override in this sale reappears.
     */
    private void select() {
        Sale.Item item = (Sale.Item) variants.getSelectedItem();
        price.setText(item == null
                ? ""
                : Money.input(sale.priceOverrides.getOrDefault(item.key(), item.price())));
        stock.setText(item == null
                ? "Select an option to see its price and stock."
                : item.tracked()
                        ? "Available stock: " + (item.available() / item.stockUnits()) + " units"
                        : "Stock quantity is not tracked");
        update();
    }

    /**
     * Returns without work until the add button exists.
     */
    private void update() {
        if (add == null) return;
        Sale.Item item = (Sale.Item) variants.getSelectedItem();
        add.setEnabled(item != null);
        try {
            // The line total is price times quantity. Any IllegalArgumentException from parsePrice
            // shows a dash and disables add.
            lineTotal.setText(Money.format(
                    parsePrice().multiply(BigDecimal.valueOf((Integer) quantity.getValue())),
                    currency));
            // A valid price clears any message left by an earlier add attempt.
            error.setText("");
        } catch (IllegalArgumentException ex) {
            lineTotal.setText("—");
            add.setEnabled(false);
        }
    }

    /**
     * Blocks while the modal dialog is visible, then returns whatever the add action stored.
     */
    public Selection choose() {
        setVisible(true);
        return result;
    }

    /**
     * Fixes the height while letting the width stretch, which keeps rows aligned inside the column
     * layouts.
     */
    private static void field(JPanel parent, JComponent component, int height) {
        component.setPreferredSize(new Dimension(300, height));
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        Theme.add(parent, component);
    }
}
