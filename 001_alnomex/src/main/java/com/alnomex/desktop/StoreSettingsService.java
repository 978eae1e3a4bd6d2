package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.model.StoreSettingsDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloud store settings of one store: the profile, social and currency groups, the store logo, and
 * the access each of them needs. receipt selects the receipt settings permission instead of the
 * store settings one.
 */
final class StoreSettingsService {
    final AlnoMexApi api;
    final SessionAccess session;
    final String storeId;

    StoreSettingsService(AlnoMexApi api, SessionAccess session, CloudStore store) {
        this.api = api;
        this.session = session;
        this.storeId = store.id();
    }

    String base() { return "/marketplace/v1/stores/" + ProductService.q(storeId); }

    SessionAccess.Context readAccess(boolean receipt) throws Exception {
        return require(session.read(storeId), receipt, false);
    }

    SessionAccess.Context refreshAccess(boolean receipt) throws Exception {
        return require(session.refresh(storeId), receipt, false);
    }

    /** Access for a change, checked against the role as the server holds it now. */
    SessionAccess.Context access(boolean receipt) throws Exception {
        return require(session.refresh(storeId), receipt, true);
    }

    private static SessionAccess.Context require(SessionAccess.Context context, boolean receipt, boolean edit)
            throws ApiException {
        AccessPolicy access = context.access();
        if (receipt ? !access.receiptSettings() : !access.storeSettings())
            throw new ApiException(403, receipt ? "Your role does not include Receipt Settings."
                    : "Your role does not include Store Settings.");
        if (edit && !receipt && !access.editStoreSettings())
            throw new ApiException(403, "Your role does not permit store settings changes.");
        return context;
    }

    /** Sends a request for this store and returns the data of its answer. */
    JsonNode request(CloudStore store, String method, String path, ObjectNode body) throws Exception {
        return api.request(method, path, store.token(), body == null ? null : Json.MAPPER.writeValueAsBytes(body))
                .path("data");
    }

    /**
     * Saves one group: the edits from expected to draft are applied to the store as it is now,
     * and the store is read again so the session holds what was saved.
     */
    SessionAccess.Context save(StoreSettingsDocument.Group group, ObjectNode expected, ObjectNode draft) throws Exception {
        SessionAccess.Context context = access(false);
        if (group == StoreSettingsDocument.Group.CURRENCY && !context.access().usdSettings())
            throw new ApiException(403, "Your role does not permit currency settings changes.");
        ObjectNode payload = StoreSettingsDocument.payload(group, expected, draft, context.store().context());
        String path = switch (group) {
            case PROFILE -> "/update";
            case SOCIAL -> "/update/social";
            case CURRENCY -> "/update/usd";
        };
        request(context.store(), "PUT", base() + path, payload);
        return refreshAccess(false);
    }

    /** The store's logo images, newest first; none when the store has no logo. */
    List<JsonNode> logos(CloudStore store) throws Exception {
        JsonNode content = request(store, "GET", "/marketplace/v1/public/" + ProductService.q(storeId) + "/media/fetch/"
                + ProductService.q(storeId) + "?entity=logo&size=raw&all=true", null).path("content");
        if (content.isNull() || content.isMissingNode()) return List.of();
        if (!content.isArray()) throw new IOException("The store logo could not be read.");
        List<JsonNode> logos = new ArrayList<>();
        content.forEach(logos::add);
        return List.copyOf(logos);
    }

    /**
     * Replaces the logo with a Media Library image, or removes it when libraryId is blank, provided
     * the logo is still the one the user saw.
     */
    List<JsonNode> saveLogo(List<JsonNode> expected, String libraryId) throws Exception {
        SessionAccess.Context context = access(false);
        List<JsonNode> current = logos(context.store());
        if (!ids(expected).equals(ids(current)))
            throw new IllegalArgumentException("The logo changed. Reload the store before replacing it.");
        String media = "/marketplace/v1/storage/" + ProductService.q(storeId) + "/media";
        if (libraryId != null && !libraryId.isBlank()) {
            ObjectNode attach = Json.MAPPER.createObjectNode().put("entity", "logo").put("entity_id", storeId);
            attach.putArray("media_ids").add(Long.parseLong(libraryId));
            request(context.store(), "PUT", media + "/attach", attach);
        }
        if (!current.isEmpty()) {
            ArrayNode previous = Json.MAPPER.createArrayNode();
            ids(current).forEach(id -> previous.add(Long.parseLong(id)));
            api.request("DELETE", media + "/delete", context.store().token(), Json.MAPPER.writeValueAsBytes(previous));
        }
        return logos(context.store());
    }

    private static List<String> ids(List<JsonNode> rows) {
        return rows.stream().map(row -> Json.text(row, "media_id")).sorted().toList();
    }
}
