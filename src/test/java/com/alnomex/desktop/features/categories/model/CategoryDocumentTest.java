/*
 * Tests CategoryDocument as an editor of a category row read from the API. Edits to the document's
 * value and a new image choice mark it dirty. The update request it then builds carries the edited
 * body, the original row as baseline, and media additions and removals. Validation rules are
 * checked at their limits. A gallery can be restored once into a document created without one, and
 * a second restore is refused.
 */
package com.alnomex.desktop.features.categories.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CategoryDocumentTest {
    /**
     * Parses a JSON literal with the shared mapper so rows and gallery items can be written
     * inline.
     */
    private static JsonNode json(String text) throws Exception { return Json.MAPPER.readTree(text); }

    @Test
    void categoryReadFromTheApiIsSentBackWithItsEditsAndImageChoice() throws Exception {
        JsonNode row = json("{\"id\":7,\"revision\":3,\"name\":\"Shoes\",\"description\":\"Footwear\","
                + "\"tags\":\"a,b\",\"image_key\":\"k/raw/1\",\"slug\":\"shoes\"}");
        // The numeric id 7 in the row is exposed as the string "7".
        CategoryRecord record = new CategoryRecord(row, "");
        assertEquals("7", record.id());
        // One gallery item (media 40) is supplied with the flag true, and its url becomes the
        // preview.
        CategoryDocument draft = new CategoryDocument(record, List.of(json("{\"media_id\":\"40\",\"url\":\"u40\"}")), true);
        assertFalse(draft.creating());
        assertEquals("u40", draft.previewImage());
        draft.value.put("name", "Shoes & bags");
        // Choosing media 55 replaces media 40. That is why the request below adds 55 and removes
        // 40, and why the preview switches to u55.
        draft.image(json("{\"media_id\":\"55\",\"url\":\"u55\"}"));
        assertTrue(draft.dirty());

        // The original row is the baseline, so the edited name sits in the body while the baseline
        // keeps the old name.
        JsonNode request = draft.request(row);
        assertEquals("update", request.path("mode").asText());
        assertEquals("Shoes & bags", request.path("body").path("name").asText());
        // The stored image is sent back under the request's name, and row-only fields stay out.
        assertEquals("k/raw/1", request.path("body").path("media_key").asText());
        assertFalse(request.path("body").has("slug"));
        assertEquals("Shoes", request.path("baseline").path("name").asText());
        assertEquals("[\"55\"]", request.path("additions").toString());
        assertEquals("[\"40\"]", request.path("removals").toString());
        assertEquals("u55", draft.previewImage());
    }

    @Test
    void validationKeepsTheRequestRules() throws Exception {
        // A name of only spaces counts as empty.
        assertEquals("Enter a category name.", assertThrows(IllegalArgumentException.class,
                () -> CategoryDocument.validate(json("{\"name\":\"  \"}"))).getMessage());
        // 251 characters is one over the limit.
        assertEquals("Keep description within 250 characters.", assertThrows(IllegalArgumentException.class,
                () -> CategoryDocument.validate(json("{\"name\":\"A\",\"description\":\"" + "x".repeat(251) + "\"}"))).getMessage());
        // Markup in tags is rejected.
        assertEquals("Use plain text for tags.", assertThrows(IllegalArgumentException.class,
                () -> CategoryDocument.validate(json("{\"name\":\"A\",\"tags\":\"<b>x</b>\"}"))).getMessage());
        // A lone '<' in the name passes, and exactly 250 description characters sit on the limit
        // and are accepted.
        CategoryDocument.validate(json("{\"name\":\"A < B\",\"description\":\"" + "x".repeat(250) + "\"}"));
    }

    @Test
    void galleryIsRestoredOnlyBeforeImagesAreEdited() throws Exception {
        // The document is built with no gallery and the flag false.
        CategoryDocument draft = new CategoryDocument(new CategoryRecord(json("{\"id\":1,\"name\":\"A\"}"), ""), List.of(), false);
        // The first restore supplies the gallery, which makes it available and sets the preview to
        // its url.
        draft.restoreGallery(List.of(json("{\"media_id\":\"9\",\"url\":\"u9\"}")));
        assertTrue(draft.galleryAvailable());
        assertEquals("u9", draft.previewImage());
        // A second restore, here with an empty list, throws.
        assertThrows(IllegalArgumentException.class, () -> draft.restoreGallery(List.of()));
    }
}
