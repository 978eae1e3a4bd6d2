/*
 * Implements `CustomerOperations` against the local store database. Every read goes through
 * `read`, which opens a transaction, checks the given permission, loads the account scope and
 * refreshes the shared `context`. Every change goes through `write`, which runs the action through
 * `LocalCommands.once` under a kind and an operation id, with the same checks and a `LocalChanges`
 * built from the clock. Each public method packs its arguments into a JSON request and delegates
 * the SQL to `LocalCustomerQueries`, `LocalCustomerProfiles`, `LocalCustomerAddresses`,
 * `LocalCustomerGroups` or `LocalCustomerOrders`.
 */
package com.alnomex.desktop.features.customers.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public final class LocalCustomers implements CustomerOperations {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final Clock clock;
    /**
     * Replaced on every read and write. `volatile` makes the latest value visible to threads
     * calling `context()`.
     */
    private volatile Context context;

    public LocalCustomers(StoreDatabase database, LocalAuthority authority, Clock clock) throws Exception {
        this.database = database;
        this.authority = authority;
        this.clock = clock;
        // The no-op read checks workspace access and loads the first context, so a failure there
        // propagates out of the constructor.
        read(AccessPolicy::customerWorkspace, (c, s) -> null);
    }

    @Override
    public Context context() {
        return context;
    }

    private <T> T read(Predicate<AccessPolicy> permission, Read<T> action) throws Exception {
        return database.transaction(c -> {
            // The third argument is false here and true in `write`.
            AccessPolicy access = authority.require(c, permission, false);
            LocalAccountScope scope = LocalAccountScope.read(c, authority.workspace());
            // `context` is assigned before the action runs, so it changes even when the action
            // then throws.
            context = new Context(LocalStoreProfile.read(c, authority.workspace().storeId()), access);
            return action.apply(c, scope);
        });
    }

    private JsonNode write(String kind, String operationId, Predicate<AccessPolicy> permission,
                           JsonNode request, Write action) throws Exception {
        // The request is deep-copied before it goes to `LocalCommands`, so later edits to the
        // caller's node do not reach it.
        return new LocalCommands(database).once(authority, permission, kind, operationId, request.deepCopy(), c -> {
            AccessPolicy access = authority.require(c, permission, true);
            LocalAccountScope scope = LocalAccountScope.read(c, authority.workspace());
            context = new Context(LocalStoreProfile.read(c, authority.workspace().storeId()), access);
            // One instant is taken per write and serves as `change.now`; a new customer's
            // `created_at` and `updated_at` are therefore identical.
            return action.apply(new LocalChanges(c, operationId, clock.instant()), scope, access);
        });
    }

    /**
     * A fresh random id is used for each call to an overload that takes no operation id. The
     * overloads that take one let the caller supply it.
     */
    private static String operation() {
        return UUID.randomUUID().toString();
    }

    /**
     * A null original or null fields become JSON null, which the delegates test with `isNull` to
     * tell create from update.
     */
    private static ObjectNode request(JsonNode original, JsonNode fields) {
        ObjectNode value = Json.MAPPER.createObjectNode();
        value.set("original", original == null ? Json.MAPPER.nullNode() : original.deepCopy());
        value.set("fields", fields == null ? Json.MAPPER.nullNode() : fields.deepCopy());
        return value;
    }

    private static ObjectNode done() {
        return Json.MAPPER.createObjectNode().put("saved", true);
    }

    @Override
    public Page list(CustomerQuery query, boolean memberPicker) throws Exception {
        // The member picker needs only the customer-group permission. Passing no group keeps
        // system accounts out of the list.
        return read(memberPicker ? AccessPolicy::customerGroups : AccessPolicy::customers,
                (c, s) -> LocalCustomerQueries.list(c, s, query, null));
    }

    @Override
    public JsonNode counts() throws Exception {
        return read(AccessPolicy::customers, (c, s) -> LocalCustomerQueries.counts(c, s, clock));
    }

    @Override
    public CustomerRecord detail(String id) throws Exception {
        return read(AccessPolicy::customers, (c, s) -> new CustomerRecord(LocalCustomerQueries.customer(c, s, id)));
    }

    @Override
    public JsonNode stats(String id) throws Exception {
        return read(AccessPolicy::customers, (c, s) -> LocalCustomerOrders.stats(c, s, id));
    }

    @Override
    public Purchases purchases(String customerId, CustomerQuery.Purchases query) throws Exception {
        return read(AccessPolicy::customers, (c, s) -> LocalCustomerOrders.purchases(c, s, customerId, query, clock));
    }

    @Override
    public CustomerRecord save(CustomerRecord original, ObjectNode fields) throws Exception {
        return save(operation(), original, fields);
    }

    @Override
    public CustomerRecord save(String operationId, CustomerRecord original, ObjectNode fields) throws Exception {
        // The action reads original and fields back from `command`, not from the parameters, so it
        // works on the same copies that `write` received.
        ObjectNode command = request(original == null ? null : original.data, fields);
        return new CustomerRecord(write("CUSTOMER_SAVE", operationId, AccessPolicy::customers, command,
                (change, scope, access) -> LocalCustomerProfiles.save(change, scope, access,
                        command.path("original"), command.path("fields"), null)));
    }

    @Override
    public void delete(CustomerRecord expected) throws Exception {
        CustomerRecord savedExpected = new CustomerRecord(expected.data);
        write("CUSTOMER_DELETE", operation(), AccessPolicy::deleteCustomers, request(savedExpected.data, null), (change, scope, access) -> {
            // The row is re-read inside the transaction, so the system and unchanged checks use
            // the stored state rather than the caller's copy.
            CustomerRecord fresh = new CustomerRecord(LocalCustomerQueries.customer(change.connection, scope, savedExpected.id()));
            if (fresh.system()) throw new IllegalArgumentException("Guest and system customers cannot be deleted.");
            LocalCustomerQueries.unchanged(fresh.editable(), savedExpected.editable(), CustomerRecord.EDITABLE,
                    "This customer changed. Refresh before deleting.");
            // Memberships, addresses and attributes are removed before the customer row itself,
            // and each removal is marked in the change set.
            for (JsonNode row : LocalRows.query(change.connection,
                    "SELECT customer_group_id FROM account.customer_customer_group WHERE customer_id=?",
                    LocalCustomerQueries.id(savedExpected.id()))) {
                String groupId = row.path("customer_group_id").asText();
                LocalRows.execute(change.connection,
                        "DELETE FROM account.customer_customer_group WHERE customer_id=? AND customer_group_id=?",
                        LocalCustomerQueries.id(savedExpected.id()), LocalCustomerQueries.id(groupId));
                // Memberships are marked under a composite key "customerId:groupId", such as
                // "17:4".
                change.mark("account.customer_customer_group", savedExpected.id() + ":" + groupId, "DELETE");
            }
            for (JsonNode row : LocalCustomerAddresses.all(change.connection, scope, savedExpected.id())) {
                change.delete(LocalRecordWriter.Table.CUSTOMER_ADDRESS, row.path("id").asLong());
            }
            for (JsonNode row : LocalRows.query(change.connection,
                    "SELECT id FROM account.customer_attributes WHERE customer_id=? AND business_code=?",
                    LocalCustomerQueries.id(savedExpected.id()), scope.businessCode())) {
                LocalRows.execute(change.connection, "DELETE FROM account.customer_attributes WHERE id=?", row.path("id").asLong());
                change.mark("account.customer_attributes", row.path("id").asText(), "DELETE");
            }
            // The customer row is removed last, after everything that refers to it.
            change.delete(LocalRecordWriter.Table.CUSTOMER, LocalCustomerQueries.id(savedExpected.id()));
            return done();
        });
    }

    @Override
    public JsonNode addresses(String customerId) throws Exception {
        return read(AccessPolicy::customers, (c, s) -> LocalCustomerAddresses.all(c, s, customerId));
    }

    @Override
    public JsonNode saveAddress(String customerId, JsonNode original, ObjectNode body) throws Exception {
        return saveAddress(operation(), customerId, original, body);
    }

    @Override
    public JsonNode saveAddress(String operationId, String customerId, JsonNode original, ObjectNode body) throws Exception {
        // `customer_id` is added so the request records which customer the address belongs to. The
        // action uses the parameter directly.
        ObjectNode command = request(original, body).put("customer_id", customerId);
        return write("CUSTOMER_ADDRESS_SAVE", operationId, AccessPolicy::customers, command,
                (change, scope, access) -> LocalCustomerAddresses.save(change, scope, customerId,
                        command.path("original").isNull() ? null : command.path("original"),
                        (ObjectNode) command.path("fields"))).path("addresses");
    }

    @Override
    public void deleteAddress(String customerId, JsonNode original) throws Exception {
        ObjectNode command = request(original, null).put("customer_id", customerId);
        write("CUSTOMER_ADDRESS_DELETE", operation(), AccessPolicy::customers, command, (change, scope, access) -> {
            LocalCustomerAddresses.delete(change, scope, customerId, command.path("original"));
            return done();
        });
    }

    @Override
    public JsonNode countries(String codes) throws Exception {
        return read(AccessPolicy::customerWorkspace, (c, s) -> LocalCustomerQueries.countries(c, codes));
    }

    @Override
    public JsonNode credit(CustomerRecord customer, JsonNode expected, ObjectNode values) throws Exception {
        ObjectNode command = request(expected, values);
        // A deep copy of the customer is stored in the command, and the action rebuilds its
        // `CustomerRecord` from that copy.
        command.set("customer", customer.data.deepCopy());
        return write("CUSTOMER_CREDIT", operation(), AccessPolicy::customers, command,
                (change, scope, access) -> LocalCustomerOrders.credit(change, scope,
                        new CustomerRecord(command.path("customer")), command.path("original"), (ObjectNode) command.path("fields")));
    }

    @Override
    public JsonNode groups() throws Exception {
        return read(AccessPolicy::customerGroups, LocalCustomerGroups::all);
    }

    @Override
    public JsonNode group(String id) throws Exception {
        return read(AccessPolicy::customerGroups, (c, s) -> LocalCustomerGroups.group(c, s, id));
    }

    @Override
    public JsonNode saveGroup(JsonNode original, ObjectNode fields) throws Exception {
        return saveGroup(operation(), original, fields);
    }

    @Override
    public JsonNode saveGroup(String operationId, JsonNode original, ObjectNode fields) throws Exception {
        ObjectNode command = request(original, fields);
        return write("CUSTOMER_GROUP_SAVE", operationId, AccessPolicy::customerGroups, command,
                (change, scope, access) -> LocalCustomerGroups.save(change, scope,
                        command.path("original").isNull() ? null : command.path("original"), (ObjectNode) command.path("fields")));
    }

    @Override
    public Page members(String id, int page, int size) throws Exception {
        return read(AccessPolicy::customerGroups, (c, s) -> {
            // The group lookup runs only for its effect before listing; its return value is not
            // used.
            LocalCustomerGroups.group(c, s, id);
            // Member listing uses an empty search and the parsed group id, so the system-account
            // filter is skipped.
            return LocalCustomerQueries.list(c, s, new CustomerQuery("", page, size), LocalCustomerQueries.id(id));
        });
    }

    @Override
    public void membership(String id, Collection<String> ids, boolean add) throws Exception {
        // One copy of the ids serves both the recorded command and the action, so the two always
        // list the same customers.
        List<String> selected = List.copyOf(ids);
        ObjectNode command = Json.MAPPER.createObjectNode().put("group_id", id).put("add", add);
        selected.forEach(command.putArray("customers")::add);
        write("CUSTOMER_MEMBERSHIP", operation(), AccessPolicy::customerGroups, command, (change, scope, access) -> {
            LocalCustomerGroups.membership(change, scope, id, selected, add);
            return done();
        });
    }

    @Override
    public void deleteGroup(JsonNode original) throws Exception {
        ObjectNode command = request(original, null);
        write("CUSTOMER_GROUP_DELETE", operation(), AccessPolicy::customerGroups, command, (change, scope, access) -> {
            LocalCustomerGroups.delete(change, scope, command.path("original"));
            return done();
        });
    }

    @FunctionalInterface
    private interface Read<T> {
        /**
         * Receives the transaction's connection and the scope `read` loaded in it.
         */
        T apply(Connection connection, LocalAccountScope scope) throws Exception;
    }

    @FunctionalInterface
    private interface Write {
        /**
         * Receives the change set together with the scope and access that `write` checked inside
         * the same command.
         */
        JsonNode apply(LocalChanges change, LocalAccountScope scope, AccessPolicy access) throws Exception;
    }
}
