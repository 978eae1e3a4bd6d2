/*
 * Turns an outlet JSON node into an immutable outlet with its stations, reading the id and name
 * and then building a station from each entry of active_stations.
 */
package com.alnomex.desktop.features.retail.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

/** Outlet together with its active stations. */
public record OutletChoice(
    String id, String name, java.util.List<StationChoice> stations) {
  public record StationChoice(String id, String name) {
    public static StationChoice from(JsonNode node) {
      return new StationChoice(Json.text(node, "id"), Json.text(node, "station_name"));
    }
  }

  public static OutletChoice from(JsonNode node) {
    var stations = new java.util.ArrayList<StationChoice>();
    // A missing active_stations field iterates as empty, giving an outlet with no stations.
    for (var station : node.path("active_stations")) stations.add(StationChoice.from(station));
    return new OutletChoice(
        Json.text(node, "id"), Json.text(node, "name"), java.util.List.copyOf(stations));
  }
}
