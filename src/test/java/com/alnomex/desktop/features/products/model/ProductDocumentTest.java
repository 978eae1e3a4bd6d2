/*
 * Exercises ProductDocument, the editable draft of a product read from the API. open places the
 * API product in a data object beside an empty extras node and builds the draft, whose value holds
 * the request shape. Each test edits draft.value and then calls merge with the server's current
 * product, an AccessPolicy and a plan flag. It checks either the merged save body or the
 * IllegalArgumentException message that stops the save. Image-change guards, the same comparison
 * and ProductPrice's sale rule are covered at the end.
 */
package com.alnomex.desktop.features.products.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.json.Json;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProductDocumentTest {
    /**
     * One product in the API's response shape, with nested pricing, inventory, category and
     * collections. Merges compare the draft against this text, so editing it changes which fields
     * count as changed elsewhere.
     */
    private static final String PRODUCT = "{\"id\":12,\"revision\":4,\"title\":\"Tea\",\"status\":\"ACTIVE\","
            + "\"product_type_code\":\"physical_item\",\"description\":\"Green\",\"category\":{\"id\":\"3\",\"name\":\"Drinks\"},"
            + "\"pricing\":{\"current_price\":10.00,\"supplier_price\":6,\"sales_price\":8,\"on_sales\":false},"
            + "\"inventory\":{\"quantity\":5,\"track_quantity\":true,\"reorder_point\":1,\"sku\":\"S-1\",\"held_quantity\":0},"
            + "\"collections\":[{\"id\":4,\"name\":\"New\"}],\"variants\":[],\"variant_combinations\":[]}";

    private static JsonNode json(String text) throws Exception { return Json.MAPPER.readTree(text); }

    /**
     * Only the permission set varies; the ids, role and the empty second set stay the same for
     * every policy built here.
     */
    private static AccessPolicy access(String... permissions) {
        return new AccessPolicy(new AccessSnapshot("1", "2", List.of("associate"), Set.of(permissions), Set.of(), true));
    }

    /**
     * EDITOR holds every permission the merges below need, including price and quantity updates.
     * The price test drops the last two to see the refusal.
     */
    private static final AccessPolicy EDITOR = access("product_menu", "products", "update_prod",
            "update_product_price", "update_product_qty");

    private static ProductDocument open(String product) throws Exception {
        ObjectNode data = Json.MAPPER.createObjectNode();
        data.set("product", json(product));
        data.putObject("extras");
        return new ProductDocument(data, List.of(), false);
    }

    @Test
    void productReadFromTheApiBecomesTheRequestItIsSavedWith() throws Exception {
        ProductDocument draft = open(PRODUCT);
        assertTrue(draft.physical());
        assertFalse(draft.dirty());
        // The response's pricing.current_price of 10.00 becomes retail_price. compareTo is used
        // because 10.00 and 10 differ in scale, so equals would fail.
        assertEquals(0, new BigDecimal("10").compareTo(draft.value.path("retail_price").decimalValue()));
        // The category object's string id "3" is flattened to a numeric category_id.
        assertEquals(3, draft.value.path("category_id").asLong());
        // Collection objects are reduced to a list of their ids.
        assertEquals("[4]", draft.value.path("collections").toString());
        assertEquals("S-1", draft.value.path("inventory").path("sku").asText());
        // held_quantity is not carried into the request's inventory.
        assertFalse(draft.value.path("inventory").has("held_quantity"));

        // The spaces around the new title check that merge trims it.
        draft.value.put("title", " Black tea ").put("retail_price", new BigDecimal("12.50"));
        // Merging against the unchanged server product keeps the draft's edits, sends the new
        // price with its scale of 12.50, and keeps the revision and untouched fields.
        ObjectNode body = draft.merge(json(PRODUCT), EDITOR, false);
        assertEquals("Black tea", body.path("title").asText());
        assertEquals("12.50", body.path("retail_price").decimalValue().toPlainString());
        assertEquals(4, body.path("revision").asLong());
        assertEquals("Green", body.path("description").asText());
    }

    @Test
    void changesMadeElsewhereAreKeptOrStopTheSave() throws Exception {
        ProductDocument draft = open(PRODUCT);
        draft.value.put("title", "Black tea");
        ObjectNode elsewhere = (ObjectNode) json(PRODUCT);
        // The server copy has moved on in fields the draft did not touch: the description changed
        // and the revision rose to 5.
        elsewhere.put("description", "Updated elsewhere").put("revision", 5);
        // A field changed only on the server is taken from the server copy, together with its
        // newer revision, so saving does not undo that edit.
        ObjectNode body = draft.merge(elsewhere, EDITOR, false);
        assertEquals("Updated elsewhere", body.path("description").asText());
        assertEquals(5, body.path("revision").asLong());

        // Now the title has changed on both sides. Merge refuses rather than pick one, and the
        // message names the field.
        elsewhere.put("title", "Green tea");
        assertEquals("This product's title changed elsewhere. Reopen the product to review the latest values before saving.",
                assertThrows(IllegalArgumentException.class, () -> draft.merge(elsewhere, EDITOR, false)).getMessage());
    }

    @Test
    void accessPlanAndStockRulesApplyToWhatTheUserChanged() throws Exception {
        ProductDocument prices = open(PRODUCT);
        prices.value.put("retail_price", 11);
        // Without update_product_price and update_product_qty, a changed retail_price is refused.
        assertEquals("Your role does not permit price changes.", assertThrows(IllegalArgumentException.class,
                () -> prices.merge(json(PRODUCT), access("product_menu", "products", "update_prod"), false)).getMessage());

        ProductDocument plan = open(PRODUCT);
        plan.value.put("seo_title", "Tea");
        // With the plan flag true, an edited seo_title is refused by name.
        assertEquals("Your current plan does not include changes to seo_title. Existing values are kept.",
                assertThrows(IllegalArgumentException.class, () -> plan.merge(json(PRODUCT), EDITOR, true)).getMessage());

        ProductDocument stock = open(PRODUCT);
        ((ObjectNode) stock.value.path("inventory")).put("quantity", 9);
        assertEquals("Add a reason for the stock adjustment.", assertThrows(IllegalArgumentException.class,
                () -> stock.merge(json(PRODUCT), EDITOR, false)).getMessage());
        // Once adjustment_reason is set, the same merge passes and carries the new quantity of 9.
        stock.value.put("adjustment_reason", "Recount");
        assertEquals(9, stock.merge(json(PRODUCT), EDITOR, false).path("inventory").path("quantity").asLong());
    }

    @Test
    void variantsMustMatchTheirOptions() throws Exception {
        ProductDocument draft = open(PRODUCT);
        draft.value.put("has_variants", true);
        // One option group, Size, with options S and M, so a combination is expected for each.
        draft.value.putArray("variants").addObject().put("name", "Size").put("variant_type", "standard")
                .putArray("options").add("S").add("M");
        // Only the S combination exists, so merge refuses until M has one too.
        draft.value.putArray("variant_combinations").addObject().put("name", "S").put("qty", 1).put("retail_price", 5);
        assertEquals("Your options changed. Choose Build combinations in Variants, review the prices and stock, then save.",
                assertThrows(IllegalArgumentException.class, () -> draft.merge(json(PRODUCT), EDITOR, false)).getMessage());
        ((com.fasterxml.jackson.databind.node.ArrayNode) draft.value.path("variant_combinations")).addObject()
                .put("name", "M").put("qty", 2).put("retail_price", 6);
        // With both combinations present, the merge passes and sends both.
        assertEquals(2, draft.merge(json(PRODUCT), EDITOR, false).path("variant_combinations").size());
    }

    @Test
    void imageChangesNeedTheGallery() throws Exception {
        ObjectNode data = Json.MAPPER.createObjectNode();
        data.set("product", json(PRODUCT));
        ProductDocument draft = new ProductDocument(data, List.of(), false, false);
        // With nothing queued for removal, the check passes.
        draft.requireSafeImageChanges();
        // Queueing one image for removal makes the check throw. restoreGallery with an empty list
        // is refused as well.
        draft.removals.add("8");
        assertThrows(IllegalArgumentException.class, draft::requireSafeImageChanges);
        assertThrows(IllegalArgumentException.class, () -> draft.restoreGallery(List.of()));
    }

    @Test
    void sameComparesStoredValues() throws Exception {
        // 12 and 12.00 count as the same number, and a null field counts the same as an absent
        // one.
        assertTrue(ProductDocument.same(json("{\"a\":12,\"b\":null}"), json("{\"a\":12.00}")));
        // A string and a number with the same digits are different, so the JSON type matters.
        assertFalse(ProductDocument.same(json("{\"a\":\"12\"}"), json("{\"a\":12}")));
    }

    @Test
    void salePriceRuleChoosesTheSellingPrice() throws Exception {
        // When on_sales is true, sales_price is used; the next line shows that even a sale price
        // of 0 is used.
        assertEquals("8", ProductPrice.effectivePrice(json("{\"current_price\":10,\"sales_price\":8,\"on_sales\":true}")).toPlainString());
        assertEquals("0", ProductPrice.effectivePrice(json("{\"current_price\":10,\"sales_price\":0,\"on_sales\":true}")).toPlainString());
        // When the product is not on sale, current_price is used, and it is also used when
        // on_sales is true but sales_price is absent.
        assertEquals("10", ProductPrice.effectivePrice(json("{\"current_price\":10,\"sales_price\":8,\"on_sales\":false}")).toPlainString());
        assertEquals("10", ProductPrice.effectivePrice(json("{\"current_price\":10,\"on_sales\":true}")).toPlainString());
        // With no current_price and no sale, there is no price, so the result is null.
        assertNull(ProductPrice.effectivePrice(json("{\"on_sales\":false}")));
    }
}
