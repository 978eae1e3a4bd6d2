/*
 * Wraps a store back end's HTTP JSON API for the desktop client: sign-in, token refresh, stores,
 * registers, dining, catalogue, customers, printers, receipts and live-update authorization.
 * Almost every call builds a path, then goes through the private request method, which checks the
 * NetworkScope, adds headers, sends with the shared HttpClient and turns non-2xx statuses or an
 * "error" JSON envelope into ApiException. A 401 on a bearer-token call can reach the registered
 * unauthorized handler. For a pinned local peer, each request carries the current data generation,
 * and refreshRecoveryScope must run during entry to learn it. forWorkspace and guardApi derive
 * narrower instances that share the transport and receipt cache but take a frozen copy of the
 * generation.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.EnvironmentProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.transport.ConnectionHttpClients;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.home.model.SalesOverview;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductPage;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.settings.model.ReceiptSettingsDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.infrastructure.http.HttpImageSource;
import com.alnomex.desktop.operatingmode.NetworkScope;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.concurrent.ReadCancellation;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Dimension;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Besides its own API, it serves the printer directory interface through list, post and put. An
 * instance is never re-pointed: scope, transport and environment are fixed at construction, and
 * differently scoped views are new instances.
 */
final class AlnoMexApi implements PrinterRegistryPublisher.Api {
    /**
     * Page size for register lists, register search and product search; the selling catalogue uses
     * 48, and the dining and outlet loaders use 100.
     */
    static final int PAGE_SIZE = 24;
    /**
     * API root taken from the environment profile; every endpoint is this string with a path
     * starting with "/" appended.
     */
    private final String base;
    private final EnvironmentProfile environment;
    /**
     * True only for LOCAL connection targets. It decides whether the data-generation header is
     * sent, whether the generation can be refreshed, and whether uploads and images reuse this
     * HttpClient.
     */
    private final boolean pinnedPeer;
    private final ConnectionTarget connectionTarget;
    private final NetworkScope network;
    private final ReceiptSessionCache receiptCache;
    /**
     * Data generation of the local peer. "" means not yet known and "cloud" marks a cloud
     * connection; in both cases no header is sent.
     */
    private final AtomicReference<String> recoveryGeneration;
    /**
     * True for root instances, which may adopt a new generation. Derived workspace and guard
     * instances have false, so a change on the server makes them throw instead.
     */
    private final boolean recoveryGenerationMutable;
    /**
     * Volatile so a handler installed from one thread is seen by request threads; the default does
     * nothing.
     */
    private volatile Consumer<String> unauthorized = token -> {};
    private final HttpClient http;
    /**
     * Used when openRegister gets a null note; a non-null note is trimmed and used even if it ends
     * up blank.
     */
    static final String DEFAULT_OPENING_NOTE = "Opened in AlnoMex Workstation";

    /**
     * Replaces any earlier handler. The handler receives the token that was rejected, not a new
     * one.
     */
    void onUnauthorized(Consumer<String> handler) { unauthorized = handler; }
    /**
     * Notifies the handler only when all of these hold: the status is 401, the scope is not
     * closed, a non-blank token was sent, and the path is neither a login nor a public route. A
     * bad password or an anonymous media fetch therefore never counts as an expired session.
     */
    private void rejected(int status, String path, String token) {
        if (status == 401 && !network.closed() && token != null && !token.isBlank()
                && !path.contains("/login") && !path.contains("/public/")) unauthorized.accept(token);
    }

    /**
     * Cloud-only instance built from a bare API base, with its own redirect-free client and the
     * "cloud" generation marker.
     */
    AlnoMexApi(String base) {
        this(EnvironmentProfile.fromApiBase(base), NetworkScope.cloudEntry(),
                new ReceiptSessionCache(), cloudTransport(), false, null,
                new AtomicReference<>("cloud"), true);
    }

    /**
     * LOCAL targets get a transport from ConnectionHttpClients.forTarget, which is where
     * GeneralSecurityException can come from; cloud targets use the plain client. Only LOCAL
     * starts with an unknown generation "", so refreshRecoveryScope has something to fill in.
     */
    AlnoMexApi(ConnectionTarget target) throws GeneralSecurityException {
        this(EnvironmentProfile.fromTarget(target), NetworkScope.entry(target),
                new ReceiptSessionCache(), target.kind() == ConnectionTarget.ServerKind.CLOUD
                ? cloudTransport() : ConnectionHttpClients.forTarget(target),
                target.kind() == ConnectionTarget.ServerKind.LOCAL, target,
                new AtomicReference<>(target.kind() == ConnectionTarget.ServerKind.LOCAL ? "" : "cloud"), true);
    }

    /**
     * Same mapping as the constructor above, but with a caller-supplied client; the generation
     * marker is chosen by the six-argument constructor.
     */
    AlnoMexApi(ConnectionTarget target, HttpClient transport) {
        this(EnvironmentProfile.fromTarget(target), NetworkScope.entry(target),
                new ReceiptSessionCache(), Objects.requireNonNull(transport),
                target.kind() == ConnectionTarget.ServerKind.LOCAL, target);
    }

    /**
     * Redirects are never followed, so a 3xx reaches request as a non-2xx status and becomes an
     * ApiException; it does not silently move to another host.
     */
    private static HttpClient cloudTransport() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * Derives the generation marker from pinnedPeer, "" for a local peer and "cloud" otherwise,
     * and marks it mutable.
     */
    private AlnoMexApi(EnvironmentProfile environment, NetworkScope network,
                           ReceiptSessionCache receiptCache,
                           HttpClient http, boolean pinnedPeer, ConnectionTarget connectionTarget) {
        this(environment, network, receiptCache, http, pinnedPeer, connectionTarget,
                new AtomicReference<>(pinnedPeer ? "" : "cloud"), true);
    }

    private AlnoMexApi(EnvironmentProfile environment, NetworkScope network,
                           ReceiptSessionCache receiptCache, HttpClient http,
                           boolean pinnedPeer, ConnectionTarget connectionTarget,
                           AtomicReference<String> recoveryGeneration,
                           boolean recoveryGenerationMutable) {
        this.network = network;
        this.receiptCache = receiptCache;
        this.environment = environment;
        this.http = http;
        this.pinnedPeer = pinnedPeer;
        this.connectionTarget = connectionTarget;
        // A null reference fails here at construction, so later code can call get() without
        // checks.
        this.recoveryGeneration = Objects.requireNonNull(recoveryGeneration);
        this.recoveryGenerationMutable = recoveryGenerationMutable;
        // Computed once; endpoint, pusherAuthorize and request all build URIs from this string.
        base = environment.apiBase().toString();
    }

    /**
     * Defaults to cloud usage mode.
     */
    AlnoMexApi forWorkspace(WorkspaceKey key) { return forWorkspace(key, UsageMode.CLOUD); }

    /**
     * The derived instance keeps the transport, receipt cache and pinning, but uses a
     * workspace-level NetworkScope and a fresh AtomicReference. Later generation updates on this
     * instance do not reach it, and it can never adopt a change itself.
     */
    AlnoMexApi forWorkspace(WorkspaceKey key, UsageMode mode) {
        // The workspace key must belong to this environment, otherwise the derived instance would
        // send its token to a host it was not issued for.
        if (!environment.contains(key)) throw new IllegalArgumentException(
                "Workspace environment does not match this API.");
        // The check applies only when the target has a store id; it compares string forms, so a
        // target store id of 42 accepts only key.storeId() "42".
        if (connectionTarget != null && connectionTarget.storeId() != null
                && !connectionTarget.storeId().toString().equals(key.storeId())) {
            throw new IllegalArgumentException("This workspace belongs to a different configured store.");
        }
        // Passing false for mutability makes a later server-side restore show up as
        // DataGenerationChangedException on this instance.
        return new AlnoMexApi(environment, NetworkScope.workspace(key, environment, mode),
                receiptCache, http, pinnedPeer, connectionTarget,
                new AtomicReference<>(recoveryGeneration.get()), false);
    }

    /**
     * Returns an instance with entry-level scope, the same one a fresh connection would have,
     * sharing transport and cache, with the generation frozen like workspace instances.
     */
    AlnoMexApi guardApi() {
        NetworkScope scope = connectionTarget == null
                ? NetworkScope.cloudEntry() : NetworkScope.entry(connectionTarget);
        return new AlnoMexApi(environment, scope, receiptCache, http, pinnedPeer,
                connectionTarget, new AtomicReference<>(recoveryGeneration.get()), false);
    }

    ReceiptSessionCache receiptCache() { return receiptCache; }

    /**
     * Clears both the per-connection cache shared with derived instances and the static
     * ReceiptAssets store, so receipt assets from a previous sign-in are not reused.
     */
    void clearReceiptCache() {
        receiptCache.clear();
        ReceiptAssets.clear();
    }
    NetworkScope network() { return network; }
    /**
     * A pinned peer's images must go through the same configured transport; other connections let
     * HttpImageSource supply its own.
     */
    AssetSource imageSource() {
        return pinnedPeer ? new HttpImageSource(network, http) : new HttpImageSource(network);
    }

    /**
     * Result of sign-in or refresh. account is a deep copy of the response's info object, and
     * desktopPolicy is null when built with the two-argument constructor.
     */
    record Session(String token, JsonNode account,
                          DesktopUpdateRule desktopPolicy) {
        Session(String token, JsonNode account) { this(token, account, null); }
    }

    String environment() { return environment.identity(); }
    /**
     * Key for recovery data. Cloud and not-yet-known generations reduce to the environment
     * identity; otherwise the generation is appended after a newline. Identity "E" with generation
     * "g1" gives "E\ng1".
     */
    String recoveryScope() {
        String generation = recoveryGeneration.get();
        return generation.isBlank() || "cloud".equals(generation)
                ? environment.identity()
                : environment.identity() + '\n' + generation;
    }

    /**
     * An IOException subtype, so it passes through every IOException path, including
     * loginSession's rethrow, without being wrapped.
     */
    static final class DataGenerationChangedException extends IOException {
        DataGenerationChangedException() {
            super("This store was restored. Reopen it before continuing.");
        }
    }

    /** Fetches the authenticated peer's current data generation during entry. */
    boolean refreshRecoveryScope() throws Exception {
        // Cloud connections have no data generation, so nothing is fetched and "unchanged" is
        // reported.
        if (!pinnedPeer) return false;
        String generation = serverRecoveryGeneration();
        String previous = recoveryGeneration.get();
        // Derived instances refuse a change; only a mutable root instance may adopt the new value.
        // An unchanged value passes on both.
        if (!previous.equals(generation) && !recoveryGenerationMutable) {
            throw new DataGenerationChangedException();
        }
        // Also stores a blank generation from the server, after which request stops sending the
        // generation header.
        recoveryGeneration.set(generation);
        // True only if the stored value differed. The first call on a fresh local instance, moving
        // from "" to a real value, returns true.
        return !previous.equals(generation);
    }

    /** Checks protected data-generation changes without mutating the session. */
    boolean recoveryScopeChangedOnServer() throws Exception {
        // The comparison uses the current stored value and does not set it; for cloud connections
        // it is always false without a request.
        return pinnedPeer && !recoveryGeneration.get().equals(serverRecoveryGeneration());
    }

    /**
     * Goes through request, so it already carries the old generation header and the usual error
     * mapping.
     */
    private String serverRecoveryGeneration() throws Exception {
        // A missing field reads as "", which is accepted as "no generation".
        String generation = request("GET", "/marketplace/v1/server/info", null, null)
                .path("data").path("data_generation").asText("");
        // A non-blank value must parse as a UUID; anything else stops entry with an IOException
        // instead of being stored and echoed in headers.
        if (!generation.isBlank()) {
            try {
                UUID.fromString(generation);
            } catch (IllegalArgumentException invalid) {
                throw new IOException("The local server did not provide a valid data generation.", invalid);
            }
        }
        return generation;
    }
    EnvironmentProfile environmentProfile() { return environment; }
    ConnectionTarget connectionTarget() { return connectionTarget; }
    /**
     * Joins the path to the base without validation or encoding; callers pass a path beginning
     * with "/".
     */
    URI endpoint(String path) { return URI.create(base + path); }

    /**
     * Compares HttpClient by identity, so two instances built separately never share a connection
     * even when they point at the same environment.
     */
    boolean sharesConnection(AlnoMexApi other) {
        return other != null && http == other.http && environment.equals(other.environment);
    }

    /**
     * Only checks the upload scope and returns the raw status. Unlike request, it neither maps
     * non-2xx statuses to exceptions nor notifies the unauthorized handler, so callers must test
     * the code themselves.
     */
    int sendUpload(HttpRequest request) throws IOException, InterruptedException {
        network.requireUpload(request.uri());
        // A non-pinned upload gets a new client for each call, with a 20-second connect timeout
        // and no redirects.
        HttpClient sender = pinnedPeer ? http : HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NEVER).build();
        // The response body is thrown away; only the status code reaches the caller.
        return sender.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * include_disabled=true returns the full directory, disabled printers included. The
     * "/printers" path makes request use the PRINTER_DIRECTORY purpose.
     */
    @Override public JsonNode list(CloudStore store) throws IOException, InterruptedException {
        JsonNode result = request("GET", "/marketplace/v1/stores/" + segment(store.id()) + "/printers?include_disabled=true",
                store.token(), null).path("data").path("content");
        // A missing or non-array content is an error, not an empty directory.
        if (!result.isArray()) throw new IOException("The printer directory could not be read.");
        return result;
    }

    /**
     * Returns data.printer unchecked; a missing node comes back as a MissingNode rather than null.
     */
    @Override public JsonNode post(CloudStore store, ObjectNode value) throws IOException, InterruptedException {
        return request("POST", "/marketplace/v1/stores/" + segment(store.id()) + "/printers", store.token(),
                Json.MAPPER.writeValueAsBytes(value)).path("data").path("printer");
    }

    /**
     * The printer id is URL-encoded as one path segment.
     */
    @Override public JsonNode put(CloudStore store, String id, ObjectNode value) throws IOException, InterruptedException {
        return request("PUT", "/marketplace/v1/stores/" + segment(store.id()) + "/printers/" + segment(id), store.token(),
                Json.MAPPER.writeValueAsBytes(value)).path("data").path("printer");
    }

    String login(String email, char[] password, Dimension screen) throws IOException, InterruptedException {
        return loginSession(email, password, screen).token();
    }

    /**
     * Checks the local data generation first, so a restored store is caught before any credentials
     * are sent.
     */
    Session loginSession(String email, char[] password, Dimension screen)
            throws IOException, InterruptedException {
        // The serialized password is scoped to this one request and zeroed
        // right after transmission.
        try {
            // On a local peer, this is the first request of a sign-in and sets the generation that
            // the login request then carries.
            refreshRecoveryScope();
        } catch (IOException | InterruptedException failure) {
            throw failure;
        } catch (Exception failure) {
            // Checked failures other than IO or interruption are wrapped so the method keeps its
            // declared exceptions; DataGenerationChangedException, being an IOException, passes
            // through unwrapped.
            throw new IOException("The local data generation could not be verified.", failure);
        }
        ObjectNode body = Json.MAPPER.createObjectNode();
        // The fingerprint that follows sends the OS name and version, screen size and default time
        // zone along with the credentials.
        body.put("email", email).put("password", new String(password))
                .put("app_id", "alnomex").put("platform", "desktop");
        body.putObject("fingerprint").put("model", "AlnoMex.com Desktop")
                .put("os_version", System.getProperty("os.name") + " " + System.getProperty("os.version"))
                .put("screen_width", screen.width).put("screen_height", screen.height)
                .put("timezone", java.time.ZoneId.systemDefault().getId());
        // The bytes are produced before the password field is dropped; after this line only the
        // byte array holds the serialized password, and the finally block zeroes it.
        byte[] bytes = Json.MAPPER.writeValueAsBytes(body);
        body.remove("password");
        try {
            // A null token sends no Authorization header, and a 401 here maps to the credential
            // message because the path contains "/login".
            JsonNode response = request("POST", "/accounts/api/v1/auth/users/login", null, bytes);
            String token = Json.text(response, "token");
            // A 2xx response without a token is still treated as a failed sign-in with status 401.
            if (token.isBlank()) {
                throw new ApiException(401, "Sign-in could not be completed. Please check your account details.");
            }
            // The cache is cleared only after a token is received, so a failed sign-in keeps the
            // previous session's receipt data.
            clearReceiptCache();
            JsonNode info = response.path("data").path("info");
            // When the login response lacks an info object, a second call to the refresh endpoint
            // supplies account and update policy instead.
            return !info.isObject() ? refreshSession(token) : new Session(
                    token, info.deepCopy(), DesktopUpdateRule.read(
                            response.path("data").path("desktop_updates")));
        } finally { java.util.Arrays.fill(password, '\0'); java.util.Arrays.fill(bytes, (byte) 0); }
    }

    /**
     * Even a fresh login token is exchanged here when the profile is missing. The refreshed token
     * replaces the old one, and both a token and an info object are required.
     */
    Session refreshSession(String token) throws IOException, InterruptedException {
        JsonNode data = request("POST", "/accounts/api/v1/users/token/refresh", token, null).path("data");
        String refreshed = Json.text(data, "token");
        if (refreshed.isBlank() || !data.path("info").isObject()) {
            throw new IOException("Unable to verify your account access. Sign in again.");
        }
        return new Session(refreshed, data.path("info").deepCopy(),
                DesktopUpdateRule.read(data.path("desktop_updates")));
    }

    /**
     * Reads the real-time connection settings for the store's business with the store token;
     * parsing is left to PusherBootstrap.from.
     */
    PusherBootstrap pusherBootstrap(CloudStore store)
            throws IOException, InterruptedException {
        return PusherBootstrap.from(request("GET",
                "/accounts/api/v1/business/" + segment(store.id())
                        + "/realtime/connection", store.token(), null));
    }

    /**
     * Validates the socket and channel before any request: the socket id must be digits.digits of
     * at most 80 characters, and the channel 1 to 200 characters from a fixed set. "123.456"
     * passes; "12a.4" or a channel with a space fails.
     */
    String pusherAuthorize(CloudStore store, String authorizationPath,
                                  String socketId, String channel)
            throws IOException, InterruptedException {
        if (socketId == null || !socketId.matches("[0-9]+\\.[0-9]+")
                || socketId.length() > 80
                || channel == null || !channel.matches("[A-Za-z0-9_=@,.;:-]{1,200}")) {
            throw new IOException("The live-update subscription is invalid.");
        }
        // authorizationPath comes from the bootstrap data and is appended to the base, so the
        // result is re-parsed and compared with the base.
        URI target = URI.create(base + authorizationPath);
        if (!target.getScheme().equals(URI.create(base).getScheme())
                || !target.getAuthority().equals(URI.create(base).getAuthority())) {
            throw new IOException("The live-update authorization endpoint is invalid.");
        }
        network.requireApi(NetworkScope.Purpose.BUSINESS, target);
        // socket_id and channel_name are form-encoded, matching the form content type below.
        String form = "socket_id=" + segment(socketId)
                + "&channel_name=" + segment(channel);
        HttpRequest.Builder authorization = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("clientId", "alnomex")
                .header("Accept-Language", AppLocale.language())
                .header("Authorization", store.token().startsWith("Bearer ")
                        ? store.token() : "Bearer " + store.token())
                .header("Content-Type", "application/x-www-form-urlencoded");
        // Same generation header rule as request, because this call bypasses request.
        String generation = recoveryGeneration.get();
        if (pinnedPeer && !generation.isBlank()) {
            authorization.header("X-AlnoMex-Data-Generation", generation);
        }
        HttpRequest request = authorization.POST(HttpRequest.BodyPublishers
                .ofString(form, StandardCharsets.UTF_8)).build();
        // Scope is checked a second time right before sending, as request also does.
        network.requireApi(NetworkScope.Purpose.BUSINESS, target);
        HttpResponse<String> response = http.send(
                request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // Uses the authorization path for the login and public exclusions and the store token for
        // the handler.
        rejected(status, authorizationPath, store.token());
        if (status < 200 || status >= 300) {
            throw new ApiException(status, switch (status) {
                case 401 -> "Your session has expired. Please sign in again.";
                case 403 -> "Your account is not authorized for this live-update room.";
                case 429 -> "Too many live-update requests. Please wait a moment.";
                default -> "We couldn't connect live updates right now.";
            });
        }
        JsonNode value;
        try { value = Json.MAPPER.readTree(response.body()); } catch (Exception ex) {
            throw new IOException("We couldn't confirm the live-update connection.");
        }
        // Presence channels also need channel_data, because their subscription carries member
        // info; other channels need only auth.
        boolean presence = channel.startsWith("presence-");
        if (!value.isObject() || !value.path("auth").isTextual()
                || value.path("auth").asText().isBlank()
                || (presence && (!value.path("channel_data").isTextual()
                || value.path("channel_data").asText().isBlank()))) {
            throw new IOException("AlnoMex did not confirm the live-update subscription.");
        }
        // A protected HTTP authorization proves eligibility; this signed response
        // is what Pusher expects in its own subscription frame.
        return value.toString();
    }

    /**
     * Statistics are requested in the store currency, given as the cc parameter.
     */
    SalesOverview salesOverview(CloudStore store, AccessPolicy access)
            throws IOException, InterruptedException {
        // Fail closed: a server access failure must not masquerade as an empty role.
        if (access.role().isBlank()) throw new ApiException(
                403, "Your store role could not be verified.");
        // The role guard runs before any network access, so an unverified role never sends a
        // request.
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                        + "/orders/stats?cc=" + segment(store.currency()),
                store.token(), null).path("data");
        return SalesOverview.from(data, store.profile(), access);
    }

    /**
     * A 404 or 400 becomes an empty capability object, while 401, 403 and server errors still
     * propagate.
     */
    JsonNode diningCapabilities(CloudStore store) throws IOException, InterruptedException {
        try {
            return request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/dining/sessions/capabilities", store.token(), null).path("data");
        } catch (ApiException ex) {
            // A missing or rejected capability endpoint yields an empty object.
            if (ex.status == 404 || ex.status == 400) return Json.MAPPER.createObjectNode();
            throw ex;
        }
    }

    /**
     * Active sessions only; serviceStaffSessions uses the same search without a status filter.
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

    JsonNode diningAreas(CloudStore store) throws IOException, InterruptedException {
        return allPages("/marketplace/v1/stores/" + segment(store.id())
                + "/restaurant/tables/locations?sortDir=asc", store);
    }

    JsonNode serviceStaff(CloudStore store) throws IOException, InterruptedException {
        return allPages("/accounts/api/v1/business/" + segment(store.id())
                + "/customers/servers?limit=all", store);
    }

    /**
     * Every caller's path already has a query string, which is why pages are appended with "&"
     * rather than "?".
     */
    private JsonNode allPages(String path, CloudStore store)
            throws IOException, InterruptedException {
        ArrayNode all = Json.MAPPER.createArrayNode();
        // Reads at most 100 pages of 100 rows. A missing total_pages counts as 1, so a response
        // without it stops after page 0.
        for (int page = 0; page < 100; page++) {
            JsonNode data = request("GET", path + "&page=" + page + "&size=100",
                    store.token(), null).path("data");
            if (!data.path("content").isArray()) throw new IOException(
                    "The complete Dining list could not be read.");
            // The cast is safe because the array check just above passed.
            all.addAll((ArrayNode) data.path("content"));
            // With total_pages 3, pages 0, 1 and 2 are read and the method returns after page 2
            // because 3 >= 3.
            if (page + 1 >= data.path("total_pages").asInt(1)) return all;
        }
        // Reached only when the server reports more than 100 pages; a partial list is never
        // returned.
        throw new IOException("This Dining list is too large to load completely. Use the dashboard.");
    }

    /**
     * The echoed session id must match the request and orders must be an array, so an item-less or
     * mismatched session is rejected instead of shown as a bill.
     */
    JsonNode diningSession(CloudStore store, String id) throws IOException, InterruptedException {
        JsonNode result = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                + "/dining/sessions/" + segment(id) + "?includeItems=true", store.token(), null)
                .path("data").path("session");
        // asText on a missing id gives "", which never equals a real id.
        if (!id.equals(result.path("id").asText()) || !result.path("orders").isArray()) {
            throw new IOException("The complete table bill could not be read.");
        }
        return result;
    }

    /**
     * action is appended to the path without encoding. The idempotency key goes out as a header,
     * and the result must be an object with a non-blank id.
     */
    JsonNode diningCommand(CloudStore store, String action, String body, String key)
            throws IOException, InterruptedException {
        JsonNode result = request("POST", "/marketplace/v1/stores/"
                + segment(store.id()) + "/dining/sessions/" + action, store.token(),
                body.getBytes(StandardCharsets.UTF_8), key).path("data");
        if (!result.isObject() || result.path("id").asText().isBlank()) {
            throw new IOException("The session result is not confirmed. Check the saved request again.");
        }
        return result;
    }

    /**
     * page and the fixed PAGE_SIZE control paging; openOnly selects the "/all/open" route, whose
     * data must hold active_registers rather than content.
     */
    JsonNode registers(CloudStore store, int page, boolean openOnly)
            throws IOException, InterruptedException {
        // A negative page is refused locally instead of being sent.
        if (page < 0) throw new IllegalArgumentException("Choose a valid register page.");
        String suffix = openOnly ? "/all/open" : "/all";
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                + "/registers" + suffix + "?page=" + page + "&size=" + PAGE_SIZE,
                store.token(), null).path("data");
        if (!data.isObject()) throw new IOException("The register list could not be read.");
        // The open-register shape is only validated, not rewritten into content.
        if (openOnly && !data.path("active_registers").isArray()) {
            throw new IOException("The open register list has an invalid response.");
        }
        // History responses may use registers instead of content; they are copied into content so
        // callers read a single field.
        if (!openOnly && !data.path("content").isArray()) {
            // Neither array present means the shape is unknown, so the method fails instead of
            // returning an empty history.
            if (!data.path("registers").isArray()) {
                throw new IOException("The register history has an invalid response.");
            }
            ((ObjectNode) data).set("content", data.path("registers"));
        }
        return data;
    }

    /**
     * Results are newest opening first. Outlet and staff filters are added only when non-empty,
     * and a date range only when from is set.
     */
    JsonNode registerSearch(CloudStore store, RegisterOperations.Query query)
            throws IOException, InterruptedException {
        String parameters = "?page=" + query.page() + "&size=" + PAGE_SIZE
                + "&sortField=openingDate&sortDir=desc";
        if (!query.outletId().isEmpty()) {
            parameters += "&outletId=" + segment(query.outletId());
        }
        if (!query.staffId().isEmpty()) {
            parameters += "&staffId=" + segment(query.staffId());
        }
        // from and to are written with their toString form and not encoded; to is used whenever
        // from is set.
        if (query.from() != null) {
            parameters += "&limit=custom&from=" + query.from()
                    + "&to=" + query.to();
        }
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                + "/registers/search" + parameters, store.token(), null).path("data");
        if (!data.isObject() || !data.path("content").isArray()) {
            throw new IOException("The filtered register history could not be read.");
        }
        return data;
    }

    JsonNode registerStaffChoices(CloudStore store)
            throws IOException, InterruptedException {
        JsonNode data = request("GET", "/accounts/api/v1/business/"
                + segment(store.id()) + "/staffs", store.token(), null).path("data");
        if (!data.path("staffs").isArray()) {
            throw new IOException("Staff filters could not be loaded.");
        }
        return data.path("staffs");
    }

    /**
     * Tries the detail route and, on 404 only, the summary route. The register is then taken from
     * active_register, register or the data itself, in that order.
     */
    JsonNode registerDetail(CloudStore store, String id)
            throws IOException, InterruptedException {
        JsonNode data;
        try {
            data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/registers/" + segment(id) + "/detail", store.token(), null).path("data");
        } catch (ApiException ex) {
            // Fall back to the summary endpoint when the detail endpoint is not found.
            if (ex.status != 404) throw ex;
            // Other statuses from the detail route are rethrown above, so a 403 never falls back.
            data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                            + "/registers/summary/" + segment(id), store.token(), null)
                    .path("data");
        }
        // active_register wins over register; if neither is an object, data itself is taken as the
        // register.
        JsonNode register = data.path("active_register").isObject()
                ? data.path("active_register") : data.path("register").isObject()
                ? data.path("register") : data;
        // Whichever shape is chosen, its id must equal the requested id, or the method fails.
        if (!id.equals(register.path("id").asText())) {
            throw new IOException("The register details could not be confirmed.");
        }
        return register;
    }

    JsonNode refreshRegister(CloudStore store, String id)
            throws IOException, InterruptedException {
        return request("PUT", "/marketplace/v1/stores/" + segment(store.id())
                + "/registers/" + segment(id) + "/refresh", store.token(), null)
                .path("data");
    }

    /**
     * confirmed is sent as a literal true or false query value, and the request has no body.
     */
    JsonNode reconcileRegister(CloudStore store, String id, boolean confirmed)
            throws IOException, InterruptedException {
        return request("PUT", "/marketplace/v1/stores/" + segment(store.id())
                        + "/registers/" + segment(id) + "/reconcile?confirmed=" + confirmed,
                store.token(), null).path("data");
    }

    /**
     * Each expected payment summary is copied and gets the amount received plus shortage =
     * expected_amount - received. Expected 100.00 with 95.50 received gives shortage 4.50; 102.00
     * received gives -2.00.
     */
    JsonNode closeRegister(CloudStore store, JsonNode expected,
                                  Map<String, BigDecimal> received, String note)
            throws IOException, InterruptedException {
        // RegisterAmounts.received produces the map used from here on; the caller's argument is
        // replaced.
        received = RegisterAmounts.received(expected, received);
        if (note != null && note.length() > 255) {
            throw new IllegalArgumentException("Keep the closing note within 255 characters.");
        }
        String id = expected.path("id").asText();
        if (id.isBlank()) {
            throw new IOException("The register to close is no longer available.");
        }
        // The register id comes from the expected snapshot, not from a separate argument, so the
        // close targets the register that was summarised.
        ObjectNode body = Json.MAPPER.createObjectNode()
                .put("register_id", id).put("closing_note", note == null ? "" : note);
        // The field is named "sales_sumarries" in the request body, while the source snapshot is
        // read from "sales_summaries".
        ArrayNode summaries = body.putArray("sales_sumarries");
        for (JsonNode source : expected.path("sales_summaries")) {
            ObjectNode summary = (ObjectNode) source.deepCopy();
            String mode = summary.path("payment_mode").asText();
            // Summaries are keyed by payment_mode; a mode with no entry in the map stops the close
            // before anything is sent.
            BigDecimal value = received.get(mode);
            if (value == null) {
                throw new IOException("Enter the amount received for every payment group.");
            }
            summary.put("amount_received", value);
            // Subtracting on BigDecimal keeps the scale of the amounts; a missing expected_amount
            // reads as zero.
            summary.put("shortage", summary.path("expected_amount")
                    .decimalValue().subtract(value));
            summaries.add(summary);
        }
        JsonNode data = request("PUT", "/marketplace/v1/stores/" + segment(store.id())
                + "/registers/close", store.token(), Json.MAPPER.writeValueAsBytes(body))
                .path("data");
        // The register object is unwrapped when present; otherwise the whole data node is
        // returned.
        return data.path("register").isObject() ? data.path("register") : data;
    }

    /**
     * payload is sent as UTF-8 JSON text with the idempotency key; the result must contain
     * data.product with an id.
     */
    JsonNode quickCreate(CloudStore store, String payload, String key)
            throws IOException, InterruptedException {
        return created(request("POST", "/marketplace/v1/stores/" + segment(store.id()) + "/products/quick",
                store.token(), payload.getBytes(StandardCharsets.UTF_8), key), "product");
    }

    /**
     * POS order creation, checked the same way as quickCreate, but under data.order.
     */
    JsonNode createOrder(CloudStore store, String payload, String key)
            throws IOException, InterruptedException {
        return created(request("POST", "/marketplace/v1/pos/" + segment(store.id()) + "/orders/create",
                store.token(), payload.getBytes(StandardCharsets.UTF_8), key), "order");
    }

    /**
     * Shared confirmation for create and read calls: data.<field> must be an object with a
     * non-blank id, or the outcome counts as unknown.
     */
    private JsonNode created(JsonNode response, String field) throws IOException {
        JsonNode result = response.path("data").path(field);
        if (!result.isObject() || Json.text(result, "id").isBlank()) {
            throw new IOException("The result could not be confirmed. Check again using the saved request.");
        }
        return result;
    }

    /**
     * A GET, but the response is checked like a creation, so it must return a customer object with
     * an id.
     */
    JsonNode guest(CloudStore store) throws IOException, InterruptedException {
        return created(request("GET", "/accounts/api/v1/business/" + segment(store.id()) + "/customers/guest",
                store.token(), null), "customer");
    }

    /**
     * Only the first 30 matches are requested; the query is encoded as one value.
     */
    JsonNode customers(CloudStore store, String query)
            throws IOException, InterruptedException {
        return request("GET", "/accounts/api/v1/business/" + segment(store.id())
                + "/customers?q=" + segment(query) + "&page=0&size=30", store.token(), null)
                .path("data");
    }

    JsonNode customer(CloudStore store, String id)
            throws IOException, InterruptedException {
        return created(request("GET", "/accounts/api/v1/business/" + segment(store.id())
                + "/customers/" + segment(id), store.token(), null), "customer");
    }

    JsonNode createCustomer(CloudStore store, JsonNode payload)
            throws IOException, InterruptedException {
        return created(request("POST", "/accounts/api/v1/business/" + segment(store.id())
                + "/customers", store.token(), Json.MAPPER.writeValueAsBytes(payload)), "customer");
    }

    /**
     * id is placed in the orders stats path; the result is data.stats, unchecked.
     */
    JsonNode customerStats(CloudStore store, String id)
            throws IOException, InterruptedException {
        return request("GET", "/marketplace/v1/stores/" + segment(store.id())
                + "/orders/" + segment(id) + "/stats", store.token(), null)
                .path("data").path("stats");
    }

    /**
     * Returns data.content unchecked; a missing value gives a MissingNode.
     */
    JsonNode banks(CloudStore store) throws IOException, InterruptedException {
        return request("GET", "/marketplace/v1/stores/" + segment(store.id()) + "/bank-accounts",
                store.token(), null).path("data").path("content");
    }

    /**
     * The offer list must be an array; a missing list is an error, not an empty list.
     */
    JsonNode posDiscounts(CloudStore store) throws IOException, InterruptedException {
        JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                + "/discounts?channel=pos&limit=all", store.token(), null).path("data");
        if (!data.path("content").isArray()) throw new IOException(
                "The store offers could not be read.");
        return data.path("content");
    }

    /**
     * Values are read first, so when they fail, ReceiptAssets.prepare never runs.
     */
    JsonNode invoiceConfig(CloudStore store) throws IOException, InterruptedException {
        JsonNode config = invoiceConfigValues(store);
        ReceiptAssets.prepare(this, store);
        return config;
    }

    /**
     * Uses the cached envelope without a forced refresh, and returns only the values part of the
     * parsed document.
     */
    JsonNode invoiceConfigValues(CloudStore store) throws IOException, InterruptedException {
        return ReceiptSettingsDocument.read(receiptConfigEnvelope(store, false)).values();
    }

    /** Returns validated receipt settings through the session cache. */
    JsonNode receiptConfigEnvelope(CloudStore store, boolean refresh)
            throws IOException, InterruptedException {
        // Both scope checks below are needed because a cache hit never calls request, whose own
        // checks would otherwise be skipped.
        String path = "/marketplace/v1/stores/" + segment(store.id()) + "/receipt-settings";
        network.requireApi(NetworkScope.Purpose.BUSINESS, URI.create(base + path));
        // Caching is per store id; refresh is passed through, and on a miss the loader below runs.
        JsonNode envelope = receiptCache.settings(store.id(), refresh, () -> {
            JsonNode data = request("GET", path, store.token(), null).path("data");
            // The parse result is discarded; the call only validates the data before it is cached
            // and returned.
            ReceiptSettingsDocument.read(data);
            return data;
        });
        // Checked again after the cache lookup, so a scope that changed during loading still
        // blocks the result.
        network.requireApi(NetworkScope.Purpose.BUSINESS, URI.create(base + path));
        return envelope;
    }

    /**
     * Uses no outlet or station and the default opening note.
     */
    CloudStore openRegister(CloudStore store, BigDecimal openingFloat)
            throws IOException, InterruptedException {
        return openRegister(store, openingFloat, null, null);
    }

    CloudStore openRegister(CloudStore store, BigDecimal openingFloat,
                                   String outletId, String stationId)
            throws IOException, InterruptedException {
        return openRegister(store, openingFloat, outletId, stationId,
                DEFAULT_OPENING_NOTE);
    }

    /**
     * Returns the CloudStore from the response, whose token the caller then uses in place of the
     * old store.
     */
    CloudStore openRegister(CloudStore store, BigDecimal openingFloat, String outletId,
                                   String stationId, String note) throws IOException, InterruptedException {
        // The opening float is written as a JSON number; a null note falls back to the default.
        ObjectNode body = Json.MAPPER.createObjectNode().put("opening_float", openingFloat)
                .put("opening_note", note == null ? DEFAULT_OPENING_NOTE : note.trim());
        if (outletId != null && !outletId.isBlank()) {
            // Outlet and station ids are sent as numbers, so a non-numeric id fails locally with
            // NumberFormatException.
            body.put("outlet_id", Long.parseLong(outletId));
        }
        if (stationId != null && !stationId.isBlank()) {
            body.put("station_id", Long.parseLong(stationId));
        }
        JsonNode data = request("POST", "/marketplace/v1/stores/" + segment(store.id())
                + "/registers/open", store.token(), Json.MAPPER.writeValueAsBytes(body)).path("data");
        // The response store is placed in this API's environment before it is checked.
        CloudStore result = CloudStore.from(data).inEnvironment(environment());
        // The response must name the same store and carry a token; otherwise the outcome is
        // unknown and the caller is told to check before retrying.
        if (!store.id().equals(result.id()) || result.token().isBlank()) {
            throw new IOException("The register opening response could not be confirmed. "
                    + "Check its status before trying again.");
        }
        return result;
    }

    /**
     * Pages through all warehouses, 100 at a time, and keeps only ACTIVE rows not flagged deleted.
     * The returned list cannot be modified.
     */
    java.util.List<OutletChoice> warehouses(CloudStore store)
            throws IOException, InterruptedException {
        java.util.List<OutletChoice> result = new java.util.ArrayList<>();
        for (int page = 0; page < 10_000; page++) {
            JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/warehouses?page=" + page + "&size=100", store.token(), null)
                    .path("data");
            // The echoed current_page must match the page asked for; a missing value defaults to
            // the requested page and passes.
            if (!data.path("content").isArray()
                    || data.path("current_page").asInt(page) != page) {
                throw new IOException("The store outlets could not be read.");
            }
            for (JsonNode row : data.path("content")) {
                if ("ACTIVE".equals(row.path("status").asText())
                        && !row.path("is_deleted").asBoolean(false)) {
                    result.add(OutletChoice.from(row));
                }
            }
            // Filtering happens before this check, so the last page's active rows are included.
            if (page + 1 >= data.path("total_pages").asInt(1)) {
                return java.util.List.copyOf(result);
            }
            // An empty page before the reported last page would loop without progress, so it stops
            // the read.
            if (data.path("content").isEmpty()) {
                throw new IOException("The store outlets could not be read completely.");
            }
        }
        // Reached only when the server reports at least 10,000 pages.
        throw new IOException("The store has too many outlets to load safely.");
    }

    /**
     * Same paging and page checks as warehouses, with no row filtering. Every row needs a unique
     * id.
     */
    java.util.List<CategoryRecord> categoryChoices(CloudStore store)
            throws IOException, InterruptedException {
        // Insertion order keeps the server's order. put returning non-null shows an id repeated
        // across pages, which suggests the list changed between page reads.
        var result = new java.util.LinkedHashMap<String, CategoryRecord>();
        for (int page = 0; page < 10_000; page++) {
            JsonNode data = request("GET", "/marketplace/v1/stores/" + segment(store.id())
                    + "/categories?page=" + page + "&size=100", store.token(), null)
                    .path("data");
            if (!data.path("content").isArray()
                    || data.path("current_page").asInt(page) != page) {
                throw new IOException("Category choices could not be read.");
            }
            for (JsonNode row : data.path("content")) {
                String id = row.path("id").asText("");
                // A blank id or a duplicate stops the load; a partial or doubled list is never
                // returned.
                if (id.isBlank() || result.put(id, new CategoryRecord(row, "")) != null) {
                    throw new IOException(
                            "Category choices changed while loading. Refresh to try again.");
                }
            }
            if (page + 1 >= data.path("total_pages").asInt(1)) {
                return java.util.List.copyOf(result.values());
            }
            if (data.path("content").isEmpty()) {
                throw new IOException("Category choices were incomplete. Refresh to try again.");
            }
        }
        throw new IOException("Category choices could not be completed.");
    }

    JsonNode posProducts(CloudStore store, int page, String query) throws IOException, InterruptedException {
        return posProducts(store, page, query, "");
    }

    /**
     * A negative page is sent as page 0; a null or blank category omits the category filter.
     */
    JsonNode posProducts(CloudStore store, int page, String query, String categoryId)
            throws IOException, InterruptedException {
        // Paging is fixed at 48 per page, sorted by title; the query text is always sent, even
        // when empty.
        JsonNode data = request("GET", "/marketplace/v1/pos/" + segment(store.id())
                + "/products?page=" + Math.max(0, page)
                + "&size=48&sortField=title&sortDir=asc&q=" + segment(query)
                + (categoryId == null || categoryId.isBlank()
                ? "" : "&categoryId=" + segment(categoryId)), store.token(), null).path("data");
        if (!data.path("content").isArray()) throw new IOException("Unable to read the selling catalogue.");
        return data;
    }

    /**
     * The echoed product id must match the request, so a deleted or foreign product is reported as
     * unavailable.
     */
    JsonNode posProduct(CloudStore store, String id) throws IOException, InterruptedException {
        JsonNode product = request("GET", "/marketplace/v1/pos/" + segment(store.id())
                + "/products/" + segment(id), store.token(), null).path("data").path("product");
        if (!id.equals(product.path("id").asText())) throw new IOException(
                "This product is no longer available to sell.");
        return product;
    }

    /**
     * Stores with a blank id are dropped; the remaining ones are tagged with this environment.
     */
    java.util.List<CloudStore> stores(String userToken)
            throws IOException, InterruptedException {
        JsonNode stores = request("GET", "/marketplace/v1/user/start", userToken, null).path("data").path("stores");
        if (!stores.isArray()) throw new IOException(
                "AlnoMex.com returned an unexpected store list. Please try again.");
        java.util.List<CloudStore> result = new java.util.ArrayList<>();
        stores.forEach(n -> {CloudStore s = CloudStore.from(n).inEnvironment(environment()); if (!s.id().isBlank()) result.add(s);});
        return result;
    }

    /**
     * Requires a store token up front. The token from selected is then attached to the result,
     * since the store read may not return one.
     */
    CloudStore store(CloudStore selected) throws IOException, InterruptedException {
        if (selected.token().isBlank()) throw new ApiException(
                403, "You do not currently have access to this store.");
        JsonNode data = storeRead("/marketplace/v1/stores/"
                + segment(selected.id()), selected.token()).path("data");
        // The store can arrive wrapped in a "store" field or as data itself.
        if (data.has("store")) data = data.path("store");
        CloudStore result = CloudStore.from(data).inEnvironment(environment());
        if (!selected.id().equals(result.id())) throw new IOException(
                "Unable to load this store. Please try again.");
        return result.withToken(selected.token());
    }

    /** Loads the store for the signed-in user and requires an active status and a store token. */
    CloudStore storeForUser(String storeId, String userToken)
            throws IOException, InterruptedException {
        // A blank or null id or token is refused as 403 before any request.
        if (storeId == null || storeId.isBlank() || userToken == null || userToken.isBlank()) {
            throw new ApiException(403, "You do not currently have access to this store.");
        }
        JsonNode data = storeRead("/marketplace/v1/stores/" + segment(storeId),
                userToken).path("data");
        if (data.has("store")) data = data.path("store");
        CloudStore result = CloudStore.from(data).inEnvironment(environment());
        if (!storeId.equals(result.id())) throw new IOException(
                "Unable to load this store. Please try again.");
        String status = data.path("status").asText();
        // Only ACTIVE or NEW stores with a store token pass; any other status, or a missing token,
        // ends as 403.
        if (("ACTIVE".equals(status) || "NEW".equals(status)) && !result.token().isBlank()) {
            return result;
        }
        throw new ApiException(
                403, "Your account no longer has access to this store.");
    }

    /**
     * Performs one bounded retry only for JDK HTTP's
     * intermittent pooled-connection {@code Connection reset}. Cancellation,
     * server errors, and unrelated I/O are not hidden by a fallback.
     */
    private JsonNode storeRead(String path, String token)
            throws IOException, InterruptedException {
        try {
            return request("GET", path, token, null);
        } catch (IOException firstFailure) {
            // Any other IOException, including an ApiException for a real HTTP status, is rethrown
            // unchanged.
            if (!causedByConnectionReset(firstFailure)) throw firstFailure;
            // Gives a pending cancellation the chance to stop the second attempt.
            ReadCancellation.check();
            try {
                return request("GET", path, token, null);
            } catch (IOException | InterruptedException retryFailure) {
                // The first failure is attached as suppressed, so both attempts show up in the
                // failure that is thrown.
                retryFailure.addSuppressed(firstFailure);
                throw retryFailure;
            }
        }
    }

    /**
     * Walks the whole cause chain and matches a SocketException whose message equals "Connection
     * reset", ignoring case.
     */
    private static boolean causedByConnectionReset(IOException failure) {
        // A normal HTTP response, including 401/403/5xx, must not be retried.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.net.SocketException
                    && "Connection reset".equalsIgnoreCase(cause.getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one page of product cards priced in the store currency. Missing totals default to
     * the number of cards read, one page, and the requested page.
     */
    ProductPage products(CloudStore store, int page, String query)
            throws IOException, InterruptedException {
        String path = "/marketplace/v1/stores/" + segment(store.id()) + "/products/search?page=" + page + "&size=" + PAGE_SIZE + "&sortField=title&sortDir=asc&q=" + segment(query);
        JsonNode data = request("GET", path, store.token(), null).path("data");
        if (!data.path("content").isArray()) throw new IOException("Unable to read the product list. Please try again.");
        java.util.List<ProductCard> result = new java.util.ArrayList<>();
        data.path("content").forEach(n -> result.add(ProductCard.from(n, store.currency())));
        return new ProductPage(java.util.List.copyOf(result), data.path("total_elements").asLong(result.size()), data.path("total_pages").asInt(1), data.path("current_page").asInt(page));
    }

    /**
     * Makes one request for all given products, with distinct media ids joined by commas and
     * encoded as a single ids value. Only text entries of the returned content map are kept.
     */
    Map<String, String> images(CloudStore store, java.util.List<ProductCard> products)
            throws IOException, InterruptedException {
        // An empty list returns an empty immutable map without sending a request.
        if (products.isEmpty()) return Map.of();
        String ids = products.stream().map(ProductCard::mediaId).distinct().collect(Collectors.joining(","));
        // The path contains "/public/", so a 401 here never notifies the unauthorized handler.
        String path = "/marketplace/v1/public/" + segment(store.id())
                + "/media/fetch?entity=product&ids=" + segment(ids) + "&size=medium&all=true";
        JsonNode content = request("GET", path, store.token(), null).path("data").path("content");
        Map<String, String> result = new HashMap<>();
        content.fields().forEachRemaining(e -> {if (e.getValue().isTextual()) result.put(e.getKey(), e.getValue().asText());});
        return result;
    }

    /**
     * Plain call without an idempotency key, staff handling, owner proof or detached mode.
     */
    JsonNode request(String method, String path, String token, byte[] body)
            throws IOException, InterruptedException {
        return request(method, path, token, body, null);
    }

    /**
     * Adds only an idempotency key.
     */
    JsonNode request(String method, String path, String token, byte[] body, String key)
            throws IOException, InterruptedException {
        return request(method, path, token, body, key, false, null);
    }

    /**
     * Runs the effective-access check without setting off the session-expiry handling, neither for
     * a 401 status nor for an error envelope.
     */
    JsonNode effectiveAccessComparison(String businessCode, String token)
            throws IOException, InterruptedException {
        // Only a positive decimal without a leading zero passes: "12" is valid, "012" and "0" are
        // not.
        if (businessCode == null || !businessCode.matches("[1-9][0-9]*")) {
            throw new IllegalArgumentException("Invalid business code.");
        }
        // Sent as a detached observer: a rejection here does not notify the unauthorized handler.
        return request("GET", "/accounts/api/v1/business/"
                        + segment(businessCode) + "/me/effective-access",
                token, null, null, false, null, true);
    }

    /**
     * Sends a request as the signed-in Cloud owner. The proof travels in a
     * header, never in the URI or query.
     */
    JsonNode requestWithCloudOwnerProof(String method, String path, String localToken,
                                               byte[] body, String cloudOwnerToken)
            throws IOException, InterruptedException {
        // The proof must be at most 16,384 characters and made of exactly three dot-separated
        // parts using letters, digits, "_" or "-"; anything else is refused before sending.
        if (cloudOwnerToken == null || cloudOwnerToken.length() > 16_384
                || !cloudOwnerToken.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Fresh Cloud owner verification is required.");
        }
        return request(method, path, localToken, body, null, false, cloudOwnerToken);
    }

    /** Performs an exact staff route that can also return the recovery 403. */
    JsonNode staffAccessRequest(String method, String path, String token, byte[] body)
            throws IOException, InterruptedException {
        // Allowed paths: staffs, staffs/{id}/revoke, invites/send, invites/{id}/resend and
        // invites/{id}/delete, each under a business id without a leading zero.
        // "/accounts/api/v1/business/7/staffs/3/revoke" passes.
        if (!path.matches("/accounts/api/v1/business/[1-9][0-9]*/(?:staffs(?:/[1-9][0-9]*/revoke)?|invites/(?:send|[1-9][0-9]*/(?:resend|delete)))")) {
            throw new IllegalArgumentException("This is not a staff access endpoint.");
        }
        // Turns on the staffAccess branch in request, which can map a 401 carrying an inner 403
        // code into a 403.
        return request(method, path, token, body, null, true, null);
    }

    /**
     * Not a detached observer, so the unauthorized handler stays active.
     */
    private JsonNode request(String method, String path, String token, byte[] body, String key,
                             boolean staffAccess, String cloudOwnerProof)
            throws IOException, InterruptedException {
        return request(method, path, token, body, key, staffAccess, cloudOwnerProof, false);
    }

    /**
     * Shared transport path for all JSON calls. It checks scope, builds headers, sends, maps the
     * status, parses the body and rejects error envelopes; a 2xx response with an error envelope
     * still throws.
     */
    private JsonNode request(String method, String path, String token, byte[] body, String key,
                             boolean staffAccess, String cloudOwnerProof, boolean detachedObserver)
            throws IOException, InterruptedException {
        URI target = URI.create(base + path);
        // Picks the purpose from the path: any "/printers" path is PRINTER_DIRECTORY; "/auth/",
        // "/token/refresh" or the exact user/start path is ACCOUNT; everything else is BUSINESS.
        // The login path is ACCOUNT.
        NetworkScope.Purpose purpose = path.contains("/printers")
                ? NetworkScope.Purpose.PRINTER_DIRECTORY
                : (path.contains("/auth/") || path.contains("/token/refresh")
                || path.equals("/marketplace/v1/user/start")
                ? NetworkScope.Purpose.ACCOUNT : NetworkScope.Purpose.BUSINESS);
        network.requireApi(purpose, target);
        HttpRequest.Builder request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(50))
                .header("Accept", "application/json").header("clientId", "alnomex")
                .header("Accept-Language", AppLocale.language())
                .header("timezone", java.time.ZoneId.systemDefault().getId())
                .header("Content-Type", "application/json");
        // An existing "Bearer " prefix is not doubled; a null or blank token sends no
        // Authorization header.
        if (token != null && !token.isBlank()) {
            request.header("Authorization",
                    token.startsWith("Bearer ") ? token : "Bearer " + token);
        }
        if (cloudOwnerProof != null) {
            request.header("X-AlnoMex-Cloud-Owner-Proof", cloudOwnerProof);
        }
        // The generation is read per request, so the value set by refreshRecoveryScope is used
        // from the next request on.
        String generation = recoveryGeneration.get();
        if (pinnedPeer && !generation.isBlank()) {
            request.header("X-AlnoMex-Data-Generation", generation);
        }
        // A non-null key is sent unchanged, and an empty string still produces the header.
        if (key != null) request.header("Idempotency-Key", key);
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Second scope check right before sending, after the request was built.
        network.requireApi(purpose, target);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // A staff route's 401 whose body code, or else data.code, is 403 is turned into a 403
        // before the handler runs, so the session is not treated as expired.
        if (staffAccess && status == 401) {
            try {
                JsonNode failure = Json.MAPPER.readTree(response.body());
                // The ApiException thrown here is not a JsonProcessingException, so the catch
                // below does not swallow it.
                if (failure != null && failure.path("code").asInt(failure.path("data").path("code").asInt(0)) == 403) {
                    throw new ApiException(403, businessError(response.body(), 401));
                }
            } catch (JsonProcessingException ignored) { /* A transport 401 remains inspectable. */ }
        }
        // Detached observers skip the expiry notification for both the HTTP status here and the
        // envelope code later.
        if (!detachedObserver) rejected(status, path, token);
        if (status < 200 || status >= 300) throw new ApiException(status, switch (status) {
            // A 401 on login means bad credentials; on email verification the server's own message
            // is shown; elsewhere it means the session expired.
            case 401 -> path.contains("/login")
                    ? "That email and password did not match. Please try again."
                    : (path.contains("/email/verify") ? businessError(response.body(), status)
                    : "Your session has expired. Please sign in again.");
            case 403 -> "Your account does not have access to this store or action.";
            case 429 -> "Too many requests. Please wait a moment and try again.";
            // Gateway errors keep the outcome open instead of reporting a failure, because the
            // server may still have applied the request.
            case 502, 503, 504 -> "We couldn't confirm the result of this request.";
            default -> businessError(response.body(), status);
        });
        JsonNode json;
        // A body that is not JSON at all counts as an unconfirmed result.
        try { json = Json.MAPPER.readTree(response.body()); } catch (Exception ex) {
            throw new IOException("We couldn't read the response. The result hasn't been confirmed.");
        }
        // A null tree, an empty body, arrays and scalars are all refused; callers rely on an
        // object to navigate.
        if (json == null || !json.isObject()) {
            throw new IOException("We didn't receive a usable response. The result hasn't been confirmed.");
        }
        // The server can still reject a request inside the JSON envelope while
        // the HTTP transport succeeds. Treat that response as a real negative
        // result, never as session data.
        if ("error".equalsIgnoreCase(Json.text(json, "status"))) {
            // The envelope code is used as the status, defaulting to 500, so an envelope 401 can
            // also notify the handler.
            if (!detachedObserver) {
                rejected(json.path("code").asInt(500), path, token);
            }
            // The envelope code goes through the same businessError rules as an HTTP status.
            throw new ApiException(
                    json.path("code").asInt(500),
                    businessError(response.body(), json.path("code").asInt(500)));
        }
        return json;
    }

    /**
     * Returns a server message only for statuses 400, 401, 409, 412 and 422; every other status,
     * and every unreadable body, gives the generic text with the code.
     */
    private static String businessError(String body, int status) {
        // Only application response codes carry a server message to the user;
        // every other status stays generic.
        if (status == 400 || status == 401 || status == 422 || status == 409 || status == 412) try {
            JsonNode payload = Json.MAPPER.readTree(body);
            String message = payload.path("message").asText("");
            if (message.isBlank()) message = payload.path("data").path("message").asText("");
            // Control characters become spaces, so the text shows on one line before it is
            // trimmed.
            message = message.replaceAll("[\\p{Cntrl}]", " ").trim();
            // Blank messages or messages over 500 characters fall back to the generic text, for
            // example "We couldn't confirm the result of this request (422)."
            if (!message.isBlank() && message.length() <= 500) return message;
        } catch (Exception ignored) { /* The original JSON body could be transport HTML. */ }
        return "We couldn't confirm the result of this request (" + status + ").";
    }

    /**
     * Form-encodes path segments and query values as UTF-8, so a space becomes "+" and "/" becomes
     * "%2F"; "a b/c" becomes "a+b%2Fc".
     */
    private static String segment(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }
}
