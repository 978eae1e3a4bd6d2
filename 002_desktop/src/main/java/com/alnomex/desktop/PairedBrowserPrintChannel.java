/*
 * Lets a paired browser print only when the station JSON's clients object has a field named by
 * queueClient; otherwise authorize throws a 403 CLIENT_DENIED problem. No output profile applies,
 * so profileId is null.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;

record PairedBrowserPrintChannel(String queueClient) implements RemotePrintChannel {
    @Override public String name() { return "paired-browser"; }
    @Override public String profileId() { return null; }
    @Override public String setupChangedMessage() { return "Station setup changed. Refresh it before printing."; }

    @Override
    public void authorize(ObjectNode station) throws SharedPrintAgent.Problem {
        if (!station.path("clients").has(queueClient))
            throw new SharedPrintAgent.Problem(403, "CLIENT_DENIED", "This browser is not approved for this station. Connect it again.");
    }
}
