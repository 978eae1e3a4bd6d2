/*
 * Stores receiving banks and the store's bank accounts as JSON documents in the business schema,
 * with id, origin_id, revision and a deleted flag held in columns. Reads go through read, which
 * overlays those columns on the parsed document; listings fetch ids first and then load each row
 * separately. Writes check input against a field whitelist and an optional expected_revision,
 * insert a placeholder row to get an id, rewrite the full document with the new revision and
 * record an event. Deletes keep the row as a tombstone.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.time.Clock;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class ReceivingAccounts {
 /**
  * Floating-point numbers in stored documents are read as BigDecimal, keeping their exact decimal
  * form.
  */
 private static final ObjectMapper JSON=new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
 private static final Set<String> ACCOUNT_FIELDS=Set.of("id","bank_code","account_no","account_name","bvn","is_primary","expected_revision");
 private static final Set<String> BANK_FIELDS=Set.of("bank_id","bank_name","bank_code","currency_code","country_code","expected_revision");
 private final Clock clock;
 /**
  * Store profile: supplies the currency copied into accounts, the default country and the id used
  * to derive bank codes.
  */
 private final ObjectNode profile;
 private final CustomerDirectory.Events events;

 ReceivingAccounts(Clock clock,ObjectNode profile,CustomerDirectory.Events events){this.clock=clock;this.profile=profile;this.events=events;}
 private static ObjectNode object(){return JSON.createObjectNode();}
 /**
  * Fails with 400 on the first field name outside the allowed set; an empty object passes.
  */
 private static void fields(ObjectNode input,Set<String> allowed)throws ApiFailure{var names=input.fieldNames();while(names.hasNext())if(!allowed.contains(names.next()))throw new ApiFailure(400,"Review the bank metadata fields.");}
 /**
  * Runs only when expected_revision is given. On create there is no previous record, so any
  * expected_revision gives 409; on update, expected 3 against stored 4 also gives 409.
  */
 private static void revision(ObjectNode input,ObjectNode previous)throws ApiFailure{if(input.hasNonNull("expected_revision")&&(previous==null||DiscountCatalog.positive(input.path("expected_revision"))!=previous.path("revision").asLong()))throw new ApiFailure(409,"This record changed. Review the latest bank metadata.");}
 /**
  * Deleted rows count as absent (404). The id, origin_id and revision columns overwrite the
  * document's own values.
  */
 private ObjectNode read(Connection c,String table,long id)throws Exception{try(var q=Sql.query(c,"SELECT * FROM business."+table+" WHERE id=? AND deleted=FALSE",id);var rows=q.executeQuery()){if(!rows.next())throw new ApiFailure(404,"The bank metadata is no longer available.");return((ObjectNode)JSON.readTree(rows.getString("document"))).put("id",id).put("origin_id",Sql.uuid(rows,"origin_id").toString()).put("revision",rows.getLong("revision"));}}
 ObjectNode bank(Connection c,long id)throws Exception{return read(c,"receiving_banks",id);}
 /**
  * Each bank costs one more query through bank while the id cursor stays open.
  */
 ObjectNode directory(Connection c)throws Exception{var result=object();var banks=result.putArray("banks");try(var q=Sql.query(c,"SELECT id FROM business.receiving_banks WHERE deleted=FALSE ORDER BY id");var rows=q.executeQuery()){while(rows.next())banks.add(bank(c,rows.getLong(1)));}return result.put("total_elements",banks.size());}
 /**
  * The embedded bank snapshot is replaced by the bank's current row; if that row is deleted,
  * read's 404 propagates out of this call.
  */
 ObjectNode account(Connection c,long id)throws Exception{var account=read(c,"bank_accounts",id);if(account.path("bank").hasNonNull("id"))account.set("bank",bank(c,DiscountCatalog.positive(account.path("bank").path("id"))));return account;}
 /**
  * Everything is one page: page_size equals the row count.
  */
 ObjectNode accounts(Connection c)throws Exception{var result=object();var content=result.putArray("content");try(var q=Sql.query(c,"SELECT id FROM business.bank_accounts WHERE deleted=FALSE ORDER BY id");var rows=q.executeQuery()){while(rows.next())content.add(account(c,rows.getLong(1)));}return result.put("total_elements",content.size()).put("total_pages",1).put("page_size",content.size()).put("current_page",1).put("is_first_page",true).put("is_last_page",true);}
 /**
  * Id 0 yields a blank template using the profile currency instead of a stored row; the
  * verification fields are fixed.
  */
 ObjectNode detail(Connection c,long id)throws Exception{var result=object();result.set("account",id==0?object().put("account_verified",false).putNull("date_verified").put("currency_code",profile.path("currency_code").asText()).put("is_primary",false):account(c,id));result.set("banks",directory(c).path("banks"));return result.put("verification_required",false).putNull("verification_country").putNull("verification_currency").put("verification_available",false).put("account_usage","manual_recording_only");}

 ObjectNode saveBank(Connection c,LocalAuth.Actor actor,ObjectNode input,boolean update)throws Exception{
  // Update finds the current row by bank_id (404 if gone); create must not send bank_id.
  fields(input,BANK_FIELDS);ObjectNode previous=update?bank(c,DiscountCatalog.positive(input.path("bank_id"))):null;if(!update&&input.hasNonNull("bank_id"))throw new ApiFailure(400,"A new bank cannot specify an existing ID.");revision(input,previous);
  // Code is required only on update; on create it is derived, e.g. profile id 7 and name "First
  // Bank" give "7-FIRSTBANK". The 50-character limit is checked after derivation.
  String name=DiscountCatalog.text(input,"bank_name",100,true);String code=DiscountCatalog.text(input,"bank_code",50,update);if(code==null)code=profile.path("id").asText()+"-"+name.replaceAll("\\s+","").toUpperCase(Locale.ROOT);if(code.length()>50)throw new ApiFailure(400,"Enter a bank code of at most 50 characters.");
  // Country falls back to the previous record, then the profile, then NG; blank also becomes NG.
  String country=DiscountCatalog.text(input,"country_code",50,false);if(country==null)country=previous!=null?previous.path("country_code").asText():profile.path("country_code").asText("NG");if(country.isBlank())country="NG";DiscountCatalog.text(input,"currency_code",3,false);
  // This lookup ignores the deleted flag, so a tombstoned bank's code stays taken; only the row
  // being updated may hold it.
  try(var q=Sql.query(c,"SELECT id FROM business.receiving_banks WHERE bank_code=?",code);var rows=q.executeQuery()){if(rows.next()&&(previous==null||rows.getLong(1)!=previous.path("id").asLong()))throw new ApiFailure(409,"This bank code already exists, including retained history.");}
  ObjectNode value=object().put("bank_name",name).put("bank_code",code).put("country_code",country);long id,rev;UUID origin;
  // The placeholder insert only obtains the generated id, which the UPDATE below writes into the
  // full document.
  if(previous==null){origin=UUID.randomUUID();rev=1;id=Sql.insert(c,"INSERT INTO business.receiving_banks(origin_id,bank_code,document) VALUES(?,?,?)",origin,code,"{}");}
  else{id=previous.path("id").asLong();origin=UUID.fromString(previous.path("origin_id").asText());rev=Math.incrementExact(previous.path("revision").asLong());}
  // Revision starts at 1 and rises by one per save; incrementExact throws rather than wrap. The
  // event carries the stored revision.
  value.put("id",id).put("origin_id",origin.toString()).put("revision",rev);Sql.execute(c,"UPDATE business.receiving_banks SET bank_code=?,revision=?,document=? WHERE id=?",code,rev,value.toString(),id);events.write(c,actor,"bank",id,origin,rev,value);return value;
 }

 /**
  * Only live banks can be chosen; a tombstoned code gives 404.
  */
 private ObjectNode bankByCode(Connection c,String code)throws Exception{try(var q=Sql.query(c,"SELECT id FROM business.receiving_banks WHERE bank_code=? AND deleted=FALSE",code);var rows=q.executeQuery()){if(!rows.next())throw new ApiFailure(404,"Choose a saved local bank.");return bank(c,rows.getLong(1));}}
 ObjectNode saveAccount(Connection c,LocalAuth.Actor actor,ObjectNode input,boolean update)throws Exception{
  fields(input,ACCOUNT_FIELDS);ObjectNode previous=update?account(c,DiscountCatalog.positive(input.path("id"))):null;if(!update&&input.hasNonNull("id"))throw new ApiFailure(400,"A new receiving account cannot specify an existing ID.");revision(input,previous);
  String number=DiscountCatalog.text(input,"account_no",255,true),name=DiscountCatalog.text(input,"account_name",255,true);ObjectNode bank=bankByCode(c,DiscountCatalog.text(input,"bank_code",50,true));String bvn=DiscountCatalog.text(input,"bvn",255,false);
  // A present is_primary must be a JSON boolean; absent or null means false.
  if(input.hasNonNull("is_primary")&&!input.path("is_primary").isBoolean())throw new ApiFailure(400,"Review the primary-account setting.");boolean primary=input.path("is_primary").asBoolean(false);
  // Every live account is loaded and compared by exact account number, skipping the one being
  // updated.
  for(var existing:accounts(c).path("content"))if(number.equals(existing.path("account_no").asText())&&(previous==null||existing.path("id").asLong()!=previous.path("id").asLong()))throw new ApiFailure(409,"An account with this number already exists.");
  // Each other primary account is first demoted by saving a copy with is_primary false as its next
  // revision, with its own event.
  if(primary)for(var existing:accounts(c).path("content"))if(existing.path("is_primary").asBoolean()&&(previous==null||existing.path("id").asLong()!=previous.path("id").asLong())){ObjectNode demoted=((ObjectNode)existing).deepCopy().put("is_primary",false).put("updated_at",clock.millis());persistAccount(c,actor,demoted,(ObjectNode)existing);}
  ObjectNode value=object().put("account_no",number).put("account_name",name).put("bvn",bvn).putNull("swift_code").put("currency_code",profile.path("currency_code").asText()).put("account_verified",false).putNull("date_verified").put("is_primary",primary).put("created_at",previous==null?clock.millis():previous.path("created_at").asLong()).put("updated_at",clock.millis());
  // On update the values set above give way to the previous created_at and swift_code, or null
  // when missing.
  if(previous!=null){value.set("created_at",previous.has("created_at")?previous.path("created_at"):JSON.nullNode());value.set("swift_code",previous.has("swift_code")?previous.path("swift_code"):JSON.nullNode());}value.set("bank",bank);persistAccount(c,actor,value,previous);return(ObjectNode)object().set("account",value);
 }
 private void persistAccount(Connection c,LocalAuth.Actor actor,ObjectNode value,ObjectNode previous)throws Exception{
  // New accounts start at revision 1 with a fresh origin_id; updates keep both and add one. The
  // passed value is mutated to carry id, origin_id and revision.
  UUID origin=previous==null?UUID.randomUUID():UUID.fromString(previous.path("origin_id").asText());long rev=previous==null?1:Math.incrementExact(previous.path("revision").asLong());long id=previous==null?Sql.insert(c,"INSERT INTO business.bank_accounts(origin_id,document) VALUES(?,?)",origin,"{}"):previous.path("id").asLong();value.put("id",id).put("origin_id",origin.toString()).put("revision",rev);Sql.execute(c,"UPDATE business.bank_accounts SET revision=?,document=? WHERE id=?",rev,value.toString(),id);events.write(c,actor,"bank_account",id,origin,rev,value);
 }
 /**
  * Every order document is parsed; a manual payment pointing at this id directly or through its
  * bank snapshot blocks deletion.
  */
 ObjectNode deleteAccount(Connection c,LocalAuth.Actor actor,long id)throws Exception{ObjectNode value=account(c,id);try(var q=Sql.query(c,"SELECT document FROM business.orders");var rows=q.executeQuery()){while(rows.next())for(var payment:JSON.readTree(rows.getString(1)).path("manual_payments"))if(payment.path("bank_id").asLong()==id||payment.path("bank_snapshot").path("id").asLong()==id)throw new ApiFailure(409,"This receiving account has recorded payments and cannot be deleted.");}
  try(var q=Sql.query(c,"SELECT document FROM business.manual_payments");var rows=q.executeQuery()){while(rows.next())if(JSON.readTree(rows.getString(1)).path("bank_id").asLong()==id)throw new ApiFailure(409,"This receiving account has recorded payments and cannot be deleted.");}
  tombstone(c,actor,"bank_accounts","bank_account",value);return object();
 }
 /**
  * A bank counts as in use if any live account references it by id or by code.
  */
 ObjectNode deleteBank(Connection c,LocalAuth.Actor actor,long id)throws Exception{ObjectNode value=bank(c,id);for(var account:accounts(c).path("content"))if(account.path("bank").path("id").asLong()==id||value.path("bank_code").asText().equals(account.path("bank").path("bank_code").asText()))throw new ApiFailure(409,"This bank is used by a receiving account and cannot be deleted.");tombstone(c,actor,"receiving_banks","bank",value);return object();}
 /**
  * The row stays with deleted set, so reads skip it; the document gains deleted and deleted_at and
  * the revision rises by one.
  */
 private void tombstone(Connection c,LocalAuth.Actor actor,String table,String kind,ObjectNode value)throws Exception{long rev=Math.incrementExact(value.path("revision").asLong());value.put("revision",rev).put("deleted",true).put("deleted_at",clock.millis());Sql.execute(c,"UPDATE business."+table+" SET deleted=TRUE,revision=?,document=? WHERE id=?",rev,value.toString(),value.path("id").asLong());events.write(c,actor,kind,value.path("id").asLong(),UUID.fromString(value.path("origin_id").asText()),rev,value);}
}
