/*
 * Renders one register (a staff shift) from its JSON as a read-only, scrollable summary. When the
 * register has no id, the constructor shows a single empty-state card and stops. Otherwise it
 * stacks these sections in a column: a shift card with a status badge and dates, three amount
 * cards in a grid that switches to stacked rows when narrow, optional shift facts, a payment
 * breakdown with one row per summary entry, and a closing note. Every text block is a JTextArea
 * from registerCopy. Amounts are formatted through amount, which falls back to "Unavailable" when
 * a value cannot be parsed.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

final class ServiceStaffRegisterPanel extends JPanel {
    /**
     * Fields are read with path, so missing keys give missing nodes and the asText("") defaults
     * apply. fallbackCurrency is used only when currency_code is blank or absent.
     */
    ServiceStaffRegisterPanel(JsonNode register, String fallbackCurrency) {
        super(new BorderLayout());
        setOpaque(false);
        setName("serverRegisterSummary");

        JPanel rows = Theme.column();
        WorkspaceUi.WidthPanel width = new WorkspaceUi.WidthPanel();
        // Placing rows at NORTH of a BorderLayout keeps the column at its preferred height instead
        // of stretching it to fill the scroll viewport.
        width.add(rows, BorderLayout.NORTH);
        JScrollPane scrolling = Theme.scroll(width);
        scrolling.setName("serverRegisterScroll");
        scrolling.setBorder(BorderFactory.createEmptyBorder());
        add(scrolling, BorderLayout.CENTER);

        // A missing, JSON-null or blank id all count as "no current register" and take the
        // empty-state path.
        if (register.path("id").asText("").isBlank()) {
            JPanel empty = RecordUi.card(20);
            JPanel copy = Theme.column();
            empty.add(new JLabel(new Theme.Glyph("register", 28, Theme.BLUE)), BorderLayout.WEST);
            addCopy(copy, "Your next shift starts here", 19, Theme.INK, true);
            Theme.gap(copy, 8);
            addCopy(copy, "No current register. Open New order to start your shift.", 14, Theme.MUTED, false);
            Theme.gap(copy, 12);
            addCopy(copy, "A manager handles closing and cash reconciliation.", 12, Theme.MUTED, false);
            empty.add(copy, BorderLayout.CENTER);
            Theme.add(rows, empty);
            // Returning here skips every amount, fact and payment section, so none of them is
            // built for an empty register.
            return;
        }

        String currency = register.path("currency_code").asText("");
        if (currency.isBlank()) {
            currency = fallbackCurrency;
        }

        JPanel shift = RecordUi.card(14);
        JPanel identity = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JPanel name = Theme.column();
        addCopy(name, "Register #" + register.path("id").asText(), 18, Theme.INK, true);
        String staff = register.path("staff_name").asText("");
        if (!staff.isBlank()) {
            Theme.gap(name, 4);
            addCopy(name, staff, 13, Theme.MUTED, false);
        }
        heading.add(name, BorderLayout.CENTER);
        String state = register.path("status").asText("");
        // Status matching ignores case, so "open" gives "OPEN SHIFT" with a green badge. "closed"
        // gives "CLOSED SHIFT", and any other value, including an absent one, gives "STATUS
        // UNAVAILABLE". Both of those use blue.
        String badge = "OPEN".equalsIgnoreCase(state) ? "OPEN SHIFT"
                : "CLOSED".equalsIgnoreCase(state) ? "CLOSED SHIFT" : "STATUS UNAVAILABLE";
        JPanel status = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        status.add(RecordUi.badge(badge, "OPEN".equalsIgnoreCase(state) ? Theme.GREEN : Theme.BLUE));
        heading.add(status, BorderLayout.EAST);
        Theme.add(identity, heading);
        Theme.gap(identity, 7);
        String opened = DisplayDates.dateTime(register.path("opening_date"));
        // When the formatted date starts with "Date ", the whole string is lowercased and prefixed
        // with "Opening ", so it reads as one phrase. Any other result is shown after "Opened ".
        addCopy(identity, opened.startsWith("Date ") ? "Opening " + opened.toLowerCase(Locale.ROOT)
                : "Opened " + opened, 12, Theme.MUTED, false);
        // The closing line appears only when closing_date exists and is not JSON null.
        if (register.hasNonNull("closing_date")) {
            Theme.gap(identity, 4);
            addCopy(identity, "Closed " + DisplayDates.dateTime(register.path("closing_date")), 12, Theme.MUTED, false);
        }
        shift.add(identity, BorderLayout.CENTER);
        Theme.add(rows, shift);
        Theme.gap(rows, 12);

        String[] amounts = {
                amount(register, "sales_total", currency),
                amount(register, "outstanding", currency),
                amount(register, "opening_float", currency)
        };
        // The grid switches between three side-by-side cards and three stacked rows, depending on
        // whether the widest amount fits in one column. It assumes every child is a card from
        // metric, which stores its amount text area under the registerAmount client property.
        JPanel totals = new JPanel(new GridLayout(1, 3, 10, 0)) {
            @Override
            public void doLayout() {
                int widest = 0;
                for (Component component : getComponents()) {
                    JComponent child = (JComponent) component;
                    JTextArea amount = (JTextArea) child.getClientProperty("registerAmount");
                    Insets childInsets = child.getInsets();
                    Insets amountInsets = amount.getInsets();
                    // Each card's needed width is the amount text's pixel width, plus the card and
                    // text-area insets on both sides, plus 4 px of slack.
                    widest = Math.max(widest, amount.getFontMetrics(amount.getFont()).stringWidth(amount.getText())
                            + childInsets.left + childInsets.right + amountInsets.left + amountInsets.right + 4);
                }
                // The 20 px is the two 10 px gaps between three columns. For example, a 380 px
                // panel gives (380 - 20) / 3 = 120 px per column, so a widest amount of 130 px
                // switches to stacked.
                boolean stacked = (getWidth() - 20) / 3 < widest;
                GridLayout grid = (GridLayout) getLayout();
                int columns = stacked ? 1 : 3;
                // The layout is replaced only when the column count actually changes. This stops
                // every layout pass from calling revalidate and scheduling yet another pass.
                // Stacked uses 3 rows with a 10 px vertical gap; side by side uses 1 row with a 10
                // px horizontal gap.
                if (grid.getColumns() != columns) {
                    setLayout(new GridLayout(stacked ? 3 : 1, columns, stacked ? 0 : 10, stacked ? 10 : 0));
                    revalidate();
                }
                // setLayout has already swapped in the new grid, so this pass lays the cards out
                // with the new arrangement straight away.
                super.doLayout();
            }
        };
        totals.setOpaque(false);
        totals.setName("serverRegisterTotals");
        // The cards are added in the same order as the amounts array: sales total, outstanding,
        // opening float.
        totals.add(metric("sales_total", "Sales total", amounts[0], "Value of orders in this shift", Theme.BLUE));
        totals.add(metric("outstanding", "Outstanding", amounts[1], "Amount still unpaid", Theme.INK));
        totals.add(metric("opening_float", "Opening float", amounts[2], "Cash at the start of the shift", Theme.INK));
        Theme.add(rows, totals);
        Theme.gap(rows, 12);

        JPanel context = ServiceStaffRecordUi.metrics();
        ServiceStaffRecordUi.fact(context, "Outlet", place(register, "outlet", "outlet_id"));
        ServiceStaffRecordUi.fact(context, "Station", place(register, "station", "station_id"));
        ServiceStaffRecordUi.fact(context, "Opening note", ServiceStaffRecordUi.text(register, "opening_note"));
        ServiceStaffRecordUi.fact(context, "Closing note", ServiceStaffRecordUi.text(register, "closing_note"));
        ServiceStaffRecordUi.fact(context, "Platform", ServiceStaffRecordUi.text(register, "platform"));
        // Only a real JSON boolean is shown. A string such as "true", or a missing field, adds no
        // "Recorded in" fact.
        if (register.path("online").isBoolean()) {
            ServiceStaffRecordUi.fact(context, "Recorded in",
                    register.path("online").asBoolean() ? "Cloud" : "Offline");
        }
        // The Shift details block is added only when at least one fact reached the metrics panel.
        if (context.getComponentCount() > 0) {
            ServiceStaffRecordUi.block(rows, "Shift details", context);
        }

        JPanel payments = RecordUi.card(16);
        JPanel paymentRows = Theme.column();
        JPanel paymentTitle = Theme.panel(new BorderLayout(10, 0));
        paymentTitle.add(Theme.label("Payment breakdown", 17, Theme.INK, true), BorderLayout.CENTER);
        paymentTitle.add(new JLabel(new Theme.Glyph("receipt", 20, Theme.BLUE)), BorderLayout.EAST);
        Theme.add(paymentRows, paymentTitle);
        Theme.gap(paymentRows, 5);
        addCopy(paymentRows, "Expected amounts by payment method, as recorded for this shift.", 12, Theme.MUTED, false);
        Theme.gap(paymentRows, 12);
        JsonNode summaries = register.path("sales_summaries");
        // A missing or non-array sales_summaries shows the unavailable message. An empty array
        // shows the no-payments note. Only a non-empty array produces per-method rows.
        if (!summaries.isArray()) {
            addCopy(paymentRows, "Payment breakdown unavailable. Use Refresh to check again.", 13, Theme.MUTED, false);
        } else if (summaries.isEmpty()) {
            addCopy(paymentRows, "No successful payments recorded", 14, Theme.INK, true);
            Theme.gap(paymentRows, 4);
            addCopy(paymentRows, "Unpaid orders remain in the outstanding total above.", 12, Theme.MUTED, false);
        } else {
            for (JsonNode payment : summaries) {
                JPanel row = Theme.column();
                // Each payment row gets a 1 px bottom rule plus padding, which separates
                // consecutive methods visually.
                row.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE), Theme.pad(10, 0)));
                String method = payment.path("payment_mode").asText("");
                JTextArea methodName = registerCopy(method.isBlank() ? "Payment method unavailable" : method,
                        14, Theme.INK);
                methodName.setFont(Theme.font(14, true));
                methodName.setColumns(18);
                Theme.add(row, methodName);
                Theme.gap(row, 7);
                JPanel values = ServiceStaffRecordUi.metrics();
                JPanel expectedField = Theme.column();
                Theme.add(expectedField, Theme.label("Expected", 11, Theme.MUTED, false));
                Theme.gap(expectedField, 4);
                // Expected is always shown, even when the field is missing, in which case amount
                // yields "Unavailable". The three fields in the loop below appear only when
                // present and non-null.
                JTextArea expected = registerCopy(amount(payment, "expected_amount", currency), 15, Theme.INK);
                expected.setFont(Theme.font(15, true));
                expected.setColumns(18);
                expected.setName("serverRegisterPaymentAmount");
                Theme.add(expectedField, expected);
                values.add(expectedField);
                for (String[] field : new String[][]{
                        {"Received", "amount_received"}, {"Shortage", "shortage"}, {"Outstanding", "outstanding"}}) {
                    if (payment.hasNonNull(field[1])) {
                        ServiceStaffRecordUi.fact(values, field[0], amount(payment, field[1], currency));
                    }
                }
                if (payment.hasNonNull("payment_count")) {
                    // The payment count is shown as its raw JSON text, without number formatting.
                    ServiceStaffRecordUi.fact(values, "Payments", payment.path("payment_count").asText());
                }
                Theme.add(row, values);
                Theme.add(paymentRows, row);
            }
        }
        payments.add(paymentRows, BorderLayout.CENTER);
        Theme.add(rows, payments);
        Theme.gap(rows, 12);
        JPanel guidance = Theme.panel(new BorderLayout(10, 0));
        guidance.setBorder(Theme.pad(4, 2));
        guidance.add(new JLabel(new Theme.Glyph("lock", 18, Theme.BLUE)), BorderLayout.WEST);
        guidance.add(registerCopy("Need to finish your shift? Ask a manager to close the register. "
                + "Closing a shift does not pay outstanding orders.", 12, Theme.MUTED), BorderLayout.CENTER);
        Theme.add(rows, guidance);
    }

    /**
     * Builds one amount card and stores its amount text area on the card under registerAmount,
     * which the totals grid reads to measure widths. The component name "serverRegister-" + key
     * gives each amount a distinct name.
     */
    private static JPanel metric(String key, String title, String value, String explanation, Color color) {
        JPanel card = RecordUi.card(12);
        JPanel words = Theme.column();
        Theme.add(words, Theme.label(title, 12, Theme.MUTED, true));
        Theme.gap(words, 5);
        JTextArea amount = registerCopy(value, 23, color);
        amount.setFont(Theme.font(23, true));
        amount.setColumns(8);
        amount.setWrapStyleWord(false);
        amount.setName("serverRegister-" + key);
        Theme.add(words, amount);
        Theme.gap(words, 5);
        addCopy(words, explanation, 11, Theme.MUTED, false);
        card.add(words, BorderLayout.CENTER);
        card.putClientProperty("registerAmount", amount);
        return card;
    }

    /**
     * Sets the font again after registerCopy so the bold flag applies, and fixes the column count
     * at 18.
     */
    private static void addCopy(JPanel parent, String value, int size, Color color, boolean bold) {
        JTextArea text = registerCopy(value, size, color);
        text.setFont(Theme.font(size, bold));
        text.setColumns(18);
        Theme.add(parent, text);
    }

    private static JTextArea registerCopy(String value, int size, Color color) {
        JTextArea text = RecordUi.copy(value, size, color);
        DefaultCaret caret = new DefaultCaret() {
            @Override protected void adjustVisibility(Rectangle rectangle) {
                // Keep the surrounding scroll pane from following the caret.
            }
        };
        // NEVER_UPDATE keeps the caret where it is when the text changes. Together with the empty
        // adjustVisibility, this means caret movement never causes scrolling.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        text.setCaret(caret);
        return text;
    }

    /**
     * Parses the field's text as BigDecimal. A missing node gives "", and JSON null gives "null";
     * both throw NumberFormatException and return "Unavailable". For example, "12.50" is passed to
     * Money.format with the currency.
     */
    private static String amount(JsonNode node, String name, String currency) {
        try {
            return Money.format(new BigDecimal(node.path(name).asText()), currency);
        } catch (NumberFormatException invalid) {
            return "Unavailable";
        }
    }

    /**
     * Resolves a display name for an outlet or station in three steps. It first takes name or
     * station_name from the nested node. If that is blank and the nested value is a plain string,
     * it uses the string, so {"outlet":"Main"} gives "Main". Otherwise it falls back to the id
     * field's text.
     */
    private static String place(JsonNode register, String nested, String fallback) {
        JsonNode value = register.path(nested);
        String name = ServiceStaffRecordUi.text(value, "name", "station_name");
        if (!name.isBlank()) {
            return name;
        }
        return value.isTextual() ? value.asText() : ServiceStaffRecordUi.text(register, fallback);
    }
}
