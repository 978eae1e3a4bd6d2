package com.alnomex.desktop.features.retail.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.retail.model.RetailContext;

/**
 * The defaults describe an online service that can neither resume nor match manually: offline,
 * canResume and canMatch report false, and resume and confirmRecorded throw.
 */
public interface ReturnOperations {
    record Loaded(RetailContext context, JsonNode order, JsonNode records) {
    }

    Loaded load(String orderId) throws Exception;

    RecoveryRecord pending() throws Exception;

    JsonNode submit(String orderId, ObjectNode request) throws Exception;

    void acknowledge() throws Exception;

    /** Whether returns are working offline. */
    default boolean offline() { return false; }

    /** Whether an interrupted return can be resumed. */
    default boolean canResume() { return false; }

    /** Resumes an interrupted return; unsupported by default. */
    default JsonNode resume() throws Exception {
        // Reached only when canResume is not overridden, which by default returns false.
        throw new IllegalStateException("Review the original return result first.");
    }

    /** Whether a pending record can be matched manually to the order. */
    default boolean canMatch(String orderId, JsonNode pendingRecord) throws Exception { return false; }

    /** Manually matches a recorded return to the order; unsupported by default. */
    default JsonNode confirmRecorded(String orderId, String pendingRecordId) throws Exception {
        throw new IllegalStateException("This return cannot be matched manually.");
    }
}
