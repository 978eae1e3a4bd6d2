/*
 * Adds image upload, with an enhance flag and a text progress callback, to the media lookups, plus
 * optional deletion of a library image.
 */
package com.alnomex.desktop.features.media.application;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.Consumer;

public interface MediaOperations extends MediaQueries {
    JsonNode upload(ImageUpload upload, boolean enhance, Consumer<String> progress) throws Exception;

    /// Unsupported unless an implementation overrides it.
    default void deleteLibraryImage(String id) throws Exception {
        throw new UnsupportedOperationException("Image deletion is unavailable in this workspace.");
    }
}
