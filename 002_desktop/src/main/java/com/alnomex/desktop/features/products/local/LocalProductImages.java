/*
 * Applies gallery edits to a product. Removals soft-delete the product's media rows and mark their
 * manifest entries deleted. Additions copy active library images into new product media rows that
 * share the stored blob. Nothing happens when both lists are empty.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.infrastructure.local.LocalMedia;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.LinkedHashSet;

final class LocalProductImages{
 /**
  * existing holds the product's active raw image ids and serves both the removal check and the
  * single-image limit.
  */
 private LocalProductImages(){} static void save(ProductChanges c,long product,JsonNode r,LocalMedia media,boolean single)throws Exception{if(r.path("additions").isEmpty()&&r.path("removals").isEmpty())return;HashSet<String>existing=new HashSet<>();for(JsonNode row:LocalRows.query(c.connection,"SELECT id FROM marketplace.media_library WHERE business_code=? AND entity='product' AND entity_id=? AND size='raw' AND status='ACTIVE'",Long.toString(c.storeId),Long.toString(product)))existing.add(row.path("id").asText());
  // Every removal must still be present, otherwise the gallery changed elsewhere. With single set,
  // the count after the edit must be at most one: one existing, remove one, add one gives 1 and
  // passes.
  LinkedHashSet<String>remove=new LinkedHashSet<>();r.path("removals").forEach(v->remove.add(v.asText()));LinkedHashSet<String>add=new LinkedHashSet<>();r.path("additions").forEach(v->add.add(v.asText()));if(!existing.containsAll(remove))throw new IllegalArgumentException("The product gallery changed. Reopen it before removing images.");if(single&&existing.size()-remove.size()+add.size()>1)throw new IllegalArgumentException("This plan supports one product image.");
  // Each removal records the actor, is logged as DELETE, and marks its marketplace manifest entry
  // DELETED.
  for(String id:remove){c.writer.update(LocalRecordWriter.Table.MEDIA,Long.parseLong(id),Json.MAPPER.createObjectNode().put("status","DELETED").put("deleted_by_id",Long.toString(c.actorId)).put("last_nodified",c.now));c.changed(LocalRecordWriter.Table.MEDIA,Long.parseLong(id),"DELETE");try(PreparedStatement s=c.connection.prepareStatement("UPDATE desktop.media_manifest SET state='DELETED' WHERE source_service='marketplace' AND media_id=?")){s.setString(1,id);s.executeUpdate();}}
  // A source must be an active raw library image of this store. Its descriptive fields are copied,
  // the new row is owned by the product, and the blob found for the source id is attached to the
  // new media id.
  for(String id:add){ObjectNode source=LocalRows.one(c.connection,"SELECT * FROM marketplace.media_library WHERE business_code=? AND id=? AND entity='media library' AND size='raw' AND status='ACTIVE'",Long.toString(c.storeId),Long.parseLong(id));if(source==null)throw new IllegalArgumentException("A selected image is no longer in this store's library.");LocalMedia.Blob blob=media.find(c.connection,"marketplace",id);ObjectNode body=ProductDocument.copy(source,ProductDocument.keys("app_id public_file size purpose tags file_name file_size raw_file_size raw_file_dimension duration media_key base_url bucket ext"));body.put("entity","product").put("entity_id",Long.toString(product)).put("business_code",Long.toString(c.storeId)).put("uploaded_by_id",Long.toString(c.actorId)).put("created_at",c.now).put("last_nodified",c.now).put("status","ACTIVE");long created=c.create(LocalRecordWriter.Table.MEDIA,body);media.attach(c.connection,"marketplace",Long.toString(created),blob);}}
}
