/*
 * Loads the receipt settings for the current workspace's store and checks access first. load runs
 * one transaction that checks access and then calls read. read builds a Snapshot from four
 * sources: the store profile, the store's contact row, a website URL resolved from its sales
 * channels, and any saved invoiceConfig entity merged over the defaults. branding checks access
 * again in its own transaction and loads the logo image only when the profile names one. read is
 * static so callers that already hold a connection and scope can reuse it.
 */
package com.alnomex.desktop.features.receipts.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.features.settings.model.StorefrontWebsite;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalJson;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.util.function.Predicate;

public final class LocalReceiptData {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final Predicate<AccessPolicy> permission;

    /**
     * id is the saved invoiceConfig row id, or an empty string when the store has never saved
     * receipt settings.
     */
    public record Snapshot(StoreProfile store, ReceiptConfig.Defaults defaults, String id, ObjectNode values) {}
    public LocalReceiptData(StoreDatabase database, LocalAuthority authority, Predicate<AccessPolicy> permission){this.database=database;this.authority=authority;this.permission=permission;}
    public Snapshot load() throws Exception { return database.transaction(c->{authority.require(c,permission,false);return read(c,LocalAccountScope.read(c,authority.workspace()));}); }
    /**
     * logo stays null when the profile's logo reference is blank, so consumers must handle a
     * branding with no image.
     */
    public ReceiptBranding branding(Snapshot snapshot)throws Exception{authorize(); BufferedImage logo=snapshot.store().logo().isBlank()?null:new LocalMedia(database).forAuthority(authority).read(snapshot.store().logo()); return new ReceiptBranding(snapshot.defaults(),logo);}

    public void authorize() throws Exception { database.transaction(c->{authority.require(c,permission,false);return null;}); }

    public static Snapshot read(Connection c, LocalAccountScope s) throws Exception {
        StoreProfile store = LocalStoreProfile.read(c,Long.toString(s.storeId()));
        ObjectNode profile = LocalRows.one(c,"SELECT name,address,contact_phone_1,contact_email FROM marketplace.stores WHERE id=?",s.storeId());
        ArrayNode channels = LocalRows.query(c,"SELECT type,status,url,default_channel FROM marketplace.sales_channels WHERE store_id=?",s.storeId());
        StorefrontWebsite.Resolution website = StorefrontWebsite.resolve(channels);
        ReceiptConfig.Defaults defaults = new ReceiptConfig.Defaults(store.name(),profile,website.url());
        // At most one invoiceConfig entity is expected per app and store; the store id is matched
        // as text.
        ObjectNode stored = LocalRows.one(c,"SELECT id,attributes_json FROM marketplace.dynamic_entity WHERE app_id=? AND parent_entity_type='store' AND parent_entity_id=? AND entity_type='invoiceConfig'",s.appId(),Long.toString(s.storeId()));
        // With no saved row, an empty object is used, so ReceiptConfig.values fills every field
        // from the defaults.
        JsonNode values = stored==null?Json.MAPPER.createObjectNode():LocalJson.read(stored.path("attributes_json").asText());
        // A saved row whose JSON is unreadable or not an object stops loading instead of falling
        // back to defaults.
        if(values==null || !values.isObject()) throw new IllegalArgumentException("The saved receipt settings are incomplete. Review them before printing.");
        return new Snapshot(store,defaults,stored==null?"":stored.path("id").asText(),ReceiptConfig.values(values,defaults));
    }
}
