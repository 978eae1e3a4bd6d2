/*
 * Decides whether a paired local device may print to one output by checking the station JSON in
 * order. The client's grant must be an object, its allowedOutputIds must list outputId, the
 * station's sharedOutputIds must also list it when that array exists, and the station flag for the
 * purpose must be true. Each failure throws a 403 problem.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

record PairedLocalPrintChannel(String queueClient, String outputId, String purpose)
        implements RemotePrintChannel {
    @Override public String name() { return "paired-local"; }
    @Override public String profileId() { return outputId; }
    @Override public String setupChangedMessage() {
        return "Printer setup changed. Refresh this Print Station before printing.";
    }

    @Override
    public void authorize(ObjectNode station) throws SharedPrintAgent.Problem {
        JsonNode grant = station.path("clients").path(queueClient);
        if (!grant.isObject()) throw new SharedPrintAgent.Problem(403, "CLIENT_DENIED",
                "This device is not approved for this Print Station.");
        boolean granted = false, shared = false;
        for (JsonNode value : grant.path("allowedOutputIds")) if (outputId.equals(value.asText())) granted = true;
        for (JsonNode value : station.path("sharedOutputIds")) if (outputId.equals(value.asText())) shared = true;
        // Without a sharedOutputIds list, the client grant alone decides.
        if (!granted || !shared && station.path("sharedOutputIds").isArray())
            throw new SharedPrintAgent.Problem(403, "OUTPUT_DENIED",
                    "This device is not approved for that printer output.");
        // Any purpose other than exactly RECEIPT checks the labels flag. A missing flag reads as
        // false and denies the request.
        String permission = purpose.equals("RECEIPT") ? "receipts" : "labels";
        if (!station.path(permission).asBoolean())
            throw new SharedPrintAgent.Problem(403, "OUTPUT_DENIED",
                    "This output is no longer permitted for the station account.");
    }
}
