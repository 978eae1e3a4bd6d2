/*
 * Checks how ApiException turns HTTP status codes into OperationException reasons, and which
 * failures are definitive, meaning a retry is not expected to change the outcome.
 */
package com.alnomex.desktop.infrastructure.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.shared.error.OperationException;

import org.junit.jupiter.api.Test;

class ApiExceptionTest {
    @Test
    void onlyRefusalsThatCannotChangeAreDefinitive() {
        // 412 Precondition Failed maps to CONFLICT.
        assertEquals(OperationException.Reason.CONFLICT, new ApiException(412, "changed").reason());
        // A missing resource is definitive, while an unavailable service may recover.
        assertTrue(new ApiException(404, "gone").definitive());
        assertFalse(new ApiException(503, "down").definitive());
        // A rate limit or request timeout may pass on a retry.
        assertFalse(new ApiException(429, "slow down").definitive());
        assertFalse(new ApiException(408, "timed out").definitive());
        // Reasons built directly carry the same rule: INVALID is definitive and UNAVAILABLE is
        // not.
        assertTrue(new OperationException(OperationException.Reason.INVALID, "bad").definitive());
        assertFalse(new OperationException(OperationException.Reason.UNAVAILABLE, "closed").definitive());
    }
}
