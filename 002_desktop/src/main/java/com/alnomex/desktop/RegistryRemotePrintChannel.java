/*
 * Registry print channel for one store, purpose and profile: it names the queue client, checks a
 * station account against the store and the purpose, and marks the station used for document
 * validation as acting for the registry.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;

record RegistryRemotePrintChannel(String storeId, String purpose, String profileId) implements RemotePrintChannel {
    @Override
    public String name() { return "registry-jwe"; }

    @Override
    public String queueClient() {
        var base = "registry:" + storeId + ":" + purpose;
        // Same scheme as the key scope with a registry prefix, e.g. (s1, RECEIPT, receipt) gives
        // registry:s1:RECEIPT, so the default profile adds no suffix.
        return profileId.equals(purpose.toLowerCase(Locale.ROOT)) ? base : base + ":" + profileId;
    }

    @Override
    public String setupChangedMessage() { return "Printer setup changed. Reconnect before printing."; }

    @Override
    public void authorize(ObjectNode station) throws SharedPrintAgent.Problem {
        if (!storeId.equals(station.path("store").path("id").asText())) {
            throw new SharedPrintAgent.Problem(403, "WRONG_PRINTER", "This request belongs to a different printer or store.");
        }
        // RECEIPT needs the receipts flag; every other purpose is checked against labels.
        var permission = purpose.equals("RECEIPT") ? "receipts" : "labels";
        if (!station.path(permission).asBoolean()) {
            throw new SharedPrintAgent.Problem(403, "PURPOSE_DENIED", "This print purpose is not permitted for the station account.");
        }
    }

    @Override
    public ObjectNode validationStation(ObjectNode station) {
        // Works on a copy so the caller's station node keeps its own actorId.
        var copy = station.deepCopy();
        copy.put("actorId", "registry");
        return copy;
    }
}
