/*
 * Decides whether a customer may claim a loyalty reward and records its redemption. available
 * reads the business's redemption rule, the customer's points and the oldest pending history row,
 * and returns the reward with a local_review block of the figures used. redeem recomputes that
 * result at the change batch's timestamp, requires it to match the reviewed reward, then deducts
 * points, updates or creates the history row and stores the reward on the order.
 */
package com.alnomex.desktop.features.retail.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.infrastructure.local.LocalAccountScope;
import com.alnomex.desktop.infrastructure.local.LocalChanges;
import com.alnomex.desktop.infrastructure.local.LocalRecordWriter;
import com.alnomex.desktop.infrastructure.local.LocalRows;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Set;

final class LocalLoyaltyRewards{private LocalLoyaltyRewards(){}
/**
 * Returns null when there is no active rule, the threshold is not positive, points fall short, the
 * reward is not positive, no pending row exists and the frequency is not anytime, or the deduction
 * is out of range; an unknown reward type or negative cap throws. Example: threshold 100, 250
 * points, anytime, no pending row gives points_deducted 100.
 */
static ObjectNode available(Connection c,LocalAccountScope s,String id,Clock clock)throws Exception{
  var customer=LocalRetailRows.customer(c,s,id);var rule=LocalRows.one(c,"SELECT * FROM account.loyalty_redemption_rules WHERE app_id=? AND business_code=?",s.appId(),s.businessCode());if(rule==null||!"active".equals(rule.path("status").asText()))return null;
  var threshold=rule.path("point_threshold").asInt();var current=customer.path("current_reward_points").asInt();var reward=Json.number(rule.path("reward"));var cap=Json.number(rule.path("reward_threshold"));var type=rule.path("reward_type").asText();
  if(threshold<=0||current<threshold||reward==null||reward.signum()<=0)return null;
  if(!Set.of("amount","percentage").contains(type)||(cap!=null&&cap.signum()<0))throw new IllegalArgumentException("The loyalty reward configuration needs review.");
  // A pending row takes precedence: its points_deducted replaces the threshold and its id is
  // returned as pending_id.
  var customerId=customer.path("id").asLong();var pending=LocalRows.one(c,"SELECT * FROM account.loyalty_reward_history WHERE business_code=? AND customer_id=? AND status='pending' ORDER BY id LIMIT 1",s.businessCode(),customerId);
  var freq=rule.path("redemption_freq").asText("");if(pending==null&&!"anytime".equals(freq))return null;
  var deduct=pending==null?threshold:pending.path("points_deducted").asInt();if(deduct<=0||deduct>current)return null;var result=Json.MAPPER.createObjectNode().put("type",type).put("value",reward);if(cap!=null)result.put("value_cap",cap);
  var review=result.putObject("local_review").put("rule_id",rule.path("id").asLong()).put("customer_id",customerId).put("current_points",current).put("point_threshold",threshold).put("points_deducted",deduct).put("redemption_freq",freq);if(pending!=null)review.put("pending_id",pending.path("id").asLong());return result;
}
static void redeem(LocalChanges changes,LocalAccountScope s,JsonNode customer,ObjectNode order,JsonNode reviewed)throws Exception{
  // The clock is fixed at the batch's now value, parsed as an ISO instant, and the recomputed
  // reward must match the reviewed one.
  var authoritative=available(changes.connection,s,customer.path("id").asText(),Clock.fixed(Instant.parse(changes.now),ZoneOffset.UTC));if(authoritative==null||!LocalSaleReview.same(reviewed,authoritative))throw new IllegalArgumentException("The customer's reward changed. Reopen Payment to review this sale.");
  // A history row already tied to this order reference blocks a second redemption.
  var customerId=customer.path("id").asLong();var existing=LocalRows.one(changes.connection,"SELECT id FROM account.loyalty_reward_history WHERE business_code=? AND order_ref=?",s.businessCode(),order.path("reference").asText());if(existing!=null)throw new IllegalArgumentException("A reward has already been recorded for this sale.");
  var current=authoritative.path("local_review").path("current_points").asInt();var deducted=authoritative.path("local_review").path("points_deducted").asInt();
  // Points come from the recomputed figures, so 250 points with 100 deducted become 150.
  changes.update(LocalRecordWriter.Table.CUSTOMER,customerId,Json.MAPPER.createObjectNode().put("current_reward_points",current-deducted).put("updated_at",changes.now));
  // discount_awarded is read from the order's loyalty_discount, so that field must already be on
  // the order.
  var history=Json.MAPPER.createObjectNode().put("order_ref",order.path("reference").asText()).put("channel_id",order.path("channel_id").asLong()).put("status","awarded").put("discount_awarded",order.path("loyalty_discount").decimalValue()).put("updated_at",changes.now);long redemptionId;
  // A pending row is reused and set to awarded; otherwise a new history row records business,
  // customer and points deducted.
  if(authoritative.path("local_review").hasNonNull("pending_id")){redemptionId=authoritative.path("local_review").path("pending_id").asLong();changes.update(LocalRecordWriter.Table.LOYALTY_HISTORY,redemptionId,history);}else{history.put("business_code",s.businessCode()).put("customer_id",customerId).put("points_deducted",deducted).put("created_at",changes.now);redemptionId=changes.create(LocalRecordWriter.Table.LOYALTY_HISTORY,history);}
  // The order gets the reward without local_review but with redemption_id, both as reward_json
  // text on its row and in the order JSON.
  var reward=authoritative.deepCopy();reward.remove("local_review");reward.put("redemption_id",redemptionId);var fields=Json.MAPPER.createObjectNode().put("redemption_id",redemptionId).put("reward_json",reward.toString());changes.update(LocalRecordWriter.Table.ORDER,order.path("id").asLong(),fields);order.setAll(fields);order.set("reward",reward);
}}
