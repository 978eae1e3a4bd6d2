/*
 * Builds a read-only stack of titled cards for a prepared sale: table service details, one row per
 * item, and the totals. Field values are read from JSON nodes through text, which returns an empty
 * string for a null node. add then skips any row whose rendered value is blank, so absent details
 * simply do not appear. The class is a static helper and cannot be instantiated.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/** Read-only table-service details of an order. */
final class ServiceStaffOrderReview {
    private static final String PREFIX = "retail.serviceStaffOrderReview.";

    private ServiceStaffOrderReview() {
    }

    /** Builds the table-service, item and total sections of an order. */
    static JPanel content(RetailOperations.Prepared prepared, JsonNode lockedStaff, String currency) {
        var sale = prepared.sale();
        var session = sale.diningSession;
        var table = sale.diningTable;
        // Staff recorded on the sale wins; the locked staff node is used only when the sale has
        // none.
        var staff = sale.serviceStaff != null ? sale.serviceStaff : lockedStaff;
        // Without a table on the sale, the dining session's table node is used if present.
        if (table == null && session != null && session.hasNonNull("table")) table = session.get("table");
        JPanel rows = Theme.column();
        JPanel context = Theme.column();
        String staffName = OrderRecord.name(staff, "");
        // A blank staff name shows the title text as the value, so the row still appears.
        add(context, ui("serviceStaff"), staffName.isBlank() ? ui("serviceStaff") : UiText.literal(staffName));
        add(context, ui("phone"), text(staff, "phone"));
        String staffEmail = text(staff, "email");
        // Internal sign-in addresses are not shown.
        if (!OrderRecord.internalEmail(staffEmail)) {
            add(context, ui("email"), staffEmail);
        }
        // The table number is read from table_no, tableNumber and id as alternatives through
        // DisplayDates.first.
        add(context, ui("table"), table == null
                ? ui("notSelected")
                : UiText.literal(text(table, "table_no", "tableNumber", "id")));
        add(context, ui("tableName"), text(table, "name"));
        String area = text(table, "location_name", "locationName");
        // Falls back to the name of the nested location node when neither flat field has text.
        if (area.isBlank() && table != null) area = text(table.path("location"), "name");
        add(context, ui("diningArea"), area);
        add(context, ui("session"), text(session, "id"));
        add(context, ui("sessionNote"), text(session, "note"));
        block(rows, ui("tableService"), context);
        JPanel items = Theme.column();
        for (var line : sale.lines) {
            JPanel item = Theme.panel(new BorderLayout(12, 0));
            item.setBorder(Theme.pad(6, 0));
            JPanel words = Theme.column();
            // Example: quantity 2 of an item captioned Tea renders as "2 × Tea".
            Theme.add(words, copy(line.quantity() + " × " + line.item().caption(), 14, Theme.INK));
            Theme.add(words, LocalizedText.copy(
                    ui("unitPrice", Map.of("value1", Money.format(line.item().price(), currency))),
                    12,
                    Theme.MUTED,
                    false
            ));
            item.add(words);
            item.add(Theme.label(Money.format(line.total(), currency), 14, Theme.INK, true), BorderLayout.EAST);
            Theme.add(items, item);
        }
        block(rows, ui("items"), items);
        JPanel totals = Theme.column();
        add(totals, ui("subtotal"), Money.format(prepared.totals().subtotal(), currency));
        add(totals, ui("vat"), Money.format(prepared.totals().vat(), currency));
        // Subtotal and VAT rows are always added, but discount only when it is non-zero.
        if (prepared.totals().discount().signum() != 0)
            add(totals, ui("discount"), Money.format(prepared.totals().discount(), currency));
        if (!sale.note.isBlank()) add(totals, ui("orderNote"), sale.note);
        block(rows, ui("orderSummary"), totals);
        return rows;
    }

    private static String text(JsonNode value, String... fields) {
        // A null node yields an empty string, which makes add skip the row.
        return value == null ? "" : DisplayDates.first(value, fields).asText("");
    }

    /**
     * Wrapping item caption with a fixed column hint whose caret never
     * scrolls the view.
     */
    private static JTextArea copy(String text, int size, java.awt.Color color) {
        JTextArea area = com.alnomex.desktop.shared.ui.RecordUi.copy(text, size, color);
        // The column count only sets the preferred width, so long captions wrap instead of
        // widening the row.
        area.setColumns(24);
        javax.swing.text.DefaultCaret caret = new javax.swing.text.DefaultCaret() {
            @Override protected void adjustVisibility(Rectangle r) {
                // Deliberately no scrolling to the caret.
            }
        };
        // With NEVER_UPDATE and a no-op adjustVisibility, text changes neither move the caret nor
        // scroll an enclosing scroll pane.
        caret.setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
        area.setCaret(caret);
        return area;
    }

    /** Adds one non-empty value to a section. */
    private static void add(JPanel panel, UiText title, String value) {
        add(panel, title, UiText.literal(value));
    }

    private static void add(JPanel panel, UiText title, UiText value) {
        // Checks the rendered text, so keys that render blank are dropped as well as empty
        // literals.
        if (value.render().isBlank()) return;
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        JLabel caption = LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), title);
        // Re-measure the caption after each language change.
        LocalizedText.bind(caption, "caption-width", () -> {
            // Clearing the old size makes the label measure its current text. Example: an 80-pixel
            // caption is widened to 110 so values line up, while a 140-pixel caption keeps 140.
            caption.setPreferredSize(null);
            Dimension size = caption.getPreferredSize();
            caption.setPreferredSize(new Dimension(Math.max(110, size.width), size.height));
        });
        row.add(caption, BorderLayout.WEST);
        row.add(LocalizedText.copy(value, 13, Theme.INK, false));
        Theme.add(panel, row);
        Theme.gap(panel, 5);
    }

    /** Adds a translated titled section. */
    private static void block(JPanel rows, UiText title, JPanel body) {
        // Each section becomes a card with a bold title above its body, followed by a fixed gap.
        JPanel card = RecordUi.card(12);
        card.add(LocalizedText.text(Theme.label("", 16, Theme.INK, true), title), BorderLayout.NORTH);
        card.add(body);
        Theme.add(rows, card);
        Theme.gap(rows, 10);
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
