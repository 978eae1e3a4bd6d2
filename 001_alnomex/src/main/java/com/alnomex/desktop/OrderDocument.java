/*
 * Builds a printable order document or receipt image from an order record, branding and receipt
 * settings. The public render and receipt entry points fix the locale and the page and pixel
 * limits. The private render then validates the order and turns settings and order data into an
 * ordered list of Line rows, which it hands to paint. paint assigns alignment, rasterizes through
 * ReceiptCanvas, and returns a Document whose Paper height is recomputed from the first page for
 * roll widths. Settings toggles decide which optional rows appear, and blank optional rows are
 * dropped before painting.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OrderDocument {
    private static final String PREFIX = "desktop.orderDocument.";
    /**
     * Passing exactly this string as the receipt title switches render into requisition mode,
     * which hides payments, bank accounts, legal and footer text and the custom title.
     */
    static final String REQUISITION_TITLE = "ORDER REQUISITION — NOT PAID — NOT A RECEIPT";

    /**
     * Paper size in millimetres, plus print resolution and placement offsets; widths up to 150 mm
     * are treated as roll paper throughout this class (cashier row, footer line, forImage).
     */
    record Paper(int widthMm, int heightMm, int dpi, boolean upsideDown,
                 double rightMm, double downMm) {
        /**
         * For roll widths the height is derived from the rendered image's aspect ratio; e.g. an 80
         * mm roll and a 576 x 1200 px page give ceil(1200 * 80 / 576) = ceil(166.67) = 167 mm.
         * Wider paper, such as A4 at 210 mm, keeps its fixed height. A length above 3270 mm is
         * rejected with a localized message instead of producing an oversized page.
         */
        Paper forImage(BufferedImage image) {
            if (widthMm > 150) return this;
            int length = (int) Math.ceil(image.getHeight() * (double) widthMm
                    / image.getWidth());
            if (length > 3270) throw new IllegalArgumentException(
                    ui("thisReceiptExceedsTheSupportedContinuousLengthPrintThisOrder"));
            return new Paper(widthMm, length, dpi, upsideDown, rightMm, downMm);
        }

        /**
         * Copies height, resolution, orientation and offsets from the printer settings, while the
         * caller supplies the roll width.
         */
        static Paper roll(PrinterSettings settings, int width) {
            return new Paper(width, settings.heightMm(), settings.dpi(),
                    settings.upsideDown(), settings.rightMm(), settings.downMm());
        }

        /**
         * A4 at 150 dpi with no offsets; being wider than 150 mm, it never gets its height
         * recalculated.
         */
        static Paper a4() {
            return new Paper(210, 297, 150, false, 0, 0);
        }
    }

    record Options(Paper paper, LocalDate due, boolean address,
                   List<JsonNode> bankAccounts) {
        /**
         * List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
         * alter a render; a null list or null element fails here.
         */
        Options {
            bankAccounts = List.copyOf(bankAccounts);
        }
    }

    /**
     * One printed row: left text with an optional right-hand value (amounts), and flags for bold
     * and centring.
     */
    record Line(String left, String right, boolean bold, boolean center) {
    }

    /**
     * Result of a render: the rasterized pages, the paper actually used, the order reference, the
     * rows as painted by the canvas, and the locale the text was produced in.
     */
    record Document(List<BufferedImage> pages, Paper paper, String reference,
                    List<Line> lines, Locale locale) {
    }

    /**
     * Resolves branding from the cloud store and continues with the app's current locale.
     */
    static Document render(OrderRecord order, CloudStore store, JsonNode config,
                           Options options) {
        return render(order, CloudReceiptConfig.branding(store), config, options);
    }

    static Document render(OrderRecord order, ReceiptBranding branding,
                           JsonNode config, Options options) {
        return render(order, branding, config, options, AppLocale.locale());
    }

    /**
     * Narrows the requested locale to a supported one and runs the whole build inside it, so every
     * ui() lookup uses the same language; document mode with 40 pages, 24,000,000 pixels and no
     * title.
     */
    static Document render(OrderRecord order, ReceiptBranding branding,
                           JsonNode config, Options options, Locale locale) {
        Locale supported = AppLocale.supported(locale);
        return AppLocale.withLocale(supported, () -> render(
                order, branding, config, options, 40, 24_000_000, false, null,
                supported));
    }

    /**
     * Receipt mode always uses the current app locale; the caller chooses the page and pixel
     * limits and may pass a title, including REQUISITION_TITLE.
     */
    static Document receipt(OrderRecord order, ReceiptBranding branding,
                            JsonNode config, Options options, int maxPages,
                            long maxPixels, String title) {
        Locale locale = AppLocale.supported(AppLocale.locale());
        return AppLocale.withLocale(locale, () -> render(
                order, branding, config, options, maxPages, maxPixels, true,
                title, locale));
    }

    /**
     * Builds rows in print order: header block, title and notices, order details, items, totals,
     * payments, addresses, bank accounts, legal and footer. Any validation failure throws
     * IllegalArgumentException with a localized message before painting, so no partial document is
     * returned.
     */
    private static Document render(OrderRecord order, ReceiptBranding branding,
                                   JsonNode config, Options options, int maxPages,
                                   long maxPixels, boolean receipt, String title,
                                   Locale locale) {
        // Booking confirmations can only be printed in receipt mode; the document path rejects
        // them.
        if (!receipt && order.documentType().equals("BOOKING_CONFIRMATION"))
            throw new IllegalArgumentException(
                    ui("bookingConfirmationsIncludeAppointmentDetailsUseOpenInWebTo"));
        // Items must be a non-empty array and total must be numeric. A numeric balance is required
        // only outside receipt mode, since && binds tighter than ||.
        if (!order.data.path("items").isArray()
                || order.data.path("items").isEmpty()
                || Json.number(order.data.path("total")) == null
                || !receipt && Json.number(order.data.path("balance")) == null)
            throw new IllegalArgumentException(ui(
                    "completeItemTotalAndBalanceDetailsAreNeededToPrint"));
        // Merges saved settings with the branding defaults, so the toggles and texts below read
        // one combined config.
        config = ReceiptConfig.values(config, branding.defaults());
        boolean requisition = REQUISITION_TITLE.equals(title);
        List<Line> lines = new ArrayList<>();
        // The business name row is added even if blank, unlike the optional rows that go through
        // add().
        lines.add(center(Json.text(config, "header_business_name",
                branding.defaults().name()), true));
        // Tagline and the four contact fields default to shown when their toggle is absent;
        // registration number and social handle default to hidden.
        if (config.path("header_show_tagline").asBoolean(true))
            add(lines, center(Json.text(config, "header_business_tagline",
                    Json.text(branding.defaults().fields(), "tagline")), false));
        // For phone, the fallback comes from the branding field contact_phone_1; the other contact
        // fields fall back to a branding field of the same name.
        for (String field : List.of("address", "phone", "email", "website"))
            if (config.path("contact_show_" + field).asBoolean(true))
                add(lines, center(Json.text(config,
                        "contact_" + field, Json.text(branding.defaults().fields(),
                                field.equals("phone") ? "contact_phone_1" : field)), false));
        if (config.path("header_show_registration_number").asBoolean())
            add(lines, center(Json.text(config, "header_registration_number"),
                    false));
        if (config.path("contact_show_social").asBoolean())
            add(lines, center(Json.text(config, "contact_social_handle"), false));
        String custom = Json.text(config, "header_custom_title");
        // The custom title is suppressed in requisition mode, and also when it would repeat,
        // ignoring case, the words receipt or invoice, the document name or the given title.
        if (!requisition && config.path("header_show_custom_title").asBoolean()
                && !custom.equalsIgnoreCase("receipt")
                && !custom.equalsIgnoreCase("invoice")
                && !custom.equalsIgnoreCase(order.documentName())
                && !custom.equalsIgnoreCase(title))
            add(lines, center(custom, true));
        // Everything added so far is header; paint aligns these rows with the configured header
        // alignment instead of each row's own centre flag.
        int headerRows = lines.size();
        // Title precedence: requisition text, then an explicit title, then a plain receipt heading
        // for booking confirmations in receipt mode, otherwise the uppercased document name.
        lines.add(center(requisition
                ? ui("orderRequisitionNotPaidNotAReceipt")
                : title != null
                ? title
                : receipt && order.documentType().equals("BOOKING_CONFIRMATION")
                ? ui("receipt")
                : order.documentNameText().render()
                        .toUpperCase(AppLocale.locale()), true));
        lines.add(center(Money.unit(order.currency()), false));
        if (!order.localizedNotices().isBlank())
            lines.add(center(order.localizedNotices(), true));
        if (!requisition && order.documentType().equals("INVOICE"))
            lines.add(center(ui("paymentOutstanding"), true));
        // Quotations are labelled as a quote, orders with a blank id as a reference, and others
        // with the order id; the reference goes in the right column in all three cases.
        lines.add(line(order.documentType().equals("QUOTATION")
                ? ui("quote") : order.id().isBlank() ? ui("reference")
                : ui("order", Map.of("value1", order.id())), order.reference(), true));
        lines.add(line(order.date(), "", false));
        lines.add(line(ui("customer", Map.of("value1", order.customerText())),
                "", false));
        if (!order.text("table_no").isBlank())
            lines.add(line(ui("diningTable", Map.of("value1", order.text("table_no"))),
                    "", true));
        // The cashier row appears only on roll widths (150 mm or less) and only when a staff name
        // resolves.
        if (options.paper().widthMm() <= 150) {
            String cashier = OrderRecord.name(order.data.path("staff"), "");
            if (!cashier.isBlank())
                lines.add(line(ui("cashier", Map.of("value1", cashier)), "", false));
        }
        if (options.due() != null)
            lines.add(line(ui("dueDate", Map.of(
                            "value1", DisplayDates.date(options.due()))), "", true));
        separator(lines);
        // Each item prints its name, an optional variant, quantity × unit price with the line
        // total on the right, an optional code and description, and a label for any entry type
        // other than SALE.
        for (JsonNode item : order.data.path("items")) {
            lines.add(line(Json.text(item, "product_name", ui("product")), "", true));
            String variant = OrderRecord.variant(item);
            if (!variant.isBlank()) lines.add(line(variant, "", false));
            // A missing line total stops the whole render, even if earlier items were fine.
            BigDecimal total = OrderRecord.lineTotal(item);
            if (total == null) throw new IllegalArgumentException(
                    ui("aSavedItemIsMissingItsPriceOrQuantityOpen"));
            lines.add(line(OrderRecord.quantity(item) + " × "
                            + ReceiptConfig.money(Json.number(item.path("price")),
                            order.currency(), config),
                    ReceiptConfig.money(total, order.currency(), config), false));
            // The code falls back from sku to product_code.
            if (config.path("content_show_product_codes").asBoolean())
                add(lines, line(Json.text(item, "sku", Json.text(item, "product_code")),
                        "", false));
            if (config.path("content_show_product_descriptions").asBoolean())
                add(lines, line(Json.text(item, "description"), "", false));
            String entry = Json.text(item, "entry_type").strip();
            if (!entry.isBlank() && !entry.equals("SALE"))
                lines.add(line(OrderRecord.titleText(entry).render(), "", true));
        }
        separator(lines);
        // Subtotal, discounts and tax default to shown and service charge to hidden; delivery
        // charge and total have no toggle. amount() skips any key that is absent or null, so a
        // toggle only matters when the order carries the value.
        if (config.path("content_show_subtotals").asBoolean(true))
            amount(lines, order, config, "subtotal", ui("subtotal"), false);
        if (config.path("content_show_discounts").asBoolean(true)) {
            amount(lines, order, config, "total_discount", ui("discount"), false);
            amount(lines, order, config, "loyalty_discount", ui("rewards"), false);
        }
        if (config.path("content_show_tax_breakdown").asBoolean(true)) {
            // The VAT label gets the applied rate in parentheses only when the order records one.
            amount(lines, order, config, "vat", ui("vat", Map.of(
                    "value1", order.data.hasNonNull("applied_vat_rate")
                            ? " (" + Money.percent(Json.number(
                            order.data.path("applied_vat_rate"))) + ")" : "")), false);
            amount(lines, order, config, "delivery_vat", ui("deliveryVat"), false);
        }
        if (config.path("content_show_service_charge").asBoolean())
            amount(lines, order, config, "service_charge", ui("serviceCharge"), false);
        amount(lines, order, config, "delivery_charge", ui("delivery"), false);
        amount(lines, order, config, "total", ui("total"), true);
        // Requisitions replace the paid, balance and payment rows with a single not-collected
        // notice.
        if (requisition)
            lines.add(center(ui("paymentNotCollected"), true));
        else {
            amount(lines, order, config, "total_paid", ui("paid"), false);
            amount(lines, order, config, "balance", ui("balance"), true);
            // Manual and online payments are listed alike. A blank payment mode falls back to a
            // generic label, and each amount uses the payment's own currency, with the order
            // currency as fallback.
            for (String field : List.of("manual_payments", "online_payments"))
                for (JsonNode payment : order.data.path(field)) {
                    String status = Json.text(payment, "status").strip();
                    String method = Json.text(payment, "payment_mode").strip();
                    UiText methodText = method.isBlank()
                            ? UiText.key("sales.orderRecord." + (field.equals(
                            "online_payments") ? "onlinePayment" : "payment"))
                            : OrderRecord.paymentMethodText(method);
                    lines.add(line(methodText.render() + " · "
                            + OrderRecord.titleText(status).render(), ReceiptConfig.money(
                            Json.number(payment.path("amount")),
                            Money.paymentCurrency(payment, order.currency()),
                            config), false));
                }
            // Only a notice is printed for corrections; the corrections themselves are not
            // itemized. A missing or empty field adds nothing.
            if (!order.data.path("manual_payment_corrections").isEmpty())
                lines.add(line(ui("paymentCorrectionsAreRecordedOnThisOrder"),
                        "", true));
        }
        // Delivery and pickup addresses print only when the caller asked for addresses and the
        // order holds an object for them; empty fields are skipped.
        if (options.address() && order.data.path("delivery_address").isObject()) {
            separator(lines);
            lines.add(line(ui("deliverTo"), "", true));
            JsonNode address = order.data.path("delivery_address");
            add(lines, line(OrderRecord.name(address, ""), "", false));
            for (String field : List.of("phone", "address", "city", "state",
                    "country", "post_code", "landmark"))
                add(lines, line(Json.text(address, field), "", false));
        }
        if (options.address() && order.data.path("pickup_address").isObject()) {
            separator(lines);
            lines.add(line(ui("pickupAt"), "", true));
            JsonNode pickup = order.data.path("pickup_address");
            for (String field : List.of("name", "address", "city", "phone"))
                add(lines, line(Json.text(pickup, field), "", false));
        }
        // Bank accounts are left off requisitions. The bank name is read from a nested bank object
        // first, and the account number falls back from account_no to account_number.
        if (!requisition && !options.bankAccounts().isEmpty()) {
            separator(lines);
            lines.add(line(ui("paymentAccounts"), "", true));
            for (JsonNode bank : options.bankAccounts()) {
                add(lines, line(Json.text(bank.path("bank"), "bank_name",
                        Json.text(bank, "bank_name")), "", true));
                add(lines, line(Json.text(bank, "account_name"), "", false));
                add(lines, line(Json.text(bank, "account_no",
                        Json.text(bank, "account_number")), "", false));
            }
        }
        separator(lines);
        // Legal texts default to shown, except tax registration numbers. Thank-you and promotional
        // text default to hidden, and the custom footer message prints whenever it is non-blank.
        if (!requisition) {
            for (String field : List.of("terms_and_conditions", "return_policy",
                    "warranty_info", "tax_reg_numbers"))
                if (config.path("legal_show_" + field).asBoolean(
                        !field.equals("tax_reg_numbers")))
                    add(lines, center(Json.text(config, "legal_" + field), false));
            if (config.path("footer_show_thank_you_message").asBoolean())
                add(lines, center(Json.text(config, "footer_thank_you_message"), true));
            if (config.path("footer_show_promotional_text").asBoolean())
                add(lines, center(Json.text(config, "footer_promotional_text"), false));
            add(lines, center(Json.text(config, "footer_custom_message"), false));
        }
        // The footer credit line is limited to roll widths.
        if (options.paper().widthMm() <= 150)
            add(lines, center(ui("poweredByAlnomexCom"), false));
        // Rows are painted against the caller's paper; the returned Paper may differ after
        // forImage.
        return paint(lines, order.reference(), options.paper(), branding, config,
                headerRows, maxPages, maxPixels, locale);
    }

    private static Line line(String left, String right, boolean bold) {
        return new Line(left, right, bold, false);
    }

    private static Line center(String value, boolean bold) {
        return new Line(value, "", bold, true);
    }

    /**
     * Drops rows with blank left text, which is how optional settings left empty produce no
     * output.
     */
    private static void add(List<Line> lines, Line line) {
        if (!line.left().isBlank()) lines.add(line);
    }

    /**
     * Fixed-width separator row with no right column.
     */
    private static void separator(List<Line> lines) {
        lines.add(line("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
                + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", "", false));
    }

    /**
     * Adds a labelled money row only when the order has a non-null value under key, formatted with
     * the order currency and receipt settings.
     */
    private static void amount(List<Line> lines, OrderRecord order, JsonNode config,
                               String key, String label, boolean bold) {
        if (order.data.hasNonNull(key))
            lines.add(line(label, ReceiptConfig.money(Json.number(order.data.path(key)),
                    order.currency(), config), bold));
    }

    /**
     * Converts rows to canvas text. Rows before headerRows take ReceiptCanvas.header(config);
     * later rows are centred or left-aligned according to their flag.
     */
    private static Document paint(List<Line> source, String reference, Paper paper,
                                  ReceiptBranding branding, JsonNode config,
                                  int headerRows, int maxPages, long maxPixels,
                                  Locale locale) {
        List<ReceiptCanvas.Text> text = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            Line line = source.get(i);
            ReceiptCanvas.Align align = i < headerRows
                    ? ReceiptCanvas.header(config)
                    : line.center() ? ReceiptCanvas.Align.CENTER
                    : ReceiptCanvas.Align.LEFT;
            text.add(new ReceiptCanvas.Text(line.left(), line.right(), line.bold(), align));
        }
        // dpi / 25.4 converts dots per inch to dots per millimetre, since one inch is 25.4 mm;
        // e.g. 203 dpi gives about 7.99 dots per mm.
        ReceiptCanvas.Result result = ReceiptCanvas.render(text, branding, config,
                paper.widthMm(), paper.heightMm(), paper.dpi() / 25.4,
                reference, maxPages, maxPixels);
        // With no pages the requested paper is kept; otherwise the first page's size sets the
        // height for roll paper.
        Paper actual = result.pages().isEmpty() ? paper
                : paper.forImage(result.pages().get(0));
        // Rows come back from the canvas result rather than the source list, and only CENTER
        // alignment maps back to the centre flag.
        return new Document(result.pages(), actual, reference,
                result.text().stream().map(t -> new Line(t.left(), t.right(), t.bold(),
                        t.align() == ReceiptCanvas.Align.CENTER)).toList(), locale);
    }

    /**
     * Looks up and renders a localized string under this class's key prefix.
     */
    private static String ui(String suffix) {
        return UiText.key(PREFIX + suffix).render();
    }

    private static String ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values).render();
    }
}
