/*
 * Declares the dining-session operations: loading a snapshot of sessions, reading one session or
 * one of its orders, preparing a bill, and settling that bill with payments. It also covers
 * reading, resuming and acknowledging a recovery record. A Bill from prepare is what settle takes.
 * Snapshot copies its session list, and Bill deep-copies every bank node, so later edits by the
 * caller do not reach either record.
 */
package com.alnomex.desktop.features.dining.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.features.dining.model.DiningSessionRecord;
import com.alnomex.desktop.features.dining.model.DiningSettlement;
import com.alnomex.desktop.features.sales.model.OrderRecord;

import java.util.List;

public interface DiningSessionsOperations {
    Snapshot load() throws Exception;
    DiningSessionRecord detail(String id) throws Exception;

    OrderRecord order(String sessionId, String orderId) throws Exception;

    Bill prepare(String id) throws Exception;
    RecoveryRecord settle(Bill bill, List<DiningSettlement.Payment> payments, boolean confirmed) throws Exception;
    RecoveryRecord pending() throws Exception;
    RecoveryRecord resume() throws Exception;
    void acknowledge() throws Exception;

    record Snapshot(StoreProfile store, List<DiningSessionRecord> sessions, RecoveryRecord pending) {
        public Snapshot { sessions = List.copyOf(sessions); }
    }

    record Bill(DiningSessionRecord session, List<JsonNode> banks) {
        /**
         * Each bank node is deep-copied so the Bill keeps its own bank data. A null banks list
         * fails here with an exception.
         */
        public Bill { banks = banks.stream().<JsonNode>map(JsonNode::deepCopy).toList(); }
    }
}
