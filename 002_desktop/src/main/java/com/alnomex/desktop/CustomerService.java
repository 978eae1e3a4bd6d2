/*
 * Runs customer, address, credit and customer-group operations for one store against accounts and
 * marketplace paths. Each operation first fetches a fresh SessionAccess.Context: session.read for
 * lookups and session.command for changes. That context is stored as current and checked for the
 * customers or customer-groups permission. Requests then go through call, which unwraps data and
 * turns an error or failed status into a 422. Edits and deletes re-read the current record and
 * compare it with the caller's copy, failing with 409 on a change. The verified map lets stats and
 * purchases skip a repeat customer lookup.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CustomerService implements CustomerOperations {
    /**
     * context is replaced on every access check and read without a lock by context() and
     * countries.
     */
    final AlnoMexApi api; final SessionAccess session; final String storeId; private volatile SessionAccess.Context context;
    /**
     * Maps a customer id to the workspace version at which detail last confirmed it. Insertion
     * order is kept, and the eldest entry is dropped once a put pushes the size past 128. The
     * synchronized wrapper guards concurrent callers.
     */
    private final Map<String, Long> verified = Collections.synchronizedMap(new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> entry) { return size() > 128; }
    });

    CustomerService(AlnoMexApi api, SessionAccess session, CloudStore store, AccessPolicy access) {
        this.api = api; this.session = session; storeId = store.id(); context = new SessionAccess.Context(store, access);
    }

    @Override public Context context() { return new Context(context.store().profile(), context.access()); }
    void runtimeContext(SessionAccess.Context value) { context = value; }
    SessionAccess.Context access(boolean groups) throws Exception {
        return requireAccess(session.command(storeId), groups);
    }
    private SessionAccess.Context readAccess(boolean groups) throws Exception {
        return requireAccess(session.read(storeId), groups);
    }
    /**
     * Stores fresh before the check, so context() reflects the latest role even when this throws
     * 403. groups selects the customer-groups permission instead of the customers one.
     */
    private SessionAccess.Context requireAccess(SessionAccess.Context fresh, boolean groups) throws ApiException {
        context = fresh;
        if (groups ? !fresh.access().customerGroups() : !fresh.access().customers())
            throw new ApiException(403, "Your current role does not include " + (groups ? "customer groups." : "customers."));
        return fresh;
    }
    private String accounts() { return "/accounts/api/v1/business/" + ProductService.q(storeId); }
    private String market() { return "/marketplace/v1/stores/" + ProductService.q(storeId); }

    /**
     * Sends body as JSON bytes with the store token and returns the data node. A status of error
     * or failed, in any letter case, becomes a 422 with the server message or a fallback text.
     */
    private JsonNode call(SessionAccess.Context ctx, String method, String path, JsonNode body) throws Exception {
        JsonNode response = api.request(method, path, ctx.store().token(), body == null ? null : Json.MAPPER.writeValueAsBytes(body), null);
        JsonNode data = response.path("data");
        if ("error".equalsIgnoreCase(data.path("status").asText()) || "failed".equalsIgnoreCase(data.path("status").asText()))
            throw new ApiException(422, Json.text(data, "message", "This change was rejected. Review the details and try again."));
        return data;
    }

    /**
     * An empty array passes; a missing or non-array value fails.
     */
    private static JsonNode required(JsonNode data, String key) throws IOException {
        if (!data.path(key).isArray()) throw new IOException("The " + key + " response is incomplete. Refresh to try again.");
        return data.path(key);
    }

    private static CustomerRecord record(JsonNode value) throws IOException {
        if (!value.isObject() || Json.text(value, "id").isBlank()) throw new IOException("The customer record could not be confirmed.");
        return new CustomerRecord(value);
    }

    /**
     * memberPicker switches the check to the customer-groups permission, so the group member
     * picker works without the customers permission.
     */
    @Override public Page list(CustomerQuery query, boolean memberPicker) throws Exception {
        SessionAccess.Context ctx = readAccess(memberPicker);
        return page(call(ctx, "GET", accounts() + "/customers?" + query.encoded(), null), query.page());
    }

    /**
     * Missing paging fields fall back to the row count, the requested page and one page.
     * total_pages is raised to at least 1, so a reported 0 still yields one page.
     */
    private static Page page(JsonNode data, int requested) throws IOException {
        List<CustomerRecord> rows = new ArrayList<>();
        for (JsonNode n : required(data, "content")) rows.add(record(n));
        return new Page(List.copyOf(rows), data.path("total_element").asLong(rows.size()),
                data.path("current_page").asInt(requested), Math.max(1, data.path("total_pages").asInt(1)));
    }

    @Override public JsonNode counts() throws Exception {
        SessionAccess.Context ctx = readAccess(false);
        return call(ctx, "GET", accounts() + "/customers/stats", null);
    }

    @Override public CustomerRecord detail(String id) throws Exception { return detail(readAccess(false), id); }
    /**
     * The version is read before the request. If it moves during the call, the entry is stored
     * under the older version and the next verifyCustomer fetches again. The returned id must
     * equal the requested one.
     */
    private CustomerRecord detail(SessionAccess.Context ctx, String id) throws Exception {
        long version = session.workspaceVersion();
        CustomerRecord found = record(call(ctx, "GET", accounts() + "/customers/" + ProductService.q(id), null).path("customer"));
        if (!id.equals(found.id())) throw new IOException("The requested customer could not be confirmed.");
        verified.put(id, version); return found;
    }
    /**
     * Re-fetches only when id has no entry or its version differs. For example, an entry stored at
     * version 4 is reused while workspaceVersion() is 4 and refreshed once it reads 5.
     */
    private void verifyCustomer(SessionAccess.Context ctx, String id) throws Exception {
        if (!Objects.equals(verified.get(id), session.workspaceVersion())) detail(ctx, id);
    }

    @Override public JsonNode stats(String id) throws Exception {
        SessionAccess.Context ctx = readAccess(false); verifyCustomer(ctx, id);
        JsonNode value = call(ctx, "GET", market() + "/orders/" + ProductService.q(id) + "/stats", null).path("stats");
        if (!value.isObject()) throw new IOException("Customer totals and credit settings are unavailable.");
        return value;
    }

    /**
     * An update fetches the customer again and refuses system customers. A change in editable()
     * since the draft opened gives 409. The id and every PRESERVED field are copied from the fresh
     * record, with an explicit null for fields it lacks. A new customer instead gets the platform
     * and duplicate-check fields. Both go to the same path, by POST or PUT.
     */
    @Override public CustomerRecord save(CustomerRecord original, ObjectNode fields) throws Exception {
        CustomerRecord.validate(fields); SessionAccess.Context ctx = access(false); ObjectNode body = fields.deepCopy();
        if (original != null) {
            CustomerRecord fresh = detail(ctx, original.id()); if (fresh.system()) throw new IllegalArgumentException("This system customer cannot be edited here.");
            if (!fresh.editable().equals(original.editable())) throw new ApiException(409, "This profile changed while you were editing. Keep your draft, return to the customer and review the latest details.");
            body.set("id", fresh.data.path("id")); for (String k : CustomerRecord.PRESERVED) body.set(k, fresh.data.path(k).isMissingNode() ? Json.MAPPER.nullNode() : fresh.data.path(k));
        } else body.put("platform", "desktop").put("duplicate_check_by", "BOTH").put("suppress_exception", false);
        JsonNode saved = call(ctx, original == null ? "POST" : "PUT", accounts() + "/customers", body).path("customer");
        CustomerRecord result = record(saved); if (original != null && !original.id().equals(result.id())) throw new IOException("The update returned a different customer. Refresh the directory before continuing.");
        verified.put(result.id(), session.workspaceVersion()); return result;
    }

    /**
     * Needs deleteCustomers as well as customers, and repeats the fresh-read and editable()
     * comparison from save. On success the id leaves the verified map.
     */
    @Override public void delete(CustomerRecord expected) throws Exception {
        SessionAccess.Context ctx = access(false); if (!ctx.access().deleteCustomers()) throw new ApiException(403, "Only store management can delete a customer.");
        CustomerRecord fresh = detail(ctx, expected.id()); if (fresh.system()) throw new IllegalArgumentException("Guest and system customers cannot be deleted.");
        if (!fresh.editable().equals(expected.editable())) throw new ApiException(409, "This customer changed. Refresh before deleting.");
        call(ctx, "DELETE", accounts() + "/customers/" + ProductService.q(fresh.id()), null); verified.remove(fresh.id());
    }

    @Override public Purchases purchases(String customerId, CustomerQuery.Purchases query) throws Exception {
        SessionAccess.Context ctx = readAccess(false); verifyCustomer(ctx, customerId);
        JsonNode data = call(ctx, "GET", market() + "/orders/" + ProductService.q(customerId) + "/purchases?" + query.encoded(), null);
        List<OrderRecord> rows = new ArrayList<>(); for (JsonNode n : required(data, "content")) rows.add(new OrderRecord(n));
        return new Purchases(List.copyOf(rows), data.path("total_elements").asLong(rows.size()), data.path("current_page").asInt(query.page()), Math.max(1, data.path("total_pages").asInt(1)));
    }

    @Override public JsonNode addresses(String customerId) throws Exception { return addresses(readAccess(false), customerId); }
    private JsonNode addresses(SessionAccess.Context ctx, String id) throws Exception {
        return required(call(ctx, "GET", accounts() + "/customers/" + ProductService.q(id) + "/addresses", null), "addresses");
    }
    @Override public JsonNode saveAddress(String customerId, JsonNode original, ObjectNode body) throws Exception {
        // detail confirms the customer before any address change. An existing address is looked up
        // by id in the current list and must equal the caller's copy node for node, or the call
        // fails with 409. A vanished address gives 404 from find.
        SessionAccess.Context ctx = access(false); detail(ctx, customerId); if (original != null) {
            JsonNode fresh = find(addresses(ctx, customerId), Json.text(original, "id")); if (!fresh.equals(original)) throw new ApiException(409, "This address changed. Return to Addresses and reopen it before saving.");
        }
        return required(call(ctx, original == null ? "POST" : "PUT", accounts() + "/customers/" + ProductService.q(customerId) + "/addresses", body), "addresses");
    }
    @Override public void deleteAddress(String customerId, JsonNode original) throws Exception {
        SessionAccess.Context ctx = access(false); JsonNode fresh = find(addresses(ctx, customerId), Json.text(original, "id")); if (!fresh.equals(original)) throw new ApiException(409, "This address changed. Refresh before deleting.");
        call(ctx, "DELETE", accounts() + "/customers/" + ProductService.q(customerId) + "/addresses/" + ProductService.q(Json.text(original, "id")), null);
    }
    /**
     * Uses the stored context without a fresh access fetch or permission check.
     */
    @Override public JsonNode countries(String codes) throws Exception { return required(call(context, "GET", "/accounts/api/v1/public/countries?codes=" + ProductService.q(codes), null), "countries"); }

    /**
     * Checks run in this order. The phone and email must be unchanged. Active credit needs a
     * positive limit and at least one day; a missing credit_period reads as 0 and fails. At least
     * one contact must exist. The six listed stats fields must still equal expected, or the call
     * fails with 409. The body adds id, email and phone from the fresh record, and stats are read
     * again after the POST so the caller sees the saved values.
     */
    @Override public JsonNode credit(CustomerRecord customer, JsonNode expected, ObjectNode values) throws Exception {
        SessionAccess.Context ctx = access(false); CustomerRecord fresh = detail(ctx, customer.id());
        if (!fresh.text("phone").equals(customer.text("phone")) || !fresh.text("email").equals(customer.text("email"))) throw new IllegalArgumentException("The customer's contacts changed. Reopen Credit settings.");
        BigDecimal max = Json.number(values.path("max_credit")); int days = values.path("credit_period").asInt(); if (values.path("active").asBoolean() && (max == null || max.signum() <= 0 || days < 1)) throw new IllegalArgumentException("Active credit needs a positive limit and at least one day.");
        if (fresh.text("email").isBlank() && fresh.text("phone").isBlank()) throw new IllegalArgumentException("Save an email address or phone number first.");
        JsonNode now = call(ctx, "GET", market() + "/orders/" + ProductService.q(customer.id()) + "/stats", null).path("stats");
        for (String key : List.of("has_credit_record", "max_credit", "credit_period", "allow_credit", "store_reminder", "customer_reminder"))
            if (!now.path(key).equals(expected.path(key))) throw new ApiException(409, "Credit settings changed. Reopen this dialog to review them.");
        ObjectNode body = values.deepCopy(); body.set("customer_id", fresh.data.path("id")); body.put("customer_email", fresh.text("email")).put("customer_phone", fresh.text("phone"));
        call(ctx, "POST", market() + "/customer/credit", body); return call(ctx, "GET", market() + "/orders/" + ProductService.q(customer.id()) + "/stats", null).path("stats");
    }

    @Override public JsonNode groups() throws Exception { return required(call(readAccess(true), "GET", accounts() + "/customer-groups", null), "content"); }
    @Override public JsonNode group(String id) throws Exception { return group(readAccess(true), id); }
    private JsonNode group(SessionAccess.Context ctx, String id) throws Exception {
        JsonNode value = call(ctx, "GET", accounts() + "/customer-groups/" + ProductService.q(id), null).path("group");
        if (!value.isObject()) throw new IOException("This group could not be read.");
        ObjectNode result = (ObjectNode) value.deepCopy();
        // Stamp the requested ID onto the returned group as a number.
        result.put("id", Long.parseLong(id));
        return result;
    }
    @Override public JsonNode saveGroup(JsonNode original, ObjectNode fields) throws Exception {
        // Both fields must be non-blank and at most 250 characters; this runs before any access
        // check or request.
        for (String key : List.of("group_name", "description")) if (Json.text(fields, key).isBlank() || Json.text(fields, key).length() > 250) throw new IllegalArgumentException("Add a name and description, each up to 250 characters.");
        // On edit, the current name and description must match the caller's copy or the call fails
        // with 409. The id goes into the body as a number, so a non-numeric id throws
        // NumberFormatException.
        SessionAccess.Context ctx = access(true); ObjectNode body = fields.deepCopy(); String id = original == null ? "" : Json.text(original, "id"); if (original != null) { JsonNode fresh = group(ctx, id); for (String key : List.of("group_name", "description")) if (!fresh.path(key).equals(original.path(key))) throw new ApiException(409, "This group changed. Reopen it before saving."); body.put("id", Long.parseLong(id)); }
        JsonNode value = call(ctx, original == null ? "POST" : "PUT", accounts() + "/customer-groups" + (original == null ? "" : "/" + ProductService.q(id)), body)
                .path("group");
        if (!value.isObject()) throw new IOException("The saved group could not be confirmed. Refresh Groups before trying again.");
        // An update response gets the requested id stamped on it. A new group must carry its own
        // id from the server, or the save is reported unconfirmed.
        if (original != null) ((ObjectNode) value).put("id", Long.parseLong(id));
        if (Json.text(value, "id").isBlank()) throw new IOException("The saved group is missing its ID. Refresh Groups before trying again.");
        return value;
    }
    @Override public Page members(String id, int page, int size) throws Exception { return page(call(readAccess(true), "GET", accounts() + "/groups/" + ProductService.q(id) + "/customers?page=" + page + "&size=" + size, null), page); }
    /**
     * The LinkedHashSet drops duplicate ids and keeps first-seen order, and each id is sent as a
     * number. For example, ids 7, 7, 3 become the body [7,3].
     */
    @Override public void membership(String id, Collection<String> ids, boolean add) throws Exception { if (ids.isEmpty()) throw new IllegalArgumentException("Select at least one customer."); ArrayNode body = Json.MAPPER.createArrayNode(); new LinkedHashSet<>(ids).forEach(value -> body.add(Long.parseLong(value))); call(access(true), "POST", accounts() + "/customer-groups/" + ProductService.q(id) + (add ? "/addCustomers" : "/removeCustomers"), body); }
    /**
     * Reads a single-row member page and deletes only when it has no rows and total_element is 0
     * or below; a missing total_element reads as 0.
     */
    @Override public void deleteGroup(JsonNode original) throws Exception { String id = Json.text(original, "id"); SessionAccess.Context ctx = access(true); JsonNode data = call(ctx, "GET", accounts() + "/groups/" + ProductService.q(id) + "/customers?page=0&size=1", null); if (required(data, "content").isEmpty() && data.path("total_element").asLong() <= 0) call(ctx, "DELETE", accounts() + "/customer-groups/" + ProductService.q(id), null); else throw new IllegalArgumentException("This group still has customers. Remove its members before deleting the group."); }
    /**
     * Scans in order and returns the first entry whose id text matches; no match gives 404.
     */
    static JsonNode find(JsonNode values, String id) throws ApiException { for (JsonNode value : values) if (id.equals(Json.text(value, "id"))) return value; throw new ApiException(404, "This record is no longer available. Refresh the list."); }
}
