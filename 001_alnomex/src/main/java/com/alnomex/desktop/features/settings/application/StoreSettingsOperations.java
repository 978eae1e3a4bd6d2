package com.alnomex.desktop.features.settings.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.settings.model.StoreSettingsDocument;
import com.alnomex.desktop.identity.AccessPolicy;

import java.io.IOException;
import java.util.List;

/** Operations for loading and saving store settings, logos and media. */
public interface StoreSettingsOperations {
    /** Optional website link; a blank url means it is unavailable for the given reason. */
    record Website(String url, String reason) {
        /**
         * A url that is empty or only whitespace means unavailable, and then the reason explains
         * why. The url must not be null, since isBlank is called on it.
         */
        public boolean available() {
            return !url.isBlank();
        }
    }

    /** Store profile, access policy, settings values and website. */
    record Snapshot(
            StoreProfile store,
            AccessPolicy access,
            ObjectNode values,
            Website website) {}

    /** Load the current store settings. */
    Snapshot load() throws Exception;

    /** Reload the store settings; defaults to a fresh load. */
    default Snapshot reload() throws Exception {
        // Implementations that reload differently override this; by default a reload is the same
        // as a fresh load.
        return load();
    }

    /** Save one settings group. */
    Snapshot save(
            StoreSettingsDocument.Group group,
            ObjectNode values,
            ObjectNode settings)
            throws Exception;

    /** Read the store's logo list. */
    List<JsonNode> logos() throws Exception;

    /** Save a logo selection. */
    List<JsonNode> saveLogo(List<JsonNode> previous, String assetId) throws Exception;

    /** Open the product media library. */
    ProductOperations mediaLibrary() throws IOException;

    /** Whether this implementation is backed by Cloud. */
    default boolean cloud() {
        return true;
    }
}
