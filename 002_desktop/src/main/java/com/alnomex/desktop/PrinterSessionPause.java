package com.alnomex.desktop;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Pauses of the Print Station that a session change recorded in memory and that still have to be
 * saved. begin runs on the event thread, persist in the background, and close saves what is left
 * before the station closes, so a pause is not lost when the window closes first.
 */
final class PrinterSessionPause {
    private final Map<SharedPrintAgent, Long> pending = new IdentityHashMap<>();

    /** Records the revision that SharedPrintAgent.sessionPause returned; a later one replaces it. */
    synchronized void begin(SharedPrintAgent agent, long revision) {
        pending.put(agent, revision);
    }

    /**
     * Saves the recorded pause. The entry is dropped once saved, or when the agent reports it stale
     * because the station was configured again; a failed save keeps it for the next attempt.
     */
    void persist(SharedPrintAgent agent) throws IOException {
        Long revision;
        synchronized (this) { revision = pending.get(agent); }
        if (revision == null) return;
        agent.persistSessionPause(revision);
        synchronized (this) { pending.remove(agent, revision); }
    }

    /** Saves any pause still pending, then closes the agent even when the save fails. */
    void close(SharedPrintAgent agent) throws IOException {
        try {
            persist(agent);
        } finally {
            synchronized (this) { pending.remove(agent); }
            agent.close();
        }
    }
}
