/*
 * Holds the cloud store details kept after login and derives everything else from them. The
 * canonical constructor takes an environment label, and the shorter constructors fill in an empty
 * label and an empty JSON context. `from` builds a store from a store JSON node and keeps a deep
 * copy of the whole node as the context. `profile` reads the operating model, setup status,
 * contract type and country from that context. Every change goes through a copy, because a record
 * is immutable.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.shared.json.Json;

/** Store data needed after login. */
record CloudStore(String id, String name, String currency, String domain, String type,
                  String logo, String token, JsonNode context, String environment) {
    /**
     * The environment defaults to the empty string until `inEnvironment` sets it.
     */
    CloudStore(String id, String name, String currency, String domain, String type,
               String logo, String token, JsonNode context) {
        this(id, name, currency, domain, type, logo, token, context, "");
    }
    /**
     * The context defaults to a new empty object node, so `profile` reads its defaults ("NG"
     * country, no contract type) instead of failing on a missing context.
     */
    CloudStore(String id, String name, String currency, String domain, String type,
               String logo, String token) {
        this(id, name, currency, domain, type, logo, token, Json.MAPPER.createObjectNode());
    }
    /**
     * Returns a copy that differs only in environment and keeps the token and context.
     */
    CloudStore inEnvironment(String value) {
        return new CloudStore(id, name, currency, domain, type, logo, token, context, value);
    }
    /**
     * The setup status is parsed together with the operating model already read, so the same
     * stored status value can resolve differently per model.
     */
    StoreProfile profile() {
        var operatingModel = OperatingModel.fromStoreValue(Json.text(context, "operating_model"));
        var setupStatus = StandaloneSetupStatus.fromStoreValue(Json.text(context,
                "standalone_setup_status"), operatingModel);
        return new StoreProfile(id, name, currency, domain, type, logo,
                Json.text(context, "contract_type"), Json.text(context, "country_code", "NG"),
                operatingModel, setupStatus);
    }

    /**
     * Missing fields fall back to "NGN" currency and "retail" type, and the environment stays
     * empty. The node is deep-copied, so later edits to the caller's node do not reach this
     * store's context.
     */
    static CloudStore from(JsonNode node) {
        return new CloudStore(Json.text(node, "id"), Json.text(node, "name"),
                Json.text(node, "currency_code", "NGN"), Json.text(node, "sub_domain"),
                Json.text(node, "store_type", "retail"), Json.text(node, "store_logo"),
                Json.text(node, "business_token"), node.deepCopy());
    }

    /**
     * Replaces only the token and keeps the environment, unlike the shorter constructors, which
     * would reset it.
     */
    CloudStore withToken(String value) {
        return new CloudStore(id, name, currency, domain, type, logo, value, context, environment);
    }

    /**
     * String conversion yields only the store name, so the token and context never appear in it.
     */
    @Override
    public String toString() {
        return name;
    }
}
