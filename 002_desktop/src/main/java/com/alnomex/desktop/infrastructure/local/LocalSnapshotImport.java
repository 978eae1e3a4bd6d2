/*
 * Loads a downloaded JSON store snapshot into an empty local database, then later confirms that
 * its images are present. importData checks the bytes and the snapshot's identity before it opens
 * a transaction. Inside the transaction the workspace must still be PREPARING, and a snapshot
 * already imported under the same hash is a no-op. The snapshot's tables must match the local
 * account and marketplace tables exactly, and all of them must be empty. Rows are then inserted in
 * foreign-key order, ownership is checked, PENDING media rows are recorded, and the transfer is
 * stored. verifyMedia runs afterwards and moves the transfer to VERIFIED once every image is READY
 * and passes its check.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LocalSnapshotImport {
  /**
   * Parsing is strict. Duplicate JSON keys fail, decimals parse as BigDecimal so their values stay
   * exact, and any content after the root value fails.
   */
  private static final ObjectMapper JSON = new ObjectMapper()
      .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
      .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
  private final StoreDatabase database;
  private final WorkspaceKey workspace;
  private final Clock clock;

  public LocalSnapshotImport(StoreDatabase database, WorkspaceKey workspace, Clock clock) {
    this.database = database;
    this.workspace = workspace;
    this.clock = clock;
  }

  public JsonNode importData(String transferId, byte[] bytes, String expectedHash) throws Exception {
    // These checks run before any parsing. The payload must be non-empty and at most 128 MiB, and
    // the expected hash must be 64 lowercase hex digits equal to the hash computed from the bytes.
    if (bytes == null || bytes.length == 0 || bytes.length > 128 * 1024 * 1024
        || expectedHash == null || !expectedHash.matches("[a-f0-9]{64}")
        || !expectedHash.equals(LocalMedia.hash(bytes))) {
      throw new IOException("The downloaded store is incomplete. Retry its download.");
    }
    JsonNode snapshot = JSON.readTree(bytes);
    // The snapshot must name this transfer and this workspace's environment, store and actor, and
    // it must carry arrays for both tables and media.
    if (!"alnomex-offline-snapshot/v1".equals(snapshot.path("format").asText())
        || !transferId.equals(snapshot.path("baseline_id").asText())
        || !workspace.environment().equals(snapshot.path("environment").asText())
        || !workspace.storeId().equals(snapshot.path("store_id").asText())
        || !workspace.actorId().equals(snapshot.path("actor_id").asText())
        || !snapshot.path("tables").isArray() || !snapshot.path("media").isArray()) {
      throw new IOException("The downloaded data belongs to a different store or setup.");
    }
    database.transaction(c -> {
      // The workspace state is checked again inside the transaction, so every write below sees the
      // same state that was checked.
      requirePreparing(c);
      ObjectNode transfer = LocalRows.one(c,
          "SELECT state,manifest_hash FROM desktop.transfer WHERE transfer_id=? AND direction='TO_OFFLINE'",
          transferId);
      // Repeating an import with the same hash returns without writing anything. A different hash
      // for a transfer that is already imported is refused.
      if (transfer != null && Set.of("IMPORTED", "VERIFIED").contains(transfer.path("state").asText())) {
        if (!expectedHash.equals(transfer.path("manifest_hash").asText())) {
          throw new IOException("The saved setup already has a different download.");
        }
        return null;
      }
      Map<String, Table> definitions = definitions(c);
      Map<String, JsonNode> incoming = new LinkedHashMap<>();
      for (JsonNode part : snapshot.path("tables")) {
        String name = part.path("schema").asText() + "." + part.path("table").asText();
        // put returns the earlier value when a table name repeats, so a non-null result marks a
        // duplicate. Unknown names fail before put runs.
        if (!definitions.containsKey(name) || incoming.put(name, part.path("rows")) != null
            || !part.path("rows").isArray()) {
          throw new IOException("The download contains unsupported or repeated business tables.");
        }
      }
      // With the loop above, this means each local table appears exactly once in the snapshot.
      if (!incoming.keySet().equals(definitions.keySet())) {
        throw new IOException("The complete supported store data was not included in the download.");
      }
      for (Table table : definitions.values()) {
        // Table names here come from database metadata, not from the snapshot. A single row in any
        // table aborts the import.
        if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM " + table.name()).path("n").asLong() != 0L) {
          throw new IOException("This database already contains business data. Resume its original setup; it will not be overwritten.");
        }
      }
      // Parent tables are filled before the tables that reference them.
      for (Table table : ordered(definitions)) insert(c, table, incoming.get(table.name()));
      // The ownership checks query the rows just inserted. A failure throws from inside the
      // transaction.
      verifyScope(c, snapshot);
      LocalRows.execute(c,
          "INSERT INTO desktop.store_account_scope(store_id,business_code,app_id) VALUES (?,?,?)",
          Long.parseLong(workspace.storeId()), snapshot.path("business_code").asText(),
          snapshot.path("app_id").asText());
      LocalAccountScope.read(c, workspace);
      Set<String> mediaIds = new HashSet<>();
      for (JsonNode image : snapshot.path("media")) {
        String service = image.path("service").asText();
        String id = image.path("id").asText();
        LocalMedia.reference(database.layout().key(), service, id);
        // Images are identified by service plus id, so the same id under two services counts as
        // two images.
        if (!mediaIds.add(service + ":" + id)) {
          throw new IOException("The download repeats an image identity.");
        }
        // Each manifest row starts PENDING with an empty path and a zero size. verifyMedia refuses
        // to finish until every row is READY.
        LocalRows.execute(c,
            "INSERT INTO desktop.media_manifest(source_service,media_id,relative_path,content_type,byte_count,sha256,state) VALUES (?,?,'','',0,'','PENDING')",
            service, id);
      }
      // An existing transfer row that is in neither IMPORTED nor VERIFIED state is overwritten
      // rather than duplicated.
      if (transfer == null) {
        LocalRows.execute(c,
            "INSERT INTO desktop.transfer(transfer_id,direction,state,manifest_hash,updated_at) VALUES (?,'TO_OFFLINE','IMPORTED',?,?)",
            transferId, expectedHash, clock.instant());
      } else {
        LocalRows.execute(c,
            "UPDATE desktop.transfer SET state='IMPORTED',manifest_hash=?,updated_at=? WHERE transfer_id=?",
            expectedHash, clock.instant(), transferId);
      }
      LocalRows.execute(c, "UPDATE desktop.workspace SET baseline_id=?,updated_at=? WHERE id=1",
          transferId, clock.instant());
      return null;
    });
    // The parsed snapshot is returned on both paths, including the no-op re-import.
    return snapshot;
  }

  /**
   * Requires an imported transfer. Any manifest row that is not READY aborts the check, and every
   * blob is checked through verifiedPath before the state becomes VERIFIED. Calling it again on a
   * VERIFIED transfer repeats the check.
   */
  public void verifyMedia(String transferId) throws Exception {
    database.transaction(c -> {
      requirePreparing(c);
      ObjectNode transfer = LocalRows.one(c,
          "SELECT state FROM desktop.transfer WHERE transfer_id=? AND direction='TO_OFFLINE'",
          transferId);
      if (transfer == null || !Set.of("IMPORTED", "VERIFIED").contains(transfer.path("state").asText())) {
        throw new IOException("Finish importing the store before checking its images.");
      }
      LocalMedia media = new LocalMedia(database);
      for (JsonNode image : LocalRows.query(c,
          "SELECT source_service,media_id,state FROM desktop.media_manifest")) {
        if (!"READY".equals(image.path("state").asText())) {
          throw new IOException("Some store images are still downloading. Retry setup to finish them.");
        }
        LocalMedia.Blob blob = media.find(c, image.path("source_service").asText(), image.path("media_id").asText());
        LocalMedia.verifiedPath(database.layout(), blob);
      }
      LocalRows.execute(c, "UPDATE desktop.transfer SET state='VERIFIED',updated_at=? WHERE transfer_id=?",
          clock.instant(), transferId);
      return null;
    });
  }

  /**
   * Setup is accepted only when workspace row 1 exists in PREPARING for this environment and
   * store, and no command results or operator grants have been recorded yet.
   */
  private void requirePreparing(Connection c) throws Exception {
    ObjectNode state = LocalRows.one(c, "SELECT * FROM desktop.workspace WHERE id=1");
    if (state == null || !"PREPARING".equals(state.path("lifecycle").asText())
        || !workspace.environment().equals(state.path("environment").asText())
        || !workspace.storeId().equals(state.path("store_id").asText())
        || LocalRows.one(c, "SELECT COUNT(*) AS n FROM desktop.command_result").path("n").asLong() != 0L
        || LocalRows.one(c, "SELECT COUNT(*) AS n FROM desktop.operator_grant").path("n").asLong() != 0L) {
      throw new IOException("This store cannot accept a setup download. Its saved data has been kept.");
    }
  }

  /**
   * Confirms that every inserted row belongs to this store and business. The final profile read
   * throws NOT_FOUND if the store's own row was not included.
   */
  private void verifyScope(Connection c, JsonNode snapshot) throws Exception {
    if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM marketplace.stores WHERE id<>?",
        Long.parseLong(workspace.storeId())).path("n").asLong() != 0L
        || LocalRows.one(c, "SELECT COUNT(*) AS n FROM account.business WHERE business_code<>? OR app_id<>?",
        snapshot.path("business_code").asText(), snapshot.path("app_id").asText()).path("n").asLong() != 0L) {
      throw new IOException("The downloaded store contains another business's records.");
    }
    for (String table : List.of("customers", "customer_groups", "media_library",
        "loyalty_redemption_rules", "custom_shipping_config")) {
      // A comparison with NULL is not true, so business_code<>? alone would let NULL-owned rows
      // through. The explicit IS NULL tests catch them.
      if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM account." + table
          + " WHERE business_code<>? OR app_id<>? OR business_code IS NULL OR app_id IS NULL",
          snapshot.path("business_code").asText(), snapshot.path("app_id").asText()).path("n").asLong() != 0L) {
        throw new IOException("The downloaded customer data contains records outside this business.");
      }
    }
    if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM account.shipping_services WHERE owner_business_code<>? OR app_id<>? OR owner_business_code IS NULL OR app_id IS NULL",
        snapshot.path("business_code").asText(), snapshot.path("app_id").asText()).path("n").asLong() != 0L) {
      throw new IOException("The downloaded delivery services belong to another business.");
    }
    // Each loyalty history entry must point to a customer of this same business and app, not
    // merely carry the right business code.
    if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM account.loyalty_reward_history h WHERE h.business_code<>? OR h.business_code IS NULL OR NOT EXISTS(SELECT 1 FROM account.customers c WHERE c.id=h.customer_id AND c.business_code=? AND c.app_id=?)",
        snapshot.path("business_code").asText(), snapshot.path("business_code").asText(),
        snapshot.path("app_id").asText()).path("n").asLong() != 0L) {
      throw new IOException("The downloaded loyalty history contains another business's customer records.");
    }
    // A return record must be for this store and must reference an order of that same store.
    if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM marketplace.order_return_records r WHERE r.store_id<>? OR NOT EXISTS(SELECT 1 FROM marketplace.orders o WHERE o.id=r.order_id AND o.store_id=r.store_id)",
        Long.parseLong(workspace.storeId())).path("n").asLong() != 0L) {
      throw new IOException("The downloaded return records belong to another store or order.");
    }
    // Each return item's order item and return order item, where set, must belong to the order of
    // the item's return record.
    if (LocalRows.one(c, "SELECT COUNT(*) AS n FROM marketplace.order_return_record_items i JOIN marketplace.order_return_records r ON r.id=i.order_return_record_id WHERE (i.order_item_id IS NOT NULL AND NOT EXISTS(SELECT 1 FROM marketplace.order_items o WHERE o.id=i.order_item_id AND o.order_id=r.order_id)) OR (i.return_order_item_id IS NOT NULL AND NOT EXISTS(SELECT 1 FROM marketplace.order_items o WHERE o.id=i.return_order_item_id AND o.order_id=r.order_id))")
        .path("n").asLong() != 0L) {
      throw new IOException("The downloaded return items do not belong to their original order.");
    }
    LocalStoreProfile.read(c, workspace.storeId());
  }

  /**
   * Holds the qualified table name, its columns in metadata order keyed by name, and the qualified
   * names of the tables it references, excluding itself.
   */
  private record Table(String name, Map<String, LocalRecordWriter.Column> columns, Set<String> dependencies) {
  }

  private static Map<String, Table> definitions(Connection c) throws Exception {
    Map<String, Table> result = new LinkedHashMap<>();
    for (String schema : List.of("account", "marketplace")) {
      try (ResultSet tables = c.getMetaData().getTables(null, schema, null, new String[] {"BASE TABLE"})) {
        while (tables.next()) {
          String name = tables.getString("TABLE_NAME");
          Map<String, LocalRecordWriter.Column> columns = new LinkedHashMap<>();
          try (ResultSet fields = c.getMetaData().getColumns(null, schema, name, null)) {
            while (fields.next()) {
              columns.put(fields.getString("COLUMN_NAME"), new LocalRecordWriter.Column(
                  fields.getString("COLUMN_NAME"), fields.getInt("DATA_TYPE"),
                  fields.getInt("COLUMN_SIZE"), fields.getInt("DECIMAL_DIGITS"),
                  fields.getInt("NULLABLE") != 0));
            }
          }
          Set<String> dependencies = new LinkedHashSet<>();
          try (ResultSet keys = c.getMetaData().getImportedKeys(null, schema, name)) {
            while (keys.next()) {
              String target = keys.getString("PKTABLE_SCHEM") + "." + keys.getString("PKTABLE_NAME");
              // Self-references are left out here so that ordering cannot stall on them. insert
              // handles them instead by retrying rows.
              if (!target.equals(schema + "." + name)) dependencies.add(target);
            }
          }
          result.put(schema + "." + name, new Table(schema + "." + name, columns, dependencies));
        }
      }
    }
    return result;
  }

  /**
   * Orders tables in repeated passes, adding each table once all its dependencies are placed.
   * Example: A references B and A comes first in the map; pass one skips A and adds B, and pass
   * two adds A. A cycle, or a reference to a table outside the two schemas, stops progress and
   * throws.
   */
  private static List<Table> ordered(Map<String, Table> definitions) throws IOException {
    List<Table> result = new ArrayList<>();
    Set<String> done = new HashSet<>();
    while (result.size() < definitions.size()) {
      int previous = result.size();
      for (Table table : definitions.values()) {
        if (!done.contains(table.name()) && done.containsAll(table.dependencies())) {
          result.add(table);
          done.add(table.name());
        }
      }
      if (previous == result.size()) {
        throw new IOException("This data version requires an updated import order.");
      }
    }
    return result;
  }

  private static void insert(Connection c, Table table, JsonNode rows) throws Exception {
    // Every row of a table is held in memory, so a table is limited to 100,000 rows.
    if (rows.size() > 100_000) {
      throw new IOException("This table needs a larger-store preparation.");
    }
    List<JsonNode> pending = new ArrayList<>();
    rows.forEach(pending::add);
    List<LocalRecordWriter.Column> columns = new ArrayList<>(table.columns().values());
    // Column names are quoted to keep their exact case. The same list order drives both the column
    // names and the bound parameters.
    String names = String.join(",", columns.stream().map(column -> "\"" + column.name() + "\"").toList());
    String markers = String.join(",", Collections.nCopies(columns.size(), "?"));
    int passes = 0;
    while (!pending.isEmpty()) {
      // Each pass inserts at least one row or the method fails, and there are at most 128 passes.
      // For example, a child row listed before its parent in the same table fails on pass one and
      // is inserted on pass two.
      if (++passes > 128) {
        throw new IOException("The saved reference chain needs review before this store can be imported.");
      }
      int previous = pending.size();
      try (PreparedStatement sql = c.prepareStatement(
          "INSERT INTO " + table.name() + " (" + names + ") VALUES (" + markers + ")")) {
        Iterator<JsonNode> iterator = pending.iterator();
        while (iterator.hasNext()) {
          JsonNode row = iterator.next();
          Set<String> fields = new HashSet<>();
          row.fieldNames().forEachRemaining(fields::add);
          // A row must have exactly the table's columns, with none missing and none extra.
          if (!row.isObject() || !fields.equals(table.columns().keySet())) {
            throw new IOException("The downloaded fields don't match this version of " + table.name() + ".");
          }
          for (int index = 0; index < columns.size(); index++) {
            LocalRecordWriter.bind(sql, index + 1, columns.get(index), row.get(columns.get(index).name()));
          }
          try {
            sql.executeUpdate();
            iterator.remove();
          } catch (SQLException error) {
            // A row whose referenced row in the same table is not inserted yet is retried on the next pass.
            if (!"23506".equals(error.getSQLState())) throw error;
          }
        }
      }
      // A full pass with no successful insert means the remaining rows reference rows that are not
      // in the snapshot.
      if (previous == pending.size()) {
        throw new IOException("Some saved references are missing from " + table.name()
            + ". Setup has stopped without activating the store.");
      }
    }
  }
}
