/*
 * Reads the signed-in service staff member's share of store data: order pages, single orders,
 * dining sessions, tables and areas, order statistics and register state. Each public read first
 * resolves a restricted store through `store()` and then sends a GET request with that store's
 * token. Orders, sessions and registers are filtered or rejected unless they belong to the staff
 * actor or identity. Paged reads cross-check the page numbers, page counts and totals the server
 * reports, and throw `IOException` instead of returning partial data. `Readiness` turns the
 * register state into fixed English text that it can map to localized `UiText` keys.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alnomex.desktop.features.dining.application.DiningSetupOperations;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
import com.alnomex.desktop.features.retail.model.RegisterRules;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ServiceStaffWorkspaceReads {
    private final AlnoMexApi api;
    private final SessionAccess session;
    /**
     * Supplies the store id, the actor id, the identity and the restriction applied to the session
     * context; every read depends on it.
     */
    private final ServiceStaffWorkspaceContext staff;

    ServiceStaffWorkspaceReads(
            AlnoMexApi api,
            SessionAccess session,
            ServiceStaffWorkspaceContext staff) {
        this.api = api;
        this.session = session;
        this.staff = staff;
    }

    /**
     * Re-reads the session context on every call and narrows it through `staff.restrict`, so each
     * request uses the store and token allowed for this staff member at that moment.
     */
    private CloudStore store() throws Exception {
        SessionAccess.Context current = session.read(staff.storeId());
        return staff.restrict(session, current).store();
    }

    /**
     * A null or blank actor matches nothing, so with no actor no order counts as owned.
     */
    static boolean ownedOrder(JsonNode order, String actor) {
        return actor != null && !actor.isBlank()
                && actor.equals(new OrderRecord(order).ownerId());
    }

    /**
     * Prefers the nested `server.id` and falls back to a flat `server_id`, then to an empty string
     * when neither is present; `id` must not be null because `equals` is called on it.
     */
    static boolean assignedSession(JsonNode value, String id) {
        return id.equals(value.path("server").path("id").asText(value.path("server_id").asText("")));
    }

    /**
     * `rows` holds only this actor's orders, so a page can be empty while `last` is still false.
     */
    record Page(JsonNode rows, boolean last) {}

    Page orders(int page) throws Exception {
        // Allows page indexes 0 through 9999 only.
        if (page < 0 || page >= 10_000) {
            throw new IOException("This order page is unavailable.");
        }
        CloudStore current = store();
        // Requests 30 orders per page, newest first; ownership is filtered on this side after the
        // response arrives.
        JsonNode data = api.request("GET", "/marketplace/v1/stores/"
                + ProductService.q(current.id()) + "/orders/search?page="
                + page + "&size=30&sortField=date&sortDir=desc&limit=all"
                + "&filterBy=none&filterVal=none", current.token(), null)
                .path("data");
        if (!data.path("content").isArray()) {
            throw new IOException("Your orders could not be read. Retry.");
        }
        // `current_page` is optional, but when present it must equal the requested page; for
        // example, asking for page 2 and getting 1 means the list shifted between requests.
        JsonNode currentPage = data.path("current_page");
        if (!currentPage.isMissingNode() && (!currentPage.isIntegralNumber()
                || !currentPage.canConvertToInt() || currentPage.intValue() != page)) {
            throw new IOException("Order pagination changed. Refresh to try again.");
        }
        // The snake_case key wins whenever it exists, even if it holds null; the camelCase key is
        // read only when the snake_case key is absent.
        JsonNode end = data.has("is_last_page")
                ? data.path("is_last_page")
                : data.path("isLastPage");
        // Null means the server gave no end flag; after this block it may be true, false or still
        // unknown.
        Boolean signaledEnd = null;
        if (!end.isMissingNode() && !end.isNull()) {
            if (end.isBoolean()) {
                signaledEnd = end.booleanValue();
            } else if (end.isTextual()
                    && Set.of("true", "false").contains(
                    end.asText().trim().toLowerCase(Locale.ROOT))) {
                // The text has already been checked case-insensitively, so "TRUE" is accepted,
                // while "yes" falls through to the exception.
                signaledEnd = Boolean.parseBoolean(end.asText().trim());
            } else {
                throw new IOException("Order pagination could not be read.");
            }
        }
        JsonNode totalPages = data.path("total_pages");
        if (!totalPages.isMissingNode() && !totalPages.isNull()) {
            if (!totalPages.isIntegralNumber()
                    || !totalPages.canConvertToInt()
                    || totalPages.intValue() < 0) {
                throw new IOException("Order pagination could not be read.");
            }
            // For example, page 2 with `total_pages` 3 gives 3 >= 3, so this is the last page;
            // `total_pages` 0 makes page 0 the last page.
            boolean derivedEnd = page + 1 >= totalPages.intValue();
            // An explicit end flag that disagrees with the page count is treated as a changed
            // listing rather than trusting either value.
            if (signaledEnd != null && signaledEnd != derivedEnd) {
                throw new IOException("Order pagination changed. Refresh to try again.");
            }
            signaledEnd = derivedEnd;
        }
        // When neither an end flag nor a page count is present, only an empty `content` array ends
        // the paging.
        boolean last = signaledEnd != null
                ? signaledEnd
                : data.path("content").isEmpty();
        ArrayNode rows = Json.MAPPER.createArrayNode();
        for (JsonNode order : data.path("content")) {
            // Ownership is checked before shape, so the id check below applies only to rows that
            // are kept.
            if (!ownedOrder(order, staff.actorId())) {
                continue;
            }
            if (!order.isObject() || order.path("id").asText().isBlank()) {
                throw new IOException("An order could not be identified.");
            }
            rows.add(order.deepCopy());
        }
        return new Page(rows, last);
    }

    JsonNode order(String id) throws Exception {
        CloudStore current = store();
        JsonNode data = api.request("GET", "/marketplace/v1/stores/"
                + ProductService.q(current.id()) + "/orders/"
                + ProductService.q(id), current.token(), null).path("data");
        // The response may wrap the order under `order` or return the order object directly.
        JsonNode order = data.path("order").isObject()
                ? data.path("order") : data;
        // A mismatched id and a foreign owner raise the same error, so the caller cannot tell the
        // two cases apart.
        if (!id.equals(order.path("id").asText())
                || !ownedOrder(order, staff.actorId())) {
            throw new IOException("This order is not available in your server workspace.");
        }
        return order.deepCopy();
    }

    JsonNode sessions() throws Exception {
        ArrayNode rows = Json.MAPPER.createArrayNode();
        // Sessions are matched against the identity id, not against the actor id used for orders.
        for (JsonNode value : api.serviceStaffSessions(store())) {
            if (assignedSession(value, staff.identity().id())) {
                rows.add(value.deepCopy());
            }
        }
        return rows;
    }

    JsonNode session(String id) throws Exception {
        JsonNode value = api.diningSession(store(), id);
        if (!assignedSession(value, staff.identity().id())) {
            throw new IOException("This session is not assigned to your server profile.");
        }
        return value.deepCopy();
    }

    /**
     * Returns table rows only; areas come from `setup()`.
     */
    JsonNode tables() throws Exception { return tableRows(store(), false); }

    DiningSetupOperations.Snapshot setup() throws Exception {
        // The version is taken before any request, so the check after both table and area reads
        // covers everything read in between.
        long version = session.workspaceVersion();
        CloudStore current = store();
        List<DiningSetupRecord> tables = new ArrayList<>();
        List<DiningSetupRecord> areas = new ArrayList<>();
        for (JsonNode value : tableRows(current, false)) {
            tables.add(new DiningSetupRecord(DiningSetupRecord.Kind.TABLE, value));
        }
        for (JsonNode value : tableRows(current, true)) {
            areas.add(new DiningSetupRecord(DiningSetupRecord.Kind.AREA, value));
        }
        // Builds a fresh restricted context and checks it against the captured version before the
        // snapshot is returned.
        session.requireCommandCurrent(new SessionAccess.Context(current,
                staff.restrict(session, session.read(staff.storeId())).access()), version);
        return new DiningSetupOperations.Snapshot(current.profile(), false, tables, areas, null);
    }

    // Reads every page and checks that page numbers, page counts and totals stay consistent.
    private JsonNode tableRows(CloudStore current, boolean area) throws Exception {
        // Rows from every page are collected here and returned only after the whole list has been
        // verified.
        ArrayNode result = Json.MAPPER.createArrayNode();
        // Tracks ids across all pages, so a row repeated on a later page is rejected as a
        // duplicate.
        Set<String> ids = new HashSet<>();
        Integer expectedPages = null;
        Long expectedTotal = null;
        // Caps the loop at 10,000 pages; running past the cap ends in the exception at the bottom.
        for (int pageIndex = 0; pageIndex < 10_000; pageIndex++) {
            JsonNode data = api.request("GET", "/marketplace/v1/stores/"
                    + ProductService.q(current.id()) + "/restaurant/tables"
                    + (area ? "/locations" : "") + "?page=" + pageIndex
                    + "&size=100&sortDir=asc", current.token(), null).path("data");
            // The response may be a bare array, meaning a single unpaged list, or a page object
            // whose rows sit under `content`.
            JsonNode rows = data.isArray() ? data : data.path("content");
            if (!rows.isArray() || (data.has("current_page")
                    && (!data.path("current_page").isIntegralNumber()
                    || data.path("current_page").asInt() != pageIndex))) {
                throw new IOException("The complete table/area list could not be read.");
            }
            // `total_pages` must be a non-negative int and must stay the same on every page that
            // reports it.
            if (data.has("total_pages")) {
                if (!data.path("total_pages").canConvertToInt()
                        || !data.path("total_pages").isIntegralNumber()
                        || data.path("total_pages").asInt() < 0) {
                    throw new IOException("Table/area pagination is unavailable.");
                }
                int totalPages = data.path("total_pages").asInt();
                if (expectedPages != null && expectedPages != totalPages) {
                    throw new IOException("Table/area records changed. Refresh again.");
                }
                expectedPages = totalPages;
            }
            // `total_elements` follows the same rule as `total_pages` and is later compared with
            // the number of rows collected.
            if (data.has("total_elements")) {
                JsonNode totalElements = data.path("total_elements");
                if (!totalElements.isIntegralNumber()
                        || !totalElements.canConvertToLong()
                        || totalElements.longValue() < 0
                        || (expectedTotal != null
                        && expectedTotal.longValue() != totalElements.longValue())) {
                    throw new IOException("Table/area counts changed. Refresh again.");
                }
                expectedTotal = totalElements.longValue();
            }
            // Every row needs a non-blank id that is unique across pages and a non-blank text
            // status.
            for (JsonNode row : rows) {
                String id = row.path("id").asText();
                if (!row.isObject() || id.isBlank()
                        || !ids.add(id)
                        || !row.path("status").isTextual()
                        || row.path("status").asText().isBlank()) {
                    throw new IOException("Table/area records could not be verified.");
                }
                if (area && row.path("name").asText().isBlank()) {
                    throw new IOException("Area names could not be read.");
                }
                // Tables also need a table number and a valid seat capacity; `seat_capacity` is
                // required, and `max_additional_seats` is checked only when present. Each field
                // falls back to its camelCase name.
                if (!area) {
                    DiningSetupRecord table = new DiningSetupRecord(
                            DiningSetupRecord.Kind.TABLE, row);
                    if (table.number().isBlank()) {
                        throw new IOException("Table numbers could not be read.");
                    }
                    seatCount(row.hasNonNull("seat_capacity")
                            ? row.path("seat_capacity")
                            : row.path("seatCapacity"));
                    JsonNode extra = row.hasNonNull("max_additional_seats")
                            ? row.path("max_additional_seats")
                            : row.path("maxAdditionalSeats");
                    if (!extra.isMissingNode() && !extra.isNull()) {
                        seatCount(extra);
                    }
                }
                result.add(row.deepCopy());
            }
            // A bare array carries no paging data, so the first response is taken as the complete
            // list.
            if (data.isArray()) return result;
            // `is_last_page` is used only when it is a real boolean; otherwise `total_pages` must
            // be known to decide where the list ends.
            boolean hasLast = data.path("is_last_page").isBoolean();
            if (!hasLast && expectedPages == null) {
                throw new IOException("The complete table/area list could not be verified.");
            }
            // For example, with 3 expected pages and no flag, page index 2 gives 3 >= 3, so it is
            // the last page.
            boolean last = hasLast
                    ? data.path("is_last_page").asBoolean()
                    : pageIndex + 1 >= expectedPages;
            // When both signals exist they must agree; a true flag on page 0 of 3 throws here.
            if (expectedPages != null
                    && last != (pageIndex + 1 >= expectedPages)) {
                throw new IOException("Table/area pagination changed. Refresh again.");
            }
            if (last) {
                // For example, `total_elements` 250 with size 100 must arrive as 100 + 100 + 50
                // rows. An empty last page after page 0 is also rejected.
                if ((expectedTotal != null
                        && expectedTotal.longValue() != result.size())
                        || (pageIndex > 0 && rows.isEmpty())) {
                    throw new IOException("The table/area list is incomplete.");
                }
                return result;
            }
            // An empty page that is not the last cannot move the list forward, so it stops the
            // loop instead of requesting further pages.
            if (rows.isEmpty()) {
                throw new IOException("The table/area list is incomplete.");
            }
        }
        throw new IOException("The table/area list could not be completed.");
    }

    /**
     * Only validates and returns nothing: it accepts an integral number or text that parses to a
     * non-negative int. "4" passes, while "4.0", -1 and integers beyond the int range all fail.
     */
    private static void seatCount(JsonNode value) throws IOException {
        try {
            if (!(value.isTextual() || value.isIntegralNumber())
                    || Integer.parseInt(value.asText()) < 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException error) {
            throw new IOException("Table seating could not be read.");
        }
    }

    /**
     * Asks for server-scoped stats keyed by the staff identity id. `order_count` is required, and
     * `order_count_usd` is added when non-null; for example, 12 and "3" give 15.
     */
    BigDecimal orderCount() throws Exception {
        CloudStore current = store();
        JsonNode stats = api.request("GET", "/marketplace/v1/stores/"
                + ProductService.q(current.id()) + "/orders/"
                + ProductService.q(staff.identity().id())
                + "/stats?server=true", current.token(), null)
                .path("data").path("stats");
        BigDecimal count = count(stats.path("order_count"));
        if (stats.hasNonNull("order_count_usd")) {
            count = count.add(count(stats.path("order_count_usd")));
        }
        return count;
    }

    /**
     * Accepts numbers or text, with commas removed, so "1,250" becomes 1250. Negative and
     * fractional values are rejected, but "12.0" passes because stripping trailing zeros leaves
     * scale 0.
     */
    private static BigDecimal count(JsonNode value) throws IOException {
        try {
            if (!value.isTextual() && !value.isNumber()) {
                throw new NumberFormatException();
            }
            BigDecimal count = new BigDecimal(
                    value.asText().replace(",", "").trim());
            if (count.signum() < 0 || count.stripTrailingZeros().scale() > 0) {
                throw new NumberFormatException();
            }
            return count;
        } catch (NumberFormatException error) {
            throw new IOException("Linked order count is unavailable.");
        }
    }

    /**
     * Stores the English title and detail; the two methods map known strings to `UiText` keys and
     * return any other text as a literal.
     */
    record Readiness(String title, String detail, boolean active, boolean canSell) {
        UiText titleText() {
            return switch (title) {
                case "Manager action needed" -> ui("managerActionNeeded");
                case "Check register status" -> ui("checkRegisterStatus");
                case "Register ready" -> ui("registerReady");
                case "Register required" -> ui("registerRequired");
                case "Register optional" -> ui("registerOptional");
                default -> UiText.literal(title);
            };
        }
        UiText detailText() {
            if ("Ask a manager to close the previous shift.".equals(detail)) {
                return ui("askAManagerToCloseThePreviousShift");
            }
            if ("Your register does not currently allow ordering. Refresh or ask a manager.".equals(detail)) {
                return ui("yourRegisterDoesNotCurrentlyAllowOrderingRefreshOrAsk");
            }
            if ("Open your register from New order before serving.".equals(detail)) {
                return ui("openYourRegisterFromNewOrderBeforeServing");
            }
            if ("Open a register from New order to track your shift.".equals(detail)) {
                return ui("openARegisterFromNewOrderToTrackYourShift");
            }
            // Matches the active-register detail built in `readiness()`, such as "Register #42 ·
            // View shift details". `\S` matches the single separator character, and group 1
            // captures the register id.
            Matcher match = Pattern.compile(
                    "^Register #(.+?)\\s+\\S\\s+View shift details$")
                    .matcher(detail);
            if (match.matches()) {
                return ui("registerViewShiftDetails",
                        Map.of("value1", match.group(1)));
            }
            return UiText.literal(detail);
        }
    }

    /**
     * A value the server states outright takes precedence, and local rules fill in whatever the
     * server omits.
     */
    Readiness readiness() throws Exception {
        CloudStore current = store();
        JsonNode data = currentRegister(current);
        JsonNode register = data.path("register");
        boolean active = register.isObject();
        // `register_required` from the response wins when it is a boolean; otherwise the POS
        // channel's `enforce_register` setting decides.
        boolean required = data.path("register_required").isBoolean()
                ? data.path("register_required").asBoolean()
                : CheckoutService.posChannel(current).path("enforce_register").asBoolean();
        // The register counts as expired when the server's reason says so, or when
        // `RegisterRules.cloudIssue` returns exactly the daily-register message.
        boolean expired = "daily_register_expired".equalsIgnoreCase(
                data.path("reason").asText())
                || "Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened."
                .equals(RegisterRules.cloudIssue(
                        CheckoutService.posChannel(current),
                        register, Instant.now()));
        // Without a server `can_sell` value, selling is allowed when the register is not expired
        // and is either active or not required. For example, not expired, required and no register
        // gives false.
        boolean canSell = data.path("can_sell").isBoolean()
                ? data.path("can_sell").asBoolean()
                : !expired && (!required || active);
        // Expiry is checked first and always reports `canSell` false, whatever the server's
        // `can_sell` says.
        if (expired) {
            return new Readiness("Manager action needed",
                    "Ask a manager to close the previous shift.", active, false);
        }
        if (!canSell && active) {
            return new Readiness("Check register status",
                    "Your register does not currently allow ordering. Refresh or ask a manager.",
                    true, false);
        }
        // An active register reports its id; otherwise the detail depends on whether a register is
        // required.
        return new Readiness(active ? "Register ready" : required
                ? "Register required" : "Register optional",
                active ? "Register #" + register.path("id").asText()
                + " · View shift details"
                : required ? "Open your register from New order before serving."
                : "Open a register from New order to track your shift.",
                active, canSell);
    }

    /**
     * The response must contain a `register` key. A null value means no current register, and any
     * other value must be an object with an id owned by this actor and email.
     */
    private JsonNode currentRegister(CloudStore current) throws Exception {
        JsonNode data = api.request("GET", "/marketplace/v1/stores/"
                + ProductService.q(current.id()) + "/registers/current",
                current.token(), null).path("data");
        if (!data.isObject() || !data.has("register")) {
            throw new IOException("Your register status could not be read.");
        }
        JsonNode register = data.path("register");
        if (!register.isNull() && (!register.isObject()
                || register.path("id").asText().isBlank()
                || !ownedRegister(register, staff.actorId(),
                session.profile(staff.storeId()).loginEmail()))) {
            // Ownership failures raise `ServiceStaffAccessException` instead of `IOException`,
            // which keeps access denials distinct from read failures.
            throw new ServiceStaffAccessException(
                    "This register is not available in your server workspace.");
        }
        return data;
    }

    JsonNode register() throws Exception {
        CloudStore current = store();
        JsonNode data = currentRegister(current);
        JsonNode register = data.path("register");
        // With no current register, returns a message object instead of failing.
        if (register.isNull() || register.isMissingNode()) {
            return Json.MAPPER.createObjectNode().put("message",
                    "No current register. A manager closes registers; you can open your shift from New order when required.");
        }
        if (!register.isObject()
                || register.path("id").asText().isBlank()) {
            throw new IOException("Your register could not be verified.");
        }
        String email = session.profile(staff.storeId()).loginEmail();
        if (!ownedRegister(register, staff.actorId(), email)) {
            throw new ServiceStaffAccessException(
                    "This register is not available in your server workspace.");
        }
        // The detail response is checked for ownership again, separately from the summary that
        // `currentRegister` already checked.
        JsonNode detail = api.registerDetail(
                current, register.path("id").asText());
        if (!ownedRegister(detail, staff.actorId(), email)) {
            throw new ServiceStaffAccessException(
                    "This register is not available in your server workspace.");
        }
        return detail.deepCopy();
    }

    /**
     * A non-null `user_id` or `staff_id` that differs from the actor rejects the register, but
     * missing fields do not. A non-blank email matching the normalized `staff_email` is always
     * required.
     */
    static boolean ownedRegister(JsonNode register, String actor, String email) {
        for (String field : List.of("user_id", "staff_id")) {
            if (register.hasNonNull(field)
                    && !actor.equals(register.path(field).asText())) {
                return false;
            }
        }
        String actual = WorkspaceProfileResolver.normalizeEmail(
                register.path("staff_email").asText(""));
        return !email.isBlank() && email.equals(actual);
    }

    /**
     * Every localized key built below starts with this prefix; for example, the suffix
     * "registerReady" becomes "desktop.serviceStaffWorkspaceReads.registerReady".
     */
    private static final String PREFIX = "desktop.serviceStaffWorkspaceReads.";

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
