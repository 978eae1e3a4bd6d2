/*
 * Collects a new product's name, price, optional barcode, stock tracking and VAT exemption,
 * validates them, and asks pos.commands to create the product through WorkspaceUi.background. A
 * RecoveryRecord kept in pending drives the flow: when one is passed in, or is read back after a
 * failed create, the form is filled and locked, and Save resubmits that record's payload instead
 * of the fields. After a successful create, finish loads the product by the returned id,
 * acknowledges the product recovery record and hands the product to pos.productCreated. The busy
 * flag blocks resubmission, Cancel and Escape while a request runs and is mirrored to
 * pos.operationBusy.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Brand-new product entry. */
final class QuickAddScreen extends JPanel {
    private final PosScreen pos;
    private final JTextField title;
    private final JTextField price;
    private final JTextField barcode;
    private final JTextField quantity;
    private final JCheckBox track;
    private final JCheckBox exempt;
    private final JButton save;
    /**
     * Shared status line for validation errors, progress text and recovery guidance.
     */
    private final JTextArea message = WorkspaceUi.copy("", 13, Theme.MUTED);
    /**
     * pending is either the record being recovered or the result of the last create. busy stays
     * true from submit until success or failure. validationError marks the message as validation
     * text so that edits clear only that kind of message.
     */
    private RecoveryRecord pending; private boolean busy; private boolean validationError;

    QuickAddScreen(PosScreen pos, RecoveryRecord pending) {
        super(new BorderLayout(0, 10)); this.pos = pos; this.pending = pending;
        setName("quickAddScreen"); setOpaque(false); setBorder(Theme.pad(4, 4));
        JPanel context = Theme.panel(new BorderLayout());
        context.add(Theme.label("PRODUCT DETAILS", 10, Theme.MUTED, true));
        context.add(pos.storeControl(), BorderLayout.EAST);
        add(context, BorderLayout.NORTH);
        JPanel form = Theme.column(); form.setName("quickAddTouchForm"); form.setBorder(Theme.pad(4, 0));
        WorkspaceUi.reserveTouchScrollLane(form);
        title = field(form, "Product name", "quickTitle", "e.g. Classic cotton tee");
        Theme.gap(form, 12);
        JPanel pricing = Theme.column(); JPanel identifier = Theme.column();
        // The caption carries the store currency's symbol, so the price is entered in that
        // currency.
        price = field(pricing, "Selling price (" + Money.symbol(pos.store.currency()) + ")", "quickPrice", "0.00");
        barcode = field(identifier, "Barcode (optional)", "quickBarcode", "Scan or enter barcode");
        Theme.add(form, pair(pricing, identifier));
        Theme.gap(form, 12);
        JPanel inventory = Theme.column(); JPanel stock = Theme.column();
        Theme.add(inventory, Theme.label("Inventory", 12, Theme.INK, true)); Theme.gap(inventory, 6);
        track = new JCheckBox("Track stock quantity"); track.setName("quickTrack"); track.setOpaque(false);
        // Tracking can be switched on only when access permits "update_product_qty". The quantity
        // field starts disabled and then follows the check box.
        track.setEnabled(pos.access.permits("update_product_qty")); Theme.add(inventory, track);
        quantity = field(stock, "Starting quantity", "quickQuantity", "0"); quantity.setEnabled(false);
        // Toggling tracking drops any validation message and enables quantity only while tracking
        // is ticked.
        track.addActionListener(e -> { clearValidation(); quantity.setEnabled(track.isSelected()); });
        Theme.add(form, pair(inventory, stock));
        Theme.gap(form, 12);
        exempt = new JCheckBox("This product is exempt from VAT"); exempt.setName("quickExemptVat"); exempt.setOpaque(false);
        Theme.add(form, exempt);
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(form, BorderLayout.NORTH);
        JScrollPane fields = Theme.scroll(holder);
        fields.setBorder(BorderFactory.createEmptyBorder());
        add(fields);
        save = WorkspaceUi.action("Save and add to sale", "saveQuickProduct", true, this::submit);
        JPanel footer = Theme.panel(new BorderLayout(0, 8));
        message.setName("quickProductMessage"); footer.add(LoadingIndicator.beside(message), BorderLayout.NORTH);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // Ignored while busy, so navigation cannot abandon a request that is still running.
        actions.add(WorkspaceUi.action("Cancel", "backFromQuickAdd", false, () -> { if (!busy) pos.backFromOperation(); }));
        actions.add(save); footer.add(actions, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH);
        // Refills the fields from the recovered payload, which uses the same keys submit builds,
        // then locks them.
        if (pending != null) {
            JsonNode p = pending.payload(); title.setText(p.path("title").asText());
            price.setText(Money.input(Json.number(p.path("retail_price"))));
            barcode.setText(p.path("inventory").path("barcode").asText());
            track.setSelected(p.path("inventory").path("track_quantity").asBoolean());
            quantity.setText(p.path("inventory").path("quantity").asText());
            exempt.setSelected(p.path("exempt_vat").asBoolean()); lock();
        }
        WorkspaceUi.shortcut(this, "ESCAPE", "back", () -> { if (!busy) pos.backFromOperation(); });
    }

    /**
     * Decides whether the store may be switched: never while busy and always when a record is
     * pending. Otherwise it asks only if some field has text or a box is ticked; placeholders are
     * not text, so an untouched form leaves without a prompt. showConfirmDialog returns 0 for OK.
     */
    boolean canLeaveStore() {
        if (busy) return false;
        if (pending != null) return true;
        boolean edited = !title.getText().isBlank() || !price.getText().isBlank()
            || !barcode.getText().isBlank() || !quantity.getText().isBlank()
            || track.isSelected() || exempt.isSelected();
        return !edited || JOptionPane.showConfirmDialog(this,
            "Leave this new product? Its unsaved details will be discarded when you open another store.",
            "Unsaved product", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0;
    }

    /**
     * Requires pending to be non-null. It disables every input so the shown values cannot drift
     * from the payload that will be resubmitted, and the button and message wording depend on
     * whether the record is complete.
     */
    private void lock() {
        for (JComponent field : List.<JComponent>of(title, price, barcode, quantity, track, exempt)) field.setEnabled(false);
        save.setText(pending.complete() ? "Add saved product to sale" : "Check saved product");
        message.setText(pending.complete()
            ? "Product saved. Continue to add it to your sale."
            : "This product is waiting for confirmation. Check it again to recover the original result.");
    }

    /**
     * Example checks: "12.50" has scale 2 and passes, "12.345" has scale 3 and is rejected, and
     * "-1" fails on signum. A blank or non-numeric price throws NumberFormatException, a subclass
     * of IllegalArgumentException, so the catch below handles it.
     */
    private void submit() {
        if (busy) return;
        JsonNode payload;
        try {
            if (pending != null) payload = pending.payload(); else {
                String name = title.getText().trim();
                BigDecimal value = new BigDecimal(price.getText().trim());
                if (name.isBlank() || name.length() > 255 || value.signum() < 0
                        || value.scale() > 2 || value.precision() > 15) {
                    throw new IllegalArgumentException("Enter a product name and a valid selling price with up to two decimal places.");
                }
                // The quantity is parsed only while tracking, and 0 is sent whatever the disabled
                // field holds.
                int qty = track.isSelected() ? Integer.parseInt(quantity.getText().trim()) : 0;
                // The bounds run from 0 to 99,999,999 inclusive.
                if (qty < 0 || qty > 99_999_999) throw new IllegalArgumentException("Enter a starting quantity between 0 and 99,999,999.");
                if (barcode.getText().trim().length() > 255) throw new IllegalArgumentException("The barcode is too long.");
                // The barcode is sent trimmed and may be empty.
                ObjectNode body = Json.MAPPER.createObjectNode().put("title", name)
                    .put("retail_price", value).put("exempt_vat", exempt.isSelected());
                body.putObject("inventory").put("track_quantity", track.isSelected())
                    .put("quantity", qty).put("barcode", barcode.getText().trim());
                payload = body;
            }
        } catch (IllegalArgumentException ex) {
            validationError = true;
            // Parse failures get one generic message, while the explicit checks show their own
            // text.
            message.setText(ex instanceof NumberFormatException ? "Enter a valid price and starting quantity." : ex.getMessage());
            return;
        }
        // busy is set and Save disabled before the request starts, so a second click or Escape
        // does nothing.
        busy = true; pos.operationBusy(true); save.setEnabled(false); message.setText("Saving your product…");
        // On success the result becomes pending and finish loads it. On failure the stored product
        // record is read back and replaces pending before failed runs, so the guidance reflects
        // whether the server kept the product. If that read also fails, pending is left unchanged
        // and the read error is reported.
        WorkspaceUi.background(message, () -> pos.commands.createProduct(payload), result -> { pending = result; finish(); }, ex ->
            WorkspaceUi.background(message, () -> pos.commands.pending(RecoveryRecord.Kind.PRODUCT), saved -> {
                pending = saved; failed(ex);
            }, readError -> failed(readError)));
    }

    /**
     * Re-enables saving and, when a record exists, locks the form and picks guidance by whether it
     * is complete; otherwise the entries stay editable.
     */
    private void failed(Exception ex) {
        busy = false; pos.operationBusy(false); save.setEnabled(true);
        if (pending != null) lock();
        String guidance = pending == null
            ? "Connection interrupted. Your entries are kept. Check existing products before trying again."
            : pending.complete()
                ? "Product saved. Use Add saved product to sale to continue."
                : "Connection interrupted. Use Check saved product to confirm the original request.";
        message.setText(pos.requestError(ex, guidance));
        pos.handleExpired(ex);
    }

    /**
     * The acknowledge call runs only after the product fetch succeeds, in the same background
     * task. If the fetch fails, the form is locked on the saved record so the user can continue
     * from it.
     */
    private void finish() {
        WorkspaceUi.background(message, () -> {
            JsonNode product = pos.commands.product(pending.result().path("id").asText());
            pos.commands.acknowledge(RecoveryRecord.Kind.PRODUCT);
            return product;
        }, product -> { busy = false; pos.operationBusy(false); pos.productCreated(product); }, ex -> {
            busy = false; pos.operationBusy(false); save.setEnabled(true); lock();
            message.setText("Product saved. " + pos.requestError(ex,
                "The connection was interrupted while loading it. Use Add saved product to sale to continue."));
            pos.handleExpired(ex);
        });
    }

    /**
     * Clears the message only when it holds a validation error, so progress or recovery text
     * survives edits.
     */
    private void clearValidation() { if (!validationError) return; validationError = false; message.setText(""); }
    /**
     * Two equal-width columns 12 px apart. The maximum height is capped at the preferred height so
     * the row does not grow taller than its content when given extra space.
     */
    private JPanel pair(JPanel left, JPanel right) { JPanel row = Theme.panel(new GridLayout(1, 2, 12, 0)); row.add(left); row.add(right); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height)); return row; }
    /**
     * Adds caption, gap and input to the given column, linking the caption to the input. Every
     * document change clears a pending validation message.
     */
    private JTextField field(JPanel form, String title, String name, String placeholder) {
        JLabel caption = Theme.label(title, 12, Theme.INK, true); Theme.add(form, caption); Theme.gap(form, 6);
        JTextField input = new JTextField(); input.setName(name); caption.setLabelFor(input);
        // The flat-theme property paints guidance only while the field is empty.
        input.putClientProperty("JTextField.placeholderText", placeholder);
        // Enforces a minimum height of 40, so a preferred height of 28 becomes 40.
        int height = Math.max(40, input.getPreferredSize().height);
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, height)); input.setPreferredSize(new Dimension(220, height));
        input.getDocument().addDocumentListener(WorkspaceUi.listener(this::clearValidation)); Theme.add(form, input); return input;
    }
}
