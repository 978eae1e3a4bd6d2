/*
 * Declares the customer-management operations a caller can use: listing and counting customers,
 * loading details and stats, saving and deleting customers and their addresses, editing credit
 * terms, and managing groups and their members. Saves and deletes take the record or node the
 * caller originally loaded along with any new values. Results come back as records, pages or JSON
 * nodes.
 */
package com.alnomex.desktop.features.customers.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.customers.model.CustomerQuery;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;

import java.util.Collection;
import java.util.List;

/** Customer and group operations. */
public interface CustomerOperations {
    Context context();
    Page list(CustomerQuery query, boolean all) throws Exception;
    JsonNode counts() throws Exception;
    CustomerRecord detail(String customerId) throws Exception;
    JsonNode stats(String customerId) throws Exception;
    CustomerRecord save(CustomerRecord original, ObjectNode values) throws Exception;
    
    /**
     * This overload discards rawId and delegates to the two-argument save, so an implementation
     * that needs the raw id must override it.
     */
    default CustomerRecord save(String rawId, CustomerRecord original, ObjectNode values) throws Exception {
        return save(original, values);
    }
    void delete(CustomerRecord customer) throws Exception;
    Purchases purchases(String customerId, CustomerQuery.Purchases query) throws Exception;
    JsonNode addresses(String customerId) throws Exception;
    JsonNode saveAddress(String customerId, JsonNode original, ObjectNode values) throws Exception;
    
    /**
     * Discards rawId and delegates to the three-argument saveAddress.
     */
    default JsonNode saveAddress(String rawId, String customerId, JsonNode original, ObjectNode values) throws Exception {
        return saveAddress(customerId, original, values);
    }
    void deleteAddress(String customerId, JsonNode original) throws Exception;
    JsonNode countries(String search) throws Exception;
    JsonNode credit(CustomerRecord customer, JsonNode original, ObjectNode body) throws Exception;
    JsonNode groups() throws Exception;
    JsonNode group(String groupId) throws Exception;
    JsonNode saveGroup(JsonNode original, ObjectNode body) throws Exception;
    
    /**
     * Discards rawId and delegates to the two-argument saveGroup.
     */
    default JsonNode saveGroup(String rawId, JsonNode original, ObjectNode body) throws Exception {
        return saveGroup(original, body);
    }
    Page members(String groupId, int page, int size) throws Exception;
    /**
     * The assign flag chooses between adding the listed customers to the group and removing them
     * from it.
     */
    void membership(String groupId, Collection<String> customerIds, boolean assign) throws Exception;
    void deleteGroup(JsonNode original) throws Exception;

    /**
     * Pairs the store profile with the access policy that context() returns.
     */
    record Context(StoreProfile store, AccessPolicy access) {}
    /**
     * Holds one page of customers, the total match count, the page index and the page count.
     */
    record Page(List<CustomerRecord> rows, long total, int page, int pages) {}
    record Purchases(List<OrderRecord> rows, long total, int page, int pages) {}
}
