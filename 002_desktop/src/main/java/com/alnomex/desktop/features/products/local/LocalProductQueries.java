/*
 * Answers the desktop's product catalogue, product detail, lookup lists, related-product,
 * thumbnail and media-library reads from the local store database. Each public method runs inside
 * one database transaction and checks the caller's access through the authority before reading
 * anything. Store-owned rows are filtered by the store id that the constructor parses from the
 * workspace. Listings first go through list, which turns the search text and filters into a WHERE
 * clause with matching parameters, and then through page, which counts the matches and fetches one
 * page of 24 rows. Product rows are filled in by LocalProductRows, and media rows are rewritten by
 * image so that their URLs become local references.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.media.application.MediaQueries;
import com.alnomex.desktop.features.products.application.ProductQueries;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class LocalProductQueries implements ProductQueries {
    /**
     * Used both as the LIMIT in page and as the cap on how many cards images accepts in one call.
     */
    private static final int PAGE_SIZE = 24;
    private final StoreDatabase database; private final LocalAuthority authority;
    private final LocalMedia media; private final long storeId;

    public LocalProductQueries(StoreDatabase database, LocalAuthority authority) {
        this.database = database; this.authority = authority; media = new LocalMedia(database);
        // The store id is parsed once here, so a non-numeric workspace store id makes construction
        // fail with NumberFormatException.
        storeId = Long.parseLong(authority.workspace().storeId());
    }

    /**
     * With editing set, the editProducts permission is required instead of products, and the flag
     * is also passed on to require; the store profile is read on the same connection as the check.
     */
    private Context context(Connection connection, boolean editing) throws Exception {
        AccessPolicy access = authority.require(connection, editing ? AccessPolicy::editProducts : AccessPolicy::products, editing);
        return new Context(LocalStoreProfile.read(connection, Long.toString(storeId)), access);
    }

    public Catalogue catalogue(int page, String query, Map<String, String> filters) throws Exception {
        // The access check and the listing share one transaction, so the returned context and page
        // come from the same database state.
        return database.transaction(connection -> new Catalogue(context(connection, false), list(connection, page, query, filters)));
    }

    public Detail detail(String id, boolean editing) throws Exception {
        return database.transaction(connection -> {
            Context context = context(connection, editing); ObjectNode data = Json.MAPPER.createObjectNode();
            ObjectNode product;
            // Id "0" stands for a new product, prefilled with defaults.
            if ("0".equals(id)) {
                product = Json.MAPPER.createObjectNode().put("free_delivery", false).put("weight", 1)
                        .put("weight_unit", "kg").put("session_duration", 30).put("session_duration_unit", "mins")
                        .put("variant_type", "standard");
                // A new product starts with the store's web sales channels already assigned.
                product.set("sales_channels", LocalRows.query(connection,
                        "SELECT * FROM marketplace.sales_channels WHERE store_id=? AND type='web' ORDER BY id", storeId));
            } else product = product(connection, id, true);
            data.set("product", product);
            // If reading the lookup tables fails with SQLException, the default extras from
            // LocalProductValues are used and extras_unavailable is set, so detail still returns
            // instead of failing.
            try { data.set("extras", extras(connection)); }
            catch (SQLException error) { ObjectNode fallback = data.putObject("extras"); LocalProductValues.extras(fallback); data.put("extras_unavailable", true); }
            List<JsonNode> images = List.of();
            boolean available = true;
            // The gallery is read only for existing products; an SQL failure leaves images empty
            // and passes false as the last ProductDocument argument.
            if (!"0".equals(id)) try { images = gallery(connection, id); } catch (SQLException error) { available = false; }
            return new Detail(context, new ProductDocument(data, images, "0".equals(id), available));
        });
    }

    public JsonNode extras() throws Exception {
        return database.transaction(connection -> { context(connection, false); return extras(connection); });
    }

    public JsonNode relatedProducts(int page, String query) throws Exception {
        // Related-product search needs the edit permission and always sorts by title ascending;
        // callers cannot pass their own filters.
        return database.transaction(connection -> { context(connection, true); return list(connection, page, query, Map.of("sortField", "title", "sortDir", "asc")); });
    }

    public Map<String, String> images(List<ProductCard> products) throws Exception {
        // Oversized batches are rejected before any transaction is opened.
        if (products.size() > PAGE_SIZE) throw new IllegalArgumentException("Load one catalogue page at a time.");
        return database.transaction(connection -> {
            context(connection, false); LinkedHashMap<String, String> result = new LinkedHashMap<>();
            for (ProductCard product : products) {
                // Cards whose id is not a non-deleted product of this store are skipped; an id
                // that is not numeric throws NumberFormatException.
                if (LocalRows.one(connection, "SELECT id FROM marketplace.products WHERE id=? AND store_id=? AND status<>'DELETED'",
                        Long.parseLong(product.id()), storeId) == null) continue;
                List<JsonNode> images = gallery(connection, product.id());
                // Only products with at least one gallery image get an entry, and its value is the
                // first image's url, which is the oldest because gallery orders by created_at then
                // id.
                if (!images.isEmpty()) result.put(product.id(), images.get(0).path("url").asText());
            }
            return Map.copyOf(result);
        });
    }

    /**
     * picker selects the productImages permission; otherwise the mediaLibrary permission is
     * required.
     */
    public MediaQueries.Media media(int page, String query, boolean picker) throws Exception { return media(page, query, picker ? AccessPolicy::productImages : AccessPolicy::mediaLibrary); }

    public MediaQueries.Media media(int page, String query, Predicate<AccessPolicy> permission) throws Exception {
        return database.transaction(connection -> {
            // Matches only active raw images whose extension, compared in lowercase, is one of the
            // five listed, and whose file name contains the trimmed, lowercased query;
            // business_code is compared against the store id as text.
            authority.require(connection, permission, false); String where = "m.business_code=? AND m.entity='media library' AND m.size='raw' AND m.status='ACTIVE' AND LOWER(m.ext) IN ('png','jpg','jpeg','webp','gif') AND LOWER(m.file_name) LIKE ? ESCAPE '!'";
            ArrayList<Object> values = new ArrayList<>(List.of(Long.toString(storeId), LocalRows.contains(query == null ? "" : query.trim().toLowerCase(Locale.ROOT))));
            ObjectNode result = page(connection, "marketplace.media_library m", where, values, "m.created_at DESC,m.id DESC", page);
            // Each row is rewritten in place by image before the page is returned.
            for (JsonNode row : result.path("content")) image((ObjectNode) row); return new MediaQueries.Media(LocalStoreProfile.read(connection, Long.toString(storeId)), result);
        });
    }

    private ObjectNode list(Connection connection, int page, String query, Map<String, String> filters) throws Exception {
        // A null filter map is treated as no filters.
        if (filters == null) filters = Map.of();
        // Any key outside the six supported ones rejects the whole request.
        if (!Set.of("sortField","sortDir","categoryId","brandId","stockLevel","status").containsAll(filters.keySet())) throw new IllegalArgumentException("This catalogue filter is unsupported.");
        // The base condition lists only ACTIVE and DISABLED products, so DELETED rows never
        // appear.
        ArrayList<Object> values = new ArrayList<>(); values.add(storeId); StringBuilder where = new StringBuilder("p.store_id=? AND p.status IN ('ACTIVE','DISABLED')");
        String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!text.isEmpty()) {
            where.append(" AND (LOWER(p.title) LIKE ? ESCAPE '!' OR LOWER(p.hq_uuid) LIKE ? ESCAPE '!' OR LOWER(p.sku_search_key) LIKE ? ESCAPE '!' OR LOWER(p.barcode_search_key) LIKE ? ESCAPE '!' OR EXISTS(SELECT 1 FROM marketplace.product_inventories i WHERE i.product_id=p.id AND (LOWER(i.sku) LIKE ? ESCAPE '!' OR LOWER(i.barcode) LIKE ? ESCAPE '!')) OR EXISTS(SELECT 1 FROM marketplace.variant_combinations v WHERE v.product_id=p.id AND v.active=TRUE AND (LOWER(v.sku) LIKE ? ESCAPE '!' OR LOWER(v.barcode) LIKE ? ESCAPE '!' OR LOWER(v.hq_uuid) LIKE ? ESCAPE '!')))");
            // The search clause has exactly nine placeholders, each bound to the same pattern;
            // adding or removing a LIKE there means changing this count too.
            for (int i = 0; i < 9; i++) values.add(LocalRows.contains(text));
        }
        // Category and brand filters are skipped when blank; otherwise the value must parse as a
        // long.
        for (Map.Entry<String, String> filter : Map.of("categoryId", "category_id", "brandId", "brand_id").entrySet()) { String value = filters.getOrDefault(filter.getKey(), ""); if (!value.isBlank()) { where.append(" AND p.").append(filter.getValue()).append("=?"); values.add(Long.parseLong(value)); } }
        String status = filters.getOrDefault("status", "");
        if (!status.isBlank()) { if (!Set.of("ACTIVE","DISABLED").contains(status)) throw new IllegalArgumentException("Choose active or disabled availability."); where.append(" AND p.status=?"); values.add(status); }
        String stock = filters.getOrDefault("stockLevel","");
        if (!stock.isBlank() && !Set.of("low","zero","qtyAsc","qtyDesc","priceAsc","priceDesc").contains(stock)) throw new IllegalArgumentException("Choose a supported stock filter.");
        // For low and zero, only ACTIVE products are listed. A product without variants must have
        // a matching inventory row, and a product with variants needs at least one matching
        // variant combination.
        if (Set.of("low","zero").contains(stock)) {
            String condition = "low".equals(stock) ? "quantity>0 AND %s.quantity<=%s.reorder_point" : "quantity=0";
            // For "low", the template formatted with "i" and prefixed with "i." becomes
            // "i.quantity>0 AND i.quantity<=i.reorder_point"; for "zero" it becomes
            // "i.quantity=0". The same is done with "v" for variants.
            String inventory = "low".equals(stock) ? "i." + condition.formatted("i","i") : "i." + condition, variant = "low".equals(stock) ? "v." + condition.formatted("v","v") : "v." + condition;
            where.append(" AND p.status='ACTIVE' AND ((p.has_variants=FALSE AND EXISTS(SELECT 1 FROM marketplace.product_inventories i WHERE i.product_id=p.id AND ").append(inventory).append(")) OR (p.has_variants=TRUE AND EXISTS(SELECT 1 FROM marketplace.variant_combinations v WHERE v.product_id=p.id AND ").append(variant).append(")))");
        }
        String field = filters.getOrDefault("sortField","title"), direction = filters.getOrDefault("sortDir","asc");
        if (!Set.of("title","price","id").contains(field) || !Set.of("asc","desc").contains(direction)) throw new IllegalArgumentException("Choose a supported catalogue sort.");
        // Sorting by "id" actually orders by created_at and then id in the chosen direction, while
        // the price and title sorts break ties by ascending id.
        String sort = switch (field) {case "price" -> "p.price " + direction + ",p.id"; case "id" -> "p.created_at " + direction + ",p.id " + direction; default -> "LOWER(p.title) " + direction + ",p.id";};
        // Quantity and price stock choices override the chosen sort.
        if (stock.startsWith("qty")) sort = "p.qty " + (stock.endsWith("Asc") ? "ASC" : "DESC") + ",p.id";
        // For example, stockLevel=priceDesc with sortField=title yields "p.price DESC,p.id".
        if (stock.startsWith("price")) sort = "p.price " + (stock.endsWith("Asc") ? "ASC" : "DESC") + ",p.id";
        ObjectNode result = page(connection, "marketplace.products p", where.toString(), values, sort, page);
        // List rows are hydrated without the full relations.
        for (JsonNode row : result.path("content")) LocalProductRows.hydrate(connection, storeId, (ObjectNode) row, false); return result;
    }

    private static ObjectNode page(Connection connection, String table, String where, List<Object> values, String sort, int page) throws Exception {
        // The count uses the same WHERE clause and values as the page query, so the totals match
        // the rows; a negative page is rejected.
        if (page < 0) throw new IllegalArgumentException("Choose a valid page."); long count = LocalRows.one(connection, "SELECT COUNT(*) AS total FROM " + table + " WHERE " + where, values.toArray()).path("total").asLong();
        // LIMIT and OFFSET are appended after the filter values to match the trailing
        // placeholders; page 2 gives offset 48.
        ArrayList<Object> parameters = new ArrayList<>(values); parameters.add(PAGE_SIZE); parameters.add(Math.multiplyExact((long) page, PAGE_SIZE));
        // total_pages rounds up: 25 matches give (25+23)/24 = 2 pages, and 0 matches give 0.
        ObjectNode result = Json.MAPPER.createObjectNode().put("current_page", page).put("total_pages", (count + PAGE_SIZE - 1) / PAGE_SIZE).put("total_elements", count);
        // The table alias is the last word of the table expression.
        result.set("content", LocalRows.query(connection, "SELECT " + table.substring(table.lastIndexOf(' ') + 1) + ".* FROM " + table + " WHERE "
                + where + " ORDER BY " + sort + " LIMIT ? OFFSET ?", parameters.toArray())); return result;
    }

    /**
     * Package-private entry point that binds the row loading to this store.
     */
    ObjectNode product(Connection connection, String id, boolean full) throws Exception { return LocalProductRows.product(connection, storeId, id, full); }

    private ObjectNode extras(Connection connection) throws Exception {
        ObjectNode result = Json.MAPPER.createObjectNode(); LocalProductValues.extras(result);
        for (Map.Entry<String, String> table : Map.of("categories", "product_categories", "brands", "product_brands",
                "collections", "store_collections", "sales_channels", "sales_channels", "warehouses", "store_warehouses",
                "suppliers", "store_suppliers").entrySet())
            result.set(table.getKey(), LocalRows.query(connection, "SELECT * FROM marketplace." + table.getValue() + " WHERE " + ("suppliers".equals(table.getKey()) ? "owner_store_id" : "store_id") + "=? ORDER BY id", storeId));
        // Billing cycles are not store-scoped, and only ACTIVE product types are listed, ordered
        // by position.
        result.set("billing_cycles", LocalRows.query(connection, "SELECT * FROM marketplace.billing_cycles ORDER BY id"));
        result.set("product_types", LocalRows.query(connection, "SELECT * FROM marketplace.product_types WHERE status='ACTIVE' ORDER BY position,id"));
        ArrayNode stock = result.putArray("stock_levels");
        // These codes are the stockLevel values that list accepts.
        for (String[] choice : List.of(new String[]{"zero","Out of Stock"}, new String[]{"low","Low Stock"}, new String[]{"qtyAsc","Quantity: Low to High"}, new String[]{"qtyDesc","Quantity: High to Low"}, new String[]{"priceAsc","Price: Lowest First"}, new String[]{"priceDesc","Price: Highest First"})) stock.addObject().put("code", choice[0]).put("title", choice[1]);
        return result;
    }

    List<JsonNode> gallery(Connection connection, String id) throws Exception {
        // Only images with a READY manifest entry from the marketplace source are returned, oldest
        // first; entity_id is compared with the product id as given.
        ArrayNode rows = LocalRows.query(connection, "SELECT m.* FROM marketplace.media_library m JOIN desktop.media_manifest f ON f.source_service='marketplace' AND f.media_id=CAST(m.id AS VARCHAR) AND f.state='READY' WHERE m.business_code=? AND m.entity='product' AND m.entity_id=? AND m.size='raw' AND m.status='ACTIVE' ORDER BY m.created_at,m.id", Long.toString(storeId), id);
        // Rows are rewritten in place by image, then returned as an unmodifiable list.
        ArrayList<JsonNode> result = new ArrayList<>(); for (JsonNode row : rows) { image((ObjectNode) row); result.add(row); } return List.copyOf(result);
    }
    /**
     * Sets media_id, url and get_url from the row id and its local reference, with url and get_url
     * identical, and removes base_url and bucket.
     */
    private void image(ObjectNode row) { String id = row.path("id").asText(), reference = media.reference("marketplace", id); row.put("media_id", id).put("url", reference).put("get_url", reference); row.remove(List.of("base_url","bucket")); }
}
