/*
 * Validates and writes a product's links to other store records within one ProductChanges unit of
 * work. validate checks the category, brand, warehouse, supplier and billing cycle references.
 * save then diffs collections, sales channels, specifications and related products against the
 * stored rows. Each change is logged through LocalCommands.changed or the change's own methods
 * under its operation id.
 */
package com.alnomex.desktop.features.products.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.infrastructure.local.LocalCommands;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

final class LocalProductAssociations{private LocalProductAssociations(){}
 /**
  * Each reference that is present and non-null must be an integral id of a row in this store.
  * Suppliers are matched on owner_store_id and the others on store_id. A blank billing_cycle_code
  * is accepted; otherwise the code must exist. The first failure throws IllegalArgumentException
  * with a message for the user.
  */
 static void validate(ProductChanges c,JsonNode r)throws Exception{for(Map.Entry<String,String>e:Map.of("category_id","product_categories","brand_id","product_brands","warehouse_id","store_warehouses","supplier_id","store_suppliers").entrySet()){JsonNode v=r.get(e.getKey());if(v!=null&&!v.isNull()){String owner=e.getKey().equals("supplier_id")?"owner_store_id":"store_id";if(!v.isIntegralNumber()||LocalRows.one(c.connection,"SELECT id FROM marketplace."+e.getValue()+" WHERE id=? AND "+owner+"=?",v.asLong(),c.storeId)==null)throw new IllegalArgumentException("Choose a "+e.getKey().replace("_id","")+" belonging to this store.");}}if(r.hasNonNull("billing_cycle_code")&&!r.path("billing_cycle_code").asText().isBlank()&&LocalRows.one(c.connection,"SELECT id FROM marketplace.billing_cycles WHERE code=?",r.path("billing_cycle_code").asText())==null)throw new IllegalArgumentException("Choose a valid billing cycle.");}

 /**
  * An absent key becomes a missing node, which iterates as empty, so that association is cleared
  * entirely.
  */
 static void save(ProductChanges c,long id,JsonNode r)throws Exception{joins(c,id,"collections",r.path("collections"));joins(c,id,"channels",r.path("sales_channels"));specifications(c,id,r.path("specifications"));related(c,id,r.path("related_products"));}

 /**
  * Every desired id is checked against the store before any row changes, so one invalid entry
  * aborts with nothing deleted or inserted. The LinkedHashSet drops duplicates and keeps the
  * selection order.
  */
 private static void joins(ProductChanges change,long id,String kind,JsonNode desired)throws Exception{boolean channel="channels".equals(kind);String master=channel?"sales_channels":"store_collections",join=channel?"product_channels":"product_collections",column=channel?"channel_id":"collection_id";LinkedHashSet<Long>chosen=new LinkedHashSet<>();for(JsonNode v:desired){if(!v.isIntegralNumber())throw new IllegalArgumentException("Choose a valid product "+kind+" reference.");long value=v.asLong();if(LocalRows.one(change.connection,"SELECT id FROM marketplace."+master+" WHERE id=? AND store_id=?",value,change.storeId)==null)throw new IllegalArgumentException("A selected product "+kind+" entry no longer belongs to this store.");chosen.add(value);}
  // Choosing a web channel without the default web channel also adds the store's first default web channel.
  if(channel&&!chosen.isEmpty()){boolean web=false,defaultWeb=false;for(long value:chosen){JsonNode row=LocalRows.one(change.connection,"SELECT type,default_channel FROM marketplace.sales_channels WHERE id=?",value);if("web".equalsIgnoreCase(row.path("type").asText())){web=true;defaultWeb|=row.path("default_channel").asBoolean();}}if(web&&!defaultWeb){ArrayNode fallback=LocalRows.query(change.connection,"SELECT id FROM marketplace.sales_channels WHERE store_id=? AND type='web' AND default_channel=TRUE ORDER BY id",change.storeId);if(!fallback.isEmpty())chosen.add(fallback.path(0).path("id").asLong());}}
  // The stored links are read only after the fallback web channel was added, so that channel
  // counts as chosen in the diff below.
  LinkedHashSet<Long>original=new LinkedHashSet<>();for(JsonNode row:LocalRows.query(change.connection,"SELECT "+column+" FROM marketplace."+join+" WHERE product_id=?",id))original.add(row.path(column).asLong());
  // Links are logged under the composite key product:target, e.g. 12:7 for product 12 and
  // collection 7. Only links that are no longer chosen are deleted, so saving the same selection
  // twice writes nothing.
  for(long value:original)if(!chosen.contains(value)){try(PreparedStatement s=change.connection.prepareStatement("DELETE FROM marketplace."+join+" WHERE product_id=? AND "+column+"=?")){s.setLong(1,id);s.setLong(2,value);s.executeUpdate();}LocalCommands.changed(change.connection,"marketplace."+join,id+":"+value,"DELETE",change.operationId,null);}
  for(long value:chosen)if(!original.contains(value)){try(PreparedStatement s=change.connection.prepareStatement("INSERT INTO marketplace."+join+"(product_id,"+column+") VALUES (?,?)")){s.setLong(1,id);s.setLong(2,value);s.executeUpdate();}LocalCommands.changed(change.connection,"marketplace."+join,id+":"+value,"CREATE",change.operationId,null);}}

 /**
  * An incoming nonzero id must be a stored spec of this product and may appear only once;
  * otherwise the form was stale. Entries with id 0 or no id are created. Stored specs left
  * unmentioned are deleted after the loop. Only the listed fields are copied, with product_id
  * forced to this product.
  */
 private static void specifications(ProductChanges c,long product,JsonNode desired)throws Exception{HashMap<Long,JsonNode>old=new HashMap<>();for(JsonNode row:LocalRows.query(c.connection,"SELECT * FROM marketplace.product_specs WHERE product_id=?",product))old.put(row.path("id").asLong(),row);HashSet<Long>seen=new HashSet<>();for(JsonNode value:desired){ObjectNode body=ProductDocument.copy(value,ProductDocument.keys("name label option_label val data_type input_type"));body.put("product_id",product);long id=value.path("id").asLong();if(id!=0){if(!old.containsKey(id)||!seen.add(id))throw new IllegalArgumentException("The specification identity changed. Reopen this product.");c.update(LocalRecordWriter.Table.SPECIFICATION,id,body);}else c.create(LocalRecordWriter.Table.SPECIFICATION,body);}for(long id:old.keySet())if(!seen.contains(id))c.delete(LocalRecordWriter.Table.SPECIFICATION,id);}

 /**
  * Rejects the product itself, id 0, duplicates, and products outside the store or marked DELETED.
  * The counter rises only for is_extra entries, so a fifth extra fails.
  */
 private static void related(ProductChanges change,long product,JsonNode desired)throws Exception{LinkedHashMap<Long,JsonNode>chosen=new LinkedHashMap<>();int extras=0;for(JsonNode value:desired){long id=value.path("product_id").asLong();if(id==product||id==0||chosen.putIfAbsent(id,value)!=null)throw new IllegalArgumentException("Choose different related products.");if(LocalRows.one(change.connection,"SELECT id FROM marketplace.products WHERE id=? AND store_id=? AND status<>'DELETED'",id,change.storeId)==null)throw new IllegalArgumentException("A related product is no longer in this store.");if(value.path("is_extra").asBoolean()&&++extras>4)throw new IllegalArgumentException("Choose up to four product extras.");}
  HashMap<Long,JsonNode>original=new HashMap<>();for(JsonNode row:LocalRows.query(change.connection,"SELECT * FROM marketplace.related_products WHERE product_id=?",product))original.put(row.path("related_product_id").asLong(),row);
  for(long id:original.keySet())if(!chosen.containsKey(id)){try(PreparedStatement s=change.connection.prepareStatement("DELETE FROM marketplace.related_products WHERE product_id=? AND related_product_id=?")){s.setLong(1,product);s.setLong(2,id);s.executeUpdate();}LocalCommands.changed(change.connection,"marketplace.related_products",product+":"+id,"DELETE",change.operationId,null);}
  // Position is the 1-based order in the request. A row is rewritten only if its extra flag or its
  // position changed, so reordering [A,B] to [B,A] merges both rows with positions 1 and 2. MERGE
  // upserts on the key pair, and the log records CREATE or UPDATE depending on whether a row
  // already existed.
  int rank=0;for(var e:chosen.entrySet()){long id=e.getKey();boolean extra=e.getValue().path("is_extra").asBoolean();rank++;JsonNode old=original.get(id);if(old!=null&&old.path("is_extra").asBoolean()==extra&&old.path("position").asInt()==rank)continue;try(PreparedStatement s=change.connection.prepareStatement("MERGE INTO marketplace.related_products(product_id,related_product_id,is_extra,position) KEY(product_id,related_product_id) VALUES (?,?,?,?)")){s.setLong(1,product);s.setLong(2,id);s.setBoolean(3,extra);s.setInt(4,rank);s.executeUpdate();}LocalCommands.changed(change.connection,"marketplace.related_products",product+":"+id,old==null?"CREATE":"UPDATE",change.operationId,null);}}
}
