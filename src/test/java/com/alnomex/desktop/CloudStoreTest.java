/*
 * Checks how CloudStore reads a store's operating model and standalone setup status from its JSON
 * context. A padded, lower-case value is still recognised, a missing model falls back to cloud,
 * and an unknown model is refused.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.shared.json.Json;

import org.junit.jupiter.api.Test;

class CloudStoreTest {
    @Test
    void operatingModelIsReadFromTheStoreContext() {
        // The model arrives as " standalone " with surrounding spaces, yet it must resolve to
        // STANDALONE.
        var standalone = CloudStore.from(Json.MAPPER.createObjectNode().put("id", "s1")
                .put("operating_model", " standalone ").put("standalone_setup_status", "pending")).profile();
        assertEquals(OperatingModel.STANDALONE, standalone.operatingModel());
        assertEquals(StandaloneSetupStatus.PENDING, standalone.standaloneSetupStatus());
        // With no operating_model key at all, the profile reports CLOUD.
        assertEquals(OperatingModel.CLOUD, CloudStore.from(Json.MAPPER.createObjectNode().put("id", "s2")).profile().operatingModel());
        // An unrecognised value such as "hybrid" is rejected with IllegalArgumentException instead
        // of falling back to a default.
        assertThrows(IllegalArgumentException.class,
                () -> CloudStore.from(Json.MAPPER.createObjectNode().put("operating_model", "hybrid")).profile());
    }
}
