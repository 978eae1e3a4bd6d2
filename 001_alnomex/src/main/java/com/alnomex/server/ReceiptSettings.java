/*
 * Reads and writes one store's receipt settings. It prefers a typed row in
 * business.receipt_settings and falls back to a single JSON document in business.receipt_config.
 * Reads lay stored non-null values over defaults built from the store profile: canonicalRead adds
 * configured, version and id, while legacyRead wraps the stored values in an invoiceConfig
 * envelope. save checks access, takes either a legacy envelope or a full canonical body,
 * validates, merges defaults, stored values and the patch, then inserts or updates the typed row
 * and records an event only when something changed. A legacy document that fails current
 * validation makes canonical reads and all saves fail with 409.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance is bound to one store id, and every typed query filters on it; the legacy table is
 * instead read by the fixed id 1.
 */
final class ReceiptSettings {
  /**
   * Carries per-field messages keyed by field name, so a caller can report every rejected field at
   * once.
   */
  static final class Validation extends Exception { final ObjectNode errors; Validation(ObjectNode errors){super("Review the receipt settings.");this.errors=errors;}}
  private static final ObjectMapper JSON=new ObjectMapper();
  /**
   * The only keys a patch may contain; a canonical save must also supply each of them non-null.
   */
  private static final Set<String> FIELDS=Set.of("layout","header_show_logo","header_business_name","header_header_position","header_show_tagline","header_business_tagline","header_show_registration_number","header_registration_number","header_show_custom_title","header_custom_title","contact_show_address","contact_address","contact_show_phone","contact_phone","contact_show_email","contact_email","contact_show_website","contact_website","contact_show_social","contact_social_handle","content_currency_position","content_show_product_codes","content_show_product_descriptions","content_show_service_charge","content_show_tax_breakdown","content_show_discounts","content_show_subtotals","legal_show_terms_and_conditions","legal_terms_and_conditions","legal_show_return_policy","legal_return_policy","legal_show_warranty_info","legal_warranty_info","legal_show_tax_reg_numbers","legal_tax_reg_numbers","footer_show_thank_you_message","footer_thank_you_message","footer_show_promotional_text","footer_promotional_text","footer_show_qr_code","footer_qr_code_type","receipt_font_family","receipt_margin_mm");
  /**
   * Fields that must be JSON booleans; every other field in FIELDS must be text.
   */
  private static final Set<String> FLAGS=Set.of("header_show_logo","header_show_tagline","header_show_registration_number","header_show_custom_title","contact_show_address","contact_show_phone","contact_show_email","contact_show_website","contact_show_social","content_show_product_codes","content_show_product_descriptions","content_show_service_charge","content_show_tax_breakdown","content_show_discounts","content_show_subtotals","legal_show_terms_and_conditions","legal_show_return_policy","legal_show_warranty_info","legal_show_tax_reg_numbers","footer_show_thank_you_message","footer_show_promotional_text","footer_show_qr_code");
  /**
   * Text fields allowed up to 4000 characters; other text fields stop at 500.
   */
  private static final Set<String> LONG_TEXT=Set.of("contact_address","legal_terms_and_conditions","legal_return_policy","legal_warranty_info","legal_tax_reg_numbers","footer_thank_you_message","footer_promotional_text");
  /**
   * Used verbatim as the INSERT column list and turned into UPDATE assignments by replacing
   * commas, e.g. "layout,header_show_logo" becomes "layout=?,header_show_logo" followed by "=?".
   * Values are bound by position, so ReceiptValues.parameters() must return them in exactly this
   * order.
   */
  private static final String COLUMNS="layout,header_show_logo,header_business_name,header_header_position,header_show_tagline,header_business_tagline,header_show_registration_number,header_registration_number,header_show_custom_title,header_custom_title,contact_show_address,contact_address,contact_show_phone,contact_phone,contact_show_email,contact_email,contact_show_website,contact_website,contact_show_social,contact_social_handle,content_currency_position,content_show_product_codes,content_show_product_descriptions,content_show_service_charge,content_show_tax_breakdown,content_show_discounts,content_show_subtotals,legal_show_terms_and_conditions,legal_terms_and_conditions,legal_show_return_policy,legal_return_policy,legal_show_warranty_info,legal_warranty_info,legal_show_tax_reg_numbers,legal_tax_reg_numbers,footer_show_thank_you_message,footer_thank_you_message,footer_show_promotional_text,footer_promotional_text,footer_show_qr_code,footer_qr_code_type,receipt_font_family,receipt_margin_mm";
  /**
   * The clock stamps created_at and updated_at, and events receives one record per stored change.
   */
  private final Clock clock; private final long storeId; private final CustomerDirectory.Events events;
  ReceiptSettings(Clock clock,long storeId,CustomerDirectory.Events events){this.clock=clock;this.storeId=storeId;this.events=events;}
  /**
   * A stored settings source: origin is null for the legacy document, and values is always a JSON
   * object.
   */
  private record Row(long id,UUID origin,long revision,ObjectNode values){}
  /**
   * Returns null when the store has no typed row, and otherwise reads only the first row. Values
   * pass through ReceiptValues, so their keys follow the typed columns.
   */
  private Row typed(Connection c) throws Exception { try (PreparedStatement q=Sql.query(c,"SELECT * FROM business.receipt_settings WHERE store_id=?",storeId);ResultSet r=q.executeQuery()){ return r.next()?new Row(r.getLong("id"),Sql.uuid(r,"origin_id"),r.getLong("revision"),(ObjectNode)JSON.valueToTree(ReceiptValues.from(r))):null;}}
  /**
   * Returns null when the legacy row is absent. A document that parses to anything but a JSON
   * object fails with 409 instead of being treated as empty.
   */
  private Row legacy(Connection c) throws Exception { try(PreparedStatement q=Sql.query(c,"SELECT * FROM business.receipt_config WHERE id=1");ResultSet r=q.executeQuery()){if(!r.next())return null;JsonNode value=JSON.readTree(r.getString("document"));if(!(value instanceof ObjectNode object))throw new ApiFailure(409,"The old receipt settings need explicit conversion.");return new Row(1,null,r.getLong("revision"),object);}}
  /**
   * A typed row takes precedence over the legacy document. No defaults are merged and no
   * convertibility check runs, so stored values come back as they are; the result is null when
   * neither source exists.
   */
  ObjectNode legacyRead(Connection c) throws Exception { Row row=typed(c); if(row==null)row=legacy(c); return row==null?null:legacyDto(row); }
  /**
   * The data node is a deep copy, so edits to the returned tree cannot reach row.values.
   */
  private static ObjectNode legacyDto(Row row){return (ObjectNode)JSON.createObjectNode().put("id",row.id).put("entity_type","invoiceConfig").set("data",row.values.deepCopy());}
  /**
   * Stored nulls do not replace defaults. With nothing stored, the result has configured false,
   * version 0 and a null id; a typed row with id 7 and revision 3 instead yields configured true,
   * version 3 and id 7.
   */
  ObjectNode canonicalRead(Connection c,ObjectNode profile) throws Exception { Row row=typed(c); if(row==null){row=legacy(c);if(row!=null)convertible(row);} ObjectNode values=defaults(profile); if(row!=null)row.values.fields().forEachRemaining(e->{if(!e.getValue().isNull())values.set(e.getKey(),e.getValue());}); ObjectNode result=values.put("configured",row!=null).put("version",row==null?0:row.revision); if(row==null)result.putNull("id"); else result.put("id",row.id); return result; }
  /**
   * Legacy calls need an invoiceConfig envelope whose parent_entity_id is this store id as text
   * and whose data_map becomes the patch; an update must also echo the current id as entity_id.
   * Canonical calls need every field and a version equal to the current revision, with a missing
   * version counting as 0. The patch and the merged values are both validated. A write happens
   * only when no typed row exists or the merged values differ, so legacy data is copied into a new
   * row, and revision 4 becomes 5.
   */
  ObjectNode save(Connection c,LocalAuth.Actor actor,ObjectNode input,ObjectNode profile,boolean legacyAdapter,boolean create) throws Exception { SettingsAccess.require(profile,actor,"settings_menu","receipt_config"); ObjectNode patch; if(legacyAdapter){ProductCatalog.fields(input,create?Set.of("entity_type","parent_entity_type","parent_entity_id","entity_group","data_map"):Set.of("entity_type","parent_entity_type","parent_entity_id","entity_group","data_map","entity_id"));if(!"invoiceConfig".equals(input.path("entity_type").asText())||!"store".equals(input.path("parent_entity_type").asText())||!input.path("parent_entity_id").isTextual()||!Long.toString(storeId).equals(input.path("parent_entity_id").asText())||input.hasNonNull("entity_group")||!(input.path("data_map") instanceof ObjectNode))throw new ApiFailure(412,"Choose this store's receipt settings.");patch=((ObjectNode)input.path("data_map")).deepCopy();}else{HashSet<String> allowed=new HashSet<>(FIELDS);allowed.add("version");ProductCatalog.fields(input,allowed);patch=input.deepCopy();patch.remove("version");} Row row=typed(c),old=row==null?legacy(c):null; if(old!=null)convertible(old); Row current=row==null?old:row; if(legacyAdapter&&create&&current!=null)throw new ApiFailure(409,"Receipt settings already exist. Reload before saving."); if(legacyAdapter&&!create&&(current==null||!input.path("entity_id").isIntegralNumber()||!input.path("entity_id").canConvertToLong()||input.path("entity_id").asLong()!=current.id))throw new ApiFailure(412,"The saved receipt settings ID does not match. Reload before saving."); if(!legacyAdapter){if(input.has("version")&&(!input.path("version").isIntegralNumber()||!input.path("version").canConvertToLong()||input.path("version").asLong()<0))throw new Validation(JSON.createObjectNode().put("version","Use a non-negative version."));if(input.path("version").asLong(0)!=(current==null?0:current.revision))throw new ApiFailure(409,"Receipt settings changed. Reload before saving.");ObjectNode missing=JSON.createObjectNode();for(String field:FIELDS)if(!patch.hasNonNull(field))missing.put(field,"This receipt field is required.");if(!missing.isEmpty())throw new Validation(missing);} validatePatch(patch); ObjectNode values=defaults(profile); if(current!=null)current.values.fields().forEachRemaining(e->{if(!e.getValue().isNull())values.set(e.getKey(),e.getValue());}); patch.fields().forEachRemaining(e->values.set(e.getKey(),e.getValue())); validatePatch(values); if(values.path("header_business_name").asText().isBlank()){ObjectNode errors=JSON.createObjectNode().put("header_business_name","Enter the business name for your receipts.");throw new Validation(errors);} ReceiptValues typed=JSON.treeToValue(values,ReceiptValues.class); if(row==null||!values.equals(row.values)){long revision=current==null?1:current.revision+1;UUID origin=row==null?UUID.randomUUID():row.origin;ArrayList<Object> args=new ArrayList<>();long id;if(row==null){args.addAll(List.of(storeId,origin,revision,clock.millis(),clock.millis()));args.addAll(Arrays.asList(typed.parameters()));id=Sql.insert(c,"INSERT INTO business.receipt_settings(store_id,origin_id,revision,created_at,updated_at,"+COLUMNS+") VALUES("+String.join(",",Collections.nCopies(args.size(),"?"))+")",args.toArray());}else{args.add(revision);args.add(clock.millis());args.addAll(Arrays.asList(typed.parameters()));args.add(row.id);Sql.execute(c,"UPDATE business.receipt_settings SET revision=?,updated_at=?,"+COLUMNS.replace(",","=?,")+"=? WHERE id=?",args.toArray());id=row.id;}events.write(c,actor,"receipt_settings",id,origin,revision,values.deepCopy().put("id",id).put("revision",revision));} return legacyAdapter?legacyRead(c):canonicalRead(c,profile); }
  // Legacy documents may only be read when their non-null values pass the current validation.
  private static void convertible(Row old)throws Exception{ObjectNode values=old.values.deepCopy();ArrayList<String> nulls=new ArrayList<>();values.fields().forEachRemaining(e->{if(FIELDS.contains(e.getKey())&&e.getValue().isNull())nulls.add(e.getKey());});values.remove(nulls);try{validatePatch(values);}catch(Validation unsupported){throw new ApiFailure(409,"The old receipt settings need explicit conversion; their original values were preserved.");}}
  /**
   * Gathers every problem before throwing, so one response lists all bad fields. Choice checks run
   * after the type checks and replace any earlier message for the same key. For example,
   * receipt_margin_mm "7" passes as short text but then fails the choice check, while the number 5
   * fails as non-text.
   */
  private static void validatePatch(ObjectNode patch)throws Validation{ObjectNode errors=JSON.createObjectNode();patch.fields().forEachRemaining(e->{String key=e.getKey();JsonNode value=e.getValue();if(!FIELDS.contains(key))errors.put(key,"This receipt field is not supported.");else if(FLAGS.contains(key)){if(!value.isBoolean())errors.put(key,"Use a boolean value.");}else if(!value.isTextual())errors.put(key,"Use a text value.");else if(value.asText().length()>(LONG_TEXT.contains(key)?4000:500))errors.put(key,"This receipt text is too long.");});choice(patch,errors,"layout",Set.of("standard"));choice(patch,errors,"header_header_position",Set.of("left","center","right"));choice(patch,errors,"content_currency_position",Set.of("before","after"));choice(patch,errors,"footer_qr_code_type",Set.of("website","social","feedback"));choice(patch,errors,"receipt_margin_mm",Set.of("4","5","6","8"));choice(patch,errors,"receipt_font_family",Set.of("Receipt mono","Consolas","Courier New","Clean sans","Arial","Classic serif"));if(!errors.isEmpty())throw new Validation(errors);}
  /**
   * Only keys present in the patch are checked, so partial legacy patches pass here. Absence of a
   * field is handled by the required-field check in save.
   */
  private static void choice(ObjectNode patch,ObjectNode errors,String key,Set<String> choices){if(patch.has(key)&&(!patch.path(key).isTextual()||!choices.contains(patch.path(key).asText())))errors.put(key,"Choose a supported value.");}
  /**
   * Fixed defaults come first, then seven text fields are replaced by profile values, with "" when
   * the profile lacks them, so a missing business name is left blank and save rejects it. A
   * website that is still blank falls back to the store's web channel origin, which can also be
   * "".
   */
  private static ObjectNode defaults(ObjectNode profile){ObjectNode v=JSON.createObjectNode();v.put("layout","standard");v.put("header_show_logo",true);v.put("header_business_name","");v.put("header_header_position","center");v.put("header_show_tagline",true);v.put("header_business_tagline","");v.put("header_show_registration_number",false);v.put("header_registration_number","");v.put("header_show_custom_title",true);v.put("header_custom_title","Receipt");v.put("contact_show_address",true);v.put("contact_address","");v.put("contact_show_phone",true);v.put("contact_phone","");v.put("contact_show_email",true);v.put("contact_email","");v.put("contact_show_website",true);v.put("contact_website","");v.put("contact_show_social",false);v.put("contact_social_handle","");v.put("content_currency_position","before");v.put("content_show_product_codes",false);v.put("content_show_product_descriptions",false);v.put("content_show_service_charge",true);v.put("content_show_tax_breakdown",true);v.put("content_show_discounts",true);v.put("content_show_subtotals",true);v.put("legal_show_terms_and_conditions",true);v.put("legal_terms_and_conditions","");v.put("legal_show_return_policy",true);v.put("legal_return_policy","");v.put("legal_show_warranty_info",true);v.put("legal_warranty_info","");v.put("legal_show_tax_reg_numbers",false);v.put("legal_tax_reg_numbers","");v.put("footer_show_thank_you_message",true);v.put("footer_thank_you_message","Thank you for your business!");v.put("footer_show_promotional_text",false);v.put("footer_promotional_text","");v.put("footer_show_qr_code",false);v.put("footer_qr_code_type","website");v.put("receipt_font_family","Receipt mono");v.put("receipt_margin_mm","5");String[][]pairs={{"header_business_name","name"},{"header_business_tagline","tagline"},{"header_registration_number","registration_number"},{"contact_address","address"},{"contact_phone","contact_phone_1"},{"contact_email","contact_email"},{"contact_website","website"}};for(String[]pair:pairs)v.put(pair[0],profile.path(pair[1]).asText(""));if(v.path("contact_website").asText().isBlank())v.put("contact_website",storefront(profile.path("channels")));return v;}
  // Picks the store's public web origin: a single custom domain wins over the default one; hosted subdomains are mapped to their public host.
  private static String storefront(JsonNode channels){java.util.ArrayList<URI>custom=new java.util.ArrayList<>();java.util.ArrayList<URI>defaults=new java.util.ArrayList<>();for(JsonNode channel:channels)if("web".equals(channel.path("type").asText())&&"ACTIVE".equals(channel.path("status").asText())&&channel.path("default_channel").isBoolean())try{URI uri=URI.create(channel.path("url").asText("").trim());if(!Set.of("http","https").contains(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null)continue;String host=uri.getHost().toLowerCase(Locale.ROOT),scheme=uri.getScheme();int port=uri.getPort();if(host.endsWith(".shops.example")){String label=host.substring(0,host.length()-".shops.example".length());if(label.matches("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")&&!Set.of("www","business","themes","partner-themes").contains(label)){host=label+".stores.example";scheme="https";port=-1;}}URI origin=new URI(scheme,null,host,port,null,null,null);(channel.path("default_channel").asBoolean()?defaults:custom).add(origin);}catch(Exception ignored){}if(custom.size()>1)return"";return!custom.isEmpty()?custom.get(0).toString():!defaults.isEmpty()?defaults.get(0).toString():"";}
}
