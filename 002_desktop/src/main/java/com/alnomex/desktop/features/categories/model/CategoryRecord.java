package com.alnomex.desktop.features.categories.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

/**
 * One category as the API or the local store returns it, with the image URL resolved for it. The
 * row itself is kept as data so callers can read fields this record does not name.
 */
public record CategoryRecord(JsonNode data, String image) {
    /** A missing or non-object row becomes an empty object, and a null image becomes "". */
    public CategoryRecord {
        data = data == null || !data.isObject() ? Json.MAPPER.createObjectNode() : data;
        image = image == null ? "" : image;
    }

    /** The id as text, "" for a category that has not been saved yet. */
    public String id() { return Json.text(data, "id"); }

    public String name() { return Json.text(data, "name"); }

    public String description() { return Json.text(data, "description"); }

    /** Tags as stored: one comma-joined string. */
    public String tags() { return Json.text(data, "tags"); }

    public CategoryRecord withImage(String url) { return new CategoryRecord(data, url); }
}
