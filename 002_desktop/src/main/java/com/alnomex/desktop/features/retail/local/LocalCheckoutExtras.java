/*
 * Validates, stores and applies the checkout details of a local sale. validate re-reads the
 * customer's address, delivery service, claimed reward and pickup location from the local database
 * and returns fresh details, so stale choices are refused. save builds a size-checked JSON
 * snapshot, and load parses one back and passes it through save. commit runs in a LocalChanges
 * batch once the order exists, copying these choices onto it.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checkout extras: loyalty rewards, delivery and pickup choices, and validation and persistence of
 * the checkout details snapshot.
 */
public final class LocalCheckoutExtras{private LocalCheckoutExtras(){}
/**
 * Gives callers a JSON null node instead of a Java null when no reward can be claimed, so the
 * result is always a JsonNode.
 */
public static JsonNode customerReward(Connection c,LocalAccountScope s,String id,Clock clock)throws Exception{var reward=LocalLoyaltyRewards.available(c,s,id,clock);return reward==null?Json.MAPPER.nullNode():reward;}
/**
 * Returns a message only when the active rule's frequency is daily, weekly or monthly, the cases
 * where LocalLoyaltyRewards.available offers nothing without a pending history row; any other case
 * yields an empty string.
 */
public static String customerRewardIssue(Connection c,LocalAccountScope s)throws Exception{var rule=LocalRows.one(c,"SELECT redemption_freq FROM account.loyalty_redemption_rules WHERE app_id=? AND business_code=? AND status='active'",s.appId(),s.businessCode());return rule!=null&&Set.of("daily","weekly","monthly").contains(rule.path("redemption_freq").asText())?"Scheduled loyalty rewards need the account service's calendar settings before they can be claimed Offline.":"";}
public static JsonNode shippingOptions(Connection c,LocalAccountScope s)throws Exception{return LocalShippingChoices.options(c,s);}
public static BigDecimal deliveryEstimate(Sale sale,JsonNode provider,Map<String,JsonNode> products){return LocalShippingChoices.estimate(sale,provider,products);}
public static CheckoutDetails validate(Connection c,LocalAccountScope s,RetailContext context,Sale sale,Clock clock)throws Exception{
  // The scope's numeric store id is compared as decimal text with the context store id, so
  // checkout is refused when the open store differs from the local account scope.
  if(!context.access().retail()||!Long.toString(s.storeId()).equals(context.store().id()))throw new IllegalArgumentException("Your current access does not allow checkout for this store.");
  var customer=LocalRetailRows.customer(c,s,sale.customerId);var original=sale.checkoutDetails==null?CheckoutDetails.EMPTY:sale.checkoutDetails;
  // For pickup any entered address is dropped; otherwise address() normalises it and returns null
  // when none was given.
  var referral=bounded(original.referralCode(),255,"referral code");var address="pickup".equals(original.fulfillmentKind())?null:address(original.address());
  // An address carrying an id must exist in customer_addresses for this customer, business and
  // app; one without an id is taken as newly entered.
  if(address!=null&&address.hasNonNull("id")&&LocalRows.one(c,"SELECT id FROM account.customer_addresses WHERE id=? AND customer_id=? AND business_code=? AND app_id=?",address.path("id").longValue(),customer.path("id").asLong(),s.businessCode(),s.appId())==null)throw new IllegalArgumentException("Choose an address belonging to this customer, or enter a new delivery address.");
  // A delivery service needs an address and is replaced by its current record rather than the copy
  // held in the sale.
  JsonNode provider=original.deliveryService();if(provider!=null){if(address==null)throw new IllegalArgumentException("Enter a delivery address before selecting a delivery service.");provider=LocalShippingChoices.current(c,s,provider);}
  // A claimed reward is looked up again now, and a lapsed one sends the cashier back to review.
  JsonNode reward=null;if(original.claimReward()){reward=LocalLoyaltyRewards.available(c,s,sale.customerId,clock);if(reward==null)throw new IllegalArgumentException("This reward is no longer available Offline. Review Delivery & extras before completing the sale.");}
  JsonNode pickup=original.pickupLocation();
  // The pickup choice is swapped for the current warehouse row, which must belong to the store,
  // allow pickup and be ACTIVE; that row reports no charges and zero costs.
  if("pickup".equals(original.fulfillmentKind())){if(pickup==null||!pickup.isObject())throw new IllegalArgumentException("Choose a pickup location.");JsonNode current=LocalRows.one(c,"SELECT id,name,CONCAT_WS(', ',NULLIF(street_1,''),NULLIF(street_2,'')) AS address,city,status,FALSE AS has_charges,0 AS base_cost,0 AS cost_per_metric,0 AS handling_cost FROM marketplace.store_warehouses WHERE store_id=? AND id=? AND allows_pickup=TRUE AND status='ACTIVE'",s.storeId(),pickup.path("id").asLong());if(current==null)throw new IllegalArgumentException("This pickup location is no longer available Offline.");pickup=current;}
  return new CheckoutDetails(referral,address,provider,original.deliveryCharge(),original.claimReward(),reward,original.fulfillmentKind(),pickup,original.configuredCharge(),original.chargeSource());
}
/**
 * Expects sale.checkoutDetails to be set, unlike validate, and the order JSON to hold its id and
 * reference. A referral code is written only when non-blank and is marked as a CREATE change.
 */
static void commit(LocalChanges changes,LocalAccountScope s,Sale sale,JsonNode customer,ObjectNode order)throws Exception{
  var extras=sale.checkoutDetails;
  if(!extras.referralCode().isBlank()){LocalRows.execute(changes.connection,"INSERT INTO desktop.order_checkout_extras(order_id,referral_code) VALUES (?,?)",order.path("id").asLong(),extras.referralCode());changes.mark("desktop.order_checkout_extras",order.path("id").asText(),"CREATE");order.put("referral_code",extras.referralCode());}
  if(extras.claimReward())LocalLoyaltyRewards.redeem(changes,s,customer,order,extras.reward());
  if(extras.address()!=null)order.set("delivery_address",extras.address());
  if(extras.deliveryService()!=null)order.set("delivery_service",extras.deliveryService());
  if(extras.pickupLocation()!=null)order.set("pickup_address",extras.pickupLocation());
}
/**
 * The address is normalised again, other objects are deep-copied and capped at 16000 characters, a
 * reward is kept only while claimReward is true, and the whole object is refused above 32000
 * characters.
 */
static ObjectNode save(CheckoutDetails d){
  var value=Json.MAPPER.createObjectNode().put("referral_code",bounded(d.referralCode(),255,"referral code")).put("delivery_charge",d.deliveryCharge()).put("claim_reward",d.claimReward()).put("fulfillment_kind",d.fulfillmentKind()).put("configured_charge",d.configuredCharge()).put("charge_source",d.chargeSource());
  if(d.address()!=null)value.set("address",address(d.address()));
  if(d.deliveryService()!=null)value.set("delivery_service",object(d.deliveryService(),"delivery service"));
  if(d.pickupLocation()!=null)value.set("pickup_location",object(d.pickupLocation(),"pickup location"));
  if(d.reward()!=null&&d.claimReward())value.set("reward",object(d.reward(),"reward"));
  if(value.toString().length()>32000)throw new IllegalArgumentException("The checkout details are too large. Review Delivery & extras.");
  return value;
}
/**
 * delivery_charge is required and refused above 35 significant digits; a missing configured_charge
 * takes the delivery charge's value.
 */
static CheckoutDetails load(JsonNode value){
  if(value==null||value.isNull()||value.isMissingNode())return CheckoutDetails.EMPTY;
  object(value,"checkout details");var amount=Json.number(value.path("delivery_charge"));
  if(amount==null||amount.precision()>35)throw new IllegalArgumentException("The saved delivery charge needs review.");
  var configured=Json.number(value.path("configured_charge"));if(configured==null)configured=amount;
  var details=new CheckoutDetails(Json.text(value,"referral_code"),value.get("address"),value.get("delivery_service"),amount,value.path("claim_reward").asBoolean(),value.get("reward"),Json.text(value,"fulfillment_kind"),value.get("pickup_location"),configured,Json.text(value,"charge_source"));
  // Validates the loaded snapshot with the same rules used when saving.
  save(details);return details;
}
/**
 * Copies only the listed text fields, trimmed and capped at 5000 characters for the map search
 * payload, 500 for the street address and 255 otherwise. The id goes through BigDecimal, so "7.0"
 * gives 7 while 7.5, zero or a value beyond long range is refused.
 */
private static ObjectNode address(JsonNode value){
  if(value==null)return null;object(value,"delivery address");var result=Json.MAPPER.createObjectNode();
  if(value.hasNonNull("id")){try{var id=new BigDecimal(value.path("id").asText()).longValueExact();if(id==0L)throw new IllegalArgumentException();result.put("id",id);}catch(RuntimeException ex){throw new IllegalArgumentException("Choose a valid customer address.");}}
  for(var field:List.of("first_name","last_name","phone","email","address","city","state","post_code","landmark","country_code","region_code","local_area_code","google_place_id","google_map_search_payload")){if(value.hasNonNull(field)){if(!value.path(field).isTextual())throw new IllegalArgumentException("Check the delivery address.");result.put(field,bounded(value.path(field).asText(),"google_map_search_payload".equals(field)?5000:"address".equals(field)?500:255,field));}}
  for(var required:List.of("first_name","phone","address"))if(Json.text(result,required).isBlank())throw new IllegalArgumentException("Enter the recipient's first name, phone and street address.");
  return result;
}
/**
 * Accepts only a JSON object of at most 16000 serialised characters and returns a deep copy, so
 * later edits leave the input untouched.
 */
private static JsonNode object(JsonNode value,String label){if(value.isObject()&&value.toString().length()<=16000)return value.deepCopy();throw new IllegalArgumentException("Review the "+label+".");}
/**
 * Null becomes an empty string; the length limit applies after trimming, and text containing a NUL
 * character is refused.
 */
private static String bounded(String value,int maximum,String label){var text=value==null?"":value.trim();if(text.length()<=maximum&&text.indexOf(0)<0)return text;throw new IllegalArgumentException("Review the "+label+" (maximum "+maximum+" characters).");}
}
