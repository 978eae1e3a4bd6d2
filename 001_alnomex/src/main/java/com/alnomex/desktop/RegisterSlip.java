/*
 * Turns a register (shift) JSON payload into a printable slip or, on paper wider than 150 mm, a
 * wider register report. The render overloads fill in the print time and the page and pixel
 * limits, then run renderLocalized under one locale. renderLocalized checks the payload and the
 * paper size and builds an ordered list of ReceiptCanvas.Text rows with the pair, center, line and
 * section helpers. It passes those rows to ReceiptCanvas.render, styles the resulting pages with
 * RegisterSlipStyle, and returns the pages together with a flattened text copy in a
 * SaleReceipt.Document.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Builds the register slip, or the wider register report, from a register payload. */
final class RegisterSlip {
    /**
     * Each ui lookup puts this in front of its suffix, so "sales" resolves to the key
     * "desktop.registerSlip.sales".
     */
    private static final String PREFIX = "desktop.registerSlip.";

    private RegisterSlip() {
    }

    /**
     * Uses the current instant as the printed time and delegates to the overload that takes an
     * explicit time.
     */
    static SaleReceipt.Document render(JsonNode register, String fallbackCurrency, ReceiptBranding branding,
                                       JsonNode config, PrinterSettings settings) {
        return render(register, fallbackCurrency, branding, config, settings, Instant.now());
    }

    /**
     * Fixes the limits handed to ReceiptCanvas.render at 40 pages and 24,000,000 pixels.
     */
    static SaleReceipt.Document render(JsonNode register, String fallbackCurrency, ReceiptBranding branding,
                                       JsonNode config, PrinterSettings settings, Instant printedAt) {
        return render(register, fallbackCurrency, branding, config, settings, printedAt,
                40, 24000000L);
    }

    /**
     * The locale is worked out once and passed down, so the returned Document carries the same
     * locale that produced every label.
     */
    static SaleReceipt.Document render(JsonNode register, String fallbackCurrency, ReceiptBranding branding,
                                       JsonNode config, PrinterSettings settings, Instant printedAt,
                                       int maxPages, long maxPixels) {
        // Render the whole document under one fixed supported locale.
        Locale frozen = AppLocale.supported(AppLocale.locale());
        return AppLocale.withLocale(frozen, () -> renderLocalized(register, fallbackCurrency, branding, config,
                settings, printedAt, maxPages, maxPixels, frozen));
    }

    private static SaleReceipt.Document renderLocalized(JsonNode register, String fallbackCurrency,
                                                        ReceiptBranding branding, JsonNode config,
                                                        PrinterSettings settings, Instant printedAt,
                                                        int maxPages, long maxPixels, Locale locale) {
        // A missing or non-object payload is rejected before any field is read, with a localized
        // message.
        if (register == null || !register.isObject())
            throw new IllegalArgumentException(ui("loadTheShiftDetailsBeforePrinting"));
        // Paper narrower than 58 mm or shorter than 80 mm is rejected. For example, a 57 mm roll
        // fails here before any row is built.
        if (settings.widthMm() < 58 || settings.heightMm() < 80)
            throw new IllegalArgumentException(ui("chooseAReceiptPaperPresetInPrinterSetupBeforePrinting"));
        // Merges the config with the branding defaults into a mutable layout. The QR footer is
        // then forced off on this merged copy, whatever the config says.
        ObjectNode layout = ReceiptConfig.values(config, branding.defaults());
        layout.put("footer_show_qr_code", false);
        // The register's own currency wins, and the fallback code is used only when the register
        // gives a blank one.
        String currency = Money.currency(register);
        if (currency.isBlank()) currency = Money.code(fallbackCurrency);
        // The status is lower-cased with the root locale, so "OPEN" and "open" match. Any other
        // value, including a missing one, throws, so from here on exactly one of open and closed
        // is true.
        String status = text(register, "status", "").toLowerCase(Locale.ROOT);
        boolean open = status.equals("open"), closed = status.equals("closed");
        if (!open && !closed) throw new IllegalArgumentException(ui("refreshThisRegisterToConfirmWhetherTheShiftIsActive"));
        String id = text(register, "id", ui("unavailable"));
        // The reference, built from the id and the state word, is used both as the canvas
        // reference and as the Document reference.
        String reference = ui("register.577681ee",
                Map.of("value1", id, "value2", ui(open ? "active" : "closed")));
        // Rows print in the order they are added, so the order of the statements below is the
        // printed layout.
        List<ReceiptCanvas.Text> rows = new ArrayList<>();

        String business = text(layout, "header_business_name", branding.defaults().name());
        // Width above 150 mm selects the report title. The same threshold later switches the
        // payment lines to one row per method.
        center(rows, ui(settings.widthMm() > 150 ? "registerReport" : "registerSlip"), true);
        center(rows, ui(open ? "activeShift" : closed ? "closedShift" : "statusUnavailable"), true);
        rows.add(new ReceiptCanvas.Text(business, "", true, ReceiptCanvas.header(layout)));
        // Address and phone come from the layout's contact fields first, then from the branding
        // default fields. A row is left out when both are blank.
        String address = Json.text(layout, "contact_address");
        if (address.isBlank()) address = text(branding.defaults().fields(), "address", "");
        if (!address.isBlank()) center(rows, address, false);
        String phone = Json.text(layout, "contact_phone_1");
        if (phone.isBlank()) phone = text(branding.defaults().fields(), "contact_phone_1", "");
        if (!phone.isBlank()) center(rows, phone, false);
        center(rows, ui("generated",
                Map.of("value1", DisplayDates.dateTime(printedAt))), false);
        // Only open shifts carry the warning that their interim totals may still change.
        if (open) center(rows, ui("interimTotalsMayChange"), false);

        section(rows, ui("registerDetails"));
        pair(rows, ui("register"), "#" + id, true);
        pair(rows, ui("staff"), text(register, "staff_name", ui("unavailable")), false);
        // Outlet name falls back from outlet_name to outlet.name, then to "unavailable". Station
        // falls back through station_name, station.name and outlet_station.name.
        pair(rows, ui("outlet"), text(register, "outlet_name",
                text(register.path("outlet"), "name", ui("unavailable"))), false);
        pair(rows, ui("station"), text(register, "station_name", text(register.path("station"), "name",
                text(register.path("outlet_station"), "name", ui("unavailable")))), false);
        pair(rows, ui("opened"),
                DisplayDates.dateTime(register.path("opening_date")), false);
        if (closed) pair(rows, ui("closed.c21ead06"),
                DisplayDates.dateTime(register.path("closing_date")), false);
        pair(rows, ui("printed"),
                DisplayDates.dateTime(printedAt), false);

        section(rows, ui("shiftSummary"));
        // The currency unit is printed once under the heading and is not repeated on each amount
        // row.
        center(rows, Money.unit(currency), false);
        pair(rows, ui("sales"), count(register.get("sales_count")), false);
        pair(rows, ui("salesTotal"), amount(register.get("sales_total"), currency, layout), true);
        pair(rows, ui("outstanding"), amount(register.get("outstanding"), currency, layout), false);
        pair(rows, ui("openingFloat"), amount(register.get("opening_float"), currency, layout), false);

        section(rows, ui(open ? "expectedPayments" : "paymentBreakdown"));
        JsonNode summaries = register.path("sales_summaries");
        // completeDifference starts true only for a non-empty summaries array. It turns false when
        // any payment's difference is null, and the net difference then prints "unavailable"
        // instead of a partial sum.
        BigDecimal totalDifference = BigDecimal.ZERO, totalExpected = BigDecimal.ZERO, totalRecorded = BigDecimal.ZERO;
        boolean completeDifference = summaries.isArray() && !summaries.isEmpty();
        if (!summaries.isArray()) center(rows, ui("paymentTotalsUnavailable"), false);
        else if (summaries.isEmpty()) center(rows, ui("noPaymentsRecorded"), false);
        else {
            // On wide paper this bold row acts as a column header. For closed shifts it names
            // three columns: expected, recorded and difference.
            if (settings.widthMm() > 150) pair(rows, ui("paymentMethod"),
                    closed ? ui("expectedRecordedDifference") : ui("expected"), true);
            for (JsonNode payment : summaries) {
                String rawMode = text(payment, "payment_mode", "");
                String mode = rawMode.isBlank() ? ui("paymentMethodUnavailable")
                        : OrderRecord.paymentMethodText(rawMode).render();
                String expected = amount(payment.get("expected_amount"), currency, layout);
                // Only numeric expected amounts go into the total. With entries 100 and "abc", the
                // second shows "unavailable" and the total expected is 100.
                BigDecimal expectedValue = payment.path("expected_amount").isNumber()
                        ? payment.path("expected_amount").decimalValue() : null;
                if (expectedValue != null) totalExpected = totalExpected.add(expectedValue);
                if (settings.widthMm() > 150) {
                    if (closed) {
                        String recorded = amount(payment.get("amount_received"), currency, layout);
                        BigDecimal recordedValue = payment.path("amount_received").isNumber()
                                ? payment.path("amount_received").decimalValue() : null;
                        if (recordedValue != null) totalRecorded = totalRecorded.add(recordedValue);
                        // RegisterAmounts.difference supplies the per-method difference. A
                        // positive value is a shortage and a negative value is an overage, as
                        // difference() prints it.
                        BigDecimal difference = RegisterAmounts.difference(payment);
                        String diff = difference(difference, currency, layout);
                        // All three values share the right column, joined with " | ".
                        pair(rows, mode, expected + " | " + recorded + " | " + diff, true);
                        if (difference == null) completeDifference = false;
                        else totalDifference = totalDifference.add(difference);
                    } else {
                        pair(rows, mode, expected, false);
                    }
                } else {
                    // Narrow paper prints the method name as a bold heading, then expected,
                    // recorded and difference on their own rows.
                    pair(rows, mode, "", true);
                    pair(rows, ui("expected"), expected, false);
                    if (closed) {
                        pair(rows, ui("recorded"),
                                amount(payment.get("amount_received"), currency, layout), false);
                        if (payment.path("amount_received").isNumber())
                            totalRecorded = totalRecorded.add(payment.path("amount_received").decimalValue());
                        BigDecimal difference = RegisterAmounts.difference(payment);
                        pair(rows, ui("difference"), difference(difference, currency, layout), true);
                        if (difference == null) completeDifference = false;
                        else totalDifference = totalDifference.add(difference);
                    }
                }
            }
            line(rows);
            pair(rows, ui("totalExpected"), amount(totalExpected, currency, layout), true);
            if (closed) {
                pair(rows, ui("totalRecorded"), amount(totalRecorded, currency, layout), true);
                // Total shortage shows the summed difference only when it is positive. With
                // differences +5 and -8, the sum is -3, so the shortage prints 0 and the net
                // difference prints as over 3.
                pair(rows, ui("totalShortage"), amount(totalDifference.signum() > 0 ? totalDifference : BigDecimal.ZERO,
                        currency, layout), true);
            }
        }
        // Uses the same non-empty-array condition as the totals, so the net difference follows
        // them. The separator keeps it apart from the totals.
        if (closed && summaries.isArray() && !summaries.isEmpty()) {
            line(rows);
            pair(rows, ui("netDifference"),
                    difference(completeDifference ? totalDifference : null, currency, layout), true);
        }

        // The server section appears only when servers is a non-empty array.
        JsonNode servers = register.path("servers");
        if (servers.isArray() && !servers.isEmpty()) {
            section(rows, ui("serverPerformance"));
            BigDecimal serverSales = BigDecimal.ZERO;
            int serverOrders = 0;
            // Shares are measured against the register's sales_total, not against the sum of the
            // server sales, so the listed percentages need not add up to 100.
            BigDecimal salesTotal = register.path("sales_total").isNumber()
                    ? register.path("sales_total").decimalValue() : BigDecimal.ZERO;
            for (JsonNode server : servers) {
                String name = serverName(server);
                BigDecimal sales = server.path("total_sales").isNumber()
                        ? server.path("total_sales").decimalValue() : BigDecimal.ZERO;
                // A non-integral or missing order count counts as 0, both in its row and in the
                // totals.
                int orders = server.path("order_count").isIntegralNumber()
                        ? server.path("order_count").asInt() : 0;
                // The share is given to one decimal with HALF_UP rounding. For example, 1 of 3
                // gives 33.3% and 250 of 1000 gives 25.0%. A zero or non-numeric register total
                // prints "0.0%" instead of dividing.
                String percent = salesTotal.signum() == 0 ? "0.0%"
                        : sales.multiply(BigDecimal.valueOf(100))
                        .divide(salesTotal, 1, RoundingMode.HALF_UP) + "%";
                pair(rows, name, ui("orders.45a94689",
                        Map.of("value1", orders, "value2", amount(sales, currency, layout),
                        "value3", percent)), false);
                serverSales = serverSales.add(sales);
                serverOrders += orders;
            }
            pair(rows, ui("totals"), ui("orders",
                    Map.of("value1", serverOrders, "value2", amount(serverSales, currency, layout))), true);
        }

        section(rows, ui("documentStatus"));
        if (open) {
            center(rows, ui("loadedShiftSnapshot"), false);
        } else if (closed) {
            // A non-blank closing note prints under a bold label as its own row, followed by a
            // separator.
            String note = text(register, "closing_note", "");
            if (!note.isBlank()) {
                pair(rows, ui("closingNote"), "", true);
                pair(rows, note, "", false);
                line(rows);
            }
            center(rows, ui("savedShiftRecord"), false);
        }
        // These two footer rows close every slip, whether open or closed.
        center(rows, ui("internalRecordNotASalesReceipt"), false);
        center(rows, ui("alnomexCom"), false);

        // Dots per millimetre come from the printer DPI. For example, 203 dpi gives 203 / 25.4 ≈
        // 7.99.
        double dots = settings.dpi() / 25.4;
        ReceiptCanvas.Result rendered = ReceiptCanvas.render(rows, branding, layout, settings.widthMm(),
                settings.heightMm(), dots, reference, maxPages, maxPixels);
        // The typographic margin is converted from millimetres to dots and rounded. The logo flag
        // is true only when header_show_logo (default true) is set and the branding has a logo.
        RegisterSlipStyle.apply(rendered.pages(), rendered.text(),
                (int) Math.round(ReceiptTypography.marginMm(layout, settings.widthMm()) * dots),
                dots, layout.path("header_show_logo").asBoolean(true) && branding.logo() != null);
        // Each text row is flattened by joining left and right with two spaces when right is
        // non-blank. Centre alignment becomes the boolean on SaleReceipt.Row.
        return new SaleReceipt.Document(rendered.pages(), settings, reference,
                rendered.text().stream().map(row -> new SaleReceipt.Row(
                        row.left() + (row.right().isBlank() ? "" : "  " + row.right()), row.bold(),
                        row.align() == ReceiptCanvas.Align.CENTER)).toList(), locale);
    }

    /**
     * Strips the value and returns the fallback when the result is blank.
     */
    private static String text(JsonNode value, String field, String fallback) {
        String result = Json.text(value, field).strip();
        return result.isBlank() ? fallback : result;
    }

    /**
     * Accepts only non-negative integral numbers. The sign is checked on the BigInteger value, so
     * very large counts still pass. Values such as -1 or 2.5 show "unavailable".
     */
    private static String count(JsonNode value) {
        return value != null && value.isIntegralNumber() && value.bigIntegerValue().signum() >= 0
                ? value.asText() : ui("unavailable");
    }

    /**
     * Null or non-numeric nodes show "unavailable". Numbers are formatted through
     * ReceiptConfig.money with the layout config.
     */
    private static String amount(JsonNode value, String currency, JsonNode config) {
        return value != null && value.isNumber()
                ? ReceiptConfig.money(value.decimalValue(), currency, config) : ui("unavailable");
    }

    private static String amount(BigDecimal value, String currency, JsonNode config) {
        return value == null ? ui("unavailable") : ReceiptConfig.money(value, currency, config);
    }

    /**
     * Name lookup order is staff_name, then name, then the staff node's first and last name. The
     * staff node may be an object or a JSON string that is parsed first. An unparsable string or
     * an empty name gives the generic server label.
     */
    private static String serverName(JsonNode server) {
        String direct = Json.text(server, "staff_name");
        if (!direct.isBlank()) return direct;
        direct = Json.text(server, "name");
        if (!direct.isBlank()) return direct;

        JsonNode staff = server.path("staff");
        if (staff.isTextual()) try {
            staff = Json.MAPPER.readTree(staff.asText());
        } catch (Exception ignored) {
            return ui("server");
        }
        if (staff.isObject()) {
            String name = (Json.text(staff, "first_name") + " " + Json.text(staff, "last_name")).trim();
            if (!name.isBlank()) return name;
        }
        return ui("server");
    }

    /**
     * The label and the absolute amount are concatenated with no separator. A value of -2.50
     * prints the "over" label followed by the formatted 2.50, and zero prints "balanced".
     */
    private static String difference(BigDecimal value, String currency, JsonNode config) {
        if (value == null) return ui("unavailable");
        if (value.signum() == 0) return ui("balanced");
        return ui(value.signum() > 0 ? "short" : "over") + ReceiptConfig.money(value.abs(), currency, config);
    }

    private static void pair(List<ReceiptCanvas.Text> rows, String left, String right, boolean bold) {
        rows.add(new ReceiptCanvas.Text(left, right, bold, ReceiptCanvas.Align.LEFT));
    }

    private static void center(List<ReceiptCanvas.Text> rows, String text, boolean bold) {
        rows.add(new ReceiptCanvas.Text(text, "", bold, ReceiptCanvas.Align.CENTER));
    }

    private static void line(List<ReceiptCanvas.Text> rows) {
        // A fixed run of 24 '=' characters, centred, used as the separator for every section.
        center(rows, "========================", false);
    }

    /**
     * Frames a bold centred title between two separators.
     */
    private static void section(List<ReceiptCanvas.Text> rows, String title) {
        line(rows); center(rows, title, true); line(rows);
    }


    private static String ui(String suffix) { return UiText.key(PREFIX + suffix).render(); }

    /**
     * The map supplies placeholders such as value1 and value2 that the UiText key substitutes.
     */
    private static String ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values).render();
    }
}
