/*
 * Read-only views of a service-staff workspace: each read resolves the store and token through the
 * staff context, calls the marketplace API, and keeps only records tied to the current staff
 * member. Orders are matched by owner id, sessions by assigned server id, and registers by ids and
 * login email. Returned nodes are deep copies. Paged reads check that page numbers, totals and
 * last-page flags agree before trusting a page. Register status is reduced to a title, detail text
 * and two flags for display.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alnomex.desktop.features.dining.application.DiningSetupOperations;
import com.alnomex.desktop.features.dining.model.DiningSetupRecord;
import com.alnomex.desktop.features.retail.model.RegisterRules;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.WorkspaceProfileResolver;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ServiceStaffWorkspaceReads {
    private final AlnoMexApi api; private final SessionAccess session; private final ServiceStaffWorkspaceContext staff;
    ServiceStaffWorkspaceReads(AlnoMexApi api, SessionAccess session, ServiceStaffWorkspaceContext staff){this.api=api;this.session=session;this.staff=staff;}
    /**
     * Every read calls this first, so each call gets a fresh session read filtered by the staff
     * context instead of a cached store.
     */
    private CloudStore store() throws Exception{return staff.restrict(session,session.read(staff.storeId())).store();}
    /**
     * A null or blank actor never owns an order, so an unresolved identity yields no rows at all.
     */
    static boolean ownedOrder(JsonNode order,String actor){return actor!=null&&!actor.isBlank()&&actor.equals(new OrderRecord(order).ownerId());}
    record Page(JsonNode rows,boolean last){}
    Page orders(int page) throws Exception{
        // Only pages 0 to 9999 are accepted, matching the loop bound used for tables.
        if(page<0||page>=10000)throw new IOException("This order page is unavailable.");
        var s=store();
        JsonNode d=api.request("GET","/marketplace/v1/stores/"+ProductService.q(s.id())+"/orders/search?page="+page+"&size=30&sortField=date&sortDir=desc&limit=all&filterBy=none&filterVal=none",s.token(),null).path("data");
        if(!d.path("content").isArray())throw new IOException("Your orders could not be read. Retry.");
        // A missing current_page is tolerated; if present it must be an int equal to the requested
        // page, otherwise the server changed pages under us.
        JsonNode current=d.path("current_page"); if(!current.isMissingNode()&&(!current.isIntegralNumber()||!current.canConvertToInt()||current.intValue()!=page))throw new IOException("Order pagination changed. Refresh to try again.");
        Boolean completed=null; JsonNode flag=d.has("is_last_page")?d.path("is_last_page"):d.path("isLastPage");
        // The snake_case key wins whenever it exists, even as null, which counts as no flag. Text
        // " TRUE " is accepted and parses to true; "yes" is rejected.
        if(!flag.isMissingNode()&&!flag.isNull()){if(!flag.isBoolean()&&!(flag.isTextual()&&Set.of("true","false").contains(flag.asText().trim().toLowerCase(Locale.ROOT))))throw new IOException("Order pagination could not be read.");completed=Boolean.parseBoolean(flag.asText().trim());}
        // total_pages overrides the flag but must agree with it: page 2 with total 3 derives last
        // (3 >= 3), so a flag of false fails. A total of 0 makes page 0 last.
        JsonNode total=d.path("total_pages"); if(!total.isMissingNode()&&!total.isNull()){if(!total.isIntegralNumber()||!total.canConvertToInt()||total.intValue()<0)throw new IOException("Order pagination could not be read.");boolean derived=page+1>=total.intValue();if(completed!=null&&completed!=derived)throw new IOException("Order pagination changed. Refresh to try again.");completed=derived;}
        // With neither hint, an empty content array is the only end signal.
        boolean empty=d.path("content").isEmpty(); boolean last=completed==null?empty:completed;
        // Rows owned by others are skipped before any shape check, so a page can come back empty
        // without being last. Only kept rows must be objects with a non-blank id.
        var rows=Json.MAPPER.createArrayNode(); for(JsonNode order:d.path("content")) if(ownedOrder(order,staff.actorId())){if(!order.isObject()||order.path("id").asText().isBlank())throw new IOException("An order could not be identified.");rows.add(order.deepCopy());}
        return new Page(rows,last);
    }
    /**
     * The detail may be wrapped in data.order or be data itself. A wrong id and a foreign owner
     * give the same message, so callers cannot tell whether the order exists.
     */
    JsonNode order(String id) throws Exception{var s=store();JsonNode d=api.request("GET","/marketplace/v1/stores/"+ProductService.q(s.id())+"/orders/"+ProductService.q(id),s.token(),null).path("data");JsonNode order=d.path("order").isObject()?d.path("order"):d;if(id.equals(order.path("id").asText())&&ownedOrder(order,staff.actorId()))return order.deepCopy();throw new IOException("This order is not available in your server workspace.");}
    /**
     * server.id is read first and server_id is the fallback. For example, {"server_id":"7"}
     * matches id "7".
     */
    static boolean assignedSession(JsonNode s,String id){return id.equals(s.path("server").path("id").asText(s.path("server_id").asText("")));}
    /**
     * Sessions are matched on the identity id, not the actor id used for orders. Unassigned
     * sessions are dropped silently.
     */
    JsonNode sessions() throws Exception{var r=Json.MAPPER.createArrayNode();for(JsonNode s:api.serviceStaffSessions(store()))if(assignedSession(s,staff.identity().id()))r.add(s.deepCopy());return r;}
    /**
     * Unlike the list, a single unassigned session is an error rather than a silent miss.
     */
    JsonNode session(String id) throws Exception{JsonNode s=api.diningSession(store(),id);if(!assignedSession(s,staff.identity().id()))throw new IOException("This session is not assigned to your server profile.");return s.deepCopy();}
    JsonNode tables() throws Exception{return tableRows(store(),false);}
    /** Read-only setup snapshot of the store's tables and areas. */
    DiningSetupOperations.Snapshot setup() throws Exception{long v=session.workspaceVersion();var s=store();var tables=new ArrayList<DiningSetupRecord>();var areas=new ArrayList<DiningSetupRecord>();for(JsonNode t:tableRows(s,false))tables.add(new DiningSetupRecord(DiningSetupRecord.Kind.TABLE,t));for(JsonNode a:tableRows(s,true))areas.add(new DiningSetupRecord(DiningSetupRecord.Kind.AREA,a));session.requireCommandCurrent(new SessionAccess.Context(s,staff.restrict(session,session.read(staff.storeId())).access()),v);return new DiningSetupOperations.Snapshot(s.profile(),false,tables,areas,null);}
    /**
     * Pages of 100 are fetched until the last page. A plain array response is one unpaged list and
     * is returned at once. total_pages and total_elements must stay constant across pages. Each
     * row needs an object with a unique non-blank id and status; areas also need a name, and
     * tables need a number and valid seats. is_last_page wins when boolean but must agree with
     * total_pages. On the last page, total_elements must equal the rows collected, and an empty
     * last page after page 0 fails. An empty middle page fails.
     */
    private JsonNode tableRows(CloudStore s,boolean areas) throws Exception{var result=Json.MAPPER.createArrayNode();Integer total=null;Long elements=null;var ids=new HashSet<String>();for(int page=0;page<10_000;page++){JsonNode data=api.request("GET","/marketplace/v1/stores/"+ProductService.q(s.id())+"/restaurant/tables"+(areas?"/locations":"")+"?page="+page+"&size=100&sortDir=asc",s.token(),null).path("data");JsonNode rows=data.isArray()?data:data.path("content");if(!rows.isArray()||(data.has("current_page")&&(!data.path("current_page").isIntegralNumber()||data.path("current_page").asInt()!=page)))throw new IOException("The complete table/area list could not be read.");if(data.has("total_pages")){if(!data.path("total_pages").canConvertToInt()||!data.path("total_pages").isIntegralNumber()||data.path("total_pages").asInt()<0)throw new IOException("Table/area pagination is unavailable.");int pages=data.path("total_pages").asInt();if(total!=null&&total!=pages)throw new IOException("Table/area records changed. Refresh again.");total=pages;}if(data.has("total_elements")){JsonNode totalNode=data.path("total_elements");if(!totalNode.isIntegralNumber()||!totalNode.canConvertToLong()||totalNode.longValue()<0||(elements!=null&&elements.longValue()!=totalNode.longValue()))throw new IOException("Table/area counts changed. Refresh again.");elements=totalNode.longValue();}for(JsonNode row:rows){String id=row.path("id").asText();if(!row.isObject()||id.isBlank()||!ids.add(id)||!row.path("status").isTextual()||row.path("status").asText().isBlank())throw new IOException("Table/area records could not be verified.");if(areas&&row.path("name").asText().isBlank())throw new IOException("Area names could not be read.");if(!areas){var record=new DiningSetupRecord(DiningSetupRecord.Kind.TABLE,row);if(record.number().isBlank())throw new IOException("Table numbers could not be read.");seatCount(row.hasNonNull("seat_capacity")?row.path("seat_capacity"):row.path("seatCapacity"));var extra=row.hasNonNull("max_additional_seats")?row.path("max_additional_seats"):row.path("maxAdditionalSeats");if(!extra.isMissingNode()&&!extra.isNull())seatCount(extra);}result.add(row.deepCopy());}if(data.isArray())return result;boolean flagPresent=data.path("is_last_page").isBoolean();if(!flagPresent&&total==null)throw new IOException("The complete table/area list could not be verified.");boolean last=flagPresent?data.path("is_last_page").asBoolean():page+1>=total;if(total!=null&&last!=page+1>=total)throw new IOException("Table/area pagination changed. Refresh again.");if(last){if((elements!=null&&elements.longValue()!=result.size())||(page>0&&rows.isEmpty()))throw new IOException("The table/area list is incomplete.");return result;}if(rows.isEmpty())throw new IOException("The table/area list is incomplete.");}throw new IOException("The table/area list could not be completed.");}
    /**
     * Accepts text or integer JSON values parsing to a non-negative int. "12" passes; "-1", "1.5"
     * or a value beyond int range fails. Every failure becomes the same IOException.
     */
    private static void seatCount(JsonNode value)throws IOException{try{if((!value.isTextual()&&!value.isIntegralNumber())||Integer.parseInt(value.asText())<0)throw new NumberFormatException();}catch(NumberFormatException e){throw new IOException("Table seating could not be read.");}}
    /**
     * The staff identity id goes into the stats path with server=true. A non-null order_count_usd
     * is added: "1,204" plus 3 gives 1207.
     */
    BigDecimal orderCount()throws Exception{var s=store();JsonNode stats=api.request("GET","/marketplace/v1/stores/"+ProductService.q(s.id())+"/orders/"+ProductService.q(staff.identity().id())+"/stats?server=true",s.token(),null).path("data").path("stats");var count=count(stats.path("order_count"));return stats.hasNonNull("order_count_usd")?count.add(count(stats.path("order_count_usd"))):count;}
    /**
     * Commas are stripped before parsing, and negative or fractional counts are rejected. "12.0"
     * passes because stripping trailing zeros leaves scale 0. A missing node is neither text nor
     * number and fails.
     */
    private static BigDecimal count(JsonNode value)throws IOException{try{if(!value.isTextual()&&!value.isNumber())throw new NumberFormatException();var n=new BigDecimal(value.asText().replace(",","").trim());if(n.signum()<0||n.stripTrailingZeros().scale()>0)throw new NumberFormatException();return n;}catch(NumberFormatException e){throw new IOException("Linked order count is unavailable.");}}
    record Readiness(String title,String detail,boolean active,boolean canSell){}
    /**
     * Server fields register_required and can_sell take precedence. Without them, the POS
     * channel's enforce_register and the expiry check decide. An expired day always wins, then an
     * active register that cannot sell. For example, no register with required true and no
     * can_sell gives "Register required" with canSell false.
     */
    Readiness readiness()throws Exception{var s=store();JsonNode data=currentRegister(s);JsonNode r=data.path("register");boolean active=r.isObject();boolean required=data.path("register_required").isBoolean()?data.path("register_required").asBoolean():CheckoutService.posChannel(s).path("enforce_register").asBoolean();boolean expired="daily_register_expired".equalsIgnoreCase(data.path("reason").asText())||"Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened.".equals(RegisterRules.cloudIssue(CheckoutService.posChannel(s),r,Instant.now()));boolean canSell=data.path("can_sell").isBoolean()?data.path("can_sell").asBoolean():!expired&&(!required||active);return expired?new Readiness("Manager action needed","Ask a manager to close the previous shift.",active,false):!canSell&&active?new Readiness("Check register status","Your register does not currently allow ordering. Refresh or ask a manager.",true,false):new Readiness(active?"Register ready":required?"Register required":"Register optional",active?"Register #"+r.path("id").asText()+" · View shift details":required?"Open your register from New order before serving.":"Open a register from New order to track your shift.",active,canSell);}
    /** Reads the current register status and rejects a register that belongs to someone else. */
    private JsonNode currentRegister(CloudStore s)throws Exception{JsonNode data=api.request("GET","/marketplace/v1/stores/"+ProductService.q(s.id())+"/registers/current",s.token(),null).path("data");if(!data.isObject()||!data.has("register"))throw new IOException("Your register status could not be read.");JsonNode r=data.path("register");if(!r.isNull()&&(!r.isObject()||r.path("id").asText().isBlank()||!ownedRegister(r,staff.actorId(),session.profile(staff.storeId()).loginEmail())))throw new ServiceStaffAccessException("This register is not available in your server workspace.");return data;}
    /**
     * No register is a normal state and returns a message object, not an error. The detail is
     * fetched separately and checked for ownership again, since it is a different response from
     * the current-register summary.
     */
    JsonNode register() throws Exception{var s=store();JsonNode data=currentRegister(s);JsonNode r=data.path("register");if(r.isNull()||r.isMissingNode())return Json.MAPPER.createObjectNode().put("message","No current register. A manager closes registers; you can open your shift from New order when required.");if(!r.isObject()||r.path("id").asText().isBlank())throw new IOException("Your register could not be verified.");String loginEmail=session.profile(staff.storeId()).loginEmail();if(!ownedRegister(r,staff.actorId(),loginEmail))throw new ServiceStaffAccessException("This register is not available in your server workspace.");JsonNode detail=api.registerDetail(s,r.path("id").asText());if(!ownedRegister(detail,staff.actorId(),loginEmail))throw new ServiceStaffAccessException("This register is not available in your server workspace.");return detail.deepCopy();}
    /**
     * user_id and staff_id can only veto: any present one must equal the actor. Ownership is then
     * granted only when a non-blank login email equals the normalized staff_email, even when the
     * ids match.
     */
    static boolean ownedRegister(JsonNode r,String actor,String loginEmail){for(String field:List.of("user_id","staff_id"))if(r.hasNonNull(field)&&!actor.equals(r.path(field).asText()))return false;String owner=WorkspaceProfileResolver.normalizeEmail(r.path("staff_email").asText(""));return !loginEmail.isBlank()&&loginEmail.equals(owner);} }
