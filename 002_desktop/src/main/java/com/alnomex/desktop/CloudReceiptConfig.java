/*
 * Derives receipt defaults from a cloud store: selected store-context fields, the store name and
 * its storefront website URL. Every other helper builds these defaults again and passes them to
 * `ReceiptConfig`, so values, the QR URL and the QR notice all start from the store's current
 * data.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.json.Json;

import java.util.List;

final class CloudReceiptConfig {
    private CloudReceiptConfig() { }

    static ReceiptBranding branding(CloudStore store) {
        return new ReceiptBranding(defaults(store), ReceiptAssets.logo(store));
    }

    static ReceiptConfig.Defaults defaults(CloudStore store) {
        ObjectNode context = Json.MAPPER.createObjectNode();
        // Only fields the store context has are copied; missing ones are left out rather than set
        // to null, and deep copies keep later edits away from the store's own context.
        for (String field : List.of(
                "name", "tagline", "registration_number", "address",
                "contact_phone_1", "contact_email", "website")) {
            if (store.context().has(field)) {
                context.set(field, store.context().path(field).deepCopy());
            }
        }
        return new ReceiptConfig.Defaults(
                store.name(), context, StorefrontLinks.website(store).url());
    }

    static ObjectNode values(JsonNode raw, CloudStore store) {
        return ReceiptConfig.values(raw, defaults(store));
    }

    static String qrUrl(JsonNode values, CloudStore store) {
        return ReceiptConfig.qrUrl(values, defaults(store));
    }

    static String qrNotice(JsonNode values, CloudStore store) {
        return ReceiptConfig.qrNotice(values, defaults(store));
    }
}
