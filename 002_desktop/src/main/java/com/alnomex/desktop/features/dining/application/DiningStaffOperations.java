/*
 * Declares the staff-profile operations: loading profiles together with their account-access view,
 * reading one profile with its access link and stats, and saving, deleting or re-inviting a
 * profile. Other calls check, resume, stop or acknowledge work left for recovery. Mutating calls
 * report through Saved. Recovery lists candidate profiles that a caller can adopt with
 * useCreatedProfile or abandon with stopRemaining when the earlier outcome is uncertain.
 */
package com.alnomex.desktop.features.dining.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.dining.model.DiningStaffAccess;
import com.alnomex.desktop.features.dining.model.DiningStaffProfile;

import java.util.List;

public interface DiningStaffOperations {
    Snapshot load() throws Exception;

    Detail detail(String id, boolean active) throws Exception;

    Saved save(DiningStaffProfile current, String name, String phone, String email, boolean disableInvite,
               String password) throws Exception;
    Saved delete(DiningStaffProfile profile) throws Exception;
    Saved resend(DiningStaffProfile profile) throws Exception;
    Saved checkRequest() throws Exception;
    Saved useCreatedProfile(String id) throws Exception;
    Saved stopRemaining() throws Exception;
    Recovery pending() throws Exception;
    void acknowledge() throws Exception;

    record Snapshot(StoreProfile store, boolean writable, String moduleIssue,
                    List<DiningStaffProfile> profiles, DiningStaffAccess access, String accessIssue,
                    Recovery recovery) {
        public Snapshot { profiles = List.copyOf(profiles); }
    }

    record Detail(DiningStaffProfile profile, DiningStaffAccess.Link access, JsonNode stats,
                  String statsIssue) {
        public Detail {
            // A null stats node stays null. Any other node is deep-copied so the caller's tree can
            // change without affecting this record.
            stats = stats == null ? null : stats.deepCopy();
        }

        /**
         * A fresh copy is returned on every read, so callers cannot change the stored stats.
         */
        public JsonNode stats() {
            return stats == null ? null : stats.deepCopy();
        }
    }

    record Saved(DiningStaffProfile profile, String message, boolean deleted, boolean reviewRequired) {
        /**
         * Shorthand for results that never need review: reviewRequired is false.
         */
        public Saved(DiningStaffProfile profile, String message, boolean deleted) {
            this(profile, message, deleted, false);
        }
    }

    record Recovery(String action, String stage, String name, String message,
                    boolean uncertain, boolean reviewable, boolean canStop,
                    List<DiningStaffProfile> candidates) {
        /**
         * The candidate list is copied, so it becomes unmodifiable and must not contain nulls.
         */
        public Recovery { candidates = List.copyOf(candidates); }
    }
}
