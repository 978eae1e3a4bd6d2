/*
 * Exposes the tables-and-areas setup to the server workspace as read-only. It implements
 * DiningSetupOperations by passing load straight to the shared ServiceStaffWorkspaceReads. detail,
 * save, delete, checkRequest and clearReviewed all throw the same access exception. pending
 * returns null instead of throwing.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.dining.application.DiningSetupOperations;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;

final class ServiceStaffTables implements DiningSetupOperations {
    private final ServiceStaffWorkspaceReads reads;

    ServiceStaffTables(ServiceStaffWorkspaceReads reads) {
        this.reads = reads;
    }

    @Override
    public DiningSetupOperations.Snapshot load() throws Exception {
        return reads.setup();
    }

    @Override
    public DiningSetupRecord detail(DiningSetupRecord.Kind kind, String id) throws Exception {
        throw denied();
    }

    @Override
    public DiningSetupOperations.Saved save(DiningSetupRecord original, ObjectNode proposed) throws Exception {
        throw denied();
    }

    @Override
    public DiningSetupOperations.Saved delete(DiningSetupRecord original) throws Exception {
        throw denied();
    }

    @Override
    public DiningSetupOperations.Saved checkRequest() throws Exception {
        throw denied();
    }

    @Override
    public DiningSetupOperations.Recovery pending() {
        return null;
    }

    @Override
    public void clearReviewed() throws Exception {
        throw denied();
    }

    /**
     * Builds the exception rather than throwing it, so each override can write throw denied() and
     * the compiler sees the method end without a return value.
     */
    private ServiceStaffAccessException denied() {
        return new ServiceStaffAccessException("Tables & areas is read-only in the server workspace.");
    }
}
