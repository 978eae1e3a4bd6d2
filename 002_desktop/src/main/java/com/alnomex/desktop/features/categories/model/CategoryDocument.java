package com.alnomex.desktop.features.categories.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Editor draft of one category. value holds the editable fields, the gallery holds the images the
 * category had when it was read, and the image choice is kept as one addition plus the gallery
 * images to remove.
 */
public final class CategoryDocument {
    /** The fields a category request carries, with their length limits. */
    private static final Map<String, Integer> LIMITS = Map.of("name", 190, "description", 250,
            "tags", 950, "gender", 255, "age_group", 255, "global_category", 100,
            "global_sub_category", 100, "media_key", 255, "base_url", 255);
    private static final List<String> FIELDS = List.of("name", "description", "tags", "gender",
            "age_group", "global_category", "global_sub_category", "media_key", "base_url");

    public final CategoryRecord original;
    public final ObjectNode value;
    public final List<JsonNode> gallery = new ArrayList<>();
    public final Set<String> removals = new LinkedHashSet<>();
    /** The library image chosen to replace the gallery, or null. */
    public JsonNode addition;
    private final ObjectNode initial;
    private boolean galleryAvailable;

    public CategoryDocument(CategoryRecord original, List<JsonNode> gallery, boolean galleryAvailable) {
        this.original = original;
        this.value = fields(original.data());
        this.initial = value.deepCopy();
        this.gallery.addAll(gallery);
        this.galleryAvailable = galleryAvailable;
    }

    /** A category read for id "0" has no id, and saving it creates one. */
    public boolean creating() { return original.id().isBlank(); }

    public boolean galleryAvailable() { return galleryAvailable; }

    /**
     * Fills in a gallery that could not be read when the editor opened. Image choices made
     * meanwhile are impossible, since choosing needs the gallery, so nothing is lost.
     */
    public void restoreGallery(List<JsonNode> images) {
        if (galleryAvailable || addition != null || !removals.isEmpty())
            throw new IllegalArgumentException("Images have already been edited or loaded.");
        gallery.clear();
        gallery.addAll(images);
        galleryAvailable = true;
    }

    /**
     * A category keeps one image: choosing one removes every gallery image, and null removes them
     * without a replacement.
     */
    public void image(JsonNode chosen) {
        addition = chosen;
        gallery.forEach(image -> removals.add(image.path("media_id").asText()));
    }

    /** The chosen image, else the first kept gallery image, else the record's own image. */
    public String previewImage() {
        if (addition != null) return Json.text(addition, "url");
        for (JsonNode image : gallery)
            if (!removals.contains(image.path("media_id").asText())) return Json.text(image, "url");
        return gallery.isEmpty() ? original.image() : "";
    }

    public boolean dirty() { return !value.equals(initial) || addition != null || !removals.isEmpty(); }

    /**
     * The request kept for a save: the action, the id, the fields of the row it was edited from,
     * the edited fields and the image changes by media id.
     */
    public ObjectNode request(JsonNode baseline) {
        ObjectNode request = Json.MAPPER.createObjectNode().put("mode", creating() ? "create" : "update")
                .put("id", original.id());
        request.set("baseline", fields(baseline));
        request.set("body", fields(value));
        ArrayNode additions = request.putArray("additions");
        if (addition != null) additions.add(addition.path("media_id").asText());
        ArrayNode removed = request.putArray("removals");
        removals.forEach(removed::add);
        return request;
    }

    /**
     * Copies the request fields present in a row. A stored row keeps its image as image_key, which
     * is read as media_key so a save sends it back unchanged.
     */
    public static ObjectNode fields(JsonNode source) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        for (String field : FIELDS) if (source.has(field)) result.set(field, source.get(field).deepCopy());
        if (!source.has("media_key") && source.has("image_key")) result.set("media_key", source.get("image_key").deepCopy());
        return result;
    }

    /**
     * Applies the request rules: a name is required, each field keeps to its limit after trimming,
     * and name, description and tags take no markup.
     */
    public static void validate(JsonNode fields) {
        if (fields.path("name").asText("").isBlank()) throw new IllegalArgumentException("Enter a category name.");
        for (String field : FIELDS) {
            JsonNode node = fields.path(field);
            if (!node.isTextual()) continue;
            String text = node.asText().trim();
            if (text.length() > LIMITS.get(field))
                throw new IllegalArgumentException("Keep " + field + " within " + LIMITS.get(field) + " characters.");
            if (Set.of("name", "description", "tags").contains(field) && text.matches("(?s).*<[^>]+>.*"))
                throw new IllegalArgumentException("Use plain text for " + field + ".");
        }
    }
}
