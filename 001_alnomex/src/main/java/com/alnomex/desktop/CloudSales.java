/*
 * Adapts the order-history service to the shared SalesOperations interface by copying each service
 * page or detail into the shared records. Each result carries a Context built from the session
 * store's profile, access and channels. Details also carry a ShareLink.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;

import java.util.ArrayList;
import java.util.List;

/** Short adapter that projects Cloud's existing order-history service onto the shared module. */
final class CloudSales implements SalesOperations {
    private final SalesHistoryService service;

    CloudSales(SalesHistoryService service) { this.service = service; }

    /**
     * Each channel is deep-copied and the list is then made unmodifiable; a missing channels path
     * yields an empty list.
     */
    private static Context context(SessionAccess.Context value) {
        List<JsonNode> channels = new ArrayList<>();
        value.store().context().path("channels").forEach(channel -> channels.add(channel.deepCopy()));
        return new Context(value.store().profile(), value.access(), List.copyOf(channels));
    }

    /**
     * Without hosted services the link URL is empty and only the explanation is filled in;
     * otherwise the URL and reason come from StorefrontLinks.invoice.
     */
    private Detail detail(SalesHistoryService.Detail value) {
        if (!service.hostedServicesAvailable())
            return new Detail(context(value.context()), value.order(),
                    new ShareLink("", "Public order links are available in Cloud. You can print or export this order."));
        StorefrontLinks.Resolution link = StorefrontLinks.invoice(value.context().store(), value.order());
        return new Detail(context(value.context()), value.order(),
                new ShareLink(link.url(), link.reason()));
    }

    @Override public Page list(SalesQuery query) throws Exception {
        SalesHistoryService.Page page = service.list(query);
        return new Page(context(page.context()), page.orders(), page.total(),
                page.page(), page.pages(), page.aggregate());
    }

    @Override public Detail detail(String id) throws Exception {
        return detail(service.readDetail(id));
    }

    @Override public List<Choice> staff() throws Exception {
        return service.staff().stream().map(value -> new Choice(value.id(), value.label())).toList();
    }

    /**
     * The updated order goes through the same detail mapping, so its share link is worked out
     * again.
     */
    @Override public Detail update(OrderRecord expected, String target, boolean email, boolean sms)
            throws Exception {
        return detail(service.update(expected, target, email, sms));
    }

    /**
     * The service's JSON response is returned unchanged, without mapping.
     */
    @Override public JsonNode resend(OrderRecord expected, boolean email, boolean sms, String key)
            throws Exception {
        return service.resend(expected, email, sms, key);
    }

    @Override public String notificationIssue() { return service.notificationIssue(); }
}
