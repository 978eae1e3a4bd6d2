/*
 * Local, non-Cloud implementation of store settings. snapshot checks a permission, reads the store
 * profile and the store row, and pairs their readable values with a Website that is always
 * unavailable. save runs as a one-time local command. It checks USD eligibility for currency
 * changes, builds the payload through StoreSettingsDocument, rejects HTML in guarded fields, and
 * writes only the changed allowed columns to the store row. A subset of those changes is mirrored
 * onto the account business row. Logo work goes to LocalStoreLogos, and the media library is
 * served by LocalProducts.
 */
package com.alnomex.desktop.features.settings.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.products.local.LocalProducts;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.model.StoreSettingsDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.LocalStoreProfile;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class LocalStoreSettings implements StoreSettingsOperations{
	private final StoreDatabase database;private final LocalAuthority authority;private final Clock clock;
	private final LocalStoreLogos logos;

	public LocalStoreSettings(StoreDatabase database,LocalAuthority authority,Clock clock){
		this.database=database;this.authority=authority;this.clock=clock;this.logos=new LocalStoreLogos(database,authority,clock);}

	/**
	 * Static and connection-based, so LocalReceiptPreferences can call it with its own permission
	 * inside its transaction.
	 */
	public static Snapshot snapshot(Connection c,LocalAuthority authority,Predicate<AccessPolicy> permission)throws Exception{
		AccessPolicy access=authority.require(c,permission,false);
		String id=authority.workspace().storeId();
		ObjectNode row=LocalRows.one(c,"SELECT * FROM marketplace.stores WHERE id=?",Long.parseLong(id));
		// The website url is empty, so available() is false and the reason text is what gets
		// shown.
		return new Snapshot(LocalStoreProfile.read(c,id),access,StoreSettingsDocument.readable(row),
			new Website("","Digital contact cards require Cloud access."));
	}

	@Override public Snapshot load()throws Exception{
		return database.transaction(c->snapshot(c,authority,AccessPolicy::storeSettings));
	}

	@Override public Snapshot save(StoreSettingsDocument.Group group,ObjectNode expected,ObjectNode draft)throws Exception{
		String operation=UUID.randomUUID().toString();
		ObjectNode request=Json.MAPPER.createObjectNode().put("group",group.name());
		request.set("expected",expected);request.set("draft",draft);
		// Currency changes need the USD settings permission, and every other group needs the edit
		// permission.
		Predicate<AccessPolicy> permission=group==StoreSettingsDocument.Group.CURRENCY
			?AccessPolicy::usdSettings:AccessPolicy::editStoreSettings;
		new LocalCommands(database).once(authority,permission,"STORE_SETTINGS",operation,request,c->{
			LocalAccountScope scope=LocalAccountScope.read(c,authority.workspace());
			ObjectNode current=LocalRows.one(c,"SELECT * FROM marketplace.stores WHERE id=?",scope.storeId());
			// Currency changes are refused when the base currency is already USD or kyc_verified
			// is not true. A missing kyc_verified reads as false. For example, EUR with
			// kyc_verified true passes.
			if(group==StoreSettingsDocument.Group.CURRENCY&&(
				"USD".equals(current.path("currency_code").asText())||!current.path("kyc_verified").asBoolean()))
				throw new IllegalArgumentException("USD support requires a verified business whose base currency is not USD. Business verification is available in Cloud.");
			ObjectNode payload=StoreSettingsDocument.payload(group,expected,draft,current);
			// PROFILE and SOCIAL use their field lists from StoreSettingsDocument. Any other group
			// may write only the two USD fields.
			List<String> allowed=group==StoreSettingsDocument.Group.PROFILE?StoreSettingsDocument.PROFILE
				:group==StoreSettingsDocument.Group.SOCIAL?StoreSettingsDocument.SOCIAL:List.of("usd_activated","usd_multiplier");
			ObjectNode fields=Json.MAPPER.createObjectNode();
			for(String field:allowed){
				JsonNode value=payload.path(field);
				// Social links, name and description must not contain angle brackets.
				if((group==StoreSettingsDocument.Group.SOCIAL||Set.of("name","description").contains(field))
					&&value.isTextual()&&(value.asText().contains("<")||value.asText().contains(">")))
					throw new IllegalArgumentException("Use plain text without HTML for "+field.replace('_',' ')+".");
				// The document's contact_phone field is stored in the contact_phone_1 column.
				String column=field.equals("contact_phone")?"contact_phone_1":field;
				// Only columns whose JSON value differs from the stored one are written.
				if(!Objects.equals(current.get(column),value))fields.set(column,value);
			}
			// Nothing changed, so the stored row is returned without recording a change.
			if(fields.isEmpty())return current;
			LocalChanges changes=new LocalChanges(c,operation,clock.instant());
			fields.put("updated_at",changes.now);changes.update(LocalRecordWriter.Table.STORE,scope.storeId(),fields);
			ObjectNode businessFields=Json.MAPPER.createObjectNode();
			// The names here are column names, so a changed contact_phone reaches the business row
			// as contact_phone_1.
			for(String field:List.of("name","description","address","contact_email","contact_phone_1","usd_activated","usd_multiplier"))
				if(fields.has(field))businessFields.set(field,fields.get(field));
			if(!businessFields.isEmpty()){
				// The business row is found by the scope's business code and app id, and its id is
				// used for the update.
				ObjectNode business=LocalRows.one(c,"SELECT id FROM account.business WHERE business_code=? AND app_id=?",
					scope.businessCode(),scope.appId());
				businessFields.put("updated_at",changes.now);
				changes.update(LocalRecordWriter.Table.BUSINESS,business.path("id").asLong(),businessFields);
			}
			// The command returns the re-read store row, but save still returns a new load.
			return LocalRows.one(c,"SELECT * FROM marketplace.stores WHERE id=?",scope.storeId());});
		return load();}

	@Override public List<JsonNode> logos()throws Exception{return logos.load();}

	@Override public List<JsonNode> saveLogo(List<JsonNode> expected,String libraryId)throws Exception{
		return logos.save(expected,libraryId);
	}

	/**
	 * Each call builds a new LocalProducts over the same database, authority and clock.
	 */
	@Override public ProductOperations mediaLibrary(){return new LocalProducts(database,authority,clock);}
	/**
	 * Overrides the interface default of true.
	 */
	@Override public boolean cloud(){return false;}
}
