/*
 * Serves register history and shift closing from the cloud API, checking the role again through
 * the session on every call. list records each register id it returns in visible, and detail lets
 * users below senior sales open only those ids. detail and the mutating calls pass the server
 * record through capabilities, which adds can_close, can_recalculate and can_reconcile flags.
 * close sets an in-memory fence per session, store and register before it sends the request. The
 * fence is kept while the outcome is uncertain, so a second close cannot be sent blindly.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CloudRegisters implements RegisterOperations {
    private final AlnoMexApi api; private final SessionAccess session;
    /**
     * Ids returned by list. detail uses them to gate users below senior sales. The set is cleared
     * when the authorization snapshot changes.
     */
    private volatile CloudStore store; private final Set<String> visible = ConcurrentHashMap.newKeySet();
    /**
     * Cached filter choices. Null means the next filterChoices call reloads them from the API.
     */
    private volatile JsonNode choices;
    private volatile boolean filterAccess; private volatile AccessPolicy runtimeAccess;
    /**
     * Static, so every CloudRegisters built on the same session shares one fence set. The weak
     * keys let a session's fences go once nothing else references the session. Compound operations
     * lock the map itself.
     */
    private static final Map<SessionAccess, Set<String>> CLOSE_FENCES=java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    CloudRegisters(AlnoMexApi api, SessionAccess session, CloudStore store, AccessPolicy access){this.api=api;this.session=session;this.store=store;runtimeAccess=access;filterAccess=access.seniorSales();}
    void runtimeContext(SessionAccess.Context context){
        // Cached choices and visible ids were built under the old permissions, so they are dropped
        // only when the access snapshot actually differs.
        boolean authorizationChanged=!runtimeAccess.snapshot().equals(context.access().snapshot());
        store=context.store(); runtimeAccess=context.access(); filterAccess=context.access().seniorSales();
        if(authorizationChanged){choices=null; visible.clear();}
    }
    public String currency(){return store.currency();}
    /**
     * Unfiltered query: empty outlet and staff ids, and no date range.
     */
    public JsonNode list(int page, boolean open) throws Exception {return list(new Query(page,open,"","",null,null));}
    public boolean filteringAvailable(){return filterAccess;}
    public JsonNode list(Query query) throws Exception {
        SessionAccess.Context current=access(false);
        // Filtering is checked against the freshly read role, not the cached filterAccess flag.
        if(query.filtered()&&!current.access().seniorSales())
            throw new UnsupportedOperationException("Your register history is limited to your own shifts. Additional filters are unavailable for this role.");
        boolean localFilter=query.onlyOpen();
        JsonNode result;
        // For a filtered open-only query, page 0 of active registers is fetched and then filtered
        // and paged locally at 24 rows. For example, 50 matches give total_pages (50+23)/24 = 3,
        // and page 2 holds indexes 48 to 49.
        if(query.filtered()&&localFilter){
            ArrayNode active=Json.MAPPER.createArrayNode(); active.addAll((ArrayNode)api.registers(current.store(),0,true).path("active_registers"));
            ArrayNode matches=Json.MAPPER.createArrayNode();
            for(JsonNode row:active) if(matches(row,query)) matches.add(row);
            result=Json.MAPPER.createObjectNode().put("paginated",true).put("total_elements",matches.size())
                .put("total_pages",(matches.size()+23)/24).put("current_page",query.page());
            ArrayNode page=((ObjectNode)result).putArray(query.onlyOpen()?"active_registers":"content");
            for(int i=query.page()*24;i<Math.min(matches.size(),(query.page()+1)*24);i++) page.add(matches.get(i));
        }else result=query.filtered()?api.registerSearch(current.store(),query)
            :api.registers(current.store(),query.page(),query.onlyOpen());
        // One row that is not an object or has a blank id fails the whole list, so visible never
        // holds partial data.
        for(JsonNode r:result.path(query.onlyOpen()?"active_registers":"content")) {
            if(!r.isObject()||r.path("id").asText("").isBlank())throw new IOException("A register record could not be read. Refresh the list.");
            // Open rows are flagged as having no live totals.
            if(query.onlyOpen()&&r instanceof ObjectNode o)o.put("live_totals_available",false);
            visible.add(r.path("id").asText());
        }
        return result;
    }
    private boolean matches(JsonNode row, Query query) throws Exception {
        // The outlet id is read from outlet.id, falling back to outlet_id.
        if(!query.outletId().isEmpty()&&!query.outletId().equals(row.path("outlet").path("id").asText(row.path("outlet_id").asText())))return false;
        if(!query.staffId().isEmpty()){
            // Staff match by id, or case-insensitively by the email of the chosen staff entry.
            // Resolving that email may trigger the first filterChoices load.
            String selectedEmail=""; for(JsonNode staff:filterChoices().path("staff")) if(query.staffId().equals(staff.path("id").asText())) selectedEmail=staff.path("email").asText();
            if(!query.staffId().equals(row.path("staff_id").asText())&&(selectedEmail.isBlank()||!selectedEmail.equalsIgnoreCase(row.path("staff_email").asText())))return false;
        }
        if(query.from()!=null){
            Instant opening=DisplayDates.instant(row.path("opening_date"));
            if(opening==null)throw new IOException("A register opening date could not be filtered.");
            LocalDate date=opening.atZone(ZoneId.systemDefault()).toLocalDate();
            // Both ends of the range are inclusive. They are compared as local dates in the system
            // time zone.
            if(date.isBefore(query.from())||date.isAfter(query.to()))return false;
        }
        return true;
    }
    public JsonNode filterChoices() throws Exception {
        // Access is checked before the cache is used. Deep copies keep callers from mutating the
        // cached tree.
        SessionAccess.Context current=access(false); if(choices!=null)return choices.deepCopy();
        ObjectNode result=Json.MAPPER.createObjectNode(); ArrayNode outlets=result.putArray("outlets"),staff=result.putArray("staff");
        // Outlets are loaded only for senior sales. Staff entries are loaded only for management.
        if(current.access().seniorSales())for(OutletChoice outlet:api.warehouses(current.store()))outlets.addObject().put("id",outlet.id()).put("name",outlet.name());
        if(current.access().management()) for(JsonNode person:api.registerStaffChoices(current.store())){
            String id=person.path("id").asText(""); if(id.isBlank())continue;
            // Each name part tries firstname and lastname, then first_name and last_name. A blank
            // result becomes "Staff #" plus the id.
            String name=(Json.text(person,"firstname",Json.text(person,"first_name"))+" "+Json.text(person,"lastname",Json.text(person,"last_name"))).strip();
            staff.addObject().put("id",id).put("name",name.isBlank()?"Staff #"+id:name).put("email",person.path("email").asText(""));
        }
        choices=result; return result.deepCopy();
    }
    public boolean detailsAvailable(){return true;}
    private SessionAccess.Context access(boolean management) throws IOException, InterruptedException {
        // The access context is re-read from the session for the current store on every call.
        SessionAccess.Context current=session.read(store.id());
        if(!current.access().history())throw new IOException("Your role no longer allows register history.");
        if(management&&!current.access().management())throw new IOException("Only store management can change a register.");
        return current;
    }
    public JsonNode detail(String id) throws Exception {
        SessionAccess.Context current=access(false); if(!current.access().seniorSales()&&!visible.contains(id))throw new IOException("Open this register from your staff history.");
        return capabilities(api.registerDetail(current.store(),id),current.access().management());
    }
    /**
     * Works on a copy. Cash summaries are validated by passing RegisterAmounts.received a zero for
     * each cash mode. An IllegalArgumentException makes the register not closable and stores its
     * message as the reason.
     */
    private ObjectNode capabilities(JsonNode source,boolean management) throws IOException {
        if(!source.isObject())throw new IOException("The register details could not be read.");
        ObjectNode row=source.deepCopy(); boolean open="open".equals(row.path("status").asText()),closed="closed".equals(row.path("status").asText());
        boolean valid=true; try{
            Map<String,java.math.BigDecimal> zero=new java.util.HashMap<>();
            for(JsonNode s:row.path("sales_summaries"))if(RegisterAmounts.isCash(s.path("payment_mode").asText()))zero.put(s.path("payment_mode").asText(),java.math.BigDecimal.ZERO);
            RegisterAmounts.received(row,zero);
        }catch(IllegalArgumentException ex){valid=false;row.put("closing_unavailable_reason",ex.getMessage());}
        row.put("can_close",management&&open&&valid&&!fenced(row.path("id").asText()));
        row.put("can_recalculate",management&&closed);
        row.put("can_reconcile",management&&closed&&RegisterAmounts.hasDifference(row));
        // A fenced register that now reads closed means the close landed, so the fence is removed.
        // Otherwise the reason warns against a second close.
        if(fenced(row.path("id").asText())){if(closed)unfence(row.path("id").asText());else
            row.put("closing_unavailable_reason","The previous close result is unconfirmed. Refresh to check the saved result before another close.");}
        return row;
    }
    /**
     * The store id prefix keeps equal register ids in different stores apart.
     */
    private String key(String id){return store.id()+"/"+id;}
    /** Close fences are held in memory per session, keyed by store and register. */
    private boolean fenced(String id){synchronized(CLOSE_FENCES){return CLOSE_FENCES.getOrDefault(session,java.util.Set.of()).contains(key(id));}}
    /**
     * Returns false if the key was already fenced, which rejects a duplicate or concurrent close.
     */
    private boolean fence(String id){synchronized(CLOSE_FENCES){return CLOSE_FENCES.computeIfAbsent(session,ignored->new java.util.HashSet<>()).add(key(id));}}
    private void unfence(String id){synchronized(CLOSE_FENCES){var values=CLOSE_FENCES.get(session);if(values!=null)values.remove(key(id));}}
    /**
     * Order matters: check the role, compute closing amounts, validate the note and id, and fence.
     * Then re-fetch the register, require it to be open with unchanged totals, and only then send
     * the close.
     */
    public JsonNode close(JsonNode opened, Map<String,java.math.BigDecimal> received, String notes) throws Exception {
        SessionAccess.Context current=access(true);
        Map<String,java.math.BigDecimal> closing=RegisterAmounts.received(opened,received);
        if(notes!=null&&notes.length()>255)throw new IllegalArgumentException("Keep the closing note within 255 characters.");
        String id=opened.path("id").asText(""); if(id.isBlank())throw new IllegalArgumentException("Open a register before closing it.");
        if(!fence(id))throw new IOException("The previous close result is unconfirmed. Refresh to check its saved result before another close.");
        // requestReached is set just before the close request, and serverRecordReached just after
        // its response. Together they decide whether the outcome is known.
        boolean requestReached=false, serverRecordReached=false;
        try{
            JsonNode fresh=api.registerDetail(current.store(),id);
            if(!"open".equals(fresh.path("status").asText()))throw new IllegalArgumentException("This register is already closed. Refresh to see its saved record.");
            if(!sameTotals(opened,fresh))throw new IllegalArgumentException("This register changed. Reload and review the updated totals before closing.");
            requestReached=true; JsonNode result=api.closeRegister(current.store(),fresh,closing,notes); serverRecordReached=true;
            // If the response is not this register marked closed, a fresh read decides the result.
            // If that read still shows it not closed, the fence stays.
            if(!id.equals(result.path("id").asText())||!"closed".equals(result.path("status").asText())){
                result=api.registerDetail(current.store(),id);
                if(!"closed".equals(result.path("status").asText()))throw new IOException("The close result is unconfirmed. Refresh this register before proceeding.");
            }
            unfence(id);
            return capabilities(result,true);
        }catch(Exception ex){
            // The fence stays while the close outcome is unknown.
            if(!requestReached||!serverRecordReached&&ex instanceof ApiException apiError&&apiError.definitive())unfence(id);
            throw ex;
        }
    }
    /**
     * Compares the five scalar fields and the full sales_summaries tree by JsonNode equality. Any
     * difference forces a reload before closing.
     */
    private static boolean sameTotals(JsonNode a,JsonNode b){
        for(String field:new String[]{"sales_count","sales_total","outstanding","currency_code","opening_float"})
            if(!a.path(field).equals(b.path(field)))return false;
        return a.path("sales_summaries").equals(b.path("sales_summaries"));
    }
    public JsonNode recalculate(String id) throws Exception {
        SessionAccess.Context current=access(true);
        // Status is re-read from the server rather than trusted from the caller.
        JsonNode fresh=api.registerDetail(current.store(),id); if(!"closed".equals(fresh.path("status").asText()))
            throw new IllegalArgumentException("Recalculation is available after the register is closed. Refresh to see current open-shift totals.");
        return changed(current,api.refreshRegister(current.store(),id),id);
    }
    public JsonNode reconcile(String id, boolean confirmed) throws Exception {
        // Confirmation is checked before any session or network call.
        if(!confirmed)throw new IllegalArgumentException("Confirm that all shortages have been recovered before reconciling.");
        SessionAccess.Context current=access(true); JsonNode fresh=api.registerDetail(current.store(),id);
        if(!"closed".equals(fresh.path("status").asText()))throw new IllegalArgumentException("Reconciliation is available after the register is closed.");
        return changed(current,api.reconcileRegister(current.store(),id,true),id);
    }
    private JsonNode changed(SessionAccess.Context current,JsonNode result,String id) throws Exception {
        // Accepts a response that wraps the record under register, or a bare record. If its id
        // differs from the requested one, a fresh detail is fetched instead.
        JsonNode register=result.path("register").isObject()?result.path("register"):result;
        if(!id.equals(register.path("id").asText()))register=api.registerDetail(current.store(),id);
        return capabilities(register,current.access().management());
    }
}
