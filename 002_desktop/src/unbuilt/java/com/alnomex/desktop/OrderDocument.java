/*
 * Turns an order's JSON, the receipt settings and branding defaults into a list of text rows, then
 * hands them to ReceiptCanvas to paint page bitmaps for the chosen paper. The private render
 * validates the order, builds header, title, order details, items, totals, payments, addresses,
 * bank accounts and footer in that order, and marks how many leading rows belong to the header.
 * Optional rows go through add, which drops blank text, while required rows are appended directly.
 * paint converts the rows, renders them, recomputes the paper height from the first bitmap on roll
 * paper, and returns the pages with the rows ReceiptCanvas reports.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Lays out an order physically for the selected printer paper. */
final class OrderDocument {
    static final String REQUISITION_TITLE =
            "ORDER REQUISITION — NOT PAID — NOT A RECEIPT";

    /**
     * Physical paper in millimetres plus print resolution, orientation and alignment offsets;
     * widths of 150 mm or less are treated as continuous roll paper throughout this class.
     */
    record Paper(
            int widthMm,
            int heightMm,
            int dpi,
            boolean upsideDown,
            double rightMm,
            double downMm) {
        /**
         * Roll paper gets a height that follows the bitmap's aspect ratio, e.g. a 576 by 1500
         * pixel image on 80 mm paper gives ceil(1500 * 80 / 576) = 209 mm; wider paper keeps its
         * fixed height.
         */
        Paper forImage(BufferedImage image) {
            if (widthMm > 150) return this;
            int height = (int) Math.ceil(
                    (double) image.getHeight() * widthMm / image.getWidth());
            // Heights above 3270 mm are refused and the user is pointed to A4 instead.
            if (height > 3270) {
                throw new IllegalArgumentException(
                        "This receipt exceeds the supported continuous length. "
                        + "Print this order on A4.");
            }
            return new Paper(widthMm, height, dpi, upsideDown, rightMm, downMm);
        }

        /**
         * Only the width comes from the caller; height, dpi, orientation and offsets come from the
         * printer settings.
         */
        static Paper roll(PrinterSettings printer, int width) {
            return new Paper(width, printer.heightMm(), printer.dpi(),
                    printer.upsideDown(), printer.rightMm(), printer.downMm());
        }

        /**
         * Fixed A4 sheet at 150 dpi with no rotation or alignment shift.
         */
        static Paper a4() {
            return new Paper(210, 297, 150, false, 0, 0);
        }
    }

    record Options(
            Paper paper,
            LocalDate due,
            boolean address,
            List<JsonNode> bankAccounts) {
        /**
         * List.copyOf freezes the accounts and rejects a null list or null entries.
         */
        Options {
            bankAccounts = List.copyOf(bankAccounts);
        }
    }

    record Line(String left, String right, boolean bold, boolean center) {}

    record Document(
            List<BufferedImage> pages,
            Paper paper,
            String reference,
            List<Line> lines) {}

    static Document render(
            OrderRecord order,
            CloudStore store,
            JsonNode settings,
            Options options) {
        // Resolves branding from the cloud store, then takes the default limits below.
        return render(order, CloudReceiptConfig.branding(store), settings, options);
    }

    static Document render(
            OrderRecord order,
            ReceiptBranding branding,
            JsonNode settings,
            Options options) {
        // Non-receipt documents default to at most 40 pages and 24,000,000 pixels, with no title
        // override.
        return render(order, branding, settings, options, 40, 24_000_000L, false, null);
    }

    static Document receipt(
            OrderRecord order,
            ReceiptBranding branding,
            JsonNode settings,
            Options options,
            int maximumPages,
            long maximumPixels,
            String titleOverride) {
        // Receipt output relaxes two checks below: booking confirmations are allowed and a balance
        // is not required.
        return render(order, branding, settings, options, maximumPages, maximumPixels, true,
                titleOverride);
    }

    private static Document render(
            OrderRecord order,
            ReceiptBranding branding,
            JsonNode settings,
            Options options,
            int maximumPages,
            long maximumPixels,
            boolean receiptPayload,
            String titleOverride) {
        // Booking confirmations are refused unless a receipt is being printed.
        if (!receiptPayload && order.documentType().equals("BOOKING_CONFIRMATION")) {
            throw new IllegalArgumentException(
                    "Booking confirmations include appointment details. Use Open in web to print this document.");
        }
        // Items must be a non-empty array and total a number; balance must also be a number except
        // for receipts, since Json.number yields null otherwise.
        if (!order.data.path("items").isArray() || order.data.path("items").isEmpty()
                || Json.number(order.data.path("total")) == null
                || (!receiptPayload && Json.number(order.data.path("balance")) == null)) {
            throw new IllegalArgumentException(
                    "Complete item, total and balance details are needed to print. "
                    + "Refresh this order or open it in the web dashboard.");
        }
        // Settings merged with the branding defaults; every cfg lookup below reads from this
        // merged tree.
        JsonNode cfg = ReceiptConfig.values(settings, branding.defaults());
        // Only the exact requisition title switches to requisition mode, which hides the custom
        // title, payment details, bank accounts and legal footer.
        boolean requisition = REQUISITION_TITLE.equals(titleOverride);
        List<Line> lines = new ArrayList<>();
        lines.add(center(Json.text(cfg, "header_business_name", branding.defaults().name()), true));
        if (cfg.path("header_show_tagline").asBoolean(true)) {
            add(lines, center(Json.text(cfg, "header_business_tagline",
                    Json.text(branding.defaults().fields(), "tagline")), false));
        }
        // Each contact field defaults to shown; phone reads its fallback from contact_phone_1
        // rather than a field named phone.
        for (String field : List.of("address", "phone", "email", "website")) {
            if (cfg.path("contact_show_" + field).asBoolean(true))
                add(lines, center(Json.text(cfg, "contact_" + field,
                        Json.text(branding.defaults().fields(), field.equals("phone") ? "contact_phone_1" : field)), false));
        }
        if (cfg.path("header_show_registration_number").asBoolean())
            add(lines, center(Json.text(cfg, "header_registration_number"), false));
        if (cfg.path("contact_show_social").asBoolean())
            add(lines, center(Json.text(cfg, "contact_social_handle"), false));
        String customTitle = Json.text(cfg, "header_custom_title");
        // A custom title is added only when it would not repeat receipt, invoice, the document
        // name or the override; equalsIgnoreCase on a null override is simply false.
        if (!requisition
                && cfg.path("header_show_custom_title").asBoolean()
                && !customTitle.equalsIgnoreCase("receipt")
                && !customTitle.equalsIgnoreCase("invoice")
                && !customTitle.equalsIgnoreCase(order.documentName())
                && !customTitle.equalsIgnoreCase(titleOverride)) {
            add(lines, center(customTitle, true));
        }
        // Rows above this index are aligned by ReceiptCanvas.header(cfg) in paint instead of by
        // their own centre flag.
        int headerRows = lines.size();
        // Title order of precedence: the override, then RECEIPT for a booking printed as a
        // receipt, then the upper-cased document name.
        lines.add(center(titleOverride != null ? titleOverride
                : receiptPayload && order.documentType().equals("BOOKING_CONFIRMATION")
                        ? "RECEIPT" : order.documentName().toUpperCase(), true));
        lines.add(center(Money.unit(order.currency()), false));
        if (!order.notices().isBlank()) lines.add(center(order.notices(), true));
        if (!requisition && order.documentType().equals("INVOICE")) {
            lines.add(center("PAYMENT OUTSTANDING", true));
        }
        // Quotations show Quote, orders without an id show Ref:, others show Order # and the id,
        // with the reference on the right.
        lines.add(line(order.documentType().equals("QUOTATION") ? "Quote"
                : order.id().isBlank() ? "Ref:" : "Order #" + order.id(), order.reference(), true));
        lines.add(line(order.date(), "", false));
        lines.add(line("Customer: " + order.customer(), "", false));
        if (!order.text("table_no").isBlank())
            lines.add(line("Dining table: " + order.text("table_no"), "", true));
        // Cashier name appears only on roll paper.
        if (options.paper().widthMm() <= 150) {
            String cashier = OrderRecord.name(order.data.path("staff"), "");
            if (!cashier.isBlank()) lines.add(line("Cashier: " + cashier, "", false));
        }
        if (options.due() != null)
            lines.add(line("Due date: " + DisplayDates.date(options.due()), "", true));

        separator(lines);
        // Each item prints its name, optional variant, a quantity by unit price row with the line
        // total on the right, optional code and description, and its entry type when that is not
        // SALE.
        for (JsonNode item : order.data.path("items")) {
            lines.add(line(Json.text(item, "product_name", "Product"), "", true));
            String variant = OrderRecord.variant(item);
            if (!variant.isBlank()) lines.add(line(variant, "", false));
            BigDecimal lineTotal = OrderRecord.lineTotal(item);
            // A missing line total stops the whole document rather than printing a partial item
            // list.
            if (lineTotal == null)
                throw new IllegalArgumentException(
                        "A saved item is missing its price or quantity. Open this order in the web dashboard.");
            lines.add(line(OrderRecord.quantity(item) + " × "
                    + ReceiptConfig.money(Json.number(item.path("price")), order.currency(), cfg),
                    ReceiptConfig.money(lineTotal, order.currency(), cfg), false));
            if (cfg.path("content_show_product_codes").asBoolean())
                add(lines, line(Json.text(item, "sku", Json.text(item, "product_code")), "", false));
            if (cfg.path("content_show_product_descriptions").asBoolean())
                add(lines, line(Json.text(item, "description"), "", false));
            String type = Json.text(item, "entry_type").strip();
            if (!type.isBlank() && !type.equals("SALE"))
                lines.add(line(OrderRecord.title(type), "", true));
        }
        separator(lines);
        // Subtotals, discounts and tax breakdown default to shown; the service charge defaults to
        // hidden; delivery and total have no toggle.
        if (cfg.path("content_show_subtotals").asBoolean(true))
            amount(lines, order, cfg, "subtotal", "Subtotal", false);
        if (cfg.path("content_show_discounts").asBoolean(true)) {
            amount(lines, order, cfg, "total_discount", "Discount", false);
            amount(lines, order, cfg, "loyalty_discount", "Rewards", false);
        }
        if (cfg.path("content_show_tax_breakdown").asBoolean(true)) {
            amount(lines, order, cfg, "vat", "VAT" + (order.data.hasNonNull("applied_vat_rate")
                    ? " (" + Money.percent(Json.number(order.data.path("applied_vat_rate"))) + ")" : ""), false);
            amount(lines, order, cfg, "delivery_vat", "Delivery VAT", false);
        }
        if (cfg.path("content_show_service_charge").asBoolean())
            amount(lines, order, cfg, "service_charge", "Service charge", false);
        amount(lines, order, cfg, "delivery_charge", "Delivery", false);
        amount(lines, order, cfg, "total", "TOTAL", true);
        // Requisitions state that payment was not collected in place of paid, balance and payment
        // rows.
        if (requisition) {
            lines.add(center("PAYMENT NOT COLLECTED", true));
        } else {
            amount(lines, order, cfg, "total_paid", "Paid", false);
            amount(lines, order, cfg, "balance", "Balance", true);
            // Manual payments are listed before online ones; each row shows mode and status with
            // the amount in the payment's own currency.
            for (String field : List.of("manual_payments", "online_payments")) {
                for (JsonNode payment : order.data.path(field)) {
                    String status = Json.text(payment, "status", "Not recorded").strip();
                    lines.add(line(OrderRecord.title(Json.text(payment, "payment_mode",
                            field.equals("online_payments") ? "Online" : "Payment").strip())
                            + " · " + OrderRecord.title(status),
                            ReceiptConfig.money(Json.number(payment.path("amount")),
                                    Money.paymentCurrency(payment, order.currency()), cfg), false));
                }
            }
            // A missing node is empty, so the notice appears only when corrections exist.
            if (!order.data.path("manual_payment_corrections").isEmpty())
                lines.add(line("Payment corrections are recorded on this order.", "", true));
        }
        // Addresses print only when requested and present as JSON objects.
        if (options.address() && order.data.path("delivery_address").isObject()) {
            separator(lines);
            lines.add(line("DELIVER TO", "", true));
            JsonNode address = order.data.path("delivery_address");
            add(lines, line(OrderRecord.name(address, ""), "", false));
            for (String field : List.of("phone", "address", "city", "state", "country", "post_code", "landmark"))
                add(lines, line(Json.text(address, field), "", false));
        }
        if (options.address() && order.data.path("pickup_address").isObject()) {
            separator(lines);
            lines.add(line("PICKUP AT", "", true));
            JsonNode pickup = order.data.path("pickup_address");
            for (String field : List.of("name", "address", "city", "phone"))
                add(lines, line(Json.text(pickup, field), "", false));
        }
        if (!requisition && !options.bankAccounts().isEmpty()) {
            separator(lines);
            lines.add(line("PAYMENT ACCOUNTS", "", true));
            for (JsonNode bank : options.bankAccounts()) {
                // The bank name is read from a nested bank object first, then from the account
                // itself; the account number falls back to account_number.
                add(lines, line(Json.text(bank.path("bank"), "bank_name",
                        Json.text(bank, "bank_name")), "", true));
                add(lines, line(Json.text(bank, "account_name"), "", false));
                add(lines, line(Json.text(bank, "account_no",
                        Json.text(bank, "account_number")), "", false));
            }
        }
        separator(lines);
        if (!requisition) {
            // The first three legal texts default to shown; tax registration numbers default to
            // hidden.
            for (String field : List.of("terms_and_conditions", "return_policy", "warranty_info", "tax_reg_numbers"))
                if (cfg.path("legal_show_" + field).asBoolean(!field.equals("tax_reg_numbers")))
                    add(lines, center(Json.text(cfg, "legal_" + field), false));
            if (cfg.path("footer_show_thank_you_message").asBoolean())
                add(lines, center(Json.text(cfg, "footer_thank_you_message"), true));
            if (cfg.path("footer_show_promotional_text").asBoolean())
                add(lines, center(Json.text(cfg, "footer_promotional_text"), false));
            add(lines, center(Json.text(cfg, "footer_custom_message"), false));
        }
        // The powered-by line is printed only on roll paper.
        if (options.paper().widthMm() <= 150)
            add(lines, center("Powered by AlnoMex.com", false));
        return paint(lines, order.reference(), options.paper(), branding, cfg, headerRows,
                maximumPages, maximumPixels);
    }

    private static Line line(String left, String right, boolean bold) {
        return new Line(left, right, bold, false);
    }

    private static Line center(String text, boolean bold) {
        return new Line(text, "", bold, true);
    }

    /**
     * Drops rows whose left text is blank, so unset optional fields leave no empty lines.
     */
    private static void add(List<Line> lines, Line line) {
        if (!line.left().isBlank()) lines.add(line);
    }

    private static void separator(List<Line> lines) {
        lines.add(line("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                "", false));
    }

    private static void amount(
            List<Line> lines,
            OrderRecord order,
            JsonNode config,
            String key,
            String label,
            boolean bold) {
        // Keys that are absent or null add no row at all.
        if (order.data.hasNonNull(key))
            lines.add(line(label, ReceiptConfig.money(Json.number(order.data.path(key)),
                    order.currency(), config), bold));
    }

    private static Document paint(
            List<Line> source,
            String reference,
            Paper paper,
            ReceiptBranding branding,
            JsonNode cfg,
            int headerRows,
            int maximumPages,
            long maximumPixels) {
        List<ReceiptCanvas.Text> text = new ArrayList<>();
        for (int index = 0; index < source.size(); index++) {
            Line line = source.get(index);
            ReceiptCanvas.Align align = index < headerRows ? ReceiptCanvas.header(cfg)
                    : line.center() ? ReceiptCanvas.Align.CENTER : ReceiptCanvas.Align.LEFT;
            text.add(new ReceiptCanvas.Text(
                    line.left(), line.right(), line.bold(), align));
        }
        // dpi / 25.4 gives pixels per millimetre, e.g. 203 dpi is about 7.99.
        ReceiptCanvas.Result result = ReceiptCanvas.render(text, branding,
                cfg, paper.widthMm(), paper.heightMm(), paper.dpi() / 25.4, reference,
                maximumPages, maximumPixels);
        // With no pages the requested paper is kept; otherwise the first bitmap sets the roll
        // height.
        Paper actual = result.pages().isEmpty() ? paper
                : paper.forImage(result.pages().get(0));
        // Rows come from what the canvas returns rather than from the source list, and only CENTER
        // alignment maps back to a centred row.
        return new Document(result.pages(), actual, reference,
                result.text().stream().map(row -> new Line(
                        row.left(), row.right(), row.bold(),
                        row.align() == ReceiptCanvas.Align.CENTER)).toList());
    }
}
