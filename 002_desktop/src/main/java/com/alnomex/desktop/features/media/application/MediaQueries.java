/*
 * Looks up a store's media in a folder, optionally refreshing, returning the store profile with
 * the raw JSON data.
 */
package com.alnomex.desktop.features.media.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;

public interface MediaQueries {
    record Media(StoreProfile store, JsonNode data) {}

    Media media(int storeId, String folder, boolean refresh) throws Exception;
}
