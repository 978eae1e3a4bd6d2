/*
 * Creates a product without variants from a Quick Add sheet inside the caller's connection and
 * operation. It checks role, price, quantity and barcode, then writes product, pricing and
 * inventory rows, an initial stock movement and one link per active sales channel. It returns the
 * new product id as a string.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Instant;

/** Creates a single local product from a Quick Add payload without opening full setup. */
public final class LocalQuickAdd {
	private LocalQuickAdd() {}

	public static String save(Connection connection, long storeId, AccessPolicy access, String operationId,
		Instant now, JsonNode sheet) throws Exception {
		// Both the retail and quickAdd permissions are required.
		if (!access.retail() || !access.quickAdd()) throw new IllegalArgumentException("Your current role cannot use Quick Add.");
		BigDecimal price = Json.number(sheet.path("retail_price"));
		// The price must parse, be non-negative, have at most 15 digits and be left unchanged in
		// value by LocalProductValues.money. compareTo ignores scale, so 12.3 and 12.30 count as
		// equal.
		if (price == null || price.signum() < 0 || price.precision() > 15 || price.compareTo(LocalProductValues.money(price)) != 0)
			throw new IllegalArgumentException("Enter a valid price with at most two decimal places.");
		JsonNode inventory = sheet.path("inventory");
		boolean tracked = inventory.path("track_quantity").asBoolean();
		// Only tracked stock needs the update_product_qty permission; untracked products skip it.
		if (tracked && !access.permits("update_product_qty"))
			throw new IllegalArgumentException("Your current role cannot set opening stock.");
		// The quantity must be a JSON integer that fits an int; strings or decimals like 2.5 are
		// refused.
		if (!inventory.path("quantity").isIntegralNumber() || !inventory.path("quantity").canConvertToInt())
			throw new IllegalArgumentException("Enter a whole-number starting quantity.");
		int quantity = inventory.path("quantity").asInt();
		// The range is 0 to 99,999,999, and untracked products must start at 0. For example,
		// untracked with quantity 5 is rejected.
		if (quantity < 0 || quantity > 99_999_999 || (!tracked && quantity != 0))
			throw new IllegalArgumentException("Review the starting quantity and stock tracking.");
		String barcode = Json.text(inventory, "barcode").trim();
		if (barcode.length() > 255) throw new IllegalArgumentException("The barcode is too long.");

		ObjectNode product = Json.MAPPER.createObjectNode().put("title", Json.text(sheet, "title")).put("status", "ACTIVE")
			.put("retail_price", price).put("exempt_vat", sheet.path("exempt_vat").asBoolean()).put("has_variants", false);
		ProductChanges change = new ProductChanges(connection, storeId, access, operationId, now);
		String identifier = LocalProductIdentifiers.next(connection, Long.toString(storeId));
		ObjectNode productRow = LocalProductValues.top(product).put("store_id", storeId).put("user_id", change.actorId)
			.put("created_at", change.now).put("updated_at", change.now).put("hq_uuid", identifier)
			.put("sku_search_key", identifier).put("barcode_search_key", barcode.length() > 245 ? barcode.substring(0, 245) : barcode)
			.put("price", price).put("qty", quantity).put("held_qty", 0);
		long productId = change.create(LocalRecordWriter.Table.PRODUCT, productRow);
		change.create(LocalRecordWriter.Table.PRICING, LocalProductValues.pricing(product, true).put("product_id", productId));
		ObjectNode inventoryRow = Json.MAPPER.createObjectNode().put("product_id", productId).put("sku", identifier)
			.put("barcode", barcode).put("quantity", quantity).put("held_quantity", 0).put("track_quantity", tracked)
			.put("reorder_point", 0).put("version", 0);
		change.create(LocalRecordWriter.Table.INVENTORY, inventoryRow);
		// Opening stock is recorded as a movement from 0 to the starting quantity.
		change.stock(productId, null, 0, quantity, "INITIAL_STOCK");
		for (JsonNode channel : LocalRows.query(connection, "SELECT id FROM marketplace.sales_channels WHERE store_id=? AND status='ACTIVE'", storeId)) {
			long channelId = channel.path("id").asLong();
			LocalRows.execute(connection, "INSERT INTO marketplace.product_channels(product_id,channel_id) VALUES (?,?)", productId, channelId);
			// Each channel link is logged as a CREATE change keyed "productId:channelId" under the
			// same operation id.
			LocalCommands.changed(connection, "marketplace.product_channels", productId + ":" + channelId, "CREATE", operationId, null);
		}
		return Long.toString(productId);
	}
}
