/*
 * Builds a StoreProfile for one store id from its marketplace.stores row, and throws NOT_FOUND
 * when that row is absent. The logo reference is set only when workspace row 1 belongs to this
 * store and a READY marketplace 'store-logo' media entry exists; otherwise it is an empty string.
 * Text columns that are missing or NULL become empty strings.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.shared.error.OperationException;

import java.sql.Connection;

public final class LocalStoreProfile {
  private LocalStoreProfile() {
  }

  public static StoreProfile read(Connection connection, String id) throws Exception {
    ObjectNode row = LocalRows.one(connection,
        "SELECT id,name,currency_code,domain,store_type,contract_type,country_code,"
            + "operating_model,standalone_setup_status FROM marketplace.stores WHERE id=?",
        Long.parseLong(id));
    if (row == null) {
      throw new OperationException(OperationException.Reason.NOT_FOUND,
          "This store's details are not present locally. Finish preparation before opening it.");
    }
    String logo = "";
    // The query returns the workspace environment only when both conditions hold. That environment
    // is needed to build the media reference key.
    ObjectNode savedLogo = LocalRows.one(connection,
        "SELECT w.environment,w.store_id FROM desktop.workspace w JOIN desktop.media_manifest m "
            + "ON m.source_service='marketplace' AND m.media_id='store-logo' AND m.state='READY' "
            + "WHERE w.id=1 AND w.store_id=?",
        id);
    if (savedLogo != null) {
      logo = LocalMedia.reference(new StoreDatabaseKey(savedLogo.path("environment").asText(),
          id), "marketplace", "store-logo");
    }
    // The operating model is parsed first because the setup status parser takes it as input.
    OperatingModel model = OperatingModel.fromStoreValue(row.path("operating_model").asText(""));
    StandaloneSetupStatus setup = StandaloneSetupStatus.fromStoreValue(
        row.path("standalone_setup_status").asText(""), model);
    return new StoreProfile(row.path("id").asText(), row.path("name").asText(""),
        row.path("currency_code").asText(""), row.path("domain").asText(""),
        row.path("store_type").asText(""), logo, row.path("contract_type").asText(""),
        row.path("country_code").asText(""), model, setup);
  }
}
