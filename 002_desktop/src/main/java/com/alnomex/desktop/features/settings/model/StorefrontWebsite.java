/*
 * Chooses which storefront origin to share from a list of sales channels. Only active web channels
 * with a parseable http(s) URL and a boolean default_channel flag count, split into custom (flag
 * false) and default (flag true). A single custom channel wins, more than one custom channel is
 * refused, and otherwise the first default is used. The Resolution carries either the URL or a
 * reason to show the user.
 */
package com.alnomex.desktop.features.settings.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StorefrontWebsite {
    /**
     * Every Resolution built by resolve has exactly one of url and reason non-empty.
     */
    public record Resolution(String url, String reason) {
        public boolean available() { return !url.isBlank(); }
    }

    private StorefrontWebsite() {}

    public static Resolution resolve(JsonNode channels) {
        List<URI> custom = new ArrayList<>();
        List<URI> defaults = new ArrayList<>();
        for (JsonNode channel : channels) {
            if (!"web".equals(Json.text(channel, "type"))
                    || !"ACTIVE".equals(Json.text(channel, "status"))) continue;
            URI uri = canonical(Json.text(channel, "url"));
            if (uri == null || !channel.path("default_channel").isBoolean()) continue;
            (channel.path("default_channel").asBoolean() ? defaults : custom).add(uri);
        }
        // Ambiguity is refused only among custom channels; several defaults just yield the first
        // one.
        if (custom.size() > 1) {
            return new Resolution("", "Multiple active custom storefronts are configured. "
                    + "Review the web sales channels before sharing.");
        }
        URI origin = !custom.isEmpty() ? custom.get(0) : !defaults.isEmpty() ? defaults.get(0) : null;
        if (origin == null) {
            return new Resolution("", "Set up an active web sales channel to share this order.");
        }
        return new Resolution(origin.toString(), "");
    }

    /**
     * Reduces a URL to its scheme, lowercased host and port, dropping the path, query and
     * fragment. Any parse failure or unsupported form gives null, which resolve skips.
     */
    private static URI canonical(String value) {
        try {
            URI uri = URI.create(value.trim());
            if (!Set.of("http", "https").contains(uri.getScheme())
                    || uri.getHost() == null || uri.getUserInfo() != null) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String scheme = uri.getScheme();
            int port = uri.getPort();
            // Store subdomains on the platform domain are rewritten to their https storefront host.
            if (host.endsWith(".legacy-shop.example")) {
                String label = host.substring(0, host.length() - ".legacy-shop.example".length());
                // A valid single DNS label that is not on the exclusion list moves to the other
                // domain, with https and the default port; other hosts keep their own scheme and
                // port.
                if (label.matches("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")
                        && !Set.of("www", "business", "themes", "ibunch-sb-themes").contains(label)) {
                    host = label + ".shop-site.example";
                    scheme = "https";
                    port = -1;
                }
            }
            return new URI(scheme, null, host, port, null, null, null);
        } catch (Exception ex) { return null; }
    }
}
