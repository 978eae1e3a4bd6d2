package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection details for the store's live updates: the Pusher app key and cluster, the private or
 * presence channels to join, and the API path that signs each subscription.
 */
record PusherBootstrap(String appKey, String cluster, List<String> channels, String authorizationEndpoint) {
    PusherBootstrap { channels = List.copyOf(channels); }

    /**
     * Reads the "data" object of the realtime connection response. The endpoint must be a path on
     * the API itself, because AlnoMexApi appends it to its own base address.
     */
    static PusherBootstrap from(JsonNode response) throws IOException {
        JsonNode data = response.path("data");
        String key = data.path("app_key").asText(""), cluster = data.path("cluster").asText("");
        String endpoint = data.path("authorization_endpoint").asText("");
        List<String> channels = new ArrayList<>();
        for (JsonNode channel : data.path("channels")) {
            if (!channel.isTextual() || !channel.asText().matches("(private|presence)-[A-Za-z0-9_=@,.;:-]{1,180}"))
                throw new IOException("The live-update connection lists an invalid room.");
            channels.add(channel.asText());
        }
        if (!key.matches("[A-Za-z0-9]{1,64}") || !cluster.matches("[a-z0-9-]{1,32}") || channels.isEmpty()
                || !endpoint.matches("/[A-Za-z0-9/_.-]{1,200}") || endpoint.contains(".."))
            throw new IOException("The live-update connection details are incomplete.");
        return new PusherBootstrap(key, cluster, channels, endpoint);
    }
}
