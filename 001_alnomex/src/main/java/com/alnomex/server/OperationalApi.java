/*
 * Routes each JSON HTTP request to an operation on the shared OperationalStore, validates it
 * first, and wraps the result in a status/code/data reply. handle calls handleJson and passes its
 * Reply to the media helper for projection. handleJson checks access and reads the bearer token,
 * then tries the fixed sign-in, directory and reference paths. It then gives the media helper a
 * chance, and finally matches ROUTE to get a store id and suffix, dispatching on prefix and
 * suffix. Each branch checks the HTTP method, query and body before calling the store. Any
 * rejection is thrown as an ApiFailure carrying an HTTP status. Every parse uses one strictly
 * limited ObjectMapper.
 */
package com.alnomex.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Validated local handlers for the Standalone JSON routes. */
final class OperationalApi {
    /**
     * Upper bound on request body bytes (262144). jsonBody reads one byte more than this so it can
     * tell an oversized body from one that exactly fits.
     */
    private static final int MAX_BODY = 256 * 1024;
    /**
     * replayed is copied from the store's Result, so the caller can tell a repeated idempotent
     * command from a fresh one. Helpers that build replies directly set it to false.
     */
    record Reply(int status, ObjectNode body, boolean replayed) {}
    /**
     * Group 1 is the store id: 1 to 19 digits with no leading zero. Group 2 is everything after
     * the next slash, or null when there is none. For example "/marketplace/v1/stores/42/orders/7"
     * gives "42" and "orders/7". Nineteen digits can exceed Long.MAX_VALUE, which is why the parse
     * below is guarded.
     */
    private static final Pattern ROUTE = Pattern.compile(
            "/(?:marketplace/v1/(?:stores|pos)|accounts/api/v1/business)/([1-9][0-9]{0,18})(?:/(.*))?");
    /**
     * Shared by every body parse and reply node. Duplicate keys, nesting deeper than 32, strings
     * over 65536 characters, numbers over 64 characters and tokens after the root value all fail.
     * Floating-point numbers become BigDecimal, so decimal digits are kept exactly.
     */
    private final ObjectMapper json = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(32)
                    .maxStringLength(64 * 1024).maxNumberLength(64).build()).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final OperationalStore store; private final MediaHttp media;
    private final FixedCloudOwnerProof restoreProof;
    /**
     * With this constructor restoreProof stays null. backupStatus then receives false, and
     * reviewing a RESTORE result is refused with 403.
     */
    OperationalApi(OperationalStore store, URI peer) { this(store, peer, null); }
    /**
     * The media helper is built from the same store and the configured peer, so media routes and
     * JSON routes act on one store.
     */
    OperationalApi(OperationalStore store, URI peer, FixedCloudOwnerProof restoreProof) {
        this.store = store;
        this.media = new MediaHttp(store, peer);
        this.restoreProof = restoreProof;
    }
    URI configuredMediaPeer() { return media.configuredPeer(); }
    /**
     * JSON handling runs first. The media helper then receives both the exchange and the Reply,
     * and what it returns is what the caller sends. Failures from either step propagate to the
     * caller.
     */
    Reply handle(HttpExchange exchange) throws Exception {
        return media.project(exchange, handleJson(exchange));
    }
    boolean binary(HttpExchange exchange) throws Exception { return media.binary(exchange); }
    /**
     * Branch order matters. Fixed paths are checked first, then media routes, then ROUTE. Every
     * branch validates method, query and body before calling the store, so a malformed request
     * fails before any store work starts.
     */
    private Reply handleJson(HttpExchange exchange) throws Exception {
        // Access is checked before the path is examined. The raw path keeps percent escapes, so an
        // encoded slash stays literal text and cannot create an extra segment that a suffix
        // pattern would match.
        store.checkAccess(); String path = exchange.getRequestURI().getRawPath();
        if (exchange.getRequestURI().getRawFragment() != null) throw new ApiFailure(400, "Fragments are not accepted.");
        // token is null when no Authorization header is sent, and that null is passed on to the
        // store. A malformed header fails here with 401, before any route is chosen.
        String method = exchange.getRequestMethod(); String token = bearer(exchange);
        if (path.equals("/accounts/api/v1/auth/users/login")) {
            // Login accepts no query and requires a JSON object with app_id "alnomex", a
            // textual email and a textual password of at most 128 characters.
            requireMethod(method, "POST"); noQuery(exchange); ObjectNode body = body(exchange);
            if (!"alnomex".equals(body.path("app_id").asText()) || !body.path("email").isTextual()
                    || !body.path("password").isTextual() || body.path("password").asText().length() > 128)
                throw new ApiFailure(400, "Review the sign-in details.");
            // The password becomes a char array, and its text node is removed from the body before
            // the store is called. Only the email string and the array reach store.auth.login.
            char[] password = body.path("password").asText().toCharArray(); body.remove("password");
            return new Reply(200, store.auth.login(body.path("email").asText(), password), false);
        }
        // Refresh works from the bearer token alone, so any query or body is rejected.
        if (path.equals("/accounts/api/v1/users/token/refresh")) {
            requireMethod(method, "POST"); noQuery(exchange); noBody(exchange); return success(store.auth.refresh(token));
        }
        if (path.equals("/marketplace/v1/user/start")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            return success(store.directory(token));
        }
        if (path.equals("/marketplace/v1/public/global/categories")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            return success(store.globalCategories(token));
        }
        // Countries accepts only the "codes" query key. When the key is absent the store receives
        // "NG".
        if (path.equals("/accounts/api/v1/public/countries")) {
            requireMethod(method, "GET"); noBody(exchange);
            Map<String, String> query = query(exchange, Set.of("codes"));
            return success(store.countries(token, query.getOrDefault("codes", "NG")));
        }
        // The media helper receives the exchange, the token and this API. A null result means the
        // path is not a media JSON route, and dispatch continues.
        ObjectNode media = this.media.json(exchange, token, this);
        if (media != null) return success(media);
        // matches() must cover the whole raw path, so trailing text after an unknown prefix yields
        // 404 rather than a partial match.
        Matcher match = ROUTE.matcher(path);
        if (!match.matches()) throw new ApiFailure(404, "This route is not available.");
        final long storeId; try { storeId = Long.parseLong(match.group(1)); }
        catch (NumberFormatException error) { throw new ApiFailure(400, "Choose a valid store."); }
        // The store must exist before any suffix is considered, so an unknown store fails even on
        // an unknown route. A path ending right after the id gives an empty suffix.
        store.requireStore(storeId); String suffix = match.group(2) == null ? "" : match.group(2);
        // Every business-account path is settled in this block: it either returns or ends with the
        // account-specific 404. Code after this block therefore only sees the stores and pos
        // prefixes.
        if (path.startsWith("/accounts/")) {
            if (suffix.equals("customers/servers")) {
                requireMethod(method, "GET"); noBody(exchange);
                return success(store.diningServers(token, query(exchange,
                        Set.of("page", "size", "sortField", "sortDir", "q", "limit"))));
            }
            if (suffix.equals("customers/guest")) {
                requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
                return success(store.guest(token));
            }
            if (suffix.equals("staffs")) { requireMethod(method, "GET"); noQuery(exchange); noBody(exchange); return success(store.staffChoices(token)); }
            // A GET lists customers using the query, with null meaning no group filter. POST
            // creates and PUT updates, as signalled by the boolean. Any other method gets 405.
            if (suffix.equals("customers")) {
                if (method.equals("GET")) {
                    noBody(exchange); return success(store.customers(token,
                            query(exchange, Set.of("q", "page", "size", "sortField", "sortDir", "limit")), null));
                }
                requireMethods(method, "POST", "PUT"); noQuery(exchange);
                return success(store.saveCustomer(token, body(exchange), method.equals("PUT")));
            }
            if (suffix.equals("customers/stats")) {
                requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
                return success(store.customerStats(token));
            }
            // The id pattern rules out 0 and leading zeros. A 19-digit id above Long.MAX_VALUE
            // still fails in identifier with 400.
            if (suffix.matches("customers/[1-9][0-9]{0,18}")) {
                requireMethods(method, "GET", "DELETE"); noQuery(exchange); noBody(exchange);
                long id = identifier(suffix.substring("customers/".length()));
                return success(method.equals("GET") ? store.customer(token, id) : store.deleteCustomer(token, id));
            }
            if (suffix.equals("customer-groups")) {
                requireMethods(method, "GET", "POST"); noQuery(exchange);
                if (method.equals("GET")) { noBody(exchange); return success(store.customerGroups(token)); }
                return success(store.saveCustomerGroup(token, null, body(exchange)));
            }
            // PUT reads a body and saves against the path id. GET and DELETE must carry no body.
            if (suffix.matches("customer-groups/[1-9][0-9]{0,18}")) {
                requireMethods(method, "GET", "PUT", "DELETE"); noQuery(exchange);
                long id = identifier(suffix.substring("customer-groups/".length()));
                if (method.equals("PUT")) return success(store.saveCustomerGroup(token, id, body(exchange)));
                noBody(exchange);
                return success(method.equals("GET") ? store.customerGroup(token, id) : store.deleteCustomerGroup(token, id));
            }
            // Index 1 of the split is the group id, and "addCustomers" selects true. The body goes
            // through jsonBody, so any JSON value such as an array is accepted here, not only an
            // object.
            if (suffix.matches("customer-groups/[1-9][0-9]{0,18}/(?:addCustomers|removeCustomers)")) {
                requireMethod(method, "POST"); noQuery(exchange);
                return success(store.customerMembership(token, identifier(suffix.split("/")[1]),
                        jsonBody(exchange), suffix.endsWith("/addCustomers")));
            }
            // Same listing call as the customers GET, but the group id from the path replaces
            // null. The allowed query keys are a smaller set.
            if (suffix.matches("groups/[1-9][0-9]{0,18}/customers")) {
                requireMethod(method, "GET"); noBody(exchange);
                return success(store.customers(token, query(exchange, Set.of("page", "size", "sortField")),
                        identifier(suffix.split("/")[1])));
            }
            if (suffix.matches("customers/[1-9][0-9]{0,18}/addresses")) {
                requireMethods(method, "GET", "POST", "PUT"); noQuery(exchange);
                long id = identifier(suffix.split("/")[1]);
                if (method.equals("GET")) { noBody(exchange); return success(store.customerAddresses(token, id)); }
                return success(store.saveCustomerAddress(token, id, body(exchange), method.equals("PUT")));
            }
            // For "customers/12/addresses/3" the split gives [customers, 12, addresses, 3]. Index
            // 1 is the customer and index 3 the address.
            if (suffix.matches("customers/[1-9][0-9]{0,18}/addresses/[1-9][0-9]{0,18}")) {
                requireMethod(method, "DELETE"); noQuery(exchange); noBody(exchange);
                String[] parts = suffix.split("/");
                return success(store.deleteCustomerAddress(token, identifier(parts[1]), identifier(parts[3])));
            }
            throw new ApiFailure(404, "This local account route is not available yet.");
        }
        // An empty suffix is only served under the stores prefix. Under the pos prefix it falls
        // through to the final 404.
        if (suffix.isEmpty() && path.startsWith("/marketplace/v1/stores/")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            return success(store.selectedStore(token, storeId));
        }
        // Both suffixes save store settings, and "update/social" sets the social flag.
        if (path.startsWith("/marketplace/v1/stores/") && (suffix.equals("update") || suffix.equals("update/social"))) {
            requireMethod(method, "PUT"); noQuery(exchange);
            return success(store.saveStoreSettings(token, body(exchange), suffix.endsWith("/social")));
        }
        // The body is still parsed, so a missing, non-JSON or oversized body gets the usual 415,
        // 400 or 413. The parsed value is then discarded.
        if (path.startsWith("/marketplace/v1/stores/") && suffix.equals("update/usd")) {
            requireMethod(method, "PUT"); noQuery(exchange); body(exchange);
            return success(store.usdSettingsUnavailable(token));
        }
        // The PUT path goes through saveReceipt with legacy false, so a validation failure comes
        // back as a 412 receipt-style reply.
        if (path.startsWith("/marketplace/v1/stores/") && suffix.equals("receipt-settings")) {
            requireMethods(method, "GET", "PUT"); noQuery(exchange);
            if (method.equals("GET")) { noBody(exchange); return success(store.receiptSettings(token)); }
            return saveReceipt(token, body(exchange), false, false);
        }
        // Account paths have already returned. So !pos below means the stores prefix, and pos
        // means the pos prefix, which only reaches the product and orders/create branches.
        boolean pos = path.startsWith("/marketplace/v1/pos/");
        if (!pos && suffix.equals("backups/status")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            // Backup routes receive a language derived from Accept-Language. The status call is
            // also told whether a restore proof was configured.
            return success(store.backupStatus(token, language(exchange), restoreProof != null));
        }
        if (!pos && suffix.equals("backups/settings")) {
            // The body must have exactly three fields: a boolean enabled and textual local_time
            // and zone_id. Their formats are left to the store.
            requireMethod(method, "PUT"); noQuery(exchange); ObjectNode body = body(exchange);
            if (body.size() != 3 || !body.path("enabled").isBoolean()
                    || !body.path("local_time").isTextual() || !body.path("zone_id").isTextual())
                throw new ApiFailure(400, "Review the automatic backup settings.");
            return success(store.configureBackups(token, language(exchange), body.path("enabled").asBoolean(),
                    body.path("local_time").asText(), body.path("zone_id").asText()));
        }
        if (!pos && suffix.equals("backups/run")) {
            requireMethod(method, "POST"); noQuery(exchange); noBody(exchange);
            return success(store.runBackup(token, language(exchange)));
        }
        if (!pos && suffix.equals("backups/history")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            return success(store.backupHistory(token, language(exchange)));
        }
        if (!pos && suffix.equals("backups/restore")) {
            requireMethod(method, "POST"); noQuery(exchange); ObjectNode body = body(exchange);
            // The optional password is excluded from the count, leaving 3 or 4 identity fields.
            // Three must be exactly backup_id, store_name and a true acknowledge_data_replacement;
            // a fourth must be request_id. For example, the three required fields plus
            // local_owner_password give size 4 and pass. An unknown key in place of request_id
            // fails.
            boolean secondIdentity = body.has("local_owner_password");
            int identityFields = body.size() - (secondIdentity ? 1 : 0);
            if ((identityFields != 3 && identityFields != 4)
                    || identityFields == 4 && !body.has("request_id")
                    || !body.path("backup_id").isTextual() || !body.path("store_name").isTextual()
                    || !body.path("acknowledge_data_replacement").isBoolean()
                    || !body.path("acknowledge_data_replacement").asBoolean())
                throw new ApiFailure(400, "Confirm that all current local data will be replaced.");
            // A backup_id that is not a UUID string gives 400 before any store call.
            final UUID backupId; try { backupId = UUID.fromString(body.path("backup_id").asText()); }
            catch (IllegalArgumentException error) { throw new ApiFailure(400, "Choose a valid backup to restore."); }
            // A textual request_id is parsed. Without one a fresh random UUID is used, so each
            // such restore counts as a new request.
            final UUID requestId; try {
                requestId = body.has("request_id") && body.path("request_id").isTextual()
                        ? UUID.fromString(body.path("request_id").asText()) : UUID.randomUUID();
            } catch (IllegalArgumentException error) { throw new ApiFailure(400, "Start a valid restore request."); }
            // A non-textual request_id skipped parsing above and produced a random id. It is
            // rejected here instead.
            if (body.has("request_id") && !body.path("request_id").isTextual())
                throw new ApiFailure(400, "Start a valid restore request.");
            // The same 128-character limit as sign-in applies to the second owner password.
            if (secondIdentity && (!body.path("local_owner_password").isTextual()
                    || body.path("local_owner_password").asText().length() > 128))
                throw new ApiFailure(400, "Enter a valid local owner password.");
            char[] password = secondIdentity ? body.path("local_owner_password").asText().toCharArray() : null;
            // The password node is removed before the store call. The finally block clears the
            // char array whether restoreBackup returns or throws, including when restoreCloudProof
            // throws 403.
            body.remove("local_owner_password");
            try {
                return success(store.restoreBackup(token, language(exchange), requestId, backupId,
                        body.path("store_name").asText(), restoreProof,
                        restoreCloudProof(exchange), password));
            } finally { if (password != null) Arrays.fill(password, '\0'); }
        }
        // kind is trimmed and compared in upper case, so " backup " is accepted. BACKUP must be
        // the only field. RESTORE needs a configured restore proof and exactly kind, a true
        // acknowledge_current_data and a textual store_name.
        if (!pos && suffix.equals("backups/review")) {
            requireMethod(method, "POST"); noQuery(exchange); ObjectNode body = body(exchange);
            if (!body.path("kind").isTextual()) throw new ApiFailure(400, "Choose the backup or restore result to review.");
            String kind = body.path("kind").asText().trim().toUpperCase(Locale.ROOT);
            if (kind.equals("BACKUP")) {
                if (body.size() == 1) return success(store.reviewBackup(token, language(exchange)));
                throw new ApiFailure(400, "Review the backup result without extra fields.");
            }
            if (kind.equals("RESTORE")) {
                if (restoreProof == null) throw new ApiFailure(403,
                        "Review this restore on the computer that hosts the Standalone store.");
                if (body.size() == 3 && body.path("acknowledge_current_data").isBoolean()
                        && body.path("acknowledge_current_data").asBoolean() && body.path("store_name").isTextual())
                    return success(store.reviewRestore(token, language(exchange), body.path("store_name").asText()));
                throw new ApiFailure(400, "Confirm the current local data before acknowledging this restore.");
            }
            throw new ApiFailure(400, "Choose the backup or restore result to review.");
        }
        // POST creates a printer with a null id. A GET accepts include_disabled only as the
        // literal "true" or "false", defaulting to "false". A value such as "TRUE" gets 400.
        if (!pos && suffix.equals("printers")) {
            requireMethods(method, "GET", "POST");
            if (method.equals("POST")) { noQuery(exchange); return success(store.savePrinter(token, null, body(exchange))); }
            noBody(exchange); Map<String, String> query = query(exchange, Set.of("include_disabled"));
            String include = query.getOrDefault("include_disabled", "false");
            if (!Set.of("true", "false").contains(include)) throw new ApiFailure(400, "Choose a Boolean include_disabled value.");
            return success(store.printers(token, "true".equals(include)));
        }
        // Updating a printer is PUT-only, with the id taken from the path.
        if (!pos && suffix.matches("printers/[1-9][0-9]{0,18}")) {
            requireMethod(method, "PUT"); noQuery(exchange);
            return success(store.savePrinter(token, identifier(suffix.substring("printers/".length())), body(exchange)));
        }
        // Each of the three list suffixes has its own allowed query keys. Only "orders/search"
        // admits date, status and filter keys. The two booleans tell the store which list was
        // asked for.
        if (!pos && Set.of("orders", "orders/search", "orders/monitored").contains(suffix)) {
            requireMethod(method, "GET"); noBody(exchange);
            Set<String> allowed = suffix.equals("orders/search") ? Set.of("page", "size", "q", "sortField", "sortDir",
                    "limit", "from", "to", "status", "filterBy", "filterVal", "currencyCode") : suffix.equals("orders/monitored")
                    ? Set.of("page", "size") : Set.of("page", "size", "currencyCode");
            return success(store.orders(token, query(exchange, allowed), suffix.equals("orders/search"),
                    suffix.equals("orders/monitored")));
        }
        // The only query key is cc, which defaults to "NGN" when absent.
        if (!pos && suffix.equals("orders/stats")) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.salesSummary(token, query(exchange, Set.of("cc")).getOrDefault("cc", "NGN")));
        }
        // GET lists with the search flag false. Otherwise only POST creates or PUT updates. A
        // query is accepted only on GET.
        if (!pos && suffix.equals("categories")) {
            if (method.equals("GET")) {
                noBody(exchange); return success(store.categories(token,
                        query(exchange, Set.of("page", "size", "withProductCount")), false));
            }
            requireMethods(method, "POST", "PUT"); noQuery(exchange);
            return success(store.saveCategory(token, body(exchange), method.equals("PUT")));
        }
        if (!pos && suffix.equals("categories/search")) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.categories(token, query(exchange,
                    Set.of("page", "size", "q", "sortField", "sortDir", "withProductCount")), true));
        }
        // Unlike most id routes, 0 is allowed here, but only for reading. Deleting id 0 gets 400.
        if (!pos && suffix.matches("categories/(?:0|[1-9][0-9]{0,18})")) {
            requireMethods(method, "GET", "DELETE"); noQuery(exchange); noBody(exchange);
            long id = identifier(suffix.substring("categories/".length()));
            if (method.equals("DELETE") && id == 0) throw new ApiFailure(400, "Choose an existing category.");
            return success(method.equals("GET") ? store.category(token, id) : store.deleteCategory(token, id));
        }
        if (!pos && suffix.equals("discounts")) {
            requireMethods(method, "GET", "POST", "PUT");
            if (method.equals("GET")) {
                noBody(exchange); return success(store.discounts(token,
                        query(exchange, Set.of("channel", "limit", "q", "page", "size", "running"))));
            }
            // Saving a discount accepts an optional Idempotency-Key. When it is missing, a fresh
            // key makes each request a new command.
            noQuery(exchange); return success(store.saveDiscount(token, body(exchange), method.equals("PUT"),
                    optionalCommandKey(exchange)));
        }
        if (!pos && suffix.matches("discounts/[1-9][0-9]{0,18}")) {
            requireMethods(method, "GET", "DELETE"); noBody(exchange); noQuery(exchange);
            long id = identifier(suffix.substring("discounts/".length()));
            return method.equals("GET")
                    ? success(store.discount(token, id))
                    : success(store.deleteDiscount(token, id, optionalCommandKey(exchange)));
        }
        // The segment after "orders/" is passed as the id, and date, payment status and paging
        // keys come from the query.
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/purchases")) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.customerPurchases(token, identifier(suffix.split("/")[1]),
                    query(exchange, Set.of("page", "size", "paymentStatus", "sortField", "sortDir", "limit", "from", "to"))));
        }
        // server accepts only "true" or "false". When absent, "true".equals(null) gives false.
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/stats")) {
            requireMethod(method, "GET"); noBody(exchange);
            Map<String, String> query = query(exchange, Set.of("server", "q", "sortDir"));
            if (query.containsKey("server") && !Set.of("true", "false").contains(query.get("server")))
                throw new ApiFailure(400, "Choose a valid customer query.");
            return success(store.customerFinancialStats(token, identifier(suffix.split("/")[1]),
                    "true".equals(query.get("server"))));
        }
        if (!pos && suffix.equals("customer/credit")) {
            requireMethod(method, "POST"); noQuery(exchange);
            return success(store.saveCustomerCredit(token, body(exchange), optionalCommandKey(exchange)));
        }
        // The payment reference is 1 to 190 characters drawn from letters, digits, '.', '_', ':'
        // and '-'. Collecting a payment requires an Idempotency-Key, with no random fallback.
        if (!pos && suffix.matches("payments/manual/add/[A-Za-z0-9._:-]{1,190}")) {
            requireMethod(method, "POST"); noQuery(exchange);
            return success(store.collectPayment(token, suffix.substring("payments/manual/add/".length()),
                    body(exchange), commandKey(exchange)));
        }
        if (!pos && suffix.matches("payments/manual/[A-Za-z0-9._:-]{1,190}")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            return success(store.manualPayment(token, suffix.substring("payments/manual/".length())));
        }
        // Writes take a body and an optional command key. A GET parses page and size, with
        // defaults 0 and 100. It rejects a negative page or a size below 1, and a non-numeric
        // value fails in integer with 400.
        if (!pos && suffix.equals("bank-accounts")) {
            requireMethods(method, "GET", "POST", "PUT");
            if (!method.equals("GET")) {
                noQuery(exchange);
                return success(store.saveReceivingAccount(token, body(exchange), method.equals("PUT"),
                        optionalCommandKey(exchange)));
            }
            noBody(exchange);
            Map<String, String> query = query(exchange, Set.of("page", "size"));
            if (integer(query.getOrDefault("page", "0")) < 0
                    || integer(query.getOrDefault("size", "100")) < 1) {
                throw new ApiFailure(400, "Choose a valid account list query.");
            }
            return success(store.receivingAccounts(token));
        }
        // As with categories, id 0 may be read but not deleted.
        if (!pos && suffix.matches("bank-accounts/(?:0|[1-9][0-9]{0,18})")) {
            requireMethods(method, "GET", "DELETE"); noQuery(exchange); noBody(exchange);
            long id = identifier(suffix.substring("bank-accounts/".length()));
            if (method.equals("DELETE") && id == 0) throw new ApiFailure(400, "Choose an existing receiving account.");
            return method.equals("GET")
                    ? success(store.receivingAccount(token, id))
                    : success(store.deleteReceivingAccount(token, id, optionalCommandKey(exchange)));
        }
        // The body is parsed and discarded, as for "update/usd", so only its shape is checked.
        if (!pos && suffix.equals("bank-accounts/verify")) {
            requireMethod(method, "POST"); noQuery(exchange); body(exchange);
            return success(store.receivingAccountVerificationUnavailable(token));
        }
        // GET lists all banks, where null means no single id. POST and PUT save with an optional
        // command key.
        if (!pos && suffix.equals("banks")) {
            requireMethods(method, "GET", "POST", "PUT"); noQuery(exchange);
            if (method.equals("GET")) { noBody(exchange); return success(store.receivingBanks(token, null)); }
            return success(store.saveReceivingBank(token, body(exchange), method.equals("PUT"),
                    optionalCommandKey(exchange)));
        }
        // On PUT, a non-null bank_id in the body must equal the path id, as read through
        // DiscountCatalog.positive. The body's bank_id is then overwritten with the path id. For
        // example, path banks/7 with bank_id 8 gives 400, while an absent or null bank_id becomes
        // 7.
        if (!pos && suffix.matches("banks/[1-9][0-9]{0,18}")) {
            requireMethods(method, "GET", "PUT", "DELETE"); noQuery(exchange);
            long id = identifier(suffix.substring("banks/".length()));
            if (method.equals("PUT")) {
                ObjectNode body = body(exchange);
                if (body.hasNonNull("bank_id") && DiscountCatalog.positive(body.path("bank_id")) != id)
                    throw new ApiFailure(400, "The bank path and record ID must agree.");
                body.put("bank_id", id);
                return success(store.saveReceivingBank(token, body, true, optionalCommandKey(exchange)));
            }
            noBody(exchange);
            return method.equals("GET")
                    ? success(store.receivingBanks(token, id))
                    : success(store.deleteReceivingBank(token, id, optionalCommandKey(exchange)));
        }
        // Only page and size are accepted here, with defaults 0 and 100, and they are parsed by
        // integer. The suffix itself is passed to referenceList as the list name.
        if (!pos && suffix.equals("warehouses")) {
            requireMethod(method, "GET"); noBody(exchange);
            Map<String, String> query = query(exchange, suffix.equals("discounts")
                    ? Set.of("channel", "limit") : Set.of("page", "size"));
            if (suffix.equals("discounts") && (!"pos".equals(query.getOrDefault("channel", "pos"))
                    || !"all".equals(query.getOrDefault("limit", "all"))))
                throw new ApiFailure(400, "Choose a valid discount query.");
            return success(store.referenceList(token, suffix, integer(query.getOrDefault("page", "0")),
                    integer(query.getOrDefault("size", "100"))));
        }
        // The suffix must repeat the path's store id. For store 5 only
        // "dynamic/store/5/invoiceConfig/0/detail" matches, and another id reaches the final 404.
        // The reply uses the receipt shape with message "success".
        if (!pos && suffix.equals("dynamic/store/" + storeId + "/invoiceConfig/0/detail")) {
            requireMethod(method, "GET"); noBody(exchange); noQuery(exchange);
            return receiptReply(store.receiptConfig(token), "success", 200);
        }
        // "save" must be POST and marks a create; "update" must be PUT. Both use the legacy
        // receipt reply shape.
        if (!pos && (suffix.equals("dynamic/invoiceConfig/data/save")
                || suffix.equals("dynamic/invoiceConfig/data/update"))) {
            boolean create = suffix.endsWith("/save");
            requireMethod(method, create ? "POST" : "PUT"); noQuery(exchange);
            return saveReceipt(token, body(exchange), true, create);
        }
        // One branch serves tables and table locations, and the suffix end selects which. A GET
        // lists with a null id and paging and status keys. Writes are POST or PUT with an optional
        // command key.
        if (!pos && (suffix.equals("restaurant/tables") || suffix.equals("restaurant/tables/locations"))) {
            boolean location = suffix.endsWith("locations");
            if (method.equals("GET")) { noBody(exchange); return success(store.diningSetup(token, location, null,
                    query(exchange, Set.of("page", "size", "sortDir", "status")))); }
            requireMethods(method, "POST", "PUT"); noQuery(exchange);
            return success(store.saveDiningSetup(token, location, body(exchange), method.equals("PUT"),
                    optionalCommandKey(exchange)));
        }
        if (!pos && suffix.equals("restaurant/tables/search")) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.diningSetup(token, false, null,
                    query(exchange, Set.of("page", "size", "sortDir", "status", "q", "locationId"))));
        }
        // "restaurant/tables/9" splits into 3 parts and "restaurant/tables/locations/9" into 4.
        // The part count decides location, and the last part is the id. Single reads get an empty
        // query map.
        if (!pos && suffix.matches("restaurant/tables/(?:locations/)?[1-9][0-9]{0,18}")) {
            requireMethods(method, "GET", "DELETE"); noBody(exchange); noQuery(exchange);
            String[] parts = suffix.split("/"); boolean location = parts.length == 4;
            long id = identifier(parts[parts.length - 1]);
            return method.equals("GET") ? success(store.diningSetup(token, location, id, Map.of()))
                    : success(store.deleteDiningSetup(token, location, id, optionalCommandKey(exchange)));
        }
        if (!pos && suffix.equals("dining/sessions/capabilities")) {
            requireMethod(method, "GET"); noBody(exchange); noQuery(exchange);
            return success(store.diningCapabilities(token));
        }
        // Starting a dining session requires an Idempotency-Key.
        if (!pos && suffix.equals("dining/sessions/start")) {
            requireMethod(method, "POST"); noQuery(exchange);
            return success(store.startDining(token, body(exchange), commandKey(exchange)));
        }
        // The payments body is optional. With no Transfer-Encoding and a Content-Length that is
        // absent or exactly "0", an empty array is used; otherwise any JSON value is read. For
        // "dining/sessions/15/close", index 2 of the split is 15.
        if (!pos && suffix.matches("dining/sessions/[1-9][0-9]{0,18}/close")) {
            requireMethod(method, "POST"); noQuery(exchange);
            List<String> length = exchange.getRequestHeaders().get("Content-Length");
            boolean none = !exchange.getRequestHeaders().containsKey("Transfer-Encoding")
                    && (length == null || length.size() == 1 && "0".equals(length.get(0)));
            JsonNode payments = none ? json.createArrayNode() : jsonBody(exchange);
            return success(store.closeDining(token, identifier(suffix.split("/")[2]),
                    payments, commandKey(exchange)));
        }
        // Both suffixes list sessions with a null id. Only the search form admits filter and date
        // keys, and the boolean reports which form was used.
        if (!pos && (suffix.equals("dining/sessions") || suffix.equals("dining/sessions/search"))) {
            requireMethod(method, "GET"); noBody(exchange);
            boolean search = suffix.endsWith("search");
            return success(store.diningSessions(token, null, query(exchange,
                    search ? Set.of("page", "size", "sortDir", "q", "status", "limit", "from", "to")
                            : Set.of("page", "size", "sortDir")), search));
        }
        // A single session takes only includeItems in its query, and is passed to the store
        // without checking that value here.
        if (!pos && suffix.matches("dining/sessions/[1-9][0-9]{0,18}")) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.diningSessions(token, identifier(suffix.split("/")[2]),
                    query(exchange, Set.of("includeItems")), false));
        }
        // Writes to "products" are checked before reads. POST creates and requires an
        // Idempotency-Key, while PUT updates without one. A GET falls through to the listing
        // below.
        if (!pos && suffix.equals("products") && !method.equals("GET")) {
            requireMethods(method, "POST", "PUT"); noQuery(exchange); ObjectNode body = body(exchange);
            return method.equals("POST") ? success(store.saveProduct(token, body, commandKey(exchange)))
                    : success(store.updateProduct(token, body));
        }
        // Under pos, only "products" lists. Under stores, both "products/search" and "products"
        // list. Both use the same query keys, and pos selects the store-side variant.
        if (suffix.equals(pos ? "products" : "products/search") || (!pos && suffix.equals("products"))) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.products(token, query(exchange, Set.of("page", "size", "q", "sortField", "sortDir",
                    "categoryId", "brandId", "type", "stockLevel", "status")), pos));
        }
        // Under pos only GET is allowed and id 0 is rejected. Under stores, GET may read id 0 but
        // DELETE may not. The reader differs by prefix: posProduct for pos, product for stores.
        if (suffix.matches("products/(?:0|[1-9][0-9]{0,18})")) {
            if (pos) requireMethod(method, "GET");
            else requireMethods(method, "GET", "DELETE");
            noQuery(exchange); noBody(exchange); long id = identifier(suffix.substring("products/".length()));
            if (id == 0 && (pos || method.equals("DELETE"))) throw new ApiFailure(400, "Choose an existing product.");
            return success(method.equals("DELETE") ? store.deleteProduct(token, id)
                    : pos ? store.posProduct(token, id) : store.product(token, id));
        }
        // A quick product requires an Idempotency-Key, and the store's replayed flag is carried
        // into the Reply.
        if (!pos && suffix.equals("products/quick")) {
            requireMethod(method, "POST"); noQuery(exchange);
            OperationalStore.Result result = store.quickProduct(token, body(exchange), commandKey(exchange));
            return success(result);
        }
        if (!pos && suffix.matches("products/[1-9][0-9]{0,18}/stock-history")) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.productStockHistory(token, identifier(suffix.split("/")[1]),
                    query(exchange, Set.of("page", "size"))));
        }
        // Opening a register takes a body but no command key.
        if (!pos && suffix.equals("registers/open")) {
            requireMethod(method, "POST"); noQuery(exchange);
            return success(store.openRegister(token, body(exchange)));
        }
        if (!pos && suffix.equals("registers/close")) {
            requireMethod(method, "PUT"); noQuery(exchange);
            return success(store.closeRegister(token, body(exchange), optionalCommandKey(exchange)));
        }
        // All four suffixes share one call and one set of query keys. Only "registers/all/open"
        // and "registers/search" set a flag, so "registers/all" and "registers/all/active" reach
        // the store the same way.
        if (!pos && Set.of("registers/all", "registers/all/open", "registers/all/active", "registers/search")
                .contains(suffix)) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.registers(token, query(exchange, Set.of(
                    "page", "size", "sortField", "sortDir", "staffId", "outletId", "stationId", "limit", "from", "to")),
                    suffix.equals("registers/all/open"), suffix.equals("registers/search")));
        }
        // "registers/summary" and "registers/summary/" are treated alike and pass a null register
        // id.
        if (!pos && Set.of("registers/current", "registers/summary", "registers/summary/").contains(suffix)) {
            requireMethod(method, "GET"); noBody(exchange); noQuery(exchange);
            return success(suffix.equals("registers/current")
                    ? store.currentRegister(token) : store.registerSummary(token, null));
        }
        if (!pos && suffix.matches("registers/summary/[1-9][0-9]{0,18}")) {
            requireMethod(method, "GET"); noBody(exchange); noQuery(exchange);
            return success(store.registerSummary(token, identifier(suffix.split("/")[2])));
        }
        // Index 1 is the register id and index 2 the action. refresh is a bodyless PUT. reconcile
        // is a bodyless PUT that needs the query confirmed=true and sends an empty object with the
        // flag true. reconciliations is GET for history, or POST with a body, the flag false and a
        // required key.
        if (!pos && suffix.matches("registers/[1-9][0-9]{0,18}/(?:refresh|reconcile|reconciliations)")) {
            long id = identifier(suffix.split("/")[1]); String action = suffix.split("/")[2];
            if (action.equals("refresh")) { requireMethod(method, "PUT"); noBody(exchange); noQuery(exchange);
                return success(store.refreshRegister(token, id)); }
            if (action.equals("reconcile")) { requireMethod(method, "PUT"); noBody(exchange);
                Map<String, String> options = query(exchange, Set.of("confirmed"));
                if (!"true".equals(options.get("confirmed")))
                    throw new ApiFailure(400, "Explicitly confirm reconciliation before proceeding.");
                return success(store.reconcileRegister(token, id,
                        new ObjectNode(JsonNodeFactory.instance),
                        true, optionalCommandKey(exchange)));
            }
            requireMethods(method, "GET", "POST"); noQuery(exchange);
            if (method.equals("GET")) { noBody(exchange); return success(store.reconciliationHistory(token, id)); }
            return success(store.reconcileRegister(token, id, body(exchange), false, commandKey(exchange)));
        }
        if (!pos && suffix.matches("registers/[1-9][0-9]{0,18}/detail")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            return success(store.registerDetail(token, identifier(suffix.split("/")[1])));
        }
        // The only pos route besides products. Creating an order requires an Idempotency-Key, and
        // the replayed flag passes through.
        if (pos && suffix.equals("orders/create")) {
            requireMethod(method, "POST"); noQuery(exchange);
            OperationalStore.Result result = store.createOrder(token, body(exchange), commandKey(exchange));
            return success(result);
        }
        // Status updates are PUT with a body and an optional command key. The order id is index 1
        // of the split.
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/update/status")) {
            requireMethod(method, "PUT"); noQuery(exchange);
            return success(store.updateOrderStatus(token, identifier(suffix.split("/")[1]),
                    body(exchange), optionalCommandKey(exchange)));
        }
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/delete")) {
            requireMethod(method, "DELETE"); noQuery(exchange); noBody(exchange);
            return success(store.legacyOrderDelete(token, identifier(suffix.split("/")[1])));
        }
        // The suffix picks which action kind is listed, and status and paging come from the query.
        if (!pos && Set.of("orders/cancellations", "orders/deletions").contains(suffix)) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.orderActions(token, suffix.endsWith("cancellations")
                    ? "CANCELLATION" : "DELETION", query(exchange, Set.of("status", "page", "size"))));
        }
        // With "/preview" the split has 4 parts and only a bodyless GET is allowed. Without it,
        // GET reads the current action and POST creates one, which requires an Idempotency-Key.
        // Any query is rejected in all cases.
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/(?:cancellation|deletion)(?:/preview)?")) {
            String[] parts = suffix.split("/"); long id = identifier(parts[1]);
            String action = parts[2].equals("cancellation") ? "CANCELLATION" : "DELETION";
            noQuery(exchange);
            if (parts.length == 4) { requireMethod(method, "GET"); noBody(exchange);
                return success(store.orderActionPreview(token, id, action)); }
            requireMethods(method, "GET", "POST");
            if (method.equals("GET")) { noBody(exchange); return success(store.orderActionDetail(token, id, action)); }
            return success(store.createOrderAction(token, id, action,
                    body(exchange), commandKey(exchange)));
        }
        // For "orders/4/deletion/9/approval", index 1 is the order (4), index 2 the kind and index
        // 3 the action record (9). The decision is read from the body.
        if (!pos && suffix.matches(
                "orders/[1-9][0-9]{0,18}/(?:cancellation|deletion)/[1-9][0-9]{0,18}/approval")) {
            requireMethod(method, "POST"); noQuery(exchange); String[] parts = suffix.split("/");
            return success(store.decideOrderAction(token, identifier(parts[1]), identifier(parts[3]),
                    parts[2].equals("cancellation") ? "CANCELLATION" : "DELETION",
                    body(exchange), optionalCommandKey(exchange)));
        }
        // A GET replies with only the "records" field of the store result, wrapped without the
        // object cast. POST replies 201 with the envelope's code changed from 200 to 201, and the
        // replayed flag is kept.
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/returns")) {
            requireMethods(method, "GET", "POST"); noQuery(exchange);
            long id = identifier(suffix.split("/")[1]);
            if (method.equals("GET")) { noBody(exchange); return successNode(
                    store.returnRecords(token, id, Map.of()).path("records")); }
            OperationalStore.Result result = store.createReturn(token, id, body(exchange),
                    optionalCommandKey(exchange));
            ObjectNode body = envelope(result.data()).put("code", 201);
            return new Reply(201, body, result.replayed());
        }
        // Without "/approval" (4 parts) the method is DELETE and the body an empty object. With it
        // the method is POST with a JSON object body.
        if (!pos && suffix.matches("orders/[1-9][0-9]{0,18}/returns/[1-9][0-9]{0,18}(?:/approval)?")) {
            String[] parts = suffix.split("/"); boolean delete = parts.length == 4;
            requireMethod(method, delete ? "DELETE" : "POST"); noQuery(exchange);
            ObjectNode body;
            if (delete) { noBody(exchange); body = json.createObjectNode(); } else body = body(exchange);
            return success(store.decideReturn(token, identifier(parts[1]), identifier(parts[3]), body, delete,
                    optionalCommandKey(exchange)));
        }
        // Both suffixes list through returnRecords with a null order id. Only "order-adjustments"
        // also accepts a status key.
        if (!pos && (suffix.equals("returns") || suffix.equals("order-adjustments"))) {
            requireMethod(method, "GET"); noBody(exchange);
            return success(store.returnRecords(token, null, query(exchange,
                    suffix.equals("returns") ? Set.of("page", "size") : Set.of("page", "size", "status"))));
        }
        // A single return record is read by the id at index 1 of the split.
        if (!pos && suffix.matches("returns/[1-9][0-9]{0,18}")) {
            requireMethod(method, "GET"); noBody(exchange); noQuery(exchange);
            return success(store.returnRecord(token, identifier(suffix.split("/")[1])));
        }
        // The plain order lookup is checked last. Because matches() anchors the whole suffix, the
        // longer order routes above never reach it. An order's reference is "LS-" + its id, so the
        // reference the receipt shows reads the same order.
        if (!pos && suffix.matches("orders/(?:LS-)?[1-9][0-9]{0,18}")) {
            requireMethod(method, "GET"); noQuery(exchange); noBody(exchange);
            // The optional "LS-" prefix is stripped before parsing, so "orders/LS-42" and
            // "orders/42" both read order 42.
            return success(store.order(token, identifier(suffix.replaceFirst("orders/(?:LS-)?", ""))));
        }
        throw new ApiFailure(404, "This local business route is not available yet.");
    }
    /**
     * The header is optional, and its absence gives null. A value must be a single header of at
     * most 16384 characters, made of three dot-separated segments of letters, digits, '_' and '-'.
     * Anything else gives 403. A valid value is passed through unchanged.
     */
    private static String restoreCloudProof(HttpExchange exchange) throws ApiFailure {
        List<String> values = exchange.getRequestHeaders().get("X-AlnoMex-Cloud-Owner-Proof");
        if (values == null) return null;
        if (values.size() != 1 || values.get(0).length() > 16 * 1024
                || !values.get(0).matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
            throw new ApiFailure(403, "Sign in again with this Store's Cloud owner account before restoring local data.");
        return values.get(0);
    }
    /**
     * Legacy saves answer in the receipt shape, with a create or update message. Other saves use
     * the normal envelope. A validation failure gives 412 in the receipt shape either way, with
     * the error details under data.errors and the exception message as the message.
     */
    private Reply saveReceipt(String token, ObjectNode body, boolean legacy, boolean create) throws Exception {
        try {
            ObjectNode response = store.saveReceiptSettings(token, body, legacy, create);
            return legacy ? receiptReply(response, create ? "Data saved successfully."
                    : "Entity updated successfully.", 200) : success(response);
        } catch (ReceiptSettings.Validation invalid) {
            return receiptReply((ObjectNode) json.createObjectNode().set("errors", invalid.errors),
                    invalid.getMessage(), 412);
        }
    }
    /**
     * The status text is "success" below 400 and "error" otherwise. The timestamp is the current
     * UTC instant with milliseconds, where the XXX pattern prints "Z" for the zero offset. data is
     * left out when null.
     */
    private Reply receiptReply(ObjectNode data, String message, int status) {
        ObjectNode body = json.createObjectNode().put("status", status < 400 ? "success" : "error")
                .put("code", status).put("message", message)
                .put("timestamp", DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX")
                        .withZone(ZoneOffset.UTC).format(Instant.now()));
        if (data != null) body.set("data", data);
        return new Reply(status, body, false);
    }
    /**
     * Unlike the other success helpers, this keeps the store's replayed flag.
     */
    private Reply success(OperationalStore.Result result) {
        return new Reply(200, envelope(result.data()), result.replayed());
    }
    /**
     * A present header must hold exactly one value, through commandKey. When the header is absent,
     * a new random UUID is used, so the store sees a distinct command each time.
     */
    private String optionalCommandKey(HttpExchange exchange) throws ApiFailure {
        return exchange.getRequestHeaders().containsKey("Idempotency-Key") ? commandKey(exchange) : UUID.randomUUID().toString();
    }
    private Reply success(ObjectNode data) { return new Reply(200, envelope(data), false); }
    /**
     * Accepts any JsonNode, including a non-object such as an array, as the data field.
     */
    private Reply successNode(JsonNode data) {
        return new Reply(200, (ObjectNode) json.createObjectNode().put("status", "success").put("code", 200)
                .set("data", data), false);
    }
    /**
     * Every success envelope starts with code 200. The returns POST overwrites it with 201
     * afterwards.
     */
    private ObjectNode envelope(ObjectNode data) {
        return (ObjectNode) json.createObjectNode().put("status", "success").put("code", 200).set("data", data);
    }
    /**
     * Any JSON value other than an object, such as an array or a bare number, gives 400.
     */
    ObjectNode body(HttpExchange exchange) throws Exception {
        JsonNode node = jsonBody(exchange);
        if (node instanceof ObjectNode object) return object;
        throw new ApiFailure(400, "Use a JSON object request.");
    }
    /**
     * Only the media type before ';' is compared, ignoring case, so "Application/JSON;
     * charset=utf-8" passes. Reading stops at MAX_BODY + 1 bytes, so 262145 bytes read means 413.
     * The read buffer is zero-filled on every exit, including each failure.
     */
    JsonNode jsonBody(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
            throw new ApiFailure(415, "Use a JSON request body.");
        byte[] bytes = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
        try {
            if (bytes.length > MAX_BODY) throw new ApiFailure(413, "The request is too large.");
            // Parse errors, including violations of the mapper's limits and duplicate keys, become
            // 400. A null tree falls through to the 400 below.
            try { JsonNode parsed = json.readTree(bytes); if (parsed != null) return parsed; }
            catch (IOException malformed) { throw new ApiFailure(400, "The JSON request could not be read."); }
            throw new ApiFailure(400, "Use a JSON request body.");
        } finally { Arrays.fill(bytes, (byte) 0); }
    }
    /**
     * Exact, case-sensitive comparison: "get" does not match "GET".
     */
    static void requireMethod(String actual, String expected) throws ApiFailure {
        if (!expected.equals(actual)) throw new ApiFailure(405, "This method is not allowed for this route.");
    }
    private static void requireMethods(String actual, String... expected) throws ApiFailure {
        if (!Arrays.asList(expected).contains(actual)) throw new ApiFailure(405, "This method is not allowed for this route.");
    }
    /**
     * Any Transfer-Encoding header, or a Content-Length other than a single "0", counts as a body
     * and gives 400. For example "00" or two Content-Length values fail. A missing Content-Length
     * passes.
     */
    static void noBody(HttpExchange exchange) throws ApiFailure {
        List<String> values = exchange.getRequestHeaders().get("Content-Length");
        if (exchange.getRequestHeaders().containsKey("Transfer-Encoding")
                || values != null && !(values.size() == 1 && "0".equals(values.get(0))))
            throw new ApiFailure(400, "This route accepts no body.");
    }
    /**
     * A bare "?" leaves an empty but non-null raw query, so it is rejected too.
     */
    static void noQuery(HttpExchange exchange) throws ApiFailure {
        if (exchange.getRequestURI().getRawQuery() != null) throw new ApiFailure(400, "This route accepts no query.");
    }
    /**
     * Returns decoded key/value pairs in request order. A query over 4096 raw characters gives
     * 400. Splitting with -1 keeps empty pairs, so "page=1&" yields an empty key that is not
     * allowed. A key without '=' gets value "". Keys outside allowed, repeated keys and bad
     * percent escapes give 400. For example "page=2&size=10" gives {page=2, size=10}, while
     * "page=1&page=2" fails.
     */
    static Map<String, String> query(HttpExchange exchange, Set<String> allowed) throws ApiFailure {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return values;
        if (raw.length() > 4096) throw new ApiFailure(400, "The query is too long.");
        for (String pair : raw.split("&", -1)) {
            String[] bits = pair.split("=", 2);
            final String key; final String value;
            try {
                key = URLDecoder.decode(bits[0], StandardCharsets.UTF_8);
                value = bits.length == 2 ? URLDecoder.decode(bits[1], StandardCharsets.UTF_8) : "";
            } catch (IllegalArgumentException error) {
                throw new ApiFailure(400, "The query could not be read.");
            }
            if (!allowed.contains(key) || values.putIfAbsent(key, value) != null)
                throw new ApiFailure(400, "The query contains unsupported or repeated fields.");
        }
        return values;
    }
    /**
     * A missing header gives null. More than one value, or a value without the case-sensitive
     * "Bearer " prefix, gives 401. Otherwise everything after the prefix is returned.
     */
    static String bearer(HttpExchange exchange) throws ApiFailure {
        List<String> values = exchange.getRequestHeaders().get("Authorization");
        if (values == null) return null;
        if (values.size() != 1 || !values.get(0).startsWith("Bearer "))
            throw new ApiFailure(401, "Sign in again to verify your account.");
        return values.get(0).substring("Bearer ".length());
    }
    /**
     * Only the first Accept-Language value is read, and only its leading tag decides.
     * "fr-CA,en;q=0.8" gives "fr", and "en-US,fr" gives "en".
     */
    private static String language(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Accept-Language");
        return value != null && value.trim().toLowerCase(Locale.ROOT).startsWith("fr") ? "fr" : "en";
    }
    /**
     * Exactly one Idempotency-Key value is required. Its content is passed on without further
     * checks here.
     */
    private static String commandKey(HttpExchange exchange) throws ApiFailure {
        List<String> v = exchange.getRequestHeaders().get("Idempotency-Key");
        if (v == null || v.size() != 1) throw new ApiFailure(400, "A valid command key is required.");
        return v.get(0);
    }
    /**
     * Negative numbers parse successfully, and callers apply their own range checks. The failure
     * message mentions a page even when the value is a size.
     */
    private static int integer(String value) throws ApiFailure {
        try { return Integer.parseInt(value); } catch (NumberFormatException error) {
            throw new ApiFailure(400, "Choose a valid page.");
        }
    }
    /**
     * Route patterns already limit ids to digits, so this catch handles values too large for a
     * long. For example "9300000000000000000" gives 400.
     */
    private static long identifier(String value) throws ApiFailure {
        try { return Long.parseLong(value); } catch (NumberFormatException error) {
            throw new ApiFailure(400, "Choose a valid record.");
        }
    }
}
