/*
 * Maps the cloud sales-history service's results onto the Sales feature's types. Every page and
 * detail carries a context made from the session's store profile, access and a copied list of the
 * store's channels. A detail also carries a storefront invoice link, given as its URL and the
 * reason if there is none. Staff become simple choices, and resend returns the service's raw JSON.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;

import java.util.ArrayList;
import java.util.List;

/** Adapts the cloud sales history service to the Sales operations. */
final class CloudSales implements SalesOperations {
    private final SalesHistoryService service;

    CloudSales(SalesHistoryService service) { this.service = service; }

    /**
     * Each channel node is deep-copied into an immutable list. A store context with no "channels"
     * field yields an empty list, because iterating a missing Jackson node visits nothing.
     */
    private static Context context(SessionAccess.Context value) {
        List<JsonNode> channels = new ArrayList<>();
        value.store().context().path("channels").forEach(channel -> channels.add(channel.deepCopy()));
        return new Context(value.store().profile(), value.access(), List.copyOf(channels));
    }
    private static Detail detail(SalesHistoryService.Detail value) {
        // The invoice link is built from the store and order together; it carries either a URL or
        // the reason why there is none.
        var link = StorefrontLinks.invoice(value.context().store(), value.order());
        return new Detail(context(value.context()), value.order(),
                new ShareLink(link.url(), link.reason()));
    }

    @Override
    public Page list(SalesQuery query) throws Exception {
        // Total, page number, page count and aggregate pass through unchanged; only the context is
        // converted.
        SalesHistoryService.Page page = service.list(query);
        return new Page(context(page.context()), page.orders(), page.total(),
                page.page(), page.pages(), page.aggregate());
    }

    @Override public Detail detail(String id) throws Exception { return detail(service.readDetail(id)); }

    @Override
    public List<Choice> staff() throws Exception {
        return service.staff().stream().map(value -> new Choice(value.id(), value.label())).toList();
    }

    @Override
    public Detail update(OrderRecord expected, String target, boolean email, boolean sms) throws Exception {
        return detail(service.update(expected, target, email, sms));
    }

    @Override
    public JsonNode resend(OrderRecord expected, boolean email, boolean sms, String key)
            throws Exception { return service.resend(expected, email, sms, key); }
}
