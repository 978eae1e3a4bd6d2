/*
 * Turns an order JSON into a Prepared receipt whose rendered pages can be shown, described and
 * printed; warm and invalidate do nothing by default.
 */
package com.alnomex.desktop.features.retail.application;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.util.List;

public interface ReceiptOutput {

    default void warm() throws Exception {
    }

    default void invalidate() {
    }

    Prepared prepare(JsonNode order) throws Exception;

    /** Prepares a combined receipt for a Dining session; unsupported by default. */
    default Prepared prepareDining(JsonNode session) throws Exception {
        // Only implementations that override this method support combined Dining receipts.
        throw new UnsupportedOperationException("Combined Dining receipts are unavailable in this mode.");
    }

    /**
     * Result of prepare; pages holds the rendered images.
     */
    interface Prepared {

        List<BufferedImage> pages();

        boolean printable();

        String description();

        String print() throws Exception;
    }
}
