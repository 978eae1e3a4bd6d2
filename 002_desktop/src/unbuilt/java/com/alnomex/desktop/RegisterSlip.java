/*
 * Builds a register shift report from a register JSON object as receipt text rows, then renders
 * them into paged images plus plain logical rows. From top to bottom the rows are: heading and
 * contact lines, register details, a shift summary, amounts per payment method with totals, an
 * optional server section and a status footer. Paper wider than 150 mm gets a report title and one
 * row per payment method, while narrower rolls stack each method over several rows. Missing or
 * non-numeric values print as "Unavailable". A non-object register, undersized paper, or a status
 * other than open or closed is rejected.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RegisterSlip {
    static SaleReceipt.Document render(JsonNode register, String fallbackCurrency,
                                         ReceiptBranding branding, JsonNode config,
                                         PrinterSettings settings) {
        // Stamps the current time; the other overload takes an explicit time, used for both the
        // Generated and Printed lines.
        return render(register, fallbackCurrency, branding, config, settings, Instant.now());
    }
    static SaleReceipt.Document render(JsonNode register, String fallbackCurrency,
                                         ReceiptBranding branding, JsonNode config,
                                         PrinterSettings settings, Instant printedAt) {
        if (register == null || !register.isObject()) {
            throw new IllegalArgumentException("Load the shift details before printing.");
        }
        if (settings.widthMm() < 58 || settings.heightMm() < 80) {
            throw new IllegalArgumentException("Choose a receipt paper preset in Printer setup before printing this report.");
        }
        var layout = ReceiptConfig.values(config, branding.defaults());
        // The QR code footer is switched off for this report whatever the config holds.
        layout.put("footer_show_qr_code", false);
        var currency = Money.currency(register);
        // The register's own currency wins; the fallback code is used only when it is blank.
        if (currency.isBlank()) currency = Money.code(fallbackCurrency);
        var statusValue = text(register, "status", "").toLowerCase(Locale.ROOT);
        var open = statusValue.equals("open");
        var closed = statusValue.equals("closed");
        // Status is compared after stripping and lower-casing, so "OPEN" counts. Any other value,
        // including a missing field, stops the print.
        if (!open && !closed) {
            throw new IllegalArgumentException("Refresh this register to confirm whether the shift is active or closed before printing.");
        }
        var identifier = text(register, "id", "Unavailable");
        // The canvas header names the register and its state, e.g. "Register 12 Closed".
        var header = "Register " + identifier + (open ? " Active" : closed ? " Closed" : "");
        var rows = new ArrayList<ReceiptCanvas.Text>();
        var business = text(layout, "header_business_name", branding.defaults().name());
        // Above 150 mm the title reads REGISTER REPORT, matching the one-row-per-method layout
        // below.
        center(rows, settings.widthMm() > 150 ? "REGISTER REPORT" : "REGISTER SLIP", true);
        center(rows, open ? "ACTIVE SHIFT" : closed ? "CLOSED SHIFT" : "STATUS UNAVAILABLE", true);
        rows.add(new ReceiptCanvas.Text(business, "", true, ReceiptCanvas.header(layout)));
        var address = Json.text(layout, "contact_address");
        // Address and phone fall back to the branding defaults when the layout leaves them blank;
        // a line is added only if a value remains.
        if (address.isBlank()) address = text(branding.defaults().fields(), "address", "");
        if (!address.isBlank()) center(rows, address, false);
        var phoneNumber = Json.text(layout, "contact_phone_1");
        if (phoneNumber.isBlank()) phoneNumber = text(branding.defaults().fields(), "contact_phone_1", "");
        if (!phoneNumber.isBlank()) center(rows, phoneNumber, false);
        center(rows, "Generated " + DisplayDates.dateTime(printedAt), false);
        if (open) center(rows, "Interim totals may change", false);

        section(rows, "REGISTER DETAILS");
        pair(rows, "Register", "#" + identifier, true);
        pair(rows, "Staff", text(register, "staff_name", "Unavailable"), false);
        pair(rows, "Outlet", text(register, "outlet_name", text(register.path("outlet"), "name", "Unavailable")), false);
        pair(rows, "Station", text(register, "station_name",
                text(register.path("station"), "name", text(register.path("outlet_station"), "name", "Unavailable"))), false);
        pair(rows, "Opened", DisplayDates.dateTime(register.path("opening_date")), false);
        if (closed) {
            pair(rows, "Closed", DisplayDates.dateTime(register.path("closing_date")), false);
        }
        pair(rows, "Printed", DisplayDates.dateTime(printedAt), false);

        section(rows, "SHIFT SUMMARY");
        center(rows, Money.unit(currency), false);
        pair(rows, "Sales", count(register.get("sales_count")), false);
        pair(rows, "Sales total", amount(register.get("sales_total"), currency, layout), true);
        pair(rows, "Outstanding", amount(register.get("outstanding"), currency, layout), false);
        pair(rows, "Opening float", amount(register.get("opening_float"), currency, layout), false);

        section(rows, open ? "EXPECTED PAYMENTS" : "PAYMENT BREAKDOWN");
        var paymentSummaries = register.path("sales_summaries");
        var totalExpected = BigDecimal.ZERO;
        var totalActual = BigDecimal.ZERO;
        var totalDifference = BigDecimal.ZERO;
        // True only for a non-empty summary list. Any method whose difference is missing later
        // clears it, so the net line prints Unavailable instead of a partial sum.
        var differenceComplete = paymentSummaries.isArray() && !paymentSummaries.isEmpty();
        if (!paymentSummaries.isArray()) {
            center(rows, "Payment totals unavailable", false);
        } else if (paymentSummaries.isEmpty()) {
            center(rows, "No payments recorded", false);
        } else {
            if (settings.widthMm() > 150) {
                pair(rows, "Payment method", closed ? "Expected | Recorded | Difference" : "Expected", true);
            }
            for (var summary : paymentSummaries) {
                var payment = text(summary, "payment_mode", "Payment method unavailable");
                var expected = amount(summary.get("expected_amount"), currency, layout);
                // Only numeric amounts feed the totals; a non-numeric one prints Unavailable but
                // adds nothing, so a total covers the readable rows only.
                var expectedAmount = summary.path("expected_amount").isNumber()
                        ? summary.path("expected_amount").decimalValue() : null;
                if (expectedAmount != null) totalExpected = totalExpected.add(expectedAmount);
                // Wide paper puts expected, recorded and difference on one row separated by bars;
                // open shifts show expected only.
                if (settings.widthMm() > 150) {
                    if (closed) {
                        var recorded = amount(summary.get("amount_received"), currency, layout);
                        var recordedAmount = summary.path("amount_received").isNumber()
                                ? summary.path("amount_received").decimalValue() : null;
                        if (recordedAmount != null) totalActual = totalActual.add(recordedAmount);
                        var difference = RegisterAmounts.difference(summary);
                        var balance = difference(difference, currency, layout);
                        pair(rows, payment, expected + " | " + recorded + " | " + balance, true);
                        if (difference == null) {
                            differenceComplete = false;
                        } else {
                            totalDifference = totalDifference.add(difference);
                        }
                    } else {
                        pair(rows, payment, expected, false);
                    }
                } else {
                    // Narrow paper gives each method a bold heading row followed by labelled
                    // Expected, Recorded and Difference rows.
                    pair(rows, payment, "", true);
                    pair(rows, "Expected", expected, false);
                    if (closed) {
                        pair(rows, "Recorded", amount(summary.get("amount_received"), currency, layout), false);
                        if (summary.path("amount_received").isNumber()) {
                            totalActual = totalActual.add(summary.path("amount_received").decimalValue());
                        }
                        var difference = RegisterAmounts.difference(summary);
                        pair(rows, "Difference", difference(difference, currency, layout), true);
                        if (difference == null) {
                            differenceComplete = false;
                        } else {
                            totalDifference = totalDifference.add(difference);
                        }
                    }
                }
            }
            line(rows);
            pair(rows, "Total expected", amount(totalExpected, currency, layout), true);
            if (closed) {
                pair(rows, "Total recorded", amount(totalActual, currency, layout), true);
                // Shortage counts only a positive net. Differences of +5 and -3 sum to 2, which
                // prints as a shortage of 2, while a net of -1 prints zero.
                pair(rows, "Total shortage", amount(
                        totalDifference.signum() > 0 ? totalDifference : BigDecimal.ZERO, currency, layout), true);
            }
        }
        // The net line appears only for closed shifts with payments. The difference helper maps
        // positive to Short, negative to Over and zero to Balanced, so 2 gives "Short 2".
        if (closed && paymentSummaries.isArray() && !paymentSummaries.isEmpty()) {
            line(rows);
            pair(rows, "Net difference", difference(differenceComplete ? totalDifference : null, currency, layout), true);
        }

        var servers = register.path("servers");
        if (servers.isArray() && !servers.isEmpty()) {
            section(rows, "SERVER PERFORMANCE");
            var serverSales = BigDecimal.ZERO;
            var serverOrders = 0;
            // Shares are taken against the register's sales total rather than the sum of server
            // sales; a missing total becomes zero.
            var standTotal = register.path("sales_total").isNumber()
                    ? register.path("sales_total").decimalValue() : BigDecimal.ZERO;
            for (var server : servers) {
                var name = serverName(server);
                var sales = server.path("total_sales").isNumber()
                        ? server.path("total_sales").decimalValue() : BigDecimal.ZERO;
                var orders = server.path("order_count").isIntegralNumber() ? server.path("order_count").asInt() : 0;
                // A zero total yields 0.0% and avoids dividing by zero. Otherwise sales × 100 ÷
                // total is rounded half up to one place, so 250 of 1000 gives 25.0% and 1 of 3
                // gives 33.3%.
                var percent = standTotal.signum() == 0 ? "0.0%"
                        : sales.multiply(BigDecimal.valueOf(100))
                        .divide(standTotal, 1, RoundingMode.HALF_UP) + "%";
                pair(rows, name, orders + " orders · " + amount(sales, currency, layout) + " · " + percent, false);
                serverSales = serverSales.add(sales);
                serverOrders += orders;
            }
            pair(rows, "Totals", serverOrders + " orders · " + amount(serverSales, currency, layout), true);
        }

        section(rows, "DOCUMENT STATUS");
        // Open shifts note a snapshot; closed ones print any closing note under a bold heading,
        // followed by a rule.
        if (open) {
            center(rows, "Loaded shift snapshot", false);
        } else if (closed) {
            var note = text(register, "closing_note", "");
            if (!note.isBlank()) {
                pair(rows, "CLOSING NOTE", "", true);
                pair(rows, note, "", false);
                line(rows);
            }
            center(rows, "Saved shift record", false);
        }
        center(rows, "Internal record · Not a sales receipt", false);
        center(rows, "AlnoMex.com", false);

        // At 203 dpi this is about 7.99 pixels per millimetre.
        var pixelsPerMillimetre = settings.dpi() / 25.4d;
        var rendered = ReceiptCanvas.render(rows, branding, layout, settings.widthMm(),
                settings.heightMm(), pixelsPerMillimetre, header, 40, 24_000_000L);
        // Styling runs on the rendered pages with the margin converted to pixels: 5 mm at 203 dpi
        // is 40 px. The logo flag holds only if the layout allows it (default true) and a logo
        // exists.
        RegisterSlipStyle.apply(rendered.pages(), rendered.text(),
                (int) Math.round(ReceiptTypography.marginMm(layout, settings.widthMm()) * pixelsPerMillimetre),
                pixelsPerMillimetre, layout.path("header_show_logo").asBoolean(true) && branding.logo() != null);
        // Logical rows join left and right text with two spaces and keep the bold and centring
        // flags, giving a text form of the same report.
        var logical = rendered.text().stream().map(row -> new SaleReceipt.Row(
                row.left() + (row.right().isBlank() ? "" : "  " + row.right()),
                row.bold(), row.align() == ReceiptCanvas.Align.CENTER)).toList();
        return new SaleReceipt.Document(rendered.pages(), settings, header, logical);
    }

    /**
     * Strips the field text and substitutes the fallback when the result is blank.
     */
    private static String text(JsonNode node, String field, String fallback) {
        var value = Json.text(node, field).strip();
        return value.isBlank() ? fallback : value;
    }

    /**
     * Only a non-negative integer count prints; null, fractional or negative values such as -1 or
     * 2.5 give Unavailable.
     */
    private static String count(JsonNode node) {
        return node != null && node.isIntegralNumber() && node.bigIntegerValue().signum() >= 0
                ? node.asText() : "Unavailable";
    }

    /**
     * A null or non-numeric node prints Unavailable; numbers are formatted by the receipt config's
     * money rule.
     */
    private static String amount(JsonNode node, String currency, JsonNode config) {
        return node != null && node.isNumber() ? ReceiptConfig.money(node.decimalValue(), currency, config) : "Unavailable";
    }

    private static String amount(BigDecimal value, String currency, JsonNode config) {
        return value == null ? "Unavailable" : ReceiptConfig.money(value, currency, config);
    }

    /**
     * Tries staff_name, then name, then the first and last names of a staff object. That staff
     * value may also be a JSON string that is parsed first, and unreadable or nameless data gives
     * "Server".
     */
    private static String serverName(JsonNode server) {
        var direct = Json.text(server, "staff_name");
        if (!direct.isBlank()) return direct;
        direct = Json.text(server, "name");
        if (!direct.isBlank()) return direct;
        var staff = server.path("staff");
        if (staff.isTextual()) {
            try { staff = Json.MAPPER.readTree(staff.asText()); } catch (Exception ignored) { return "Server"; }
        }
        if (staff.isObject()) {
            var name = (Json.text(staff, "first_name") + " " + Json.text(staff, "last_name")).trim();
            if (!name.isBlank()) return name;
        }
        return "Server";
    }

    private static String difference(BigDecimal value, String currency, JsonNode config) {
        if (value == null) return "Unavailable";
        if (value.signum() == 0) return "Balanced";
        // The sign picks the label and the amount prints unsigned, so -3 gives "Over 3".
        return value.signum() > 0 ? "Short " + ReceiptConfig.money(value.abs(), currency, config)
                : "Over " + ReceiptConfig.money(value.abs(), currency, config);
    }

    private static void pair(List<ReceiptCanvas.Text> rows, String left, String right,
                              boolean bold) {
        rows.add(new ReceiptCanvas.Text(left, right, bold, ReceiptCanvas.Align.LEFT));
    }

    private static void center(List<ReceiptCanvas.Text> rows, String text, boolean bold) {
        rows.add(new ReceiptCanvas.Text(text, "", bold, ReceiptCanvas.Align.CENTER));
    }

    private static void line(List<ReceiptCanvas.Text> rows) {
        center(rows, "========================", false);
    }

    /**
     * A section is a rule, a bold centred title, then another rule.
     */
    private static void section(List<ReceiptCanvas.Text> rows, String title) {
        line(rows);
        center(rows, title, true);
        line(rows);
    }

    private RegisterSlip() {}
}
