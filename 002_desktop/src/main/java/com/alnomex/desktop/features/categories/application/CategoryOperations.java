/*
 * Declares the operations a category workflow adapter must offer: paging, image lookup, choices,
 * detail, save, delete and recovery of an interrupted save. It inherits the media operations as
 * well. The nested records carry the results of these calls between the adapter and its callers.
 */
package com.alnomex.desktop.features.categories.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.categories.model.CategoryDocument;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.media.application.MediaOperations;
import com.alnomex.desktop.identity.AccessPolicy;

import java.util.List;
import java.util.Map;

/** Category workflow adapter contract. */
public interface CategoryOperations extends MediaOperations {
  record Context(StoreProfile store, AccessPolicy access) {}

  record Page(List<CategoryRecord> rows, long total, int page, int pages) {}

  /**
   * The three-argument constructor assumes the gallery is available, setting galleryAvailable to
   * true.
   */
  record Detail(CategoryRecord category, List<JsonNode> gallery, JsonNode globals, boolean galleryAvailable) {
    public Detail(CategoryRecord category, List<JsonNode> gallery, JsonNode globals) {
      this(category, gallery, globals, true);
    }
  }

  record Saved(
      CategoryRecord category, String notice, boolean complete, boolean deleted) {
    /**
     * The shorter constructor is for results that are not deletions; it sets deleted to false.
     */
    public Saved(CategoryRecord category, String notice, boolean complete) {
      this(category, notice, complete, false);
    }
  }

  record Recovery(JsonNode request, boolean sent, boolean complete, String id) {}

  Context context();

  Page list(int page, String search, boolean reviewedOffline) throws Exception;

  Map<String, String> images(List<String> ids) throws Exception;

  List<CategoryRecord> choices() throws Exception;

  Detail detail(String id) throws Exception;

  Saved save(CategoryDocument document) throws Exception;

  Saved delete(CategoryRecord category) throws Exception;

  /**
   * Reports the recorded request, whether it was sent and whether it completed, so a caller can
   * decide whether to call resume().
   */
  Recovery pending() throws Exception;

  Saved resume() throws Exception;

  void clearReviewed() throws Exception;
}
