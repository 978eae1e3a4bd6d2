/*
 * Reads and changes one store's orders through the API for the Sales History screens, checking the
 * session role before each call. Lists and previews use a read context, status changes and resends
 * use a command context, and detail() uses a refreshed one. Orders are checked for ownership
 * unless the role has senior sales access. Each loaded detail is kept in a 16-entry cache that
 * previewOrder reuses only when the supplied record matches exactly. update and resend reload the
 * order first and refuse to continue if its status or contact details differ from what the user
 * saw.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SalesHistoryService {
    final AlnoMexApi api; final SessionAccess session; private final String storeId;
    private final boolean retailEntry;
    record Page(SessionAccess.Context context, List<OrderRecord> orders, long total, int page, int pages,
            JsonNode aggregate) {}
    record Detail(SessionAccess.Context context, OrderRecord order) {}
    record Choice(String id, String label) { @Override public String toString() { return label; } }
    // Small cache of the most recently loaded order details, keyed by order id.
    private final Map<String, OrderRecord> previews = Collections.synchronizedMap(new LinkedHashMap<String, OrderRecord>() {
        // Insertion-ordered, so adding a 17th id evicts the oldest inserted one; putting an
        // existing id again does not move it. The synchronizedMap wrapper makes each call lock the
        // map.
        @Override protected boolean removeEldestEntry(Map.Entry<String, OrderRecord> eldest) { return size() > 16; }
    });

    SalesHistoryService(AlnoMexApi api, SessionAccess session, CloudStore store) {
        this(api, session, store, false);
    }
    SalesHistoryService(AlnoMexApi api, SessionAccess session, CloudStore store, boolean retailEntry) {
        this.api = api; this.session = session; storeId = store.id(); this.retailEntry = retailEntry;
    }
    SessionAccess.Context access() throws Exception {
        return requireAccess(session.command(storeId));
    }
    private SessionAccess.Context readAccess() throws Exception {
        return requireAccess(session.read(storeId));
    }
    /**
     * A retail-entry service checks the retail permission; otherwise the Sales History permission.
     * Either failure becomes a 403 ApiException.
     */
    private SessionAccess.Context requireAccess(SessionAccess.Context context) throws ApiException {
        if (retailEntry ? !context.access().retail() : !context.access().salesHistory()) {
            throw new ApiException(403, "Your current role does not include Sales History.");
        }
        return context;
    }
    /**
     * The store id goes through ProductService.q before being placed in the URL path, as do order
     * ids below.
     */
    private String orders() { return "/marketplace/v1/stores/" + ProductService.q(storeId) + "/orders"; }

    /**
     * Email and SMS are offered only on a cloud connection; notificationIssue returns an empty
     * string in that case.
     */
    boolean hostedServicesAvailable() {
        return WorkstationConnectionPolicy.from(null, api.connectionTarget()).cloud();
    }
    String notificationIssue() {
        return hostedServicesAvailable()
                ? "" : "Email and SMS are available in Cloud. You can print or export this order.";
    }
    /**
     * A null body sends no payload; otherwise it is serialized to JSON bytes. The key is handed
     * unchanged to api.request.
     */
    private JsonNode request(CloudStore store, String method, String path, JsonNode body,
            String key) throws Exception {
        return api.request(method, path, store.token(),
                body == null ? null : Json.MAPPER.writeValueAsBytes(body), key);
    }
    /**
     * Fetches one page of 30 orders across all currencies and returns the data node without
     * checking its shape.
     */
    JsonNode recent(int page) throws Exception {
        var context = readAccess();
        return request(context.store(), "GET",
                orders() + "?currencyCode=all&page=" + page + "&size=30", null, null).path("data");
    }
    Page list(SalesQuery query) throws Exception {
        var context = readAccess();
        JsonNode data = request(context.store(), "GET",
                orders() + "/search?" + query.encoded(), null, null).path("data");
        // A missing content array is treated as an unreadable response rather than an empty
        // result.
        if (!data.path("content").isArray()) {
            throw new IOException("The sales list could not be read. Please refresh.");
        }
        List<OrderRecord> rows = new ArrayList<>();
        for (JsonNode order : data.path("content")) {
            OrderRecord record = new OrderRecord(order);
            if (record.id().isBlank()) {
                throw new IOException("A sale is missing its order number.");
            }
            // Ownership is checked per row only for id lookups; other searches keep every row.
            if (query.idLookup()) checkOwner(context, record);
            rows.add(record);
        }
        // Missing paging fields fall back to the row count, the requested page and a single page;
        // aggregate is deep-copied so the Page holds its own copy.
        return new Page(context, List.copyOf(rows), data.path("total_elements").asLong(rows.size()),
                data.path("current_page").asInt(query.page()), data.path("total_pages").asInt(1),
                data.path("aggregate").deepCopy());
    }
    /**
     * detail uses a freshly refreshed session context, while readDetail uses the ordinary read
     * context.
     */
    Detail detail(String id) throws Exception { return detail(requireAccess(session.refresh(storeId)), id); }
    Detail readDetail(String id) throws Exception { return detail(readAccess(), id); }
    SessionAccess.Context previewContext(OrderRecord order) throws Exception {
        var context = readAccess();
        checkOwner(context, order);
        return context;
    }
    /**
     * The owner check runs on the supplied record first. A cached entry is reused only if its JSON
     * equals the supplied JSON exactly; otherwise the order is fetched again, which also refreshes
     * the cache.
     */
    OrderRecord previewOrder(OrderRecord supplied) throws Exception {
        previewContext(supplied);
        OrderRecord known = previews.get(supplied.id());
        if (known != null && known.data.equals(supplied.data)) {
            return new OrderRecord(known.data);
        }
        return readDetail(supplied.id()).order();
    }
    private Detail detail(SessionAccess.Context context, String id) throws Exception {
        JsonNode data = request(context.store(), "GET", orders() + "/" + ProductService.q(id), null, null).path("data");
        // The response must contain an order object whose id equals the requested id, or the read
        // is rejected.
        if (!data.path("order").isObject() || !id.equals(data.path("order").path("id").asText())) {
            throw new IOException("This order could not be read. Refresh Sales History and try again.");
        }
        // Deep-copied so attaching appointments does not alter the response tree.
        ObjectNode order = (ObjectNode) data.path("order").deepCopy();
        if (data.path("appointments").isArray()) order.set("appointments", data.path("appointments"));
        OrderRecord record = new OrderRecord(order);
        checkOwner(context, record);
        // The cache holds a separate OrderRecord over the same data, and entries are added only
        // after the owner check passes.
        previews.put(id, new OrderRecord(record.data));
        return new Detail(context, record);
    }

    private void checkOwner(SessionAccess.Context context, OrderRecord order) throws ApiException {
        // Without senior sales access the order must name an owner equal to the session actor; a
        // blank owner is always rejected.
        if (!context.access().seniorSales() && (order.ownerId().isBlank()
                || !session.actor().equals(order.ownerId()))) {
            throw new ApiException(403,
                    "This order is outside your sales access, or its cashier identity could not be verified.");
        }
    }
    List<Choice> staff() throws Exception {
        var context = readAccess();
        // Roles without senior sales access get an empty list and no request is sent.
        if (!context.access().seniorSales()) return List.of();
        JsonNode data = request(context.store(), "GET", "/accounts/api/v1/business/"
                + ProductService.q(storeId) + "/staffs", null, null).path("data").path("staffs");
        if (!data.isArray()) throw new IOException("Staff choices could not be loaded.");
        List<Choice> result = new ArrayList<>();
        for (JsonNode staff : data) {
            result.add(new Choice(Json.text(staff, "id"),
                    OrderRecord.name(staff, "Staff #" + Json.text(staff, "id"))));
        }
        return List.copyOf(result);
    }
    /**
     * Checks run in this order: notification availability, permission, a fresh reload, unchanged
     * status, unchanged contact details, allowed target, a real change, and channel permissions;
     * only then is the PUT sent.
     */
    Detail update(OrderRecord expected, String target, boolean email, boolean sms) throws Exception {
        if ((email || sms) && !hostedServicesAvailable()) {
            throw new IllegalArgumentException(notificationIssue());
        }
        String id = expected.id();
        var context = access();
        if (!context.access().updateOrders()) {
            throw new ApiException(403, "Your current role does not allow order status changes.");
        }
        OrderRecord fresh = detail(context, id).order();
        if (!fresh.text("status").equals(expected.text("status"))) {
            throw new ApiException(409, "The order status changed. Refresh before updating it.");
        }
        checkContact(expected, fresh, email, sms);
        // Terminal orders cannot move, and only these five statuses are accepted as targets.
        if (fresh.terminal() || !Set.of("NEW",
                "PROCESSING", "PACKAGED", "SHIPPED", "DELIVERED").contains(target)) {
            throw new ApiException(409, "This order status cannot be changed here. Refresh the order.");
        }
        if (target.equals(fresh.text("status"))) {
            throw new ApiException(409, "The order already has this status. Refresh to see the latest record.");
        }
        OrderRecord.Contact contact = fresh.contact();
        // SMS permission is checked with false here, while resend checks it with true.
        if ((email && !contact.emailAllowed()) || (sms && !contact.smsAllowed(false))) {
            throw new IllegalArgumentException("The customer's saved contact details have changed. Reopen Update status.");
        }
        ObjectNode payload = Json.MAPPER.createObjectNode().put("status", target)
                .put("send_email", email).put("send_sms", sms);
        JsonNode data = request(context.store(), "PUT",
                orders() + "/" + ProductService.q(id) + "/update/status", payload, null).path("data");
        // A response whose order id does not match is treated as unconfirmed rather than as
        // success.
        if (!id.equals(data.path("order").path("id").asText())) {
            throw new IOException("The update result is unconfirmed. Refresh the order before trying again.");
        }
        return new Detail(context, new OrderRecord(data.path("order")));
    }
    /**
     * Always requires hosted services, the resend permission and at least one chosen channel; the
     * key is passed to api.request with the POST.
     */
    JsonNode resend(OrderRecord expected, boolean email, boolean sms, String key) throws Exception {
        if (!hostedServicesAvailable()) {
            throw new IllegalArgumentException(notificationIssue());
        }
        String id = expected.id();
        var context = access();
        if (!context.access().resendReceipts()) {
            throw new ApiException(403, "Only store management can resend order documents.");
        }
        OrderRecord fresh = detail(context, id).order();
        checkContact(expected, fresh, email, sms);
        // Deleted orders are reported as 404 so nothing is resent for them.
        if (fresh.text("status").equals("DELETED")) {
            throw new ApiException(404, "This order is unavailable.");
        }
        OrderRecord.Contact contact = fresh.contact();
        if ((!email && !sms) || (email && !contact.emailAllowed()) || (sms && !contact.smsAllowed(true))) {
            throw new IllegalArgumentException("Choose a valid saved delivery destination. Reopen this dialog if the customer details changed.");
        }
        ObjectNode payload = Json.MAPPER.createObjectNode()
                .put("send_customer_email_receipt", email).put("send_customer_sms_receipt", sms);
        JsonNode response = request(context.store(), "POST", orders() + "/"
                + ProductService.q(id) + "/receipt-deliveries", payload, key);
        // Success is accepted only when the response code is 202; any other code is treated as not
        // queued.
        if (response.path("code").asInt() != 202) {
            throw new IOException("Delivery was not confirmed as queued. Retry this request to check again.");
        }
        return response.path("data");
    }
    /**
     * Compares only the channels being used: the email is compared when sending email, the phone
     * number when sending SMS.
     */
    private static void checkContact(OrderRecord expected, OrderRecord fresh, boolean email, boolean sms) {
        if ((email && !expected.contact().email().equals(fresh.contact().email()))
                || (sms && !expected.contact().phone().equals(fresh.contact().phone()))) {
            throw new IllegalArgumentException("The customer's saved contact details changed. Reopen this action to review them.");
        }
    }
}
