package com.alnomex.desktop;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last realtime connection details per store, so reconnecting the same store does not
 * ask the API again. Cleared when the session ends.
 */
final class PusherBootstrapCache {
    private final Map<String, PusherBootstrap> values = new HashMap<>();
    private long generation;

    /** Returns the saved details for the api's store, reading and saving them when none are saved. */
    PusherBootstrap load(CloudMessagingApi api) throws Exception {
        String store = api.storeId();
        long seen;
        synchronized (this) {
            PusherBootstrap saved = values.get(store);
            if (saved != null) return saved;
            seen = generation;
        }
        PusherBootstrap fresh = api.bootstrap();
        synchronized (this) { if (generation == seen) values.put(store, fresh); }
        return fresh;
    }

    /** Forgets the details of one store, e.g. after the server refused a subscription. */
    synchronized void invalidate(String storeId) {
        generation++;
        values.remove(storeId);
    }

    synchronized void clear() {
        generation++;
        values.clear();
    }
}
