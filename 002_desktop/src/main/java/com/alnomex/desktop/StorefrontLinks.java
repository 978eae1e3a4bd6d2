package com.alnomex.desktop;

import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.settings.model.StorefrontWebsite;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Public links of a cloud store: its storefront website and the shareable page of one order. */
final class StorefrontLinks {
    record Resolution(String url, String reason) {}

    private StorefrontLinks() {}

    /** The storefront chosen among the store's web sales channels, or the reason there is none. */
    static Resolution website(CloudStore store) {
        StorefrontWebsite.Resolution website = StorefrontWebsite.resolve(store.context().path("channels"));
        return new Resolution(website.url(), website.reason());
    }

    /** The order's page on that storefront. */
    static Resolution invoice(CloudStore store, OrderRecord order) {
        Resolution website = website(store);
        if (website.url().isBlank()) return website;
        if (order.id().isBlank()) return new Resolution("", "Save this order before sharing it.");
        return new Resolution(website.url() + "/orders/" + URLEncoder.encode(order.id(), StandardCharsets.UTF_8), "");
    }
}
