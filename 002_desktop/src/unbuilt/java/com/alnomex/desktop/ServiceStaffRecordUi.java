/*
 * Static helpers that turn JSON order and dining-session records into display text and Swing cards
 * for staff screens. Field lookups go through text(), which takes the first of several alternative
 * field names, so snake_case and camelCase payloads read alike. The currency helpers feed money(),
 * which shows a notice instead of formatting a present amount when no currency code is known. The
 * summaries combine status, date and amounts into multi-line strings, which record() and fact()
 * lay out with the read-only text areas from copy().
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/** Shared record cards and presentation helpers for service-staff workspaces. */
final class ServiceStaffRecordUi {
    private ServiceStaffRecordUi() {
    }

    /**
     * Callers treat a blank result as a missing field and test it with isBlank.
     */
    static String text(JsonNode value, String... fields) {
        return DisplayDates.first(value, fields).asText("");
    }

    static String currency(JsonNode value, String fallback) {
        String code = text(value, "currency_code", "currencyCode");
        // The record's own code wins, and the fallback is used only when that code is blank.
        return Money.code(code.isBlank() ? fallback : code);
    }

    /**
     * Collects distinct normalised codes from the session and its orders. For example, a session
     * in USD with orders in USD and EUR gives two codes and so returns ""; if every code is USD,
     * it returns that code. It also returns "" when no code appears at all.
     */
    static String sessionCurrency(JsonNode value, String fallback) {
        Set<String> codes = new HashSet<>();
        String code = text(value, "currency_code", "currencyCode");
        if (!code.isBlank()) codes.add(Money.code(code));
        for (JsonNode order : value.path("orders")) {
            String c = text(order, "currency_code", "currencyCode");
            if (!c.isBlank()) codes.add(Money.code(c));
        }
        // A blank result makes money() print "Currency unavailable" rather than tagging a mixed
        // total with one currency.
        return codes.size() == 1 ? codes.iterator().next() : "";
    }

    static String amount(JsonNode value, String currency, String... fields) {
        return money(Json.number(DisplayDates.first(value, fields)), currency);
    }

    static String money(BigDecimal value, String currency) {
        // A null amount is still handed to Money.format even when the currency is blank; only a
        // present amount without a currency gets the notice.
        return currency.isBlank() && value != null ? "Currency unavailable" : Money.format(value, currency);
    }

    static String status(JsonNode value) {
        String raw = text(value, "status");
        return raw.isBlank() ? "Status unavailable" : OrderRecord.title(raw);
    }

    static String date(JsonNode value) {
        return DisplayDates.dateTime(DisplayDates.first(value, "createdAt", "created_at", "order_date", "date"));
    }

    static String orderSummary(JsonNode value, String fallback) {
        String currency = currency(value, fallback);
        String description = text(value, "order_desc", "description");
        return status(value) + " · " + date(value) + "\n"
                + (description.isBlank() ? "" : description + "\n")
                + "Total " + amount(value, currency, "total", "total_amount", "amount")
                + " · Balance " + amount(value, currency, "balance", "outstanding");
    }

    static BigDecimal sessionBalance(JsonNode value) {
        return Json.number(DisplayDates.first(value, "total_balance", "totalBalance", "outstanding"));
    }

    static String sessionSummary(JsonNode value, String fallback) {
        DiningSessionRecord session = new DiningSessionRecord(value);
        // The order count prefers the length of the orders array, then order_count or
        // total_orders, and shows a dash when none is present.
        return status(value) + " · Started " + DisplayDates.dateTime(session.started()) + "\n"
                + "Orders " + (value.path("orders").isArray() ? value.path("orders").size() : (text(value, "order_count", "total_orders").isBlank() ? "—" : text(value, "order_count", "total_orders")))
                + " · Items " + session.itemCount()
                + " · Balance " + money(sessionBalance(value), sessionCurrency(value, fallback));
    }

    static JTextArea copy(String value, int size, Color color) {
        JTextArea result = RecordUi.copy(value, size, color);
        // Sets the text area's preferred width to 20 columns.
        result.setColumns(20);
        // Keeps the enclosing scroll pane from jumping to the text caret.
        DefaultCaret caret = new DefaultCaret() {
            @Override protected void adjustVisibility(Rectangle bounds) { }
        };
        // NEVER_UPDATE stops the caret from moving when the text changes; together with the empty
        // adjustVisibility, nothing asks the viewport to scroll.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        result.setCaret(caret);
        return result;
    }

    static JPanel record(String title, String summary, String name, Runnable open) {
        JPanel card = RecordUi.card(10);
        JPanel words = Theme.column();
        JTextArea heading = copy(title, 15, Theme.INK);
        // The bold font is set after copy() so it replaces whatever font copy applied.
        heading.setFont(Theme.font(15, true));
        Theme.add(words, heading);
        if (!summary.isBlank()) {
            Theme.gap(words, 4);
            Theme.add(words, copy(summary, 12, Theme.MUTED));
        }
        card.add(words);
        // A null open yields a card with no button; name becomes the button's component name.
        if (open != null) {
            JPanel action = Theme.panel(new BorderLayout());
            action.add(WorkspaceUi.action("View", name, false, open), BorderLayout.NORTH);
            card.add(action, BorderLayout.EAST);
        }
        return card;
    }

    static JScrollPane scrolling(JPanel rows) {
        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(rows, BorderLayout.NORTH);
        return Theme.scroll(holder);
    }

    static JPanel metrics() {
        JPanel grid = Theme.panel(new GridLayout(0, 3, 12, 10));
        grid.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // For example, a width of 400 gives 400/180 = 2 columns, 100 gives 0 (clamped to
                // 1), and 900 gives 5 (capped at 3). The grid is revalidated only when the count
                // changes.
                int columns = Math.max(1, Math.min(3, grid.getWidth() / 180));
                GridLayout layout = (GridLayout) grid.getLayout();
                if (layout.getColumns() != columns) {
                    layout.setColumns(columns);
                    grid.revalidate();
                }
            }
        });
        return grid;
    }

    static void fact(JPanel facts, String heading, String value) {
        // A blank value drops the whole pair, heading included.
        if (value.isBlank()) return;
        JPanel pair = Theme.column();
        Theme.add(pair, Theme.label(heading, 11, Theme.MUTED, false));
        Theme.gap(pair, 4);
        Theme.add(pair, copy(value, 14, Theme.INK));
        facts.add(pair);
    }

    static void block(JPanel rows, String title, JPanel body) {
        JPanel card = RecordUi.card(12);
        card.add(Theme.label(title, 16, Theme.INK, true), BorderLayout.NORTH);
        card.add(body);
        Theme.add(rows, card);
        Theme.gap(rows, 10);
    }

    static String person(JsonNode value) {
        // When both name and email are blank, "Not recorded" is passed to OrderRecord.name as the
        // fallback.
        return OrderRecord.name(value, text(value, "name", "email").isBlank() ? "Not recorded" : text(value, "name", "email"));
    }

    static String address(JsonNode value) {
        List<String> parts = new ArrayList<>();
        for (String field : List.of("address", "city", "state", "country", "post_code", "landmark")) {
            String part = text(value, field);
            if (!part.isBlank()) parts.add(part);
        }
        // For example, a record with only city and country gives "City, Country"; a record with
        // none of these fields gives "".
        return String.join(", ", parts);
    }
}
