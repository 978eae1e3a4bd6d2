/*
 * Checks that the home screen's text helpers take their words from the message catalog and fill in
 * each order's values: the countdown, the order's name and the text for every failure reason.
 */
package com.alnomex.desktop.features.home.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class HomeTextTest {
    @Test
    void countdownsOrderNamesAndFailuresReadTheCatalogWithTheirValues() {
        // A fixed instant keeps both countdowns repeatable.
        Instant now = Instant.parse("2026-12-17T10:00:00Z");
        // 90061 seconds is 86400 + 3600 + 60 + 1, which is one day, one hour, one minute and one
        // second, so the countdown reads "1d 01:01:01".
        MonitoredOrder due = new MonitoredOrder(Json.MAPPER.createObjectNode().put("id", "7"), now.plusSeconds(90061));
        // 61 seconds in the past makes this an overdue order. Its text is checked against the
        // model's own countdown rather than a literal.
        MonitoredOrder late = new MonitoredOrder(Json.MAPPER.createObjectNode().put("id", "8"), now.minusSeconds(61));
        // The catalog's English gives the same words as the model's own countdown.
        assertEquals("Due in 1d 01:01:01", HomeText.countdown(due, now).text());
        assertEquals(late.countdown(now).text(), HomeText.countdown(late, now).text());
        assertEquals("Order #7", HomeText.description(due));
        // The key is composed from the failure's reason: each one has its text.
        for (OperationException.Reason reason : OperationException.Reason.values()) {
            // "Text unavailable." is what Messages returns for a missing key, so a match means
            // some reason has no catalog entry. The reason's name labels the failing case.
            assertNotEquals("Text unavailable.", HomeText.error(new OperationException(reason, "x")).render(), reason.name());
        }
    }
}
