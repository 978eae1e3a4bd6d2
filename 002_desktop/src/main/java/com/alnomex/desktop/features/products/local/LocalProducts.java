/*
 * Implements the product operations against the local store database: read calls are handed to
 * LocalProductQueries, while save and delete become JSON requests that LocalIntents holds under an
 * operation id before LocalCommands runs them in apply. Each intent is acknowledged once it
 * finishes or is rejected. One left pending can be listed by pending, rerun by resume or dropped
 * by clearReviewed. Image uploads and library deletions use their own MEDIA_UPLOAD and
 * MEDIA_DELETE commands, with the uploaded bytes staged through LocalMedia first.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.media.application.ImageUpload;
import com.alnomex.desktop.features.media.application.MediaQueries;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.products.application.ProductQueries;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalIntents;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Local product setup commands and queries, including library image uploads and removals. */
public final class LocalProducts implements ProductOperations {
	/**
	 * Command kind shared by the intent store and by every product command, so saved intents and
	 * executed commands are matched under the same name.
	 */
	private static final String KIND = "PRODUCT_SETUP";
	private final StoreDatabase database;
	private final LocalAuthority authority;
	private final LocalProductQueries queries;
	private final LocalMedia media;
	private final LocalIntents intents;
	private final Clock clock;

	public LocalProducts(StoreDatabase database, LocalAuthority authority, Clock clock) {
		this.database = database;
		this.authority = authority;
		this.clock = clock;
		queries = new LocalProductQueries(database, authority);
		media = new LocalMedia(database);
		// Intents are scoped to PRODUCT_SETUP and guarded by the editProducts permission, so
		// pending and resume only ever see product setup requests.
		intents = new LocalIntents(database, authority, KIND, AccessPolicy::editProducts);
	}

	@Override public ProductQueries.Catalogue catalogue(int page, String query, Map<String, String> filters) throws Exception {
		return queries.catalogue(page, query, filters);
	}
	@Override public ProductQueries.Detail detail(String id, boolean editing) throws Exception { return queries.detail(id, editing); }
	@Override public Map<String, String> images(List<ProductCard> rows) throws Exception { return queries.images(rows); }
	@Override public JsonNode extras() throws Exception { return queries.extras(); }
	@Override public JsonNode relatedProducts(int page, String query) throws Exception { return queries.relatedProducts(page, query); }
	@Override public MediaQueries.Media media(int page, String query, boolean picker) throws Exception { return queries.media(page, query, picker); }

	@Override public Saved save(ProductDocument document) throws Exception {
		// Image changes are checked before anything is serialised, so a rejected document never
		// produces a stored intent.
		document.requireSafeImageChanges();
		ObjectNode request = Json.MAPPER.createObjectNode()
			.put("mode", document.creating ? "create" : "update").put("id", document.id());
		request.set("product", document.source.deepCopy());
		request.set("value", document.value.deepCopy());
		ArrayNode gallery = request.putArray("gallery");
		document.gallery.forEach(row -> gallery.add(row.deepCopy()));
		ArrayNode additions = request.putArray("additions");
		document.additions.keySet().forEach(additions::add);
		ArrayNode removals = request.putArray("removals");
		document.removals.forEach(removals::add);
		// The intent is prepared under the document's own operationId, so saving the same document
		// again reuses that id rather than creating a new one.
		return execute(intents.prepare(document.operationId, request));
	}

	@Override public Saved delete(String id, JsonNode baseline) throws Exception {
		ObjectNode request = Json.MAPPER.createObjectNode().put("mode", "delete").put("id", id);
		request.set("product", baseline.deepCopy());
		// Deletes get a fresh random operation id on each call; the baseline is what apply later
		// compares against the stored product.
		return execute(intents.prepare(UUID.randomUUID().toString(), request));
	}

	@Override public Saved resume() throws Exception {
		LocalIntents.Intent pending = intents.pending();
		// Resume is only valid while an intent is pending; otherwise the caller gets a user-facing
		// IllegalArgumentException.
		if (pending == null) throw new IllegalArgumentException("No saved product request needs checking.");
		return execute(pending);
	}

	/**
	 * Runs an intent through LocalCommands with apply as the database work, then turns the
	 * returned id and notice into a Saved result.
	 */
	private Saved execute(LocalIntents.Intent intent) throws Exception {
		JsonNode result;
		try {
			result = new LocalCommands(database).once(authority, AccessPolicy::editProducts, KIND,
				intent.operationId(), intent.request(), connection -> apply(connection, intent));
		} catch (IllegalArgumentException e) {
			// A rejected request is acknowledged before the error is rethrown, so it stops showing
			// as pending. A failure to acknowledge is attached as a suppressed exception rather
			// than hiding the rejection.
			try { intents.acknowledge(intent.operationId()); } catch (Exception acknowledgeError) { e.addSuppressed(acknowledgeError); }
			throw e;
		}
		String id = result.path("id").asText();
		String message = result.path("notice").asText();
		// The data is already written here, so a failed acknowledgement does not fail the save;
		// the notice tells the user the result still needs acknowledgement.
		try { intents.acknowledge(intent.operationId()); }
		catch (Exception e) { return new Saved(id, message + " The saved result still needs acknowledgement from Products."); }
		return new Saved(id, message);
	}

	private JsonNode apply(Connection connection, LocalIntents.Intent intent) throws Exception {
		// Permission is checked again inside the command's transaction, since the intent may be
		// resumed later under a different session.
		AccessPolicy access = authority.require(connection, AccessPolicy::editProducts, true);
		long storeId = Long.parseLong(authority.workspace().storeId());
		ProductChanges change = new ProductChanges(connection, storeId, access, intent.operationId(), clock.instant());
		JsonNode request = intent.request();
		boolean create = "create".equals(request.path("mode").asText());
		String id = request.path("id").asText();
		// The mode is validated before it is used for branching. An unknown mode such as "archive"
		// is rejected even though create was already computed as false.
		if (!Set.of("create", "update", "delete").contains(request.path("mode").asText()))
			throw new IllegalArgumentException("This saved product request has an invalid action. Review it before continuing.");
		if ("delete".equals(request.path("mode").asText())) {
			JsonNode current = queries.product(connection, id, true);
			// Optimistic check: the stored product must still match the baseline captured when it
			// was opened, otherwise the delete is refused as stale.
			if (!ProductDocument.same(ProductDocument.payload(current, false), ProductDocument.payload(request.path("product"), false)))
				throw new IllegalArgumentException("This product changed after it was opened. Refresh before removing it.");
			// Deletion is a soft delete that sets status DELETED, recorded as a DELETE change
			// through the writer.
			change.writer.update(LocalRecordWriter.Table.PRODUCT, Long.parseLong(id),
				Json.MAPPER.createObjectNode().put("status", "DELETED").put("updated_at", change.now));
			change.changed(LocalRecordWriter.Table.PRODUCT, Long.parseLong(id), "DELETE");
			return saved(id, "Product removed from the catalogue.");
		}
		// Rebuilds a ProductDocument from the stored request with empty extras. This keeps resumed
		// intents independent of in-memory UI state.
		ObjectNode source = Json.MAPPER.createObjectNode();
		source.set("product", request.path("product"));
		source.putObject("extras");
		ArrayList<JsonNode> sourceGallery = new ArrayList<>();
		request.path("gallery").forEach(sourceGallery::add);
		ProductDocument document = new ProductDocument(source, sourceGallery, create);
		document.value.removeAll();
		// The request's value must be a JSON object, as the cast requires. It fully replaces
		// whatever value the document constructor produced.
		document.value.setAll((ObjectNode) request.path("value"));
		request.path("additions").forEach(row -> document.additions.put(row.asText(), Json.MAPPER.createObjectNode()));
		request.path("removals").forEach(row -> document.removals.add(row.asText()));
		// On create the request's own product is the current state; on update the stored product
		// is reloaded so the merge runs against what is actually in the database.
		JsonNode current = create ? document.source : queries.product(connection, id, true);
		boolean basic = "basic".equals(LocalStoreProfile.read(connection, Long.toString(storeId)).contractType());
		ObjectNode product = document.merge(current, access, basic);
		// The local merge must not alter these three sections. Any difference from the baseline
		// aborts the save, leaving the stored data untouched.
		for (String extra : List.of("availability", "checkout_form", "downloadables")) {
			if (!ProductDocument.same(document.baseline.get(extra), product.get(extra)))
				throw new IllegalArgumentException("This product's " + extra.replace('_', ' ') + " requires its Cloud setup. Existing data has been preserved.");
		}
		LocalProductAssociations.validate(change, product);
		ObjectNode productTop = LocalProductValues.top(product);
		productTop.put("updated_at", change.now);
		ObjectNode pricing = LocalProductValues.pricingFor(product, current.path("pricing"), create);
		ObjectNode inventory = ProductDocument.copy(product.path("inventory"),
			ProductDocument.keys("quantity track_quantity reorder_point barcode"));
		// Quantity, tracking flag and reorder point are forced to int and boolean forms, so
		// missing values become 0 or false.
		inventory.put("quantity", product.path("inventory").path("quantity").asInt())
			.put("track_quantity", product.path("inventory").path("track_quantity").asBoolean())
			.put("reorder_point", product.path("inventory").path("reorder_point").asInt());
		// Stock held by orders sets a floor on update. For example, with held_quantity 4, lowering
		// quantity to 3 is rejected.
		if (!create && inventory.path("quantity").asInt() < current.path("inventory").path("held_quantity").asInt())
			throw new IllegalArgumentException("Some stock is reserved by orders. Resolve its reservation before reducing the quantity.");
		long productId;
		if (create) {
			// One generated identifier serves as hq_uuid, sku_search_key and the inventory SKU of
			// a new product.
			String generated = LocalProductIdentifiers.next(connection, Long.toString(storeId));
			productTop.put("store_id", storeId).put("user_id", change.actorId).put("created_at", change.now)
				.put("hq_uuid", generated).put("sku_search_key", generated);
			// The product row is created first because its id is the foreign key for the inventory
			// and pricing rows.
			productId = change.create(LocalRecordWriter.Table.PRODUCT, productTop);
			inventory.put("product_id", productId).put("sku", generated).put("version", 0);
			pricing.put("product_id", productId);
			change.create(LocalRecordWriter.Table.INVENTORY, inventory);
			change.create(LocalRecordWriter.Table.PRICING, pricing);
		} else {
			productId = Long.parseLong(id);
			// The SKU is fixed after creation; any edit to it differs from the baseline and is
			// rejected.
			if (!ProductDocument.same(document.baseline.path("inventory").get("sku"), product.path("inventory").get("sku")))
				throw new IllegalArgumentException("A product's assigned SKU cannot be changed.");
			// The inventory version is bumped on each update; addExact throws instead of wrapping
			// at the long maximum.
			inventory.put("version", Math.addExact(current.path("inventory").path("version").asLong(), 1));
			change.update(LocalRecordWriter.Table.PRODUCT, productId, productTop);
			change.update(LocalRecordWriter.Table.INVENTORY, current.path("inventory").path("id").asLong(), inventory);
			change.update(LocalRecordWriter.Table.PRICING, current.path("pricing").path("id").asLong(), pricing);
		}
		List<ObjectNode> variants = LocalProductVariants.save(change, productId, product, create);
		boolean hasVariants = product.path("has_variants").asBoolean();
		// The variant type is read only from the first variant, so a bulk first variant makes the
		// whole product bulk.
		boolean bulk = hasVariants && "bulk".equals(product.path("variants").path(0).path("variant_type").asText());
		int totalQuantity = inventory.path("quantity").asInt();
		BigDecimal minimumPrice = LocalProductValues.effective(pricing);
		if (hasVariants) {
			if (variants.isEmpty()) throw new IllegalArgumentException("Configure at least one variant combination.");
			if (!bulk) {
				totalQuantity = 0;
				// Standard variants replace the product quantity with their sum, for example 3 and
				// 5 give 8. Bulk keeps the product's own inventory quantity. addExact guards int
				// overflow.
				for (JsonNode variant : variants) totalQuantity = Math.addExact(totalQuantity, variant.path("quantity").asInt());
			}
			// Variants are known to be non-empty at this point, so orElseThrow does not fire. The
			// listed price is the lowest effective variant price, for example 8.50 out of 10.00
			// and 8.50.
			minimumPrice = variants.stream().map(LocalProductValues::effective).min(BigDecimal::compareTo).orElseThrow();
		}
		// A stock movement is recorded only when quantity lives on the product row, from the old
		// quantity (0 on create) to the new one. The reason defaults to QUANTITY_UPDATE when
		// adjustment_reason is missing or null.
		if (!hasVariants || bulk) change.stock(productId, null, create ? 0 : current.path("inventory").path("quantity").asInt(),
			inventory.path("quantity").asInt(), create ? "INITIAL_STOCK" : product.path("adjustment_reason").asText("QUANTITY_UPDATE"));
		// Denormalised list fields on the product row: lowest price, total quantity and variant
		// type (null without variants).
		ObjectNode denormalised = Json.MAPPER.createObjectNode().put("price", LocalProductValues.money(minimumPrice))
			.put("qty", totalQuantity);
		if (hasVariants) denormalised.put("variant_type", bulk ? "bulk" : "standard");
		else denormalised.putNull("variant_type");
		// Insertion order plus de-duplication gives product hq_uuid, inventory barcode, then
		// variant values. For example "A1", "123" and a variant barcode "123" give "A1 123".
		LinkedHashSet<String> barcodes = new LinkedHashSet<>();
		// hq_uuid is re-read from the stored row, so on update the key uses the persisted
		// identifier, not whatever the request carried.
		JsonNode storedProduct = LocalRows.one(connection, "SELECT hq_uuid FROM marketplace.products WHERE id=?", productId);
		for (String value : List.of(storedProduct.path("hq_uuid").asText(""), inventory.path("barcode").asText("")))
			if (!value.isBlank()) barcodes.add(value);
		for (JsonNode variant : variants) for (String field : List.of("hq_uuid", "barcode")) {
			String value = variant.path(field).asText("");
			if (!value.isBlank()) barcodes.add(value);
		}
		String barcodeText = String.join(" ", barcodes);
		// The search key is capped at 245 characters. A 300-character joined string keeps its
		// first 245.
		denormalised.put("barcode_search_key", barcodeText.length() > 245 ? barcodeText.substring(0, 245) : barcodeText);
		change.update(LocalRecordWriter.Table.PRODUCT, productId, denormalised);
		LocalProductAssociations.save(change, productId, product);
		// Images are saved last, once the product id exists; the raw request supplies the
		// additions and removals.
		LocalProductImages.save(change, productId, request, media, basic);
		return saved(Long.toString(productId), "Product saved on this computer.");
	}

	private static ObjectNode saved(String id, String notice) { return Json.MAPPER.createObjectNode().put("id", id).put("notice", notice); }
	@Override public Recovery pending() throws Exception {
		// Users who can view but not edit products get null, so no recovery is offered to them.
		boolean canEdit = database.transaction(connection -> authority.require(connection, AccessPolicy::products, false).editProducts());
		if (!canEdit) return null;
		LocalIntents.Intent intent = intents.pending();
		return intent == null ? null : new Recovery(intent.request(), intent.result(), intent.complete());
	}
	/**
	 * Drops the pending intent without running it, after the user has reviewed it.
	 */
	@Override public void clearReviewed() throws Exception {
		LocalIntents.Intent intent = intents.pending();
		if (intent != null) intents.acknowledge(intent.operationId());
	}
	@Override public void deleteLibraryImage(String id) throws Exception {
		long mediaId;
		// A non-numeric id becomes a user-facing error before any command is started.
		try { mediaId = Long.parseLong(id); } catch (NumberFormatException e) { throw new IllegalArgumentException("Choose a valid library image."); }
		String operation = UUID.randomUUID().toString();
		ObjectNode payload = Json.MAPPER.createObjectNode().put("media_id", id);
		new LocalCommands(database).once(authority, AccessPolicy::mediaLibrary, "MEDIA_DELETE", operation, payload, connection -> {
			AccessPolicy access = authority.require(connection, AccessPolicy::mediaLibrary, true);
			// Only an active raw media-library image belonging to the current store can be
			// deleted; anything else is reported as gone.
			ObjectNode row = LocalRows.one(connection, """
				SELECT * FROM marketplace.media_library WHERE id=? AND business_code=? AND entity='media library'
				 AND size='raw' AND status='ACTIVE'""", mediaId, authority.workspace().storeId());
			if (row == null) throw new IllegalArgumentException("This image is no longer in this store's library. Refresh the library.");
			ProductChanges change = new ProductChanges(connection, Long.parseLong(authority.workspace().storeId()), access, operation, clock.instant());
			change.writer.update(LocalRecordWriter.Table.MEDIA, mediaId, Json.MAPPER.createObjectNode()
				.put("status", "DELETED").put("last_nodified", change.now)
				.put("deleted_by_id", authority.workspace().actorId()));
			change.changed(LocalRecordWriter.Table.MEDIA, mediaId, "DELETE");
			// The local media manifest entry is marked DELETED in the same transaction as the
			// media row.
			LocalRows.execute(connection, "UPDATE desktop.media_manifest SET state='DELETED' WHERE source_service='marketplace' AND media_id=?", id);
			return Json.MAPPER.createObjectNode().put("deleted", id);
		});
	}

	@Override public JsonNode upload(ImageUpload file, boolean library, Consumer<String> progress) throws Exception {
		// Library uploads need the mediaLibrary permission; product images need productImages.
		return upload(file, library ? AccessPolicy::mediaLibrary : AccessPolicy::productImages, progress);
	}

	public JsonNode upload(ImageUpload file, Predicate<AccessPolicy> permission, Consumer<String> progress) throws Exception {
		// Permission is checked in its own transaction before the file is read, so an unauthorised
		// user never stages bytes.
		database.transaction(connection -> authority.require(connection, permission, true));
		progress.accept("Saving image on this computer…");
		// The limit is 20 × 1024 × 1024 = 20,971,520 bytes. readNBytes then reads at most one byte
		// past that limit.
		if (Files.size(file.file()) > 20L * 1024 * 1024) throw new IllegalArgumentException("Choose an image up to 20 MB.");
		byte[] bytes;
		try (InputStream input = Files.newInputStream(file.file())) { bytes = input.readNBytes(20 * 1024 * 1024 + 1); }
		LocalMedia.Blob blob = media.stage(bytes, file.contentType());
		String operation = UUID.randomUUID().toString();
		// The command payload records the content hash and file name; the bytes themselves are
		// staged outside the command.
		ObjectNode payload = Json.MAPPER.createObjectNode().put("sha256", blob.sha256())
			.put("filename", file.file().getFileName().toString());
		return new LocalCommands(database).once(authority, permission, "MEDIA_UPLOAD", operation, payload, connection -> {
			AccessPolicy access = authority.require(connection, permission, true);
			ProductChanges change = new ProductChanges(connection, Long.parseLong(authority.workspace().storeId()), access, operation, clock.instant());
			ObjectNode store = LocalRows.one(connection, "SELECT app_id FROM marketplace.stores WHERE id=?",
				Long.parseLong(authority.workspace().storeId()));
			String app = store == null ? "" : Json.text(store, "app_id");
			// A store without an app_id cannot hold media yet, and this is raised as
			// IllegalStateException rather than a user-input error.
			if (app.isBlank()) throw new IllegalStateException("This store's media scope has not finished Offline preparation.");
			ObjectNode media = Json.MAPPER.createObjectNode().put("app_id", app).put("business_code", authority.workspace().storeId())
				.put("entity", "media library").put("entity_id", authority.workspace().storeId())
				.put("uploaded_by_id", authority.workspace().actorId()).put("public_file", true)
				.put("size", "raw").put("purpose", "image").put("status", "ACTIVE")
				.put("created_at", change.now).put("last_nodified", change.now).put("ext", file.ext())
				.put("media_key", blob.relativePath()).put("file_name", file.file().getFileName().toString())
				.put("file_size", blob.size()).put("raw_file_size", blob.size())
				.put("raw_file_dimension", file.width() + " × " + file.height());
			// The media row is created before the blob is attached, because attach keys the blob
			// by the new row id.
			long id = change.create(LocalRecordWriter.Table.MEDIA, media);
			this.media.attach(connection, "marketplace", Long.toString(id), blob);
			// Returns the media row augmented with its numeric id, string media_id and a local
			// reference url.
			return media.put("id", id).put("media_id", Long.toString(id)).put("url", this.media.reference("marketplace", Long.toString(id)));
		});
	}
}
