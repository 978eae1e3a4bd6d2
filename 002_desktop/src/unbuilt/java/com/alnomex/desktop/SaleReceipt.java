/*
 * Renders a saved order, or a dining session recast as an order, into receipt page images plus
 * plain text rows for a roll printer. The public overloads fill in defaults of 40 pages and
 * 24,000,000 pixels and branding loaded from the store, then reach the private render. That method
 * checks the paper size and the order's completeness, builds roll-paper options and hands layout
 * to OrderDocument.receipt. renderRequisition first proves that nothing was paid and passes a
 * not-paid title. renderDining sums the amounts of every round into one order and marks active
 * sessions as bills.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.List;

final class SaleReceipt{
    /**
     * One text line of the receipt; a line's left and right parts are joined by three spaces.
     */
    record Row(String text,boolean bold,boolean center){}
    /**
     * pages holds the rendered images, settings the printer profile used, and rows the same lines
     * as text.
     */
    record Document(List<BufferedImage> pages,PrinterSettings settings,String reference,List<Row> rows){}

    static Document render(
            JsonNode order,CloudStore store,JsonNode config,PrinterSettings printer){
        return render(order,store,config,printer,40,24_000_000L);
    }

    static Document render(
            JsonNode order,CloudStore store,JsonNode config,PrinterSettings printer,
            int maxPages,long maxPixels){
        // Branding is fetched from the store at this point, before the shared overload runs.
        return render(order,CloudReceiptConfig.branding(store),config,printer,maxPages,maxPixels);
    }

    static Document render(JsonNode order,ReceiptBranding branding,JsonNode config,PrinterSettings printer,
            int maxPages,long maxPixels){
        return render(order,branding,config,printer,maxPages,maxPixels,null);
    }

    static Document renderRequisition(JsonNode order,ReceiptBranding branding,JsonNode config,PrinterSettings printer,
            int maxPages,long maxPixels){
        // total_paid must be present and exactly zero; 0.00 passes, while a missing value or 0.01
        // is rejected.
        BigDecimal paid=Json.number(order.path("total_paid"));
        if(paid==null||paid.signum()!=0)
            throw new IllegalArgumentException("An unpaid order slip is unavailable because payment status is missing or payment has been recorded. Refresh the order.");
        // Absent payment arrays iterate as empty and pass; each entry present must have an amount
        // of exactly zero.
        for(String field:List.of("manual_payments","online_payments"))
            for(JsonNode payment:order.path(field)){
                BigDecimal amount=Json.number(payment.path("amount"));
                if(amount==null||amount.signum()!=0)
                    throw new IllegalArgumentException("This order has payment entries. Refresh it before requesting an unpaid order slip.");
            }
        return render(order,branding,config,printer,maxPages,maxPixels,"ORDER REQUISITION — NOT PAID — NOT A RECEIPT");
    }

    private static Document render(
            JsonNode order,ReceiptBranding branding,JsonNode config,PrinterSettings printer,
            int maxPages,long maxPixels,String unpaidTitle){
        // The minimum is 58 mm wide and 80 mm long; a 57 mm profile is rejected before any
        // rendering.
        if(printer.widthMm()<58||printer.heightMm()<80) throw new IllegalArgumentException("Choose a 58 or 80 mm receipt profile with a page length of at least 80 mm in Printer setup.");
        // items must be a non-empty array and total a JSON number; a total stored as a string
        // fails here.
        if(!order.path("items").isArray()||order.path("items").isEmpty()||!order.path("total").isNumber())
            throw new IllegalArgumentException("This saved order does not contain complete receipt details. Use its reference to view it in the dashboard.");
        OrderDocument.Options options=new OrderDocument.Options(
                OrderDocument.Paper.roll(printer,printer.widthMm()),null,false,List.of());
        OrderDocument.Document document=OrderDocument.receipt(
                new OrderRecord(order),branding,config,options,maxPages,maxPixels,unpaidTitle);
        // For example, left "Tea" and right "2.00" become "Tea   2.00"; a blank right part leaves
        // only the left text.
        List<Row> rows=document.lines().stream().map(line->new Row(
                line.left()+(line.right().isBlank()?"":"   "+line.right()),line.bold(),line.center())).toList();
        return new Document(document.pages(),printer,document.reference(),rows);
    }

    static Document renderDining(
            JsonNode session,CloudStore store,JsonNode config,PrinterSettings printer){
        return renderDining(session,CloudReceiptConfig.branding(store),config,printer,store.currency());
    }

    static Document renderDining(
            JsonNode session,ReceiptBranding branding,JsonNode config,PrinterSettings printer,String currency){
        // The reference reads "Dining <id> · <table>", with the table formatted by
        // DiningService.table.
        ObjectNode order=Json.MAPPER.createObjectNode()
                .put("reference","Dining "+session.path("id").asText()+" · "+DiningService.table(session.path("table")))
                .put("currency_code",currency);
        // The end time is preferred once it is set; otherwise the receipt is dated by the start
        // time.
        order.set("order_date",session.hasNonNull("end_time")?session.path("end_time"):session.path("start_time"));
        order.set("customer",session.path("customer"));
        order.set("staff",session.path("server"));
        ArrayNode items=order.putArray("items");
        BigDecimal total=BigDecimal.ZERO,paid=BigDecimal.ZERO,balance=BigDecimal.ZERO,vat=BigDecimal.ZERO,
                discount=BigDecimal.ZERO,delivery=BigDecimal.ZERO;
        // Items from all rounds are concatenated, and each amount is summed, with missing values
        // counted as zero.
        for(JsonNode round:session.path("orders")){
            for(JsonNode item:round.path("items")) items.add(item);
            total=total.add(first(round,"total","total_amount"));
            paid=paid.add(first(round,"total_paid","paid"));
            balance=balance.add(first(round,"balance","total_balance"));
            vat=vat.add(number(round,"vat"));
            discount=discount.add(number(round,"total_discount"));
            delivery=delivery.add(number(round,"delivery_charge"));
        }
        order.put("total",total).put("total_paid",paid).put("balance",balance).put("vat",vat)
                .put("total_discount",discount).put("delivery_charge",delivery)
                .put("subtotal",total.subtract(vat).add(discount).subtract(delivery));
        // The layout is deep-copied so the added title never changes the caller's config; a
        // non-object config starts empty.
        ObjectNode layout=config.isObject()?((ObjectNode)config).deepCopy():Json.MAPPER.createObjectNode();
        // An ACTIVE session gets the bill title in the header and as the unpaid title; otherwise
        // the header says "Dining receipt" and no unpaid title is passed.
        boolean active="ACTIVE".equals(session.path("status").asText());
        layout.put("header_show_custom_title",true)
                .put("header_custom_title",active?"TABLE BILL - NOT A PAYMENT RECEIPT":"Dining receipt");
        return render(order,branding,layout,printer,40,24_000_000L,active?"TABLE BILL - NOT A PAYMENT RECEIPT":null);
    }

    /**
     * Reads the primary field, then the fallback name, then zero, so rounds can use either field
     * name.
     */
    private static BigDecimal first(JsonNode item,String primary,String fallback){
        BigDecimal value=Json.number(item.path(primary));
        if(value==null) value=Json.number(item.path(fallback));
        return value==null?BigDecimal.ZERO:value;
    }

    private static BigDecimal number(JsonNode item,String field){
        BigDecimal value=Json.number(item.path(field)); return value==null?BigDecimal.ZERO:value;
    }
}
