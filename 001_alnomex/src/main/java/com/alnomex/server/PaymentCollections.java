/*
 * Records manual payments against stored orders and validates payment entries for dining
 * settlement, keeping each order's JSON document, its relational totals and the payment rows
 * consistent. Every entry point first resolves the order through order(), which checks the
 * caller's access and, for payment work, that the document's id, register, revision and money
 * columns agree with the row. collect() then rejects any order whose embedded payment history
 * disagrees with business.manual_payments, validates the new entry against the balance due, and
 * writes the payment, order, register and event records in one sequence.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class PaymentCollections {
    /**
     * Floats are read as BigDecimal so stored amounts compare exactly with the database's decimal
     * columns.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    /**
     * The only keys a collection request may carry; id and expected_order_revision are allowed
     * only so they can be rejected or checked, and are stripped before validation.
     */
    private static final Set<String> FIELDS = Set.of("id","amount","mode","customer_reference","bank_id","payment_date","confirmed","expected_order_revision");
    /**
     * Order statuses that still accept payments.
     */
    private static final Set<String> OPEN = Set.of("NEW","CONFIRMED","PROCESSING","PACKAGED","SHIPPED","DELIVERED");
    private final Clock clock; private final ObjectNode profile; private final CheckoutPayments payments; private final RegisterOperations registers; private final CustomerDirectory.Events events;

    PaymentCollections(Clock clock, ObjectNode profile, CheckoutPayments payments, RegisterOperations registers, CustomerDirectory.Events events) { this.clock=clock; this.profile=profile; this.payments=payments; this.registers=registers; this.events=events; }
    private static ObjectNode object(){ return JSON.createObjectNode(); }
    private static boolean senior(LocalAuth.Actor actor){ return OrderReads.senior(actor); }
    /**
     * Accepts 1 to 190 characters from a restricted set; an all-digit value must also parse to a
     * long of at least 1, so "0" or a digit string too long for a long gives the same 400.
     */
    private static void identifier(String value) throws ApiFailure { if(value==null || !value.matches("[A-Za-z0-9._:-]{1,190}")) throw new ApiFailure(400,"Choose a valid record ID or reference."); if(value.matches("[0-9]+")) try{ if(Long.parseLong(value)<1) throw new NumberFormatException(); }catch(NumberFormatException ignored){ throw new ApiFailure(400,"Choose a valid record ID or reference."); } }
    private ObjectNode order(Connection c, LocalAuth.Actor actor, String identifier) throws Exception { return order(c,actor,identifier,true); }
    /**
     * Runs only the lookup and access check, skipping the deleted-status and financial consistency
     * checks.
     */
    void requireOrderAccess(Connection c, LocalAuth.Actor actor, String identifier) throws Exception { order(c,actor,identifier,false); }
    private ObjectNode order(Connection c, LocalAuth.Actor actor, String identifier, boolean currentFinancialState) throws Exception {
        identifier(identifier); boolean numeric=identifier.matches("[0-9]+");
        // A numeric identifier matches the primary key; any other value scans every order by id
        // and compares it with the document's reference. Access is checked before the
        // deleted-status and column-versus-document checks, and those checks run only when
        // currentFinancialState is true.
        try(PreparedStatement q=numeric ? Sql.query(c,"SELECT id,actor_id,register_id,revision,total,total_paid,document FROM business.orders WHERE id=?",Long.parseLong(identifier)) : Sql.query(c,"SELECT id,actor_id,register_id,revision,total,total_paid,document FROM business.orders ORDER BY id"); ResultSet r=q.executeQuery()){ while(r.next()){ ObjectNode value=(ObjectNode)JSON.readTree(r.getString("document")); if(!numeric && !identifier.equals(value.path("reference").asText())) continue; if(!senior(actor) && actor.id()!=r.getLong("actor_id")) throw new ApiFailure(403,"This order is outside your access."); if(!currentFinancialState) return value; if("DELETED".equals(value.path("status").asText())) throw new ApiFailure(404,"This order is no longer available."); if(value.path("id").asLong()!=r.getLong("id") || value.path("register_id").asLong()!=r.getLong("register_id") || value.path("revision").asLong()!=r.getLong("revision") || !value.path("total").isNumber() || value.path("total").decimalValue().compareTo(r.getBigDecimal("total"))!=0 || !value.path("total_paid").isNumber() || value.path("total_paid").decimalValue().compareTo(r.getBigDecimal("total_paid"))!=0) throw new ApiFailure(409,"The saved order needs financial review before recording payment."); return value; } }
        throw new ApiFailure(404,"This order is no longer available.");
    }
    ObjectNode detail(Connection c, LocalAuth.Actor actor, String identifier) throws Exception {
        identifier(identifier); boolean numeric=identifier.matches("[0-9]+");
        // Resolves the payment by numeric id or by reference as order() does, then looks up its
        // order, which enforces the caller's access before the payment is returned.
        try(PreparedStatement q=numeric?Sql.query(c,"SELECT order_id,document FROM business.manual_payments WHERE id=?",Long.parseLong(identifier)):Sql.query(c,"SELECT order_id,document FROM business.manual_payments ORDER BY id"); ResultSet r=q.executeQuery()){ while(r.next()){ ObjectNode p=(ObjectNode)JSON.readTree(r.getString("document")); if(!numeric && !identifier.equals(p.path("reference").asText())) continue; order(c,actor,Long.toString(r.getLong("order_id"))); return envelope(p); } }
        throw new ApiFailure(404,"This payment is no longer available.");
    }
    /**
     * created_by holds the staff object serialized as a JSON string, or null when the payment has
     * no staff object.
     */
    private ObjectNode envelope(ObjectNode p) throws Exception { ObjectNode n=object(); n.set("payment",p); if(p.path("staff").isObject()) n.put("created_by", JSON.writeValueAsString(p.path("staff"))); else n.putNull("created_by"); return n; }
    ObjectNode collect(Connection c, LocalAuth.Actor actor, String identifier, ObjectNode input) throws Exception { return collect(c,actor,identifier,input,false); }
    ObjectNode collectDining(Connection c, LocalAuth.Actor actor, long id, ObjectNode input) throws Exception { return collect(c,actor,Long.toString(id),input,true); }
    private ObjectNode collect(Connection c, LocalAuth.Actor actor, String identifier, ObjectNode input, boolean dining) throws Exception {
        // Any unknown key is rejected, and a non-null id is refused because a collection only
        // creates payments.
        Iterator<String> iterator=input.fieldNames(); while(iterator.hasNext()) if(!FIELDS.contains(iterator.next())) throw new ApiFailure(400,"Review the collection fields."); if(input.hasNonNull("id")) throw new ApiFailure(400,"A new collection cannot replace an existing payment.");
        // The order's pos_type must match the entry point (dining or retail), and its currency
        // must be NGN and equal the profile's currency, otherwise 501. expected_order_revision,
        // when given, must equal the current revision so a stale balance is not paid against.
        ObjectNode order=order(c,actor,identifier); long id=order.path("id").asLong(); if(!OPEN.contains(order.path("status").asText()) || order.hasNonNull("cancellation_record_id")) throw new ApiFailure(409,"Payments cannot be added to this order status."); if(!(dining?"dining":"retail").equals(order.path("pos_type").asText()) || !"NGN".equals(order.path("currency_code").asText()) || !order.path("currency_code").asText().equals(profile.path("currency_code").asText())) throw new ApiFailure(501,"This order's payment collection is not supported locally."); if(input.hasNonNull("expected_order_revision") && DiscountCatalog.positive(input.path("expected_order_revision"))!=order.path("revision").asLong()) throw new ApiFailure(409,"This order changed. Review its latest balance.");
        // The stored balance must equal total minus total_paid; for example total 5000 and
        // total_paid 3000 need balance 2000, which becomes the amount due.
        BigDecimal total=order.path("total").decimalValue(), previous=order.path("total_paid").decimalValue(), due=total.subtract(previous); if(total.signum()<0 || previous.signum()<0 || !order.path("balance").isNumber() || due.compareTo(order.path("balance").decimalValue())!=0) throw new ApiFailure(409,"The saved order needs financial review before recording payment."); if(due.signum()<=0) throw new ApiFailure(409,"This order has no remaining balance.");
        // The customer must be an object with a positive integral id that equals the order's
        // customer_id.
        validateHistory(c,order); if(!order.path("customer").isObject() || !order.path("customer").path("id").isIntegralNumber() || order.path("customer").path("id").asLong()<1 || order.path("customer_id").asLong()!=order.path("customer").path("id").asLong()) throw new ApiFailure(409,"The saved order's customer needs review.");
        // The request is copied, its mode normalized and its date checked before payments.validate
        // runs on a one-element array. An epoch-millisecond payment_date goes to validation as a
        // calendar date and is then restored on the accepted entry. With 2000 due, an entry of
        // 2500 is refused.
        ObjectNode request=input.deepCopy(); request.remove(List.of("id","expected_order_revision")); if(request.path("mode").isTextual()) request.put("mode",mode(request.path("mode").asText())); date(request); ArrayNode entries=payments.validate(c,JSON.createArrayNode().add(request),"collection",due); ObjectNode entry=(ObjectNode)entries.path(0); BigDecimal amount=entry.path("amount").decimalValue(); if(input.path("payment_date").isIntegralNumber()) entry.set("payment_date",input.path("payment_date")); if(amount.compareTo(due)>0) throw new ApiFailure(409,"The payment exceeds this order's remaining balance.");
        // After the staff and customer snapshots are attached and the payment is recorded, totals
        // move by the amount: paying 1500 of 2000 due gives total_paid 4500 and balance 500. The
        // revision is bumped before the UPDATE and the order event, so both carry the new value.
        // The register's revision is then increased and its re-read projection written as an
        // event.
        ObjectNode staff=object().put("id",actor.id()).put("user_id",actor.id()).put("staff_id",actor.id()).put("first_name",actor.firstName()).put("last_name",actor.lastName()).put("email",actor.email()).put("phone",actor.phone()).put("staff_role",actor.role()).put("loggedin_platform","desktop"); entry.set("staff",staff); entry.set("customer",order.path("customer").deepCopy()); payments.record(c,actor,id,order.path("register_id").asLong(),(ObjectNode)order.path("customer"),entries); order.withArray("manual_payments").addAll(entries); order.put("total_paid",previous.add(amount)).put("balance",due.subtract(amount)).put("revision",Math.incrementExact(order.path("revision").asLong())).put("updated_at",clock.millis()); Sql.execute(c,"UPDATE business.orders SET document=?,total_paid=?,revision=? WHERE id=?",order.toString(),previous.add(amount),order.path("revision").asLong(),id); events.write(c,actor,"order",id,UUID.fromString(order.path("origin_id").asText()),order.path("revision").asLong(),order); long register=order.path("register_id").asLong(); Sql.execute(c,"UPDATE business.registers SET revision=revision+1 WHERE id=?",register); ObjectNode registerProjection=registers.project(c,register); events.write(c,actor,"register",register,UUID.fromString(registerProjection.path("origin_id").asText()),registerProjection.path("revision").asLong(),registerProjection); return envelope(entry);
    }
    /**
     * Each entry goes through the same key checks and normalization as collect() and is validated
     * against the whole due amount, then the accepted amounts are summed. The sum must equal due
     * exactly: with 10000 due, entries of 6000 and 4000 pass while 6000 alone fails. The
     * normalized request copies are returned, not the validated entries.
     */
    ArrayNode diningPayments(Connection c, JsonNode input, BigDecimal due) throws Exception { if(!input.isArray() || input.size()>100) throw new ApiFailure(400,"Use a payment array with at most 100 entries."); ArrayNode output=JSON.createArrayNode(); BigDecimal sum=BigDecimal.ZERO; for(JsonNode item:input){ if(!(item instanceof ObjectNode value)) throw new ApiFailure(400,"Review the payment entries."); Iterator<String> iterator=value.fieldNames(); while(iterator.hasNext()){ String field=iterator.next(); if(!FIELDS.contains(field) || (Set.of("id","expected_order_revision").contains(field) && value.hasNonNull(field))) throw new ApiFailure(400,"Review the settlement fields."); } ObjectNode request=value.deepCopy(); request.remove(List.of("id","expected_order_revision")); if(request.path("mode").isTextual()) request.put("mode",mode(request.path("mode").asText())); date(request); JsonNode accepted=payments.validate(c,JSON.createArrayNode().add(request),"collection",due).path(0); sum=sum.add(accepted.path("amount").decimalValue()); if(value.path("payment_date").isIntegralNumber()) request.set("payment_date",value.path("payment_date")); output.add(request); } if(sum.compareTo(due)!=0) throw new ApiFailure(409,"Payments must exactly settle the Dining bill."); return output; }
    void validateDiningHistory(Connection c, ObjectNode order) throws Exception { validateHistory(c,order); }
    /**
     * Underscores become spaces and case is ignored, so "bank_transfer" returns "Bank Transfer";
     * an unmatched value is returned unchanged, without trimming.
     */
    static String mode(String value){ String v=value.trim().replace('_',' '); for(String option:List.of("Cash","ATM Card (POS Machine)","Bank Transfer","USSD","Cheque","Mobile Money","Others")) if(option.equalsIgnoreCase(v)) return option; return value; }
    /**
     * An integral payment_date is read as epoch milliseconds, converted to a date in the profile
     * timezone (Africa/Lagos when unset) and replaced by its ISO text. A text value must parse as
     * an ISO date but is left as given. Any other value passes through unchanged, and date or
     * overflow errors become a 400.
     */
    private void date(ObjectNode request) throws ApiFailure { JsonNode v=request.path("payment_date"); try{ ZoneId zone=ZoneId.of(profile.path("timezone").asText("Africa/Lagos")); if(v.isIntegralNumber() && v.canConvertToLong()){ LocalDate day=Instant.ofEpochMilli(v.asLong()).atZone(zone).toLocalDate(); day.atStartOfDay(zone).toInstant().toEpochMilli(); request.put("payment_date",day.toString()); } else if(v.isTextual()) LocalDate.parse(v.asText()).atStartOfDay(zone).toInstant().toEpochMilli(); }catch(DateTimeException | ArithmeticException e){ throw new ApiFailure(400,"Review the payment date."); } }
    /**
     * Any online payment stops local collection. Embedded manual payments need unique integral
     * ids, and every stored row must match its embedded copy exactly, have status SUCCESS or
     * SUCCESSFUL, and an amount equal to signed_amount. Embedded entries without a row, or a row
     * total that differs from total_paid, also fail the check.
     */
    private void validateHistory(Connection c, ObjectNode order) throws Exception { if(order.path("online_payments").size()!=0) throw new ApiFailure(501,"Online payment history needs separate integration before local collection."); if(!order.path("manual_payments").isArray()) throw new ApiFailure(409,"The saved payment history needs review."); HashMap<Long,JsonNode> live=new HashMap<>(); BigDecimal paid=BigDecimal.ZERO; for(JsonNode p:order.path("manual_payments")) if(!p.path("id").isIntegralNumber() || live.put(p.path("id").asLong(),p)!=null) throw new ApiFailure(409,"The saved payment history needs review."); try(PreparedStatement q=Sql.query(c,"SELECT id,signed_amount,document FROM business.manual_payments WHERE order_id=? ORDER BY id",order.path("id").asLong()); ResultSet r=q.executeQuery()){ while(r.next()){ JsonNode p=JSON.readTree(r.getString("document")); JsonNode expected=live.remove(r.getLong("id")); if(expected==null || !expected.equals(p) || !Set.of("SUCCESS","SUCCESSFUL").contains(p.path("status").asText()) || !p.path("amount").isNumber() || p.path("amount").decimalValue().compareTo(r.getBigDecimal("signed_amount"))!=0) throw new ApiFailure(409,"The saved payment history needs review."); paid=paid.add(r.getBigDecimal("signed_amount")); } } if(!live.isEmpty() || paid.compareTo(order.path("total_paid").decimalValue())!=0) throw new ApiFailure(409,"The saved payment history needs review."); }
}
