/*
 * Loads the store's account scope and its business time zone for the workspace's actor and store
 * in one query.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.WorkspaceKey;

import java.sql.Connection;
import java.time.ZoneId;

public record LocalAccountScope(long storeId, String businessCode, String appId, ZoneId zone) {
	public static LocalAccountScope read(Connection connection, WorkspaceKey workspace) throws Exception {
		// The accounts join adds no columns; it only requires the actor to exist in the same app
		// as the store. Both ids must parse as longs.
		ObjectNode row = LocalRows.one(connection,
				"SELECT s.store_id,s.business_code,s.app_id,b.timezone FROM desktop.store_account_scope s "
						+ "JOIN account.business b ON b.business_code=s.business_code AND b.app_id=s.app_id "
						+ "JOIN account.accounts a ON a.app_id=s.app_id AND a.id=? WHERE s.store_id=?",
				Long.parseLong(workspace.actorId()), Long.parseLong(workspace.storeId()));
		if (row == null)
			throw new IllegalStateException("This store's customer scope has not been prepared. Its local data has been kept.");
		// A missing or blank timezone falls back to UTC; any other value must be a valid zone id
		// or ZoneId.of throws.
		String tz = row.path("timezone").asText("");
		return new LocalAccountScope(row.path("store_id").asLong(), row.path("business_code").asText(),
				row.path("app_id").asText(), ZoneId.of(tz.isBlank() ? "UTC" : tz));
	}
}
