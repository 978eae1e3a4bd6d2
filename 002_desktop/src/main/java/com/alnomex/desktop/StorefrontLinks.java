package com.alnomex.desktop;

import com.alnomex.desktop.features.settings.model.StorefrontWebsite;

/** Public storefront links of a cloud store, resolved from the web sales channels it reports. */
final class StorefrontLinks {
    /** A blank url means no link can be made, and reason says why. */
    record Resolution(String url, String reason) {
        boolean available() { return !url.isBlank(); }
    }

    private StorefrontLinks() {}

    static Resolution website(CloudStore store) {
        StorefrontWebsite.Resolution website = StorefrontWebsite.resolve(store.context().path("sales_channels"));
        return new Resolution(website.url(), website.reason());
    }
}
