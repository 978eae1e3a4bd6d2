/*
 * Defines how a remote print source is named, authorized and validated. certify validates a
 * document with the channel's profile and its adjusted station, and commit lets a channel wrap the
 * step that records a job, by default just running it.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;

import java.io.IOException;

interface RemotePrintChannel {
    String name();
    String queueClient();
    String profileId();
    String setupChangedMessage();
    void authorize(ObjectNode station) throws SharedPrintAgent.Problem;

    /**
     * Hook used by certify; the default passes the station through unchanged.
     */
    default ObjectNode validationStation(ObjectNode station) { return station; }

    default ObjectNode certify(
        JsonNode document,
        ObjectNode station,
        LocalStore local,
        ReceiptBranding branding
    ) throws IOException {
        return SharedPrintDocument.validate(document, validationStation(station), local, profileId(), branding);
    }

    default ObjectNode commit(Commit commit) throws IOException { return commit.run(); }

    @FunctionalInterface
    interface Commit {
        ObjectNode run() throws IOException;
    }
}
