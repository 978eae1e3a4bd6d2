/*
 * Writes product-related rows to the local database and records a change entry for each one, all
 * tagged with one operation id. Every create, update and delete first touches the table and then
 * calls changed, so the change log only gains an entry once the row write has succeeded. The actor
 * id, role and timestamp are fixed when the instance is built and shared by every record it
 * writes. stock builds a stock-adjustment audit row and saves it through create, so that row also
 * gets its own CREATE entry.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

final class ProductChanges {
	final Connection connection;
	final LocalRecordWriter writer;
	final long storeId;
	final long actorId;
	final String operationId;
	final String now;
	final AccessPolicy access;

	ProductChanges(Connection connection, long storeId, AccessPolicy access,
	               String operationId, Instant now) {
		this.connection = connection;
		this.storeId = storeId;
		this.access = access;
		// The actor id is stored as text in the access snapshot, so a non-numeric value fails here
		// with NumberFormatException.
		this.actorId = Long.parseLong(access.snapshot().actorId());
		this.operationId = operationId;
		// Instant.toString gives ISO-8601 UTC text; with truncation, 12:00:00.123456Z becomes
		// 12:00:00.123Z. This value stamps every audit row this instance writes.
		this.now = now.truncatedTo(ChronoUnit.MILLIS).toString();
		this.writer = new LocalRecordWriter(connection);
	}

	long create(LocalRecordWriter.Table table, ObjectNode fields) throws Exception {
		long id = LocalCommands.nextId(connection, table.entity());
		writer.insert(table, id, fields);
		changed(table, id, "CREATE");
		return id;
	}

	void update(LocalRecordWriter.Table table, long id, ObjectNode fields) throws Exception {
		// The table's entity name is put directly into the SQL text; only the id is bound as a
		// parameter.
		ObjectNode before = LocalRows.one(connection,
				"SELECT * FROM " + table.entity() + " WHERE id=?", id);
		if (before == null)
			throw new IllegalArgumentException("The product record is no longer available.");
		ObjectNode changes = Json.MAPPER.createObjectNode();
		// Only fields whose new value differs from the stored one, as judged by
		// ProductDocument.same, are kept; a key with no stored column compares against null.
		fields.fields().forEachRemaining(field -> {
			if (!ProductDocument.same(before.get(field.getKey()), field.getValue()))
				changes.set(field.getKey(), field.getValue());
		});
		// When nothing differs, no row is written and no UPDATE entry is logged.
		if (!changes.isEmpty()) {
			writer.update(table, id, changes);
			changed(table, id, "UPDATE");
		}
	}

	void delete(LocalRecordWriter.Table table, long id) throws Exception {
		try (PreparedStatement sql = connection.prepareStatement(
				"DELETE FROM " + table.entity() + " WHERE id=?")) {
			sql.setLong(1, id);
			// Zero affected rows means the record is already gone, so this fails before any DELETE
			// entry is logged.
			if (sql.executeUpdate() != 1)
				throw new IllegalArgumentException(
						"The product record is no longer available.");
		}
		changed(table, id, "DELETE");
	}

	void changed(LocalRecordWriter.Table table, long id, String action) throws Exception {
		LocalCommands.changed(connection, table.entity(), Long.toString(id), action,
				operationId, null);
	}

	void stock(long productId, String variant, int before, int after, String reason)
			throws Exception {
		// An unchanged quantity writes no audit row at all.
		if (before == after) return;
		String explanation = reason == null || reason.isBlank()
				? "QUANTITY_UPDATE" : reason;
		ObjectNode actor = Json.MAPPER.createObjectNode()
				.put("id", actorId)
				.put("role", access.role());
		ObjectNode audit = Json.MAPPER.createObjectNode()
				.put("product_id", productId)
				.put("adjustment_type", after > before ? "INCREASE" : "DECREASE")
				.put("before_qty", before).put("after_qty", after)
				.put("reason", explanation).put("status", "ACTIVE")
				.put("created_at", now).put("updated_at", now)
				.put("user_id", actorId)
				.put("staff_role", access.role())
				.put("staff_json", actor.toString());
		// combination_name is set only for stock held by a variant.
		if (variant != null) audit.put("combination_name", variant);
		create(LocalRecordWriter.Table.STOCK_ADJUSTMENT, audit);
	}
}
