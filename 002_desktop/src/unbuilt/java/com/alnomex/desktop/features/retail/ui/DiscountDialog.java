/*
 * Builds a modal dialog whose Apply, Remove and Cancel actions report back through the apply
 * consumer; only Apply and Remove call it, Remove with null. Every input change recomputes a
 * preview by calling choice() and then DiscountChoice.amount on the sale, and any
 * IllegalArgumentException from either becomes the warning text. The dialog reopens in the state
 * of the sale's existing choice: a blank id is treated as a manual discount, and a non-blank id
 * selects the offers tab. Running offers load in the background after construction, so the offers
 * list starts disabled and empty.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.model.DiscountChoice;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Discount dialog for the current sale: a manual percentage/amount tab and a
 * tab with the configured running offers.
 */
final class DiscountDialog extends JDialog {
    /**
     * Wraps a choice so the combo box shows its caption, since the default renderer displays
     * toString().
     */
    private record Offer(DiscountChoice choice) { @Override public String toString() {
        return choice.caption(); } }

    private final Sale sale;
    private final JTextField value = new JTextField();
    private final JToggleButton percent = new JToggleButton("Percentage %");
    private final JToggleButton amount = new JToggleButton("Amount");
    private final JComboBox<Offer> offers = Theme.comboBox();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel calculated = Theme.label("", 26, Theme.INK, true);
    private final JTextArea message = WorkspaceUi.copy("", 12, Theme.color(ColorToken.WARNING));
    private final String currency;

    DiscountDialog(PosScreen pos, Sale sale, Consumer<DiscountChoice> apply) {
        super(SwingUtilities.getWindowAncestor(pos), "Discount",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.sale = sale;
        this.currency = pos.store.currency();
        setName("discountDialog");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 18));
        root.setBackground(Theme.BG); root.setBorder(Theme.pad(24, 24));
        JPanel title = Theme.column();
        Theme.add(title, PosIdentity.heading(Theme.label("Discount this sale", 25,
                Theme.INK, true), pos.diningPos()));
        Theme.gap(title, 8);
        Theme.add(title, Theme.label("Subtotal  " + pos.money(sale.subtotal()) +
                "  ·  " + sale.quantity() + " items", 13, Theme.MUTED, false));
        root.add(title, BorderLayout.NORTH);

        JPanel content = Theme.column();
        JPanel manual = Theme.column(); manual.setBorder(Theme.pad(16, 0));
        ButtonGroup group = new ButtonGroup();
        group.add(percent); group.add(amount);
        // The ButtonGroup keeps one toggle selected; Amount is the default unless an existing
        // percent choice overrides it below.
        percent.setName("discountPercent"); amount.setName("discountAmount"); amount.setSelected(true);
        // FlatLaf style string giving selected toggles the primary action colours and rounded
        // corners.
        for (JToggleButton toggle : new JToggleButton[] { amount, percent })
            toggle.putClientProperty("FlatLaf.style",
                    "selectedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY) +
                    "; selectedForeground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY) + "; arc: 14");
        JPanel types = Theme.panel(new GridLayout(1, 2, 8, 0)); types.add(amount); types.add(percent);
        types.setPreferredSize(new Dimension(300, 44)); Theme.add(manual, types); Theme.gap(manual, 14);
        value.setName("discountValue"); value.setFont(Theme.font(22, true));
        value.setPreferredSize(new Dimension(300, 48)); Theme.add(manual, value);

        JPanel configured = Theme.column(); configured.setBorder(Theme.pad(16, 0));
        Theme.add(configured, Theme.label("Running offers for Point of Sale", 13, Theme.INK, true));
        Theme.gap(configured, 12);
        offers.setName("configuredDiscount");
        offers.setPreferredSize(new Dimension(350, 44)); offers.setMinimumSize(new Dimension(100, 44));
        // Disabled until the background load adds at least one offer.
        offers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44)); offers.setEnabled(false);
        Theme.add(configured, offers); Theme.gap(configured, 12);
        Theme.add(configured, WorkspaceUi.copy("The sale must meet the offer's quantity or purchase amount. Offers are checked again at checkout.", 13, Theme.MUTED));
        tabs.addTab("Manual", manual); tabs.addTab("Configured offers", configured);
        tabs.setName("discountTabs"); tabs.putClientProperty("JTabbedPane.tabHeight", 44);
        tabs.setPreferredSize(new Dimension(450, 210)); Theme.add(content, tabs); Theme.gap(content, 16);

        Theme.add(content, Theme.label("Discount amount", 13, Theme.MUTED, false)); Theme.gap(content, 6);
        Theme.add(content, calculated); Theme.gap(content, 12); message.setRows(3); Theme.add(content, message);
        root.add(content, BorderLayout.CENTER);

        JPanel footer = Theme.panel(new GridLayout(1, 3, 8, 0));
        // Hands null to the consumer and closes without reading any input.
        footer.add(WorkspaceUi.action("Remove", "removeDiscount", false, () -> { apply.accept(null); dispose(); }));
        footer.add(WorkspaceUi.action("Cancel", "cancelDiscount", false, this::dispose));
        footer.add(WorkspaceUi.action("Apply discount", "applyDiscount", true, () -> {
            // Calling amount before apply makes the choice be checked against this sale first; an
            // IllegalArgumentException keeps the dialog open with its message shown.
            try { DiscountChoice choice = choice(); choice.amount(sale); apply.accept(choice); dispose(); }
            catch (IllegalArgumentException ex) { message.setText(ex.getMessage()); }
        }));
        root.add(footer, BorderLayout.SOUTH); setContentPane(root);

        // A manual choice (blank id) refills its own entered value, so 10 percent reappears as 10;
        // otherwise the sale's discount amount is shown.
        value.setText(Money.input(sale.discountChoice != null && sale.discountChoice.id().isBlank()
                ? sale.discountChoice.value() : sale.discount));
        if (sale.discountChoice != null && sale.discountChoice.type().equals("percent")) percent.setSelected(true);
        // Index 1 is the "Configured offers" tab, which choice() also treats as the offer path.
        if (sale.discountChoice != null && !sale.discountChoice.id().isBlank()) tabs.setSelectedIndex(1);

        // Recomputes the preview; invalid input shows an em dash and the reason instead of a
        // number.
        Runnable update = () -> {
            try { calculated.setText(pos.money(choice().amount(sale))); message.setText(""); }
            catch (IllegalArgumentException ex) { calculated.setText("—"); message.setText(ex.getMessage()); }
        };
        // All three document events are handled, so typing, deleting and attribute changes all
        // refresh the preview.
        value.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { update.run(); }
            @Override public void removeUpdate(DocumentEvent e) { update.run(); }
            @Override public void changedUpdate(DocumentEvent e) { update.run(); }
        });
        percent.addActionListener(e -> update.run()); amount.addActionListener(e -> update.run());
        tabs.addChangeListener(e -> update.run()); offers.addActionListener(e -> update.run());
        // Runs before the offers arrive, so on the offers tab the message reads "Select a running
        // offer." until one is selected.
        update.run();

        WorkspaceUi.background(pos.commands::discounts, rows -> {
            // The dialog may have been disposed before the load finished; its controls are then
            // left untouched.
            if (!isDisplayable()) return;
            // Rows that DiscountChoice.configured rejects are skipped, so one bad offer does not
            // hide the rest.
            for (JsonNode row : rows) try { offers.addItem(new Offer(DiscountChoice.configured(row))); }
                catch (IllegalArgumentException ignored) { }
            offers.setEnabled(offers.getItemCount() > 0);
            // Adding items to an empty combo box selects the first one, so the selection is
            // cleared when the sale has no configured offer.
            if (sale.discountChoice == null || sale.discountChoice.id().isBlank()) offers.setSelectedIndex(-1);
            // Re-selects the sale's offer by id; if it is no longer among the running offers the
            // index stays -1 and nothing is selected.
            if (sale.discountChoice != null && !sale.discountChoice.id().isBlank()) {
                int selected = -1;
                for (int i = 0; i < offers.getItemCount(); i++)
                    if (offers.getItemAt(i).choice().id().equals(sale.discountChoice.id())) selected = i;
                offers.setSelectedIndex(selected);
            }
            // Only reported when the offers tab is showing, since the manual tab does not use the
            // list.
            if (offers.getItemCount() == 0 && tabs.getSelectedIndex() == 1)
                message.setText("No running POS offers are available.");
        }, ex -> { if (isDisplayable()) message.setText("Configured offers could not be loaded. " + ex.getMessage()); });

        Rectangle bounds = ScreenBounds.usable(pos.getGraphicsConfiguration());
        // Caps the size at 570 by 560 but keeps a 24-pixel margin inside the usable screen; a
        // usable width of 500 gives a width of 476.
        setSize(Math.min(570, bounds.width - 24), Math.min(560, bounds.height - 24));
        DialogPlacement.center(this, pos);
        WorkspaceUi.shortcut(getRootPane(), "ESCAPE", "cancel", this::dispose);
    }

    /**
     * Returns the selected offer on tab 1 and otherwise parses the text field; every failure
     * surfaces as an IllegalArgumentException, so callers catch a single type.
     */
    private DiscountChoice choice() {
        if (tabs.getSelectedIndex() == 1) {
            Offer offer = (Offer) offers.getSelectedItem();
            if (offer == null) throw new IllegalArgumentException("Select a running offer.");
            return offer.choice();
        }
        // Surrounding spaces are trimmed; blank text or text such as "1,000" makes BigDecimal
        // throw, which becomes the "valid discount" message.
        try { return DiscountChoice.manual(percent.isSelected(), new BigDecimal(value.getText().trim())); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("Enter a valid discount amount or percentage."); }
    }
}
