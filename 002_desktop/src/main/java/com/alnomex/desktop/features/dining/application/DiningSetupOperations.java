/*
 * Declares the operations that load, read, save and delete dining tables and areas, and that check
 * on or clear a request held for recovery. Snapshot carries the store, a writable flag, separate
 * table and area lists and any pending Recovery. Save and delete both report through Saved, whose
 * deleted flag tells the two outcomes apart.
 */
package com.alnomex.desktop.features.dining.application;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;

import java.util.List;

public interface DiningSetupOperations {
    Snapshot load() throws Exception;

    DiningSetupRecord detail(DiningSetupRecord.Kind kind, String id) throws Exception;

    Saved save(DiningSetupRecord record, ObjectNode fields) throws Exception;
    Saved delete(DiningSetupRecord record) throws Exception;
    Saved checkRequest() throws Exception;

    Recovery pending() throws Exception;
    void clearReviewed() throws Exception;

    record Snapshot(StoreProfile store, boolean writable, List<DiningSetupRecord> tables,
                    List<DiningSetupRecord> areas, Recovery recovery) {
        public Snapshot {
            // Both lists are copied into unmodifiable lists, so a null list or a null element
            // makes construction fail.
            tables = List.copyOf(tables); areas = List.copyOf(areas);
        }
    }

    record Saved(DiningSetupRecord record, boolean deleted) {}

    record Recovery(String action, String description, boolean sent) {}
}
