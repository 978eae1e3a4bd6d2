package com.alnomex.server;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Identity of this local server. */
public record ServerIdentity(UUID serverId) {
  public ServerIdentity {
    // A server id is required for every identity.
    Objects.requireNonNull(serverId, "serverId");
  }

  /** Server info data object for this local server. */
  public Map<String, Object> data() {
    // Immutable map; readiness is always SETUP_REQUIRED and only server.info is advertised.
    return Map.of(
        "protocol_version", 1,
        "server_id", this.serverId.toString(),
        "server_kind", "LOCAL",
        "api_contract_version", 1,
        "min_client_contract_version", 1,
        "capabilities", List.of("server.info"),
        "readiness", "SETUP_REQUIRED"
    );
  }
}
