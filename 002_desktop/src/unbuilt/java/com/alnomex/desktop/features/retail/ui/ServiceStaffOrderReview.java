/*
 * Builds the review content for a service-staff order as a column of three cards: table and
 * service context, item lines, and totals. The staff member comes from the sale, or from
 * lockedStaff when the sale has none. The table comes from the sale, or from the dining session's
 * "table" node. Rows whose value is blank are skipped, so missing details simply do not appear.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/** Review content for a service-staff order: table and service details, items and totals. */
final class ServiceStaffOrderReview {
    private ServiceStaffOrderReview() {}

    static JPanel content(RetailOperations.Prepared prepared, JsonNode lockedStaff, String currency) {
        Sale sale = prepared.sale();
        JsonNode session = sale.diningSession;
        JsonNode table = sale.diningTable, staff = sale.serviceStaff == null ? lockedStaff : sale.serviceStaff;
        if (table == null && session != null && session.hasNonNull("table")) table = session.path("table");
        JPanel rows = Theme.column();

        JPanel context = Theme.column();
        add(context, "Service staff", OrderRecord.name(staff, "Service staff"));
        add(context, "Phone", text(staff, "phone"));
        // The email row appears only when OrderRecord.internalEmail rejects the address.
        String email = text(staff, "email"); if (!OrderRecord.internalEmail(email)) add(context, "Email", email);
        // The table number is looked up among table_no, tableNumber and id; the row reads "Not
        // selected" when there is no table.
        add(context, "Table", table == null ? "Not selected" : text(table, "table_no", "tableNumber", "id"));
        add(context, "Table name", text(table, "name"));
        String area = text(table, "location_name", "locationName");
        // Falls back to the name inside the table's nested location when no flat location field
        // gives a value.
        if (area.isBlank() && table != null) area = text(table.path("location"), "name");
        add(context, "Dining area", area);
        add(context, "Session", text(session, "id"));
        add(context, "Session note", text(session, "note"));
        block(rows, "Table & service", context);

        JPanel items = Theme.column();
        for (Sale.Line line : sale.lines) {
            JPanel item = Theme.panel(new BorderLayout(12, 0)); item.setBorder(Theme.pad(6, 0));
            JPanel words = Theme.column();
            // Shows each line as quantity × caption, with the unit price below and the line total
            // on the right.
            Theme.add(words, copy(line.quantity() + " × " + line.item().caption(), 14, Theme.INK));
            Theme.add(words, copy("Unit price " + Money.format(line.item().price(), currency), 12, Theme.MUTED));
            item.add(words); item.add(Theme.label(Money.format(line.total(), currency), 14, Theme.INK, true), BorderLayout.EAST);
            Theme.add(items, item);
        }
        block(rows, "Items", items);

        JPanel totals = Theme.column();
        add(totals, "Subtotal", Money.format(prepared.totals().subtotal(), currency));
        add(totals, "VAT", Money.format(prepared.totals().vat(), currency));
        // The discount row is shown only when the discount is nonzero.
        if (prepared.totals().discount().signum() != 0) add(totals, "Discount", Money.format(prepared.totals().discount(), currency));
        if (!sale.note.isBlank()) add(totals, "Order note", sale.note);
        block(rows, "Order summary", totals);
        return rows;
    }

    /**
     * A null node gives "", which add then skips, so absent tables, sessions or staff produce no
     * rows.
     */
    private static String text(JsonNode value, String... fields) {
        return value == null ? "" : DisplayDates.first(value, fields).asText("");
    }

    /* A wrapping text area whose caret never scrolls the surrounding view. */
    private static JTextArea copy(String text, int size, Color color) {
        JTextArea area = RecordUi.copy(text, size, color);
        // Twenty-four columns give the area a preferred width to wrap against.
        area.setColumns(24);
        DefaultCaret caret = new DefaultCaret() {
            // A no-op adjustVisibility stops the caret from scrolling the enclosing scroll pane.
            @Override protected void adjustVisibility(Rectangle r) {}
        };
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        area.setCaret(caret);
        return area;
    }

    private static void add(JPanel panel, String title, String value) {
        // Blank values add nothing, including no gap.
        if (value.isBlank()) return;
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        JLabel caption = Theme.label(title, 12, Theme.MUTED, false);
        // A fixed 110 px caption width keeps the values aligned in one column across rows.
        caption.setPreferredSize(new Dimension(110, caption.getPreferredSize().height));
        row.add(caption, BorderLayout.WEST);
        row.add(copy(value, 13, Theme.INK));
        Theme.add(panel, row); Theme.gap(panel, 5);
    }

    /**
     * Wraps body in a titled card and adds 10 px of space after it.
     */
    private static void block(JPanel rows, String title, JPanel body) {
        JPanel card = RecordUi.card(12);
        card.add(Theme.label(title, 16, Theme.INK, true), BorderLayout.NORTH);
        card.add(body);
        Theme.add(rows, card); Theme.gap(rows, 10);
    }
}
