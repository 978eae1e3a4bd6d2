/*
 * Routes media requests under /marketplace/v1/{storage|public}/{store}/media/ to MediaLibrary, and
 * rewrites image references in other API replies. json serves the metadata routes, binary streams
 * raw uploads and downloads, and project rewrites a successful reply body based on its request
 * path. Both json and binary resolve the peer URI from the Host header and check the store id
 * before any media call. They signal "not my path" with null or false, not with an error.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaHttp {
    /**
     * Group 1 picks the public or storage branch. Group 2 is a store id of 1 to 19 digits with no
     * leading zero. Group 3 is the rest of the path, matched below against fixed sub-routes; it
     * comes from the raw path, so percent-escapes in it stay encoded.
     */
    private static final Pattern ROUTE = Pattern.compile(
            "/marketplace/v1/(storage|public)/([1-9][0-9]{0,18})/media/(.*)");
    private final OperationalStore store;
    private final MediaLibrary media;
    private final URI peer;

    MediaHttp(OperationalStore store, URI peer) {
        this.store = store;
        this.media = store.media();
        this.peer = peer;
    }

    URI configuredPeer() { return peer; }

    // A loopback peer may be reached through either loopback alias on the configured port.
    private URI peer(HttpExchange exchange) throws ApiFailure {
        // A non-loopback configuration is returned unchanged, whatever the Host header says.
        if (!Set.of("127.0.0.1", "localhost").contains(peer.getHost())) return peer;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) return peer;
        for (String candidate : Set.of("127.0.0.1", "localhost"))
            if (host.equals(candidate + ":" + peer.getPort()))
                return URI.create(peer.getScheme() + "://" + host + "/");
        throw new ApiFailure(400, "Use the configured local server address.");
    }

    /**
     * Returns null only when the path is outside ROUTE. A path inside ROUTE with an unknown
     * remainder ends in an ApiFailure instead.
     */
    ObjectNode json(HttpExchange exchange, String token, OperationalApi api) throws Exception {
        Matcher match = ROUTE.matcher(exchange.getRequestURI().getRawPath());
        if (!match.matches()) return null;
        // The peer and the store are checked before the method, so a wrong Host or an unknown
        // store fails before a wrong verb would.
        URI peer = peer(exchange);
        long store = storeId(match.group(2));
        this.store.requireStore(store);
        String rest = match.group(3);
        String method = exchange.getRequestMethod();
        if (match.group(1).equals("public")) {
            OperationalApi.requireMethod(method, "GET");
            OperationalApi.noBody(exchange);
            if (rest.equals("fetch")) {
                Map<String, String> query = OperationalApi.query(exchange,
                        Set.of("entity", "size", "all", "ids", "purpose"));
                return media.batch(token, query.getOrDefault("entity", ""), query, peer);
            }
            // substring(6) drops the six characters of "fetch/", so fetch/42 hands "42" to gallery
            // as the entity id.
            if (rest.matches("fetch/[1-9][0-9]{0,18}")) {
                Map<String, String> query = OperationalApi.query(exchange,
                        Set.of("entity", "size", "all", "purpose"));
                return media.gallery(token, query.getOrDefault("entity", ""),
                        rest.substring(6), query, peer);
            }
        } else {
            if (rest.equals("library")) {
                OperationalApi.requireMethod(method, "GET");
                OperationalApi.noBody(exchange);
                return media.list(token, OperationalApi.query(exchange,
                        Set.of("mediaType", "size", "sortField", "sortDir", "page", "q")), peer);
            }
            if (rest.equals("library/get-upload-signed-url")) {
                OperationalApi.requireMethod(method, "GET");
                OperationalApi.noBody(exchange);
                return media.reserve(token, OperationalApi.query(exchange,
                        Set.of("filename", "contentType", "ext", "size", "width", "height", "tags")), peer);
            }
            if (rest.equals("update-upload-status")) {
                OperationalApi.requireMethod(method, "PUT");
                OperationalApi.noBody(exchange);
                Map<String, String> query = OperationalApi.query(exchange, Set.of("mediaId", "status"));
                // identifier turns a missing or malformed mediaId into a 400 before MediaLibrary
                // sees it. The status value is passed on as given, and may be null.
                return media.activate(token, identifier(query.get("mediaId")),
                        query.get("status"), peer);
            }
            // The attach and delete routes take their input from the request body and refuse any
            // query string. This is the reverse of the GET and status routes.
            if (rest.equals("attach")) {
                OperationalApi.requireMethod(method, "PUT");
                OperationalApi.noQuery(exchange);
                return media.attach(token, api.body(exchange), peer);
            }
            if (rest.equals("delete")) {
                OperationalApi.requireMethod(method, "DELETE");
                OperationalApi.noQuery(exchange);
                return media.delete(token, api.jsonBody(exchange));
            }
        }
        throw new ApiFailure(404, "This local media route is not available.");
    }

    /**
     * Returns true once a response has been sent. Returns false for paths outside storage content/
     * and upload/, leaving them to other handlers.
     */
    boolean binary(HttpExchange exchange) throws Exception {
        Matcher match = ROUTE.matcher(exchange.getRequestURI().getRawPath());
        if (!match.matches() || !match.group(1).equals("storage")) return false;
        String rest = match.group(3);
        if (!rest.startsWith("content/") && !rest.startsWith("upload/")) return false;
        URI peer = peer(exchange);
        // This path calls checkAccess itself, after peer resolution, so a bad Host still gives its
        // 400 first.
        store.checkAccess();
        store.requireStore(storeId(match.group(2)));
        OperationalApi.noQuery(exchange);
        // A fragment or a Content-Encoding header is refused, so transfer and content only ever
        // handle unencoded bytes.
        if (exchange.getRequestURI().getRawFragment() != null
                || exchange.getRequestHeaders().containsKey("Content-Encoding"))
            throw new ApiFailure(400, "Use an unencoded image transfer.");
        // The -1 limit keeps trailing empty segments. For example, upload/5/ splits into three
        // parts whose last one is empty, and that part fails the token pattern.
        String[] parts = rest.split("/", -1);
        // An upload needs exactly upload/{id}/{43-character URL-safe token}. Any other shape falls
        // through to the content check and then to 404.
        if (parts[0].equals("upload") && parts.length == 3
                && parts[2].matches("[A-Za-z0-9_-]{43}")) {
            OperationalApi.requireMethod(exchange.getRequestMethod(), "PUT");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            media.transfer(identifier(parts[1]), parts[2], peer, type == null
                    ? "" : type, exchange.getRequestBody());
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // A length of -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            return true;
        }
        if (parts[0].equals("content") && parts.length == 4) {
            OperationalApi.requireMethod(exchange.getRequestMethod(), "GET");
            OperationalApi.noBody(exchange);
            try (MediaLibrary.Content content = media.content(identifier(parts[1]),
                    parts[2], parts[3], peer)) {
                exchange.getResponseHeaders().set("Content-Type", content.mime());
                exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                // The declared length is the whole byte array, written in one call. The try block
                // closes the Content afterwards, even when writing throws.
                exchange.sendResponseHeaders(200, content.bytes().length);
                exchange.getResponseBody().write(content.bytes());
            }
            return true;
        }
        throw new ApiFailure(404, "This image transfer route is unavailable.");
    }

    /**
     * Only a 200 reply whose data is an object is rewritten; any other reply is returned as is. An
     * unmatched path still returns a copy, with the same status and replay flag.
     */
    OperationalApi.Reply project(HttpExchange exchange, OperationalApi.Reply reply)
            throws Exception {
        if (reply.status() != 200 || !reply.body().path("data").isObject()) return reply;
        URI peer = peer(exchange);
        String path = exchange.getRequestURI().getRawPath();
        // The body is deep-copied, so projection never mutates the reply passed in.
        ObjectNode response = reply.body().deepCopy();
        ObjectNode data = (ObjectNode) response.path("data");
        String code = OperationalApi.bearer(exchange);
        String kind = null;
        if (path.equals("/marketplace/v1/user/start")) {
            for (JsonNode value : data.path("stores"))
                if (value instanceof ObjectNode store) {
                    ObjectNode projected = media.project(store.path("business_token").asText(),
                            store, "store", peer);
                    // Each store object is emptied and refilled in place, so the stores array
                    // keeps the same nodes at the same positions.
                    store.removeAll();
                    store.setAll(projected);
                }
        } else if (path.matches("/marketplace/v1/stores/[1-9][0-9]{0,18}(?:/update(?:/social)?)?")) {
            kind = "store";
            // asText(code) keeps the bearer token when data has no business_token, and uses the
            // store's own token when it does.
            code = data.path("business_token").asText(code);
        } else if (path.matches(
                "/marketplace/v1/(?:stores|pos)/[1-9][0-9]{0,18}/products(?:/search|/quick|/[0-9]+)?")) {
            kind = "product";
        } else if (path.matches(
                "/marketplace/v1/stores/[1-9][0-9]{0,18}/categories(?:/search|/[0-9]+)?")) {
            kind = "category";
        } else if (path.matches(
                "/marketplace/v1/(?:stores|pos)/[1-9][0-9]{0,18}/orders(?:/create|/search|/monitored|/[0-9]+)?")) {
            kind = "order";
        }
        if (kind != null) response.set("data", media.project(code, data, kind, peer));
        return new OperationalApi.Reply(reply.status(), response, reply.replayed());
    }

    /**
     * Accepts only 1 to 19 digits with no leading zero. Inputs such as 0, 007, null, or a 19-digit
     * value above Long.MAX_VALUE like 9999999999999999999 all end as the same 400.
     */
    private static long identifier(String value) throws ApiFailure {
        try {
            if (value == null || !value.matches("[1-9][0-9]{0,18}"))
                throw new NumberFormatException();
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) {
            throw new ApiFailure(400, "Choose an existing image ID.");
        }
    }

    // A store segment beyond the long range becomes 400.
    private static long storeId(String value) throws ApiFailure {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) {
            throw new ApiFailure(400, "Choose a valid store.");
        }
    }
}
