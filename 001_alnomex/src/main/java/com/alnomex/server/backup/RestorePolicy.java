/*
 * Classifies every table a restore accepts under one of four dispositions and checks a backup's
 * table set and column layouts against that classification. The schema tables, host, the portable
 * list, host_setup and the reset list are gathered into one map, and class initialisation fails if
 * a name appears twice. validateInventory requires the backup's tables to match that map's keys
 * exactly. backupDataTables picks the schema tables plus the portable tables that exist at a given
 * schema version. The column sets for host and host_setup are fixed, and host takes only profile
 * from the backup.
 */
package com.alnomex.server.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Fixed restore table policy. Unclassified or missing tables fail inventory validation. */
public final class RestorePolicy {
	/**
	 * TARGET_MACHINE covers the schema tables and host_setup, PROFILE_PROJECTION covers only host,
	 * and RESET covers the RESET list.
	 */
	public enum Disposition { PORTABLE, PROFILE_PROJECTION, TARGET_MACHINE, RESET }
	public record Table(String name, Disposition disposition) {}

	/**
	 * This order is the order backupDataTables returns. Each entry gets a first schema version,
	 * defaulting to 1.
	 */
	private static final List<String> PORTABLE = List.of(
			"operators", "categories", "warehouses", "product_types", "product_references", "products", "product_children", "product_stock_history",
			"customers", "customer_groups", "customer_group_members", "customer_addresses", "discounts", "receiving_banks", "bank_accounts",
			"customer_credit_qualifications", "receipt_config", "registers", "register_summaries", "register_reconciliations", "dining_locations", "restaurant_tables",
			"dining_sessions", "orders", "order_line_ledger", "order_return_records", "order_return_items", "manual_payments", "manual_payment_corrections",
			"store_settings", "receipt_settings", "media_blobs", "media_entries", "store_printers"
	);
	private static final List<String> RESET = List.of("sessions", "login_attempts", "command_receipts", "outbox", "media_uploads");
	/**
	 * Static fields initialise top to bottom, and these two read PORTABLE and RESET, so they must
	 * stay below those lists.
	 */
	private static final Map<String, Integer> FIRST_SCHEMA_VERSION = firstSchemaVersions();
	/**
	 * Map.copyOf drops the LinkedHashMap's insertion order, so iteration over tables() has no
	 * fixed order.
	 */
	private static final Map<String, Table> TABLES = buildTables();
	private static final Set<String> HOST_COLUMNS = Set.of("id", "server_id", "store_id", "profile", "signing_key", "created_at");
	private static final Set<String> HOST_SETUP_COLUMNS = Set.of("id", "operation_id", "owner_cloud_id", "owner_local_id", "issued_at", "expires_at", "last_observed_at", "state");
	private RestorePolicy() {}

	public static Map<String, Table> tables() { return TABLES; }
	public static List<String> portableTables() { return PORTABLE; }
	public static List<String> resetTables() { return RESET; }

	/**
	 * The schema tables followed by the portable tables present at a backup
	 * schema version, in policy order.
	 */
	public static List<String> backupDataTables(int schemaVersion) {
		// Example: version 4 includes the dining tables and the media tables, but not
		// store_printers, which first appears at version 6.
		if (schemaVersion < 1) throw new IllegalArgumentException("The backup schema version is invalid.");
		var values = new ArrayList<String>();
		values.add("schema_version");
		values.add("schema_migrations");
		// get never returns null because firstSchemaVersions seeds every PORTABLE table, so
		// unboxing cannot fail.
		for (String table : PORTABLE) if (FIRST_SCHEMA_VERSION.get(table) <= schemaVersion) values.add(table);
		return List.copyOf(values);
	}

	public static void validateInventory(Set<String> actual) throws IOException {
		// Duplicate names in actual collapse before comparison, an extra table or a missing one
		// both fail, and a null name throws NullPointerException from Set.copyOf.
		if (!TABLES.keySet().equals(Set.copyOf(actual))) throw new IOException("The backup database contains an unclassified or missing table.");
	}

	/** Rejects unknown tables and column layouts that differ between source and target. */
	public static void validateColumns(String table, List<String> source, List<String> target) throws IOException {
		// Column lists are compared in order, so the same columns in a different order are
		// rejected. host and host_setup are then also checked as sets against their fixed layouts.
		if (!TABLES.containsKey(table) || !source.equals(target)) throw new IOException("The backup table layout is incompatible.");
		var values = Set.copyOf(source);
		if ((table.equals("host") && !values.equals(HOST_COLUMNS)) || (table.equals("host_setup") && !values.equals(HOST_SETUP_COLUMNS))) throw new IOException("The machine-identity table layout is incompatible.");
	}

	/** Host fields taken from the backup versus kept from the target machine. */
	public static Set<String> portableHostFields() { return Set.of("profile"); }
	/**
	 * Together with portableHostFields, these cover every HOST_COLUMNS entry, with no overlap.
	 */
	public static Set<String> targetHostFields() { return Set.of("id", "server_id", "store_id", "signing_key", "created_at"); }
	public static Set<String> targetHostSetupFields() { return HOST_SETUP_COLUMNS; }

	private static Map<String, Table> buildTables() {
		var values = new LinkedHashMap<String, Table>();
		add(values, Disposition.TARGET_MACHINE, "schema_version", "schema_migrations");
		add(values, Disposition.PROFILE_PROJECTION, "host");
		for (String table : PORTABLE) add(values, Disposition.PORTABLE, table);
		add(values, Disposition.TARGET_MACHINE, "host_setup");
		for (String table : RESET) add(values, Disposition.RESET, table);
		return Map.copyOf(values);
	}

	private static Map<String, Integer> firstSchemaVersions() {
		var values = new LinkedHashMap<String, Integer>();
		// Every portable table starts at version 1, and the later tables are then overwritten with
		// the version that introduced them.
		for (String table : PORTABLE) values.put(table, 1);
		values.put("store_settings", 2); values.put("receipt_settings", 2);
		values.put("media_blobs", 3); values.put("media_entries", 3);
		values.put("dining_locations", 4); values.put("restaurant_tables", 4); values.put("dining_sessions", 4);
		values.put("store_printers", 6);
		return Map.copyOf(values);
	}

	private static void add(Map<String, Table> values, Disposition disposition, String... names) {
		// put returns the earlier entry, so a name listed twice, even in different lists, makes
		// class initialisation fail.
		for (String name : names) if (values.put(name, new Table(name, disposition)) != null) throw new IllegalStateException("Duplicate restore table policy: " + name);
	}
}
