/*
 * Lists and replaces a store's logo. read returns active logo rows for the store, raw size first
 * and then by id, each given media_id and url. When there are no rows but a shared store-logo blob
 * is available, it returns a single store-logo entry instead. save rejects the change if the
 * caller's logo ids no longer match the current ones. It then either copies a chosen raw Media
 * Library image into a new logo row, attaching its blob under both the new id and store-logo, or
 * marks the store-logo manifest entry deleted. Either way, every earlier logo row is soft-deleted.
 */
package com.alnomex.desktop.features.settings.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class LocalStoreLogos{
	private final StoreDatabase database;private final LocalAuthority authority;
	private final LocalMedia media;private final Clock clock;

	LocalStoreLogos(StoreDatabase database,LocalAuthority authority,Clock clock){
		this.database=database;this.authority=authority;this.clock=clock;this.media=new LocalMedia(database);}

	List<JsonNode> load()throws Exception{
		// The permission check and the read share one transaction.
		return database.transaction(c->{authority.require(c,AccessPolicy::storeSettings,false);return read(c);});
	}

	private List<JsonNode> read(Connection c)throws Exception{
		ArrayNode rows=LocalRows.query(c,"SELECT * FROM marketplace.media_library WHERE business_code=? AND entity='logo' AND entity_id=? AND status='ACTIVE' ORDER BY CASE WHEN size='raw' THEN 0 ELSE 1 END,id",
			authority.workspace().storeId(),authority.workspace().storeId());
		ArrayList<JsonNode> result=new ArrayList<>();
		// Each row is changed in place. media_id copies the row id, so real rows and the
		// store-logo fallback expose the same key that ids compares.
		for(JsonNode value:rows){ObjectNode row=(ObjectNode)value;
			String id=row.path("id").asText();row.put("media_id",id).put("url",media.reference("marketplace",id));result.add(row);}
		// Without logo rows, fall back to the shared store-logo blob when present.
		if(result.isEmpty()&&media.available(c,"marketplace","store-logo"))
			result.add(Json.MAPPER.createObjectNode().put("media_id","store-logo")
				.put("url",media.reference("marketplace","store-logo")));
		// Returns an unmodifiable copy.
		return List.copyOf(result);
	}

	List<JsonNode> save(List<JsonNode> expected,String libraryId)throws Exception{
		String operation=UUID.randomUUID().toString();
		// A null libraryId is recorded as an empty string in the command request.
		ObjectNode request=Json.MAPPER.createObjectNode().put("library_id",libraryId==null?"":libraryId);
		ArrayNode previous=request.putArray("previous");ids(expected).forEach(previous::add);
		new LocalCommands(database).once(authority,AccessPolicy::editStoreSettings,"STORE_LOGO",operation,request,c->{
			LocalAccountScope scope=LocalAccountScope.read(c,authority.workspace());
			List<JsonNode> current=read(c);
			// Both id lists are sorted, so only the set of ids matters. For example, expected [12]
			// against current [12, 15] fails, so a logo changed elsewhere since loading is not
			// silently replaced.
			if(!ids(expected).equals(ids(current)))throw new IllegalArgumentException("The logo changed. Reload the store before replacing it.");
			LocalChanges changes=new LocalChanges(c,operation,clock.instant());
			if(libraryId!=null&&!libraryId.isBlank()){
				// The source must be an active raw Media Library image of this store and app. A
				// non-numeric libraryId throws NumberFormatException from Long.parseLong.
				ObjectNode source=LocalRows.one(c,"SELECT * FROM marketplace.media_library WHERE business_code=? AND app_id=? AND id=? AND entity='media library' AND size='raw' AND status='ACTIVE'",
					authority.workspace().storeId(),scope.appId(),Long.parseLong(libraryId));
				if(source==null)throw new IllegalArgumentException("Choose an image from this store's Media Library.");
				LocalMedia.Blob blob=media.find(c,"marketplace",libraryId);
				// Only the listed keys are copied from the source row. The entity, ownership,
				// timestamps and status are then set for the new logo row.
				ObjectNode fields=ProductDocument.copy(source,ProductDocument.keys(
					"app_id public_file size purpose tags file_name file_size raw_file_size raw_file_dimension duration media_key base_url bucket ext"));
				fields.put("entity","logo").put("entity_id",authority.workspace().storeId())
					.put("business_code",authority.workspace().storeId())
					.put("uploaded_by_id",authority.workspace().actorId()).put("created_at",changes.now)
					.put("last_nodified",changes.now).put("status","ACTIVE");
				long attachment=changes.create(LocalRecordWriter.Table.MEDIA,fields);
				// The blob is attached under the new row id and also under the shared store-logo
				// key, so both references resolve to the chosen image.
				media.attach(c,"marketplace",Long.toString(attachment),blob);
				media.attach(c,"marketplace","store-logo",blob);
			}else LocalRows.execute(c,"UPDATE desktop.media_manifest SET state='DELETED' WHERE source_service='marketplace' AND media_id='store-logo'");
			// current was read before any insert, so the new row is never deleted here. store-logo
			// is skipped because it is not a numeric row id and would fail Long.parseLong.
			for(String id:ids(current))if(!id.equals("store-logo")){
				changes.update(LocalRecordWriter.Table.MEDIA,Long.parseLong(id),Json.MAPPER.createObjectNode()
					.put("status","DELETED").put("deleted_by_id",authority.workspace().actorId())
					.put("last_nodified",changes.now));
				LocalRows.execute(c,"UPDATE desktop.media_manifest SET state='DELETED' WHERE source_service='marketplace' AND media_id=?",id);
			}
			// Records the shared store-logo manifest change as UPDATE or DELETE, matching the
			// branch taken above.
			changes.mark("desktop.media_manifest","marketplace/store-logo",
				libraryId!=null&&!libraryId.isBlank()?"UPDATE":"DELETE");
			// The request is returned as the command result. save ignores it and reloads.
			return request;});
		return load();
	}

	/**
	 * Sorting makes the comparison independent of the order the rows were queried in.
	 */
	private static List<String> ids(List<JsonNode> rows){
		return rows.stream().map(row->row.path("media_id").asText()).sorted().toList();}
}
