/*
 * Store-scoped client for sales history: it lists and searches orders, loads one order, lists
 * staff choices, changes order status and queues receipt re-delivery. Each call first gets a read
 * or command session context and checks the role it needs, and orders must belong to the current
 * actor unless the role has senior sales access. Loaded details are kept in a small cache that
 * previewOrder reuses when the supplied record matches exactly. update and resend re-fetch the
 * live order and compare it with what the user saw, so a stale screen is rejected before anything
 * is sent.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SalesHistoryService{
    final AlnoMexApi api;
    final SessionAccess session;
    /**
     * Captured once; all paths and session lookups use this id, while requests use the token of
     * the context's store.
     */
    private final String storeId;
    /**
     * Selects which permission requireAccess checks: retail when true, sales history otherwise.
     */
    private final boolean retailEntry;

    SalesHistoryService(AlnoMexApi api,SessionAccess session,CloudStore store){
        this(api,session,store,false);
    }

    SalesHistoryService(AlnoMexApi api,SessionAccess session,CloudStore store,boolean retailEntry){
        this.api=api; this.session=session; storeId=store.id(); this.retailEntry=retailEntry;
    }

    /**
     * Command context, used by the calls that change an order.
     */
    SessionAccess.Context access() throws Exception{return requireAccess(session.command(storeId));}
    private SessionAccess.Context readAccess() throws Exception{return requireAccess(session.read(storeId));}

    private SessionAccess.Context requireAccess(SessionAccess.Context context) throws ApiException{
        // An ApiException with status 403 stops the call before any request is made.
        if(retailEntry?!context.access().retail():!context.access().salesHistory()) throw new ApiException(403,"Your current role does not include Sales History.");
        return context;
    }

    /**
     * The server's paging fields fall back to values computed here when absent; see list.
     */
    record Page(SessionAccess.Context context,List<OrderRecord> orders,long total,int page,int pages,JsonNode aggregate){}
    record Detail(SessionAccess.Context context,OrderRecord order){}

    private String orders(){return "/marketplace/v1/stores/"+ProductService.q(storeId)+"/orders";}

    /**
     * A null body sends no payload; otherwise the node is serialized to JSON bytes and sent with
     * the store's token and any idempotency key.
     */
    private JsonNode request(CloudStore store,String method,String path,JsonNode body,String idempotencyKey)
            throws Exception{
        return api.request(method,path,store.token(),
                body==null?null:Json.MAPPER.writeValueAsBytes(body),idempotencyKey);
    }

    /**
     * Fixed at 30 orders per page across all currencies; the raw data node is returned unchecked.
     */
    JsonNode recent(int page) throws Exception{
        SessionAccess.Context c=readAccess();
        return request(c.store(),"GET",orders()+"?currencyCode=all&page="+page+"&size=30",null,null).path("data");
    }

    /**
     * The owner check runs only for ID lookups, and any row missing an id rejects the whole page.
     */
    Page list(SalesQuery query) throws Exception{
        SessionAccess.Context c=readAccess();
        JsonNode data=request(c.store(),"GET",orders()+"/search?"+query.encoded(),null,null).path("data");
        if(!data.path("content").isArray()) throw new IOException("The sales list could not be read. Please refresh.");
        List<OrderRecord> rows=new ArrayList<>();
        for(JsonNode row:data.path("content")){
            OrderRecord order=new OrderRecord(row);
            if(order.id().isBlank()) throw new IOException("A sale is missing its order number.");
            if(query.idLookup()) checkOwner(c,order);
            rows.add(order);
        }
        // The fallbacks are the row count for the total, the requested page, and 1 page; the
        // aggregate is copied so the Page does not share nodes with the response.
        return new Page(c,List.copyOf(rows),data.path("total_elements").asLong(rows.size()),
                data.path("current_page").asInt(query.page()),data.path("total_pages").asInt(1),
                data.path("aggregate").deepCopy());
    }

    /**
     * Refreshes the session first, unlike readDetail, which uses the read context.
     */
    Detail detail(String id) throws Exception{return detail(requireAccess(session.refresh(storeId)),id);}
    Detail readDetail(String id) throws Exception{return detail(readAccess(),id);}

    SessionAccess.Context previewContext(OrderRecord order) throws Exception{
        SessionAccess.Context c=readAccess();
        checkOwner(c,order);
        return c;
    }

    /**
     * The cache is used only when the cached JSON equals the supplied data; otherwise readDetail
     * fetches the order again and updates the cache.
     */
    OrderRecord previewOrder(OrderRecord supplied) throws Exception{
        previewContext(supplied);
        OrderRecord known=previews.get(supplied.id());
        if(known!=null&&known.data.equals(supplied.data)) return new OrderRecord(known.data);
        return readDetail(supplied.id()).order();
    }

    /**
     * Rejects a response whose order id differs from the requested one; appointments are attached
     * to a copy of the order.
     */
    private Detail detail(SessionAccess.Context c,String id) throws Exception{
        JsonNode data=request(c.store(),"GET",orders()+"/"+ProductService.q(id),null,null).path("data");
        if(!data.path("order").isObject()||!id.equals(data.path("order").path("id").asText()))
            throw new IOException("This order could not be read. Refresh Sales History and try again.");
        ObjectNode order=(ObjectNode)data.path("order").deepCopy();
        if(data.path("appointments").isArray()) order.set("appointments",data.path("appointments"));
        OrderRecord record=new OrderRecord(order);
        checkOwner(c,record);
        // Caching happens after checkOwner, so only orders that passed the owner check are stored.
        previews.put(id,new OrderRecord(record.data));
        return new Detail(c,record);
    }

    private void checkOwner(SessionAccess.Context c,OrderRecord order) throws ApiException{
        // Without senior sales, a blank owner id is refused even though no actor would match it.
        if(!c.access().seniorSales()&&(order.ownerId().isBlank()||!session.actor().equals(order.ownerId())))
            throw new ApiException(403,"This order is outside your sales access, or its cashier identity could not be verified.");
    }

    record Choice(String id,String label){@Override public String toString(){return label;}}
    List<Choice> staff() throws Exception{
        SessionAccess.Context c=readAccess();
        // Non-senior roles get an empty list without a request being made.
        if(!c.access().seniorSales()) return List.of();
        JsonNode data=request(c.store(),"GET",
                "/accounts/api/v1/business/"+ProductService.q(storeId)+"/staffs",null,null).path("data").path("staffs");
        if(!data.isArray()) throw new IOException("Staff choices could not be loaded.");
        List<Choice> rows=new ArrayList<>();
        // Staff without a usable name are labelled "Staff #<id>".
        for(JsonNode row:data) rows.add(new Choice(Json.text(row,"id"),OrderRecord.name(row,"Staff #"+Json.text(row,"id"))));
        return List.copyOf(rows);
    }

    /**
     * The checks run in order: permission, the live status matching what the user saw (409),
     * contact details, an allowed target, a different target, and contact consent.
     */
    Detail update(OrderRecord visible,String status,boolean email,boolean sms) throws Exception{
        String id=visible.id();
        SessionAccess.Context c=access();
        if(!c.access().updateOrders()) throw new ApiException(403,"Your current role does not allow order status changes.");
        OrderRecord current=detail(c,id).order();
        if(!current.text("status").equals(visible.text("status")))
            throw new ApiException(409,"The order status changed. Refresh before updating it.");
        checkContact(visible,current,email,sms);
        // Only these five statuses can be set here, and terminal orders can't change at all.
        if(current.terminal()||!Set.of("NEW","PROCESSING","PACKAGED","SHIPPED","DELIVERED").contains(status))
            throw new ApiException(409,"This order status cannot be changed here. Refresh the order.");
        if(status.equals(current.text("status")))
            throw new ApiException(409,"The order already has this status. Refresh to see the latest record.");
        OrderRecord.Contact contact=current.contact();
        if((email&&!contact.emailAllowed())||(sms&&!contact.smsAllowed(false)))
            throw new IllegalArgumentException("The customer's saved contact details have changed. Reopen Update status.");
        ObjectNode body=Json.MAPPER.createObjectNode().put("status",status)
                .put("send_email",email).put("send_sms",sms);
        JsonNode data=request(c.store(),"PUT",orders()+"/"+ProductService.q(id)+"/update/status",body,null).path("data");
        // The change counts as confirmed only when the response echoes the same order id.
        if(!id.equals(data.path("order").path("id").asText()))
            throw new IOException("The update result is unconfirmed. Refresh the order before trying again.");
        return new Detail(c,new OrderRecord(data.path("order")));
    }

    /**
     * The caller's idempotency key is forwarded with the POST; success requires a response code of
     * 202.
     */
    JsonNode resend(OrderRecord visible,boolean email,boolean sms,String idempotencyKey) throws Exception{
        String id=visible.id();
        SessionAccess.Context c=access();
        if(!c.access().resendReceipts())
            throw new ApiException(403,"Only store management can resend order documents.");
        OrderRecord current=detail(c,id).order();
        checkContact(visible,current,email,sms);
        if(current.text("status").equals("DELETED"))
            throw new ApiException(404,"This order is unavailable.");
        OrderRecord.Contact contact=current.contact();
        // At least one channel must be chosen, and each chosen channel must still be allowed by
        // the live contact.
        if(!(email||sms)||(email&&!contact.emailAllowed())||(sms&&!contact.smsAllowed(true)))
            throw new IllegalArgumentException("Choose a valid saved delivery destination. Reopen this dialog if the customer details changed.");
        ObjectNode body=Json.MAPPER.createObjectNode().put("send_customer_email_receipt",email)
                .put("send_customer_sms_receipt",sms);
        JsonNode response=request(c.store(),"POST",orders()+"/"+ProductService.q(id)+"/receipt-deliveries",
                body,idempotencyKey);
        if(response.path("code").asInt()!=202)
            throw new IOException("Delivery was not confirmed as queued. Retry this request to check again.");
        return response.path("data");
    }

    /**
     * Compares only the chosen channels, so for an email-only action a changed phone number is
     * ignored.
     */
    private static void checkContact(OrderRecord visible,OrderRecord current,boolean email,boolean sms){
        if((email&&!visible.contact().email().equals(current.contact().email()))
                ||(sms&&!visible.contact().phone().equals(current.contact().phone())))
            throw new IllegalArgumentException("The customer's saved contact details changed. Reopen this action to review them.");
    }
    /**
     * Insertion-ordered and capped at 16 entries: adding a 17th evicts the oldest insert, and
     * overwriting an existing key does not move it forward.
     */
    private final Map<String,OrderRecord> previews=Collections.synchronizedMap(new LinkedHashMap<>(){
        @Override protected boolean removeEldestEntry(Map.Entry<String,OrderRecord> e){return size()>16;}});
}
