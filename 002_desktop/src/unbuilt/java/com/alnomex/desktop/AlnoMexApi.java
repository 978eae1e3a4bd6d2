/*
 * Wraps the AlnoMex.com HTTP API for the desktop client: sign-in and token refresh, store and
 * outlet lookup, registers, dining sessions, catalogue, customers, orders, receipt settings,
 * printer directory and live-update authorisation. Nearly every call builds a path from
 * URL-encoded ids and goes through one private request method. That method picks a network purpose
 * from the path, checks it with the NetworkScope, sends JSON with the bearer token, and turns HTTP
 * failures or "error" envelopes into ApiException or IOException. Public methods then pick their
 * part of the "data" envelope and check that it has the expected shape or matching id before
 * returning it. A 401 on an authenticated call is reported once through the onUnauthorized
 * handler, and instances made by forWorkspace share the receipt cache with the one they came from.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductPage;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.infrastructure.http.HttpImageSource;
import com.alnomex.desktop.operatingmode.NetworkScope;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.concurrent.ReadCancellation;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Client for the AlnoMex.com API, bound to one base URL and one network scope. Every call goes
 * through the private request method, which applies the scope, adds headers and turns failed or
 * error-status envelopes into exceptions.
 */
final class AlnoMexApi implements PrinterRegistryPublisher.Api {
    /**
     * Page size for the product search list only; registers use a literal 24, dining and outlet
     * reads 100, POS products 48.
     */
    static final int PAGE_SIZE = 24;
    private final String base;
    private final NetworkScope network;
    private final ReceiptSessionCache receiptCache;
    /**
     * Receives the rejected token when a signed-in call comes back 401. The default does nothing,
     * and the field is volatile so a handler set from one thread is seen by request threads.
     */
    private volatile Consumer<String> unauthorized = token -> {};

    /**
     * Replaces the previous handler rather than adding to it, so only the last registered consumer
     * is called.
     */
    void onUnauthorized(Consumer<String> handler) { unauthorized = handler; }

    /**
     * Fires the unauthorized handler only for a 401 that carried a non-blank token, while the
     * scope is not closed, and not for login or public paths. A failed password is therefore never
     * treated as an expired session.
     */
    private void rejected(int status, String path, String token) {
        if (status == 401 && !network.closed() && token != null && !token.isBlank()
                && !path.contains("/login") && !path.contains("/public/")) unauthorized.accept(token);
    }
    /**
     * Shared by every request on this instance. Redirects are never followed, so a 3xx reply
     * reaches the status check and fails as a non-2xx status.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    static final String DEFAULT_OPENING_NOTE = "Opened in AlnoMex.com Desktop";

    /**
     * Public entry point: cloud-entry network scope and a fresh receipt cache. Workspace-bound
     * copies come from forWorkspace.
     */
    AlnoMexApi(String base) { this(base, NetworkScope.cloudEntry(), new ReceiptSessionCache()); }
    private AlnoMexApi(String base, NetworkScope network, ReceiptSessionCache receiptCache) {
        this.network = network;
        this.receiptCache = receiptCache;
        // Accepts HTTPS for any host, or plain HTTP only for the three loopback spellings.
        // URI.getHost keeps the brackets on an IPv6 literal, which is why "[::1]" is listed with
        // them.
        URI uri = URI.create(base);
        boolean local = java.util.List.of("localhost","127.0.0.1","[::1]").contains(uri.getHost());
        if (!"https".equals(uri.getScheme()) && !(local && "http".equals(uri.getScheme())))
            throw new IllegalArgumentException("The AlnoMex.com API must use HTTPS.");
        this.base = base.replaceAll("/+$", "");
    }

    /**
     * Makes a copy bound to a workspace scope. The key's environment must equal this base exactly,
     * and the receipt cache object is passed on so both instances share cached receipt settings.
     */
    AlnoMexApi forWorkspace(WorkspaceKey key, UsageMode mode) {
        if (!base.equals(key.environment())) throw new IllegalArgumentException("Workspace environment does not match this API.");
        return new AlnoMexApi(base, NetworkScope.workspace(key, mode), receiptCache);
    }

    ReceiptSessionCache receiptCache() { return receiptCache; }

    /**
     * Clears the per-store receipt settings cache and the static ReceiptAssets state together.
     * Login calls this so a new account does not reuse the previous one's receipt data.
     */
    void clearReceiptCache() { receiptCache.clear(); ReceiptAssets.clear(); }

    NetworkScope network() { return network; }
    /**
     * Each call returns a new image source tied to this instance's network scope.
     */
    AssetSource imageSource() {
        return new HttpImageSource(network);
    }
    /**
     * Token plus a deep copy of the account "info" object from a login or refresh response.
     */
    record Session(String token, JsonNode account) {}

    String environment(){ return base; }

    @Override
    public JsonNode list(CloudStore s) throws IOException, InterruptedException {
        JsonNode result = request("GET",
                "/marketplace/v1/stores/" + segment(s.id()) + "/printers?include_disabled=true",
                s.token(), null).path("data").path("content");
        if (!result.isArray()) throw new IOException("The printer directory could not be read.");
        return result;
    }
    @Override
    public JsonNode post(CloudStore s, ObjectNode body) throws IOException, InterruptedException {
        return request("POST", "/marketplace/v1/stores/" + segment(s.id()) + "/printers", s.token(), Json.MAPPER.writeValueAsBytes(body))
                .path("data").path("printer");
    }
    @Override
    public JsonNode put(CloudStore s, String id, ObjectNode body) throws IOException, InterruptedException {
        return request("PUT", "/marketplace/v1/stores/" + segment(s.id()) + "/printers/" + segment(id), s.token(), Json.MAPPER.writeValueAsBytes(body))
                .path("data").path("printer");
    }

    String login(String email, char[] password, Dimension screen) throws IOException, InterruptedException {
        return loginSession(email, password, screen).token();
    }

    /**
     * Sends credentials together with a device fingerprint: OS name and version, screen size and
     * default time zone. If the response has no info object, a token refresh fetches the account
     * instead.
     */
    Session loginSession(String email, char[] password, Dimension screen) throws IOException, InterruptedException {
        ObjectNode body = Json.MAPPER.createObjectNode()
                .put("email", email).put("password", new String(password))
                .put("app_id", "alnomex").put("platform", "desktop");
        body.putObject("fingerprint").put("model", "AlnoMex.com Desktop")
                .put("os_version", System.getProperty("os.name") + " " + System.getProperty("os.version"))
                .put("screen_width", screen.width).put("screen_height", screen.height)
                .put("timezone", ZoneId.systemDefault().getId());
        // The body is serialised before the password field is removed from the tree, so the byte
        // array is the only place the password still sits once the request is built. The finally
        // block zeroes it and the caller's char array.
        byte[] bytes = Json.MAPPER.writeValueAsBytes(body);
        body.remove("password");
        try {
            JsonNode response = request("POST", "/accounts/api/v1/auth/users/login", null, bytes);
            String token = Json.text(response, "token");
            // An HTTP success with no token is still treated as a failed sign-in with status 401.
            if (token.isBlank()) throw new ApiException(401, "Sign-in could not be completed. Please check your account details.");
            clearReceiptCache();
            JsonNode info = response.path("data").path("info");
            if (!info.isObject()) return refreshSession(token);
            return new Session(token, info.deepCopy());
        } finally {
            // Runs on success and on every failure path, so the password array is wiped even when
            // request throws.
            Arrays.fill(password, '\0');
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Used after login without info and to renew a session. Both a new token and an info object
     * are required; a missing field ends the session with a prompt to sign in again.
     */
    Session refreshSession(String token) throws IOException, InterruptedException {
        JsonNode data = request("POST", "/accounts/api/v1/users/token/refresh", token, null).path("data");
        String refreshed = Json.text(data, "token");
        if (refreshed.isBlank() || !data.path("info").isObject())
            throw new IOException("Unable to verify your account access. Sign in again.");
        return new Session(refreshed, data.path("info").deepCopy());
    }

    /**
     * Fetches the realtime connection settings for the store's business and hands the full
     * response envelope to PusherBootstrap.from.
     */
    PusherBootstrap pusherBootstrap(CloudStore store) throws IOException, InterruptedException {
        return PusherBootstrap.from(request("GET", "/accounts/api/v1/business/" + segment(store.id()) + "/realtime/connection", store.token(), null));
    }

    /**
     * Authorises a live-update channel subscription without going through request. The socket id
     * must look like digits dot digits and be at most 80 characters, and the channel is limited to
     * 1 to 200 characters from a fixed set. Anything else fails before any network use.
     */
    String pusherAuthorize(CloudStore store, String authorizationPath, String socketId,
                           String channel) throws IOException, InterruptedException {
        if (socketId == null || !socketId.matches("[0-9]+\\.[0-9]+") || socketId.length() > 80
                || channel == null || !channel.matches("[A-Za-z0-9_=@,.;:-]{1,200}"))
            throw new IOException("The live-update subscription is invalid.");
        // authorizationPath is joined to base, so the check below rejects a path that changes the
        // scheme or authority, for example one starting with "@other-host".
        URI target = URI.create(base + authorizationPath);
        if (!target.getScheme().equals(URI.create(base).getScheme())
                || !target.getAuthority().equals(URI.create(base).getAuthority()))
            throw new IOException("The live-update authorization endpoint is invalid.");
        network.requireApi(NetworkScope.Purpose.BUSINESS, target);
        // Both values are form-encoded with the same encoder used for URL path segments, and sent
        // as application/x-www-form-urlencoded rather than JSON.
        String form = "socket_id=" + segment(socketId) + "&channel_name=" + segment(channel);
        HttpRequest request = HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(30)).header("Accept", "application/json")
                .header("clientId", "alnomex")
                .header("Authorization", store.token().startsWith("Bearer ") ? store.token() : "Bearer " + store.token())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build();
        // The scope check is repeated right before sending, so the state of the scope at the
        // moment of the send is the one that applies.
        network.requireApi(NetworkScope.Purpose.BUSINESS, target);
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // Passes authorizationPath, not a "/login" or "/public/" path, so a 401 here does reach
        // the unauthorized handler.
        rejected(status, authorizationPath, store.token());
        if (status < 200 || status >= 300) throw new ApiException(status, switch (status) {
            case 401 -> "Your session has expired. Please sign in again.";
            case 403 -> "Your account is not authorized for this live-update room.";
            case 429 -> "Too many live-update requests. Please wait a moment.";
            default -> "We couldn't connect live updates right now.";
        });
        JsonNode value; try { value = Json.MAPPER.readTree(response.body()); }
        catch (Exception ex) { throw new IOException("We couldn't confirm the live-update connection."); }
        // Channels named "presence-..." must also get non-blank textual channel_data; other
        // channels need only a non-blank "auth".
        boolean presence = channel.startsWith("presence-");
        if (!value.isObject() || !value.path("auth").isTextual()
                || value.path("auth").asText().isBlank()
                || (presence && (!value.path("channel_data").isTextual()
                || value.path("channel_data").asText().isBlank())))
            throw new IOException("AlnoMex did not confirm the live-update subscription.");
        // Returns the reply re-serialised as a JSON string for the realtime client, not as a tree.
        return value.toString();
    }

    /**
     * A blank role fails with 403 before any request. Stats are asked for in the store's currency,
     * and the result is built from the data envelope, the store profile and the access policy.
     */
    SalesOverview salesOverview(CloudStore s, AccessPolicy access) throws IOException, InterruptedException {
        if (access.role().isBlank()) throw new ApiException(403, "Your store role could not be verified.");
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(s.id())
                + "/orders/stats?cc=" + segment(s.currency()), s.token(), null).path("data");
        return SalesOverview.from(data, s.profile(), access);
    }

    /**
     * A store without dining support answers 400 or 404; both become an empty object so callers
     * can read capability flags as absent. Other failures propagate.
     */
    JsonNode diningCapabilities(CloudStore store) throws IOException, InterruptedException {
        try {
            return request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/dining/sessions/capabilities",
                    store.token(), null).path("data");
        } catch (ApiException ex) {
            if (ex.status == 404 || ex.status == 400) return Json.MAPPER.createObjectNode();
            throw ex;
        }
    }

    /**
     * Only ACTIVE sessions, unlike serviceStaffSessions, which sends no status filter.
     */
    JsonNode diningSessions(CloudStore store) throws IOException, InterruptedException {
        return allPages("/marketplace/v1/stores/" + segment(store.id())
                + "/dining/sessions/search?status=ACTIVE&limit=all", store);
    }

    JsonNode serviceStaffSessions(CloudStore store) throws IOException, InterruptedException {
        return allPages("/marketplace/v1/stores/" + segment(store.id())
                + "/dining/sessions/search?limit=all", store);
    }

    JsonNode diningTables(CloudStore store) throws IOException, InterruptedException {
        return allPages("/marketplace/v1/stores/" + segment(store.id())
                + "/restaurant/tables?sortDir=asc", store);
    }

    JsonNode serviceStaff(CloudStore store) throws IOException, InterruptedException {
        return allPages("/accounts/api/v1/business/" + segment(store.id())
                + "/customers/servers?limit=all", store);
    }

    /**
     * Paths passed in already contain a "?" query, so paging is appended with "&". The loop reads
     * at most 100 pages of 100 rows. For example, total_pages 3 returns after pages 0, 1 and 2,
     * and a missing total_pages counts as 1 and returns after page 0. A list that would need more
     * than 100 pages fails instead of returning a partial list.
     */
    private JsonNode allPages(String path, CloudStore store) throws IOException, InterruptedException {
        ArrayNode all = Json.MAPPER.createArrayNode();
        for (int page = 0; page < 100; page++) {
            JsonNode data = request("GET", path + "&page=" + page + "&size=100",
                    store.token(), null).path("data");
            if (!data.path("content").isArray()) throw new IOException("The complete Dining list could not be read.");
            // The cast holds because content was just confirmed to be an array.
            all.addAll((ArrayNode) data.path("content"));
            if (page + 1 >= data.path("total_pages").asInt(1)) return all;
        }
        throw new IOException("This Dining list is too large to load completely. Use the dashboard.");
    }

    /**
     * Requires the returned session's id to equal the requested id and its orders to be an array.
     * A bill loaded without items or for another session is refused.
     */
    JsonNode diningSession(CloudStore store, String id) throws IOException, InterruptedException {
        JsonNode result = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                + "/dining/sessions/" + segment(id) + "?includeItems=true",
                store.token(), null).path("data").path("session");
        if (!id.equals(result.path("id").asText()) || !result.path("orders").isArray())
            throw new IOException("The complete table bill could not be read.");
        return result;
    }

    /**
     * Sends a pre-built JSON body with key as the Idempotency-Key header. The result must be an
     * object with a non-blank id, otherwise the caller is told to check the saved request rather
     * than retry blindly.
     */
    JsonNode diningCommand(CloudStore store, String action, String body, String key)
            throws IOException, InterruptedException {
        JsonNode result = request("POST", "/marketplace/v1/stores/" + segment(store.id())
                + "/dining/sessions/" + action, store.token(),
                body.getBytes(java.nio.charset.StandardCharsets.UTF_8), key).path("data");
        if (!result.isObject() || result.path("id").asText().isBlank())
            throw new IOException("The session result is not confirmed. Check the saved request again.");
        return result;
    }

    /**
     * openOnly switches to the open-registers endpoint, whose list is under "active_registers".
     * For history, a response that lists rows under "registers" is copied to "content" in place,
     * so callers always read history from "content".
     */
    JsonNode registers(CloudStore s, int page, boolean openOnly) throws IOException, InterruptedException {
        if (page < 0) throw new IllegalArgumentException("Choose a valid register page.");
        String suffix = openOnly ? "/all/open" : "/all";
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(s.id())
                + "/registers" + suffix + "?page=" + page + "&size=24", s.token(), null).path("data");
        if (!data.isObject()) throw new IOException("The register list could not be read.");
        if (openOnly && !data.path("active_registers").isArray()) throw new IOException("The open register list has an invalid response.");
        if (!openOnly && !data.path("content").isArray()) {
            if (!data.path("registers").isArray()) throw new IOException("The register history has an invalid response.");
            ((ObjectNode) data).set("content", data.path("registers"));
        }
        return data;
    }

    /**
     * Builds the query from the filter: outlet and staff only when non-empty, and a custom date
     * range only when "from" is set. Results are sorted by opening date, newest first, 24 per
     * page.
     */
    JsonNode registerSearch(CloudStore s, RegisterOperations.Query query) throws IOException, InterruptedException {
        String parameters = "?page=" + query.page() + "&size=24&sortField=openingDate&sortDir=desc";
        if (!query.outletId().isEmpty()) parameters += "&outletId=" + segment(query.outletId());
        if (!query.staffId().isEmpty()) parameters += "&staffId=" + segment(query.staffId());
        if (query.from() != null) parameters += "&limit=custom&from=" + query.from() + "&to=" + query.to();
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(s.id())
                + "/registers/search" + parameters, s.token(), null).path("data");
        if (!data.isObject() || !data.path("content").isArray()) throw new IOException("The filtered register history could not be read.");
        return data;
    }

    JsonNode registerStaffChoices(CloudStore store) throws IOException, InterruptedException {
        JsonNode data = request("GET", "/accounts/api/v1/business/" + segment(store.id()) + "/staffs",
                store.token(), null).path("data");
        if (!data.path("staffs").isArray()) throw new IOException("Staff filters could not be loaded.");
        return data.path("staffs");
    }

    /**
     * Tries the detail endpoint first and falls back to the summary endpoint only on 404. The
     * register object may come wrapped as active_register, as register, or be the data object
     * itself; it is checked in that order, and its id must match the requested one.
     */
    JsonNode registerDetail(CloudStore s, String id) throws IOException, InterruptedException {
        JsonNode data;
        try {
            data = request("GET", "/marketplace/v1/stores/" + segment(s.id()) + "/registers/"
                    + segment(id) + "/detail", s.token(), null).path("data");
        } catch (ApiException ex) {
            if (ex.status != 404) throw ex;
            data = request("GET", "/marketplace/v1/stores/" + segment(s.id()) + "/registers/summary/"
                    + segment(id), s.token(), null).path("data");
        }
        JsonNode register = data.path("active_register").isObject() ? data.path("active_register")
                : data.path("register").isObject() ? data.path("register") : data;
        if (!id.equals(register.path("id").asText())) throw new IOException("The register details could not be confirmed.");
        return register;
    }

    /**
     * Both register actions are PUTs with no body and return the raw data node unchecked.
     */
    JsonNode refreshRegister(CloudStore s, String id) throws IOException, InterruptedException {
        return request("PUT", "/marketplace/v1/stores/" + segment(s.id()) + "/registers/"
                + segment(id) + "/refresh", s.token(), null).path("data");
    }

    /**
     * The confirmed flag is sent as the text "true" or "false" in the query string.
     */
    JsonNode reconcileRegister(CloudStore s, String id, boolean confirmed) throws IOException, InterruptedException {
        return request("PUT", "/marketplace/v1/stores/" + segment(s.id()) + "/registers/"
                + segment(id) + "/reconcile?confirmed=" + confirmed, s.token(), null).path("data");
    }

    /**
     * Normalises the received amounts through RegisterAmounts first. Each expected sales summary
     * is copied and gets amount_received and shortage = expected_amount - received. For example,
     * expected 100.00 and received 95.50 gives a shortage of 4.50, and receiving 102.00 gives
     * -2.00. Any payment mode with no received amount stops the close before it is sent.
     */
    JsonNode closeRegister(CloudStore s, JsonNode expected, Map<String, BigDecimal> received,
                           String note) throws IOException, InterruptedException {
        received = RegisterAmounts.received(expected, received);
        // A null note is allowed and sent as an empty string; only notes over 255 characters are
        // refused.
        if (note != null && note.length() > 255) throw new IllegalArgumentException("Keep the closing note within 255 characters.");
        String id = expected.path("id").asText();
        if (id.isBlank()) throw new IOException("The register to close is no longer available.");
        ObjectNode body = Json.MAPPER.createObjectNode().put("register_id", id)
                .put("closing_note", note == null ? "" : note);
        ArrayNode summaries = body.putArray("sales_sumarries");
        for (JsonNode source : expected.path("sales_summaries")) {
            // Deep copy so the caller's expected register tree is not changed by the added fields.
            ObjectNode summary = (ObjectNode) source.deepCopy();
            String mode = summary.path("payment_mode").asText();
            BigDecimal value = received.get(mode);
            if (value == null) throw new IOException("Enter the amount received for every payment group.");
            summary.put("amount_received", value);
            summary.put("shortage", summary.path("expected_amount").decimalValue().subtract(value));
            summaries.add(summary);
        }
        JsonNode data = request("PUT", "/marketplace/v1/stores/" + segment(s.id())
                + "/registers/close", s.token(), Json.MAPPER.writeValueAsBytes(body)).path("data");
        // Returns data.register when present, otherwise the whole data node.
        return data.path("register").isObject() ? data.path("register") : data;
    }

    /**
     * Both create calls send an idempotency key and require an object with a non-blank id under
     * data.product or data.order, so a 2xx reply without a confirmed record still fails.
     */
    JsonNode quickCreate(CloudStore store, String payload, String key)
            throws IOException, InterruptedException {
        return created(request("POST", "/marketplace/v1/stores/"
                + segment(store.id()) + "/products/quick", store.token(),
                payload.getBytes(StandardCharsets.UTF_8), key), "product");
    }

    JsonNode createOrder(CloudStore store, String payload, String key)
            throws IOException, InterruptedException {
        return created(request("POST", "/marketplace/v1/pos/"
                + segment(store.id()) + "/orders/create", store.token(),
                payload.getBytes(StandardCharsets.UTF_8), key), "order");
    }

    /**
     * Shared confirmation step: data.<field> must be an object with a non-blank id. It is also
     * used for reads (guest, customer) as a presence check.
     */
    private JsonNode created(JsonNode response, String field) throws IOException {
        JsonNode result = response.path("data").path(field);
        if (!result.isObject() || Json.text(result, "id").isBlank())
            throw new IOException("The result could not be confirmed. Check again using the saved request.");
        return result;
    }

    JsonNode guest(CloudStore s) throws IOException, InterruptedException {
        return created(request("GET", "/accounts/api/v1/business/" + segment(s.id())
                + "/customers/guest", s.token(), null), "customer");
    }

    /**
     * Searches customers by free text and returns only the first 30 matches on page 0, with no
     * shape check.
     */
    JsonNode customers(CloudStore s, String query) throws IOException, InterruptedException {
        return request("GET", "/accounts/api/v1/business/" + segment(s.id())
                + "/customers?q=" + segment(query) + "&page=0&size=30",
                s.token(), null).path("data");
    }

    JsonNode customer(CloudStore s, String id) throws IOException, InterruptedException {
        return created(request("GET", "/accounts/api/v1/business/" + segment(s.id())
                + "/customers/" + segment(id), s.token(), null), "customer");
    }

    JsonNode createCustomer(CloudStore s, JsonNode body) throws IOException, InterruptedException {
        return created(request("POST", "/accounts/api/v1/business/" + segment(s.id())
                + "/customers", s.token(), Json.MAPPER.writeValueAsBytes(body)), "customer");
    }

    JsonNode customerStats(CloudStore s, String id) throws IOException, InterruptedException {
        return request("GET", "/marketplace/v1/stores/" + segment(s.id())
                + "/orders/" + segment(id) + "/stats", s.token(), null)
                .path("data").path("stats");
    }

    /**
     * Bank accounts are returned as data.content without any array check, so a missing list comes
     * back as a missing node.
     */
    JsonNode banks(CloudStore s) throws IOException, InterruptedException {
        return request("GET", "/marketplace/v1/stores/" + segment(s.id())
                + "/bank-accounts", s.token(), null).path("data").path("content");
    }

    JsonNode posDiscounts(CloudStore s) throws IOException, InterruptedException {
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(s.id())
                + "/discounts?channel=pos&limit=all", s.token(), null).path("data");
        if (!data.path("content").isArray()) throw new IOException("The store offers could not be read.");
        return data.path("content");
    }

    /**
     * Loads the values first, so a failed read skips ReceiptAssets.prepare. The assets are
     * prepared only after the settings have loaded.
     */
    JsonNode invoiceConfig(CloudStore s) throws IOException, InterruptedException {
        JsonNode config = invoiceConfigValues(s);
        ReceiptAssets.prepare(this, s);
        return config;
    }

    JsonNode invoiceConfigValues(CloudStore s) throws IOException, InterruptedException {
        return receiptConfigEnvelope(s, false).path("data");
    }

    /**
     * Reads receipt settings through the shared cache. refresh is passed to the cache, and the
     * loader lambda runs the request when the cache calls it. The loader accepts an object, null
     * or missing data, and the same for data.data, but refuses any other type so a wrong shape is
     * never cached.
     */
    JsonNode receiptConfigEnvelope(CloudStore s, boolean refresh)
            throws IOException, InterruptedException {
        String path = "/marketplace/v1/stores/" + segment(s.id())
                + "/dynamic/store/" + segment(s.id()) + "/invoiceConfig/0/detail";
        // Checks the scope before the cache is used, and again after, so even a cached envelope is
        // returned only while the scope still allows this business path.
        network.requireApi(NetworkScope.Purpose.BUSINESS, URI.create(base + path));
        JsonNode envelope = receiptCache.settings(s.id(), refresh, () -> {
            JsonNode data = request("GET", path, s.token(), null).path("data");
            if (!data.isObject() && !data.isNull() && !data.isMissingNode())
                throw new IOException("Receipt settings could not be read. Reload before printing.");
            JsonNode values = data.path("data");
            if (!values.isObject() && !values.isNull() && !values.isMissingNode())
                throw new IOException("Receipt settings could not be read. Reload before printing.");
            return data;
        });
        network.requireApi(NetworkScope.Purpose.BUSINESS, URI.create(base + path));
        return envelope;
    }

    CloudStore openRegister(CloudStore store, BigDecimal openingFloat)
            throws IOException, InterruptedException {
        return openRegister(store, openingFloat, null, null);
    }

    CloudStore openRegister(CloudStore store, BigDecimal openingFloat,
                            String outletId, String stationId)
            throws IOException, InterruptedException {
        return openRegister(store, openingFloat, outletId, stationId, DEFAULT_OPENING_NOTE);
    }

    /**
     * A null note becomes the default opening note; any other note is trimmed, so a blank note is
     * sent as an empty string. Outlet and station ids are sent as JSON numbers, and a non-numeric
     * id throws NumberFormatException before any request.
     */
    CloudStore openRegister(CloudStore store, BigDecimal openingFloat,
                            String outletId, String stationId, String note)
            throws IOException, InterruptedException {
        ObjectNode body = Json.MAPPER.createObjectNode()
                .put("opening_float", openingFloat)
                .put("opening_note", note == null ? DEFAULT_OPENING_NOTE : note.trim());
        if (outletId != null && !outletId.isBlank()) body.put("outlet_id", Long.parseLong(outletId));
        if (stationId != null && !stationId.isBlank()) body.put("station_id", Long.parseLong(stationId));
        JsonNode data = request("POST", "/marketplace/v1/stores/"
                + segment(store.id()) + "/registers/open", store.token(),
                Json.MAPPER.writeValueAsBytes(body)).path("data");
        // The reply describes the store with the register open. It must carry the same store id
        // and a non-blank token, and its token replaces the caller's for later register-bound
        // calls.
        CloudStore result = CloudStore.from(data).inEnvironment(base);
        if (!store.id().equals(result.id()) || result.token().isBlank())
            throw new IOException("The register opening response could not be confirmed. Check its status before trying again.");
        return result;
    }

    /**
     * Pages through outlets 100 at a time. current_page must echo the requested page, which
     * catches a server that ignores paging. Only ACTIVE, non-deleted rows are kept. An empty page
     * before the last one fails instead of looping, and the result is an unmodifiable copy.
     */
    java.util.List<OutletChoice> warehouses(CloudStore store) throws IOException, InterruptedException {
        java.util.List<OutletChoice> result = new java.util.ArrayList<>();
        for (int page = 0; page < 10_000; page++) {
            JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/warehouses?page=" + page + "&size=100", store.token(), null).path("data");
            if (!data.path("content").isArray() || data.path("current_page").asInt(page) != page)
                throw new IOException("The store outlets could not be read.");
            for (JsonNode row : data.path("content")) {
                if ("ACTIVE".equals(row.path("status").asText())
                        && !row.path("is_deleted").asBoolean(false)) result.add(OutletChoice.from(row));
            }
            if (page + 1 >= data.path("total_pages").asInt(1)) return java.util.List.copyOf(result);
            if (data.path("content").isEmpty())
                throw new IOException("The store outlets could not be read completely.");
        }
        throw new IOException("The store has too many outlets to load safely.");
    }

    /**
     * Same paging rules as warehouses, but every row is kept. A blank id, or an id seen on an
     * earlier page (for example when rows shift between pages), fails the load. The LinkedHashMap
     * keeps server order in the returned list.
     */
    java.util.List<CategoryRecord>
    categoryChoices(CloudStore store) throws IOException, InterruptedException {
        LinkedHashMap<String, CategoryRecord> result =
                new LinkedHashMap<>();
        for (int page = 0; page < 10_000; page++) {
            JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/categories?page=" + page + "&size=100", store.token(), null).path("data");
            if (!data.path("content").isArray() || data.path("current_page").asInt(page) != page)
                throw new IOException("Category choices could not be read.");
            for (JsonNode row : data.path("content")) {
                String id = row.path("id").asText("");
                if (id.isBlank() || result.put(id, new CategoryRecord(row, "")) != null)
                    throw new IOException("Category choices changed while loading. Refresh to try again.");
            }
            if (page + 1 >= data.path("total_pages").asInt(1))
                return java.util.List.copyOf(result.values());
            if (data.path("content").isEmpty())
                throw new IOException("Category choices were incomplete. Refresh to try again.");
        }
        throw new IOException("Category choices could not be completed.");
    }

    JsonNode posProducts(CloudStore s, int page, String query) throws IOException, InterruptedException {
        return posProducts(s, page, query, "");
    }
    /**
     * A negative page is clamped to 0, and the category filter is added only when non-blank.
     * Results come 48 per page sorted by title.
     */
    JsonNode posProducts(CloudStore s, int page, String query, String categoryId)
            throws IOException, InterruptedException {
        JsonNode data = request("GET", "/marketplace/v1/pos/" + segment(s.id())
                + "/products?page=" + Math.max(0, page) + "&size=48&sortField=title"
                + "&sortDir=asc&q=" + segment(query)
                + (categoryId == null || categoryId.isBlank() ? "" : "&categoryId=" + segment(categoryId)),
                s.token(), null).path("data");
        if (!data.path("content").isArray()) throw new IOException("Unable to read the selling catalogue.");
        return data;
    }

    /**
     * Refuses a product whose returned id differs from the requested one, so a removed or
     * substituted product is not sold.
     */
    JsonNode posProduct(CloudStore s, String id) throws IOException, InterruptedException {
        JsonNode product = request("GET", "/marketplace/v1/pos/" + segment(s.id())
                + "/products/" + segment(id), s.token(), null).path("data").path("product");
        if (!id.equals(product.path("id").asText()))
            throw new IOException("This product is no longer available to sell.");
        return product;
    }

    /**
     * Parses each store from the start endpoint with the user token and tags it with this
     * environment. Entries with a blank id are silently dropped rather than failing the list.
     */
    List<CloudStore> stores(String userToken) throws IOException, InterruptedException {
        JsonNode stores = request("GET", "/marketplace/v1/user/start", userToken, null)
                .path("data").path("stores");
        if (!stores.isArray()) throw new IOException("AlnoMex.com returned an unexpected store list. Please try again.");
        List<CloudStore> result = new ArrayList<>();
        stores.forEach(n -> { CloudStore s = CloudStore.from(n).inEnvironment(base); if (!s.id().isBlank()) result.add(s); });
        return result;
    }

    /**
     * Rereads the selected store, unwrapping data.store when present. It keeps the selected
     * store's token, because the caller already holds a store-scoped token.
     */
    CloudStore store(CloudStore selected) throws IOException, InterruptedException {
        if (selected.token().isBlank()) throw new ApiException(403, "You do not currently have access to this store.");
        JsonNode data = storeRead("/marketplace/v1/stores/" + segment(selected.id()), selected.token()).path("data");
        if (data.has("store")) data = data.path("store");
        CloudStore result = CloudStore.from(data).inEnvironment(base);
        if (!selected.id().equals(result.id()))
            throw new IOException("Unable to load this store. Please try again.");
        return result.withToken(selected.token());
    }

    /** Loads a store by id with a user token and confirms the account still has access to it. */
    CloudStore storeForUser(String storeId, String userToken)
            throws IOException, InterruptedException {
        // Blank ids or tokens are treated as no access (403) without a request.
        if (storeId == null || storeId.isBlank()
                || userToken == null || userToken.isBlank())
            throw new ApiException(403, "You do not currently have access to this store.");
        JsonNode data = storeRead("/marketplace/v1/stores/" + segment(storeId), userToken)
                .path("data");
        if (data.has("store")) data = data.path("store");
        CloudStore result = CloudStore.from(data).inEnvironment(base);
        if (!storeId.equals(result.id()))
            throw new IOException("Unable to load this store. Please try again.");
        String status = data.path("status").asText();
        // Only ACTIVE or NEW stores that return a non-blank store token count as accessible. Any
        // other status, or a missing token, fails with 403.
        if (!("ACTIVE".equals(status) || "NEW".equals(status)) || result.token().isBlank())
            throw new ApiException(403, "Your account no longer has access to this store.");
        return result;
    }

    /**
     * Retries a store read once when the failure chain contains a socket "Connection reset".
     * ReadCancellation.check runs between the attempts. If the retry also fails, the first failure
     * is attached to it as suppressed. Any other IOException is rethrown at once.
     */
    private JsonNode storeRead(String path, String token) throws IOException, InterruptedException {
        try {
            return request("GET", path, token, null);
        } catch (IOException first) {
            if (!causedByConnectionReset(first)) throw first;
            ReadCancellation.check();
            try {
                return request("GET", path, token, null);
            } catch (IOException | InterruptedException second) {
                second.addSuppressed(first);
                throw second;
            }
        }
    }

    /** True when any cause in the chain is a socket "Connection reset". */
    private static boolean causedByConnectionReset(IOException failure) {
        // Walks the cause chain until it ends, matching only SocketException with that exact
        // message, ignoring case.
        for (Throwable cause = failure; cause != null; cause = cause.getCause())
            if (cause instanceof SocketException && "Connection reset".equalsIgnoreCase(cause.getMessage()))
                return true;
        return false;
    }

    /**
     * Maps each row to a ProductCard in the store currency. When paging fields are missing,
     * total_elements defaults to the number of rows read, total_pages to 1, and current_page to
     * the requested page.
     */
    ProductPage products(CloudStore store, int page, String query) throws IOException, InterruptedException {
        String path = "/marketplace/v1/stores/" + segment(store.id()) + "/products/search?page="
                + page + "&size=" + PAGE_SIZE + "&sortField=title&sortDir=asc&q=" + segment(query);
        JsonNode data = request("GET", path, store.token(), null).path("data");
        if (!data.path("content").isArray()) throw new IOException("Unable to read the product list. Please try again.");
        List<ProductCard> result = new ArrayList<>();
        data.path("content").forEach(n -> result.add(ProductCard.from(n, store.currency())));
        return new ProductPage(List.copyOf(result), data.path("total_elements").asLong(result.size()),
                data.path("total_pages").asInt(1), data.path("current_page").asInt(page));
    }

    /** Fetches the medium image URLs for all given products in one request. */
    Map<String, String> images(CloudStore store, List<ProductCard> products) throws IOException, InterruptedException {
        // Duplicate media ids are removed, then joined with commas and encoded as one query value;
        // for example ids 7, 7 and 9 send "7,9". Only textual entries in the returned content
        // object are kept, keyed by the response's field names. An empty product list sends no
        // request.
        if (products.isEmpty()) return Map.of();
        String ids = products.stream().map(ProductCard::mediaId).distinct().collect(Collectors.joining(","));
        String path = "/marketplace/v1/public/" + segment(store.id())
                + "/media/fetch?entity=product&ids=" + segment(ids) + "&size=medium&all=true";
        // The path contains "/public/", so a 401 here never triggers the unauthorized handler even
        // though the token is sent.
        JsonNode content = request("GET", path, store.token(), null).path("data").path("content");
        Map<String, String> result = new HashMap<>();
        content.fields().forEachRemaining(e -> { if (e.getValue().isTextual()) result.put(e.getKey(), e.getValue().asText()); });
        return result;
    }

    JsonNode request(String method, String path, String token, byte[] body) throws IOException, InterruptedException {
        return request(method, path, token, body, null);
    }

    /**
     * committedAction, when not null, becomes the Idempotency-Key header so a repeated write can
     * be recognised by the server.
     */
    JsonNode request(String method, String path, String token, byte[] body, String committedAction)
            throws IOException, InterruptedException {
        return request(method, path, token, body, committedAction, false);
    }
    /** Allow only exact staff-access endpoints to turn a 401 carrying business code 403
     *  into a permission denial; all other 401 responses continue to mean "reauthenticate". */
    JsonNode staffAccessRequest(String method, String path, String token,
                                byte[] body) throws IOException, InterruptedException {
        // The path must match exactly one of these forms, with positive numeric ids: staffs,
        // staffs/{id}/revoke, invites/send, invites/{id}/resend, invites/{id}/delete. Query
        // strings or trailing parts do not match.
        if (!path.matches("/accounts/api/v1/business/[1-9][0-9]*/"
                + "(?:staffs(?:/[1-9][0-9]*/revoke)?"
                + "|invites/(?:send|[1-9][0-9]*/(?:resend|delete)))"))
            throw new IllegalArgumentException("This is not a staff access endpoint.");
        return request(method, path, token, body, null, true);
    }

    private JsonNode request(String method, String path, String token,
                             byte[] body, String committedAction,
                             boolean staffAccessResponse) throws IOException, InterruptedException {
        URI target = URI.create(base + path);
        // "/printers" is checked first, so a printer path under a store is PRINTER_DIRECTORY.
        // Login, refresh and the user start list are ACCOUNT, and everything else is BUSINESS. For
        // example, "/accounts/api/v1/auth/users/login" is ACCOUNT.
        NetworkScope.Purpose purpose = path.contains("/printers")
                ? NetworkScope.Purpose.PRINTER_DIRECTORY
                : path.contains("/auth/") || path.contains("/token/refresh")
                || path.equals("/marketplace/v1/user/start")
                ? NetworkScope.Purpose.ACCOUNT : NetworkScope.Purpose.BUSINESS;
        network.requireApi(purpose, target);
        // Content-Type is set to JSON on every request, including GETs with no body. The 50-second
        // timeout applies per request.
        HttpRequest.Builder request = HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(50))
                .header("Accept", "application/json")
                .header("clientId", "alnomex")
                .header("timezone", ZoneId.systemDefault().getId())
                .header("Content-Type", "application/json");
        // A token already prefixed with "Bearer " is sent as is, so callers may pass either form.
        if (token != null && !token.isBlank())
            request.header("Authorization", token.startsWith("Bearer ") ? token : "Bearer " + token);
        if (committedAction != null) request.header("Idempotency-Key", committedAction);
        request.method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body));
        // The scope check is repeated just before sending, after the request has been built.
        network.requireApi(purpose, target);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // Staff backend distinguishes real sign-out from permission denial by
        // business code 403; every other 401 remains a normal sign-in challenge.
        if (staffAccessResponse && status == 401) {
            try {
                JsonNode failure = Json.MAPPER.readTree(response.body());
                // The business code is read from the top-level "code", falling back to data.code,
                // and a value of 403 is required. The throw comes before rejected, so a permission
                // denial on a staff endpoint does not raise the unauthorized handler.
                if (failure != null && failure.path("code").asInt(
                        failure.path("data").path("code").asInt(0)) == 403)
                    throw new ApiException(403, businessError(response.body(), 401));
            } catch (JsonProcessingException ignored) {
                // Leave the clean generic 401 explanation below for non-JSON replies.
            }
        }
        // Called for every status. rejected itself filters for 401.
        rejected(status, path, token);
        // For a 401, login paths get a wrong-credentials message, email verification gets the
        // server's message, and anything else is treated as an expired session. 502 to 504 are
        // reported as unconfirmed because the write may have happened.
        if (status < 200 || status >= 300) throw new ApiException(status, switch (status) {
            // Only a 401 from the login endpoint rejects the entered credentials.
            case 401 -> path.contains("/login")
                    ? "That email and password did not match. Please try again."
                    : path.contains("/email/verify")
                    ? businessError(response.body(), status)
                    : "Your session has expired. Please sign in again.";
            case 403 -> "Your account does not have access to this store or action.";
            case 429 -> "Too many requests. Please wait a moment and try again.";
            case 502, 503, 504 -> "We couldn't confirm the result of this request.";
            default -> businessError(response.body(), status);
        });
        // An unreadable body after a 2xx status is reported as unconfirmed rather than as success.
        JsonNode json; try { json = Json.MAPPER.readTree(response.body()); }
        catch (Exception ex) { throw new IOException("We couldn't read the response. The result hasn't been confirmed."); }
        if (json != null && json.isObject()) {
            // A successful HTTP envelope may still report a business status of
            // "error" with the real result code. Treat it as a failed operation so
            // no caller can mistake the presence of "data" for confirmed success.
            if ("error".equalsIgnoreCase(Json.text(json, "status"))) {
                // The envelope code, defaulting to 500, is passed to rejected, so an "error"
                // envelope carrying code 401 also triggers the unauthorized handler.
                rejected(json.path("code").asInt(500), path, token);
                throw new ApiException(json.path("code").asInt(500),
                        businessError(response.body(), json.path("code").asInt(500)));
            }
            return json;
        }
        // Reached when the body parses to something other than a JSON object, such as an array or
        // a bare value.
        throw new IOException("We didn't receive a usable response. The result hasn't been confirmed.");
    }

    /**
     * Server text is shown only for 400, 401, 409, 412 and 422. It is taken from message, then
     * data.message, with control characters turned into spaces and a limit of 500 characters.
     * Everything else, for example status 404, becomes "We couldn't confirm the result of this
     * request (404)."
     */
    private static String businessError(String body, int status) {
        if (status == 400 || status == 401 || status == 422 || status == 409 || status == 412) {
            try {
                JsonNode payload = Json.MAPPER.readTree(body);
                String message = payload.path("message").asText("");
                if (message.isBlank()) message = payload.path("data").path("message").asText("");
                message = message.replaceAll("[\\p{Cntrl}]", " ").trim();
                if (!message.isBlank() && message.length() <= 500) return message;
            } catch (Exception ignored) {
                // A non-JSON error body falls back to the generic message below.
            }
        }
        return "We couldn't confirm the result of this request (" + status + ").";
    }
    /**
     * Form-style URL encoding, so a space becomes "+" and "/" becomes "%2F". An id cannot add path
     * segments or query parameters. A null argument throws.
     */
    private static String segment(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
